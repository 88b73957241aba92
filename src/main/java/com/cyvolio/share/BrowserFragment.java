/*
 * Runs an in-app browser screen with a WebView for pages, a grid of saved sites shown whenever no
 * page is open, and a sliding drawer that lists the downloadable resources found on the current
 * page so the user can turn them into offline download tasks. Most user actions and callbacks post
 * numbered messages to mainHandler, whose switch does the real work; task-creation results arrive
 * on taskHandler, and progressHandler steps the sniff progress bar. The pieces share state:
 * siteList, whose slot 0 holds an add-button placeholder once it is built from the store;
 * sniffedResources, which SnifferAdapter copies; overlayShowing, which blocks grid taps while a
 * window overlay is up; and the URL fields pendingUrl and currentPageUrl. The view listeners set
 * up in initViews use objects that onCreate2 creates, such as downloadEngine2, bookmarkManager and
 * siteList, so onCreate2 is expected to run first.
 */
package com.cyvolio.share;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.SlidingDrawer.OnDrawerScrollListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.cyvolio.share.browser.BrowseHistory;
import com.cyvolio.share.browser.ForbiddenUrlManager;
import com.cyvolio.share.browser.SearchDialog;
import com.cyvolio.share.browser.SearchDialog2;
import com.cyvolio.share.browser.TorrentDownloader;
import com.cyvolio.share.browser.WebSuggestManager;
import com.cyvolio.share.browser.WebsiteSaver;
import com.cyvolio.share.browser.WrapSlidingDrawer;
import com.cyvolio.share.model.BlockRule;
import com.cyvolio.share.model.SiteNavigation;
import com.cyvolio.share.navigation.PageLoader;
import com.cyvolio.share.provider.database.PlayRecordStore;
import com.cyvolio.share.provider.database.StatReporter;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.url.DownData;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.FileTypeUtil;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.MyWebView;
import com.cyvolio.share.util.PrefsHelper;
import com.cyvolio.share.util.SoundPlayer;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uses hostActivity, rootView and openOrPlayTask, which this class does not declare and so
 * inherits from DownloadFragment. Implements OnClickListener so that one onClick switch handles
 * the toolbar, error and sniffer buttons registered in initViews.
 */
public class BrowserFragment extends DownloadFragment implements OnClickListener {

    /**
     * 页面加载进度条
     */
    private ProgressBar pageProgressBar;

    /**
     * 资源嗅探进度条
     */
    private ProgressBar snifferProgressBar;
    /**
     * Static, so it is shared by every instance of this fragment. showSnifferLoading and the
     * sniff-result cases set it back to 0, and progressHandler raises it by 10 for each step.
     */
    private static int sniffProgress = 0;

    /**
     * Opened by a touch on the address field, and loads or offers to download whatever the user
     * enters; searchDialog below serves the search field and only loads pages.
     */
    private SearchDialog2 urlInputDialog;
    private SearchDialog searchDialog;

    /**
     * Set in onPageStarted to the URL that is starting. Sniff results (case 139) are applied only
     * when their URL equals this value, so results for a page the user has already left are
     * dropped. Going home sets it to "".
     */
    public static String currentPageUrl = ""; // webview url
    private String pendingUrl = ""; // 当前请求加载的url

    private Button backButton;
    private Button goButton;
    private Button homeButton;
    private Button addButton;
    private Button refreshButton;
    private Button refreshErrorButton;
    private View errorView;

    private ProgressDialog progressDialog;

    private LinearLayout iconBackLayout;
    private Button faviconButton;

    private EditText urlEdit;
    private EditText searchEdit;

    /**
     * Holds the back, forward, home and add buttons; the refresh button is looked up in rootView
     * instead.
     */
    ViewGroup operateBar; // 操作栏

    private MyWebView webView;

    private GridView siteGrid; // 常用网站
    private SiteListAdapter siteAdapter; // 常用网站的适配器

    /**
     * When non-null, refreshSiteGrid restores the grid's scroll state from it after each new
     * adapter is set.
     */
    private Parcelable gridState; // 常用网站列表状态

    private WrapSlidingDrawer snifferDrawer; // 提供嗅探结果的互动
    private RelativeLayout snifferHandle; // 提供嗅探结果的显示布局
    private ListView snifferList; // 嗅探结果列表
    private TextView snifferSummary; // 嗅探结果提示栏
    private ImageView snifferTipImage;
    private ImageView dismissButton;
    private SnifferAdapter snifferAdapter;
    /**
     * The list that the sniffer rows come from. Case 139 replaces it with the list carried by the
     * result message, and SnifferAdapter copies it afresh on every notifyDataSetChanged, so it
     * must be changed before that call to show up.
     */
    private List<DownData> sniffedResources = new ArrayList<DownData>();//嗅探出来的资源列表

    /**
     * Starts from the "toast_ziyuan" preference (default true). Case 139 writes false back the
     * first time it finds resources, so the full-screen tip overlay appears once per install.
     */
    private boolean shouldShowSniffToast = false; // 通知提示

    private MyWebViewClient webViewClient;

    //嗅探返回标记
    private int nativeUrlId = -1;

    /**
     * When a message handler or loadSiteSuggestions builds this list from the store, index 0 is a
     * SiteNavigation of type 6 named "addbutton" that draws as the add-site cell. Loops over real
     * sites therefore start at index 1. SiteListAdapter keeps a reference to the same list object,
     * so removals made there change this list.
     */
    private List<SiteNavigation> siteList;

    /**
     * True while showBottomButtons or showSniffToast has a window overlay up. While it is true,
     * taps on grid sites and on the add cell are ignored, and the back key leaves delete mode
     * instead of navigating.
     */
    private boolean overlayShowing = false;
    private PageLoader siteLoader;
    WindowManager windowManager;
    ViewGroup bottomButtonLayout;
    private SoundPlayer soundPlayer;
    private TorrentDownloader downloadSaver;

    private MyWebChromeClient chromeClient;

    private Logger log2 = new Logger(BrowserFragment.class);

    private List<BlockRule> blockRules;
    /**
     * Created lazily on the first navigation that is not a download; the rules are fetched again
     * from it on every later navigation.
     */
    private ForbiddenUrlManager blockRuleManager;

    /**
     * Created in loadSiteSuggestions. It must exist before onPageStarted, InitSiteIcon,
     * mergeSiteLists or the bookmark message 1003 run, because they all call it.
     */
    private WebsiteSaver bookmarkManager;
    private WebSuggestManager siteRecordStore;
    /**
     * The back/forward list that canGoBack, canGoForward and the 1000/1001 handlers use in place
     * of WebView history. Titles received for each page are added to it, and case 1002 clears it.
     */
    BrowseHistory tabHistory = new BrowseHistory();

    /**
     * Set true when taskHandler gets a result with error code 0; onResume resets it to false.
     */
    public boolean offlineTaskCreated = false;

    /**
     * The singleton set in onCreate2. It decides which URLs count as direct downloads, creates
     * offline tasks and runs the page sniff whose results come back as messages.
     */
    DownloadEngine downloadEngine2;

