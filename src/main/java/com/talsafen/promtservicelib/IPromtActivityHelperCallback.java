/*
 * Declares everything a helper needs from its host screen, both data and actions. The data side
 * covers the Activity, context, resources and preferences, the spinners for in and out direction
 * and template, the connectors and the offline dictionary with its lock object, and the stored
 * auth pair. The action side covers notifications (app connected, auth data changed, init,
 * translation result, updated source text) and requests to show alerts, login or server dialogs
 * and offline dictionary settings. onInitApp may throw PromtServiceException. One implementing
 * object therefore acts as the helper's whole view of the app.
 */
package com.talsafen.promtservicelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;

import com.talsafen.tts.PromtTTS;

public interface IPromtActivityHelperCallback {
    public Activity getActivity();
    public IPromtConnector getConnector();
    public IOfflineDictionary getOfflineDictionary();
    
    /**
     * Object to synchronyze offline dictionary access.
     */
    public Object getOfflineDictionarySync();
    
    public Spinner getInDirCtrl();
    public Spinner getOutDirCtrl();
    public String getSource();
    public Resources getResources();
    public Spinner getTplCtrl();
    public String getTplCode();
    public Context getContext();
    public SharedPreferences getPerferences();
    
    public IForvoConnector getForvoConnector();
    
    /**
     * Takes the activity and listener so the returned PromtTTS is tied to that activity and the
     * listener gets the TextToSpeech init status.
     */
    public PromtTTS getTTS(Activity context, TextToSpeech.OnInitListener onInitListener);
    
    public Pair<String, String> getAuthData();
    
    public void onAppConnected();
    public void onChangeAuthData(String login, String password);
    public void onInitApp() throws PromtServiceException;
    /**
     * The flags tell the host whether the result came from the online service and whether to
     * record it in history or favorites.
     */
    public void onTranslateResult(String source, String result, boolean online, boolean addToHistory, boolean addToFavorites);
    public void onUpdateSourceText(String source);
    public void showAlert(String msg);
    public void showLoginAndPasswordDialog(String result);
    public void showServerConnectionDialog(String result);
    public void setVisibleLinkEDToResult(boolean visible);
    public void showPhraseBookItem(int state, String word, String trans);
    
    public boolean isOfflineDictionaryEnabled();
    public boolean isOfflineDictionaryAllowed();
    public boolean isOfflineDictionaryInstalled();
    public boolean isOfflineDictionaryExists(int inDir, int outDir);
    public void showOfflineDictionarySettings();
    
    public void alertEconomyTrafficDialogTwo(Context context, int poz, Runnable processAfterDialogOk);
}
