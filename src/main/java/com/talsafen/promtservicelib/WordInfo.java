/*
 * Holds one dictionary lookup result: the word, its transcription, part of speech, source info,
 * offline and Forvo flags, a list of translations, and per-translation dictionary and gender
 * strings keyed by a translation id. Values are filled through the put* methods and read back
 * through the get* ones. The plain string fields start empty, so their getters return "" rather
 * than null until they are set.
 */
package com.talsafen.promtservicelib;

import java.util.ArrayList;
import java.util.HashMap;

//---------------------------------------------------------------------------------------------------------
public class WordInfo{

  private String 	wordTranscription = "";
  private String        namePartSpeech = "";
  private String        word = "";
  private String        wordLocale = "";
  private String        wordTranslateLocale = "";
  private boolean       isInForvo = false;
  private boolean 	isOffline = false;
  private String 	srcInfo = ""; 
  /**
   * Translations are kept in insertion order, with duplicates kept. getTranslations returns this
   * list itself, so changes made by callers show up here.
   */
  private ArrayList<String> trResults = new ArrayList<String>(); 
  /**
   * Both maps are keyed by translation id and store only non-empty values.
   */
  private java.util.HashMap<String, String> trDictionarys = new java.util.HashMap<String, String>(); 
  private java.util.HashMap<String, String> trGenders = new java.util.HashMap<String, String>(); 
	
  public boolean getForvo(){return isInForvo;}
  public boolean getOffline(){return isOffline;}
  public String getPS(){return namePartSpeech;}
  public String getSrcInfo(){return srcInfo;}
  /**
   * An unknown id yields "" rather than null.
   */
  public String getTrWordDict(String strTrId){
    String strResult = trDictionarys.containsKey(strTrId) ? trDictionarys.get(strTrId) : "";
    return strResult;
  }
  public String getTrWordGender(String strTrId){
    String strResult = trGenders.containsKey(strTrId) ? trGenders.get(strTrId) : "";
    return strResult;
  }
  public String getTranscription(){return wordTranscription;}
  public java.util.ArrayList<String> getTranslations(){
  	return trResults;
  }
  public String getWord(){return word;}
  /**
   * The locale is stored as text holding a number, parsed with Integer.valueOf and mapped through
   * PMTUtils.getLangMarker. It must be set to a decimal integer before this is called, or
   * NumberFormatException is thrown.
   */
  public String getWordLocale(){return PMTUtils.getLangMarker(Integer.valueOf(wordLocale));}
  public String getWordTranslateLocale(){return PMTUtils.getLangMarker(Integer.valueOf(wordTranslateLocale));}

  public void putForvo(boolean isForvo){isInForvo = isForvo;}
  public void putOffline(boolean isOff){isOffline = isOff;}
  public void putPS(String name){namePartSpeech = name;}
  public void putSrcInfo(String psrcInfo){srcInfo = psrcInfo;}
  public void putTrWordDict(String strTrId, String strDict){
  	// Null or empty values are dropped, so any existing entry for that id is left unchanged.
  	if (strDict != null && strDict.length() > 0)
  	  trDictionarys.put(strTrId, strDict);
  }
  public void putTrWordGender(String strTrId, String strGender){
  	if (strGender != null && strGender.length() > 0)
  	  trGenders.put(strTrId, strGender);
  }
  public void putTranscription(String transcription){wordTranscription = transcription;}
  public void putTranslation(String word){trResults.add(word);}
  public void putWord(String word1){word = word1;}
  public void putWordLocale(String locale){wordLocale = locale;}
  public void putWordTranslateLocale(String locale){wordTranslateLocale = locale;}
}
