/*
 * Base for phrasebook screens kept on a navigation stack. saveView records the subclass name next
 * to the subclass's own saved state, so restoreView can rebuild the screen through that subclass's
 * constructor taking a Bundle. Subclasses build the view in Create.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Constructor;

public class BaseView  {
	private final static String EXTRA_VIEW_CLASS = "pbViewClass";
	
	protected View view;
	protected IPhrasebookCallback baseActivity;

	/**
	 * Any failure, such as a missing name, class or Bundle constructor, is printed and gives null.
	 */
	public static BaseView restoreView(Bundle bundle) {
		try {
			Class c = Class.forName(bundle.getString(EXTRA_VIEW_CLASS));
			Constructor constuctor = c.getDeclaredConstructor(Bundle.class);
			return (BaseView) constuctor.newInstance(bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bundle saveView(BaseView v) {
		Bundle b = new Bundle();
		b.putSerializable(EXTRA_VIEW_CLASS, v.getClass().getName());
		v.Save(b);
		return b;
	}

	public void Save(Bundle bundle){		
	}
	
	public View Create(IPhrasebookCallback a)
	{
		baseActivity = a;
		return null;
	}

	/**
	 * The view must have been set by a subclass's Create, or this throws.
	 */
	public void Hide() {
		this.view.setVisibility(View.GONE);
	}

	public void Show() {
		this.view.setVisibility(View.VISIBLE);
	}

	public View getView() {
		return view;
	}

	public void Pause()
	{
		
	}
	
	public void Resume(boolean isBackPressed)
	{
		
	}

}
