/*
 * Hosts four fragment pages in a pager that ignores touch, so the page changes only through the
 * tab grid or the back key. On creation and on each new intent, doJump looks for the push action.
 * Types 3 and 4 with text open a reading dialog that speaks the text, and other types are turned
 * into an intent by MyJpushReceiver and started. The back key first returns to page 0, then asks
 * for a second press within two seconds before exiting, with mHandler clearing the flag. onDestroy
 * stops both count-down timer singletons and releases the dialog.
 */
package com.evrevex.njsw.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.adapter.MainGridAdapter;
import com.evrevex.njsw.cputil.app.CPLoginCountDownTimer;
import com.evrevex.njsw.cputil.app.CPRegCountDownTimer;
import com.evrevex.njsw.fragment.ApplyFragment;
import com.evrevex.njsw.fragment.BaseFragment;
import com.evrevex.njsw.fragment.MainFragment;
import com.evrevex.njsw.fragment.MineFragment;
import com.evrevex.njsw.fragment.NewsFragment;
import com.evrevex.njsw.model.MyJpushReceiver;
import com.evrevex.njsw.util.ReadingDialog;
import com.talrivel.android.fbreader.shelf.MyViewPager;

/**
 * The main view of this app.
 */
public class HomeActivity extends BaseActivity {
	private GridView myGridView;
	private MyViewPager myViewPager;
	private MainGridAdapter myGridAdapter;
	/**
	 * True only during the two seconds after the first back press on page 0; exit uses it to tell
	 * a second press from a first.
	 */
	private boolean isExit;
	private MainFragment mainFragment;
	private NewsFragment newsFragment;
	private ApplyFragment applyFragment;
	private MineFragment mineFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		initView();
		doJump();
	}

	private void initView() {
		myGridView = (GridView) findViewById(R.id.activity_home_gridview);
		myViewPager = (MyViewPager) findViewById(R.id.activity_home_viewpager);

		// Returning true consumes every touch, so swiping can never change the page.
		myViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		myGridAdapter = new MainGridAdapter(this);
		myGridView.setAdapter(myGridAdapter);

		myViewPager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				// Must match the branches in getItem; a position outside 0–3 would get a null
				// fragment.
				return 4;
			}

			@Override
			public Fragment getItem(int position) {
				// Each fragment is cached in a field, so a later request for the same position
				// returns the same instance.
				BaseFragment fragment = null;

				if (position == 0) {
					if (mainFragment == null) {
						mainFragment = new MainFragment();
					}
					fragment = mainFragment;
				} else if (position == 1) {
					if (newsFragment == null) {
						newsFragment = new NewsFragment();
					}
					fragment = newsFragment;
				} else if (position == 2) {
					if (applyFragment == null) {
						applyFragment = new ApplyFragment();
					}
					fragment = applyFragment;
				} else if (position == 3) {
					if (mineFragment == null) {
						mineFragment = new MineFragment();
					}
					fragment = mineFragment;
				}

				return fragment;
			}
		});

		// 网格监听事件,改变状态,设置对应子页面路径
		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The grid index is used directly as the pager index, so the grid items must be in the
			// same order as the pages in getItem.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 改变状态
				myGridAdapter.setCurrentPosition(position);
				myGridAdapter.notifyDataSetChanged();

				// 设置对应子页面路径
				myViewPager.setCurrentItem(position);
			}
		});
	}

	/**
	 * Reads whatever intent is currently set, which is why onNewIntent calls setIntent before
	 * calling this.
	 */
	private void doJump() {
		Intent intent = getIntent();

		String action = intent.getAction();
		if (action != null && action.equals(ACTION_FROM_JPUSH)) {
			String text = intent.getStringExtra(KEY_FROM_JPUSH_TEXT);
			// A missing type extra gives -1, which is not 3 or 4 and so goes to
			// getPushPendingIntent.
			int type = intent.getIntExtra(KEY_FROM_JPUSH_TYPE, -1);

			if (type == 3 || type == 4) {
				if (!TextUtils.isEmpty(text)) {
					if (readingDialog == null) {
						readingDialog = new ReadingDialog(HomeActivity.this);
					}
					readingDialog.initBaiduTTS();

					readingDialog.setContentInfo(text);
					readingDialog.show();
				}
				// Types 3 and 4 always stop here, so an empty text shows nothing and starts
				// nothing.
				return;
			}

			Intent pendingIntent = MyJpushReceiver.getPushPendingIntent(this,
					type, text);
			// If no activity can handle the intent, the error is only logged and the home page
			// stays.
			try {
				startActivity(pendingIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private ReadingDialog readingDialog;

	@Override
	protected void onDestroy() {
		CPRegCountDownTimer.getInstance().stop();
		CPLoginCountDownTimer.getInstantce().stop();

		if (readingDialog != null) {
			readingDialog.destory();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			// Back is routed to exit instead of super.onKeyDown.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Example: on page 2 a press goes to page 0; a press at 0 s shows the toast; a press at 1.5 s
	 * exits; a press at 2.5 s shows the toast again.
	 */
	public void exit() {
		int currentItem = myViewPager.getCurrentItem();
		if (currentItem != 0) {
			myViewPager.setCurrentItem(0);

			myGridAdapter.setCurrentPosition(0);
			myGridAdapter.notifyDataSetChanged();
		} else if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			exitAPP();
		}
	}

	/**
	 * Every message clears the flag; its content is not read.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isExit = false;
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		doJump();
	}

	public static final String ACTION_FROM_JPUSH = "ACTION_FROM_JPUSH";
	public static final String KEY_FROM_JPUSH_TYPE = "FROM_JPUSH_TYPE";
	public static final String KEY_FROM_JPUSH_TEXT = "FROM_JPUSH_TEXT";
	public static final String JPUSH_CONTENT = "jpush_content";
}
