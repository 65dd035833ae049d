/*
 * Runs background jobs on a five-thread pool and keeps each job as a row in an SQLite table with
 * its class name, name, running or stopped state and a Bundle saved by the job. createJob inserts
 * a stopped row and builds the Job subclass by reflection. getJob returns a weakly cached instance
 * or rebuilds one from its row and restores the saved Bundle. start must be called before any job
 * is started or resumed, since it creates the executor; it also resumes jobs left marked running.
 * Jobs call back into the manager to record state and checkpoints, and stop signals running jobs,
 * then waits up to sixty seconds.
 */
package com.talsafen.promtservicelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Parcel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JobManager {
  /**
   * Schema version 2 with an empty onUpgrade: a fresh install gets the JOB table from onCreate,
   * and an existing database keeps its table unchanged.
   */
  class DBHelper extends SQLiteOpenHelper {
    public DBHelper(final Context context) {
      super(context, "JobManagerDB", null, 2);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      final String createTables
          = "CREATE TABLE JOB (_id INTEGER PRIMARY KEY AUTOINCREMENT, class TEXT, name TEXT, state INTEGER, blob BLOB );";
      db.execSQL(createTables);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
  }

  /**
   * In-memory copy of one JOB row; blob is null when the column is NULL.
   */
  class JobRecord {
    public Bundle    blob;
    public String    className;
    public int       id;

    public String    jobName;

    public int       state;
  }

  /**
   * Subclasses override doJob, save and restore, and they need a constructor taking (int,
   * JobManager), which makeJob looks up by reflection.
   */
  public static class Job implements Runnable {
    public enum Reason {
      EVENT, TIMEOUT
    }

    /**
     * Guards stopFlag and both conditions, so stop, sleep, run and waitForDone agree on the order
     * of signals.
     */
    protected final Lock     lock          = new ReentrantLock();

    private int              id;

    private JobManager       manager;

    protected boolean        stopFlag;

    protected Condition      stopCondition;

    private Condition        stateStopedCondition;

    public Job(final int id, final JobManager manager) {
      this.id = id;
      this.manager = manager;
      stopFlag = false;
      stopCondition = lock.newCondition();
      stateStopedCondition = lock.newCondition();
    }

    /**
     * Stores the current save() Bundle in the job's row without changing its state, so a restart
     * restores this progress.
     */
    protected void checkPoint() {
      manager.updateJob(this);
    }

    protected void doJob() {
    }

    public boolean getStopFlag() {
      return stopFlag;
    }

    public boolean isRunning() {
      return manager.getJobState(id) == STATE_RUNNING;
    }

    public void resume() {
      manager.resumeJob(this);
    }

    /**
     * The job is marked stopped and its Bundle saved under the lock before waiters are woken.
     * waitForDone checks the state under the same lock, so a waiter either sees STATE_STOPPED or
     * is already waiting when the signal arrives.
     */
    public void run() {
      doJob();
      lock.lock();
      manager.stopJob(this);
      stateStopedCondition.signalAll();
      lock.unlock();
    }

    protected void restore(final Bundle blob) {
    }

    protected Bundle save() {
      return null;
    }

    /**
     * Returns EVENT at once if a stop was already requested, EVENT when stop() signals during the
     * wait, and TIMEOUT when sec seconds pass.
     */
    public Reason sleep(final int sec) throws InterruptedException {
      Reason reason;
      lock.lock();
      try {
        if (stopFlag) {
          reason = Reason.EVENT;
        } else {
          if (stopCondition.await(sec, TimeUnit.SECONDS)) {
            reason = Reason.EVENT;
          } else {
            reason = Reason.TIMEOUT;
          }
        }
      } finally {
        lock.unlock();
      }
      return reason;
    }

    /**
     * Clearing stopFlag first lets a job that was stopped earlier run again; the manager then
     * saves its Bundle, marks it RUNNING and submits it.
     */
    public void start() {
      stopFlag = false;
      manager.startJob(this);
    }

    /**
     * Only requests a stop: it wakes a job blocked in sleep and sets the flag, and doJob has to
     * check getStopFlag or sleep's result to actually end.
     */
    public void stop() {
      lock.lock();
      stopCondition.signalAll();
      stopFlag = true;
      lock.unlock();
    }

    /**
     * Returns at once unless the stored state is RUNNING; otherwise blocks until run signals that
     * it has finished.
     */
    public void waitForDone() throws InterruptedException {
      lock.lock();
      try {
        if (manager.getJobState(id) == STATE_RUNNING) {
          stateStopedCondition.await();
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Values stored in the state column.
   */
  public final static int         STATE_RUNNING = 1;

  public final static int         STATE_STOPPED = 2;

  private ExecutorService         executor;

  private Context                 context;

  private SQLiteDatabase          database;

  /**
   * Weak references let unused Job objects be collected, after which getJob rebuilds them from the
   * database; cleared references stay in the list.
   */
  private ArrayList <WeakReference <Job>> jobCache;

  /**
   * If the writable database can't be opened, a readable one is tried; if both fail, database
   * stays null.
   */
  public JobManager(final Context context) {
    this.context = context;
    SQLiteOpenHelper dbHelper = new DBHelper(this.context);
    try {
      database = dbHelper.getWritableDatabase();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        database = dbHelper.getReadableDatabase();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    jobCache = new ArrayList <WeakReference <Job>>();
  }

  public Job createJob(final String className) {
    return createJob(className, "");
  }

  /**
   * The row is inserted first so its new id can be passed to the job's constructor. On any failure
   * the method returns null, and the inserted row stays in the table.
   */
  public Job createJob(final String className, final String jobName) {
    Job job = null;
    try {
      JobRecord jobRecord = new JobRecord();
      jobRecord.className = className;
      jobRecord.jobName = jobName;
      jobRecord.state = STATE_STOPPED;
      jobRecord.id = dbInsert(jobRecord);
      job = makeJob(jobRecord);
      jobCache.add(new WeakReference <Job>(job));
    } catch (Exception e) {
    }
    return job;
  }

  /**
   * The new rowid becomes the job id, and blob starts as NULL.
   */
  int dbInsert(final JobRecord jobRecord) {
    synchronized (database) {
      ContentValues values = new ContentValues();
      values.put("class", jobRecord.className);
      values.put("name", jobRecord.jobName);
      values.put("state", jobRecord.state);
      values.putNull("blob");
      return (int) database.insert("JOB", null, values);
    }
  }

  /**
   * The Bundle is flattened through a Parcel into bytes; readJobRecord reverses this.
   */
  void dbUpdate(final JobRecord jobRecord) {
    synchronized (database) {
      ContentValues values = new ContentValues();
      values.put("class", jobRecord.className);
      values.put("name", jobRecord.jobName);
      values.put("state", jobRecord.state);
      if (jobRecord.blob == null) {
        values.putNull("blob");
      } else {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(jobRecord.blob);
        parcel.setDataPosition(0);
        values.put("blob", parcel.marshall());
        parcel.recycle();
      }
      database.update("JOB", values, "_id = ?", new String[] {
        String.valueOf(jobRecord.id)
      });
    }
  }

  /**
   * The cache is searched first so that one id maps to one live Job; otherwise the row is read,
   * and the job is rebuilt and cached. Returns null if the row is missing or construction fails.
   */
  public Job getJob(final int id) {
    Job job = null;
    try {
      for (WeakReference<Job> j : jobCache) {
        if (j.get() != null) {
          if (j.get().id == id) {
            return j.get();
          }
        }
      }

      JobRecord jobRecord = queryJob(id);
      if (jobRecord != null) {
        job = makeJob(jobRecord);
        if (job != null) {
          jobCache.add(new WeakReference<JobManager.Job>(job));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return job;
  }

  /**
   * The first row matching both class and name wins. An id of 0 means no match, since
   * AUTOINCREMENT ids start at 1, so a new job is created.
   */
  public Job getJob(final String className, final String jobName) {
    int id = 0;
    for (JobRecord jobRecord: queryJobs()) {
      if (jobRecord.className.equals(className) && jobRecord.jobName.equals(jobName)) {
        id = jobRecord.id;
        break;
      }
    }
    if (id != 0) {
      return getJob(id);
    } else {
      return createJob(className, jobName);
    }
  }

  /**
   * Reads the state from the database rather than from a field, so it reflects updates made on any
   * thread.
   */
  protected int getJobState(final int id) {
    return queryJob(id).state;
  }

  /**
   * Any reflection or restore error is printed and gives null.
   */
  Job makeJob(final JobRecord jobRecord) {
    Job job = null;
    try {
      Class jobClass = Class.forName(jobRecord.className);
      Constructor constructor =
          jobClass.getDeclaredConstructor(int.class, JobManager.class);
      job = (Job) constructor.newInstance(jobRecord.id, this);
      Bundle blob = jobRecord.blob;
      if (blob != null) {
        job.restore(blob);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return job;
  }

  /**
   * Returns null when no row has this id.
   */
  JobRecord queryJob(final int id) {
    JobRecord jobRecord;
    synchronized (database) {
      Cursor cursor =
          database.rawQuery("SELECT _id, class, name, state, blob from JOB where _id=?;", new String[] {
            String.valueOf(id)
          });
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        jobRecord = readJobRecord(cursor);
      } else {
        jobRecord = null;
      }
      cursor.close();
    }
    return jobRecord;
  }

  ArrayList <JobRecord> queryJobs() {
    synchronized (database) {
      ArrayList <JobRecord> list = new ArrayList <JobRecord>();
      Cursor cursor =
          database.rawQuery("SELECT _id, class, name, state, blob from JOB;", new String[] {
        });
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        list.add(readJobRecord(cursor));
        cursor.moveToNext();
      }
      cursor.close();
      return list;
    }
  }

  /**
   * Column indexes follow the SELECT order: _id, class, name, state, blob.
   */
  JobRecord readJobRecord(final Cursor cursor) {
    JobRecord jobRecord = new JobRecord();
    jobRecord.id = cursor.getInt(0);
    jobRecord.className = cursor.getString(1);
    jobRecord.jobName = cursor.getString(2);
    jobRecord.state = cursor.getInt(3);
    if (!cursor.isNull(4)) {
      byte[] byteArray = cursor.getBlob(4);
      Parcel parcel = Parcel.obtain();
      parcel.unmarshall(byteArray, 0, byteArray.length);
      parcel.setDataPosition(0);
      jobRecord.blob = parcel.readBundle();
      parcel.recycle();
    }
    return jobRecord;
  }

  /**
   * Unlike startJob, this keeps the stored Bundle instead of calling save(), because the job was
   * just restored from it.
   */
  protected void resumeJob(final Job job) {
    JobRecord jobRecord = queryJob(job.id);
    jobRecord.state = STATE_RUNNING;
    dbUpdate(jobRecord);
    executor.execute(job);
  }

  /**
   * Jobs whose rows are still RUNNING, for example when the process ended while they ran, are
   * rebuilt and submitted again.
   */
  public void start() {
    executor = Executors.newFixedThreadPool(5);
    
    ArrayList <JobRecord> jobRecords = queryJobs();
    for (JobRecord jobRecord : jobRecords) {
      if (jobRecord.state == STATE_RUNNING) {
        Job job = getJob(jobRecord.id);
        if (job != null) {
          job.resume();
        }
      }
    }
  }

  protected void startJob(final Job job) {
    JobRecord jobRecord = queryJob(job.id);
    jobRecord.blob = job.save();
    jobRecord.state = STATE_RUNNING;
    dbUpdate(jobRecord);
    executor.execute(job);
  }

  /**
   * Holds the database lock while collecting and signalling running jobs; the nested getJob and
   * queryJobs calls lock it again, which works because Java monitors are reentrant. It then waits
   * up to 60 seconds for the pool and ignores all exceptions.
   */
  public void stop() {
    try {
      synchronized (database) {
        ArrayList <Job> list = new ArrayList <JobManager.Job>();
        ArrayList <JobRecord> jobRecords = queryJobs();
        for (JobRecord jobRecord : jobRecords) {
          if (jobRecord.state == STATE_RUNNING) {
            list.add(getJob(jobRecord.id));
          }
        }
        for (Job job : list) {
          job.stop();
        }
      }
      executor.shutdown();
      executor.awaitTermination(60, TimeUnit.SECONDS);
    } catch (Exception e) {
    }
  }

  /**
   * Called from run after doJob returns; it saves the final Bundle and marks the row stopped.
   */
  protected void stopJob(final Job job) {
    JobRecord jobRecord = queryJob(job.id);
    jobRecord.blob = job.save();
    jobRecord.state = STATE_STOPPED;
    dbUpdate(jobRecord);
  }

  protected void updateJob(final Job job) {
    JobRecord jobRecord = queryJob(job.id);
    jobRecord.blob = job.save();
    dbUpdate(jobRecord);
  }
}
