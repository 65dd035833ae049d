/*
 * Activity hosting two panes, a purchase list in frame_main and a details view in frame_details,
 * whose layout weights drawDetailsFragment sets from isTablet, orientation and
 * isDetailsFragmentFull. onCreate reads the intent's start flag, content URL and account activity
 * id, registers contentReceiver for installer broadcasts and locale changes, then adds each
 * fragment once. Installer broadcasts refresh both fragments, while progress broadcasts reach only
 * the details pane. The static start overloads always set EXTRA_START, which keeps onBackPressed
 * from launching the package's launcher activity. The push receiver lives only between onResume
 * and onPause.
 */
package com.talsafen.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.content.engine.FileSystemInfo;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.promtservicelib.ActivityLifeCounter;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.push.PromtParseReceiver;
import com.talsafen.push.PromtPush;

import java.util.List;

public class ContentActivity extends GAActivity {
	
	/**
	 * Request code used when start is called with an Activity, so the caller gets the result
	 * through startActivityForResult.
	 */
	public static final int PURCHASE_REQUEST_CODE = 2457;
	/**
	 * A result with this code makes onActivityResult refresh the details pane.
	 */
	public static final int UPDATE_LOGIN_REQ = 1282;
	
	private static final String EXTRA_ACC_ACTIVITY = "EXTRA_ACC_ACTIVITY";
	private static final String EXTRA_START = "EXTRA_START";
	
	public enum EFragments {
		PURCHASES,
		DETAILS
	};
	
	/**
	 * True only when the intent carries EXTRA_START as true; while false, back also launches this
	 * package's launcher activity.
	 */
	private boolean isStartNormal = false;
	private Toolbar mToolbar;

	/**
	 * When true the details pane fills the screen (weights 0/100); set by updateDetailsFragment
	 * with animation, cleared by back and by a configuration change on tablets.
	 */
	private boolean isDetailsFragmentFull = false;
	private boolean isTablet;
	
	private PurchaseFragment purchaseFragment = null;
	private DetailsFragment detailsFragment = null;
	
	private TextView labelFreeSpace;
	
	/**
	 * Replaced only by a non-empty EXTRA_ACC_ACTIVITY value.
	 */
	private String accActivityId = "com.talsafen.offlinelib.account.AccountActivity";
	
	/**
	 * Free bytes from the last calcFreeSpace call; it is not refreshed on its own.
	 */
	private long freeSpace;
	
	private void registerPushReceiver()
	{
		IntentFilter intent = new IntentFilter( PromtParseReceiver.BROADCAST_PUSH_MSG );
		intent.addAction( "close_childs" );
		registerReceiver(broadcastPushReceiver, intent, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * The positive button opens ContentActivity with no position (-1); any exception from start is
	 * dropped. appName fills the format in dialog_install_label.
	 */
	public static void showInstallDialog(final Context context, String appName) {
		Dialogs.show(context, new DialogInterface.OnClickListener () {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {

					try {
						ContentActivity.start(context);
					}catch (Exception e) {
						
					}
				}
			}
		}, context.getString(R.string.app_name),
		String.format(context.getString(R.string.dialog_install_label), appName),
		new String[] {context.getString(R.string.yes), context.getString(R.string.no)});
	}
	
	public static void start(final Context context) {
		start(context, -1);
	}
	
	/**
	 * Each fragment is created once; later calls for the same pane commit an empty transaction.
	 * The purchase fragment receives the launch intent's extras, so EXTRA_POS reaches its
	 * arguments.
	 */
	private void startFragment(EFragments startFragment, Bundle arg) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		switch (startFragment) {
			case PURCHASES:
				if(purchaseFragment == null) {
					purchaseFragment = new PurchaseFragment();
					purchaseFragment.setArguments(arg);
					transaction.replace(R.id.frame_main, purchaseFragment);
				}
				break;
				
			case DETAILS:
				if(detailsFragment == null) {
					detailsFragment = new DetailsFragment();
					detailsFragment.setArguments(arg);
					transaction.replace(R.id.frame_details, detailsFragment);
				}
				break;

			default:
				break;
		}
		
		transaction.commit();
	}
	
	
	private void unregisterPushReceiver()
	{
		unregisterReceiver(broadcastPushReceiver);
	}
	
	public void calcFreeSpace() {
		freeSpace = FileSystemInfo.getFreeMemoryByte(this);
	}

