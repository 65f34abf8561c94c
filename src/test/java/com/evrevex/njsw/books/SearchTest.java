/*
 * Walks the search screen through its input paths against a StubServer: an empty query, a typed
 * keyword, history suggestions, a hot word and a spoken query. Each search fills the same result
 * ListView, which carries a footer row after the books, so one book found gives a count of two.
 * Each step builds on the history and results the previous one left, so the order matters.
 */
package com.evrevex.njsw.books;

import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.SearchActivity;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.view.WrapView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Search: hot words, keyword search with its last page, history suggestions, voice, opening a book. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public Server server = new Server();

    @Test
    public void searchesByWordHistoryAndVoiceAndOpensABook() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        WrapView hot = search.findViewById(R.id.wrap_hot_word);
        // The hot words are loaded in the background; the server answers with seven.
        waitFor(() -> hot.getChildCount() == 7);
        AutoCompleteTextView box = search.findViewById(R.id.tv_search);
        ListView list = search.findViewById(R.id.lv_search);

        // an empty search is refused
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入内容后再搜索", ShadowToast.getTextOfLatestToast());
        // The refresh view stays gone, showing that no search started.
        assertEquals(View.GONE, search.findViewById(R.id.refresh_search).getVisibility());

        box.setText("小 麦");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getCount() == 2); // one book and the footer
        // The space inside the query is removed before searching, and the box shows the cleaned
        // word.
        assertEquals("小麦", box.getText().toString());
        // Results replace the hot-word panel.
        assertEquals(View.GONE, search.findViewById(R.id.ll_hot_search).getVisibility());
        TextView more = search.findViewById(R.id.tv_footer_more);
        // With a single page of results the footer already says there is no more.
        assertEquals("没有更多搜索数据", more.getText().toString());
        more.performClick();
        // Tapping the footer on the last page only changes its message.
        assertEquals("无更多搜索书籍", more.getText().toString());

        // the word is now a suggestion
        box.setText("");
        ((android.widget.Filterable) box.getAdapter()).getFilter().filter("小");
        // Filtering runs off the main thread, so the test waits for the single suggestion from the
        // earlier search.
        waitFor(() -> box.getAdapter().getCount() == 1);
        assertEquals("小麦", box.getAdapter().getItem(0));

        // a hot word searches at once
        search.findViewById(R.id.iv_search_clear).performClick();
        ((TextView) hot.getChildAt(0)).performClick();
        // The first hot word finds book 1001, followed by the footer.
        waitFor(() -> list.getCount() == 2 && list.getAdapter().getItem(0) instanceof BookDetailInfo
                && "1001".equals(((BookDetailInfo) list.getAdapter().getItem(0)).getBookId()));

        // voice: press and release the talk button, the recognizer hears "蔬菜"
        search.findViewById(R.id.iv_search_voice).performClick();
        // Idles the looper so the voice panel and its talk button exist before being looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View talk = search.findViewById(R.id.voice_btn);
        long now = SystemClock.uptimeMillis();
        // The talk button reacts to raw touches, a press then a release, not to a click.
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("蔬菜")));
        // Delivers the results to the recognizer the screen created, whose listener turns them
        // into a search.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        // The spoken word finds book 1003 in first place.
        waitFor(() -> "1003".equals(((BookDetailInfo) list.getAdapter().getItem(0)).getBookId()));

        // Position 0 is the book, which is opened by passing the whole object.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BookDetailActivity.ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT, open.getAction());
        BookDetailInfo book = (BookDetailInfo) open.getSerializableExtra(BookDetailActivity.KEY_BOOK_DETAIL_INFO_BY_OBJECT);
        assertEquals("庭院蔬菜种植", book.getBookName());
        // the footer is no book
        list.performItemClick(null, 1, 0);
        assertTrue(shadowOf(search).getNextStartedActivity() == null);
    }
}
