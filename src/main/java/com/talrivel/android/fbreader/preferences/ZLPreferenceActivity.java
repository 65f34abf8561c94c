/*
 * Builds a preference activity whose tree the subclass creates in init, and lets a branch of that
 * tree be opened as its own page. Each Screen is a clickable entry that relaunches this same
 * activity component with the branch key in SCREEN_KEY. The new instance rebuilds the whole tree,
 * finds that branch in myScreenMap and shows only its children. Every preference added through
 * addPreference or addOption, at any depth, is kept in myPreferences and has onAccept called when
 * the activity pauses.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.UncaughtExceptionHandler;
import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLColorOption;
import com.talrivel.zlibrary.core.options.ZLEnumOption;
import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.util.ArrayList;
import java.util.HashMap;

abstract class ZLPreferenceActivity extends PreferenceActivity {
    /**
     * A titled group entry in the tree. Its Resource is the child of the parent's resource named
     * by the key, so nested screens read their titles and summaries from nested resources.
     */
    protected class Screen {
        public final ZLResource Resource;

        private final MyPreferenceGroup myScreen;

        private Screen(ZLResource root, final String resourceKey) {
            Resource = root.getResource(resourceKey);
            myScreen = new MyPreferenceGroup(ZLPreferenceActivity.this, null);
            myScreen.setLayoutResource(R.layout.mypreference);
            myScreen.setTitle(Resource.getValue());
            myScreen.setSummary(Resource.getResource("summary").getValue());
            // Clicking does not expand the group in place. It starts a new activity for component,
            // the one captured in onCreate, and passes resourceKey so that instance can pick this
            // branch.
            myScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setComponent(component);
                    intent.putExtra(SCREEN_KEY, resourceKey);
                    startActivity(intent);
                    return true;
                }
            });
        }

        public void setSummary(CharSequence sequence) {
            myScreen.setSummary(sequence);
        }

        /**
         * Registers the child in the activity-wide map by key alone, so a nested key equal to any
         * other screen key replaces the earlier entry in the lookup.
         */
        public Screen createPreferenceScreen(String key) {
            final Screen screen = new Screen(Resource, key);
            myScreenMap.put(key, screen);
            myScreen.addPreference(screen.myScreen);
            return screen;
        }

        public ZLPreference addPreference(ZLPreference preference) {
            myScreen.addPreference((Preference) preference);
            // Tracking the preference here is what makes onPause commit preferences that live in
            // sub-screens.
            myPreferences.add(preference);
            return preference;
        }

        public ZLPreference addOption(ZLBooleanOption option, String key) {
            return addPreference(new ZLBooleanPreference(ZLPreferenceActivity.this, option, Resource, key));
        }

        public ZLPreference addOption(ZLStringOption option, String key) {
            return addPreference(new ZLStringOptionPreference(ZLPreferenceActivity.this, option, Resource, key));
        }

        public ZLPreference addOption(ZLColorOption option, String key) {
            return addPreference(new ZLColorPreference(ZLPreferenceActivity.this, Resource, key, option));
        }

        public <T extends Enum<T>> ZLPreference addOption(final ZLEnumOption<T> option, String key) {
            return addPreference(new ZLEnumPreference<T>(ZLPreferenceActivity.this, option, Resource, key));
        }

        public <T extends Enum<T>> ZLPreference addOption(final ZLEnumOption<T> option, String[] names, String key) {
            return addPreference(new ZLEnumPreference<T>(ZLPreferenceActivity.this, option, names, Resource, key));
        }

        public void setOnPreferenceChagneListener(Preference.OnPreferenceChangeListener l) {
            myScreen.setOnPreferenceChangeListener(l);
        }
    }

    private ComponentName component;
    private PreferenceScreen myScreen;
    private final ArrayList<ZLPreference> myPreferences = new ArrayList<ZLPreference>();
    private final HashMap<String, Screen> myScreenMap = new HashMap<String, Screen>();
    /**
     * Root of all resource lookups: the child of the "dialog" resource named by the constructor
     * argument.
     */
    final ZLResource Resource;

    /**
     * Intent extra naming the screen to show; it is absent for the top-level page.
     */
    public static String SCREEN_KEY = "screen";

    ZLPreferenceActivity(String resourceKey) {
        Resource = ZLResource.resource("dialog").getResource(resourceKey);
    }

    /**
     * Must only be called after onCreate has created myScreen, which in practice means from init.
     */
    Screen createPreferenceScreen(String key) {
        final Screen screen = new Screen(Resource, key);
        myScreenMap.put(key, screen);
        myScreen.addPreference(screen.myScreen);
        return screen;
    }

    public ZLPreference addPreference(ZLPreference preference) {
        myScreen.addPreference((Preference) preference);
        myPreferences.add(preference);
        return preference;
    }

    /**
     * Same effect as addPreference with a new ZLBooleanPreference.
     */
    public ZLPreference addOption(ZLBooleanOption option, String key) {
        final ZLBooleanPreference p = new ZLBooleanPreference(this, option, Resource, key);
        myScreen.addPreference(p);
        myPreferences.add(p);
        return p;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so that Screen click handlers can relaunch exactly this activity class.
        component = getIntent().getComponent();

        // Window features must be requested before super.onCreate and before any content is set,
        // which is why this call comes before the superclass call.
        final boolean isCustom = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);
        if (isCustom) {
            // The custom title bar gets a back image that finishes the activity, plus a fixed
            // title text.
            getWindow()
                    .setFeatureInt(
                            Window.FEATURE_CUSTOM_TITLE,
                            R.layout.preference_setting_title);

            final ImageView backIamge = (ImageView) findViewById(R.id.preference_setting_title_image);

            backIamge.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });

            final TextView title = (TextView) findViewById(R.id.preference_setting_title_text);
            title.setText("设置");
        }

        // Replaces the process-wide default handler, not just this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        myScreen = getPreferenceManager().createPreferenceScreen(this);
        final Intent intent = getIntent();
        // Both collections are reset so that the rebuild in init starts empty.
        myPreferences.clear();
        myScreenMap.clear();
        init(intent);
        // When opened for a sub-screen, show only that screen's preferences
        final Screen screen1 = myScreenMap.get(intent.getStringExtra(SCREEN_KEY));
        // Example: a launch with SCREEN_KEY "colors" finds the Screen created under that key,
        // empties the root and copies that Screen's direct children into it. With no matching key,
        // get returns null and the full tree stays.
        if (screen1 != null) {
            myScreen.removeAll();
            for (int i = 0; i < screen1.myScreen.getPreferenceCount(); i++) {
                myScreen.addPreference(screen1.myScreen.getPreference(i));
            }
            // The title bar then shows the branch's title instead of the fixed text.
            if (isCustom) {
                ((TextView) findViewById(R.id.preference_setting_title_text)).setText(screen1.myScreen.getTitle());
            }
        }
        setPreferenceScreen(myScreen);
        // Subclass hook that runs after the screen is attached; it is empty by default.
        postInit(intent);
    }

    /**
     * The subclass builds the tree here with createPreferenceScreen, addPreference and addOption.
     * This runs before the SCREEN_KEY lookup, so every branch that may be opened must be created
     * on each launch.
     */
    protected abstract void init(final Intent intent);

    protected void postInit(Intent intent) {
    }

    @Override
    protected void onPause() {
        // Every tracked preference commits what was changed on this screen whenever the activity
        // leaves the foreground, including when a sub-screen opens.
        for (ZLPreference p : myPreferences) {
            p.onAccept();
        }
        super.onPause();
    }
}
