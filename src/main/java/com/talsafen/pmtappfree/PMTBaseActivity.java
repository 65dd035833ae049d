/*
 * Base activity that wraps each screen in a shared frame with a header panel and two ad areas: an
 * online banner managed by AdMobLoader and an offline image banner in a WebView. onNetworkConnect
 * creates the loader on first use and resumes it, while onNetworkDisconnect destroys the loader
 * and shows the offline banner. onResume and onPause forward to the loader when one exists, and
 * onDestroy tears both down. Touching the offline banner opens a store link, asking for
 * confirmation first when the minimize-traffic preference is on.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.ads.AdMobLoader;
import com.talsafen.analytics.Tracker;
import com.talsafen.promtservicelib.MainActivity;
import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.PMTUtils;

public class PMTBaseActivity extends MainActivity{
    
    /**
     * Null until showAd first runs and again after hideAd, so each use is guarded by a null check.
     */
    private AdMobLoader adMobLoader;
    /**
     * Resolved lazily from R.id.adOfflineParent by createOfflineAd and set back to null by
     * destroyOfflineAd.
     */
    private LinearLayout adOfflineView;
    public SharedPreferences prefsUser;
    
    private static final String AD_OFFLINE_TAG="offlineAd";
    /**
     * Values for the where argument of buySaleApp, each selecting its own store URL string.
     */
    public static final int WHERE_CLICK_BANNER=0;
    public static final int WHERE_AD_OFF=1;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
       super.onCreate( savedInstanceState );

     //Storage preferences in the application.
     prefsUser = getSharedPreferences( "PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE );  
     getPrefMinimizeTraffic( prefsUser, "PREF_SAVINGS_TRAFFIC" );
    }

   
    @Override
    protected void onDestroy() {
             
        // The online loader is torn down before the offline WebView, and both before the
        // superclass finishes destroying the activity.
        hideAd();
        destroyOfflineAd();
 
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        //Has the user a roaming?
        if (PMTNetUtils.isRoaming( this )) {
            //Show the dialog with the offer not to use a service on the roaming
            onShowRoamingDialog();
 
        }
 
        // Only resumes an existing loader; the loader is created in showAd on network connect.
        if (adMobLoader != null) //Display banner, if necessary
            adMobLoader.resumeAd();
    }

