/*
 * Runs a camera encoder screen. On resume it registers the device if needed, loads camera settings
 * from the server, configures the encoder and binds the local RTSP and HTTP server services, then
 * starts streaming unless paused. Streaming schedules repeating tester, audit and hello tasks on
 * one shared scheduler: each tester starts a StreamRelay from a local port to a tunnel address
 * fetched from the server when none is alive, and each audit stops the relay after repeated failed
 * tunnel checks so the tester rebuilds it. Static flags such as paused, rtspReady and
 * rtspResetNeeded gate frames, audio and alarms sent in from other classes. Each start or stop
 * routine is guarded by its own one-permit semaphore taken with tryAcquire, and UI updates travel
 * as numbered messages to a Handler.
 */
package tr.com.obbetec.invidyobabycam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.appsee.Appsee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.net.StreamRelay;
import tr.com.obbetec.core.util.DeviceRegistrar;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.util.AppSettings;
import tr.com.obbetec.invidyobabycam.util.AppSettings.Sensitivity;
import tr.com.obbetec.invidyobabycam.util.AppSettings.VideoQuality;
import tr.com.obbetec.invidyobabycam.servers.HttpServer;
import tr.com.obbetec.invidyobabycam.servers.RtspServer;
import tr.com.obbetec.invidyobabycam.streaming.EncoderBuilder;
import tr.com.obbetec.invidyobabycam.streaming.FrameSink;
import tr.com.obbetec.invidyobabycam.streaming.video.VideoTrackQuality;
import tr.com.obbetec.invidyobabycam.streaming.audio.AacAudioStream;
import tr.com.obbetec.invidyobabycam.streaming.audio.AudioTrackQuality;

/**
 * The class extends SocialLoginBase, so startLoginCheck, setupMenuButton, immersiveFlags and the
 * hideSystemUi hook come from that superclass chain; the lint suppression covers API-level checks
 * such as the KITKAT-only flags in hideSystemUi.
 */
@SuppressLint({ "NewApi" })
public class EncodingActivity extends SocialLoginBase {

	private SurfaceView surfaceView;
	private ImageView flashlightPanel;
	private ImageView powerSavingPanel;
	private TextView connectionStateText;
	private TextView alarmStateText;
	private TextView alarmStateText2;
	private TextView batteryText;
	private TextView viewingInfoText;
	private TextView wifiText;
	// Both intents are rebuilt on every successful resume and the RTSP one again on every RTSP
	// reset, just before the matching bindService call.
	private Intent rtspIntent;
	private Intent httpIntent;
	private RelativeLayout progressWrap;

	// Volatile because scheduler threads read these in isMobroxyAlive and isHttpAlive while
	// startMobroxy or startHttp, running on another thread, replaces them.
	private volatile StreamRelay mobroxyThread;
	private volatile StreamRelay httpThread;

	// Only clears the relay's running flag; the thread ends on its own, so isMobroxyAlive can stay
	// true for a while afterwards, which is why RtspResetTask polls isAlive before rebuilding.
	void stopMobroxy() {
		Logger.logInfo("Obbetec", "Trying to stop mobroxy thread");
		if (mobroxyThread != null) {
			mobroxyThread.setRunning(false);
		}
	}

	void stopHttp() {
		Logger.logInfo("Obbetec", "Trying to stop mobroxy http thread");
		if (httpThread != null) {
			httpThread.setRunning(false);
		}
	}

	// False both when no relay was ever created and when the last one has ended; MobroxyTesterTask
	// treats false as the signal to call startMobroxy.
	public boolean isMobroxyAlive() {
		return mobroxyThread != null && mobroxyThread.isAlive();
	}

	public boolean isHttpAlive() {
		return httpThread != null && httpThread.isAlive();
	}

	// Called from MobroxyTesterTask on a scheduler thread. tryAcquire never blocks, so an
	// overlapping call just logs and returns; every exit releases the permit, and the catch
	// releases only when no permit is free, so a permit already returned before the exception is
	// not added a second time.
	void startMobroxy() {
		if (mobroxyLock.tryAcquire()) {
			try {
				long timestart = System.currentTimeMillis();
				// Waits for the RTSP server to report ready, polling every pollIntervalMs and
				// giving up after serverStartTimeoutMs. It returns early if another relay thread is
				// already alive.
				while (!rtspReady.get()) {
					// Thread.interrupted also clears the flag; stopStreaming cancels the tester
					// future with interruption, which lands here and ends the wait.
					if (Thread.interrupted()) {
						mobroxyLock.release();
						return;
					}
					try {
						// Thread.sleep rejects negative values, so a negative interval skips the
						// sleep and the loop polls without pausing.
						if (ServerConstants.pollIntervalMs > -1)
							Thread.sleep(ServerConstants.pollIntervalMs);
					} catch (InterruptedException e) {
						// An interrupt during the sleep leaves the wait loop and carries on to the
						// tunnel fetch as if the server were ready.
						break;
					}
					if (mobroxyThread != null && mobroxyThread.isAlive()) {
						mobroxyLock.release();
						return;
					}
					// With, say, a 100 ms interval and a 5000 ms timeout, the loop gives up after
					// about 50 polls.
					if (System.currentTimeMillis() - timestart > ServerConstants.serverStartTimeoutMs) {
						Logger.logError("Obbetec", "Rtsp server failed to start in "
								+ (System.currentTimeMillis() - timestart));
						mobroxyLock.release();
						return;
					}
				}
				Logger.logInfo("Obbetec", "Rtsp server started in "
						+ (System.currentTimeMillis() - timestart));
				// A relay started by an earlier call may still be running once the server is
				// ready, so none is started twice.
				if (mobroxyThread != null && mobroxyThread.isAlive()) {
					mobroxyLock.release();
					return;
				}
				Logger.logInfo("Obbetec","*************************************STARTING (SHOULD BE ONLY ONE)***********************************");
				String ipPort;
				// A null reply means the request failed; the loop shows the yellow indicator and
				// retries every 2 s until some reply arrives, or returns if the camera was paused
				// meanwhile. An interrupt leaves ipPort null, which takes the setup branch below.
				while (true) {
					ipPort = VmsClient.fetchTunnelIpPort(
							InvidyoStreamingServerApplication.getUniqueIdentifier(),
							false);
					if (ipPort != null)
						break;
					Logger.logError("Obbetec",
							"Probably network error on GET-IP-PORT will retry in 4 sec");
					sendLedState("yellowled");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						break;
					}
					if (paused.get()) {
						mobroxyLock.release();
						return;
					}
				}
				// An "ERROR" reply (or null after an interrupt) is treated as an unregistered
				// camera: setup info is sent, then the address is fetched again. A Looper is
				// prepared on this worker thread if it has none, and each of the three exits of
				// this branch quits it again.
				if (ipPort == null || ipPort.equals("ERROR")) {
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					String name = Build.BRAND + " " + Build.MODEL;
					String ipAddress = null;
					// ipAddress stays null when Wi-Fi is off, and is sent that way.
					WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
					if (wifiMgr.isWifiEnabled()) {
						WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
						ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
					}
					String response;
					try {
						response = VmsClient.sendSetupInfo(InvidyoStreamingServerApplication.getUniqueIdentifier(),
								InvidyoStreamingServerApplication.getAppUserId(), name, ipAddress);
					} catch (IOException e) {
						InvidyoStreamingServerApplication.logException(e);
						Looper myLooper = Looper.myLooper();
						if (myLooper != null) {
							myLooper.quit();
						}
						mobroxyLock.release();
						return;
					}
					// The reply is pipe-separated and only its first field counts; for example
					// "welcome|..." or "END_SETUP|..." is accepted, since the match ignores case,
					// while any other first word shows the fixed toast message through handler
					// code 0 and ends the call.
					String[] responseParts = response.split("\\|");
					String result = "error";
					if (responseParts[0].equalsIgnoreCase("welcome")
							|| responseParts[0].equalsIgnoreCase("end_setup")
							|| responseParts[0].equalsIgnoreCase("new_version")
							|| responseParts[0].equalsIgnoreCase("restart_mobroxy")) {
						result = "success";
					}
					if (!result.equals("success")) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = "Kamera kay\u0131tl\u0131 de\u011fil";
						uiHandler.sendMessage(msg);
						Looper myLooper = Looper.myLooper();
						if (myLooper != null) {
							myLooper.quit();
						}
						mobroxyLock.release();
						return;
					}
					// Reset to "ERROR" so the retry loop runs: up to 10 attempts 500 ms apart,
					// about 5 s at most, with null counted like "ERROR". After 10 failures ipPort
					// is still "ERROR" or null and no relay is started below.
					ipPort = "ERROR";
					int count = 0;
					while ("ERROR".equals(ipPort) && 10 > count) {
						ipPort = VmsClient.fetchTunnelIpPort(
								InvidyoStreamingServerApplication.getUniqueIdentifier(),
								false);
						if (ipPort == null || "ERROR".equals(ipPort)) {
							Logger.logError("Obbetec", "IP PORT ERROR RETRYING IN 500 ms");
							count++;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								break;
							}
							continue;
						}
						break;
					}
					Looper myLooper = Looper.myLooper();
					if (myLooper != null) {
						myLooper.quit();
					}
				}
				if (ipPort != null && !"ERROR".equals(ipPort)) {
					String[] ipParts = ipPort.split(":");
					mobroxyThread = new StreamRelay("127.0.0.1",
							AppSettings.getControlPort(), ipParts[0],
							Integer.valueOf(ipParts[1]));
					mobroxyThread.start();
					Logger.logInfo("Obbetec","Executing audit task");
					// The audit is started only once a relay exists, so its first check two
					// seconds later sees a live tunnel.
					startAudit();
					mobroxyLock.release();
					return;
				}

