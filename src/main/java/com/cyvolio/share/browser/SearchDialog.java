/*
 * A search dialog collects a keyword, filters the saved search history as the user types, and lets
 * the user pick a search engine from a popup grid. When it closes with non-empty input, it saves
 * the keyword under the name "-1" if it is new, reports it, turns it into the current engine's
 * page URL and passes that URL to the finish listener. open() must run before any typing or
 * closing, because it loads the history list that the text filter and the duplicate check both
 * read. A handler queues keyboard show and hide requests. Three inner adapters read the shared
 * fields tipKeywords and currentEngine directly.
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
import com.cyvolio.share.provider.database.StatReporter;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog extends Dialog {
    private Context context;

    public interface OnFinishListener {
        public void onFinishDialog(String url);
    }

    /**
     * When this is null, dismiss only hides the keyboard and closes, and the typed keyword is
     * neither saved nor reported.
     */
    private OnFinishListener finishListener;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.finishListener = onFinishListener;
    }

    private String baiduSearchUrl = "http://www.baidu.com/s?wd=";
    private EditText searchInput;// 搜索框
    private SearchIndexManager settings;
    /**
     * Full search history loaded by open(), and null until then. It is the source for the
     * as-you-type filter and for the duplicate check in dismiss.
     */
    private List<DatabaseHelper.FavoriteEntry> allKeywords;
    /**
     * The filtered subset shown by TipsAdapter. The adapter reads this field itself, so the list
     * is cleared and refilled in place and then notifyDataSetChanged is called.
     */
    private List<DatabaseHelper.FavoriteEntry> tipKeywords;
    private GridView keywordGrid;
    private InputMethodManager inputMethodManager;
    private SearchEngineManager engineManager;
    private ListView tipsListView;
    private TipsAdapter tipsAdapter;
    private KeywordAdapter keywordAdapter;
    private ImageView clearIcon, engineIcon;// 清空,搜索引擎
    private RelativeLayout historyTitle;
    private Button clearHistoryButton;
    private Button goButton;

    /**
     * Starts as the manager's default engine and is replaced by a pick from the engine menu. Its
     * small-icon index selects from the icon arrays, and its page URL template builds the final
     * search URL.
     */
    private SearchEngineInfo currentEngine;
    /**
     * Measured on focus change and used as the input's left and right padding, so the typed text
     * does not run under the two icons.
     */
    private int clearIconWidth, engineIconWidth;
    private List<String> keywordHistory = new ArrayList<String>();

    /**
     * The three icon arrays are parallel and indexed by getSmallIcon(), so that value must stay
     * within 0 to 2 and all arrays must keep the same engine order.
     */
    private final Integer[] engineIcons = new Integer[] { R.drawable.search_weibo, R.drawable.search_baidu,
            R.drawable.search_google };
    private final Integer[] engineSmallIcons = new Integer[] { R.drawable.s_weibo, R.drawable.s_baidu,
            R.drawable.s_google };

    private final Integer[] tipIcons = new Integer[] { R.drawable.keyword_search_weibo,
            R.drawable.keyword_search_baidu, R.drawable.keyword_search_google };

    /**
     * All views and listeners are wired here, but no history is loaded until open() is called.
     */
    public SearchDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }

    protected void initViews() {
        settings = SearchIndexManager.getInstance();
        setContentView(R.layout.search_resource_dialog);
        engineManager = new SearchEngineManager(context);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        currentEngine = engineManager.getDefaultEngine();

        searchInput = (EditText) findViewById(R.id.inputEdit);
        tipKeywords = new ArrayList<DatabaseHelper.FavoriteEntry>();
        tipsAdapter = new TipsAdapter(context);
        tipsListView = (ListView) findViewById(R.id.tipsListView);
        tipsListView.setAdapter(tipsAdapter);
        historyTitle = (RelativeLayout) findViewById(R.id.history_title);
        clearHistoryButton = (Button) findViewById(R.id.clearHistoryBtn);

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes by the same "-1" name that dismiss writes on new search entries.
                new DatabaseHelper(SearchDialog.this.getContext()).deleteFavoritesByNameOrAll("-1");
                historyTitle.setVisibility(View.GONE);
                tipKeywords.clear();
                // Both in-memory lists are emptied too, so later typing matches nothing until
                // open() reloads history.
                allKeywords.clear();
                tipsAdapter.notifyDataSetChanged();
            }
        });

        goButton = (Button) findViewById(R.id.button_go);

        keywordGrid = (GridView) findViewById(R.id.main_gridView);
        clearIcon = (ImageView) findViewById(R.id.flush);
        engineIcon = (ImageView) findViewById(R.id.search_engine_icon);

        clearIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
                goButton.setText("取消");
            }
        });

        engineIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEngineMenu();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Rebuilds the tips by substring match on url or name. Typing "ca" keeps "cat" and
            // "scan". Empty text matches every entry, because contains("") is true, so clearing
            // the input lists the whole history again.
            public void afterTextChanged(Editable s) {
                tipKeywords.clear();
                int count = allKeywords.size();
                for (int i = 0; i < count; i++) {
                    if (allKeywords.get(i).url.contains(s.toString())
                            || allKeywords.get(i).name.contains(s.toString())) {
                        tipKeywords.add(allKeywords.get(i));
                    }

                }
                if (tipKeywords.size() > 0) {
                    historyTitle.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the header's space in the layout, unlike the GONE used after
                    // the history is cleared.
                    historyTitle.setVisibility(View.INVISIBLE);
                }

                tipsAdapter.notifyDataSetChanged();
                // With empty input the button reads cancel, otherwise search. Both labels lead to
                // the same dismiss, which searches only when the text is non-empty.
                if (s.length() == 0) {
                    goButton.setText("取消");
                    clearIcon.setVisibility(View.INVISIBLE);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                    goButton.setText("搜索");
                }
                tipsAdapter.notifyDataSetChanged();
            }

        });

        tipsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Putting the tip into the input before dismissing makes dismiss search that tip.
                searchInput.setText(tipsAdapter.getTip(position).url);
                dismiss();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on the down event keeps one Enter press from dismissing twice.
                // Returning false still lets the EditText handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismiss();
                }
                return false;
            }
        });
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        goButton.setText("取消");

    }

    /**
     * Inflates a new popup on each tap, with the engine list as a grid anchored under the engine
     * icon.
     */
    private void showEngineMenu() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup menuView = (ViewGroup) layoutInflater.inflate(R.layout.show_search_engine, null, true);
        final PopupWindow pw = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        GridView grid = (GridView) menuView.findViewById(R.id.searchEngineGrid);

        grid.setAdapter(new EngineAdapter(engineManager.getEngines(), context));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is stored through the manager by title and also applied locally. Tips
                // are refreshed because their row icons depend on currentEngine.
                engineManager.setDefaultEngine(engineManager.getEngines().get(position).getTitle());
                currentEngine = engineManager.getEngines().get(position);
                engineIcon.setImageResource(engineIcons[currentEngine.getSmallIcon()]);
                tipsAdapter.notifyDataSetChanged();
                pw.dismiss();
            }
        });

        // Giving the PopupWindow a background drawable lets touches outside it, and the back key,
        // close it.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 设置软键盘出现的模式

        pw.showAsDropDown(engineIcon, 0, 0);
        pw.update();
    }

    /**
     * what 0 shows the keyboard and what 1 hides it. The flags 1 and 2 are
     * InputMethodManager.SHOW_IMPLICIT and HIDE_NOT_ALWAYS.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    inputMethodManager.showSoftInput(searchInput, 1);
                    break;
                case 1:
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 2);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 得到搜索历史项.
    private List<DatabaseHelper.FavoriteEntry> loadKeywords(boolean flag) {
        // true loads only entries named "-1", the tag dismiss gives to searches. false loads every
        // favorite.
        if (flag)
            return new DatabaseHelper(getContext()).getFavoritesByName("-1");
        else
            return new DatabaseHelper(getContext()).getFavorites();

    }

    // 打开搜索界面
    public void open() {

        // The show-keyboard request waits 200 ms, giving show() at the end of this method time to
        // put the dialog window up first.
        Message msg = handler.obtainMessage();
        msg.what = 0;
        handler.sendMessageDelayed(msg, 200);

        keywordHistory = settings.getIndexList();

        // Two separate loads give two distinct lists, so clearing tipKeywords while filtering
        // never empties the source list.
        allKeywords = loadKeywords(true);
        tipKeywords = loadKeywords(true);

        if (tipKeywords.size() > 0) {
            historyTitle.setVisibility(View.VISIBLE);
        }

        keywordAdapter = new KeywordAdapter(keywordHistory, context);
        keywordGrid.setAdapter(keywordAdapter);
        // Tapping a stored keyword only fills the input. Unlike a tip, it does not close the
        // dialog.
        keywordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchInput.setText(keywordAdapter.getKeyword(position));
            }
        });

        // Setting empty text fires afterTextChanged, which copies all history into the tips and
        // sets the cancel label.
        searchInput.setText("");
        searchInput.setHint("请输入搜索关键字");
        engineIcon.setVisibility(View.VISIBLE);
        engineIcon.setImageResource(engineIcons[currentEngine.getSmallIcon()]);
        this.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View widths are zero before layout, so they are read here, once the window has focus and
        // has been measured.
        clearIconWidth = clearIcon.getWidth();
        engineIconWidth = engineIcon.getWidth();
        searchInput.setPadding(engineIconWidth, 0, clearIconWidth, 0);

    }

    @Override
    public void dismiss() {
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 2);
        if (finishListener != null) {
            String url = searchInput.getText().toString().trim(); // 搜索的实际关键词
            String searchIndex = searchInput.getText().toString().trim(); // 统计的搜索关键词
            // Empty input skips saving, URL building and the listener, and the dialog still
            // closes.
            if (!url.equals("")) {
                DatabaseHelper.FavoriteEntry favoriteEntry = new DatabaseHelper.FavoriteEntry();
                favoriteEntry.name = "-1";
                favoriteEntry.url = url.trim();
                if (favoriteEntry.url != null && !favoriteEntry.url.equals("")) {
                    boolean isFind = false;
                    // Exact url comparison against the history loaded at open(), so the same
                    // keyword is stored only once.
                    int count = allKeywords.size();
                    for (int i = 0; i < count; i++) {
                        if (allKeywords.get(i).url.equals(favoriteEntry.url)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind)
                        new DatabaseHelper(context).addFavorite(favoriteEntry.toContentValues());

                }

                // The engine template's {searchTerms} is replaced by the URL-encoded keyword, e.g.
                // "...?q={searchTerms}" with "cat & dog" gives "...?q=cat%20%26%20dog".
                url = currentEngine.getPageUrl().replace("{searchTerms}", Uri.encode(url));
            }
            // At this point url is non-empty only if the input was, and it now holds the full
            // engine URL.
            if (url != null && !url.equals("")) {
                // 统计搜索关键词。
                StatReporter.getInstance(context).reportShare("xl_share_sousuo", searchIndex);
                finishListener.onFinishDialog(url);
            }
        }
        super.dismiss();
    }

    @Override
    public void cancel() {
        // sendToTarget queues the hide request on the handler, so it runs after this call returns.
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
        // super.cancel() ends in dismiss(), which reports the search once.
        super.cancel();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen keyboard mode the first back press only hides the keyboard, and the dialog
        // closes only when nothing was hidden.
        if (inputMethodManager != null && inputMethodManager.isFullscreenMode()) {
            if (inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0)) {

            } else {
                // Calling super.dismiss skips the overridden dismiss, so backing out neither
                // saves, reports nor calls the listener.
                SearchDialog.super.dismiss();
            }
        } else {
            super.dismiss();
        }
    }

    /**
     * Grid adapter for the engine menu. Each cell shows an engine title and its small icon, and
     * recycled cells reuse their holder through the view tag.
     */
    private class EngineAdapter extends BaseAdapter {
        List<SearchEngineInfo> engines;
        LayoutInflater inflater;

        public Object getItem(int position) {
            return getEngine(position);
        }

        public EngineAdapter(List<SearchEngineInfo> list, Context context) {
            engines = list;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return engines == null ? 0 : engines.size();
        }

        public SearchEngineInfo getEngine(int index) {
            return engines.get(index);
        }

        public long getItemId(int id) {
            return id;
        }

        public class EngineHolder {
            public TextView label;
            public ImageView icon;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            EngineHolder holder = null;

            if (convertView == null) {
                holder = new EngineHolder();
                convertView = inflater.inflate(R.layout.search_engine_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.label = (TextView) convertView.findViewById(R.id.textView1);
                convertView.setTag(holder);
            } else {
                holder = (EngineHolder) convertView.getTag();
            }
            holder.label.setText(getEngine(position).getTitle());
            // The cell icon comes from engineSmallIcons by the same index the dialog uses for its
            // other icon arrays.
            holder.icon.setImageResource(engineSmallIcons[getEngine(position).getSmallIcon()]);
            return convertView;
        }

    }

    private class KeywordAdapter extends BaseAdapter {
        List<String> keywords;
        LayoutInflater inflater;

        public Object getItem(int position) {
            return getKeyword(position);
        }

        public KeywordAdapter(List<String> list, Context context) {
            keywords = list;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return keywords == null ? 0 : keywords.size();
        }

        public String getKeyword(int index) {
            return keywords.get(index);
        }

        public long getItemId(int id) {
            return id;
        }

        public class ButtonHolder {
            public Button button;
        }

        /**
         * Recycled cells may show another position, so the click listener is set again on every
         * bind, capturing this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ButtonHolder holder = null;
            if (convertView == null) {
                holder = new ButtonHolder();
                convertView = inflater.inflate(R.layout.keyword_item, null);
                holder.button = (Button) convertView.findViewById(R.id.textView1);
                convertView.setTag(holder);
            } else {
                holder = (ButtonHolder) convertView.getTag();
            }
            holder.button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Reads through the outer keywordAdapter field, which open() sets to this
                    // adapter.
                    searchInput.setText(keywordAdapter.getKeyword(position));

                }
            });
            holder.button.setText(getKeyword(position));
            return convertView;
        }
    }

    /**
     * Keeps no list of its own. It reads the dialog's tipKeywords, so changes show after
     * notifyDataSetChanged.
     */
    private class TipsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public Object getItem(int position) {
            return getTip(position);

        }

        public TipsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return tipKeywords == null ? 0 : tipKeywords.size();
        }

        public DatabaseHelper.FavoriteEntry getTip(int index) {
            return tipKeywords.get(index);
        }

        public long getItemId(int id) {
            return id;
        }

        public class TipsHolder {
            public TextView keyword;
            public ImageView icon;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            TipsHolder holder = null;

            if (convertView == null) {
                holder = new TipsHolder();
                convertView = inflater.inflate(R.layout.tips_keyword_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.search_engine_icon);
                holder.keyword = (TextView) convertView.findViewById(R.id.keyword);
                convertView.setTag(holder);
            } else {
                holder = (TipsHolder) convertView.getTag();
            }
            DatabaseHelper.FavoriteEntry entry = getTip(position);
            // Each row shows the entry's url field quoted after the search label, and that is the
            // text a tap puts into the input.
            holder.keyword.setText("搜索  “" + entry.url + "”");
            // The row icon follows the current engine, so one notify after an engine change
            // updates every row.
            holder.icon.setImageResource(tipIcons[currentEngine.getSmallIcon()]);
            return convertView;
        }
    }
}
