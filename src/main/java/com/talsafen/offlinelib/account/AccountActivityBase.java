/*
 * Signs a user into the passport service, either with a username and password or by trading an ID
 * token from Google or a VKontakte callback for a passport token. Each login path does its network
 * work on a background thread: it builds a form-encoded body and posts it through
 * sendRequestUrlEncoded to sendRequest, whose callback lands in passportTokenReceived. That method
 * stores the token through PromtPassportUtils, rebuilds the favorites, then either finishes the
 * activity or swaps the fragment and starts billing. The promtToken field and the token file are
 * the shared state, and logOff clears both. The billing members return empty or false defaults,
 * which subclasses can override.
 */
package com.talsafen.offlinelib.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtClientInfo;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.promtservicelib.passport.PromtUserInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import r4.b_2;

import z4.l_2;

/**
 * onClick routes each button by its view id; the toolbar's back arrow has its own listener, set in
 * onCreate.
 */
public class AccountActivityBase extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key. When true, a successful login finishes the activity instead of showing the
     * info fragment.
     */
    public static final String CLOSE_AFTER_LOGIN = "CLOSE_AFTER_LOGIN";

    /**
     * onCreate overwrites this with the extra and a default of false, so the initial true never
     * takes effect.
     */
    private boolean _closeAfterLogin = true;

    protected static final int BILLING_RESPONSE_RESULT_OK = 0;
    protected static final int REQUEST_CODE_BUY = 1234;

    /**
     * Request codes matched in onActivityResult. RC_GOOGLE_LOGIN is sent with the Google sign-in
     * intent, and results carrying RC_VKONTAKTE_LOGIN are handed to vkontakteCallback.
     */
    private static final int RC_GOOGLE_LOGIN = 10000;
    private static final int RC_FACEBOOK_LOGIN = 11000;
    private static final int RC_VKONTAKTE_LOGIN = 282;

    private SharedPreferences SharedPrefs;
    /**
     * A 32-character hex id, created once per install in InitPrefs and sent as device_id with
     * every token request.
     */
    private String deviceId;

    /**
     * A null value means no user is signed in, and initFragment then shows the login fragment.
     */
    private JSONObject promtToken;
    private GoogleSignInClient googleSignInClient;
    private b_2 vkontakteCallback;

    private TextView tvMain = null;
    private TextView userlogin = null;
    private TextView useremail = null;

    /**
     * Read on a background thread when buttonPromt is clicked; spaces are stripped from the login
     * but not from the password.
     */
    EditText login = null;
    EditText password = null;

    private Button buttonRegister = null;
    private Button buttonPromt = null;
    private Button buttonGoogle = null;
    private ImageView buttonFacebook = null;
    private ImageView buttonVkontakte = null;
    private View borderLeft = null;
    private View borderRight = null;
    private TextView or = null;

    private Button buttonFavourites = null;
    private Button buttonRefreshToken = null;
    private Button buttonSignOut = null;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // InitPrefs must run first: it sets deviceId and restores any saved token before any login
        // can start.
        InitPrefs();

        e9.a_2.a(this);

        // The ID token requested here is what handleGoogleLogin forwards to the passport exchange,
        // so the client id must match the one the server checks.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getGoogleClientId())
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        q4.d_2.q(this);

        // A successful login goes to handleVkontakteLogin. A failure only goes to Log, which does
        // nothing unless a subclass overrides it.
        vkontakteCallback = new b_2() {
            @Override
            public void onLogin(r4.a_2 res) {
                AccountActivityBase.this.handleVkontakteLogin(res);
            }

            @Override
            public void onLoginFailed(t4.f_2 error) {
                AccountActivityBase.this.Log(error.toString());
            }
        };

        // Absent extra gives false, so by default the activity stays open and shows the info
        // fragment after login.
        _closeAfterLogin = getIntent().getBooleanExtra(CLOSE_AFTER_LOGIN, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The token refresh does network work, so it runs on its own thread; the activity closes
        // without waiting for it.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                PromtPassportUtils.refreshToken(getApplicationContext());
            }
        });
        thread.start();

        super.onBackPressed();
    }

    /**
     * Acts only when savedInstanceState is null, because on a restore the fragment manager brings
     * back the previous fragment. Login and logout pass null to force a replacement.
     */
    protected void initFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            if (fragmentManager == null)
                return;

            // Begin a new fragment transaction
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment fragment;
            // The fragment is chosen by the in-memory token, so callers must update promtToken
            // before calling this.
            if (getPromtToken() == null) {
                fragment = new AccountLoginFragment();
            } else {
                fragment = new AccountInfoFragment();
            }

            // Replace the fragment on container
            fragmentTransaction.replace(R.id.content_frame, fragment);

            // Finishing the transition
            fragmentTransaction.commit();
        }
    }

    /**
     * Only SUCCESS counts; any other status, such as services missing or needing an update,
     * returns false.
     */
    public boolean isGoogleServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        return result == ConnectionResult.SUCCESS;
    }

    protected void onConnected() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null)
            return;

        // The cast means any fragment in content_frame must extend AccountFragmentBase, or this
        // throws ClassCastException.
        AccountFragmentBase fragment = (AccountFragmentBase) fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onBillingConnected();
        }
    }

    /**
     * Compares getPayProvider() with the provider in the stored token, ignoring case. With the
     * default empty string, this is true only when the token's provider is also empty.
     */
    public boolean isMyPayProvider() {
        PromtUserInfo userInfo = PromtPassportUtils.getUserInfoFromToken(this);
        return getPayProvider().equalsIgnoreCase(userInfo.payProductInfo.payProvider);
    }

    protected String getPayProvider() {
        return "";
    }

    public void buySubscription(String sku) {

    }

    public boolean isOldSubscription(String sku) {
        return false;
    }

    public List<PurchaseHistoryRecord> getPurchaseHistory() {
        return new ArrayList<>();
    }

    /**
     * sendRequest calls this with (body, null) on success and (null, exception text) on failure.
     */
    public abstract class Callback2<TResponse, TError> {
        public abstract void Call(TResponse response, TError error);
    }

    /**
     * Generates the device id once: a random UUID without hyphens, such as 3f2a...9c (32 hex
     * digits), persisted for later launches. Any failure reading or parsing the saved token,
     * including null or malformed JSON, leaves promtToken null.
     */
    private void InitPrefs() {
        SharedPrefs = getSharedPreferences("PassportTestAndroid", Context.MODE_PRIVATE);
        deviceId = GetPref("deviceId");

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            SetPref("deviceId", deviceId);
        }

        try {
            promtToken = new JSONObject(PromtPassportUtils.getPromtToken(this));
        } catch (Exception ex) {
            promtToken = null;
        }
    }

    /**
     * Returns null for a missing key, which TextUtils.isEmpty treats as empty.
     */
    private String GetPref(String key) {
        return SharedPrefs.getString(key, null);
    }

    /**
     * apply() commits asynchronously, so the value is readable in memory at once even before it
     * reaches disk.
     */
    private void SetPref(String key, String value) {
        final SharedPreferences.Editor editor = SharedPrefs.edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * ClearLog and Log do nothing here, so every status message in this class is silent unless a
     * subclass overrides them.
     */
    protected void ClearLog() {
    }

    protected void Log(String msg) {
    }

    private void handleGoogleLogin(Intent data) {
        try {
            // getResult throws ApiException when the sign-in intent carries a failure; a cancelled
            // picker lands in the first catch.
            GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            String token = acct.getIdToken();

            Log("Google token received");
            // The Google session ends as soon as the ID token has been read; only the token is
            // used afterwards.
            googleSignInClient.signOut();

            // The exchange blocks on HTTP, and Android forbids network calls on the main thread.
            new Thread() {
                public void run() {
                    passportTokenGetForExternalLogin("Google", token, null);
                }
            }.start();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log("Sign in failed with code " + e.getStatusCode());
            // updateUI(null) clears both the in-memory token and the one held by
            // PromtPassportUtils.
            updateUI(null);
        } catch (Exception e) {
            Log("Sign in failed: " + e.toString());
            updateUI(null);
        }
    }

    /**
     * Runs on whatever thread delivers the callback. The exchange itself runs on a new thread with
     * provider VKontakte, and the email is added only when it is non-empty.
     */
    public void handleVkontakteLogin(r4.a_2 res)  {
        res.e();
        String email = res.c();
        String token = res.b();

        Log("Vkontakte token received");
        q4.d_2.t();

        new Thread() {
            public void run() {
                passportTokenGetForExternalLogin("VKontakte", token, email);
            }
        }.start();
    }

    /**
     * Takes the text between {"access_token":" and the next ","token_type":" without being greedy,
     * and joins all matches. For example, {"access_token":"abc","token_type":"bearer"} gives
     * "abc". If access_token is not the first key, or is not followed directly by token_type, the
     * result is "".
     */
    public String parseToken(String response) {
        String pre = Pattern.quote("{\"access_token\":\"");
        String post = Pattern.quote("\",\"token_type\":\"");
        String regexp = pre + "(.*?)" + post;
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(response);
        StringBuilder results = new StringBuilder();
        while (m.find()) {
            results.append(m.group(1));
        }

        String result = results.toString();
        if (result.equals("")) return "";
        return result;
    }

    /**
     * Takes the text between "refresh_token":" and the next ",". For example,
     * ..."refresh_token":"xyz","expires_in":... gives "xyz". If refresh_token is the last key, so
     * it is followed by "}, nothing matches and the result is "".
     */
    public String parseRefreshToken(String response) {
        String pre = Pattern.quote("\"refresh_token\":\"");
        String post = Pattern.quote("\",\"");
        String regexp = pre + "(.*?)" + post;
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(response);
        StringBuilder results = new StringBuilder();
        while (m.find()) {
            results.append(m.group(1));
        }

        String result = results.toString();
        if (result.equals("")) return "";
        return result;
    }

    // Form values are URL-encoded so that '&', '=' or '+' in them stay intact.
    private static String encodeFormValue(String value) {
        // A null value becomes the literal text null in the body. For example, "a&b c" encodes to
        // "a%26b+c".
        if (value == null) {
            return "null";
        }
        try {
            // Java guarantees UTF-8 support, so the fallback to the raw value should not occur in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * Must be called off the main thread, because sendRequest is synchronous. Only the progress
     * dialog is posted to the UI thread, and passportTokenReceived dismisses it.
     */
    public void passportTokenGetForExternalLogin(String accountType, String token, String email) {
        String msg = "Getting Promt Passport token for " + accountType + "...";
        Log(msg);

        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = ProgressDialog.show(AccountActivityBase.this, "", msg);
            }
        });

        // provider and device_id are left unencoded: the provider names used here and the hex
        // device id contain no reserved characters.
        String data =
                "provider=" + accountType +
                "&token=" + encodeFormValue(token) +
                "&device_id=" + deviceId;
        if (!TextUtils.isEmpty(email))
            data += "&email=" + encodeFormValue(email);

        // The response, or the error, goes to passportTokenReceived on this same background
        // thread.
        sendRequestUrlEncoded(ConfigFile.getPassportApiUrl(this) + "/ExternalToken", data, new Callback2<String, String>() {
            public void Call(String response, String error) {
                AccountActivityBase.this.passportTokenReceived(response, error);
            }
        });
    }

    /**
     * A password-grant request. For example, the body is
     * grant_type=password&username=bob&password=p%40ss&device_id=<hex>. It must run off the main
     * thread.
     */
    public void passportTokenGetForUser(String username, String pass) {
        Log("Getting passport token for user " + username + "...");

        String data =
                "grant_type=password" +
                "&username=" + encodeFormValue(username) +
                "&password=" + encodeFormValue(pass) +
                "&device_id=" + deviceId;

        sendRequestUrlEncoded(ConfigFile.getPassportApiUrl(this) + "/Token", data, new Callback2<String, String>() {
            public void Call(String response, String error) {
                AccountActivityBase.this.passportTokenReceived(response, error);
            }
        });
    }

    public void passportTokenRefresh() {

    }

    /**
     * Called on the network thread. On error the user is logged off. On success the body must be
     * JSON, or the method returns early without storing anything.
     */
    public void passportTokenReceived(final String response, final String error) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        if (!TextUtils.isEmpty(error)) {
            logOff();
            Log("Failed: " + error);
        } else {
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            JSONObject promtToken = null;
            try {
                Log("Passport token received");
                promtToken = new JSONObject(response);
            } catch (Exception ex) {
                Log("Failed parsing token: " + ex.toString());
                return;
            }

            // The token file is replaced before the in-memory copy, so disk and PromtPassportUtils
            // agree once this returns.
            PromtPassportUtils.deleteTokenFile(this.getApplicationContext());
            PromtPassportUtils.writeTokenFile(promtToken.toString(), this);
            PromtPassportUtils.setPromtToken(this.getApplicationContext(), promtToken.toString());

            // The favorites are rebuilt only after the new token is stored.
            writeFavoritesToLogFile();

            setFirstSignInCompleted();

            // Applying account:
            updateUI(promtToken);

            if (_closeAfterLogin) {
                finish();
            } else {
                // Replacing fragment depending on status:
                initFragment(null);
                startBilling();
            }
        }
    }

    public void loginPromt(final String login, final String pass) {
        // An empty or null login shows auth_error and sends no request. Spaces are then stripped,
        // so "bob smith" is sent as "bobsmith".
        if (login == null || login.isEmpty()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.auth_error, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        new Thread() {
            public void run() {
                passportTokenGetForUser(login.replaceAll(" ", ""), pass);
            }
        }.start();
    }

    /**
     * Clears the favorites database, deletes the favorites log and token file, then signOut resets
     * the in-memory token and shows the login fragment.
     */
    public void logOff() {
        emptyFavorites();
        new FavoriteLog(getApplicationContext()).fileDeleted(getApplicationContext());
        PromtPassportUtils.deleteTokenFile(this.getApplicationContext());
        signOut();
    }

    /**
     * Locks on the activity, so it never runs at the same time as another synchronized method of
     * this activity.
     */
    private synchronized void emptyFavorites() {
        Favorites favorites = new Favorites();
        favorites.clear(this.getApplicationContext());
    }

    public void loginVK() {
        // Each package signing fingerprint is written to logcat before the login starts.
        String fingerprints[] = l_2.e(this, this.getPackageName());
        for (String fingerprint : fingerprints) {
            Log.d("AVEAVE sha", fingerprint.toString());
        }

        q4.d_2.s(this, Collections.singletonList(r4.f_2.EMAIL));
    }

    private String getVKClientId() {
        return ConfigFile.getVKClientId();
    }

    public void loginGoogle() {
        // The result comes back through onActivityResult with RC_GOOGLE_LOGIN.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GOOGLE_LOGIN);
    }
    private String getGoogleClientId() {
        return ConfigFile.getGoogleClientId();
    }

    private String getFBClientId() {
        return ConfigFile.getFBClientId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GOOGLE_LOGIN) {
            super.onActivityResult(requestCode, resultCode, data);
            handleGoogleLogin(data);
        } else if (requestCode == RC_VKONTAKTE_LOGIN) {
            // The VKontakte handler gets the result first; super is called only when that handler
            // returns false.
            if (!q4.d_2.u(requestCode, resultCode, data, vkontakteCallback)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null token clears both copies, the field and PromtPassportUtils; the no-argument updateUI
     * does nothing here.
     */
    private void updateUI(JSONObject promtToken) {
        this.promtToken = promtToken;
        PromtPassportUtils.setPromtToken(this, promtToken == null ? null : promtToken.toString());
        updateUI();
    }

    private void updateUI() {
    }

    /**
     * Writes "true" only the first time; later sign-ins leave the flag as it is.
     */
    private void setFirstSignInCompleted()
    {
        SharedPreferences prefsAccount = getSharedPreferences("Account", Context.MODE_PRIVATE);

        String firstSignedIn = prefsAccount.getString("firstSignedIn", null);
        if (TextUtils.isEmpty(firstSignedIn)) {
            SharedPreferences.Editor editorAccount = prefsAccount.edit();
            editorAccount.putString("firstSignedIn", "true");
            editorAccount.apply();
        }
    }

    private void signOut() {
        // The token is cleared first so that initFragment picks AccountLoginFragment.
        updateUI(null);
        initFragment(null);
    }

    /**
     * registerUser and restorePassword open their ConfigFile URLs in a browser through
     * ACTION_VIEW.
     */
    public void registerUser() {
        new Thread() {
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigFile.getPassportRegisterUrl(AccountActivityBase.this)));
                startActivity(browserIntent);
            }
        }.start();
    }

    public void restorePassword() {
        new Thread() {
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigFile.getRestorePasswordUrl(AccountActivityBase.this)));
                startActivity(browserIntent);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Unlike loginPromt, this path does not reject an empty login before sending the request.
        if (id == R.id.buttonPromt) {
            ClearLog();
            new Thread() {
                public void run() {
                    passportTokenGetForUser(login.getText().toString().replaceAll(" ", ""), password.getText().toString());
                }
            }.start();
        } else if (id == R.id.buttonRegister) {
            ClearLog();
            new Thread() {
                public void run() {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigFile.getPassportRegisterUrl(AccountActivityBase.this)));
                    startActivity(browserIntent);
                }
            }.start();
        } else if (id == R.id.buttonVkontakte) {
            ClearLog();
            String fingerprints[] = l_2.e(this, this.getPackageName());
            for (String fingerprint : fingerprints) {
                Log.d("AVEAVE sha", fingerprint.toString());
            }
            q4.d_2.s(this, Collections.singletonList(r4.f_2.EMAIL));
        } else if (id == R.id.buttonRefreshToken) {
            new Thread() {
                public void run() {
                    passportTokenRefresh();
                }
            }.start();
        } else if (id == R.id.buttonSignOut) {
            // Sign-out runs on the UI thread, unlike the error path in passportTokenReceived,
            // which calls logOff from the network thread.
            logOff();
        } else if (id == R.id.buttonGoogle) {
            loginGoogle();
        }
    }

    public JSONObject getPromtToken() {
        return promtToken;
    }

    /**
     * The favorites are copied into a list first, because clear() empties the store the queue came
     * from. The database and log are then cleared and every element is added again in the queue's
     * order, so the log is rebuilt from the current favorites.
     */
    private void writeFavoritesToLogFile() {
        Favorites favorites = new Favorites();

        // Saving list to temp.
        Queue<HistoryElement> elements = favorites.getElements(this.getApplicationContext());
        ArrayList<HistoryElement> elementsTemp = new ArrayList<>();
        elementsTemp.addAll(elements);

        // Clearing DB & FavoriteLog.
        favorites.clear(this.getApplicationContext());
        FavoriteLog dbFavoritesPhrases = new FavoriteLog(this.getApplicationContext());
        dbFavoritesPhrases.fileDeleted(this.getApplicationContext());

        // Saving all elements to DB & FavoriteLog.
        for (HistoryElement element : elementsTemp)
        {
            Favorites.get().add(this.getApplicationContext(), element, 1000);
        }
    }

    /**
     * Performs a blocking POST with a 10-second connect timeout. When useToken is set, a Bearer
     * header is built from the token file through parseToken. Extra headers are applied after it,
     * so they can replace Authorization.
     */
    void sendRequest(String urlAddress, String data, String contentType, boolean useToken, Map<String, String> headers, Callback2<String, String> resultCallback) {
        URL url;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(urlAddress);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            if (useToken) {
                String token;
                try {
                    token = parseToken(PromtPassportUtils.readTokenFile(this.getApplicationContext()));
                }
                catch (Exception ex) {
                    return;
                }

                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (headers != null)
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }

            // A body is written only when it is non-empty. Content-Length counts UTF-8 bytes, not
            // characters: "é" adds 2.
            if (data != null && !data.isEmpty()) {
                final byte[] bytes = data.getBytes("UTF-8");

                urlConnection.setRequestProperty("Content-Type", contentType);
                urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));

                OutputStream os = urlConnection.getOutputStream();
                os.write(bytes);
            }

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == 401) {
                PromtPassportUtils.refreshToken(this.getApplicationContext());
                parseToken(PromtPassportUtils.readTokenFile(this.getApplicationContext()));
            }

            // Only a code of 200 or below reaches the callback as a response. Any higher code is
            // read into an exception whose message is the server's body, and the catch below
            // handles it.
            if (responseCode > HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) // 200 < responseCode < 400
            {
                InputStream in = urlConnection.getInputStream();
                Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder buf = new StringBuilder();

                int read;
                while ((read = reader.read()) >= 0) {
                    buf.append((char) read);
                }

                String jsonStr = buf.toString();

                throw new Exception(jsonStr);
            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream err = urlConnection.getErrorStream();
                Reader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                StringBuilder buf = new StringBuilder();
                int read;
                while ((read = reader.read()) >= 0) {
                    buf.append((char) read);
                }

                String jsonStr = buf.toString();

                throw new Exception(jsonStr);
            } else {
                InputStream err = urlConnection.getInputStream();
                Reader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                StringBuilder buf = new StringBuilder();
                int read;
                while ((read = reader.read()) >= 0) {
                    buf.append((char) read);
                }

                String jsonStr = buf.toString();

                resultCallback.Call(jsonStr, null);
            }
        } catch (Exception ex) {
            final String error = ex.toString();
            // The exception text includes the server body, so a JSON error containing invalid_data
            // shows auth_error; every other failure shows connect_error.
            if (error.contains("invalid_data")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.auth_error, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (error.contains("No address associated with hostname")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // The callback gets the error on every failure, so passportTokenReceived can dismiss
            // its progress dialog.
            resultCallback.Call(null, ex.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends without a bearer token and adds the client-info headers from PromtClientInfo.
     */
    void sendRequestUrlEncoded(String urlAddress, String data, final Callback2<String, String> resultCallback) {
        sendRequest(
                urlAddress,
                data,
                "application/x-www-form-urlencoded",
                false,
                PromtClientInfo.getInfoHeaders(this),
                resultCallback);
    }

    /**
     * Does nothing here; passportTokenReceived calls it after a login when the activity stays
     * open.
     */
    public void startBilling() {
    }
    /**
     * Always throws, so a subclass must override it before anything calls it.
     */
    protected void getInAppPurchases(String sku, SkuDetailsResponseListener listener, String... ids) {
        throw new RuntimeException("NotImplemented");
    }

    /**
     * Products the store offers, by product id; empty until a subclass's billing has connected.
     */
    protected Hashtable<String, InAppProduct> getInAppPurchases(String promoProdId, String... consumedIds) {
        return new Hashtable<>();
    }

    /**
     * Returns an empty string by default; a subclass can return its store's subscription page.
     */
    public String getSubscriptionsUrl() {
        return "";
    }
}
