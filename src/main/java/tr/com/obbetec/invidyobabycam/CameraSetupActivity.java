package tr.com.obbetec.invidyobabycam;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

/**
 * Sets this phone up as a camera: baby mode, then the encoding screen, which asks for a name when
 * the camera is new.
 */
public class CameraSetupActivity extends InvidyoActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_setup);
		setupDrawer();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		actionBarTitle.setText(getResources().getString(R.string.camera_setup_title));

		findViewById(R.id.cameraSetupButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InvidyoStreamingServerApplication.setDeviceMode(InvidyoStreamingServerApplication.DeviceMode.BABY);
				goToEncoding();
			}
		});
	}
}
