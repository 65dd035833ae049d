/*
 * The intent's worker thread installs languages from the head of the shared queue until the queue
 * is empty, while the stop receiver runs on the main thread and only sets a flag. That flag is
 * checked in the download, unzip and copy loops, and each loop then returns early. Every file and
 * preference key written for a language is logged, so a failed or stopped language can be undone.
 * The notification builder is created on the first status update, which also puts the service in
 * the foreground. Download progress is kept in fields that downloadOcrData resets and
 * tryToDownloadFile advances.
 */
package com.talsafen.ocr.content;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs the OCR data queued in OcrContentManager.getInstallingOcr(), one language after the
 * other: downloads each file's zip from the server (or, with EXTRA_LOCAL_INSTALL, unpacks the
 * assets' ocr.zip, which holds a folder <lang> with config.xml and the files per language), copies
 * the files into the tessdata folder and records them in the PREF_OCR_DATA preferences. Each data
 * ends Installed or NotInstalled; at the end ACTION_INSTALLED is broadcast. ACTION_STOP stops the
 * installation and removes what the current language had installed.
 */
public class OcrInstallerService extends IntentService {

	public static final String ACTION_INSTALLED = OcrInstallerService.class.getName()
			+ ".ACTION_INSTALLED";
	public static final String ACTION_STOP = OcrInstallerService.class.getName()
			+ ".ACTION_STOP";
	public static final String EXTRA_INSTALLED = "EXTRA_INSTALLED";
	public static final String EXTRA_LOCAL_INSTALL = "EXTRA_LOCAL_INSTALL";

	private static final String OCR_ASSET = "ocr.zip";
	private static final int NOTIFY_ID = 1100;

	/**
	 * Stays null until the first updateNotification of a run, so that call both builds it and
	 * starts the foreground state.
	 */
	private NotificationCompat.Builder notify = null;
	private String currentContentText;
	private NotificationManager notificationManager;
	private SharedPreferences prefs;
	private File downloadDirectory;
	// files and preference keys written for the current language, removed again on stop
	private List<Object> installedElements;
	/**
	 * Set on the main thread by the receiver and read on the worker thread, hence atomic.
	 */
	private AtomicBoolean stopInstalling = new AtomicBoolean(false);
	private long currentPercent;
	/**
	 * The next percent threshold that triggers a notification update, raised in steps of 10.
	 */
	private int currentProgress;
	private long maxPercent;

	public OcrInstallerService() {
		super("OcrInstallerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Not exported, so other apps cannot deliver ACTION_STOP.
		registerReceiver(_stopInstallingReceiver, new IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_stopInstallingReceiver);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// A stop from an earlier intent would otherwise skip every language in this one.
			stopInstalling.set(false);
			installedElements = new ArrayList<Object>();
			prefs = getSharedPreferences(OcrContentManager.PREF_OCR_DATA, MODE_PRIVATE);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// A null intent is treated as a download install.
			boolean localInstall = intent != null && intent.getBooleanExtra(EXTRA_LOCAL_INSTALL, false);
			downloadDirectory = new File(PMTUtils.getExternalCacheDir(getApplicationContext())
					+ "/ocr/");
			// Clears leftovers of an earlier run, whose files could otherwise be unzipped or
			// copied again.
			if (downloadDirectory.exists()) {
				emptyDirectory(downloadDirectory);
			} else {
				downloadDirectory.mkdirs();
			}
			// The previous run left foreground, so a new builder must be made to call
			// startForeground again.
			notify = null;

			if (localInstall) {
				// The result is not checked; a language whose folder or config was not extracted
				// fails in installOcrData and ends NotInstalled.
				extractOcrData();
			}

			// peek keeps the current language at the queue head while it installs; it is removed
			// only after its state is set.
			for (OcrLanguageData data = OcrContentManager.getInstallingOcr().peek(); data != null;
					data = OcrContentManager.getInstallingOcr().peek()) {
				boolean installed = false;
				// After a stop, each remaining language is skipped without work and still gets a
				// state and is removed from the queue.
				if (!stopInstalling.get()) {
					installedElements.clear();
					if (!localInstall) {
						installed = downloadOcrData(data)
								&& installOcrData(data, downloadDirectory.getAbsolutePath());
						// Emptied after each language so its zips and unpacked files are not
						// copied for the next one.
						emptyDirectory(downloadDirectory);
					} else {
						installed = installOcrData(data, new File(downloadDirectory, data.getLang())
								.getAbsolutePath());
					}
					// Deletes the copied files and removes the preference keys of this language
					// only, since the log was cleared before it started.
					if (!installed || stopInstalling.get()) {
						removeInstalledElements();
					}
				}
				// A language that installed fully but saw the stop arrive afterwards still ends
				// NotInstalled, matching the rollback above.
				data.setState((installed && !stopInstalling.get()) ? OcrContentManager.OcrState.Installed
						: OcrContentManager.OcrState.NotInstalled);
				OcrContentManager.getInstallingOcr().poll();
			}
			// Only an empty folder can be deleted, so it is emptied first.
			emptyDirectory(downloadDirectory);
			downloadDirectory.delete();
			notificationManager.cancel(NOTIFY_ID);
			stopForeground(true);
			notify = null;
			Intent it = new Intent(ACTION_INSTALLED);
			// True whenever no stop arrived, even if some languages failed on their own.
			it.putExtra(EXTRA_INSTALLED, !stopInstalling.get());
			sendBroadcast(it);
		} catch (Exception e) {
			e.printStackTrace();
			// nothing may stay queued, or no later install would start the service again
			for (OcrLanguageData data : OcrContentManager.getInstallingOcr()) {
				data.setState(OcrContentManager.OcrState.NotInstalled);
			}
			OcrContentManager.getInstallingOcr().clear();
			sendBroadcast(new Intent(ACTION_INSTALLED).putExtra(EXTRA_INSTALLED, false));
		}
	}

