/*
 * Shows full-screen guide pages in a ViewPager, one GuideFragment per drawable, and moves on when
 * the user tries to swipe past the last page. Where it goes next depends on the action of the
 * launching intent.
 */
package com.evrevex.njsw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evrevex.njsw.R;
import com.evrevex.njsw.fragment.GuideFragment;

public class GuideActivity extends BaseActivity {
    /**
     * The page count comes from this array's length, so adding a drawable adds a page.
     */
    private static final int[] images = {
        R.drawable.splash_one,
        R.drawable.splash_two,
        R.drawable.splash_three,
        R.drawable.splash_four
    };
    private String             action;
    public static final String ACTION_FROM_SPLASH       = "ACTION_FROM_SPLASH";
    public static final String ACTION_FROM_MINE_FRAGMENT = "ACTION_FROM_MINE_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        action = getIntent().getAction();

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_guide_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return GuideFragment.newInstance(images[position]);
            }

            @Override
            public int getCount() {
                return images.length;

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // True once the current gesture has moved to another page (SETTLING), or after an idle
            // state.
            private boolean isScrolled;

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // State 2 is ViewPager's settling state. A drag clears the flag, and a page change
            // sets it while settling. Example: on the last of 4 pages, a drag that cannot move
            // further ends idle with the flag still false, so 3 == 4 - 1 triggers
            // showNextActivity; arriving on the last page by a swipe settles first and does not
            // exit.
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                case 2:
                    isScrolled = true;
                    break;

                case ViewPager.SCROLL_STATE_DRAGGING:
                    isScrolled = false;
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    // 停在最后一页且未发生滑动时进入下一界面
                    if ((viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1)
                            && !isScrolled) {
                        showNextActivity();
                    }
                    // Reset after every idle state, so a later idle without a new drag cannot
                    // trigger another exit.
                    isScrolled = true;
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Only ACTION_FROM_MINE_FRAGMENT just closes this screen; a null action, ACTION_FROM_SPLASH or
     * any other action opens HomeActivity and then closes.
     */
    protected void showNextActivity() {
        if (action == null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            if (action.equals(ACTION_FROM_SPLASH)) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            } else if (action.equals(ACTION_FROM_MINE_FRAGMENT)) {
                finish();
            } else{
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        }
    }
}
