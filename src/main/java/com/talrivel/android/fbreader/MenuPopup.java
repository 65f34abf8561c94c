/*
 * Builds the reader's in-book menu: a top bar for going back, the table of contents, bookmarks and
 * speech, and a bottom bar of tabs. Slider tabs for progress, font size and brightness are driven
 * by rows of slideConfigs, which are kept sorted by name so that binarySearch can find a row by
 * its name. Button tabs for day/night and preferences are ButtonConfigRunnable entries in
 * buttonConfigs. createTheView builds the views, and BottomTabProcessor inflates each tab and
 * stores the SeekBar it creates back into that tab's row. show_ then re-syncs every slider and
 * button with the reader's current state, and update refreshes only the progress slider, skipping
 * the refresh while a slider is being dragged.
 */
package com.talrivel.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.talrivel.android.fbreader.preferences.PreferenceActivity;
import com.talrivel.android.util.MySeekBarProcessor;
import com.talrivel.android.util.MySeekBarProcessor.OnProgressChanged;
import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.FBView;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.library.ZLibrary;
import com.talrivel.zlibrary.core.options.ZLIntegerRangeOption;
import com.talrivel.zlibrary.core.resources.ZLResource;
import com.talrivel.zlibrary.text.view.ZLTextPage;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Popup registered under ID; its views come from createTheView, and the fields below hold the
 * state shared by the top bar, the bottom tabs and the slider callbacks.
 */
