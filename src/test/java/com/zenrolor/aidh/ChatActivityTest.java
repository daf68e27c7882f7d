package com.zenrolor.aidh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String QUESTION = "**粗体** 示例\n```java\nint a = 1;\n```";
    private String stub;
    private ChatActivity chat;
    private Button send;

    @Before
    public void setUp() throws Exception {
        stub = Screen.useStub();
        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        send = Screen.withText(chat, Button.class, "发送");
    }

    private void type(String message) {
        Screen.all(chat, EditText.class).get(0).setText(message);
        send.performClick();
    }

    /** Job 4: the question shows, the button waits, the reply shows bold text and a labelled code block. */
    @Test
    public void replyShowsBoldAndCodeBlocks() {
        type(QUESTION);
        assertNotNull(Screen.withText(chat, TextView.class, "用户\n粗体 示例"));
        assertEquals("思考中...", send.getText().toString());
        assertFalse(send.isEnabled());

        Screen.idle();
        assertEquals("发送", send.getText().toString());
        CharSequence reply = Screen.withText(chat, TextView.class, "第1轮，你说：粗体 示例").getText();
        StyleSpan bold = ((Spanned) reply).getSpans(0, reply.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("粗体", reply.subSequence(((Spanned) reply).getSpanStart(bold), ((Spanned) reply).getSpanEnd(bold)).toString());
        assertNotNull(Screen.withText(chat, TextView.class, "int a = 1;"));
        assertEquals("java", Screen.withText(chat, TextView.class, "java").getText().toString());

        // The same screen keeps one conversation: the server counts a second turn.
        // Line breaks and angle brackets beside bold text stay as they were typed.
        type("**再来** <T>\n两行");
        Screen.idle();
        assertNotNull(Screen.withText(chat, TextView.class, "第2轮，你说：再来 <T>\n两行"));
    }

    @Test
    public void refusesEmptyInputAndShowsServerErrors() {
        type("   ");
        assertEquals("请输入问题", ShadowToast.getTextOfLatestToast());
        assertNull(Screen.withText(chat, TextView.class, "用户"));

        System.setProperty("aidh.chat.url", stub + "/api/Missing");
        type("你好");
        Screen.idle();
        assertNotNull(Screen.withText(chat, TextView.class, "系统\n错误：接口错误：没有 /api/Missing"));
        assertTrue(send.isEnabled());
    }

    /** Job 5: 复制代码 copies the code; a long press on the AI's bubble copies its text. */
    @Test
    public void copiesCodeAndReplies() {
        type(QUESTION);
        Screen.idle();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);

        Screen.withText(chat, Button.class, "复制代码").performClick();
        assertEquals("int a = 1;", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("代码已复制", ShadowToast.getTextOfLatestToast());

        Screen.withText(chat, TextView.class, "第1轮").performLongClick();
        assertEquals("第1轮，你说：**粗体** 示例\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    /** Job 6: the sixth message waits for the check; a cancelled check sends nothing, a passed one sends it. */
    @Test
    public void sixthMessageWaitsForTheCheck() {
        for (int i = 1; i <= 5; i++) {
            type("消息" + i);
            Screen.idle();
        }
        assertNull(shadowOf(chat).peekNextStartedActivityForResult());

        type("取消的");
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Screen.idle();
        assertNull(Screen.withText(chat, TextView.class, "用户\n取消的"));

        type("第六条");
        assertEquals(CaptchaActivity.class.getName(), shadowOf(chat).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(Screen.withText(chat, TextView.class, "用户\n第六条"));
        Screen.passCheck(chat);
        assertNotNull(Screen.withText(chat, TextView.class, "用户\n第六条"));
        assertNotNull(Screen.withText(chat, TextView.class, "第6轮，你说：第六条"));

        type("第七条");
        Screen.idle();
        assertNull(shadowOf(chat).peekNextStartedActivityForResult());
        assertNotNull(Screen.withText(chat, TextView.class, "第7轮，你说：第七条"));
    }
}
