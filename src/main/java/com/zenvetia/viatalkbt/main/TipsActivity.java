/*
 * Shows a swipeable tip guide. It picks three tip drawables by package id, adds one small
 * indicator dot per tip, and gives a ViewPager an adapter that inflates one page per image. The
 * page-change listener shares mTipViewList and mButton with onCreate: it highlights the dot
 * matching the selected page and shows the confirm button only on the last page. The confirm
 * button finishes the activity.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;

public class TipsActivity extends Activity {
	private Button mButton;
	private ArrayList<Integer> mTipImageList;	
	private ArrayList<View> mTipViewList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tip_main);
		
		mTipImageList = new ArrayList<Integer>();
		// Any other package id leaves the list empty, which gives no dots and a zero-page adapter;
		// mButton is only made visible from onPageSelected.
		if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
			mTipImageList.add(R.drawable.tips1);
			mTipImageList.add(R.drawable.tips2);
			mTipImageList.add(R.drawable.tips3);
		} else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
			mTipImageList.add(R.drawable.fonesign_tips1);
			mTipImageList.add(R.drawable.fonesign_tips2);
			mTipImageList.add(R.drawable.fonesign_tips3);
		}
		
		mButton = (Button) findViewById(R.id.tip_main_button);
		mButton.setText(getResources().getString(R.string.str_confirm));
		// Hidden until the last page is selected; with three tips, that is position 2.
		mButton.setVisibility(View.GONE);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTipViewList = new ArrayList<View>();
		ViewGroup indicator = (ViewGroup) findViewById(R.id.tip_main_indicator);
		for (int i = 0, size = mTipImageList.size(); i < size; i++) {
			ImageView imageView = new ImageView(this);
			// 20x20 is in raw pixels, not density-independent units.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(20, 20);
			imageView.setLayoutParams(lp);
			imageView.setPadding(0, 0, 0, 0);
			// Dot 0 starts focused so that it matches the pager's first page before any selection
			// callback.
			if (i == 0)
				imageView.setBackgroundResource(R.drawable.page_indicator_focused);
			else
				imageView.setBackgroundResource(R.drawable.page_indicator);
			mTipViewList.add(imageView);
			indicator.addView(imageView);
		}
		
		ViewPager guidePages = (ViewPager) findViewById(R.id.tip_main_frame);
		guidePages.setAdapter(new GuidePageAdapter(mTipImageList));
		guidePages.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// The index of the last dot; for example, size 3 gives position 2, the only page that
			// shows the button.
			if (position == mTipViewList.size() - 1) 
				mButton.setVisibility(View.VISIBLE);
			else
				mButton.setVisibility(View.GONE);
			// Every dot is reset on each selection, so exactly one dot is focused at a time.
			for (int i = 0, size = mTipViewList.size(); i < size; i++) {
				if (position == i)
					((View) mTipViewList.get(i)).setBackgroundResource(R.drawable.page_indicator_focused);
				else
					((View) mTipViewList.get(i)).setBackgroundResource(R.drawable.page_indicator);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}	
	}
	
	class GuidePageAdapter extends PagerAdapter {

		private ArrayList<View> mViewList;
		private ArrayList<Integer> mImageList;

		public GuidePageAdapter(ArrayList<Integer> imageList) {
			mImageList = imageList;
			mViewList = new ArrayList<View>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page that instantiateItem added; the object is the view itself, because
			// instantiateItem returns the view as its key.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The image comes from the outer mTipImageList, which is the same list passed to this
			// adapter as mImageList, so getCount and the pages stay in step.
			View view = getLayoutInflater().inflate(R.layout.tip_page, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.tip_page_image);
	        imageView.setBackgroundResource(mTipImageList.get(position));
			mViewList.add(view);
			container.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches by identity, which holds because each page's key object is its own view.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter saves no state, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// Delegates to PagerAdapter's default, which reports POSITION_UNCHANGED, so existing
			// pages are kept when the pager updates.
			return super.getItemPosition(object);
		}
	}
}
