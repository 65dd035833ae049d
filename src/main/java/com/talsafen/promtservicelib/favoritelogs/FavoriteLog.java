package com.talsafen.promtservicelib.favoritelogs;

import android.content.Context;

import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Log of the changes made to the favourites since the last cloud sync. Each change is one JSON
 * object followed by ",", so the file reads as the inside of a JSON array once the last comma is
 * dropped: {"useCase":"upsert","source":..,"translation":..,"from":"en","to":"ru","topic":..,
 * "type":"word"},
 */
public class FavoriteLog {
	private static final String LOG_FILE = "favorites_log";
	private static final Object lock = new Object();

	private final File file;

	public FavoriteLog(Context context) {
		file = new File(context.getFilesDir(), LOG_FILE);
	}

	public void logUpsert(Context context, HistoryElement element) {
		write(entry(UseCase.upsert, element));
	}

	public void logDelete(Context context, HistoryElement element) {
		write(entry(UseCase.delete, element));
	}

	public void logClear(Context context) {
		write(entry(UseCase.clear, null));
	}

	/**
	 * The logged entries, each followed by ","; null when there is no log.
	 */
	public String read(Context context) {
		synchronized (lock) {
			if (!file.exists())
				return null;
			try (FileInputStream in = new FileInputStream(file)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PMTUtils.copyStream(in, out);
				return out.toString("UTF-8");
			} catch (IOException e) {
				return null;
			}
		}
	}

	public void fileDeleted(Context context) {
		synchronized (lock) {
			file.delete();
		}
	}

	public void fileCreated(Context context) {
		synchronized (lock) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
	}

	private static String entry(UseCase useCase, HistoryElement element) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("useCase", useCase.name());
			if (element != null) {
				jo.put("source", element.key);
				jo.put("translation", element.short_translation);
				jo.put("from", PMTUtils.getLangMarker(element.srcId));
				jo.put("to", PMTUtils.getLangMarker(element.trgId));
				jo.put("topic", element.template);
				jo.put("type", element.word != null && element.word ? "word" : "text");
			}
		} catch (JSONException e) {
		}
		return jo.toString();
	}

	private void write(String entry) {
		synchronized (lock) {
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				out.write((entry + ",").getBytes("UTF-8"));
			} catch (IOException e) {
			}
		}
	}
}
