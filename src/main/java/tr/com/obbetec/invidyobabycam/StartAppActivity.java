/*
 * On each resume a background task checks the network and the client version, and its result picks
 * one of three routes. A "mandatory" result shows a dialog that cannot be cancelled and leads to
 * the store. A network failure, or a null result, shows a retry dialog that starts a new check.
 * Any other result calls setupIntro. That method either logs in on a new thread or builds the
 * three-page intro pager once. While the pager moves, the dot alphas are set from scrollState,
 * written by onPageScrollStateChanged, and tabNumber, written by onPageSelected and kept across
 * recreation under "TAB_NUMBER".
 */
package tr.com.obbetec.invidyobabycam;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VersionChecker;
import tr.com.obbetec.core.util.VmsClient;

public class StartAppActivity extends SocialLoginBase {

	/**
	 * Index of the selected intro page, 0 to 2. The pager opens on it, and the dot fading compares
	 * the scrolled position against it.
	 */
	int tabNumber;
	/**
	 * Last scroll state passed to the pager listener; the dot fading branches on dragging and
	 * settling only.
	 */
	protected int scrollState;

	/**
	 * Stays null until setupIntro builds the intro, so null means the intro is not built yet.
	 */
	private ViewPager viewPager;

	private PagerAdapter introAdapter;

	ImageButton continueButton;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the current intro page
		if (viewPager != null) {
			int position = viewPager.getCurrentItem();
			// Written under the same key that onRestoreInstanceState reads back.
			savedInstanceState.putInt("TAB_NUMBER", position);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		if (savedInstanceState != null) {
			// getInt gives 0 when the key is absent, for example when the bundle was saved before
			// the pager existed, so the first page is restored.
			tabNumber = savedInstanceState.getInt("TAB_NUMBER");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh check is started on every resume, so the decision between update, retry and
		// intro is made again each time the screen comes back.
		addTask(new VersionCheckTask()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is locked, so a rotation never recreates the activity. Only other
		// recreations go through the saved "TAB_NUMBER".
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void setupIntro() {
		// check if intro is done already
		// request user to login
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The stored preference must be exactly "true" to skip the intro. An unset preference
		// gives "", so the intro is shown.
		String skipIntro = null;
		// With alwaysSkipIntro set the intro is always skipped, regardless of the stored
		// preference.
		if (ServerConstants.alwaysSkipIntro)
			skipIntro = "true";
		else
			skipIntro = sharedPref.getString("invidyoSkipIntro", "");

		// A notification stream id also skips the intro. The login runs on a new thread, off the
		// UI thread that called this method.
		if (skipIntro.equals("true") || notificationStreamId != null) {
			new Thread() {
				public void run() {
					performLogin(false);
				}
			}.start();
		} else if (viewPager == null) {
			// The check runs again on each resume: an intro already shown keeps its pager and pages.
			setContentView(R.layout.activity_startapp);
			continueButton = (ImageButton) findViewById(R.id.buttonContinue);
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			// Each of the three pages comes from PageFragment.newInstance with its own index.
			introAdapter = new IntroPagerAdapter(getFragmentManager());
			viewPager.setAdapter(introAdapter);

			/**
			 * Small page indicator dots above view pager
			 */
			final View positionOneBlue = findViewById(R.id.positionOneBlue);
			final View positionOneGrey = findViewById(R.id.positionOneGrey);
			final View positionTwoBlue = findViewById(R.id.positionTwoBlue);
			final View positionTwoGrey = findViewById(R.id.positionTwoGrey);
			final View positionThreeBlue = findViewById(R.id.positionThreeBlue);
			final View positionThreeGrey = findViewById(R.id.positionThreeGrey);

			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					invalidateOptionsMenu();
					// Written when a page is selected, before any settling scroll that follows.
					// The fading branches below rely on this order.
					tabNumber = position;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					super.onPageScrolled(position, positionOffset, positionOffsetPixels);

					View leftOverlay = null;
					View leftUnderlay = null;
					View rightOverlay = null;
					View rightUnderlay = null;
					// Position 2 is the last page and has no dot to its right, so nothing is faded
					// there.
					if (2 == position) {
						return;
					} else if ((ViewPager.SCROLL_STATE_DRAGGING == scrollState && tabNumber == position)
							|| (ViewPager.SCROLL_STATE_SETTLING == scrollState && tabNumber > position)) {

						// Forward movement: a drag off the current page toward the next one, or a
						// settle after tabNumber has already moved to the next page. The left
						// dot's blue fades out and the right dot's blue fades in. For position 0
						// at offset 0.25: dot one blue 0.75 and grey 0.25, dot two blue 0.25 and
						// grey 0.75.
						switch (position) {
						case 0:
							leftOverlay = positionOneBlue;
							leftUnderlay = positionOneGrey;
							rightOverlay = positionTwoBlue;
							rightUnderlay = positionTwoGrey;
							break;
						case 1:
							leftOverlay = positionTwoBlue;
							leftUnderlay = positionTwoGrey;
							rightOverlay = positionThreeBlue;
							rightUnderlay = positionThreeGrey;
							break;
						default:
							break;
						}

						// The views stay null only when the switch has no case for the position.
						if (leftOverlay != null) {
							leftOverlay.setAlpha(1 - positionOffset);
						}

						if (leftUnderlay != null) {
							leftUnderlay.setAlpha(positionOffset);
						}

						if (rightUnderlay != null) {
							rightUnderlay.setAlpha(1 - positionOffset);
						}

						if (rightOverlay != null) {
							rightOverlay.setAlpha(positionOffset);
						}

					} else if ((ViewPager.SCROLL_STATE_DRAGGING == scrollState && position < tabNumber)
							|| (ViewPager.SCROLL_STATE_SETTLING == scrollState && position == tabNumber)) {

						// Backward movement: a drag toward the left page, or a settle onto it
						// after it was selected. The labels are swapped against the branch above,
						// and so are the formulas, so each dot gets the same alpha as there. For
						// position 1 at offset 0.4: dot two blue 0.6, dot three blue 0.4.
						switch (position) {
						case 0:
							leftOverlay = positionTwoBlue;
							leftUnderlay = positionTwoGrey;
							rightOverlay = positionOneBlue;
							rightUnderlay = positionOneGrey;
							break;
						case 1:
							leftOverlay = positionThreeBlue;
							leftUnderlay = positionThreeGrey;
							rightOverlay = positionTwoBlue;
							rightUnderlay = positionTwoGrey;
							break;
						default:
							break;
						}

						if (leftOverlay != null) {
							leftOverlay.setAlpha(positionOffset);
						}

						if (leftUnderlay != null) {
							leftUnderlay.setAlpha(1 - positionOffset);
						}

						if (rightUnderlay != null) {
							rightUnderlay.setAlpha(positionOffset);
						}

						if (rightOverlay != null) {
							rightOverlay.setAlpha(1 - positionOffset);
						}

					}
				}

				/**
				 * Capture the current ViewPager scroll state. This is used
				 * when fading the page indicator dots.
				 * 
				 * @param state
				 *            The new scroll state.
				 */
				@Override
				public void onPageScrollStateChanged(int state) {
					super.onPageScrollStateChanged(state);
					scrollState = state;
				}
			});

			// Reopens the pager on the page restored from the saved state, or on the first page.
			viewPager.setCurrentItem(tabNumber);

			// Sets the starting dots without any scroll: the blue of the selected dot is 1 and its
			// grey 0, and the other dots are the reverse. A tabNumber outside 0 to 2 leaves the
			// layout's own alphas.
			switch (tabNumber) {
			case 0:
				positionOneBlue.setAlpha(1);
				positionOneGrey.setAlpha(0);
				positionTwoBlue.setAlpha(0);
				positionTwoGrey.setAlpha(1);
				positionThreeBlue.setAlpha(0);
				positionThreeGrey.setAlpha(1);
				break;
			case 1:
				positionOneBlue.setAlpha(0);
				positionOneGrey.setAlpha(1);
				positionTwoBlue.setAlpha(1);
				positionTwoGrey.setAlpha(0);
				positionThreeBlue.setAlpha(0);
				positionThreeGrey.setAlpha(1);
				break;
			case 2:
				positionOneBlue.setAlpha(0);
				positionOneGrey.setAlpha(1);
				positionTwoBlue.setAlpha(0);
				positionTwoGrey.setAlpha(1);
				positionThreeBlue.setAlpha(1);
				positionThreeGrey.setAlpha(0);
				break;
			default:
				break;
			}

		}
	}