	/**
	 * Weights start at 100/0, hiding details; full mode flips them to 0/100; tablet landscape then
	 * overrides either case with 35/65. For example a phone with details open shows only
	 * frame_details, while a landscape tablet always shows both panes.
	 */
	public void drawDetailsFragment(boolean withAnimation) {
		boolean horizontalMode = false;
		
		if(isTablet && !PMTUtils.isPortrait(this)) {
			horizontalMode = true;
		} else {
			horizontalMode = false;
		}
		
		View frameMain = findViewById(R.id.frame_main);
		LinearLayout.LayoutParams layoutMain =  (LinearLayout.LayoutParams) frameMain.getLayoutParams();
		
		View frameDetail = findViewById(R.id.frame_details);
		LinearLayout.LayoutParams layoutDetail =  (LinearLayout.LayoutParams) frameDetail.getLayoutParams();

		layoutMain.weight = 100;
		layoutDetail.weight = 0;
		
		// The title is reset on every redraw, and the details fragment redraws its own title only
		// when it is full screen.
		setTitle(R.string.purchase_title);
		
		if(isDetailsFragmentFull) {
			layoutMain.weight = 0;
			layoutDetail.weight = 100;
			if(detailsFragment != null)
				detailsFragment.drawTitle();
		}
	
		// Tablet in landscape shows both panes side by side
		if(horizontalMode) {
			layoutMain.weight = 35;
			layoutDetail.weight = 65;
		}
		
		frameMain.setLayoutParams(layoutMain);
		frameDetail.setLayoutParams(layoutDetail);
		
		// Animation runs only in single-pane mode: details slides in from one width to the right
		// when opening, the list from one width to the left when returning. Fill-after is off
		// because the weights already hold the final layout.
		if(withAnimation && !horizontalMode) {
			Animation translate;
			if(isDetailsFragmentFull) {
				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,1.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
				translate.setDuration(200);
			    translate.setFillAfter(false);
			    frameDetail.startAnimation(translate);
			}else {
				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,-1.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
				translate.setDuration(200);
			    translate.setFillAfter(false);
			    frameMain.startAnimation(translate);
			}
		}
	}
	
	public String getAccActivityId() {
		return accActivityId;
	}
	
