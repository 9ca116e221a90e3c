/*
 * Lets the user name this device as a camera, then registers it with the server and waits until it
 * is listed as set up. The next button swaps the result layout for a searching layout, copies the
 * edited name into deviceName and runs SetupTask on the thread pool. The task calls
 * verifyConnection in the background and then either moves on to encoding or restores the form
 * with a toast. deviceName is volatile because the UI thread writes it and the background task
 * reads it.
 */
package tr.com.obbetec.invidyobabycam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.util.VmsClient;

@SuppressLint("NewApi")
public class StreamNameActivity extends InvidyoActivityBase {

	/**
	 * Defaults to brand plus model, shown in the name field until the user edits it.
	 */
	private volatile String deviceName = Build.BRAND + " " + Build.MODEL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.Theme_FullScreenLight);

		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_streamname);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setupDrawer();

		((TextView) findViewById(R.id.textName)).setText(deviceName);

		((TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("");

		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				findViewById(R.id.Layout_with_result).setVisibility(View.GONE);
				findViewById(R.id.Layout_searching).setVisibility(View.VISIBLE);

				deviceName = ((TextView) findViewById(R.id.textName)).getText().toString();

				// An empty String array is passed because the task ignores its parameters; the
				// task is registered through addTask and dropped with removeTask in handleResult.
				addTask(new SetupTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		});

	}

	/**
	 * Registers this device with the server and then polls until the first stream reports it is
	 * set up. Blocks for up to about nine seconds of polls without a set-up stream, so call it only
	 * off the UI thread. Returns "success" or "failed".
	 */
	private synchronized String verifyConnection() {

		String setupResult = "";

		try {

			String ip = null;

			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			// When Wi-Fi is off, ip stays null and is sent to the server as null.
			if (wifiManager.isWifiEnabled()) {

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				int ipAddress = wifiInfo.getIpAddress();

				ip = Formatter.formatIpAddress(ipAddress);
			}

			String result = VmsClient.sendSetupInfo(InvidyoStreamingServerApplication.getUniqueIdentifier(),
					InvidyoStreamingServerApplication.getAppUserId(), deviceName, ip);

			// Only the first pipe-separated field decides the outcome; for example a reply
			// beginning "welcome|" starts polling, while any other first field fails at once.
			String[] resArray = result.split("\\|");

			if (resArray[0].equalsIgnoreCase("welcome") || resArray[0].equalsIgnoreCase("end_setup")
					|| resArray[0].equalsIgnoreCase("new_version") || resArray[0].equalsIgnoreCase("restart_mobroxy")) {

				setupResult = "success";

				int errCount = 0;

				// poll until the camera reports as set up, giving up after repeated empty responses
				while (true) {

					List<Camera2> list = VmsClient.getStreamListBySerial(
							InvidyoStreamingServerApplication.getUniqueIdentifier());

					// Empty or null lists, and a first camera not yet set up, count toward the
					// give-up limit.
					if (list != null && list.size() > 0) {

						if (list.get(0).isSetup()) {

							return setupResult;
						}
						errCount++;
					} else {

						errCount++;
					}

					// The poll gives up on the ninth response without a set-up camera, about nine
					// seconds at one poll per second.
					if (errCount > 8) {

						return "failed";
					}

					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						return setupResult;
					}

				}
			} else {
				// A rejected registration posts a what=0 message with its text to uiHandler and
				// reports "failed" without polling.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "Kamera kayıtlı değil";
				uiHandler.sendMessage(msg);
				setupResult = "failed";
			}

		} catch (IOException e) {

			InvidyoStreamingServerApplication.logException(e);

			Message msg = new Message();
			msg.what = 0;
			msg.obj = "Bağlantı hatası";
			setupResult = "failed";

		}

		return setupResult;

	}

	@SuppressWarnings("rawtypes")
	private class SetupTask extends AsyncTask {

		/**
		 * Wraps verifyConnection so that any unchecked exception thrown there also becomes
		 * "failed".
		 */
		protected String checkConnection(String... params) {

			String result = "";

			try {

				result = verifyConnection();

			} catch (Exception e) {

				InvidyoStreamingServerApplication.logException(e);

				result = "failed";

			}

			return result;

		}

		@SuppressWarnings("unchecked")
		protected void handleResult(String result) {

			super.onPostExecute(result);

			// Any result other than "failed" counts as success, while null is treated as failure.
			if (result != null && !result.equals("failed")) {

				goToEncoding();
				removeTask(this);

			} else {

				// Undoes the searching state set by the next button, so the form is shown again
				// and the user can retry.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						InvidyoStreamingServerApplication.showToast("Lütfen internet bağlantınızı kontrol edin");
						findViewById(R.id.Layout_searching).setVisibility(View.GONE);
						findViewById(R.id.Layout_with_result).setVisibility(View.VISIBLE);
					}
				});

				removeTask(this);
			}

		}

		/**
		 * With raw AsyncTask types the parameters arrive as Object[]; the cast to String[] works
		 * because the next button passes a String array.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return checkConnection((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

	}

}
