/*
 * Connects the views of an apply form to fields of an ApplyFragment. The constructor looks up each
 * view by id under a source view, casts it to the field's type and stores it. For seven views it
 * also installs a click listener that forwards to the fragment's onViewClicked. unbind reverses
 * all of this by nulling every field, detaching those seven listeners and dropping the fragment,
 * so it can run once per binding.
 */
package com.evrevex.njsw.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evrevex.njsw.R;

public class ApplyFragment_ViewBinding<T extends ApplyFragment> implements Unbinder {
  /**
   * The target is held until unbind, and null here marks bindings already cleared.
   */
  protected T target;

  /**
   * These seven fields keep the clickable views separately so unbind can still remove their
   * listeners after the fragment's own fields are nulled.
   */
  private View applyTvSexView;

  private View applyTvAddressView;

  private View applyTvStreetView;

  private View applyIvTelView;

  private View applyTvTypeView;

  private View applyTvTransView;

  private View applyTvBrandView;

  @UiThread
  public ApplyFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused as scratch for each clickable view in turn.
    View view;
    target.commonTitleTvTitle = Utils.findRequiredViewAsType(source, R.id.common_title_tv_title, "field 'commonTitleTvTitle'", TextView.class);
    target.commonTitleParent = Utils.findRequiredViewAsType(source, R.id.common_title_parent, "field 'commonTitleParent'", RelativeLayout.class);
    // For clickable views, the plain view is found first and then cast for the field, so the same
    // object is stored, given the listener and kept for unbind.
    view = Utils.findRequiredView(source, R.id.apply_tv_sex, "field 'applyTvSex' and method 'onViewClicked'");
    target.applyTvSex = Utils.castView(view, R.id.apply_tv_sex, "field 'applyTvSex'", TextView.class);
    applyTvSexView = view;
    // DebouncingOnClickListener lets one click through and ignores further clicks until the main
    // thread's queue has moved on. That block is shared by all such listeners, so a second
    // clickable view tapped in the same frame is ignored too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All seven listeners call the same onViewClicked with the clicked view, so the fragment
        // must tell them apart by view id.
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.apply_tv_address, "field 'applyTvAddress' and method 'onViewClicked'");
    target.applyTvAddress = Utils.castView(view, R.id.apply_tv_address, "field 'applyTvAddress'", TextView.class);
    applyTvAddressView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.apply_tv_street, "field 'applyTvStreet' and method 'onViewClicked'");
    target.applyTvStreet = Utils.castView(view, R.id.apply_tv_street, "field 'applyTvStreet'", TextView.class);
    applyTvStreetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Text inputs get no listener; they are only stored on the fragment.
    target.applyEtName = Utils.findRequiredViewAsType(source, R.id.apply_et_name, "field 'applyEtName'", EditText.class);
    target.applyEtAddressDetail = Utils.findRequiredViewAsType(source, R.id.apply_et_address_detail, "field 'applyEtAddressDetail'", EditText.class);
    target.applyEtCompany = Utils.findRequiredViewAsType(source, R.id.apply_et_company, "field 'applyEtCompany'", EditText.class);
    target.applyEtTel = Utils.findRequiredViewAsType(source, R.id.apply_et_tel, "field 'applyEtTel'", EditText.class);
    view = Utils.findRequiredView(source, R.id.apply_iv_tel, "field 'applyIvTel' and method 'onViewClicked'");
    target.applyIvTel = Utils.castView(view, R.id.apply_iv_tel, "field 'applyIvTel'", ImageView.class);
    applyIvTelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.applyEtWx = Utils.findRequiredViewAsType(source, R.id.apply_et_wx, "field 'applyEtWx'", EditText.class);
    target.applyEtQq = Utils.findRequiredViewAsType(source, R.id.apply_et_qq, "field 'applyEtQq'", EditText.class);
    view = Utils.findRequiredView(source, R.id.apply_tv_type, "field 'applyTvType' and method 'onViewClicked'");
    target.applyTvType = Utils.castView(view, R.id.apply_tv_type, "field 'applyTvType'", TextView.class);
    applyTvTypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.applyEtAmount = Utils.findRequiredViewAsType(source, R.id.apply_et_amount, "field 'applyEtAmount'", EditText.class);
    target.applyEtPrice = Utils.findRequiredViewAsType(source, R.id.apply_et_price, "field 'applyEtPrice'", EditText.class);
    view = Utils.findRequiredView(source, R.id.apply_tv_trans, "field 'applyTvTrans' and method 'onViewClicked'");
    target.applyTvTrans = Utils.castView(view, R.id.apply_tv_trans, "field 'applyTvTrans'", TextView.class);
    applyTvTransView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.applyEtFee = Utils.findRequiredViewAsType(source, R.id.apply_et_fee, "field 'applyEtFee'", EditText.class);
    target.applyEtTime = Utils.findRequiredViewAsType(source, R.id.apply_et_time, "field 'applyEtTime'", EditText.class);
    target.applyEtRemark = Utils.findRequiredViewAsType(source, R.id.apply_et_remark, "field 'applyEtRemark'", EditText.class);
    target.applyIv2code = Utils.findRequiredViewAsType(source, R.id.apply_iv_2code, "field 'applyIv2code'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.apply_tv_brand, "field 'applyTvBrand' and method 'onViewClicked'");
    target.applyTvBrand = Utils.castView(view, R.id.apply_tv_brand, "field 'applyTvBrand'", TextView.class);
    applyTvBrandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.applyEtUnit = Utils.findRequiredViewAsType(source, R.id.apply_et_unit, "field 'applyEtUnit'", EditText.class);
    target.applyTvCheckDescription = Utils.findRequiredViewAsType(source, R.id.apply_tv_checkDescription, "field 'applyTvCheckDescription'", TextView.class);
    target.applyEtLowPrice = Utils.findRequiredViewAsType(source, R.id.apply_et_low_price, "field 'applyEtLowPrice'", EditText.class);
    target.applyEtHighPrice = Utils.findRequiredViewAsType(source, R.id.apply_et_high_price, "field 'applyEtHighPrice'", EditText.class);
    target.applyTv2codeDetail = Utils.findRequiredViewAsType(source, R.id.apply_tv_2code_detail, "field 'applyTv2codeDetail'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws instead of passing quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling every field leaves the fragment holding no references to these views.
    target.commonTitleTvTitle = null;
    target.commonTitleParent = null;
    target.applyTvSex = null;
    target.applyTvAddress = null;
    target.applyTvStreet = null;
    target.applyEtName = null;
    target.applyEtAddressDetail = null;
    target.applyEtCompany = null;
    target.applyEtTel = null;
    target.applyIvTel = null;
    target.applyEtWx = null;
    target.applyEtQq = null;
    target.applyTvType = null;
    target.applyEtAmount = null;
    target.applyEtPrice = null;
    target.applyTvTrans = null;
    target.applyEtFee = null;
    target.applyEtTime = null;
    target.applyEtRemark = null;
    target.applyIv2code = null;
    target.applyTvBrand = null;
    target.applyEtUnit = null;
    target.applyTvCheckDescription = null;
    target.applyEtLowPrice = null;
    target.applyEtHighPrice = null;
    target.applyTv2codeDetail = null;

    // Listeners come off through the kept view fields because the fragment's fields were nulled
    // just above. Reordering these blocks would need those references elsewhere.
    applyTvSexView.setOnClickListener(null);
    applyTvSexView = null;
    applyTvAddressView.setOnClickListener(null);
    applyTvAddressView = null;
    applyTvStreetView.setOnClickListener(null);
    applyTvStreetView = null;
    applyIvTelView.setOnClickListener(null);
    applyIvTelView = null;
    applyTvTypeView.setOnClickListener(null);
    applyTvTypeView = null;
    applyTvTransView.setOnClickListener(null);
    applyTvTransView = null;
    applyTvBrandView.setOnClickListener(null);
    applyTvBrandView = null;

    // Clearing target last makes any later unbind call hit the check at the top.
    this.target = null;
  }
}
