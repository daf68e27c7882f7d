package com.zenrolor.aidh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Job 3: each open clears the session; the two cards open chat and drawing. */
    @Test
    public void clearsTheSessionAndOpensEachFeature() {
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("session_prefs", Context.MODE_PRIVATE);
        session.edit().putBoolean("verified_in_session", true).putInt("chat_count", 5).putInt("draw_count", 2).apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(session.getAll().isEmpty());

        ((View) Screen.withText(main, TextView.class, "💬").getParent()).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((View) Screen.withText(main, TextView.class, "🎨").getParent()).performClick();
        assertEquals(ImageGenerateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
