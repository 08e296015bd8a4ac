/*
 * Registers the device with a remote server as soon as this screen opens, then hands over to the
 * player screen. onCreate builds the preference, logging and utility helpers and starts a
 * UserLoginTask. The task posts the device details as JSON on a background thread and repeats the
 * request until the server answers 200. On success it stores the returned screen id, secret and
 * playlist URI through the preferences helper. Back on the UI thread it then starts PlayerActivity
 * and finishes this one, while a progress spinner replaces the login form during the request.
 */
package com.lannevex.reklamoid.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lannevex.reklamoid.R;
import com.lannevex.reklamoid.utils.DbPreferenceHelper;
import com.lannevex.reklamoid.utils.EventLogger;
import com.lannevex.reklamoid.utils.IEventLogger;
import com.lannevex.reklamoid.utils.IPreferencesHelper;
import com.lannevex.reklamoid.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    /**
     * Set only in attemptLogin; while it is non-null, attemptLogin returns without starting a
     * second login task.
     */
    private UserLoginTask mAuthTask = null;
    private IEventLogger mLogger;
    private IPreferencesHelper mPreferencesHelper;
    private Util mUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The helpers must exist before attemptLogin runs, since Util takes the logger and
        // preferences helper and the task receives all three.
        mPreferencesHelper = new DbPreferenceHelper(LoginActivity.this);
        mLogger = new EventLogger(LoginActivity.this);
        mUtil = new Util(this, mLogger, mPreferencesHelper);
        // Any exception from starting the login is swallowed, leaving the screen in whatever state
        // it had reached.
        try {
            attemptLogin();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Disable state restore functionality
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Disable state saving functionality
    }

    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // The device identifier from Util becomes the screen name the server receives.
        String macAdres = mUtil.getMacAddressOrIfFailedAndroidId();
        showProgress(true);
        // A fixed literal passphrase goes with every login request.
        String sifre = "passphrase";
        // mAuthTask is still null here because of the guard above, so the new task also starts
        // with a null mAuthTask field of its own.
        mAuthTask = new UserLoginTask(this, macAdres, sifre, mAuthTask, mUtil, mLogger, mPreferencesHelper);
        mAuthTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Use the ViewPropertyAnimator APIs to fade the progress spinner in
        // and the login form out (or the other way round).
        final View mLoginFormView = findViewById(R.id.login_form);
        final View mProgressView = findViewById(R.id.login_progress);
        // The fade length is the platform's short animation duration resource.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade and set again in onAnimationEnd, so the final shown or
        // hidden state holds once the alpha animation finishes.
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Static nested, so it holds no implicit reference to the activity; it reaches the activity
     * only through the WeakReference below.
     */
    public static class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mScreenName;
        private final String mPassphrase;
        private final WeakReference<Activity> mActivity;
        private final Util mUtil;
        private final IEventLogger mLogger;
        private final IPreferencesHelper mPreferencesHelper;
        private UserLoginTask mAuthTask;

        UserLoginTask(Activity activity, String screenName, String passphrase, UserLoginTask userLoginTask, Util util,
                      IEventLogger logger, IPreferencesHelper preferencesHelper) {
            mScreenName = screenName;
            mPassphrase = passphrase;
            mActivity = new WeakReference<>(activity);
            mAuthTask = userLoginTask;
            mUtil = util;
            mLogger = logger;
            mPreferencesHelper = preferencesHelper;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays 0 until a response arrives; a null response from a failed request leaves the
            // previous value in place, so the loop tries again.
            int result = 0;

            JSONObject returnedMessageJSON = null;

            try {
                // Retry until the server answers with status 200
                while (true) {
                    // Attempts follow each other with no pause. A non-200 reply such as 503 comes
                    // back as an object holding only sonucKodu 503 and starts another round.
                    returnedMessageJSON = postLoginCredentials(mScreenName, mPassphrase);
                    if (returnedMessageJSON != null) {
                        result = returnedMessageJSON.getInt("sonucKodu");
                    }
                    if (result == 200) {
                        break;
                    }
                }

                // getString turns a JSON null into the text "null", so a null secret ends the
                // login as a failure without storing anything. A missing key throws JSONException,
                // which also returns false.
                String returnedMessageSecret = returnedMessageJSON.getString("secret");
                if (returnedMessageSecret.equals("null")) {
                    return false;
                } else {
                    String returnedMessageScreenId = returnedMessageJSON.getString("screenId");
                    String returnedMessagePlaylistUri = returnedMessageJSON.getString("playListUri");
                    // These values are written only after a 200 reply with a real secret, and the
                    // media DB version is reset to 0 along with them.
                    mPreferencesHelper.setScreenId(returnedMessageScreenId);
                    mPreferencesHelper.setSecret(returnedMessageSecret);
                    mPreferencesHelper.setPlaylistUri(returnedMessagePlaylistUri);
                    mPreferencesHelper.setMediaDbVersion(0);
                }
            } catch (final JSONException e) {
                mLogger.e(TAG, "JSON parsing error (Login)");
                return false;
            }
            return true;
        }

        /**
         * Sends one registration request. It returns the parsed reply with sonucKodu 200 added, or
         * a reply holding only sonucKodu set to the HTTP status for any non-200 answer. It returns
         * null after a protocol, I/O or JSON error, which the caller treats as one more retry.
         */
        private JSONObject postLoginCredentials(String macAdres, String sifre) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://api.signage.example/api/v1/registry");

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("POST");
                // The body carries both identifiers from Util and sends the macAdres parameter as
                // screenName. It also holds the passphrase, the screen size as width x height
                // (1920 and 1080 give "1920x1080"), a fixed app version string and the Android
                // release.
                JSONObject macAndScreen = new JSONObject();

                // MAC ADRESI
                macAndScreen.put("macAddress", mUtil.getMacAddressOrIfFailedAndroidId());
                // ANDROID ID
                macAndScreen.put("androidId", mUtil.getAndroidId());
                // EKRAN ADI
                macAndScreen.put("screenName", macAdres);
                // sifre
                macAndScreen.put("passphrase", sifre);
                // ekran boyutu
                macAndScreen.put("screenSize", String.valueOf(mUtil.getScreenSize(mActivity.get()).get("width")) + "x" + String.valueOf(mUtil.getScreenSize(mActivity.get()).get("height")));
                // cihazdaki uygulamanın versionu
                macAndScreen.put("apkVersion", "3.5.6o.20200809");
                // cihazdaki Android
                macAndScreen.put("androidVersion", Build.VERSION.RELEASE);

                // The JSON body is written before the response code is read; closing the writer
                // ends the request body.
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

                out.write(macAndScreen.toString());

                out.flush();
                out.close();

                // Any status other than 200 skips reading the body; for example, 401 yields an
                // object whose only field is sonucKodu 401.
                if (connection.getResponseCode() != 200) {
                    JSONObject message = new JSONObject();
                    // Failed with error
                    message.put("sonucKodu", connection.getResponseCode());
                    return message;
                }

                // Read the input stream if succeeded
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The body is copied in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];

                int len = 0;
                while ((len = connection.getInputStream().read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }

                // The collected bytes are decoded as UTF-8 and must form a JSON object, or the
                // JSONException handler below returns null.
                String jsonString = baos.toString("UTF-8");

                // After parsing, sonucKodu is set to 200, overwriting any field of that name that
                // came from the server.
                JSONObject message = new JSONObject(jsonString);
                // succeeded
                message.put("sonucKodu", 200);

                return message;
            } catch (final ProtocolException e) {
                mLogger.e(TAG, "Protokol hatası");
                e.printStackTrace();
            } catch (final IOException e) {
                mLogger.e(TAG, "Giriş çıkış hatası");
                e.printStackTrace();
            } catch (final JSONException e) {
                mLogger.e(TAG, "JSON parse hatası");
                e.printStackTrace();
            } finally {
                // Also closes the input stream, so no retry leaves a socket open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            // Runs on the UI thread, so the views can be changed directly.
            showProgress(false);
            // On success PlayerActivity starts and this activity finishes, so it does not stay on
            // the back stack.
            if (success) {
                Intent intent = new Intent(mActivity.get(), PlayerActivity.class);
                mActivity.get().startActivity(intent);
                mActivity.get().finish();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            // A cancelled task only restores the form and does not navigate anywhere.
            showProgress(false);
        }


        /**
         * Same fade as the activity's own showProgress, but the views and resources are reached
         * through the weak activity reference.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        private void showProgress(final boolean show) {
            // Use the ViewPropertyAnimator APIs to fade the progress spinner in
            // and the login form out (or the other way round).
            final View mLoginFormView = mActivity.get().findViewById(R.id.login_form);
            final View mProgressView = mActivity.get().findViewById(R.id.login_progress);
            int shortAnimTime = mActivity.get().getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
