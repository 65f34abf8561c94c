/*
 * Shows one book's details and the actions allowed on it. A background thread fetches the book's
 * JSON by the id in the launching intent, and setBookInfo fills the views and picks which of the
 * buy, try, download, read and add-to-cart buttons are visible from local files, price, bought and
 * preview flags. Download callbacks arrive off the UI thread and are posted to it, where they
 * drive one lazily created progress dialog; downloadStatus and downloadObj are shared between
 * those callbacks and the dialog's cancel handling. Buying and scoring run on their own threads
 * and report back through runOnUiThread. The cart-count listener is registered at the end of
 * onCreate and unregistered in onDestroy.
 */
package com.evrevex.njsw.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.util.CartUtil;
import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.ImageCache;
import com.talrivel.android.util.PersistDataCache;
import com.talrivel.android.util.SystemUtil;
import com.talrivel.fbreader.Paths;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoActivity extends Activity implements
		DownloadUtil.OnDownloadProgressListener, 
		CartUtil.OnCartCountListener {
	
	/**
	 * Intent extra keys read by updateByIntent; the force flag defaults to false when absent.
	 */
	public static final String EXTRA_BOOK_ID = "bookId";
	public static final String EXTRA_FORCE_REMOTE = "forceRemote";
	
	/**
	 * Collapsed line count for the description. It is an Integer so it can be compared with equals
	 * against the Integer stored as the expand button's tag.
	 */
	private static final Integer MAX_LINES = 3;
	/**
	 * Used as the tag key that holds the expand button's current line limit, and also passed as an
	 * argument to ImageCache.loadAsync for the cover.
	 */
	private static final int ID_BUTTONEXPAND1 = R.id.buttonExpand1;
	
	/**
	 * Slots in the buttons array; onCreate fills each slot from a layout id.
	 */
	private static final int IDX_BUTTON_BUY = 0;
	private static final int IDX_BUTTON_TRY = 1;
	private static final int IDX_BUTTON_COLLECTION = 2;
	private static final int IDX_BUTTON_ADD_TO_CART = 3;
	private static final int IDX_BUTTON_SHARE = 4;
	private static final int IDX_BUTTON_EXPAND = 5;
	private static final int IDX_BUTTON_CATALOG = 6;
	private static final int IDX_BUTTON_DOWNLOAD = 7;
	private static final int IDX_BUTTON_READ = 8;

	private final DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();

	/**
	 * Slots hold name, author, word count, price, original price (struck through), discount and
	 * description, in that order.
	 */
	private final TextView[] textViews = new TextView[7];

	private final View[] buttons = new View[9];

	private RatingBar ratingBar1;

	private JSONObject bookData;
	
	private boolean bookBought = false;
	
	/**
	 * Stays NaN until book_price parses; NaN == 0 is false, so an unparsed price falls through to
	 * the bought or buy branch in setBookInfo.
	 */
	private float bookPrice = Float.NaN;
	
	private boolean bookHasPreview;
	
	private boolean bookIsVirtual;
	
	/**
	 * Set only by the cover image callback when a file and drawable arrived; the share button
	 * reads it to decide between an image or plain-text share.
	 */
	private boolean bookHasCover = false;
	
	protected File bookCoverFile;

	private String bookId;
	
	/**
	 * Last status handled by doDownloadStatus; the dialog's cancel listener reads it to decide
	 * whether to cancel.
	 */
	private DownloadUtil.DownloadStatus downloadStatus = DownloadUtil.DownloadStatus.pending;

	private ProgressDialog progressDialog;

	/**
	 * Download handle delivered by onDownloadObject and passed to DownloadUtil.cancel.
	 */
	private Object downloadObj;

	/**
	 * Tells doDownloadStatus which button to hide once a download completes: true for the preview,
	 * false for the full book.
	 */
	private boolean downloadingPreview = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info);
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.buttonCart).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BookInfoActivity.this, CartActivity.class);
				startActivity(intent);
			}
		});

		textViews[0] = (TextView) findViewById(R.id.textView1);
		textViews[1] = (TextView) findViewById(R.id.textView2);
		textViews[2] = (TextView) findViewById(R.id.textView3);
		
		textViews[3] = (TextView) findViewById(R.id.textView4);
		textViews[4] = (TextView) findViewById(R.id.textView5);
		textViews[5] = (TextView) findViewById(R.id.textView6);
		
		textViews[6] = (TextView) findViewById(R.id.textView7);

		buttons[IDX_BUTTON_BUY] = findViewById(R.id.button1);
		buttons[IDX_BUTTON_TRY] = findViewById(R.id.buttonSearch);
		buttons[IDX_BUTTON_COLLECTION] = findViewById(R.id.button3);
		buttons[IDX_BUTTON_ADD_TO_CART] = findViewById(R.id.button4);
		
		buttons[IDX_BUTTON_SHARE] = findViewById(R.id.button5);
		buttons[IDX_BUTTON_EXPAND] = findViewById(R.id.button6);
		
		buttons[IDX_BUTTON_CATALOG] = findViewById(R.id.button7);
		buttons[IDX_BUTTON_DOWNLOAD] = findViewById(R.id.button8);
		
		buttons[IDX_BUTTON_READ] = findViewById(R.id.button9);

		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		
		// 评分
		ratingBar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// fromUser skips changes made by setRating in setBookInfo, and a null bookId means
				// the data has not loaded yet.
				if(fromUser && bookId != null){
					// The cast truncates, so a rating of 3.5 is sent as 3.
					final int bookScore = (int)rating;
					new BookScoreThread(bookScore).start();
				}
			}
		});

		textViews[6].setMaxLines(MAX_LINES);
		// The tag records the current line limit, so the click handler can tell collapsed from
		// expanded without a separate field.
		buttons[IDX_BUTTON_EXPAND].setTag(ID_BUTTONEXPAND1, MAX_LINES);
		buttons[IDX_BUTTON_EXPAND].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				// Collapsed state: the limit is lifted and the button hides itself, so in practice
				// expanding happens once per screen.
				if (MAX_LINES.equals(v.getTag(ID_BUTTONEXPAND1))) {
					v.setTag(ID_BUTTONEXPAND1, Integer.MAX_VALUE);
					textViews[6].setMaxLines(Integer.MAX_VALUE);
					tv.setText("收拢");
					v.setVisibility(View.GONE);
				} else {
					v.setTag(ID_BUTTONEXPAND1, MAX_LINES);
					textViews[6].setMaxLines(MAX_LINES);
					tv.setText("展开");
				}
			}

		});

		// Adds strike-through to the original-price view while keeping its existing paint flags.
		textViews[4].getPaint().setFlags(textViews[4].getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		buttons[IDX_BUTTON_BUY].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the button before starting the thread stops a second tap from starting
				// a second purchase; BookBuyThread re-enables it on the UI thread.
				if(v.getVisibility() == View.VISIBLE && v.isEnabled() && bookId != null){
					v.setEnabled(false);
					new BookBuyThread(v).start();
				}		
			}

		});

		buttons[IDX_BUTTON_DOWNLOAD].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getVisibility() == View.VISIBLE && v.isEnabled() && bookId != null){
					v.setEnabled(false);
					// The listener is this activity, so progress and status arrive through
					// onDownloadProgress, onDownloadStatus and onDownloadObject.
					downloadingPreview = false;
					DownloadUtil.beginDownloadBook(bookId, false, BookInfoActivity.this, null);
				}
			}

		});
		buttons[IDX_BUTTON_TRY].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getVisibility() == View.VISIBLE && bookId != null){
					v.setEnabled(false);
					downloadingPreview = true;
					// Passing true requests the preview copy rather than the full book.
					DownloadUtil.beginDownloadBook(bookId, true, BookInfoActivity.this, null);
				}
			}

		});
		buttons[IDX_BUTTON_READ].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getVisibility() == View.VISIBLE){
					String bookUrl = null;
					try{
						// A local full book is preferred over a preview. The full book also needs
						// a per-user Ro file; if that is missing it is downloaded first and this
						// handler returns, leaving DownloadBookRoProgressListener to open the
						// reader.
						if(DownloadUtil.hasBook(bookId, false)){
							bookUrl = DownloadUtil.getBookStoreFile(bookId, false).getAbsolutePath();
							if(!DownloadUtil.hasBookRo(inter.getUserId(), bookId)){
								DownloadUtil.beginDownloadBookRo(inter.getUserId(), bookId, new DownloadBookRoProgressListener(), null);
								return;
							}
						}else if(DownloadUtil.hasBook(bookId, true)){
							bookUrl = DownloadUtil.getBookStoreFile(bookId, true).getAbsolutePath();
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(bookUrl != null){
						Intent intent = new Intent(BookInfoActivity.this, FBReader.class);
						intent.putExtra("BookPath", bookUrl);
						startActivity(intent);
					}
				}
			}

		});

		buttons[IDX_BUTTON_ADD_TO_CART].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getVisibility() == View.VISIBLE){
					// The is_virtual flag selects put rather than add on the shared CartUtil
					// instance.
					if(bookIsVirtual){
						CartUtil.getInstance().put(bookId);
					}else{
						CartUtil.getInstance().add(bookId);
					}
				}
			}

		});
		buttons[IDX_BUTTON_SHARE].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (bookData != null) {
					try {
						final String bookDesc = bookData.getString("book_desc");
						final String text = String.format(
								"图书分享《%s》：\r\n" + 
								"%s\r\n" + 
								"\r\n" + 
								"%s\r\n" + 
								"\r\n" + 
								"读者云图",
								bookData.getString("book_name"),
								bookData.getString("book_author"),
								bookDesc
						);
						Intent intent = new Intent(Intent.ACTION_SEND);
						// The cover is copied into the public Pictures directory, or a Pictures
						// folder under Paths.cardDirectory() when that is missing, with ".jpg"
						// appended, and shared as an image stream.
						if(bookHasCover){
							File fc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
							if(fc == null || !fc.exists()){
								fc = new File(Paths.cardDirectory() + File.separatorChar + "Pictures");
							}
							File fs = new File(fc, bookCoverFile.getName() + ".jpg");
							Log.d("share", fs.getPath());
							SystemUtil.copyFile(bookCoverFile, fs, true);
							intent.setType("image/*");
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fs));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}else{
							intent.setType("text/plain");
						}
						// The same text goes into EXTRA_TEXT and the sms_body and mms_body extras,
						// so messaging targets also receive it.
						intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						intent.putExtra("sms_body", text);
						intent.putExtra("mms_body", text);
						startActivity(Intent.createChooser(intent, getTitle()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		});
		
		// Called after every listener is set, so the loaded data finds the buttons ready.
		updateByIntent();
		
		CartUtil.registerCartCountListener(this);
	}

	protected void updateByIntent() {
		// This local bookId shadows the field; the field is set only when setBookInfo reads
		// book_id from the fetched data.
		final String bookId = getIntent().getStringExtra(BookInfoActivity.EXTRA_BOOK_ID);
		final boolean forceRemote = getIntent().getBooleanExtra(BookInfoActivity.EXTRA_FORCE_REMOTE, false);
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Runs on the worker thread so the UI thread is not held by the lookup; a null
				// result is ignored by setBookInfo.
				final JSONObject data = inter.getBookFullInfo(bookId, forceRemote);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setBookInfo(data);
					}
				});
			}
			
		}, "BookInfoActivity get data thread").start();
	}

	@Override 
	protected void onNewIntent(Intent intent) {
	    // setIntent first, because updateByIntent reads its extras from getIntent().
	    setIntent(intent);
	    updateByIntent();
	}

	@Override
	protected void onDestroy() {
		CartUtil.unregisterCartCountListener(this);
		super.onDestroy();
	}

	private void setBookInfo(JSONObject data) {
		if (data != null) {
			try {
				this.bookData = data;
				this.bookId = data.getString("book_id");
				textViews[0].setText(data.getString("book_name"));
				
				// Cleared before the async cover load so a share cannot use the previous book's
				// cover while the new one loads.
				bookHasCover = false;
				bookCoverFile = null;
				ImageCache.getInstance().loadAsync(DuzheInterfaceUtil.getBookImageUrl(bookId, "small"), "small_cover", 
						(ImageView)findViewById(R.id.imageView1), ID_BUTTONEXPAND1, this,false, new ImageCache.ImageCallback() {
					
					@Override
					public void onImageLoaded(Drawable image,String url,File file) {
						if (file != null && file.exists() && image != null) {
							bookHasCover = true;
							bookCoverFile = file;
						}
					}
				});
				
				try {
					long markPeople = data.getLong("mark_people");
					long totalPoint = data.getLong("total_point");
					// Average score is total over voters, e.g. 45 points from 10 people gives 4.5;
					// zero voters shows 0 instead of dividing by zero.
					if (markPeople != 0) {
						ratingBar1.setRating(totalPoint * 1.0F / markPeople);
					} else {
						ratingBar1.setRating(0);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				textViews[1].setText("作者:" + data.getString("book_author"));
				
				textViews[2].setText("字数:" + data.getString("book_wc"));
				
				final String priceText = data.getString("book_price");
				final String originalPriceText = data.getString("book_orginal_price");
				final float price;
				textViews[3].setText(priceText);
				textViews[4].setText(originalPriceText);
				try {
					// Discount is price over original times ten, e.g. 24 / 40 * 10 = 6.0;
					// Math.floor returns a double, so the label reads "6.0折". NaN results, such as
					// 0/0, leave the label untouched.
					this.bookPrice = price = Float.parseFloat(priceText);
					final float discount = price / Float.parseFloat(originalPriceText) * 10f;
					if(!Float.isNaN(discount)){
						textViews[5].setText(Double.toString(Math.floor(discount)) + "折");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// If either key is missing or not a boolean, the field keeps its previous value
				// and only a debug log is written.
				try{
					bookBought = data.getBoolean("book_bought");			
				}catch (Exception e){
					Log.d(null, "data.getBoolean(\"" + "book_bought" + "\") failed: " + e.toString()); 
				}

				try{
					bookHasPreview = data.getBoolean("book_has_preview");			
				}catch (Exception e){
					Log.d(null, "data.getBoolean(\"" + "book_has_preview" + "\") failed: " + e.toString()); 
				}
				
				bookIsVirtual = (data.getInt("is_virtual") != 0);
				
				// All buttons are reset to a baseline first, since setBookInfo can run again for a
				// new intent. Example: no local copy, preview available, price 12, not bought
				// gives Try, Buy and Add to cart.
				buttons[IDX_BUTTON_READ].setVisibility(View.GONE);
				buttons[IDX_BUTTON_ADD_TO_CART].setVisibility(View.VISIBLE);
				buttons[IDX_BUTTON_TRY].setVisibility(View.GONE);
				buttons[IDX_BUTTON_DOWNLOAD].setVisibility(View.GONE);
				buttons[IDX_BUTTON_BUY].setVisibility(View.GONE);
				// A local full book shows only Read; otherwise a local preview shows "阅读预览", and a
				// free or bought book shows Download while a priced, unbought one shows Buy.
				if(DownloadUtil.hasBook(bookId, false)){
					((Button)buttons[IDX_BUTTON_READ]).setText("阅读");
					buttons[IDX_BUTTON_READ].setVisibility(View.VISIBLE);
					buttons[IDX_BUTTON_ADD_TO_CART].setVisibility(View.GONE);
				}else{
					if(DownloadUtil.hasBook(bookId, true)){
						((Button)buttons[IDX_BUTTON_READ]).setText("阅读预览");
						buttons[IDX_BUTTON_READ].setVisibility(View.VISIBLE);
					}else if(bookHasPreview){
						buttons[IDX_BUTTON_TRY].setVisibility(View.VISIBLE);
					}
					
					if(bookPrice == 0){
						buttons[IDX_BUTTON_DOWNLOAD].setVisibility(View.VISIBLE);
						buttons[IDX_BUTTON_ADD_TO_CART].setVisibility(View.GONE);
					}else if(bookBought){
						buttons[IDX_BUTTON_ADD_TO_CART].setVisibility(View.GONE);
						buttons[IDX_BUTTON_DOWNLOAD].setVisibility(View.VISIBLE);
					}else{
						buttons[IDX_BUTTON_BUY].setVisibility(View.VISIBLE);
					}
				}
				
				textViews[6].setText(data.getString("book_desc"));
				
				// Buying and downloading need a login; these buttons stay visible but disabled
				// without one.
				buttons[IDX_BUTTON_BUY].setEnabled(inter.hasLogin());
				buttons[IDX_BUTTON_DOWNLOAD].setEnabled(inter.hasLogin());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_book_info, menu);
		return true;
	}

	@Override
	public void onDownloadStatus(Object downloadObject, final DownloadUtil.DownloadStatus status,
			final String otherMsg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doDownloadStatus(status, otherMsg);
			}
		});
	}
	
	/**
	 * close dismisses the dialog and finished re-enables Try and Download. Pending and downloading
	 * keep both false; failed keeps the dialog up to show the message but re-enables the buttons;
	 * canceled and complete do both.
	 */
	protected void doDownloadStatus(DownloadUtil.DownloadStatus status, String otherMsg) {
		downloadStatus = status;
		String msg = "";
		boolean close = true;
		boolean finished = true;
		switch(status){
			case pending:
				msg = "等待中";
				close = finished = false;
				break;
			case canceled:
				msg = "取消";
				break;
			case complete:
				msg = "完成";
				break;
			case failed:
				msg = "失败";
				close = false;
				break;
			case downloading:
				msg = "下载中";
				close = finished = false;
				break;
		}
		if(otherMsg != null && otherMsg.length() > 0){
			msg = msg + "  " + otherMsg;
		}
		// One dialog is reused across callbacks and recreated after each dismiss, which also sets
		// the field to null.
		if(progressDialog == null){
			createProgressDialog(msg);
		}
		progressDialog.show();
		progressDialog.setMessage(msg);
		if(close){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(finished){
			buttons[IDX_BUTTON_TRY].setEnabled(true);
			buttons[IDX_BUTTON_DOWNLOAD].setEnabled(true);
		}
		// After a full download the stored preview file is deleted, with any error ignored, and
		// Read becomes visible either way.
		if(status == DownloadUtil.DownloadStatus.complete){
			if(downloadingPreview)
				buttons[IDX_BUTTON_TRY].setVisibility(View.GONE);
			else{
				try {
					DownloadUtil.getBookStoreFile(bookId, true).delete();
				} catch (Exception e) {}
				buttons[IDX_BUTTON_DOWNLOAD].setVisibility(View.GONE);
			}
			buttons[IDX_BUTTON_READ].setVisibility(View.VISIBLE);
		}
	}

	private void createProgressDialog(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("下载");
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		// Starts indeterminate; doDownloadProgress switches to a bar once a positive total is
		// reported.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Routing the button through cancel() means the OnCancelListener handles
						// both this button and the back key.
						progressDialog.cancel();
					}
				});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				// Only an active download is cancelled; other statuses just close the dialog.
				switch(downloadStatus){
					case downloading:
					case pending:
						DownloadUtil.cancel(downloadObj);
						break;
				}
			}
		});
	}

	@Override
	public void onDownloadProgress(Object downloadObject,
			final float progress, final long total, final long current) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doDownloadProgress(progress, total, current);
			}
		});
	}
	
	protected void doDownloadProgress(float progress, long total,
			long current) {
		if(progressDialog != null){
			// A total of zero or less keeps the bar indeterminate; otherwise progress is
			// truncated, e.g. 42.7 shows as 42 on a bar whose max is 100.
			if (total <= 0) {
				progressDialog.setIndeterminate(true);
			} else {
				progressDialog.setIndeterminate(false);
				progressDialog.setProgress((int) progress);
			}
		}
	}

	@Override
	public void onDownloadObject(Object downloadObject, Object otherData) {
		// A null handle is reported through the same status path as a failure, so the dialog shows
		// "失败  下载失败" and the buttons are re-enabled.
		downloadObj = downloadObject;
		if(downloadObj == null){
			onDownloadStatus(downloadObject, DownloadUtil.DownloadStatus.failed, "下载失败");
		}
	}

	@Override
	public void onCartCountChanged(final int count) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final TextView v = (TextView) findViewById(R.id.textViewCartCount);
				if(v != null){
					// A count of zero hides the badge; the view may be absent from the layout,
					// hence the null check.
					v.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
					v.setText(Integer.toString(count));
				}
			}
		});
	}
	
	/**
	 * Runs the purchase off the UI thread and applies the result on it; the button passed in is
	 * re-enabled on every path.
	 */
	private final class BookBuyThread extends Thread {
		private final View v;

		private BookBuyThread(View v) {
			this.v = v;
			setName("BookBuyThread");
		}

		@Override
		public void run() {
			final JSONObject ret;
			try {
				ret = inter.buyBook(bookId);
			} catch(DuzheInterfaceUtil.NotLoginExeption e){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(BookInfoActivity.this, DuzheInterfaceUtil.NotLoginExeption.ErrorMssage, Toast.LENGTH_LONG).show();
						v.setEnabled(true);
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// msg is optional in the response; a missing code is caught and only logged,
					// while finally still re-enables the button.
					try {
						String msg = null;
						try {
							msg = ret.getString("msg");
						} catch (Exception e) {
						}
						try {
							final String code = ret.getString("code");
							// Code "100" means success: Buy hides, Download appears, and the
							// cached entry keyed "inter_book_full_" plus the id is removed.
							if("100".equals(code)){
								v.setVisibility(View.GONE);
								buttons[IDX_BUTTON_DOWNLOAD].setVisibility(View.VISIBLE);
								PersistDataCache.getInstance().remove("inter_book_full_" + bookId);
							}else{
								// Falls back to a fixed failure message when the server gives
								// none.
								if(msg == null) msg = "购买失败";
								Toast.makeText(BookInfoActivity.this, msg, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} finally {
						v.setEnabled(true);
					}
				}
			});
		}
	}
	
	/**
	 * Sends the user's score off the UI thread and shows the outcome as a toast.
	 */
	private final class BookScoreThread extends Thread {
		private final int bookScore;

		private BookScoreThread(int bookScore) {
			this.bookScore = bookScore;
		}

		@Override
		public void run() {
			final DefaultNetworkJsonRequest ret = inter.bookScore(bookId, bookScore);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// A null response shows nothing; code "100" also removes the cached
						// full-info entry for this book.
						if(ret != null){
							if("100".equals(ret.json.getString("code"))){
								PersistDataCache.getInstance().remove("inter_book_full_" + bookId);
								Toast.makeText(BookInfoActivity.this, "图书打分成功", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(BookInfoActivity.this, "图书打分失败: " + ret.msg, Toast.LENGTH_LONG).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Used only when a full book is present but its Ro file is missing; both overrides return
	 * true.
	 */
	private final class DownloadBookRoProgressListener extends DownloadUtil.SimpleProgressListener {

		@Override
		protected boolean onFailed(Object downloadObject, DownloadUtil.DownloadStatus status, final String otherMsg) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(BookInfoActivity.this, otherMsg, Toast.LENGTH_LONG).show();
				}
			});
			return true;
		}

		@Override
		protected boolean onComplete(Object downloadObject, DownloadUtil.DownloadStatus status, String otherMsg) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(BookInfoActivity.this, FBReader.class);
					// Once the Ro file has arrived, the full book is opened directly in FBReader.
					intent.putExtra("BookPath", DownloadUtil.getBookStoreFile(bookId, false).getAbsolutePath());
					startActivity(intent);
				}
			});
			return true;
		}
		
	}
}
