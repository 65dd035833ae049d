/*
 * Runs in the background, one queued intent at a time, to download, unpack and install the content
 * of one language pack chosen by list position: offline directions, phrasebooks, a dictionary and
 * two OCR languages. start() reads the pack and its task, then runs the startDownload* step for
 * each selected content type. Each step fetches zips with resumable, retrying HTTP requests into a
 * temporary folder, unpacks and installs them, then deletes that folder. A shared stop flag, set
 * by an ACTION_STOP broadcast or by onDestroy, is checked between buffers and files so any stage
 * can end early. Progress goes both to a notification, which also keeps the service in the
 * foreground, and to ACTION_PROGRESS broadcasts, and the shared notification state is synchronized
 * on the service.
 */
package com.talsafen.content.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talsafen.content.ContentActivity;
import com.talsafen.content.R;
import com.talsafen.content.engine.Const;
import com.talsafen.content.engine.FileInfo;
import com.talsafen.content.engine.ILanguagePack;
import com.talsafen.content.engine.ILanguagePack.EContentState;
import com.talsafen.content.engine.ILanguagePack.ETask;
import com.talsafen.content.engine.IOfflineDirection.EFileType;
import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryConfigHandler;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.content.engine.OfflineDictionaryInfo;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class ContentInstallerService extends IntentService {
	private final static String TAG = ContentInstallerService.class.getSimpleName();
	/**
	 * Sent from within the app to cancel the running install; the receiver only sets the stop
	 * flag, and each copy or download loop notices it at its next check.
	 */
	public static final String ACTION_STOP = ContentInstallerService.class.getName() + ".ACTION_STOP";
	/**
	 * Asks the service to rebroadcast its current position, percent and status text as
	 * ACTION_PROGRESS, for a screen that opens while an install is already running.
	 */
	public static final String ACTION_GET_PROGRESS = ContentInstallerService.class.getName() + ".ACTION_GET_PROGRESS";

	public static final String ACTION_INSTALLED = ContentInstallerService.class.getName() + ".ACTION_INSTALLED";
	public static final String ACTION_UNINSTALLED = ContentInstallerService.class.getName() + ".ACTION_UNINSTALLED";
	public static final String ACTION_UPDATED = ContentInstallerService.class.getName() + ".ACTION_UPDATED";
	/**
	 * Carries EXTRA_POS, EXTRA_PERCENT and EXTRA_TEXT; a percent of -1 marks a text-only change
	 * sent by updateNotification, while updateProgress sends real percent steps.
	 */
	public static final String ACTION_PROGRESS = ContentInstallerService.class.getName() + ".ACTION_PROGRESS";
	public static final String EXTRA_POS = "EXTRA_POS";
	public static final String EXTRA_PERCENT = "EXTRA_PERCENT";
	public static final String EXTRA_TEXT = "EXTRA_TEXT";
	public static final String EXTRA_URL = "EXTRA_URL";
	/**
	 * When true in the start intent, pack details are reloaded before the install begins; a failed
	 * reload is only logged and the install goes on.
	 */
	public static final String EXTRA_LOAD_DETAILS = "EXTRA_LOAD_DETAILS";

	/**
	 * Base for notification ids: each intent uses NOTIFY_BASE_ID plus counter, which is always
	 * even, and the result notice adds one, making it odd.
	 */
	private static final int NOTIFY_BASE_ID = 10000;

	/**
	 * Chooses the notification style: None is a dismissable result notice, Infinite an ongoing
	 * indeterminate bar, Finite an ongoing bar on a 0..100 scale.
	 */
	private enum ENotifyProgress {
		None, Infinite, Finite
	}

	private NotificationManager notificationManager;
	/**
	 * Created in onCreate, cleared at the start of each intent and set by ACTION_STOP or
	 * onDestroy; every long loop polls it between units of work.
	 */
	private AtomicBoolean stopInstalling;
	/**
	 * Id of the notification being updated; start sets it even, and the success or failure paths
	 * raise it by one so the result notice stays after stopForeground removes the progress one.
	 */
	private int notifyId;
	/**
	 * Reused builder for the current notifyId; it is set to null whenever a new id starts, so that
	 * the next updateNotification builds a fresh one.
	 */
	private NotificationCompat.Builder notify;
	/**
	 * Grows by 2 per handled intent, so ids never collide: the first intent uses 10000/10001, the
	 * second 10002/10003.
	 */
	private int counter = 0;
	/**
	 * Package-private and read by the receiver thread to answer progress requests; -1 from the
	 * intent ends start() at once.
	 */
	int currentPos;
	/**
	 * Last title and status text, kept so that the receiver can redraw a cancel notice and answer
	 * ACTION_GET_PROGRESS without the worker thread.
	 */
	private String currentTitle;
	private String currentContentText;
	/**
	 * Set true as each content type begins, so that only the first notice of that type shows the
	 * status as ticker text; the download methods clear it after their first notice.
	 */
	private boolean isTicker;
	/**
	 * Percent shown to users, raised in steps of 5 by updateProgress; each download method resets
	 * it to 0 before fetching.
	 */
	private int currentPercent;
	/**
	 * Bytes or entries done and the total for the current stage; the download methods and
	 * copyAudioContent set them, and updateProgress divides one by the other.
	 */
	private long currentProgress;
	private long maxProgress;

	/**
	 * Runs on the main thread while onHandleIntent works on its worker thread, so it shares state
	 * only through the atomic stop flag and the service lock.
	 */
	private BroadcastReceiver stopInstallingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BroadcastReceiver = " + intent.getAction());
			String action = intent.getAction();
			if (action.equals(ACTION_STOP)) {
				stopInstalling.set(true);
				synchronized (ContentInstallerService.this) {
					// Even ids are progress notices; an odd id already carries the result notice.
					if (notifyId % 2 == 0) {
						// Shows an indeterminate "canceling" state right away, because the worker
						// may need a whole buffer, file or retry pause before it sees the flag.
						updateNotification(ENotifyProgress.Infinite, R.string.content_canceling, currentTitle, false, true);
					}
				}
			} else if (action.equals(ACTION_GET_PROGRESS)) {
				sendBroadcast(new Intent(ACTION_PROGRESS)
						.putExtra(ContentInstallerService.EXTRA_POS, currentPos)
						.putExtra(ContentInstallerService.EXTRA_PERCENT, currentPercent)
						.putExtra(ContentInstallerService.EXTRA_TEXT, currentContentText));
			}
		}
	};

	public ContentInstallerService() {
		this(ContentInstallerService.class.getSimpleName());
	}

	public ContentInstallerService(String name) {
		super(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets the title and status text, lazily builds the builder for the current notifyId, applies
	 * the chosen style, broadcasts the text with percent -1 and posts the notice. Synchronized
	 * because the receiver and updateProgress also use the builder and ids. Any exception, such as
	 * a failed startForeground, is printed and swallowed, so callers never see notification
	 * errors.
	 */
	private synchronized void updateNotification(ENotifyProgress progress, int resId, String title, boolean isTicker, boolean isInProgress) {
		try {
			currentTitle = title;
			currentContentText = getString(resId);

			if (notify == null) {
				// Tapping the notice reopens ContentActivity on the same pack position and content
				// URL; SINGLE_TOP reuses an activity already on top.
				Intent intent = new Intent(this, ContentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_POS, currentPos);
				intent.putExtra(EXTRA_URL, LanguagePackHelper.getContentUrl());
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(this);
				notify = builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.statusbaricon))
						.setSmallIcon(R.drawable.statusbaricon)
						.setContentIntent(pIntent);
				// Only the first notice of a progress id promotes the service to the foreground;
				// result notices pass false and just post a separate, odd-numbered notice.
				if (isInProgress) {
					// On Android 10 and later the data-sync foreground type is given explicitly;
					// older versions use the two-argument call.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						startForeground(notifyId, notify.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
					else startForeground(notifyId, notify.build());
				}
			}

			notify.setContentTitle(title).setContentText(currentContentText).setTicker(isTicker ? currentContentText : null);

			// A result notice can be swiped away and closes on tap, while a progress notice is
			// ongoing; Finite starts its bar at 0 of 100 and updateProgress moves it.
			if (progress == ENotifyProgress.None) {
				notify.setSmallIcon(R.drawable.statusbaricon);
				notify.setOngoing(false);
				notify.setAutoCancel(true);
				notify.setProgress(0, 0, false);
			} else {
				notify.setSmallIcon(R.drawable.statusbaricon);
				notify.setOngoing(true);
				notify.setAutoCancel(false);
				if (progress == ENotifyProgress.Infinite) {
					notify.setProgress(0, 0, true);
				} else if (progress == ENotifyProgress.Finite) {
					notify.setProgress(100, 0, false);
				}
			}

			if (!TextUtils.isEmpty(currentContentText)) {
				sendBroadcast(new Intent(ACTION_PROGRESS)
						.putExtra(ContentInstallerService.EXTRA_POS, currentPos)
						.putExtra(ContentInstallerService.EXTRA_PERCENT, -1)
						.putExtra(ContentInstallerService.EXTRA_TEXT, currentContentText));
			}

			notificationManager.notify(notifyId, notify.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies a downloaded phrasebook text file into the database folder that getDatabasePath
	 * chooses, named dbName, so it replaces any older database with that name.
	 */
	private void copyDataBase(String dbName, String dbPath) throws IOException {
		copyUntilStopped(new FileInputStream(dbPath), getDatabasePath(dbName));
	}

	/**
	 * Copies one OCR file into the tessdata folder, creating missing parent folders first; a
	 * failing mkdirs is ignored and then surfaces as an exception from FileOutputStream.
	 */
	private void copyOcrFile(String fileName, String filePath) throws IOException {
		InputStream ocrDataFile = new FileInputStream(filePath);
		File of = new File(OcrContentManager.getTessDataDir(this) + "/" + fileName);
		try {
			File dir = new File(of.getParent());
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception ignore) {
		}
		copyUntilStopped(ocrDataFile, of);
	}

	/**
	 * Copies in into outFile until the end or a stop, and closes both streams on every path.
	 */
	private void copyUntilStopped(InputStream in, File outFile) throws IOException {
		// A stop leaves a truncated output file, and since the flag is checked after each write,
		// at least one buffer is written before stopping.
		OutputStream out = null;
		try {
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
				if (stopInstalling.get()) {
					break;
				}
			}
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
		}
	}

	/**
	 * Copies a file or a whole folder tree. In each folder, the progress counters are reset to its
	 * entry count and raised per entry, so a nested folder resets them again. A single-file read
	 * or write error is only logged and the copy continues; only open or close failures throw.
	 */
	private void copyAudioContent(File from, File to) throws IOException {
		if (from.isDirectory()) {
			if (!to.exists()) {
				to.mkdirs();
			}
			String[] lst = from.list();
			currentProgress = 0;
			// Example: a folder of 40 audio files sets maxProgress to 40, so each copied file adds
			// 2.5 points of progress before updateProgress rounds down.
			maxProgress = lst.length;
			for (String f : lst) {
				if (stopInstalling.get()) {
					break;
				}
				copyAudioContent(new File(from, f), new File(to, f));
				++currentProgress;
				updateProgress();
			}

		} else {
			InputStream is = new FileInputStream(from);
			OutputStream os = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
					if (stopInstalling.get()) {
						break;
					}
				}
			} catch (IOException ex) {
				Log.e(TAG, "copyAudioContent()", ex);
			} finally {
				is.close();
				os.flush();
				os.close();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");

		// Created here, before the receiver is registered, because the receiver sets this flag.
		stopInstalling = new AtomicBoolean(false);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		IntentFilter filter = new IntentFilter(ACTION_STOP);
		filter.addAction(ACTION_GET_PROGRESS);

		// Not exported, so ACTION_STOP and ACTION_GET_PROGRESS are only accepted from this app.
		registerReceiver(stopInstallingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");

		unregisterReceiver(stopInstallingReceiver);
		stopInstallingReceiver = null;
		// Setting the flag makes a worker that is still running leave its loops soon, rather than
		// keep downloading after the service is gone.
		stopInstalling.set(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A killed process does not restart the service, so an install cut off this way is not
		// resumed on its own.
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Clears a stop request left from the previous intent, so a cancel affects only the
		// install that was running when it arrived.
		stopInstalling.set(false);
		start(intent, counter);
		// Removes the even-numbered progress notice; the odd-numbered result notice, if one was
		// posted, stays.
		stopForeground(true);
		counter += 2;
	}

	@Override
	public File getDatabasePath(String name) {
		// Every database lookup, including copyDataBase's target, goes to the folder chosen by
		// DataLocationManager instead of the default app database folder.
		return DataLocationManager.getDatabasePath(this, name);
	}

	/**
	 * Runs one whole install for the pack at EXTRA_POS and always ends, unless it returns early
	 * for a missing position or pack, by calling finishInstalling with the error flag. A step that
	 * returns false leaves only its type's state unchanged: the result notice is chosen only by
	 * the stop flag and by exceptions.
	 */
	private void start(Intent intent, int startId) {
		notify = null;
		notifyId = startId + NOTIFY_BASE_ID;
		String langName = "";

		if (intent != null) {
			currentPos = intent.getIntExtra(EXTRA_POS, -1);
			if (currentPos == -1) {
				return;
			}

			LanguagePackInfo installLangPack = LanguagePackHelper.getLanguagePack(currentPos);
			if (installLangPack == null) {
				return;
			}

			if (intent.getBooleanExtra(EXTRA_LOAD_DETAILS, false)) {
				Log.d(TAG, "EXTRA_LOAD_DETAILS");
				try {
					LanguagePackHelper.loadDetailsLangPack(this, false, false, false);
				} catch (Exception e) {
					Log.e(TAG, "loadDetailsLangPack()", e);
				}
			}

			boolean phrasebooksDeprecated = false;
			EContentState phrasebooksState = EContentState.None;
			if (installLangPack.isSelectedPhrasebooks()) {
				phrasebooksState = installLangPack.getPhrasebookState();
				if (phrasebooksState == EContentState.None) {
					phrasebooksDeprecated = true;
				}
			}
			boolean dictionaryDeprecated = false;
			EContentState dictionaryState = EContentState.None;
			if (installLangPack.isSelectedDictionary()) {
				dictionaryState = installLangPack.getDictionaryState();
				if (dictionaryState == EContentState.None) {
					dictionaryDeprecated = true;
				}
			}
			boolean ocr1Deprecated = false;
			EContentState ocr1State = EContentState.None;
			if (installLangPack.isSelectedOcr1()) {
				ocr1State = installLangPack.getOcr1State();
				if (ocr1State == EContentState.None) {
					ocr1Deprecated = true;
				}
			}
			boolean ocr2Deprecated = false;
			EContentState ocr2State = EContentState.None;
			if (installLangPack.isSelectedOcr2()) {
				ocr2State = installLangPack.getOcr2State();
				if (ocr2State == EContentState.None) {
					ocr2Deprecated = true;
				}
			}
			boolean dirsDeprecated = false;
			EContentState dirsState = EContentState.None;
			if (installLangPack.isSelectedDirs()) {
				dirsState = installLangPack.getDirsState();
				if (dirsState == EContentState.None) {
					dirsDeprecated = true;
				}
			}
			ETask task = installLangPack.getTask();
			// With task All, each type runs only if it was selected; a single-type task forces
			// that one type. For Dirs, the switch only uses startDownloadDirs, so the dirs flag
			// matters only for All.
			boolean dirs = false, phrasebooks = false, dictionary = false, ocr1 = false, ocr2 = false;
			if (task == ETask.All) {
				phrasebooks = installLangPack.isSelectedPhrasebooks();
				dictionary = installLangPack.isSelectedDictionary();
				ocr1 = installLangPack.isSelectedOcr1();
				ocr2 = installLangPack.isSelectedOcr2();
				dirs = installLangPack.isSelectedDirs();
			} else {
				phrasebooks = (task == ETask.Phrasebooks);
				dictionary = (task == ETask.Dictionaries);
				ocr1 = (task == ETask.Ocr1);
				ocr2 = (task == ETask.Ocr2);
			}

			// The result notice shows the pack title for All and Dirs, and the name of the content
			// type for a single-type task; both OCR tasks use the same label.
			langName = installLangPack.getTitle();
			if (task == ETask.Phrasebooks) {
				langName = getString(R.string.details_phrasebooks);
			} else if (task == ETask.Dictionaries) {
				langName = getString(R.string.details_dictionary);
			} else if (task == ETask.Ocr1) {
				langName = getString(R.string.details_ocr);
			} else if (task == ETask.Ocr2) {
				langName = getString(R.string.details_ocr);
			}

			boolean isError = false;
			boolean dirsInstalled = false;

			try {
				// Marks the helper busy for the whole switch; the finally block resets it even
				// when a step throws.
				LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.RunAction);
				// each task falls through to the content types that follow it
				switch (task) {
					// Dirs ends with its own break; every later case has none, so All runs every
					// type, and a single type runs its own case plus later cases whose flags are
					// false.
					case Dirs:
						if (stopInstalling.get()) {
							break;
						}
						isTicker = true;
						if (startDownloadDirs(installLangPack)) {
							installLangPack.setDirsState(EContentState.Installed);
							dirsInstalled = true;
						}
						break;
					case All:
						if (stopInstalling.get()) {
							break;
						}
						isTicker = true;
						if (dirs && startDownloadDirs(installLangPack)) {
							installLangPack.setDirsState(EContentState.Installed);
							dirsInstalled = true;
						}
					case Phrasebooks:
						if (stopInstalling.get()) {
							break;
						}
						isTicker = true;
						if (phrasebooks && startDownloadPhrasebooks(installLangPack)) {
							installLangPack.setPhrasebookState(EContentState.Installed);
							installLangPack.setNewPhrasebook(false);
						}
					case Dictionaries:
						if (stopInstalling.get()) {
							break;
						}
						isTicker = true;
						if (dictionary && startDownloadDictionary(installLangPack)) {
							installLangPack.setDictionaryState(EContentState.Installed);
							installLangPack.setNewDictionary(false);
						}
					case Ocr1:
						if (stopInstalling.get()) {
							break;
						}
						isTicker = true;
						if (ocr1 && startDownloadOcr1(installLangPack)) {
							installLangPack.setOcr1State(EContentState.Installed);
							installLangPack.setNewOcr1(false);
							LanguagePackHelper.updateOcrState(installLangPack.getOcr1Id(), EContentState.Installed);
						}
					case Ocr2:
						if (stopInstalling.get()) {
							break;
						}
						isTicker = true;
						if (ocr2 && startDownloadOcr2(installLangPack)) {
							installLangPack.setOcr2State(EContentState.Installed);
							installLangPack.setNewOcr2(false);
							LanguagePackHelper.updateOcrState(installLangPack.getOcr2Id(), EContentState.Installed);
						}
						break;
					default:
						break;
				}

				// A stop counts as an error for finishInstalling and posts no result notice;
				// otherwise a new odd id is used so the success notice outlives stopForeground.
				if (stopInstalling.get()) {
					isError = true;
				} else {
					synchronized (this) {
						notify = null;
						notifyId++;
						updateNotification(ENotifyProgress.None, R.string.content_succes_install, langName, true, false);
					}
				}
			} catch (Exception e) {
				isError = true;
				Log.e(TAG, "start()", e);
				synchronized (this) {
					notify = null;
					notifyId++;
					updateNotification(ENotifyProgress.None, R.string.content_fail_install, langName, true, false);
				}
			} finally {
				LanguagePackHelper.setHelperState(LanguagePackHelper.EHelperState.None);
			}

			LanguagePackHelper.finishInstalling(this, currentPos, isError, dirsInstalled);
		}
	}

	/**
	 * Downloads every zip of one direction into sub-folders of path named by direction code, then
	 * unpacks them in place. Dictionary, topic and memory files go to dicts, topics and mems, and
	 * any other type goes to the direction folder itself. Returns false for a null direction, on
	 * stop, or when there is nothing to unpack.
	 */
	private boolean downloadOfflineDirection(File path, OfflineDirectionInfo offlineDirInfo) throws IOException, InterruptedException {
		if (offlineDirInfo == null) {
			return false;
		}
		String title = offlineDirInfo.getTitle(getResources());
		updateNotification(ENotifyProgress.Infinite, R.string.content_downloading, title, isTicker, true);
		isTicker = false;
		List<File> filesToUnzip = new ArrayList<File>();
		currentProgress = 0;
		currentPercent = 0;
		// The total is the direction's summed zip size, so the percent covers every file of the
		// direction, not one file.
		maxProgress = offlineDirInfo.getZipFilesSize();
		File fullPath = new File(path.getPath().concat(File.separator).concat(offlineDirInfo.getDirCode()));
		String temp;
		File curFolder;
		if (!fullPath.exists()) {
			fullPath.mkdirs();
		}
		for (FileInfo fileInfo : offlineDirInfo.getFiles()) {
			temp = fileInfo.getFileType();
			curFolder = fullPath;

			if (temp.equalsIgnoreCase(EFileType.DICTIONARY.toString())) {
				curFolder = new File(fullPath.getPath().concat("/dicts"));
			} else if (temp.equalsIgnoreCase(EFileType.TOPIC.toString())) {
				curFolder = new File(fullPath.getPath().concat("/topics"));
			} else if (temp.equalsIgnoreCase(EFileType.MEMORY.toString())) {
				curFolder = new File(fullPath.getPath().concat("/mems"));
			}

			if (!curFolder.exists()) {
				curFolder.mkdirs();
			}
			File zipFile = new File(curFolder, fileInfo.getFileName().concat(".zip"));
			// downloadFile returns without the file after a 404-like FileNotFoundException, yet
			// the path is still queued, and unpacking will then fail on it.
			downloadFile(fileInfo.getFileUrl(offlineDirInfo.getUrl()), zipFile);
			filesToUnzip.add(zipFile);
			if (stopInstalling.get()) {
				return false;
			}
		}
		return unpackFiles(title, R.string.content_unzipping, filesToUnzip);
	}

	/**
	 * Unzips each file next to itself and then deletes it; a null or empty list returns false, so
	 * a step with no files counts as not installed.
	 */
	private boolean unpackFiles(String title, int textResId, List<File> filesToUnzip) throws IOException {
		if (filesToUnzip == null) {
			return false;
		}
		if (filesToUnzip.isEmpty()) {
			return false;
		}

		updateNotification(ENotifyProgress.Infinite, textResId, title, false, true);
		for (File zipFile : filesToUnzip) {
			PMTUtils.unZip(zipFile, zipFile.getParent());
			// Deleting the zip matters because tryToDownloadFile resumes from any existing file of
			// the same name.
			zipFile.delete();
			if (stopInstalling.get()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Retries until one attempt succeeds, a stop is requested or the server reports the file
	 * missing. A host lookup failure waits 5 s, which covers a lost network, and any other error
	 * is logged and retried after 1 s. Each retry resumes through the Range header, because the
	 * partial file is kept.
	 */
	private void downloadFile(String url, File file) throws InterruptedException {
		boolean success = false;
		while (!success) {
			if (stopInstalling.get()) {
				break;
			}
			try {
				tryToDownloadFile(url, file);
				success = true;
			} catch (UnknownHostException ex) {
				Thread.sleep(5000);
			} catch (FileNotFoundException ex) {
				// HttpURLConnection throws FileNotFoundException for a 404 or 410 answer, so this
				// case ends the retries without an error to the caller.
				return;
			} catch (Exception e) {
				Log.e(TAG, "downloadFile()", e);
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Makes one HTTP request for url, asking only for the missing tail when file already exists.
	 * Example: a 3000-byte partial file sends "Range: bytes=3000-"; a 206 answer is appended, a
	 * 200 answer rewrites the file from the start, and other codes throw so that downloadFile
	 * retries.
	 */
	private void tryToDownloadFile(String url, File file) throws IOException {
		HttpURLConnection con = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			URL u = new URL(url);
			con = (HttpURLConnection) u.openConnection();
			con.setConnectTimeout(30 * 1000);
			con.setReadTimeout(30 * 1000);
			con.setRequestProperty("Connection", "close");
			// resume a partially downloaded file
			if (file.exists()) {
				con.setRequestProperty("Range", "bytes=" + file.length() + "-");
			}

			byte[] bufferArray = new byte[4096];
			int readCount;

			int responseCode = con.getResponseCode();
			// 416 for the Range request means the file on disk already holds the whole body.
			if (responseCode == 416 && file.exists()) {
				return;
			}
			in = new BufferedInputStream(con.getInputStream());
			// Appended only when the server does not send the whole body again.
			out = new BufferedOutputStream(new FileOutputStream(file, responseCode != HttpURLConnection.HTTP_OK), 4096);

			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				while ((readCount = in.read(bufferArray)) != -1) {
					if (stopInstalling.get()) {
						break;
					}
					out.write(bufferArray, 0, readCount);
					// Counts only bytes received in this attempt, so a resumed file's earlier
					// bytes are not added to the percent.
					currentProgress += readCount;
					updateProgress();
				}
				in.close();
			} else {
				throw new IOException("Invalid HTTP response " + responseCode);
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

	/**
	 * Turns the byte counters into a percent and raises currentPercent by one 5-point step
	 * whenever it is not ahead of the real value. Example: with 120 of 1000 bytes, the real value
	 * is 12, so successive calls give 5, 10, 15 and then stop until the real value reaches 15.
	 * Each step redraws the bar and broadcasts the new percent, with 100 as the cap.
	 */
	private synchronized void updateProgress() {
		int progress = (int) (currentProgress * 100 / maxProgress);
		if (currentPercent <= progress) {
			currentPercent += 5;
			if (currentPercent > 100) {
				currentPercent = 100;
			}
			if (notify != null) {
				notify.setProgress(100, currentPercent, false);
				notify.setContentText(currentContentText + " " + String.valueOf(currentPercent) + "%");
				notify.setSmallIcon(android.R.drawable.stat_sys_download);
				notificationManager.notify(notifyId, notify.build());
			}

			sendBroadcast(new Intent(ACTION_PROGRESS).
					putExtra(EXTRA_POS, currentPos).
					putExtra(EXTRA_PERCENT, currentPercent).
					putExtra(EXTRA_TEXT, currentContentText));
		}
	}

	/**
	 * Downloads the dictionary files of the pack, plus a fresh config.xml, into path and unpacks
	 * them. For an update, the installed file list is merged with the server's list for this pack,
	 * and path is emptied first. Otherwise, missing pack details are loaded before the server list
	 * is read.
	 */
	private boolean downloadDictionary(File path, LanguagePackInfo installPack) throws IOException, InterruptedException, SAXException {
		OfflineDictionaryInfo offlineDicts = LanguagePackHelper.getDictionaryInfo();

		String title = installPack.getTitle();

		updateNotification(ENotifyProgress.Infinite, R.string.dictionary_downloading, title, isTicker, true);
		isTicker = false;
		List<OfflineDictionaryConfigHandler.DictFileInfo> currentFiles;
		if (offlineDicts.hasUpdate()) {

			currentFiles = OfflineDictionaryController.getCurrentListFileInfo(this, offlineDicts.getFiles());

			List<OfflineDictionaryConfigHandler.DictFileInfo> serverFiles = OfflineDictionaryController.getActualListFileInfo(this, offlineDicts.getFiles(installPack));

			// add server files that are missing from currentFiles
			for (OfflineDictionaryConfigHandler.DictFileInfo serverFile : serverFiles) {
				// indexOf relies on DictFileInfo.equals, so a server file equal to an installed
				// entry is not added twice.
				int ix = currentFiles.indexOf(serverFile);
				if (-1 == ix) {
					currentFiles.add(serverFile);
				}
			}
			// add server files that are missing from currentFiles
			for (OfflineDictionaryConfigHandler.DictFileInfo serverFile : serverFiles) {
				int ix = currentFiles.indexOf(serverFile);
				if (-1 == ix) {
					currentFiles.add(serverFile);
				}
			}

			// delete old dictionaries before unpacking new ones
			PMTUtils.deleteDirectory(path);
		} else {
			if (offlineDicts.getFiles(installPack) == null) {
				LanguagePackHelper.loadDetailsLangPack(this, false, true, false);
			}

			currentFiles = OfflineDictionaryController.getActualListFileInfo(this, offlineDicts.getFiles(installPack));
		}

		if (!path.exists()) {
			path.mkdirs();
		}

		List<File> filesToUnzip = new ArrayList<File>();
		currentProgress = 0;
		currentPercent = 0;

		// The total is the sum of every zip to fetch; config.xml's bytes are not in it, so the
		// percent can reach the 100 cap early.
		maxProgress = 0;
		for (OfflineDictionaryConfigHandler.DictFileInfo fileInfo : currentFiles) {
			maxProgress += fileInfo.getZipFileSize();
		}

		try {
			File configXml = new File(path.getPath().concat("/config.xml"));
			if (configXml.exists()) {
				// Deleting first matters because tryToDownloadFile would otherwise treat an old
				// config.xml as a partial file and append to it; any failure here is only logged.
				configXml.delete();
			}
			downloadFile(offlineDicts.getVersionAndURL().getUrl().concat("/config.xml"), configXml);
		} catch (Exception e) {
			Log.e(TAG, "dowloadDictionary()", e);
		}

		for (OfflineDictionaryConfigHandler.DictFileInfo fileInfo : currentFiles) {
			File zipFile = new File(path, fileInfo.getFileName().concat(".zip"));
			// Each zip URL is built from the dictionary server's base URL, whose value also gives
			// config.xml's location above.
			downloadFile(fileInfo.getFileUrl(offlineDicts.getVersionAndURL().getUrl()), zipFile);
			filesToUnzip.add(zipFile);
			if (stopInstalling.get()) {
				return false;
			}
		}

		return unpackFiles(title, R.string.dictionary_unzipping, filesToUnzip);
	}

	/**
	 * Fetches every zip of one phrasebook into path and unpacks it; the total size comes from the
	 * phrasebook, and it returns false for null input, on stop or when there are no files.
	 */
	private boolean downloadPhraseBook(File path, PhraseBookInfo phraseBookInfo) throws IOException, InterruptedException {
		if (phraseBookInfo == null) {
			return false;
		}

		String title = phraseBookInfo.getTitle(getResources());

		updateNotification(ENotifyProgress.Infinite, R.string.pb_downloading, title, isTicker, true);
		isTicker = false;
		if (!path.exists()) {
			path.mkdirs();
		}

		List<File> filesToUnzip = new ArrayList<File>();
		currentProgress = 0;
		currentPercent = 0;
		maxProgress = phraseBookInfo.getZipFileSize();

		for (PhraseBookInfo.FileInfo fileInfo : phraseBookInfo.getFiles()) {
			File zipFile = new File(path, fileInfo.getFileName().concat(".zip"));
			downloadFile(fileInfo.getFileUrl(), zipFile);
			filesToUnzip.add(zipFile);
			if (stopInstalling.get()) {
				return false;
			}
		}
		return unpackFiles(title, R.string.pb_unzipping, filesToUnzip);
	}

	/**
	 * Same flow as downloadPhraseBook for one OCR language, with totals and URLs from
	 * OcrLanguageData and OCR status strings.
	 */
	private boolean downloadOcr(File path, OcrLanguageData ocrData) throws IOException, InterruptedException {
		if (ocrData == null) {
			return false;
		}

		String title = ocrData.getTitle(getApplicationContext());

		updateNotification(ENotifyProgress.Infinite, R.string.ocr_downloading, title, isTicker, true);
		isTicker = false;
		if (!path.exists()) {
			path.mkdirs();
		}

		List<File> filesToUnzip = new ArrayList<File>();
		currentProgress = 0;
		currentPercent = 0;
		maxProgress = ocrData.getZipFileSize();

		for (OcrLanguageData.FileInfo fileInfo : ocrData.getFiles()) {
			File zipFile = new File(path, fileInfo.getFileName().concat(".zip"));
			downloadFile(fileInfo.getFileUrl(), zipFile);
			filesToUnzip.add(zipFile);
			if (stopInstalling.get()) {
				return false;
			}
		}
		return unpackFiles(title, R.string.ocr_unzipping, filesToUnzip);
	}

	/**
	 * Downloads each direction of the pack into one temporary folder, then installs them together
	 * through LanguagePackHelper.startInstalling. During a dirs update, directions without updates
	 * count as done without a download. Example: 3 directions, 1 with updates, reach downloaded =
	 * 3, so the install runs. If the second download fails, the loop stops at 1 and the result is
	 * an error.
	 */
	private boolean startDownloadDirs(LanguagePackInfo installPack) throws IOException, InterruptedException {
		boolean isError = false;
		int downloaded = 0;
		File dir = new File(Const.getFolderDownload(this, 1));
		boolean isUpdate = installPack.getDirsState() == ILanguagePack.EContentState.Updating;
		for (OfflineDirectionInfo dir_info : installPack.getOfflineDirs()) {
			if (!isUpdate || dir_info.hasUpdates()) {
				if (downloadOfflineDirection(dir, dir_info)) {
					downloaded++;
				} else {
					isError = true;
					break;
				}
			} else {
				downloaded++;
			}
		}

		if (downloaded == installPack.getOfflineDirs().size()) {
			updateNotification(ENotifyProgress.Infinite, R.string.content_installing, installPack.getTitle(), false, true);
			if (!LanguagePackHelper.startInstalling(this, dir, installPack)) {
				isError = true;
			}
		} else {
			isError = true;
		}

		// The folder is removed whenever anything was counted, including after an install or a
		// failed download, so no partial content is left for the next run.
		if (downloaded > 0) {
			PMTUtils.deleteDirectory(dir);
		}

		return !isError;
	}

	/**
	 * Same as startDownloadDirs, except that update mode is read from the pack's overall state and
	 * checked again for each direction.
	 */
	private boolean startDownloadLangPacks(LanguagePackInfo installPack) throws IOException, InterruptedException {
		boolean isError = false;
		int downloaded = 0;
		File dir = new File(Const.getFolderDownload(this, 1));
		for (OfflineDirectionInfo dir_info : installPack.getOfflineDirs()) {
			boolean isUpdate = installPack.getState() == ILanguagePack.EContentState.Updating;
			if (!isUpdate || dir_info.hasUpdates()) {
				if (downloadOfflineDirection(dir, dir_info)) {
					downloaded++;
				} else {
					isError = true;
					break;
				}
			} else {
				downloaded++;
			}
		}

		if (downloaded == installPack.getOfflineDirs().size()) {
			updateNotification(ENotifyProgress.Infinite, R.string.content_installing, installPack.getTitle(), false, true);
			if (!LanguagePackHelper.startInstalling(this, dir, installPack)) {
				isError = true;
			}
		} else {
			isError = true;
		}

		if (downloaded > 0) {
			PMTUtils.deleteDirectory(dir);
		}

		return !isError;
	}

	/**
	 * In a pack update, this returns false unless the first OCR language has updates. isError
	 * starts true, so finding nothing to download also returns false. Each matching, not yet
	 * installed OCR entry is downloaded and installed, and success needs every download to
	 * install.
	 */
	private boolean startDownloadOcr1(LanguagePackInfo installPack) throws IOException, InterruptedException {
		if (installPack.getState() == EContentState.Updating && installPack.getOcr1State() != EContentState.HasUpdates) {
			return false;
		}
		boolean isError = true;
		int downloaded = 0;
		int installed = 0;
		File dir = new File(Const.getFolderDownload(this, 4));
		String langCode = installPack.getOcr1Id();

		// Loads the server OCR list once if it is missing, before any direction's OCR data is
		// read.
		if (OcrContentManager.getServerOcrData() == null) {
			OcrContentManager.checkForNewOcrData(this, LanguagePackHelper.getContentUrl(), null);
		}

		OcrContentManager.getServerOcrData();
		for (OfflineDirectionInfo dir_info : installPack.getOfflineDirs()) {
			// Only directions whose OCR id matches the pack's first OCR id (case ignored) are
			// handled; one already installed is skipped and not counted.
			if (dir_info.getOcrData() != null && langCode.equalsIgnoreCase(dir_info.getOcrData().getId())) {
				OcrLanguageData ocrLang = dir_info.getOcrData();
				if (ocrLang == null || ocrLang.getState() == OcrContentManager.OcrState.Installed) {
					continue;
				}
				if (downloadOcr(dir, ocrLang)) {
					downloaded++;
					if (installOcr(dir, ocrLang)) {
						installed++;
					}
				}
			}
		}
		if (downloaded > 0) {
			isError = (downloaded != installed);
			PMTUtils.deleteDirectory(dir);
		}

		return !isError;
	}

	/**
	 * Same as startDownloadOcr1, for the pack's second OCR language id and the second OCR state.
	 */
	private boolean startDownloadOcr2(LanguagePackInfo installPack) throws IOException, InterruptedException {
		if (installPack.getState() == EContentState.Updating && installPack.getOcr2State() != EContentState.HasUpdates) {
			return false;
		}
		boolean isError = true;
		int downloaded = 0;
		int installed = 0;
		File dir = new File(Const.getFolderDownload(this, 4));
		String langCode = installPack.getOcr2Id();
		if (OcrContentManager.getServerOcrData() == null) {
			OcrContentManager.checkForNewOcrData(this, LanguagePackHelper.getContentUrl(), null);
		}

		OcrContentManager.getServerOcrData();
		for (OfflineDirectionInfo dir_info : installPack.getOfflineDirs()) {
			if (dir_info.getOcrData() != null && langCode.equalsIgnoreCase(dir_info.getOcrData().getId())) {
				OcrLanguageData ocrLang = dir_info.getOcrData();
				if (ocrLang == null || ocrLang.getState() == OcrContentManager.OcrState.Installed) {
					continue;
				}
				if (downloadOcr(dir, ocrLang)) {
					downloaded++;
					if (installOcr(dir, ocrLang)) {
						installed++;
					}
				}
			}
		}
		if (downloaded > 0) {
			isError = (downloaded != installed);
			PMTUtils.deleteDirectory(dir);
		}

		return !isError;
	}

	/**
	 * Same checks as startDownloadOcr2, but it walks the whole server OCR list instead of the
	 * pack's directions, so a matching entry is found even without a direction.
	 */
	private boolean old_startDownloadOcr2(LanguagePackInfo installPack) throws IOException, InterruptedException {
		if (installPack.getState() == EContentState.Updating && installPack.getOcr2State() != EContentState.HasUpdates) {
			return false;
		}
		boolean isError = true;
		int downloaded = 0;
		int installed = 0;
		File dir = new File(Const.getFolderDownload(this, 4));
		String langCode = installPack.getOcr2Id();
		if (OcrContentManager.getServerOcrData() == null) {
			OcrContentManager.checkForNewOcrData(this, LanguagePackHelper.getContentUrl(), null);
		}

		List<OcrLanguageData> allOrcData = OcrContentManager.getServerOcrData();
		for (OcrLanguageData ocrLang : allOrcData) {
			if (langCode.equalsIgnoreCase(ocrLang.getId())) {
				if (ocrLang.getState() == OcrContentManager.OcrState.Installed) {
					continue;
				}
				if (downloadOcr(dir, ocrLang)) {
					downloaded++;
					if (installOcr(dir, ocrLang)) {
						installed++;
					}
				}
			}
		}
		if (downloaded > 0) {
			isError = (downloaded != installed);
			PMTUtils.deleteDirectory(dir);
		}

		return !isError;
	}

	/**
	 * Same as old_startDownloadOcr2, for the first OCR language of the pack.
	 */
	private boolean old_startDownloadOcr1(LanguagePackInfo installPack) throws IOException, InterruptedException {
		if (installPack.getState() == EContentState.Updating && installPack.getOcr1State() != EContentState.HasUpdates) {
			return false;
		}
		boolean isError = true;
		int downloaded = 0;
		int installed = 0;
		File dir = new File(Const.getFolderDownload(this, 4));
		String langCode = installPack.getOcr1Id();

		if (OcrContentManager.getServerOcrData() == null) {
			OcrContentManager.checkForNewOcrData(this, LanguagePackHelper.getContentUrl(), null);
		}

		List<OcrLanguageData> allOrcData = OcrContentManager.getServerOcrData();
		for (OcrLanguageData ocrLang : allOrcData) {
			if (langCode.equalsIgnoreCase(ocrLang.getId())) {
				if (ocrLang.getState() == OcrContentManager.OcrState.Installed) {
					continue;
				}
				if (downloadOcr(dir, ocrLang)) {
					downloaded++;
					if (installOcr(dir, ocrLang)) {
						installed++;
					}
				}
			}
		}
		if (downloaded > 0) {
			isError = (downloaded != installed);
			PMTUtils.deleteDirectory(dir);
		}

		return !isError;
	}

	/**
	 * In a pack update this returns false unless the dictionary has updates. Otherwise it
	 * downloads into its own temporary folder and installs through OfflineDictionaryController.
	 * The folder is deleted only after an install attempt, so a failed download leaves its files
	 * for the next run to resume.
	 */
	private boolean startDownloadDictionary(LanguagePackInfo installPack) throws IOException, InterruptedException, SAXException {
		if (installPack.getState() == EContentState.Updating && installPack.getDictionaryState() != EContentState.HasUpdates) {
			return false;
		}
		File dir = new File(Const.getFolderDownload(this, 3));
		if (downloadDictionary(dir, installPack)) {
			boolean result = OfflineDictionaryController.install(this, dir, installPack);
			PMTUtils.deleteDirectory(dir);
			return result;
		} else {
			return false;
		}
	}

	/**
	 * Downloads and installs the phrasebook of each direction that has one not yet installed, then
	 * deletes the folder if anything was downloaded. As with OCR, the result is true only when at
	 * least one was downloaded and every download was installed; update mode needs phrasebook
	 * updates.
	 */
	private boolean startDownloadPhrasebooks(LanguagePackInfo installPack) throws IOException, InterruptedException {
		if (installPack.getState() == EContentState.Updating && installPack.getPhrasebookState() != EContentState.HasUpdates) {
			return false;
		}
		boolean isError = true;
		int downloaded = 0;
		int installed = 0;
		File dir = new File(Const.getFolderDownload(this, 2));
		for (OfflineDirectionInfo dir_info : installPack.getOfflineDirs()) {
			PhraseBookInfo phraseBook = dir_info.getPhraseBook();
			if (phraseBook != null) {
				if (phraseBook.getState() != PhraseBookInfo.PhraseBookState.Installed) {
					if (downloadPhraseBook(dir, phraseBook)) {
						downloaded++;
						if (installPhraseBook(dir, phraseBook)) {
							installed++;
						}
					}
				}
			}
		}
		if (downloaded > 0) {
			isError = (downloaded != installed);
			PMTUtils.deleteDirectory(dir);
		}
		return !isError;
	}

	/**
	 * Copies each unpacked file to its final place: pbtext into a database named after the
	 * phrasebook's text file name, and pbaudio as a folder tree into the audio directory under the
	 * audio file name. After each file, its size is saved under text name + type + "size", for
	 * example name + "pbtextsize". The version and the Installed state are written only after
	 * every file, so a stop leaves the phrasebook with no new version.
	 */
	private boolean installPhraseBook(File dir, PhraseBookInfo phraseBook) throws IOException {
		String title = phraseBook.getTitle(getResources());

		// The free build shows an indeterminate bar; otherwise a 0..100 bar is shown, which
		// copyAudioContent moves through updateProgress.
		updateNotification(PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite, R.string.pb_installing, title, false, true);

		SharedPreferences sp = getSharedPreferences("PromtPhraseBookPref", MODE_PRIVATE);
		for (PhraseBookInfo.FileInfo fileInfo : phraseBook.getFiles()) {
			if (fileInfo.getFileType().equalsIgnoreCase("pbtext")) {
				String file = dir.getAbsolutePath().concat(File.separator).concat(fileInfo.getFileName());
				copyDataBase(phraseBook.getTextFileName(), file);
			} else if (fileInfo.getFileType().equalsIgnoreCase("pbaudio")) {
				String file = dir.getAbsolutePath().concat(File.separator).concat(fileInfo.getFileName());
				File from = new File(file);
				File to = new File(PhraseBookHelper.getAudioDirectory(this).concat(File.separator).concat(phraseBook.getAudioFileName()));
				// Restarts the shown percent for the audio copy, whose counters count folder
				// entries, not bytes.
				currentPercent = 0;
				copyAudioContent(from, to);
			}

			String textFileName = phraseBook.getTextFileName().concat(fileInfo.getFileType()).concat("size");
			// commit() writes synchronously, so each size is saved before the next file starts or
			// a stop returns.
			sp.edit().putFloat(textFileName, fileInfo.getFileSize()).commit();

			if (stopInstalling.get()) {
				return false;
			}
		}

		String textFileName = phraseBook.getTextFileName().concat("ver");
		sp.edit().putString(textFileName, phraseBook.getVersion()).commit();

		phraseBook.setState(PhraseBookInfo.PhraseBookState.Installed);
		PhraseBookHelper.updateInstalledPhrasebooks();
		return true;
	}

	/**
	 * Copies each file into the tessdata folder and records in PREF_OCR_DATA its size under the
	 * language prefix plus file name, and an empty entry for each .traineddata file. After all
	 * files, the version, the ";"-joined file list (for example "a.traineddata;b.dat") and the OCR
	 * id are stored, then the entry is marked Installed. A stop or an IOException returns false
	 * before the version is written.
	 */
	private boolean installOcr(File dir, OcrLanguageData ocrLang) {
		String title = ocrLang.getTitle(getApplicationContext());

		// Uses the phrasebook install string as its status text and the phrasebook free-version
		// check to pick the bar style.
		updateNotification(PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite : ENotifyProgress.Finite, R.string.pb_installing, title, false, true);

		SharedPreferences sp = getSharedPreferences("PREF_OCR_DATA", MODE_PRIVATE);
		try {
			String langPref = ocrLang.getLang() + OcrLanguageData.LANG_PREF;
			String filesList = "";
			for (OcrLanguageData.FileInfo fileInfo : ocrLang.getFiles()) {
				String file = dir.getAbsolutePath() + "/" + fileInfo.getFileName();
				copyOcrFile(fileInfo.getFileName(), file);
				sp.edit().putFloat(langPref + fileInfo.getFileName(), fileInfo.getFileSize()).commit();
				if (!filesList.isEmpty()) {
					filesList += ";";
				}
				filesList += fileInfo.getFileName();

				if (fileInfo.getFileName().contains(".traineddata")) {
					sp.edit().putString(fileInfo.getFileName(), "").commit();
				}

				if (stopInstalling.get()) {
					return false;
				}
			}
			sp.edit().putString(ocrLang.getLang() + OcrLanguageData.VER_SUFF, ocrLang.getVersion()).commit();
			sp.edit().putString(ocrLang.getLang() + OcrLanguageData.FILES_SUFF, filesList).commit();
			sp.edit().putString(langPref, ocrLang.getId()).commit();

			ocrLang.setState(OcrContentManager.OcrState.Installed);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
