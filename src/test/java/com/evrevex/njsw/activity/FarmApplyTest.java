/*
 * Drives the farm-supply application screens under Robolectric, against a StubServer, after setup
 * logs in by SMS code so every request carries a real user id. The test's own server calls go
 * through CPHttp. Each call's listener puts the JSON answer, or an empty object on error, into a
 * one-slot array, and waitFor waits until that slot is filled. Screen steps tap views and let the
 * main looper run briefly, reach dialogs and result screens through Robolectric shadows, and check
 * the outcome both on screen and by reading saved records back from the server.
 */
package com.evrevex.njsw.activity;

import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.orm.AreaDao;
import com.evrevex.njsw.service.AddressService;
import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.util.LoginUtil;
import com.evrevex.njsw.wxapi.LoginResultListener;
import com.talrivel.android.fbreader.login.User;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Farm-supply applications against the stand-in server, as a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class FarmApplyTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        // Each test starts with a new server, so its records start empty.
        server = new StubServer();
        StubServer.useProxy(server.start());
        JSONObject[] sms = new JSONObject[1];
        HashMap<String, String> p = new HashMap<>();
        p.put("mobile", "13800000000");
        p.put("type", "1");
        // Asks the server for an SMS code of type "1" and waits for the answer, so smsCode below
        // has a code to give.
        new CPHttp("njsw", "sendsms", p).setListener(listener(sms)).doPostRequest();
        waitFor(() -> sms[0] != null);
        boolean[] in = new boolean[1];
        // The flag is set only in onLoginSuccess, so a refused login keeps waitFor waiting and
        // sets no user id.
        LoginUtil login = new LoginUtil();
        login.setListener(new LoginResultListener() {
            public void onLoginStart() {
            }

            public void onLoginError(String errMsg, String code) {
            }

            public void onLoginSuccess() {
                in[0] = true;
            }
        });
        login.loginWithTel("13800000000", server.smsCode("13800000000"));
        waitFor(() -> in[0]);
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    private static CPHttpResultListener listener(JSONObject[] out) {
        return new CPHttpResultListener() {
            public void onStart() {
            }

            public void onError(String errMsg, String code) {
                // An error still fills the slot, with an empty object, so waitFor ends; the
                // failure surfaces when the caller reads a key that isn't there.
                out[0] = new JSONObject();
            }

            public void onSuccess(JSONObject json) {
                out[0] = json;
            }
        };
    }

    private JSONObject call(String method, HashMap<String, Object> p) throws Exception {
        JSONObject[] r = new JSONObject[1];
        // Writes userId into the caller's own map, so that map is changed by the call.
        p.put("userId", User.getInstance().getUser_id());
        new CPHttp("ag", method, (HashMap) p).setListener(listener(r)).doPostRequest();
        // Blocks until the listener fills the slot, and returns the answer as received.
        waitFor(() -> r[0] != null);
        return r[0];
    }

    /** Taps a view, then lets the main looper run what the tap started. */
    private static void tap(View v) throws InterruptedException {
        assertTrue(v.performClick());
        // Twenty milliseconds of looper time let runnables and short delays posted by the click
        // run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, or null when
     * none matches. Dialog buttons are TextViews, which is how the confirm button is found.
     */
    private static View withText(View v, String text) {
        // contentEquals compares characters, so the view's text can be any CharSequence, not only
        // a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The loop runs only for ViewGroups; for a plain View it doesn't run and the search
        // returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens a field's picker dialog, confirms it with tv_finish without changing the selection,
     * and checks the text the field then shows.
     */
    private static void pick(Activity form, int field, String expected) throws InterruptedException {
        tap(form.findViewById(field));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish));
        assertEquals(expected, text(form, field).getText().toString());
    }

    /** Contacts stand-in for the picker's result: one contact with one number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries whose path starts with /contacts get one contact with id 7 and a phone. Any
         * other query counts as the phone lookup, and it returns a number only when the first
         * selection argument is "7".
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {"7", "李四", "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // args[0] is read without a check, so the phone query must pass selection arguments.
            if ("7".equals(args[0])) {
                c.addRow(new Object[] {"13900001111"});
            }
            return c;
        }

        /**
         * The picker flow only queries; the other operations return null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The home tab's form on a first run: QR code, areas fetched then pickable, pickers, contact, validation, submit, clear. */
    @Test
    public void applicationFormFirstRunToSubmitAndClear() throws Exception {
        // Registers Contacts under the contacts authority, so the picked contact's URI is answered
        // by it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity form = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView tabs = form.findViewById(R.id.activity_home_gridview);
        // Item 2 of the home grid brings up the application form tab.
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        tap(form.findViewById(R.id.apply_iv_tel));
        // READ_CONTACTS is asked for first; no contacts pick yet
        assertNotEquals(Intent.ACTION_PICK, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        // The permission is granted only now, so the next tap on the phone icon can open the
        // contact picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The QR-code image becomes visible once its data arrives.
        waitFor(() -> form.findViewById(R.id.apply_iv_2code).getVisibility() == View.VISIBLE);
        // The area picker opens only after the areas have been fetched, so the click is repeated
        // until a dialog is showing.
        waitFor(() -> {
            form.findViewById(R.id.apply_tv_address).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog areas = ShadowDialog.getLatestDialog();
        // Confirms the area dialog's first selection with its button labelled 确定.
        tap(withText(areas.getWindow().getDecorView(), "确定"));
        assertFalse(areas.isShowing());
        assertEquals("东乡", text(form, R.id.apply_tv_address).getText().toString());
        pick(form, R.id.apply_tv_sex, "男");
        pick(form, R.id.apply_tv_street, "东街");
        pick(form, R.id.apply_tv_trans, "中通");

        tap(form.findViewById(R.id.apply_iv_tel));
        // With the permission granted, the same icon now starts ACTION_PICK.
        Intent pickContact = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pickContact.getAction());
        // The result carries a contact URI ending in 7, and the form looks up that contact's
        // number through Contacts.
        shadowOf(form).receiveResult(pickContact, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("13900001111", text(form, R.id.apply_et_tel).getText().toString());

        // Type and brand each open a selector screen for a result. The answer is faked with a
        // "data" Bundle that holds the shown name and a key; the key is what gets saved, as
        // fert_org later shows.
        for (int field : new int[] {R.id.apply_tv_type, R.id.apply_tv_brand}) {
            tap(form.findViewById(field));
            Bundle data = new Bundle();
            data.putString("name", field == R.id.apply_tv_type ? "有机肥" : "丰收");
            data.putString("key", field == R.id.apply_tv_type ? "fert_org" : "fengshou");
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", data));
        }
        ((EditText) form.findViewById(R.id.apply_et_address_detail)).setText("东乡三组");
        ((EditText) form.findViewById(R.id.apply_et_amount)).setText("20");
        ((EditText) form.findViewById(R.id.apply_et_low_price)).setText("1.5");
        ((EditText) form.findViewById(R.id.apply_et_high_price)).setText("2");

        // the name is required: Saripaar refuses before any dialog
        Dialog last = ShadowDialog.getLatestDialog();
        // With the name empty, submit shows a validation toast and opens no dialog, so the latest
        // dialog is still the one from before.
        tap(form.findViewById(R.id.title_right_text));
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertEquals(last, ShadowDialog.getLatestDialog());

        ((EditText) form.findViewById(R.id.apply_et_name)).setText("王五");
        tap(form.findViewById(R.id.title_right_text));
        // Confirms the submit dialog; the title of the dialog that follows reports the outcome.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> "申请成功".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        // The server began empty, so the first entry is the one just submitted.
        JSONObject saved = call("getAgriculturalApplyList", new HashMap<>()).getJSONArray("data").getJSONObject(0);
        assertEquals("王五", saved.getString("applcateName"));
        assertEquals("13900001111", saved.getString("contactPhone"));
        assertEquals("fert_org", saved.getString("applyType"));
        // The area chosen in the dialog is saved under "provice".
        assertEquals("东乡", saved.getString("provice"));
        assertEquals(20.0, saved.getDouble("applyCount"), 0);
        // Tab 3 shows the page whose order row opens ApplyOrderActivity.
        tabs.performItemClick(tabs.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        tap(form.findViewById(R.id.fragment_mine_rl_order));
        Activity mine = Robolectric.buildActivity(ApplyOrderActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) mine.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("申请人:王五", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_order_name)).getText().toString());
        // Back to the form tab, where clear is tried.
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);

        // Clear asks for confirmation, then empties the text fields and puts the pickers back to
        // their 请选择 prompt.
        tap(form.findViewById(R.id.title_left_clear_text));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", text(form, R.id.apply_et_name).getText().toString());
        assertEquals("请选择", text(form, R.id.apply_tv_sex).getText().toString());
    }

    /** The type screen returns the tag picked, and the form shows it. */
    @Test
    public void typePickReturnsToForm() throws Exception {
        Activity form = Robolectric.buildActivity(ApplyActivity.class).setup().get();
        tap(form.findViewById(R.id.apply_tv_type));
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity types = Robolectric.buildActivity(SelectTypeActivity.class, asked).setup().get();
        RecyclerView groups = (RecyclerView) types.findViewById(R.id.lv_test);
        // The type screen loads two groups; the tag tapped is the first one in the second group.
        waitFor(() -> groups.getChildCount() == 2);
        TagFlowLayout fert = (TagFlowLayout) groups.getChildAt(1).findViewById(R.id.item_tag_test);
        tap(fert.getChildAt(0));
        // On this screen tv_search_cancel ends the pick: the screen finishes with RESULT_OK and
        // the picked tag.
        tap(types.findViewById(R.id.tv_search_cancel));
        assertTrue(types.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());
        // Robolectric doesn't pass results between activities built separately, so the result is
        // handed to the form by hand.
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, shadowOf(types).getResultIntent());
        assertEquals("有机肥", text(form, R.id.apply_tv_type).getText().toString());
    }

    /** The brand screen returns the single brand picked, and the form shows it. */
    @Test
    public void brandPickReturnsToForm() throws Exception {
        Activity form = Robolectric.buildActivity(ApplyActivity.class).setup().get();
        tap(form.findViewById(R.id.apply_tv_brand));
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity brands = Robolectric.buildActivity(SelectBrandActivity.class, asked).setup().get();
        TagFlowLayout tags = (TagFlowLayout) brands.findViewById(R.id.id_flowlayout);
        // The server lists three brands.
        waitFor(() -> tags.getChildCount() == 3);
        tap(tags.getChildAt(0));
        tap(tags.getChildAt(1));
        // The second tap replaces the first, so only one brand stays selected.
        assertEquals(1, tags.getSelectedList().size());
        tap(brands.findViewById(R.id.tv_search_cancel));
        Bundle data = shadowOf(brands).getResultIntent().getBundleExtra("data");
        // The result holds the second brand's id and key, so it reflects the last tap.
        assertEquals(2, data.getInt("id"));
        assertEquals("lvye", data.getString("key"));
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, shadowOf(brands).getResultIntent());
        assertEquals("绿野", text(form, R.id.apply_tv_brand).getText().toString());
    }

    /** My applications: view one, edit it (its place names and fee kept), delete it. */
    @Test
    public void myApplicationsViewEditDelete() throws Exception {
        HashMap<String, Object> p = new HashMap<>();
        // Seeds a record directly through the server, with names and ids for all three place
        // levels and a delivery fee of 5.
        for (String[] kv : new String[][] {{"applcateName", "王五"}, {"contactPhone", "13900001111"}, {"detailAddress", "三组"},
                {"applicateSex", "男"}, {"provice", "安徽省"}, {"proviceId", "34"}, {"city", "合肥市"}, {"cityId", "3401"},
                {"area", "长丰县"}, {"areaId", "340121"}, {"applyTypeName", "有机肥"}, {"brand", "丰收"}, {"deliverMode", "中通"}}) {
            p.put(kv[0], kv[1]);
        }
        p.put("applyCount", 3);
        p.put("deliverMoney", 5);
        // The server returns the new record's id under data, and the edit intent is expected to
        // carry it.
        int id = call("addAgriculturalApply", p).getJSONObject("data").getInt("id");

        Activity list = Robolectric.buildActivity(ApplyOrderActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("申请人:王五", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_order_name)).getText().toString());
        // A new application is listed with the status 审核中.
        assertEquals("审核中", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_order_stus)).getText().toString());

        tap(rows.getChildAt(0).findViewById(R.id.rl_list_apply_order));
        Intent view = shadowOf(list).getNextStartedActivity();
        // Tapping the row opens the form read-only: isCheck is true, and the fields arrive
        // disabled.
        assertTrue(view.getBooleanExtra("isCheck", false));
        Activity shown = Robolectric.buildActivity(ApplyActivity.class, view).setup().get();
        waitFor(() -> "王五".equals(text(shown, R.id.apply_et_name).getText().toString()));
        assertFalse(shown.findViewById(R.id.apply_et_name).isEnabled());
        // The address field joins the three place names with no separator.
        assertEquals("安徽省合肥市长丰县", text(shown, R.id.apply_tv_address).getText().toString());

        tap(rows.getChildAt(0).findViewById(R.id.edit));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(id, edit.getIntExtra("id", -1));
        Activity editing = Robolectric.buildActivity(ApplyActivity.class, edit).setup().get();
        waitFor(() -> "王五".equals(text(editing, R.id.apply_et_name).getText().toString()));
        ((EditText) editing.findViewById(R.id.apply_et_name)).setText("赵六");
        ((EditText) editing.findViewById(R.id.apply_et_low_price)).setText("1");
        ((EditText) editing.findViewById(R.id.apply_et_high_price)).setText("2");
        // Only the name and the prices were changed; everything else is kept from the loaded
        // record.
        tap(editing.findViewById(R.id.title_right_text));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(editing::isFinishing);
        // Saving an edit keeps what it didn't touch: the province, area and delivery fee of 5 come
        // back unchanged.
        JSONObject saved = call("getAgriculturalApplyList", new HashMap<>()).getJSONArray("data").getJSONObject(0);
        assertEquals("赵六", saved.getString("applcateName"));
        assertEquals("安徽省", saved.getString("provice"));
        assertEquals("长丰县", saved.getString("area"));
        assertEquals(5.0, saved.getDouble("deliverMoney"), 0);

        tap(rows.getChildAt(0).findViewById(R.id.delete));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // After delete, the adapter is empty, the rl_error view shows, and the server holds no
        // record.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_error).getVisibility());
        assertEquals(0, call("getAgriculturalApplyList", new HashMap<>()).getJSONArray("data").length());
    }

    /** An edit saved with amount and prices left empty, which no rule forbids, sends them as 0. */
    @Test
    public void editWithEmptyAmountAndPricesSaves() throws Exception {
        // This seed has place names but no place ids and no delivery fee.
        HashMap<String, Object> p = new HashMap<>();
        for (String[] kv : new String[][] {{"applcateName", "王五"}, {"contactPhone", "13900001111"}, {"detailAddress", "三组"},
                {"applicateSex", "男"}, {"provice", "安徽省"}, {"city", "合肥市"}, {"area", "长丰县"},
                {"applyTypeName", "有机肥"}, {"brand", "丰收"}, {"deliverMode", "中通"}}) {
            p.put(kv[0], kv[1]);
        }
        p.put("applyCount", 3);
        int id = call("addAgriculturalApply", p).getJSONObject("data").getInt("id");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class).putExtra("isEdit", true).putExtra("id", id);
        Activity editing = Robolectric.buildActivity(ApplyActivity.class, edit).setup().get();
        waitFor(() -> "王五".equals(text(editing, R.id.apply_et_name).getText().toString()));
        // Blanks the amount and both prices before saving.
        for (int field : new int[] {R.id.apply_et_amount, R.id.apply_et_low_price, R.id.apply_et_high_price}) {
            ((EditText) editing.findViewById(field)).setText("");
        }
        tap(editing.findViewById(R.id.title_right_text));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(editing::isFinishing);
        // The amount seeded as 3 is read back as 0.
        assertEquals(0.0, call("getAgriculturalApplyList", new HashMap<>()).getJSONArray("data").getJSONObject(0).getDouble("applyCount"), 0);
    }

    /** The area sync service stores the server's areas, then stops itself. */
    @Test
    public void addressServiceStoresAreasThenStops() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1. The service fetches the areas and then
        // stops itself, which waitFor watches for.
        ServiceController<AddressService> service = Robolectric.buildService(AddressService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        AreaDao dao = new AreaDao(RuntimeEnvironment.getApplication());
        // The server's area data gives 9 rows in all: 2 under parent "34" and 4 at the first
        // level.
        assertEquals(9, dao.queryAll().size());
        assertEquals(2, dao.queryByParentId("34").size());
        assertEquals(4, dao.queryFirstList().size());
    }
}
