/*
 * Runs a speech-recognition dialog for one language and hands the recognized text to a target
 * fragment. When the dialog shows, SpeechRecognizerService is bound and, once connected,
 * recognizes speech into the shared _recListener. Tapping the mic or the not-found text instead
 * restarts with a local SpeechRecognizer that uses the same listener. The listener appends final
 * hypotheses to sbRecText and keeps the latest partial one in sbRecText_Partial. The OK button
 * stops recognition, and getSpeechResults then tears everything down and packs the text and
 * language id into an Intent for the target fragment's onActivityResult.
 */
package com.talsafen.offlinelib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.talsafen.promtservicelib.PMTNetUtils;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpeechDialog extends DialogFragment {
    private SpeechRecognizer _speechRecognizer;
    /**
     * Extra keys of the result Intent: RESULT_TEXT holds the recognized text and RESULT_LANG the
     * int langId. The class-name prefix keeps them apart from other extras.
     */
    public static final String RESULT_TEXT = SpeechDialog.class.getName() + ".RESULT_TEXT";
    public static final String RESULT_LANG = SpeechDialog.class.getName() + ".RESULT_LANG";

    /**
     * Callback passed to getSpeechResults, which stores the result Intent with setResult before
     * calling run, so run can read it through getResult. It is an inner class, so each instance
     * belongs to a dialog instance.
     */
    public abstract class SpeechResultRunable implements Runnable {
        Intent _result;

        public Intent getResult() {
            return _result;
        }

        public void setResult(Intent result) {
            _result = result;
        }
    }

    private static final String TAG = SpeechDialog.class.getCanonicalName();

    SpeechRecognizerService _svc;

    String langName = "";
    protected int langId = 0;
    /**
     * A color resource id, not a color value. It is resolved with getColor when the dialog is
     * built and whenever the mic is tinted, so setPrimaryColor must be called before the dialog is
     * created.
     */
    int iPrimaryColor = R.color.speech_primary;

    boolean needLocalize = false;

    /**
     * Must be called before the dialog is created. langName must be non-empty because
     * onCreateDialog capitalizes its first character, and langId picks the locale used for
     * recognition and for localized labels. needLocalize turns on the lookup of language-suffixed
     * strings.
     */
    public void Initialize(int langId, String langName, boolean needLocalize) {
        this.langId = langId;
        this.langName = langName;
        this.needLocalize = needLocalize;
    }

    public void Initialize(int langId, String langName) {
        Initialize(langId, langName, true);
    }

    /**
     * Builds the request for the local recognizer started by restartRecognizer: one hypothesis,
     * partial results on, and 5000 ms of complete silence counted as possibly complete input. The
     * minimum input length is 1000*60*10 = 600000 ms, which is ten minutes. The language extra is
     * set only when Slid maps langId to a locale.
     */
    private Intent getRecIntent() {
        Locale loc = Slid.FromId(this.langId).Locale();
        Intent li = new Intent();
        li.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000 * 60 * 10)
        ;
        li.putExtra(RecognizerIntent.EXTRA_PROMPT, langName);

        if (loc != null) {
            li.putExtra(RecognizerIntent.EXTRA_LANGUAGE, loc.toString());
        }
        return li;
    }

    /**
     * Looks up a string resource named via plus an underscore plus the locale's language code,
     * e.g. speech_ok_de for a German locale, and falls back to the plain via name. getIdentifier
     * returns 0 for a missing name, so getString throws and the exception is swallowed. When
     * neither name exists the result is an empty string.
     */
    private String loadStringForLocale(Locale locale, String via) {
        String packageName = getActivity().getPackageName();
        String result = "";
        if (needLocalize) {
            try {
                int resId = getResources().getIdentifier(String.format("%s_%s", via, locale.getLanguage().toString()), "string", packageName);
                result = getResources().getString(resId);
            } catch (Exception ignore) {
            }
        }
        if (result.isEmpty()) {
            try {
                int resId = getResources().getIdentifier(via, "string", packageName);
                result = getResources().getString(resId);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    View root;

    /**
     * Latest partial hypothesis not yet confirmed by onResults. It is null after onResults, so
     * getSpeechResults appends it only when final text never arrived for it.
     */
    StringBuilder sbRecText_Partial;

    /**
     * Confirmed text gathered across final results, with the pieces joined by single spaces.
     */
    protected StringBuilder sbRecText;

    /**
     * Destroys the local recognizer if one exists, and unbinds only when a binding was requested.
     * Clearing _svc and bindRequested makes a second call a no-op, so unbindService is not repeated.
     */
    protected void cancelRecognizer() {
        if (_speechRecognizer != null) {
            _speechRecognizer.destroy();
            _speechRecognizer = null;
        }
        if (bindRequested) {
            if (_svc != null) {
                _svc.cancelRecognize();
            }

            getActivity().unbindService(_connection);
            getActivity().stopService(new Intent(getActivity(), SpeechRecognizerService.class));

            _svc = null;
            bindRequested = false;
        }
    }
    /**
     * Asks only the bound service to stop listening; it does nothing before onServiceConnected or
     * after the binding has been released.
     */
    protected void stopRecognizer() {
        Log.d(TAG,"stopRecognizer");
        if (_svc != null) {
            _svc.stopRecognize();
        }
    }

    /**
     * Binding is asynchronous, so recognition starts later in onServiceConnected. BIND_AUTO_CREATE
     * creates the service if needed, and bindRequested tells cancelRecognizer that an unbind is
     * owed.
     */
    protected void startRecognizerSvc()
    {
        Intent intent = new Intent(getContext(), SpeechRecognizerService.class);
        getActivity().bindService(intent, _connection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }
    /**
     * Switches from the service to a local recognizer: the binding is released, a fresh recognizer
     * is created, and listening starts with getRecIntent before the buffer and shown text are
     * cleared. createRecognizer must run first because it assigns _speechRecognizer.
     */
    protected void restartRecognizer() {
        cancelRecognizer();
        createRecognizer();
        _speechRecognizer.startListening(getRecIntent());
        sbRecText = new StringBuilder();
        setText("");
    }

    /**
     * Calling cancelRecognizer releases any earlier recognizer or binding, so only one source
     * feeds _recListener at a time.
     */
    protected void createRecognizer() {
        sbRecText = new StringBuilder();
        cancelRecognizer();
        _speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        _speechRecognizer.setRecognitionListener(_recListener);
        setNotFoundMsg(false);
    }

    /**
     * Returns early once the fragment is detached or has no context, because recognition callbacks
     * can arrive after the dialog is gone. The mic background is tinted with a MULTIPLY filter:
     * the primary color while listening, speech_disabled otherwise.
     */
    protected void enableMic(boolean enable) {
        if (isDetached())
            return;
        if (getContext() == null)
            return;
        ImageView iv = root.findViewById(R.id.mic);
        int color = enable ? iPrimaryColor : R.color.speech_disabled;
        PorterDuffColorFilter cf = new PorterDuffColorFilter(getContext().getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        iv.getBackground().setColorFilter(cf);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void setText(String s) {
        TextView tv = root.findViewById(R.id.text);

        tv.setText(s);
    }

    /**
     * Swaps the content for the no-connection layout, or back again, and cancels recognition
     * either way. The repeat button rebinds the service only when PMTNetUtils reports a
     * connection; otherwise the tap is ignored.
     */
    private void setNoConnection(boolean noConnection) {
        cancelRecognizer();
        root.findViewById(R.id.layoutNoConnection).setVisibility(noConnection ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.content).setVisibility(noConnection ? View.INVISIBLE : View.VISIBLE);
        TextView tvNotFound = root.findViewById(R.id.not_found);
        tvNotFound.setText(R.string.no_internet_msg);
        tvNotFound.setVisibility(noConnection ? View.VISIBLE : View.GONE);

        Button repeat = root.findViewById(R.id.btn_repeat);
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PMTNetUtils.isNetworkConnected(getContext()))
                    return;
                setNoConnection(false);
                cancelRecognizer();
                startRecognizerSvc();
            }
        });

        repeat.setVisibility(noConnection ? View.VISIBLE : View.GONE);
    }

    private void setNotFoundMsg(boolean notFound) {
    }

    private void onSpeechResults() {
        if (mSpeechResultsWaiter != null) {
            mSpeechResultsWaiter.run();
        }
    }

    Runnable mSpeechResultsWaiter = null;

    private RecognitionListener _recListener = new RecognitionListener() {

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        // Set in onReadyForSpeech and cleared in onEndOfSpeech, so onError can tell a no-match
        // after speech ended from one that comes while listening.
        public boolean inSpeech = false;

        @Override
        public void onEndOfSpeech() {
            enableMic(false);
            inSpeech = false;

        }

        // ERROR_NO_MATCH leaves the mic tint alone, and every other error greys it. A no-match
        // while not in speech goes to setNotFoundMsg, and a network error switches to the
        // no-connection layout.
        @Override
        public void onError(int error) {
            if (error != SpeechRecognizer.ERROR_NO_MATCH) {
                enableMic(false);
            }
            if (!inSpeech && error == SpeechRecognizer.ERROR_NO_MATCH) {
                setNotFoundMsg(true);
            } else if (error == SpeechRecognizer.ERROR_NETWORK) {
                setNoConnection(true);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        // Shows the committed text plus the newest partial hypothesis without committing it:
        // sbRecText "hello" and partial "wor" display as "hello wor". The partial is kept so
        // getSpeechResults can still send it. sbRecText is set up by createRecognizer or
        // onServiceConnected before any callback arrives.
        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> lstResults = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (lstResults != null && lstResults.size() > 0) {
                String partialRecText = lstResults.get(0);
                Log.d(TAG, "RecognitionListener - onPartialResults: " + partialRecText);
                if (!partialRecText.isEmpty())
                    root.findViewById(R.id.speak).setVisibility(View.GONE);
                setText(sbRecText.toString() + " " + partialRecText);
                sbRecText_Partial = new StringBuilder(partialRecText);
            } else {
                Log.d(TAG, "RecognitionListener - onPartialResults");
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            inSpeech = true;
            enableMic(true);
        }

        // Appends the first hypothesis, adding a space only when text already exists, so "hello"
        // then "world" gives "hello world". It then runs the OK waiter, if one is set, so a
        // pressed OK completes as soon as final results arrive.
        @Override
        public void onResults(Bundle results) {
            sbRecText_Partial = null;
            ArrayList<String> lstResults = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (lstResults != null && lstResults.size() > 0) {
                Log.d(TAG, "RecognitionListener - onResults: " + lstResults.get(0));

                if (!lstResults.get(0).isEmpty()) {
                    if (sbRecText.length() > 0) {
                        sbRecText.append(" ");
                    }
                    sbRecText.append(lstResults.get(0));

                    root.findViewById(R.id.speak).setVisibility(View.GONE);

                    setText(sbRecText.toString());
                }

            } else {
                Log.d(TAG, "RecognitionListener - onResults");
            }
            if (sbRecText.length() == 0) {
                setNotFoundMsg(true);
            }
            onSpeechResults();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    };

    boolean isBound = false;

    boolean bindRequested = false;

    /**
     * Once bound, the binder is cast to SpeechRecognizerService.SRBinder, which holds for a
     * service in this process. Recognition then starts in the langId locale and delivers to
     * _recListener. An existing buffer is kept, so text from before a reconnect stays in front of
     * new results.
     */
    ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SpeechRecognizerService.SRBinder binder = (SpeechRecognizerService.SRBinder) service;
            _svc = binder.getService();
            isBound = true;
            if (sbRecText == null) {
                sbRecText = new StringBuilder("");
            }
            Locale loc = Slid.FromId(langId).Locale();
            _svc.startRecognize(loc.toString(), _recListener);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _svc = null;
            isBound = false;
        }
    };

    /**
     * Called from the dialog's OnShowListener, so binding starts only once the dialog is on
     * screen.
     */
    protected void onShow(final View v) {
        startRecognizerSvc();
    }

    /**
     * Returns true when recording is already allowed, and on API levels below 23 because runtime
     * permissions start there. Otherwise it asks for RECORD_AUDIO through parent, whose
     * onRequestPermissionsResult receives requestCode. It then returns false so the caller can
     * wait for the answer before opening the dialog.
     */
    public static boolean checkDynamicPermissions(final Fragment parent, final int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            // Android verions before marshmallow always true
            return true;
        }
        // Asking user for Mic premission
        if (androidx.core.content.ContextCompat.checkSelfPermission(parent.getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(parent.getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {

                parent.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        requestCode);
            } else {
                parent.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        requestCode);
            }
            return false;
        } else {
            return true;
        }
    }
    public static void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        root = getActivity().getLayoutInflater().inflate(R.layout.dialog_speech, null);

        // The positive button gets a null listener here and a real one in the OnShowListener.
        // AlertDialog dismisses on button clicks it handles itself, while a listener set on the
        // button view keeps the dialog open while results are gathered.
        builder.setView(root)
                .setCancelable(false)
                .setPositiveButton(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_ok"), null)
                .setNegativeButton(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                cancelRecognizer();
                                getDialog().cancel();
                            }
                        });
        TextView tv = (TextView) root.findViewById(R.id.title);
        // Capitalizes the first letter using the language's locale, so english becomes English; an
        // empty langName would throw here.
        langName = langName.substring(0, 1).toUpperCase(Slid.FromId(langId).Locale()) + langName.substring(1);
        tv.setText(langName);
        tv.setTextColor(getContext().getResources().getColor(iPrimaryColor));

        TextView tvNotFound = (TextView) root.findViewById(R.id.not_found);
        tvNotFound.setTextColor(getContext().getResources().getColor(iPrimaryColor));
        // Both the not-found text and the mic restart with a local recognizer and clear the text
        // gathered so far.
        tvNotFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartRecognizer();
            }
        });

        TextView tvSpeak = root.findViewById(R.id.speak);
        tvSpeak.setText(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_speak"));

        ImageView ivMic = root.findViewById(R.id.mic);
        ivMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartRecognizer();
            }
        });
        enableMic(false);

        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        final androidx.appcompat.app.AlertDialog dlg = alertDialog;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                SpeechDialog.this.onShow(root);
                final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) dialogInterface;
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // OK stops listening, shows progress, hides the speak hint and greys the mic, then
                // waits for final results. mSpeechResultsWaiter runs either from onResults through
                // onSpeechResults or from the timer after 100 ms, and running it cancels the
                // timer. The timer task reads the field only when it fires, which is after the
                // assignment below.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopRecognizer();
                        dlg.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        dlg.findViewById(R.id.speak).setVisibility(View.GONE);
                        enableMic(false);
                        getContext().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mSpeechResultsWaiter.run();
                                timer.cancel();
                            }
                        }, 100);
                        mSpeechResultsWaiter = new Runnable() {
                            @Override
                            public void run() {
                                timer.cancel();
                                // The waiter can run after the fragment has left its activity, and
                                // nothing is delivered in that case.
                                if (getActivity() == null)
                                    return;
                                if (isDetached())
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getSpeechResults(new SpeechResultRunable() {
                                            @Override
                                            public void run() {
                                                // Requires a target fragment set by the caller; the
                                                // Intent it receives carries RESULT_TEXT and
                                                // RESULT_LANG.
                                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getResult());
                                                dlg.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        };
                    }
                });
            }
        });
        return alertDialog;
    }

    /**
     * Removing the listener first stops further callbacks from changing the text. The binding is
     * then released and bindRequested cleared, so the following cancelRecognizer only destroys a
     * local recognizer. The text sent is the committed text plus any pending partial: "hello" and
     * partial "wor" give "hello wor". after runs synchronously on the calling thread.
     */
    protected void getSpeechResults(final SpeechResultRunable after) {
        Log.d(TAG, "Speech - get results");
        if (_svc != null) {
            _svc.setListener(null);
            _svc.cancelRecognize();

            Context ctx = getActivity();
            ctx.unbindService(_connection);
            ctx.stopService(new Intent(ctx, SpeechRecognizerService.class));
            Log.d(TAG, "Speech - get results - stop service");
            _svc = null;
            bindRequested = false;
        }
        cancelRecognizer();
        Log.d(TAG, "Speech - get results 1");
        StringBuilder sb2send = new StringBuilder(sbRecText != null ? sbRecText.toString() : "");
        if (sbRecText_Partial != null) {
            sb2send.append(" ");
            sb2send.append(sbRecText_Partial);
        }
        Intent result = new Intent();
        result.putExtra(RESULT_TEXT, sb2send.toString());
        result.putExtra(RESULT_LANG, langId);
        after.setResult(result);
        Log.d(TAG, "Speech - get results 2");
        after.run();
    }


    /**
     * Releases the recognizer and service binding before the dialog goes away.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelRecognizer();
        getDialog().cancel();
    }

    /**
     * Releases the recognizer and binding if the fragment is destroyed without OK or Cancel;
     * cancelRecognizer does nothing when they are already released.
     */
    @Override
    public void onDestroy() {
        cancelRecognizer();
        super.onDestroy();
    }

    public void setPrimaryColor(int iPrimaryColor) {
        this.iPrimaryColor = iPrimaryColor;
    }

}
