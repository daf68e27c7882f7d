package com.zenrolor.aidh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageGenerateActivityTest {
    private ImageGenerateActivity draw;

    @Before
    public void setUp() throws Exception {
        Screen.useStub();
        draw = Robolectric.buildActivity(ImageGenerateActivity.class).setup().get();
    }

    /** Fills the prompt and ratio, taps the style, if any, and asks for a picture. */
    private void generate(String prompt, String ratio, String style) {
        List<EditText> fields = Screen.all(draw, EditText.class);
        fields.get(0).setText(prompt);
        fields.get(1).setText(ratio);
        if (style != null) Screen.withText(draw, Button.class, style).performClick();
        Screen.withText(draw, Button.class, "生成图片").performClick();
        Screen.idle();
    }

    private String info() {
        return Screen.withText(draw, TextView.class, "提示词: ").getText().toString();
    }

    private Bitmap picture() {
        return ((BitmapDrawable) Screen.all(draw, ImageView.class).get(0).getDrawable()).getBitmap();
    }

    /** Job 7: one style lit at a time; the picture and its inputs come back from the image server. */
    @Test
    public void drawsWithPromptRatioAndStyle() {
        Screen.withText(draw, Button.class, "写实").performClick();
        generate("猫", "16:9", "水墨");
        Button earlier = Screen.withText(draw, Button.class, "写实");
        Button chosen = Screen.withText(draw, Button.class, "水墨");
        assertEquals(Color.LTGRAY, ((GradientDrawable) earlier.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#FF9800"), ((GradientDrawable) chosen.getBackground()).getColor().getDefaultColor());

        assertEquals("提示词: 猫\n比例: 16:9\n风格: 水墨\n", info());
        assertEquals(512, picture().getWidth());
        assertEquals(288, picture().getHeight());
        assertEquals(1, draw.getSharedPreferences("session_prefs", Context.MODE_PRIVATE).getInt("draw_count", 0));
    }

    @Test
    public void refusesEmptyPromptAndShowsServerErrors() {
        generate(" ", "", null);
        assertEquals("请输入提示词", ShadowToast.getTextOfLatestToast());

        generate("猫", "宽:高", null);
        assertEquals("生成失败: 比例格式错误：宽:高", ShadowToast.getTextOfLatestToast());
        assertNull(Screen.withText(draw, TextView.class, "提示词: "));
    }

    /** Job 8: the third picture waits for the check, then is drawn from the inputs held at the click. */
    @Test
    public void thirdPictureWaitsForTheCheck() {
        generate("一", "", null);
        generate("二", "", null);
        generate("狗", "9:16", "油画");
        assertEquals(CaptchaActivity.class.getName(), shadowOf(draw).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("提示词: 二\n比例: 1:1\n风格: 默认\n", info());

        Screen.all(draw, EditText.class).get(0).setText("鸟");
        Screen.all(draw, EditText.class).get(1).setText("1:1");
        Screen.withText(draw, Button.class, "卡通").performClick();
        Screen.passCheck(draw);
        assertEquals("提示词: 狗\n比例: 9:16\n风格: 油画\n", info());
        assertEquals(288, picture().getWidth());
        assertEquals(512, picture().getHeight());
    }
}
