/*
 * Base fragment that forwards view lookup, UI-thread posting, receiver registration and title
 * changes to its host activity, and casts that activity to ContentActivity for free space, memory
 * label, details pane and purchase list calls. Subclasses build their views in onInitUI, which
 * runs from onActivityCreated. ClickActionButton reads a list position from the clicked view's tag
 * and marks which parts of that language pack to select from their install states and
 * isSubscribed. It then runs every task for the pack on a background thread, broadcasting
 * ACTION_UPDATED on success or showing a toast otherwise.
 */
package com.talsafen.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.services.ContentInstallerService;

import java.net.UnknownHostException;

public class BaseFragment extends Fragment {

	/**
	 * Gates only the directions and dictionary selection in ClickActionButton; phrasebooks and
	 * both OCR parts are selected whatever its value.
	 */
	protected boolean isSubscribed = false;

	public void calcFreeSpace() {
		((ContentActivity)getActivity()).calcFreeSpace();
	}
	
	protected View findViewById(int id) {
		return getActivity().findViewById(id);
	}
	
	public float getFreeSpaceMb() {
		return ((ContentActivity)getActivity()).getFreeSpaceMb();
	}
	
	/**
	 * Gives -1 both when there are no arguments and when "EXTRA_POS" is absent, the same fallback
	 * objToInt uses.
	 */
	protected int getPosExtra() {
		Bundle extras = getArguments();
		if(extras != null)
			return extras.getInt("EXTRA_POS", -1);
		return -1;
	}
	
	/**
	 * Anything that is not an Integer gives -1, so a String tag "3" yields -1, not 3.
	 */
	protected int objToInt(Object obj) {
		if((obj != null) && (obj instanceof Integer))
			return (Integer)obj;
		return -1;
	}
	
	protected void onInitUI(Bundle savedInstanceState) {
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onInitUI runs only once the activity exists, so the activity-wide findViewById here can
		// reach the layout's views.
		onInitUI(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver.
		return getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	protected void runOnUiThread(Runnable run) {
		getActivity().runOnUiThread(run);
	}
	
	public void setTitle(CharSequence title) {
		if(title != null)
			getActivity().setTitle(title);
	}
	
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		getActivity().unregisterReceiver(receiver);
	}
	
	public void updateAllData() {
		// ContentActivity's contentReceiver listens for this action and refreshes both fragments
		// when it arrives.
		getActivity().sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
	}
	
	protected void updateData() {
	}
	
	public void updateDetailsFragment(int pos, boolean animate) {
		// Only this method and updateMemoryInfo check for a detached fragment; calcFreeSpace,
		// getFreeSpaceMb and updatePurchaseData need an attached ContentActivity.
		if(getActivity() != null)
			((ContentActivity)getActivity()).updateDetailsFragment(pos, animate);
	}
	
	public void updateMemoryInfo() {
		if(getActivity() != null)
			((ContentActivity)getActivity()).updateMemoryInfo();
	}
	
	public void updatePurchaseData(boolean disableSelector, boolean redraw) {
		((ContentActivity)getActivity()).updatePurchaseData(disableSelector, redraw);
	}
	
	public class ClickActionButton implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The activity is captured now so the background thread below still has it after this
			// handler returns.
			final int pos = objToInt(v.getTag());
			final FragmentActivity activity = getActivity();
			LanguagePackInfo lang = LanguagePackHelper.getLanguagePack(pos);
			
			if(isSubscribed) {
				// Directions are selected only when their state is none of Installed, Online or
				// None.
				lang.setSelectedDirs((lang.getDirsState() != ILanguagePack.EContentState.Installed) && 
						(lang.getDirsState() != ILanguagePack.EContentState.Online) && (lang.getDirsState() != ILanguagePack.EContentState.None));
			}
			lang.setSelectedPhrasebooks(lang.getPhrasebookState() != ILanguagePack.EContentState.Installed);
			if(isSubscribed)
				lang.setSelectedDictionary((lang.getDictionaryState() != ILanguagePack.EContentState.Installed) && (lang.getDictionaryState() != ILanguagePack.EContentState.None));
			lang.setSelectedOcr1(lang.getOcr1State() != ILanguagePack.EContentState.Installed);
			lang.setSelectedOcr2(lang.getOcr2State() != ILanguagePack.EContentState.Installed);
			
			// startAction runs off the UI thread; every toast is posted back through runOnUiThread
			// because Toast must be shown from the UI thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if(LanguagePackHelper.startAction(activity, pos, ILanguagePack.ETask.All))
							activity.sendBroadcast(new Intent(ContentInstallerService.ACTION_UPDATED));
						else {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(activity, R.string.error_no_action, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}catch (UnknownHostException e) {
						// Only UnknownHostException is caught here, and it is reported with a long
						// toast about network access.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(activity, R.string.error_access_network, Toast.LENGTH_LONG).show();							}
						});
					}
				}
			}).start();
						
		}
		
	}
	
}
