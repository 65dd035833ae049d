/*
 * Runs continuous speech recognition as a bound Android service. A client binds, sets a
 * RecognitionListener and calls startRecognize with a language. Requests become Messenger messages
 * handled in order by IncomingHandler, which drives the platform SpeechRecognizer and solos the
 * voice-call stream. An inner listener forwards callbacks to the client and, after results or
 * recoverable errors, posts another start message, so listening loops until stopRecognize sets
 * mStopped. A five-second countdown, started when the recognizer is ready, rebuilds the recognizer
 * if speech does not begin.
 */
package com.talsafen.offlinelib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.talsafen.promtservicelib.PMTNetUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class SpeechRecognizerService extends Service {

    protected static final String TAG = "SpeechDialog";

    /**
     * Message codes understood by IncomingHandler; they only need to be distinct from each other.
     */
    static final int MSG_RECOGNIZER_START_LISTENING = 1;
    static final int MSG_RECOGNIZER_CANCEL = 2;
    static final int MSG_RECOGNIZER_STOP = 3;
    static final int MSG_RECOGNIZER_ERROR = 4;

    protected AudioManager mAudioManager;
    protected SpeechRecognizer mSpeechRecognizer;
    protected Intent mSpeechRecognizerIntent;
    /**
     * The Handler takes the looper of the thread that constructs the service, so every recognizer
     * command queued through this Messenger runs there, one at a time, in the order sent.
     */
    protected final Messenger mServerMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Guards against calling startListening twice; cleared by cancel, stop, error, a recognizer
     * error callback and the countdown restart.
     */
    protected boolean mIsListening;
    /**
     * Volatile because recognizer callbacks, the timer and the public methods all read and write
     * it.
     */
    protected volatile boolean mIsCountDownOn;

    /**
     * Records that setStreamSolo(true) is in effect so it is undone once, by cancel, stop or
     * onDestroy.
     */
    private boolean mIsStreamSolo;

    private IBinder myBinder = new SRBinder();

    /**
     * Client listener that callbacks are forwarded to; replaced by setListener and by every
     * startRecognize call.
     */
    RecognitionListener _listener;

    /**
     * The first start message leaves audio alone; every later start (the automatic restarts) solos
     * the voice-call stream first.
     */
    boolean _firstStart = true;

    /**
     * Nothing resets this, so after stopRecognize this service instance ignores startRecognize and
     * all automatic restarts.
     */
    boolean mStopped = false;

    /**
     * Handed out by onBind so clients in the same process can reach the service object through
     * getService.
     */
    public class SRBinder extends Binder {
        SpeechRecognizerService getService() {
            return SpeechRecognizerService.this;
        }
    }

    protected final class IncomingHandler extends Handler {
        private WeakReference<SpeechRecognizerService> mtarget;

        IncomingHandler(SpeechRecognizerService target) {
            mtarget = new WeakReference<SpeechRecognizerService>(target);
        }


        @Override
        public void handleMessage(Message msg) {
            final SpeechRecognizerService target = mtarget.get();

            switch (msg.what) {
                case MSG_RECOGNIZER_START_LISTENING:

                    // Restarts after the first one mute other voice-call audio while listening
                    if (!_firstStart) {
                        if (!mIsStreamSolo) {
                            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                            mIsStreamSolo = true;
                        }
                    }

                    // A repeated start while already listening is ignored rather than restarting
                    // the recognizer.
                    if (!target.mIsListening) {
                        target.mSpeechRecognizer.startListening(target.mSpeechRecognizerIntent);
                        target.mIsListening = true;
                        Log.d(TAG, "message start listening"); //$NON-NLS-1$
                    }

                    _firstStart = false;

                    break;

                case MSG_RECOGNIZER_CANCEL:

                    // Cancel discards the current session: it unsolos the stream, tolerates a
                    // recognizer already destroyed, and clears the listening flag so the next
                    // start goes through.
                    if (mIsStreamSolo) {
                        mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                        mIsStreamSolo = false;
                    }

                    if (target.mSpeechRecognizer != null) {
                        target.mSpeechRecognizer.cancel();
                    }

                    target.mIsListening = false;
                    Log.d(TAG, "message canceled recognizer"); //$NON-NLS-1$
                    break;

                case MSG_RECOGNIZER_STOP:

                    // Stop asks the recognizer to finish with the audio captured so far, unlike
                    // cancel, which discards it.
                    target.mSpeechRecognizer.stopListening();

                    if (mIsStreamSolo) {
                        mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                        mIsStreamSolo = false;
                    }

                    target.mIsListening = false;
                    Log.d(TAG, "message stopped recognizer"); //$NON-NLS-1$
                    break;

                case MSG_RECOGNIZER_ERROR:
                    // The error path leaves the stream-solo state unchanged.
                    if (target.mSpeechRecognizer != null) {
                        target.mSpeechRecognizer.stopListening();
                        target.mIsListening = false;
                    }
                    Log.d(TAG, "message error recognizer");

                    break;
            }
        }
    }


    protected class SpeechRecognitionListener implements RecognitionListener {

        private String _id = "";
        private boolean _isOffline;
        /**
         * Set once results reach the client and cleared at the next beginning of speech, so one
         * utterance is delivered at most once.
         */
        private boolean _isResultSended = false;

        public SpeechRecognitionListener(boolean isOffline) {
            _isOffline = isOffline;
            _id = UUID.randomUUID().toString();
        }

        @Override
        public void onBeginningOfSpeech() {
            // Speech has begun, so the no-speech countdown must not rebuild the recognizer.
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }

            _isResultSended = false;

            if (_listener != null) {
                _listener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndOfSpeech");


            if (_listener != null) {
                _listener.onEndOfSpeech();
            }
        }

        @Override
        public void onError(int error) {
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }

            mIsListening = false;

            // These branches end the loop. Offline, only server and client errors do so; online,
            // any error while the network is down does. For example, online with a connection, a
            // no-match error falls through and restarts listening.
            if (_isOffline) {
                if (error == SpeechRecognizer.ERROR_SERVER || error == SpeechRecognizer.ERROR_CLIENT) {
                    Message msg = Message.obtain(null, MSG_RECOGNIZER_ERROR);
                    Bundle bundle = new Bundle();
                    bundle.putInt("CODE", error);
                    msg.setData(bundle);
                    try {
                        mServerMessenger.send(msg);
                    } catch (RemoteException e) {
                    }

                    _listener.onError(error);
                    return;

                }
            } else {
                if (!PMTNetUtils.isNetworkConnected(SpeechRecognizerService.this)) {
                    Message msg = Message.obtain(null, MSG_RECOGNIZER_ERROR);
                    Bundle bundle = new Bundle();
                    bundle.putInt("CODE", error);
                    msg.setData(bundle);
                    try {
                        mServerMessenger.send(msg);
                    } catch (RemoteException e) {
                    }

                    _listener.onError(error);
                    return;
                }
            }

            // Other errors: restart listening unless stopped
            Message msg = Message.obtain(null, MSG_RECOGNIZER_START_LISTENING);
            try {
                // Checked here so an error arriving after stopRecognize does not start listening
                // again.
                if (!mStopped)
                    mServerMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {


        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (_listener != null)
                _listener.onPartialResults(partialResults);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Each ready signal restarts the five-second window in which speech must begin.
            startCountDownTimer();
            Log.d(TAG, "onReadyForSpeech"); //$NON-NLS-1$

            if (_listener != null) {
                _listener.onReadyForSpeech(params);
            }
        }

        @Override
        public void onResults(Bundle results) {
            // A second results callback for the same utterance is dropped.
            if (_isResultSended) {
                return;
            }

            if (_listener != null)
            {
                _listener.onResults(results);
                _isResultSended = true;
            }

            try {
                // Cancel is queued before start, so the handler first clears mIsListening and the
                // solo state, and the start then calls startListening afresh.
                mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_CANCEL));
            } catch (RemoteException e) {
            }

            try {
                if (!mStopped)
                    mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_START_LISTENING));
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        ;

    }

    @Override
    public IBinder onBind(Intent intent) {

        return myBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Built here so a recognizer and intent exist before any start message is handled.
        createSpeechRecognizer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled so onFinish cannot rebuild a recognizer after the service is torn down.
        if (mIsCountDownOn) {
            mNoSpeechCountDown.cancel();
        }
        destroySpeechRecognizer();

        if (mIsStreamSolo) {
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
            mIsStreamSolo = false;
        }

    }


    // Recreates the recognizer and restarts listening when no speech begins in time
    protected CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "mNoSpeechCountDown - onFinish"); //$NON-NLS-1$
            // Flags are cleared and a fresh recognizer is built; startRecognize then reapplies the
            // stored langId to the new intent and listener, and does nothing if stopped.
            mIsCountDownOn = false;
            createSpeechRecognizer();
            mIsListening = false;
            startRecognize(langId, _listener);

        }
    };

    /**
     * Reads a boolean from the application's manifest meta-data; a failed lookup or an absent
     * meta-data bundle throws and is turned into false.
     */
    public static boolean isOfflineSpeechRecognizer(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
            return metaData.getBoolean(
                    "com_talsafen_offline_offline_speech_recognizer", false);
        } catch (Exception ex) {
            return false;
        }
    }


    public void setListener(RecognitionListener listener) {
        _listener = listener;

    }

    protected void startCountDownTimer() {
        Log.d(TAG, "startCountDownTimer"); //$NON-NLS-1$
        // Cancelling first keeps a single countdown running when ready callbacks repeat.
        if (mIsCountDownOn) {
            mNoSpeechCountDown.cancel();
        }
        mIsCountDownOn = true;
        mNoSpeechCountDown.start();
    }

    /**
     * Kept so the countdown restart can reuse the last requested language.
     */
    String langId;

    public void startRecognize(String langId, RecognitionListener listener) {
        if (mStopped)
            return;
        this.langId = langId;
        // The language is stored on the current intent only; createSpeechRecognizer replaces that
        // intent, which is why onFinish goes back through startRecognize.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langId);
        _listener = listener;


        try {
            // Only queues the request; the recognizer starts when the handler processes it.
            mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_START_LISTENING));
        } catch (Exception ex) {
        }

    }

    public void stopRecognize() {
        // The countdown is cancelled and mStopped is set before the stop message, so neither the
        // timer nor a late callback can queue another start.
        if (mIsCountDownOn) {
            mIsCountDownOn = false;
            mNoSpeechCountDown.cancel();
        }
        mStopped = true;
        try {
            mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_STOP));
        } catch (Exception ex) {
        }


    }

    public void cancelRecognize() {
        // Unlike stopRecognize, this leaves mStopped false, so startRecognize still works
        // afterwards.
        try {
            mServerMessenger.send(Message.obtain(null, MSG_RECOGNIZER_CANCEL));
        } catch (Exception ex) {
        }

    }

    protected void createSpeechRecognizer() {
        // The old recognizer is destroyed first so only one exists; each new recognizer gets its
        // own listener with the offline setting reread.
        destroySpeechRecognizer();

        Log.d(TAG, "createSpeechRecognizer"); //$NON-NLS-1$
        this.mSpeechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
        SpeechRecognitionListener listener = new SpeechRecognitionListener(isOfflineSpeechRecognizer(this));
        mSpeechRecognizer.setRecognitionListener(listener);

        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        if (isOfflineSpeechRecognizer(this)) {
            // Offline mode asks the recognizer to prefer on-device recognition.
            mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }

        // One result per utterance, partial results streamed to the client, and 15000 ms of
        // silence before input counts as possibly complete.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 15000);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
    }


    protected void destroySpeechRecognizer() {

        // Does nothing when no recognizer exists, so onDestroy and createSpeechRecognizer can both
        // call it unconditionally.
        if (mSpeechRecognizer != null) {
            Log.d(TAG, "destroySpeechRecognizer"); //$NON-NLS-1$
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

}
