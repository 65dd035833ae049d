package com.talsafen.promtservicelib.phrasebook;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;

/**
 * Phrasebook manager with two tabs: 0 the installed phrasebooks and their updates, 1 the server's
 * phrasebooks that are not installed. Both lists find their views through the activity, so only
 * one of them is shown at a time. Extras: "extraTabIndex" picks the tab; "extraNotify" (opened from
 * the installer's notification) picks the tab where the running install shows.
 */
public class PhraseBookActivity extends GAActivity implements View.OnClickListener {
	public static final String EXTRA_TAB_INDEX = "extraTabIndex";
	public static final String EXTRA_NOTIFY = "extraNotify";
	private static final String STATE_TAB = "tab";

	private Button tabInstalled;
	private Button tabNotInstalled;
	private int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_phrasebook_activity);
		setTitle(R.string.phrase_book_title);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tabInstalled = (Button) findViewById(R.id.core_tab_installed);
		tabNotInstalled = (Button) findViewById(R.id.core_tab_not_installed);
		tabInstalled.setOnClickListener(this);
		tabNotInstalled.setOnClickListener(this);

		int tab = getIntent().getIntExtra(EXTRA_TAB_INDEX, 0);
		if (getIntent().getBooleanExtra(EXTRA_NOTIFY, false)) {
			// An update runs in the installed list, a new install in the other one.
			PhraseBookInfo installing = PhraseBookHelper.getInstallingPhraseBooks().peek();
			tab = (installing != null && installing.getState() != PhraseBookInfo.PhraseBookState.Updating) ? 1 : 0;
		}
		if (savedInstanceState != null) {
			// The fragment manager has brought the shown list back.
			currentTab = savedInstanceState.getInt(STATE_TAB, tab);
			updateTabs();
		} else {
			showTab(tab);
		}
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
		Fragment fragment = tab == 0 ? new InstalledPhraseBookFragment() : new NotInstalledPhraseBookFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.core_pb_content, fragment).commit();
		updateTabs();
	}

	private void updateTabs() {
		// The selected tab is shown disabled.
		tabInstalled.setEnabled(currentTab != 0);
		tabNotInstalled.setEnabled(currentTab != 1);
	}
}
