/*
 * Exposes methods to page JavaScript in a WebView for opening phrasebook items, speaking text with
 * TextToSpeech, and playing Forvo pronunciations. In minimize-traffic mode both speech paths hand
 * their work to the helper's economy-traffic dialog as a Runnable instead of running it at once.
 * Forvo playback shows a cancelable progress dialog, resolves the URL in LoadForvo using a
 * per-word cache, plays it, and closes the dialog once the clip's duration has passed.
 */
package com.talsafen.promtservicelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.talsafen.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PMTJavaScriptInterface
{
	File downloadingMediaFile;

	public static final String JS_OBJ = "jsObj";
	private TextToSpeech ttsEngine;
	private Context context;
	private IPromtActivityHelperCallback helper;

	private IForvoConnector connector;
	private ProgressDialog mProgressDlg;
	private Hashtable<String,String> hash = new Hashtable<String,String>();

	public PMTJavaScriptInterface(TextToSpeech _tts, Context ctx, IPromtActivityHelperCallback _helper)
	{
		this.ttsEngine = _tts;
		this.context = ctx;
		this.helper = _helper;
		connector = this.helper.getForvoConnector();
	}

	/**
	 * Exposed to JavaScript too, so scripts calling toString also get the JS_OBJ name.
	 */
	@JavascriptInterface
	@Override
	public String toString()
	{
		return JS_OBJ;
	}

	@JavascriptInterface
	public void showPhraseBookItem(String id, String source, String target)
	{
		// The id arrives as text; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		this.helper.showPhraseBookItem(Integer.valueOf(id), source, target);
	}

	@JavascriptInterface
	public void speakText(final String _text, final String _locale)
	{
		try
		{
			if (MainActivity.isMinimizeTrafficMode(context))
			{
				helper.alertEconomyTrafficDialogTwo(context, R.string.pb_off_speak_func_on_roaming_text, new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The locale argument is a numeric language id, parsed to int before
							// PMTUtils maps it to a TTS locale.
							ttsEngine.setLanguage(PMTUtils.getLocaleTTS(Integer.parseInt(_locale)));
							ttsEngine.setSpeechRate(0.8f);
							// QUEUE_ADD appends this utterance after any still playing rather than
							// interrupting it.
							ttsEngine.speak(_text, TextToSpeech.QUEUE_ADD, null);
							Tracker.eventSpeakText(_text.length());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{
				try
				{
					ttsEngine.setLanguage(PMTUtils.getLocaleTTS(Integer.parseInt(_locale)));
					ttsEngine.setSpeechRate(0.8f);
					ttsEngine.speak(_text, TextToSpeech.QUEUE_ADD, null);
					Tracker.eventSpeakText(_text.length());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (RuntimeException e)
		{
		}
	}

	@JavascriptInterface
	public void speakForvo(final String _word, final String _locale) throws PromtServiceException
	{

		if (MainActivity.isMinimizeTrafficMode(context))
		{
			helper.alertEconomyTrafficDialogTwo(context, R.string.pb_off_speak_func_on_roaming_text, new Runnable()
			{
				@Override
				public void run()
				{
					mProgressDlg = ProgressDialog.show(context, null, context.getString(R.string.pron_load), true);
					mProgressDlg.setCancelable(true);
					new LoadForvo(_word, _locale).execute();
				}
			});
		}
		else
		{
			// JavaScript-interface calls arrive on a WebView background thread, so the progress
			// dialog is created via the main looper.
			new Handler(context.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					mProgressDlg = ProgressDialog.show(context, null, context.getString(R.string.pron_load), true);
					mProgressDlg.setCancelable(true);
					new LoadForvo(_word, _locale).execute();
				}
			});
		}
	}

	/**
	 * Resolves and plays the Forvo clip off the UI thread, returning its duration in milliseconds,
	 * or 0 when anything fails.
	 */
	class LoadForvo extends AsyncTask<Void, Integer, Long>
	{
		String word;
		String locale;

		LoadForvo(String _word, String _locale)
		{
			this.word = _word;
			this.locale = _locale;

		}

		@Override
		protected Long doInBackground(Void... v)
		{
			int duration = 0;
			try
			{
				long mills = 0;
				// Cache values are "<formatted time>|<url>" keyed by word, in a Hashtable shared
				// by every task of this object.
				String _uri = hash.get(word);

				DateFormat df = DateFormat.getInstance();
				Calendar calendar = Calendar.getInstance();

				// cached entries are "<time>|<url>" and expire after 20 minutes
				if (_uri != null)
				{
					String dtime = _uri.substring(0, _uri.indexOf("|"));
					// Expiry is the stored time plus 1,200,000 ms: an entry stored at 10:00 gives
					// 10:20, so a request at 10:21 fetches again.
					mills = 20 * 60 * 1000 + df.parse(dtime).getTime();
				}
				if (_uri == null || calendar.getTime().getTime() > mills)
				{
					hash.remove(word);
					// Stamps the new URL with the current time so later calls can judge its age.
					_uri = df.format(calendar.getTime()) + "|" + connector.getForvo(word);
					hash.put(word, _uri);
				}
				// Cuts at the first bar, so only the formatted time is removed from the cached
				// string.
				_uri = _uri.substring(_uri.indexOf("|") + 1);

				MediaPlayer mediaPlayer = new MediaPlayer();
				try
				{
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							mp.release();
						}
					});
					mediaPlayer.setDataSource(_uri);
					mediaPlayer.prepare();
					duration = mediaPlayer.getDuration();

					mediaPlayer.start();
					Tracker.eventSpeakForvo(word);
				}
				catch (IOException ex)
				{
					mediaPlayer.release();
					ex.printStackTrace();
				}
			}
			catch (Exception e)
			{
			}
			return (long) duration;
		}

		@Override
		protected void onProgressUpdate(final Integer... progress)
		{

		}

		@Override
		protected void onPostExecute(final Long result)
		{
			try
			{
				// Zero means nothing played, so the dialog closes at once.
				if (result == 0)
				{
					mProgressDlg.cancel();
				}
				else
				{
					// Created in onPostExecute, so it posts to the UI thread; the Timer fires on
					// its own thread and hands the cancel back here.
					final Handler handler = new Handler();
					final Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									mProgressDlg.cancel();
									timer.cancel();
									timer.purge();
								}
							});
						}
					}, result.longValue());

				}
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Copies the whole resource at mediaUrl into a new temp file kept in downloadingMediaFile,
	 * reading 16 KB at a time until read reports end of stream.
	 */
	public void downloadAudioIncrement(String mediaUrl) throws IOException
	{
		URLConnection cn = new URL(mediaUrl).openConnection();
		cn.connect();
		InputStream stream = cn.getInputStream();
		if (stream == null)
		{
			Log.e(this.getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
		}
		downloadingMediaFile = File.createTempFile("downloadingMedia", ".dat");

		FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		try
		{
			byte buf[] = new byte[16384];
			do
			{
				int numread = stream.read(buf);
				if (numread <= 0) break;
				out.write(buf, 0, numread);
			}
			while (true);
		}
		finally
		{
			// The nested finally closes the input stream even when closing the file stream throws.
			try
			{
				out.close();
			}
			finally
			{
				stream.close();
			}
		}
	}
}
