/*
 * Shows a preference dialog where the user chooses whether app data sits in internal storage or on
 * the external card, and starts the move between the two. When the view is built it checks the
 * button for the current location, shows the free space for each option, and disables any target
 * that is absent or too small for the current data folder. A selection change runs a background
 * availability check, then hands the move to DataLocationManager.dialogChangeLocation, whose
 * callbacks close the connector before the move and restart it after. setApplication must supply
 * _app first; while it is null the connector and changing-flag steps are skipped.
 */
package com.talsafen.offlinelib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.DataLocationManager.DataLocation;
import com.talsafen.promtservicelib.Dialogs;
import com.talsafen.promtservicelib.FeedBackSysInfo;

import java.io.File;

public class LocationDialogPreferences extends DialogPreference {

	/**
	 * Holds a radio button id (R.id.locationDevice or R.id.locationCard), not a DataLocation: the
	 * last accepted selection, which the group is set back to when a change is refused.
	 */
	int _curLocation = 0;
	
	PMTApplication _app = null;
	
	public LocationDialogPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.location_dialog_preferences);
	}

	/**
	 * Unit thresholds that getFreeSpaceStr compares raw free-space values against.
	 */
	private double gByte = 1073741824.0;//1024*1024*1024
	private double mByte = 1048576.0;//1024*1024
	private double kByte = 1024.0;
	
	/**
	 * The location argument is not read: the result is the size of the folder at the current data
	 * location, in megabytes, e.g. 5,242,880 bytes gives 5.0; it is 0 if computing it throws.
	 */
	private double getNeedSpace(DataLocation location)
	{
		long size;
		try
		{
			size = getFolderSize(new File(DataLocationManager.getDataLocationPath(getContext())));
		}
		catch (Exception e)
		{
			return 0;
		}
		
		return (double) size / mByte;
	}
	
	
	/**
	 * Sums file lengths recursively; a null or missing directory, or one whose listing returns
	 * null, adds 0.
	 */
	private long getFolderSize(File dir)
	{
		long result = 0;
		File[] files = (dir != null && dir.exists()) ? dir.listFiles() : null;
		if(files != null)
		{
			for(File f : files)
			{
				if(f != null)
				{
					if(f.isFile())
						result += f.length();
					else
						result += getFolderSize(f);
				}
			}//for
		}
		
		return result;
	}
	
	/**
	 * Returns false only when the current data folder is larger than the free space reported for
	 * the target; if measuring the folder throws, the check passes.
	 */
	private boolean checkFreeSpace(DataLocation location)
	{
		long size = 0;
		if(location == DataLocation.LocationExternal)
		{
			size = FeedBackSysInfo.getExternalSDFreeSpace(getContext(), DataLocationManager.getDataLocationPath(getContext(), DataLocation.LocationExternal));
		}
		else
		{
			size = FeedBackSysInfo.getInternalFreeSpace(getContext());
		}
		
		try
		{
			long folderSize = getFolderSize(new File(DataLocationManager.getDataLocationPath(getContext())));
			if(folderSize > size)
				return false;
		}
		catch (Exception e)
		{
		}
		
		return true;
	}

	/**
	 * Picks the largest unit the value reaches, e.g. 3,221,225,472 passes all three thresholds and
	 * prints "3.00" with the GB unit string, then inserts that into the copy_data_space template.
	 */
	private String getFreeSpaceStr(DataLocation location)
	{
		double size = 0;
		if(location == DataLocation.LocationExternal)
		{
			size = (double)FeedBackSysInfo.getExternalSDFreeSpace(getContext(), DataLocationManager.getDataLocationPath(getContext(), DataLocation.LocationExternal));
		}
		else
		{
			size = (double)FeedBackSysInfo.getInternalFreeSpace(getContext());
		}
		
		String szUnit = null;
		double denom = 1;
		
		// The checks are nested so a larger unit replaces a smaller one only after the smaller
		// threshold is met.
		if(size >= kByte)
		{
			denom = kByte;		
			szUnit = getContext().getString(R.string.copy_data_kb);
			
			if(size >= mByte)
			{
				denom = mByte;		
				szUnit = getContext().getString(R.string.copy_data_mb);
				
				if(size >= gByte)
				{
					denom = gByte;		
					szUnit = getContext().getString(R.string.copy_data_gb);			

				}//if
			}//if
		}//if
		
		
		String szSize = String.format("%.2f %s", size / denom, szUnit);		
		return String.format(getContext().getResources().getString(R.string.copy_data_space), szSize);
	}
	
	/**
	 * Cuts the path just before "Android/data" to show the card root, e.g.
	 * "/storage/card/Android/data/x" becomes "/storage/card/"; without that segment the full path
	 * is returned.
	 */
	private String getExternalSDCardPath()
	{
		String path = DataLocationManager.getDataLocationPath(getContext(), DataLocation.LocationExternal);
		int end = path.indexOf("Android/data");
		if(-1 != end)
			return path.substring(0, end);
		return path;
	}
	
	@Override
	public View onCreateDialogView() {
		View view = super.onCreateDialogView();
		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.locationGroup);
		DataLocation location = DataLocationManager.getDataLocation(getContext());
		if(location == DataLocation.LocationInternal)
		{
			// Assigning inside the call records the initial button id in _curLocation and checks
			// it in one step.
			radioGroup.check(_curLocation = R.id.locationDevice);
		}
		else
		{
			radioGroup.check(_curLocation = R.id.locationCard);
		}
		
		TextView txtDevice = (TextView)view.findViewById(R.id.txtDevice);
		String text = getContext().getString(R.string.copy_data_internal_subtitle)+"\n";
		txtDevice.setText(text + getFreeSpaceStr(DataLocation.LocationInternal));
		
		TextView txtCard = (TextView)view.findViewById(R.id.txtCard);
		text = getExternalSDCardPath()+"\n";
		txtCard.setText(text + getFreeSpaceStr(DataLocation.LocationExternal));
		
		// Without a card its button is disabled and its text is replaced, overriding the
		// free-space text set just above.
		if(!DataLocationManager.isExternalSDCardExist(getContext()))
		{
			((RadioButton)view.findViewById(R.id.locationCard)).setEnabled(false);
			txtCard.setText(getContext().getString(R.string.copy_data_nosd));
		}
		else
		{
			// Check the space at the location the data would be moved to
			DataLocation l = DataLocationManager.getDataLocation(getContext());
			
			// The move target is always the opposite of the current location.
			if(l == DataLocationManager.DataLocation.LocationInternal)
			{
				l = DataLocationManager.DataLocation.LocationExternal;
			}
			else
			{
				l = DataLocationManager.DataLocation.LocationInternal;
			}
			
			// A target too small for the data has its button disabled and its text replaced by the
			// copy_data_nomem message, formatted with the megabytes needed.
			if(!checkFreeSpace(l))
			{
				((RadioButton)view.findViewById(l == DataLocationManager.DataLocation.LocationExternal ? R.id.locationCard : R.id.locationDevice)).setEnabled(false);
				((TextView)view.findViewById(l == DataLocationManager.DataLocation.LocationExternal ? R.id.txtCard:R.id.txtDevice))
					.setText(String.format(getContext().getString(R.string.copy_data_nomem), getNeedSpace(l)));
			}
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			// Suppresses handling while the previous selection is restored
			private boolean _lockEvent = false;
			
			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				// _lockEvent is true only while onPostExecute restores the previous button, so
				// that programmatic check returns here without starting another check.
				final DataLocation l = getLocation(checkedId);
				
				if(_lockEvent)
					return;
				
				// Re-selecting the accepted button, or a button mapping to where the data already
				// is, does nothing.
				if(_curLocation == checkedId)
					return;
				
				
				DataLocation curl = DataLocationManager.getDataLocation(getContext());
				if(l==curl)
					return;
				
				// Check the target location in the background, then offer to move the data
				new AsyncTask<Void, Void, Boolean>()
				{
					ProgressDialog _progress = null;
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// The progress dialog opens on the UI thread before the background check
						// and is closed in onPostExecute.
						_progress = Dialogs.showProgress(getContext());
					}
					
					@Override
					protected Boolean doInBackground(Void... params) {
						try
						{
							// Any exception counts as the location being unavailable.
							return checkAvailableLocation(l);
						}
						catch (Exception e)
						{
							return false;
						}
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if(_progress != null)
							Dialogs.closeProgress(_progress);
						_progress = null;
						
						// On refusal the previously accepted button is re-checked, under the lock
						// flag so the listener ignores it.
						if(!result)
						{
							_lockEvent = true;
							radioGroup.check(_curLocation);
							_lockEvent = false;
						}
						else
						{
							DataLocationManager.dialogChangeLocation(getContext(), l, new DataLocationManager.IChangeLocationCB(){

								@Override
								public void onAfterChangeLocation(boolean succes) {
									// Read into a local so the null check and the call use the
									// same reference.
									PMTApplication app = _app;
									if(app != null)
										app.setDataLocationChanging(false);
									// After a failed move, _curLocation is rebuilt from the
									// location actually in effect, since onBeforeChangeLocation
									// already set it to the requested button.
									if(!succes)
									{
										_curLocation = DataLocationManager.getDataLocation(getContext()) == DataLocation.LocationInternal ? R.id.locationDevice : R.id.locationCard;
										afterChangeLocation();
										return;
									}
									// On success the offline path is saved under the new location,
									// the change listener gets the new DataLocation, and the
									// dialog is closed.
									OfflineDirectionsController.saveInstalledPath(getContext(), DataLocationManager.getDataLocationPath(getContext())+"/offline");
									callChangeListener(DataLocationManager.getDataLocation(getContext()));
									onClick();
									getDialog().dismiss();			
									afterChangeLocation();    
								}

								@Override
								public boolean onBeforeChangeLocation() {
									// Closes the connector and sets the changing flag on _app;
									// returning true lets the move go ahead.
									beforeChangeLocation();
									
									_curLocation = checkedId;
									PMTApplication app = _app;
									if(app != null)
										app.setDataLocationChanging(true);
									
									return true;
								}
							}, 
							new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
								}
							});
						}
					}
				}.execute();
			}
		});
		
		return view;
	}
	
	

	/**
	 * Any id other than the card button maps to internal storage.
	 */
	DataLocation getLocation(int locationId)
	{
		if(R.id.locationCard == locationId)
			return DataLocation.LocationExternal;
		else if(R.id.locationDevice == locationId)
			return DataLocation.LocationInternal;
		
		return DataLocation.LocationInternal;
	}

	/**
	 * Refuses any move while a language pack helper action is running; for the external target it
	 * also loads pack details and refuses if directions updates are pending. Exceptions in those
	 * two steps are only logged and do not block the move.
	 */
	protected boolean checkAvailableLocation(DataLocation location)
	{
		if(LanguagePackHelper.isHelperStateRunAction())
		{
			Dialogs.show(getContext(), null, "", R.string.copy_data_warn_setup, new int[]{R.string.cancel});
			return false;
		}
		else if(location == DataLocation.LocationExternal)
		{
			LanguagePackHelper.EContentResult checkResult = LanguagePackHelper.EContentResult.None;
			try
			{
				// A failure here is logged and the update check below still runs.
				LanguagePackHelper.loadDetailsLangPack(getContext(), false, true, true);
			}
			catch(Exception e)
			{
				Log.d(LocationDialogPreferences.class.getCanonicalName(), e.toString());
			}
			
			try
			{
				checkResult = LanguagePackHelper.checkNeedDirectionsUpdate(getContext());
				Log.d(LocationDialogPreferences.class.getCanonicalName(), "LanguagePackHelper.checkNewLangPack:" + checkResult.toString());
				if(checkResult == LanguagePackHelper.EContentResult.HasUpdates)
				{
					Dialogs.show(getContext(), null, "", R.string.copy_data_warn, new int[]{R.string.cancel});
					return false;
				}
			}
			catch(Exception e)
			{
				Log.d(LocationDialogPreferences.class.getCanonicalName(), e.toString());
			}
			
		}
		
		return true;
	}
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// A null button text leaves the dialog with no positive button, so it closes by cancelling
		// or by the dismiss after a successful move.
		builder.setPositiveButton(null, null);
	}
	
	protected void beforeChangeLocation()
	{
		if(_app == null)
			return;
		
		try
		{
			// If closing the connector throws, beforeChangeDataPath is skipped and the exception
			// is swallowed, so the move still proceeds.
			_app.getConnector(getContext()).close();
			_app.beforeChangeDataPath();
		}
		catch (Exception e)
		{
		}

	}
	
	/**
	 * Restarts the connector and reloads the data location after a move, whether or not it succeeded.
	 */
	protected void afterChangeLocation()
	{
		if(_app == null)
			return;
		
		try
		{
			// The connector restarts before the data location is reloaded; if the restart throws,
			// the reload is skipped.
			_app.getConnector(getContext()).restart();
			_app.updateDataLocation();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Called by PMTPreferences.onCreate right after the preference is looked up.
	 */
	public void setApplication(PMTApplication app)
	{
		_app = app;
	}
}
