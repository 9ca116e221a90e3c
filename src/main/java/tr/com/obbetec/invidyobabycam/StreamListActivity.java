/*
 * Shows the user's cameras in a cover-flow carousel, ordered with online cameras first. On every
 * resume a login check starts, and StreamLoadTask fetches the list up to five times until it gets
 * a non-empty one. It then fills the carousel, or shows the no-result layout. A one-thread
 * scheduler runs CarouselRefreshTask 30 seconds after resume and then again 30 seconds after each
 * run ends. Each run replaces the carousel items whose event time, online state or status changed.
 * When a notification stream id is present, onCreate sets no layout: it starts LoginCheckTask and
 * finishes. That task opens the matching camera's watch screen, reopens the list, or falls back to
 * the standard login.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.invidyobabycam.adapters.CameraListAdapter;
import tr.com.obbetec.invidyobabycam.util.ImageLoader;
import tr.com.obbetec.invidyobabycam.views.CoverFlowCarousel;

public class StreamListActivity extends SocialLoginBase {
	/**
	 * Never assigned here, so the carousel opens at position 0 unless other code sets it.
	 */
	int selectedPosition;
	ImageLoader imageLoader;
	LinearLayout retryLayout;
	ProgressDialog progressDialog;
	/**
	 * Handle of the scheduled refresh. It is cancelled and cleared on pause, so each resume
	 * schedules exactly one new refresh.
	 */
	private ScheduledFuture<?> refreshTask;
	/**
	 * One thread, so refresh runs never overlap, and none of them runs on the UI thread.
	 */
	private final ScheduledExecutorService refreshExecutor = Executors
			.newScheduledThreadPool(1);

	Button setupButton;

	/**
	 * Null until the first successful load, and the refresh task does nothing until then.
	 */
	CameraListAdapter carouselAdapter = null;

	/**
	 * Matches by serial, not by reference, and returns the first match. It returns -1 for a null
	 * list or camera, or when no serial matches. For example, serials [A, B, C] and a camera with
	 * serial B give 1.
	 */
	public static int indexOf(List<Camera2> list, Camera2 camera) {
		if ((list == null) || (camera == null)) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSerial().equals(camera.getSerial()))
				return i;
		}
		return -1;
	}

	@Override
	public void onBackPressed() {
		// Back always leads to MainActivity2, whatever screen came before.
		Intent intent = new Intent(this, MainActivity2.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.logInfo("Obbetec", "StreamList resume 1");

		startLoginCheck();

		addTask(new StreamLoadTask()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});

		// Fixed delay rather than fixed rate, so a slow fetch pushes the next run back instead of
		// letting runs pile up.
		refreshTask = this.refreshExecutor.scheduleWithFixedDelay(
				new CarouselRefreshTask(), 30, 30, TimeUnit.SECONDS);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshTask != null) {
			// Passing true interrupts a refresh that is already running, not only future ones.
			refreshTask.cancel(true);
			refreshTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Stops the executor thread for good. It belongs to this instance and is never restarted.
		refreshExecutor.shutdownNow();
	}

	/**
	 * Static and volatile, so it is shared by every instance. Each fetch by the load, refresh and
	 * login paths replaces the whole reference, and the UI runnables read the latest one.
	 */
	static volatile List<Camera2> streamList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView, so the views inflated afterwards use this
		// theme.
		setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);

		if (notificationStreamId != null) {
			// from notification
			addTask(new LoginCheckTask()).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { notificationStreamId });
			// Finishes at once. The task's result handler then starts the next screen.
			finish();
		} else {
			setContentView(R.layout.activity_streamlist);
			setupDrawer();
			TextView actionBartitle = (TextView) getActionBar()
					.getCustomView().findViewById(R.id.action_bar_title);
			actionBartitle.setText(this.getResources().getString(
					R.string.camera_selection));

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			this.imageLoader = new ImageLoader(getApplicationContext());

			retryLayout = (LinearLayout) findViewById(R.id.retry_button);

			retryLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry restarts this activity with the same intent, so onCreate and onResume
					// run again from scratch.
					Intent intent = getIntent();
					finish();
					startActivity(intent);

				}
			});

			setupButton = (Button) findViewById(R.id.setupButton);

			setupButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StreamListActivity.this,
							CameraSetupActivity.class);
					finish();
					startActivity(intent);

				}
			});

			// With debug off, the retry control is hidden, the setup button and alternative
			// no-device text are shown, and the device mode is set to PARENT.
			if (!InvidyoStreamingServerApplication.debugEnabled) {
				retryLayout.setVisibility(View.GONE);
				setupButton.setVisibility(View.VISIBLE);
				TextView noDeviceText = (TextView) findViewById(R.id.noDevice2);
				noDeviceText.setText(this.getResources().getString(
						R.string.no_device2_alter));
				InvidyoStreamingServerApplication.setDeviceMode(
						InvidyoStreamingServerApplication.DeviceMode.PARENT);
			}

		}
	}

	private class StreamLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return loadStreams(params);
		}

		/**
		 * Makes at most five tries. A null list uses a try with no wait, and an empty list waits
		 * one second first. For example, null, null, empty, empty, empty gives three one-second
		 * sleeps and then the no-result layout.
		 */
		protected String loadStreams(String... params) {
			try {

				// Making sure that looper exists for this thread.
				if (Looper.myLooper() == null)
					Looper.prepare();
				final Looper myLooper = Looper.myLooper();
				int iter = 0;
				while (5 > iter) {
					streamList = VmsClient.getStreamList(true);
					if (streamList == null) {
						iter++;
						continue;
					}

					// move online cameras to top of the list
					Collections.sort(streamList, new Comparator() {

						// online cameras come first
						public int compareCameras(Camera2 c1, Camera2 c2) {
							if (c1.isOnline() && !c2.isOnline()) {
								return -1;
							}

							if (c2.isOnline() && !c1.isOnline()) {
								return 1;
							}

							return 0;
						}

						@Override
						public int compare(Object lhs, Object rhs) {
							return compareCameras((Camera2) lhs,
									(Camera2) rhs);
						}
					});

					Logger.logInfo("Obbetec",
							"Getting stream list :" + iter);
					if (streamList.size() > 0) {
						// View and adapter work has to run on the UI thread. The adapter wraps the
						// sorted shared list.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CoverFlowCarousel carousel = (CoverFlowCarousel) findViewById(R.id.carousel);
								carouselAdapter = new CameraListAdapter(
										StreamListActivity.this, streamList);
								carousel.setAdapter(carouselAdapter);
								carousel.setSelection(selectedPosition);
								carousel.setSlowDownCoefficient(1);
								carousel.setSpacing(1.1f);
								findViewById(R.id.Layout_searching)
										.setVisibility(View.GONE);
								findViewById(R.id.Layout_with_result)
										.setVisibility(View.VISIBLE);
							}
						});
						// The looper is quit before this early return, because the cleanup at the
						// end is not reached on success.
						if (myLooper != null)
							myLooper.quit();
						return null;
					}

					Logger.logInfo("Obbetec", "StreamList resume 5");
					try {
						// An interrupt only cuts this wait short, and the loop goes on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					iter++;
				}

				// Reached after five tries without a non-empty list.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.Layout_searching).setVisibility(
								View.GONE);
						findViewById(R.id.layout_no_result).setVisibility(
								View.VISIBLE);
					}
				});
			} catch (Exception e) {
				// An exception is only logged and skips the layout switch, so the searching layout
				// stays visible.
				InvidyoStreamingServerApplication.logException(e);
			}

			// Cleaning up
			final Looper myLooper = Looper.myLooper();
			if (myLooper != null)
				myLooper.quit();
			return null;

		}
	}

	private class CarouselRefreshTask implements Runnable {

		@Override
		public void run() {
			try {
				// Skips all work until the first load has built the adapter.
				if (carouselAdapter != null) {
					// refresh carousel
					Logger.logInfo("Obbetec", "Refreshing carousel contents");
					streamList = VmsClient.getStreamList(true);

					if (streamList == null)
						Logger.logInfo("Obbetec",
								"No refresh for carousel contents (ERROR)");
					else {
						// move online cameras to top of the list
						Collections.sort(streamList, new Comparator() {

							// online cameras come first
							public int compareCameras(Camera2 c1, Camera2 c2) {
								if (c1.isOnline() && !c2.isOnline()) {
									return -1;
								}

								if (c2.isOnline() && !c1.isOnline()) {
									return 1;
								}

								return 0;
							}

							@Override
							public int compare(Object lhs, Object rhs) {
								return compareCameras((Camera2) lhs,
										(Camera2) rhs);
							}
						});

						// check if some camera's update time, online state or
						// status is changed
						boolean changes = false;
						// Each fetched camera is matched to carousel items by serial, and a
						// matching item is replaced in place when its event time, online state or
						// status differs. Fetched cameras not in the carousel are not added, and
						// items missing from the fetch stay, so the count never changes.
						for (Camera2 camera : streamList) {
							for (int i = 0; i < carouselAdapter.getCount(); i++) {
								if (camera.getSerial().equals(
										carouselAdapter.getItems().get(i)
												.getSerial())) {
									// found camera, check if change is needed
									if (camera.getLastEventTime() != carouselAdapter
											.getItems().get(i).getLastEventTime()
											|| camera.isOnline() != carouselAdapter
													.getItems().get(i)
													.isOnline()
											|| !camera.getStatus().equals(
													carouselAdapter.getItems()
															.get(i).getStatus())) {

										// set new item at pos i
										carouselAdapter.getItems().set(i, camera);
										changes = true;
									}
								}
							}
						}

						if (changes) {
							// notify
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									carouselAdapter.notifyDataSetChanged();
								}
							});

							Logger.logInfo("Obbetec",
									"Some items refreshed in carousel contents");
						} else
							Logger.logInfo("Obbetec",
									"No refresh for carousel contents");
					}
				}
			} catch (Exception e) {
				// Catching here keeps the schedule going, because a scheduled task that throws
				// gets no further runs.
				InvidyoStreamingServerApplication.logException(e);
			}
		}
	}

	private class LoginCheckTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... streamIds) {
			return loginCheck(streamIds);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			onLoginResult(result);
		}

		/**
		 * Runs the login off the UI thread. The ids passed in are not read, because the result
		 * handler matches against notificationStreamId.
		 */
		protected String loginCheck(String... streamIds) {

			String loginRes = KeepLoginService.login();
			Logger.logError("Obbetec",
					"Login res " + StreamListActivity.this.getClass().getSimpleName() + " : "
							+ loginRes);
			return loginRes;

		}

		/**
		 * Any non-null result other than "failure" counts as a successful login. A null result or
		 * "failure" falls back to performLogin(true).
		 */
		protected void onLoginResult(String loginRes) {
			super.onPostExecute(loginRes);
			if (loginRes != null && !loginRes.equals("failure")) {
				// Checking which stream was cached
				streamList = VmsClient.getStreamList(true);
				if (streamList != null) {
					for (Camera2 camera : streamList) {
						// The camera whose id matches the notification's stream id opens its watch
						// screen, and the route ends there.
						if (camera.getId() == Long.valueOf(notificationStreamId)) {
							// => switch to watch screen
							camera.setType("s");
							// The camera, with its type changed just above, goes to the watch
							// screen as the serializable extra "currentResource".
							Intent intent = new Intent(StreamListActivity.this,
									StreamWatchActivity2.class);
							Bundle extras = new Bundle();
							extras.putSerializable("currentResource", camera);
							intent.putExtras(extras);
							startActivity(intent);
							// Returns at once, so the list screen below is not opened and
							// removeTask is not called twice.
							removeTask(this);
							return;
						}
					}
				}

				// => switch to list screen
				Intent intent = new Intent(StreamListActivity.this,
						StreamListActivity.class);
				// When the list is null or no camera matches, a fresh StreamListActivity is opened
				// and this one finishes.
				startActivity(intent);
				finish();

			} else {
				// perform standard login
				performLogin(true);

			}

			// Runs for both the list route and the standard-login route.
			removeTask(this);
		}
	}

}
