package com.talsafen.promtservicelib;

import android.content.Context;
import android.media.MediaPlayer;

import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.io.File;
import java.io.IOException;

/**
 * Recordings of phrasebook phrases. The installer unpacks a phrasebook's "pbaudio" files into the
 * audio directory, in a folder named by PhraseBookInfo.getAudioFileName(), one file per phrase:
 * "<phrase id>.mp3".
 */
public class PhraseBookAudio {
	private static final String AUDIO_EXT = ".mp3";

	/**
	 * Finds the recording of a phrase among the installed audio files.
	 */
	public static class APKExtractor {
		private Context context;

		public APKExtractor(Context context) {
			this.context = context;
		}

		public File getAudioFile(PhraseBook.Lang lang, int id) {
			PhraseBookInfo info = new PhraseBookInfo();
			info.setSource(lang.getSource());
			info.setTarget(lang.getTarget());
			return new File(PhraseBookHelper.getAudioDirectory(context) + "/" + info.getAudioFileName(),
					id + AUDIO_EXT);
		}
	}

	/**
	 * Plays one recording at a time; a new play stops the one before.
	 */
	public static class Player {
		private APKExtractor extractor;
		private MediaPlayer mediaPlayer = null;

		public Player(Context context, APKExtractor extractor) {
			this.extractor = extractor;
		}

		public boolean isExists(PhraseBook.Lang lang, int id) {
			return extractor.getAudioFile(lang, id).exists();
		}

		public void play(PhraseBookItem item) throws IOException {
			stop();
			File file = extractor.getAudioFile(item.getLang(), item.getId());
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(file.getAbsolutePath());
				player.prepare();
			} catch (IOException e) {
				player.release();
				throw e;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});
			mediaPlayer = player;
			player.start();
		}

		public void stop() {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
}