				// Reached when the setup retries ran out without a usable address; the tester
				// calls again on its next run.
				mobroxyLock.release();
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. startMobroxyLock release");
				if (mobroxyLock.availablePermits() < 1)
					mobroxyLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No startMobroxyLock ");
		}
	}

	// Same shape as startMobroxy but for the HTTP port and the HTTP tunnel (flag true): there is
	// no setup branch and no pause check, and the fetch retries every 4 s until any non-null
	// reply. If an interrupt leaves ipPort null, the split throws and the catch below releases the
	// lock.
	void startHttp() {
		if (httpLock.tryAcquire()) {
			try {
				long timestart = System.currentTimeMillis();
				while (!httpReady.get()) {
					if (Thread.interrupted()) {
						httpLock.release();
						return;
					}
					try {
						if (ServerConstants.pollIntervalMs > -1)
							Thread.sleep(ServerConstants.pollIntervalMs);
					} catch (InterruptedException e) {
						break;
					}
					if (httpThread != null && httpThread.isAlive()) {
						httpLock.release();
						return;
					}
					if (System.currentTimeMillis() - timestart > ServerConstants.serverStartTimeoutMs) {
						Logger.logError("Obbetec", "Http server failed to start in " + (System.currentTimeMillis() - timestart));
						httpLock.release();
						return;
					}
				}
				Logger.logInfo("Obbetec", "Http server started in " + (System.currentTimeMillis() - timestart));
				if (httpThread != null && httpThread.isAlive()) {
					httpLock.release();
					return;
				}
				Logger.logInfo("Obbetec",
						"*************************************STARTING Http (SHOULD BE ONLY ONE)***********************************");
				String ipPort;
				while (true) {
					ipPort = VmsClient.fetchTunnelIpPort(
							InvidyoStreamingServerApplication.getUniqueIdentifier(),
							true);
					if (ipPort != null) {
						break;
					}
					Logger.logError("Obbetec","Probably network error on GET-IP-PORT HTTP will retry in 4 sec");
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						break;
					}
				}
				// Any non-null reply is split here, including "ERROR"; a reply without a colon
				// makes ipParts[1] throw, which the catch below handles by releasing the lock.
				String[] ipParts = ipPort.split(":");
				httpThread = new StreamRelay("127.0.0.1",
						AppSettings.getHttpPort(), ipParts[0],
						Integer.valueOf(ipParts[1]));
				httpThread.start();
				Logger.logInfo("Obbetec", "Executing audit Http task");
				startAuditHttp();
				httpLock.release();
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. startMobroxyHTTPLock release");
				if (httpLock.availablePermits() < 1)
					httpLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No startMobroxyHTTPLock ");
		}
	}

	// Static so worker threads and other classes can drive the connection indicator; the Handler
	// queues the message to the thread it was created on, where MessageHandler maps the string to
	// red, green or yellow.
	static void sendLedState(String message) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = message;
		InvidyoActivityBase.uiHandler.sendMessage(msg);
	}


	// Shared by all five repeating tasks. onDestroy calls shutdownNow, after which any scheduling
	// attempt throws RejectedExecutionException, caught by the start routines' catch blocks.
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
	// Each semaphore has one permit and is only taken with tryAcquire, so a second caller never
	// waits; it logs and skips the work.
	private Semaphore mobroxyLock = new Semaphore(1);
	private Semaphore httpLock = new Semaphore(1);
	private Semaphore starterLock = new Semaphore(1);
	private Semaphore stopperLock = new Semaphore(1);
	private Semaphore auditLock = new Semaphore(1);
	private Semaphore mobroxyTesterLock = new Semaphore(1);
	private Semaphore auditHttpLock = new Semaphore(1);
	private Semaphore mobroxyHttpTesterLock = new Semaphore(1);
	private Semaphore helloLock = new Semaphore(1);
	private Button pauseButton;
	private ImageButton switchCameraButton;
	private Switch powerSaveSwitch;


	// Holds -100 until applyBrightness turns the light on and records the window's brightness,
	// which turning it off restores.
	private static float originalBrightness = -100;


	// Schedules AuditTask first after 2 s and then 15 s after each run ends (fixed delay, so a
	// slow server call pushes the next check back). A future that is cancelled or done is
	// replaced; a live one is left alone.
	private void startAudit() {
		if (auditLock.tryAcquire()) {
			try {
				if (auditFuture == null || auditFuture.isCancelled() || auditFuture.isDone()) {
					if(null != auditFuture) {
						try {
							auditFuture.cancel(true);
						} catch (Exception e) {
							// ignore
						}
					}
					
					Logger.logInfo("Obbetec", "AUDIT: setting up audit");
					auditFuture = scheduler.scheduleWithFixedDelay(new AuditTask(), 2, 15, TimeUnit.SECONDS);
					auditLock.release();
				} else {
					Logger.logInfo("Obbetec", "AUDIT: audit already set up!");
					auditLock.release();
				}
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. auditLock release");
				if (auditLock.availablePermits() < 1)
					auditLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No auditLock ");
		}
	}

	// Runs MobroxyTesterTask at once and then 2 s after each run ends; because startMobroxy can
	// block in its retry loops, the next test waits until it returns.
	private void startMobroxyTester() {
		if (mobroxyTesterLock.tryAcquire()) {
			try {
				if (mobroxyTesterFuture == null || mobroxyTesterFuture.isCancelled() || mobroxyTesterFuture.isDone()) {
					Logger.logInfo("Obbetec", "Mobroxy Tester: Setting up mobroxy tester");
					mobroxyTesterFuture = scheduler.scheduleWithFixedDelay(new MobroxyTesterTask(this), 0, 2, TimeUnit.SECONDS);
					mobroxyTesterLock.release();
				} else {
					Logger.logInfo("Obbetec", "Mobroxy Tester: Mobroxy tester already set up!");
					mobroxyTesterLock.release();
				}
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. mobroxtTesterLock release");
				if (mobroxyTesterLock.availablePermits() < 1)
					mobroxyTesterLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No mobroxtTesterLock ");
		}
	}

	// The first HTTP audit waits 15 s, giving the relay just started by startHttp time to connect,
	// then repeats 15 s after each run.
	private void startAuditHttp() {
		if (auditHttpLock.tryAcquire()) {
			try {
				if (auditHttpFuture == null || auditHttpFuture.isCancelled() || auditHttpFuture.isDone()) {
					if(null != auditHttpFuture) {
						try {
							auditHttpFuture.cancel(true);
						} catch (Exception e) {
							// ignore
						}
					}

					auditHttpFuture = scheduler.scheduleWithFixedDelay(new AuditHttpTask(), 15, 15, TimeUnit.SECONDS);
					auditHttpLock.release();
				} else {
					Logger.logInfo("Obbetec", "AUDITHttp: audit Http already set up!");
					auditHttpLock.release();
				}
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. auditHttpLock release");
				if (auditHttpLock.availablePermits() < 1)
					auditHttpLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No auditHttpLock ");
		}
	}

	// Runs HttpTesterTask at once and then 10 s after each run ends.
	private void startHttpTester() {
		if (mobroxyHttpTesterLock.tryAcquire()) {
			try {
				if (mobroxyHttpTesterFuture == null || mobroxyHttpTesterFuture.isCancelled() || mobroxyHttpTesterFuture.isDone()) {
					mobroxyHttpTesterFuture = scheduler.scheduleWithFixedDelay(new HttpTesterTask(), 0, 10, TimeUnit.SECONDS);
					mobroxyHttpTesterLock.release();
				} else {
					Logger.logInfo("Obbetec", "mobroxyHttpTesterHandle: mobroxy tester Http already set up!");
					mobroxyHttpTesterLock.release();
				}
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. mobroxyHttpTesterLock release");
				if (mobroxyHttpTesterLock.availablePermits() < 1)
					mobroxyHttpTesterLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No mobroxyHttpTesterLock ");
		}
	}

	// HelloTask starts 15 s after streaming begins and repeats 15 s after each run ends.
	private void startHello() {
		if (helloLock.tryAcquire()) {
			try {
				if (helloFuture == null || helloFuture.isCancelled() || helloFuture.isDone()) {
					Logger.logInfo("Obbetec", "Setting up hello(MOBUR)");
					helloFuture = scheduler.scheduleWithFixedDelay(new HelloTask(), 15, 15, TimeUnit.SECONDS);
					helloLock.release();
				} else {
					Logger.logInfo("Obbetec", "MOBUR: Hello already set up!");
					helloLock.release();
				}
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. helloLock release");
				if (helloLock.availablePermits() < 1)
					helloLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No helloLock ");
		}
	}

	// Set and cleared only by rtspConnection, so it is null before the service binds and after it
	// disconnects; callers check it or catch the resulting exception.
	private static RtspServer rtspServer;

	private static HttpServer httpServer;

	public static void sendFrame(byte[] array, long timestamp, int colorFormat) {
		// Frames are dropped while the sink is recording, the camera is paused, or an RTSP reset is
		// pending or running, so nothing reaches a stream that is being torn down.
		if (FrameSink.recording.get() || paused.get() || rtspResetNeeded.get() || rtspResetting.get())
			return;
		// With framesAsJpeg set, each preview frame is re-encoded as JPEG at the preview size
		// before it goes to the sink; otherwise the raw frame is passed on.
		if (ServerConstants.framesAsJpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// convertViaYuvImage compresses the YUV data directly; the other path converts to RGB first
			// and goes through an RGB_565 bitmap.
			if (ServerConstants.convertViaYuvImage) {
				// YuvImage needs the frame in the format named by colorFormat at exactly the
				// preview size; null strides use the default row layout, and the Rect covers the
				// whole frame, so nothing is cropped.
				YuvImage yuvImage = new YuvImage(array, colorFormat, AppSettings.getPreviewWidth(), AppSettings.getPreviewHeight(), null);
				yuvImage.compressToJpeg(new Rect(0, 0, AppSettings.getPreviewWidth(), AppSettings.getPreviewHeight()), ServerConstants.jpegQuality, out);
			} else {
				byte[] rgb = VmsClient.yuvToRgb(array, AppSettings.getPreviewWidth(), AppSettings.getPreviewHeight());
				ByteBuffer buffer = ByteBuffer.wrap(rgb);
				// An RGB_565 bitmap reads width × height × 2 bytes from the buffer, so for a
				// 640×480 preview yuvToRgb has to yield 614,400 bytes or copyPixelsFromBuffer
				// throws.
				Bitmap bitmap = Bitmap.createBitmap(AppSettings.getPreviewWidth(), AppSettings.getPreviewHeight(), Bitmap.Config.RGB_565);
				bitmap.copyPixelsFromBuffer(buffer);
				buffer.clear();
				bitmap.compress(CompressFormat.JPEG, ServerConstants.jpegQuality, out);
				// A bitmap is created per frame, so its pixel memory is freed at once instead of
				// waiting for garbage collection.
				bitmap.recycle();
			}
			byte[] jpegData = out.toByteArray();
			// colorFormat is passed on unchanged even though the data is now JPEG.
			FrameSink.addVideoFrame(jpegData, timestamp, colorFormat);
			try {
				out.close();
			} catch (IOException e) {
				Logger.logException(e);
			}
		} else {
			// The sink gets its own copy, independent of the array the caller passed in.
			FrameSink.addVideoFrame(Arrays.copyOf(array, array.length), timestamp, colorFormat);
		}
	}

	// Unlike frames, audio is gated only on recording and pause, so it keeps flowing during an
	// RTSP reset.
	public static void sendAudio(short[] array, long timestamp, int length) {
		if (FrameSink.recording.get() || paused.get())
			return;
		FrameSink.addAudioSamples(array, timestamp, length);
	}

	// Returns false when the alarm is skipped, otherwise whatever FrameSink.onMotionDetected
	// returns.
	public static boolean sendAlarm(long timestamp, EventType eventType) {
		if (paused.get() || rtspResetNeeded.get() || rtspResetting.get()) {
			Logger.logError("Obbetec", "Skipping alarm as alarm already being sent or paused. Type: " + eventType + " paused: " + paused.get());
			return false;
		} else {
			return FrameSink.onMotionDetected(timestamp, eventType);
		}
	}

	// Used here only inside the text of tracking events; the -1 stays until something sets it.
	public static String streamName = "";
	public static int streamId = -1;

	private static float savedBrightness;
	private static float savedDimAmount;

	public static float speedFactor = 1.0f;
	// Null until the first battery broadcast arrives; HelloTask sends it through String.valueOf,
	// which turns null into the text "null".
	public static Integer batteryLevel;

	// rtspResetNeeded is raised by a camera switch or a restart_mobroxy hello reply and consumed
	// by MobroxyTesterTask, which runs RtspResetTask; rtspResetting is true for the length of the
	// reset. onPause clears both, and startStreaming clears the first.
	public static final AtomicBoolean rtspResetNeeded = new AtomicBoolean(false);
	public static final AtomicBoolean rtspResetting = new AtomicBoolean(false);

	// Sent by HelloTask and zeroed only after a hello reply arrives, so levels build up across
	// failed sends.
	public static long audioPeakLevel;
	public static long audioMeanLevel;

	public static volatile boolean motionEnabled = true;
	public static volatile boolean audioEnabled = true;
	public static volatile boolean faceEnabled = true;
	// Starts true so nothing streams until the user starts the camera; onSaveInstanceState stores
	// it and onCreate restores it.
	public static final AtomicBoolean paused = new AtomicBoolean(true);
	public static Sensitivity motionSensitivity = Sensitivity.NORMAL;
	public static Sensitivity audioSensitivity = Sensitivity.NORMAL;
	public static VideoQuality videoQuality = VideoQuality.NORMAL;
	public static final AtomicBoolean flashOn = new AtomicBoolean(false);

	// This class only reads these; startMobroxy and startHttp poll them before fetching a tunnel
	// address.
	public static final AtomicBoolean rtspReady = new AtomicBoolean(false);
	public static final AtomicBoolean httpReady = new AtomicBoolean(false);

	// Reported to the server in the next hello, then cleared there.
	public static final AtomicBoolean restartRequested = new AtomicBoolean(
			false);

	// Static, so the same connection object is used for bindService and unbindService even when a
	// later activity instance does the unbinding.
	private static ServiceConnection rtspConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			rtspServer = ((RtspServer.RtspBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			rtspServer = null;
		}
	};

	private static ServiceConnection httpConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			httpServer = ((HttpServer.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			httpServer = null;
		}
	};

	// -1 while the startup check runs, 0 when registration fails, no camera comes back or the
	// camera still needs setup, 1 when streaming may go ahead.
	private static AtomicInteger startupResult = new AtomicInteger(-1);
	// Counts resumes and pauses, so a startup check finished after a pause is not acted on.
	private int resumeCount;

	// Stops both tunnels and their tasks before the activity finishes; this includes the finish
	// called from the startup thread when the camera still needs setup.
	@Override
	public void finish() {
		stopStreaming(false, false);
		super.finish();
	}

	// Overridden with an empty body, so the superclass's user-interaction handling does not run
	// here.
	@Override
	public void onUserInteraction() {
	}



	// Static with an explicit activity because MessageHandler calls it; both branches post to the
	// UI thread, so it may be called from any thread. On: clear the dim flag, save the brightness
	// into originalBrightness and go full. Off: restore that value and re-apply full dimming only
	// while power saving is on.
	private static void applyBrightness(final EncodingActivity activity, final boolean on) {
		if (on) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
					
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					originalBrightness = lp.screenBrightness;
					lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
					lp.dimAmount = 0.0F;
					activity.getWindow().setAttributes(lp);

				}
			});

		}
		else
		{
			activity.runOnUiThread(new Runnable(){
				public void run() {
					WindowManager.LayoutParams lp = activity.getWindow().getAttributes();

					if(isDimmed.get()) {
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					}

					lp.screenBrightness = originalBrightness;

					if(isDimmed.get()) {
						lp.dimAmount = 1.0F;
					}

					activity.getWindow().setAttributes(lp);
				}
			});

		}
	}

	// Turns power saving on or off as the switch says. Turning it on saves the window brightness
	// so that turning it off can restore it; dimmed means brightness 0.1 and full dim behind the
	// window.
	private void toggleDimming(boolean dim)
	{
		if(!dim) {
			powerSavingPanel.setVisibility(View.GONE);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Clears the dim flag, restores the brightness saved when power saving began and sets
			// dimAmount to 0.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			lp.screenBrightness = savedBrightness;
			lp.dimAmount = 0F;
			getWindow().setAttributes(lp);
			isDimmed.set(false);

		}
		else
		{
			powerSavingPanel.setVisibility(View.VISIBLE);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			savedBrightness = lp.screenBrightness;
			savedDimAmount = lp.dimAmount;
			lp.screenBrightness = 0.1F;
			lp.dimAmount = 1.0F;
			getWindow().setAttributes(lp);
			isDimmed.set(true);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears sink state before any frames from this session arrive.
		FrameSink.reset();

		startLoginCheck();

		// The pause button and overlay mirror the static paused flag, which may have been restored
		// from saved state; the camera switch is offered only while paused and only when the
		// device has more than one camera.
		if(!paused.get()) {
			pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camoff, 0,0);
			pauseButton.setText(getText(R.string.stop_camera));
			switchCameraButton.setVisibility(View.GONE);

			findViewById(R.id.camera_off_overlay).setVisibility(View.GONE);
		}
		else
		{
			pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camstart, 0,0);
			pauseButton.setText(getText(R.string.start_camera));

			if(Camera.getNumberOfCameras() > 1) {
				switchCameraButton.setVisibility(View.VISIBLE);
			}

			findViewById(R.id.camera_off_overlay).setVisibility(View.VISIBLE);
		}


		// The worker thread sets the result; a second thread below waits for it, polling every
		// pollIntervalMs.
		startupResult.set(-1);

		new Thread() {
			@Override
			public void run() {
				// Registers the device only when no identifier is stored; a null reply ends the
				// check with 0, so the UI step below binds nothing.
				if (InvidyoStreamingServerApplication.getUniqueIdentifier() == null) {
					String uniqueId = DeviceRegistrar.registerDevice(
							InvidyoStreamingServerApplication.getAppDeviceId(),
							InvidyoStreamingServerApplication.getMacId(),
							InvidyoStreamingServerApplication.getUsername(),
							Build.MODEL, Build.VERSION.RELEASE,
							InvidyoStreamingServerApplication.getHasFlash(),
							InvidyoStreamingServerApplication.getHasFace());
					if (uniqueId == null) {
						startupResult.set(0);
						return;
					}
					InvidyoStreamingServerApplication.setUniqueIdentifier(uniqueId);
				}
				// Only the first camera in the server's list is used; its settings are copied into
				// the static fields.
				List<Camera2> cameras = VmsClient.getStreamListBySerial(InvidyoStreamingServerApplication.getUniqueIdentifier());
				if (cameras != null && cameras.size() != 0) {
					Camera2 camera = cameras.get(0);
					motionSensitivity = Sensitivity.fromValue(camera.getMotionSensitivity());
					audioSensitivity = Sensitivity.fromValue(camera.getAudioSensitivity());
					
					flashOn.set(false);
					
					// Flash mode 1 makes the app report night_vision 0 back to the server, and
					// flashOn is forced off either way.
					if(1 == camera.getFlashMode()) {
						VmsClient.setCameraOption("night_vision", Integer.valueOf(0), InvidyoStreamingServerApplication.getUniqueIdentifier());
					}
					
					videoQuality = VideoQuality.fromValue(camera.getVideoQuality());
					motionEnabled = camera.isMotionEnabled();
					faceEnabled = camera.isFaceEnabled();
					audioEnabled = camera.isAudioEnabled();

					// Runs after videoQuality and the other fields above are set from the server.
					AppSettings.applyQualityPreset();

					Logger.logInfo("Obbetec","Current Motion Sensitivity: " + motionSensitivity);
					Logger.logInfo("Obbetec","Current Audio Sensitivity: " + audioSensitivity);
					Logger.logInfo("Obbetec","Current Flash State: " + flashOn);
					Logger.logInfo("Obbetec","Current Quality: " + videoQuality);

					// A camera not yet set up sends the user to StreamNameActivity and finishes
					// this one; the result 0 stops the UI step from binding services on a
					// finishing activity.
					if (!camera.isSetup()) {
						startActivity(new Intent(EncodingActivity.this, StreamNameActivity.class));
						finish();
						startupResult.set(0);	
					} else {
						startupResult.set(1);
					}
					
				} else {
					startupResult.set(0);
				}
			}
		}.start();

		// The wait runs on its own thread, so a slow server cannot freeze the screen; what follows
		// runs on the UI thread once the result is in, unless the screen was paused meanwhile.
		final int resume = ++resumeCount;
		new Thread() {
			@Override
			public void run() {
				while (startupResult.get() == -1) {
					try {
						if (ServerConstants.pollIntervalMs > -1)
							Thread.sleep(ServerConstants.pollIntervalMs);
					} catch (InterruptedException e) {
						break;
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Both counter writes happen on the UI thread, and so does this check.
						// Example: this resume captured 3, then onPause raised the counter to 4,
						// so the late result is dropped instead of binding services on a paused
						// screen.
						if (startupResult.get() == 0 || resume != resumeCount) {

							return;
						}
						// The encoder is configured before the services are bound.
						VideoTrackQuality.initialize();
						configureEncoder();

						httpIntent = new Intent(EncodingActivity.this, HttpServer.class);
						// BIND_AUTO_CREATE starts the service if it is not running; BIND_IMPORTANT
						// asks the system to treat it as important to this client.
						bindService(httpIntent, httpConnection, BIND_AUTO_CREATE
								| BIND_IMPORTANT);

						rtspIntent = new Intent(EncodingActivity.this, RtspServer.class);
						bindService(rtspIntent, rtspConnection, BIND_AUTO_CREATE
								| BIND_IMPORTANT);

						Logger.logInfo("Obbetec","*****************************RESUME ENCODINGACTIVITY");

						// startStreaming only schedules tasks, so calling it here on the UI thread
						// does not block.
						if(!paused.get()) {
							startStreaming(false);
						}
						else
						{
							switchCameraButton.setVisibility(View.VISIBLE);
						}

						getWindow().setBackgroundDrawable(null);
						getWindow().setBackgroundDrawableResource(R.color.black);
					}
				});
			}
		}.start();
	}

	// Counts consecutive failed RTSP tunnel checks; it is reset on a good check, after a stop, and
	// whenever the tester starts a new relay.
	private int missedAudits;

	// With a 15 s audit delay, two failures in a row stop the relay about 15 s after the first
	// failure, plus the time the requests take.
	private static int maxMissedAudits = 2;
	private static int maxMissedHttpAudits = 2;

	private int missedHttpAudits;


	// Status 0 means the tunnel is up. Any other status counts as a miss, and at maxMissedAudits
	// the relay is stopped so MobroxyTesterTask starts a new one within about 2 s. An exception
	// counts as neither, leaving the counter unchanged.
	private class AuditTask implements Runnable {

		@Override
		public void run() {
			Logger.logInfo("RUNNABLES", "AuditRunnable");
			try {
				int status = VmsClient.queryTunnelState(InvidyoStreamingServerApplication.getUniqueIdentifier(), false);
				if (status == 0) {

					if (paused.get()) {
						Logger.logWarn("Obbetec","Status check on paused encoder");
						Logger.logInfo("RUNNABLES", "AuditRunnable x1");
						// A live tunnel while paused is shut down; stopStreaming also cancels this
						// task's own future.
						stopStreaming(false, false);
					} else {
						sendLedState("greenled");
						Logger.logInfo("RUNNABLES", "AuditRunnable 2");

					}
					missedAudits = 0;
				} else {
					missedAudits++;
					if (missedAudits >= maxMissedAudits) {
						missedAudits = 0;
						Logger.logInfo("Obbetec","TUNNEL IS DOWN RESETTING" + " TUNNEL");
						sendLedState("yellowled");

						Logger.logInfo("RUNNABLES", "AuditRunnable x2");
						stopMobroxy();
					} else {
						Logger.logInfo("Obbetec","missed audit = " + missedAudits);
					}
				}
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
				Logger.logInfo("RUNNABLES", "AuditRunnable x3");
			}

			Logger.logInfo("RUNNABLES", "AuditRunnable 4");
		}
	}

	// Same counting as AuditTask for the HTTP tunnel, but with no indicator changes and no pause
	// check; HttpTesterTask rebuilds the relay after stopHttp.
	private class AuditHttpTask implements Runnable {

		@Override
		public void run() {
			Logger.logInfo("RUNNABLES", "AuditHTTPRunnable");
			try {
				int status = VmsClient.queryTunnelState(InvidyoStreamingServerApplication.getUniqueIdentifier(), true);
				if (status == 0) {
					missedHttpAudits = 0;
				} else {
					missedHttpAudits++;
					if (missedHttpAudits >= maxMissedHttpAudits) {
						missedHttpAudits = 0;
						Logger.logInfo("Obbetec","Http TUNNEL IS DOWN RESETTING" + " TUNNEL");
						stopHttp();
					} else {
						Logger.logInfo("Obbetec","Http missed audit = " + missedHttpAudits);
					}
				}
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();


		Logger.logInfo("Obbetec","*****************************PAUSE ENCODINGACTIVITY");
		resumeCount++;

		// When already paused, streaming was stopped by the pause button, so it is not stopped
		// again.
		if(!paused.get()) {
			stopStreaming(false, false);
		}

		// Clears reset requests so a pending reset does not run against services that are about to
		// be unbound.
		rtspResetNeeded.set(false);
		rtspResetting.set(false);

		// Errors are ignored so one failed stop or unbind does not keep the other server from
		// stopping.
		if (rtspServer != null) {
			try {
				rtspServer.stop();
				unbindService(rtspConnection);
			} catch (Exception ignore) {
			}
		}



		if (httpServer != null) {
			try {
				httpServer.stop();
				unbindService(httpConnection);
			} catch (Exception ignore) {
			}
		}

		switchCameraButton.setVisibility(View.GONE);
		isDimmed.set(false);
	}

	// Any null along the chain, such as an unbound server or a session without a track, throws;
	// the exception is logged and false is returned.
	public static boolean isStreaming() {

		try {
			return rtspServer.getSession().getVideoTrack().isRunning();
		} catch (Exception e) {
			InvidyoStreamingServerApplication.logException(e);
		}
		return false;
	}

	

	// Started when the camera is switched on; it refreshes only the two sensitivities and the
	// night_vision report from the first camera, unlike the startup check in onResume, which also
	// reloads quality and the enable flags.
	private static class CameraSyncThread extends Thread {

		@Override
		public void run() {
			List<Camera2> cameras = VmsClient.getStreamListBySerial(InvidyoStreamingServerApplication.getUniqueIdentifier());
			if (cameras == null || cameras.size() < 1)
				return;
			Camera2 camera = cameras.get(0);
			motionSensitivity = Sensitivity.fromValue(camera.getMotionSensitivity());
			audioSensitivity = Sensitivity.fromValue(camera.getAudioSensitivity());
			
			if(1 == camera.getFlashMode()) {
				VmsClient.setCameraOption("night_vision", Integer.valueOf(0), InvidyoStreamingServerApplication.getUniqueIdentifier());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The restored pause state must be in place before onResume reads it to set up the
			// button and overlay.
			paused.set(savedInstanceState.getBoolean("paused"));
		}

		// Viewer bookkeeping in the RTSP server is static, so it is emptied for each new activity
		// instance.
		RtspServer.viewers.clear();
		RtspServer.viewerSessions.clear();
		RtspServer.viewerCount.set(0);
		Logger.logInfo("Obbetec","People watching 0");

		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		Logger.logInfo("Obbetec","*****************************CREATE ENCODINGACTIVITY");

		setContentView(R.layout.activity_encoding);
		setupMenuButton((ImageView) findViewById(R.id.drawer_open_button));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		surfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		if(ServerConstants.appseeEnabled) {
			Appsee.markViewAsSensitive(surfaceView);
		}

		flashlightPanel = (ImageView) findViewById(R.id.flashlight_panel);
		powerSavingPanel = (ImageView) findViewById(R.id.power_saving_panel);

		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		connectionStateText = (TextView) findViewById(R.id.mConnectionStateText);
		alarmStateText = (TextView) findViewById(R.id.mAlarmStateText);
		alarmStateText2 = (TextView) findViewById(R.id.mAlarmStateText2);
		batteryText = (TextView) findViewById(R.id.mTextViewBattery);
		
		viewingInfoText = (TextView) findViewById(R.id.viewingInfoText);
		progressWrap = (RelativeLayout) findViewById(R.id.progress_wrap);

		viewingInfoText.setText(getString(
				R.string.viewingInfoTextOffline,
				InvidyoStreamingServerApplication.getUsername()));
		// Static and shared: sendLedState, the battery receiver and the encoder builder post to
		// whichever MessageHandler the newest instance created, on the thread that runs onCreate.
		InvidyoActivityBase.uiHandler = new MessageHandler(this);

		Message msg = new Message();
		msg.what = 1;
		msg.obj = "redled";
		InvidyoActivityBase.uiHandler.sendMessage(msg);
		// Keeps the display on while the activity is visible, so the preview keeps running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		pauseButton = (Button) findViewById(R.id.buttonPauseEncoding);

		switchCameraButton = (ImageButton) findViewById(R.id.buttonSwitchCamera);
		switchCameraButton.setOnTouchListener(new TouchScaleListener());

		// The click hides the controls, switches the camera on a worker thread and raises
		// rtspResetNeeded so MobroxyTesterTask rebuilds the RTSP side while it is scheduled;
		// startStreaming clears the flag.
		if(Camera.getNumberOfCameras() > 1) {
			switchCameraButton.setVisibility(View.VISIBLE);

			switchCameraButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EncodingActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							switchCameraButton.setVisibility(View.GONE);
							pauseButton.setVisibility(View.GONE);
							progressWrap.setVisibility(View.VISIBLE);
						}
					});

					new Thread(new Runnable() {
						public void run() {
							try {
								if (rtspServer != null
										&& rtspServer.getSession() != null
										&& rtspServer.getSession()
										.getVideoTrack() != null) {
									rtspServer.getSession().getVideoTrack()
											.switchCamera();
								}
								// Raised even when there is no video track to switch.
								rtspResetNeeded.set(true);
							} catch (IOException e) {
								InvidyoStreamingServerApplication.logException(e);
							}
							EncodingActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									switchCameraButton.setVisibility(View.VISIBLE);
									pauseButton.setVisibility(View.VISIBLE);
									progressWrap.setVisibility(View.GONE);
									
									connectionStateText.postInvalidate();
									viewingInfoText.postInvalidate();
									powerSavingPanel.postInvalidate();
									progressWrap.postInvalidate();
								}
							});
						}
					}).start();
				}
			});
		}

		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting: paused is cleared before streaming begins so sendFrame stops dropping
				// frames, and startStreaming runs off the UI thread. Stopping: paused is set first
				// so frames stop at once, then stopStreaming runs on a worker thread.
				if(paused.get()) {
					FrameSink.reset();
					paused.set(false);

					pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camoff, 0,0);
					pauseButton.setText(getText(R.string.stop_camera));
					findViewById(R.id.camera_off_overlay).setVisibility(View.GONE);
					
					flashOn.set(false);
					switchCameraButton.setVisibility(View.GONE);
					(new CameraSyncThread()).start();
					new Thread(new Runnable() {
						public void run() {
							startStreaming(false);
						}
					}).start();

				}
				else
				{
					paused.set(true);

					pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camstart, 0,0);
					pauseButton.setText(getText(R.string.start_camera));
					findViewById(R.id.camera_off_overlay).setVisibility(View.VISIBLE);

					if(Camera.getNumberOfCameras() > 1) {
						switchCameraButton.setVisibility(View.VISIBLE);
					}

					new Thread(new Runnable() {
						public void run() {
							stopStreaming(false, false);
						}
					}).start();

				}

			}
		});

		powerSaveSwitch = (Switch) findViewById(R.id.buttonSavePower);
		powerSaveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleDimming(isChecked);
			}
		});
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Blinking animation for the "connecting" state
		blinkAnimation = new AlphaAnimation(1.0F, 0.0F);
		blinkAnimation.setDuration(500);
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
	}

	// The default Handler constructor binds to the looper of the creating thread, which is the UI
	// thread when onCreate makes the MessageHandler.
	static class UiHandler extends Handler {
	}
	
	// Codes: 0 shows a toast, 1 sets the connection indicator, 3 switches the light on or off, 4
	// sets the Wi-Fi text, and 5 and 6 set the two alarm texts. greenLedShown makes the connection
	// tracking event fire only on the first green after a red or yellow.
	static class MessageHandler extends UiHandler {
		boolean greenLedShown = false;
		EncodingActivity activity;

		public MessageHandler(EncodingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// runOnUiThread runs the task at once when this handler is already on the UI
				// thread.
				activity.runOnUiThread(new ToastTask(msg.obj.toString()));
				break;
			case 1:
				// The object must be a String here, since it is cast before comparing; the match
				// ignores case.
				if (((String) msg.obj).equalsIgnoreCase("redled")) {
					activity.connectionStateText.clearAnimation();
					activity.connectionStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					activity.connectionStateText.setText("");
					activity.viewingInfoText.setText(activity.getString(R.string.viewingInfoTextOffline,
									InvidyoStreamingServerApplication.getUsername()));
					activity.viewingInfoText.setBackgroundColor(
							activity.getResources().getColor(R.color.invidyoLightBlue));
					greenLedShown = false;
				} else if (((String) msg.obj).equalsIgnoreCase("greenled")) {
					// Clears the blinking that a yellow state starts.
					activity.connectionStateText.clearAnimation();
					activity.connectionStateText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.broadcast_on_green, 0, 0, 0);
					if (!greenLedShown) {
						InvidyoStreamingServerApplication.trackEvent("Encoder",
								"EncoderConnected",
								"Encoder is connected to server - "
										+ EncodingActivity.streamName + "("
										+ EncodingActivity.streamId + ")");
						greenLedShown = true;
					}
					activity.connectionStateText.setText(R.string.connected);

					activity.viewingInfoText.setText(activity.getString(R.string.viewingInfoText,
							InvidyoStreamingServerApplication.getUsername()));
					activity.viewingInfoText.setBackgroundColor(activity.getResources().getColor(R.color.invidyoOnlineGreen));
				} else if (((String) msg.obj).equalsIgnoreCase("yellowled")) {
					activity.connectionStateText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.broadcast_on_green, 0, 0, 0);
					activity.connectionStateText.startAnimation(activity.blinkAnimation);
					activity.connectionStateText.setText(R.string.connecting);
					activity.viewingInfoText.setText(
							activity.getString(R.string.viewingInfoText,
									InvidyoStreamingServerApplication.getUsername()));
					activity.viewingInfoText.setBackgroundColor(activity.getResources().getColor(R.color.invidyoOnlineGreen));
					greenLedShown = false;
				}
				break;
			case 3:
				try {
					// With the front camera, a full-screen panel plus full brightness lights the
					// scene; with the rear camera the torch is used. The object must be a Boolean;
					// a null server or session throws and is only logged.
					if(InvidyoStreamingServerApplication.isFrontCamera()) {
						if (activity.flashlightPanel != null) {
							activity.flashlightPanel
									.setVisibility((Boolean) msg.obj ? View.VISIBLE : View.GONE);
							applyBrightness(activity, (Boolean) msg.obj);
						}

					} else {
						rtspServer.getSession().getVideoTrack()
								.setTorch((Boolean) msg.obj);
					}
				} catch (RuntimeException e) {
					InvidyoStreamingServerApplication.logException(e);
				}
				break;

			case 4:
				activity.wifiText.setText("Wi-Fi: %" + msg.obj);
				break;
			case 5:
				activity.alarmStateText.setText(String.valueOf(msg.obj));
				break;
			case 6:
				activity.alarmStateText2.setText(String.valueOf(msg.obj));
				break;
			}
		}

		/**
		 * Shows the message through the application class and logs, rather than throws, any
		 * failure.
		 */
		private static class ToastTask implements Runnable {
			private final String message;

			public ToastTask(String message) {
				this.message = message;
			}

			@Override
			public void run() {
				try {
					InvidyoStreamingServerApplication.showToast(message);
				} catch (Exception e) {
					InvidyoStreamingServerApplication.logException(e);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		unregisterReceiver(batteryReceiver);

		Logger.logInfo("Obbetec",
				"*****************************DESTROY ENCODINGACTIVITY");
		stopStreaming(false, false);
		// shutdownNow interrupts running tasks and drops queued ones; it comes after
		// stopStreaming, which has already cancelled the futures.
		scheduler.shutdownNow();

	}

	

	@Override
	public void onBackPressed() {
		// Paused is set before leaving so frames stop and the next onResume shows the stopped
		// state; finish then stops streaming.
		paused.set(true);
		Intent intent = new Intent(this, MainActivity2.class);
		startActivity(intent);
		finish();
	}


	Animation blinkAnimation;
	private ScheduledFuture<?> mobroxyTesterFuture;
	private ScheduledFuture<?> mobroxyHttpTesterFuture;

	private ScheduledFuture<?> helloFuture;
	private ScheduledFuture<?> auditFuture;
	private ScheduledFuture<?> auditHttpFuture;

	// Static, so the same receiver object can be unregistered. The percentage is level ÷ scale ×
	// 100 cut to an int: level 45 with scale 50 gives 90.
	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int batteryPct = (int) ((float) rawLevel / scale * 100.0f);
			Message msg = new Message();
			msg.what = 2;
			msg.obj = batteryPct;
			InvidyoActivityBase.uiHandler.sendMessage(msg);
			batteryLevel = batteryPct;
		}
	};

	// Run synchronously on the tester's scheduler thread. It stops only the RTSP side, unbinds and
	// waits for the RTSP server and relay to wind down, reopens the stream on the server, resets
	// viewers and sink, reconfigures, rebinds, and restarts RTSP streaming. Frames and alarms are
	// dropped while rtspResetting is true.
	private class RtspResetTask implements Runnable {
		@Override
		public void run() {
			Logger.logInfo("RUNNABLES", "RestartRunnable");
			try {
				InvidyoStreamingServerApplication.trackEvent("Encoder", "EncoderRtspReset",
						"Resetting Rtsp - " + streamName + "(" + streamId + ")");

				rtspResetting.set(true);
				rtspResetNeeded.set(false);
				Logger.logError("Obbetec","RTSP NEEDS RESET!!!");

				// Showing yellow marks a reconnect rather than a stop. This also cancels the
				// tester future with interruption, and that future is the task running this code.
				stopStreaming(true, true);

				if (rtspServer != null) {
					try {
						rtspServer.stop();
						unbindService(rtspConnection);
					} catch (Exception e) {
						InvidyoStreamingServerApplication.logException(e);
					}
				}

				// The interrupt from that cancel ends this first wait at its first sleep.
				while (rtspServer.getSession().isStreaming()) {
					try {
						if (ServerConstants.pollIntervalMs > -1)
							Thread.sleep(ServerConstants.pollIntervalMs);
					} catch (InterruptedException e) {
						break;
					}
				}

				// This wait swallows interrupts and keeps polling until the relay thread has
				// ended, so a new relay is not started beside the old one.
				while (mobroxyThread != null && mobroxyThread.isAlive()) {
					try {
						if (ServerConstants.pollIntervalMs > -1)
							Thread.sleep(ServerConstants.pollIntervalMs);
					} catch (InterruptedException e) {
					}
				}

				// Each server call is wrapped on its own so a failed close still tries the open,
				// and any failure here still lets the reset go on.
				try {
					List<Camera2> cameras = VmsClient.getStreamListBySerial(InvidyoStreamingServerApplication.getUniqueIdentifier());
					if (cameras != null && cameras.size() > 0 && !cameras.get(0).isClosed()) {
						try {
							VmsClient.closeStream(Long.toString(cameras.get(0).getId()), String.valueOf(0));
						} catch (Exception e) {
						}

						try {
							VmsClient.openStream(Long.toString(cameras.get(0).getId()));
						} catch (Exception e) {
						}

					}
				} catch (Exception e) {
				}

				RtspServer.viewers.clear();
				RtspServer.viewerSessions.clear();
				RtspServer.viewerCount.set(0);
				Logger.logInfo("Obbetec","People watching 0");

				FrameSink.reset();

				// Quality is recomputed before configureEncoder, which reads its settings from
				// AppSettings at call time.
				AppSettings.applyQualityPreset();
				configureEncoder();
				rtspIntent = new Intent(EncodingActivity.this, RtspServer.class);
				bindService(rtspIntent, rtspConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);

				// startStreaming(true) reschedules the tester cancelled above and leaves the HTTP
				// tasks untouched; rtspResetting is cleared only after it returns, so frames
				// resume then.
				new Thread() {
					public void run() {
						startStreaming(true);
						rtspResetting.set(false);
					}
				}.start();

			} catch (Exception e) {
				rtspResetting.set(false);
				InvidyoStreamingServerApplication.logException(e);
			}
		}
	}

	// Each run does one thing, in order of priority: perform a pending reset unless one is
	// running, otherwise start a relay if none is alive, otherwise restart the audit if its future
	// has ended.
	private class MobroxyTesterTask implements Runnable {
		private final Activity activity;

		public MobroxyTesterTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			Logger.logInfo("RUNNABLES", "MobroxyTesterRunnable");
			try {

				if (rtspResetNeeded.get()
						&& !rtspResetting.get()) {
					Logger.logError("Obbetec", "Calling Rtsp needs reset");
					new RtspResetTask().run();
				} else {
					if (!isMobroxyAlive()) {
						Logger.logInfo("Obbetec", "STARTING NEW MOBROXY");
						missedAudits = 0;
						startMobroxy();
					} else if (auditFuture == null || auditFuture.isCancelled() || auditFuture.isDone()) {
						startAudit();
						Logger.logError("Obbetec", "Audit missing restarting");
					}
				}

			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
			}
		}
	}

	// Starts the HTTP relay when none is alive; otherwise revives a cancelled or finished HTTP
	// audit.
	private class HttpTesterTask implements Runnable {
		@Override
		public void run() {
			Logger.logInfo("RUNNABLES", "MobroxyHttpTesterRunnable");
			try {
				if (!isHttpAlive()) {
					Logger.logInfo("Obbetec", "STARTING NEW MOBROXY HTTP");
					missedHttpAudits = 0;
					startHttp();
				} else {
					if (auditHttpFuture == null || auditHttpFuture.isCancelled() || auditHttpFuture.isDone()) {
						startAuditHttp();
						Logger.logError("Obbetec", "Audit HTTP missing restarting");
					}
				}
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
			}
		}
	}

	// Sends status every 15 s. The restart flag is reported once and then cleared, unless the
	// reply asks for a restart again. Audio levels are zeroed only after a reply arrives.
	private class HelloTask implements Runnable {
		@Override
		public void run() {
			Logger.logInfo("RUNNABLES", "HelloRunnable");
			String ipAddress = null;
			try {
				// The address is sent as null when Wi-Fi is off.
				WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
				if (wifiMgr.isWifiEnabled()) {
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
				}
				String name = Build.BRAND + " " + Build.MODEL;
				String helloResponse = VmsClient.sendHelloStatus(InvidyoStreamingServerApplication.getUniqueIdentifier(),
						InvidyoStreamingServerApplication.getAppUserId(), name, String.valueOf(audioPeakLevel),
						String.valueOf(audioMeanLevel), String.valueOf(batteryLevel),
						ipAddress, restartRequested
								.get(), audioEnabled);

				// Cleared right after the send, so each request is reported once unless the reply
				// asks again just below.
				restartRequested.set(false);

				Logger.logInfo("Obbetec", "Send hello response :"
						+ helloResponse);

				// A substring match: restart_mobroxy anywhere in the reply sets up a reset for the
				// next tester run.
				if (helloResponse.contains("restart_mobroxy")) {
					Logger.logError("Obbetec", "Got restart_mobroxy");
					rtspResetNeeded.set(true);
					restartRequested.set(true);
				}
				// Reached only when a reply arrives; if the request throws, the levels keep
				// building until the next successful hello.
				audioPeakLevel = 0;
				audioMeanLevel = 0;

			} catch (UnknownHostException e) {
				Logger.logException(e);
			} catch (SocketTimeoutException e) {
				Logger.logException(e);
			} catch (Exception e) {
				InvidyoStreamingServerApplication.logException(e);
			}
		}
	}


	@Override
	protected void onRestart() {
		Logger.logInfo("Obbetec",
				"*****************************RESTART MAINACTIVITY");
		super.onRestart();
	}


	// Applies the current AppSettings to the shared EncoderBuilder instance. The remaining case,
	// hardware encoding with no AAC support and legacy encoding allowed, keeps mode 0.
	private void configureEncoder() {
		EncoderBuilder builder = EncoderBuilder.getInstance().setSurfaceHolder(surfaceView.getHolder())
				.setContext(getApplicationContext()).setHandler(InvidyoActivityBase.uiHandler);
		// Encoder mode: 0 by default, 1 when the codec is supported, 2 when no fallback is allowed
		int encoding = 0;
		if (AppSettings.isHardwareEncoding()) {
			if (AacAudioStream.isSupported()) {
				encoding = 1;
			} else if (!AppSettings.isLegacyEncoding()) {
				encoding = 2;
			}
		}
		builder.setAudioEncoder(encoding)
				.setAudioQuality(new AudioTrackQuality(AppSettings.getAudioSampleRate(), AppSettings.getAudioBitrate())).setVideoQuality(new VideoTrackQuality(AppSettings.getPreviewWidth(),
						AppSettings.getPreviewHeight(), AppSettings.getBitrate(), AppSettings.getFrameRate()))
				.setStreamingEnabled(AppSettings.getStreamingEnabled().booleanValue());
	}


	@Override
	protected void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		// Only API 19 and above get hidden navigation with sticky immersive mode; older versions
		// get just the inherited base flags.
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			decorView.setSystemUiVisibility(
					immersiveFlags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			decorView.setSystemUiVisibility(immersiveFlags);
		}
	}

	// Only schedules tasks; the relay itself is started on the tester's first run, which has no
	// delay. A call made while another start holds the lock does nothing.
	private void startStreaming(boolean rtspOnly) {
		if (starterLock.tryAcquire()) {
			try {
				Logger.logInfo("Obbetec", "Starter called");

				rtspResetNeeded.set(false);

				Message msg = new Message();
				msg.what = 1;
				msg.obj = "yellowled";
				InvidyoActivityBase.uiHandler.sendMessage(msg);

				// The torch or front panel is applied only when a video track already exists.
				if (InvidyoStreamingServerApplication.getHasFlash()
						&& rtspServer != null
						&& rtspServer.getSession() != null
						&& rtspServer.getSession().getVideoTrack() != null) {
					try {
						if(InvidyoStreamingServerApplication.isFrontCamera()) {
							if (flashlightPanel != null) {
								flashlightPanel.setVisibility((flashOn.get()) ? View.VISIBLE : View.GONE);
							}
							applyBrightness(this, flashOn.get());
						} else {
							rtspServer.getSession().getVideoTrack()
								.setTorch(flashOn.get());
						}
					} catch (RuntimeException e) {
						InvidyoStreamingServerApplication.logException(e);
					}
				}

				Logger.logInfo("Obbetec", "Executing mobroxyTesterHandle task");
				startMobroxyTester();
				if (!rtspOnly) {
					Logger.logInfo("Obbetec", "Executing mobroxyHttpTesterHandle task");
					startHttpTester();
					Logger.logInfo("Obbetec", "Executing hello task");
					startHello();
				}
				starterLock.release();
			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. starterLock release");
				if (starterLock.availablePermits() < 1)
					starterLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No starterLock ");
		}
	}

	// Cancels futures with interruption so blocked waits in startMobroxy and startHttp end, stops
	// the relays and turns the light off. A call made while another stop holds the lock does
	// nothing, for example finish arriving during a pause-button stop.
	private void stopStreaming(boolean rtspOnly, boolean showDisconnect) {

		if (stopperLock.tryAcquire()) {
			try {

				if (auditFuture != null) {
					auditFuture.cancel(true);
					Logger.logInfo("Obbetec", "trying to stop AUDIT");
				}

				if (mobroxyTesterFuture != null) {
					mobroxyTesterFuture.cancel(true);
					Logger.logInfo("Obbetec", "trying to stop MOBROXY TESTER");
				}

				if (isMobroxyAlive()) {
					stopMobroxy();
					Logger.logInfo("Obbetec", "trying to stop MOBROXY");
				}

				if (rtspServer != null
						&& rtspServer.getSession() != null
						&& rtspServer.getSession().getVideoTrack() != null) {
					try {
						if(InvidyoStreamingServerApplication.isFrontCamera()) {
							if (flashlightPanel != null) {
								// Posted to the UI thread because this method also runs on worker
								// threads.
								runOnUiThread(new Runnable() {
									public void run() {
										flashlightPanel.setVisibility(View.GONE);
									}
								});
							}
						} else {
							rtspServer.getSession().getVideoTrack()
								.setTorch(false);
						}
					} catch (RuntimeException e) {
						Logger.logException(e);
					}
				}
				if (!rtspOnly) {
					if (helloFuture != null) {
						helloFuture.cancel(true);
						Logger.logInfo("Obbetec", "trying to stop HELLO");
					}

					if (auditHttpFuture != null) {
						auditHttpFuture.cancel(true);
						Logger.logInfo("Obbetec", "trying to stop AUDIT Http");
					}

					if (mobroxyHttpTesterFuture != null) {
						mobroxyHttpTesterFuture.cancel(true);
						Logger.logInfo("Obbetec", "trying to stop MOBROXY TESTER Http");
					}

					if (isHttpAlive()) {
						stopHttp();
						Logger.logInfo("Obbetec", "trying to stop MOBROXY HTTP");
					}
				}

				Message msg = new Message();
				msg.what = 1;
				// A reset shows yellow, meaning reconnecting; a real stop shows red.
				msg.obj = showDisconnect ? "yellowled" : "redled";
				InvidyoActivityBase.uiHandler.sendMessage(msg);
				stopperLock.release();

			} catch (Exception e) {
				Logger.logError("Obbetec", "Exception. stopperLock release");
				if (stopperLock.availablePermits() < 1)
					stopperLock.release();
			}
		} else {
			Logger.logError("Obbetec", "No stopperLock ");
		}
	}

	// Static; true while power saving is on, so applyBrightness knows to re-apply full dimming
	// when the light goes off.
	private static final AtomicBoolean isDimmed = new AtomicBoolean(false);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the pause state survives the activity being recreated.
		outState.putBoolean("paused", paused.get());
	}

	// Enlarges the button by padding_small while pressed and returns it to wrap_content on release
	// or when the finger leaves it. Touch coordinates are shifted into the parent's frame to match
	// getHitRect; returning false leaves the click listener to handle the touch.
	private static class TouchScaleListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Rect hitRect = new Rect();
			v.getHitRect(hitRect);
			float x = event.getX() + hitRect.left;
			float y = event.getY() + hitRect.top;
			ViewGroup.LayoutParams lp = v.getLayoutParams();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lp.width = v.getMeasuredWidth() + v.getResources().getDimensionPixelSize(R.dimen.padding_small);
				lp.height = v.getMeasuredHeight() + v.getResources().getDimensionPixelSize(R.dimen.padding_small);
				v.setLayoutParams(lp);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v.setLayoutParams(lp);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (hitRect.contains((int) x, (int) y)) {

				} else {
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					v.setLayoutParams(lp);
				}
			}
			return false;
		}
	}
}
