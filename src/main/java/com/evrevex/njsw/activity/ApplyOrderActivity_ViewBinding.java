/*
 * Looks up the four views of the order list screen in the given root and stores them in the
 * activity's fields. unbind sets those fields back to null. It may run only once, because it also
 * clears its own target.
 */
package com.evrevex.njsw.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evrevex.njsw.R;

/**
 * Binds the views of ApplyOrderActivity to its fields; unbind clears them.
 */
public class ApplyOrderActivity_ViewBinding<T extends ApplyOrderActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ApplyOrderActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field when the id is absent or the view has a
    // different type, so a changed layout fails at bind time rather than later.
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.rlError = Utils.findRequiredViewAsType(source, R.id.rl_error, "field 'rlError'", RelativeLayout.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.refreshLayout = null;
    target.recyclerView = null;
    target.rlError = null;
    target.textView = null;

    this.target = null;
  }
}
