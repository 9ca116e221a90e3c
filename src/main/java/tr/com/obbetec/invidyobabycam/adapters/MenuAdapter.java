/*
 * Builds the rows of a fixed navigation menu from a list of strings. Position 0 becomes a header
 * from menu_header showing items.get(0); positions 1 and 2 are highlighted light blue with a check
 * mark when the application's device mode is BABY or PARENT respectively, and are white otherwise.
 * Positions 3 to 5 only get their own icon. Each call inflates a new view and never uses
 * convertView.
 */
package tr.com.obbetec.invidyobabycam.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.R;

public class MenuAdapter extends ArrayAdapter<String> {

	/**
	 * Layout resource id passed to the constructor, used for every row except the header.
	 */
	int layout;
	protected List<String> items = new ArrayList<String>(10);
	protected Activity activity;

	public MenuAdapter(Activity appContext, int resource, List<String> objects) {
		super(appContext, resource, objects);
		items = objects;
		activity = appContext;
		layout = resource;
	}

	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE); 
			// A fresh inflation per call means a background colour or a visible check mark never
			// carries over from another position.
			View view = inflater.inflate(layout, null);
			ImageView menuItemIcon = ((ImageView)view.findViewById(R.id.menuItemLogo));
			TextView menuItemText = ((TextView)view.findViewById(R.id.menuItemText));
			ImageView menuItemCheck = ((ImageView)view.findViewById(R.id.menuItemCheck));
			// The check image is set on every row, but it is made visible explicitly only on the
			// row for the active device mode.
			menuItemCheck.setImageResource(R.drawable.small_check_white);			
			menuItemText.setText(items.get(position));
			// The mapping from position to entry is fixed in code: 0 header, 1 baby mode, 2 parent
			// mode, 3 about, 4 help, 5 logout, so the list order must match it.
			switch(position) {
			case 0:
				// The row view is replaced here, so the header returned does not use the text,
				// icon or check set above.
				view = inflater.inflate(R.layout.menu_header, null);
				((TextView)view.findViewById(R.id.menuHeaderUsername)).setText(items.get(0));
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				view.invalidate();
				break;
			case 1:
				// The null check means that before any mode is set, both mode rows are white and
				// unchecked.
				if(InvidyoStreamingServerApplication.getDeviceMode() != null && InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.BABY)) {
					view.setBackgroundColor(view.getResources().getColor(R.color.invidyoLightBlue));
					menuItemCheck.setVisibility(View.VISIBLE);
					menuItemIcon.setImageResource(R.drawable.baby_menu_icon_white);
				}
				else {
					view.setBackgroundColor(view.getResources().getColor(R.color.white));
					menuItemIcon.setImageResource(R.drawable.baby_menu_icon);
				}
				break;
			case 2:
				if(InvidyoStreamingServerApplication.getDeviceMode() != null && InvidyoStreamingServerApplication.getDeviceMode().equals(InvidyoStreamingServerApplication.DeviceMode.PARENT)) {
					menuItemIcon.setImageResource(R.drawable.parent_menu_icon_white);
					view.setBackgroundColor(view.getResources().getColor(R.color.invidyoLightBlue));
					menuItemCheck.setVisibility(View.VISIBLE);
				}
				else {
					menuItemIcon.setImageResource(R.drawable.parent_menu_icon);
					view.setBackgroundColor(view.getResources().getColor(R.color.white));
				}
				break;
			case 3:
				menuItemIcon.setImageResource(R.drawable.about_menu_icon);
				break;
			case 4:
				menuItemIcon.setImageResource(R.drawable.help_menu_icon);
				break;
			case 5:
				menuItemIcon.setImageResource(R.drawable.logout);
				break;
			}

			return view;
		}

}
