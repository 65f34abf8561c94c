/*
 * Lets the user pick book files, then either imports them into the book database and cover store
 * or opens one of them. Two list fragments share one container: the local one, which also supports
 * going up to the parent directory, and the smart one. The tabs hide one fragment and show or add
 * the other, and the fragments report back through the listener callbacks with the scan path, the
 * selected count and open requests. Importing and opening run on a dedicated HandlerThread through
 * threadHandler messages, while uiHandler posts the loading-dialog dismissals back to the main
 * thread.
 */
package com.evrevex.njsw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.file.CPFileUtil;
import com.evrevex.njsw.fragment.BookFileFilter;
import com.evrevex.njsw.fragment.ChooseLocalFragment;
import com.evrevex.njsw.fragment.ChooseSmartFragment;
import com.evrevex.njsw.util.ChooseUpdateListener;
import com.evrevex.njsw.util.Constants;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.plugin.PlugInUtil;
import com.talrivel.android.fbreader.plugin.PluginBean;
import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.MyAlertDialog;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.fbreader.library.FileInfoSet;
import com.talrivel.fbreader.library.Library;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLPhysicalFile;
import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.image.ZLImageProxy;
import com.talrivel.zlibrary.core.image.ZLSingleImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseFilesActivity extends BaseActivity implements OnClickListener, ChooseUpdateListener {
    private TextView                       tvLocalImport, tvSmartImport;                                     // 本地搜索，智能搜索
    private TextView                       tvParentDir;                                                      // 返回上级目录
    private TextView                       tvImport;                                                         // 导入
    private TextView                       tvScanPath;                                                       // 当前扫描路径
    private TextView                       tvTitle;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread; it is used to hide the loading dialog and finish after background
     * work.
     */
    private Handler                        uiHandler                   = new Handler();
    private HandlerThread                  handlerThread;
    /**
     * Bound to handlerThread's looper in initHandlerThread, so it must not be used before onCreate
     * has run. Its messages are handled one at a time in order, so an import and an open never run
     * at the same time.
     */
    private Handler                        threadHandler;

    /**
     * Set by importClicked just before the import message is queued, and read on the background
     * thread by importBooks2Shell.
     */
    private ArrayList<File>                filesToImport;

    private static final int               MSG_OPEN_BOOK               = 10;

    private static final int               MSG_IMPORT_BOOK             = 11;

    /**
     * Indexed by the position argument of switchContent: 0 for the local fragment, 1 for the smart
     * one.
     */
    private static final String[]          tags                        = { "ChooseLocalFragment", "ChooseSmartFragment" };

    private ChooseLocalFragment            localFragment;
    private ChooseSmartFragment            smartFragment;
    private Fragment                       currFragment;
    /**
     * Static and public, so the one filter instance is shared by both fragments and can be reused
     * elsewhere.
     */
    public static final BookFileFilter     fileFilter                  = new BookFileFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_files);

        initUI();
        initFragment();
        initHandlerThread();
    }

    /**
     * Pending open and import messages, plus the delayed hide and finish runnables, are removed
     * before the looper quits, so nothing queued runs after the activity is gone; a message
     * already being handled still runs to its end.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel tasks
        threadHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    private void initUI() {
        initTitle();
        initTop();
    }

    private void initFragment() {
        localFragment = ChooseLocalFragment.newInstance(fileFilter);
        localFragment.setListener(this);

        smartFragment = ChooseSmartFragment.newInstance(fileFilter);
        smartFragment.setListener(this);

        // transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only the local list shows at first; switchContent adds the smart one (and so starts its
        // scan) when its tab is first chosen.
        transaction.add(R.id.activity_choose_files_fl_content, localFragment, tags[0])
        .commit();
        // Records the visible fragment so that switchContent can ignore repeated taps on the
        // current tab.
        currFragment = localFragment;
    }

    /**
     * Hides from, then adds to under tags[position] the first time or simply shows it afterwards;
     * nothing happens if either is null or to is already current. Example: the first tap on the
     * smart tab adds the smart fragment with tag "ChooseSmartFragment", and later switches only
     * hide and show, so each fragment keeps its list and selection.
     */
    public void switchContent(Fragment from, Fragment to, int position) {
        if ((from != null) && (to != null) && (currFragment != to)) {
            currFragment = to;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from)
                    .add(R.id.activity_choose_files_fl_content, to, tags[position])
                    .commit();
            } else {
                transaction.hide(from)
                    .show(to)
                    .commit();
            }
        }
    }

    private void initHandlerThread() {
        handlerThread = new HandlerThread("handlerThread");
        handlerThread.start();

        threadHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                case MSG_OPEN_BOOK: {
                    File f = (File) msg.obj;
                    openBookByFile(f);
                    break;
                }
                case MSG_IMPORT_BOOK: {
                    importBooks2Shell();
                    break;
                }
                default:
                    break;
                }
            }
        };
    }

    /**
     * The loading dialog is shown on the UI thread before the import is queued; the runnable
     * posted at the end of importBooks2Shell hides it.
     */
    private void startImport() {
        showLoadingDlg();
        threadHandler.sendEmptyMessage(MSG_IMPORT_BOOK);
    }

    private void initTitle() {
        setTitleBarColor(findViewById(R.id.common_title_parent));
        tvTitle = (TextView) findViewById(R.id.common_title_tv_title);
        tvTitle.setText(res.getString(R.string.title_choose_files));

        ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
        viewStub.inflate();
        ImageView back = (ImageView) findViewById(R.id.common_title_iv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initTop() {
        tvLocalImport = (TextView) findViewById(R.id.activity_choose_files_tv_local_import);
        // Local mode is selected at start, which matches initFragment showing the local fragment
        // first; importClicked relies on this selection state.
        tvLocalImport.setSelected(true);
        tvSmartImport = (TextView) findViewById(R.id.activity_choose_files_tv_smart_import);

        tvImport = (TextView) findViewById(R.id.activity_choose_files_tv_import);
        tvImport.setOnClickListener(this);

        tvScanPath = (TextView) findViewById(R.id.activity_choose_files_tv_scan_path);

        tvParentDir = (TextView) findViewById(R.id.activity_choose_files_tv_parent_dir);
        tvParentDir.setOnClickListener(this);

        tvLocalImport.setOnClickListener(this);
        tvSmartImport.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.activity_choose_files_tv_local_import:
            localImportClicked();
            break;
        case R.id.activity_choose_files_tv_smart_import:
            smartImportClicked();
            break;
        case R.id.activity_choose_files_tv_parent_dir:
            // Only reachable in local mode, because switchSmartLocalState hides this button while
            // the smart tab is active.
            localFragment.goPreviousDir();
            break;
        case R.id.activity_choose_files_tv_import:
            importClicked();
            break;
        default:
            break;
        }
    }

    private void localImportClicked() {
        switchSmartLocalState(false);
    }

    private void smartImportClicked() {
        switchSmartLocalState(true);
    }

    /**
     * The selected tab decides which fragment's file list is taken, so the tab state must stay in
     * step with the fragment on screen.
     */
    private void importClicked() {
        if (tvLocalImport.isSelected()){
            filesToImport = localFragment.getImportFiles();
        } else {
            filesToImport = smartFragment.getImportFiles();
        }
        startImport();
    }

    /**
     * Updates both tab selections, the parent-directory button and the visible fragment together;
     * tags index 1 is smart and 0 is local.
     */
    private void switchSmartLocalState(boolean smart) {
        if (smart) {
            tvSmartImport.setSelected(true);
            tvLocalImport.setSelected(false);
            tvParentDir.setVisibility(View.GONE);
            switchContent(localFragment, smartFragment, 1);
        } else {
            tvLocalImport.setSelected(true);
            tvSmartImport.setSelected(false);
            tvParentDir.setVisibility(View.VISIBLE);
            switchContent(smartFragment, localFragment, 0);
        }
    }

    /**
     * Registers the file in the file-info set and saves it so it gets an id, then looks up a book
     * by that id and the short name. If none exists (-1), it inserts one using the metadata from
     * Book.getByFile, or, failing that, a name built from the file name. Last, it records a
     * downloaded-book row and saves a cover image under the file's absolute path.
     */
    public static void importBookShell(File file) {
        ZLFile zlfile = ZLFile.createFileByPath(file.getPath());
        FileInfoSet fileInfos = new FileInfoSet(zlfile);
        ZLPhysicalFile physicalfile = zlfile.getPhysicalFile();
        // The second argument is true when getPhysicalFile returned a different object than zlfile
        // itself.
        fileInfos.check(physicalfile, physicalfile != zlfile);
        fileInfos.save();

        // 判断书籍是否已存在于数据库中
        long file_id = fileInfos.getId(zlfile);
        BooksDatabase database = BooksDatabase.Instance();
        long myId = database.getBookId(file_id, zlfile.getShortName());

        // Stays empty when the book was already in the database, so insertDownloadedBook then
        // receives "" as the name.
        String bookName = "";
        String[] nameParts = file.getName().split("\\.");

        if (myId == -1) {
            Book book = Book.getByFile(zlfile);
            if (book != null) {
                bookName = book.getTitle();
                myId = database.insertBookInfo(zlfile,
                    book.getEncoding(),
                    book.getLanguage(),
                    bookName,
                    Book.getFont());
            } else {
                // Joins every dot-separated part except the last, without the dots. Example:
                // "my.novel.txt" becomes "mynovel".
                int total = nameParts.length;
                for (int i = 0; i < total - 1; i++) {
                    bookName += nameParts[i];
                }
                
                myId = database.insertBookInfo(zlfile, null, null, bookName, null);
            }
        }

        database.insertDownloadedBook(file.getPath(), bookName, myId, CPFileUtil.getFileType(file));

        Bitmap bitmap = null;
        // Files not ending in "epub" get a generated grey cover drawn from the first two name
        // parts; epub files try their embedded cover first.
        if (nameParts[nameParts.length - 1] != "epub" && !nameParts[nameParts.length - 1].equals("epub")) {
        	bitmap = BitmapUtil.getDefaultBitmap(null, Color.rgb(202, 202, 202), nameParts[0], nameParts[1]);
        }
        else{
	        ZLImage zlimage= Library.getCover(zlfile);
	        if(zlimage != null  && zlimage instanceof ZLSingleImage){
	        	// Proxy images are synchronized before their input stream is read.
	        	if (zlimage instanceof ZLImageProxy) {
					ZLImageProxy image = (ZLImageProxy)zlimage;
					image.synchronize();
				} 	
	            // The cover is decoded at 120×160. If decoding returns null, or there is no
	            // single-image cover, the generated grey cover is used instead.
	            bitmap = BitmapUtil.getBitmap(((ZLSingleImage)zlimage).inputStream(), 120, 160);
	            if (bitmap == null) {
	            	bitmap = BitmapUtil.getDefaultBitmap(null, Color.rgb(202, 202, 202), nameParts[0], nameParts[1]);
				}
	        }else {
	        	bitmap = BitmapUtil.getDefaultBitmap(null, Color.rgb(202, 202, 202), nameParts[0], nameParts[1]);
			}
        }
        BitmapUtil.saveImage(bitmap, file.getAbsolutePath(), Constants.BOOK_COVER_PATH);
    }

    /**
     * Runs on the background thread and imports the files in list order. Afterwards it waits 500
     * ms, then hides the dialog and closes the activity on the UI thread.
     */
    private void importBooks2Shell() {
        for (File file : filesToImport) {
            importBookShell(file);
        }

        // 处理结束
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoadingDlg();
                finish();
            }
        }, 500);
    }

    /**
     * Sends PDF files to an installed plugin, found by package name, or offers to download the
     * plugin. Every other type opens in the reader activity.
     */
    private void openBookByFile(File file) {
        Intent intent = new Intent();
        String type = CPFileUtil.getFileType(file);
        if(type == "pdf" || type == "" || type == ""){
            intent.putExtra("BookPath", file.getPath());
            List<PluginBean> plugins = PlugInUtil.findPlugins(getApplicationContext());
            String pakageName = "";
            String pdfPackage = "com.talrivel.fbreader.pdf";
            // The package name of the first matching plugin becomes the intent action that
            // launches it.
            for (PluginBean pb : plugins) {
                String packageName = pb.getPakageName();
                if (packageName == pdfPackage || packageName.equals(pdfPackage)) {
                    pakageName = packageName;
                    break;
                }
            }

            // pakageName stays "" when no plugin matched, so this length test acts as the "found"
            // check.
            if (pakageName.length() > 2) {
                intent.setAction(pakageName);
                startActivity(intent);
            } else {
                // With no plugin installed, a dialog asks whether to download it; OK starts a VIEW
                // intent for the plugin download address.
                final MyAlertDialog mad = new MyAlertDialog(
                    ChooseFilesActivity.this);
                mad.setCancleName("取  消");
                mad.setMessage("pdf文档需要安装插件后才能打开，是否下载？");
                mad.setOkName("好  的");
                mad.setOkClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mad.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri
                            .parse("http://downloads.example/files/update/plugin/PDF.apk");
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                });
                mad.show();
            }
        } else{
            // The reader gets the book path and this activity's own launch intent as the go-back
            // intent; CLEAR_TOP removes activities above an existing reader instance.
            intent.setAction("android.intent.action.VIEW");
            intent.setClass(this, FBReader.class);
            intent.putExtra("BookPath", file.getPath());
            intent.putExtra("BookGoBackIntent", getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        
        // The loading dialog is hidden 500 ms later whichever branch ran.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoadingDlg();
            }
        }, 500);
    }

    @Override
    public void localListUpdated(String path) {
        // Fragment callback that shows the directory currently being listed or scanned.
        tvScanPath.setText(path);
    }

    @Override
    public void localStateUpdated(int num) {
        // The count is rendered in red through HTML. Example: num 3 gives "导入[<font
        // color='red'>3</font>]".
        String result = "导入[<font color='red'>%d</font>]";
        result = String.format(result, num);
        tvImport.setText(Html.fromHtml(result));
    }
    
    /**
     * Called by a fragment; it shows the dialog on the caller's thread, then hands the file to the
     * background thread as msg.obj.
     */
    @Override
    public void openBook(File file) {
        showLoadingDlg();
        Message msg = threadHandler.obtainMessage();
        msg.what = MSG_OPEN_BOOK;
        msg.obj = file;
        threadHandler.sendMessage(msg);
    }
}