	public float getFreeSpaceMb() {
		// 1048576 is 1024 * 1024, so 524288000 bytes gives 500.0 MB.
		return this.freeSpace / 1048576.0f;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The details pane reloads whatever follows a login update before the base handling runs.
		if(requestCode == UPDATE_LOGIN_REQ) {
			if(detailsFragment != null)
				detailsFragment.updateData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// With details full screen, back first returns to the list and refreshes it instead of
		// leaving the activity.
		if(isDetailsFragmentFull) {
			isDetailsFragmentFull = false;
			drawDetailsFragment(true);
			purchaseFragment.updateData();
			return;
		}
		
		try {
			// Not opened through start(): bring up the app's launcher activity
			if(!isStartNormal) {
				// The launcher intent is limited to this package and needs NEW_TASK; any failure
				// is printed and super.onBackPressed still runs.
				Intent intent = new Intent(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_LAUNCHER);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.setPackage(getPackageName());
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onBackPressed();	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On tablets a rotation drops full-details mode, so landscape shows both panes and
		// portrait returns to the list.
		if(isTablet)
			isDetailsFragmentFull = false;
		drawDetailsFragment(false);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PopupNotification.close(false);
		setContentView(R.layout.content_main);
	
		mToolbar = (Toolbar) findViewById(R.id.toolbarMain);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		labelFreeSpace = (TextView)findViewById(R.id.label_info);
		
		calcFreeSpace();
		isTablet = PMTUtils.isTablet(this);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ContentInstallerService.ACTION_INSTALLED);
		intentFilter.addAction(ContentInstallerService.ACTION_UNINSTALLED);
		intentFilter.addAction(ContentInstallerService.ACTION_UPDATED);
		intentFilter.addAction(ContentInstallerService.ACTION_PROGRESS);
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(contentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		
		// Runs before the fragments exist, so detailsFragment is null here and no details title is
		// drawn.
		drawDetailsFragment(false);

		Intent intent = getIntent();
		Bundle arg = null;
		if(intent != null) {
			arg = intent.getExtras();
			if(intent.hasExtra(EXTRA_START))
				isStartNormal = intent.getBooleanExtra(EXTRA_START, isStartNormal);
			if(intent.hasExtra("EXTRA_URL"))
				LanguagePackHelper.setContentUrl(intent.getStringExtra("EXTRA_URL"));
				
		}
	
		if(intent.hasExtra(EXTRA_ACC_ACTIVITY)) {
			String accActivity = intent.getStringExtra(EXTRA_ACC_ACTIVITY);
			// A null or empty value, as start(context, pos) passes with "", keeps the default
			// account activity id.
			if(accActivity != null && !accActivity.isEmpty())
				accActivityId = accActivity;
		}
				
		// The purchase pane gets every launch extra; the details pane starts with no arguments and
		// is filled later through updateDetailsFragment.
		startFragment(EFragments.PURCHASES, arg);
		startFragment(EFragments.DETAILS, null);
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// contentReceiver pairs onCreate with onDestroy, unlike the push receiver, which pairs
		// onResume with onPause.
		unregisterReceiver(contentReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try {
			int id = item.getItemId();
			
			// The toolbar's home button behaves exactly like back, including leaving full-details
			// mode.
			if (id == android.R.id.home) {
				onBackPressed();
				return true;
			}
			
		} catch (Exception e) {
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterPushReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerPushReceiver();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifeCounter.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityLifeCounter.onStop();
	}
	
	public void updateDetailsFragment(int pos, boolean withAnimation) {
		
		// Requires both fragments, so it must not be called before onCreate has added them. Data
		// is loaded before the layout changes so the pane shows the new pack as it appears.
		detailsFragment.updateData(pos);
		
		if(withAnimation) {
			if(isTablet && !PMTUtils.isPortrait(this)) {
				isDetailsFragmentFull = false;
			}else {
				isDetailsFragmentFull = true;
			}
			
			// In two-pane mode the list stays visible, so it is refreshed along with the details.
			if(!isDetailsFragmentFull)
				purchaseFragment.updateData();
		}
	
		drawDetailsFragment(withAnimation);
	}
	
	public void updateMemoryInfo() {
		FileSystemInfo.SizeAuto value = FileSystemInfo.calcValueAuto(freeSpace);
		// calcValueAuto picks a value and unit type from the byte count; the value is printed with
		// two decimals, followed by the unit name for that type.
		labelFreeSpace.setText(String.format("%s %.2f %s",getString(R.string.fs_free), value.value, FileSystemInfo.getSizeName(this, value.type)));
	}
	
	public void updatePurchaseData(boolean disableSelector, boolean redraw) {
		purchaseFragment.updateData(disableSelector, redraw);
	}
	
	/**
	 * Locale changes update pack descriptions and then fall through to refresh both fragments;
	 * progress updates go only to the details pane and return early; every other action refreshes
	 * both.
	 */
	private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				OfflineDirectionsController.updateLangPackDescr(context, LanguagePackHelper.getLangPacksList());
			} else {
				

				if(action.equals(ContentInstallerService.ACTION_PROGRESS)) {
					if(detailsFragment != null) {
						int pos = intent.getIntExtra("EXTRA_POS", -1);
						int percent = intent.getIntExtra("EXTRA_PERCENT", 0);
						String statusString = intent.getStringExtra("EXTRA_TEXT");
						detailsFragment.updateProgress(pos, percent, statusString);
					}
					return;
				}
			}
			
			if(detailsFragment != null)
				detailsFragment.updateData();
			if( purchaseFragment != null )
				purchaseFragment.updateData();
		}
	};

	BroadcastReceiver broadcastPushReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// "close_childs" finishes this activity; a push message shows its dialog only when the
			// "Promt.PushData" extra is present.
			if ( intent.getAction().compareTo( "close_childs" ) == 0 )
			{
				finish();
			}
			else if ( intent.getAction().compareTo( PromtParseReceiver.BROADCAST_PUSH_MSG ) == 0 )
			{
				if(intent.getExtras() != null) {
					if( intent.getExtras().get("Promt.PushData") != null ) {
						PromtPush.showPushMessageDlg( context, intent, (String)intent.getExtras().get("Promt.PushData") );
					}
				}
			}
		}
	};
	
	/**
	 * Passes an empty account activity id, so the default id stays in use.
	 */
	public static void start(final Context context, int pos) {
		start(context, pos, "");
	}
	
	public static void start(final Context context, int pos, String accActivity) {
		 Intent lIntent = new Intent(context, ContentActivity.class);
		 
		 // EXTRA_POS is read again by the purchase fragment through its arguments; -1 means no
		 // position.
		 lIntent.putExtra("EXTRA_POS", pos);
		 lIntent.putExtra(EXTRA_START, true);
		 lIntent.putExtra(EXTRA_ACC_ACTIVITY, accActivity);
		 // From an Activity the launch returns a result under PURCHASE_REQUEST_CODE; from any
		 // other context it is a plain start with no result.
		 if(context instanceof Activity)
			 ((Activity)context).startActivityForResult(lIntent, PURCHASE_REQUEST_CODE);
		 else
			 context.startActivity(lIntent);
	}
	
	/**
	 * Opens at the index of the first pack whose isThis accepts the language pair; with no list or
	 * no match it falls back to position -1.
	 */
	public static void start(Context context, int srcLang, int dstLang) {
		List<LanguagePackInfo> list = LanguagePackHelper.getLangPacksList();
		if(list != null) {
			for (LanguagePackInfo it : list) {
				if(it.isThis(srcLang, dstLang)) {
					start(context, list.indexOf(it));
					return;
				}
			}
		}
		start(context);
	}
	
}