@Override
    protected void onPause() {
        super.onPause();
 
        if (adMobLoader != null)
            adMobLoader.pauseAd();
    }

    //The event selection to enable the "save traffic" in the settings and the selection of the dialog "Turn on ads"
    @Override
    public void onClickYesRoamingDialog() {
        super.onClickYesRoamingDialog();
        try {
            // Accepting the roaming dialog turns on traffic saving, which later makes a banner
            // touch ask for confirmation before opening the store.
            setPrefMinimizeTraffic( prefsUser, "PREF_SAVINGS_TRAFFIC", true );
        } catch (Exception e) {

        }

    }
    
    @Override
    public void onNetworkConnect() {
        super.onNetworkConnect();
        showAd();
    }

    @Override
    public void onNetworkDisconnect() {
        super.onNetworkDisconnect();
        hideAd();
        // After the online banner is removed, the offline banner takes its place and is created on
        // demand if it does not exist yet.
        visibleOfflineAd( true );
    }
       
    // ============ Ad functions ============

    public void showAd() {
        try {
            if (adMobLoader == null) {
                // The offline view must exist first, because the loader is built with it and with
                // the id of the online banner container.
                createOfflineAd();
                adMobLoader = new AdMobLoader( this, R.id.adOnlineParent, adOfflineView );
            }

            // isActivityVisible comes from the superclass; a loader created while the activity is
            // hidden is resumed later by onResume.
            if (isActivityVisible && adMobLoader != null)
                adMobLoader.resumeAd();

        }catch (Exception e) {

        }
    }

    public void hideAd() {
        try {

            ViewGroup adViewParent = (ViewGroup) findViewById( R.id.adOnlineParent );
            // Does nothing if either the container or the loader is missing. Otherwise the loader
            // is paused and destroyed, the container is emptied and the field is cleared, so
            // showAd builds a fresh loader.
            if (adViewParent != null && adMobLoader != null) {

                adMobLoader.pauseAd();
                adMobLoader.destroyAd();
                adViewParent.removeAllViews();
                adMobLoader = null;
            }
        } catch (Exception e) {

        }
    }
    
    public boolean createOfflineAd(){
        boolean isReady=false;        
        try {
            // Returns false both when the view already exists and when the layout has no offline
            // container; visibleOfflineAd checks the field first to tell these cases apart.
            if (adOfflineView!=null)            
                return isReady;
            
            adOfflineView = (LinearLayout)findViewById( R.id.adOfflineParent );

            if (adOfflineView==null)           
                return isReady;

            // set ad sizes
            ViewGroup.LayoutParams layoutParams = adOfflineView.getLayoutParams();
            float scale = getResources().getDisplayMetrics().density;
            // The size constants are multiplied by screen density and truncated by the int cast,
            // so at density 2.0 each constant is doubled into pixels.
            layoutParams.width = (int)(AdMobLoader.AD_SIZE_WIDTH * scale);
            layoutParams.height = (int)(AdMobLoader.AD_SIZE_HEIGHT * scale);
            adOfflineView.setLayoutParams(layoutParams);            

            //Use loadDataWithBaseURL(), because loadData() not operate with picture from resources:
            WebView web = new WebView( this );
            // The tag lets destroyOfflineAd find this WebView again to stop and destroy it.
            web.setTag(AD_OFFLINE_TAG);
            String html="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+
                         "<html><body bgproperties=\"fixed\""+
                          " background=\"file:///android_res/drawable/ad.gif\"></body></html>";
            web.loadDataWithBaseURL( "file:///android_asset/",html,"text/html", "utf-8", null);

            // set children view
            adOfflineView.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);            
            
            web.setOnTouchListener(bannerClick);
            // Starts hidden; visibleOfflineAd shows it when the network drops.
            adOfflineView.setVisibility(View.GONE);            
            isReady=true;
        }catch(Exception e){
                
        }        
        
        return isReady;
    }
    
    public void destroyOfflineAd(){
        
        if (adOfflineView != null) {
            try {

                // Looked up before removeAllViews detaches it from the container.
                WebView offlineWeb = (WebView) adOfflineView.findViewWithTag( AD_OFFLINE_TAG );
                
                adOfflineView.removeAllViews();
                if (offlineWeb != null) {
                    offlineWeb.stopLoading();
                    offlineWeb.removeAllViews();
                    offlineWeb.destroy();
                }

            } catch (Exception e) {

            }
            adOfflineView = null;
        }        
    }
    
    public void visibleOfflineAd(boolean needVisible){        
        // createOfflineAd is called only when the field is null, and its true result guarantees
        // the field is set before it is used below.
        if (adOfflineView != null || createOfflineAd()) {            
            // The animation and visibility change run only when the current visibility differs
            // from the target, so repeated calls with the same value do nothing.
            if (adOfflineView.getVisibility() != (needVisible ? View.VISIBLE : View.GONE)) {                
                AdMobLoader.startAnimation( adOfflineView, needVisible );                
                if (needVisible)
                    adOfflineView.invalidate();
                adOfflineView.setVisibility( needVisible ? View.VISIBLE : View.GONE );                
            }
        }                
    }
    

    @Override
    public void setContentView( int layoutResID ) {
        //The initial activity layout:
        super.setContentView( R.layout.newmain );
        try {
            LayoutInflater layoutInflater = getLayoutInflater();

            //Received inflated content layout
            View mainView = layoutInflater.inflate( layoutResID, null, true );

            //Insert loaded layout into the parent layout, the topmost element
            LinearLayout linLayout = (LinearLayout)findViewById( R.id.layoutRoot );
            linLayout.addView( mainView );

            //Adjust element settings loaded parent
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mainView.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mainView.setLayoutParams( lp );

            //We make visible the panel of headings, if it is not the Action Bar
            setVisibleHeaderLayout( !PMTUtils.hasActionBar() );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * If there is no Action Bar, we display a custom headers.
     * @param isVisible  visible panel
     */
    public void setVisibleHeaderLayout( boolean isVisible ) {
        try {            
            findViewById( R.id.headerLayout ).setVisibility( isVisible ? View.VISIBLE : View.GONE );
        } catch (Exception e) {

        }
    }


    /**
     * When installing the custom header, set the title label.
     * @param  resId  resource id of the title
     */
    @Override
    public void setTitle( int resId ) {
        super.setTitle( resId );
        try {
            TextView headerText = (TextView)findViewById(R.id.header_title_text );
            // Exceptions, such as a layout without the header title view, are ignored, and the
            // activity title set by the call above still stands.
            headerText.setText( resId );

        } catch (Exception e) {

        }
    }

    @Override
    protected void onStartPreferences() {
        super.onStartPreferences();

        //Start PreferenceActivity
        Intent prefsActivity = new Intent( this, PMTPreferences.class );
        startActivityForResult( prefsActivity, 259 );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_option:
                {
                    //Launching an activity of the settings
                    onStartPreferences();
                    break;
                }

                case R.id.menu_about:
                {
                    showAbout( this );
                    break;
                }

                default: {
                    // Unhandled items go to the superclass and return its result; handled items
                    // and any exception fall through to return true.
                    return super.onOptionsItemSelected( item );
                }
            }
        } catch (Exception e) {

        }
        return true;
    }
    
    /**
     * On click banner we open the application link on the PlayMarket
     */
    View.OnTouchListener bannerClick = new View.OnTouchListener() {

        @Override
        @SuppressLint( "ClickableViewAccessibility" )
        public boolean onTouch( View v, MotionEvent event ) {
            // Acts only on finger release and consumes that event; other actions return false so
            // they are not consumed.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                if (!isMinimizeTrafficMode( PMTBaseActivity.this ))
                {
                   
                      buySaleApp( PMTBaseActivity.this,WHERE_CLICK_BANNER );

                } else {
                    
                    //Feedback from the click on the banner:
                    new AlertDialog.Builder( PMTBaseActivity.this ).setMessage( R.string.banner_dialog_text )
                                .setTitle( R.string.banner_dialog_title ).setIcon( R.drawable.play_store )
                                .setCancelable( false ).setPositiveButton( R.string.resume,
                                          new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialog, int id ) {
                                        // The dialog cannot be cancelled, so the store is opened
                                        // only through the positive button.
                                        dialog.cancel();
                                            buySaleApp( PMTBaseActivity.this,WHERE_CLICK_BANNER );
                                    }
                       } ).setNegativeButton( R.string.cancel, null ).show();
                

                }



                return true;
            }
            return false;
        }
    };
    
    public static void buySaleApp(Context ctx, int where){
        try{
            String url="";
            switch (where){
                case WHERE_CLICK_BANNER:
                    url = ctx.getString( R.string.url_gp_promt_offline );
                    break;
                case WHERE_AD_OFF:
                    url = ctx.getString( R.string.url_gp_ad_off );
                break;
            }
            Intent marcetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );            
            PMTUtils.startOutActivity( ctx, marcetIntent );
            
            // The tracking event is sent after the store intent is started, for either where
            // value; an exception earlier in the block skips it.
            Tracker.eventPrefBuyFullVer();
            
        } catch (Exception e) {

        }
    }

    }
