/*
 * Signs the user in from stored credentials: either a direct username and password login, or a
 * Google or Facebook social login that ends in a server login, or a signup when the login reports
 * "failure". performLogin reads the saved preferences and picks the path. The Google path runs
 * onConnected, then GoogleTokenTask, GoogleLoginTask and, on "failure", GoogleSignupTask. The
 * Facebook path runs the LoginManager callback, then FacebookLoginTask and, on "failure",
 * FacebookSignupTask. Both paths reach handleLoginResult and then RegisterTask, which chooses the
 * next screen. The steps share the static email, the keepLogin and isResolving flags, the
 * application's static setters and the preference keys invidyoUsername, invidyoPassword,
 * socialPlatform and socialAccessToken.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.com.obbetec.core.util.DeviceRegistrar;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;

/**
 * Implements the Google client callbacks itself, so performLogin can pass this as both the
 * connection and failure listener when it builds googleApiClient.
 */
public class SocialLoginBase extends InvidyoActivityBase implements
   com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
   com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

  /**
   * Copied from performLogin's argument on the social paths. RegisterTask reads it to reopen the
   * current intent instead of choosing a screen. onResume and RegisterTask clear it.
   */
  boolean keepLogin = false;
  /**
   * Static, so the static FacebookEmailCallback can write it. onConnected fills it for Google.
   * handleLoginResult stores it as the username and polls for it before registering.
   */
  static String email;
  /**
   * Read from the launching intent in onCreate: the stream id from extras and the event id from
   * the data URI.
   */
  String notificationStreamId, eventId;
  /**
   * "email" is requested so that the Graph me request in onCreate can return the email field.
   */
  protected List<String> facebookPermissions =
     new ArrayList<String>(Arrays.asList("public_profile", "email"));

  /**
   * Receives the results forwarded by onActivityResult, which fire the callback registered in
   * onCreate.
   */
  protected com.facebook.CallbackManager callbackManager;
  protected com.facebook.login.LoginManager facebookLoginManager;
  protected com.google.android.gms.common.api.GoogleApiClient googleApiClient;
  /**
   * True while a Google resolution or auth-recovery screen is open. onConnectionFailed opens no
   * second screen while it is set, and onAccessTokenResult skips logout while it is set.
   */
  protected boolean isResolving;
  /**
   * Set before connect() and cleared in onConnected or when a request-code-0 result is not
   * RESULT_OK.
   */
  protected boolean isConnecting;
  /**
   * The connect wait thread calls resolveConnectionError only when this is non-null once
   * connecting ends.
   */
  protected ConnectionResult connectionResult;

  /**
   * Copies saved credentials into the application, then branches. Example: username "a", password
   * "p" and platform "" take the direct login. Platform "google" with a non-empty username takes
   * the Google path, even if a password is also saved. Platform "facebook" takes the Facebook
   * path. Anything else opens LoginActivity. keeplogin is true when LoginCheckTask calls this, and
   * then a success reopens the current intent.
   */
  public void performLogin(final boolean keeplogin) {
    // The login below waits on the network, so a call on the UI thread (a login check's result)
    // runs it on a worker thread instead.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // The main-thread call returns at once, and the same method runs again on the new thread,
      // where this check is false.
      new Thread(new Runnable() {
        public void run() {
          performLogin(keeplogin);
        }
      }).start();
      return;
    }
    // performLogin runs on a worker thread, which may have no Looper. Preparing one lets
    // Looper-bound calls work there, and it is quit again at the end.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    // Missing keys read as "", so a device with nothing saved falls through to the social
    // dispatcher and then to LoginActivity.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    InvidyoStreamingServerApplication.setUsername(prefs.getString("invidyoUsername", ""));
    InvidyoStreamingServerApplication.setPassword(prefs.getString("invidyoPassword", ""));
    InvidyoStreamingServerApplication.setSocialLogin(prefs.getString("socialPlatform", ""));
    InvidyoStreamingServerApplication.setSocialAccessToken(prefs.getString("socialAccessToken", ""));
    String username = InvidyoStreamingServerApplication.getUsername();
    String password = InvidyoStreamingServerApplication.getPassword();
    // perform direct login if not social login
    if (username != null && password != null && !username.isEmpty() &&
       !password.isEmpty() && InvidyoStreamingServerApplication.getSocialLogin().isEmpty()) {
      Logger.logInfo("Acme", "Non google login");
      // The result is "failure", "unverified", null or some other string, and any other string is
      // used as the user id.
      String login = VmsClient.login(InvidyoStreamingServerApplication.getUsername(), InvidyoStreamingServerApplication.getPassword());
      // Do not start keep login if it is failure or unverified
      if (login != null && !login.equals("unverified") && !login.equals("failure")) {
        // KeepLoginService starts only after a successful direct login.
        Intent intent = new Intent(this, KeepLoginService.class);
        startService(intent);
        InvidyoStreamingServerApplication.setUserId(login);
        String uniqueIdentifier = null;
        // In debug mode the device is registered with the DeviceRegistrar. Otherwise the stored
        // app user id is used. A null result leaves the unique identifier unchanged.
        if (InvidyoStreamingServerApplication.debugEnabled) {
          uniqueIdentifier = DeviceRegistrar.registerDevice(InvidyoStreamingServerApplication.getAppDeviceId(),
             InvidyoStreamingServerApplication.getMacId(),
             InvidyoStreamingServerApplication.getUsername(),
             Build.MODEL,
             Build.VERSION.RELEASE,
             InvidyoStreamingServerApplication.getHasFlash(),
             InvidyoStreamingServerApplication.getHasFace());
        } else {
          uniqueIdentifier = InvidyoStreamingServerApplication.getAppUserId();
        }
        if (uniqueIdentifier != null) {
          InvidyoStreamingServerApplication.setUniqueIdentifier(uniqueIdentifier);
        }
      }
      // Chooses the next screen. A null device mode opens MainActivity2, BABY calls goToEncoding,
      // and PARENT opens StreamListActivity. Any other mode starts nothing but still finishes.
      if (login != null && (!login.equals("unverified")) && !login.equals("failure")) {
        InvidyoStreamingServerApplication.setUserId(login);
        InvidyoStreamingServerApplication.setUsername(username);
        InvidyoStreamingServerApplication.setPassword(password);
        if (keeplogin) {
          startActivity(getIntent());
        } else {
          if (InvidyoStreamingServerApplication.getDeviceMode() == null) {
            startActivity(new Intent(this, MainActivity2.class));
          } else {
              if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.BABY)) {
                  // The BABY branch returns without finish() and also skips the Looper quit at the
                  // end of the method.
                  goToEncoding();
                  InvidyoStreamingServerApplication.trackEvent("Login", "LoginSuccess", "Login success");
                  return;
              } else if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.PARENT)) {
                  startActivity(new Intent(this, StreamListActivity.class));
              }
          }
        }

        InvidyoStreamingServerApplication.trackEvent("Login", "LoginSuccess", "Login success");
        finish();
      } else if ("failure".equals(login)) {
        // "failure" also blanks the saved username and password, so the next start does not retry
        // them.
        InvidyoStreamingServerApplication.setUsername("");
        InvidyoStreamingServerApplication.setPassword("");
        prefs.edit().putString("invidyoUsername", "").commit();
        prefs.edit().putString("invidyoPassword", "").commit();
        startActivity(new Intent(this, LoginActivity.class));
        showToastOnUiThread(R.string.failed_to_login);
        finish();
      } else if ("unverified".equals(login)) {
        // "unverified" clears only the in-memory values and keeps the saved preferences, so a
        // later performLogin tries the same credentials again.
        InvidyoStreamingServerApplication.setUsername("");
        InvidyoStreamingServerApplication.setPassword("");
        startActivity(new Intent(this, LoginActivity.class));
        showToastOnUiThread(R.string.failed_to_login_unverified);
        finish();
      } else {
        // Reached for a null result and for any value the checks above did not match.
        InvidyoStreamingServerApplication.setUsername("");
        InvidyoStreamingServerApplication.setPassword("");
        startActivity(new Intent(this, LoginActivity.class));
        showToastOnUiThread(R.string.failed_to_login);
        finish();
      }
    } else {  // Social login dispatcher
      // A "google" platform with an empty username skips this branch and the "facebook" branch,
      // and ends in LoginActivity.
      if (InvidyoStreamingServerApplication.getSocialLogin().equals("google") &&
         InvidyoStreamingServerApplication.getUsername() != null &&
         !InvidyoStreamingServerApplication.getUsername().isEmpty()) {

        // Stored for RegisterTask, which runs after the asynchronous Google chain completes.
        keepLogin = keeplogin;
        // Create g+ api client.
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
           .addConnectionCallbacks(this)
           .addOnConnectionFailedListener(this)
           .addApi(com.google.android.gms.plus.Plus.API)
           .addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN)
           .addScope(new Scope("email"))
           .build();

        // The client is created on this thread, but the wait runs on a new thread, so the
        // busy-wait loop does not block the caller.
        isConnecting = true;
        new Thread(new Runnable() {
          public void run() {
            googleApiClient.connect();
            // Wait until the connection attempt finishes
            while (googleApiClient.isConnecting()) {
              try {
                // When pollIntervalMs is negative, the loop polls isConnecting() with no sleep.
                if (ServerConstants.pollIntervalMs > -1) Thread.sleep(ServerConstants.pollIntervalMs);
              } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the connectionResult check still runs.
                break;
              }
            }
            if (connectionResult != null) {
              resolveConnectionError();
            }
          }
        }).start();
        // Returns before the Looper quit at the end. The Google flow finishes later through the
        // callbacks onConnected(Bundle) or onConnectionFailed(ConnectionResult).
        return;

      } else if (InvidyoStreamingServerApplication.getSocialLogin().equals("facebook")) {
        keepLogin = keeplogin;
        // The result comes back through onActivityResult into callbackManager, and then to the
        // onSuccess callback registered in onCreate.
        startFacebookLogin();
      } else {
        // No known platform means there is nothing to log in with, so the user goes to the login
        // screen.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
      }
    }
    // Quits the Looper prepared for a worker thread; the main Looper is never quit. Any exception
    // from quit is swallowed.
    if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
      try {
        Looper.myLooper().quit();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Shows a toast from any thread. The Looper that performLogin prepares on a worker thread is
   * quit without ever looping, so a toast made there would never show.
   */
  protected void showToastOnUiThread(final int text) {
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  protected void startLoginCheck() {
    (addTask(new LoginCheckTask())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Asks KeepLoginService to log in again in the background. A null result or "failure" starts
   * performLogin(true), "refresh" recreates the activity, and any other value does nothing.
   */
  protected class LoginCheckTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... string) {
      String login = KeepLoginService.login();
      Logger.logError("Acme", "Login res " + SocialLoginBase.this.getClass().getSimpleName() + " : " + login);
      return login;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if (result != null && !result.equals("failure")) {
        if ("refresh".equals(result)) {
          Logger.logError("Acme", "Releogin, restart activity");
          onLoginRefreshed();
        }
      } else {
        // onPostExecute runs on the UI thread, so performLogin moves itself onto a worker thread.
        performLogin(true);
      }
      removeTask(this);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The SDK is initialized before the CallbackManager and LoginManager are created, and the
    // callback is registered once for each created activity.
    com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
    callbackManager = com.facebook.CallbackManager.Factory.create();
    facebookLoginManager = com.facebook.login.LoginManager.getInstance();
    facebookLoginManager.registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
      @Override
      public void onSuccess(com.facebook.login.LoginResult loginResult) {
        Logger.logInfo("FacebookLogin", "success");
        // The me request is asynchronous, and FacebookEmailCallback fills the static email later.
        // handleLoginResult waits a short time for it.
        com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(loginResult.getAccessToken(),
           new FacebookEmailCallback());
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
        // The token is saved to the application and the preferences before FacebookLoginTask reads
        // it in the background.
        InvidyoStreamingServerApplication.setSocialAccessToken(loginResult.getAccessToken().getToken());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("socialAccessToken", InvidyoStreamingServerApplication.getSocialAccessToken()).commit();
        (addTask(new FacebookLoginTask())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      @Override
      public void onCancel() {
        // Cancel and error only log here. A non-OK Facebook activity result is handled separately
        // in onActivityResult, which logs out.
        Logger.logInfo("FacebookLogin", "canceled");
      }

      @Override
      public void onError(com.facebook.FacebookException e) {
        Logger.logInfo("FacebookLogin", "error");
      }
    });

    Intent intent = getIntent();
    if (intent.getExtras() != null) {
      notificationStreamId = (String) intent.getExtras().get("notificationStreamId");

      // A notification launch clears the watchers and returns, so it skips reading eventId from
      // the data URI.
      if (notificationStreamId != null && !notificationStreamId.isEmpty()) {
        Logger.logInfo("Acme", "Read notification stream id from intent as: " + notificationStreamId);
        InvidyoStreamingServerApplication.getWatchers().clear();
        return;
      }
    }
    Uri data = intent.getData();
    if (data != null) {
      // For a URI with the query "?eventId=42", this gives "42", and it gives null when the
      // parameter is absent.
      eventId = data.getQueryParameter("eventId");
      Logger.logInfo("Acme", "enentId : " + eventId);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();
    Logger.logInfo("Acme", "SocialLoginBase onresume begin");
    // Coming back from a resolution, recovery or Facebook screen resumes the activity, so a
    // keepLogin set before that screen opened is already false when RegisterTask reads it.
    keepLogin = false;
    Logger.logInfo("Acme", "SocialLoginBase onresume end");
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Only a currently connected client is acted on, judged by isConnected(). A client that is still
    // connecting is left as it is.
    if (googleApiClient != null && googleApiClient.isConnected()) {
      googleApiClient.disconnect();
    }
  }

  protected void logoutAndRestart() {
    // Clears the four saved login keys and the in-memory username, password and user id, then
    // restarts the launcher activity with CLEAR_TOP. The shown callers run on the UI thread, and
    // the Toast below needs that thread.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    prefs.edit().putString("invidyoUsername", "").commit();
    prefs.edit().putString("invidyoPassword", "").commit();
    prefs.edit().putString("socialPlatform", "").commit();
    prefs.edit().putString("socialAccessToken", "").commit();
    InvidyoStreamingServerApplication.setUsername("");
    InvidyoStreamingServerApplication.setPassword("");
    InvidyoStreamingServerApplication.setUserId("");
    // Clearing the default account only when the client is connected lets the next Google login
    // offer the account choice again.
    if (googleApiClient != null && googleApiClient.isConnected()) {
      com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(googleApiClient);
      googleApiClient.disconnect();
    }
    Intent launchIntent = getBaseContext().getPackageManager()
       .getLaunchIntentForPackage(getBaseContext().getPackageName());
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(launchIntent);
    Toast.makeText(getApplicationContext(), R.string.failed_to_login, Toast.LENGTH_LONG).show();
    // LoginActivity stays on screen, so its spinner is hidden here.
    if (this instanceof LoginActivity) {
      ((LoginActivity) this).hideLoadingState();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    // Forwarded first, so the Facebook callback sees every result, including ones for other
    // request codes.
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, responseCode, intent);
    }
    // Request code 0 is used both by resolveConnectionError or onConnectionFailed(ConnectionResult) and by the
    // UserRecoverableAuthException recovery. Any result other than RESULT_OK logs out and restarts
    // the app.
    if (requestCode == 0) {
      if (Activity.RESULT_OK != responseCode) {
        isConnecting = false;
        logoutAndRestart();
      } else {
        isResolving = false;
        // After a successful resolution, isResolving is cleared so later connection failures can
        // be resolved again, and connect() is called only when isConnecting() is not already true.
        if (googleApiClient != null && !googleApiClient.isConnecting()) {
          googleApiClient.connect();
        }
      }
    } else if (requestCode == 64206) { // Facebook login request code
      // A cancelled or failed Facebook screen logs out and restarts.
      if (Activity.RESULT_OK != responseCode) {
        logoutAndRestart();
      }
    }
  }

  @Override
  protected void onLoginRefreshed() {
    // Rebuilds the activity after KeepLoginService reports "refresh", and
    // overridePendingTransition(0, 0) hides the transition.
    recreate();
    overridePendingTransition(0, 0);
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    isConnecting = false;
    if (googleApiClient.isConnected()) {
      // An empty or null account name stops here, and no token task starts.
      email = com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient);
      Logger.logError("Acme", "Account is :" + email);
      if (email != null && !email.isEmpty()) {
        (addTask(new GoogleTokenTask())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
      }
    }
  }

  protected void resolveConnectionError() {
    // The resolution opens with request code 0, so its result reaches the code-0 branch of
    // onActivityResult. If sending fails, isResolving is cleared and a fresh connect is tried, and
    // a result without a resolution is left alone.
    if (connectionResult.hasResolution()) {
      try {
        isResolving = true;
        startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
           0, null, 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
        InvidyoStreamingServerApplication.logException(e);
        isResolving = false;
        googleApiClient.connect();
      }
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Failures that arrive while a resolution is open are ignored, as are failures with no
    // resolution.
    if (!isResolving) {
      if (result.hasResolution()) {
        try {
          isResolving = true;
          startIntentSenderForResult(result.getResolution().getIntentSender(),
             0, null, 0, 0, 0);
          if (googleApiClient.isConnected()) {
            com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(googleApiClient);
          }
        } catch (IntentSender.SendIntentException e) {
          InvidyoStreamingServerApplication.logException(e);
          isResolving = false;
          googleApiClient.connect();
        }
      }
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // Any suspension cause leads straight to a reconnect.
    googleApiClient.connect();
  }

  private void handleLoginResult(String login, String social) {
    // Any result except null, "failure", "unverified" and "notObtained" is a user id. On success
    // the email is saved as the username with an empty password, together with the platform.
    if (login != null && (!login.equals("failure") && !login.equals("unverified") && !login.equals("notObtained"))) {
      InvidyoStreamingServerApplication.setUsername(email);
      InvidyoStreamingServerApplication.setSocialLogin(social);
      InvidyoStreamingServerApplication.setUserId(login);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      prefs.edit().putString("invidyoUsername", email).commit();
      prefs.edit().putString("invidyoPassword", "").commit();
      prefs.edit().putString("socialPlatform", social).commit();
      // GCM registration happens only when this instance is exactly LoginActivity, not a subclass
      // of it, and only while the pushEnabled flag is set.
      if (ServerConstants.pushEnabled && (getClass().equals(LoginActivity.class))) {
        registerGcm(InvidyoStreamingServerApplication.getAppContext());
      }

      Logger.logError("Acme", social +
         " login success: " + login);
      // The wait lasts at most 500 ms plus 6 × 500 ms, so 3500 ms in all, before it gives up on
      // the email.
      int count = 0;
      try {
        Thread.sleep(500);
      } catch (InterruptedException ie) {
      }
      // Wait a little for the e-mail address to arrive
      while (email == null && count < 6) {
        count++;
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          break;
        }
      }
      // With no email, login stops here: keepLogin is cleared and no screen is opened.
      if (email != null) {
        (addTask(new RegisterTask())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        keepLogin = false;
      }
    } else if (login != null && login.equals("unverified")) {
      Logger.logError("Acme", social + " Login failed");
      logoutAndRestart();
    } else if (login != null && login.equals("notObtained")) {
      Logger.logError("Acme", social + " Login failed");
      // "notObtained" shows its own message, and then logoutAndRestart shows the generic failure
      // toast as well.
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.emailNotObtained), Toast.LENGTH_LONG).show();
      logoutAndRestart();
    } else {
      Logger.logError("Acme", social + " Login failed");
      logoutAndRestart();
    }
  }

  // Facebook login
  protected void startFacebookLogin() {
    // Does nothing if onCreate has not created the manager yet.
    if (facebookLoginManager != null) {
      facebookLoginManager.logInWithReadPermissions(SocialLoginBase.this, facebookPermissions);
    }
  }

  /**
   * Signs up on the server with the stored Facebook token and the app's abbreviation string, and
   * sends the result through handleLoginResult the same way as a login.
   */
  protected class FacebookSignupTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... string) {
      return fetchFacebookSignup(string);
    }

    @Override
    protected void onPostExecute(String result) {
      onFacebookSignupResult(result);
    }

    protected String fetchFacebookSignup(String... strings) {
      InvidyoStreamingServerApplication.trackEvent("Signup", "FacebookSignup", "Facebook Signup Called");
      return VmsClient.signUpWithSocial(InvidyoStreamingServerApplication.getSocialAccessToken(), getString(R.string.abbreviation), "facebook", InvidyoStreamingServerApplication.debugEnabled);
    }

    protected void onFacebookSignupResult(String result) {
      handleLoginResult(result, "facebook");
      removeTask(this);
    }
  }

  /**
   * Logs in with the stored Facebook token. An exception is logged and gives null, which
   * handleLoginResult treats as a failure. "failure" leads to a single signup attempt, and a
   * failed signup then logs out.
   */
  protected class FacebookLoginTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... string) {
      return fetchFacebookLogin(string);
    }

    @Override
    protected void onPostExecute(String result) {
      onFacebookLoginResult(result);
    }

    protected String fetchFacebookLogin(String... strings) {
      String loginResult = null;
      try {
        loginResult = VmsClient.loginWithSocial(InvidyoStreamingServerApplication.getSocialAccessToken(), "facebook", InvidyoStreamingServerApplication.debugEnabled);
      } catch (Exception e) {
        InvidyoStreamingServerApplication.logException(e);
      }
      return (loginResult);
    }

    protected void onFacebookLoginResult(String result) {
      super.onPostExecute(result);
      if ("failure".equals(result)) {
        (addTask(new FacebookSignupTask()))
           .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        removeTask(this);
      } else {
        handleLoginResult(result, "facebook");
        removeTask(this);
      }
    }
  }

  // Google login
  protected class GoogleLoginTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... string) {
      return fetchGoogleLogin(string);
    }

    @Override
    protected void onPostExecute(String result) {
      onGoogleLoginResult(result);
    }

    protected String fetchGoogleLogin(String... strings) {
      String loginResult = null;
      try {
        loginResult = VmsClient.loginWithSocial(InvidyoStreamingServerApplication.getSocialAccessToken(), "google", InvidyoStreamingServerApplication.debugEnabled);
      } catch (Exception e) {
        InvidyoStreamingServerApplication.logException(e);
      }
      return (loginResult);
    }

    protected void onGoogleLoginResult(String result) {
      super.onPostExecute(result);
      if ("failure".equals(result)) {
        (addTask(new GoogleSignupTask()))
           .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        removeTask(this);
      } else {
        handleLoginResult(result, "google");
        removeTask(this);
      }
    }
  }

  /**
   * Signs up with the stored Google token, and handleLoginResult processes the result.
   */
  protected class GoogleSignupTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... string) {
      return (fetchGoogleSignup(string));
    }

    @Override
    protected void onPostExecute(String result) {
      onGoogleSignupResult(result);
    }

    protected String fetchGoogleSignup(String... strings) {
      InvidyoStreamingServerApplication.trackEvent("Signup", "GoogleSignup", "Google Signup Called");
      return (VmsClient.signUpWithSocial(InvidyoStreamingServerApplication.getSocialAccessToken(),
         getString(R.string.abbreviation), "google", InvidyoStreamingServerApplication.debugEnabled));
    }

    protected void onGoogleSignupResult(String result) {
      handleLoginResult(result, "google");
      removeTask(this);
    }

  }

  /**
   * Gets an OAuth token for the account named in the first parameter and stores it. A null result
   * means getToken threw.
   */
  protected class GoogleTokenTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... string) {
      return fetchAccessToken(string);
    }

    @Override
    protected void onPostExecute(String result) {
      onAccessTokenResult(result);
    }

    protected String fetchAccessToken(String... strings) {
      String accessToken = null;
      // This local email shadows the static field and is only the task parameter.
      String email = strings[0];
      // GoogleAuthUtil takes scopes as an "oauth2:" prefix followed by space-separated scopes.
      String scopes = "oauth2: https://www.googleapis.com/auth/plus.login email";
      try {
        accessToken = GoogleAuthUtil.getToken(SocialLoginBase.this, email, scopes);
        InvidyoStreamingServerApplication.setSocialAccessToken(accessToken);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("socialAccessToken", InvidyoStreamingServerApplication.getSocialAccessToken()).commit();
      } catch (IOException transientEx) {
        InvidyoStreamingServerApplication.logException(transientEx);
      } catch (UserRecoverableAuthException e) {
        InvidyoStreamingServerApplication.logException(e);
        // The recovery screen opens with request code 0. A RESULT_OK answer makes onActivityResult
        // call connect() again, and any other answer logs out.
        isResolving = true;
        startActivityForResult(e.getIntent(), 0);
      } catch (GoogleAuthException authEx) {
        // getToken threw before the new token was stored, so the value cleared here is the one
        // stored earlier.
        GoogleAuthUtil.clearToken(SocialLoginBase.this,
           InvidyoStreamingServerApplication.getSocialAccessToken());
        InvidyoStreamingServerApplication.logException(authEx);
        Logger.logError("Acme", authEx.getMessage());
      } catch (Exception e) {
        InvidyoStreamingServerApplication.logException(e);
      }
      return (accessToken);
    }

    protected void onAccessTokenResult(String result) {
      super.onPostExecute(result);
      // A null result means getToken threw: the recovery screen, when one was opened, carries the
      // login on through onActivityResult; any other failure ends it.
      if (result == null) {
        if (!isResolving)
          logoutAndRestart();
        removeTask(this);
        return;
      }
      // The token is stored again here, after fetchAccessToken already stored it, before
      // GoogleLoginTask reads it.
      InvidyoStreamingServerApplication.setSocialAccessToken(result);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      prefs.edit().putString("socialAccessToken", InvidyoStreamingServerApplication.getSocialAccessToken()).commit();
      (addTask(new GoogleLoginTask()))
         .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      removeTask(this);
    }
  }

  /**
   * Gets a unique identifier. In debug mode this registers the device, and otherwise it uses the
   * stored app user id. A null identifier logs out, and a non-null one chooses the next screen the
   * way performLogin does.
   */
  protected class RegisterTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... string) {
      return registerAccount(string);
    }

    @Override
    protected void onPostExecute(String result) {
      onRegisterResult(result);
    }

    protected String registerAccount(String... string) {
      String uniqueIdentifier = null;
      try {
        if (InvidyoStreamingServerApplication.debugEnabled) {
          uniqueIdentifier = DeviceRegistrar.registerDevice(InvidyoStreamingServerApplication.getAppDeviceId(),
             InvidyoStreamingServerApplication.getMacId(),
             InvidyoStreamingServerApplication.getUsername(),
             Build.MODEL,
             Build.VERSION.RELEASE,
             InvidyoStreamingServerApplication.getHasFlash(),
             InvidyoStreamingServerApplication.getHasFace()
          );
        } else {
          uniqueIdentifier = InvidyoStreamingServerApplication.getAppUserId();
        }
      } catch (Exception e) {
        InvidyoStreamingServerApplication.logException(e);
      }
      return (uniqueIdentifier);
    }

    protected void onRegisterResult(String result) {
      super.onPostExecute(result);
      if (result != null) {
        InvidyoStreamingServerApplication.setUniqueIdentifier(result);
        // Set by performLogin on a LoginCheckTask retry, where success reopens the current intent.
        if (keepLogin) {
          startActivity(getIntent());
        } else {
          if (InvidyoStreamingServerApplication.getDeviceMode() == null) {
            startActivity(new Intent(SocialLoginBase.this, MainActivity2.class));
          } else {
              if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.BABY)) {
                  // Like the direct login, the BABY path does not call finish().
                  goToEncoding();
                  InvidyoStreamingServerApplication.trackEvent("Login", "GoogleLoginSuccess", "Google Login success");
                  keepLogin = false;
                  removeTask(this);
                  return;
              } else if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.PARENT)) {
                  startActivity(new Intent(SocialLoginBase.this, StreamListActivity.class));
              }
          }
        }

        InvidyoStreamingServerApplication.trackEvent("Login", "GoogleLoginSuccess", "Google Login success");
        finish();
        keepLogin = false;
        removeTask(this);
      } else {
        logoutAndRestart();
        removeTask(this);
      }
    }
  }

  /**
   * Static, so it can outlive the activity. It writes the static email field, which
   * handleLoginResult polls.
   */
  protected static class FacebookEmailCallback
     implements com.facebook.GraphRequest.GraphJSONObjectCallback {

    @Override
    public void onCompleted(org.json.JSONObject jsonObject,
       com.facebook.GraphResponse response) {
      if (jsonObject != null) {
        try {
          // A missing "email" key throws JSONException, and email then stays unchanged, as it does
          // when jsonObject is null. handleLoginResult may then time out.
          email = jsonObject.getString("email");
        } catch (org.json.JSONException e) {
          Logger.logException(e);
          return;
        }
      }
    }
  }
}
