/*
 * Renders each Recording as a timeline row in eventlist_row2: the start date and time, a connector
 * line and circle stroke coloured by event type, a comma-joined list of event names, and a
 * snapshot thumbnail. Because rows are recycled, getView first puts every visibility back to a
 * known state: the playback controls (video surface, seek bar, full-screen and replay buttons, buy
 * form) are hidden and the person name is cleared, then the row is rebound. The one exception is
 * the row that StreamWatchActivity2 marks through selectedPosition, which is returned untouched
 * while its video surface is visible. Fields come from ResourceAdapter via the constructor.
 */
package tr.com.obbetec.invidyobabycam.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appsee.Appsee;

import java.text.SimpleDateFormat;
import java.util.List;

import tr.com.obbetec.core.model.Recording;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient.EventType;
import tr.com.obbetec.invidyobabycam.R;
import tr.com.obbetec.invidyobabycam.StreamWatchActivity2;
import tr.com.obbetec.invidyobabycam.util.ImageLoader;

public class EventListAdapter extends ResourceAdapter<Recording> {

	public EventListAdapter(Activity activity, List<Recording> items) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}
	
	/**
	 * These use the default locale; "dd MMMM" plus "HH:mm" gives details such as "05 March /
	 * 14:30".
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = inflater.inflate(R.layout.eventlist_row2, null);
		}
		// leave the row whose video is currently playing untouched
		if(activity instanceof StreamWatchActivity2 && position==((StreamWatchActivity2)activity).selectedPosition-1) {
			View videoView = view.findViewById(R.id.videoView_Row);
			if(videoView!=null) {
				if(videoView.getVisibility()==View.VISIBLE) {
					return view;
				}
			}				
		}
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView details = (TextView) view.findViewById(R.id.details);
		TextView personName = (TextView) view.findViewById(R.id.personName);
		ImageView thumb_image = (ImageView) view.findViewById(R.id.list_image);
		if(ServerConstants.appseeEnabled) {
			Appsee.markViewAsSensitive(thumb_image);
		}
		View loading = view.findViewById(R.id.loadingImgIndicator);
		LinearLayout image_layout= (LinearLayout) view.findViewById(R.id.list_image_wrap);
		// position must be within the list, since get is called without a bounds check.
		Recording resource = this.items.get(position);
		// sb keeps the "date / time" text and is read again later for fullScreenText.
		StringBuilder sb = new StringBuilder(20);		
		// Only startTime is used below, so the row shows when the event began.
		java.util.Calendar startTime = java.util.Calendar.getInstance();
		startTime.setTimeInMillis(resource.getStartTime());
		java.util.Calendar endTime = java.util.Calendar.getInstance();
		endTime.setTimeInMillis(resource.getEndTime());

		sb.append(dateFormat.format(startTime.getTime()));
		sb.append(" / ");
		sb.append(timeFormat.format(startTime.getTime()));
		details.setText(sb.toString());
		
        // Starting state before the snapshot is requested at the end: the loading indicator is
        // shown and the thumbnail is hidden.
        image_layout.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        thumb_image.setVisibility(View.GONE);		
        view.findViewById(R.id.streamloaderimage).setVisibility(View.GONE);

        view.findViewById(R.id.noEventLine).setVisibility(View.GONE);
        personName.setVisibility(View.GONE);
		view.setBackgroundColor(Color.TRANSPARENT);
		// Layout params are reset on each bind so that a recycled row always gets match-parent
		// width and wrap-content height.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		// The checks run in order FACE, MOTION, AUDIO_PEAK, so a recording with both FACE and
		// MOTION is coloured green; a list holding only other types, such as GLOBAL_MOTION, falls
		// through to grey.
		if(resource.getEvents().contains(EventType.FACE)) {					
			view.findViewById(R.id.connector_line).setBackgroundColor(view.getResources().getColor(R.color.invidyoLightGreen));
			// The circle background is mutated first, so its colour is not shared with the other
			// views inflated from the same resource.
			GradientDrawable shape = (GradientDrawable) view.findViewById(R.id.snapshot_circle).getBackground().mutate();
			shape.setStroke(view.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness), view.getResources().getColor(R.color.invidyoLightGreen));
			
			// personName is shown only here; it is hidden above for every other row.
			if(!resource.getPersonName().isEmpty()) {
				personName.setVisibility(View.VISIBLE);
				personName.setText(resource.getPersonName());
			}
		}
		else if(resource.getEvents().contains(EventType.MOTION)){
			view.findViewById(R.id.connector_line).setBackgroundColor(view.getResources().getColor(R.color.invidyoLightRose));			
			GradientDrawable shape = (GradientDrawable) view.findViewById(R.id.snapshot_circle).getBackground().mutate();
			shape.setStroke(view.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness), view.getResources().getColor(R.color.invidyoLightRose));
		}
		else if(resource.getEvents().contains(EventType.AUDIO_PEAK)) {					
			view.findViewById(R.id.connector_line).setBackgroundColor(view.getResources().getColor(R.color.invidyoBabyBlue));			
		    GradientDrawable shape = (GradientDrawable) view.findViewById(R.id.snapshot_circle).getBackground().mutate();
			shape.setStroke(view.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness), view.getResources().getColor(R.color.invidyoBabyBlue));
		}
		else
		{					
			view.findViewById(R.id.connector_line).setBackgroundColor(view.getResources().getColor(R.color.invidyoLightGrey));			
		    GradientDrawable shape = (GradientDrawable) view.findViewById(R.id.snapshot_circle).getBackground().mutate();
			shape.setStroke(view.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness), view.getResources().getColor(R.color.invidyoLightGrey));
		}

		// The video surface and seek controls are cast and used without null checks, so the layout
		// must contain them; buyEventForm is null-checked, so the layout may omit it.
		SurfaceView videoView = (SurfaceView)view.findViewById(R.id.videoView_Row);
		if(videoView.getVisibility() == View.VISIBLE) {
			videoView.setVisibility(View.GONE);					
		}
		RelativeLayout buyEventForm = (RelativeLayout)view.findViewById(R.id.buyEventForm);
		if(buyEventForm!=null) {
			if(buyEventForm.getVisibility() == View.VISIBLE) {
				buyEventForm.setVisibility(View.GONE);					
			}					
		}
		// The video area's background is cleared on every bind so that a recycled row always
		// starts transparent.
		view.findViewById(R.id.row_video_layout).setBackgroundColor(Color.TRANSPARENT);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar_Row);					
		if(seekBar.getVisibility()  == View.VISIBLE) {
			seekBar.setVisibility(View.GONE);					
		}					
		TextView seekBarText = (TextView) view.findViewById(R.id.seekBar_Row_Text);					
		if(seekBarText.getVisibility()== View.VISIBLE) {
			seekBarText.setVisibility(View.GONE);					
		}
		ImageButton fullScreenButton = (ImageButton) view.findViewById(R.id.event_full_screen_button);
		if(fullScreenButton.getVisibility()== View.VISIBLE) {
			fullScreenButton.setVisibility(View.GONE);					
		}
		TextView fullScreenText = (TextView) view.findViewById(R.id.event_full_screen_text);					
		if(fullScreenText.getVisibility() == View.VISIBLE) {
			fullScreenText.setVisibility(View.GONE);					
		}
		ImageButton replayButton = (ImageButton) view.findViewById(R.id.replay_button);					
		if(replayButton.getVisibility() == View.VISIBLE) {
			replayButton.setVisibility(View.GONE);					
		}
		// With no events the title shows the RECORDING string; otherwise the localized names are
		// joined by commas with no spaces, in list order.
		String eventTypesText = view.getContext().getString(R.string.RECORDING);
		if(resource.getEvents().size()>0) {
			StringBuffer buf = new StringBuffer(10);
			for(int i=0; i<resource.getEvents().size(); i++) {
				if(i!=0) {
					buf.append(',');
				}
				switch(resource.getEvents().get(i)) {
				case AUDIO_PEAK:
					buf.append(view.getContext().getString(R.string.AUDIO_PEAK));
					break;
				case FACE:
					buf.append(view.getContext().getString(R.string.FACE));
					break;
				case FOREGROUND_MOTION:
					buf.append(view.getContext().getString(R.string.FOREGROUND_MOTION));
					break;
				case GLOBAL_MOTION:
					buf.append(view.getContext().getString(R.string.GLOBAL_MOTION));
					break;
				case ILLUMINATION_CHANGE:
					buf.append(view.getContext().getString(R.string.ILLUMINATION_CHANGE));
					break;
				case MOTION:
					buf.append(view.getContext().getString(R.string.MOTION));
					break;
				case SENSOR_CHANGE:
					buf.append(view.getContext().getString(R.string.SENSOR_CHANGE));
					break;
				default:
					break;
				}
			}
			eventTypesText = buf.toString();
		}
		// fullScreenText ends up as "date / time / events", for example "05 March / 14:30 / "
		// followed by the joined event names.
		fullScreenText.setText(sb.toString());
		title.setText(eventTypesText);	
		fullScreenText.setText(fullScreenText.getText() + " / " +eventTypesText);
		String uri = resource.getSnapshotUri();
		if(uri!=null) {
			// As in the camera list, a leading slash is stripped before joining the base URL, and
			// a null uri skips loading.
			if('/' == uri.charAt(0)) {
				uri = uri.substring(1);
			}			
			imageLoader.displayImage("https://www.streamhost.example/vms/" + uri, thumb_image, loading);
		}

		return view;
	}
}
