/*
 * Shows the user's downloaded and imported books as a three-column grid, and lets them open a
 * book, import more, or select and delete books. On create, the screen registers a local broadcast
 * receiver and then asks BookShelfService to load the shelf; the receiver fills BooksAdapter when
 * the result arrives. The shared state field switches between browse and edit mode, and
 * BooksAdapter reads it for its item count, view types and checkmark visibility. Each book's
 * selection is kept on its entity as a "0" or "1" delete flag, and selectNum mirrors how many are
 * flagged. Deletion runs on a worker thread and hands the reduced list back to the adapter on the
 * UI thread.
 */
package com.evrevex.njsw.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.log.CPLog;
import com.evrevex.njsw.cputil.ui.BottomMenuBar;
import com.evrevex.njsw.cputil.ui.CPGridSpacingItemDecoration;
import com.evrevex.njsw.cputil.ui.CPRecyclerView;
import com.evrevex.njsw.model.BookShelfEntity;
import com.evrevex.njsw.util.BookShelfService;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.plugin.PlugInUtil;
import com.talrivel.android.fbreader.plugin.PluginBean;
import com.talrivel.android.util.BitmapUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.MyAlertDialog;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.fbreader.library.Library;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookShelfActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BookShelfActivity.class.getSimpleName();
    /**
     * Action and extra key for the broadcast that carries the loaded book list; BooksLoadReceiver
     * listens for the action and reads the list under the key.
     */
    public final static String ACTION_LOAD_RESULT = "BookShelfActivity.ACTION_BROADCAST_LOAD_RESULT";
    public final static String KEY_LOAD_RESULT = "BookShelfActivity.KEY_LOAD_RESULT";
    private BooksLoadReceiver booksLoadReceiver;
    private BooksAdapter booksAdapter;

    /**
     * Two distinct mode values; the code only ever compares them for equality, so their numbers
     * carry no meaning.
     */
    private static final int STATE_BROWER = 0x1d6;
    private static final int STATE_EDIT = 0x34f;
    /**
     * Current mode. It is set to browse in loadData and re-derived from the title bar's right icon
     * in cancelDeleteClick; BooksAdapter reads it on every layout pass.
     */
    private int state;
    /**
     * Number of books whose delete flag is set, kept in step by setSelectNum.
     */
    private int selectNum;
    /**
     * Request code used by both import screens, so that returning from either one reloads the
     * shelf.
     */
    private int REQUEST_CODE_LOAD_BOOK = 10;

    //topbar
    private RelativeLayout parent;

    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivDeleteCancel;

    //底部item
    private RelativeLayout rlBottomItem;
    private TextView tvSelectnum;
    private ImageView ivSelectall;
    private Button btnDelete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_shelf);

        // The root layout is kept because showPopUp anchors the bottom menu to it.
        parent = (RelativeLayout) findViewById(R.id.activity_book_shelf_rl_parent);

        // The receiver must be registered in initData before loadData starts the service, or the
        // result broadcast could go out with no one listening.
        initUI();
        initData();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initData, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(booksLoadReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In edit mode, Back leaves edit mode through the same toggle as the cancel icon
                // instead of closing the screen.
                if (STATE_BROWER == this.state) {
                    finish();
                } else if (STATE_EDIT == this.state) {//取消删除

                    cancelDeleteClick();
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    private void initUI() {
        setTitleBarColor(findViewById(R.id.common_title_parent));

        //标题栏
        this.tvTitle = (TextView) findViewById(R.id.common_title_tv_title);
        this.tvTitle.setText(res.getString(R.string.title_book_shelf));

        // The back and right icons sit in ViewStubs, so each stub must be inflated before
        // findViewById can return its ImageView.
        ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
        viewStub.inflate();

        this.ivBack = (ImageView) findViewById(R.id.common_title_iv_back);
        ivBack.setOnClickListener(this);

        ViewStub vs = (ViewStub) findViewById(R.id.common_title_view_stub_right);
        vs.inflate();

        this.ivDeleteCancel = (ImageView) findViewById(R.id.common_title_iv_right);
        // The right icon's selected state is the switch between browse and edit mode;
        // cancelDeleteClick flips it and derives state from it.
        ivDeleteCancel.setClickable(true);
        ivDeleteCancel.setOnClickListener(this);
        ivDeleteCancel.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.book_shelf_cancel_delete_bg));


        CPRecyclerView rvList = (CPRecyclerView) findViewById(R.id.activity_book_shelf_rv_list);
        booksAdapter = new BooksAdapter();
        rvList.setAdapter(booksAdapter);

        // Three columns with a spacing of 40 passed to the item decoration; spanCount must match
        // between the layout manager and the decoration.
        final int spanCount = 3;
        final int spacing = 40;
        GridLayoutManager glManager = new GridLayoutManager(this, spanCount);
        CPGridSpacingItemDecoration itemDecoration = new CPGridSpacingItemDecoration(spanCount, spacing, true);

        rvList.addItemDecoration(itemDecoration);
        rvList.setLayoutManager(glManager);

        rvList.setOnItemClickListener(new CPRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                // In edit mode a tap flips that book's flag. Any value other than "0" counts as
                // selected, so a book flagged "1" becomes "0" and the count drops by one. Only
                // this holder's checkmark is updated; the adapter is not notified.
                if (STATE_EDIT == state) {
                    ArrayList<BookShelfEntity> books = booksAdapter.getBooks();
                    BookShelfEntity bookEntity = books.get(position);
                    boolean isSelected = !bookEntity.getDelete().equals("0");
                    isSelected = !isSelected;
                    BookViewHolder bookHolder = (BookViewHolder) holder;
                    bookHolder.selectOne.setSelected(isSelected);
                    bookEntity.setDelete((isSelected ? "1" : "0"));
                    int num = isSelected ? 1 : -1;
                    setSelectNum(selectNum + num);

                } else if (STATE_BROWER == BookShelfActivity.this.state) {
                    ArrayList<BookShelfEntity> books = booksAdapter.getBooks();
                    // In browse mode the adapter shows one extra tile after the last book. With 5
                    // books, position 5 is the import tile, and tapping it opens the import menu
                    // instead of a book.
                    if (books == null || (position == books.size())) {
                        showPopUp();
                        return;
                    }

                    BookShelfEntity bookEntity = books.get(position);
                    // The stored file name locates the book file and is also passed to openBook as
                    // the book id.
                    String path = DownloadUtil.getBookStoreFile(bookEntity.getFile_name(), false).getPath();

                    openBook(path, bookEntity.getFile_name(), bookEntity.getBook_name(), bookEntity.getFile_name());
                }

            }
        });
    }

    private void initData() {
        booksLoadReceiver = new BooksLoadReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(booksLoadReceiver, new IntentFilter(ACTION_LOAD_RESULT));
    }

    private void loadData() {
        // Each load returns to browse mode, so a reload after an import also leaves edit mode.
        this.state = STATE_BROWER;
        showLoadingDlg();

        // The result comes back asynchronously as an ACTION_LOAD_RESULT broadcast, and
        // BooksLoadReceiver hides the loading dialog that was shown just above.
        BookShelfService.startLoadBooks(getApplicationContext());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_title_iv_back: {
                finish();
                break;
            }
            case R.id.activity_book_shelf_bottom_item_iv_selectall: {
                selectAllClick(view);
                break;
            }
            case R.id.activity_book_shelf_bottom_item_btn_delete: {
                deleteSelectBooksClick();
                break;
            }
            case R.id.common_title_iv_right: {
                cancelDeleteClick();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The shelf reloads for any result code, including a cancelled import.
        if (requestCode == this.REQUEST_CODE_LOAD_BOOK) {
            loadData();
        }
    }

    private void showPopUp() {


        // Both menu entries start their import screen for a result with the same request code, so
        // onActivityResult reloads the shelf after either one.
        BottomMenuBar menuWindow = new BottomMenuBar(this, new BottomMenuBar.BottomMenuClickListener() {
            @Override
            public void bottomMenuClick(int id) {
                switch (id) {
                    case R.id.activity_book_shelf_bottom_menu_tv_local: {
                        Intent intent = new Intent();
                        intent.setClass(BookShelfActivity.this.getApplicationContext(), ChooseFilesActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_LOAD_BOOK);
                        break;
                    }
                    case R.id.activity_book_shelf_bottom_menu_tv_wifi: {
                        Intent intent = new Intent();
                        intent.setClass(BookShelfActivity.this.getApplicationContext(), WifiTransmitActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_LOAD_BOOK);
                        break;
                    }
                }
            }
        });
        //显示窗口
        menuWindow.showAtLocation(this.parent,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
    }

    /**
     * Stores the count and updates the bottom bar. The view checks are needed because the bar is
     * created only on the first switch into edit mode; before that, only the field changes.
     */
    public void setSelectNum(int num) {
        this.selectNum = num;

        if (this.tvSelectnum != null) {
            String numStr = res.getString(R.string.activity_book_shelf_select_num);
            // The string resource is used as a format pattern, with the count filled into its
            // placeholder.
            numStr = String.format(numStr, num);
            tvSelectnum.setText(numStr);
        }

        if (this.btnDelete != null) {
            // The delete button is enabled only while at least one book is selected, so a count of
            // 0 disables it.
            if (num > 0) {
                this.btnDelete.setEnabled(true);
                this.btnDelete.setSelected(true);
            } else {
                this.btnDelete.setEnabled(false);
                this.btnDelete.setSelected(false);
            }
        }
    }

    /**
     * The select-all icon's own selected state is the toggle. Turning it on flags every book "1"
     * and sets the count to the list size; turning it off clears all flags and sets the count to
     * 0.
     */
    private void selectAllClick(View v) {
        boolean isSelected = v.isSelected();
        isSelected = !isSelected;
        v.setSelected(isSelected);

        if (STATE_EDIT == this.state) {
            if (isSelected) {
                for (BookShelfEntity entity : booksAdapter.getBooks()) {
                    entity.setDelete("1");
                }
                setSelectNum(booksAdapter.getBooks().size());
            } else {
                for (BookShelfEntity entity : booksAdapter.getBooks()) {
                    entity.setDelete("0");
                }
                setSelectNum(0);
            }
        }

        // Refreshes every cell so each checkmark matches its flag.
        booksAdapter.notifyDataSetChanged();
    }

    /**
     * Flips between browse and edit mode. The icon's selected state decides the new state, so Back
     * and the icon tap stay in step.
     */
    private void cancelDeleteClick() {

        boolean isSelected = ivDeleteCancel.isSelected();
        ivDeleteCancel.setSelected(!isSelected);
        state = ivDeleteCancel.isSelected() ? STATE_EDIT : STATE_BROWER;

        // The bottom bar is inflated once, on the first switch into edit mode. After that the stub
        // has been replaced and the cached views are reused.
        if (this.rlBottomItem == null) {
            //设置底部item
            ViewStub vs = (ViewStub) findViewById(R.id.activity_book_shelf_view_stub_bottom_item);
            vs.inflate();
            rlBottomItem = (RelativeLayout) findViewById(R.id.activity_book_shelf_bottom_item);
            tvSelectnum = (TextView) findViewById(R.id.activity_book_shelf_bottom_item_tv_num);
            ivSelectall = (ImageView) findViewById(R.id.activity_book_shelf_bottom_item_iv_selectall);
            ivSelectall.setClickable(true);
            ivSelectall.setOnClickListener(this);
            btnDelete = (Button) findViewById(R.id.activity_book_shelf_bottom_item_btn_delete);
            btnDelete.setOnClickListener(this);
        }

        if (ivDeleteCancel.isSelected()) {
            rlBottomItem.setVisibility(View.VISIBLE);
        } else {
            rlBottomItem.setVisibility(View.GONE);
        }


        // The item count changes with the mode: browse adds the import tile and edit removes it. A
        // full refresh is needed so the grid and the checkmarks follow the mode.
        booksAdapter.notifyDataSetChanged();
    }

    private void deleteSelectBooksClick() {
        // A confirmation dialog appears only when something is selected; otherwise a centered
        // toast asks the user to pick books.
        if (this.selectNum > 0) {
            final MyAlertDialog mad = new MyAlertDialog(this);
            mad.setCancleName("才  不");
            mad.setMessage("主人，你真的要抛弃我吗？");
            mad.setOkName("是  的");
            mad.setIamgeId(R.drawable.ku);
            mad.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mad.dismiss();
                    // Deletion starts only after the user confirms in the dialog.
                    deleteBook();
                }
            });
            mad.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "请选择书籍", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void openBook(String path, String NamePath, String BookName, final String bookId) {
        File f = new File(path);
        // A missing file stops here with a toast, before any download or viewer launch.
        if (!f.exists()) {
            Toast.makeText(getApplicationContext(), "所选的图书不存在", Toast.LENGTH_LONG).show();
            return;
        }
        //////下载 图书的限制版本///////
        if (path.contains(Constants.BOOK_DOWNLOAD_PATH)) {
            if (!DownloadUtil.hasBookRo(DuzheInterfaceUtil.Instance().getUserId(), bookId)) {
                DownloadUtil.OnDownloadProgressListener listener = new DownloadUtil.OnDownloadProgressListener() {
                    @Override
                    public void onDownloadStatus(final Object downloadObject, DownloadUtil.DownloadStatus status, String otherMsg) {
                        switch (status) {
                            case complete: {
                                //成功后 打开回调---》下载限制版图书
                                BookShelfActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "图书权限部分下载成功", Toast.LENGTH_SHORT).show();

                                        File file = DownloadUtil.getBookStoreFile(bookId, false);
                                        // After the download completes, openBook is called again
                                        // on the UI thread with empty name fields. The restricted
                                        // file now exists, so this second call skips the download.
                                        openBook(file.getAbsolutePath(), "", "", bookId);

                                    }
                                });
                            }
                            break;
                            case failed:
                                BookShelfActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "图书权限部分下载失败", Toast.LENGTH_LONG).show();

                                    }
                                });

                                break;

                        }
                    }

                    @Override
                    public void onDownloadProgress(Object downloadObject, float current, long total, long baskProcess) {

                    }

                    @Override
                    public void onDownloadObject(Object downloadObject, Object otherData) {

                    }
                };
                DownloadUtil.beginDownloadBookRo(DuzheInterfaceUtil.Instance().getUserId(), bookId, listener, null);
            }
        }
        //////下载 图书的限制版本///////

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The extension is compared in lower case, so "Book.PDF" also takes the plugin route.
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".pdf") ||
                lowerPath.endsWith(".cbz") ||
                lowerPath.endsWith(".xps")) {
            intent.putExtra("BookPath", path);
            List<PluginBean> plugin = PlugInUtil.findPlugins(getApplicationContext());
            String pakageName = "";
            String pdfPluginPackage = "com.talrivel.fbreader.pdf";
            // Scans the installed plugins for the PDF plugin's package name; pakageName stays
            // empty if no plugin matches.
            for (PluginBean pb : plugin) {
                String ss = pb.getPakageName();
                if (ss.equals(pdfPluginPackage)) {
                    pakageName = ss;
                    break;
                }
            }
            // An empty name means no plugin was found. In that case the user is offered a browser
            // download of the plugin instead.
            if (pakageName.length() > 2) {
                // The plugin's package name is used as the intent action, so the plugin's activity
                // must declare that action.
                intent.setAction(pakageName);
                startActivity(intent);
            } else {
                final    MyAlertDialog mad = new  MyAlertDialog(this);
                mad.setCancleName("取  消");
                mad.setMessage("pdf文档需要安装插件后才能打开，是否下载？");
                mad.setOkName("好  的");
                mad.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mad.dismiss();

                        String downloadPath = "http://www.reader-app.example/files/update/plugin/PDF.apk";
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(downloadPath);
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                });
                mad.show();
            }
        } else {
            // Every other format opens in the FBReader activity. The current intent is passed
            // along so the reader can come back here, and FLAG_ACTIVITY_CLEAR_TOP removes any
            // activities above an existing reader instance.
            intent.setClass(getApplicationContext(), FBReader.class);
            intent.putExtra("BookPath", path);
            intent.putExtra("NamePath", NamePath);
            intent.putExtra("BookName", BookName);
            intent.putExtra("BookID", bookId);
            intent.putExtra("BookGoBackIntent", getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Deletes every book flagged exactly "1": its library entry, its file, its restricted file and
     * its database rows. It then replaces the adapter's list with the survivors and resets the
     * count. The loading dialog stays up until the UI-thread step hides it.
     */
    private void deleteBook() {
        showLoadingDlg("正在删除...");
        // A copy of the adapter's list, changed on the worker thread. It is handed back to the
        // adapter afterwards on the main thread.
        final ArrayList<BookShelfEntity> tmpBooks = new ArrayList<BookShelfEntity>(booksAdapter.getBooks());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = tmpBooks.size();
                // Walking from the end lets remove(i) run inside the loop without shifting items
                // not yet visited. With 4 books and flags on 1 and 3, index 3 is removed first and
                // index 1 later, and indices 0 to 2 are not moved by the first removal.
                for (int i = size - 1; i >= 0; i--) {
                    BookShelfEntity bookEntity = tmpBooks.get(i);
                    if (bookEntity.getDelete().equals("1")) {

                        String bookId = bookEntity.getFile_name();
                        // The file-level cleanup is skipped when the file name is null or empty.
                        // The database cleanup below still runs.
                        if ((bookId != null) && (!bookId.isEmpty())) {
                            File file = DownloadUtil.getBookStoreFile(bookId, false);
                            Library.Instance().removeBook(Book.getByFile(ZLFile.createFileByPath(file.getPath())), 1);
                            file.delete();
                            DownloadUtil.getBookRoFile(DuzheInterfaceUtil.Instance().getUserId(), bookId).delete();
                        }

                        String file_name = bookEntity.getFile_name();
                        BooksDatabase.Instance().deleteDownloadedBook(file_name);
                        try {
                            // Only numeric file names map to a book id. For example, "1234"
                            // deletes book 1234, while "novel.txt" or a null name throws a
                            // NumberFormatException that is caught and logged.
                            int bookid = Integer.parseInt(bookId);
                            BooksDatabase.Instance().deleteBooks(bookid);
                        } catch (Exception e) {
                            CPLog.logE(TAG, "删除操作。wifi传的书第一次返回时 由于没有图书Id而导致的错误");
                        }

                        tmpBooks.remove(i);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setBooks copies the survivors into the adapter's own list. That copy
                        // happens here on the UI thread, after the worker has finished changing
                        // tmpBooks.
                        booksAdapter.setBooks(tmpBooks);
                        booksAdapter.notifyDataSetChanged();

                        setSelectNum(0);
                        hideLoadingDlg();
                    }
                });
            }
        }).start();


    }

    /**
     * Binds the book list plus, in browse mode only, a trailing import tile. Its item count and
     * view types both read the activity's state field, so a mode switch needs a full
     * notifyDataSetChanged.
     */
    private class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types for book cells and for the import tile.
         */
        private static final int VIEW_TYPE_ITEM = 0xc1;
        private static final int VIEW_TYPE_IMPORT = 0xc2;// 导入

        /**
         * The adapter's own list. Outside callers get this same list from getBooks and change it
         * in place, for example flags and selection.
         */
        private ArrayList<BookShelfEntity> books;

        public BooksAdapter() {
            this.books = new ArrayList<BookShelfEntity>();
        }

        /**
         * Copies the entries into the existing list instead of keeping the caller's list, so the
         * caller can keep changing its own list. A null argument leaves the current contents
         * unchanged.
         */
        public void setBooks(ArrayList<BookShelfEntity> books) {
            if (books != null) {
                this.books.clear();

                for (BookShelfEntity b : books) {
                    this.books.add(b);
                }
            }
        }

        public ArrayList<BookShelfEntity> getBooks() {
            return this.books;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (VIEW_TYPE_ITEM == viewType) {
                return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_book_shelf_item, parent, false));
            } else if (VIEW_TYPE_IMPORT == viewType) {
                return new ImportViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_book_shelf_import_item, parent, false));
            }

            // Only the two view types above are ever returned by getItemViewType.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BookViewHolder) {
                BookViewHolder bookHolder = (BookViewHolder) holder;
                BookShelfEntity book = this.books.get(position);
                //封面部分
                bookHolder.title.setVisibility(View.VISIBLE);
                bookHolder.title.setText(book.getBook_name());
                loadCover(bookHolder.cover, book);

                if (STATE_BROWER == state) {
                    bookHolder.selectOne.setVisibility(View.GONE);
                } else if (STATE_EDIT == state) {
                    bookHolder.selectOne.setVisibility(View.VISIBLE);
                    // The checkmark uses the same rule as a tap: any flag other than "0" shows it
                    // as selected.
                    bookHolder.selectOne.setSelected(!book.getDelete().equals("0"));
                } else {
                    bookHolder.selectOne.setVisibility(View.GONE);
                }

            } else if (holder instanceof ImportViewHolder) {
                ImportViewHolder importHolder = (ImportViewHolder) holder;

                importHolder.cover.setImageDrawable(ContextCompat.getDrawable(BookShelfActivity.this, R.drawable.book_shelf_add_more));
            }
        }

        /**
         * Tries the locally saved cover first. If there is none, books whose cover URL contains
         * the Wi-Fi path get a generated placeholder that is saved as a cover; all other books are
         * loaded by Picasso from the URL.
         */
        private void loadCover(ImageView iv, BookShelfEntity bookEntity) {
            //优先加载本地图片
            String imagepath = bookEntity.getLocal_cover_path();
            Bitmap cover = BitmapUtil.getCoverBitmap(imagepath);
            if (cover != null) {
                iv.setImageBitmap(cover);
            } else {
                String bookFileName = bookEntity.getFile_name();
                String url = DuzheInterfaceUtil.getBookImageUrl(bookFileName, "small");

                // The check is greater than 0, not at least 0, so a URL that starts with the Wi-Fi
                // path falls through to Picasso.
                if (url.indexOf(Constants.BOOK_WIFI_PATH) > 0) {
                    String filepath = bookFileName;
                    File f = new File(bookFileName);
                    String filename;
                    // The file name may be a full path to an existing file; otherwise it is
                    // treated as a bare name, and the save path is built inside the download
                    // folder with an ".epub" suffix.
                    if (f.exists()) {
                        filename = f.getName();
                    } else {
                        filename = bookFileName;
                        filepath = Constants.BOOK_DOWNLOAD_PATH + filepath + ".epub";
                    }
                    // The second dot-separated part becomes the type label. For example,
                    // "novel.txt" gives "txt" and "a.b.epub" gives "b". A name with no dot uses
                    // the name itself as the title and "epub" as the label.
                    String[] nameParts = filename.split("\\.");
                    Bitmap bitmap;
                    if (nameParts.length > 1) {
                        bitmap = BitmapUtil.getDefaultBitmap(null, Color.rgb(0xca, 0xca, 0xca), bookEntity.getBook_name(), nameParts[1]);
                    } else {
                        bitmap = BitmapUtil.getDefaultBitmap(null, Color.rgb(0xca, 0xca, 0xca), nameParts[0], "epub");
                    }

                    iv.setImageBitmap(bitmap);

                    // The generated bitmap is written to the cover folder, keyed by filepath.
                    BitmapUtil.saveImage(bitmap, filepath, Constants.BOOK_COVER_PATH);
                } else {
                    Picasso.with(BookShelfActivity.this).load(url).placeholder(R.drawable.defaultbook).into(iv);
                }
            }
        }

        @Override
        public int getItemCount() {
            // With 5 books, browse mode reports 6 items and edit mode reports 5.
            return STATE_BROWER == state ? this.books.size() + 1 : this.books.size();//非编辑模式下显示"导入"
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position one past the last book, in browse mode, is the import tile.
            return (STATE_BROWER == state && this.books.size() == position) ? VIEW_TYPE_IMPORT : VIEW_TYPE_ITEM;
        }
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;

        /**
         * Checkmark shown only in edit mode, with its selected state taken from the book's flag.
         */
        ImageView selectOne;//编辑状态下 选择图片

        public BookViewHolder(View view) {
            super(view);

            cover = (ImageView) view.findViewById(R.id.activity_book_shelf_item_iv_cover);
            title = (TextView) view.findViewById(R.id.activity_book_shelf_item_tv_title);
            selectOne = (ImageView) view.findViewById(R.id.activity_book_shelf_item_iv_select_one);
        }
    }

    class ImportViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;

        public ImportViewHolder(View itemView) {
            super(itemView);

            cover = (ImageView) itemView.findViewById(R.id.activity_book_shelf_import_item_iv_cover);
        }
    }

    /**
     * Handles the load result: it hides the loading dialog and replaces the adapter's contents. A
     * missing list is treated as an empty shelf, so only the import tile shows.
     */
    private class BooksLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            hideLoadingDlg();
            Bundle bundle = intent.getExtras();
            // The list travels as a Serializable or Parcelable extra under KEY_LOAD_RESULT, so the
            // cast relies on the sender putting an ArrayList there.
            ArrayList<BookShelfEntity> bookList = (ArrayList<BookShelfEntity>) bundle.get(KEY_LOAD_RESULT);
            if (bookList == null) {
                bookList = new ArrayList<BookShelfEntity>();
            }
            booksAdapter.setBooks(bookList);
            booksAdapter.notifyDataSetChanged();
        }
    }
}
