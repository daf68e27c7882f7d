package com.zenrolor.aidh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: points the app at the stand-in of stubs/ and reads the screens that the app builds in code. */
final class Screen {
    private static String base;

    /** Starts the stand-in once, points the three settings at it, and runs AsyncTasks in line. */
    static String useStub() throws IOException {
        if (base == null) {
            base = "http://127.0.0.1:" + stubs.ApiStub.start(0).getAddress().getPort();
        }
        System.setProperty("aidh.chat.url", base + "/api/BigModel");
        System.setProperty("aidh.image.url", base + "/api/Play168");
        System.setProperty("aidh.card.url", base + "/view.php/card.png");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return base;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The first view of the type whose text starts with the given words, or null. */
    static <T extends TextView> T withText(Activity activity, Class<T> type, String words) {
        for (T view : all(activity, type)) {
            if (view.getText().toString().startsWith(words)) return view;
        }
        return null;
    }

    /** Solves, on CaptchaActivity's own screen, the check that the asker started, and hands its result back. */
    static void passCheck(Activity asker) {
        ShadowActivity.IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
        Activity captcha = Robolectric.buildActivity(CaptchaActivity.class, asked.intent).setup().get();
        all(captcha, EditText.class).get(0).setText(CaptchaActivityTest.shownCode(captcha).getText());
        withText(captcha, Button.class, "验证").performClick();
        shadowOf(asker).receiveResult(asked.intent, shadowOf(captcha).getResultCode(), null);
        idle();
    }
}
