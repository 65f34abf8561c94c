/*
 * Builds the reader's settings screens under the "Preferences" resource, using the running reader
 * and application singletons. init adds a scrolling screen, a colours screen for the current
 * colour profile, a display screen, a text-to-speech engine choice, and an entry that opens
 * SetUpActivity. Each row is handed the live option objects, and the rows read and write those
 * options.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Intent;

import com.evrevex.njsw.app.ZLAndroidApplication;
import com.talrivel.android.fbreader.menu.SetUpActivity;
import com.talrivel.fbreader.fbreader.ColorProfile;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.ScrollingPreferences;

/**
 * The reader's settings: page turning, colours of the current profile, the screen, read-aloud, and
 * the entry to eye care and the rest reminder.
 */
public class PreferenceActivity extends ZLPreferenceActivity {
    public PreferenceActivity() {
        super("Preferences");
    }

    @Override
    protected void init(Intent intent) {
        // The cast expects the running app instance to be an FBReaderApp.
        final FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
        final ZLAndroidApplication application = ZLAndroidApplication.Instance();

        final Screen scrollingScreen = createPreferenceScreen("scrolling");
        scrollingScreen.addOption(ScrollingPreferences.Instance().HorizontalOption, "horizontal");

        final Screen colorsScreen = createPreferenceScreen("colors");
        // These rows bind to the options of the profile that is current when the screen is built.
        final ColorProfile profile = fbReader.getColorProfile();
        colorsScreen.addOption(profile.BackgroundOption, "background");
        colorsScreen.addOption(profile.RegularTextOption, "text");
        colorsScreen.addPreference(new WallpaperStretchPreference(this, profile, colorsScreen.Resource, "stretch"));

        final Screen displayScreen = createPreferenceScreen("display");
        displayScreen.addOption(application.ShowStatusBarOption, "showStatusBar");
        displayScreen.addOption(application.ShowStatusBarWhenMenuIsActiveOption, "showStatusBarWithMenu");
        displayScreen.addOption(application.DisableButtonLightsOption, "disableButtonLights");

        addPreference(new TTSEnginePreference(this, fbReader.TTSEngineOption, Resource, "ttsEngine"));

        // A help-file preference used as a link: its title comes from the "eyeCare" resource, its
        // last argument is null, and the intent set next makes a tap open SetUpActivity.
        final ShowHelpFilePreference eyeCare = new ShowHelpFilePreference(this, Resource.getResource("eyeCare").getValue(), null);
        eyeCare.setIntent(new Intent(this, SetUpActivity.class));
        addPreference(eyeCare);
    }
}
