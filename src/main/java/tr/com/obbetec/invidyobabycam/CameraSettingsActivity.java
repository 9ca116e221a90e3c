/*
 * Lets the user edit one camera's name, video quality, detection sensitivities and push and e-mail
 * notification settings, sending each change to the server through VmsClient in background
 * AsyncTasks. onCreate reads the camera from the intent extras, wires the listeners and disables
 * the switches. It then gets a registration id, registering first if needed, and calls
 * loadNotificationSettings, which fills in the switches, clears settingsLoading and re-enables
 * them. Releasing a SeekBar snaps it to a level and calls updateDetectionSetting, which on success
 * copies the level into both settingsCamera and its entry in StreamListActivity.streamList. Back
 * and the menu button go through returnToWatch, which waits for runningTasks to drain before
 * opening the watch screen.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.model.PushSubscription;
import tr.com.obbetec.core.util.ResponseParser;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;

public class CameraSettingsActivity extends InvidyoActivityBase {
	TextView cameraNameView;
	EditText cameraNameEdit;
	Switch motionSwitch;
	Switch audioSwitch;
	Switch faceSwitch;
	Switch emailSwitch;
	SeekBar videoQualitySeekBar;
	SeekBar audioSensitivitySeekBar;
	SeekBar motionSensitivitySeekBar;
	SeekBar faceDetectionSeekBar;
	/**
	 * Serial of the camera being edited, used as the camera key in every VmsClient call here.
	 */
	String cameraKey = null;
	/**
	 * Read from the "registration_id" preference; an empty string means none is stored yet. It is
	 * sent with cameraKey to fetch the notification settings.
	 */
	String registrationId = null;
	/**
	 * Id of the first subscription whose getDeviceSet is true. While it is null, a switch change
	 * reloads the settings instead of sending an update.
	 */
	Long notificationId = null;
	/**
	 * Id of the EMAIL subscription whose name matches the logged-in username. While it is null,
	 * the e-mail switch reloads the settings instead of sending an update.
	 */
	Long emailNotificationId=null;
	// Stays true until the notification settings are loaded; switch changes are ignored meanwhile
	Boolean settingsLoading = true;

	// Listener for notification type switches
	CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
		
		// Shared by the motion, face and audio switches. It rebuilds the complete type list from
		// all three switches, not just the one that changed.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The settingsLoading flag is false only after loadNotificationSettings has filled in
			// the switches. This keeps the setChecked calls made during loading from sending
			// updates back to the server.
			if (!settingsLoading) {
				String newNotificationType = "";
				
				// Check notification switches and create newNotificationType string
				if (motionSwitch.isChecked()) {
					newNotificationType += "MOTION";
				} 
	
				if (faceSwitch.isChecked()) {
					newNotificationType += ",FACE";
				} 
	
				if (audioSwitch.isChecked()) {
					newNotificationType += ",AUDIO_PEAK";
				} 
				// Strips the leading comma left when motion is off. Example: motion off, face on,
				// audio on gives ",FACE,AUDIO_PEAK", which becomes "FACE,AUDIO_PEAK". With all
				// three off the list is the empty string.
				newNotificationType = newNotificationType.replaceFirst("^,", "");
	
				// If no notification settings have been loaded for this camera, load them
				// Else, update the existing notification settings
				if (notificationId == null) {
					// The reload does not send the change that triggered it.
					loadNotificationSettings();
				} else {
					updateNotificationType(newNotificationType);
				}
			}
		}
	};
	

	// Listener for the e-mail notification switch
	CompoundButton.OnCheckedChangeListener emailListener = new CompoundButton.OnCheckedChangeListener() {
		
		// isChecked is final so the anonymous task below can read it on its worker thread.
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			if (!settingsLoading) {
				// Create task for enabling/disabling e-mail notification
				AsyncTask<String, Void, String> enableEmailTask = new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						// The task is created on every change but only run when
						// emailNotificationId is known.
						return VmsClient.updateEmailNotification(emailNotificationId, isChecked, cameraKey);
					}					

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);

						// A null result means no response from the server, so the retry toast is
						// shown. Any result other than "success" is ignored silently; no toast is
						// shown.
						if (result == null) { // If no response is received
							runOnUiThread(retryRunnable);
						} else { // Evaluate the returned result
							// Only the first parsed value is checked; "success" is the one outcome
							// that gets logged.
							List<String> returnValues = ResponseParser.parseResponse(result, 0);
							
							// Verify return value
							if (returnValues != null && returnValues.size() > 0) {
								if (returnValues.get(0) != null && returnValues.get(0).equals("success")) {				
									InvidyoStreamingServerApplication.trackEvent("CameraSettings", "NotificationSettingChanged", "E-mail notification " + (isChecked ? "enabled" : "disabled"));
								}
							}
						}
						// Reached on every outcome, including no response, so the task does not
						// stay registered after it ends.
						removeTask(this);
					}
				};
			
				// If the e-mail notification setting has not been loaded for this camera, load it
				// Else, update the existing notification setting
				if (emailNotificationId == null) {
					loadNotificationSettings();
				} else {
					addTask(enableEmailTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
				
			}
		}
	};

	// Listener for the quality and sensitivity SeekBars
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// All work happens on release; onProgressChanged is empty, so dragging sends nothing.
			// Each bar snaps to its nearest level, and that level is what goes to the server.
			int currentProgress = seekBar.getProgress();
			Integer value = null;
			
			// Set sensitivity values
			switch (seekBar.getId()) {
			// Three bands: 0–33 becomes 0 (snap to 0), 34–67 becomes 1 (snap to 50), 68–100
			// becomes 2 (snap to 100). Example: releasing at 40 sends 1 and moves the bar to 50.
			case R.id.videoQualitySeekBar:
				
				if (currentProgress >= 0 && currentProgress <= 33) {
					
					value = 0;
					seekBar.setProgress(0);
				}
				else if (34 <= currentProgress && currentProgress <= 67) {

					value = 1;
					seekBar.setProgress(50);
				}
				else if (68 <= currentProgress && currentProgress <=100){

					value = 2;
					seekBar.setProgress(100);
				}
				
				updateDetectionSetting("video_quality", value);
				break;

			// Four bands. Example: releasing at 60 falls in 51–83, so 1 is sent and the bar moves
			// to 66; releasing at 10 sends -1 and turns motion detection off.
			case R.id.motionSensitivitySeekBar:
				// Snap the progress to the nearest level and set the sensitivity value (-1 means disabled)
				if (currentProgress >= 0 && currentProgress <= 17) {
					value = -1;
					seekBar.setProgress(0);
				}
				else if (18 <= currentProgress && currentProgress <= 50) {

					value = 0;
					seekBar.setProgress(33);
				}
				else if (51 <= currentProgress && currentProgress <= 83) {

					value = 1;
					seekBar.setProgress(66);
				}
				else if (84 <= currentProgress && currentProgress <=100){

					value = 2;
					seekBar.setProgress(100);
				}
				
				updateDetectionSetting("motion_detection", value);
				break;

			// Same four bands and snap points as the motion bar, with -1 meaning audio detection
			// off.
			case R.id.audioSensitivitySeekBar:
				if (currentProgress >= 0 && currentProgress <= 17) {
					value = -1;
					seekBar.setProgress(0);
				}
				else if (18 <= currentProgress && currentProgress <= 50) {

					value = 0;
					seekBar.setProgress(33);
				}
				else if (51 <= currentProgress && currentProgress <= 83) {

					value = 1;
					seekBar.setProgress(66);
				}
				else if (84 <= currentProgress && currentProgress <=100){

					value = 2;
					seekBar.setProgress(100);
				}
				
				updateDetectionSetting("audio_detection", value);
				break;

			// Two bands only. 0–50 turns face detection off (-1). 51–100 turns it on with level 0,
			// because face detection has no sensitivity levels.
			case R.id.faceDetectionSeekBar:
				if (currentProgress >= 0 && currentProgress <= 50) {
					value = -1;
					seekBar.setProgress(0);
				}
				else if (51 <= currentProgress && currentProgress <= 100) {
					seekBar.setProgress(100);
					value = 0;
				
				}
				
				updateDetectionSetting("face_detection", value);
				break;			
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	// Listener for camera name TextView
	View.OnClickListener cameraNameClickListener = new View.OnClickListener() {
		
		// Opens a dialog whose EditText starts with the name currently shown. The rename is sent
		// only when OK is pressed.
		public void onClick(View v) {
			// Set title to camera name in dialog
			AlertDialog.Builder cameraNameEntryDialogBuilder = new AlertDialog.Builder(CameraSettingsActivity.this);
			
			cameraNameEntryDialogBuilder.setTitle(R.string.camera_name);
			
			// Load custom dialog layout
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.camera_name_edit, null);

			// The field is reassigned each time the dialog opens; the rename task's onPostExecute
			// reads it again to update the UI and the camera objects.
			cameraNameEdit = (EditText) dialogView.findViewById(R.id.camera_name_edit_text);
			cameraNameEdit.setText(cameraNameView.getText());
			
			// Set the View of the dialog to the inflated layout and set the OK button
			cameraNameEntryDialogBuilder.setView(dialogView);
			cameraNameEntryDialogBuilder.setPositiveButton(R.string.OK, new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Send request to update the camera name on the server
					AsyncTask<String, Void, String> cameraNameUpdateTask = new AsyncTask<String, Void, String>() { 
						
						// Captured in onPreExecute on the UI thread, so doInBackground never
						// touches the EditText.
						String newName;
						
						@Override
						protected String doInBackground(String... params) {
							// Fills the shared stream list when it is empty, so the indexOf lookup
							// after a successful rename has an entry to update.
							if (StreamListActivity.streamList == null ||
								StreamListActivity.streamList.isEmpty()) {
								StreamListActivity.streamList = VmsClient.getStreamList(true);
							}

							return VmsClient.renameCamera(cameraKey, newName);
						}
						
			    		@Override
			    		protected void onPostExecute(String result) {
			    			super.onPostExecute(result);

			    			if (result == null) { // If no response is received
								runOnUiThread(retryRunnable);
							} else { // Evaluate the returned result
								List<String> returnValues = ResponseParser.parseResponse(result, 0);
								
								// Verify return value
								if (returnValues != null && returnValues.size() > 0) {
									if (returnValues.get(0) != null && returnValues.get(0).equals("success")) {
										showToast(getString(R.string.cameraNameUpdateSuccessful));

										// Set the new name in the UI and in the camera objects
										cameraNameView.setText(cameraNameEdit.getText().toString());
										// Both the settings camera and the cached list entry are
										// renamed, so the two stay in step for other screens.
										Camera2 streamCamera = StreamListActivity.streamList.get(StreamListActivity.indexOf(StreamListActivity.streamList, settingsCamera));
										settingsCamera.setName(cameraNameEdit.getText().toString());
										streamCamera.setName(cameraNameEdit.getText().toString());
										
										InvidyoStreamingServerApplication.trackEvent("CameraSettings", "CameraNameUpdate", "Camera name changed");

									} else {
										// The server answered, but its first value was not
										// "success".
										showToast(getString(R.string.cameraNameUpdateFailed));
									}
								} else {
									// The response parsed to nothing, so the rename counts as
									// failed.
									showToast(getString(R.string.cameraNameUpdateFailed));								
								}
			    		    }
			    			
			    			// Runs on every outcome, including no response.
			    			removeTask(this);
			    		}
			    		
			    		@Override
			    		protected void onPreExecute() {
			    			super.onPreExecute();
			    			newName = cameraNameEdit.getText().toString();
			    		}
					};
					
					// Running on THREAD_POOL_EXECUTOR lets this task run alongside other settings
					// tasks instead of queuing on AsyncTask's default serial executor.
					addTask(cameraNameUpdateTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			
			// Create and show the dialog
			AlertDialog cameraNameDialog = cameraNameEntryDialogBuilder.create();
			// Tapping outside closes the dialog without renaming.
			cameraNameDialog.setCanceledOnTouchOutside(true);
			cameraNameDialog.show();
		}
	};

	
	// Retry runnable message
	protected Runnable retryRunnable = new Runnable() {
        // Shared by every task here for the no-response case.
        @Override
        public void run() {
			showToast(getString(R.string.retryText));
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the views are inflated
		// with it.
		setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_settings);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Bundle fromIntent = getIntent().getExtras();
		// Falls back to "land" when the caller gives no orientation; returnToWatch passes the
		// value back unchanged.
		orientation = fromIntent.getString("orientation", "land");
        
		// The code keeps this object and the matching StreamListActivity.streamList entry in step
		// by writing every successful change to both.
		settingsCamera = (Camera2) fromIntent.getSerializable("currentResource");
		cameraKey = settingsCamera.getSerial();

		// Get UI elements
		cameraNameView = (TextView) findViewById(R.id.camera_name);
		
		// The switches are wired to their listeners below but stay disabled until the notification
		// settings have loaded.
		motionSwitch = (Switch) findViewById(R.id.motionDetectionSwitch);
		audioSwitch = (Switch) findViewById(R.id.voiceDetectionSwitch);
		faceSwitch = (Switch) findViewById(R.id.faceDetectionSwitch);
		emailSwitch = (Switch) findViewById(R.id.informViaMailSwitch);
		videoQualitySeekBar = (SeekBar) findViewById(R.id.videoQualitySeekBar);
		audioSensitivitySeekBar = (SeekBar) findViewById(R.id.audioSensitivitySeekBar);
		motionSensitivitySeekBar = (SeekBar) findViewById(R.id.motionSensitivitySeekBar);
		faceDetectionSeekBar = (SeekBar) findViewById(R.id.faceDetectionSeekBar);
		
		// Set SeekBar listeners
		motionSensitivitySeekBar.setOnSeekBarChangeListener(seekBarListener);
		videoQualitySeekBar.setOnSeekBarChangeListener(seekBarListener);
		audioSensitivitySeekBar.setOnSeekBarChangeListener(seekBarListener);
		faceDetectionSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		// Set camera name
		cameraNameView.setText(settingsCamera.getName());
		cameraNameView.setOnClickListener(cameraNameClickListener);
		
		// Set notification switch listeners
		motionSwitch.setOnCheckedChangeListener(notificationListener);
		audioSwitch.setOnCheckedChangeListener(notificationListener);
		faceSwitch.setOnCheckedChangeListener(notificationListener);
		emailSwitch.setOnCheckedChangeListener(emailListener);
				
		// The switches stay disabled until loadNotificationSettings finishes, so the user cannot
		// toggle them before the current state is known.
		motionSwitch.setEnabled(false);
		audioSwitch.setEnabled(false);
		faceSwitch.setEnabled(false);
		emailSwitch.setEnabled(false);
		
		// Get the stored registration ID
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The empty default lets isEmpty() detect a missing registration.
		registrationId = prefs.getString("registration_id", "");
		
		if (registrationId.isEmpty()) {
			// With no stored id, loading happens only if pushEnabled is set. Otherwise the
			// switches stay disabled.
			if(ServerConstants.pushEnabled){
				// Launch thread to obtain the registration ID
				new Thread(new Runnable() {
				    public void run() {
						// Registration runs on a plain background thread, so its result message is
						// posted to the UI thread before it is shown.
						final String message = registerGcmSilently(InvidyoStreamingServerApplication.getAppContext());
						// Toasts must be shown on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								showToast(message);
							}
						});
						// Read again after registration. If it is still empty, loading still runs,
						// with the empty id.
						registrationId = prefs.getString("registration_id", "");
						// The loading task is started and registered on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								loadNotificationSettings();
							}
						});
				    }
				  }).start();				
			}
		} else {
			// An id is already stored, so loading starts at once.
			loadNotificationSettings();
		}
		
		// Runs after the listeners are set. setProgress does not call onStopTrackingTouch, so
		// restoring the bars sends nothing to the server.
		restoreSeekBars();
		
		actionBarTitle.setText(getString(R.string.cameraSettings));
		
		lockDrawerClosed();
		
		// The menu button leaves the screen the same way the back button does.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToWatch();
			}
		});
		
		// Runs last, after every view it hides has been looked up.
		updateSensitivityVisibility();
	}
	
	private void updateSensitivityVisibility()
	{
		// Cameras not on the "Android" platform lose both the audio and face rows: switch
		// container, SeekBar container, title and separator. Android cameras lose only the face
		// rows, and only when hasFaceDetection is false. Motion and video quality are always
		// shown. The casts require each switch and SeekBar to sit directly inside a
		// RelativeLayout.
		if(!settingsCamera.getPlatform().equals("Android"))
		{
			((RelativeLayout)(audioSwitch.getParent())).setVisibility(View.GONE);
			((RelativeLayout)(audioSensitivitySeekBar.getParent())).setVisibility(View.GONE);
			((findViewById(R.id.audioSensitivityTitle))).setVisibility(View.GONE);
			((findViewById(R.id.audioSensitivitySeperator))).setVisibility(View.GONE);
			((RelativeLayout)(faceSwitch.getParent())).setVisibility(View.GONE);
			((RelativeLayout)(faceDetectionSeekBar.getParent())).setVisibility(View.GONE);
			((findViewById(R.id.faceDetectionTitle))).setVisibility(View.GONE);
			((findViewById(R.id.faceDetectionSeperator))).setVisibility(View.GONE);
		}
		else
		{
			if(!settingsCamera.hasFaceDetection())
			{
				((RelativeLayout)(faceSwitch.getParent())).setVisibility(View.GONE);
				((RelativeLayout)(faceDetectionSeekBar.getParent())).setVisibility(View.GONE);
				((findViewById(R.id.faceDetectionTitle))).setVisibility(View.GONE);
				((findViewById(R.id.faceDetectionSeperator))).setVisibility(View.GONE);			
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		resetMenuButton();
	}
	
	private void restoreSeekBars()
	{
		// Quality levels 0, 1 and 2 map to the same positions the listener snaps to. Any other
		// value leaves the bar where the layout put it.
		switch(settingsCamera.getVideoQuality())
		{
		case 0:
			videoQualitySeekBar.setProgress(0);
			break;
		case 1:
			videoQualitySeekBar.setProgress(50);
			break;
		case 2:
			videoQualitySeekBar.setProgress(100);
			break;
		}
		
		// A disabled detector sits at 0, the band the listener reads as -1. Levels 0/1/2 go to
		// 33/67/100, and each lands in the band that maps back to the same level; for example, 67
		// falls in 51–83, which is level 1.
		if(settingsCamera.isMotionEnabled())
		{
			switch(settingsCamera.getMotionSensitivity())
			{
			case 0:
				motionSensitivitySeekBar.setProgress(33);
				break;
			case 1:
				motionSensitivitySeekBar.setProgress(67);
				break;
			case 2:
				motionSensitivitySeekBar.setProgress(100);
				break;
			}
		}else{
			motionSensitivitySeekBar.setProgress(0);
		}
		
		if(settingsCamera.isAudioEnabled())
		{
			switch(settingsCamera.getAudioSensitivity())
			{
			case 0:
				audioSensitivitySeekBar.setProgress(33);
				break;
			case 1:
				audioSensitivitySeekBar.setProgress(67);
				break;
			case 2:
				audioSensitivitySeekBar.setProgress(100);
				break;
			}
		}else{
			audioSensitivitySeekBar.setProgress(0);
		}
		
		// On maps to 100 and off to 0, the two ends of the face bar's two bands.
		if (settingsCamera.isFaceEnabled()) 
		{
			faceDetectionSeekBar.setProgress(100);
		}else{
			faceDetectionSeekBar.setProgress(0);
		}
	}

	// Updates detection settings on the server, sets the relevant camera object values if the operation is successful
	public void updateDetectionSetting (final String action, final Integer value) {
		// action is one of the four option names used by seekBarListener. For the three detection
		// actions, a value of -1 means off.
		AsyncTask<String, Void, String> updateDetectionSettingTask = new AsyncTask<String, Void, String>() { 
			
			@Override
			protected String doInBackground(String... params) {
				// Makes sure the stream list is filled, so the lookup in onPostExecute can find
				// this camera.
				if (StreamListActivity.streamList == null ||
					StreamListActivity.streamList.isEmpty()) {
					StreamListActivity.streamList = VmsClient.getStreamList(true);
				}
				
				return VmsClient.setCameraOption(action, value, cameraKey);
			}
			
    		@Override
    		protected void onPostExecute(String result) {
    			super.onPostExecute(result);

    			if (result == null) { // If no response is received
					runOnUiThread(retryRunnable);
				} else { // Evaluate the returned result
					List<String> returnValues = ResponseParser.parseResponse(result, 0);
					
					// Verify return value
					if (returnValues != null && returnValues.size() > 0) {
						if (returnValues.get(0) != null && returnValues.get(0).equals("success")) {				
							// Example label: "motion_detection :1".
							InvidyoStreamingServerApplication.trackEvent("CameraSettings", "DetectionSettingChanged", action + " :" + Integer.toString(value));
							// Update the values in the camera objects
							Camera2 streamCamera = StreamListActivity.streamList.get(StreamListActivity.indexOf(StreamListActivity.streamList, settingsCamera));
							
							if (action.equals("video_quality")) {
								settingsCamera.setVideoQuality(value);
								streamCamera.setVideoQuality(value);
							} else if (action.equals("motion_detection")) {
								// A value of -1 only disables detection. The stored sensitivity is
								// left as it was.
								if (value == -1) {
									settingsCamera.setMotionEnabled(false);
									streamCamera.setMotionEnabled(false);
								} else {
									settingsCamera.setMotionEnabled(true);
									settingsCamera.setMotionSensitivity(value);
									streamCamera.setMotionEnabled(true);
									streamCamera.setMotionSensitivity(value);
								}
							} else if (action.equals("audio_detection")) {
								if (value == -1) {
									settingsCamera.setAudioEnabled(false);
									streamCamera.setAudioEnabled(false);
								} else {
									settingsCamera.setAudioEnabled(true);
									settingsCamera.setAudioSensitivity(value);
									streamCamera.setAudioEnabled(true);
									streamCamera.setAudioSensitivity(value);
								}
							} else if (action.equals("face_detection")){
								if (value == -1) {
									settingsCamera.setFaceEnabled(false);
									streamCamera.setFaceEnabled(false);
								} else {
									settingsCamera.setFaceEnabled(true);
									streamCamera.setFaceEnabled(true);

								}								
							}
						}
					}
    		    }
    			removeTask(this);
			}
		};
	
		// Runs on the thread pool like the other settings tasks.
		addTask(updateDetectionSettingTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// Updates the notification types of a camera as specified by "notificationTypes"
	public void updateNotificationType(final String notificationTypes) {
		// Create notification type update task
		AsyncTask<String, Void, String> updateNotificationTypeTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				// Sends the whole type list built by notificationListener for the subscription
				// found at load time.
				return VmsClient.updateNotificationType(notificationId, notificationTypes, cameraKey);
			}					

    		@Override
    		protected void onPostExecute(String result) {
    			super.onPostExecute(result);
    			
    			if (result == null) { // If no response is received
					runOnUiThread(retryRunnable);
				} else { // Evaluate the returned result
					List<String> returnValues = ResponseParser.parseResponse(result, 0);
					
					// Verify return value
					if (returnValues != null && returnValues.size() > 0) {
						if (returnValues.get(0) != null && returnValues.get(0).equals("success")) {
							// Logged only when the first parsed value is "success". Failures are
							// not shown to the user.
							InvidyoStreamingServerApplication.trackEvent("CameraSettings", "NotificationSettingChanged", "Enabled: " + notificationTypes);
						}
					}
				}
    			removeTask(this);
    		}
    	};
    	
    	// Add task to task list and execute it
    	addTask(updateNotificationTypeTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Loads this client's notification settings from the server asynchronously
	public void loadNotificationSettings () {
    	// Fetches the subscriptions for this camera and registration id. It then sets the switches
    	// from the device subscription and the user's e-mail subscription.
    	AsyncTask<String, Void, List<PushSubscription>> notificationSettingsTask = new AsyncTask<String, Void, List<PushSubscription>>() {
    		@Override
    		protected List<PushSubscription> doInBackground(String... params) {
    			return VmsClient.getNotificationSettings(cameraKey, registrationId);
    		}
    		
    		@Override
    		protected void onPostExecute(List<PushSubscription> result) {
    			super.onPostExecute(result);

    			// Try to find the specific subscription entry corresponding to this client
    			for (PushSubscription subscription : result) {
    				// The first entry with getDeviceSet true is taken as this device's
    				// subscription; any later matches are skipped.
    				if (subscription.getDeviceSet()) {
    					notificationId = subscription.getSubscriptionId();
    					// Matching is by substring, and switches are only turned on, never off. A
    					// type missing from the list leaves its switch as it was.
    					String notificationTypes = subscription.getNotificationTypes();
    					// Check the categories that are enabled for this client
    					if (notificationTypes.contains("MOTION")) {
    						// On the first load settingsLoading is still true, so
    						// notificationListener ignores these setChecked calls.
    						motionSwitch.setChecked(true);
    					}
    					
    					if (notificationTypes.contains("AUDIO_PEAK")) {
    						audioSwitch.setChecked(true);
    					}
    					
    					if (notificationTypes.contains("FACE")) {
    						faceSwitch.setChecked(true);
    					}
    					
    					break;
    				}
    			}
    			
    			for (PushSubscription subscription : result) {
    				// Only the EMAIL entry named after the logged-in user counts. Other users'
    				// e-mail subscriptions are skipped.
    				if (subscription.getType().equals(PushSubscription.PushType.EMAIL) && 
    					subscription.getName().equals(InvidyoStreamingServerApplication.getUsername())) {
    					emailNotificationId = subscription.getSubscriptionId();
    					// Also ignored by emailListener, because settingsLoading is still true at
    					// this point.
    					emailSwitch.setChecked(subscription.getEnabled());
    					break;
    				}
    			}
    			
    			// Paired with addListTask, which registered this task.
    			removeListTask(this);
    			// Cleared only after the switches are set, so loading does not send updates. The
    			// switches are enabled last, so the user can toggle them only now.
    			settingsLoading = false;
    			
    			motionSwitch.setEnabled(true);
    			audioSwitch.setEnabled(true);
    			faceSwitch.setEnabled(true);
    			emailSwitch.setEnabled(true);
    		}
    	};
    			
		// Add task to task list and execute it
		addListTask(notificationSettingsTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// Show given text as a Toast
	private void showToast(String text) {
		// Show toast to prompt user
		 Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	
	// Aligns the low/medium labels with the thirds of the sensitivity SeekBars
	private void layoutSensitivityLabels()
	{
		TextView motionSensitivityLowText = (TextView)findViewById(R.id.motionSensitivityLowText);
		TextView motionSensitivityMediumText = (TextView)findViewById(R.id.motionSensitivityMediumText);
		
		TextView audioSensitivityLowText = (TextView)findViewById(R.id.audioSensitivityLowText);
		TextView audioSensitivityMediumText = (TextView)findViewById(R.id.audioSensitivityMediumText);

		
		// Only the motion bar's bounds are used; the audio labels get the same margins, so both
		// bars must share the same horizontal position.
		int seekBarLeft = motionSensitivitySeekBar.getLeft();
		int seekBarRight = motionSensitivitySeekBar.getRight();
		
		// Each label ends at a third of the bar. Example: left 20, right 620 gives a width of 600
		// and a third of 200. The low label then ends at 220 and the medium label at 420, each
		// starting one label width earlier. The division is integer division.
		int motionSensitivityLowStart = ((((seekBarRight-seekBarLeft)/3)+seekBarLeft) - motionSensitivityLowText.getWidth());
		int motionSensitivityMediumStart = ((((seekBarRight-seekBarLeft)/3)*2)+seekBarLeft) - motionSensitivityMediumText.getWidth();
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) motionSensitivityLowText.getLayoutParams();
		// Changes the existing layout params in place; requestLayout makes the new margin take
		// effect.
		params.setMargins(motionSensitivityLowStart, 0, 0, 0);
		motionSensitivityLowText.requestLayout();
		
		params = (RelativeLayout.LayoutParams) motionSensitivityMediumText.getLayoutParams();
		params.setMargins(motionSensitivityMediumStart, 0, 0, 0);
		motionSensitivityMediumText.requestLayout();

		params = (RelativeLayout.LayoutParams) audioSensitivityLowText.getLayoutParams();
		params.setMargins(motionSensitivityLowStart, 0, 0, 0);
		audioSensitivityLowText.requestLayout();

		params = (RelativeLayout.LayoutParams) audioSensitivityMediumText.getLayoutParams();
		params.setMargins(motionSensitivityMediumStart, 0, 0, 0);
		audioSensitivityMediumText.requestLayout();
				
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged (hasFocus);
		// View widths are only known after layout, so the labels are placed here. This runs again
		// on every focus change.
		layoutSensitivityLabels();

	}
	
	private void returnToWatch()
	{
		// Carries back the camera object, including any changes saved here, and the orientation it
		// was opened with.
		final Intent intent = new Intent(this, StreamWatchActivity2.class);
		Bundle extras = new Bundle();
		extras.putSerializable("currentResource", settingsCamera);
		extras.putString("orientation", orientation);
		intent.putExtras(extras);
		
		// With no tasks running, the watch screen opens at once.
		if(runningTasks.size() == 0)
		{
			startActivity(intent);
			this.finish();
			
		}else{
			
			// Shown while the worker thread waits for the remaining tasks.
			final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.settingsSaving));
			
			// Wait for the running tasks to finish before returning
			Thread worker = new Thread(){
				@Override
				public void run()
				{	
					super.run();
					
					// Polls until no tasks remain, sleeping pollIntervalMs between checks when it
					// is zero or more, and looping without sleeping when it is negative. An
					// interrupt ends the wait early, and the watch screen still opens.
					while(runningTasks.size() != 0)
					{
						try{
							if(ServerConstants.pollIntervalMs > -1){
								Thread.sleep(ServerConstants.pollIntervalMs);
							}
						
						}catch (InterruptedException ex)
						{
							break;
						}
					}
					
					dialog.dismiss();
					startActivity(intent);
					CameraSettingsActivity.this.finish();
				}
			};
		
			
			worker.start();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back goes through returnToWatch instead of finishing directly, so unfinished saves are
		// waited for.
		returnToWatch();
	}
}
