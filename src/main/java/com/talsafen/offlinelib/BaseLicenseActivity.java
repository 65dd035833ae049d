/*
 * Gates the app on a license check before handing control to PMTProjActivity.licenseAllow.
 * onCreate calls initLicense, which builds a PMTLicensePolicy from PMTUtils.SALT, the package name
 * and the Android id hash; if the policy already allows access, licenseAllow runs at once,
 * otherwise startCheckLicense shows a progress dialog and starts a new checker. The callbacks
 * licenseValid, licenseInvalid and applicationError end either in licenseAllow or in
 * showErrorDialog. The error dialog cannot be cancelled; OK and Buy finish the activity, while
 * Retry restarts the check.
 */
package com.talsafen.offlinelib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.PMTUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BaseLicenseActivity extends PMTProjActivity implements s2.c_2{
	/**
	 * Progress dialog of the running check; closed by licenseAllow and by showErrorDialog.
	 */
	private ProgressDialog mDlgLicense = null;
	/**
	 * At most one checker is kept; startCheckLicense discards the old one before creating another.
	 */
	private com.google.android.vending.licensing.b_2 mLicenseChecker = null;
	protected PMTLicensePolicy 	mPMTPolicy;
	/**
	 * Log text from the last licenseInvalid; when non-empty, showErrorDialog writes it to a file.
	 */
	protected String mLicError = "";
	
	@Override
	public void applicationError(int errorCode) {
        // Code 3 shows "not found" with a Buy button; every other code shows the generic failure
        // with OK only.
        if (errorCode == 3) {
        	// Display message saying that the app is not licensed.
        	showErrorDialog(R.string.license_not_found, EButtonType.OK_BUY);
        }
        else {
        	// Display message saying the license check failed.
        	showErrorDialog(R.string.license_check_failed);
        }		
	}
	
	public void destroyLicenseChecker()
	{
		try {
			// Exceptions from teardown are swallowed; if o() throws, the field keeps its old
			// value.
			if(mLicenseChecker != null){
				mLicenseChecker.o();
				mLicenseChecker = null;
			}
		} catch (Exception e) {			
		}
	}
	
	protected void initLicense(Bundle savedInstanceState) {
		//Creating Policy Obfuscator
		mPMTPolicy = new PMTLicensePolicy(this, 
					new s2.a_2(
							PMTUtils.SALT,
					    	this.getPackageName(), PMTUtils.getAndroidIdHash(this)));
		// If the policy already allows access, no check is started and the app proceeds directly.
		if(!mPMTPolicy.allowAccess()){
			startCheckLicense();
		}
		else {
			licenseAllow(savedInstanceState);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate because initLicense may call licenseAllow synchronously from
		// here.
		initLicense(savedInstanceState);
	}
		
	protected void showErrorDialog(int resText){
		showErrorDialog(getString(resText), EButtonType.OK);
	}
		
	public void startCheckLicense() {
		mDlgLicense = Dialogs.showProgress(this, R.string.app_name, R.string.license_wait);
		
		// Discards any previous checker, so Retry does not leave two alive.
		destroyLicenseChecker();
		mLicenseChecker = new com.google.android.vending.licensing.b_2(this, mPMTPolicy, getString(R.string.google_play_key)); // Construct the LicenseChecker with a policy.
				
		mLicenseChecker.h(this);	
	}
	
	@Override
	public void licenseAllow(Bundle savedInstanceState) {
		Dialogs.closeProgress(mDlgLicense);
		// When finishing, it returns before destroyLicenseChecker, so the checker is not torn down
		// here.
		if(isFinishing()) return;
		
		destroyLicenseChecker();
		final Bundle sis = savedInstanceState;
		// The superclass licenseAllow is posted to the UI thread whichever thread called this.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				BaseLicenseActivity.super.licenseAllow(sis);
			}					
		});
	}
		
	@Override
	public void licenseInvalid(int errorCode, String log) {
		// Stored before the dialog so showErrorDialog can write it out.
		mLicError = log;
		// 561 offers Buy, 291 offers Retry, and any other code shows the generic failure.
		if(errorCode == 561) {
			showErrorDialog(R.string.license_not_found, EButtonType.OK_BUY);
		} else if(errorCode == 291) {
			showErrorDialog(R.string.license_check_inaccessible, EButtonType.OK_RETRY);
		} else {
			showErrorDialog(R.string.license_check_failed);
		}		
	}

	@Override
	public void licenseValid(int errorCode) {
		// Even a valid result with code 291 shows the Retry dialog; other codes proceed with a
		// null saved state.
		if(errorCode == 291) {
			showErrorDialog(R.string.license_check_inaccessible, EButtonType.OK_RETRY);
		}
		else {
			licenseAllow(null);
		}	
	}
	
    /**
     * Chooses the extra button shown beside OK in the error dialog.
     */
    enum EButtonType{
    	OK,
    	OK_BUY,
    	OK_RETRY
    }
	
	protected void showErrorDialog(int resText, EButtonType bt_onError) {
		showErrorDialog(getString(resText), bt_onError);
	}
	
	protected void showErrorDialog(final String resText, final EButtonType bt_onError) {
		Dialogs.closeProgress(mDlgLicense);
		if(this.isFinishing()) return;

		// Writes the stored log to promt.log in the external files directory, overwriting any
		// earlier file; any failure is ignored and the dialog is still shown.
		if (mLicError != null && !mLicError.isEmpty()) {
			try {
				String state = Environment.getExternalStorageState();
				File directory = new File(PMTUtils.getExternalFilesDir(this));
				FileOutputStream out = null;
				getFilesDir();
				File file = new File(PMTUtils.getExternalFilesDir(this), "promt.log");
				out = new FileOutputStream(file, false);
				byte[] buffer = mLicError.getBytes();
				out.write(buffer);
				out.flush();
				out.close();
			}
			catch (Exception e) {
				// do nothing
			}
		}

		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				// Not cancelable, so the dialog closes only through its buttons; OK finishes the
				// activity.
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BaseLicenseActivity.this)
		    			.setTitle(R.string.app_name)
		    			.setMessage(resText)
		    			.setIcon(R.drawable.main_icon)
		    			.setCancelable(false)
		    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    				
		    					public void onClick(DialogInterface dialog, int which) { 
			    					BaseLicenseActivity.this.finish();
			    			}
		    			});
				
				if(bt_onError == EButtonType.OK_BUY){
					builder.setNegativeButton(R.string.buy, new DialogInterface.OnClickListener()
					{
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Opens the app's store page; a RuntimeException such as a missing
								// handler is swallowed, and the finally block finishes the
								// activity either way.
								String strUrl = "market://details?id="+getPackageName();							
							     Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(strUrl));
								 startActivity(browserIntent);								
							}
							catch(RuntimeException e){							
							}  
							finally{
								BaseLicenseActivity.this.finish();
							}
							
						}
					});
				}
				else if(bt_onError == EButtonType.OK_RETRY){
					builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
	    				
    					public void onClick(DialogInterface dialog, int which) { 
	    					// Starts a fresh check, which shows a new progress dialog.
	    					dialog.dismiss();
	    					BaseLicenseActivity.this.startCheckLicense();
	    			}
					});
				}
				builder.show();
			}
		});
	}
}
