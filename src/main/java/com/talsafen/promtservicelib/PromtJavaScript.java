package com.talsafen.promtservicelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.talsafen.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Данный класс представляет интерфейс для взаимодействия JavaScript коду из страницы WebView с
 * кодом приложения.
 * Класс используется в активности для отображения элементов управления на странице при помощи 
 * подключения к консруктору {@link android.webkit.WebView#addJavascriptInterface(Object, String)}
 * обекта  {@link #JS_OBJ}.
 * Код страницы будет обращаться к методам приложения через функции, описаные в тексте страницы
 * с помощью функций HTML формирующие ссылки.
 * Пример использования:
 *	href="javascript:shareText('приветственная речь')"
 * В коде страницы ссылка будет указывать на вызов фуции, implementer которой формируют методы
 * данного класса (shareText).
 * Для упрощения использования, класс предоставляет статические методы для формирования таких ссылок.
 *
 *
 * <pre>
 * mWebView.addJavascriptInterface(mJavaScriptInterface, PromtJavaScript.JS_OBJ);
 * mWebView.loadData(PromtJavaScript.getCopyClipboardHTML(text), "text/html", "UTF-8");
 * </pre>
 *
 */

public class PromtJavaScript {
	
// НЕ ПЕРЕИМЕНОВЫВАТЬ!!!
	
	/** @hide */
	public static final String JS_OBJ = "jsObj";
	
	/** @hide */
	private static final String JS_FUNC_COPYTOCLIPBOARD = "copyTextToClipboard";	
	public static final String JS_FUNC_COPYTOCLIPBOARD_PARAM = JS_FUNC_COPYTOCLIPBOARD + "(text)";	
	
	/** @hide */
	private static final String JS_FUNC_SHARETEXT = "shareText";
	public static final String JS_FUNC_SHARETEXT_PARAM = JS_FUNC_SHARETEXT + "(text)";	
	
	/** @hide */
	private static final String JS_FUNC_SPEAKTEXT = "speakText";
	public static final String JS_FUNC_SPEAKTEXT_PARAM = JS_FUNC_SPEAKTEXT + "(text, lang)";	
	
    /** @hide */
    private static final String JS_FUNC_SPEAKFORVO = "speakForvo";
    public static final String JS_FUNC_SPEAKFORVO_PARAM = JS_FUNC_SPEAKFORVO + "(text, locale)";    
	
	/** @hide */
	private static final String JS_FUNC_DECLINATION = "showDeclination";
	public static final String JS_FUNC_DECLINATION_PARAM = JS_FUNC_DECLINATION + "(word, dirid, cform, psp, loc)";	
	
	/** @hide */
	private static final String JS_FUNC_SAMPLES = "showSamples";
	public static final String JS_FUNC_SAMPLES_PARAM = JS_FUNC_SAMPLES + "(word, dirid, loc)";	
	
	/** @hide */
	public static final String JS_FUNC_SHOWPHRASEBOOKITEM = "showPhraseBookItem";
	public static final String JS_FUNC_SHOWPHRASEBOOKITEM_PARAM = JS_FUNC_SHOWPHRASEBOOKITEM + "(id, source, target)";	
	
    /** @hide */
    public static final String JS_FUNC_SHOWDIALOGSETED = "showDialogSettingsED";
    public static final String JS_FUNC_SHOWDIALOGSETED_PARAM = JS_FUNC_SHOWDIALOGSETED + "()";    	    
    
    
    private static final String HTML_ICON_SIZE_WORD = "30";
    private static final String HTML_ICON_SIZE_TEXT = "40";    
    
    private static final String JS_FUNC_COPYTOCLIPBOARD_ICON = "ic_copy_text.png";	
    private static final String JS_FUNC_SHARETEXT_ICON = "ic_share_text.png";	
    private static final String JS_FUNC_SPEAKTEXT_ICON = "ic_speak_result.png";	
    private static final String JS_FUNC_DECLINATION_ICON = "ic_declination.png";	
    private static final String JS_FUNC_SAMPLES_ICON = "ic_samples.png";	
    private static final String JS_FUNC_SPEAKFORVO_ICON = "ic_speak_forvo.png";   
	
	
	/**
	 * Возвращает HTML код для добавления в стрвницу объекта 
	 * @param code - код добавляемой функиции
	 * @return component code
	 */
	public static String getHTMLFunction(String code) {
		return "function " + code+ " { if(null != " + JS_OBJ + ") {" + JS_OBJ + "." + code+ ";}}";
	}
	
	
	/**
	 * Возвращает HTML код для ссылки в WebView на копирование текста в буфер.
	 * При использовании ссылки будет вызвана фунция {@link #copyTextToClipboard(String)}
	 * @param text
	 * @return component code
	 */		
	public static String getCopyClipboardHTML(String text) {
		StringBuilder buff = new StringBuilder();
		buff.append("<a href=\"javascript:").append(JS_FUNC_COPYTOCLIPBOARD).append("('").append(text).append("')\"");
		buff.append("><img src=\"").append(JS_FUNC_COPYTOCLIPBOARD_ICON).append("\" style=\"vertical-align:middle\" width=\"")
			.append(HTML_ICON_SIZE_TEXT).append("\" height=\"").append(HTML_ICON_SIZE_TEXT).append("\"/></a>");
		return buff.toString();		
	}	
	
	
	/**
	 * Возвращает HTML код для ссылки в WebView на поделиться текстом.
	 * При использовании ссылки будет вызвана фунция {@link #shareText(String)}
	 * @param text
	 * @return component code
	 */	
	public static String getShareTextHTML(String text) {
		StringBuilder buff = new StringBuilder();
		buff.append("<a href=\"javascript:").append(JS_FUNC_SHARETEXT).append("('").append(text).append("')\">");
		if (!PMTActivityHelper.SHARETEXT_NOICON) {
			buff.append("<img src=\"").append(JS_FUNC_SHARETEXT_ICON).append("\" style=\"vertical-align:middle\" width=\"")
				.append(HTML_ICON_SIZE_TEXT).append("\" height=\"").append(HTML_ICON_SIZE_TEXT).append("\"/>");
		}
		buff.append("</a>");	
		return buff.toString(); 	
	}
	
	
	/**
	 * Возвращает HTML код для ссылки в WebView на синтез речи с помощью {@link TTSEngine}.
	 * При использовании ссылки будет вызвана фунция {@link #speakText(String, String)}
	 * @param text
	 * @param locale
	 * @param hasIcon - признак размера иконки (маленькая = слова, большая = сообщение)
	 * @param forJS - надо ли экранировать текст для передачи в функци JS	 
	 * @return component code
	 */
	public static String getSpeakTextHTML(String text, String locale, boolean hasIcon, boolean forJS) {
		StringBuilder buff = new StringBuilder();	
		String size = hasIcon ? HTML_ICON_SIZE_WORD : HTML_ICON_SIZE_TEXT;
		String nbsp = hasIcon ? "&#160;" : "";
		buff.append("<img style=\"vertical-align:middle;\" src=\"").append(JS_FUNC_SPEAKTEXT_ICON)
			.append("\" width=\"").append(size)
			.append("\" height=\"").append(size).append("\" onclick=\"").append(JS_FUNC_SPEAKTEXT).append("('")
				.append(forJS ? BaseConnector.normalizeForJS(text) : text)
			.append("','").append(locale).append("')\"").append("/>").append(nbsp);	
		return buff.toString();	
	}
	
    
    /**
     * Возвращает HTML код для ссылки в WebView на синтез речи с помощью Forvo.
     * При использовании ссылки будет вызвана фунция {@link #speakForvo(String, String)}
     * @param text
     * @param reverse - признак обратного перевода (на языке результатов)
     * @return component code
     */    
    public static String getSpeakForvoHTML(String text, boolean reverse) {
        StringBuilder buff = new StringBuilder();  
        buff.append("<a href=\"javascript:speakForvo('").append(text).append("','")
        .append(reverse ? "1" : "0").append("')\"")
        .append("><img style=\"vertical-align:middle;\" src=\"")
        .append(JS_FUNC_SPEAKFORVO_ICON).append("\" width=\"")
        .append("25").append("\" height=\"").append("25").append("\"/></a>&#160;"); 
        return buff.toString();
    }   


	/**
	 * Возвращает HTML код для ссылки в WebView на получение сведения о склонениии слова.
	 * При использовании ссылки будет вызвана фунция {@link #showDeclination showDeclination(text, dirid, psp, cform, loc)}.
	 * @param src
	 * @param text
	 * @param ruen
	 * @param psp
	 * @param cform
	 * @param loc
	 * @return component code
	 */
	public static String getDeclinationHTML(String src, String text, int ruen, String psp, String cform, String loc) {
		StringBuilder buff = new StringBuilder();
		buff.append("<a style=\"font-size:75%;color:#0774B7;\" href=\"");
		buff.append("javascript:").append(JS_FUNC_DECLINATION).append("('").append(text).append("','").append(getPrefixForTRRU(ruen))
			.append("','").append(psp).append("','").append(cform).append("','").append(loc).append("')\"");
		buff.append(">" + src);
		buff.append("<img src=\"" + "ic_declination.png" + "\" style=\"margin-left:5; vertical-align:middle;\" width=\"18\" height=\"18\"/>");
		buff.append("</a>");
		
		return buff.toString();
	}
	
	
	/**
	 * Возвращает HTML код для ссылки в WebView на получение сведения о примерах использования слова.
	 * При использовании ссылки будет вызвана фунция {@link #showSamples(String,String,String)}.
	 * @param src
	 * @param text
	 * @param word
	 * @param ruen
	 * @param loc
	 * @return component code
	 */
	public static String getSamplesHTML(String src, String text, String word, int ruen, String loc) {
		StringBuilder buff = new StringBuilder();
		String func = new StringBuilder().append("javascript:")
				.append(JS_FUNC_SAMPLES).append("('").append(word).append("','").append(getPrefixForTRRU(ruen)).append("','").append(loc)
				.append("')").toString();
		buff.append("<div style=\"\" onclick=\"").append(func).append("\">");
		buff.append("<span style=\"\">");
		buff.append("<a style=\"font-size:85%;color:#0774B7;\" href=\"");
		buff.append(func);
		buff.append("\">" + src);		
		buff.append("</a>");
		buff.append("<br>");
		buff.append("<span style=\"font-size:60%;color:#999999;\">" + text + "</span>");
		buff.append("</span>");
		buff.append("<img src=\"" + "ic_samples.png" + "\" style=\"float:right;vertical-align:top;margin-top:-25px;\" width=\"24\" height=\"24\"/></div>");
		return buff.toString();
	}
	
	private static String getPrefixForTRRU(int dirid) {
		return Slid.GetSource(Slid.PrefixFromDirId(dirid)).RFCPrefix() + 
			"-" + Slid.GetTarget(Slid.PrefixFromDirId(dirid)).RFCPrefix();
	}
    
    ////////////////////////////////////////////////////////
    // Implement
    
    private IPromtActivityHelperCallback mHelper;
    
    /**
     * При создании необходимо указать экземпляр хелпера и {@link TextToSpeech}.
     * @param tts
     * @param context
     * @param helper
     */
    @Deprecated
    public PromtJavaScript(TextToSpeech tts, Context context, IPromtActivityHelperCallback helper) {
    	this(helper);	
    }    
    
    
    /**
     * При создании необходимо указать экземпляр хелпера.
     * @param helper
     */    
    public PromtJavaScript(IPromtActivityHelperCallback helper) {
    	mHelper = helper;
    }
    
	/**
	 * Программный интерфейс JavaScript для работы с объектом в JavaScript
	 * @return JS объект функции
	 */    
    @JavascriptInterface
    public String toString() {
        return JS_OBJ;
    }    
    
    
    
    /**
     * Обработчик JS, который перенаправляет текст во внутренний буфер приложения.<p><p>
     * После вызова информация в буфере доступна из других приложений. Предоставляет
     * возможность пользователю частично или полностью выделить текст из контекста
     * нажатием длинного тапа.
     * Это метод является более функциональной заменой стандартной фунции копирования
     * в буфер с автоматическим выделением всего текста.
     * @param text
     * @return void
     */
    @JavascriptInterface
    public void copyTextToClipboard(String text) {
        if (PMTUtils.setClipboardText(mHelper.getContext(), text)) {
        	Tracker.eventCopyButtonToBuffer(text.length());
            Toast.makeText(mHelper.getContext(), R.string.copy_text_alert, Toast.LENGTH_SHORT).show();
        }
    }  

    
    /**
     * Обработчик JS, который создает системное окно "Поделиться"
     * @param text
     * @return void
     */
    @JavascriptInterface
    public void shareText(String text) {
        if (PMTUtils.shareText(mHelper.getContext(), text)) {
        	try {
        		Tracker.eventSendTranslation("", text.length());
        	} catch (Exception e) {
        		
        	}
        }
    }
    
    
    /**
     * Обработчик JS, который озвучивает текст с помощью {@link TTSEngine}
     * @param text
     * @param lang
     */    
    @JavascriptInterface
    public void speakText(final String text, final String lang) {
    	try {
    		if (MainActivity.isMinimizeTrafficMode(mHelper.getContext())) {
    			mHelper.alertEconomyTrafficDialogTwo(mHelper.getContext(), R.string.pb_off_speak_func_on_roaming_text, new Runnable() {
					@Override
					public void run() {
            			try {
                     		TTSEngine.speakText (mHelper.getContext(), text, lang, null, null);
                     		Tracker.eventSpeakText(text.length());
                 		} catch(Exception ex) {
                 			ex.printStackTrace();
                 		}
					}
    				
    			});
    		} else {
    			try {
                 		TTSEngine.speakText (mHelper.getContext(), text, lang, null, null);
                 		Tracker.eventSpeakText(text.length());
             		} catch(Exception ex) {
             			ex.printStackTrace();
             		} 
    		}
    	} catch (RuntimeException re) {
    	}
    }
    
    
    
    /**
     * Обработчик JS, который показывает информацию о склонении слова.
     * @param word
     * @param dirid
     * @param cform
     * @param psp
     * @param loc
     */    
    @JavascriptInterface
    public void showDeclination(String word, String dirid, String cform, String psp, String loc) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("com.android.browser.headers", new Bundle());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StringBuilder buff = new StringBuilder();
        if (loc.equalsIgnoreCase("ru")) {
    		buff.append("http://m.site-ru.example");
    	} else {
    		buff.append("http://m.site-intl.example");
    	}    	
    	buff.append(String.format("/touch/fullword/?word=%s&dirCode=%s&position=2&psp=%s&phrase=close&wforms=open&mobileapp=true&cform=%s&slc=%s",
    			Uri.encode(word), dirid, psp, Uri.encode(cform), (!(loc.equalsIgnoreCase("ru") || loc.equalsIgnoreCase("de")) ? "en" : loc)));			
    	String url = buff.toString();
        intent.setData(Uri.parse(url));
        mHelper.getContext().startActivity(intent);
        Tracker.eventShowDeclination();
    }
    
    /**
     * Обработчик JS, который показывает информацию о примерах употребления слова.
     * @param word
     * @param dirid
     * @param loc
     */        
    @JavascriptInterface
    public void showSamples(String word, String dirid, String loc) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("com.android.browser.headers", new Bundle());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StringBuilder buff = new StringBuilder();
        if (loc.equalsIgnoreCase("ru")) {
    		buff.append("http://m.site-ru.example");
    	} else {
    		buff.append("http://m.site-intl.example");
    	}       	
    	buff.append(String.format("/touch/fullword/?word=%s&dirCode=%s&position=0&psp=0&sample=open&mobileapp=true&slc=%s", Uri.encode(word), dirid, (!(loc.equalsIgnoreCase("ru") || loc.equalsIgnoreCase("de")) ? "en" : loc)));    
    	String url = buff.toString();
        intent.setData(Uri.parse(url));
        mHelper.getContext().startActivity(intent); 
        Tracker.eventShowSamples();
    }  

    
	/**
	 * Обработчик JS, который озвучивает слово с помощью Forvo
	 * @param source
	 * @param reverse - "1", если слово на языке результата
	 */       
    @JavascriptInterface
    public void speakForvo(String source, String reverse) {
    	final String word = source;
    	final String locale = reverse;    		
		if (MainActivity.isMinimizeTrafficMode(mHelper.getContext())) {
			mHelper.alertEconomyTrafficDialogTwo(mHelper.getContext(), R.string.pb_off_speak_func_on_roaming_text, new Runnable() {
				@Override
				public void run() {
					loadForvo(word, (locale.equalsIgnoreCase("1")));
				}
			});
		} else {
    		loadForvo(word, (locale.equalsIgnoreCase("1")));
		}
    }    
    
    private ProgressDialog mProgressDlg;
    
	private Hashtable<String, String> mHashMemory = new Hashtable<String, String>();

    private void loadForvo(final String word, final boolean reverse) {
        	mProgressDlg = ProgressDialog.show(mHelper.getContext(),
        			null,
        			mHelper.getContext().getString(R.string.pron_load),	true);
        	mProgressDlg.setCancelable(true);
        	
			final Handler handler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if (msg != null && msg.what == 1) {
						Toast.makeText(mHelper.getContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
					}
					if (mProgressDlg != null) {
						mProgressDlg.cancel();
						mProgressDlg = null;
					}
					return true;
				}
			});
        	
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Запись кэша: "<время>|<адрес аудио>", действительна 20 минут
						String ret = mHashMemory.get(word); 
						
						DateFormat df = DateFormat.getInstance();
						Calendar calendar = Calendar.getInstance();
						long lastEventTime = 0;
						if (ret != null) {
							Date date = df.parse(ret.substring(0, ret.indexOf("|")));
							lastEventTime = date.getTime() + (20 * 60 * 1000);
						}
					    
					    if (ret == null || (calendar.getTime().getTime() > lastEventTime)) {
					        mHashMemory.remove(word);
					        
					        String url = mHelper.getForvoConnector().getForvo(word, reverse);
					        ret = df.format(calendar.getTime()) + "|" + url;
					        mHashMemory.put(word, ret);
					    }

					    String url = ret.substring(ret.indexOf("|") + 1);
						final MediaPlayer mp = new MediaPlayer();
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mediaplayer) {
								handler.sendEmptyMessage(0);
								mediaplayer.release();
							}
						});
						try {
							mp.setDataSource(url);
							mp.prepare();
							mp.start();
						} catch (Exception ex) {
							mp.release();
							throw ex;
						}
						Tracker.eventSpeakForvo(word);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}					
				}
				
			});
			
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
    }


    /**
     * Метод вспомогательный для предварительной загрузки файла озвучки форво.
     * @param mediaUrl адрес аудиофайла
     *          
     */ 
	public void downloadAudioIncrement(String mediaUrl) throws IOException {
		URL url = new URL(mediaUrl);

		/* Open a connection to that URL. */
		URLConnection ucon = url.openConnection();
		ucon.connect();

		/*
		 * Define InputStreams to read from the URLConnection.
		 */
		InputStream is = ucon.getInputStream();
		if (is == null) {
			Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
		}

		File f = null;
		FileOutputStream fos = null;
		boolean done = false;
		try {
			f = File.createTempFile("downloadingMedia", ".dat");
			fos = new FileOutputStream(f);
			byte[] buffer = new byte[16 * 1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
			}
			fos.flush();
			fos.close();
			done = true;
		} finally {
			try {
				if (is != null) is.close();
			} finally {
				try {
					if (fos != null) fos.close();
				} finally {
					if (!done && f != null) f.delete();
				}
			}
		}
	}

	
	/**
	 * Обработчик JS, который показывает диалог Отключение словарей для редактиования доступа пользователя к интерфейсу
	 * @return void
	 */
    @JavascriptInterface
    public void showDialogSettingsED() {
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						mHelper.showOfflineDictionarySettings();		
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						mHelper.setVisibleLinkEDToResult(false);
						break;
					}
				} catch (Exception e) {
				}
			}
		};
		
		Dialogs.show(mHelper.getContext(), listener, 
				R.string.pref_offline_dict_title, 
				R.string.dialog_pref_offline_dict, 
				new int[] {R.string.yes, R.string.dialog_btn1_title});
	}
    

    /* 
     * Перейти в активность словаря сохраненных переводов и открыть в ней карточку.
     * @param id
     * @param source
     * @param target
     * @return void
     * @hide
     */
	@JavascriptInterface
	public void showPhraseBookItem(String id, String source, String target) {
		try {
			mHelper.showPhraseBookItem(Integer.valueOf(id), source, target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
}
