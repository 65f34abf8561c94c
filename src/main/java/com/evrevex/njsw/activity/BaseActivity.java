/*
 * Common base for the app's screens. It locks them to portrait and registers each instance in an
 * application-wide list when created, removing it on destroy. The stack helpers use that list to
 * find the newest or previous screen or to finish screens. It also tints a translucent status bar
 * for the shared title bar, manages one loading dialog fragment, and converts sp and dp to pixels.
 */
package com.evrevex.njsw.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.util.CPDeviceUtil;
import com.evrevex.njsw.util.MyLoadingDialog;
import com.zhy.autolayout.AutoLayoutActivity;

import java.util.ArrayList;

public class BaseActivity extends AutoLayoutActivity {

  /**
   * This list belongs to the application singleton and is shared by every BaseActivity; entries
   * are in creation order, so the last one is the newest screen.
   */
  private ArrayList<BaseActivity> activityList = ZLAndroidApplication.Instance().getActivityList();
  private MyLoadingDialog myLoadingDialog;

  protected Resources res;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    activityList.add(this);

    res = getResources();
  }

  /**
   * Works only on KitKat and above, where the translucent flag lets content draw under the status
   * bar. The given view is resized to the bar's height and painted to fill it. On older versions
   * nothing changes.
   */
  public void setStatusBarColor(View view, int color_id) {
    final int color = ContextCompat.getColor(this, color_id);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      final Window w = getWindow();
      w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      int status_height = getStatusBarHeight();
      view.getLayoutParams().height = status_height;
      view.setBackgroundColor(color);
    }
  }

  public void setTitleBarColor(final View titleBar) {
    setTitleBarColor(titleBar, R.color.orange);
  }

  /**
   * The stub is inflated only on the first call: once inflated it is no longer found by its id, so
   * the null check stops a second inflate. The title bar itself is colored on every version.
   */
  public void setTitleBarColor(final View titleBar, int color_id) {
    final int color = ContextCompat.getColor(this, color_id);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      final Window w = getWindow();
      w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      int status_height = getStatusBarHeight();
      ViewStub viewStub = (ViewStub) titleBar.findViewById(R.id.common_title_view_stub_status_bar);
      if (null != viewStub) {
        viewStub.inflate();
      }
      final View view = titleBar.findViewById(R.id.common_title_v_status);
      view.getLayoutParams().height = status_height;
      view.setBackgroundColor(color);
    }
    titleBar.setBackgroundColor(color);
  }

  /**
   * Reads the platform's status_bar_height dimen by name; if it is not found the result is 0 and
   * the status view ends up with zero height.
   */
  private int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @Override
  protected void onDestroy() {
    activityList.remove(this);
    super.onDestroy();
  }

  public BaseActivity GetTopActivity() {
    // Null when no screen is registered.
    return activityList.size() <= 0 ? null : activityList.get(activityList.size() - 1);
  }

  public BaseActivity GetLastActivity() {
    // The second-newest screen, or null when fewer than two are registered.
    return activityList.size() <= 1 ? null : activityList.get(activityList.size() - 2);
  }

  /**
   * Finishes every entry except the newest. finish() does not remove entries at once, since
   * removal happens later in onDestroy, so the list does not shrink during the loop.
   */
  public void clearTopActivity() {
    for (int i = 0; i < activityList.size() - 1; i++) {
      activityList.get(i).finish();
    }
  }

  protected void exitAPP() {
    for (BaseActivity activity : activityList) {
      if (activity != this) {
        activity.finish();
      }
    }
    this.finish();
  }

  public void showLoadingDlg(String text) {
    showLoadingDlg(text, false);
  }

  public void showLoadingDlg() {
    showLoadingDlg("", false);
  }

  /**
   * Any existing dialog is dismissed first so only one is tracked. commitAllowingStateLoss lets
   * the add run even after the state has been saved.
   */
  public void showLoadingDlg(String text, boolean cancelable) {
    if (null != myLoadingDialog) {
      myLoadingDialog.dismiss();
      myLoadingDialog = null;
    }
    myLoadingDialog = new MyLoadingDialog();
    myLoadingDialog.setCancelable(cancelable);
    myLoadingDialog.setText(text);

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(myLoadingDialog, "myloadingdlg");
    ft.commitAllowingStateLoss();
  }

  /**
   * The fragment is removed but the reference is kept; the next show call dismisses it and
   * replaces it.
   */
  public void hideLoadingDlg() {
    if (null != myLoadingDialog) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(myLoadingDialog);
      ft.commitAllowingStateLoss();
    }
  }

  public int sp2px(float fontvalue) {
    float scale = getResources().getDisplayMetrics().scaledDensity;
    // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 15sp at scale 1.5 gives 22.5
    // + 0.5 = 23.
    return (int) (fontvalue * scale + 0.5f);
  }

  public int dp2px(float dpvalue) {
    return CPDeviceUtil.dp2pix(this, dpvalue);
  }
}
