package com.talsafen.ocr;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;

/**
 * Manager of the text recognition data with two tabs: 0 the installed languages and their
 * updates, 1 the server's languages that are not installed. The server's list is read first.
 * Both lists find their views through the activity, so only one of them is shown at a time. Extra
 * "DEF_TAB" picks the tab. The lists set result 1 when they change something.
 */
public class OcrDataActivity extends GAActivity implements View.OnClickListener {
	public static final String EXTRA_DEF_TAB = "DEF_TAB";
	private static final String STATE_TAB = "tab";

	private Button tabInstalled;
	private Button tabNotInstalled;
	private int currentTab = -1;
	private int defTab;
	private ProgressDialog progressDialog;
	private AsyncTask<Void, Void, Void> loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_data_activity);
		setTitle(R.string.ocr_data_title);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tabInstalled = (Button) findViewById(R.id.ocr_tab_installed);
		tabNotInstalled = (Button) findViewById(R.id.ocr_tab_not_installed);
		tabInstalled.setOnClickListener(this);
		tabNotInstalled.setOnClickListener(this);

		defTab = getIntent().getIntExtra(EXTRA_DEF_TAB, 0);
		if (savedInstanceState != null) {
			// The fragment manager has brought the shown list back.
			currentTab = savedInstanceState.getInt(STATE_TAB, defTab);
		}
		updateTabs();
		loadServerData();
	}

	/**
	 * Reads the server's list (or the assets' copy) in the background, then shows the tab.
	 */
	private void loadServerData() {
		progressDialog = Dialogs.showProgress(this, R.string.ocr_loading);
		loadTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				OcrContentManager.checkForNewOcrData(getApplicationContext(), null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Dialogs.closeProgress(progressDialog);
				progressDialog = null;
				if (isFinishing())
					return;
				if (currentTab < 0) {
					showTab(defTab);
				} else {
					// refreshes the shown list with the server's data
					int tab = currentTab;
					currentTab = -1;
					showTab(tab);
				}
			}
		};
		loadTask.execute();
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(false);
		Dialogs.closeProgress(progressDialog);
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TAB, currentTab);
	}

	@Override
	public void onClick(View v) {
		showTab(v == tabInstalled ? 0 : 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showTab(int tab) {
		if (tab == currentTab)
			return;
		currentTab = tab;
		Fragment fragment = tab == 0 ? new InstalledOcrLangs() : new NotInstalledOcrLangs();
		getSupportFragmentManager().beginTransaction().replace(R.id.ocr_data_content, fragment).commitAllowingStateLoss();
		updateTabs();
	}

	private void updateTabs() {
		// The selected tab is shown disabled.
		tabInstalled.setEnabled(currentTab != 0);
		tabNotInstalled.setEnabled(currentTab != 1);
	}
}
