/*
 * Shows a four-page help pager in portrait, with four page-indicator dots. Each dot is a blue view
 * stacked on a grey one, and their alphas cross-fade during scrolling. The selected page is kept
 * in currentPage, saved under "TAB_NUMBER" and read back in onCreate. It then sets both the
 * pager's starting page and the initial dot alphas. A scroll-state listener records scrollState,
 * which onPageScrolled uses to tell forward from backward movement.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class HelpActivity extends InvidyoActivityBase{

	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	/**
	 * Index 0 to 3 of the last selected page. It is updated by onPageSelected and by state
	 * restore.
	 */
	int currentPage;
	/**
	 * The last ViewPager scroll state, recorded by onPageScrollStateChanged.
	 */
	protected int scrollState;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pager != null)
		{
			int position = pager.getCurrentItem();
			savedInstanceState.putInt("TAB_NUMBER", position);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null)
			currentPage = savedInstanceState.getInt("TAB_NUMBER");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView, so the window and
		// inflated views use it.
		setTheme(R.style.Theme_FullScreenLight);
		super.onCreate(savedInstanceState);
		// The saved page is read here, because the pager and dots below are set from it before
		// onRestoreInstanceState runs.
		if(savedInstanceState != null)
			currentPage = savedInstanceState.getInt("TAB_NUMBER");
		setContentView(R.layout.activity_help);
		lockDrawerClosed();

		actionBarTitle.setText(getResources().getString(R.string.help));



		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		
		this.pager = (ViewPager)this.findViewById(R.id.viewPager);
		this.pagerAdapter =
				new HelpPagerAdapter(this.getFragmentManager());
		this.pager.setAdapter(pagerAdapter);

		final View positionOneBlue = findViewById(R.id.positionOneBlue);
		final View positionOneGrey = findViewById(R.id.positionOneGrey);
		final View positionTwoBlue = findViewById(R.id.positionTwoBlue);
		final View positionTwoGrey = findViewById(R.id.positionTwoGrey);
		final View positionThreeBlue = findViewById(R.id.positionThreeBlue);
		final View positionThreeGrey = findViewById(R.id.positionThreeGrey);
		final View positionFourBlue = findViewById(R.id.positionFourBlue);
		final View positionFourGrey = findViewById(R.id.positionFourGrey);


		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Asks the activity to rebuild its options menu for the newly selected page.
				invalidateOptionsMenu();


				currentPage = position;
			}

			// Cross-fades the page indicator dots while the pager scrolls
			@Override
			public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);

				View currentBlue = null;
				View currentGrey = null;
				View nextBlue = null;
				View nextGrey = null;

				// Page 3 is the last page and has no page to its right, so there is no pair of
				// dots to fade.
				if (3==position)
					return;


				// Forward movement: position is the left visible page, and the offset runs from 0
				// toward 1 as the next page slides in. Example: dragging from page 1 with offset
				// 0.3 gives dot two blue 0.7 and grey 0.3, and dot three grey 0.7 and blue 0.3.
				if ((ViewPager.SCROLL_STATE_DRAGGING == scrollState && currentPage == position)
						|| (ViewPager.SCROLL_STATE_SETTLING == scrollState && currentPage > position))
				{
					switch (position) {
						case 0:
							currentBlue = positionOneBlue;
							currentGrey = positionOneGrey;
							nextBlue = positionTwoBlue;
							nextGrey = positionTwoGrey;
							break;
						case 1:
							currentBlue = positionTwoBlue;
							currentGrey = positionTwoGrey;
							nextBlue = positionThreeBlue;
							nextGrey = positionThreeGrey;
							break;
						case 2:
							currentBlue = positionThreeBlue;
							currentGrey = positionThreeGrey;
							nextBlue = positionFourBlue;
							nextGrey = positionFourGrey;
							break;
					}
					if (currentBlue == null)
						return;
					currentBlue.setAlpha(1.0f - positionOffset);
					currentGrey.setAlpha(positionOffset);
					nextGrey.setAlpha(1.0f - positionOffset);
					nextBlue.setAlpha(positionOffset);
				}
				else if ((ViewPager.SCROLL_STATE_DRAGGING == scrollState && position < currentPage)
						|| (ViewPager.SCROLL_STATE_SETTLING == scrollState && currentPage == position)){

					switch (position) {
						case 0:
							currentBlue = positionTwoBlue;
							currentGrey = positionTwoGrey;
							nextBlue = positionOneBlue;
							nextGrey = positionOneGrey;
							break;
						case 1:
							currentBlue = positionThreeBlue;
							currentGrey = positionThreeGrey;
							nextBlue = positionTwoBlue;
							nextGrey = positionTwoGrey;
							break;
						case 2:
							currentBlue = positionFourBlue;
							currentGrey = positionFourGrey;
							nextBlue = positionThreeBlue;
							nextGrey = positionThreeGrey;
							break;
					}
					if (currentBlue == null)
						return;
					currentBlue.setAlpha(positionOffset);
					currentGrey.setAlpha(1.0f - positionOffset);
					nextGrey.setAlpha(positionOffset);
					nextBlue.setAlpha(1.0f - positionOffset);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
				scrollState = state;
			}
		});

		// The dots are set explicitly below, because a scroll callback is not relied on to draw
		// the starting state. Only the current page's blue view is opaque.
		pager.setCurrentItem(currentPage);




		switch (currentPage) {
			case 0:
				positionOneBlue.setAlpha(1.0f);
				positionOneGrey.setAlpha(0.0f);
				positionTwoBlue.setAlpha(0.0f);
				positionTwoGrey.setAlpha(1.0f);
				positionThreeBlue.setAlpha(0.0f);
				positionThreeGrey.setAlpha(1.0f);
				positionFourBlue.setAlpha(0.0f);
				positionFourGrey.setAlpha(1.0f);
				break;
			case 1:
				positionOneBlue.setAlpha(0.0f);
				positionOneGrey.setAlpha(1.0f);
				positionTwoBlue.setAlpha(1.0f);
				positionTwoGrey.setAlpha(0.0f);
				positionThreeBlue.setAlpha(0.0f);
				positionThreeGrey.setAlpha(1.0f);
				positionFourBlue.setAlpha(0.0f);
				positionFourGrey.setAlpha(1.0f);
				break;
			case 2:
				positionOneBlue.setAlpha(0.0f);
				positionOneGrey.setAlpha(1.0f);
				positionTwoBlue.setAlpha(0.0f);
				positionTwoGrey.setAlpha(1.0f);
				positionThreeBlue.setAlpha(1.0f);
				positionThreeGrey.setAlpha(0.0f);
				positionFourBlue.setAlpha(0.0f);
				positionFourGrey.setAlpha(1.0f);
				break;
			case 3:
				positionOneBlue.setAlpha(0.0f);
				positionOneGrey.setAlpha(1.0f);
				positionTwoBlue.setAlpha(0.0f);
				positionTwoGrey.setAlpha(1.0f);
				positionThreeBlue.setAlpha(0.0f);
				positionThreeGrey.setAlpha(1.0f);
				positionFourBlue.setAlpha(1.0f);
				positionFourGrey.setAlpha(0.0f);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetMenuButton();
	}

	/**
	 * Creates one PageFragment per position. The count of 4 must match the four dot pairs and the
	 * cases 0 to 3 above.
	 */
	private static class HelpPagerAdapter
			extends android.support.v13.app.FragmentPagerAdapter {

		public HelpPagerAdapter(
				FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PageFragment
					.newInstance(position);
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
}
