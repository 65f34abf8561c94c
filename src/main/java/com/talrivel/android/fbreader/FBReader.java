/*
 * Hosts the book reader screen and its read-aloud feature on top of the shared FBReaderApp
 * instance. onCreate creates any missing popups and registers named actions, and init then builds
 * their panels, asks plugins for extra actions by ordered broadcast, and wires up speech.
 * speakText collects one paragraph from ttsCursor, highlights it and speaks it, and onSpeechEnd
 * chains to the next paragraph. Speech progress is compared with how much of that paragraph fits
 * on the page, so that the page turns through mHandler. The fields ttsCursor, ttsStartCursor, end,
 * sentences, issolong and ttsLastParagraphCharLen, and the TTSUtil.isTTSCausePageChange flag, are
 * shared between these steps.
 */
package com.talrivel.android.fbreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizeBag;
import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.SplashActivity;
import com.evrevex.njsw.app.ZLAndroidActivity;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.util.BdttsUtil;
import com.evrevex.njsw.util.Constants;
import com.talrivel.android.fbreader.api.PluginApi;
import com.talrivel.android.fbreader.library.KillerCallback;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.android.fbreader.protectioneye.MyTimer;
import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.SystemUtil;
import com.talrivel.android.util.TTSUtil;
import com.talrivel.android.util.UIUtil;
import com.talrivel.android.util.service.NetworkMonitorUtil;
import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.ScrollingPreferences;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.options.ZLIntegerOption;
import com.talrivel.zlibrary.core.util.ZLColor;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.text.hyphenation.ZLTextHyphenator;
import com.talrivel.zlibrary.text.model.ZLTextModel;
import com.talrivel.zlibrary.text.model.ZLTextParagraph;
import com.talrivel.zlibrary.text.view.ZLTextElement;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.talrivel.zlibrary.text.view.ZLTextTocPosition;
import com.talrivel.zlibrary.text.view.ZLTextView;
import com.talrivel.zlibrary.text.view.ZLTextWord;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 文件阅读器类
 *
 */
public final class FBReader extends ZLAndroidActivity implements TTSUtil.TTSListener, ZLTextView.PageChangeHandler{

    /**
     * Prefix for plugin action ids: each plugin action is registered as this prefix plus its index
     * in myPluginActions, so "___0", "___1" and so on.
     */
    private static final String PLUGIN_ACTION_PREFIX = "___";

    /**
     * Plugin actions received from the REGISTER broadcast. Both the receiver and init change this
     * list, so every access synchronizes on the list itself.
     */
    private final List<PluginApi.ActionInfo> myPluginActions = new LinkedList<PluginApi.ActionInfo>();

