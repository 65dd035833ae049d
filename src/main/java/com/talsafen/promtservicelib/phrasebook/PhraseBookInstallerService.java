/*
 * Installs the phrase books waiting in PhraseBookHelper's installing queue, one at a time, on the
 * IntentService worker thread. For a network install, each book's zip files are downloaded into an
 * external cache folder, resuming partial files with an HTTP Range request and retrying on errors,
 * and then unzipped there. For a local install, a bundled asset archive is unpacked once and each
 * book is read from its source-target subfolder. installPhraseBook then copies text databases and
 * audio folders into place and records file sizes and the version in shared preferences. Each
 * file, folder and preference key it creates goes into installedElements, so a stop broadcast
 * (which sets the shared stopInstalling flag) can roll back the book in progress.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.talsafen.promtservicelib.DataLocationManager;
import com.talsafen.promtservicelib.NotificationBuilderFactory;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.R;
import com.talsafen.push.PromtPush;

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

public class PhraseBookInstallerService extends IntentService {

  /**
   * Sent once the queue has been processed; EXTRA_INSTALLED is true only when no stop was
   * requested during the run.
   */
  public static final String ACTION_INSTALLED = PhraseBookInstallerService.class.getName()
      + ".ACTION_INSTALLED";
  /**
   * Handled by _stopInstallingReceiver, which is registered for the service's whole lifetime in
   * onCreate.
   */
  public static final String ACTION_STOP = PhraseBookInstallerService.class.getName()
      + ".ACTION_STOP";
  public static final String EXTRA_INSTALLED = "EXTRA_INSTALLED";
  /**
   * Local install takes books from the asset phrasebook.zip instead of the network; user install
   * keeps the download folder's contents and skips the asset extraction.
   */
  public static final String EXTRA_LOCAL_INSTALL = "EXTRA_LOCAL_INSTALL";
  public static final String EXTRA_USER_INSTALL = "EXTRA_USER_INSTALL";

  /**
   * When true, updateNotification does nothing, updateProgress broadcasts UPDATE_ACTION with a
   * 0..100 value under UPDATE_EXTRA, and the stop toast is not shown.
   */
  public static boolean SEND_PROGRESS = false;
  public static final String UPDATE_ACTION = "com.talsafen.promtservicelib.phrasebook.PhraseBookInstallerService.update";
  public static final String UPDATE_EXTRA = "percent";

  // идентификатор нотификации
  private static final int NOTIFY_BASE_ID = 1000;
  // построитель нотификаций
  private NotificationCompat.Builder notify = null;
  // id уведомления
  private int notifyId;
  // текст уведомления
  private String currentContentText;
  // нотификатор
  private NotificationManager notificationManager;
  // префс
  private SharedPreferences prefs;

  /**
   * External cache dir plus "/phrasebook/"; zips are downloaded and unpacked here, and in network
   * mode it is emptied after each book.
   */
  private File downloadDirectory;

  /**
   * Files and preference-key Strings created for the current book only; cleared at the start of
   * each book and undone after the loop if a stop was requested.
   */
  private List<Object> installedElements;

  /**
   * Replaced with a fresh flag for every intent; set from the receiver on the main thread and
   * polled by the worker's copy and download loops.
   */
  private AtomicBoolean stopInstalling;

  /**
   * True only for the first download notification of a run, so the ticker text is shown once per
   * run.
   */
  private boolean isTicker;

  /**
   * Numerator for updateProgress: bytes received while downloading, or entries copied in the
   * current folder while copying audio.
   */
  private long currentPercent;

  /**
   * Next percentage threshold at which updateProgress emits; it rises by 10 at each emit, so
   * updates come roughly every tenth.
   */
  private int currentProgress;

  /**
   * Denominator for updateProgress: the book's total zip size while downloading, or the number of
   * entries in the current folder while copying audio.
   */
  private long maxPercent;

  public PhraseBookInstallerService() {
    this("PhraseBookInstallerService");
  }

  public PhraseBookInstallerService(String name) {
    super(name);
  }

  /**
   * Copies recursively. For a folder it creates the target if missing, records it for rollback,
   * then copies each child, counting children against the entry count of that folder; a nested
   * folder resets both counters to its own values. Files are copied in 1 KB chunks, and a stop
   * ends the copy early, leaving a partial file.
   */
  private void copyAudioContent(File source, File dest) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    if (source.isDirectory()) {
      if (!dest.exists()) {
        dest.mkdirs();
        installedElements.add(dest);
      }
      String[] files = source.list();
      maxPercent = files.length;
      currentPercent = 0;
      for (String file : files) {
        copyAudioContent(new File(source, file), new File(dest, file));
        currentPercent++;
        updateProgress();
        if (stopInstalling.get()) {
          break;
        }
      }
      return;
    }

    in = new FileInputStream(source);
    out = new FileOutputStream(dest);
    try {
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
        if (stopInstalling.get()) {
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      // The exception is rethrown, so installPhraseBook returns false; the finally block still
      // closes both streams.
      throw e;
    } finally {
      // Close the streams

      in.close();
      out.flush();
      out.close();
    }
  }

  /**
   * Writes to the path from the overridden getDatabasePath, so the database lands in
   * DataLocationManager's location. The output file is recorded for rollback even when a stop cut
   * the copy short.
   */
  private void copyDataBase(String destinationFileName, String sourceFileName)
      throws IOException {
    InputStream in = null;
    OutputStream out = null;
    in = new FileInputStream(sourceFileName);
    File outFile = getDatabasePath(destinationFileName);
    try {
      // A failure to create the parent folders is ignored here; opening the output stream then
      // fails instead.
      File f = new File(outFile.getParent());
      if (!f.exists()) {
        f.mkdirs();
      }
    } catch (Exception ex) {
    }

    out = new FileOutputStream(outFile);

    byte[] buf = new byte[1024];
    int len;
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
      if (stopInstalling.get()) {
        break;
      }
    }
    installedElements.add(outFile);

    out.flush();
    out.close();
    in.close();
  }

  /**
   * скачать файл
   *
   * @param urlString адрес файла
   * @param file путь для скачанного файла
   * @throws InterruptedException
   */
  private void downloadFile(final String urlString, final File file) throws
      InterruptedException {
    // Retries until the download succeeds or a stop is requested: it waits 5 s after an unknown
    // host and 1 s after other errors. Because tryToDownloadFile asks to resume from the existing
    // file's length, a retry continues the partial file. FileNotFoundException becomes an
    // IllegalStateException, which ends the retries and makes downloadPhraseBook return false.
    while (!stopInstalling.get()) {
      try {
        tryToDownloadFile(urlString, file);
        break;
      } catch (UnknownHostException e) {
        Thread.sleep(5 * 1000);
      } catch (FileNotFoundException e) {
        throw new IllegalStateException(e);
      } catch (Exception e) {
        Thread.sleep(1000);
      }
    }
  }

  /**
   * скачать файлы словаря
   * @param  pbi информация о словаре
   * @return
   */
  private boolean downloadPhraseBook(PhraseBookInfo pbi) {
    // Progress runs over the bytes of all files against pbi.getZipFileSize(). Each file is saved
    // as "<fileName>.zip", and everything is unzipped into the same folder, so installPhraseBook
    // finds the contents at path/fileName. Any exception, or a stop after a file, yields false.
    try {
      updateNotification(ENotifyProgress.Infinite, R.string.pb_downloading,
        pbi.getTitle(getResources()), isTicker, true);
      isTicker = false;
      List<File> zipFiles = new ArrayList<File>();
      currentPercent = 0;
      currentProgress = 0;
      maxPercent = pbi.getZipFileSize();
      // скачиваем все .zip файлы
      for (final PhraseBookInfo.FileInfo fileInfo : pbi.getFiles()) {
        final File dfile = new File(downloadDirectory, fileInfo.getFileName() + ".zip");
        downloadFile(fileInfo.getFileUrl(), dfile);
        zipFiles.add(dfile);
        if (stopInstalling.get()) {
          return false;
        }
      }
      // распаковываем все фалы
      updateNotification(ENotifyProgress.Infinite, R.string.pb_unzipping,
        pbi.getTitle(getResources()), false, true);
      for (final File zipFile : zipFiles) {
        PMTUtils.unZip(zipFile, downloadDirectory.getAbsolutePath());
        if (stopInstalling.get()) {
          return false;
        }
      }
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * удаление всех файлов в папке
   *
   * @param dir папка
   */
  private void emptyDirectory(File dir) {
    // Deletes contents depth-first but keeps dir itself; callers delete the folder separately
    // where needed.
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        emptyDirectory(file);
        file.delete();
      } else {
        file.delete();
      }
    }
  }

  /**
   * распаковать все файлы словарей
   *
   * @param zipFilePath путь к zip
   * @return
   */
  private boolean extractPhraseBook(String zipFilePath) {
    try {
      return extractPhraseBook(new FileInputStream(zipFilePath));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Unzips into the download folder, then fills each queued book from
   * "<dir>/<source>-<target>/config.xml"; for example, source "en" and target "ru" read
   * ".../phrasebook/en-ru/config.xml". Any failure returns false.
   */
  private boolean extractPhraseBook(InputStream in) {
    try {
      PMTUtils.unZip(in, downloadDirectory.getAbsolutePath());
      for (PhraseBookInfo pbi : PhraseBookHelper.getInstallingPhraseBooks()) {
        PhraseBookHelper.parseConfig(String.format("%s/%s-%s/config.xml",
          downloadDirectory.getAbsolutePath(), pbi.getSource(), pbi.getTarget()), pbi);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private boolean extractPhraseBook() {
    try {
      return extractPhraseBook(getAssets().open("phrasebook.zip"));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Overridden so that copyDataBase's output goes through DataLocationManager rather than the
   * default database folder.
   */
  @Override
  public File getDatabasePath(String name) {
    return DataLocationManager.getDatabasePath(PhraseBookInstallerService.this, name);
  }

  private File getDatabaseLocation(String name) {
    return new File(DataLocationManager.getDataLocationPath(this) + name);
  }

  private boolean installPhraseBook(PhraseBookInfo pbi) {
    return installPhraseBook(pbi, downloadDirectory.getAbsolutePath());
  }

  /**
   * path is the folder holding the unpacked files. A "pbtext" entry is copied as the database
   * getTextFileName(), and a "pbaudio" folder is copied into the audio directory as
   * getAudioFileName(). Every entry stores its size under textFileName + type + "size"; for
   * example, "enru" with "pbaudio" gives "enrupbaudiosize". The result is false only on
   * IOException.
   */
  private boolean installPhraseBook(PhraseBookInfo pbi, String path) {
    // The free version gets an indeterminate bar; otherwise a 0..100 bar that updateProgress
    // advances.
    updateNotification(PhraseBookHelper.isFreeVersion() ? ENotifyProgress.Infinite
        : ENotifyProgress.Finite, R.string.pb_installing, pbi.getTitle(getResources()),
            false, true);
    // копирование баз и медиа файлов
    try {
      for (PhraseBookInfo.FileInfo fileInfo : pbi.getFiles()) {
        if (fileInfo.getFileType().equalsIgnoreCase("pbtext")) {
          copyDataBase(pbi.getTextFileName(), path + "/" + fileInfo.getFileName());
        } else if (fileInfo.getFileType().equalsIgnoreCase("pbaudio")) {
          File sourceAudioPath = new File(path + "/" + fileInfo.getFileName());
          File destAudioPath = new File(PhraseBookHelper.getAudioDirectory(this) + "/"
              + pbi.getAudioFileName());
          // Resets the threshold so the audio copy reports its percentages from zero again.
          currentProgress = 0;
          copyAudioContent(sourceAudioPath, destAudioPath);
        }
        final String fileSizeKey = pbi.getTextFileName() + fileInfo.getFileType()
            + "size";
        // commit writes synchronously, so the key is stored before it is recorded for rollback.
        prefs.edit().putFloat(fileSizeKey, fileInfo.getFileSize()).commit();
        installedElements.add(fileSizeKey);

        if (stopInstalling.get()) {
          break;
        }
      }
      final String fileVersion = pbi.getTextFileName() + "ver";
      // The version is written even after a stop broke the loop; the rollback list then removes
      // it.
      prefs.edit().putString(fileVersion, pbi.getVersion()).commit();
      installedElements.add(fileVersion);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Registered here rather than in onHandleIntent, so a stop can arrive while the worker thread
    // is busy.
    registerReceiver(_stopInstallingReceiver, new IntentFilter(ACTION_STOP), RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(_stopInstallingReceiver);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // Per-intent state is rebuilt here, so a stop from an earlier run does not carry over.
      stopInstalling = new AtomicBoolean(false);
      installedElements = new ArrayList<Object>();
      prefs = PhraseBookInstallerService.this.getSharedPreferences(
        "PromtPhraseBookPref", MODE_PRIVATE);
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Включена ли локальная установка. Ставится из ассетов.
      final boolean localInstall = intent.getBooleanExtra(EXTRA_LOCAL_INSTALL, false);
      boolean userInstall = intent.getBooleanExtra(EXTRA_USER_INSTALL, false);
      // папка для скачивания
      downloadDirectory = new File(PMTUtils.getExternalCacheDir(getApplicationContext())
          + "/phrasebook/");
      // A user install leaves the download folder untouched and does not create it.
      if (!userInstall) {
        if (downloadDirectory.exists()) {
          emptyDirectory(downloadDirectory);
        } else {
          downloadDirectory.mkdirs();
        }
      }
      isTicker = true;
      notify = null;
      // Progress uses NOTIFY_BASE_ID + 1; the final result uses NOTIFY_BASE_ID, so it survives
      // cancelling the progress notification.
      notifyId = NOTIFY_BASE_ID + 1;
      // распаковка всех словарей

      if (!userInstall && localInstall) {
        extractPhraseBook();
      }

      // Peeks, and polls only after handling, so the book being installed stays at the head of the
      // queue. The loop ends when the queue is empty; after a stop, each remaining book is marked
      // NotInstalled and removed.
      for (PhraseBookInfo pbi = PhraseBookHelper.getInstallingPhraseBooks().peek(); pbi != null; pbi = PhraseBookHelper
          .getInstallingPhraseBooks().peek()) {
        if (!stopInstalling.get()) {
          boolean installed = true;
          // Clearing here limits the rollback to the book in progress.
          installedElements.clear();
          // если обычная установка( скачивание и установка из сети)
          if (!localInstall) {
            // A failed download skips the install, and the download folder is emptied after each
            // book whether or not it succeeded.
            installed &= downloadPhraseBook(pbi) && installPhraseBook(pbi);
            emptyDirectory(downloadDirectory);
          } else {
            installed &= installPhraseBook(pbi, String.format("%s/%s-%s",
              downloadDirectory.getAbsolutePath(), pbi.getSource(), pbi.getTarget()));
          }
          // A stop during the book marks it NotInstalled even if both steps returned true.
          pbi.setState((installed && !stopInstalling.get()) ? PhraseBookInfo.PhraseBookState.Installed
              : PhraseBookInfo.PhraseBookState.NotInstalled);
        } else {
          pbi.setState(PhraseBookInfo.PhraseBookState.NotInstalled);
        }
        PhraseBookHelper.getInstallingPhraseBooks().poll();
      }
      // очистить потом уже все
      if (localInstall) {
        // In local mode all books share one extraction, so the folder is emptied only after the
        // whole queue.
        emptyDirectory(downloadDirectory);
      }
      downloadDirectory.delete();
      notificationManager.cancel(notifyId);
      notifyId = NOTIFY_BASE_ID;
      notify = null;
      if (!stopInstalling.get()) {
        updateNotification(ENotifyProgress.None, R.string.pb_succes_install, getString(R.string.phrase_book_title), true, false);
      } else {
        // Rollback: folders are emptied and then deleted, files deleted, and preference keys
        // removed.
        for (Object obj : installedElements) {
          if (obj instanceof File) {
            File file = (File) obj;
            if (file.isDirectory()) {
              emptyDirectory(file);
            }
            file.delete();
          } else if (obj instanceof String) {
            prefs.edit().remove((String) obj).commit();
          }
        }
      }
      // The lists refreshed on this broadcast must read the new installed state.
      PhraseBookHelper.updateInstalledPhrasebooks();
      Intent it = new Intent(ACTION_INSTALLED);
      it.putExtra(EXTRA_INSTALLED, !stopInstalling.get());
      sendBroadcast(it);
      PromtPush.registersChannels(
      	      getApplicationContext(),
              PhraseBookHelper.getPbPushChannels(getApplicationContext()));
      stopSelf();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Runs again here so the installed list is refreshed even when an exception skipped the
      // normal path.
      PhraseBookHelper.updateInstalledPhrasebooks();
    }
  }

  /**
   * скачать файл
   *
   * @param urlString адрес файла
   * @param file путь для скачанного файла
   * @throws MalformedURLException
   * @throws IOException
   */
  private void tryToDownloadFile(String urlString, File file) throws IOException {
    // If the file already exists, asks for "bytes=<length>-"; for example, 4096 bytes on disk
    // sends "Range: bytes=4096-". A 200 reply overwrites the file and any other code appends to
    // it. Codes other than 200 and 206 throw IOException, which downloadFile retries. Timeouts are
    // 10 s, and each chunk read is added to currentPercent.
    URL url = new URL(urlString);
    HttpURLConnection conn = null;
    BufferedOutputStream output = null;
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setRequestProperty("Connection", "close");
      if (file.exists()) {
        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
      }
      byte[] bytes = new byte[100000];
      int x = 0;
      InputStream input = new BufferedInputStream(conn.getInputStream());
      int httpCode = conn.getResponseCode();
      output = new BufferedOutputStream(new FileOutputStream(file, httpCode != 200),
          bytes.length);
      if (httpCode != 200 && httpCode != 206) {
        throw new IOException("Invalid HTTP response " +
          httpCode);
      }
      while ((x = input.read(bytes)) != -1) {
        output.write(bytes, 0, x);
        currentPercent += x;
        updateProgress();
        if (stopInstalling.get()) {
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

  /**
   * Does nothing when SEND_PROGRESS is set, and swallows all exceptions. The builder is created
   * once per notification id; onHandleIntent resets it to null before the final message. On
   * creation with foreground set, it starts the service in the foreground. None gives a
   * dismissable result, Infinite an indeterminate bar, and Finite an empty 0..100 bar.
   */
  private void updateNotification(ENotifyProgress eProgressType,
	      int idInstallMessage, String tickerAndTitle, boolean setTicker,
	      boolean foreground) {
    if (SEND_PROGRESS) {
      return;
    }
    try {
      currentContentText = getString(idInstallMessage);
      if (notify == null) {
        Class<?> notifyatedActivity = PhraseBookActivity.class;
        Intent notificationIntent = new Intent(this, notifyatedActivity);
        // Tapping opens PhraseBookActivity with "extraNotify" set.
        notificationIntent.putExtra("extraNotify", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notify = NotificationBuilderFactory
          .createBuilder(this).
            setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.statusbaricon)).
            // указываем PendingIntent для уведомления
            setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
              notificationIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (foreground) {
          Notification n = notify.build();
          startForeground(notifyId, n);
        }
      }
      notify.setContentTitle(tickerAndTitle).
          setContentText(currentContentText).
          setTicker(setTicker ? currentContentText : null);
      if (eProgressType == ENotifyProgress.None) {
        // icon from resources
        notify.setSmallIcon(R.drawable.statusbaricon);
        notify.setOngoing(false);
        notify.setAutoCancel(true);
      } else {
        // icon from resources
        notify.setSmallIcon(android.R.drawable.stat_sys_download);
        notify.setOngoing(true);
        notify.setAutoCancel(false);
        if (eProgressType == ENotifyProgress.Infinite) {
          notify.setProgress(0, 0, true);
        } else if (eProgressType == ENotifyProgress.Finite) {
          notify.setProgress(100, 0, false);
        }
      }
      final Notification n = notify.build();
      notificationManager.notify(notifyId, n);
    } catch (Exception e) {
    }
  }

  /**
   * изменить прогресс и отправить нотификацию
   */
  private void updateProgress() {
    // Integer percentage; for example, 250,000 of 2,000,000 bytes gives 12. With the threshold at
    // 0, this emits 12% and raises the threshold to 10; the next call at 12% or more emits again.
    // Values above 100 are capped before display.
    final int percent = (int) (currentPercent * 100 / maxPercent);
    if (currentProgress <= percent) {
      currentProgress += 10;
      final int trimPercent = percent > 100 ? 100 : percent;
      if (SEND_PROGRESS) {
        sendBroadcast(new Intent(UPDATE_ACTION).putExtra(UPDATE_EXTRA, trimPercent));
      } else {
        if (notify != null) {
          notify.setProgress(100, trimPercent, false);
          notify.setContentText(currentContentText + " " + String.valueOf(trimPercent) + "%");
          notificationManager.notify(notifyId, notify.build());
        }
      }
    }
  }

  /**
   * резиверы событий
   */
  private BroadcastReceiver _stopInstallingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          // Besides raising the stop flag, this clears PhraseBookHelper's corporate-version flag.
          PhraseBookInstallerService.this.stopInstalling.set(true);
          PhraseBookHelper.setIsCorporateVersion(false);
          if (!SEND_PROGRESS) {
            Toast.makeText(context, R.string.alert_stop_install_pb, Toast.LENGTH_SHORT).show();
          }
        }
      };

  /**
   * Selects the notification style: final result, indeterminate bar, or determinate percentage
   * bar.
   */
  enum ENotifyProgress {
    None, Infinite, Finite
  }
}
