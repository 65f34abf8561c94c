/*
 * Shows a four-tab navigation screen for the open book in one ListView: table of contents, this
 * book's bookmarks, all bookmarks and notes. Tapping a tab header swaps in that tab's adapter and
 * its click and long-press listeners. onCreate reads the reader application singleton, finds the
 * contents entry that covers the current reading position, builds every adapter up front, then
 * shows the tab named in the launching intent. Both bookmark adapters hold references to the
 * activity's lists, so adding or deleting edits those lists directly and then redraws. Choosing an
 * entry moves the reader there and closes this screen.
 */
package com.talrivel.android.fbreader;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.util.MyAlertDialog1;
import com.talrivel.android.util.UIUtil;
import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.resources.ZLResource;
import com.talrivel.zlibrary.core.tree.ZLTree;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TocBookmarkActivity extends ListActivity {
	/**
	 * Tab identifiers that showCurrTab compares with each header view's tag; any tag other than
	 * the first, second and fourth falls through to the notes tab.
	 */
	protected static final String TAB_NAME_TOC = "toc";
	protected static final String TAB_NAME_BOOKMARK = "bookmark";
	protected static final String TAB_NAME_NOTES = "notesmark";
	protected static final String TAB_NAME_ALL_BOOKMARK = "allBookmark";

	/**
	 * Intent extra key naming the tab to open first; when it is absent, onCreate uses the contents
	 * tab.
	 */
	protected static final String TAB_NAME = "tabName";
	
	/**
	 * Menu ids come in bands: below 10 for contents, 10 to 19 for bookmarks, 20 and up for notes.
	 * onContextItemSelected dispatches with >= tests on these bands, so a new id must stay inside
	 * its band.
	 */
	private static final int PROCESS_TREE_ITEM_ID = 0;
	private static final int READ_BOOK_ITEM_ID = 1;

	private static final int OPEN_ITEM_ID = 10;
	private static final int EDIT_ITEM_ID = 11;
	private static final int DELETE_ITEM_ID = 12;

	private static final int DELETE_NOTES = 20;
	private static final int DELETE_ALL = 21;
	private static final int ALTER_NOTES = 22;

	private TOCAdapter myTOCAdapter;

	private BookmarksAdapter myBookmarkAdapter;
	private BookmarksAdapter myAllBookmarkAdapter;

	private SimpleAdapter myNotesAdapter;

	/**
	 * Contents node that covers the reading position, found in onCreate; TOCAdapter.getView
	 * highlights it by reference equality. It stays null when no referenced entry starts at or
	 * before the position.
	 */
	private ZLTree<?> mySelectedItem;
	private List<Bookmark> myAllBookmarks;
	/**
	 * Replaced in onCreate by the current book's bookmarks; addBookmark inserts at its front and
	 * onPause saves every entry.
	 */
	private List<Bookmark> myThisBookBookmarks = new LinkedList<Bookmark>();
	/**
	 * Parent of the tab headers; showCurrTab walks its children to set which header is selected.
	 */
	private ViewGroup parentViewGroup;
	private MyNotesListener myNotesListener;
	/**
	 * Tag of the visible tab; header clicks set it, then showCurrTab applies it.
	 */
	private String currTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toc_bookmark);

		// finish() does not stop this method, so each check returns; the code below dereferences
		// the model and its contents tree.
		final FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		if ((fbreader == null) || (fbreader.Model == null)) {
			finish();
			return;
		}
		if (fbreader.Model.TOCTree == null) {
			finish();
			return;
		}

		final TOCTree root = fbreader.Model.TOCTree;
		myTOCAdapter = new TOCAdapter(root);

		// Paragraph index of the first visible word. When the cursor sits at a paragraph's end,
		// the visible text starts in the next paragraph, so the index moves forward by one.
		final ZLTextWordCursor cursor = fbreader.BookTextView.getStartCursor();
		int index = cursor.getParagraphIndex();
		if (cursor.isEndOfParagraph()) {
			++index;
		}
		// Walks the tree in document order and keeps the last referenced entry whose paragraph is
		// not after index, stopping at the first one past it. Example: entries at paragraphs 0, 12
		// and 40 with index 25 select the entry at 12.
		TOCTree treeToSelect = null;
		for (TOCTree tree : root) {
			TOCTree.Reference reference = tree.getReference();
			if (reference == null) {
				continue;
			}
			if (reference.ParagraphIndex > index) {
				break;
			}
			treeToSelect = tree;
		}
		myTOCAdapter.selectItem(treeToSelect);
		mySelectedItem = treeToSelect;
		final ListView listView = getListView();
		listView.setSelector(R.drawable.listview_selector);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalFadingEdgeEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setVerticalFadingEdgeEnabled(false);
		// 屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each of the four headers gets a quarter of the screen width; init takes 2 pixels off
		// each. Example: 1080 px gives 270, set as 268.
		final int screenWidth = dm.widthPixels / 4;

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.toc_bookmark_rl_back);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TocBookmarkActivity.this.finish();
			}
		});
		// One listener shared by all headers; the clicked header's tag becomes the current tab.
		View.OnClickListener on = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currTab = (String)v.getTag();
				showCurrTab();
			}
		};
		init(screenWidth, on);
		initNotesAdapter();
		
		// 所有书签
		myAllBookmarks = Bookmark.bookmarks();
		myAllBookmarkAdapter = new BookmarksAdapter(myAllBookmarks, false);
		// =======================书签
		if (fbreader.Model != null) {
			long bookId = fbreader.Model.Book.getId();
			myThisBookBookmarks = Bookmark.bookmarksByBookId(bookId);
			Collections.sort(myThisBookBookmarks, new Bookmark.ByTimeComparator());
			myBookmarkAdapter = new BookmarksAdapter(myThisBookBookmarks, false);
		}
		
		String tab = getIntent().getStringExtra(TAB_NAME);
		if(tab == null) {
			tab = TAB_NAME_TOC;
		}
		currTab = tab;
		showCurrTab();
	}

	/**
	 * Sizes each header and attaches the shared listener. The first header's parent is stored as
	 * the container for all of them, which showCurrTab iterates.
	 */
	private void init(int screenWidth, View.OnClickListener on) {
		RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.toc_bookmark_rl1);
		setWidth(rl1, screenWidth - 2);
		rl1.setOnClickListener(on);
		
		RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.toc_bookmark_rl2);
		setWidth(rl2, screenWidth - 2);
		rl2.setOnClickListener(on);
		
		RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.toc_bookmark_rl3);
		setWidth(rl3, screenWidth - 2);
		rl3.setOnClickListener(on);
		
		RelativeLayout rl4 = (RelativeLayout) findViewById(R.id.toc_bookmark_rl4);
		setWidth(rl4, screenWidth - 2);
		rl4.setOnClickListener(on);
		
		parentViewGroup = (ViewGroup)rl1.getParent();
		
	}
	
	/**
	 * A null view is skipped. The existing layout params are edited and set again so that the new
	 * width takes effect.
	 */
	private void setWidth(RelativeLayout iv, int len)
	{
		if(iv != null) {
	        ViewGroup.LayoutParams para;
	        para = iv.getLayoutParams();
	        para.width = len; //设置当前控件布局的宽度
	        iv.setLayoutParams(para);
		}
	}
	
	/**
	 * Keys map to the four row text views in order, so each row shows a label, the quoted text, a
	 * second label and the note. The adapter keeps a reference to myList, which setAdapterData
	 * refills in place.
	 */
	private void initNotesAdapter() {
		myList = new ArrayList<Map<String, String>>();
		
		setAdapterData();
		 myNotesAdapter = new SimpleAdapter(this, myList,
                 R.layout.toc_tree_item_notes,

                 new String[] { "text1", "original", "text2", "content" },

                 new int[] { R.id.toc_tree_notes_text1,
                 R.id.toc_tree_notes_text2,
                 R.id.toc_tree_notes_text3,
                 R.id.toc_tree_notes_text4 });  
	}
	
	/**
	 * Rebuilds the rows from the application's notes list. For each note, the quoted text is read
	 * from the text view between its stored start and end positions. Row i matches notes entry i,
	 * which the context-menu and click handlers rely on when they index both lists by the same
	 * position.
	 */
	private void setAdapterData() {
		myList.clear();
        FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
        List<Map<String, Object>> myNotesList = fbreader.myNotesList;
        for(Map<String, Object> map: myNotesList) {
        	ZLTextPosition starPosition = (ZLTextPosition)map.get("starPosition");
        	ZLTextPosition endPosition = (ZLTextPosition)map.get("endPosition");
        	String original = fbreader.getTextView().getSelectedText(starPosition, endPosition);
        	String content = (String)map.get("content");

        	Map<String, String> m = new HashMap<String, String>();
            m.put("original", original);
            m.put("content", content);
            m.put("text1", "原文: ");
            m.put("text2", "笔记: ");
            myList.add(m);
        }
	}
	/**
	 * Row maps for the notes adapter; its order matches fbreader.myNotesList.
	 */
	private List<Map<String, String>> myList;
	

	/**
	 * Back closes this screen; every other key takes the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
		    return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The application creates the bookmark. A null result leaves both lists unchanged; otherwise
	 * the bookmark goes to the front of both lists before the list is redrawn.
	 */
	private void addBookmark() {
		final Bookmark bookmark = ((FBReaderApp) FBReaderApp.Instance())
				.addBookmark(20, true);
		if (bookmark != null) {
			myThisBookBookmarks.add(0, bookmark);
			myAllBookmarks.add(0, bookmark);
			invalidateAllViews();
		}
	}

	/**
	 * Calls onOpen first. If the bookmark belongs to the open book, the reader jumps within it.
	 * Otherwise the book is loaded by id and opened at the bookmark. An unknown id shows an error,
	 * and this screen stays open.
	 */
	private void gotoBookmark(Bookmark bookmark) {
		bookmark.onOpen();
		
		final FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
		final long bookId = bookmark.getBookId();
		if ((fbreader.Model != null) && (fbreader.Model.Book.getId() == bookId)) {
			fbreader.gotoBookmark(bookmark);
			finish();
		} else {
			final Book book = Book.getById(bookId);
			if (book != null) {
				fbreader.openBook(book, bookmark);
				finish();
			} else {
				UIUtil.showErrorMessage(this, "cannotOpenBook");
			}
		}
	}

	/**
	 * Saves each bookmark of the current book on every pause; entries that only appear in the
	 * all-books list are not saved here.
	 */
	@Override
	public void onPause() {
		for (Bookmark bookmark : myThisBookBookmarks) {
			bookmark.save();
		}
		super.onPause();
	}

	/**
	 * Redraws the visible rows of whichever adapter the list currently holds.
	 */
	private void invalidateAllViews() {
		getListView().invalidateViews();
	}

	/**
	 * The long-pressed row's position indexes the data of the tab that is showing; the id band
	 * then chooses the notes, bookmark or contents handling.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = ((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo()).position;
		final FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		if(item.getItemId() >= DELETE_NOTES) {
			switch (item.getItemId()) {
			case DELETE_NOTES: {	
				// Deletes the database row by its note id, drops the matching display row, then
				// reloads the application's notes list for the book id stored in that entry.
				BooksDatabase.Instance().deleteBookNotes((Long)fbreader.myNotesList.get(position).get("booknotes_id"));
				myList.remove(position);
				invalidateAllViews();
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(
						(Long)fbreader.myNotesList.get(position).get("book_id")
						);
				return true;
			}
			
			case DELETE_ALL: {	
				// Deletes every note in the current list and removes one display row from the
				// front for each, guarding against an already empty list.
				for(Map<String, Object> m: fbreader.myNotesList) {
					BooksDatabase.Instance().deleteBookNotes((Long)m.get("booknotes_id"));
					if(myList.size() > 0) myList.remove(0);
					invalidateAllViews();
				}
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(
						(Long)fbreader.myNotesList.get(position).get("book_id")
						);
				return true;
			}
			
			// Passes the quoted text, book id, positions, note text and note id to the editing
			// screen. startActivityForResult returns at once, so the reload below runs before
			// editing ends; onActivityResult rebuilds the rows afterwards.
			case ALTER_NOTES: {
				Intent intent = new Intent();
				intent.setClass(this, SelectionNotes.class);
				intent.putExtra("original", myList.get(position).get("original"));
				intent.putExtra("bookid", (Long)fbreader.myNotesList.get(position).get("book_id"));
				intent.putExtra("star", (ZLTextPosition)fbreader.myNotesList.get(position).get("starPosition"));
				intent.putExtra("end", (ZLTextPosition)fbreader.myNotesList.get(position).get("endPosition"));
				intent.putExtra("content", (String)fbreader.myNotesList.get(position).get("content"));
				intent.putExtra("booknotes_id", (Long)fbreader.myNotesList.get(position).get("booknotes_id"));
				
				this.startActivityForResult(intent, 0);
				
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(
						(Long)fbreader.myNotesList.get(position).get("book_id")
						);
				return true;
			}
			default:
				break;
			}
		} else if (item.getItemId() >= OPEN_ITEM_ID) {
			// The bookmark comes from the adapter now on the list, so this serves either bookmark
			// tab.
			final Bookmark bookmark = ((BookmarksAdapter) getListView().getAdapter())
					.getItem(position);
			switch (item.getItemId()) {
			case OPEN_ITEM_ID:
				gotoBookmark(bookmark);
				return true;
			case DELETE_ITEM_ID:
				bookmark.delete();
				myThisBookBookmarks.remove(bookmark);
				myAllBookmarks.remove(bookmark);

				invalidateAllViews();
				return true;
			case EDIT_ITEM_ID:
				final Intent intent = new Intent(this, BookmarkEditActivity.class);
				startActivityForResult(intent, 1);
				return true;
			default:
				break;
			}
		} else {
			final TOCTree tree = (TOCTree) myTOCAdapter.getItem(position);
			switch (item.getItemId()) {
			case PROCESS_TREE_ITEM_ID:
				myTOCAdapter.runTreeItem(tree);
				return true;
			case READ_BOOK_ITEM_ID:
				myTOCAdapter.openBookText(tree);
				return true;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Any returning request, whatever its result code, rebuilds the notes rows from the
	 * application's list and redraws.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		setAdapterData();
		invalidateAllViews();
	}

	/**
	 * Marks the header whose tag equals currTab as selected and clears the others, then installs
	 * the tab's adapter and listeners on the single list view.
	 */
	private void showCurrTab() {	
		ListView listView = getListView();
		for(int i = parentViewGroup.getChildCount() - 1; i >= 0; i--) {
			View v = parentViewGroup.getChildAt(i);
			v.setSelected(currTab.equals(v.getTag()));
		}
		
		if (TAB_NAME_TOC.equals(currTab)) {
			listView.setAdapter(myTOCAdapter);
			listView.setOnItemClickListener(myTOCAdapter);
			listView.setOnCreateContextMenuListener(myTOCAdapter);
			// Scrolls to one row before the adapter's selected position.
			listView.setSelection(myTOCAdapter.getSelectedPosition() - 1);
		} else if(TAB_NAME_BOOKMARK.equals(currTab)) {
			BookmarksAdapter myBookmarkAdapter2 = myBookmarkAdapter;
			listView.setAdapter(myBookmarkAdapter2);
			listView.setOnItemClickListener(myBookmarkAdapter2);
			listView.setOnCreateContextMenuListener(myBookmarkAdapter2);
		} else if(TAB_NAME_ALL_BOOKMARK.equals(currTab)) {
			BookmarksAdapter myAllBookmarkAdapter2 = myAllBookmarkAdapter;
			listView.setAdapter(myAllBookmarkAdapter2);
			listView.setOnItemClickListener(myAllBookmarkAdapter2);
			listView.setOnCreateContextMenuListener(myAllBookmarkAdapter2);
		} else {
			listView.setAdapter(myNotesAdapter);
			// The notes listener is created on first use and reused afterwards.
			if(myNotesListener == null) {
				myNotesListener = new MyNotesListener();
			}
			listView.setOnItemClickListener(myNotesListener);
			listView.setOnCreateContextMenuListener(myNotesListener);
		}
		
		listView.invalidateViews();
	}

	
	/**
	 * 笔记列表的点击与长按处理
	 */
	class MyNotesListener implements AdapterView.OnItemClickListener,
	 View.OnCreateContextMenuListener {

	/**
	 * Shows a three-button dialog instead of filling the context menu: edit note, delete note and
	 * clear notes. The message shows the book title in brackets. Each button closure captures the
	 * long-pressed position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		
		final FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		
		final MyAlertDialog1 mad = new MyAlertDialog1(TocBookmarkActivity.this);

		mad.show();
		mad.setButton1("修改笔记", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(TocBookmarkActivity.this, SelectionNotes.class);
				intent.putExtra("original", myList.get(position).get("original"));
				intent.putExtra("bookid", (Long)fbreader.myNotesList.get(position).get("book_id"));
				intent.putExtra("star", (ZLTextPosition)fbreader.myNotesList.get(position).get("starPosition"));
				intent.putExtra("end", (ZLTextPosition)fbreader.myNotesList.get(position).get("endPosition"));
				intent.putExtra("content", (String)fbreader.myNotesList.get(position).get("content"));
				intent.putExtra("booknotes_id", (Long)fbreader.myNotesList.get(position).get("booknotes_id"));
				
				TocBookmarkActivity.this.startActivityForResult(intent, 0);
				
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(
						(Long)fbreader.myNotesList.get(position).get("book_id")
						);
				mad.dismiss();
			}
		});
		mad.setButton2("删除笔记", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BooksDatabase.Instance().deleteBookNotes((Long)fbreader.myNotesList.get(position).get("booknotes_id"));
				myList.remove(position);
				// The row count changed, so the adapter must be told before the redraw.
				myNotesAdapter.notifyDataSetChanged();
				invalidateAllViews();
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(
						(Long)fbreader.myNotesList.get(position).get("book_id")
						);
				mad.dismiss();
			}
		});
		mad.setButton3("清空笔记", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes each note in the list from the database and trims one display row per
				// note.
				for(Map<String, Object> m: fbreader.myNotesList) {
					BooksDatabase.Instance().deleteBookNotes((Long)m.get("booknotes_id"));
					if(myList.size() > 0) myList.remove(0);
					TocBookmarkActivity.this.invalidateAllViews();
				}
				myNotesAdapter.notifyDataSetChanged();
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(
						(Long)fbreader.myNotesList.get(position).get("book_id")
						);
				mad.dismiss();
			}
		});
		
		final String bookTitle = fbreader.Model.Book.getTitle();
		String title = "《 " + bookTitle + " 》";
		mad.setMessage(title);
	}

	/**
	 * Reopens the current book at the tapped note's start position and closes this screen; nothing
	 * happens when there is no application or model.
	 */
	@Override
	public
	void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		final FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
		if (fbreader != null && fbreader.Model != null) {
			fbreader.openBook(
					fbreader.Model.Book,
					(ZLTextPosition)fbreader.myNotesList.get(position).get("starPosition")
					);
			TocBookmarkActivity.this.finish();
		}
	}
}

	// 书签列表
	private final class BookmarksAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
		/**
		 * Held by reference, so removals made through the activity's list fields show up here.
		 */
		private final List<Bookmark> myBookmarks;
		/**
		 * When true, row 0 is a "new bookmark" row, every other row shifts by one, and book titles
		 * are hidden. Both adapters here pass false.
		 */
		private final boolean myCurrentBook;

		BookmarksAdapter(List<Bookmark> bookmarks, boolean currentBook) {
			myBookmarks = bookmarks;
			myCurrentBook = currentBook;
		}
		
		

		/**
		 * Shows an open and delete dialog only for real bookmarks; the "new" row, whose item is
		 * null, gets nothing.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			if (getItem(position) != null) {
				final ZLResource resource = ZLResource.resource("bookmarksView");
				
				// Read through the list's current adapter, which is this one while its tab is
				// showing.
				final Bookmark bookmark = ((BookmarksAdapter) getListView().getAdapter()).getItem(position);
			    
				final MyAlertDialog1 mad = new MyAlertDialog1(TocBookmarkActivity.this);

				mad.show();
				mad.setButton1(resource.getResource("open").getValue(), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoBookmark(bookmark);	
						mad.dismiss();
					}
				});
				mad.setButton2(resource.getResource("delete").getValue(), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bookmark.delete();
						myThisBookBookmarks.remove(bookmark);
						myAllBookmarks.remove(bookmark);
						BookmarksAdapter.this.notifyDataSetChanged();
						invalidateAllViews();
						mad.dismiss();
					}
				});
				
				mad.setMessage(getItem(position).getText());
			}
		}

		/**
		 * Reuses convertView when one is given. A null item draws the icon and "new" label; a
		 * bookmark shows its text plus its book title unless myCurrentBook.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null
				? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item, parent, false);

			final ImageView imageView = (ImageView) view.findViewById(R.id.bookmark_item_icon);
			final TextView textView = (TextView) view.findViewById(R.id.bookmark_item_text);
			final TextView bookTitleView = (TextView) view.findViewById(R.id.bookmark_item_booktitle);
			textView.setTextColor(TocBookmarkActivity.this.getResources().getColor(R.color.listViewItemText));
			final Bookmark bookmark = getItem(position);
			if (bookmark == null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ic_menu_bookmarks2);
				textView.setText(ZLResource.resource("bookmarksView").getResource("new").getValue());
				bookTitleView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.GONE);
				textView.setText(bookmark.getText());
				if (myCurrentBook) {
					bookTitleView.setVisibility(View.GONE);
				} else {
					bookTitleView.setVisibility(View.VISIBLE);
					bookTitleView.setText(bookmark.getBookTitle());
				}
			}
			return view;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final boolean isEnabled(int position) {
			return true;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * With myCurrentBook, position 0 becomes -1 and yields null for the "new" row, and
		 * position 3 reads index 2. Without it, positions map directly.
		 */
		@Override
		public final Bookmark getItem(int position) {
			if (myCurrentBook) {
				--position;
			}
			return position >= 0 ? myBookmarks.get(position) : null;
		}

		@Override
		public final int getCount() {
			// One extra row for the "new" entry when myCurrentBook is set.
			return myCurrentBook ? myBookmarks.size() + 1 : myBookmarks.size();
		}

		/**
		 * A null item is the "new" row, so tapping it adds a bookmark instead of opening one.
		 */
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Bookmark bookmark = getItem(position);
			if (bookmark != null) {
				gotoBookmark(bookmark);
			} else {
				addBookmark();
			}
		}
	}

	/**
	 * Tree adapter bound to this activity's list view; long press opens a dialog for entries that
	 * have children.
	 */
	private final class TOCAdapter extends ZLTreeAdapter implements View.OnCreateContextMenuListener {
		TOCAdapter(TOCTree root) {
			super(TocBookmarkActivity.this.getListView(), root);
		}
		
		@Override
		public void onCreateContextMenu(final ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			final TOCTree tree = (TOCTree) getItem(position);
			// Leaf entries get no dialog.
			if (tree.hasChildren()) {
				final ZLResource resource = ZLResource.resource("tocView");
				final MyAlertDialog1 mad = new MyAlertDialog1(TocBookmarkActivity.this);

				mad.show();
				// The first button's label depends on whether the entry is open; either way the
				// click goes through runTreeItem.
				mad.setButton1(resource.getResource(isOpen(tree) ? "collapseTree" : "expandTree").getValue(), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mad.dismiss();
						myTOCAdapter.runTreeItem(tree);
					}
				});
				mad.setButton2(resource.getResource("readText").getValue(), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mad.dismiss();
						myTOCAdapter.openBookText(tree);
					}
				});
				
				mad.setMessage(((TOCTree) getItem(position)).getText());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = convertView != null
				? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_tree_item, parent, false);

			final TOCTree tree = (TOCTree) getItem(position);
			// Highlights the entry found in onCreate; the other rows get 0 so that a recycled view
			// drops an earlier highlight.
			view.setBackgroundColor(tree == mySelectedItem ? TocBookmarkActivity.this.getResources().getColor(R.color.listViewCurrentItemBackground) : 0);
			
			setIcon((ImageView) view.findViewById(R.id.toc_tree_item_icon), tree);
			
			final TextView textView = (TextView) view.findViewById(R.id.toc_tree_item_text);
			textView.setText(tree.getText());
			textView.setTextColor(tree == mySelectedItem
					? TocBookmarkActivity.this.getResources().getColor(R.color.toc_bookmark_font_color2)
					: TocBookmarkActivity.this.getResources().getColor(R.color.toc_bookmark_font_color1));
			
			// 指向正文末尾的目录项显示为灰色
			final TOCTree.Reference reference = tree.getReference();
			// This grey overrides the text colour chosen above, including for the selected entry.
			if(reference != null && reference.ParagraphIndex == reference.Model.getParagraphsNumber()) {
				textView.setTextColor(Color.rgb(151, 151, 151));
			}
			return view;
		}

		/**
		 * Does nothing for an entry without a reference. Otherwise it adds an invisible bookmark,
		 * moves the text view to the start of the referenced paragraph, resets the page index to
		 * current, shows the text view and closes this screen.
		 */
		void openBookText(TOCTree tree) {
			final TOCTree.Reference reference = tree.getReference();
			if (reference != null) {
				final FBReaderApp fbreader = (FBReaderApp) ZLApplication.Instance();
				fbreader.addInvisibleBookmark();

				fbreader.BookTextView.gotoPosition(reference.ParagraphIndex, 0, 0);
				fbreader.BookTextView.pageIndex = ZLView.PageIndex.current;
				fbreader.showBookTextView();
				TocBookmarkActivity.this.finish();
			}
		}

		/**
		 * When the superclass does not handle the item, the entry's text is opened instead; the
		 * method returns true either way.
		 */
		@Override
		protected boolean runTreeItem(ZLTree<?> tree) {
			if (!super.runTreeItem(tree)) {
				openBookText((TOCTree) tree);
			}
			return true;
		}

	}
}
