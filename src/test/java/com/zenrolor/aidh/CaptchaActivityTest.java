package com.zenrolor.aidh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {
    /** The code shown on screen, typed in; only the right one ends it with RESULT_OK. */
    @Test
    public void onlyTheShownCodePasses() {
        CaptchaActivity captcha = Robolectric.buildActivity(CaptchaActivity.class).setup().get();
        TextView code = shownCode(captcha);
        EditText input = Screen.all(captcha, EditText.class).get(0);
        Button confirm = Screen.withText(captcha, Button.class, "验证");

        confirm.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        String first = code.getText().toString();
        input.setText(first.equals("0000") ? "1111" : "0000");
        confirm.performClick();
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(captcha.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());

        input.setText(code.getText());
        confirm.performClick();
        assertTrue(captcha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());
    }

    /** The code is the one text of four digits on the screen. */
    static TextView shownCode(Activity captcha) {
        for (TextView view : Screen.all(captcha, TextView.class)) {
            if (!(view instanceof EditText) && view.getText().toString().matches("\\d{4}")) return view;
        }
        throw new AssertionError("no code shown");
    }
}
