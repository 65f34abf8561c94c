/*
 * Provides the bookshelf rows for a ShelfGridView, or list rows for any other parent, from the
 * child trees of one FBTree. Items sit in a synchronized list, and every change is posted to the
 * owning activity's UI thread before notifyDataSetChanged is called. getView sizes cover frames
 * from the grid's shelfWidth and shelfHeight and sets each cover's alignment from its position. It
 * loads a thumbnail from a ".thumb" folder that mirrors the library folder. A row's previous
 * bitmap is kept in a view tag so it can be recycled when the row is reused.
 */
package com.talrivel.android.fbreader.shelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.util.NumberStringComparator;
import com.talrivel.android.util.StringUtil;
import com.talrivel.fbreader.library.AuthorTree;
import com.talrivel.fbreader.library.BookTree;
import com.talrivel.fbreader.library.FileTree;
import com.talrivel.fbreader.library.FirstLevelTree;
import com.talrivel.fbreader.library.Library;
import com.talrivel.fbreader.library.TagTree;
import com.talrivel.fbreader.tree.FBTree;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("CutPasteId")
public class ShelfAdapter extends BaseAdapter {
	private static final String LOG_TAG = "BookShelf";
    /**
     * Puts directories before plain files and orders names within each group with
     * NumberStringComparator.compare2. Trees that are neither FileTree nor BookTree have no file,
     * so they are compared by display name only.
     */
    protected static final Comparator<FBTree> fbtreeNameComparator = new Comparator<FBTree>() {
        // Overload used by the FBTree comparison once both files are known; the directory flag
        // maps to 0 and a file to 1, so a directory against a file gives 0 - 1 = -1 and sorts
        // first.
        public int compare(ZLFile file1, ZLFile file2) {
            final int type1 = file1.isDirectory() ? 0 : 1;
            final int type2 = file2.isDirectory() ? 0 : 1;
            return (type1 == type2)
                ? NumberStringComparator.compare2(file1.getShortName(), file2.getShortName())
                : (type1 - type2);
        }

		@Override
		public int compare(FBTree lhs, FBTree rhs) {
			ZLFile f1 = null, f2 = null;
			if(lhs instanceof FileTree)
			{
				f1= ((FileTree)lhs).getFile();
			}else if(lhs instanceof BookTree)
			{
				f1= ((BookTree)lhs).Book.File;
			} 

			if(rhs instanceof FileTree)
			{
				f2= ((FileTree)rhs).getFile();
			}else if(rhs instanceof BookTree)
			{
				f2= ((BookTree)rhs).Book.File;
			} 

			// If either side has no file, names are compared so that mixed lists still get a total
			// order.
			if(f1==null||f2==null )
			{
				return NumberStringComparator.compare2(lhs.getName(), rhs.getName());
			}else
			{
				return compare(f1,f2);
			}
		}
    };
	/**
	 * Weak so the adapter does not keep a finished activity alive; once it is cleared, remove, add
	 * and replaceAll do nothing.
	 */
	protected final WeakReference<Activity> myActivityRef;
	/**
	 * Synchronized wrapper: each call is atomic on its own, while replaceAll holds the list lock
	 * across clear, addAll and sort.
	 */
	protected final List<FBTree> myItems;
	private LayoutInflater mInflater;
	private Drawable coverBackground;

	/**
	 * The initial fill goes through replaceAll, so it is posted to the UI thread like any other
	 * change rather than written straight into the list.
	 */
	public ShelfAdapter(Activity context,FBTree tree) {
		if(tree!=null)
		{
			Log.d(LOG_TAG, String.format("ShelfAdapter %s %d",tree.getTreeTitle(),tree.subTrees().size()));
		}
		myItems = Collections.synchronizedList(new ArrayList<FBTree>());
		myActivityRef = new WeakReference<Activity>(context);
		if(tree!=null)
		{
			this.replaceAll(tree.subTrees());
		}
		mInflater = LayoutInflater.from(context);
		coverBackground = context.getResources().getDrawable(R.drawable.unknown_cover);
	}
	
	protected Activity getActivity() {
		return myActivityRef.get();
	}
	
