/*
 * Shows an input dialog for either a search keyword or a web address, with a history list that
 * narrows as the user types. open() sets the mode, loads history from the database, binds a fresh
 * adapter and shows the dialog. A delayed message then raises the soft keyboard and, in search
 * mode, a popup of suggested keywords. dismiss() hides the keyboard and, when a listener is set,
 * turns the typed text into a result: address-like text passes through, while other text is saved
 * as a keyword entry and wrapped in a search URL. Back with no fullscreen keyboard closes through
 * the base dismiss and reports nothing.
 */
package com.cyvolio.share.browser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.share.R;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.provider.database.DatabaseHelper.FavoriteEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchDialog2 extends Dialog {
	private EditText searchInput;
	private ImageView clearIcon, engineIcon;
	/**
	 * Measured in onWindowFocusChanged and used as the input's padding, so the text does not run
	 * under the icons.
	 */
	private int clearIconWidth, engineIconWidth;
	/**
	 * allHistory holds every entry loaded for the current mode; filteredHistory is a separate list
	 * holding the matches for the current text, and it is the list the history adapter shows.
	 */
	private List<FavoriteEntry> allHistory, filteredHistory;
	private OnFinishListener finishListener;
	private HistoryAdapter historyAdapter;
	private ListView tipsList;
	private Context context;
	private InputMethodManager inputMethodManager;
	private SearchEngineManager engineStore;
	/**
	 * Its getSmallIcon() value indexes both icon arrays, so it must stay within 0 to 2.
	 */
	private SearchEngineInfo currentEngine;
	private Button goButton, clearHistoryButton;
	private RelativeLayout historyTitle;
	private SearchIndexManager keywordSource;
	private PopupWindow keywordPopup;
	private String baiduSearchUrl = "http://www.baidu.com/s?wd=";
	private String httpPrefix = "http://";
	private List<String> keywords = new ArrayList<String>();
	private final static String[] domainSuffixes = new String[] { "com", "com.cn", "cn", "edu.cn", "net", "org", };
	/**
	 * Both icon arrays are indexed by the engine's small-icon number; the first is used in the
	 * input field, the second in the engine picker grid.
	 */
	private final Integer[] searchEngineIcons = new Integer[] { R.drawable.search_baidu,
	        R.drawable.search_google, R.drawable.search_weibo };
	private final Integer[] engineListIcons = new Integer[] { R.drawable.s_baidu, R.drawable.s_google, R.drawable.s_sougou };
	// 判断是否是搜索模式。如果是，则为输入框添加搜索引擎图标，清除搜索按钮
	private boolean searchMode = false;

	/**
	 * 处理Dialog打开收起时显示隐藏输入法的消息
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 arrives from open() 200 ms after it is queued and raises the keyboard,
			// plus the keyword popup in search mode; message 1 comes from cancel() and hides the
			// keyboard.
			switch (msg.what) {
				case 0:
					inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
					if (searchMode) {
						showKeywordMenu();
					}
					break;

				case 1:
					inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param theme
	 */
	public SearchDialog2(Context context, int theme) {
		super(context, theme);
		this.context = context;
		keywordSource = SearchIndexManager.getInstance();
		// initViews() needs the context field set just above, because it builds the engine manager
		// and the adapters from it.
		initViews();
	}

	public void setFinishListener(OnFinishListener listener) {
		finishListener = listener;
	}

	/**
	 * 实例化所有界面UI
	 */
	protected void initViews() {
		// The layout must be set first, because every findViewById below looks inside it.
		setContentView(R.layout.search_dialog);
		engineStore = new SearchEngineManager(context);
		inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The default engine decides which icon open() shows in search mode.
		currentEngine = engineStore.getDefaultEngine();
		searchInput = (EditText) this.findViewById(R.id.inputEdit);
		// This starting list and adapter are replaced in open(); until then the list shown is
		// empty.
		filteredHistory = new ArrayList<FavoriteEntry>();
		historyAdapter = new HistoryAdapter(context, filteredHistory);
		tipsList = (ListView) this.findViewById(R.id.tipsListView);
		tipsList.setAdapter(historyAdapter);
		clearIcon = (ImageView) this.findViewById(R.id.flush);
		goButton = (Button) this.findViewById(R.id.button_go);
		historyTitle = (RelativeLayout) this.findViewById(R.id.history_title);
		clearHistoryButton = (Button) this.findViewById(R.id.clearHistoryBtn);
		clearHistoryButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the stored entries are removed, both in-memory lists are emptied so that
				// later typing has nothing to filter. allHistory is only set by open(), so this
				// relies on open() having run.
				new DatabaseHelper(getContext()).deleteFavoritesByNameOrAll("url");
				historyTitle.setVisibility(View.GONE);
				filteredHistory.clear();
				allHistory.clear();
				historyAdapter.notifyDataSetChanged();
			}
		});
		engineIcon = (ImageView) this.findViewById(R.id.search_engine_icon);

		clearIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text also runs the watcher, which hides this icon and refilters
				// with an empty string, matching every entry.
				searchInput.setText("");
				goButton.setText("取消");
			}
		});

		engineIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEngineMenu();
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 根据输入的内容，过滤历史列表和清空按钮
				filteredHistory.clear();
				// The match is a case-sensitive substring test on URL or name, and empty text is
				// contained in every string, so every entry comes back. Example: typing news keeps
				// each entry whose URL or name contains news. This reads allHistory, so it relies
				// on open() having run.
				int size = allHistory.size();
				for (int i = 0; i < size; i++) {
					if (allHistory.get(i).url.contains(s.toString()) || allHistory.get(i).name.contains(s.toString())) {
						filteredHistory.add(allHistory.get(i));
					}
				}
				// Only the header row is hidden when nothing matches; INVISIBLE keeps its space in
				// the layout.
				if (filteredHistory.size() > 0) {
					historyTitle.setVisibility(View.VISIBLE);
				} else {
					historyTitle.setVisibility(View.INVISIBLE);
				}
				historyAdapter.notifyDataSetChanged();

				// The button label follows the text: cancel when empty, search in search mode,
				// open otherwise. Its click always dismisses, and dismiss() reports nothing for
				// empty text.
				if (s.length() == 0) {
					goButton.setText("取消");
					// 内容为空，，则清空按钮不可见
					clearIcon.setVisibility(View.INVISIBLE);
				} else {
					clearIcon.setVisibility(View.VISIBLE);
					// In search mode, any typed text closes the keyword suggestion popup if one is
					// showing.
					if (searchMode) {
						if (keywordPopup != null) {
							keywordPopup.dismiss();
						}
						goButton.setText("搜索");
					} else {
						goButton.setText("打开");
					}
				}
			}
		});
		// 点击下拉历史列表选择一项
		tipsList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Each branch puts the chosen entry's URL into the input. The cursor then moves to
				// the end, and dismiss() reports that text as the result.
				if (historyAdapter.getItemAt(position).url.contains(httpPrefix)) {
					searchInput.setText(historyAdapter.getItemAt(position).url);
				} else if (!searchMode && !historyAdapter.getItemAt(position).url.equals("www")
				        && !historyAdapter.getItemAt(position).url.equals("wap")) {
					searchInput.setText(historyAdapter.getItemAt(position).url);
				} else {
					searchInput.setText(historyAdapter.getItemAt(position).url);
				}
				searchInput.setSelection(searchInput.length());
				dismiss();
				return;

			}
		});

		// 按下键盘的GO键触发dismiss操作
		searchInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down ends the dialog; returning false also leaves the event to the
				// input's own handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					dismiss();
				}
				return false;
			}
		});

		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The label starts as cancel because the input starts empty.
		goButton.setText("取消");
	}

	/**
	 * 显示搜索引擎选择菜单
	 */
	private void showEngineMenu() {
		// Builds a focusable, full-width popup with a grid of engines below the engine icon.
		// Picking one stores it as the default by title, makes it current and swaps the input's
		// engine icon.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup menu = (ViewGroup) layoutInflater.inflate(R.layout.show_search_engine, null, true);
		final PopupWindow popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT, true);

		GridView grid = (GridView) menu.findViewById(R.id.searchEngineGrid);
		grid.setAdapter(new EngineAdapter(engineStore.getEngines(), context));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				engineStore.setDefaultEngine(engineStore.getEngines().get(position).getTitle());
				currentEngine = engineStore.getEngines().get(position);
				engineIcon.setImageResource(searchEngineIcons[currentEngine.getSmallIcon()]);
				popupWindow.dismiss();
			}
		});

		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 显示在搜索引擎图标之下
		popupWindow.showAsDropDown(engineIcon, 0, 0);
		popupWindow.update();
	}

	/**
	 * 显示搜索建议关键词菜单
	 */
	private void showKeywordMenu() {
		// A new popup is created on each call and kept in keywordPopup, so that both the text
		// watcher and the click handler below can close it.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menu = (ViewGroup) layoutInflater.inflate(R.layout.show_keyword_dialog, null, true);
		keywordPopup = new PopupWindow(menu, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		GridView grid = (GridView) menu.findViewById(R.id.keywordGrid);

		// The field is replaced with the current suggestion list, so the click handler reads the
		// same list object that the grid shows.
		keywords = keywordSource.getIndexList();
		grid.setAdapter(new KeywordAdapter(keywords, context));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Setting the text runs the watcher, which in search mode already closes this
				// popup for non-empty text. The dismiss after it also covers an empty keyword.
				searchInput.setText(keywords.get(position));
				keywordPopup.dismiss();
			}
		});

		keywordPopup.setBackgroundDrawable(new BitmapDrawable());
		keywordPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		keywordPopup.showAsDropDown(searchInput, 0, 0);
		keywordPopup.update();
	}

	/**
	 * 打开此搜索框
	 * 
	 * @param searchMode
	 *            此窗口的模式，true为搜索，false为输入网址
	 */
	public void open(boolean searchMode, String initText) {
		this.searchMode = searchMode;
		// The old list is emptied before being replaced by a fresh query.
		if (allHistory != null) {
			allHistory.clear();
		}
		// 查询历史输入记录
		allHistory = queryHistory(searchMode);
		// This queries a second time so that filteredHistory is its own list: the watcher clears
		// it on every change, and allHistory must survive that. In search mode both lists hold
		// only keyword entries (name -1); otherwise they hold all stored entries.
		filteredHistory = queryHistory(searchMode);
		if (filteredHistory.size() > 0) {
			historyTitle.setVisibility(View.VISIBLE);
		}
		// 初始化Adapter
		historyAdapter = new HistoryAdapter(context, filteredHistory);
		tipsList = (ListView) this.findViewById(R.id.tipsListView);
		tipsList.setAdapter(historyAdapter);
		Message changeState = uiHandler.obtainMessage();
		changeState.what = 0;
		// Handled by case 0 of uiHandler 200 ms later.
		uiHandler.sendMessageDelayed(changeState, 200);

		clearIcon.setImageResource(R.drawable.delete_back);
		goButton.setText("取消");
		// Search mode always starts empty. Address mode starts with initText selected, so typing
		// replaces it, or starts empty with a hint when no text is given.
		if (searchMode) {
			searchInput.setText("");
			searchInput.setHint("请输入搜索关键字");
			engineIcon.setVisibility(View.VISIBLE);
			engineIcon.setImageResource(searchEngineIcons[currentEngine.getSmallIcon()]);
		} else {
			engineIcon.setVisibility(View.INVISIBLE);
			if (initText != null) {
				searchInput.setText(initText);
				searchInput.selectAll();
			} else {
				searchInput.setText("");
				searchInput.setHint("请输入网址");
			}
		}
		show();
	}

	/**
	 * 当前Dialog获得焦点时触发此事件
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Icon widths are read here because views have no measured size before layout, and
		// getWidth() returns 0 until then.
		super.onWindowFocusChanged(hasFocus);
		clearIconWidth = clearIcon.getWidth();
		engineIconWidth = engineIcon.getWidth();
		// 根据变量searchMode来判断是搜索模式，还是浏览模式。
		if (searchMode) {
			searchInput.setPadding(engineIconWidth, 0, clearIconWidth, 0);
		} else {
			// Address mode shows no engine icon on the left, so only a fixed 8 px left padding is
			// kept.
			searchInput.setPadding(8, 0, clearIconWidth, 0);
		}
	}

	@Override
	/** 关闭窗口时执行此操作，点击确定按钮时也启动关闭操作 */
	public void dismiss() {
		inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		String resultString = null;
		// With no listener set, nothing is stored or reported; the dialog just closes.
		if (finishListener != null) {
			resultString = searchInput.getText().toString().trim();
			String pattern = "^(\\w*://)?(\\w+(-\\w+)*)(\\.(\\w+(-\\w+)*))+.*(\\?\\S*)?$";
			// Address-like or empty text skips the keyword branch and passes through unchanged
			// apart from trimming.
			if (Pattern.matches(pattern, resultString) || resultString == null || resultString.equals("")) {
			} else {
				// 搜索关键字Mark为-1
				FavoriteEntry keywordEntry = new FavoriteEntry();
				keywordEntry.name = "-1";
				keywordEntry.url = resultString.trim();
				// 存入SQLite数据库，如果URL在此之前已存在，或为空，则不需要存入
				if (keywordEntry.url != null && !keywordEntry.url.equals("")) {
					// The duplicate check only looks at allHistory as loaded in open(). In search
					// mode that list holds just keyword entries; in address mode it holds all
					// entries.
					boolean flag = false;
					int length = allHistory.size();
					for (int i = 0; i < length; i++) {
						if (allHistory.get(i).url.equals(keywordEntry.url)) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						// 保存访问
						DatabaseHelper provider = new DatabaseHelper(context);
						provider.addFavorite(keywordEntry.toContentValues());
					}
				}
				// This fixed template is used whatever engine is selected.
				String tempURL = "http://www.baidu.com/s?wd={searchTerms}";
				// Uri.encode escapes spaces and reserved characters, so hello world goes into the
				// query as hello%20world.
				resultString = tempURL.replace("{searchTerms}", Uri.encode(resultString));
			}
			// Empty text ends the dialog without calling the listener.
			if (resultString != null && !resultString.equals("")) {
				finishListener.onFinishDialog(resultString);
			}
		}

		// Runs in every case and closes the dialog after any result has been handed over.
		super.dismiss();
	}

	/**
	 * 如果按后退(即变相cancel)，去除输入法
	 */
	@Override
	public void cancel() {
		// Queues message 1 so that uiHandler hides the keyboard.
		Message changeState = uiHandler.obtainMessage();
		changeState.what = 1;
		changeState.sendToTarget();
		// super.cancel() ends in dismiss(), which reports the result once.
		super.cancel();
	}

	@Override
	/** 如果输入法显示着，则只是关闭输入法，而不关闭activity */
	public void onBackPressed() {
		// Only a fullscreen input method is closed on its own; if hiding it succeeds, the dialog
		// stays open.
		if (inputMethodManager != null && inputMethodManager.isFullscreenMode()) {
			if (inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0)) {
				// 成功关闭输入法时不继续执行关闭activity的事件
				return;
			}
		}
		// Calls the base dismiss directly, so this path reports no result and saves no keyword.
		super.dismiss();
	}

	/**
	 * 查询输入历史记录的方法
	 * 
	 * @param searchMode
	 *            true为搜索模式，false为网址输入模式
	 * @return 历史列表
	 */
	private List<FavoriteEntry> queryHistory(boolean searchMode) {
		// Opens a new helper on each call. Search mode asks only for entries named -1, the keyword
		// marker that dismiss() writes.
		List<FavoriteEntry> historyList = null;
		if (searchMode) {
			historyList = new DatabaseHelper(getContext()).getFavoritesByName("-1");
		} else {
			historyList = new DatabaseHelper(getContext()).getFavorites();
		}
		return historyList;
	}

	/**
	 * 历史记录列表的Adapter
	 */
	private class HistoryAdapter extends BaseAdapter {

		/**
		 * The adapter holds the list it was given rather than a copy, so notifyDataSetChanged
		 * shows changes made to that same list.
		 */
		private LayoutInflater inflater;
		private List<FavoriteEntry> items;

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		/**
		 * 带记录数据的构造方法
		 * 
		 * @param context
		 * @param infos
		 */
		public HistoryAdapter(Context context, List<FavoriteEntry> infos) {
			inflater = LayoutInflater.from(context);
			items = infos;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list draws no rows.
			return items == null ? 0 : items.size();
		}

		/**
		 * @param position
		 * @return 在给定位置的FavoriteEntry
		 */
		public FavoriteEntry getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 用ViewHolder的方法 显示单行的历史记录信息
		 * 
		 * 具体的数据在构造方法中传入list
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryViewHolder holder;

			// Row views are reused: a new row is inflated only when none is offered, and its
			// holder is kept in the tag so later calls skip the view lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.history_item, null);
				holder = new HistoryViewHolder();
				holder.urlView = (TextView) convertView.findViewById(R.id.url);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (HistoryViewHolder) convertView.getTag();
			}
			String name = getItemAt(position).name;
			// Keyword entries carry the name -1, so the keyword stored in url is shown as the
			// title and the second line is left blank.
			if (name.equals("-1")) {
				holder.nameView.setText(getItemAt(position).url);
				holder.urlView.setText("");
			} else {
				holder.nameView.setText(name);
				holder.urlView.setText(getItemAt(position).url);
			}

			return convertView;
		}

		public class HistoryViewHolder {
			public TextView urlView;
			public TextView nameView;
		}
	}

	/**
	 * 关键字建议列表的Adapter
	 */
	private class KeywordAdapter extends BaseAdapter {
		/**
		 * Positions match the keywords field in showKeywordMenu, because the adapter is handed
		 * that same list object.
		 */
		LayoutInflater inflater;
		List<String> keywords;

		@Override
		public Object getItem(int position) {
			return getKeyword(position);
		}

		public KeywordAdapter(List<String> keywords, Context context) {
			this.keywords = keywords;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return keywords == null ? 0 : keywords.size();
		}

		public String getKeyword(int position) {
			return keywords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeywordViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.keyword_item, null);
				holder = new KeywordViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (KeywordViewHolder) convertView.getTag();
			}
			holder.label.setText(getKeyword(position));
			return convertView;
		}

		public class KeywordViewHolder {
			public android.widget.TextView label;
		}

	}

	/**
	 * 搜索引擎选择列表的Adapter
	 */
	private class EngineAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<SearchEngineInfo> engines;

		@Override
		public Object getItem(int position) {
			return getEngine(position);
		}

		public EngineAdapter(List<SearchEngineInfo> engines, Context context) {
			this.engines = engines;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return engines == null ? 0 : engines.size();
		}

		public SearchEngineInfo getEngine(int position) {
			return engines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EngineViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_engine_item, null);
				holder = new EngineViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (EngineViewHolder) convertView.getTag();
			}
			holder.nameView.setText(getEngine(position).getTitle());
			// getSmallIcon() must be 0 to 2 to index engineListIcons.
			holder.iconView.setImageResource(engineListIcons[getEngine(position).getSmallIcon()]);
			return convertView;
		}

		public class EngineViewHolder {
			public ImageView iconView;
			public TextView nameView;
		}
	}

	/**
	 * 用来设置关闭窗口触发的事件
	 */
	public interface OnFinishListener {
		/**
		 * 返回文本字符串
		 * 
		 * @param text
		 */
		void onFinishDialog(String text);
	}

}
