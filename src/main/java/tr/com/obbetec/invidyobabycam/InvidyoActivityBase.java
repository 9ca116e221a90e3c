/*
 * Base activity that hides the system bars, wires up a left navigation drawer whose first row
 * shows the user name, and runs background tasks for login checking, network and version checking,
 * logout and push registration. Each such task is registered in runningTasks through addTask or
 * addListTask, removes itself in onPostExecute, and is cancelled in onStop if still pending.
 * onResume starts a network and version check that can send the user to StartAppActivity, while
 * LoginCheckTask can send them to LoginActivity. A CLOSE_ALL broadcast finishes each instance
 * whose receiver is registered, from onCreate to onDestroy. A Handler using message 0 merges
 * repeated requests to re-enter immersive mode into a single pending hide.
 */
package tr.com.obbetec.invidyobabycam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.ContentViewEvent;
import com.appsee.Appsee;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.model.PushSubscription;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VersionChecker;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.invidyobabycam.adapters.MenuAdapter;
import tr.com.obbetec.invidyobabycam.util.RegistrationStore;

@SuppressLint("NewApi")
public class InvidyoActivityBase extends Activity {
	
	/**
	 * Shared formatters: day-first dates with slashes, a compact month-day-year string with no
	 * separators, and 24-hour times; being static, every instance and every task uses the same
	 * objects.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	protected static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("MMddyyyy");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Created while the class is initialized, so it posts to the looper of the thread that first
	 * loads this class.
	 */
	public static Handler uiHandler = new Handler();
	
	private BroadcastReceiver closeAllReceiver;
	
	protected DrawerLayout drawerLayout;
	protected ListView drawerList;
	/**
	 * Rebuilt by setupDrawer and setupMenuButton from the string-array resource, with the user
	 * name, or "Baby Cam" when none is set, inserted at index 0, so every resource item sits one
	 * position lower in the drawer than in the array.
	 */
	protected List<String> menuItems = new ArrayList(10);
	ImageView menuButton;
	private int page;
	protected ProgressBar progressBar;
	TextView actionBarTitle;
	TextView statusView;
	/**
	 * Read by updateRunnable; set it before posting the runnable, because a null value leaves
	 * statusView unchanged.
	 */
	protected String statusText;
	
	ActionBar actionBar;
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	
	Camera2 settingsCamera;
	
