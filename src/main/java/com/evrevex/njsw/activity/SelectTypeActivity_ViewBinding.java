/*
 * Wires SelectTypeActivity's fields and click handler to views found under a given root view, and
 * unbind undoes that wiring. The constructor looks up six views, assigns them to the target's
 * fields, and routes clicks on the back and cancel views to onViewClicked. Those two views are
 * kept in fields so unbind can detach their listeners.
 */
package com.evrevex.njsw.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evrevex.njsw.R;
import com.zhy.view.flowlayout.TagFlowLayout;

public class SelectTypeActivity_ViewBinding<T extends SelectTypeActivity> implements Unbinder {
  protected T target;

  private View view2131624175;

  private View view2131624169;

  @UiThread
  public SelectTypeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this id; the description string names the field and method in
    // that message.
    view = Utils.findRequiredView(source, R.id.search_iv_back, "field 'searchIvBack' and method 'onViewClicked'");
    target.searchIvBack = Utils.castView(view, R.id.search_iv_back, "field 'searchIvBack'", ImageView.class);
    view2131624175 = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_search_cancel, "field 'tvSearchCancel' and method 'onViewClicked'");
    target.tvSearchCancel = Utils.castView(view, R.id.tv_search_cancel, "field 'tvSearchCancel'", TextView.class);
    view2131624169 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.idFlowlayoutSelected = Utils.findRequiredViewAsType(source, R.id.id_flowlayout_selected, "field 'idFlowlayoutSelected'", TagFlowLayout.class);
    target.searchLlSelected = Utils.findRequiredViewAsType(source, R.id.search_ll_selected, "field 'searchLlSelected'", FrameLayout.class);
    target.lvTest = Utils.findRequiredViewAsType(source, R.id.lv_test, "field 'lvTest'", RecyclerView.class);
    target.idTvSelected = Utils.findRequiredViewAsType(source, R.id.id_tv_selected, "field 'idTvSelected'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of this method, so a second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.searchIvBack = null;
    target.tvSearchCancel = null;
    target.idFlowlayoutSelected = null;
    target.searchLlSelected = null;
    target.lvTest = null;
    target.idTvSelected = null;

    // Removing the listeners stops the views from holding the activity through the anonymous
    // listener objects.
    view2131624175.setOnClickListener(null);
    view2131624175 = null;
    view2131624169.setOnClickListener(null);
    view2131624169 = null;

    this.target = null;
  }
}
