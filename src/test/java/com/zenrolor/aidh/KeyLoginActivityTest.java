package com.zenrolor.aidh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screen.useStub();
    }

    /** Job 1: the launcher refuses an empty and an unknown key; a stored login goes straight on. */
    @Test
    public void launcherChecksTheKey() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(KeyLoginActivity.class.getName(), launch.getComponent().getClassName());
        KeyLoginActivity login = Robolectric.buildActivity(KeyLoginActivity.class, launch).setup().get();
        EditText key = Screen.all(login, EditText.class).get(0);
        Button enter = Screen.withText(login, Button.class, "验证并进入");

        enter.performClick();
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast());

        key.setText("not-a-key");
        enter.performClick();
        assertEquals("卡密无效", ShadowToast.getTextOfLatestToast());
        assertEquals("", key.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_logged_in", true).apply();
        KeyLoginActivity again = Robolectric.buildActivity(KeyLoginActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** Job 2: the contact card is fetched from its address and shown. */
    @Test
    public void showsTheContactCard() {
        KeyLoginActivity login = Robolectric.buildActivity(KeyLoginActivity.class).setup().get();
        ImageView card = Screen.all(login, ImageView.class).get(0);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(600, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        assertNull(Screen.withText(login, TextView.class, "名片加载失败"));
    }

    @Test
    public void saysWhenTheCardCannotLoad() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("aidh.card.url", "http://127.0.0.1:" + closed.getLocalPort() + "/view.php/card.png");
        }
        KeyLoginActivity login = Robolectric.buildActivity(KeyLoginActivity.class).setup().get();
        assertNotNull(Screen.withText(login, TextView.class, "名片加载失败，可直接联系作者"));
        assertEquals(View.GONE, Screen.all(login, ImageView.class).get(0).getVisibility());
    }
}
