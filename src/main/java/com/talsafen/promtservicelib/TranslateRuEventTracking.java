/*
 * Reports app usage events to the Google Analytics tracker from one background thread. The
 * constructor starts a tracker session with the given tracking id and creates a single-thread
 * executor. Each public Track method builds a TrackEvent with a category, action, label and
 * numeric value. Most also attach four custom variables (template and source, target and user
 * language) in slots 1 to 4, then queue the event. Because one thread runs the events in
 * submission order, each event's custom variables are set on the shared tracker right before its
 * own trackEvent call, with no other event in between.
 */
package com.talsafen.promtservicelib;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TranslateRuEventTracking
{
	private String EVENT_TRACK_ID;
    private GoogleAnalyticsTracker tracker; 
	private ExecutorService executor;
	
	public TranslateRuEventTracking(String trackingId, Context ctx)
	{
		super();
		EVENT_TRACK_ID = trackingId;
		tracker = GoogleAnalyticsTracker.getInstance();
		// 60 is the dispatch period passed to the tracker.
		tracker.startNewSession(EVENT_TRACK_ID, 60, ctx);
		
		// A single worker keeps events in call order and keeps tracker calls off the caller's
		// thread.
		executor = Executors.newSingleThreadExecutor();
	}

	
	private class TrackEvent implements Runnable
	{
		private String category = "";
		private String action = "";  
		private String label = "";  
		private int value = 1;
		/**
		 * Filled in the order setCustomVar is called, and run applies the variables in that same
		 * order.
		 */
		private ArrayList<CustomVar> listCustomVar = new ArrayList<CustomVar>();
		
		public TrackEvent(String _category, String _action, String _label, int _value)
		{
			category = _category;
			action = _action;  
			label = _label;  
			value = _value;
		}
		
		public void setCustomVar(int _arg0, String _arg1, String _arg2, int _arg3)
		{
			listCustomVar.add(new CustomVar(_arg0, _arg1, _arg2, _arg3));
		}
		
		@Override
		public void run() 
		{
			for (CustomVar customVar : listCustomVar) 
			{
				tracker.setCustomVar(customVar.arg0, customVar.arg1, customVar.arg2, customVar.arg3);
			}
			// Sent after all of this event's custom variables, so the tracker holds them when the
			// event is recorded.
			tracker.trackEvent(category, action, label, value);
		}
		
		/**
		 * Holds the four setCustomVar arguments until the event runs on the executor thread.
		 */
		private class CustomVar
		{
			public int arg0 = 0;
			public String arg1 = "";
			public String arg2 = "";
			public int arg3 = 0;
			
			public CustomVar(int _arg0, String _arg1, String _arg2, int _arg3)
			{
				arg0 = _arg0;
				arg1 = _arg1;
				arg2 = _arg2;
				arg3 = _arg3;
			}
		}
	}
	
	public void TrackTranslateWord(String word, String template, String src, String trg, String userLang)
	{
		// The word is the label and its length is the value, e.g. "hello" gives 5. A null word
		// throws on the caller's thread before anything is queued.
		TrackEvent ev  = new TrackEvent("Translate", "Word", word, word.length());
		// The slot mapping 1 Template, 2 SrcLang, 3 TrgLang, 4 UserLang is the same in every
		// method that sets custom variables, each with the last argument 3.
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackTranslateText(String text, String template, String src, String trg, String userLang)
	{
		// Only the text length is sent; the label is empty.
		TrackEvent ev  = new TrackEvent("Translate", "Text", "", text.length());
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackTranslateSite(String url, String template, String src, String trg, String userLang)
	{
		// The URL is the label and the value is fixed at 1.
		TrackEvent ev = new TrackEvent("Translate", "Site", url, 1);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackSrcLangChange(String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Linguistic", "Language", "SrcChange", 1);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackTrgLangChange(String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Linguistic", "Language", "TrgChange", 1);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackLangRevert(String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Linguistic", "Language", "Revert", 1);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackInit(String appId, String locale)
	{
		// The application id is the action and the locale is the label; no custom variables are
		// set.
		TrackEvent ev = new TrackEvent("Init", appId, locale, 1);
		executor.execute(ev);
	}
	
	public void TrackTemplateChange(String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Linguistic", "Template", "Change", 1);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);		
	}
	
	public void TrackClearText(String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Service", "Text", "Clean", 1);
		
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);

		executor.execute(ev);
	}
	
	public void TrackBufferInsert(int length, String template, String src, String trg, String userLang)
	{
		// The caller's length becomes the value; the same pattern holds for the send, voice and
		// send-to events below.
		TrackEvent ev = new TrackEvent("Service", "Buffer", "AutoInsert", length);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackSendTranslation(int length, String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Social", "Send", "", length);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackVoiceInput(int length, String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Service", "Voice", "Input", length);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackExternalSendTo(int length, String template, String src, String trg, String userLang)
	{
		TrackEvent ev = new TrackEvent("Service", "External", "SendTo", length);
		ev.setCustomVar(1, "Template", template, 3);
		ev.setCustomVar(2, "SrcLang", src, 3);
		ev.setCustomVar(3, "TrgLang", trg, 3);
		ev.setCustomVar(4, "UserLang", userLang, 3);
		executor.execute(ev);
	}
	
	public void TrackTranslateSMS(int length)
	{
		// Only the length is reported, with no custom variables.
		TrackEvent ev = new TrackEvent("Service", "External", "SMS", length);
		executor.execute(ev);
	}
	
	public void TrackSpeakText(int length)
	{
		TrackEvent ev = new TrackEvent("Pronounce", "Text", "", length);
		executor.execute(ev);
	}
	
	public void TrackSpeakForvo(String word)
	{
		// Same value rule as TrackTranslateWord: the word length, with the word as the label.
		TrackEvent ev = new TrackEvent("Pronounce", "Forvo", word, word.length());
		executor.execute(ev);
	}
	
	public void TrackPrefAutoPasteClipboard(boolean set)
	{
		// The boolean maps to the label "Set" for true and "Unset" for false, with value 1; the
		// next two settings methods do the same.
		TrackEvent ev = new TrackEvent("Settings", "Buffer", set == true ? "Set" : "Unset", 1);
		executor.execute(ev);
	}
	
	public void TrackPrefAutoTrLangChanged(boolean set)
	{
		TrackEvent ev = new TrackEvent("Settings", "LangChangeTranslate", set == true ? "Set" : "Unset", 1);
		executor.execute(ev);
	}
	
	public void TrackPrefAutoTrTplChanged(boolean set)
	{
		TrackEvent ev = new TrackEvent("Settings", "TemplateChangeTranslate", set == true ? "Set" : "Unset", 1);
		executor.execute(ev);
	}

	public void TrackPrefBuyFullVer()
	{
		// Empty label with value 1, so each call counts once.
		TrackEvent ev = new TrackEvent("Settings", "GetPaidVersion", "", 1);
		executor.execute(ev);
	}
}
