/*
 * Loads pages into a ListView through a ResourceAdapter. showItems installs a touch listener that
 * hides or shows the activity's action bar depending on swipe direction. Unless scrollLoadDisabled
 * is set, it also installs a scroll listener that runs loadMoreTask on a new thread once the last
 * row is visible. setItems stores a page, then posts onLoadDoneWithFooter to the UI thread to
 * append the rows, drop the footer when no pages remain and clear loading. The loading and
 * exhausted flags stop the scroll listener from starting a load while one is running or after the
 * last page. The list view and adapter must be set before showItems.
 */
package tr.com.obbetec.invidyobabycam.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.InvidyoActivityBase;
import tr.com.obbetec.invidyobabycam.adapters.ResourceAdapter;

public class ListPager<T> {
	private ListView listView;
	private View footerView;
	private ResourceAdapter<T> adapter;
	private List<T> items;
	private Runnable loadMoreTask;
	/**
	 * True from the moment a load starts until a done runnable clears it on the UI thread.
	 */
	public boolean loading;
	/**
	 * Set once a page comes back smaller than the page size of 10, so no further loads start.
	 */
	public boolean exhausted;
	public boolean scrollLoadDisabled;
	/**
	 * Y of the last ACTION_DOWN, compared with ACTION_UP to tell swipe direction.
	 */
	public float lastTouchY;
	/**
	 * While false the touch listener acts on gestures and returns false; while true it consumes
	 * every touch.
	 */
	public boolean touchConsumed = false;
	private final InvidyoActivityBase activity;

	public ListPager(InvidyoActivityBase activity) {
		this.activity = activity;
	}

	/**
	 * Touches the adapter and ListView, so it must run on the UI thread; setItems posts it there.
	 */
	protected Runnable onLoadDoneWithFooter = new Runnable() {
		@Override
		public void run() {
			if (items != null && items.size() > 0) {
				adapter.addItems(items);
			}
			if (exhausted) {
				listView.removeFooterView(getFooterView());
			}
			adapter.notifyDataSetChanged();
			// Cleared last so the next scroll to the bottom can start another load.
			loading = false;
		}
	};

	protected Runnable onLoadDone = new Runnable() {
		@Override
		public void run() {
			if (items != null && items.size() > 0) {
				adapter.addItems(items);
			}
			if (exhausted) {
				listView.removeFooterView(footerView);
			}
			adapter.notifyDataSetChanged();
			loading = false;
		}
	};

	/**
	 * An empty or null list only marks the list exhausted.
	 */
	public void showItems(List<?> items) {
		if (items == null || items.size() == 0) {
			exhausted = true;
		} else {
			loading = true;
			// A first page of anything but 10 items means no more pages: for example, 7 items set
			// exhausted, so scrolling never loads.
			if (items.size() != 10) {
				exhausted = true;
			}
			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = true;
					if (!touchConsumed) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Parents may not intercept the gesture until ACTION_UP releases it.
							listView.requestDisallowInterceptTouchEvent(true);
							lastTouchY = event.getY();
							touchConsumed = false;
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							listView.requestDisallowInterceptTouchEvent(false);
							float currentY = event.getY();
							// A finger moving up the screen (down at 400, up at 250) hides the
							// action bar, and moving down shows it; an unchanged Y does neither
							// unless lastTouchY is 0.
							if (lastTouchY == -1 || currentY < lastTouchY) {
								activity.hideActionBar();
								Logger.logInfo("CamApp", "setOnTouchListener hideActionBar... :");
							} else if (lastTouchY == 0 || currentY > lastTouchY) {
								Logger.logInfo("CamApp", "setOnTouchListener showActionBar... :");
								activity.showActionBar();
							}
						} else if (MotionEvent.ACTION_MOVE == event.getAction()) {

						}
						// Returning false lets the ListView still scroll and handle clicks.
						consumed = false;
					}
					return consumed;
				}
			});
			if (scrollLoadDisabled == false) {
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Scrolled to the bottom: first visible 12 plus 8 visible equals a total
						// of 20.
						int lastInScreen = firstVisibleItem + visibleItemCount;
						if (lastInScreen == totalItemCount) {
							// if is not already loading
							if (!loading) {
								// and hasn't loaded all items
								if (!exhausted) {
									// Set before the thread starts so later scroll callbacks
									// during the load start no second one.
									loading = true;
									new Thread(null, getLoadMoreTask()).start();
								}
							}
						}
					}

				});
			}
			listView.setTextFilterEnabled(true);
			listView.setAdapter(adapter);
		}
		// Ends false, so the first scroll to the bottom can start a load.
		loading = false;
	}

	public void setItems(List<T> items) {
		this.items = items;
		// Fewer than 10 items, or none, means this was the last page.
		if (this.items == null || items.size() < 10) {
			exhausted = true;
		}
		// May be called from the load thread, so the adapter update is posted to the UI thread.
		activity.runOnUiThread(onLoadDoneWithFooter);
	}

	public void loadNextPage() {
		// Only advances the activity's page number; it fetches nothing itself.
		activity.setPage(activity.getPage() + 1);
	}

	public void setScrollListener(AbsListView.OnScrollListener listener) {
		listView.setOnScrollListener(listener);
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public View getFooterView() {
		return footerView;
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	public void setAdapter(ResourceAdapter<T> listAdapter) {
		this.adapter = listAdapter;
	}

	public Runnable getLoadMoreTask() {
		return loadMoreTask;
	}

	public void setLoadMoreTask(Runnable loadMoreListItems) {
		this.loadMoreTask = loadMoreListItems;
	}

	public void setLoading(boolean loadingMore) {
		this.loading = loadingMore;
	}
}
