/*
 * Collects, prefills and submits an agricultural supply application form whose views are bound
 * with ButterKnife. Opening the view starts three independent loads: the area hierarchy from a
 * local table, refilled from the server when that table is empty, into three parallel picker
 * lists; an optional code image; and, in edit or check mode, an existing application that fills
 * every field and hidden key. Pickers and the type, brand and contact screens write visible text
 * plus hidden ids and names into shared fields. Submitting runs Saripaar on the annotated fields,
 * then startValidate on the selectors, then login and mode checks, a confirmation dialog and the
 * post that reads those shared fields.
 */
package com.evrevex.njsw.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.ApplyOrderActivity;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.LoginActivity;
import com.evrevex.njsw.activity.SelectBrandActivity;
import com.evrevex.njsw.activity.SelectTypeActivity;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.ApplyOrderBean;
import com.evrevex.njsw.orm.AreaBean;
import com.evrevex.njsw.orm.AreaDao;
import com.evrevex.njsw.orm.AreaRootBean;
import com.evrevex.njsw.util.EmptyUtils;
import com.evrevex.njsw.util.Validate;
import com.talrivel.android.fbreader.login.User;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ValidationListener so that the results of mValidator.validate() come back to
 * onValidationSucceeded and onValidationFailed here.
 */
public class ApplyFragment extends BaseFragment implements Validator.ValidationListener {


    /**
     * Filled only by the simple picker (type code 1); startValidate accepts only the exact two
     * texts that picker offers.
     */
    @BindView(R.id.apply_tv_sex)
    TextView applyTvSex;

    @NotEmpty
    @Order(1)
    @BindView(R.id.apply_et_name)
    EditText applyEtName;

    @NotEmpty
    @Order(4)
    @BindView(R.id.apply_et_address_detail)
    EditText applyEtAddressDetail;
    /**
     * Set by the simple picker with type code 2; startValidate does not check it and the
     * submission map does not read it.
     */
    @BindView(R.id.apply_tv_street)
    TextView applyTvStreet;
    @BindView(R.id.apply_tv_address)
    TextView applyTvAddress;

    @NotEmpty
    @Order(6)
    @BindView(R.id.apply_et_tel)
    EditText applyEtTel;
    /**
     * Tapping this opens the contacts picker, whose result in onActivityResult writes a number
     * into applyEtTel.
     */
    @BindView(R.id.apply_iv_tel)
    ImageView applyIvTel;
    @BindView(R.id.apply_et_wx)
    EditText applyEtWx;
    @BindView(R.id.apply_et_qq)
    EditText applyEtQq;
    @BindView(R.id.apply_tv_type)
    TextView applyTvType;
    @BindView(R.id.apply_tv_brand)
    TextView applyTvBrand;
    @BindView(R.id.apply_et_company)
    EditText applyEtCompany;
    @BindView(R.id.apply_tv_trans)
    TextView applyTvTrans;
    @BindView(R.id.apply_et_fee)
    EditText applyEtFee;
    @BindView(R.id.apply_et_price)
    EditText applyEtPrice;


