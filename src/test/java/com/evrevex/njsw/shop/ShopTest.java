/*
 * Exercises the shop screens and the signed interface client against a fresh StubServer per test,
 * reached through the JVM proxy setting. One test fills the cart singleton, opens the cart and
 * tries to buy. Another logs in through the SMS code flow, opens the buy screen for two books and
 * scores one of them. The last builds a catalogue adapter by hand and clicks its first and last
 * rows. Expected prices are read from the same client the screens use, so they follow the stub
 * data.
 */
package com.evrevex.njsw.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BuyBookActivity;
import com.evrevex.njsw.activity.CartActivity;
import com.evrevex.njsw.adapter.CategoryBookListAdapter;
import com.evrevex.njsw.stubserver.StubServer;
import com.talrivel.android.util.CartUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.PersistDataCache;

import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The legacy shop: the cart, the buy screen's pay types, and the signed client's caches and login. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        StubServer.useProxy(server.start());
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    @Test
    public void cartListsItsBookAndKeepsItUnpaid() throws Exception {
        // Two copies of book 1004; the cart singleton maps each id to a count.
        CartUtil.getInstance().put("1004", 2);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        final ListView list = cart.findViewById(R.id.listView1);
        final TextView total = cart.findViewById(R.id.textView1);
        // Waits until the total leaves its empty and zero states, which means the price has
        // arrived.
        waitFor(() -> !"0.0".equals(total.getText().toString()) && total.length() > 0);
        double price = DuzheInterfaceUtil.Instance().getBookFullInfo("1004").getDouble("book_price");
        // The cart shows the raw Double.toString of count times price, so with a price of 12.5 the
        // text must be 25.0.
        assertEquals(Double.toString(2 * price), total.getText().toString());
        // Measuring first gives the list a size before a row view is built from the adapter.
        list.measure(0, 0);
        assertNotNull(list.getAdapter().getView(0, null, list));

        // nothing is paid (not signed in, or the order waits for payment): the book stays in the cart
        cart.findViewById(R.id.buttonBuy).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String said = ShadowToast.getTextOfLatestToast();
        // Either answer leaves the order unpaid, so the count must still be 2.
        assertTrue(said, "没有登录".equals(said) || "购买成功".equals(said));
        assertEquals(Integer.valueOf(2), CartUtil.getInstance().getCartData().get("1004"));
    }

    @Test
    public void buyScreenOffersEveryPayTypeAndLoginIsKeptAndCached() throws Exception {
        DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
        // Login needs a code issued by sendsms for that mobile, and smsCode reads it back from the
        // server.
        inter.doRequest("njsw", "sendsms", new JSONObject().put("mobile", "13800000000").put("type", "1"));
        JSONObject data = inter.doRequest("njsw", "login", new JSONObject().put("mobile", "13800000000")
                .put("captcha", server.smsCode("13800000000"))).json.getJSONObject("data");
        inter.setAuthCode(data.getString("auth_code"), data.getString("user_id"));
        assertTrue(inter.beforeHasLogin());

        // Only one count is given for two ids, and the expected total below counts 1001 twice and
        // 1004 once, so a missing count is taken as one.
        Intent it = new Intent().putStringArrayListExtra(BuyBookActivity.EXTRA_BOOK_IDS, new ArrayList<>(Arrays.asList("1001", "1004")))
                .putIntegerArrayListExtra(BuyBookActivity.EXTRA_BOOK_COUNTS, new ArrayList<>(Arrays.asList(2)));
        BuyBookActivity buy = Robolectric.buildActivity(BuyBookActivity.class, it.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), BuyBookActivity.class)).setup().get();
        final TextView total = buy.findViewById(R.id.textViewTotalPrice);
        waitFor(() -> total.length() > 0);
        double expected = 2 * inter.getBookFullInfo("1001").getDouble("book_price") + inter.getBookFullInfo("1004").getDouble("book_price");
        // Unlike the cart, the buy screen formats with two decimals; for example, 25.5 shows as
        // 25.50.
        assertEquals(String.format("%.2f", expected), total.getText().toString());
        GridView payTypes = buy.findViewById(R.id.gridView1);
        assertEquals(5, payTypes.getCount());
        // Index 1 of the five pay types is the balance option.
        View balance = payTypes.getAdapter().getView(1, null, payTypes);
        assertEquals("余额支付", ((TextView) balance.findViewById(R.id.textView1)).getText().toString());

        // a score updates the cached book info (PersistDataCache.put(key, value))
        assertEquals("100", inter.bookScore("1001", 8).json.getString("code"));
        JSONObject cached = (JSONObject) PersistDataCache.getInstance().get(DuzheInterfaceUtil.KEY_PREFIX_BOOK_FULL + "1001");
        assertEquals(1, cached.getLong("mark_people"));
    }

    /** A catalogue list: the sub-categories, then their books, each row answering its own click. */
    @Test
    public void catalogueListShowsSubCategoriesThenBooks() throws Exception {
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ListView list = new ListView(screen);
        screen.setContentView(list);
        List<String> clicked = new ArrayList<>();
        // The listener records each click as its kind plus its code or id, so the order of clicks
        // can be checked.
        CategoryBookListAdapter adapter = new CategoryBookListAdapter("1002", new CategoryBookListAdapter.OnCategoryBookClickListener() {
            public void onCategoryClick(String code, JSONObject data) { clicked.add("category " + code); }
            public boolean onCategoryLongClick(String code, JSONObject data) { return false; }
            public void onBookClick(String id, JSONObject data) { clicked.add("book " + id); }
            public boolean onBookLongClick(String id, JSONObject data) { return false; }
        }, screen);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        // Each poll measures and lays out the list so the adapter is asked for rows and keeps
        // loading. The wait stops once the last item has view type 2, taken here as a book row
        // following the sub-categories.
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
            return adapter.getDataCount() > 0 && adapter.getItemViewTypeByData((JSONObject) adapter.getItem(adapter.getDataCount() - 1)) == 2;
        });
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, adapter.getDataCount() - 1, 0);
        // Row 0 is the first sub-category of 1002, code 100201.
        assertEquals("category 100201", clicked.get(0));
        assertTrue(clicked.get(1), clicked.get(1).startsWith("book "));
    }
}