	/**
	 * Like the other mutators, this is posted through runOnUiThread, so the list only changes on
	 * the UI thread that also reads it in getView.
	 */
	public void remove(final FBTree i) {
		final Activity activity = myActivityRef.get();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					myItems.remove(i);
					notifyDataSetChanged();
				}
			});
		}
	}

	public void add(final FBTree i) {
		final Activity activity = myActivityRef.get();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					myItems.add(i);
					notifyDataSetChanged();
				}
			});
		}
	}
	public void add(final int index,final FBTree i) {
		final Activity activity = myActivityRef.get();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					myItems.add(index,i);
					notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * The incoming collection is sorted with fbtreeNameComparator, so the caller's order is not
	 * kept.
	 */
	public void replaceAll(final Collection<FBTree> list) {
		final Activity activity = myActivityRef.get();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Skips clearing and re-sorting when the list already holds equal items in the
					// same order; notifyDataSetChanged still runs either way.
					if (!myItems.equals(list)) {
						synchronized (myItems) {
							myItems.clear();
							myItems.addAll(list);
				            Collections.sort(myItems, fbtreeNameComparator);
						}
					}
					if(list!=null)
					{
					Log.d(LOG_TAG, String.format("adapter.replaceAll %d",list.size()));
					}else
					{
						Log.d(LOG_TAG, String.format("adapter.replaceAll null"));	
					}
					
					notifyDataSetChanged();
				}
			});
		}
	}
	
	public int getIndex(FBTree i)
	{
		return myItems.indexOf(i);
	}

	@Override
	public int getCount() {
		return myItems.size();
	}

	@Override
	public FBTree getItem(int position) {
		return myItems.get(position);
	}

	/**
	 * The id is just the position, so ids are not stable when items are added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d(LOG_TAG, String.format("adapter.getView %d",position));
		
        // Only a newly inflated row gets the cover background; reused rows keep the one set when
        // they were first inflated.
        if (convertView == null) {
        	convertView = mInflater.inflate(parent instanceof  ShelfGridView?R.layout.book_shelf_item:R.layout.book_list_item, parent, false);
        	
        	View frameImageCover= convertView.findViewById(R.id.frameImageCover);
        	
        	// setBackground exists from API 16; older releases need the deprecated
        	// setBackgroundDrawable.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        		frameImageCover.setBackground(coverBackground);
			}else
			{
	  			frameImageCover.setBackgroundDrawable(coverBackground);
			}
            
        } 
        
		final View viewBookCover = convertView.findViewById(R.id.imageBook);
        
        final View frameImageCover = convertView.findViewById(R.id.frameImageCover);
        
        final View frameCover = convertView.findViewById(R.id.frameCover);
        

        if(parent instanceof ShelfGridView)
        {
        	
	    	int height = ((ShelfGridView)parent).shelfHeight;
	    	int width = ((ShelfGridView)parent).shelfWidth;
	    	
	    	// Scale the cover frames in proportion to the shelf row size
	    	if(height>250)
	    	{
	    	int shelfFrameMarginTop = (int)(height*0.0315315315315315);
	    	
	    	int coverHeight = (int)(height*0.7477477477477477);
	    	int coverWidth = (int)(width*0.725);
	    	
	    	int bookHeight = (int)(height*0.6756756756756757);
	    	int bookWidth = (int)(width*0.625);
	    	int bookMarginTLR = (int)(height*0.0585585585585586);
	    	
	    	ViewGroup.LayoutParams shelfFrameLayoutParams = convertView.getLayoutParams();
	    	if(shelfFrameLayoutParams==null)
	    	{
	    		shelfFrameLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
	    	}else
	    	{
	    		shelfFrameLayoutParams.height=height;	
	    	}
	    	
	    	convertView.setLayoutParams(shelfFrameLayoutParams);
	    	
	    	shelfFrameLayoutParams = frameCover.getLayoutParams();
	    	if(shelfFrameLayoutParams!=null )
	    	{
		    	if(shelfFrameLayoutParams instanceof ViewGroup.MarginLayoutParams)
		    	{
		    		ViewGroup.MarginLayoutParams v = (ViewGroup.MarginLayoutParams)shelfFrameLayoutParams;
		        	v.bottomMargin=shelfFrameMarginTop;
		    		frameCover.setLayoutParams(shelfFrameLayoutParams);
		    	}
	    	}
	    	
	    	shelfFrameLayoutParams = frameImageCover.getLayoutParams();
	    	if(shelfFrameLayoutParams!=null)
	    	{
	    		shelfFrameLayoutParams.height=coverHeight;
	    		shelfFrameLayoutParams.width=coverWidth;
	    		frameImageCover.setLayoutParams(shelfFrameLayoutParams);
	    	}
	    	
	    	shelfFrameLayoutParams =  viewBookCover.getLayoutParams();
	    	if(shelfFrameLayoutParams!=null)
	    	{
	    		shelfFrameLayoutParams.height=bookHeight;
	    		shelfFrameLayoutParams.width=bookWidth;
		    	if(shelfFrameLayoutParams instanceof ViewGroup.MarginLayoutParams)
		    	{
		    		ViewGroup.MarginLayoutParams v = (ViewGroup.MarginLayoutParams)shelfFrameLayoutParams;
		        	
		    		v.bottomMargin=bookMarginTLR;
		    	}
		    	viewBookCover.setLayoutParams(shelfFrameLayoutParams);
	    	}
	    	}
        }
		// Reused rows may carry earlier visibility, so the cover frame is shown and the
		// unknown-cover and icon frames are hidden on every bind.
		frameImageCover.setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.frameUnknownCover).setVisibility(View.GONE);
		convertView.findViewById(R.id.frameIconCover).setVisibility(View.GONE);
		
		
		if(frameCover!=null )
		{
	    	ViewGroup.LayoutParams shelfFrameLayoutParams = frameCover.getLayoutParams();

	    	if(shelfFrameLayoutParams!=null && shelfFrameLayoutParams instanceof RelativeLayout.LayoutParams)
	    	{
	    		RelativeLayout.LayoutParams v = (RelativeLayout.LayoutParams)shelfFrameLayoutParams;
	    		// Copying only the margin params starts with no rules, so alignment rules from the
	    		// row's previous position do not pile up.
	    		RelativeLayout.LayoutParams cv = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)v);

	        	// Books alternate right / center / left along each shelf row
	        	cv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        	// Position 4 gives 4 % 3 = 1, so that book is centred.
	        	switch(position%3)
	    		{
	    		case 0:	cv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);break;	
	    		case 1: cv.addRule(RelativeLayout.CENTER_HORIZONTAL);break;	
	    		case 2:	cv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);break;			
	    		}

	    		frameCover.setLayoutParams(cv);
	    	}
		}
		
	    FBTree item = getItem(position);
        if( viewBookCover!=null &&  viewBookCover instanceof ImageView)
        {
        	Bitmap image = null;
        	// Directories get no thumbnail, so image stays null and the cover view is hidden
        	// below.
        	if(item instanceof FileTree && ((FileTree)item).getFile().isDirectory())
        	{
        	}else
        	{
	    		String path=item.getTreeTitle();
			    String shuzhefile=Library.getDuzhe30YearFile().getLongName();
	    		// Only items under the library folder have thumbnails, mirrored beneath it. A
	    		// library folder "/lib" and an item "/lib/a/b.fb2" give "/lib/.thumb/a/b.fb2.jpg".
	    		if(path.startsWith(shuzhefile))
	    		{
	    			// Thumbnails live under a ".thumb" folder that mirrors the library layout
	    			String imagePath =  shuzhefile+"/.thumb"+path.substring(shuzhefile.length())+".jpg";
	    		
	        		try {
							String strFoundFile=StringUtil.findFileBetweenEncode(imagePath);
	        				// A null result leaves the path as built.
	        				if(strFoundFile!=null)
							{
								imagePath = strFoundFile;
							}

		        		BitmapFactory.Options options = new BitmapFactory.Options();
		        		// RGB_565 uses 2 bytes per pixel instead of 4, halving cover memory at the
		        		// cost of alpha.
		        		options.inPreferredConfig=Bitmap.Config.RGB_565;
		        		FileInputStream imageStream = new FileInputStream(imagePath);
		        		try {
		        			image = BitmapFactory.decodeStream(imageStream,null,options);
		        		} finally {
		        			imageStream.close();
		        		}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
	    				e.printStackTrace();
					}
	    		}
        	}
			
			ImageView  iv = ((ImageView)viewBookCover);

        	// The tag holds the bitmap this view showed for its previous position; it is recycled
        	// here because the view is being rebound.
        	Object tag = viewBookCover.getTag(R.id.tag_bitmap);
        	if(tag!=null&&tag instanceof Bitmap)
        	{
        		Bitmap b = (Bitmap)tag;
        		if(!b.isRecycled())
        		{
        			b.recycle(); 
        		}
        		iv.setTag(R.id.tag_bitmap,null);
        	}	
            TextView fileNameView = (TextView) convertView.findViewById(R.id.textViewTitle);            
            fileNameView.setText(item.getName());
				
    			if(image!=null)
    			{
    			iv.setVisibility(View.VISIBLE);
    			iv.setImageBitmap(image);

				// Stored so the next rebind of this view can recycle it.
				iv.setTag(R.id.tag_bitmap,image) ;

    			}else
    			{
    				iv.setVisibility(View.GONE);
    			}

		}	
		return convertView;
	}
	
	

	/**
	 * Picks an icon per tree kind, defaulting to the books icon; first-level trees are matched by
	 * their unique key id.
	 */
	public int getCoverResourceId(FBTree tree) {
		int coverResourceId = R.drawable.ic_list_library_books;
		if (tree instanceof FirstLevelTree) {
			final String treeId = tree.getUniqueKey().Id;
			if ("favorites".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_favorites;
			} else if ("recent".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_recent;
			} else if ("byAuthor".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_authors;
			} else if ("byTitle".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_books;
			} else if ("byTag".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_tags;				
			} else if ("fileTree".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_folder;				
			} else if ("found".equals(treeId)) {
				coverResourceId = R.drawable.ic_list_library_search;				
			}else if ("duzhe30YearsLibrary".equals(treeId)) {
				coverResourceId = R.mipmap.ic_launcher;				
			}
		} else if (tree instanceof FileTree) {
			final ZLFile file = ((FileTree)tree).getFile();
			// Archives get the zip icon and readable directories the folder icon; unreadable
			// directories and plain non-archive files both get the permission-denied icon.
			coverResourceId = file.isArchive()
				? R.drawable.ic_list_library_zip
				: file.isDirectory() && file.isReadable()
                		? R.drawable.ic_list_library_folder
						: R.drawable.ic_list_library_permission_denied;
		} else if (tree instanceof AuthorTree) {
			coverResourceId = R.drawable.ic_list_library_author;
		} else if (tree instanceof TagTree) {
			coverResourceId = R.drawable.ic_list_library_tag;
		}
		return coverResourceId;
	}
}
