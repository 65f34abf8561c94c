/*
 * Hosts a single ApplyFragment over the whole content area and copies the launching intent's
 * isEdit, isCheck and id into the fragment's arguments.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;

import com.evrevex.njsw.fragment.ApplyFragment;

/**
 * 查看或修改一条农资申请：ApplyFragment 占满整屏，参数即 intent 的 isEdit、isCheck、id
 */
public class ApplyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment with its arguments, so
        // adding one only on first creation avoids stacking a second copy.
        if (savedInstanceState == null) {
            ApplyFragment fragment = new ApplyFragment();
            Bundle args = new Bundle();
            args.putBoolean("isEdit", getIntent().getBooleanExtra("isEdit", false));
            args.putBoolean("isCheck", getIntent().getBooleanExtra("isCheck", false));
            // A missing id arrives as -1, and missing flags as false.
            args.putInt("id", getIntent().getIntExtra("id", -1));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
