/*
 * Shows a single passed-in text in a title-less window and closes when the close button is
 * pressed.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talsafen.pmtappfree.R;

public class ShowTextActivity extends Activity
{
	private String textToShow;
	private TextView tvTextToShow;
	private ImageButton ibClose;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pb_show_text);

		Bundle extras = this.getIntent().getExtras();
		// The launching intent must carry extras holding a string under "textToShow"; a missing
		// key just shows empty text.
		this.textToShow = extras.getString("textToShow");

		this.tvTextToShow = (TextView)this.findViewById(R.id.text_to_show);
		this.tvTextToShow.setText(this.textToShow);

		this.ibClose = (ImageButton)findViewById(R.id.btClose);
		this.ibClose.setOnClickListener(this.onCloseClick);
	}

	private View.OnClickListener onCloseClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			finish();
		}
	};
}
