/*
 * Builds a titled screen with a back arrow and a ViewPager whose pages come from TLevelAdapter
 * over a catalog list. Both the title text and the list are read from the launching intent under
 * the two keys declared here, so the caller must use exactly these names.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.adapter.TLevelAdapter;
import com.evrevex.njsw.model.CatalogInfo;

import java.util.ArrayList;

/**
 * Third-level catalogs: one tab of books per catalog under the parent named in the title, the
 * first tab ("全部") listing the whole parent.
 */
public class TLevelActivity extends BaseActivity {
    private static final String KEY_CATA_LOG_PARENT_NAME = "KEY_CATA_LOG_PARENT_NAME";
    private static final String KEY_CATA_LOG_LIST = "KEY_CATA_LOG_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tlevel);

        setTitleBarColor(findViewById(R.id.common_title_parent));
        ((TextView) findViewById(R.id.common_title_tv_title))
                .setText(getIntent().getStringExtra(KEY_CATA_LOG_PARENT_NAME));
        ((ViewStub) findViewById(R.id.common_title_view_stub_back)).inflate();
        // The back icon exists only after the stub above is inflated; looking it up earlier would
        // return null.
        findViewById(R.id.common_title_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Unchecked cast: the extra must be an ArrayList of CatalogInfo, or this line throws.
        ArrayList<CatalogInfo> catalogs = (ArrayList<CatalogInfo>) getIntent().getSerializableExtra(KEY_CATA_LOG_LIST);
        // Without a list the pager still gets an adapter, built over an empty list.
        if (catalogs == null) {
            catalogs = new ArrayList<CatalogInfo>();
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_tlevel_viewpager);
        viewPager.setAdapter(new TLevelAdapter(getSupportFragmentManager(), catalogs));
    }
}
