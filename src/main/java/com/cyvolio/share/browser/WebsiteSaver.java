/*
 * Saves pages either as home-screen shortcut sites or as browsing history entries. The public
 * methods only pack a name and URL into a message for messageHandler. Case 1 hands the shortcut to
 * a background task that checks for duplicates, inserts the site and reports the outcome to the
 * caller's handler as message 100 (added) or 102 (already present). Case 2 writes history directly
 * on the handler's thread, replacing entries with the same name and pruning the table once it
 * holds more than 50 entries.
 */
package com.cyvolio.share.browser;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.share.R;
import com.cyvolio.share.model.SiteNavigation;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.provider.database.DatabaseHelper.FavoriteEntry;
import com.cyvolio.share.provider.database.PlayRecordStore;
import com.cyvolio.share.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存首页分类网址类
 * 
 */
public class WebsiteSaver {

	/** 该活动的句柄 */
	Activity activity;

	/** 添加桌面网址的消息 */
	Handler callbackHandler;

	/**
	 * 保存数据库的模块
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 1:
					// 该case用于将URL保存为首页快捷网址
					Bundle bundle = msg.getData();
					// The task reads s[0] as the name and s[1] as the URL.
					new SaveSiteTask().execute(new String[] { bundle.getString("name"), bundle.getString("url"),
					        bundle.getString("icon_path") });
					break;

				case 2:
					// 存入历史记录表中
					Bundle bundle2 = msg.getData();
					FavoriteEntry historyEntry = new FavoriteEntry();
					historyEntry.name = bundle2.getString("name");
					historyEntry.url = bundle2.getString("url");
					// Entries with an empty or missing name or URL are dropped without any write.
					if (historyEntry.name != null && !historyEntry.name.equals("") && historyEntry.url != null
					        && !historyEntry.url.equals("")) {
						if (database != null) {
							// 如果已经有相同名称的历史记录就删除
							List<FavoriteEntry> tempHistory = database.getFavoritesByName(historyEntry.name);
							if (tempHistory != null && tempHistory.size() > 0) {
								int length = tempHistory.size();
								for (int i = 0; i < length; i++) {
									database.deleteFavoritesByName(tempHistory.get(i).name);
								}
							}
						}
						new ArrayList<FavoriteEntry>();
						int maxSize = 50;
						List<FavoriteEntry> myHistoryList = queryHistory();
						// The count is taken before the new entry is added. Example: with 51
						// stored entries whose last twelve are all sites, ten are deleted and the
						// walk stops, leaving 41 plus the new one.
						if ((myHistoryList.size()) > maxSize) {
							// 从尾部开始遍历，删除最早的历史记录：网址记录和搜索关键字记录（名字为-1）各自最多计10条，任一类达到10条即停止
							int deleteNum = 10;
							int keywordDeleteNum = 10;
							for (int i = myHistoryList.size() - 1; i >= 0; i--) {
								if (!myHistoryList.get(i).name.equals("-1")) {
									// Site entries are deleted by name and keyword entries by URL,
									// because every keyword entry shares the name -1.
									database.deleteFavoritesByName(myHistoryList.get(i).name);
									deleteNum--;
									if (deleteNum == 0) {
										break;
									}
								} else {
									database.deleteFavoritesByUrl(myHistoryList.get(i).url);
									keywordDeleteNum--;
									if (keywordDeleteNum == 0) {
										break;
									}
								}
							}
						}
						// 插入新的记录
						database.addFavorite(historyEntry.toContentValues());
					}
					break;

				default:
					break;
			}
		}
	};
	/** 日志 */
	Logger logger = new Logger(WebsiteSaver.class);
	/** 数据库操作的模块 */
	private DatabaseHelper database;
	int sizeLimit = 138;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            调用Activity的句柄
	 * @param handler
	 *            该类内运行UI线程时调用的句柄
	 */
	public WebsiteSaver(Activity activity, Handler handler) {
		this.activity = activity;
		this.callbackHandler = handler;
		// One helper serves every later history message.
		database = new DatabaseHelper(this.activity);
	}

