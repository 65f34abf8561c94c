/*
 * Checks that the reading dialog shows a push's text and reads it aloud through the BdttsUtil
 * singleton, running on Robolectric's TextToSpeech shadow. The singleton is reset and set up
 * against a host activity, and the engine's init listener is fired with SUCCESS by hand. Only then
 * is the dialog built, given its text and shown, so the read button finds a ready engine.
 */
package com.evrevex.njsw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A content push read aloud in the dialog, as push history and the home screen open it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingDialogTest {

    @Test
    public void readButtonSpeaksTheTextWithoutPunctuationAndStops() {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // a fresh engine under the synthesizer; Robolectric's never reports ready by itself
        BdttsUtil.getInstance().destory();
        BdttsUtil.init(host);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ReadingDialog dialog = new ReadingDialog(host);
        dialog.initBaiduTTS();
        dialog.setContentInfo("明天有寒潮，请做好大棚和畜禽舍的保温。");
        dialog.show();
        TextView read = dialog.findViewById(R.id.home_content_dialog_tv_read);
        assertEquals("明天有寒潮，请做好大棚和畜禽舍的保温。",
                ((TextView) dialog.findViewById(R.id.home_content_dialog_tv_content)).getText().toString());

        read.performClick();
        assertEquals("停止朗读", read.getText().toString());
        // The spoken text is the shown text without its final full stop; the comma inside it
        // stays.
        assertEquals("明天有寒潮，请做好大棚和畜禽舍的保温", shadowOf(engine).getLastSpokenText());
        // Running the main looper's queued work is what turns the label back.
        shadowOf(Looper.getMainLooper()).idle();
        // the engine finished the text
        assertEquals("朗读", read.getText().toString());

        // The first click starts reading again and the second stops it, so the engine ends stopped
        // and the label reads idle again.
        read.performClick();
        read.performClick();
        assertTrue(shadowOf(engine).isStopped());
        assertEquals("朗读", read.getText().toString());
        dialog.dismiss();
        // destory on the dialog shuts the engine down, as the next assertion checks.
        dialog.destory();
        assertTrue(shadowOf(engine).isShutdown());
    }
}