@SuppressLint("InflateParams") public class MenuPopup extends MyPopupPanel {
	public final static String ID = "MenuPopup";
	/**
	 * Column indexes into each slideConfigs row: 0 name, 1 layout, 2 tab icon, 3 minus icon, 4
	 * plus icon, 5 a second copy of the name, 6 the OnProgressChanged, 7 step size, 8 the SeekBar
	 * set by createTabContent. Several are derived from LAST, e.g. PLUS_IMAGE is 7 - 3 = 4 and
	 * SEEK_BAR is 7 + 1 = 8, so changing LAST shifts them.
	 */
	private static final int SLIDE_CONFIG_INDEX_LAST = 7;
	private static final int SLIDE_CONFIG_INDEX_SEEK_BAR = SLIDE_CONFIG_INDEX_LAST + 1;
	private static final int SLIDE_CONFIG_INDEX_ON_PROGRESS_CHANGED = SLIDE_CONFIG_INDEX_LAST - 1;
	private static final int SLIDE_CONFIG_INDEX_PLUS_IMAGE = SLIDE_CONFIG_INDEX_LAST - 3;
	private static final int SLIDE_CONFIG_INDEX_MINUS_IMAGE = 3;
	private static final int SLIDE_CONFIG_INDEX_TITLE_IMAGE = 2;
	private static final int SLIDE_CONFIG_INDEX_SLIDER = 1;
	private static final int SLIDE_CONFIG_INDEX_STEP_SIZE = SLIDE_CONFIG_INDEX_LAST;
	private static final String TAB_NAME_PROGRESS = "progress";
	private static final String TAB_NAME_FONT_SIZE = "fontSize";
	private static final String TAB_NAME_BRIGHTNESS = "brightness";
	private static final String TAB_NAME_DAY_NIGHT = "dayNight";
	private static final String TAB_NAME_PREFERENCE = "preference";
	private static final String TAB_NAME_ORIENTATION = "orientation";
	/**
	 * Set by createBottomView and createTopView; the button runnables dereference it, so one of
	 * those must have run first.
	 */
	WeakReference<FBReader> activityRef;
	private FBReaderApp myFbReaderApp;
	private final ZLResource res;
	private final HashMap<String, MenuPopup.ButtonConfigRunnable> buttonConfigs;
	private final Object[][] slideConfigs;
	/**
	 * True while a finger drags a slider, as set by MySeekBarProcessor2; volatile so the write is
	 * visible to any thread that runs update.
	 */
	private volatile boolean myIsInProgress;
	private static final String LOG_TAG = ID;
	/**
	 * Whether the current position already has a bookmark, recomputed on every show by
	 * isAddBookMark; bookMark holds the matching entry so it can be deleted.
	 */
	private boolean isAddBookMark = false;
	private Bookmark bookMark = null;
	private BottomTabProcessor bottomTabProcessor;
	/**
	 * Armed by showView and cleared after the first tab tap, so the slider frame slides in only
	 * for the first tab opened since the bar was reset.
	 */
	private boolean isNeedAnimation = true;
	// 屏幕密度
	final float scale;
	/**
	 * Registered in the constructor to run after repaints; the font-size slider hands its progress
	 * to it.
	 */
	private FontSizeChangeRepainter fontSizeRepainter = new FontSizeChangeRepainter();
	/**
	 * Index 0 slides a view up from one own-height below into place, index 1 slides it back down;
	 * BottomTabProcessor sets their durations and doAnimation picks one by index.
	 */
	Animation[] myAnimation = new Animation[] { new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f), new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f) };
	private ImageView bookMarkView;

	/**
	 * Builds only the config tables; no view exists yet. Each button's view stays null until
	 * BottomTabProcessor inflates it, and each slider row's SeekBar slot stays null until
	 * createTabContent runs.
	 */
	public MenuPopup(final FBReaderApp fbReaderApp, final FBReader fbReader) {
		super(fbReaderApp);
		myFbReaderApp = fbReaderApp;
		scale = ZLAndroidApplication.Instance().getResources().getDisplayMetrics().density;
		res = ZLResource.resource("menuPopup");
		fbReaderApp.addOnRepaintFinishedRunnable(fontSizeRepainter);
		buttonConfigs = new HashMap<String, MenuPopup.ButtonConfigRunnable>();
		buttonConfigs.put("orientation", new MenuPopup.ButtonConfigRunnable() {
			// Orientation the runnable believes is showing; onUpdate syncs it from the
			// configuration, and run requests the opposite and flips it.
			boolean mCurrentPortrait;

			@Override
			protected void onUpdate() {
				mCurrentPortrait = activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			}

			@Override
			public void run() {
				activityRef.get().setRequestedOrientation(mCurrentPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mCurrentPortrait = !mCurrentPortrait;
			}

			@Override
			protected void onInit() {
				creatView(view, R.drawable.ic_menu_rotate, "");
			}
		});
		buttonConfigs.put("dayNight", new MenuPopup.ButtonConfigRunnable() {
			private boolean isDay;

			@Override
			public void run() {
				fbReaderApp.hideActivePopup();
				// A day profile switches to the dark profile, and the dark one switches back to
				// the app's non-night profile; reset and repaint redraw the page in the new
				// colours.
				fbReaderApp.setColorProfileName(this.isDay ? "defaultDark" : fbReaderApp.getNotNightColorProfileName());
				fbReaderApp.getViewWidget().reset();
				fbReaderApp.getViewWidget().repaint();
			}

			@Override
			protected void onInit() {
				creatView(view, R.drawable.ic_menu_day, "夜间");
			}

			@Override
			protected void onUpdate() {
				// isDay is true for any profile other than defaultDark.
				this.isDay = !"defaultDark".equals(fbReaderApp.getColorProfileName());
			}
		});
		buttonConfigs.put("preference", new MenuPopup.ButtonConfigRunnable() {
			@Override
			public void run() {
				fbReaderApp.hideActivePopup();
				activityRef.get().startActivity(new Intent(activityRef.get(), PreferenceActivity.class));
			}

			@Override
			protected void onUpdate() {
			}

			@Override
			protected void onInit() {
				creatView(view, R.drawable.ic_menu_preferences, "设置");
			}
		});
		slideConfigs = new Object[][] {
		// 进度条配置
				{ "progress", R.layout.menu_tab_slider,// layout
						R.drawable.ic_menu_progress,// tab Icon layout
						R.drawable.icon_delete, // minusId
						R.drawable.icon_add, // PlusId
						"progress", new OnProgressChanged() {
							// Zero-based page index seen at the last onInit; only onInit updates
							// it, so the one-step branches compare against the page shown when the
							// slider was last synced.
							private int lastProgress;

							@Override
							public void onProgressChanged(final SeekBar seekBar, int progressUser) {
								FBView view = fbReaderApp.getTextView();
								if (lastProgress == progressUser + 1) {
									ZLTextWordCursor cursor = view.getStartCursor();
									// Scratch page whose end is the current start;
									// preparePaintInfo fills in its StartCursor, which is where
									// the previous page begins.
									ZLTextPage page = new ZLTextPage();
									page.EndCursor.setCursor(cursor);
									page.PaintState = 3;
									view.preparePaintInfo(page);
									view.gotoPosition(page.StartCursor);
								} else if (lastProgress + 1 == progressUser) {
									ZLTextWordCursor cursor = view.getEndCursor();
									view.gotoPosition(cursor);
								} else {
									// The bar is zero-based and pages are one-based, so page 1
									// goes through gotoHome.
									progressUser++;
									if (progressUser == 1) {
										view.gotoHome();
									} else {
										view.gotoPage(progressUser);
									}
								}
								fbReaderApp.getViewWidget().reset();
								fbReaderApp.getViewWidget().repaint();
							}

							@Override
							public void onInit(SeekBar seekBar) {
								FBView view = fbReaderApp.getTextView();
								// Range 0..Total-1 maps to pages 1..Total; e.g. 120 pages gives
								// max 119, and page 7 sets progress 6.
								seekBar.setMax(view.pagePosition().Total - 1);
								seekBar.setProgress(view.pagePosition().Current - 1);
								lastProgress = view.pagePosition().Current - 1;
							}
						},// seekBar.onProgressChange
						1,// stepSize
						null,// seekBar
						null },

				// 屏幕亮度配置
				{ "brightness", R.layout.menu_tab_slider,// layout
						R.drawable.icon_light,// tab Icon layout
						R.drawable.icon_delete, // minusId
						R.drawable.icon_add, // PlusId
						"brightness", new MySeekBarProcessor.OnProgressChanged() {
							// Offset that keeps brightness at 1..100 while the bar runs 0..99;
							// e.g. progress 49 sets brightness 50.
							final static int minBrightness = 1;

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress) {
								// Reads the bar's own value in place of the argument.
								progress = seekBar.getProgress();
								ZLibrary.Instance().setScreenBrightness(progress + minBrightness);
							}

							@Override
							public void onInit(SeekBar seekBar) {
								final int normal = ZLibrary.Instance().getScreenBrightness();
								seekBar.setMax(99);
								seekBar.setProgress(normal - minBrightness);
							}
						},// seekBar.onProgressChange
						10,// stepSize
						null,// seekBar
						null },
				// 字体大小配置
				{ "fontSize", R.layout.menu_tab_slider,// layout
						R.drawable.ic_menu_font_size,// tab Icon layout
						R.drawable.icon_delete, // minusId
						R.drawable.icon_add, // PlusId
						"fontSize", new OnProgressChanged() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress) {
								// Font changes go through the repainter, which the constructor
								// registered to run after repaints.
								fontSizeRepainter.repaintFontSize(progress);
							}

							@Override
							public void onInit(SeekBar seekBar) {
								final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
								final ZLIntegerRangeOption option = fbReader.getTextStyleCollection().getBaseStyle().FontSizeOption;
								// Bar value is an offset from MinValue: a range 10..72 with value
								// 18 gives max 62 and progress 8. paintingProgress gets the same
								// value before setProgress is called.
								seekBar.setMax(option.MaxValue - option.MinValue);
								int progress = option.getValue() - option.MinValue;
								fontSizeRepainter.paintingProgress = progress;
								seekBar.setProgress(progress);
							}
						},// seekBar.onProgressChange
						1,// stepSize
						null,// seekBar
						null }
		};
		// Orders the rows brightness, fontSize, progress; the binarySearch calls in updateMenu,
		// NewMyTab and createTabContent depend on this order.
		Arrays.sort(slideConfigs, nameComparator);

	}

	@Override
	protected View createTheView(FBReader activity, ViewPosition position) {
		View view = null;
		switch (position) {
		case bottom:
			view = this.createBottomView(activity);
			break;
		case top:
			view = this.createTopView(activity);
			break;
		case left:
			view = this.createLeftView(activity);
			break;
		case right:
			view = this.createRightView(activity);
			break;
		}
		return view;
	}

	private View createBottomView(final FBReader activity) {
		// The top and bottom views each reset activityRef to the activity they are built for.
		activityRef = new WeakReference<FBReader>(activity);
		final View bootomView = activityRef.get().getLayoutInflater().inflate(R.layout.menu_bottom2, myWindow, false);
		// Constructing BottomTabProcessor creates every bottom tab and slider panel inside this
		// view.
		bottomTabProcessor = new BottomTabProcessor(activityRef.get(), (RelativeLayout) bootomView);
		return bootomView;
	}

	private View createTopView(final FBReader activity) {
		activityRef = new WeakReference<FBReader>(activity);
		final View topView = activityRef.get().getLayoutInflater().inflate(R.layout.menu_top, myWindow, false);

		final FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();

		bookMarkView = (ImageView) topView.findViewById(R.id.bookmark);

		final OnClickListener topOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves several ids; the toc, bookmark and speech cases each accept
				// both the bar id and the menu_top_ id.
				switch (v.getId()) {
				case R.id.goBack:
					activityRef.get().goBackToShelf();
					break;
				case R.id.speech:
				case R.id.menu_top_speech:
					// After starting speech, closes this menu if it is the popup being shown, then
					// posts the notification.
					activity.BaiDuyuyin();
					MyPopupPanel popup = (MenuPopup) myFbReaderApp.getPopupById(MenuPopup.ID);
					if (null != popup) {
						popup.IsShow();
						if (popup.IsShow()) {
							myFbReaderApp.hideActivePopup();

						}
					}
					activityRef.get().setNotification();
					break;
				case R.id.toc:
				case R.id.menu_top_toc:
					// Inside this case the id is toc or menu_top_toc, so the extra is "toc"; 4 is
					// the request code returned to the activity's onActivityResult.
					activityRef.get().startActivityForResult(
							new Intent(activity, TocBookmarkActivity.class).putExtra("tabName",
									(v.getId() == R.id.toc || v.getId() == R.id.menu_top_toc) ? "toc" : "bookmark"), 4);
					break;
				case R.id.menu_top_bookmark:
				case R.id.bookmark:
					// Acts on the flag that isAddBookMark computed when the menu was shown: an
					// existing bookmark is deleted, otherwise a new one is created and saved. The
					// flag is not set to true after adding; the next show recomputes it.
					hideActivePopup();
					if (isAddBookMark) {
						if (bookMark != null) {
							bookMark.delete();
							Toast.makeText(ZLAndroidApplication.Instance(), "书签已删除！", Toast.LENGTH_SHORT).show();
						}
						isAddBookMark = false;
					} else {
						fbreader.addBookmark(20, true).save();
						Toast.makeText(ZLAndroidApplication.Instance(), "书签添加成功！", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
		topView.findViewById(R.id.goBack).setOnClickListener(topOnClickListener);
		topView.findViewById(R.id.menu_top_toc).setOnClickListener(topOnClickListener);
		topView.findViewById(R.id.menu_top_bookmark).setOnClickListener(topOnClickListener);
		topView.findViewById(R.id.menu_top_speech).setOnClickListener(topOnClickListener);

		// 50 x 32 dp converted to pixels with rounding; at density 1.5 that is 75 x 48.
		int w = (int) (50 * scale + 0.5f);
		int h = (int) (32 * scale + 0.5f);

		ViewGroup.LayoutParams lp2 = topView.findViewById(R.id.goBack).getLayoutParams();
		lp2.width = w;
		lp2.height = h;
		topView.findViewById(R.id.goBack).setLayoutParams(lp2);

		lp2 = topView.findViewById(R.id.toc).getLayoutParams();
		lp2.width = w;
		lp2.height = h;
		topView.findViewById(R.id.toc).setLayoutParams(lp2);

		lp2 = topView.findViewById(R.id.bookmark).getLayoutParams();
		lp2.width = w;
		lp2.height = h;
		topView.findViewById(R.id.bookmark).setLayoutParams(lp2);

		lp2 = topView.findViewById(R.id.speech).getLayoutParams();
		lp2.width = w;
		lp2.height = h;
		topView.findViewById(R.id.speech).setLayoutParams(lp2);

		return topView;
	}

	private void hideActivePopup() {
		ZLApplication app = ZLApplication.Instance();
		// Hides only when some popup is active.
		if (app.getActivePopup() != null) {
			app.hideActivePopup();
		}
	}

	private View createLeftView(final FBReader activity) {
		return null;
	}

	private View createRightView(final FBReader activity) {
		return null;
	}

	@Override
	public String getId() {
		return ID;
	}

	private void updateMenu(PopupWindow panel) {
		// Refreshes only the progress row, re-reading the current page so the bar follows page
		// turns; the search key is a one-element array shaped for nameComparator.
		int index = Arrays.binarySearch(slideConfigs, new String[] { TAB_NAME_PROGRESS }, nameComparator);
		if (index >= 0) {
			final Object[] obj = slideConfigs[index];
			final SeekBar seekBar = (SeekBar) obj[SLIDE_CONFIG_INDEX_SEEK_BAR];
			final OnProgressChanged changed = (OnProgressChanged) obj[SLIDE_CONFIG_INDEX_ON_PROGRESS_CHANGED];
			if (null != seekBar && null != changed) {
				changed.onInit(seekBar);
			}
		}
	}

	@Override
	protected final void update() {
		// Skipped while hidden, while a slider is being dragged so the drag is not overwritten,
		// and before the window exists.
		if (IsShow()) {
			if (!myIsInProgress) {
				if (null != myWindow) {
					updateMenu(myWindow);
				}
			}
		}
	}

	@Override
	protected void show_() {
		// The base show runs first, then the menu contents are synced with the reader.
		super.show_();
		show();
	}

	private void show() {
		// Order: bookmark icon, then sliders, then buttons, then the tabs are collapsed. Rows
		// whose SeekBar slot is still null and buttons without a view are skipped.
		isAddBookMark();
		// 滑动条初始化
		for (final Object[] obj : slideConfigs) {
			final SeekBar seekBar = (SeekBar) obj[SLIDE_CONFIG_INDEX_SEEK_BAR];
			final OnProgressChanged changed = (OnProgressChanged) obj[SLIDE_CONFIG_INDEX_ON_PROGRESS_CHANGED];
			if (null != seekBar && null != changed) {
				changed.onInit(seekBar);
			}
		}
		// 按钮初始化
		for (final ButtonConfigRunnable runnable : buttonConfigs.values()) {
			if (null != runnable) {
				if (null != runnable.view) {
					runnable.onUpdate();
				}
			}
		}
		// Hides every slider panel and deselects all tabs, so the menu opens showing only the tab
		// row.
		bottomTabProcessor.init();

	}

	private void isAddBookMark() {
		// Builds a bookmark for the current position as a probe and compares it with the book's
		// stored bookmarks; a stored one with the same title whose text contains the probe's text
		// counts as present. With several matches, the last one in the list is kept. Without a
		// model, id 0 is used for the lookup.
		isAddBookMark = false;
		final FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
		String bookTitle;
		Bookmark b = fbreader.addBookmark(10, true);
		BookModel beaderModel = fbreader.Model;
		long bookid = 0;
		if (beaderModel != null) {
			bookid = beaderModel.Book.getId();
		}
		List<Bookmark> list = Bookmark.bookmarksByBookId(bookid);
		for (Bookmark bm : list) {
			String text = bm.getText();
			bookTitle = bm.getBookTitle();
			if (bookTitle == b.getBookTitle() || bookTitle.equals(b.getBookTitle())) {
				if (text.indexOf(b.getText()) >= 0) {
					isAddBookMark = true;
					bookMark = bm;
				}
			}
		}
		// The icon shows the result: bookmarks1 when present.
		if (isAddBookMark)
			bookMarkView.setImageResource(R.drawable.ic_menu_bookmarks1);
		else
			bookMarkView.setImageResource(R.drawable.ic_menu_bookmarks);
	}

	/**
	 * Sizes a menu item's icon to 50 x 23 dp with 9 dp side padding and sets a 12 sp label; at
	 * density 2 that is 100 x 46 px with 18 px of padding.
	 */
	private void creatView(View view, int resource, String text) {
		ImageView image = (ImageView) view.findViewById(R.id.menu_popup_item_image);
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		lp.height = (int) (23 * scale + 0.5f);
		lp.width = (int) (50 * scale + 0.5f);
		image.setLayoutParams(lp);
		image.setImageResource(resource);
		int temp = (int) (9 * scale + 0.5f);
		image.setPadding(temp, 0, temp, 0);

		TextView tv = (TextView) view.findViewById(R.id.menu_popup_item_text);
		tv.setText(text);
		tv.setTextSize(12f);
	}

	/**
	 * Runs the bottom bar: a row of tab items in menu_bottom_rl2 and, in menu_bottom_rl1
	 * (myFrame), one slider panel per slider tab, with at most one panel visible.
	 */
	class BottomTabProcessor implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
		/**
		 * Own reference that shadows the outer activityRef; used to inflate the tab items and
		 * their content.
		 */
		final WeakReference<Activity> activityRef;
		RelativeLayout myFrame;
		ViewGroup myTab;
		boolean isFirstTab = true;
		int tabSpace = 0;
		private LinearLayout.LayoutParams lpTabBarItem;

		BottomTabProcessor(Activity activity, RelativeLayout frame) {
			activityRef = new WeakReference<Activity>(activity);
			if (null != frame) {
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				int width = wm.getDefaultDisplay().getWidth();
				// Each tab item is 50 x 50 dp and centred.
				lpTabBarItem = new LinearLayout.LayoutParams((int) (50 * scale + 0.5f), (int) (50 * scale + 0.5f));
				lpTabBarItem.gravity = Gravity.CENTER;

				myFrame = (RelativeLayout) frame.findViewById(R.id.menu_bottom_rl1);
				// The frame starts hidden and is shown by the first tap on a slider tab.
				myFrame.setVisibility(View.GONE);
				LinearLayout myTab = new LinearLayout(activity);
				this.myTab = myTab;
				RelativeLayout rl = (RelativeLayout) frame.findViewById(R.id.menu_bottom_rl2);
				rl.addView(myTab);

				// 进度
				NewMyTab(TAB_NAME_PROGRESS, res.getResource("progress").getValue());
				// 字体
				NewMyTab(TAB_NAME_FONT_SIZE, res.getResource("fontSize").getValue());
				// 亮度
				NewMyTab(TAB_NAME_BRIGHTNESS, res.getResource("brightness").getValue());

				// Day/night and preference have entries in buttonConfigs, so they become buttons;
				// the text argument is ignored on that path.
				NewMyTab(TAB_NAME_DAY_NIGHT, null);

				NewMyTab(TAB_NAME_PREFERENCE, null);

				// Half-second slide for both animations.
				for (Animation aim : myAnimation) {
					aim.setDuration(500);
				}
			}
		}

		/**
		 * Keys found in buttonConfigs become buttons that run their runnable on click. Any other
		 * key becomes a slider tab whose panel is added to myFrame and linked to the tab through
		 * view tags.
		 */
		private void NewMyTab(final String tabName, String text) {
			if (buttonConfigs.containsKey(tabName)) {
				final ButtonConfigRunnable runnable = buttonConfigs.get(tabName);
				LayoutInflater inflater = LayoutInflater.from(activityRef.get());
				runnable.view = inflater.inflate(R.layout.menu_popup_item, null);
				runnable.view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runnable.run();
					}
				});
				runnable.view.setLayoutParams(lpTabBarItem);
				myTab.addView(runnable.view);
				// onInit runs after view is assigned because it draws into that view.
				runnable.onInit();
			} else {
				LayoutInflater inflater = LayoutInflater.from(activityRef.get());
				View tabItem = inflater.inflate(R.layout.menu_popup_item, null);
				tabItem.setLayoutParams(lpTabBarItem);
				myTab.addView(tabItem);
				// createTabContent also writes this tab's SeekBar into its row.
				final View tabContent = createTabContent(tabName);
				int index = Arrays.binarySearch(slideConfigs, new String[] { tabName }, nameComparator);
				if (index >= 0) {
					Object[] config = slideConfigs[index];
					String _tabName = (String) config[0];
					String name = "";
					// Label chosen by the row name; it stays empty for any other name.
					if (_tabName == TAB_NAME_FONT_SIZE || _tabName.equals(TAB_NAME_FONT_SIZE))
						name = "字体";
					else if (_tabName == TAB_NAME_PROGRESS || _tabName.equals(TAB_NAME_PROGRESS))
						name = "进度";
					else if (_tabName == TAB_NAME_BRIGHTNESS || _tabName.equals(TAB_NAME_BRIGHTNESS))
						name = "亮度";
					creatView(tabItem, (Integer) config[2], name);
				}
				// tag_first holds the panel this tab shows and tag_second holds its name; button
				// tabs have no tag_first, hence the null check below.
				tabItem.setTag(R.id.tag_first, tabContent);
				tabItem.setTag(R.id.tag_second, tabName);
				tabItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deselects every other tab and hides its panel before showing this one.
						for (int i = 0; i < myTab.getChildCount(); ++i) {
							View tv = myTab.getChildAt(i);
							if (tv != v) {
								tv.setSelected(false);
								View theView = (View) tv.getTag(R.id.tag_first);
								if (null != theView) {
									theView.setVisibility(View.GONE);
								}
							}
						}
						v.setSelected(true);
						View theView = (View) v.getTag(R.id.tag_first);
						theView.setVisibility(View.VISIBLE);
						myFrame.setVisibility(View.VISIBLE);
						onTabChanged((String) v.getTag(R.id.tag_second));

						// Only the first tab tap since showView animates the frame in; later taps
						// just swap panels.
						if (isNeedAnimation) {
							myWindow.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									doAnimation(true, myFrame);
								}
							});
							isNeedAnimation = false;
						}
					}
				});
				myFrame.addView(tabContent);
			}
			if (isFirstTab) {
				isFirstTab = false;
			}
		}

		private void doAnimation(boolean show, View view) {
			// true picks the slide-in animation with VISIBLE; false picks the slide-out with GONE.
			int index = show ? 0 : 1;
			int visibility = show ? View.VISIBLE : View.GONE;
			view.startAnimation(myAnimation[index]);
			view.setVisibility(visibility);
		}

		@Override
		public void onTabChanged(String tabId) {

		}

		@Override
		public View createTabContent(final String tab) {
			View ret = null;
			int index = Arrays.binarySearch(slideConfigs, new String[] { tab }, nameComparator);
			if (index >= 0) {
				Object[] config = slideConfigs[index];

				ret = activityRef.get().getLayoutInflater().inflate((Integer) config[SLIDE_CONFIG_INDEX_LAST - 6], myFrame, false);

				final SeekBar seekBar = (SeekBar) ret.findViewById(R.id.slider1);
				config[SLIDE_CONFIG_INDEX_SEEK_BAR] = seekBar;

				final ImageView minusImage = (ImageView) ret.findViewById(R.id.image1);
				minusImage.setImageResource((Integer) config[SLIDE_CONFIG_INDEX_MINUS_IMAGE]);

				final ImageView plusImage = (ImageView) ret.findViewById(R.id.image2);
				plusImage.setImageResource((Integer) config[SLIDE_CONFIG_INDEX_PLUS_IMAGE]);

				// Its constructor calls onInit, so the bar is in range before the menu is first
				// shown.
				MySeekBarProcessor2 processor2 = new MySeekBarProcessor2(seekBar, minusImage, plusImage,
						(Integer) config[SLIDE_CONFIG_INDEX_STEP_SIZE], (OnProgressChanged) config[SLIDE_CONFIG_INDEX_ON_PROGRESS_CHANGED]);

			} else {
				ret = new View(activityRef.get());
			}
			return ret;
		}

		/**
		 * Collapses the bar back to the tab row; show calls it on each display.
		 */
		public void init() {
			showView(myTab);
		}

		private void showView(View view) {
			// Does nothing until the constructor has built myFrame.
			if (myFrame != null && view != null) {
				// 先隐藏所有View，然后显示
				for (int i = 0; i < myFrame.getChildCount(); ++i) {
					View v = myFrame.getChildAt(i);
					v.setVisibility(View.GONE);
					v.setSelected(false);
				}
				for (int i = 0; i < myTab.getChildCount(); ++i) {
					myTab.getChildAt(i).setSelected(false);
				}
				myFrame.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				// Re-arms the slide-in for the next tab tap.
				isNeedAnimation = true;
			}
		}

	}

	/**
	 * Adds touch tracking to the base processor so update leaves the bars alone during a drag, and
	 * runs onInit when constructed.
	 */
	final class MySeekBarProcessor2 extends MySeekBarProcessor {

		private MySeekBarProcessor2(SeekBar seekBar, View minus, View plus, float deltaSize, OnProgressChanged changed) {
			super(seekBar, minus, plus, deltaSize, changed);
			changed.onInit(seekBar);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			myIsInProgress = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			myIsInProgress = false;
		}
	}

	/**
	 * A bottom-bar button: NewMyTab sets view, onInit fills it, onUpdate refreshes state before
	 * each show, and run handles a click.
	 */
	abstract class ButtonConfigRunnable implements Runnable {
		View view;

		protected abstract void onInit();

		protected abstract void onUpdate();

	}

	/**
	 * Orders rows by the String at index 0; the same comparator serves both sorting and
	 * binarySearch with one-element keys, so the name must stay in that slot.
	 */
	public static final Comparator<? super Object[]> nameComparator = new Comparator<Object[]>() {

		@Override
		public int compare(Object[] lhs, Object[] rhs) {
			return ((String) lhs[0]).compareTo((String) rhs[0]);
		}
	};

}