	private static class IntroPagerAdapter extends FragmentPagerAdapter {

		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return PageFragment.newInstance(pos);
		}

		@Override
		public int getCount() {
			// Three pages, to match the three dot pairs and the early return at position 2.
			return 3;
		}

	}

	// Async task for network
	private class VersionCheckTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			return checkInternet(urls);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, which the dialogs and setupIntro need.
			handleVersionResult(result);
		}

		/**
		 * Returns "networkfailure" when there is no connection or when anything throws. Otherwise
		 * it returns whatever VersionChecker returns for the fixed version string.
		 */
		protected String checkInternet(String... urls) {
			try {
				Logger.logInfo("Obbetec", "StartApp internet check");
				String res = null;

				if (!VmsClient
						.isNetworkConnected(InvidyoStreamingServerApplication
								.getAppContext()))
					// No connection
					res = "networkfailure";
				else {
					// check if client version is up to date
					res = VersionChecker.checkVersion("90004");
				}
				Logger.logInfo("Obbetec", "StartApp internet check end");

				return res;
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
			}
			// Reached only through the catch, so an exception leads to the retry dialog.
			return "networkfailure";
		}

		protected void handleVersionResult(String res) {
			Logger.logInfo("Obbetec", "onPostExecute Version Check returned "
					+ res);
			super.onPostExecute(res);
			// Only the exact string "mandatory" blocks the app. Other strings, apart from
			// "networkfailure", fall through to setupIntro.
			if (res != null && res.equals("mandatory")) {
				// Update needed
				Logger.logError("Obbetec", "UPDATE NEEDED");
				AlertDialog.Builder alert = new AlertDialog.Builder(
						StartAppActivity.this);
				alert.setTitle(R.string.update_message);
				// The dialog cannot be cancelled, so the store button is its only way out.
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.go_to_store,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=tr.com.obbetec.invidyobabycam"));
								startActivity(intent);
								// Finishing after the store opens keeps the outdated client from
								// going on.
								finish();
							}
						});
				alert.show();

				// remove task since the case is handled
				removeTask(this);

			} else if (res == null || res.equals("networkfailure")) {
				// No connection

				// Network connection failure
				Logger.logError("Obbetec", "NETWORK FAILURE");
				// Show retry alert
				AlertDialog.Builder alert = new AlertDialog.Builder(
						StartAppActivity.this);
				alert.setTitle(R.string.retryText);
				alert.setCancelable(false);
				alert.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								((InvidyoStreamingServerApplication) InvidyoStreamingServerApplication
										.getAppContext()).readDeviceId();
								// Re-reads the device id and then starts a whole new check, so
								// each retry can again end in any of the three routes.
								addTask(new VersionCheckTask()).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] {});
							}
						});
				alert.show();

				// remove task since the case is handled
				removeTask(this);

			} else // proceed
				setupIntro();

		}
	}
}
