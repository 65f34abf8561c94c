/*
 * Lists one directory at a time, starting at Constants.ROOT_PATH, as RecyclerView rows, and lets
 * the user open files, step into and back out of directories, and tick files for import. loadData
 * rebuilds fileInfoList from currDir, then notifies both the adapter and the ChooseUpdateListener
 * with the new path. The click listeners either change currDir and call loadData again, or change
 * the selection and report it to the listener. Ticks are kept in selectedList by absolute path, so
 * they survive a directory change, are restored when that directory is listed again, and are read
 * back by getImportFiles.
 */
package com.evrevex.njsw.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.file.CPFileUtil;
import com.evrevex.njsw.util.ChooseUpdateListener;
import com.evrevex.njsw.util.Constants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ChooseLocalFragment extends BaseFragment {
    private static final String KEY_FILE_FILTER = "FILE_FILTER";
    private static final String KEY_FILE_TYPE = "FILE_TYPE";
    private static final String KEY_FILE_NAME = "FILE_NAME";
    private static final String KEY_FILE_SIZE = "FILE_SIZE";
    private static final String KEY_FILE_STATE = "FILE_SELECTED";

    /**
     * Row-type and selection-state codes are stored as boxed ints in each row map and are only
     * compared for equality.
     */
    private static final int FILE_TYPE_FILE = 10;
    private static final int FILE_TYPE_DIR = 11;

    private static final int FILE_STATE_SELECTED = 12;
    private static final int FILE_STATE_UNSELECTED = 13;

    private RecyclerView rvList;
    private FileAdapter fileAdapter;
    private ChooseUpdateListener listener;

    //自定义文件过滤器
    private BookFileFilter fileFilter;
    //当前操作目录
    private File currDir;
    //文件List
    private ArrayList<HashMap<String, Object>> fileInfoList = new ArrayList<>();
    //存放各个书籍被选择状态的List
    private HashMap<String, Boolean> selectedList = new HashMap<>();
    //当前选择的数目
    private int selectedNum = 0;

    /**
     * May stay unset; each callback site checks for null, so without a listener the path updates,
     * counts and book opens are dropped.
     */
    public void setListener(ChooseUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Fills the list only while it is empty; an empty or unlistable directory leaves it empty, so
     * a later call lists it again.
     */
    @Override
    public void lazyLoad() {
        if (fileInfoList.size() == 0) {
            loadData();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout parent = (RelativeLayout) inflater.inflate(R.layout.fragment_choose_local, null);

        rvList = (RecyclerView) parent.findViewById(R.id.fragment_choose_local_rv_file_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rvList.setLayoutManager(manager);
        fileAdapter = new FileAdapter();
        rvList.setAdapter(fileAdapter);
        rvList.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.choose_divider));

        // Shares the empty-list guard with lazyLoad, so whichever runs first while the page is
        // visible loads the list and the other skips; loadData notifies fileAdapter, so the
        // adapter must exist before any load.
        boolean visible = getUserVisibleHint();
        if (visible && fileInfoList.size() == 0) {
            loadData();
        }

        return parent;
    }

    /**
     * The filter travels as a Serializable in the arguments bundle, so onCreate can read it back
     * when the fragment is recreated.
     */
    public static ChooseLocalFragment newInstance(BookFileFilter fileFilter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_FILE_FILTER, fileFilter);
        ChooseLocalFragment fragment = new ChooseLocalFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fileFilter = (BookFileFilter) bundle.get(KEY_FILE_FILTER);
        }
        // Each onCreate restarts browsing at the root directory.
        currDir = new File(Constants.ROOT_PATH);
    }

    /**
     * Goes up only while the current path is longer than ROOT_PATH: with a root of /a and currDir
     * /a/b, 2 < 4, so it moves to /a and reloads; at /a the lengths are equal and nothing happens.
     */
    public void goPreviousDir() {
        if (Constants.ROOT_PATH.length() < currDir.getPath().length()) {
            currDir = currDir.getParentFile();
            loadData();
        }
    }

    /**
     * Returns every path whose last toggle left it selected, across all directories visited;
     * unticked entries stay in the map as false and are skipped here, and the order follows
     * HashMap iteration, not the list.
     */
    public ArrayList<File> getImportFiles() {
        ArrayList<File> tmpList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : selectedList.entrySet()) {
            if (entry.getValue()) {
                tmpList.add(new File(entry.getKey()));
            }
        }
        return tmpList;
    }

    private void loadData() {
        // Falls back to the root if currDir is still unset.
        if (currDir == null) {
            currDir = new File(Constants.ROOT_PATH);
        }
        fileInfoList.clear();
        // The filter is applied to directories too, so a directory it rejects is not shown;
        // listFiles returns null when currDir cannot be listed, which leaves the list empty while
        // the adapter and listener are still notified.
        File[] files = currDir.listFiles(fileFilter);
        if (files != null) {
            // Directories and files are sorted together by name through comparator, so they are
            // interleaved rather than grouped.
            Arrays.sort(files, comparator);
            for (File f : files) {
                HashMap<String, Object> m = new HashMap<>();
                // Directory rows carry only type and name; file rows also carry state and size,
                // which onBindViewHolder reads only for files.
                if (f.isDirectory()) {
                    m.put(KEY_FILE_TYPE, FILE_TYPE_DIR);
                    m.put(KEY_FILE_NAME, f.getName());
                }
                else {
                    m.put(KEY_FILE_TYPE, FILE_TYPE_FILE);
                    //恢复之前在该目录中已选择的状态
                    Boolean selected = selectedList.get(currDir.getAbsolutePath() + File.separator + f.getName());
                    // A path never toggled is absent from selectedList (null) and shows as
                    // unselected.
                    m.put(KEY_FILE_STATE, selected != null && selected ? FILE_STATE_SELECTED : FILE_STATE_UNSELECTED);
                    m.put(KEY_FILE_NAME, f.getName());
                    m.put(KEY_FILE_SIZE, "大小:" + CPFileUtil.getFileSize(f));
                }
                fileInfoList.add(m);
            }
        }
        // Notifies even when nothing was listed, so rows from the previous directory disappear.
        fileAdapter.notifyDataSetChanged();
        if (listener != null) {
            listener.localListUpdated(currDir.getPath());
        }
    }

    private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getChildLayoutPosition maps the tapped row view back to its index in fileInfoList.
            int pos = rvList.getChildLayoutPosition(v);
            HashMap<String, Object> m = fileInfoList.get(pos);
            int fileType = (int) m.get(KEY_FILE_TYPE);
            String fileName = m.get(KEY_FILE_NAME).toString();
            // Tapping a directory descends into it by appending its name to the current absolute
            // path and relisting; tapping a file hands its absolute path to openBook.
            if (fileType == FILE_TYPE_DIR) {
                String path = currDir.getAbsolutePath();
                path += File.separator + fileName;
                currDir = new File(path);
                loadData();
            }
            else {
                if (listener != null) {
                    File file = new File(currDir.getAbsolutePath() + File.separator + fileName);
                    listener.openBook(file);
                }
            }
        }
    };

    private final View.OnClickListener mOnFileStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon's direct parent is taken as the row view, so this lookup depends on the
            // state icon sitting directly in the item layout's root.
            ImageView imgV = (ImageView) v;
            View parent = (View) imgV.getParent();
            int pos = rvList.getChildLayoutPosition(parent);
            HashMap<String, Object> m = fileInfoList.get(pos);

            int fileType = (int) m.get(KEY_FILE_TYPE);
            // Directory rows show an arrow in this slot, and tapping it does nothing.
            if (FILE_TYPE_DIR == fileType) {
                return;
            }

            int fileState = (int) m.get(KEY_FILE_STATE);
            //状态和实际状态相反, 因为实际操作才是最终的状态
            fileState = fileState == FILE_STATE_SELECTED ? FILE_STATE_UNSELECTED : FILE_STATE_SELECTED;
            // Writing the new state back into the row map keeps the icon correct when the row is
            // rebound after scrolling.
            m.put(KEY_FILE_STATE, fileState);
            if (fileState == FILE_STATE_UNSELECTED) {
                imgV.setImageResource(R.drawable.select_all_normal);
            }
            else {
                imgV.setImageResource(R.drawable.select_all_selected);
            }
            String fileName = m.get(KEY_FILE_NAME).toString();
            String filePath = currDir.getAbsolutePath() +File.separator + fileName;
            // Keyed by absolute path, so equal names in different directories are tracked
            // separately and loadData can restore each one.
            selectedList.put(filePath, fileState == FILE_STATE_SELECTED);

            //实际操作才是最终的状态
            selectedNum += fileState == FILE_STATE_SELECTED ? 1 : -1;
            // selectedNum moves by one per toggle, so it matches the count of true entries:
            // ticking two files and unticking one leaves 1, which is what localStateUpdated
            // receives.
            if (listener != null) {
                listener.localStateUpdated(selectedNum);
            }
        }
    };

    /**
     * Compares names by their GBK bytes: decoding those bytes as ISO8859_1 turns each byte into
     * one char of the same value, so compareTo orders them byte by byte as unsigned values; if a
     * charset is unavailable the pair counts as equal (0).
     */
    private Comparator<File> comparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            String lhsN = lhs.getName();
            String rhsN = rhs.getName();

            int result = 0;
            try {
                String lhsnameIso = new String(lhsN.getBytes("GBK"), "ISO8859_1");
                String rhsnameIso = new String(rhsN.getBytes("GBK"), "ISO8859_1");
                result = lhsnameIso.compareTo(rhsnameIso);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
        }
    };


    private class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView fileType;
        ImageView fileState;
        TextView fileName;
        TextView fileSize;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileType = (ImageView) itemView.findViewById(R.id.fragment_choose_local_item_iv_file_type);
            fileState = (ImageView) itemView.findViewById(R.id.fragment_choose_local_item_iv_file_state);
            fileName = (TextView) itemView.findViewById(R.id.fragment_choose_local_item_tv_file_name);
            fileSize = (TextView) itemView.findViewById(R.id.fragment_choose_local_item_tv_file_size);
        }
    }

    private class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are attached once per created holder and look up the row at click time, so
            // recycled holders keep working without rebinding them.
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_choose_local_item, parent, false);
            view.setOnClickListener(mOnItemClickListener);
            FileViewHolder holder = new FileViewHolder(view);
            holder.fileState.setOnClickListener(mOnFileStateClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            HashMap<String, Object> m = fileInfoList.get(position);
            int fileType = (int) m.get(KEY_FILE_TYPE);
            String fileName = m.get(KEY_FILE_NAME).toString();
            // Directory rows reuse the state slot for an arrow and hide the size; file rows set
            // the size visible again because holders are recycled between both kinds.
            if (fileType == FILE_TYPE_DIR) {
                holder.fileType.setImageResource(R.drawable.file_type_dir);
                holder.fileState.setImageResource(R.drawable.arrows_right);
                holder.fileSize.setVisibility(View.GONE);
            }
            else {
                holder.fileType.setImageResource(R.drawable.file_type_file);
                int fileState = (int) m.get(KEY_FILE_STATE);
                if (fileState == FILE_STATE_UNSELECTED) {
                    holder.fileState.setImageResource(R.drawable.select_all_normal);
                }
                else {
                    holder.fileState.setImageResource(R.drawable.select_all_selected);
                }
                String fileSize = m.get(KEY_FILE_SIZE).toString();
                holder.fileSize.setText(fileSize);
                holder.fileSize.setVisibility(View.VISIBLE);
            }
            holder.fileName.setText(fileName);
        }

        @Override
        public int getItemCount() {
            return fileInfoList.size();
        }
    }
}