	/**
	 * 查询输入历史记录的方法
	 * 
	 * @return
	 */
	private List<FavoriteEntry> queryHistory() {
		List<FavoriteEntry> historyList = null;
		if (database != null) {
			historyList = database.getFavorites();
		}
		return historyList;
	}

	/**
	 * 用于将该URL保存为首页快捷网址 同时向UI线程发送消息，表明添加结果
	 * 
	 * @param url
	 *            要添加的URL
	 * @param name
	 *            网址的标题，为空时使用URL
	 */
	public int startSaveSite(String url, String name) {
		// Returns -1 without queuing anything for a null or empty URL. A return of 0 only means
		// the request was queued; the outcome arrives later as message 100 or 102.
		if (url != null && !url.equals("")) {
			String tempName = name;
			// A missing title falls back to the URL, so example.com saved without a title is named
			// example.com.
			if (tempName == null || tempName.equals("")) {
				tempName = url;
			}
			Message message = messageHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("name", tempName);
			bundle.putString("url", url);
			message.setData(bundle);
			message.what = 1;
			message.sendToTarget();
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * 将该URL记录添加到历史记录表中
	 * 
	 * @param url
	 *            进入该网站的URL
	 * @param name
	 *            该网站的名称
	 */
	public void saveHistory(String url, String name) {
		// Nothing is checked here; entries with an empty name or URL are filtered out when the
		// message is handled.
		Message message = messageHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("url", url);
		message.setData(bundle);
		message.what = 2;
		message.sendToTarget();

	}

	/**
	 * 在后台将网址保存到首页快捷网址表中
	 */
	private class SaveSiteTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... s) {
			// Category 0 matches no case in getCategoryIcon, so shortcuts get the default icon.
			int tempInt = getCategoryIcon(0);
			SiteNavigation site = new SiteNavigation(0, s[0], tempInt, s[1], 1, 1);
			PlayRecordStore store = PlayRecordStore.getInstance(activity);
			List<SiteNavigation> sites = store.getPlayRecords();
			if (sites != null && sites.size() > 0) {
				int length = sites.size();
				for (int i = 0; i < length; i++) {
					// A matching URL ends the task with message 102 and no insert, unless the old
					// record's name matches, isWeb is 0 and isDel is 1; then it is deleted and the
					// site is inserted anew.
					if (sites.get(i).getUrl() != null && sites.get(i).getUrl().equals(site.getUrl())) {
						if (sites.get(i).getName().equals(site.getName()) && sites.get(i).getIsWeb() == 0
						        && sites.get(i).getIsDel() == 1) {
							store.deleteRecord(sites.get(i).getId());
							break;
						}
						// 发送网址已保存的信息
						Message msg = callbackHandler.obtainMessage();
						msg.what = 102;
						msg.obj = site;
						msg.sendToTarget();
						return null;
					}
				}
			}

			// sites was read before any deletion above, so its size still counts a deleted record.
			// Example: 4 stored records give index 4.
			site.setIndex(sites.size());
			// If the insert fails, no message is sent to the caller.
			if (PlayRecordStore.getInstance(activity).insertRecord(site.toContentValues())) {
				// 成功添加到数据库中
				Message msg = callbackHandler.obtainMessage();
				msg.what = 100;
				msg.obj = site;
				msg.sendToTarget();
			}
			return null;
		}
	}

	public int getCategoryIcon(int categoryId) {
		int iconId = R.drawable.website_item_defaultbkg_selector;
		// Maps categories 1 to 5 to their icons; any other id, such as 0, keeps the default
		// background selector.
		switch (categoryId) {
			case 1:
				iconId = R.drawable.suggest_apk_selector;
				break;

			case 2:
				iconId = R.drawable.suggest_game_selector;
				break;

			case 3:
				iconId = R.drawable.suggest_movie_selector;
				break;

			case 4:
				iconId = R.drawable.suggest_series_selector;
				break;
			case 5:
				iconId = R.drawable.suggest_cartoon_selector;
				break;
		}
		return iconId;
	}
}