	/**
	 * Unpacks the assets' OCR data and reads each queued language's config.xml from it.
	 */
	private boolean extractOcrData() {
		try {
			// Each language ends up in a subfolder named after it, which the install step reads
			// from.
			PMTUtils.unZip(getAssets().open(OCR_ASSET), downloadDirectory.getAbsolutePath());
			for (OcrLanguageData data : OcrContentManager.getInstallingOcr()) {
				// The folder and the language are joined with "/", while CONFIG_FILE is appended
				// to the language with no separator.
				OcrContentManager.parseConfig(String.format("%s/%s%s",
						downloadDirectory.getAbsolutePath(), data.getLang(), OcrContentManager.CONFIG_FILE), data);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Downloads and unpacks all files of the data into the download folder.
	 */
	private boolean downloadOcrData(OcrLanguageData data) {
		try {
			if (data.getFiles() == null || data.getFiles().isEmpty())
				return false;
			updateNotification(R.string.ocr_downloading, data.getTitle(this), true);
			List<File> zipFiles = new ArrayList<File>();
			// currentPercent counts bytes, not percent, across all files of this language;
			// maxPercent is the total it is measured against.
			currentPercent = 0;
			currentProgress = 0;
			maxPercent = data.getZipFileSize();
			for (OcrLanguageData.FileInfo fileInfo : data.getFiles()) {
				File dfile = new File(downloadDirectory, fileInfo.getFileName() + ".zip");
				// An HTTP status error arrives here as an IllegalStateException and is caught
				// below, making the download fail.
				downloadFile(fileInfo.getFileUrl(), dfile);
				zipFiles.add(dfile);
				// downloadFile returns normally when stopped, so the stop must be checked here.
				if (stopInstalling.get()) {
					return false;
				}
			}
			updateNotification(R.string.ocr_unzipping, data.getTitle(this), false);
			for (File zipFile : zipFiles) {
				// All zips unpack into the same folder, where installOcrData looks for each file
				// by name.
				PMTUtils.unZip(zipFile, downloadDirectory.getAbsolutePath());
				if (stopInstalling.get()) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies the data's files from path into the tessdata folder and records them: the size of
	 * each file, an empty entry per *.traineddata, then the version, the file list and the id.
	 */
	private boolean installOcrData(OcrLanguageData data, String path) {
		if (data.getFiles() == null || data.getFiles().isEmpty())
			return false;
		updateNotification(R.string.ocr_installing, data.getTitle(this), false);
		try {
			String langPref = data.getLang() + OcrLanguageData.LANG_PREF;
			String filesList = "";
			for (OcrLanguageData.FileInfo fileInfo : data.getFiles()) {
				File dest = new File(OcrContentManager.getTessDataDir(this), fileInfo.getFileName());
				// Logged before the copy, so a partly written file is also deleted on rollback.
				installedElements.add(dest);
				copyFile(new File(path, fileInfo.getFileName()), dest);
				putPref(langPref + fileInfo.getFileName(), fileInfo.getFileSize());
				if (!filesList.isEmpty()) {
					filesList += ";";
				}
				filesList += fileInfo.getFileName();
				// Each *.traineddata file also gets an empty entry keyed by its bare file name.
				if (fileInfo.getFileName().contains(".traineddata")) {
					putPref(fileInfo.getFileName(), "");
				}
				// copyFile stops without an error, so the stop is turned into a failed install
				// here.
				if (stopInstalling.get()) {
					return false;
				}
			}
			putPref(data.getLang() + OcrLanguageData.VER_SUFF, data.getVersion());
			putPref(data.getLang() + OcrLanguageData.FILES_SUFF, filesList);
			// Written last, after every file is copied and recorded.
			putPref(langPref, data.getId());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void putPref(String key, Object value) {
		if (value instanceof Float) {
			// A Float is stored as a float; any other value is cast to String.
			prefs.edit().putFloat(key, (Float) value).commit();
		} else {
			prefs.edit().putString(key, (String) value).commit();
		}
		// Every key written is logged for removeInstalledElements.
		installedElements.add(key);
	}

	private void removeInstalledElements() {
		for (Object obj : installedElements) {
			if (obj instanceof File) {
				((File) obj).delete();
			} else if (obj instanceof String) {
				prefs.edit().remove((String) obj).commit();
			}
		}
		installedElements.clear();
	}

	private void copyFile(File source, File dest) throws IOException {
		File dir = dest.getParentFile();
		// Creates tessdata if it is missing.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				if (stopInstalling.get()) {
					// Leaves a truncated file, which the rollback deletes.
					break;
				}
			}
		} finally {
			in.close();
			out.flush();
			out.close();
		}
	}

	private void emptyDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders are emptied first because File.delete removes only empty folders.
				emptyDirectory(file);
			}
			file.delete();
		}
	}

	/**
	 * Downloads the file, retrying until it arrives or the installation is stopped; an error
	 * status from the server ends the download with an exception.
	 */
	private void downloadFile(String urlString, File file) throws InterruptedException {
		while (!stopInstalling.get()) {
			try {
				tryToDownloadFile(urlString, file);
				break;
			} catch (HttpStatusException e) {
				// Rethrown unchecked, so the retry loop ends and downloadOcrData's catch returns
				// false.
				throw new IllegalStateException(e);
			} catch (UnknownHostException e) {
				// An unknown host waits 5 seconds and other errors 1 second; each retry resumes
				// from what is already on disk.
				Thread.sleep(5 * 1000);
			} catch (Exception e) {
				Thread.sleep(1000);
			}
		}
	}

	/** An error status from the server; unlike a dropped connection it is not retried. */
	private static class HttpStatusException extends IOException {
		HttpStatusException(String message) {
			super(message);
		}
	}

	/**
	 * Appends the file's bytes to what an earlier try left, asking the server for the rest.
	 */
	private void tryToDownloadFile(String urlString, File file) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = null;
		BufferedOutputStream output = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Connection", "close");
			// For example, 40000 bytes on disk sends "Range: bytes=40000-"; a 206 reply appends
			// and a 200 reply rewrites the file.
			boolean resume = file.exists() && file.length() > 0;
			if (resume) {
				conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
			}
			int httpCode = conn.getResponseCode();
			if (httpCode != 200 && httpCode != 206) {
				throw new HttpStatusException("Invalid HTTP response " + httpCode);
			}
			byte[] bytes = new byte[100000];
			int x;
			InputStream input = new BufferedInputStream(conn.getInputStream());
			// a server that ignores Range sends the whole file again
			output = new BufferedOutputStream(new FileOutputStream(file, resume && httpCode == 206),
					bytes.length);
			while ((x = input.read(bytes)) != -1) {
				output.write(bytes, 0, x);
				// After a 200 reply to a resume, the bytes already counted are counted again, so
				// the percent can pass 100.
				currentPercent += x;
				updateProgress();
				if (stopInstalling.get()) {
					// Returns normally, so downloadFile leaves its loop; the caller then sees the
					// stop.
					return;
				}
			}
			input.close();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	private void updateNotification(int idMessage, String title, boolean indeterminate) {
		try {
			currentContentText = getString(idMessage);
			if (notify == null) {
				Intent notificationIntent = new Intent(this, OcrDataActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notify = NotificationBuilderFactory.createBuilder(this)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setOngoing(true)
						.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
								notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				Notification n = notify.build();
				// The form that takes a foreground service type exists from Android Q.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
				} else {
					startForeground(NOTIFY_ID, n);
				}
			}
			notify.setContentTitle(title).setContentText(currentContentText)
					.setProgress(100, 0, indeterminate);
			notificationManager.notify(NOTIFY_ID, notify.build());
		} catch (Exception e) {
		}
	}

	private void updateProgress() {
		if (maxPercent <= 0)
			return;
		// For example, 2500000 bytes of 10000000 give 25.
		int percent = (int) (currentPercent * 100 / maxPercent);
		// With currentProgress 0 and percent 25, this chunk shows 25% and raises the threshold to
		// 10, so later chunks catch up one step of 10 each.
		if (currentProgress <= percent) {
			currentProgress += 10;
			// Caps the shown value, because re-counted bytes can push it past 100.
			int trimPercent = percent > 100 ? 100 : percent;
			if (notify != null) {
				notify.setProgress(100, trimPercent, false);
				notify.setContentText(currentContentText + " " + trimPercent + "%");
				notificationManager.notify(NOTIFY_ID, notify.build());
			}
		}
	}

	private BroadcastReceiver _stopInstallingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only sets the flag; the worker notices it at its next check.
			stopInstalling.set(true);
			Toast.makeText(context, R.string.ocr_install_stopped, Toast.LENGTH_SHORT).show();
		}
	};
}
