/*
 * Lists the drawer menu entries, each holding a title string id, an icon id, a selected flag, a
 * toolbar colour and a Tracker.Screen name. findCommand maps a screen name back to its entry and
 * falls back to SPACE. Only PREMIUM uses the seven-argument constructor, which also sets
 * background and text colours; in the other entries these keep the default of -1.
 */
package com.talsafen.offlinelib;

import com.talsafen.analytics.Tracker;

public enum DRAWER_MENU_CMD{
	TRANSLATOR(R.string.translator, 	R.drawable.ic_drawer_main,   true, R.color.tb_color_translator, Tracker.Screen.Translator.toString()),			
	DIALOG(R.string.dialog_menu_item, R.drawable.ic_drawer_dialog,  true, R.color.tb_color_translator, Tracker.Screen.Dialog.toString()),			
	PHRASEBOOK(R.string.phrase_book_title,  R.drawable.ic_drawer_phrasebook, true, R.color.tb_color_phrase, Tracker.Screen.Phrasebook.toString()),
	HISTORY(R.string.history_menu_title, 	R.drawable.ic_drawer_history, true, R.color.tb_color_history, Tracker.Screen.History.toString()),
	SMS(R.string.sms_title,    	R.drawable.ic_drawer_sms, 	false, R.color.tb_color_translator, Tracker.Screen.TranslateSms.toString()),						
	/**
	 * All-zero ids and an empty screen name; it is the only entry whose screen is "", and it is
	 * the fallback result of findCommand.
	 */
	SPACE(0, 						0, 					false, 0, ""),		
	/**
	 * PURCHASE and OFFLINE share title, icon and screen, so findCommand with the Offline screen
	 * name returns PURCHASE, the entry declared first.
	 */
	PURCHASE(R.string.offline_title,  R.drawable.ic_drawer_offline, false, R.color.tb_color_translator, Tracker.Screen.Offline.toString()),
	OFFLINE(R.string.offline_title,  R.drawable.ic_drawer_offline, false, R.color.tb_color_translator, Tracker.Screen.Offline.toString()),			
	SETTINGS(R.string.setting_title,	 R.drawable.ic_drawer_settings, false, R.color.tb_color_translator, Tracker.Screen.Settings.toString()),
	FEEDBACK(R.string.feedback_menu_item, 	 R.drawable.ic_drawer_feedback, true, R.color.tb_color_help, Tracker.Screen.Feedback.toString()),
	HELP_FEEDBACK(R.string.help_feedback_menu_item, 	 R.drawable.ic_drawer_feedback, true, R.color.tb_color_help, Tracker.Screen.HelpFeedback.toString()),			
	ABOUT(R.string.about_title, 		 R.drawable.ic_drawer_about, false, R.color.tb_color_translator, Tracker.Screen.About.toString()),
	/**
	 * Reuses the About screen name, so findCommand for that name returns ABOUT, declared earlier;
	 * tb_color_premium also serves as its text colour.
	 */
	PREMIUM(R.string.acc_info_premium_caption, R.drawable.ic_crown_22x22, false, R.color.tb_color_premium, Tracker.Screen.About.toString(), R.color.bg_color_premium, R.color.tb_color_premium);
	
	private int resTitle;
	private int resIcon;
	/**
	 * Fixed per entry by its constructor; nothing here changes it.
	 */
	private boolean selected;
	public  String screen;
	public  int tb_color;
	/**
	 * -1 means not set; only PREMIUM overrides this and text_color.
	 */
	public  int bg_color = -1;
	public  int text_color = -1;
 
	DRAWER_MENU_CMD(int  resTitle_, int resIcon_, boolean selected_, int tb_color_, String screen_) {
		resTitle = resTitle_;
		resIcon = resIcon_;
		selected = selected_;
		tb_color = tb_color_;
		screen = screen_;
	}
	
	DRAWER_MENU_CMD(int  resTitle_, int resIcon_, boolean selected_, int tb_color_, String screen_, int bg_color_, int text_color_) {
		resTitle = resTitle_;
		resIcon = resIcon_;
		selected = selected_;
		tb_color = tb_color_;
		screen = screen_;
		
		bg_color = bg_color_;
		text_color = text_color_;
	}
	
	public int getResTitleId(){
		return resTitle;
	}
	
	public int getResIconId(){
		return resIcon;
	}
	
	public int getColor(){
		return tb_color;
	}
	
	public String getScreenName(){
		return screen;
	}	
	
	public boolean isSelected(){
		return selected;
	}	
	
	public int getBgColor() {
		return bg_color;
	}
	
	public int getTextColor() {
		return text_color;
	}
	
	/**
	 * Linear scan in declaration order; compareTo(...) == 0 means an exact string match, and a
	 * null argument throws NullPointerException from compareTo.
	 */
	public static DRAWER_MENU_CMD findCommand(String screen) {
		for (DRAWER_MENU_CMD it : DRAWER_MENU_CMD.values()) {
			if(it.screen.compareTo(screen) == 0) {
				return it;
			}
		}
		return SPACE;
	}
}
