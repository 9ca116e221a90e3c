/*
 * Implements the login and signup screen, which has a password form, a signup form that animates
 * in over it, and Google and Facebook social sign-in buttons. A password login runs LoginTask on
 * the thread pool; a signup runs registerAndLogin on the same pool, which creates the account and
 * then logs in. Both paths store the credentials in the application class and the default shared
 * preferences on success. They then pick the next screen from notificationStreamId and the device
 * mode. showLoadingState and hideLoadingState hide and restore the forms while a request is
 * pending.
 */
package tr.com.obbetec.invidyobabycam;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Scope;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tr.com.obbetec.core.util.DeviceRegistrar;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.invidyobabycam.util.RegistrationStore;

/**
 * Inherits progressBar, googleApiClient, isConnecting, connectionResult, notificationStreamId,
 * updateRunnable and the task and social-login helpers from SocialLoginBase; only their use here
 * is visible.
 */
public class LoginActivity extends SocialLoginBase {

	/**
	 * Written by SignupClickListener on the UI thread and read later by registerAndLogin on a pool
	 * thread, so they must be set before the signup task starts.
	 */
	protected String signupEmail;
	protected String signupPassword;
	protected String signupPasswordRepeat;
	View googleLoginButton;
	View facebookLoginButton;
	ImageView closeSignupButton;
	Button loginButton;
	Button signupButton;
	TextView signupFreeButton;
	TextView forgotPasswordLink;
	EditText signupUsernameField;
	EditText signupPasswordField;

