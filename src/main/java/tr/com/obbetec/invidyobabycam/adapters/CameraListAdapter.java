/*
 * Binds each Camera2 in the adapter's list to a camera_image_view row showing its name, a snapshot
 * thumbnail, a new-event badge and an offline marker. The constructor fills the activity, items,
 * inflater and imageLoader fields inherited from ResourceAdapter, which getView then reads.
 * Tapping a thumbnail tags the camera with type "s" and opens StreamWatchActivity2 with the camera
 * as a serializable extra.
 */
package tr.com.obbetec.invidyobabycam.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsee.Appsee;

import java.util.List;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.R;
import tr.com.obbetec.invidyobabycam.StreamWatchActivity2;
import tr.com.obbetec.invidyobabycam.util.ImageLoader;

public class CameraListAdapter extends ResourceAdapter<Camera2> {

	public CameraListAdapter(Activity activity, List<Camera2> items) {
		this.activity = activity;
		this.items = items;
		// inflater is a static field of ResourceAdapter, so each adapter constructed replaces the
		// inflater seen by every other adapter.
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused when the list supplies one, which is why each visibility below
		// is set in both branches rather than only turned on.
		if (convertView == null) {
			view = inflater.inflate(R.layout.camera_image_view, null);
		}

		TextView title = (TextView) view.findViewById(R.id.title);
		ImageView thumb_image = (ImageView) view.findViewById(R.id.list_image);
    	if(ServerConstants.appseeEnabled) {
    		Appsee.markViewAsSensitive(thumb_image);
    	}
		View loading = view.findViewById(R.id.loadingImgIndicator);
		final Camera2 resource = this.items.get(position);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InvidyoStreamingServerApplication.getAppContext());
		// The key is per camera serial, and the default of -1 means that with nothing stored, any
		// last event time of zero or more shows the badge.
		long lastWatch = prefs.getLong("lastWatch" + resource.getSerial(), -1);
		if(resource.getLastEventTime() > lastWatch) {
			view.findViewById(R.id.new_event_alert).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.new_event_alert).setVisibility(View.GONE);			
		}

		// The listener is replaced on every bind, so a recycled row opens the camera at its
		// current position, captured through the final resource.
		thumb_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This changes the list item itself before it is serialized into the intent.
				resource.setType("s");
				Intent intent = new Intent(activity, StreamWatchActivity2.class);
				Bundle extras = new Bundle();
				extras.putSerializable("currentResource", resource);
				intent.putExtras(extras);
				activity.startActivity(intent);

			}
		});

		// The marker is hidden only when isOnlineElsewhere returns true for this device's unique
		// identifier.
		if (resource.isOnlineElsewhere(InvidyoStreamingServerApplication.getUniqueIdentifier())) {
			view.findViewById(R.id.offline_circle).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.offline_circle).setVisibility(View.VISIBLE);
		}

		title.setText(resource.getName());	
		String uri = resource.getSnapshotUri();
		if(uri!=null) {
			// A leading slash is dropped so the path joins the base URL with a single separator,
			// e.g. "/snap/1.jpg" becomes "snap/1.jpg"; a null uri skips loading entirely.
			if('/' == uri.charAt(0)) {
				uri = uri.substring(1);
			}			
			imageLoader.displayImage("https://www.streamhost.example/vms/" + uri, thumb_image, loading);
		}
		return view;
	}
}
