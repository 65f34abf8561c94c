/*
 * Shows a single image whose drawable resource id is passed in through newInstance and stored in
 * the arguments bundle; onCreate reads it back and onCreateView loads it into the ImageView with
 * Picasso.
 */
package com.evrevex.njsw.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrevex.njsw.R;
import com.squareup.picasso.Picasso;

public class GuideFragment extends BaseFragment {
    private static final String KEY_CONTENT_RESOURCE_ID = "KEY_CONTENT_RESOURCE_ID";

    private View parent;
    private ImageView ivContent;

    private boolean isPrepare;

    private int contentResid;

    @Override
    public void lazyLoad() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            contentResid = bundle.getInt(KEY_CONTENT_RESOURCE_ID);
        }
    }

    /**
     * Passing the id through the arguments lets a recreated fragment read it again in onCreate.
     */
    public static GuideFragment newInstance(int contentid) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CONTENT_RESOURCE_ID, contentid);
        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parent = inflater.inflate(R.layout.fragment_guide, null);
        ivContent = (ImageView) parent.findViewById(R.id.fragment_guide_iv_content);

        // Picasso loads the resource asynchronously and sets it on ivContent when ready.
        Picasso.with(getActivity()).load(contentResid).into(ivContent);

        isPrepare = true;
        // lazyLoad has an empty body here, so this call has no effect.
        lazyLoad();

        return parent;
    }
}
