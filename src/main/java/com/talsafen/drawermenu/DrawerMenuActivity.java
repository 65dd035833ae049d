/*
 * Hosts a navigation drawer for subclasses. initDrawerMenu inflates the layout, makes the toolbar
 * the action bar, ties an ActionBarDrawerToggle to the DrawerLayout and fills the drawer ListView,
 * plus a second list on tablets, from a MySimpleAdapter built from getArrayList(). Subclasses
 * supply the rows and the login-pane choice, and fill in the empty hooks. A row click closes the
 * drawer and, after a short delay, passes the row's id to onDrawerMenuItemClick, which moves the
 * highlight kept in mCurItem. updateLoginPane fills the account header from the stored token at
 * setup, on an activity result and on broadcasts; initDrawerMenu must run after onCreate, which
 * sets isTablet.
 */
package com.talsafen.drawermenu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerMenuActivity extends GAActivity {

	/**
	 * Request code that onActivityResult matches to refresh the login pane when the launched
	 * screen returns.
	 */
	protected static final int UPDATE_LOGIN_REQ = 12823;

	/**
	 * Static so that mLoginReceiver can write the header text through the class; assigned only
	 * when needLoginPane() inflates the account header.
	 */
	public static TextView title;
	public static TextView description;
	TextView subscription;
	TextView subscription_lbl;

	/**
	 * Read by initDrawerMenu and drawSelectedItem, so it must be set in onCreate before
	 * initDrawerMenu runs.
	 */
	private boolean isTablet;
	/**
	 * Holds a row id from the KEY_ID values, not a list position.
	 */
	private int mCurItem = 0;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private View mDrawer, mDrawerTablet;
	private ListView mDrawerListTmp, mDrawerList, mDrawerListTablet;
	private MySimpleAdapter mListAdapter;
	private View imgDrawerToggle = null;
	private Toolbar mToolbar;

	/**
	 * Writes the user name and account description carried by the broadcast straight into the
	 * static header views.
	 */
	private PromtPassportUtils.UpdateLoginInfoReceiver mLoginReceiver = new PromtPassportUtils().new UpdateLoginInfoReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String userName = getUser(intent);
			String accountDescription = getDescription(intent);
			DrawerMenuActivity.title.setText(userName);
			DrawerMenuActivity.description.setText(accountDescription);
		}
	};

	/**
	 * Rebuilds the whole pane, not just the text, whenever the pane-update broadcast arrives.
	 */
	private BroadcastReceiver mUpdatePaneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateLoginPane();
		}
	};

	/**
	 * Reads from the private preferences file "PassportTestAndroid" and returns null when the key
	 * is absent.
	 */
	private String GetPref(String key) {
		return getApplicationContext().getSharedPreferences("PassportTestAndroid", 0).getString(key, null);
	}

	/**
	 * Pushes mCurItem into the adapter and forces visible rows to redraw, so the highlight moves
	 * without rebuilding the data.
	 */
	private void drawSelectedItem() {
		if (mListAdapter != null)
			mListAdapter.setSelect(getCurrentItem());
		if (mDrawerList != null)
			mDrawerList.invalidateViews();
		if (isTablet)
			if (mDrawerListTablet != null)
				mDrawerListTablet.invalidateViews();
	}

	private void setCurrentItem(int curItem) {
		this.mCurItem = curItem;
		drawSelectedItem();
	}

	@SuppressLint("NewApi")
	private void setVisibleActionBarToggle(boolean visible) {
		// The home-button call is limited to API 14 and above, where it is available.
		if (PMTUtils.hasActionBar()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
			if (PMTUtils.isAPI14plus())
				getSupportActionBar().setHomeButtonEnabled(visible);
		}
	}

	// - -- - - - - - - - - --- --- - - - -- -- -- - - - - - - - - - -- --- -
	// Calls
	public void ResoreActionBar() {

		// Puts the action bar back into the standard up-button mode with no custom view, then
		// rebuilds the options menu.
		ActionBar tb = getSupportActionBar();
		tb.show();
		tb.setDisplayHomeAsUpEnabled(true);
		tb.setDisplayShowCustomEnabled(false);
		tb.setDisplayShowHomeEnabled(true);

		invalidateOptionsMenu();
	}

	public void ShowBackButton(Boolean bShow) {
		// Turning the drawer indicator off lets the toggle show the up arrow instead of the
		// hamburger icon.
		mDrawerToggle.setDrawerIndicatorEnabled(!bShow);
	}

	/**
	 * Returns true only when an open drawer was closed, so callers such as onOpenOrCloseDrawerMenu
	 * can tell whether to open it instead.
	 */
	public boolean closeDrawerMenu() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(mDrawer);
			return true;
		} else
			return false;
	}

	protected ImageView getActionBarItem(int id) {
		// Only id 0 maps to a view; any other id gives null.
		switch (id) {
		case 0:
			return (ImageView) findViewById(R.id.abMenuItem0);
		default:
			return null;
		}
	}

	protected ImageView getActionBarItem0() {
		return getActionBarItem(0);
	}

	protected ArrayList<HashMap<String, Object>> getArrayList() {
		return new ArrayList<HashMap<String, Object>>();
	}

	public int getContentFrameId() {
		return R.id.content_frame;
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	public Toolbar getMainToolbar() {
		return mToolbar;
	}

	public void hideAd() {
	}

	/**
	 * Default false gives the offline header; subclasses return true to get the clickable account
	 * header.
	 */
	protected boolean needLoginPane() {
		return false;
	}

	public void initDrawerMenu(Bundle savedInstanceState) {
		// Without a system action bar, the custom header layout and its abDrawer icon are shown,
		// and that icon is later shifted in onDrawerSlide.
		setContentView(R.layout.drawer_menu);
		if (!PMTUtils.hasActionBar()) {
			setVisibleHeaderLayout(true);
			imgDrawerToggle = findViewById(R.id.abDrawer);
		}

		// Set the Toolbar to act as the ActionBar for this Activity window and
		// initialize drawer.
		Toolbar tb = mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
		setSupportActionBar(tb);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		mDrawerLayout
				.setStatusBarBackgroundColor(getResources().getColor(
						R.color.tb_color_translator));

		// The subclass wraps the standard drawer callbacks to forward open and close events to
		// overridable hooks.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				onDrawerMenuClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				onDrawerMenuOpened(drawerView);
			}

			private void setPosImgDrawer(int pos) {
				try {
					// Any failure, such as the icon not sitting in a RelativeLayout, is swallowed
					// and the icon just stays put.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (imgDrawerToggle
							.getLayoutParams());
					lp.leftMargin = pos;
					imgDrawerToggle.setLayoutParams(lp);
				} catch (Exception e) {
				}
			}

			@Override
			@SuppressLint("NewApi")
			public void onDrawerSlide(View view, float slideOffset) {
				super.onDrawerSlide(view, slideOffset);

				if (imgDrawerToggle != null) {
					// shift the drawer icon left as the drawer slides open
					setPosImgDrawer((int) (PMTUtils.DipToPix(5, DrawerMenuActivity.this) * (0 - slideOffset)));
				}
			}
		};
		updateDrawerIcon(mDrawerToggle, mDrawerLayout);

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The last two keys map to view id 0, so id and selection ride along in each row map
		// without being bound to a view.
		mListAdapter = new MySimpleAdapter(this, getArrayList(),
				R.layout.drawer_list_item, new String[] { MySimpleAdapter.KEY_IMG,
						MySimpleAdapter.KEY_TITLE,
						MySimpleAdapter.KEY_ID,
						MySimpleAdapter.KEY_SELECTED }, new int[] { R.id.iconItem,
						R.id.titleItem, 0, 0 });

		mDrawer = findViewById(R.id.viewDrawer);
		mDrawerList = (ListView) mDrawer.findViewById(R.id.listViewDrawerMenu);
		if (mDrawerList != null) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (needLoginPane()) {
				// The header takes list position 0, so adapter positions are offset by one in the
				// ListView.
				View header = inflater.inflate(R.layout.list_header, mDrawerList, false);
				mDrawerList.addHeaderView(header);
				((ConstraintLayout) header.findViewById(R.id.lvHeader)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showAccountActivity(true);
					}
				});
				title = (TextView) header.findViewById(R.id.account_title);
				description = (TextView) header.findViewById(R.id.sign_in_description);
				subscription = (TextView) header.findViewById(R.id.login_subscribe);
				subscription_lbl = (TextView) header.findViewById(R.id.login_subscribe_lbl);
			} else {
				View header = inflater.inflate(R.layout.offline_header, mDrawerList, false);
				mDrawerList.addHeaderView(header);
			}
			mDrawerList.setAdapter(mListAdapter);
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		}
		// Called even when needLoginPane() is false; the header fields are then not assigned here,
		// and the NullPointerException catch in updateLoginPane ends it early.
		updateLoginPane();

		if (isTablet) {
			// The tablet list shares the same adapter, so selection and data stay in step with the
			// phone drawer list.
			mDrawerTablet = mDrawerLayout.findViewById(R.id.listViewDrawerTablet);
			mDrawerListTablet = (ListView) mDrawerTablet.findViewById(R.id.listViewDrawerMenu);
			if (mDrawerListTablet != null) {
				mDrawerListTablet.setAdapter(mListAdapter);
				mDrawerListTablet.setBackgroundResource(R.color.lv_item_land_background);
				mDrawerListTablet.setOnItemClickListener(new DrawerItemClickListener());
				// In landscape the drawer menu is held open through the subclass hook.
				setHoldDrawerMenu(!PMTUtils.isPortrait(this));
			}
		} else
			setVisibleActionBarToggle(true);

		// Syncs the indicator with the drawer's current open state after all setup.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();

		PromtPassportUtils.registerUpdateLoginInfoReceiver(this,
				mLoginReceiver);
		PromtPassportUtils.registerUpdateLoginPaneReceiver(this,
				mUpdatePaneReceiver);
	}

	protected void updateLoginPane() {
		// A fresh adapter starts with selection 0 and the default active color, so setSelect and
		// setActiveItemColor only affected the old one.
		mListAdapter = new MySimpleAdapter(this, getArrayList(),
				R.layout.drawer_list_item, new String[] { MySimpleAdapter.KEY_IMG,
						MySimpleAdapter.KEY_TITLE,
						MySimpleAdapter.KEY_ID,
						MySimpleAdapter.KEY_SELECTED }, new int[] { R.id.iconItem,
						R.id.titleItem, 0, 0 });
		mDrawerList.setAdapter(mListAdapter);
		if (mDrawerListTablet != null)
			mDrawerListTablet.setAdapter(mListAdapter);
		String email;
		String name;
		try {
			// The result is not used; only the stored token decides what the pane shows.
			PromtPassportUtils.isSignedIn(this);
			String json_token = PromtPassportUtils.getPromtToken(this);
			// A missing or empty token means signed out, so generic labels are shown.
			if (json_token == null || json_token.isEmpty()) {
				title.setText(R.string.account);
				description.setText(R.string.sign_in);
				subscription.setVisibility(View.GONE);
				subscription_lbl.setVisibility(View.GONE);
				showAd();
				return;
			}

			// The token is JSON holding at least "email" and "display_name"; if either is missing,
			// JSONException stops the update partway.
			JSONObject jo = new JSONObject(json_token);
			email = jo.getString("email");
			name = jo.getString("display_name");
			title.setText(name);
			description.setText(email);
			// An empty display name with a non-empty email shows the email as the title as well.
			if (name.equals("") && (!email.equals("")))
				try {
					title.setText(email);
				} catch (Exception e) {
				}
			subscription.setVisibility(View.GONE);
			subscription_lbl.setVisibility(View.GONE);

			showAd();
		} catch (JSONException e1) {
		} catch (NullPointerException e2) {
		}
	}

	public boolean isTablet() {
		return isTablet;
	}

	public void showAd() {
	}

	public void onDrawerMenuClosed(View drawerView) {

	}

	protected void updateDrawerIcon(ActionBarDrawerToggle toggle,
			DrawerLayout layout) {

	}

	public void onDrawerMenuOpened(View drawerView) {
		// Hides the keyboard so it does not cover the opened drawer.
		onHideKeyboard();
	}

	public void onHideKeyboard() {

	}

	public void onOpenOrCloseDrawerMenu(View view) {
		// Toggles the drawer: it opens only when closeDrawerMenu found it already closed.
		if (!closeDrawerMenu())
			mDrawerLayout.openDrawer(mDrawer);
	}

	// - - -- - - - -- - - --- -- --- - --- -- -- -- -- --- -- -- -- - -- -- ---
	// --- Overrides
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		if (requestCode == UPDATE_LOGIN_REQ) {
			updateLoginPane();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTablet = PMTUtils.isTablet(this);
	}

	@Override
	protected void onDestroy() {
		PromtPassportUtils.unregisterUpdateLoginInfoReceiver(this,
				mLoginReceiver);
		PromtPassportUtils.unregisterUpdateLoginPaneReceiver(this,
				mUpdatePaneReceiver);
		super.onDestroy();
	}

	public void onDrawerMenuItemClick(int id, Intent intent) {
		// Rows whose KEY_SELECTED flag is false act as commands and keep the current highlight;
		// ids absent from the data do move it.
		if (mListAdapter.hasSelected(id)) {
			setCurrentItem(id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home-button press that opens or closes the drawer before the
		// normal handling.
		if ((mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void updateOfflineMode() {

	}

	public void setActiveItemColor(int active_item_color) {
		mListAdapter.setActiveItemColor(active_item_color);
	}

	public void setDefaultItem(int id) {
		// Unlike setCurrentItem, this sets the id without redrawing, so it suits a call before the
		// lists exist.
		mCurItem  = id;
	}

	protected void showAccountActivity(boolean bShowAccount)
	{
		
	}

	@SuppressLint("NewApi")
	protected void setSubtitle(int subtitle) {
		ActionBar tb = getSupportActionBar();
		tb.setSubtitle(subtitle);
		// Mirrors the subtitle into the custom header's abSubtitle view as well.
		TextView sub = (TextView)findViewById(R.id.abSubtitle);
		sub.setText(subtitle);
	}
	
	public void setVisibleHeaderLayout(boolean show)
	{
		try {
			// When layoutHeader is absent the NullPointerException is swallowed and nothing
			// changes.
			findViewById(R.id.layoutHeader).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public void setTitle(int id)
	{
		super.setTitle(id);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Always true, so the menu is shown without the superclass's preparation.
		return true;
	}

	protected void setHoldDrawerMenu(boolean hold) {
		
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
			closeDrawerMenu();
			// let the drawer close before switching content
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					int itemId = mListAdapter.getId((int) id);
					if (itemId != getCurrentItem()) {
						onHideKeyboard();
						onDrawerMenuItemClick(itemId, null);
					}
				}
			}, 100);
		}
	}
}
