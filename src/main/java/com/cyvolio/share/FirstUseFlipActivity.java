/*
 * Shows a first-run walkthrough in one ViewPager: four inflated intro layouts followed by a
 * LoginView as page five, with four dot images marking the current intro page. InitTextView builds
 * the pages once and gives the fixed list to ViewListPagerAdapter.
 * PageChangeListener.onPageSelected refreshes the dots, hides the dot row on the login page and
 * records mCurrentPage. dispatchKeyEvent reads mCurrentPage to choose between jumping to the login
 * page and exiting the app. Registration results are forwarded to the embedded LoginView.
 */
package com.cyvolio.share;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.app.FragmentActivity;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FirstUseFlipActivity extends FragmentActivity implements  View.OnClickListener{
	Logger log = new Logger(FirstUseFlipActivity.class);

	public class PageIndexClickListener implements View.OnClickListener {
		private int index = 0;

		public PageIndexClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}

	}

	public static final String DOWNDATA = "down_data";

	/**
	 * 结束弹出窗口
	 */
	private static final int DISMISS_POP = 0x0;

	/**
	 * 标识正在下载
	 */
	public static final int DOWN_MARK = 0x1;

	private int mScreenWidth;

	private ViewPager mPager;
	private List<View> listViews;

	private ImageView[] BGs;
	private View[] LVS;

	private PageChangeListener onPageChangeListener;

	private int mCurrentPage;

	private LoginView mLoginFragment;
	
	/**
	 * Count of intro pages and dots. It must equal the length of fipImage and the number of cursor
	 * views, and it is also the login page's pager index (intro pages 0 to 3, login 4).
	 */
	private int offset_size = 4;
	
	private LinearLayout linearLayout2;
	
	private int [] fipImage = new int [] {R.layout.flip_1,R.layout.flip_2,R.layout.flip_4,R.layout.flip_5};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlshare_flip_view);
		
		InitTextView();
	}

	private void InitTextView() {
		
		linearLayout2 = (LinearLayout)findViewById(R.id.linearLayout2);

		BGs = new ImageView[offset_size];
		BGs[0] = (ImageView) findViewById(R.id.cursor1);
		BGs[1] = (ImageView) findViewById(R.id.cursor2);
		BGs[2] = (ImageView) findViewById(R.id.cursor3);
		BGs[3] = (ImageView) findViewById(R.id.cursor4);
		
		listViews = new ArrayList<View>();
		LVS = new View[offset_size];

		for (int i = 0; i < offset_size; i++) {
			BGs[i].setOnClickListener(new PageIndexClickListener(i));

			LayoutInflater mLi = getLayoutInflater();
			// Inflated with no parent; the adapter attaches it to the pager later.
			LVS[i] = mLi.inflate(fipImage[i], null);

			listViews.add(LVS[i]);
		}
		// 最后一页是登录界面
		mLoginFragment = new LoginView(this);
		// Appended after the loop, so it lands at index offset_size, which onPageSelected and
		// dispatchKeyEvent depend on.
		listViews.add(mLoginFragment);

		mScreenWidth = CommonUtils.getScreenWidth(this);
		mPager = (ViewPager) findViewById(R.id.vPager);
		onPageChangeListener = new PageChangeListener();
		mPager.setAdapter(new ViewListPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(onPageChangeListener);
		// The listener is attached only after setCurrentItem(0), so this direct call is what
		// highlights dot 0 and sets mCurrentPage at start-up.
		onPageChangeListener.onPageSelected(0);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.logMessage("requestCode=" + requestCode + ",resultCode="
				+ resultCode);
		// Only a result carrying 101 as both request and result code reaches the login view.
		if (requestCode == 101
				&& resultCode == 101) {
			mLoginFragment.onRegisterResult(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}
	
	/**
	 * Pages are the prebuilt views themselves. Each view is its own key, matched by identity in
	 * isViewFromObject, and is added and removed as the pager scrolls; no state is saved.
	 */
	public class ViewListPagerAdapter extends PagerAdapter {
		public List<View> views;

		public ViewListPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		
		@Override
		public void onPageSelected(int pos) {
			if(pos == offset_size )
			{
				linearLayout2.startAnimation(AnimationUtils.loadAnimation(FirstUseFlipActivity.this, R.anim.push_right_in));
				linearLayout2.setVisibility(View.INVISIBLE);
			}
			else {
				// mCurrentPage still holds the previous page here, so the reverse animation plays
				// only when leaving the login page: moving from 4 to 3 animates, moving from 2 to
				// 3 does not.
				if (mCurrentPage == offset_size) {
					linearLayout2.startAnimation(AnimationUtils.loadAnimation(
							FirstUseFlipActivity.this, R.anim.push_right_out));
				}
				linearLayout2.setVisibility(View.VISIBLE);
			
				for (int i = 0; i < offset_size; i++) {
					if (i == pos) {
						BGs[i].setScaleType(ImageView.ScaleType.FIT_XY);
						BGs[i].setImageResource(R.drawable.current_circle);
					} else {
						BGs[i].setScaleType(ImageView.ScaleType.FIT_XY);
						BGs[i].setImageResource(R.drawable.circle);
					}
				}
			}
			// Assigned last so the check above sees the previous page.
			mCurrentPage = pos;
		}
	}


	
	
	// 返回键先跳到登录页，在登录页再按则退出程序
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mCurrentPage != offset_size) {
				// The first Back from an intro page goes to the login page instead of leaving.
				// onPageSelected is called directly so the dot row and mCurrentPage are updated
				// within this call.
				mPager.setCurrentItem(offset_size);
				onPageChangeListener.onPageSelected(offset_size);
			} else {
				// Back on the login page stops the download engine, finishes, calls the
				// application's exitApp and then kills the app's own process.
				DownloadEngine.getInstance(getApplicationContext())
						.stopEngineAndReply(new Handler(), 0);
				this.finish();
				XlShareApplication.instance.exitApp();
				Process.killProcess(Process.myPid());
			}
			ret = true;
		} else
			ret = super.dispatchKeyEvent(event);
		return ret;
	}

}
