/*
 * Base fragment that lets activity-style code run inside a fragment by forwarding calls such as
 * findViewById, getSharedPreferences, getSystemService, runOnUiThread, setTitle and
 * startActivityForResult to the host activity. Callers hand it arguments as an Intent through
 * setMyArguments and read a copy back with getMyArguments. The drawer, update and action-bar
 * helpers cast the host, so it must be a PMTProjActivityBase (or a DrawerMenuActivity for
 * updateActionBar), or those calls throw ClassCastException. Subclasses build their UI in
 * onInitUI, which runs from onActivityCreated.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talsafen.drawermenu.DrawerMenuActivity;
import com.talsafen.promtservicelib.PMTUtils;

public class BaseFragment extends Fragment{
	
	/**
	 * Set by setMyArguments; getMyArguments returns a copy and can clear it.
	 */
	protected Intent mArguments;

	protected void checkUpdates()
	{
		((PMTProjActivityBase) getActivity()).checkUpdates();
	}
	
	@Override
	public Context getContext() {
		return  (Context) getActivity();
	}
		
	protected View findViewById(int id)
	{
		// Returns null instead of throwing when the view does not exist yet, because the exception
		// from getView() is caught here.
		try {
			return getView().findViewById(id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	public Intent getMyArguments(boolean bClear)
	{
		// Any exception while copying yields null, and the finally block clears the field when
		// bClear is true whether or not the copy succeeded.
		try {
			return new Intent(mArguments);	
		} catch (Exception e) {
			return null;
		}finally{
			if(bClear){
				mArguments = null;
			}						
		}		
	}
	
	protected SharedPreferences getSharedPreferences(String name, int mode) {
		return getActivity().getSharedPreferences(name, mode);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Routed through the activity, so the result is delivered to the activity's
		// onActivityResult, not this fragment's; startActivityForResult2 keeps the fragment's own
		// behaviour.
		getActivity().startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Вспомогательная для внутренних вызовов
	 */
	public void startActivityForResult2(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
		
	protected Object getSystemService(String service){
		return getActivity().getSystemService(service);
	}
		
	protected boolean hasWindowFocus() {
		return getActivity().hasWindowFocus();
	}
	
	public void setMyArguments(Intent it)
	{
		mArguments = it;
	}
	
	/**
	 * bResetTitle is not used; the action bar is always restored by the host.
	 */
	public void updateActionBar(boolean bResetTitle){
		((DrawerMenuActivity)getActivity()).ResoreActionBar();
	}
	
	protected void onInitUI(Bundle savedInstanceState) { }
	
	@Override	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onInitUI(savedInstanceState);
	}	
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		// Options menu participation is only turned on when PMTUtils.isAPI11plus() is true.
		if(PMTUtils.isAPI11plus()){
			setHasOptionsMenu(true);
		}			
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears whatever items are already in the shared menu before the subclass adds its own.
		if(menu != null){
			menu.clear();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressLint("NewApi")
	public void invalidateOptionsMenu() {
		// Same API guard as onCreate; below it the call does nothing.
		if(PMTUtils.isAPI11plus())
		{
			getActivity().invalidateOptionsMenu();	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void runOnUiThread(Runnable action)
	{
		getActivity().runOnUiThread(action);
	}
	
	protected void onDrawerMenuItemClick(DRAWER_MENU_CMD cmd, Intent extras){
		((PMTProjActivityBase) getActivity()).onDrawerMenuItemClick(cmd, extras);
	}
	
	protected void onDrawerMenuItemClick(int index, Intent extras){
		((PMTProjActivityBase) getActivity()).onDrawerMenuItemClick(index, extras);
	
	}
	
	protected void setTitle(int titleId) {
		getActivity().setTitle(titleId);
	}
	
}