    /**
     * Binds every view of the browser layout, wires the listeners and configures the WebView,
     * which starts hidden so that the site grid shows first. The address and search fields use
     * TYPE_NULL input, so tapping them raises no keyboard; EditTextOnTouchListener opens the
     * matching dialog instead.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        ((XlShareApplication)hostActivity.getApplication()).setHandler(mainHandler);
        this.urlEdit = ((EditText) rootView.findViewById(R.id.urlEdit));
        this.searchEdit = ((EditText) rootView.findViewById(R.id.searchEdit));
        this.pageProgressBar = ((ProgressBar) rootView
                .findViewById(R.id.progress_horizontal));
        this.snifferProgressBar = ((ProgressBar) rootView
                .findViewById(R.id.sniffProgressBar));
        this.faviconButton = ((Button) rootView.findViewById(R.id.favicon));
        this.faviconButton.setOnClickListener(this);
        this.operateBar = (ViewGroup) rootView
                .findViewById(R.id.operateBar);
        this.iconBackLayout = ((LinearLayout) rootView
                .findViewById(R.id.iconbackRelativeLayout1));
        this.iconBackLayout.setOnClickListener(this);
        this.errorView = rootView.findViewById(R.id.include2_error);
        // Hidden until onReceivedError shows it; several checks treat "error view visible" as a
        // page state alongside "web view visible".
        this.errorView.setVisibility(View.INVISIBLE);

        this.refreshErrorButton = (Button) rootView.findViewById(R.id.refresh_error_btn);
        refreshErrorButton.setOnClickListener(this);
        //***************** web view ************
        EditTextOnTouchListener editTextLinstener = new EditTextOnTouchListener();
        // The field shows the page title rather than being edited directly, so it is cleared and
        // made non-editable here, and every touch is routed to the URL dialog.
        urlEdit.clearFocus();
        // 去掉文本
        urlEdit.setText("");
        urlEdit.setOnTouchListener(editTextLinstener);
        urlEdit.setInputType(InputType.TYPE_NULL);
        this.searchEdit.clearFocus();
        this.searchEdit.setOnTouchListener(editTextLinstener);
        this.searchEdit.setInputType(InputType.TYPE_NULL);
        //****************底部按钮**********************
        this.backButton = ((Button) this.operateBar
                .findViewById(R.id.back_btn));
        this.goButton = ((Button) this.operateBar.findViewById(R.id.go_btn));
        this.homeButton = ((Button) this.operateBar.findViewById(R.id.home_btn));
        this.addButton = ((Button) this.operateBar.findViewById(R.id.add_btn));
        this.refreshButton = ((Button) rootView.findViewById(R.id.refresh_btn));
        this.backButton.setOnClickListener(this);
        this.goButton.setOnClickListener(this);
        this.homeButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);
        this.refreshButton.setOnClickListener(this);
        this.webView = (MyWebView) rootView.findViewById(R.id.mainWebView);
        // Web view visibility doubles as the "page mode" flag: updateToolbar, goBack, the refresh
        // handler and the URL dialogs all test it.
        this.webView.setVisibility(View.INVISIBLE);
        //*************** 添加搜索框****************
        this.urlInputDialog = new SearchDialog2(hostActivity,
                R.style.dialog);
        urlInputDialog.setFinishListener(new SearchDialog2.OnFinishListener() {
            @Override
            public void onFinishDialog(String newUrl) {
                webView.requestFocus();
                if (!newUrl.equals("")) {
                    if (downloadEngine2.isUrlDownloadable(newUrl)) {
                        String tempString = CommonUtils.getHostFromUrl(newUrl);
                        if (tempString == null) {
                            tempString = "";
                        }
                        DownData downInfo = new DownData(tempString, newUrl,
                                0, 0, 0);
                        showOfflineConfirm(downInfo, false);
                        log2.info("shouldOverrideUrlLoading="
                                + newUrl);
                    } else {
                        if (!newUrl.startsWith("http")) {
                            newUrl = "http://" + newUrl;
                        }

                        // Skips a reload when the entered URL is the page already on screen; while
                        // the grid is showing the web view is invisible, so the same URL is still
                        // loaded.
                        if (!newUrl.equals(webView.getUrl())
                                || (webView.getVisibility() == View.INVISIBLE)) {
                            loadPage(newUrl, true, 0);
                        }

                    }

                }
            }
        });
        //网页内容搜索弹出框
        searchDialog = new SearchDialog(hostActivity, R.style.dialog);
        // Same normalising and same-page check as the URL dialog, but without the downloadable-URL
        // test, so the result is always handed to loadPage.
        searchDialog.setOnFinishListener(new SearchDialog.OnFinishListener() {
            @Override
            public void onFinishDialog(String newUrl) {
                webView.requestFocus();
                if (!newUrl.equals("")) {
                    if (!newUrl.startsWith("http")) {
                        newUrl = "http://" + newUrl;
                    }

                    if (!newUrl.equals(webView.getUrl())
                            || (webView.getVisibility() == View.INVISIBLE)) {
                        loadPage(newUrl, true, 0);
                    }
                }
            }
        });
        chromeClient = new MyWebChromeClient();
        webViewClient = new MyWebViewClient();

        this.webView.setWebChromeClient(chromeClient);
        this.webView.setWebViewClient(this.webViewClient);

        // Exposes JsController to page script under the name in JsController.NameSpace, which is
        // how the sniff script hands back page source and tasks.
        this.webView.addJavascriptInterface(new JsController(),
                JsController.NameSpace);
        // Any download the WebView starts is offered as an offline task with the real-name flag
        // true. If the page behind it is blank or has no URL, message 1002 returns the screen to
        // the site grid.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String arg0, String arg1, String arg2,
                                        String arg3, long arg4) {
                String tempString = CommonUtils.getHostFromUrl(arg0);
                if (tempString == null) {
                    tempString = "";
                }
                DownData downInfo = null;
                downInfo = new DownData(tempString, arg0, 0, 0, 0);
                showOfflineConfirm(downInfo, true);

                if ((webView.getUrl() == null)
                        || webView.getUrl().equals("about:blank")) {
                    Message message = mainHandler.obtainMessage();
                    message.what = 1002;
                    message.sendToTarget();
                } else {
                    // The tag holds the resetHistory flag of the last loadPage call. When that
                    // load asked for a reset, history and memory cache are cleared again and the
                    // flag is turned off so this happens only once per load.
                    if ((Boolean) webView.getTag()) {
                        try {
                            webView.clearHistory();
                            webView.setTag(Boolean.valueOf(false));
                            webView.clearCache(false); //clear cache and no disk

                        } catch (Exception e2) {
                        }
                    }
                }
            }
        });
        // Returns false so the WebView still handles the touch; it only takes focus first.
        this.webView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                webView.requestFocus();
                return false;
            }
        });
        // Both setCacheMode calls run and the later one wins, so pages load with LOAD_NO_CACHE.
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setCacheMode(1);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //remove cache

        // From Honeycomb on, the built-in zoom gestures stay on with no on-screen buttons; older
        // systems reach the same result through the reflection in hideZoomControls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            webSettings.setDisplayZoomControls(false);
        }else{
            hideZoomControls(webView);
        }
        // Read from the activity's own private preferences, the same store that case 139 writes to
        // when it turns the tip off.
        shouldShowSniffToast = hostActivity
                .getPreferences(Context.MODE_PRIVATE).getBoolean(
                        "toast_ziyuan", true);
        // 常用网站
        this.siteGrid = ((GridView) rootView.findViewById(R.id.mainGridView));
        refreshSiteGrid();
        this.siteGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View paramView,
                                    int arg2, long paramLong) {
                // Guards against an index past the list and against taps while an overlay or
                // delete mode is active. A chosen site loads with history reset, as a fresh start.
                if (siteList != null
                        && arg2 < siteList.size()
                        && !overlayShowing) {
                    SiteNavigation record = siteList.get(arg2);
                    loadPage(record.getUrl(), true, 0);
                }
            }
        });
        this.snifferDrawer = ((WrapSlidingDrawer) rootView
                .findViewById(R.id.browser_web_sniffer_slide));
        this.snifferHandle = ((RelativeLayout) rootView
                .findViewById(R.id.browser_web_sniffer_handle));
        this.snifferList = ((ListView) rootView
                .findViewById(R.id.browser_web_sniffer_list));
        this.snifferSummary = ((TextView) rootView
                .findViewById(R.id.browser_web_sniffer_multi_num));
        this.snifferTipImage = ((ImageView) rootView
                .findViewById(R.id.browser_web_sniffer_tipimg));
        dismissButton = (ImageView) rootView.findViewById(R.id.dismissBtn);
        dismissButton.setOnClickListener(this);
        this.snifferAdapter = new SnifferAdapter(hostActivity);
        this.snifferList.setAdapter(this.snifferAdapter);
        // Tapping the summary text toggles the drawer; the open and close listeners below swap the
        // arrow image to match.
        this.snifferSummary.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (snifferDrawer.isOpened()) {
                    snifferDrawer.close();
                } else {
                    snifferDrawer.open();
                }
            }
        });

        this.snifferDrawer.setOnDrawerScrollListener(new OnDrawerScrollListener() {
            @Override // SUPPRESS CHECKSTYLE
            public void onScrollStarted() {
            }

            @Override // SUPPRESS CHECKSTYLE
            public void onScrollEnded() {
            }
        });

        this.snifferDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                snifferTipImage
                        .setBackgroundResource(R.drawable.sniff_slideup_selector);
            }
        });

        this.snifferDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                snifferTipImage
                        .setBackgroundResource(R.drawable.sniff_slidedown_selector);
            }
        });
        // Returning true consumes the touch, so the drawer is hidden on the first touch event and
        // the click listener registered on this button earlier does not receive the tap.
        dismissButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                snifferDrawer.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        // Posted rather than called directly, so the first updateToolbar runs after initViews has
        // finished and the adapter and buttons exist.
        Message msgButton = mainHandler.obtainMessage();
        msgButton.what = 1007;
        msgButton.sendToTarget();
    }

    /**
     * 隐藏WebView的缩放控件（低版本系统通过反射替换）
     */
    public void hideZoomControls(View view){
        // On old WebView builds, looks up the private field mZoomButtonsController, builds a new
        // ZoomButtonsController whose zoom controls are set to GONE, and writes it into that field
        // of the given view, so pinch zoom works without visible buttons. If the field is not
        // present, the NoSuchFieldException is printed and the view keeps its default controls.
        try {
            //get fields for class WebView to detect mZoomButtonsController
            Field[] fields = WebView.class.getDeclaredFields();
            String fieldsString = "";
            for (Field field : fields){
                fieldsString += field.getName() + "\r\n";
            }
            Field mZoomButtonsController=WebView.class.getDeclaredField("mZoomButtonsController");
            mZoomButtonsController.setAccessible(true);

            ZoomButtonsController mZoomButtonsController2=new ZoomButtonsController(view);
            View mZoomControls =mZoomButtonsController2.getZoomControls();
            mZoomControls.setVisibility(View.GONE);
            try {
                mZoomButtonsController.set(view, mZoomButtonsController2);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

    }



    /**
     * Registers taskHandler for task-creation callbacks and mainHandler for URL and sniff results
     * with the shared download engine; onPause removes the task callback and onResume sets both
     * again. siteLoader and an empty siteList must be set before loadSiteSuggestions, which uses
     * them.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);

        this.downloadEngine2 = DownloadEngine.getInstance(hostActivity);
        downloadEngine2.setLxCallbackHandler(taskHandler);
        downloadEngine2.setUrlHandler(mainHandler);
        downloadSaver = new TorrentDownloader(hostActivity);

        soundPlayer = new SoundPlayer(hostActivity, R.raw.found_complete);

        this.siteRecordStore = WebSuggestManager.getInstance(hostActivity);

        this.progressDialog = new ProgressDialog(hostActivity);

        windowManager = (WindowManager) hostActivity.getSystemService(Context.WINDOW_SERVICE);

        siteLoader = new PageLoader();
        siteList = new ArrayList<SiteNavigation>();
        loadSiteSuggestions();
    }

    /**
     * Starts a background load of the site list through siteLoader, whose result arrives on
     * mainHandler as case 0 or 2. While the "get_site_suggestion" preference is still true, it
     * also shows the stored records at once with the add placeholder in front and starts
     * InitSiteIcon. InitSiteIcon turns that preference off, so on later runs the grid is filled
     * only from the loader's messages.
     */
    void loadSiteSuggestions() {
        bookmarkManager = new WebsiteSaver(hostActivity, mainHandler);
        siteLoader.load("http://sites.example/site_navigation.cxml", 3, mainHandler, false);
        PrefsHelper prefsHelper = PrefsHelper.create(hostActivity.getApplicationContext());
        if (prefsHelper.getBoolean("get_site_suggestion", true)) {
            siteList = PlayRecordStore.getInstance(hostActivity.getApplicationContext()).getLocalPlayRecords();
            SiteNavigation addWebMark = new SiteNavigation();
            addWebMark.setType(6);
            addWebMark.setName("addbutton");
            siteList.add(0, addWebMark);
            new InitSiteIcon().execute();
        }
    }

    /**
     * 用于更新书签图标等图片
     */
    class InitSiteIcon extends AsyncTask<Void, Void, Void> {
        /**
         * Runs off the UI thread. It first turns off the preference that lets loadSiteSuggestions
         * show stored records, then sets each record's icon, saves the record and sends 1006 so
         * the grid redraws after every record.
         */
        @Override
        protected Void doInBackground(Void... params) {
            PlayRecordStore siteSuggestion = PlayRecordStore.getInstance(hostActivity.getApplicationContext());
            if (siteList != null) {
                PrefsHelper prefsHelper = PrefsHelper.create(hostActivity.getApplicationContext());
                prefsHelper.putBoolean("get_site_suggestion", false);
                int i = 0;
                // The size is read once; if the UI thread removes sites during the loop, the later
                // get calls throw IndexOutOfBoundsException, which is caught, and the loop simply
                // runs out.
                int size = siteList.size();
                while (i < size) {
                    try {
                        SiteNavigation record = siteList.get(i);
                        record.setIcon(bookmarkManager.getCategoryIcon(record.getType()));
                        record.setIcon(record.getIconRes(record.getType()));
                        Message message = mainHandler.obtainMessage();
                        message.what = 1006;
                        message.sendToTarget();
                        siteSuggestion.updateRecord(record);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    i++;
                }
                return null;
            }
            return null;
        }
    }
    //---------------------资源嗅探 ------------------------
    public class JsController {
        public static final String NameSpace = "xunleisharesniff";

        /**
         * Gives page script a fixed client identifier.
         */
        public String getWebInfo() {
            return "androidClient";
        }

        /**
         * arg1 is the display name (null becomes "") and arg2 the URL. The DownData has zero
         * sizes, and the user must confirm before createOfflineTask runs.
         */
        public void addTask(String arg1, String arg2) {
            if (arg1 == null) {
                arg1 = "";
            }
            final DownData downInfo = new DownData(arg1, arg2, 0, 0, 0);
            // Page script calls arrive off the UI thread; the user confirms each task there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showOfflineConfirm(downInfo, true);
                }
            });
        }

        /**
         * Saves the HTML that page script passes in to one fixed cache file under external
         * storage, replacing the previous copy. It then sends 1008 with currentPageUrl to start
         * the sniff and posts showSnifferLoading. A storage root of "/sdcard" or "/sdcard/" gives
         * the same folder "/sdcard/LXDOWNLOAD/sniffCacheFile/", because a slash is added only when
         * it is missing.
         */
        public void showSource(String paramString) {
            String rootDir = CommonUtils.getExternalStoragePath();
            String fileDir = "";
            if (rootDir.endsWith("/")) {
                fileDir = rootDir + "LXDOWNLOAD/sniffCacheFile/";
            } else {
                fileDir = rootDir + "/" + "LXDOWNLOAD/sniffCacheFile/";
            }
            String fileName = "";
            try {
                File fileDirHandle = new File(fileDir);
                if (!fileDirHandle.exists()) {
                    fileDirHandle.mkdirs();
                }
                fileName = fileDir + "sniffCacheFile.html";
                File File = new File(fileName);
                // Deleting and recreating the file makes each call start from an empty file, so
                // text from a longer earlier page cannot remain at its end.
                File.delete();
                File.createNewFile();
                if (File.exists()) {
                    PrintWriter stream = new PrintWriter(File);
                    stream.print(paramString);
                    stream.flush();
                    stream.close();
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            // Sent even when writing failed. The filePath value is then "" if the failure came
            // before the name was built, and the full path otherwise.
            Message msg = mainHandler.obtainMessage();
            Bundle msgBundle = new Bundle();
            msgBundle.putString("url", currentPageUrl);
            msgBundle.putString("filePath", fileName);
            msg.setData(msgBundle);
            msg.what = 1008;
            msg.sendToTarget();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSnifferLoading();
                }
            });
        }

    }

    /**
     * Shows the drawer in its searching state and starts the fake progress: each 1015 message sets
     * the bar, adds 10 and schedules the next in 500 ms while the value is below 95. Starting from
     * 0 the bar shows 0, 10, …, 90, and the chain stops when the value reaches 100, about 4.5
     * seconds later.
     */
    private void showSnifferLoading() {
        dismissButton.setVisibility(View.INVISIBLE);
        snifferDrawer.setVisibility(View.VISIBLE);
        this.snifferSummary.setText("\u6b63\u5728\u641c\u5bfb\u8be5\u9875\u9762\u53ef\u4e0b\u8f7d\u8d44\u6e90...");
        sniffProgress = 0;
        snifferProgressBar.setVisibility(View.VISIBLE);
        Message progressMsg = progressHandler
                .obtainMessage(1015);
        progressMsg.arg1 = sniffProgress;
        progressMsg.sendToTarget();
    }

    /**
     * Puts a full-screen translucent tip over the app through WindowManager. Tapping its main
     * layout removes it and clears overlayShowing; while it is up, grid taps are blocked by the
     * same flag.
     */
    private void showSniffToast() {
        overlayShowing = true;
        LayoutInflater inflator = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup menuViewBtn = (ViewGroup) inflator.inflate(R.layout.show_sniff_toast, null, true);
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.gravity = Gravity.FILL;
        wmParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        wmParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        windowManager.addView(menuViewBtn, wmParams);
        menuViewBtn.findViewById(R.id.sinfflayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                overlayShowing = false;
                try {
                    windowManager.removeView(menuViewBtn);
                } catch (Exception e) {

                }
            }
        });
        // The pixel format is set after addView, so updateViewLayout is needed to apply it to the
        // window that is already added.
        wmParams.format = PixelFormat.TRANSLUCENT;// 设置PixelFormat
        windowManager.updateViewLayout(menuViewBtn, wmParams);
    }

    /**
     * The navigation buttons only post messages, so back, forward, home, refresh and bookmark all
     * run through the same mainHandler switch as the other callers of those codes.
     */
    @Override
    public void onClick(View arg0) {
        Message msg = mainHandler.obtainMessage();
        switch (arg0.getId()) {
            case R.id.back_btn: //后退
                msg.what = 1000;
                msg.sendToTarget();
                break;
            case R.id.go_btn:  //前进
                msg.what = 1001;
                msg.sendToTarget();
                break;
            case R.id.home_btn:  //首页

                // Blanks the page at once; the 1002 handler then does the full return to the site
                // grid.
                webView.loadUrl("about:blank");
                msg.what = 1002;
                msg.sendToTarget();

                break;
            case R.id.refresh_btn:  //刷新页面
                msg.what = 1004;
                msg.sendToTarget();
                break;
            // This button is shown only between onPageStarted and onPageFinished, so it works as a
            // stop-loading control.
            case R.id.favicon:  //终止页面加载
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.stopLoading();
                }
                break;
            case R.id.add_btn:  //收藏网页
                // Disabled at once so a second tap cannot save the page twice; updateToolbar
                // enables it again later unless pendingUrl is already a saved site.
                addButton.setClickable(false);
                addButton.setBackgroundResource(R.drawable.favourite_disable);
                msg.what = 1003;
                msg.sendToTarget();

                StatReporter.getInstance(hostActivity).reportPartnerEvent(
                        "xl_share_zydh", 0, pendingUrl, 4);
                break;
            case R.id.dismissBtn:  //关闭嗅探结果按钮
                snifferDrawer.setVisibility(View.INVISIBLE);
                break;
            // Retries the last requested URL without clearing history, and hides the sniffer
            // drawer that belonged to the failed load.
            case R.id.refresh_error_btn:
                errorView.setVisibility(View.INVISIBLE);
                loadUrl(pendingUrl);
                snifferDrawer.setVisibility(View.INVISIBLE);
                break;
            case R.id.iconbackRelativeLayout1:
                ((XlShareActivity) hostActivity).switchTabs(0);
                break;
        }
    }

    /**
     * Network images are blocked at the start of each navigation in shouldOverrideUrlLoading and
     * unblocked here only when progress reaches 100, so text appears before pictures.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (newProgress == 100) {
                webView.getSettings().setBlockNetworkImage(false);

                pageProgressBar.setVisibility(View.GONE);

            } else {
                pageProgressBar.setProgress(newProgress);
                if (pageProgressBar.getVisibility() != View.VISIBLE) {
                    pageProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            log2.info("onReceivedTitle url=" + view.getUrl() + ",title=" + title);
            if ((webView.getVisibility() == View.VISIBLE) || (errorView.getVisibility() == View.VISIBLE)) {
                urlEdit.setText(title);
            }
            // Each non-null title adds an entry to tabHistory; this is how the custom back/forward
            // list gets filled.
            if (title != null) {
                tabHistory.addItem(view.getUrl(), title);
            }

            super.onReceivedTitle(view, title);
        }

    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log2.info("shouldOverrideUrlLoading=" + url);
            if (downloadEngine2
                    .isUrlDownloadable(url)) {
                String tempString = CommonUtils.getHostFromUrl(url);
                if (tempString == null) {
                    tempString = "";
                }
                DownData downInfo = null;
                downInfo = new DownData(tempString, url, 0, 0, 0);
                showOfflineConfirm(downInfo, false);
                log2.info("shouldOverrideUrlLoading="
                        + url);
            } else {
                webView.getSettings().setBlockNetworkImage(true);
                if (blockRuleManager == null) {
                    blockRuleManager = new ForbiddenUrlManager(hostActivity);
                }
                blockRules = blockRuleManager.getForbiddenUrls();
                if (blockRules != null) {
                    int i = 0;
                    int size = blockRules.size();
                    while (i < size) {

                        if (url.contains(blockRules.get(i).getUrl())) {
                            return true;
                        }
                        i++;

                    }
                }
                // Anything not starting with "http", such as tel: or mailto: links, goes to an
                // outside app; if no app handles it, the link is ignored.
                if (!url.startsWith("http")) {
                    // Links of other schemes (tel:, mailto:, ...) go to the app that handles them.
                    try {
                        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (!url.contains("http://cs.twcczhu.com/p/redirect.php")) {
                    loadUrl(url);
                }

            }
            return true;
        }

        @Override
        public void onPageStarted(WebView paramWebView, String paramString,
                                  Bitmap paramBitmap) {
            // Runs for every page start, including the "about:blank" loads used when going home.
            // The stop button replaces refresh until onPageFinished swaps them back.
            log2.info("onPageStarted=" + paramString);
            currentPageUrl = paramString;
            faviconButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.INVISIBLE);
            Message msg = mainHandler.obtainMessage();
            msg.what = 1007;
            msg.sendToTarget();
            if (snifferDrawer.isOpened()) {
                snifferDrawer.close();
            }
            Message msgButton = mainHandler.obtainMessage();
            Bundle msgBundle = new Bundle();
            msgBundle.putString("url", currentPageUrl);
            msgButton.setData(msgBundle);
            msgButton.what = 1008;
            // Waits 2 seconds before sniffing so the page has time to load. If another page starts
            // within that time, both sniffs still run, but case 139 keeps only results whose URL
            // equals currentPageUrl.
            mainHandler.sendMessageDelayed(msgButton, 2000);
            if (!paramString.equals("about:blank")){
                showSnifferLoading();
            }
            // Saves history from the view's own URL and title, and only when both are known and
            // the page is not the blank page.
            if ((paramWebView != null)
                    && (!paramString.equals(getString(R.string.about_blank)))) {
                if ((paramWebView.getUrl() != null)
                        && (paramWebView.getTitle() != null)) {
                    bookmarkManager.saveHistory(paramWebView
                            .getUrl(), paramWebView.getTitle());
                }
            }

            StatReporter.getInstance(hostActivity.getApplicationContext()).reportPartnerEvent("xl_share_zydh", 1, paramString, 0);
        }

        @Override
        public void onPageFinished(WebView paramWebView, String paramString) {
            log2.info("onPageFinished=" + paramString + ",view.getTitle()=" + paramWebView.getTitle());
            refreshButton.setVisibility(View.VISIBLE);
            faviconButton.setVisibility(View.INVISIBLE);
            Message msg = mainHandler.obtainMessage();
            msg.what = 1007;
            msg.sendToTarget();
        }

        /**
         * The error view takes the web view's place; its retry button reloads pendingUrl, and
         * updateToolbar treats this state as "back allowed, add not allowed".
         */
        @Override
        public void onReceivedError(WebView paramWebView, int paramInt,
                                    String paramString1, String paramString2) {
            webView.setVisibility(View.INVISIBLE);
            errorView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both wrappers load without clearing history, for in-page navigation and for back/forward,
     * whereas grid taps and dialog entries call loadPage with true.
     */
    void loadUrl(String url) {
        loadPage(url, false, 0);
    }

    void loadUrlAtIndex(String url, int pageHeight) {
        loadPage(url, false, pageHeight);
    }

    /**
     * Does nothing but show a toast when the download service is not running. Otherwise it leaves
     * delete mode, switches from the grid to the web view and starts the load. With resetHistory
     * true, WebView history and memory cache are cleared after the load starts, and the flag is
     * stored in the view tag for the download listener. A null or empty URL still switches the
     * view but loads nothing and leaves the tag unchanged.
     */
    void loadPage(String url, boolean resetHistory, int pageHeight) {  //加载网页
        if (!CommonUtils.isDownloadServiceRunningFor(hostActivity)) {
            CommonUtils.showToast(hostActivity,
                            getString(R.string.network_disavailable),
                            Toast.LENGTH_LONG
            );
        } else {
            pendingUrl = url;

            // Also rebuilds the grid adapter with every delete flag cleared, so each page load
            // leaves the grid out of delete mode.
            hideBottomButtons();

            errorView.setVisibility(View.INVISIBLE);
            siteGrid.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            this.webView.requestFocus();
            if ((url != null) && (!url.equals(""))) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                webView.stopLoading();
                // Going home and onPause both call pauseTimers, and those timers are global to all
                // WebViews, so they must be resumed before a load or page script would stay
                // frozen.
                webView.resumeTimers();
                webView.loadUrl(url);  //加载url

                if (resetHistory) {
                    try {
                        webView.clearHistory(); //清除历史
                        webView.clearCache(false); //清除缓存，true表示还要清除磁盘缓存
                    } catch (Exception e) {
                    }
                }
                webView.setTag(Boolean.valueOf(resetHistory));
            }

        }
    }

    void markSitesSelected(Bundle paramBundle) {
        // Starts at 1 so the add placeholder never gets a delete button; every real site is
        // flagged to show one, and the adapter redraws.
        int index = 1;
        int length = this.siteList.size();
        while (index < length) {
            this.siteList.get(index).setShow(true);
            index++;
        }
        siteAdapter.notifyDataSetChanged();
    }

    /**
     * 显示删除按钮
     */
    void showBottomButtons() {
        // Adds the bottom "done" bar as its own window; its button calls hideBottomButtons. The
        // flags are set after addView and applied with updateViewLayout: NOT_FOCUSABLE keeps key
        // events, including back, going to the activity so onKeyDown can leave delete mode, and
        // NOT_TOUCH_MODAL lets touches outside the bar reach the grid's delete buttons.
        overlayShowing = true;
        LayoutInflater inflator = (LayoutInflater) hostActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bottomButtonLayout = (ViewGroup) inflator.inflate(
                R.layout.bottom_button, null, true);
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.gravity = Gravity.BOTTOM;
        wmParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        wmParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        wmParams.format = PixelFormat.TRANSLUCENT;// 设置PixelFormat
        windowManager.addView(this.bottomButtonLayout, wmParams);
        this.bottomButtonLayout.findViewById(R.id.delete_ok).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        hideBottomButtons();
                    }
                });

        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        windowManager.updateViewLayout(bottomButtonLayout, wmParams);
    }

    /**
     * 隐藏删除按钮
     */
    void hideBottomButtons() {
        // The overlay is removed only when overlayShowing says one is up; a failed removal is
        // ignored. The flags are cleared from index 1 and the grid gets a fresh adapter either
        // way, so calling this when no overlay is shown only resets the grid.
        if (overlayShowing) {
            try {
                this.windowManager.removeView(bottomButtonLayout);
                bottomButtonLayout = null;
            } catch (Exception e) {

            }
            mainHandler.obtainMessage(1014).sendToTarget();
        }
        overlayShowing = false;
        if (siteList != null) {
            int i = 1;
            int size = siteList.size();
            while (i < size) {
                siteList.get(i).setShow(false);
                i++;
            }
        }
        refreshSiteGrid();
    }

    /**
     * 刷新常用网站列表
     */
    private void refreshSiteGrid() {
        // A new adapter is built on every refresh, so the grid always reflects the current
        // siteList object, even when a handler has replaced it.
        siteAdapter = new SiteListAdapter(hostActivity.getApplicationContext(), siteList, mainHandler);
        this.siteGrid.setAdapter(siteAdapter);

        if (gridState != null) {
            siteGrid.onRestoreInstanceState(gridState);
        }
    }

    /**
     * 网络分享创建离线下载的确认框
     */
    private void showOfflineConfirm(final DownData info, final boolean pIsRealName) {
        // The flag goes through unchanged to createOfflineTask. It is true for WebView downloads,
        // script tasks and sniffed rows, and false for typed URLs and intercepted links.
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setMessage("\u8be5\u94fe\u63a5\u53ef\u76f4\u63a5\u4e0b\u8f7d,\u662f\u5426\u6dfb\u52a0\u5230\u79bb\u7ebf\u7a7a\u95f4?");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createOfflineTask(info, pIsRealName); // 创建离线任务
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Draws the site grid from the shared siteList. Type-6 items become the add cell, and the
     * other items become an icon, a name and a delete button that shows only in delete mode.
     */
    public class SiteListAdapter extends BaseAdapter {
        private int holdPosition;
        Logger log = new Logger(SiteListAdapter.class);
        private boolean isChanged = false;
        Context mContext;
        private LayoutInflater inflater;
        private Bitmap jidongBitmap;
        List<SiteNavigation> siteNavigationList;
        Handler mHandler;
        PlayRecordStore mSiteSuggestion;

        public SiteListAdapter(Context context,
                               List<SiteNavigation> paramList, Handler paramHandler) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
            // Decoded once as the size reference for createScaleBitmap.
            this.jidongBitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.xunlei_lx);
            this.siteNavigationList = paramList;
            this.mHandler = paramHandler;
            mSiteSuggestion = PlayRecordStore.getInstance(context);
        }

        @Override
        public int getCount() {
            // When there is no list it still reports one cell; getItem then returns null and
            // getView returns an empty site cell.
            return siteNavigationList != null ? siteNavigationList.size() : 1;
        }

        @Override
        public SiteNavigation getItem(int paramInt) {
            return siteNavigationList != null
                    && paramInt < siteNavigationList.size() ? siteNavigationList
                    .get(paramInt) : null;
        }

        /**
         * 交换item的位置
         */
        public void exchange(int fromPosition, int toPosition) {
            System.out.println(fromPosition + "--" + toPosition);
            this.holdPosition = toPosition;
            if (fromPosition <= toPosition) {
                int temp = fromPosition;
                fromPosition = toPosition;
                toPosition = temp;
            }

            SiteNavigation target = getItem(fromPosition);
            SiteNavigation source = getItem(toPosition);

            siteNavigationList.set(toPosition, target);
            siteNavigationList.set(fromPosition, source);
            this.isChanged = true;
            notifyDataSetChanged();

        }

        public void showDropItem(boolean show) {
        }

        @Override
        public long getItemId(int paramInt) {
            return paramInt;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            WebsiteHolder holder;
            // The add cell below is a different layout with no WebsiteHolder tag, so the
            // instanceof test keeps it from being reused as a site cell.
            if (convertView != null && convertView.getTag() instanceof WebsiteHolder) {
                // 复用view
                holder = (WebsiteHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.site_suggest, null);
                holder = new WebsiteHolder();
                holder.siteIcon = (ImageButton) convertView.findViewById(R.id.site_icon);
                holder.siteName = (TextView) convertView.findViewById(R.id.site_name);
                holder.deleteButton = (Button) convertView.findViewById(R.id.delete_site);
                convertView.setTag(holder);
            }
            // 类型6为添加按钮
            if (getItem(position) != null
                    && getItem(position).getType() == 6) {
                // Inflated new on every bind and returned in place of the holder view; its button
                // posts 103, which opens the add-mark screen when no overlay is up.
                convertView = inflater.inflate(R.layout.button, null);
                convertView.findViewById(R.id.addWebMarkBtn).setOnClickListener(
                        new OnClickListener() {
                            public void onClick(View paramView) {
                                Message localMessage = mHandler.obtainMessage();
                                localMessage.what = 103;
                                localMessage.sendToTarget();
                            }
                        }
                );
            } else if (this.getItem(position) != null) {
                int bgResource = getItem(position).getIcon();
                holder.siteIcon.setBackgroundResource(bgResource);
                holder.siteIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        if (!overlayShowing) {
                            // The position is captured when the cell is bound; any change to the
                            // list calls notifyDataSetChanged, which binds the cells again with
                            // current positions.
                            loadPage(siteNavigationList.get(position).getUrl(), true, 0);
                        }

                    }
                });
                // A long press on any site posts 1013, which enters delete mode when the list is
                // not empty and no overlay is up.
                holder.siteIcon.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        Message localMessage = mHandler.obtainMessage();
                        localMessage.what = 1013;
                        localMessage.sendToTarget();
                        return true;
                    }
                });
                if (this.getItem(position).isShow()) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                }
                String title = this.getItem(position).getName();
                holder.siteName.setText(title);
                // The first delete of a record only marks it isDel 1 in the store, so
                // mergeSiteLists keeps it in the deleted group instead of bringing it back from a
                // fresh site list. A record already marked is removed from the store by id. In
                // both cases the cell leaves the shared list only when the store call reports
                // success.
                holder.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        SiteNavigation record = getItem(position);
                        if (record != null) {
                            if (record.getIsDel() == 0) {
                                record.setIsDel(1);
                                if (mSiteSuggestion.updateRecord(record)) {
                                    siteNavigationList.remove(position);
                                    notifyDataSetChanged();
                                }
                            } else {
                                if (mSiteSuggestion.deleteRecord(getItem(
                                        position).getId())) {
                                    siteNavigationList.remove(position);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * Scales the given icon to the pixel size of the reference bitmap, decoding the reference
         * again if it was released.
         */
        private Bitmap createScaleBitmap(Bitmap pBitmapIcon) {
            if (this.jidongBitmap == null) {
                this.jidongBitmap = BitmapFactory.decodeResource(
                        this.mContext.getResources(), R.drawable.xunlei_lx);
            }
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(pBitmapIcon,
                    this.jidongBitmap.getWidth(), this.jidongBitmap.getHeight(),
                    true);
            return scaleBitmap;
        }

        public class WebsiteHolder {
            public Button deleteButton;//删除按钮
            public ImageButton siteIcon;
            public TextView siteName;


        }

    }

    private class EditTextOnTouchListener implements OnTouchListener {

        /**
         * Acts only on ACTION_DOWN, so one tap opens one dialog. The URL dialog is pre-filled with
         * the page's URL only while a page is showing. Returning false lets the field handle the
         * touch as usual.
         */
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                if (arg0 == urlEdit) {
                    if (webView.getVisibility() == View.VISIBLE) {
                        urlInputDialog.open(false, webView.getUrl());
                    } else {
                        urlInputDialog.open(false, null);
                    }
                } else if (arg0 == searchEdit) {
                    searchDialog.open();
                }
            }
            return false;
        }

    }

    /*  handler */
    protected Handler taskHandler = new Handler() {
        // Gets callbacks from the download engine while the fragment is resumed, plus the 200
        // message that createOfflineTask posts itself for an existing task. Every message first
        // dismisses the progress dialog that createOfflineTask showed.
        public void handleMessage(final Message pMessage) {
            CommonUtils.dismissProgressDialog(progressDialog);
            switch (pMessage.what) {
                // Failure of a local task: arg1 chooses the toast. Code 13 uses one of two
                // messages depending on whether external storage is mounted, 1928 and 3173 share a
                // message, and 102416 and 102409 share one that includes the file name; any other
                // code keeps the default text.
                case 101:
                    TaskInfo lxTask = (TaskInfo) pMessage.obj;
                    int errid = pMessage.arg1;
                    String errorString = "\u521b\u5efa\u4efb\u52a1\u5931\u8d25,\u4e0b\u8f7d\u5730\u5740\u4e0d\u6b63\u786e";
                    if (errid == 13) {
                        if (CommonUtils.isExternalStorageMounted()) {
                            errorString = "\u521b\u5efa\u4efb\u52a1" + lxTask.mFileName + "\u5931\u8d25!";
                        } else {
                            errorString = "SD\u5361\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u4e0b\u8f7d!";
                        }
                    } else if (errid == 1928) {
                        errorString = "\u521b\u5efa\u4efb\u52a1\u5931\u8d25,\u78c1\u76d8\u7a7a\u95f4\u4e0d\u8db3";
                    } else if (errid == 3173) {
                        errorString = "\u521b\u5efa\u4efb\u52a1\u5931\u8d25,\u78c1\u76d8\u7a7a\u95f4\u4e0d\u8db3";
                    } else if (errid == 102416 || errid == 102409) {
                        errorString = "\u521b\u5efa\u4efb\u52a1\u5931\u8d25" + lxTask.mFileName + "\u5df2\u5b58\u5728!";
                    }
                    CommonUtils
                            .showToast(
                                    hostActivity,
                                    errorString,
                                    Toast.LENGTH_SHORT);
                    break;

                // Result of an offline task request: code 0 counts as created and sets
                // offlineTaskCreated, and the listed codes each get their own toast, while any
                // other code is shown with its number. When createOfflineTask posts this itself,
                // the bundle has no "tasktype" or "lxTaskId", so both read as 0 and matching is by
                // URL only.
                case 200:
                    int errorId = pMessage.arg1;
                    Bundle params = pMessage.getData();
                    long lxtaskid = params.getLong("lxTaskId",
                            0);

                    int taskType = -1;
                    taskType = params.getInt("tasktype");
                    String url = "";
                    if (params != null) {
                        url = params.getString("url");
                    }
                    if (errorId == 0) {
                        offlineTaskCreated = true;
                        CommonUtils.showToast(hostActivity, "\u521b\u5efa\u79bb\u7ebf\u4efb\u52a1\u6210\u529f", Toast.LENGTH_LONG);
                    } else if (errorId == 107538) {
                        CommonUtils.showToast(hostActivity, "\u79bb\u7ebf\u7a7a\u95f4\u4e0d\u8db3",
                                Toast.LENGTH_SHORT);
                    } else if (errorId == 102409) {
                        CommonUtils.showToast(hostActivity, "\u4efb\u52a1\u5df2\u5b58\u5728",
                                Toast.LENGTH_SHORT);
                    } else if (errorId == 11) {
                        CommonUtils.showToast(hostActivity, "\u79cd\u5b50\u6587\u4ef6\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_SHORT);
                    } else if (errorId == -1) {
                        CommonUtils.showToast(hostActivity, "\u7f51\u7edc\u8d85\u65f6", Toast.LENGTH_SHORT);
                    } else if (errorId == 1726) {
                        CommonUtils.showToast(hostActivity, hostActivity.getString(R.string.create_lxtask_net_timeout), Toast.LENGTH_SHORT);
                    } else {
                        CommonUtils.showToast(hostActivity,
                                "\u521b\u5efa\u79bb\u7ebf\u4efb\u52a1\u5931\u8d25,\u9519\u8bef\u7801:" + errorId,
                                Toast.LENGTH_SHORT);
                    }
                    // Both success and "already exists" mark the matching sniffed row as created,
                    // so its icon switches to "open". For task types 3, 5 and 6 a row matches when
                    // its fileName or its url equals the returned url; for other types only url is
                    // compared. The first match wins.
                    if (errorId == 0 || errorId == 102409) {
                        int count = sniffedResources.size();
                        DownData info = null;
                        for (int i = 0; i < count; i++) {
                            if ((taskType == 3) || (taskType == 5) || (taskType == 6)) {
                                if (sniffedResources.get(i).fileName
                                        .equals(url)) {
                                    sniffedResources.get(i).taskCreated = true;
                                    sniffedResources.get(i).lxTaskId = lxtaskid;
                                    snifferAdapter.notifyDataSetChanged();
                                    break;
                                } else if (sniffedResources.get(i).url
                                        .equals(url)) {
                                    info = sniffedResources.get(i);
                                    info.taskCreated = true;
                                    info.lxTaskId = lxtaskid;
                                    snifferAdapter.notifyDataSetChanged();
                                    break;
                                }
                            } else {
                                if (sniffedResources.get(i).url
                                        .equals(url)) {
                                    info = sniffedResources.get(i);
                                    info.taskCreated = true;
                                    info.lxTaskId = lxtaskid;
                                    snifferAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 102:
                    int progress2 = pMessage.arg1;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each 1015 message sets the bar, then reschedules itself 500 ms later with the shared counter
     * raised by 10, until the counter reaches 95 or more.
     */
    protected Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1015:
                    int progress = msg.arg1;
                    snifferProgressBar.setProgress(progress);

                    Message message = progressHandler.obtainMessage();
                    message.what = 1015;
                    sniffProgress = sniffProgress + 10;
                    message.arg1 = sniffProgress;

                    if (sniffProgress < 95) {
                        progressHandler.sendMessageDelayed(message, 500);
                    }
                    break;

            }
        }
    };

    private void openAddMarkSuggest() {
        Intent i = new Intent(hostActivity, AddMarkSuggestActivity.class);
        startActivity(i);
    }

    /**
     * The central dispatcher. It is also handed to the application, the download engine,
     * siteLoader, bookmarkManager and the adapters, so codes such as 0, 2, 100, 102, 138 and 139,
     * which this class never posts, arrive from those holders.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PlayRecordStore siteSuggestion = PlayRecordStore.getInstance(hostActivity);
            switch (msg.what) {
                case 1006:
                    // 更新屏幕
                    siteAdapter.notifyDataSetChanged();
                    break;
                case 1000:  //back
                    hideSnifferDrawer();
                    goBack();
                    break;
                // The URL comes from tabHistory, not from the WebView, and is loaded without
                // clearing history so the forward step can be undone.
                case 1001: {  //forward
                    if (canGoForward()) {
                        webView.setVisibility(View.VISIBLE);
                        webView.stopLoading(); //先把之前未加载完成的页面取消加载
                        String url = tabHistory.goForward();
                        loadUrl(url);
                    }
                    break;
                }
                // Returns to the site grid and drops all page state: the blank page is loaded,
                // history and both sniff lists are cleared, tabHistory is emptied, and WebView
                // timers are paused until the next loadPage resumes them.
                case 1002:  //back home
                    hideSnifferDrawer();
                    webView.stopLoading(); //先把之前未加载完成的页面取消加载
                    siteGrid.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                    try {
                        webView.clearHistory();
                        webView.clearCache(false);
                        snifferAdapter.cleanDatalist();

                        sniffedResources.clear();
                        webView.destroyDrawingCache();
                        webView.removeAllViews();
                        webView.pauseTimers();
                        webView.freeMemory();

                    } catch (Exception e) {
                    }

                    tabHistory.markLoaded();
                    tabHistory.clear();
                    pendingUrl = "";
                    currentPageUrl = "";

                    pageProgressBar.setVisibility(View.GONE); //隐藏进度条
                    urlEdit.setText("");
                    urlEdit.setHint("\u8bf7\u8f93\u5165\u7f51\u5740");

                    // Runs after the web view is hidden, so the toolbar switches to its grid state
                    // with back and add disabled.
                    updateToolbar();

                    // Rebuilds the grid from the store, with the add placeholder first, when there
                    // is no list to show; either way the icons are refreshed in the background.
                    if (siteList == null || siteList.size() == 0) {
                        siteList = siteSuggestion.getLocalPlayRecords();
                        SiteNavigation addWebMark = new SiteNavigation();
                        addWebMark.setType(6);
                        addWebMark.setName("addbutton");
                        siteList.add(0, addWebMark);
                        siteAdapter = new SiteListAdapter(hostActivity, siteList, mainHandler);
                        siteGrid.setAdapter(siteAdapter);

                    }
                    siteAdapter.notifyDataSetChanged();
                    new InitSiteIcon().execute();
                    break;

                case 1004:    //refresh
                    // Refresh does nothing while the grid is showing; otherwise it reloads the
                    // current page, hiding the error view first if the page had failed.
                    if (siteGrid.getVisibility() == View.VISIBLE) {

                    } else {
                        if ((webView.getVisibility() == View.VISIBLE)) {
                            webView.reload();
                        } else {
                            errorView.setVisibility(View.INVISIBLE);
                            webView.reload();
                        }
                    }

                    break;

                case 1007:
                    updateToolbar();
                    break;

                case 1003:  //add book mark
                    String curPageUrl = null;
                    // The current URL is trimmed before the blank checks, so an empty or
                    // "about:blank" page is never saved. The outcome of a started save arrives
                    // later as message 100 or 102.
                    if (webView.getUrl() == null) {
                        curPageUrl = null;
                    } else {
                        curPageUrl = webView.getUrl().trim();
                    }
                    if (curPageUrl == null || curPageUrl.equals("")
                            || curPageUrl.equals("about:blank")) {
                        //不处理
                    } else {
                        if (bookmarkManager.startSaveSite(webView.getUrl(),
                                webView.getTitle()) == 0) {
                            //添加成功
                        } else {
                            CommonUtils.showToast(hostActivity,
                                            "\u6dfb\u52a0\u5230\u5bfc\u822a\u9996\u9875\u5931\u8d25!",
                                            Toast.LENGTH_LONG
                            );
                        }

                    }
                    break;
                case 103:   //show add mark suggest
                    if (!overlayShowing) {
                        openAddMarkSuggest();
                    }
                    break;
                case 1013:
                    if (siteList != null && siteList.size() > 0
                            && !overlayShowing) {
                        showBottomButtons();
                        markSitesSelected(msg.getData());

                    }
                    break;
                // No resources found: the summary shows retry text whose link has the href
                // "lianjie". Its URLSpan is swapped for MyURLSpan over the same range, so a tap
                // starts a new sniff inside the app and does not hand the href to another app.
                case 138:
                    sniffedResources.clear();
                    sniffProgress = 0;
                    dismissButton.setVisibility(View.VISIBLE);
                    snifferProgressBar.setVisibility(View.GONE);
                    snifferSummary.setText(Html
                            .fromHtml("<font color='#FFFFFFFF'>\u672a\u53d1\u73b0\u53ef\u4e0b\u8f7d\u8d44\u6e90  </font><a href='lianjie'><font color='#32b6e2'>\u70b9\u51fb\u91cd\u8bd5</font></a>"));
                    snifferSummary.setMovementMethod(LinkMovementMethod
                            .getInstance());
                    CharSequence text = snifferSummary.getText();
                    if (text instanceof Spannable) {
                        int end = text.length();
                        Spannable sp = (Spannable) snifferSummary.getText();
                        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                        SpannableStringBuilder style = new SpannableStringBuilder(
                                text);
                        style.clearSpans();// should clear old spans
                        for (URLSpan url2 : urls) {
                            MyURLSpan myURLSpan = new MyURLSpan(
                                    url2.getURL());
                            style.setSpan(myURLSpan, sp.getSpanStart(url2),
                                    sp.getSpanEnd(url2),
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        snifferSummary.setText(style);
                    }
                    snifferAdapter.notifyDataSetChanged();
                    break;

                // Sniff results: applied only when the result URL is still the current page and
                // the grid is hidden, so late results from an earlier page or from going home are
                // ignored. The message's list replaces sniffedResources.
                case 139:
                    sniffProgress = 0;
                    dismissButton.setVisibility(View.VISIBLE);
                    snifferProgressBar.setVisibility(View.GONE);
                    Bundle b = msg.getData();
                    String copyUrl = b.getString("url");

                    if (currentPageUrl.equals(copyUrl) && (siteGrid.getVisibility() == View.INVISIBLE)) {
                        sniffedResources = (ArrayList<DownData>) msg.obj;
                        if (sniffedResources == null
                                || sniffedResources.size() == 0) {
                            snifferAdapter.notifyDataSetChanged();
                            snifferSummary
                                    .setText(Html
                                            .fromHtml("<font color='#FFFFFFFF'>\u672a\u53d1\u73b0\u53ef\u4e0b\u8f7d\u8d44\u6e90  </font><a href='lianjie'><font color='#32b6e2'>\u70b9\u51fb\u91cd\u8bd5</font></a>"));

                            snifferSummary.setMovementMethod(LinkMovementMethod
                                    .getInstance());
                            CharSequence text2 = snifferSummary.getText();
                            if (text2 instanceof Spannable) {
                                int end = text2.length();
                                Spannable sp = (Spannable) snifferSummary
                                        .getText();
                                URLSpan[] urls = sp.getSpans(0, end,
                                        URLSpan.class);
                                SpannableStringBuilder style = new SpannableStringBuilder(
                                        text2);
                                style.clearSpans();// should clear old spans
                                for (URLSpan url : urls) {
                                    MyURLSpan myURLSpan = new MyURLSpan(
                                            url.getURL());
                                    style.setSpan(
                                            myURLSpan,
                                            sp.getSpanStart(url),
                                            sp.getSpanEnd(url),
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                                snifferSummary.setText(style);
                            }
                        } else {
                            if (sniffedResources != null
                                    && sniffedResources.size() > 0) {
                                int count = sniffedResources.size();
                                for (int i = 0; i < count; i++) {
                                    DownData downInfo = sniffedResources
                                            .get(i);
                                    // A sniffed torrent may already have a task from an earlier
                                    // visit; it is looked up as type 1 under the temp-dir path
                                    // plus its file name, the same key the row click handlers
                                    // build, and a non-zero id marks the row as created.
                                    if (FileTypeUtil
                                            .isTorrentFile(downInfo.url)
                                            || FileTypeUtil
                                            .isTorrentFile(downInfo.fileName)) {
                                        String url = AppConfig.tempDirPath
                                                + downInfo.fileName;
                                        downInfo.lxTaskId = downloadEngine2
                                                .getLxTaskIdByUrl(
                                                        1,
                                                        url
                                                );
                                        if (downInfo.lxTaskId != 0) {
                                            downInfo.taskCreated = true;
                                        }
                                    }
                                }
                            }
                            showSniffResult();
                        }
                        // The one-time tip is shown the first time any resources are found, and
                        // the preference is written at once so it does not come back after a
                        // restart.
                        if (shouldShowSniffToast
                                && sniffedResources.size() > 0) {
                            SharedPreferences.Editor editor = hostActivity
                                    .getPreferences(Context.MODE_PRIVATE).edit();
                            editor.putBoolean("toast_ziyuan",
                                    false);
                            editor.commit();
                            shouldShowSniffToast = false;

                            showSniffToast();
                        }
                        int sniffedNum = sniffedResources.size();
                        StatReporter.getInstance(hostActivity).reportCustomEvent(
                                "xl_share_xt", sniffedNum, currentPageUrl);
                    }
                    break;

                case 0: {
                    // A null list means the remote load produced nothing. Stored records are shown
                    // if there are any; otherwise siteLoader is asked again, and its answer comes
                    // back as case 2.
                    if (msg.obj == null) {
                        siteList = siteSuggestion.getLocalPlayRecords();
                        log2.debug("size = " + siteList.size());
                        if (siteList != null && siteList.size() != 0) {
                            SiteNavigation addWebMark = new SiteNavigation();
                            addWebMark.setType(6);
                            addWebMark.setName("addbutton");
                            siteList.add(0, addWebMark);
                            siteAdapter = new SiteListAdapter(hostActivity, siteList, mainHandler);
                            siteGrid.setAdapter(siteAdapter);
                            siteAdapter.notifyDataSetChanged();
                            new InitSiteIcon().execute();
                            break;
                        }
                        // 本地没有记录时重新加载
                        siteLoader.load(null, 2, mainHandler, true);
                        break;
                    }
                    // A fresh remote list: mergeSiteLists rewrites the store from it, and the grid
                    // is rebuilt from the store so it shows the merged, saved records.
                    ArrayList<SiteNavigation> newSites = (ArrayList<SiteNavigation>) msg.obj;
                    mergeSiteLists(siteSuggestion.getPlayRecords(), newSites);
                    siteList = siteSuggestion.getLocalPlayRecords();
                    SiteNavigation addWebMark = new SiteNavigation();
                    addWebMark.setType(6);
                    addWebMark.setName("addbutton");
                    siteList.add(0, addWebMark);
                    siteAdapter = new SiteListAdapter(hostActivity, siteList, mainHandler);
                    siteGrid.setAdapter(siteAdapter);
                    siteAdapter.notifyDataSetChanged();
                    new InitSiteIcon().execute();
                    break;
                }

                case 2: {
                    log2.info("LOAD_WHAT_LOCAL : " + msg.obj);
                    // Handled like a fresh remote list, but a null list leaves the grid unchanged.
                    ArrayList<SiteNavigation> localSites = (ArrayList<SiteNavigation>) msg.obj;
                    if (localSites != null) {
                        mergeSiteLists(siteSuggestion.getPlayRecords(), localSites);
                        siteList = siteSuggestion.getLocalPlayRecords();
                        SiteNavigation addWebMark = new SiteNavigation();
                        addWebMark.setType(6);
                        addWebMark.setName("addbutton");
                        siteList.add(0, addWebMark);
                        siteAdapter = new SiteListAdapter(hostActivity, siteList, mainHandler);
                        siteGrid.setAdapter(siteAdapter);
                        siteAdapter.notifyDataSetChanged();
                        new InitSiteIcon().execute();
                    }
                    break;
                }

                case 100: {
                    // A site was added: the grid is rebuilt from the store, and updateToolbar then
                    // greys out the add button if pendingUrl now matches a saved site.
                    siteList = siteSuggestion.getLocalPlayRecords();
                    SiteNavigation addWebMark = new SiteNavigation();
                    addWebMark.setType(6);
                    addWebMark.setName("addbutton");
                    siteList.add(0, addWebMark);
                    siteAdapter = new SiteListAdapter(hostActivity, siteList, mainHandler);
                    siteGrid.setAdapter(siteAdapter);
                    siteAdapter.notifyDataSetChanged();
                    updateToolbar();
                    CommonUtils.showToast(hostActivity, "\u5df2\u6dfb\u52a0\u5230\u5bfc\u822a\u9996\u9875", Toast.LENGTH_LONG);
                    break;
                }

                case 102:
                    CommonUtils.showToast(hostActivity, "\u5bfc\u822a\u9996\u9875\u5df2\u5b58\u5728\u8be5\u6536\u85cf", Toast.LENGTH_LONG);
                    break;

                // Starts a sniff of the URL in the message: the old results are cleared first and
                // the drawer collapsed. For the blank page the drawer and progress bar are hidden,
                // but the engine is still called with that URL.
                case 1008: {
                    // 开始嗅探当前页面
                    sniffedResources.clear();
                    snifferAdapter.notifyDataSetChanged();
                    String sniffUrl = msg.getData().getString("url");
                    if (snifferDrawer.isOpened()) {
                        snifferDrawer.close();
                    }
                    if (sniffUrl.equals("about:blank")) {
                        snifferDrawer.setVisibility(View.INVISIBLE);
                        snifferProgressBar.setVisibility(View.GONE);
                    }
                    nativeUrlId = downloadEngine2.nativeGetUrl(sniffUrl);
                    break;
                }
            }
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView must be set before initViews, which looks up every view through it.
        rootView = inflater.inflate(R.layout.browser, container, false);
        initViews();
        return rootView;
    }

    /**
     * Replaces link spans in the sniff summary; only the "lianjie" href acts, and any other href
     * does nothing on tap.
     */
    private class MyURLSpan extends ClickableSpan {
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // Retry: schedules 1008 for the current page after the same 2-second delay used in
            // onPageStarted, shows the loading state at once and reports the retry.
            if (mUrl.equals("lianjie")) {
                Message msgButton = mainHandler.obtainMessage();
                Bundle msgBundle = new Bundle();
                msgBundle.putString("url", currentPageUrl);
                msgButton.setData(msgBundle);
                msgButton.what = 1008;
                msgButton.arg1 = 1;
                try {
                    mainHandler.sendMessageDelayed(msgButton, 2000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showSnifferLoading();
                StatReporter.getInstance(hostActivity)
                        .reportCustomEvent("xl_share_xt", 0, currentPageUrl);
            }
        }
    }

    /**
     * Keeps its own copy of the sniffed list. Its notifyDataSetChanged copies sniffedResources
     * again before redrawing, and any exception there is printed and swallowed.
     */
    private class SnifferAdapter extends BaseAdapter {
        private Context mContext;
        private List<DownData> mDownLoadListReal;

        public SnifferAdapter(Context paramContext) {
            mContext = paramContext;
            mDownLoadListReal = new ArrayList<DownData>();
        }

        @Override
        public int getCount() {
            return mDownLoadListReal.size();
        }

        @Override
        public DownData getItem(int paramInt) {
            return paramInt < mDownLoadListReal.size() ? mDownLoadListReal
                    .get(paramInt) : null;
        }

        /**
         * Clears only the adapter's copy and does not redraw; the 1002 handler also clears
         * sniffedResources afterwards.
         */
        public void cleanDatalist() {
            mDownLoadListReal.clear();
        }

        @Override
        public long getItemId(int paramInt) {
            return paramInt;
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                mDownLoadListReal.clear();
                mDownLoadListReal.addAll(sniffedResources);
                super.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SnifferListHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.browser_sniffer_item, null);
                holder = new SnifferListHolder();
                holder.download = (ImageView) convertView
                        .findViewById(R.id.snifferitem_download);
                holder.name = (TextView) convertView
                        .findViewById(R.id.snifferitem_name);
                holder.size = (TextView) convertView
                        .findViewById(R.id.snifferitem_size);
                holder.type = (ImageView) convertView
                        .findViewById(R.id.snifferitem_icon);
                holder.wholeRelativeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.snifferitem_whole_layout);
                convertView.setTag(holder);
            } else {
                holder = (SnifferListHolder) convertView.getTag();
            }
            final DownData downData = getItem(position);
            if (downData != null) {
                // The drawable's level is the category number from classifyUrlType, so one
                // drawable can show a different icon for each file type.
                holder.type.getDrawable().setLevel(classifyUrlType(downData));
                // A size of 0 means unknown and gets fixed text; other sizes are formatted with
                // two-digit precision.
                if (getItem(position).fileSize == 0) {
                    holder.size.setText("\u672a\u77e5\u5927\u5c0f");
                } else {
                    holder.size.setText(CommonUtils.formatFileSizeWithPrecision(
                            downData.fileSize, 2));
                }

                holder.name.setText(downData.fileName);
                if (downData.taskCreated) {
                    holder.download
                            .setImageResource(R.drawable.shake_open_selector);
                } else {
                    holder.download
                            .setImageResource(R.drawable.sniff_item_download_selector);
                }
                // An entry not yet sent becomes an offline task. For one already created, a
                // missing task id is looked up first: stream URLs as type 4, magnet as type 10,
                // non-torrents as type 0 by URL, and torrents as type 1 by temp-dir path plus file
                // name. With fileName "x.torrent" on a plain http URL, the torrent test on the
                // name picks type 1. A task that is found is opened; with no id the host switches
                // to tab 0.
                holder.wholeRelativeLayout
                        .setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                if (!downData.taskCreated) {
                                    createOfflineTask(downData,
                                            true);
                                } else {
                                    if (downData.lxTaskId == 0) {
                                        int taskType;
                                        if (FileTypeUtil.isStreamUrl(downData.url)) {
                                            taskType = 4;
                                        } else if (FileTypeUtil.isMagnetUrl(downData.url)) {
                                            taskType = 10;
                                        } else if (!FileTypeUtil.isTorrentFile(downData.url)
                                                && !FileTypeUtil.isTorrentFile(downData.fileName)) {
                                            taskType = 0;
                                        } else {
                                            taskType = 1;
                                        }

                                        String url = "";
                                        if (taskType == 1) {
                                            url = AppConfig.tempDirPath
                                                    + downData.fileName;
                                        } else {
                                            url = downData.url;
                                        }
                                        downData.lxTaskId = downloadEngine2
                                                .getLxTaskIdByUrl(
                                                        taskType,
                                                        url);
                                    }
                                    if (downData.lxTaskId != 0) {
                                        TaskInfo lxTask = downloadEngine2.getLxTaskInfo(downData.lxTaskId
                                        );
                                        if (lxTask != null) {
                                            AppConfig.testMode = true;
                                            hasLocalCopy(lxTask);
                                        }
                                    } else {
                                        ((XlShareActivity) hostActivity).switchTabs(0);
                                    }
                                }
                            }
                        });

                // Same steps as the row click, but any exception is caught and printed.
                holder.download.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            if (!downData.taskCreated) {
                                createOfflineTask(downData, true);
                            } else {
                                if (downData.lxTaskId == 0) {
                                    int taskType;
                                    if (FileTypeUtil.isStreamUrl(downData.url)) {
                                        taskType = 4;
                                    } else if (FileTypeUtil.isMagnetUrl(downData.url)) {
                                        taskType = 10;
                                    } else if (!FileTypeUtil.isTorrentFile(downData.url)
                                            && !FileTypeUtil.isTorrentFile(downData.fileName)) {
                                        taskType = 0;
                                    } else {
                                        taskType = 1;
                                    }
                                    String url = "";
                                    if (taskType == 1) {
                                        url = AppConfig.tempDirPath
                                                + downData.fileName;
                                    } else {
                                        url = downData.url;
                                    }
                                    downData.lxTaskId = downloadEngine2.getLxTaskIdByUrl(taskType, url);
                                }
                                if (downData.lxTaskId != 0) {
                                    TaskInfo lxTask = downloadEngine2.getLxTaskInfo(downData.lxTaskId);
                                    if (lxTask != null) {
                                        AppConfig.testMode = true;
                                        hasLocalCopy(lxTask);
                                    }
                                } else {
                                    ((XlShareActivity) hostActivity).switchTabs(0);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                });

            }
            return convertView;
        }
    }

    private class SnifferListHolder {
        public ImageView download;
        public TextView name;
        public TextView size;
        public ImageView type;
        public RelativeLayout wholeRelativeLayout;
    }

    // 返回资源类型图标对应的level
    private int classifyUrlType(DownData downInfo) {
        if (downInfo.url != null && downInfo.fileName != null) {
            String url = downInfo.url.toLowerCase(Locale.US);
            String namelw = downInfo.fileName.toLowerCase(Locale.US);
            if (FileTypeUtil.isHtmlFile(url)
                    || FileTypeUtil.isHtmlFile(namelw)) {
                return 0;
            }
            if (FileTypeUtil.isImageFile(url)
                    || FileTypeUtil.isImageFile(namelw)) {
                return 1;
            }
            if (FileTypeUtil.isAudioFile(url)
                    || FileTypeUtil.isAudioFile(namelw)) {
                return 2;
            }
            if (FileTypeUtil.isTorrentFile(url)
                    || FileTypeUtil.isTorrentFile(namelw)) {
                return 3;
            }
            if (FileTypeUtil.isTextFile(url)
                    || FileTypeUtil.isTextFile(namelw)) {
                return 4;
            }
            if (FileTypeUtil.isArchiveFile(url)
                    || FileTypeUtil.isArchiveFile(namelw)) {
                return 5;
            }
            if (FileTypeUtil.isFlashFile(url)
                    || FileTypeUtil.isFlashFile(namelw)) {
                return 6;
            }
            if (FileTypeUtil.isDocumentFile(url)
                    || FileTypeUtil.isDocumentFile(namelw)) {
                return 7;
            }
            if (FileTypeUtil.isApkFile(url) || FileTypeUtil.isApkFile(namelw)) {
                return 8;
            }
            if (FileTypeUtil.isExeFile(url) || FileTypeUtil.isExeFile(namelw)) {
                return 9;
            }
            if (FileTypeUtil.isVideoFile(url) || FileTypeUtil.isVideoFile(namelw)) {
                return 10;
            }
            if (FileTypeUtil.isStreamUrl(url) || FileTypeUtil.isStreamUrl(namelw)) {
                return 11;
            }
            if (FileTypeUtil.isMagnetUrl(url) || FileTypeUtil.isMagnetUrl(namelw)) {
                return 12;
            }
            return 13;
        }
        return 4;
    }

    /**
     * Needs the download service, otherwise it shows a toast and returns. A torrent, judged by URL
     * or file name, is first fetched as a file through downloadSaver, with a local URL turned into
     * a path and a missing name replaced by "tempTorrentFile.torrent"; res stays 0, so it is
     * logged as a success. Magnet links and other URLs create the task directly behind a progress
     * dialog.
     */
    public void createOfflineTask(DownData downInfo, boolean pIsRealName) {
        int res = 0;
        if (!CommonUtils.isDownloadServiceRunningFor(hostActivity)) {
            CommonUtils.showToast(hostActivity,
                    getString(R.string.network_disavailable),
                    Toast.LENGTH_LONG);
        } else {
            if ((FileTypeUtil.isTorrentFile(downInfo.url))
                    || ((downInfo.fileName != null) && FileTypeUtil
                    .isTorrentFile(downInfo.fileName))) {  //种子下载任务
                String url = "";
                if (FileTypeUtil.isLocalFile(downInfo.url)) {

                    url = FileTypeUtil.toLocalPath(downInfo.url);
                } else {
                    url = downInfo.url;
                }
                String name = downInfo.fileName;
                if ((name == null) || (name.equals(""))) {
                    name = "tempTorrentFile.torrent";
                }
                downloadSaver.startDownload(name, url); //下载种子文件
            } else if (FileTypeUtil.isMagnetUrl(downInfo.url)) {   //磁力下载

                CommonUtils.showProgressDialog(progressDialog, "\u6b63\u5728\u521b\u5efa\u79bb\u7ebf\u4efb\u52a1...");
                res = downloadEngine2.createlxtaskbymagneturl(
                        downInfo.url, downInfo.fileName
                );
            } else {
                CommonUtils.showProgressDialog(progressDialog, "\u6b63\u5728\u521b\u5efa\u79bb\u7ebf\u4efb\u52a1...");
                res = downloadEngine2.createLxTask(downInfo.url, downInfo.fileName, pIsRealName);
            }
            // A non-zero code from the engine means the request failed at once, so the dialog is
            // closed here. For 102409 a 200 message is posted so taskHandler marks the existing
            // sniffed row as created. On code 0 the dialog stays open until taskHandler's next
            // message dismisses it.
            if (res != 0) {
                CommonUtils.dismissProgressDialog(progressDialog);
                if (res == 102409) {
                    Message message = taskHandler.obtainMessage();
                    message.what = 200;
                    message.arg1 = res;
                    Bundle bundle = new Bundle();
                    bundle.putString("url", downInfo.url);
                    message.setData(bundle);
                    message.sendToTarget();
                } else if (res == -1) {
                    CommonUtils.showToast(hostActivity, "\u53c2\u6570\u9519\u8bef",
                            Toast.LENGTH_SHORT);
                } else {
                    CommonUtils.showToast(
                            hostActivity,
                            "\u521b\u5efa\u79bb\u7ebf\u4efb\u52a1\u5931\u8d25,\u9519\u8bef\u7801"
                                    + res,
                            Toast.LENGTH_LONG);
                }
                long log_time = System.currentTimeMillis();
                StatReporter.getInstance(hostActivity).reportFileEvent("xl_share_xzdlx",
                        log_time + "", log_time + "", "0", 1, 1, downInfo.fileName,
                        downInfo.fileSize, res + "", pendingUrl, 0);

            } else {
                long log_time = System.currentTimeMillis();
                StatReporter.getInstance(hostActivity).reportFileEvent("xl_share_xzdlx",
                        log_time + "", log_time + "", "0", 1, 1, downInfo.fileName,
                        downInfo.fileSize, 0 + "", pendingUrl, 0);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent paramKeyEvent) {
        boolean isHandle = false;
        // Only the back key's ACTION_DOWN is handled. Delete mode is left first, then the grid
        // screen passes back to tab 0, and only then does goBack step through page history. A
        // return of true means the key was handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // 如果是删除状态，则在后退按钮按钮后返回至非删除状态
            if (overlayShowing) {
                overlayShowing = false;
                int i = 1;

                int size = siteList.size();
                while (i < size) {
                    siteList.get(i).setShow(false);
                    i++;
                }
                // The bottom bar is hidden but not removed from the window manager, and the flags
                // are cleared from index 1 just as hideBottomButtons does.
                bottomButtonLayout.setVisibility(View.GONE);
                siteAdapter.notifyDataSetChanged();
                return true;
            }
            if (this.siteGrid.getVisibility() == View.VISIBLE) { //常用网站显示时切换到首个标签
                ((XlShareActivity) hostActivity).switchTabs(0);
                return true;
            }

            isHandle = goBack();
        }
        return isHandle;
    }

    /**
     * 后退按钮处理
     */
    private boolean goBack() {
        // Acts only while a page or the error view is on screen. With an earlier tabHistory entry
        // it loads that URL without clearing history; at the first entry (index 0) it blanks the
        // page and posts 1002 to return to the grid. The result tells onKeyDown whether the key
        // was used.
        boolean isHandle = false;
        if ((webView.getVisibility() == View.VISIBLE)
                || (errorView.getVisibility() == View.VISIBLE)) {
            isHandle = true;
            errorView.setVisibility(View.INVISIBLE);
            if (canGoBack()) {
                webView.stopLoading();
                String url = tabHistory.goBack();
                loadUrlAtIndex(url, 1);
            } else {
                webView.loadUrl("about:blank");
                Message message = mainHandler.obtainMessage(1002);
                message.sendToTarget();
            }
        }
        return isHandle;
    }

    /**
     * Splits the stored records into kept ones (isDel 0) and soft-deleted ones, copies each kept
     * record's index onto the first new site with the same URL, then writes the new sites followed
     * by the soft-deleted records back into a cleared store. For stored [A idx 2, B deleted] and
     * new [A', C], the store becomes [A' idx 2, C, B]; a kept site missing from the new list is
     * dropped.
     */
    private List<SiteNavigation> mergeSiteLists(List<SiteNavigation> oldsites,
                                                List<SiteNavigation> newsites) {
        List<SiteNavigation> returnList = new ArrayList<SiteNavigation>();
        List<SiteNavigation> normalList = new ArrayList<SiteNavigation>();
        List<SiteNavigation> deleteList = new ArrayList<SiteNavigation>();
        int i = 0;
        int size = oldsites.size();
        while (i < size) {
            if (oldsites.get(i).getIsDel() == 0) {
                normalList.add(oldsites.get(i));
            } else {
                deleteList.add(oldsites.get(i));
            }
            i++;
        }
        size = normalList.size();
        int j = 0;
        while (j < size) {
            SiteNavigation oldRecord = normalList.get(j);
            int k = 0;
            int sizein = newsites.size();
            while (k < sizein) {
                if (newsites.get(k).getUrl().equals(oldRecord.getUrl())) {
                    newsites.get(k).setIndex(oldRecord.getIndex());
                    if (oldRecord.getIsDel() == 1) {
                        newsites.get(k).setIsDel(oldRecord.getIsDel());
                        newsites.get(k).setShow(oldRecord.isShow());
                    }
                    break;
                }
                k++;
            }
            j++;
        }
        size = newsites.size();
        int s = 0;
        while (s < size) {
            returnList.add(newsites.get(s));
            s++;
        }
        size = deleteList.size();
        int d = 0;
        while (d < size) {
            returnList.add(deleteList.get(d));
            d++;
        }
        PlayRecordStore siteSuggestion = PlayRecordStore.getInstance(hostActivity.getApplicationContext());
        siteSuggestion.clearRecords();
        if (returnList != null) {
            int x = 0;
            int xlength = returnList.size();
            while (x < xlength) {
                SiteNavigation record = returnList.get(x);
                record.setIcon(bookmarkManager.getCategoryIcon(record.getType()));
                record.setIcon(record.getIconRes(record.getType()));
                siteSuggestion.insertRecord(record.toContentValues());
                x++;
            }
        }
        return siteSuggestion.getLocalPlayRecords();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both handlers are set again because onPause removed the task callback.
        this.offlineTaskCreated = false;
        this.downloadEngine2.setLxCallbackHandler(taskHandler);
        this.downloadEngine2.setUrlHandler(mainHandler);

        // Until a speed-limit call returns 0, every resume saves the current limit in
        // AppConfig.lastStatus and asks for a limit of 50; the first success sets isFirstRun, and
        // later resumes skip this.
        if (!AppConfig.isFirstRun) {
            AppConfig.lastStatus = downloadEngine2.getlimitdownloadspeed();
            AppConfig.isFirstRun = downloadEngine2.limitdownloadspeed(50) == 0 ? true : false;
        }
        webView.resumeWebView();
        webView.resumeTimers();

        // With no page showing, the address field is cleared so a stale title is not shown over
        // the grid.
        if (webView.getVisibility() == View.INVISIBLE) {
            urlEdit.setText("");
        }

        // The host's loading dialog is dismissed and its reference dropped each time this tab
        // resumes.
        CommonUtils.dismissMessageDialog(((XlShareActivity)hostActivity).getLoaddingDialog());
        ((XlShareActivity)hostActivity).setLoadingDialog(null);
    }

    @Override
    public void onPause() {
        // Removes the task callback so results that arrive while paused do not reach taskHandler.
        // The page is stopped, timers paused and WebView history cleared, while the custom
        // tabHistory keeps back/forward working after resume.
        downloadEngine2.setLxCallbackHandler(null);

        webView.pauseWebView();
        webView.stopLoading();
        webView.pauseTimers();
        webView.freeMemory();
        try {
            webView.clearHistory();
            webView.clearCache(false);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Clears the disk cache as well (argument true) and destroys the WebView before the
        // superclass teardown.
        webView.clearCache(true);
        webView.destroy();
        super.onDestroy();
    }


    private void hideSnifferDrawer() {//隐藏资源嗅探结果
        // Closed before being hidden so the drawer is collapsed when it next becomes visible.
        if (this.snifferDrawer.isOpened()) {
            this.snifferDrawer.close();
        }
        this.snifferDrawer.setVisibility(View.INVISIBLE);
    }

    /**
     * With no results the list is reset to a new empty list, the adapter emptied and the drawer
     * hidden. Otherwise the summary shows the count (three results show 3), and the drawer appears
     * collapsed with a sound cue.
     */
    private void showSniffResult() {
        if (sniffedResources == null || sniffedResources.size() == 0) {
            sniffedResources = new ArrayList<DownData>();
            snifferAdapter.notifyDataSetChanged();
            hideSnifferDrawer();
        } else {
            int count = sniffedResources.size();
            String tip = "<font color='#FFFFFFFF'>\u53d1\u73b0\u5230 </font><font color='#32b6e2'>" + count + "</font><font color='#FFFFFFFF'> \u4e2a\u53ef\u4e0b\u8f7d\u6587\u4ef6</font>";
            snifferSummary.setText(Html.fromHtml(tip));
            snifferDrawer.setVisibility(View.VISIBLE);
            snifferDrawer.close();
            soundPlayer.playInBackground();
            snifferAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when the current tabHistory index is above 0; callers go home instead when it is false.
     */
    private boolean canGoBack() {
        synchronized (tabHistory) {
            int currentIndex = tabHistory.getCurrentIndex();
            return currentIndex > 0;
        }

    }

    /**
     * True when entries exist past the current index: size 3 at index 1 allows forward, index 2
     * does not.
     */
    private boolean canGoForward() {
        synchronized (tabHistory) {
            int currentIndex = tabHistory.getCurrentIndex();
            return currentIndex < (tabHistory.size() - 1);
        }

    }

    /**
     * Sets the buttons for one of three states. With the error view up, back works and add is off.
     * With a page shown, back works, and add works unless pendingUrl equals a saved site. On the
     * grid, back and add are off. Forward follows canGoForward in every state.
     */
    void updateToolbar() {
        if (errorView.getVisibility() == View.VISIBLE) {
            this.backButton
                    .setBackgroundResource(R.drawable.menu_back_selector);
            this.addButton
                    .setBackgroundResource(R.drawable.favourite_disable);
            backButton.setClickable(true);
            addButton.setClickable(false);
        } else if (this.webView.getVisibility() != View.INVISIBLE) {
            backButton.setClickable(true);
            this.backButton
                    .setBackgroundResource(R.drawable.menu_back_selector);
            addButton.setClickable(true);
            this.addButton.setBackgroundResource(R.drawable.menu_add_selector);
            // Starts at 1 to skip the add placeholder in slot 0.
            int i = 1;
            int size = siteList.size();
            while (i < size) {
                if (siteList.get(i).getUrl().equals(pendingUrl)) {
                    addButton.setClickable(false);
                    this.addButton
                            .setBackgroundResource(R.drawable.favourite_disable);
                    break;
                }

                i++;
            }
        } else {
            this.backButton.setBackgroundResource(R.drawable.pre_disable);
            this.homeButton.setBackgroundResource(R.drawable.menu_home_selector);
            this.addButton.setBackgroundResource(R.drawable.favourite_disable);

            backButton.setClickable(false);
            addButton.setClickable(false);
        }
        if (canGoForward()) {
            this.goButton.setBackgroundResource(R.drawable.menu_go_selector);
            this.goButton.setClickable(true);
        } else {
            this.goButton.setBackgroundResource(R.drawable.next_disable);
            this.goButton.setClickable(false);
        }
    }

    /**
     * Tasks of type 5 open their file list in BTListActivity with the task id, name and live time
     * as extras; any other type goes to openOrPlayTask with mode 3.
     */
    private void hasLocalCopy(final TaskInfo task) {
        if (task.task_type == 5) {
            Bundle b = new Bundle();
            b.putLong("mTaskId", task.mLxTaskId);
            b.putString("mFileName", task.mFileName);
            b.putInt("livetime", task.live_time);
            Intent i = new Intent(hostActivity, BTListActivity.class);
            i.putExtras(b);
            startActivity(i);
        } else {
            openOrPlayTask(task, 3);
        }
    }

}
