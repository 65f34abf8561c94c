/*
 * A full-screen translucent loading dialog that plays a frame animation and can show a caption.
 * The caption given to setText is applied in onStart, so it should be set before the dialog is
 * shown. The animation runs from onStart to onStop.
 */
package com.evrevex.njsw.util;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;

/**
 * 自定义等待框
 */
public class MyLoadingDialog extends DialogFragment {
    ImageView iv;
    TextView tv;
    String text;

    public MyLoadingDialog setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent theme with no title bar, so only the layout content appears.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_loading_dialog, container, false);
        iv = (ImageView) v.findViewById(R.id.iv_myloading);
        tv = (TextView) v.findViewById(R.id.tv_myloading);
        // Hidden until onStart decides whether there is a caption.
        tv.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        showTextView();

        // The image in my_loading_dialog must hold an AnimationDrawable, or this cast fails.
        AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
        anim.start();
    }

    private void showTextView() {
        // Null or empty text keeps the caption hidden.
        if (this.text != null && !this.text.equals("")){
            tv.setText(this.text);
            tv.setVisibility(View.VISIBLE);
            return;
        }

        tv.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
        anim.stop();
    }
}
