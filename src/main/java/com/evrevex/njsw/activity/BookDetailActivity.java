/*
 * Book detail screen. It gets the book either as an object in the intent or as an integer id that
 * is fetched from the server, then records a footprint and fills in the title, author, summary and
 * cover. The single button downloads or opens the book, and only after a Wi-Fi check passes. A
 * book counts as downloaded when the download folder holds a file whose name before the last dot
 * equals the book id. Download callbacks are turned into messages on a Handler created with the
 * activity, and those messages update the progress bar and button.
 */
package com.evrevex.njsw.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.log.CPLog;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.FootPrintModel;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.DownloadUtil;
import com.evrevex.njsw.util.NjswWifi;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.countrysidebookhouse.HorizontalProgressBarWithNumber;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 图书详情页
 */
public class BookDetailActivity extends BaseActivity
    implements DownloadUtil.OnDownloadProgressListener {

  /**
   * Callers set one of these two actions and put the matching extra: a BookDetailInfo object, or
   * an int id for the id action.
   */
  public static final String ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID = "ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID";
  public static final String ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT = "ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT";
  public static final String KEY_BOOK_DETAIL_INFO_BY_OBJECT = "KEY_BOOK_DETAIL_INFO_BY_OBJECT";
  public static final String KEY_BOOK_DETAINL_INFO_BY_ID = "KEY_BOOK_DETAINL_INFO_BY_ID";

  private static final String TAG = BookDetailActivity.class.getSimpleName();

  /**
   * These are Handler message codes: progress updates use mDownloading and final statuses use
   * mComplete.
   */
  private final byte mDownStart = -1;
  private final byte mDownloading = 1;
  private final byte mComplete = 2;

  private BookDetailInfo book;

  private TextView tvAuthor;
  private TextView tvSummary;
  private TextView tvBookTitle;
  private ImageView ivCover;
  private TextView tvTitle;
  private Button btnRead;
  private String downLoadText;
  private String readText;
  private HorizontalProgressBarWithNumber mProgress;
  /**
   * Set by the download callbacks just before a completion message is sent, and shown when a
   * failed status is handled.
   */
  private String failMsg = "";
  /**
   * Empty until an intent id or a loaded book supplies it; the button state is rechecked whenever
   * it changes.
   */
  private String bookId = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_book_detail);

    // Asks for storage write access on Android 6 and later; the granted branch is empty, so the
    // screen carries on either way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      RxPermissions rxPermissions = new RxPermissions(this);
      rxPermissions
          .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          .subscribe(granted -> {
            if (granted) {
            }
          });
    }
    initUI();

    // The object action takes priority. If neither action matches, the screen keeps its empty
    // fields.
    if (jumpFromObject()) {
      saveFootPrint();
      updateUI();
    } else if (jumpFromId()) {
      loadBookById();
    }
  }

  private void saveFootPrint() {
    FootPrintModel fpModel = new FootPrintModel();
    fpModel.saveFootPrint(book);
  }

  private boolean jumpFromObject() {
    Intent intent = getIntent();
    String action = intent.getAction();
    if (action != null && action.equals(ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT)) {
      Bundle bundle = intent.getExtras();
      if (bundle == null) {
        return false;
      }
      // The extra must be a BookDetailInfo, or the cast throws.
      book = (BookDetailInfo) bundle.get(KEY_BOOK_DETAIL_INFO_BY_OBJECT);
      if (book == null) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private boolean jumpFromId() {
    Intent intent = getIntent();
    String action = intent.getAction();
    if (action != null && action.equals(ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID)) {
      // The int extra is turned into a string, e.g. 123 becomes "123"; the -1 default means the
      // extra is missing, so the id path is rejected.
      bookId = intent.getIntExtra(KEY_BOOK_DETAINL_INFO_BY_ID, -1) + "";
      if (bookId.equals("-1")) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  private void initUI() {
    downLoadText = res.getString(R.string.book_info_download);
    readText = res.getString(R.string.book_info_read);

    setTitleBarColor(findViewById(R.id.common_title_parent));
    tvTitle = (TextView) findViewById(R.id.common_title_tv_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
    viewStub.inflate();
    ImageView back = (ImageView) findViewById(R.id.common_title_iv_back);
    back.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BookDetailActivity.this.finish();
      }
    });

    tvAuthor = (TextView) findViewById(R.id.activity_book_detail_tv_author);
    tvSummary = (TextView) findViewById(R.id.activity_book_detail_tv_summary);
    tvSummary.setMovementMethod(new ScrollingMovementMethod());
    tvBookTitle = (TextView) findViewById(R.id.activity_book_detail_tv_title);
    ivCover = (ImageView) findViewById(R.id.activity_book_detail_iv_cover);
    btnRead = (Button) findViewById(R.id.activity_book_detail_btn_read);
    btnRead.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkWifiState();
      }
    });
    // For the object path bookId is still empty here; it is set and the state is rechecked in
    // updateUI.
    checkBtnReadstate();

    mProgress = (HorizontalProgressBarWithNumber) findViewById(R.id.activity_book_detail_downloadProgress);
    mProgress.setVisibility(View.INVISIBLE);
  }

  private void checkBtnReadstate() {
    if (isDownloaded(bookId)) {
      btnRead.setSelected(true);
      btnRead.setText(readText);
    } else {
      btnRead.setSelected(false);
      btnRead.setText(downLoadText);
    }
  }

  private void updateUI() {
    if (book != null) {
      tvAuthor.setText(book.getAuthorName());
      tvBookTitle.setText(book.getBookName());
      tvSummary.setText("      " + book.getBookSummary());
      tvTitle.setText(book.getBookName());

      Picasso.with(this)
          .load(book.getCoverUrl())
          .placeholder(R.drawable.defaultbook) // 默认封面
          .into(ivCover);

      // This is the only place bookId is taken from the book; in the id path it is replaced by the
      // server's book_id.
      bookId = book.getBookId();
      checkBtnReadstate();
    }
  }

  /**
   * Fetches the book by id and reads the name, id, author and summary from the response's "data"
   * object. No cover URL is set in this path.
   */
  private void loadBookById() {
    HashMap<String, String> params = new HashMap<>();
    params.put("book_id", bookId);

    CPHttp http = new CPHttp("book", "getinfo", params);
    http.setListener(new CPHttpResultListener() {
      @Override
      public void onStart() {
        // 显示加载界面
        showLoadingDlg();
      }

      @Override
      public void onError(String errMsg, String errorCode) {
        hideLoadingDlg();
        CPLog.logD(TAG, "book getinfo:" + errMsg);
      }

      @Override
      public void onSuccess(JSONObject result) {
        hideLoadingDlg();
        try {
          // A missing field throws; it is logged and the user is told loading failed.
          JSONObject bookInfoObjJson = result.getJSONObject("data");
          book = new BookDetailInfo();
          book.setBookName(bookInfoObjJson.getString("book_name"));
          book.setBookId(bookInfoObjJson.getString("book_id"));
          book.setAuthorName(bookInfoObjJson.getString("book_author"));
          book.setBookSummary(bookInfoObjJson.getString("book_desc"));

          saveFootPrint();
          updateUI();
        } catch (Exception e) {
          CPLog.logD(TAG, "book getinfo:" + e.getMessage());
          Toast.makeText(BookDetailActivity.this, "图书信息加载失败", Toast.LENGTH_SHORT).show();
        }
      }
    });
    http.doPostRequest();
  }

  /**
   * The loading dialog covers the Wi-Fi check. The singleton's listener is replaced on each click,
   * so only the latest screen gets the result.
   */
  private void checkWifiState() {
    showLoadingDlg();
    NjswWifi.Instance().setListener(new NjswWifi.NjswWifiListener() {
      @Override
      public void onCheckSuccess(boolean isCorrectWifi) {
        hideLoadingDlg();
        if (isCorrectWifi) {
          if (!isDownloaded(bookId)) {
            downloadBook();
          } else {
            // Reading starts only when the button shows the read label, i.e. its state was last
            // set to downloaded.
            if (btnRead.getText().equals(readText)) { // 阅读
              readBook();
            }
          }
        } else {
          Toast.makeText(BookDetailActivity.this, "请在农家书WIFI下阅读此书。", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onCheckFailed(String errorMsg) {
        hideLoadingDlg();
        Toast.makeText(BookDetailActivity.this, "请在农家书WIFI下阅读此书--" + errorMsg, Toast.LENGTH_SHORT).show();
      }
    }).check();
  }

  /**
   * Example: for id "123", a file "123.epub" matches. Only the last extension is cut, so
   * "123.tmp.epub" becomes "123.tmp" and does not match.
   */
  private boolean isDownloaded(String bookid) {
    boolean result = false;
    String path = Constants.BOOK_DOWNLOAD_PATH;
    File file = new File(path);
    if (file.exists()) {
      String[] fileNames = file.list();
      int total = fileNames.length;
      String temp;
      for (int i = 0; i < total; i++) {
        temp = fileNames[i];
        // files without an extension are not downloaded books
        int dot = temp.lastIndexOf(".");
        if (dot < 0) {
          continue;
        }
        temp = temp.substring(0, dot);
        if (temp.equals(bookid) || temp == bookid) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * The button stays disabled until a complete, failed or canceled message re-enables it. The
   * current time in milliseconds serves as a task id.
   */
  private void downloadBook() {
    btnRead.setEnabled(false);
    String taskId = System.currentTimeMillis() + "";
    DownloadUtil.beginDownloadBook(bookId, false, this, taskId);
  }

  private void readBook() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setClass(this, FBReader.class);
    intent.putExtra("BookGoBackIntent", getIntent());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // 传书籍路径
    boolean isPreview = false;
    // Preview ids carry a "p" prefix, e.g. "p42" becomes "42" with isPreview true. The bookId
    // field itself is changed, so later download checks use "42".
    if (bookId.startsWith("p")) {
      bookId = bookId.substring(1);
      isPreview = true;
    }
    intent.putExtra("BookPath", DownloadUtil.getBookStoreFile(bookId, isPreview).getPath());
    startActivity(intent);
  }

  /**
   * Runs on the thread that created the activity, so download callbacks can update views through
   * messages.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      int flag = msg.what;
      if (mDownloading == flag) {
        if (!mProgress.isShown()) {
          mProgress.setVisibility(View.VISIBLE);
        }
        mProgress.setProgress(msg.arg1);
      } else if (mComplete == flag) {
        DownloadUtil.DownloadStatus status = (DownloadUtil.DownloadStatus) msg.obj;
        if (status == DownloadUtil.DownloadStatus.complete) {
          if (mProgress.isShown()) {
            mProgress.setVisibility(View.INVISIBLE);
          }
          btnRead.setEnabled(true);
        } else if (status == DownloadUtil.DownloadStatus.failed) {
          Toast.makeText(BookDetailActivity.this, "失败！" + failMsg, Toast.LENGTH_LONG).show();
          btnRead.setEnabled(true);
        } else if (status == DownloadUtil.DownloadStatus.canceled) {
          Toast.makeText(BookDetailActivity.this, "下载取消", Toast.LENGTH_LONG).show();
          btnRead.setEnabled(true);
        }
        // The button state is recomputed after every final status, so a finished download switches
        // the label to read.
        checkBtnReadstate();
      }
    }
  };

  @Override
  public void onDownloadObject(Object downloadObj, Object obj) {
    // A null download object is reported as a failed completion with a "book not found" message; a
    // non-null object triggers nothing here.
    if (downloadObj == null) {
      Message msg = mHandler.obtainMessage();
      msg.what = mComplete;
      msg.obj = DownloadUtil.DownloadStatus.failed;
      failMsg = "图书不存在";
      mHandler.sendMessage(msg);
    }
  }

  @Override
  public void onDownloadStatus(Object downloadObj, DownloadUtil.DownloadStatus status,
      String errMsg) {
    Message msg = mHandler.obtainMessage();
    msg.what = mComplete;
    msg.obj = status;
    failMsg = errMsg;
    mHandler.sendMessage(msg);
  }

  @Override
  public void onDownloadProgress(Object downloadObject, float progress, long total, long current) {
    Message msg = mHandler.obtainMessage();
    msg.what = mDownloading;
    // Rounds to the nearest whole percent, e.g. 42.6 + 0.5 = 43.1 truncates to 43.
    msg.arg1 = (int) (progress + 0.5f);
    mHandler.sendMessage(msg);
  }

}
