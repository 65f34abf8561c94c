/*
 * Finds the back icon, the cancel text and the tag flow layout of the brand screen, and stores
 * them in the activity. Clicks on the first two go to the activity's single onViewClicked with the
 * clicked view, so that one handler tells them apart by id. The binding keeps its own references
 * to the two clickable views so unbind can detach their listeners after clearing the activity's
 * fields.
 */
package com.evrevex.njsw.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evrevex.njsw.R;
import com.zhy.view.flowlayout.TagFlowLayout;

/**
 * Binds the views of SelectBrandActivity and routes its two title-bar views to onViewClicked.
 */
public class SelectBrandActivity_ViewBinding<T extends SelectBrandActivity> implements Unbinder {
  protected T target;

  /**
   * Kept apart from the activity's field so the listener can still be removed once that field is
   * nulled.
   */
  private View searchIvBackView;

  private View tvSearchCancelView;

  @UiThread
  public SelectBrandActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView and then castView report a missing view and a view of the wrong type as
    // separate errors.
    view = Utils.findRequiredView(source, R.id.search_iv_back, "field 'searchIvBack' and method 'onViewClicked'");
    target.searchIvBack = Utils.castView(view, R.id.search_iv_back, "field 'searchIvBack'", ImageView.class);
    searchIvBackView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has run once more, so
    // a fast double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_search_cancel, "field 'tvSearchCancel' and method 'onViewClicked'");
    target.tvSearchCancel = Utils.castView(view, R.id.tv_search_cancel, "field 'tvSearchCancel'", TextView.class);
    tvSearchCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The flow layout takes no click handler, so only the field is set.
    target.idFlowlayout = Utils.findRequiredViewAsType(source, R.id.id_flowlayout, "field 'idFlowlayout'", TagFlowLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.searchIvBack = null;
    target.tvSearchCancel = null;
    target.idFlowlayout = null;

    // Removing the listeners drops their reference to the activity, which the anonymous classes
    // hold through target.
    searchIvBackView.setOnClickListener(null);
    searchIvBackView = null;
    tvSearchCancelView.setOnClickListener(null);
    tvSearchCancelView = null;

    this.target = null;
  }
}
