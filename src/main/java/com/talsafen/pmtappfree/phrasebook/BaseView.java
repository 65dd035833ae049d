/*
 * Base class for the screens that PhoneActivity swaps inside a single placeholder. Create builds
 * the screen's view, Save writes its state into a bundle, and saveView and restoreView turn a
 * screen into a bundle tagged with its class name and back into a new instance. Hide and Show
 * toggle visibility and need Create to have set view first.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Constructor;

public class BaseView {
	protected BaseActivity baseActivity;
  protected View view;
  
  /**
   * The base keeps the activity and returns null; subclasses call it first and then inflate their
   * own view.
   */
  public View Create(BaseActivity _baseActivity) { baseActivity = _baseActivity; return null; };
  
  public void Save(Bundle bundle) {};
  
  public void Resume(boolean backPressed) {};
  public void Pause() {};
  
  public void Hide() {
  	view.setVisibility(View.GONE);	
  };
  
  public void Show() {
  	view.setVisibility(View.VISIBLE);	
  };
  
  public View getView() {
    return view;
  }

  public static Bundle saveView(BaseView view) {
    Bundle bundle = new Bundle();
    // The class name stored under pbViewClass is the key restoreView uses to pick the class to
    // build.
    bundle.putSerializable("pbViewClass", view.getClass().getName());
    view.Save(bundle);
    return bundle;
  }
  
  // Recreates the saved view through its (Bundle) constructor
  public static BaseView restoreView(BaseActivity baseActivity, Bundle bundle) {
    BaseView view = null;
    
    try {
      final Class<?> pbViewClass = Class.forName(bundle.getString("pbViewClass"));
      final Class<?>[] args = new Class[1];
      args[0] = Bundle.class;
      
      // The class must declare a constructor taking exactly one Bundle; if it is missing or any
      // step throws, the error is printed and null is returned.
      Constructor<?> ctor = pbViewClass.getDeclaredConstructor(args);
      view = (BaseView)ctor.newInstance(bundle);
      
    } catch (Exception ex) {
    	ex.printStackTrace();    
    }
    
    return view;
  }
}
