/*
 * Opens the shop's book page for a paid book and a free one, forcing a remote load served by the
 * Server rule, and checks which buttons each page shows. The helper waits for the book name to
 * fill in before any button is read. Adding the paid book to the cart is checked through the cart
 * singleton.
 */
package com.evrevex.njsw.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookInfoActivity;
import com.evrevex.njsw.books.Server;
import com.talrivel.android.util.CartUtil;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop's book page: a paid book is offered for sale and the cart, a free one for download. */
@RunWith(RobolectricTestRunner.class)
public class BookInfoTest {
    @Rule
    public final Server server = new Server();

    /**
     * Polls for up to 10 seconds, idling the main looper every 20 ms, until the name view has
     * text, then asserts it did, so callers get a page whose data has arrived.
     */
    static BookInfoActivity open(String bookId) throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), BookInfoActivity.class)
                .putExtra(BookInfoActivity.EXTRA_BOOK_ID, bookId).putExtra(BookInfoActivity.EXTRA_FORCE_REMOTE, true);
        BookInfoActivity page = Robolectric.buildActivity(BookInfoActivity.class, it).setup().get();
        TextView name = page.findViewById(R.id.textView1);
        Callable<Boolean> shown = () -> name.length() > 0;
        for (long end = System.currentTimeMillis() + 10000; !shown.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown.call());
        return page;
    }

    @Test
    public void paidBookGoesToTheCartAndFreeBookOffersDownload() throws Exception {
        BookInfoActivity paid = open("1004");
        assertEquals(View.VISIBLE, paid.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.button8).getVisibility());
        // button4 puts the book in the cart, keyed by its id string.
        paid.findViewById(R.id.button4).performClick();
        assertTrue(CartUtil.getInstance().getCartData().containsKey("1004"));

        BookInfoActivity free = open("1001");
        assertEquals(View.GONE, free.findViewById(R.id.button1).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.button8).getVisibility());
    }
}