    @BindView(R.id.apply_et_amount)
    EditText applyEtAmount;
    @BindView(R.id.apply_et_unit)
    EditText applyEtUnit;
    @BindView(R.id.apply_et_time)
    EditText applyEtTime;
    @BindView(R.id.apply_et_remark)
    EditText applyEtRemark;
    /**
     * Shown only after an existing application has loaded in initCheckData, where it carries the
     * server's check description.
     */
    @BindView(R.id.apply_tv_checkDescription)
    TextView applyTvCheckDescription;
    /**
     * Holds the ButterKnife binding made in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    @BindView(R.id.common_title_parent)
    RelativeLayout commonTitleParent;
    @BindView(R.id.common_title_tv_title)
    TextView commonTitleTvTitle;
    /**
     * The high and low prices and the amount and fee are read through parseNumber at submission,
     * so an empty field is sent as 0.
     */
    @BindView(R.id.apply_et_high_price)
    EditText applyEtHighPrice;
    @BindView(R.id.apply_et_low_price)
    EditText applyEtLowPrice;
    /**
     * Inflated once and kept for the fragment's life, so a rebuilt view reuses the same layout and
     * the text already entered.
     */
    private View rootView;
    private Validator mValidator;
    /**
     * Read from the arguments; edit mode loads an existing application and keeps it editable, and
     * on success goes back instead of offering the result dialog.
     */
    boolean isEdit = false;
    /**
     * Check mode without edit loads an application read-only, and onValidationSucceeded refuses to
     * submit in that state.
     */
    boolean isCheck = false;
    /**
     * Server id of an existing application; -1 means a new one, and only a value other than -1 is
     * sent as "id" in the submission.
     */
    int id = -1;
    /**
     * Set as the message's what in initAddress; cityHandler does not branch on it.
     */
    private static final int CITY_DATA_DB = 1;

    /**
     * Server keys that pair with the visible type, brand and area texts; the pickers, activity
     * results and loaded application set them, and the clear dialog resets them to "".
     */
    String typekey;
    String brandKey;
    String proviceId;
    String cityId;
    String araeId;

    @BindView(R.id.apply_iv_2code)
    ImageView applyIv2code;
    @BindView(R.id.apply_tv_2code_detail)
    TextView applyTv2codeDetail;

    /**
     * Relative image path from the code list request; it stays null until that request returns a
     * value.
     */
    String codeUrl;