	/**
	 * Posts through runOnUiThread so pool threads can call it; on the UI thread the Runnable runs
	 * at once. Each layout is null-checked before it is hidden, and the two signup field
	 * references are looked up again here.
	 */
	private void showLoadingState() {
		runOnUiThread(new Runnable() {
			public void run() {
				View loginForm = findViewById(R.id.loginFormLayout);
				View loginFooter = findViewById(R.id.signupFreeButtonLayout);
				if (loginForm != null)
					loginForm.setVisibility(View.INVISIBLE);
				if (loginFooter != null)
					loginFooter.setVisibility(View.INVISIBLE);
				signupUsernameField = (EditText)findViewById(R.id.signupUsername);
				signupPasswordField = (EditText)findViewById(R.id.signupPassword);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Reverses showLoadingState, making the login form and footer visible and hiding the shared
	 * progress bar.
	 */
	public void hideLoadingState() {
		runOnUiThread(new Runnable() {
			public void run() {
				View loginForm = findViewById(R.id.loginFormLayout);
				View loginFooter = findViewById(R.id.signupFreeButtonLayout);
				if (loginForm != null)
					loginForm.setVisibility(View.VISIBLE);
				if (loginFooter != null)
					loginFooter.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Back press shows the quit dialog instead of the default finish.
	 */
	@Override
	public void onBackPressed() {
		showQuitDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		this.setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);
		// Keeps the soft keyboard closed on entry and locks the screen to portrait.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(R.string.login_title);
		
		loginButton = (Button)findViewById(R.id.girisButton);
		signupButton = (Button)findViewById(R.id.kayitButton);
		googleLoginButton = findViewById(R.id.googleLoginButton);
		facebookLoginButton = findViewById(R.id.facebookLoginButton);
		closeSignupButton = (ImageView)findViewById(R.id.closeSignupFormButton);
		signupFreeButton = (TextView)findViewById(R.id.signupFreeButton);
		forgotPasswordLink = (TextView)findViewById(R.id.forgotPassword);
		progressBar = (ProgressBar)findViewById(R.id.finalProgressBar);
		ImageView loginLogo = (ImageView)findViewById(R.id.loginLogo);
		
		// A non-debug build replaces the layout's logo with a different drawable.
		if (!InvidyoStreamingServerApplication.debugEnabled)
			loginLogo.setImageResource(R.drawable.invidyo_logo);
		
		// Automatic Google sign-in runs only when the stored social login is "google" and a
		// username is already known. It builds a client with the Plus API, the Plus login scope
		// and the email scope.
		if (InvidyoStreamingServerApplication.getSocialLogin().equals("google") && InvidyoStreamingServerApplication.getUsername() != null && !InvidyoStreamingServerApplication.getUsername().isEmpty()) {
			showLoadingState();
			googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(com.google.android.gms.plus.Plus.API)
				.addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN).addScope(new Scope("email")).build();
			isConnecting = true;
			// The connect call and the wait run off the UI thread. The loop polls isConnecting
			// until it turns false or the thread is interrupted, and an interrupt only stops the
			// wait.
			new Thread(new Runnable() {
				@Override
				public void run() {
					googleApiClient.connect();
					while (googleApiClient.isConnecting()) {
						try {
							// A negative interval skips the sleep, so the loop re-checks at once.
							if (ServerConstants.pollIntervalMs > -1)
								Thread.sleep(ServerConstants.pollIntervalMs);
						} catch (InterruptedException e) {
							break;
						}
					}

					// If connectionResult is non-null once the wait ends, resolveConnectionError
					// is called; otherwise the outcome is left to the callbacks registered on the
					// client.
					if (connectionResult != null) {
						resolveConnectionError();
					}
				}
			}).start();
			// Returning here leaves every listener below unset and the close-button layout
			// unsized, so the screen stays in its loading state.
			return;
		} else if (InvidyoStreamingServerApplication.getSocialLogin().equals("facebook")) {
			// Unlike the Google branch, a stored Facebook login starts sign-in and still falls
			// through to wire up the rest of the screen.
			startFacebookLogin();
		}
		
		// Any extras bundle triggers a toast with its "errorMessage" string.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			Toast.makeText(getApplicationContext(), extras.getString("errorMessage"), Toast.LENGTH_LONG).show();
		}

		signupButton.setOnClickListener(new SignupClickListener());
		// Repeats the automatic Google sign-in sequence on demand, with a fresh client for each
		// tap.
		googleLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingState();
				googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(LoginActivity.this)
					.addConnectionCallbacks(LoginActivity.this)
					.addOnConnectionFailedListener(LoginActivity.this)
					.addApi(com.google.android.gms.plus.Plus.API)
					.addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN).addScope(new Scope("email")).build();
				isConnecting = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						googleApiClient.connect();
						while (googleApiClient.isConnecting()) {
							try {
								if (ServerConstants.pollIntervalMs > -1)
									Thread.sleep(ServerConstants.pollIntervalMs);
							} catch (InterruptedException e) {
								break;
							}
						}
	
						if (connectionResult != null) {
							resolveConnectionError();
						}
					}
				}).start();
			}
		});
		facebookLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingState();
				startFacebookLogin();
			}
		});
		// Disables the button so a second tap can't start a second LoginTask; onPostExecute
		// enables it again. The credentials go into the application class first because LoginTask
		// reads them from there, not from its parameters.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingState();
				progressBar.setVisibility(View.VISIBLE);
				loginButton.setEnabled(false);
				EditText usernameField = ((EditText)findViewById(R.id.textUsername));
				EditText passwordField = ((EditText)findViewById(R.id.textPassword));
				InvidyoStreamingServerApplication.setUsername(usernameField.getText().toString());
				InvidyoStreamingServerApplication.setPassword(passwordField.getText().toString());
				addTask(new LoginTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		});
		// Plays the shrink animation on the signup form. The login form and footer reappear as it
		// starts, and the signup form is hidden and the close button's scale reset once it ends.
		closeSignupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shrink the signup form away
				final View signupForm = findViewById(R.id.signupFormLayout);
				final View signupFreeFooter = findViewById(R.id.signupFreeButtonLayout);
				final View loginForm = findViewById(R.id.loginFormLayout);
			    Animation formAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.form_shrink_from_bottom);

			    // Start animation
			    formAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						loginForm.setVisibility(View.VISIBLE);
						signupFreeFooter.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						signupForm.setVisibility(View.INVISIBLE);
						closeSignupButton.setScaleX(1);
						closeSignupButton.setScaleY(1);
					}
				});
			    
			    signupForm.startAnimation(formAnimation);
			}
		});
		// Pressing scales the close button to 1.2 times its size over 200 ms. Releasing resets it
		// and fires the click listener above.
		closeSignupButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(closeSignupButton, "scaleX", 1f, 1.2f);
					ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(closeSignupButton, "scaleY", 1f, 1.2f);
					AnimatorSet scaleAnimation = new AnimatorSet();
					scaleAnimation.setDuration(200);
					scaleAnimation.play(scaleAnimationX).with(scaleAnimationY);
					scaleAnimation.start();
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					v.performClick();
					closeSignupButton.setScaleX(1f);
					closeSignupButton.setScaleY(1f);
				}
				// Consuming every event means the click listener fires only through the
				// performClick on ACTION_UP.
				return true;
			}
		});
		// Plays the grow animation on the signup form; FormAnimationListener swaps the visible
		// forms when it ends.
		signupFreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Grow the signup form in
				final View signupForm = findViewById(R.id.signupFormLayout);
				final View signupFreeFooter = findViewById(R.id.signupFreeButtonLayout);
				final View loginForm = findViewById(R.id.loginFormLayout);
			    Animation formAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.form_grow_from_bottom);

			    // Start animation
			    formAnimation.setAnimationListener(new FormAnimationListener(signupForm, loginForm, signupFreeFooter));
			    
			    signupForm.startAnimation(formAnimation);
			}
		});
		// Opens the password reset page with an ACTION_VIEW intent, which Android hands to a
		// browser.
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://portal.example/vms/responsive/resetPassword.htm");
		        Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(forgotPasswordIntent);
			}
		});
		// The link turns white while pressed and back to the theme blue on release, when the click
		// is fired. Returning true consumes the events, as with the close button.
		forgotPasswordLink.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					forgotPasswordLink.setTextColor(getResources().getColor(R.color.white));
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					forgotPasswordLink.setTextColor(getResources().getColor(R.color.invidyoTextBlue));
					v.performClick();
				}
				return true;
			}
		});
		
		final EditText password = (EditText)findViewById(R.id.textPassword);
		// The keyboard's Done action on the password field submits the form as if the login button
		// were tapped; other actions are left unhandled.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (EditorInfo.IME_ACTION_DONE == actionId) {
					loginButton.performClick();
					handled = true;
				}
				return handled;
			}
		});
		
		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The forgot-password link shows only while the password field is empty and is
				// removed from the layout once text is typed.
				if (s.length() != 0)
					forgotPasswordLink.setVisibility(View.GONE);
				else if (s.length() == 0)
					forgotPasswordLink.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Size the close button's layout to the button and keep its right margin non-negative
		closeSignupButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The container takes the button's measured height, and its first two children each take
		// half of it; those children must be RelativeLayouts or the casts fail.
		int measuredHeight = closeSignupButton.getMeasuredHeight();
		RelativeLayout buttonForm = (RelativeLayout)findViewById(R.id.closeSignupFormButtonLayout);
		ViewGroup.LayoutParams rlParams = buttonForm.getLayoutParams();
		rlParams.height = measuredHeight;
		RelativeLayout buttonVerticalLeft = (RelativeLayout)buttonForm.getChildAt(0);
		ViewGroup.LayoutParams verticalButtonParams = buttonVerticalLeft.getLayoutParams();
		verticalButtonParams.height = measuredHeight / 2;
		RelativeLayout buttonVerticalRight = (RelativeLayout)buttonForm.getChildAt(1);
		verticalButtonParams = buttonVerticalRight.getLayoutParams();
		verticalButtonParams.height = measuredHeight / 2;
		RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)closeSignupButton.getLayoutParams();
		// The right margin is the padding_xxlarge size minus half the button height, clamped at
		// zero. For example, 48 px padding and a 40 px button give 48 - 20 = 28; a 120 px button
		// gives 48 - 60 = -12, which becomes 0.
		int rightMarginToSet = getResources().getDimensionPixelSize(R.dimen.padding_xxlarge) - measuredHeight / 2;
		if (rightMarginToSet < 0)
			rightMarginToSet = 0;
		buttonParams.setMargins(0, 0, rightMarginToSet, 0);
		closeSignupButton.setLayoutParams(buttonParams);
	}

	/**
	 * Runs on a pool thread from the signup task, so every view change is posted with
	 * runOnUiThread. Signup returns a message: null means signup failed, "-14" gets the
	 * email-already-exists toast, and any other value moves on to a login with the new
	 * credentials.
	 */
	public void registerAndLogin() {
		// The first and last name sent are default string resources; the form collects only the
		// email and the passwords.
		String message = VmsClient.signUp(getText(R.string.default_name).toString(), getText(R.string.default_surname).toString(), signupEmail, signupPassword);
		if (message != null) {
			if (message.equals("-14")) { //failure
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
						signupButton.setEnabled(true);
						signupButton.setText(R.string.signup_button);
						Toast.makeText(getApplicationContext(), R.string.email_already_exists, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				InvidyoStreamingServerApplication.setUsername(signupEmail);
				InvidyoStreamingServerApplication.setPassword(signupPassword);
				// Waits one second between signup and login, and an interrupt only cuts the wait
				// short.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// Pool threads have no Looper, so one is prepared for this thread before the login
				// work and quit once it ends.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
	
				message = VmsClient.login(InvidyoStreamingServerApplication.getUsername(), InvidyoStreamingServerApplication.getPassword());
				// A login succeeds when its message is non-null and neither "failure" nor
				// "unverified"; the message is then kept as the user id.
				boolean loggedIn = message != null && !message.equals("failure") && !message.equals("unverified");
				if (loggedIn) {
					Intent keepLoginServiceIntent = new Intent(this, KeepLoginService.class);
					startService(keepLoginServiceIntent);
					InvidyoStreamingServerApplication.setUserId(message);
					// Each credential is written with its own edit and a blocking commit, so both
					// are on disk before navigation.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					prefs.edit().putString("invidyoUsername", InvidyoStreamingServerApplication.getUsername()).commit();
					prefs.edit().putString("invidyoPassword", InvidyoStreamingServerApplication.getPassword()).commit();
					Logger.logError("Acme", "Login success");
					// In a debug build the unique identifier comes from registering this device
					// and model; otherwise it is the application's stored app user id. A null
					// result skips navigation.
					if (InvidyoStreamingServerApplication.debugEnabled)
						message = DeviceRegistrar.registerDevice(InvidyoStreamingServerApplication.getAppDeviceId(), InvidyoStreamingServerApplication.getMacId(), InvidyoStreamingServerApplication.getUsername(), Build.MODEL, Build.VERSION.RELEASE, InvidyoStreamingServerApplication.getHasFlash(), InvidyoStreamingServerApplication.getHasFace());
					else
						message = InvidyoStreamingServerApplication.getAppUserId();
					if (message != null) {
						InvidyoStreamingServerApplication.setUniqueIdentifier(message);
						// Unlike LoginTask, this path registers for push whenever push is enabled,
						// without asking RegistrationStore first.
						if (ServerConstants.pushEnabled)
							registerGcmSilently(InvidyoStreamingServerApplication.getAppContext());
						InvidyoStreamingServerApplication.trackEvent("Login", "SignupLoginSuccess", "Signup Login success");
						if (notificationStreamId != null) {
							startActivity(new Intent(this, InvidyoStreamingServerApplication.defaultActivity).putExtra("notificationStreamId", notificationStreamId));
						} else if (InvidyoStreamingServerApplication.getDeviceMode() == null) {
							startActivity(new Intent(this, MainActivity2.class));
						} else if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.BABY)) {
								// BABY mode starts encoding, posts updateRunnable, quits the
								// looper and returns before finish is reached; the other targets
								// start an activity and fall through.
								goToEncoding();
								runOnUiThread(updateRunnable);
								Looper looper = Looper.myLooper();
								if (looper != null)
									looper.quit();
								return;
						 } else if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.PARENT)) {
							
							startActivity(new Intent(this, StreamListActivity.class));
						}
					}
				} else if (message != null && message.equals("unverified")) {
					Logger.logError("Acme", "Unverified Account");
					showSignupLoginFailure(R.string.failed_to_login_unverified);
				} else {
					Logger.logError("Acme", "Login failed");
					showSignupLoginFailure(R.string.failed_to_login);
				}
				// Runs for a success and a login failure alike, so the UI update and the looper
				// quit also happen when the screen stays open.
				runOnUiThread(updateRunnable);
				Looper looper = Looper.myLooper();
				if (looper != null)
					looper.quit();
				// A failed login keeps this screen, the only one left, so the user can log in later.
				if (loggedIn)
					finish();
			}
		} else {
			// A null signup message restores the signup button and shows the generic signup
			// failure.
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
					signupButton.setEnabled(true);
					signupButton.setText(R.string.signup_button);
					Toast.makeText(getApplicationContext(), R.string.failed_to_signup, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/** The account is made but its login failed: the signup form comes back with the reason. */
	private void showSignupLoginFailure(final int text) {
		// Posted to the UI thread because registerAndLogin calls it from a pool thread.
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.progressBar2).setVisibility(View.INVISIBLE);
				signupButton.setEnabled(true);
				signupButton.setText(R.string.signup_button);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Logs in with the credentials held in the application class and returns a status for
	 * onPostExecute: empty when navigation was handled, "unverified", or "failed".
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// The empty default stays only on the success path, which tells onPostExecute to leave
			// the loading state in place.
			String status = "";
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			String message = VmsClient.login(InvidyoStreamingServerApplication.getUsername(), InvidyoStreamingServerApplication.getPassword());
			Logger.logInfo("Acme", "Login result " + message);
			// Applies the same success test as registerAndLogin and performs the same service
			// start, preference writes and identifier lookup.
			if (message != null && !message.equals("failure") && !message.equals("unverified")) {
				Intent keepLoginServiceIntent = new Intent(LoginActivity.this, KeepLoginService.class);
				startService(keepLoginServiceIntent);
				InvidyoStreamingServerApplication.setUserId(message);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString("invidyoUsername", InvidyoStreamingServerApplication.getUsername()).commit();
				prefs.edit().putString("invidyoPassword", InvidyoStreamingServerApplication.getPassword()).commit();
				Logger.logError("Acme", "Login success");
				if (InvidyoStreamingServerApplication.debugEnabled) {
					message = DeviceRegistrar.registerDevice(InvidyoStreamingServerApplication.getAppDeviceId(), InvidyoStreamingServerApplication.getMacId(), InvidyoStreamingServerApplication.getUsername(), Build.MODEL, Build.VERSION.RELEASE, InvidyoStreamingServerApplication.getHasFlash(), InvidyoStreamingServerApplication.getHasFace());
				} else
					message = InvidyoStreamingServerApplication.getAppUserId();
				if (message != null) {
					InvidyoStreamingServerApplication.setUniqueIdentifier(message);
					// Push registration happens only when push is enabled and RegistrationStore
					// reports it is needed.
					if (ServerConstants.pushEnabled && RegistrationStore.needsRegistration(InvidyoStreamingServerApplication.getAppContext()))
						registerGcmSilently(InvidyoStreamingServerApplication.getAppContext());

					if (notificationStreamId != null) {
						startActivity(new Intent(LoginActivity.this, InvidyoStreamingServerApplication.defaultActivity).putExtra("notificationStreamId", notificationStreamId));
					} else if (InvidyoStreamingServerApplication.getDeviceMode() == null) {
						startActivity(new Intent(LoginActivity.this, MainActivity2.class));
					} else if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.BABY)) {
							// BABY mode records the success event and returns the empty status at
							// once, skipping finish and the looper quit below.
							goToEncoding();
		                    InvidyoStreamingServerApplication.trackEvent("Login", "LoginSuccess", "Login success"); 
							return status;
					 } else if (InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.PARENT)) {
						startActivity(new Intent(LoginActivity.this, StreamListActivity.class));
					}
					InvidyoStreamingServerApplication.trackEvent("Login", "LoginSuccess", "Login success"); 
					// Reached after a notification, no-mode, PARENT or other-mode routing; the
					// activity closes after the event is recorded.
					finish();
				} else
					status = "failed";

			} else if (message != null && message.equals("unverified")) {
				status = "unverified";
				Logger.logError("Acme", "Login failed");
			} else {
				Logger.logError("Acme", "Login failed");
				status = "failed";
			}
			// Quits the looper prepared at the top on every path except the BABY early return.
			Looper looper = Looper.myLooper();
			if (looper != null)
				looper.quit();
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			// An empty status means the task already navigated, so the forms stay hidden. For
			// example, a "failure" login leads to "failed", then the failed_to_login toast, then
			// hideLoadingState.
			if (!status.isEmpty()) {
				if (status.equals("unverified")) {
					Toast.makeText(getApplicationContext(), R.string.failed_to_login_unverified, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.failed_to_login, Toast.LENGTH_LONG).show();
				}
				hideLoadingState();
			}
			// Runs for every status so the button is usable again, and removeTask balances the
			// addTask from the click handler.
			loginButton.setEnabled(true);
			removeTask(this);
		}

	}
	
	/**
	 * Checks the signup fields on the UI thread and, only when they pass, starts registerAndLogin
	 * on the thread pool.
	 */
	private class SignupClickListener implements android.view.View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			signupEmail = ((EditText)findViewById(R.id.signupUsername)).getText().toString();
			signupPassword = ((EditText)findViewById(R.id.signupPassword)).getText().toString();
			signupPasswordRepeat = ((EditText)findViewById(R.id.signupPasswordRepeat)).getText().toString();
        	Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        	Matcher matcher = pattern.matcher(signupEmail);
        	boolean matchFound = matcher.matches();
      
			
			// Checks run in order and only the first failure is shown. Blank means empty after
			// trimming, but the password comparison uses the untrimmed text.
			if (signupEmail.trim().isEmpty() || signupPassword.trim().isEmpty() || signupPasswordRepeat.trim().isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.signupError_allAreasMustBeFilled, Toast.LENGTH_LONG).show();
			} else if (!matchFound) {
				Toast.makeText(getApplicationContext(), R.string.signupError_wrongEmailFormat, Toast.LENGTH_LONG).show();
			} else if (!signupPassword.equals(signupPasswordRepeat)) {
				// Blanks the button text and shows progressBar2 in its place. registerAndLogin and
				// showSignupLoginFailure undo this when signup or login fails.
				Toast.makeText(getApplicationContext(), R.string.signupError_passwordsDontMatch, Toast.LENGTH_LONG).show();
			} else {
				InvidyoStreamingServerApplication.trackEvent("Signup", "Signup", "Signup Called"); 
				signupButton.setEnabled(false);
				signupButton.setText("");
				View progressBarLogin = findViewById(R.id.progressBar2);
				progressBarLogin.setVisibility(View.VISIBLE);
				progressBarLogin.animate();
				// signup request
				AsyncTask<String, Void, String> signupAsyncTask = new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						// Any exception from the signup and login sequence is passed to
						// logException, so the task itself always returns null.
						try {
							registerAndLogin();
						} catch (Exception e) {
							InvidyoStreamingServerApplication.logException(e);
						}
						return null;
					}
				};
				// Registered with addTask like LoginTask, and run on the thread pool rather than
				// the serial executor.
				addTask(signupAsyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}
	}
	
	/**
	 * Static, so it holds only the three views passed in and no reference to the activity.
	 */
	private static class FormAnimationListener implements Animation.AnimationListener {

		private final View signupForm;
		private final View loginForm;
		private final View signupFreeFooter;

		public FormAnimationListener(View signupForm, View loginForm, View signupFreeFooter) {
			this.signupForm = signupForm;
			this.loginForm = loginForm;
			this.signupFreeFooter = signupFreeFooter;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		/**
		 * Swaps forms once the grow animation finishes: the signup form stays visible and the
		 * login form and footer are hidden.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			signupForm.setVisibility(View.VISIBLE);
			loginForm.setVisibility(View.INVISIBLE);
			signupFreeFooter.setVisibility(View.INVISIBLE);
		}
	}
}
