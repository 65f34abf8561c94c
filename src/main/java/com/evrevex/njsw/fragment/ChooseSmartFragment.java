/*
 * Finds every file the filter accepts anywhere under Constants.ROOT_PATH and shows them in one
 * flat RecyclerView list, where each can be opened or ticked for import. loadData shows the host's
 * loading dialog and walks the tree breadth-first on a background thread into a temporary list. It
 * then posts to uiHandler, which swaps that list into fileInfoList, notifies the adapter and hides
 * the dialog. Each row's name entry holds the absolute path, which the click listeners use
 * directly to open a book or to key selectedList, and getImportFiles returns the paths left
 * selected.
 */
package com.evrevex.njsw.fragment;

import android.os.Bundle;
import android.os.Handler;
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
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.cputil.file.CPFileUtil;
import com.evrevex.njsw.util.ChooseUpdateListener;
import com.evrevex.njsw.util.Constants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ChooseSmartFragment extends BaseFragment {
    private static final String KEY_FILE_FILTER = "FILE_FILTER";
    private static final String KEY_FILE_TYPE = "FILE_TYPE";
    private static final String KEY_FILE_NAME = "FILE_NAME";
    private static final String KEY_FILE_SIZE = "FILE_SIZE";
    private static final String KEY_FILE_STATE = "FILE_SELECTED";

    private static final int FILE_TYPE_FILE = 10;

    private static final int FILE_STATE_SELECTED = 12;
    private static final int FILE_STATE_UNSELECTED = 13;

    /**
     * loadData posts its results through this handler, so the list and adapter change on the
     * thread whose looper it was bound to when the fragment was constructed.
     */
    private Handler uiHandler = new Handler();
    private RecyclerView rvList;
    private FileAdapter fileAdapter;
    private ChooseUpdateListener listener;

    //自定义文件过滤器
    private BookFileFilter fileFilter;
    //广度优先遍历使用的队列
    private Queue<String> queue = new LinkedList<>();
    //文件List
    private ArrayList<HashMap<String, Object>> fileInfoList = new ArrayList<>();
    //存放各个书籍被选择状态的List
    private HashMap<String, Boolean> selectedList = new HashMap<>();
    //当前选择的数目
    private int selectedNum = 0;

    /**
     * Optional; each use checks for null.
     */
    public void setListener(ChooseUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void lazyLoad() {
        // A scan that finds no files leaves the list empty, so the next call scans the whole tree
        // again.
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

        // Shares the empty-list guard with lazyLoad, so only the first of the two to run while
        // visible starts a scan.
        boolean visible = getUserVisibleHint();
        if (visible && fileInfoList.size() == 0) {
            loadData();
        }

        return parent;
    }

    /**
     * The filter is stored as a Serializable argument so onCreate can read it back after
     * recreation.
     */
    public static ChooseSmartFragment newInstance(BookFileFilter fileFilter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_FILE_FILTER, fileFilter);
        ChooseSmartFragment fragment = new ChooseSmartFragment();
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
    }

    /**
     * Keys are already absolute paths; only entries whose last toggle was a select are returned,
     * in HashMap order.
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
        // The host activity must be a BaseActivity, which supplies the loading dialog shown here
        // and hidden when the results are posted.
        final BaseActivity base = (BaseActivity) getActivity();
        base.showLoadingDlg();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Results go to a local list, so fileInfoList, which the adapter reads, is only
                // changed in the posted UI runnable.
                final ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
                try {
                    // Each polled directory appends its subdirectories to the tail of the queue,
                    // so every directory at one depth is listed before the next depth, and the
                    // loop runs until the queue is drained.
                    queue.add(Constants.ROOT_PATH);
                    while (!queue.isEmpty()) {
                        String showpath = queue.poll();
                        File file = new File(showpath);
                        // The filter is applied to directories too, so a directory it rejects is
                        // never entered; listFiles returns null for an unreadable path, which is
                        // skipped.
                        File[] files = file.listFiles(fileFilter);
                        if (files != null) {
                            for (File f : files) {
                                if (f.isDirectory()) {
                                    queue.add(f.getPath());
                                }
                                else {
                                    HashMap<String, Object> m = new HashMap<>();
                                    m.put(KEY_FILE_TYPE, FILE_TYPE_FILE);
                                    m.put(KEY_FILE_STATE, FILE_STATE_UNSELECTED);
                                    // The name slot holds the absolute path; the adapter displays
                                    // only its last component.
                                    m.put(KEY_FILE_NAME, f.getAbsolutePath());
                                    m.put(KEY_FILE_SIZE, "大小:" + CPFileUtil.getFileSize(f));
                                    tmpList.add(m);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        base.hideLoadingDlg();
                        // Clearing, refilling and notifying in one UI-thread step keeps the
                        // adapter from seeing a half-built list.
                        fileInfoList.clear();
                        fileInfoList.addAll(tmpList);
                        fileAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row already holds an absolute path, so the file is opened directly, with no
            // current directory involved.
            int pos = rvList.getChildLayoutPosition(v);
            HashMap<String, Object> m = fileInfoList.get(pos);
            String fileName = m.get(KEY_FILE_NAME).toString();
            File file = new File(fileName);
            if (listener != null) {
                listener.openBook(file);
            }
        }
    };

    private final View.OnClickListener mOnFileStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView imgV = (ImageView) v;
            // Treats the icon's direct parent as the row view, so the icon must sit directly in
            // the item layout's root.
            View parent = (View) imgV.getParent();
            int pos = rvList.getChildLayoutPosition(parent);
            HashMap<String, Object> m = fileInfoList.get(pos);

            int fileState = (int) m.get(KEY_FILE_STATE);
            //状态和实际状态相反, 因为实际操作才是最终的状态
            fileState = fileState == FILE_STATE_SELECTED ? FILE_STATE_UNSELECTED : FILE_STATE_SELECTED;
            // Stored back in the row so a rebind after scrolling shows the same state.
            m.put(KEY_FILE_STATE, fileState);
            if (fileState == FILE_STATE_UNSELECTED) {
                imgV.setImageResource(R.drawable.select_all_normal);
            }
            else {
                imgV.setImageResource(R.drawable.select_all_selected);
            }
            String fileName = m.get(KEY_FILE_NAME).toString();
            // Keyed by absolute path, the same key getImportFiles turns back into a File.
            selectedList.put(fileName, fileState == FILE_STATE_SELECTED);

            //实际操作才是最终的状态
            selectedNum += fileState == FILE_STATE_SELECTED ? 1 : -1;
            // selectedNum changes by one per toggle: selecting three files and then clearing one
            // reports 2.
            if (listener != null) {
                listener.localStateUpdated(selectedNum);
            }
        }
    };

    /**
     * Orders names by their GBK byte sequences: re-decoding those bytes as ISO8859_1 maps each
     * byte to one char, so compareTo compares unsigned bytes; if a charset is unavailable the
     * result is 0.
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
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_choose_local_item, parent, false);
            // Row taps open the book and icon taps toggle selection; both look up the row at click
            // time, so recycled holders keep working.
            view.setOnClickListener(mOnItemClickListener);
            FileViewHolder holder = new FileViewHolder(view);
            holder.fileState.setOnClickListener(mOnFileStateClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            HashMap<String, Object> m = fileInfoList.get(position);
            String fileName = m.get(KEY_FILE_NAME).toString();
            File f = new File(fileName);
            // Every row here is a file, so the type icon is fixed and only the state icon and the
            // texts vary.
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
            holder.fileName.setText(f.getName());
        }

        @Override
        public int getItemCount() {
            return fileInfoList.size();
        }
    }
}