    /**
     * Created with the constructing thread's Looper, so handleMessage and posted runnables run
     * there rather than on the worker threads that send to it.
     */
    Handler cityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The worker in initAddress puts the DAO result here as an ArrayList.
            ArrayList<AreaBean> areaList = (ArrayList<AreaBean>) msg.obj;
            // No cached areas means a server fetch, after which processData builds the picker.
            if (EmptyUtils.isEmpty(areaList)) {
                getAreaData();
            } else {
                initPickerView();

            }
        }
    };
    /**
     * Rebuilt on every simple-selector tap, so its listener always captures the current list and
     * type code.
     */
    private OptionsPickerView pvCustomOptions;
    /**
     * Parallel lists for the three-level picker: optionItem2.get(p) holds the cities of
     * optionItem1.get(p), and optionsItems3.get(p).get(c) holds the areas of that city, so every
     * index chosen in the picker must exist at each level.
     */
    private ArrayList<AreaBean> optionItem1 = new ArrayList<>();
    private ArrayList<ArrayList<AreaBean>> optionItem2 = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<AreaBean>>> optionsItems3 = new ArrayList<>();


    /**
     * One list reused by every simple selector; it is cleared and refilled before each picker is
     * built, and the listener reads the picked text from it.
     */
    private ArrayList<String> cardItem = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating only the first time is what lets text survive when the view is torn down and
        // created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_apply, null);
        }
        // Binding is redone on each call because onDestroyView unbinds; it also attaches the
        // @OnClick handler to the selector views.
        unbinder = ButterKnife.bind(this, rootView);
        TextView textView = (TextView) rootView.findViewById(R.id.title_right_text);
        TextView tv_clear = (TextView) rootView.findViewById(R.id.title_left_clear_text);
        Bundle bundle = getArguments();
        // Arguments are present when another screen opens this form; they set the mode and id and
        // add a back arrow to the title bar.
        if (bundle != null) {
            isEdit = bundle.getBoolean("isEdit");
            isCheck = bundle.getBoolean("isCheck");
            id = bundle.getInt("id", -1);
            ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.common_title_view_stub_back);
            // After the first inflate the stub is gone from the hierarchy and this lookup returns
            // null, so the back view is added only once.
            if (viewStub != null) {
                viewStub.inflate();
            }
            ImageView imageView = (ImageView) rootView.findViewById(R.id.common_title_iv_back);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        // Must be set before initTwoCode and initCheckData below, which both read the user id when
        // they build their requests.
        user = User.getInstance();

        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        // Validation results are delivered to this fragment through the listener set just above.
        mValidator.setValidationMode(Validator.Mode.IMMEDIATE);
        ((BaseActivity) getActivity()).setTitleBarColor(rootView.findViewById(R.id.common_title_parent));
        commonTitleTvTitle = (TextView) rootView.findViewById(R.id.common_title_tv_title);
        commonTitleTvTitle.setText("农资申请");


        // The right title text acts as the submit button and the left one as the clear button.
        textView.setVisibility(View.VISIBLE);
        tv_clear.setVisibility(View.VISIBLE);
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first; cancelling only dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("是否清空")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                applyEtName.setText("");
                                applyEtAddressDetail.setText("");
                                applyEtAmount.setText("");
                                applyEtUnit.setText("");
                                applyEtLowPrice.setText("");
                                applyEtHighPrice.setText("");
                                applyEtCompany.setText("");
                                applyEtFee.setText("");
                                applyEtPrice.setText("");
                                applyEtQq.setText("");
                                applyEtRemark.setText("");
                                applyEtTel.setText("");
                                applyEtTime.setText("");
                                applyEtWx.setText("");
                                // The hidden keys are reset together with the visible texts so
                                // that no old id is sent with a new selection.
                                typekey = "";
                                brandKey = "";
                                proviceId = "";
                                cityId = "";
                                araeId = "";

                                // Placeholder text is restored so startValidate rejects the form
                                // until each selector is chosen again.
                                applyTvAddress.setText("请选择");
                                applyTvBrand.setText("请选择");
                                applyTvSex.setText("请选择");
                                applyTvType.setText("请选择");
                                applyTvTrans.setText("请选择");

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the submit chain: Saripaar checks first, then onValidationSucceeded or
                // onValidationFailed runs.
                mValidator.validate();
            }
        });

        // All three loads are asynchronous: initAddress uses a worker thread, the other two are
        // network requests, so their results may arrive in any order.
        initAddress();
        initTwoCode();
        initCheckData();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        return rootView;
    }

    /**
     * Posts the user id for a code list; an error is ignored and the image views are left
     * unchanged.
     */
    private void initTwoCode() {
        HashMap<String, String> map = new HashMap<>();

        map.put("userId", user.getUser_id());
        new CPHttp("ag", "getAgriculturalApplyCodeList", map).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String errorCode) {

            }

            @Override
            public void onSuccess(JSONObject json) {
                Gson gson = new Gson();
                Log.d("TestTwoCodeURl", "onSuccess: >>>>>>>>>>>" + json.toString());
                try {
                    // Only the first element of the data array is used; a missing key throws
                    // JSONException, which is printed, and codeUrl keeps its earlier value.
                    JSONObject jsonObject = (JSONObject) json.getJSONArray("data").get(0);
                    codeUrl = jsonObject.getString("codeUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With no path nothing is shown and the views keep the visibility the layout gives
                // them.
                if (codeUrl == null || codeUrl.equals("")) {
                    return;
                } else {
                    applyTv2codeDetail.setVisibility(View.VISIBLE);
                    applyIv2code.setVisibility(View.VISIBLE);
                    // Escaped slashes in the path are undone before it is joined to the fixed
                    // host, for example "\/img\/a.png" becomes "/img/a.png".
                    Picasso.with(getActivity()).load("http://www.agri-portal.example" + codeUrl.replace("\\", "")).into(applyIv2code);
                    Log.d("TestTwoCodeURl", "onSuccess: >>>>>>>>>http://www.agri-portal.example" + codeUrl.replace("\\", ""));
                }

            }
        }).doPostRequest();

    }

    /**
     * Runs only in check or edit mode; it fetches the application by id and copies every field and
     * key into the form.
     */
    private void initCheckData() {
        if (isCheck || isEdit) {
            HashMap map = new HashMap();
            map.put("id", id);
            map.put("userId", user.getUser_id());
            // userName is sent with the same value as userId.
            map.put("userName", user.getUser_id());
            new CPHttp("ag", "getAgriculturalApply", map).setListener(new CPHttpResultListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(String errMsg, String errorCode) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(JSONObject json) {
                    Gson gson = new Gson();
                    ApplyOrderBean bean = gson.fromJson(json.toString(), ApplyOrderBean.class);
                    // Only the first record of the response's data list is used.
                    ApplyOrderBean.DataBean dataBean = bean.getData().get(0);
                    applyEtName.setText(dataBean.getApplcateName());
                    applyEtAddressDetail.setText(dataBean.getDetailAddress());
                    applyEtAmount.setText(dataBean.getApplyCount() + "");
                    applyEtUnit.setText(dataBean.getUnitName() + "");
                    applyEtHighPrice.setText(dataBean.getIdealPriceHigh() + "");
                    applyEtLowPrice.setText(dataBean.getIdealPriceLow() + "");
                    applyEtCompany.setText(dataBean.getEnterprise());
                    applyEtFee.setText(dataBean.getDeliverMoney() + "");
                    applyEtQq.setText(dataBean.getContactQq());
                    applyEtRemark.setText(dataBean.getRemark());
                    applyEtTel.setText(dataBean.getContactPhone());
                    applyEtTime.setText(dataBean.getDeliverEfficiency());
                    applyEtWx.setText(dataBean.getContactWeixin());
                    // The address line joins the three names with no separator, for example "A",
                    // "B", "C" gives "ABC", matching what ShowPickerView displays.
                    applyTvAddress.setText(dataBean.getProvice() + dataBean.getCity() + dataBean.getArea());
                    applyTvBrand.setText(dataBean.getBrand());
                    applyTvSex.setText(dataBean.getApplicateSex());
                    applyTvType.setText(dataBean.getApplyTypeName());
                    applyTvTrans.setText(dataBean.getDeliverMode());
                    // Loading the ids and names means a resubmission sends the original area, type
                    // and brand without the user picking them again.
                    proviceId = dataBean.getProviceId();
                    cityId = dataBean.getCityId();
                    araeId = dataBean.getAreaId();
                    provice = dataBean.getProvice(); city = dataBean.getCity(); arae = dataBean.getArea();
                    brandKey = dataBean.getBrandId();
                    typekey = dataBean.getApplyType();
                    applyTvCheckDescription.setVisibility(View.VISIBLE);
                    applyTvCheckDescription.setText("审核备注：" + dataBean.getCheckDescription());
                    // Pure check mode locks every input and selector so the loaded values can only
                    // be viewed.
                    if (isCheck && !isEdit) {
                        applyEtName.setEnabled(false);
                        applyEtAddressDetail.setEnabled(false);
                        applyEtAmount.setEnabled(false);
                        applyEtUnit.setEnabled(false);
                        applyEtHighPrice.setEnabled(false);
                        applyEtLowPrice.setEnabled(false);
                        applyEtCompany.setEnabled(false);
                        applyEtFee.setEnabled(false);
                        applyEtPrice.setEnabled(false);
                        applyEtQq.setEnabled(false);
                        applyEtRemark.setEnabled(false);
                        applyEtTel.setEnabled(false);
                        applyEtTime.setEnabled(false);
                        applyEtWx.setEnabled(false);
                        applyTvAddress.setClickable(false);
                        applyTvBrand.setClickable(false);
                        applyTvSex.setClickable(false);
                        applyTvStreet.setClickable(false);
                        applyTvType.setClickable(false);
                        applyTvTrans.setClickable(false);
                        applyIvTel.setClickable(false);
                    }

                }
            }).doPostRequest();
        }
    }

    /**
     * Reads the cached area list on a worker thread and hands it to cityHandler, which either
     * builds the picker or asks the server.
     */
    private void initAddress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AreaDao areaDao = new AreaDao(getActivity());
                ArrayList<AreaBean> list = (ArrayList<AreaBean>) areaDao.queryCityBySort();
                Message message = new Message();
                message.what = CITY_DATA_DB;
                message.obj = list;
                cityHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Builds the three parallel picker lists from the local area table on the thread of
     * cityHandler; the table is queried once per province and once per city.
     */
    private void initPickerView() {
        AreaDao areaDao = new AreaDao(getActivity());


        // One filler instance stands in for nameless or missing entries; every slot that holds it
        // shows the same name, including the " " set below.
        AreaBean areaBean = new AreaBean();
        // Clearing first keeps a second build after a server refresh from duplicating entries.
        optionItem1.clear(); optionItem2.clear(); optionsItems3.clear();
        List<AreaBean> provList = areaDao.queryFirstList();
        Log.d("initPickerView", "initPickerView:>>>>>>>>>>>>>>>>>>>>>>>>> " + provList.toString());
        for (AreaBean province : provList) {
            optionItem1.add(province);
            List<AreaBean> cityList = areaDao.queryByParentId(province.getId());
            ArrayList<AreaBean> cityItemList = new ArrayList<>();
            ArrayList<ArrayList<AreaBean>> areaTotalList = new ArrayList<>();
            for (AreaBean city : cityList) {
                if (city.getName() == null) {
                    cityItemList.add(areaBean);
                } else {
                    cityItemList.add(city);
                }
                // Every city contributes exactly one area list, so optionsItems3.get(p) has the
                // same size as optionItem2.get(p).
                List<AreaBean> areaList = areaDao.queryByParentId(city.getId());
                ArrayList<AreaBean> areaItemList = new ArrayList<>();

                for (AreaBean area : areaList) {
                    if (area.getName() == null) {
                        areaItemList.add(areaBean);
                    } else {
                        areaItemList.add(area);
                    }
                }
                // A city with no areas gets one filler area so the third column has an index 0;
                // for example a province with cities X (3 areas) and Y (none) yields
                // [[a,b,c],[filler]].
                if (areaList.size() == 0) {
                    areaBean.setName(" ");
                    areaItemList.add(areaBean);
                }
                areaTotalList.add(areaItemList);
            }
            // A province with no cities gets one filler city and one filler area list, keeping all
            // three levels aligned by index.
            if (cityList.size() == 0) {
                cityItemList.add(areaBean);
                ArrayList<AreaBean> areaItemList = new ArrayList<>();
                areaItemList.add(areaBean);
                areaTotalList.add(areaItemList);
            }
            optionsItems3.add(areaTotalList);
            optionItem2.add(cityItemList);
        }

    }

    /**
     * Fetches every area from the server and passes the list to processData.
     */
    private void getAreaData() {
        // Sends an empty parameter map; on error nothing happens, so the lists stay empty and
        // ShowPickerView shows its failure toast.
        HashMap<String, String> params = new HashMap<>();
        new CPHttp("ag", "getagriculturallist", params).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {

            }

            @Override
            public void onSuccess(JSONObject json) {
                Gson gson = new Gson();
                final AreaRootBean bean = gson.fromJson(json.toString(), AreaRootBean.class);
                processData(bean.getData());
                Log.d("ApplyFragment", "onSuccess:>>>>>>>>>>>>>>>>>> " + bean.toString());
            }
        }).doPostRequest();
    }

    /**
     * Replaces the whole area table: deleteAll runs before addList on the same worker thread, so
     * the table never holds old and new rows together. The picker is then built from it.
     */
    private void processData(final ArrayList<AreaBean> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AreaDao areaDao = new AreaDao(getActivity());
                areaDao.deleteAll();
                areaDao.addList(data);
                // Building the picker is posted back to cityHandler instead of being run on this
                // worker thread.
                cityHandler.post(ApplyFragment.this::initPickerView);
            }
        }).start();
    }


    /**
     * The shared login user from User.getInstance; an empty id sends a submission to the login
     * screen.
     */
    User user;

    @Override
    public void lazyLoad() {

    }

    @Override
    public void onDestroyView() {
        // Only the binding is released; rootView is kept for the next onCreateView.
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.apply_tv_sex, R.id.apply_tv_address, R.id.apply_tv_street, R.id.apply_tv_brand, R.id.apply_tv_trans, R.id.apply_tv_type, R.id.apply_iv_tel})
    public void onViewClicked(View view) {
        // Request codes used with onActivityResult: 1 for a contact, 2 for a type, 3 for a brand;
        // simple pickers use type codes 1, 2 and 4.
        switch (view.getId()) {
            case R.id.apply_tv_address:
                ShowPickerView();
                break;
            case R.id.apply_tv_brand:
                Intent it = new Intent(getActivity(), SelectBrandActivity.class);
                startActivityForResult(it, 3);
                break;
            case R.id.apply_tv_type:
                Intent it1 = new Intent(getActivity(), SelectTypeActivity.class);
                startActivityForResult(it1, 2);
                break;
            case R.id.apply_tv_sex:
                // Each simple selector refills the shared list and builds a fresh picker before
                // showing it.
                cardItem.clear();
                cardItem.add("男");
                cardItem.add("女");
                initCustomOptionPicker(cardItem, 1);
                pvCustomOptions.show();
                break;
            case R.id.apply_tv_street:
                cardItem.clear();
                cardItem.add("东街");
                cardItem.add("西街");
                initCustomOptionPicker(cardItem, 2);
                pvCustomOptions.show();
                break;
            case R.id.apply_tv_trans:
                cardItem.clear();
                cardItem.add("中通");
                cardItem.add("申通");
                cardItem.add("顺丰");
                cardItem.add("圆通");
                cardItem.add("韵达");
                cardItem.add("百世快递");
                initCustomOptionPicker(cardItem, 4);
                pvCustomOptions.show();
                break;
            case R.id.apply_iv_tel:
                // The contact picker is launched once READ_CONTACTS is granted.
                Intent intentContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // From Android M on, contacts need a runtime grant; on a denial nothing opens.
                // Older versions launch directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    RxPermissions rxPermissions = new RxPermissions(getActivity());
                    rxPermissions.request(Manifest.permission.READ_CONTACTS)
                            .subscribe(granted -> {
                                if (granted) {
                                    startActivityForResult(intentContact, 1);
                                }
                            });
                } else {
                    startActivityForResult(intentContact, 1);
                }
                break;
        }
    }

    /**
     * Builds a single-column dialog picker; its finish button calls returnData, which fires
     * onOptionsSelect, where the type code chooses the text view to fill. Cancel just dismisses.
     */
    private void initCustomOptionPicker(final List<String> item, final int type) {//条件选择器初始化，自定义布局

        pvCustomOptions = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 is the row picked in the single column, used as an index into the list
                // the picker was built with.
                String tx = item.get(options1);
                switch (type) {
                    case 1:
                        applyTvSex.setText(tx);
                        break;
                    case 2:
                        applyTvStreet.setText(tx);
                        break;
                    case 3:
                        applyTvType.setText(tx);
                        break;
                    case 4:
                        applyTvTrans.setText(tx);
                        break;
                }


            }
        })

                .setLayoutRes(R.layout.pickerview_normal_options, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        final TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                        TextView ivCancel = (TextView) v.findViewById(R.id.tv_cancel);
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvCustomOptions.returnData();
                            }
                        });

                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvCustomOptions.dismiss();
                            }
                        });

                    }
                })

                .isDialog(true)
                .build();


        pvCustomOptions.setPicker(item);//添加数据

    }


    /**
     * Dispatches on the request code chosen in onViewClicked; codes 2 and 3 copy name and key from
     * the returned "data" bundle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = intent.getData();
                @SuppressWarnings("deprecation")
                Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
                // An empty cursor leaves the phone field as it was.
                if (c.moveToFirst()) {
                    String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contactId = c.getString(c
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = c
                            .getString(c
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // The column holds "1" when the contact has a number; it is mapped to "true"
                    // so that parseBoolean can read it.
                    if (hasPhone.equalsIgnoreCase("1")) {
                        hasPhone = "true";
                    } else {
                        hasPhone = "false";
                    }

                    if (Boolean.parseBoolean(hasPhone)) {
                        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                        // Every number of the contact is written in turn, so the last one wins; a
                        // contact with two numbers ends with the second shown.
                        while (phones.moveToNext()) {
                            String phoneNumber = phones.getString(phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            applyEtTel.setText(phoneNumber);
                            applyEtTel.setClickable(false);

                        }
                        phones.close();
                    }

                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    c.close();
                }
            }
        } else if (requestCode == 2) {
            // The intent is null when the picking screen closes without a result, and then the
            // selection is left as it was.
            if (intent != null) {
                if (intent.getBundleExtra("data") != null) {
                    applyTvType.setText(intent.getBundleExtra("data").getString("name"));
                    typekey = intent.getBundleExtra("data").getString("key");
                }
            }
        } else if (requestCode == 3) {
            if (intent != null) {
                if (intent.getBundleExtra("data") != null) {
                    applyTvBrand.setText(intent.getBundleExtra("data").getString("name"));
                    brandKey = intent.getBundleExtra("data").getString("key");
                }
            }
        }
    }


    /**
     * Area names sent with a submission, from the area picker or the loaded application.
     */
    String arae;
    String provice;
    String city;

    /**
     * Builds the three-level area picker each time it is shown; picking stores the ids and names
     * for submission and shows the joined names.
     */
    private void ShowPickerView() {// 弹出城市选择器


        OptionsPickerView pvOptions = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = optionItem1.get(option1).getPickerViewText()
                        + optionItem2.get(option1).get(option2).getPickerViewText()
                        + optionsItems3.get(option1).get(option2).get(option3).getPickerViewText();
                // The ids go to the hidden area keys and the names to provice, city and arae, both
                // read by the submission map.
                proviceId = optionItem1.get(option1).getId();
                cityId = optionItem2.get(option1).get(option2).getId();
                araeId = optionsItems3.get(option1).get(option2).get(option3).getId();
                provice = optionItem1.get(option1).getPickerViewText();
                city = optionItem2.get(option1).get(option2).getPickerViewText();
                arae = optionsItems3.get(option1).get(option2).get(option3).getPickerViewText();
                applyTvAddress.setText(tx);
            }
        })
                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(20)
                .setOutSideCancelable(false)

                .build();


        // Empty lists mean the area data has not loaded or the server fetch failed, so the picker
        // is not shown.
        if (optionItem1.isEmpty()) {
            Toast.makeText(getActivity(), "初始化地址失败", Toast.LENGTH_SHORT).show();
            return;
        }
        pvOptions.setPicker(optionItem1, optionItem2, optionsItems3);//三级选择器
        pvOptions.show();
    }

    @Override
    public void onValidationSucceeded() {
        // Runs only after the Saripaar checks pass; startValidate shows its own toast when a
        // selector is unset.
        if (!startValidate()) {
            return;
        }
        // Without a user id the form is not sent and the login screen opens instead.
        if (user.getUser_id() == null || user.getUser_id().equals("")) {
            Intent it = new Intent(getActivity(), LoginActivity.class);
            startActivity(it);
            return;
        }
        // Pure check mode never submits, even though its fields pass validation.
        if (isCheck && !isEdit) {
            Toast.makeText(getActivity(), "没有内容变动，无法完成修改", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("确认提交")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        double applyCount;
                        double idealPriceHigh;
                        double idealPriceLow;
                        double deliverMoney;
                        try {
                            // All four numbers are parsed before the map is built, so one bad
                            // value stops the whole submission.
                            applyCount = parseNumber(applyEtAmount);
                            idealPriceHigh = parseNumber(applyEtHighPrice);
                            idealPriceLow = parseNumber(applyEtLowPrice);
                            deliverMoney = parseNumber(applyEtFee);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), "请正确填写数量和价格", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        HashMap map = new HashMap();
                        map.put("applcateName", applyEtName.getText().toString());
                        map.put("applicateSex", applyTvSex.getText().toString());
                        // Amount, both prices and the fee were parsed above; an empty field is sent
                        // as 0 and a non-numeric one stops the submission with a toast.
                        map.put("applyCount", applyCount);
                        map.put("applyType", typekey);
                        map.put("applyTypeName", applyTvType.getText().toString());
                        map.put("area", arae);
                        map.put("areaId", araeId);
                        map.put("brand", applyTvBrand.getText().toString());
                        map.put("brandId", brandKey);
                        map.put("city", city);
                        map.put("cityId", cityId);
                        map.put("contactQq", applyEtQq.getText().toString());
                        map.put("contactPhone", applyEtTel.getText().toString());
                        map.put("contactWeixin", applyEtWx.getText().toString());
                        map.put("deliverMode", applyTvTrans.getText().toString());
                        map.put("deliverMoney", deliverMoney);
                        map.put("detailAddress", applyEtAddressDetail.getText().toString());
                        map.put("enterprise", applyEtCompany.getText().toString());
                        map.put("provice", provice);
                        map.put("proviceId", proviceId);
                        map.put("remark", applyEtRemark.getText().toString());
                        map.put("deliverEfficiency", applyEtTime.getText().toString());
                        map.put("unitName", applyEtUnit.getText().toString());
                        map.put("idealPriceHigh", idealPriceHigh);
                        map.put("idealPriceLow", idealPriceLow);
                        // Sending the id turns the request into an update of the loaded
                        // application; without it a new one is created.
                        if (id != -1) {
                            map.put("id", id);
                        }
                        map.put("userId", user.getUser_id());
                        new CPHttp("ag", "addAgriculturalApply", map).setListener(new CPHttpResultListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onError(String errMsg, String errorCode) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSuccess(JSONObject json) {
                                // The fragment may have been detached while the request ran, in
                                // which case there is no screen to update.
                                if (getActivity() == null) {
                                    return;
                                }
                                // An edit returns to the previous screen; a new application offers
                                // a dialog to view the list or stay and add another.
                                if (isEdit) {
                                    Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                                    getActivity().onBackPressed();
                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("申请成功")
                                            .setPositiveButton("前往查看", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    dialog.dismiss();
                                                    getActivity().startActivity(new Intent(getActivity(), ApplyOrderActivity.class));
                                                }
                                            }).setNegativeButton("再次添加", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        }).doPostRequest();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /** Amount and prices are optional, so an empty field counts as 0. */
    private static double parseNumber(EditText editText) {
        String text = editText.getText().toString();
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    /**
     * Checks the selectors in a fixed order: sex, address, type, brand, delivery. The first unset
     * one shows its toast and returns false; for example after a clear only the sex message
     * appears.
     */
    private boolean startValidate() {

        boolean isSuccess = false;
        // Sex must equal one of the two picker texts exactly, so both the placeholder and any
        // other loaded value fail.
        if (!applyTvSex.getText().toString().equals("男") && !applyTvSex.getText().toString().equals("女")) {
            Toast.makeText(getActivity(), "请选择性别", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (applyTvAddress.getText().toString().equals("请选择")) {
            Toast.makeText(getActivity(), "请选择地址", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (applyTvType.getText().toString().equals("请选择")) {
            Toast.makeText(getActivity(), "请选择分类", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (applyTvBrand.getText().toString().equals("请选择")) {
            Toast.makeText(getActivity(), "请选择品牌", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }
        if (applyTvTrans.getText().toString().equals("请选择")) {
            Toast.makeText(getActivity(), "请选择物流方式", Toast.LENGTH_SHORT).show();
            return isSuccess;
        }

        isSuccess = true;
        return isSuccess;
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Validate builds one message from the failed fields, shown as a single toast.
        String message = Validate.getFailedFieldNames(errors);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

    }
}
