/*
 * Base list adapter that holds the item list together with the activity, inflater and image loader
 * that subclasses assign in their constructors. Count, item and id are all derived from list
 * position, while getView returns null and is overridden by each subclass. addItems and clearItems
 * change the list in place and do not call notifyDataSetChanged.
 */
package tr.com.obbetec.invidyobabycam.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import tr.com.obbetec.invidyobabycam.util.ImageLoader;

public class ResourceAdapter<E> extends BaseAdapter {

	public Activity activity;
	protected List<E> items = new ArrayList<E>(10);
	/**
	 * Static, so all adapters share whichever inflater was assigned last.
	 */
	protected static LayoutInflater inflater;
	protected ImageLoader imageLoader;
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields null instead of throwing.
		if(position>=items.size()) {
			return null;
		}
		return items.get(position);
	}

	public void addItems(List<E> list) {
		items.addAll(list);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	public void clearItems() {
		items.clear();
	}
	
	public List<E> getItems() {
		// Returns the live list rather than a copy, so callers' changes affect the adapter
		// directly.
		return items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
