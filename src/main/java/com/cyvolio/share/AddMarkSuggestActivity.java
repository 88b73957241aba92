/*
 * Screen for adding websites to the navigation home page. Sites come from three tabs: popular
 * suggestions, a history list built from saved favorites, and a custom tab with name and URL
 * fields. initWebsiteList builds the two lists and marks each entry as added when its URL matches
 * a navigation record. The one adapter shows whichever list mAdapterWebsites points at. Saves go
 * through WebsiteSaver, which is given mHandler; on message 100 the records are reloaded and the
 * lists rebuilt so the added marks refresh. onResume rebuilds the lists, adapter and item listener
 * each time the screen comes to the front.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.share.browser.WebSuggestManager;
import com.cyvolio.share.browser.WebsiteSaver;
import com.cyvolio.share.model.SiteNavigation;
import com.cyvolio.share.model.WebSuggest;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.provider.database.DatabaseHelper.FavoriteEntry;
import com.cyvolio.share.provider.database.PlayRecordStore;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AddMarkSuggestActivity extends Activity implements
		OnClickListener {
	/**
	 * Reads mAdapterWebsites directly, so pointing that field at another list and calling
	 * notifyDataSetChanged switches what is shown.
	 */
	WebsiteListAdapter mWebsiteListAdapter;
	private ListView websiteListView;
	private WebsiteSaver mMark;
	private EditText nameEdit;
	private EditText urlEdit;
	/**
	 * Must match the lengths of tabs, clickImage and commonImage; index 0 is popular, 1 history, 2
	 * custom.
	 */
	private int tabCount = 3;

	private InputMethodManager imInputMethodManager;
	ImageView[] tabs;
	/**
	 * Selected-state images, indexed the same way as tabs.
	 */
	private int[] clickImage = new int[] { R.drawable.popular_bkg_click,
			R.drawable.history_bkg_click, R.drawable.custom_bkg_click };

	private int[] commonImage = new int[] { R.drawable.popular_bkg_normal,
			R.drawable.history_bkg_normal, R.drawable.custom_bkg_normal };

	/**
	 * Static handle to the live screen, set at the end of onCreate and set to null when the back
	 * icon or back key closes it.
	 */
	protected static AddMarkSuggestActivity INSTANCE = null;
	WebSuggestManager mWebSugEngine;
	/**
	 * popularWebsites holds these same objects, so setting an added flag there also changes the
	 * entries here.
	 */
	private List<WebSuggest> mAllWebSuggest;
	/**
	 * Navigation records used to decide whether a site is already added; reloaded in onCreate,
	 * onResume and after a successful save.
	 */
	private List<SiteNavigation> siteNavigationList;
	private List<WebSuggest> historyWebsites;
	private List<WebSuggest> popularWebsites;
	/**
	 * Always points to popularWebsites or historyWebsites, so rebuilding those lists in place
	 * updates the view.
	 */
	private List<WebSuggest> mAdapterWebsites;

	private static final int STAT_FROM_ADD_ICON = 0;
	/**
	 * Source value sent with stat reports: the selected tab index, 0 for popular and 1 for
	 * history; custom saves report 2 directly.
	 */
	private int saveFrom = STAT_FROM_ADD_ICON;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_favourite_website);
		imInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mWebSugEngine = WebSuggestManager.getInstance(this);
		mAllWebSuggest = mWebSugEngine.getSuggests();
		siteNavigationList = PlayRecordStore.getInstance(this).getLocalPlayRecords();
		saveFrom = 0;
		// init must run after both lists above are loaded, because initWebsiteList reads
		// mAllWebSuggest and siteNavigationList.
		init();
		INSTANCE = AddMarkSuggestActivity.this;
	}

	/**
	 * 初始化各个视图控件
	 */
	private void init() {
		findViewById(R.id.iconbackRelativeLayout1).setOnClickListener(this);
		findViewById(R.id.saveBtn).setOnClickListener(this);

		tabs = new ImageView[tabCount];
		tabs[0] = (ImageView) findViewById(R.id.popularWebsite);
		tabs[1] = (ImageView) findViewById(R.id.historyWebsite);
		tabs[2] = (ImageView) findViewById(R.id.userDefinedWebsite);
		for (int i = 0; i < tabCount; i++) {
			tabs[i].setOnClickListener(this);
		}
		nameEdit = (EditText) findViewById(R.id.websiteNameEdit);
		urlEdit = (EditText) findViewById(R.id.websiteUrlEdit);

		historyWebsites = new ArrayList<WebSuggest>();
		popularWebsites = new ArrayList<WebSuggest>();
		// Built before the adapter is attached, so the first render already shows the added marks.
		initWebsiteList();
		mMark = new WebsiteSaver(this, mHandler);
		mAdapterWebsites = popularWebsites;
		websiteListView = (ListView) findViewById(R.id.websiteListView);
		mWebsiteListAdapter = new WebsiteListAdapter(this, mAdapterWebsites);
		websiteListView.setAdapter(mWebsiteListAdapter);

		websiteListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes whichever list is shown at the time of the tap.
				WebSuggest site = mAdapterWebsites.get(position);
				if (!site.isHasAdd()) {
					mMark.startSaveSite(site.getUrl(), site.getName());
					StatReporter.getInstance(AddMarkSuggestActivity.this)
							.reportPartnerEvent("xl_share_zydh", 0, site.getUrl(),
									saveFrom);
				} else {
					CommonUtils.showToast(AddMarkSuggestActivity.this, "导航首页已存在该收藏",
							Toast.LENGTH_LONG);
				}

			}
		});
		// Highlights the popular tab to match the list attached just above.
		onPageSelected(0);
	}

	/**
	 * WebsiteSaver was created with this handler. Code 100 means the site was added and 102 means
	 * it was already present; other codes only reach the superclass.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				CommonUtils.showToast(AddMarkSuggestActivity.this, "已添加到导航首页",
						Toast.LENGTH_LONG);
				siteNavigationList = PlayRecordStore.getInstance(
						AddMarkSuggestActivity.this).getLocalPlayRecords();

				// 通知收藏页面更新ui
				Message requestmsg = ((XlShareApplication) getApplication())
						.getHandler().obtainMessage();
				requestmsg.what = 100;
				requestmsg.sendToTarget();
				// Rebuilds the lists so the new site now carries its added mark; they are refilled
				// in place, so mAdapterWebsites stays valid.
				initWebsiteList();
				mWebsiteListAdapter.notifyDataSetChanged();

				break;
			case 102:
				CommonUtils.showToast(AddMarkSuggestActivity.this, "导航首页已存在该收藏",
						Toast.LENGTH_LONG);
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Only updates the tab images and saveFrom; swapping the shown list is left to the caller in
	 * onClick.
	 */
	public void onPageSelected(int arg0) {
		saveFrom = arg0;
		for (int i = 0; i < tabCount; i++) {
			if (i == arg0) {// 点击状态
				tabs[i].setImageResource(clickImage[i]);
			} else {// 非点击状态
				tabs[i].setImageResource(commonImage[i]);
			}
		}

	}

	/**
	 * Exact URL string match, and records with a null URL are skipped. For example, record "a.com"
	 * matches a site "a.com" but not "a.com/". Returns false for a null site or when no records
	 * are loaded.
	 */
	private boolean isContainedInNavigation(WebSuggest site) {
		if (site == null || siteNavigationList == null) {
			return false;
		}
		int length = siteNavigationList.size();
		for (int i = 0; i < length; ++i) {
			if (siteNavigationList.get(i).getUrl() != null) {
				if (siteNavigationList.get(i).getUrl().equals(site.getUrl())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 网址列表 */
	private void initWebsiteList() {
		// The lists are cleared and refilled rather than replaced, which keeps the adapter's
		// reference working.
		historyWebsites.clear();
		popularWebsites.clear();
		int suggestLength = mAllWebSuggest.size();
		for (int i = 0; i < suggestLength; ++i) {
			WebSuggest tmpSatellite = mAllWebSuggest.get(i);
			if (isContainedInNavigation(tmpSatellite)) {
				tmpSatellite.setHasAdd(true);
			} else {
				tmpSatellite.setHasAdd(false);
			}
			// Every suggestion goes into the popular list; the flag only changes its icon and
			// click behaviour.
			popularWebsites.add(tmpSatellite);
		}

		List<FavoriteEntry> webMarks = new ArrayList<FavoriteEntry>();
		webMarks = getHistoryWebmark();

		int webMarksLength = webMarks.size();
		for (int i = 0; i < webMarksLength; ++i) {
			// History entries are new objects built from each favorite's name and URL.
			WebSuggest tmpSatellite = new WebSuggest();
			tmpSatellite.setName(webMarks.get(i).name);
			tmpSatellite.setUrl(webMarks.get(i).url);
			if (isContainedInNavigation(tmpSatellite)) {
				tmpSatellite.setHasAdd(true);
			} else {
				tmpSatellite.setHasAdd(false);
			}
			// Favorites named "-1" are flagged but left out of the history list.
			if (!tmpSatellite.getName().equals("-1")) {
				historyWebsites.add(tmpSatellite);
			}
		}
	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.iconbackRelativeLayout1:
			if (urlEdit != null) {
				nameEdit.requestFocus();
				imInputMethodManager.hideSoftInputFromWindow(
						nameEdit.getWindowToken(), 0);
			}
			finish();
			INSTANCE = null;
			break;
		case R.id.popularWebsite:
			websiteListView.setVisibility(View.VISIBLE);
			// Suggestions are fetched again only when the popular list came out empty.
			if (popularWebsites.size() == 0) {
				mAllWebSuggest = mWebSugEngine.getSuggests();
				initWebsiteList();
			}

			mAdapterWebsites = popularWebsites;
			mWebsiteListAdapter.notifyDataSetChanged();

			onPageSelected(0);
			nameEdit.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(
					nameEdit.getWindowToken(), 0);
			nameEdit.clearFocus();
			break;
		case R.id.historyWebsite:
			websiteListView.setVisibility(View.VISIBLE);

			mAdapterWebsites = historyWebsites;
			mWebsiteListAdapter.notifyDataSetChanged();

			onPageSelected(1);
			nameEdit.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(
					nameEdit.getWindowToken(), 0);
			nameEdit.clearFocus();
			break;

		case R.id.userDefinedWebsite:
			// The custom tab hides the list, leaving the name and URL fields for typing.
			websiteListView.setVisibility(View.INVISIBLE);
			onPageSelected(2);
			break;
		case R.id.saveBtn:
			addWebMark();
			break;

		}
	}

	/**
	 * 添加自定义网址
	 */
	private void addWebMark() {
		// An empty or whitespace-only URL is rejected with a toast and nothing is saved.
		if ((urlEdit.getText().toString() == null)
				|| (urlEdit.getText().toString().trim().equals(""))) {
			CommonUtils.showToast(AddMarkSuggestActivity.this, "网址不能为空!",
					Toast.LENGTH_LONG);
		} else {
			String url = urlEdit.getText().toString().trim();
			String regex = "^(\\w*...)(\\w+(-\\w+)*)(\\.(\\w+(-\\w+)*))+.*(\\?\\S*)?$";
			// Pattern.matches requires the whole trimmed string to match, not just a part of it.
			boolean isurl = Pattern.matches(regex, url);
			if (!isurl) {

				CommonUtils.showToast(AddMarkSuggestActivity.this, "网址不合法，请重新输入!",
						Toast.LENGTH_LONG);

			} else {
				nameEdit.requestFocus();
				imInputMethodManager.hideSoftInputFromWindow(
						nameEdit.getWindowToken(), 0);
				// A blank name falls back to the URL, so the entry is saved under its URL text.
				String name = ((nameEdit.getText().toString() == null) || (nameEdit
						.getText().toString().trim().equals("")) ? url
						: nameEdit.getText().toString().trim());
				mMark.startSaveSite(url, name);
				// Custom entries report source 2, the custom tab's index, instead of saveFrom.
				StatReporter.getInstance(this).reportPartnerEvent("xl_share_zydh", 0, url, 2);
				// Both fields are cleared as soon as the save starts, before mHandler gets the
				// outcome.
				nameEdit.setText("");
				urlEdit.setText("");
			}

		}
	}

	/**
	 * A back key press or the back icon clears INSTANCE.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down action is handled; other keys return false so default handling
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (urlEdit != null) {
				nameEdit.requestFocus();
				imInputMethodManager.hideSoftInputFromWindow(
						nameEdit.getWindowToken(), 0);
			}
			finish();
			INSTANCE = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取历史收藏的网址
	 */
	private List<FavoriteEntry> getHistoryWebmark() {
		// A new helper is made on each call, and the list from getFavorites is returned as is.
		DatabaseHelper database = new DatabaseHelper(this);
		List<FavoriteEntry> list = new ArrayList<FavoriteEntry>();
		list = database.getFavorites();
		return list;
	}

	/**
	 * 网址适配器
	 */
	public class WebsiteListAdapter extends BaseAdapter {

		Context context;

		/**
		 * The list argument is not kept; counts and items come from the outer mAdapterWebsites.
		 */
		public WebsiteListAdapter(Context context, List<WebSuggest> webmarkList) {
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		public Object getItem(int position) {
			return getWebsite(position);
		}

		public int getCount() {
			return mAdapterWebsites.size();
		}

		public WebSuggest getWebsite(int index) {
			return mAdapterWebsites.get(index);

		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemViewHolder itemViewHolder;
			// A recycled row reuses the holder stored in its tag instead of looking up its child
			// views again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.web_list_item, null);
				itemViewHolder = new ItemViewHolder();
				itemViewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.isaddIcon);
				itemViewHolder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				itemViewHolder.urlView = (TextView) convertView
						.findViewById(R.id.url);

				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (ItemViewHolder) convertView.getTag();
			}
			// Already added entries show the done image; the rest show the add image.
			int resId = getWebsite(position).isHasAdd() ? R.drawable.down_load_ok
					: R.drawable.new_add_mark_selector;
			itemViewHolder.iconView.setImageResource(resId);
			// The icon is made neither clickable nor focusable, so taps on the row reach the
			// list's item click listener.
			itemViewHolder.iconView.setClickable(false);
			itemViewHolder.iconView.setFocusable(false);
			itemViewHolder.iconView.setFocusableInTouchMode(false);
			itemViewHolder.nameView.setText(getWebsite(position).getName());
			itemViewHolder.urlView.setText(getWebsite(position).getUrl());
			return convertView;

		}

		private LayoutInflater inflater;

		public class ItemViewHolder {
			public TextView nameView;
			public TextView urlView;
			public ImageView iconView;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		siteNavigationList = PlayRecordStore.getInstance(AddMarkSuggestActivity.this)
				.getLocalPlayRecords();
		// This also runs right after onCreate, so the lists are rebuilt from fresh suggestions and
		// records every time the screen comes to the front.
		mAllWebSuggest = mWebSugEngine.getSuggests();
		saveFrom = 0;
		// These are new list objects, so mAdapterWebsites and the adapter must be set again below.
		historyWebsites = new ArrayList<WebSuggest>();
		popularWebsites = new ArrayList<WebSuggest>();
		initWebsiteList();
		mAdapterWebsites = popularWebsites;
		mWebsiteListAdapter = new WebsiteListAdapter(this, mAdapterWebsites);
		websiteListView.setAdapter(mWebsiteListAdapter);
		// This listener replaces the one set in init. It saves the site and sends a stat
		// report.
		websiteListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				WebSuggest site = mAdapterWebsites.get(position);
				if (!site.isHasAdd()) {
					mMark.startSaveSite(site.getUrl(), site.getName());
					StatReporter.getInstance(AddMarkSuggestActivity.this)
							.reportPartnerEvent("xl_share_zydh", 0, site.getUrl(),
									saveFrom);
				} else {
					CommonUtils.showToast(AddMarkSuggestActivity.this, "导航首页已存在该收藏",
							Toast.LENGTH_LONG);
				}

			}
		});
		// Returns to the popular tab, whichever tab was open before.
		onPageSelected(0);
	}

}