	/**
	 * Touches views, so it must run on the main thread; each view is null-checked because a
	 * subclass may have no progress bar or status view.
	 */
	protected Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			if(progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			if(statusText != null && statusView != null) {
				statusView.setText(statusText);
			}
		}
	};
	
	/**
	 * Every task started through addTask or addListTask is kept here until it removes itself or
	 * onStop cancels it.
	 */
	List<AsyncTask> runningTasks = new ArrayList<AsyncTask>(10);

	/**
	 * Base flags that hideSystemUi combines with the navigation-hiding and sticky immersive flags;
	 * changing this field changes what is hidden on API 19 and later.
	 */
	int immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
	
	
	/**
	 * getRealMetrics reports the full display size, including areas taken by system bars, so the
	 * value does not shrink while bars are shown; it does swap with rotation.
	 */
	protected int getScreenHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		return metrics.heightPixels;
	}
	
	protected int getScreenWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		return metrics.widthPixels;
	}
	/**
	 * Toggles the left drawer; drawerLayout must already be set by setupDrawer, setupMenuButton or
	 * lockDrawerClosed before the button is clicked.
	 */
	protected View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			}else {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		}
		
	};
	
	String orientation = "land";
	
	/**
	 * Must run after a content view containing R.id.drawer_layout and R.id.left_drawer is set, and
	 * after onCreate has found menuButton in the custom action bar; otherwise the lookups or
	 * setOnClickListener act on null.
	 */
	protected void setupDrawer() {
		menuItems.clear();
		// A new list replaces the field, so the adapter created below holds this list, not the one
		// cleared just above.
		menuItems = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.menu_items)));
		menuItems.add(0, InvidyoStreamingServerApplication.getUsername()==null?"Baby Cam":InvidyoStreamingServerApplication.getUsername());
		
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
		drawerList = (ListView) root.findViewById(R.id.left_drawer);
		
		drawerList.setAdapter(new MenuAdapter(this, R.layout.menu_item, menuItems));
		// Set the list's click listener
		drawerList.setOnItemClickListener(drawerItemClickListener);
		
		menuButton.setOnClickListener(menuClickListener);
		
		// Widens the drawer list to the drawer_menu_width dimension, overriding whatever width the
		// layout gave it.
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerList.getLayoutParams();
		params.width = getResources().getDimensionPixelSize(R.dimen.drawer_menu_width);
		drawerList.setLayoutParams(params);
		
		// A transparent scrim keeps the content under the open drawer from being dimmed.
		drawerLayout.setScrimColor(getResources().getColor(R.color.transparent));
		// The toggle serves only as the drawer listener here: both opening and closing rebuild the
		// options menu.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.drawable.menu_icon, R.string.cikis, R.string.cikis ) {
			
			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// Reverses the hide done in onCreate, so screens that set up the drawer show the custom
		// action bar.
		actionBar.show();
	}
	
	/**
	 * Same drawer wiring as setupDrawer, but with a button supplied by the caller, no drawer
	 * listener, and the action bar left hidden.
	 */
	protected void setupMenuButton(ImageView button) {
		menuButton = button;
		menuItems.clear();
		menuItems = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.menu_items)));
		menuItems.add(0, InvidyoStreamingServerApplication.getUsername()==null?"Baby Cam":InvidyoStreamingServerApplication.getUsername());
		
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
		drawerList = (ListView) root.findViewById(R.id.left_drawer);
		
		
		drawerList.setAdapter(new MenuAdapter(this, R.layout.menu_item, menuItems));
		// Set the list's click listener
		drawerList.setOnItemClickListener(drawerItemClickListener);
		
		menuButton.setOnClickListener(menuClickListener);
		
		
		drawerLayout.setScrimColor(getResources().getColor(R.color.transparent));
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerList.getLayoutParams();
		params.width = getResources().getDimensionPixelSize(R.dimen.drawer_menu_width);
		drawerList.setLayoutParams(params);
	}
	
	/*
	 * Handles clicks on the drawer menu items
	 */
	
	protected AdapterView.OnItemClickListener drawerItemClickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int clickedPosition, long id) {
			// Closes the drawer at once; the chosen action runs 250 ms later through the drawer's
			// message queue.
			if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			}
			drawerLayout.postDelayed(new Runnable() {
				@Override
				public void run() {

					// Debug mode maps rows 1 to 5 to baby mode, parent mode, about, help and
					// logout; otherwise rows 1 to 3 are stream list, camera setup and logout. Row
					// 0 is the user-name header and does nothing.
					if(InvidyoStreamingServerApplication.debugEnabled) {
						if(1 == clickedPosition) {
							// Switches only when not already in baby mode, so a repeated tap on
							// row 1 leaves the current activity running.
							if(InvidyoStreamingServerApplication.getDeviceMode() == null || !InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.BABY)) {
								InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.BABY);
								((MenuAdapter) drawerList.getAdapter()).notifyDataSetChanged();
								goToEncoding();
							}
						}else if(2 == clickedPosition) {
							// Sets the shared paused flag before switching to parent mode;
							// finishing afterwards keeps Back from returning to this activity.
							EncodingActivity.paused.set(true);
							InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.PARENT);
							((MenuAdapter) drawerList.getAdapter()).notifyDataSetChanged();
							startActivity(new Intent(InvidyoActivityBase.this, StreamListActivity.class));
							finish();
						}else if(3 == clickedPosition) {
							startActivity(new Intent(InvidyoActivityBase.this, AboutActivity.class));
						}else if(4 == clickedPosition) {
							startActivity(new Intent(InvidyoActivityBase.this, HelpActivity.class));
						}else if(5 == clickedPosition) {
							EncodingActivity.paused.set(true);
							// Logout runs on the thread pool and is tracked, so leaving the screen
							// before it completes cancels it in onStop.
							addTask(new LogoutTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
						}else {
							// A row past the handled ones, such as 6 in debug mode, is only marked
							// checked and the drawer closed.
							if(clickedPosition != 0) {
								drawerList.setItemChecked(clickedPosition, true);
								drawerLayout.closeDrawer(drawerList); 
							}
						}
					}else {
						if(1 == clickedPosition) {
							startActivity(new Intent(InvidyoActivityBase.this, StreamListActivity.class));
							finish();
						}else if(2 == clickedPosition) {
							startActivity(new Intent(InvidyoActivityBase.this, CameraSetupActivity.class));
						}else if(3 == clickedPosition) {
							addTask(new LogoutTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
						}else {
							if(clickedPosition != 0) {
								drawerList.setItemChecked(clickedPosition, true);
								drawerLayout.closeDrawer(drawerList); 
							}
						}
						
					}
				}
			}, 250);
		}
	};
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Optional analytics and crash-reporting hooks run only when their ServerConstants
		// switches are on.
		if(ServerConstants.appseeEnabled) {
			Appsee.start(getResources().getString(R.string.com_appsee_apikey));
		}
		
		// The full-screen window flag is set here; hiding the navigation bar comes later from
		// hideSystemUi.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Logger.logDebug("CamApp","onCreate called from " + this.getClass().toString());
		
		if(ServerConstants.analyticsEnabled) {
			((InvidyoStreamingServerApplication)getApplication()).getTracker(InvidyoStreamingServerApplication.TrackerId.APP_TRACKER);
		}
		
		if(ServerConstants.crashlyticsEnabled) {
			com.crashlytics.android.answers.Answers.getInstance().logContentView(new ContentViewEvent().putContentName(this.getClass().getSimpleName()).putContentType("Activity"));
		}
		
		
		// The custom action bar supplies actionBarTitle and menuButton and starts hidden; without
		// an action bar these fields stay null, so setupDrawer, resetMenuButton and
		// lockDrawerClosed need one.
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.action_bar_layout);
			actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
			menuButton = (ImageView) actionBar.getCustomView().findViewById(R.id.action_bar_menu);
			actionBar.hide();
		}
		
		// Any CLOSE_ALL broadcast finishes this activity; the receiver stays registered until
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE_ALL");
		
		closeAllReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	           finish();
	        }
	    };
	    
	    registerReceiver(closeAllReceiver, intentFilter);
		
		// An initialToast string extra is shown as a long toast each time onCreate runs with this
		// intent, including after the activity is recreated; without the extra nothing is shown.
		Intent intent = getIntent();
		if(intent != null) {
			String toastText = intent.getStringExtra("initialToast");
			if(toastText != null) {
				Logger.logInfo("CamApp", "Starting activity with toast: " + toastText);
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from another activity shows the content with the drawer closed, even if it was
		// open when the user left.
		if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(ServerConstants.analyticsEnabled) {
			// Paired with reportActivityStop in onStop.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	
	protected final int defaultMode = 1;
	
	/**
	 * Message 0 is the only message used; scheduleHide and onWindowFocusChanged remove pending
	 * ones first, so at most one hide is queued.
	 */
	private final Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideSystemUi();
		}
	};
	
	/**
	 * Empty by default; subclasses override it.
	 */
	protected void onLoginRefreshed() {};
	
	protected void hideSystemUi() {
		// Set the IMMERSIVE flag and hide the navigation bar.
		View decorView = getWindow().getDecorView();
		// API 19 and later get sticky immersive mode, where a swipe briefly reveals the bars and
		// they hide again; older versions clear all flags and keep the bars visible.
		if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			decorView.setSystemUiVisibility(immersiveFlags
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			
		}else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with deactivateApp in onPause.
		com.facebook.appevents.AppEventsLogger.activateApp(this);
		
		hideSystemUi();
		Logger.logInfo("CamApp", "InvidyoActivityBase onresume begin");
		
		// Exact class match: CheckNetworkTask redirects to StartAppActivity on failure, so running
		// it there would keep restarting that screen; subclasses of StartAppActivity still run the
		// check.
		if(!this.getClass().equals(StartAppActivity.class)) {
			addTask(new CheckNetworkTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}
		
		Logger.logDebug("CamApp","onResume called from " + this.getClass().toString());

		Logger.logInfo("CamApp", "InvidyoActivityBase onResume end");
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.facebook.appevents.AppEventsLogger.deactivateApp(this);
		Logger.logDebug("CamApp","onPause called from " + this.getClass().toString());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled task never runs onPostExecute, so it never removes itself: the list lets go
		// of them here.
		for(AsyncTask task: runningTasks) {
			task.cancel(true);
		}
		runningTasks.clear();
		if(ServerConstants.analyticsEnabled) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logDebug("CamApp","onDestroy called from " + this.getClass().toString());
		
		// Skipped when onCreate never created the receiver.
		if(closeAllReceiver != null) {
			unregisterReceiver(closeAllReceiver);
		}
	}
	
	/**
	 * Public route to Back handling, including any subclass override of onBackPressed.
	 */
	public void goBack() {
		onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Returns its argument so the call can chain executeOnExecutor; a task that never calls
	 * removeTask stays in the list until onStop.
	 */
	public AsyncTask<String,Void,String> addTask(AsyncTask<String,Void,String> task) {
		runningTasks.add(task);
		return task;
	}
	
	/**
	 * Same as addTask for tasks whose result is a push-subscription list; both kinds share
	 * runningTasks.
	 */
	public AsyncTask<String,Void,List<PushSubscription>> addListTask(AsyncTask<String,Void,List<PushSubscription>> task) {
		runningTasks.add(task);
		return task;
	}
	
	/**
	 * Removing a task that is no longer listed, such as one already cleared by onStop, does
	 * nothing.
	 */
	public void removeTask(AsyncTask<String,Void,String> task) {
		runningTasks.remove(task);
	}
	
	public void removeListTask(AsyncTask<String,Void,List<PushSubscription>> task) {
		runningTasks.remove(task);
	}
	
	
	
	protected void startLoginCheck() {
		addTask(new LoginCheckTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
	}
	
	public void showActionBar() {
		if (actionBar != null) {
			actionBar.show();
		}
	}
	
	public void hideActionBar() {
		if (actionBar != null) {
			actionBar.hide();
		}
	}
	
	/**
	 * Called by LogoutTask when the stored social login is "facebook"; ends that SDK's login
	 * session.
	 */
	protected void logoutFacebook() {
		if(LoginManager.getInstance() != null) {
			LoginManager.getInstance().logOut();
		}
	}
	
	/**
	 * Undoes lockDrawerClosed's button change, restoring the menu icon and drawer toggle and
	 * hiding the action bar; it leaves the drawer lock mode as it was.
	 */
	protected void resetMenuButton() {
		actionBarTitle.setText("");
		menuButton.setImageResource(R.drawable.menu_icon);
		menuButton.setOnClickListener(menuClickListener);
		actionBar.hide();
	}
	
	/**
	 * Turns the menu button into a close button that acts as Back, and looks up the drawer views
	 * again so the lock applies even if no setup method ran; with no drawer in the layout only the
	 * button changes.
	 */
	protected void lockDrawerClosed() {
		menuButton.setImageResource(R.drawable.close_button);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
				
			}
		});
		actionBar.show();
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		
		if(drawerLayout != null && drawerList != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerList);
		}
	}
	
	/**
	 * Not cancelable, so Back or an outside tap cannot dismiss it; Quit sends the whole task to
	 * the background without finishing, and Cancel only closes the dialog.
	 */
	protected void showQuitDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.are_you_sure_quit);
		alert.setCancelable(false);
		
		
		alert.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				moveTaskToBack(true);
			}
		});

		alert.setNegativeButton(R.string.cancel_s, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
	
	/**
	 * Gets a token in the background, sends it to the server with the debug flag, then stores it
	 * locally, so the id is saved only after the server call returns; the status text is logged on
	 * the main thread.
	 */
	public void registerGcm(Context context) {
		if (RegistrationStore.isPlayServicesAvailable(context)) {
			addTask(new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					String msg = "";
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
						// Reported here as "GCM null", while registerGcmSilently returns "" in
						// this case.
						if (gcm == null) {
							msg = "GCM null";
						}else {
							String regid = gcm.register("YOUR_GCM_SENDER_ID");
							msg = "Device registered";
							VmsClient.registerDevice(regid, InvidyoStreamingServerApplication.debugEnabled);
							RegistrationStore.saveRegistrationId(context, regid);
							Logger.logInfo("CamApp", "GCM REGISTERED");
						}
					} catch (IOException ex) {
						// An IOException skips the remaining steps, so a failed token request
						// saves nothing.
						msg = "Error :" + ex.getMessage();
						InvidyoStreamingServerApplication.logException(ex);
					}
					
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					Logger.logInfo("CamApp", msg);
					removeTask(this);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}
	}
	
	/**
	 * The drawer's baby-mode row calls this; by default it opens EncodingActivity and finishes
	 * this activity.
	 */
	protected void goToEncoding() {
		startEncodingActivity();
	}
	
	protected void startEncodingActivity() {
		startActivity(new Intent(InvidyoActivityBase.this, EncodingActivity.class));
		finish();
	}
	
	/**
	 * Blocking version of registerGcm; it must not run on the main thread.
	 * Returns its status message: "Device registered", the error, or "" when nothing was tried.
	 */
	public String registerGcmSilently(Context context) {
		String msg = "";
		if (RegistrationStore.isPlayServicesAvailable(context)) {
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				if (gcm != null) {
					String regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered";
					VmsClient.registerDevice(regid, InvidyoStreamingServerApplication.debugEnabled);
					RegistrationStore.saveRegistrationId(context, regid);
					Logger.logInfo("CamApp", "GCM REGISTERED");
				}
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
				// Unlike registerGcm, the failure is also logged at error level here.
				Logger.logError("CamApp", msg);
				InvidyoStreamingServerApplication.logException(ex);
				
			}
		}
		return msg;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus, for example after a dialog closes, re-hides the bars after 300 ms; losing
		// focus cancels any pending hide.
		if(hasFocus) {
			scheduleHide(300);
		}else {
			hideHandler.removeMessages(0);
		}
	}
	
	/**
	 * Restarts the delay: calls at 0 ms and 200 ms, each with 300, give a single hide at 500 ms.
	 */
	protected void scheduleHide(int delayMillis) {
		hideHandler.removeMessages(0);
		hideHandler.sendEmptyMessageDelayed(0, delayMillis);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.logInfo("CamApp", newConfig.toString());
		// Putting a hardware keyboard away re-hides the bars after 300 ms; other configuration
		// changes are only logged.
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			scheduleHide(300);
		}
	}
	
	/**
	 * A null result or "failure" sends the user to LoginActivity and finishes this activity; any
	 * other result keeps it open. The task removes itself either way.
	 */
	protected class LoginCheckTask extends AsyncTask<String,Void,String> {
		
		@Override
		protected String doInBackground(String... params) {
			String loginRes = KeepLoginService.login();
			Logger.logError("CamApp", "Login res " + InvidyoActivityBase.this.getClass().getSimpleName() + " : " + loginRes);
			return loginRes;
		}
		
		@Override
		protected void onPostExecute(String loginRes) {
			super.onPostExecute(loginRes);
			if(loginRes == null || loginRes.equals("failure")) {
				startActivity(new Intent(InvidyoActivityBase.this, LoginActivity.class));
				finish();
			}
			removeTask(this);
		};
	}
	
	private class LogoutTask extends AsyncTask<String,Void,String> {
		
		
		@Override
		protected String doInBackground(String... params) {
			String res;
			try {
				// Whatever the logout call returns is turned into text, and only the text "true"
				// counts as success; lastLoginTime is reset only when that call does not throw.
				res = String.valueOf(VmsClient.logout(RegistrationStore.getRegistrationId(InvidyoStreamingServerApplication.getAppContext())));
				KeepLoginService.lastLoginTime.set(0);
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
				// Any exception becomes "networkfailure", which onPostExecute treats like every
				// other non-"true" result.
				res = "networkfailure";
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(String res) {
			// Only "true" clears local state; any other result leaves the user logged in and says
			// so.
			if(res.equals("true")) {
				// Each key is written in its own synchronous commit; the text values become "" and
				// the expiration time becomes -1.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				prefs.edit().putString("invidyoUsername", "").commit();
				prefs.edit().putString("invidyoPassword", "").commit();
				prefs.edit().putString("socialPlatform", "").commit();
				prefs.edit().putString("socialAccessToken", "").commit();
				prefs.edit().putString("registration_id", "").commit();
				prefs.edit().putLong("onServerExpirationTimeMs", -1).commit();
				prefs.edit().putString("deviceMode", "").commit();
				
				InvidyoStreamingServerApplication.setUsername("");
				InvidyoStreamingServerApplication.setPassword("");
				InvidyoStreamingServerApplication.setUserId("");
				InvidyoStreamingServerApplication.setDeviceMode(null);
				
				InvidyoStreamingServerApplication.getWatchers().clear();
				
				NotificationManager mNotifyMgr =
				        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNotifyMgr.cancel(1);
				
				prefs.edit().remove("previousSetupFinished").commit();
				prefs.edit().remove("setupCameraName").commit();
		    	prefs.edit().remove("setupPassword").commit();
		    	prefs.edit().remove("setupKey").commit();
		    	prefs.edit().remove("ssid").commit();
		    	prefs.edit().remove("timezone").commit();
		    	prefs.edit().remove("setupExpire").commit();
		    	prefs.edit().remove("currentSetupState").commit();
		    	
				// Read before setSocialLogin("") below clears it; reversing these steps would skip
				// the social sign-out.
				if(InvidyoStreamingServerApplication.getSocialLogin().equals("google")) {
					new GoogleSignInHelper().connect(InvidyoActivityBase.this);
				}else if(InvidyoStreamingServerApplication.getSocialLogin().equals("facebook")) {
					logoutFacebook();
				}
				
				InvidyoStreamingServerApplication.setSocialLogin("");
				InvidyoStreamingServerApplication.setSocialAccessToken(null);
				
				// Relaunches the app's launcher activity with CLEAR_TOP and then finishes this
				// one, so the user starts again logged out.
				Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
		                getBaseContext().getPackageName() );
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(launchIntent);
						
				
				
				finish();
				removeTask(this);
			} else {
				Toast.makeText(getApplicationContext(), R.string.retryText, Toast.LENGTH_LONG).show();
				removeTask(this);
			}
		};
	}
	
	/**
	 * No connection, any exception, or a "mandatory" version-check answer sends the user to
	 * StartAppActivity; a null or any other answer leaves the activity as it is.
	 */
	private class CheckNetworkTask extends AsyncTask<String,Void,String> {
		
		@Override
		protected String doInBackground(String... params) {
			String res;
			try {
				if(VmsClient.isNetworkConnected(InvidyoStreamingServerApplication.getAppContext())) {
					res = VersionChecker.checkVersion("90004");
				}else {
					res = "networkfailure";
				}
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
				res = "networkfailure";
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			if(res != null && (res.equals("mandatory") || res.equals("networkfailure"))) {
				startActivity(new Intent(InvidyoActivityBase.this, StartAppActivity.class));
				finish();
			}
			removeTask(this);
		};
	}
	
	
}