    /**
     * Final result receiver of the ordered broadcast sent in init; plugins put their actions into
     * the shared result extras under "actions".
     */
    private final BroadcastReceiver myPluginInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) creates an empty bundle when none exists, so a broadcast that
            // no plugin answered gives null here and returns early.
            final ArrayList<PluginApi.ActionInfo> actions = getResultExtras(true).getParcelableArrayList("actions");
            if (actions == null) {
                return;
            }

            // Old ids are removed using the size before addAll. The list is appended to rather
            // than cleared, and every entry is then registered again at its current index.
            synchronized (myPluginActions) {
                final FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
                for (int i = 0; i < myPluginActions.size(); ++i) {
                    fbreader.removeAction(PLUGIN_ACTION_PREFIX + i);
                }
                myPluginActions.addAll(actions);
                for (int i = 0; i < myPluginActions.size(); ++i) {
                    fbreader.addAction(PLUGIN_ACTION_PREFIX + i, new RunPluginAction(FBReader.this, fbreader, myPluginActions.get(i).getId()));
                }
            }
        }
    };

    /**
     * Tapping the current-chapter label opens the colour profile popup.
     */
    private final View.OnClickListener colorProfileOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZLApplication.Instance().showPopup("ColorProfilePopup");
        }
    };

    public static final String PARAMJSON = "paramJson";
    public static final int REST_CODE = 5;
    /**
     * True while a read-aloud session is active; BaiDuyuyin and the notification button change it,
     * and onStop shows the playback notification only when it is set.
     */
    public boolean isReading = false;
    protected static final String TAG = "FBReader";
    /**
     * The BOOK_PATH_KEY extra wins over the intent's data URI path; returns null when neither is
     * present.
     */
    @Override
    protected ZLFile fileFromIntent(Intent intent) {
        String filePath = intent.getStringExtra(BOOK_PATH_KEY);
        if (filePath == null) {
            final Uri data = intent.getData();
            if (data != null) {
                filePath = data.getPath();
            }
        }
        return filePath != null ? ZLFile.createFileByPath(filePath) : null;
    }

    /**
     * Rebuilds a TOC position from its string form; returns null when the intent has no
     * BOOK_POSITION_KEY extra.
     */
    @Override
    protected ZLTextPosition positionFromIntent(Intent intent) {
        ZLTextTocPosition position = null;
        if (intent.hasExtra(BOOK_POSITION_KEY)) {
            String ppositionStr = intent.getStringExtra(BOOK_POSITION_KEY);
            position = new ZLTextTocPosition(ppositionStr);
        }
        return position;
    }

    /**
     * Fullscreen flag chosen when the window was created; init compares it with the current option
     * to decide whether the activity must restart.
     */
    private int myFullScreenFlag;

    TextSelectPopupWindow myTSPW;
    TextSelectPopupWindowForDelete myTSPWFD;
    SelectionNotesContent mySelectionNotesContent;
    SelectionShareDialog myShareDialog;

    /**
     * Speech helper created in init; onDestroy shuts it down and sets it to null.
     */
    TTSUtil tts;

    boolean isPageChange;
    
    @Override
    public void onSpeeching(final String utteranceId, int speechProgress, int EditMessageProgress) {
    }

    /**
     * Runs when an utterance finishes, including through onSpeechFinish, and acts only while the
     * status is speaking. In long-paragraph mode it speaks the next sentence until the array runs
     * out; otherwise it moves on to the next paragraph.
     */
    @Override
    public void onSpeechEnd(String utteranceId) {
        if(tts.getStatus() == TTSUtil.Status.speaking){
            if(issolong){
               // A positive ttsSoLongLenth means the page boundary falls inside this long
               // paragraph. The finished sentence's last progress is added to the running total
               // that onSpeechProgressChanged compares with spokenPrefix.
               if(ttsSoLongLenth > 0){
                   ttsProgressLen += speechprogress;
               }
                position++;
                if(position < sentences.length){
                    solongspeech(position);
                }else{
                    // All sentences are done, so long mode resets before the next paragraph is
                    // read.
                    position = 0 ;
                    issolong = false;
                    // speakText leaves ttsCursor on the following paragraph. The chain continues
                    // only when ttsCursor compares after the start of what was just read.
                    if(ttsCursor.compareTo(ttsStartCursor) > 0){
                        speakText();
                    }

                }
            }else{
                if(ttsCursor.compareTo(ttsStartCursor) > 0){
                    speakText();
                }
            }
        }
    }

    public static final int BUTTON_ACTI_ID = 1;
    public static final int BUTTON_PALY_ID = 2;
    public static final String GO_BACK_INTENT_KEY = "BookGoBackIntent";
    public static final String NAME_PATH_KEY = "NamePath";
    public static final String BOOK_PATH_KEY = "BookPath";
    public static final String BOOK_POSITION_KEY = "BookPosition";
    
    public static final String BOOK_NAME_KEY = "BookName";
	public static final String BOOK_ID_KEY = "BookID";
	
	/**
	 * Broadcast action fired by the notification's play/pause button and received by btReceiver.
	 */
	public static final String ACTION_BUTTON = "com.notifications.intent.action.ButtonClick";
    public static final String INTENT_BUTTONID_TAG = "ButtonId";
    
	/**
	 * namePath locates the cover image in setNotification, and bookName gives its title; both come
	 * from the launching intent.
	 */
	private String namePath = "";
	private String bookName = "";
	private String bookId = "";
	private BtBroadcastReceiver btReceiver;
    private NotificationManager manager;
    private NetworkMonitorUtil networkMonitorUtil;
    private TextView currTocTv;
    private String mSampleDirPath;
    /**
     * Order matters here: popups must be registered on the shared FBReaderApp before init calls
     * createControlPanel on them. The getPopupById checks stop a recreated activity from adding
     * duplicates.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        currTocTv = (TextView) findViewById(R.id.tv_current_toc);
        currTocTv.setOnClickListener(colorProfileOnClickListener);
        Intent intent = getIntent();
        namePath = intent.getStringExtra(NAME_PATH_KEY);
        bookName = intent.getStringExtra(BOOK_NAME_KEY);
		bookId = intent.getStringExtra(BOOK_ID_KEY);
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ZLAndroidApplication androidApplication = (ZLAndroidApplication)getApplication();
        // FLAG_FULLSCREEN is used when the status bar is hidden and 0 otherwise. setFlags with
        // FLAG_FULLSCREEN as the mask sets or clears only that bit.
        myFullScreenFlag = androidApplication.ShowStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, myFullScreenFlag);
        myTSPW = new TextSelectPopupWindow(this);
        myTSPWFD = new TextSelectPopupWindowForDelete(this);
        myShareDialog = new SelectionShareDialog(this);

        fbReaderApp = (FBReaderApp) FBReaderApp.Instance();
        if (fbReaderApp.getPopupById("TextSearchPopup") == null) {
            new TextSearchPopup(fbReaderApp);
        }
        if (fbReaderApp.getPopupById("SelectionPopup") == null) {
            new SelectionPopup(fbReaderApp);
        }
        if (fbReaderApp.getPopupById("MenuPopup") == null) {
            new MenuPopup(fbReaderApp, this);
        }
        if (fbReaderApp.getPopupById("ColorProfilePopup") == null){
            new ColorProfilePopup(fbReaderApp, this);
        }
        if (fbReaderApp.getPopupById("BaiduPopup") == null){
			Log.d("Baidu","oooBaiduPopup");
            new BaiduPopup(fbReaderApp, this);
        }
        networkMonitorUtil = new NetworkMonitorUtil(this);
        // Each action is stored under a string id; onNewIntent's doAction and the popups look
        // actions up by these ids.
        fbReaderApp.addAction("bookInfo", new ShowBookInfoAction(this, fbReaderApp));
        fbReaderApp.addAction("search", new SearchAction(this, fbReaderApp));

        fbReaderApp.addAction("selectionShowPanel", new SelectionShowPanelAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionHidePanel", new SelectionHidePanelAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionCopyToClipboard",new SelectionCopyAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionShare", new SelectionShareAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionTranslate", new SelectionTranslateAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionBookmark", new SelectionBookmarkAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionhighlighting", new SelectionHighLightingAction(this,fbReaderApp));
        fbReaderApp.addAction("selectionnotes",new SelectionNotesAction(this,fbReaderApp));
        fbReaderApp.addAction("selectionDelete",new SelectionDeleteAction(this,fbReaderApp));
        fbReaderApp.addAction("selectionShowNotesContent",new SelectionShowNotesContentActon(this,fbReaderApp));
        fbReaderApp.addAction("selectionHideNotesContent",new SelectionHideNotesContentActon(this,fbReaderApp));
        fbReaderApp.addAction("processHyperlink", new ProcessHyperlinkAction(this, fbReaderApp));
        fbReaderApp.addAction("cancelMenu", new ShowCancelMenuAction(this, fbReaderApp));
        fbReaderApp.addAction("checkUpdate", new CheckUpdateAction(this, fbReaderApp));
        fbReaderApp.addAction("menu", new MenuKeyAction(this, fbReaderApp));
        fbReaderApp.addAction("selectionError",new SelectionErrorAction(this, fbReaderApp));
        
        // init needs the popups created above; the button receiver must be registered before any
        // notification can send ACTION_BUTTON.
        init();
        initBtReceiver();
        // The reminder timer is always built, but it is started only for a positive option value.
        myTimer = new MyTimer(this, remindOption.getValue());
        if (remindOption.getValue() > 0) {
            myTimer.star();
        }
    }
    
    /**
     * 获取当前页的目录名称
     * @return  目录名称，未找到时为空字符串
     */
    private String getCurrentToc() {
        // Returns the text of the last TOC entry whose paragraph index is not past the page's
        // first paragraph. This relies on the tree iterating in ascending paragraph order, because
        // the loop stops at the first later entry. With entries at paragraphs 0, 12 and 40 and the
        // page starting in paragraph 15, the result is the entry at 12.
        FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
        TOCTree toc = fbreader.Model.TOCTree;
        if (toc != null) {
            TOCTree tree = null;
            final ZLTextWordCursor cursor = fbreader.BookTextView.getStartCursor();
            int cursorIndex = cursor.getParagraphIndex();
            // A cursor sitting at the end of a paragraph really starts on the next one. A cursor
            // at the end of paragraph 11 therefore counts as 12 and picks the entry starting
            // there.
            if (cursor.isEndOfParagraph()) {
                ++cursorIndex;
            }

            for (TOCTree tree2 : toc){
                final TOCTree.Reference reference = tree2.getReference();
                // Entries without a reference are skipped instead of ending the search.
                if (reference == null) {
                    continue;
                }
                if (reference.ParagraphIndex > cursorIndex) {
                    break;
                }
                tree = tree2;
            }
            return tree == null ? "" : tree.getText();
        }
        return "";
    }
    
    @Override
    public void onPause(){
    	networkMonitorUtil.unbind();
    	super.onPause();
    }
    
    /**
     * Removes this activity's popup windows, stops both speech paths, unregisters the button
     * receiver and cancels all notifications, which includes the playback one.
     */
    @Override
    protected void onDestroy() {
        PopupPanel.removeAllWindows(ZLApplication.Instance(), this);
        networkMonitorUtil.unbind();
        if(tts != null){
        	tts.shutdown();
        }
        tts = null;
        BdttsUtil.getInstance().stop();
        if (btReceiver != null) {
        	unregisterReceiver(btReceiver);
        }
        manager.cancelAll();
        super.onDestroy();

    }

    /**
     * 在调用 Menu key 时显示状态栏
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The status bar is forced visible only when it is normally hidden and the option asks for
        // it while the menu is open. onOptionsMenuClosed clears the flag under the same condition,
        // so the two calls pair up.
        ZLAndroidApplication androidApplication = (ZLAndroidApplication) getApplication();
        if (!androidApplication.ShowStatusBarOption.getValue() && androidApplication.ShowStatusBarWhenMenuIsActiveOption.getValue()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 在关闭 Menu key 时退出状态栏显示
     * @param menu
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        ZLAndroidApplication androidApplication = (ZLAndroidApplication) getApplication();
        if (!androidApplication.ShowStatusBarOption.getValue() && androidApplication.ShowStatusBarWhenMenuIsActiveOption.getValue()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        final Uri data = intent.getData();
        final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();

        // Intents relaunched from recent tasks go to the default handling, even if they carry a
        // view or search action.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            super.onNewIntent(intent);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())  && data != null && "fbreader-action".equals(data.getScheme())) {
            // An intent such as "fbreader-action:search#x" runs the action whose id is the
            // scheme-specific part, passing the fragment as its parameter.
            fbReader.doAction(data.getEncodedSchemeSpecificPart(), data.getFragment());
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String pattern = intent.getStringExtra(SearchManager.QUERY);
            final Runnable runnable = new Runnable() {
                /**
                 * 搜索
                 */
                public void run() {
                    final TextSearchPopup popup = (TextSearchPopup)fbReader.getPopupById("TextSearchPopup");
                    popup.initPosition();
                    fbReader.TextSearchPatternOption.setValue(pattern);
                    // A non-zero result shows the search popup. A zero result shows "textNotFound"
                    // and clears the popup's start position.
                    if (fbReader.getTextView().search(pattern, true, false, false, false) != 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fbReader.showPopup(popup.getId());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UIUtil.showErrorMessage(FBReader.this, "textNotFound");
                                popup.StartPosition = null;
                            }
                        });
                    }
                }
            };
            UIUtil.wait("search", runnable, this);
        } else {
            super.onNewIntent(intent);
        }
    }

    /**
     * If the status bar option changed since onCreate, the activity finishes and starts a fresh
     * copy so the new window flag applies. The rest of this method still runs for the current
     * instance.
     */
    public void init() {
        ZLAndroidApplication androidApplication = (ZLAndroidApplication)getApplication();

        final int fullScreenFlag = androidApplication.ShowStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (fullScreenFlag != myFullScreenFlag) {
            finish();
            startActivity(new Intent(this, getClass()));
        }

        FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();

        final RelativeLayout root = (RelativeLayout) findViewById(R.id.root_view);
        ((PopupPanel)fbReaderApp.getPopupById("TextSearchPopup")).createControlPanel(this, root, PopupWindow.Location.Bottom);
        ((PopupPanel)fbReaderApp.getPopupById("SelectionPopup")).createControlPanel(this, root, PopupWindow.Location.Floating);
        ((PopupPanel)fbReaderApp.getPopupById("MenuPopup")).createControlPanel(this, root, PopupWindow.Location.Bottom);
        ((PopupPanel)fbReaderApp.getPopupById("ColorProfilePopup")).createControlPanel(this, root, PopupWindow.Location.Bottom);
        ((PopupPanel)fbReaderApp.getPopupById("BaiduPopup")).createControlPanel(this, root, PopupWindow.Location.Bottom);

        // Plugin actions are dropped before the broadcast, so myPluginInfoReceiver rebuilds the
        // list from the new answers.
        synchronized (myPluginActions) {
            for (int i = 0; i < myPluginActions.size(); ++i) {
                fbReaderApp.removeAction(PLUGIN_ACTION_PREFIX + i);
            }
            myPluginActions.clear();
        }
        // Ordered broadcast that starts with RESULT_OK and no extras; myPluginInfoReceiver reads
        // the extras once every plugin has had its turn.
        sendOrderedBroadcast(new Intent("android.fbreader.action.plugin.REGISTER"), null, myPluginInfoReceiver, null, RESULT_OK, null, null);

        // TTS_CODE is the request code, so results from the speech helper's activity come back
        // through onActivityResult; the engine comes from TTSEngineOption.
        tts = new TTSUtil(this, TTS_CODE, this, fbReaderApp.TTSEngineOption.getValue());
        tts.setBaidutts(tts);
        ((FBReaderApp)FBReaderApp.Instance()).BookTextView.setPageChangeHandler(this);

        // Hooks speech progress and finish events to the page-turn logic; the listener uses
        // ttsStartCursor and end, which speakText sets.
        initBaiduTTS();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
        // The 10 ms sleep runs off the main thread, so the reset and repaint in onPostExecute
        // happen on the main thread after this callback returns.
        new AsyncTask<String, String, String>() {
            protected String doInBackground(String[] params) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
                return null;
            }
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                fbreader.getViewWidget().reset();
                fbreader.getViewWidget().repaint();
            }

        }.execute("")  ;

        // Screen size values of 10 or less count as unset and are re-read from the window manager.
        if(SplashActivity.SCREEN_HEIGHT <= 10 || SplashActivity.SCREEN_WIDTH <= 10){
            int[] result = new int[2];
            SystemUtil.getRealDeviceSizeInPixels(getWindowManager(), result);
            SplashActivity.SCREEN_WIDTH = result[0];
            SplashActivity.SCREEN_HEIGHT = result[1];
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
        boolean result = true;
        switch (keyCode) {
            // Back handles one thing per press, in this order: active popup, then text selection,
            // then the notes popup, and finally leaving for the shelf.
            case KeyEvent.KEYCODE_BACK:
                if(ZLApplication.Instance().getActivePopup() != null){
                    ZLApplication.Instance().hideActivePopup();
                }else if(!fbReader.getTextView().isSelectionEmpty()){
                    fbReader.getTextView().clearSelection();
                    hideSelectionPanel();
                }else if(mySelectionNotesContent != null && mySelectionNotesContent.isShowing()){
                    mySelectionNotesContent.dismiss();
                }else{
                    goBackToShelf();
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 返回书架
     */
    public void goBackToShelf(){
        // Clears the model and popups and stores the current cover bitmap when both the book and
        // the bitmap exist. The caller then receives CANCEL_CODE as the result.
        ZLApplication.Instance().hideActivePopup();
        ((FBReaderApp)ZLApplication.Instance()).clearModel();
        if(book != null){
            if(bitmap != null){
                BooksDatabase.Instance().updateBookBitmap(book.getId(), bitmap);
            }
        }
        ZLApplication.Instance().clearMyPopups();
        final FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();
        fbReaderApp.clearTextStyleCollection();
        setResult(CANCEL_CODE);
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Bound again on every resume: onPause and onStop unbind it.
        networkMonitorUtil.unbind();
        networkMonitorUtil = new NetworkMonitorUtil(this);
        final FBReaderApp fbReaderApp = (FBReaderApp)FBReaderApp.Instance();
        try {
            // Any failure of this broadcast is swallowed so that resuming never fails because of
            // it.
            sendBroadcast(new Intent(getApplicationContext(), KillerCallback.class));
        } catch (Throwable t) {
        }

        PopupPanel.restoreVisibilities(FBReaderApp.Instance());

        // Same delayed repaint as in onConfigurationChanged, so the view draws after resume
        // completes.
        new AsyncTask<String, String, String>(){
            protected String doInBackground(String[] params) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                }
                return null;
            }
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                ZLApplication.Instance().getViewWidget().repaint();
            }

        }.execute("")  ;

        // Notes are reloaded because other screens may have changed them while this one was
        // paused.
        if(book != null){
            fbReaderApp.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(book.getId());
        }
    }
    
    /**
     * While reading aloud, leaving the screen posts the ongoing notification so playback can still
     * be toggled.
     */
    @Override
    public void onStop() {
    	networkMonitorUtil.unbind();
    	if(isReading){
    		setNotification();
    	}
        super.onStop();
    }

    /**
     * Opens the "READER" database once per process; a missing file becomes a null path for
     * FBReaderApp.
     */
    @Override
    protected FBReaderApp createApplication(ZLFile file) {
        if(SQLiteBooksDatabase.Instance() == null){
            new SQLiteBooksDatabase(this, "READER");
        }
        String filePath;
        if (file != null){
            filePath = file.getPath();
        } else {
            filePath = null;
        }
        return new FBReaderApp(filePath);
    }

    /**
     * Same as above, but also passes the start position and this activity to FBReaderApp.
     */
    @Override
    protected ZLApplication createApplication(ZLFile file,ZLTextPosition position){
        if(SQLiteBooksDatabase.Instance() == null){
            new SQLiteBooksDatabase(this, "READER");
        }
        String filePath;
        if (file != null){
            filePath = file.getPath();
        } else {
            filePath = null;
        }
        return  new FBReaderApp(filePath,position,this);
    }

    /**
     * Hides the active popup during the system search and shows it again on cancel. The cancel
     * listener removes itself, so later cancels do not reopen it.
     */
    @Override
    public boolean onSearchRequested() {
        final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
        final ZLApplication.PopupPanel popup = fbreader.getActivePopup();
        fbreader.hideActivePopup();
        final SearchManager manager = (SearchManager)getSystemService(SEARCH_SERVICE);
        manager.setOnCancelListener(new SearchManager.OnCancelListener() {
            public void onCancel() {
                if (popup != null) {
                    fbreader.showPopup(popup.getId());
                }
                manager.setOnCancelListener(null);
            }
        });
        // Starts the search with the last pattern pre-selected, no app data and the local
        // (non-global) search.
        startSearch(fbreader.TextSearchPatternOption.getValue(), true, null, false);
        return true;
    }

    /**
     * Does nothing when map is null; otherwise the delete/notes panel gets the selection data and
     * is placed between y and y2.
     */
    public void showSelectionPanel(int y,int y2,Map<String, Object> map){//底部删除、笔记等功能弹出框
        if(map!=null){
            myTSPWFD.setSelectionMap(map);
            myTSPWFD.move(y,y2);
        }
    }
    public void showSelectionPanel(int y,int y2) { //底部复制、高粱等功能
        myTSPW.move(y,y2);
    }

    public void hideSelectionPanel() {//隐藏功能框
        myTSPW.dismiss();
        myTSPWFD.dismiss();
    }

    public void navigate() {
    }

    /**
     * Stores the range as a note of type 1 with empty text, then reloads notes so the highlight is
     * drawn. book must not be null here.
     */
    public void highlight(ZLTextPosition star,ZLTextPosition end){//将所选选中的文本保存到数据库
        BooksDatabase.Instance().insertBookNotes(book.getId(),star,end,1,"");
        updateBookNotes();
    }

    public void updateBookNotes(){ //更新当前书籍的笔记
        FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
        fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(book.getId());
        // Cached text layouts are cleared so that the new note list affects the repaint.
        fbreader.clearTextCaches();
        fbreader.getViewWidget().repaint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final FBReaderApp fbreader = (FBReaderApp)FBReaderApp.Instance();
        // requestCode tells which screen returned.
        switch (requestCode) {
            case REPAINT_CODE:
                final BookModel model = fbreader.Model;
                if (model != null) {
                    final Book book = model.Book;
                    if (book != null) {
                        book.reloadInfoFromDatabase();
                        ZLTextHyphenator.Instance().load(book.getLanguage());
                    }
                }
                fbreader.clearTextCaches();
                fbreader.getViewWidget().repaint();
                break;
            case CANCEL_CODE:
                // The result code is one more than the cancel action index, so a result of 3 runs
                // cancel action 2.
                fbreader.runCancelAction(resultCode - 1);
                break;
            case TTS_CODE:
                if(tts != null)
                    tts.onActivityResult(requestCode, resultCode, intent);
                break;
            case REPAINT_MAEK:
                final ZLApplication app = ZLApplication.Instance();
                if(app.getActivePopup() != null){
                    app.hideActivePopup();
                }
                fbreader.getViewWidget().reset();
                fbreader.getViewWidget().repaint();
                break;
            case REST_CODE:
                // Reads the same stored reminder value as remindOption, with 45 as its default,
                // and restarts the timer only for a positive value.
                final ZLIntegerOption remindOption = new ZLIntegerOption("Options", "remindOption", 45);
                if(remindOption.getValue() > 0){
                    myTimer.star();
                }
                break;
        }
    }

    
    private FBReaderApp fbReaderApp;
    /**
     * Time of the latest user page turn while speaking; the one-second timer in onPageChanged
     * measures from it.
     */
    private long currenttime;
    /**
     * Last progress reported for the current sentence in long mode; onSpeechEnd adds it to
     * ttsProgressLen.
     */
    private int speechprogress;
    /**
     * start is where the current reading began, and isChangePageForStart walks it forward; end is
     * the page's end cursor when last read.
     */
    private ZLTextWordCursor start,end;
    /**
     * Next place to read: after speakText it points to the paragraph following the one being
     * spoken.
     */
    ZLTextWordCursor ttsCursor;
    private ZLTextWordCursor ttsStartCursor;
    /**
     * Pieces of an over-long paragraph split at the full stop; position is the index of the piece
     * being spoken.
     */
    private String[] sentences;
    private boolean issolong;
    private int position = 0;
    boolean isTTSCausePageChange = false;
    private String spokenPrefix;//整段朗读中的已经朗读部分
    /**
     * ttsLastParagraphCharLen is the number of characters of the spoken paragraph that fit on the
     * current page, or -1 when no page turn is pending. ttsProgressLen sums progress over finished
     * sentences.
     */
    private int ttsLastParagraphCharLen, ttsProgressLen;
    private int ttsSoLongLenth = -1; //超出一页最后定位的下一页前部分
    
    /**
     * True for carriage return, line feed and space only; other whitespace is kept.
     */
    public boolean isTrimChar(char ch) {
        return ch == (char)0x0D || ch == (char)0x0A || ch == ' ';
    }
    
    /**
     * Reads one paragraph starting at ttsCursor: it turns the page if needed, gathers the text,
     * highlights it, works out when to turn the page, and speaks it either whole or sentence by
     * sentence.
     */
    private void speakText() {
        Log.i("TTSyy: ttsCursor===",""+ttsCursor);
        ZLTextWordCursor endcursor;
        end = fbReaderApp.BookTextView.getEndCursor();
        Log.i("start-end:", "ttsCursor===" +ttsCursor);
        Log.i("start-end:", "end===" + end);
        endcursor = new ZLTextWordCursor(fbReaderApp.BookTextView.getEndCursor());
        Log.i("start-end", "endcursor===" + endcursor);
        // When reading would start at or past the page end, the view jumps there first. The flag
        // tells onPageChanged that speech caused this turn, so it does not resync the cursor.
        if(ttsCursor.compareTo(endcursor) == 0 || ttsCursor.compareTo(endcursor) > 0){
            TTSUtil.isTTSCausePageChange = true;
            fbReaderApp.BookTextView.gotoPosition(endcursor);
    	}
        ttsStartCursor = new ZLTextWordCursor(ttsCursor);//开始朗读的cursor
        start = new ZLTextWordCursor(ttsStartCursor);
        final ZLTextModel textModel = ttsCursor.getParagraphCursor().Model;

        final StringBuilder sb = new StringBuilder();
        // The labelled loop retries with the next paragraph whenever the current one yields
        // nothing to read, and stops when there are no more paragraphs.
        LOOP:
        do {
            int startWordIndex = 0;
            int endWordIndex = ttsCursor.getElementIndex();
            // Mid-paragraph starts move forward to the first word so that its character offset can
            // be used as the start; reaching the end of the paragraph retries with the next one.
            if(endWordIndex != 0){
                do{//向前移动Cursor  知道找到第一个ZLTextWord
                    final ZLTextElement element = ttsCursor.getElement();

                    if(element == null){
                        if(ttsCursor.nextParagraph()){
                            continue LOOP;
                        }
                        break LOOP;
                    }else if(element instanceof ZLTextWord){
                        startWordIndex = ((ZLTextWord) element).getParagraphOffset();
                        break;
                    }
                    ttsCursor.nextWord();
                }while (true);
            }

            final ZLTextParagraph paragraph = textModel.getParagraph(ttsCursor.getParagraphIndex());
            // Joins every TEXT entry of the paragraph; other entry types, such as style controls,
            // add nothing.
            for (ZLTextParagraph.EntryIterator it = paragraph.iterator(); it.hasNext();) {//得到一段中的文字
                it.next();
                if (it.getType() == ZLTextParagraph.Entry.TEXT) {
                    sb.append(it.getTextData(), it.getTextOffset(), it.getTextLength());
                }
            }

            //去除一段中前空白字符
            if(startWordIndex == 0) {
                int len = 0;
                while(len < sb.length() && isTrimChar(sb.charAt(len))) {
                    len++;
                }
                if (len > 0) {
                    sb.delete(0, len);
                }
            }
            //去除一段中空白尾字符
            int len = sb.length()-1;
            while(len >= 0 && isTrimChar(sb.charAt(len))) {
                len--;
            }
            if(len < sb.length() - 1) {
                sb.delete(len + 1, sb.length());
            }

            // Nothing is left after the start offset (for example, a paragraph of spaces trims to
            // length 0), so the next paragraph is tried.
            if(sb.length() <= startWordIndex) {
                if(ttsCursor.nextParagraph()) {
                    continue LOOP;
                }
                break LOOP;
            }
            // Drops the part of the paragraph before the start word. A start word at offset 20
            // removes the first 20 characters.
            if (startWordIndex > 0) {
                sb.delete(0, startWordIndex);
            }
            ttsCursor.nextParagraph();//将ttsCursor移动到朗读的文本之后下一段 的第一个位置，保证ttsCursor指向下次朗读的开始
            break LOOP;
        } while (true);
        String result = sb.toString();
        // No text to read ends the session.
        if(result == null || result.length() == 0){
            tts.stop();
            return;
        }
        final FBReaderApp mReader = (FBReaderApp)FBReaderApp.Instance();
        mReader.getTextView().highlight(ttsStartCursor,ttsCursor);
    
        // The page boundary matters only when the paragraph being read is the one the page ends
        // in. After a speech-driven turn, characters are counted from the paragraph start;
        // otherwise they are counted from where reading began. A value of -1 means no turn is
        // pending.
        if(ttsStartCursor.getParagraphIndex() == endcursor.getParagraphIndex()){
            if(TTSUtil.isTTSCausePageChange){
                ttsLastParagraphCharLen = isChangePage();
            }else{
                ttsLastParagraphCharLen = isChangePageForStart();
            }
        }else{
            ttsLastParagraphCharLen = -1;
        }
        try{
            // Text is measured in GBK bytes. Up to 1024 bytes is spoken whole; longer text is
            // split at the full stop and spoken piece by piece through onSpeechEnd, starting with
            // piece 0. The utterance id is ttsCursor's paragraph index.
            int tempLen=(result.getBytes("gbk")).length;
            if(tempLen<=1024){
            	tts.speack(result, String.valueOf(ttsCursor.getParagraphIndex()));
            }else{
            	sentences = result.split("。");
                issolong = true;
            	tts.speack(sentences[0], String.valueOf(ttsCursor.getParagraphIndex()));
            	ttsSoLongChange();
            }
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    /**
     * ttsCursor already points past the paragraph being read, so stepping back one paragraph reads
     * it again.
     */
    public void respeak(){
        ttsCursor.previousParagraph();//将ttsCursor移动到当前段落
        speakText();
    }

    /**
     * Finds the sentence in which the page boundary falls, for a long paragraph. With pieces of
     * 10, 15 and 20 characters, each counted with its full stop, and a boundary at 30, the sums
     * reach 10, 25 and 45, so i is 3. spokenPrefix then holds the first two pieces (25
     * characters), and ttsSoLongLenth is 5, meaning the page turns 5 characters into the third
     * piece.
     */
    private void ttsSoLongChange() {
        String sb3 = "";
        int i = 0;
        if(ttsLastParagraphCharLen > 0){
            spokenPrefix = "";
            while(sb3.length() < ttsLastParagraphCharLen){
                sb3 += sentences[i]+'。';
                i++;
            }
            for(int j= 0;j < i-1;j++){
                spokenPrefix += sentences[j]+'。';
            }
            ttsSoLongLenth = ttsLastParagraphCharLen - spokenPrefix.length();
        }
    }

    @Override
    public void onPageChanged(ZLTextPosition currentPosition){
    	// May be called off the main thread, so the chapter label's text and colours are set
    	// inside runOnUiThread. The text colour uses the night colour only for the "defaultDark"
    	// profile.
    	runOnUiThread(new Runnable() {
			
			public void run() {
				currTocTv.setText(getCurrentToc());
        ZLColor color = fbReaderApp.getTextView().getBackgroundColor();
        currTocTv.setBackgroundColor(Color.argb(color.getAlpha(), color.getRed(),
                color.getGreen(), color.getBlue()));
        boolean isDay = !"defaultDark".equals(fbReaderApp.getColorProfileName());
        if(isDay){
            currTocTv.setTextColor(ContextCompat.getColor(FBReader.this, R.color.curr_toc_day_color));
        }else{
            currTocTv.setTextColor(ContextCompat.getColor(FBReader.this, R.color.curr_toc_night_color));
        }
			}
		});
        if(tts != null){
            if(tts.getStatus() == TTSUtil.Status.speaking){
                // The user turned the page while speech was running. Long mode resets, and
                // ttsCursor moves to the new page position; currentPosition must be a
                // ZLTextWordCursor for this cast.
                if(!TTSUtil.isTTSCausePageChange){//翻页不是TTS引起的
                    ttsProgressLen = 0;
                    issolong = false;
                    position = 0;
                    ttsCursor = new ZLTextWordCursor((ZLTextWordCursor) currentPosition);//同步当前Cursor
                	currenttime=System.currentTimeMillis();
            		final Timer timer=new Timer();
                    // Each turn schedules its own check, and only a check that sees one full
                    // second since the latest turn reads aloud. With turns at 0 s and 0.5 s, the
                    // first check finds 0.5 s and does nothing; the second finds 1 s and speaks.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            long delaytime=System.currentTimeMillis();
                            int secondDiscrepancy= (int) ((delaytime - currenttime) / 1000);
                            if((secondDiscrepancy >= 1)){
                                mHandler.sendEmptyMessage(TimeGo);
                            }
                            timer.cancel();
                        }
                    }, 1000);
                }else{
                    // After a speech-driven turn, a paragraph that continues onto the new page
                    // gets a fresh boundary count, and in long mode a new sentence split.
                    // Otherwise the pending boundary and the progress total are cleared.
                    if(ttsStartCursor.getParagraphIndex() == fbReaderApp.BookTextView.getEndCursor().getParagraphIndex()){
                        //同一段落翻页的情况
                        ttsLastParagraphCharLen = isChangePage();//获得未读完的前面部分
                        if(issolong){
                            ttsSoLongChange();
                        }
                    }else{
                        //下一段落的情况
                        ttsLastParagraphCharLen = -1;
                        ttsProgressLen = 0;
                    }
                }
                // The flag covers only one page change, so it is cleared after each change that
                // happens while speaking.
                TTSUtil.isTTSCausePageChange = false;
            }
        }
    }
    
    /**
     * Counts word characters from the start of the end cursor's paragraph up to the end cursor,
     * starting from -1. Words of 4 and 6 characters before the end give 9. When the page ends at
     * element 0, the result stays -1. The result is also stored in the field.
     */
    private int isChangePage() { //判断当页是否读完
        end = fbReaderApp.BookTextView.getEndCursor();
        Log.i("start :", "Start: "+start+"\nEnd: "+end);
        ttsLastParagraphCharLen = -1;
        if(end.getElementIndex()>0){
	        ZLTextWordCursor pos = new ZLTextWordCursor(end);
	        pos.moveTo(0,0);
	        final StringBuilder sb1 = new StringBuilder();
	        while (pos.compareTo(end) < 0) {
	            final ZLTextElement element = pos.getElement();
	            if (element == null) {
	                break;
	            } else if (element instanceof ZLTextWord) {
	                final ZLTextWord textElement = (ZLTextWord)element;
	                sb1.append(textElement.Data, textElement.Offset, textElement.Length);
	                ttsLastParagraphCharLen += textElement.Length;
	            }
	            pos.nextWord();
	        }
        }
        return ttsLastParagraphCharLen;
    }
    
    /**
     * Like isChangePage, but counts from the reading start, and it advances the shared start
     * cursor itself up to the page end.
     */
    private int isChangePageForStart(){ //判断当页是否开始读完
    	end = fbReaderApp.BookTextView.getEndCursor();
        Log.i("start :", "Start: "+start+"\nEnd: "+end);
        ttsLastParagraphCharLen = -1;
        final StringBuilder sb1 = new StringBuilder();
        while (start.compareTo(end) < 0) {
            final ZLTextElement element = start.getElement();
            if (element == null) {
                break;
            } else if (element instanceof ZLTextWord) {
                final ZLTextWord textElement = (ZLTextWord)element;
                sb1.append(textElement.Data, textElement.Offset, textElement.Length);
                ttsLastParagraphCharLen += textElement.Length;
            }
            start.nextWord();
        }
        Log.i("paichu","isChangePageForStart  :ttsLastParagraphCharLen= "+ttsLastParagraphCharLen);
        return ttsLastParagraphCharLen;
    }
    
    private static final int PRINT = 0;
    private static final int CHANGE = 1;
    protected static final int TimeGo = 2;

    /**
     * Created on the main thread as a field, so its messages run there: PRINT shows a toast,
     * CHANGE animates to the next page, and TimeGo reads aloud from ttsCursor.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case PRINT:
                    print(msg);
                    break;
                case CHANGE:
                	Log.i("fanye","CHANGE");
                	final ScrollingPreferences preferences = ScrollingPreferences.Instance();
                	// Scrolls right-to-left when horizontal scrolling is on and upward otherwise,
                	// at the configured animation speed.
                	fbReaderApp.getViewWidget().startAnimatedScrolling(
									        			ZLView.PageIndex.next,
									        			preferences.HorizontalOption.getValue()
									        						? ZLView.Direction.rightToLeft
									        						: ZLView.Direction.up,
									        			preferences.AnimationSpeedOption.getValue()
									        );
                    break;
                case TimeGo:
                    speakText();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Request codes that onActivityResult dispatches on; REST_CODE is declared with the public
     * constants.
     */
    static final int REPAINT_CODE = 1;
    static final int CANCEL_CODE = 2;
    static final int TTS_CODE = 3;
    static final int REPAINT_MAEK = 4;

    private void print(Message msg){
        String v =  (String)msg.obj;
        if (v != null) {
            Log.w(TAG, v);
            Toast.makeText(FBReader.this, v, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles reading aloud: from idle, reading starts at the page's first visible position; in
     * any other state, speech stops and the page-change flag is cleared.
     */
    public void BaiDuyuyin(){
        if(tts.getStatus() == TTSUtil.Status.idle){
            Log.i("Baidu","set ttsCursor to StartCursor");
        	ttsCursor = new ZLTextWordCursor(fbReaderApp.BookTextView.getStartCursor());
            speakText();
            isReading= true;
        }else{
            tts.stop();
            TTSUtil.isTTSCausePageChange = false;
        }
    }
    public TTSUtil getTTSUtil(){
        return tts;
    }
    /**
     * True only for the speaking status; idle and any other status give false.
     */
    public  boolean isSpeeking(){
    	boolean isspeacking = false;
    	if(tts.getStatus() == TTSUtil.Status.idle){
    		Log.d("Baidu", "idle...");
    	}else if(tts.getStatus() == TTSUtil.Status.speaking){
    		Log.d("Baidu", "speaking...");
    		isspeacking = true;
    	}
    	return isspeacking;
    }
    
    /**
     * Start of the paragraph range currently being read, as set by speakText.
     */
    public ZLTextWordCursor getReStartCursor() {
        return ttsStartCursor;
    }
    
    /**
     * The utterance id is ttsCursor's paragraph index, the same as for whole paragraphs.
     */
    private void solongspeech(int position) {
        tts.speack(sentences[position], String.valueOf(ttsCursor.getParagraphIndex()));
    }
    
    /**
     * Resets the sentence index and progress total whenever long mode is switched.
     */
    public void setIssolong(boolean islong){
        issolong = islong;
        position = 0;
        ttsProgressLen = 0;
    }
    
    @Override
    public void onInitSuccess() {
        // Nothing to do
    }

    /**
     * Handles the notification's play/pause button. When reading, it stops speech, clears the
     * highlight, leaves long mode and hides BaiduPopup if it is shown. Otherwise it starts reading
     * and hides MenuPopup if it is shown. Either way, the notification is posted again so its icon
     * matches isReading.
     */
    public class BtBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ACTION_BUTTON)) {
                int btId = intent.getIntExtra(INTENT_BUTTONID_TAG, 0);
                if (btId == BUTTON_PALY_ID) {
                    if(isReading){
                    	getTTSUtil().shutdown();
                    	getTTSUtil().stop();
                    	fbReaderApp.getTextView().clearHighlighting();
                    	getTTSUtil().stop();
                    	setIssolong(false);
                    	BaiduPopup popup = (BaiduPopup) fbReaderApp.getPopupById("BaiduPopup");
                    	if (popup != null && popup.IsShow()) {
    						fbReaderApp.hideActivePopup();
    					}
                    	isReading= false;
                    }else{
                    	BaiDuyuyin();
                    	MenuPopup popup2 = (MenuPopup) fbReaderApp.getPopupById("MenuPopup");
    					if ( popup2 != null ) {
    						popup2.IsShow();
    						if(popup2.IsShow()){
    							fbReaderApp.hideActivePopup();
    						}
    					}
                    	isReading= true;
                    }
                    setNotification();
                } 
            }
        }
    }
    
    /**
     * Registered for the activity's lifetime; onDestroy unregisters it.
     */
    private void initBtReceiver() {
        btReceiver = new BtBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BUTTON);
        registerReceiver(btReceiver, intentFilter);
    }
    
    /**
     * Builds the ongoing playback notification with a custom layout showing cover, title and
     * play/pause button. It always uses id 201, so each call replaces the previous one.
     */
    @SuppressWarnings("deprecation")
    public void setNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.view_notifi_button);
        
        if (TextUtils.isEmpty(namePath)) {
        	mRemoteViews.setImageViewResource(R.id.iv_notifi, R.drawable.fbreader); 
		        mRemoteViews.setTextViewText(R.id.tv_notifi_title, "云图");
		} else {
			// The cover file is BOOK_COVER_PATH plus the file name of namePath when that file
			// exists, or plus namePath as given otherwise, then ".png". An existing
			// "/sdcard/a.txt" gives BOOK_COVER_PATH + "a.txt.png".
			String filepath = null;
			File f = new File(namePath);
			if(f.exists()){
				filepath = Constants.BOOK_COVER_PATH + f.getName() + ".png";
			}else{
				filepath = Constants.BOOK_COVER_PATH + namePath + ".png";
			}
	    	Bitmap b = BitmapUtil.getCoverBitmap(filepath);
	    	if(b !=null){
	    		mRemoteViews.setImageViewBitmap(R.id.iv_notifi, b);
	    	}else{
	    		mRemoteViews.setImageViewResource(R.id.iv_notifi, R.drawable.fbreader);
	    	}
	    	if (TextUtils.isEmpty(bookName)) {
	    		mRemoteViews.setTextViewText(R.id.tv_notifi_title, "云图");
	    	} else {
	    		mRemoteViews.setTextViewText(R.id.tv_notifi_title, bookName);
	    	}
    	}
 
        // The play/pause button is hidden on API level 9 and below. Elsewhere, bofang shows while
        // reading and zanting shows otherwise.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
        	mRemoteViews.setViewVisibility(R.id.iv_stop, View.GONE);
        } else {
        	mRemoteViews.setViewVisibility(R.id.iv_stop, View.VISIBLE);
        	if(isReading){
        		mRemoteViews.setImageViewResource(R.id.iv_stop, R.drawable.bofang);
        	}else{
        		mRemoteViews.setImageViewResource(R.id.iv_stop, R.drawable.zanting);
        	}
        }
        
        Intent intentac = new Intent(FBReader.this, getClass());
        intentac.setAction(Intent.ACTION_MAIN);
		intentac.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification opens this activity as a launcher entry; FLAG_UPDATE_CURRENT
		// makes later calls update the same pending intent.
		PendingIntent pi = PendingIntent.getActivity(this,20, intentac, PendingIntent.FLAG_UPDATE_CURRENT);  
		
        Intent btIntent = new Intent(ACTION_BUTTON);
		btIntent.putExtra(INTENT_BUTTONID_TAG, BUTTON_PALY_ID);
        // The button's pending broadcast uses BUTTON_PALY_ID as its request code and carries it as
        // the button id extra that BtBroadcastReceiver checks.
        PendingIntent pdIntent = PendingIntent.getBroadcast(this, BUTTON_PALY_ID, btIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_stop, pdIntent);
        
        mBuilder.setContent(mRemoteViews)
				.setContentIntent(getDefalutIntent(Notification.FLAG_ONGOING_EVENT))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setTicker("正在播放")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.fbreader);

		Notification notify = mBuilder.build();
		// Setting flags and contentIntent on the built object overrides what the builder set; pi,
		// not the default intent, is what a tap opens.
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		notify.contentIntent = pi;
		manager.notify(201, notify);
    }
    
    /**
     * Wraps an empty Intent in an activity pending intent with request code BUTTON_ACTI_ID, using
     * the given value as its flags.
     */
    public PendingIntent getDefalutIntent(int flags) {
        PendingIntent pendingIntent= PendingIntent.getActivity(this, BUTTON_ACTI_ID, new Intent(), flags);
        return pendingIntent;
    }

	public String getBookId() {
		return bookId;
	}

    /**
     * Connects the speech engine's callbacks to the reader: finish events go to onSpeechEnd, and
     * progress events decide when to turn the page.
     */
    private void initBaiduTTS() {
        BdttsUtil.getInstance().setVoiceListener(new BdttsUtil.VoiceListener() {
            @Override
            public void onError(String utteranceId, SpeechError error) {
                Log.i("fanye1",error.toString()+"utteranceId = "+utteranceId);
            }

            @Override
            public void onSpeechProgressChanged(String s, int progress) {
                // Progress matters only while the paragraph being read is the one the page ends
                // in; end was set by speakText or one of the counting methods.
                if(ttsStartCursor.getParagraphIndex() == end.getParagraphIndex()){
                	Log.i("paichu:","=====");
                    if(issolong){
                        if (ttsSoLongLenth > 0) {
                            speechprogress = progress;
                        }
                        Log.i("paichu :", "isTTSCausePageChange"+isTTSCausePageChange+"onSpeechProgressChanged==ttsProgressLen --"+ttsProgressLen+"sb3.length() :"+spokenPrefix.length()+" ,ttsLastParagraphCharLen: "+ttsLastParagraphCharLen+",speechprogress"+speechprogress+",ttsSoLongLenth"+ttsSoLongLenth);
                        // In long mode, the page turns once the finished sentences' total reaches
                        // spokenPrefix minus 7 and the current sentence reaches ttsSoLongLenth.
                        // Setting the value to -1 stops the turn from repeating.
                        if ((ttsProgressLen >= (spokenPrefix.length() - 7) && (ttsSoLongLenth >= 0)) && (progress >= ttsSoLongLenth)){
                            ttsSoLongLenth = -1;
                            TTSUtil.isTTSCausePageChange = true;
                            mHandler.sendEmptyMessage(CHANGE);
                        }
                    }else{
                    	// With 120 characters on the page, progress of 120 turns the page once.
                    	// The count then becomes -1, and the flag makes onPageChanged treat the
                    	// turn as caused by speech.
                    	if ((ttsLastParagraphCharLen >= 0) && (progress >= ttsLastParagraphCharLen)) {
                            int oldcharlen = ttsLastParagraphCharLen;
                            ttsLastParagraphCharLen = -1;
                            TTSUtil.isTTSCausePageChange = true;
                            Log.i("paichu", "speechProgress: "+progress);
                            Log.i("paichu", "oldcharlen: "+oldcharlen);
                            Log.i("paichu", "ttsLastParagraphCharLen: "+ttsLastParagraphCharLen);
                            mHandler.sendEmptyMessage(CHANGE);
                        }
                    }
                }
            }

            @Override
            public void onSpeechFinish(String utteranceId) {
                Log.i("BaiDuyuYin:","onSpeechFinish");
                onSpeechEnd("");
            }
        });
}
    
    /**
     * Packs text and utterance id into a SpeechSynthesizeBag for the speech engine.
     */
    private SpeechSynthesizeBag getSpeechSynthesizeBag(String text, String utteranceId) {
        SpeechSynthesizeBag speechSynthesizeBag = new SpeechSynthesizeBag();
        speechSynthesizeBag.setText(text);
        speechSynthesizeBag.setUtteranceId(utteranceId);
        return speechSynthesizeBag;
    }

}
