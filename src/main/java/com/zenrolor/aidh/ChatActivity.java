/*
 * Runs a single-screen chat that sends each typed question to a remote chat endpoint and shows the
 * reply as bubbles, with fenced code shown as copyable blocks and **pairs** shown bold. onCreate
 * builds the whole view tree in code and restores the sent-message count and the verification flag
 * from SharedPreferences. SendClickListener either posts the message through AIChatTask or, once
 * five have been sent without verification, parks it in pendingMessage and opens CaptchaActivity,
 * whose OK result replays it in onActivityResult. AIChatTask does the HTTP POST off the main
 * thread and hands the body to onPostExecute, which extracts the reply and routes it through
 * addMessageToChat.
 */
package com.zenrolor.aidh;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {
    private static final String TAG = "ChatActivity";
    /**
     * Request code passed to startActivityForResult for CaptchaActivity; onActivityResult acts
     * only on results carrying it.
     */
    private static final int REQUEST_CAPTCHA = 1001;

    /**
     * Random 20-character id, made once per onCreate and sent as the id form field with every
     * request from this screen.
     */
    private String conversationId;
    private EditText inputEditText;
    private Button sendButton;
    private ScrollView scrollView;
    private LinearLayout chatContainer;

    private SharedPreferences prefs;
    /**
     * Number of messages sent so far, written back to "session_prefs" after each send; together
     * with verifiedInSession it decides whether the next send needs the captcha.
     */
    private int chatCount;
    private boolean verifiedInSession;
    /**
     * Message held while CaptchaActivity is open; set by SendClickListener and cleared after
     * onActivityResult replays it.
     */
    private String pendingMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. 生成会话ID
        conversationId = generate20CharId();

        // 2. 初始化偏好设置
        prefs = getSharedPreferences("session_prefs", MODE_PRIVATE);
        // Both values come from private preferences, so the count and the verified flag survive
        // this activity being recreated and are not reset here.
        verifiedInSession = prefs.getBoolean("verified_in_session", false);
        chatCount = prefs.getInt("chat_count", 0);

        // 3. 设置全屏沉浸式
        Window window = getWindow();
        // Transparent system bars with layout-fullscreen flags let content draw behind them;
        // setFitsSystemWindows on the main layout below then pads the content back out of the
        // bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // 4. 构建主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        mainLayout.setFitsSystemWindows(true);

        // 5. 滚动区域
        scrollView = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll area take all the height left after the input
        // row, keeping the input pinned at the bottom.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setPadding(16, 16, 16, 16);

        chatContainer = new LinearLayout(this);
        chatContainer.setOrientation(LinearLayout.VERTICAL);
        chatContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(chatContainer);
        mainLayout.addView(scrollView);

        // 6. 输入区域
        LinearLayout inputContainer = new LinearLayout(this);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);
        inputContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        inputContainer.setPadding(16, 8, 16, 8);
        inputContainer.setBackgroundColor(Color.WHITE);
        inputContainer.setElevation(10);

        inputEditText = new EditText(this);
        // Width 0 and weight 1 let the text field stretch across whatever width the send button
        // leaves.
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        inputEditText.setLayoutParams(editParams);
        inputEditText.setHint("输入消息...");
        inputEditText.setSingleLine(true);
        inputEditText.setBackground(null);
        inputEditText.setPadding(16, 16, 16, 16);

        sendButton = new Button(this);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sendButton.setLayoutParams(btnParams);
        sendButton.setText("发送");
        sendButton.setTextColor(Color.WHITE);
        sendButton.setPadding(20, 10, 20, 10);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(Color.parseColor("#009688"));
        buttonBg.setCornerRadius(50);
        sendButton.setBackground(buttonBg);

        inputContainer.addView(inputEditText);
        inputContainer.addView(sendButton);
        mainLayout.addView(inputContainer);

        setContentView(mainLayout);

        // 7. 设置发送点击事件
        sendButton.setOnClickListener(new SendClickListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel, leaves the verified flag and pendingMessage as
        // they were.
        if (requestCode == REQUEST_CAPTCHA && resultCode == RESULT_OK) {
            verifiedInSession = true;
            prefs.edit().putBoolean("verified_in_session", true).apply();
            // Replays the parked message the same way SendClickListener handles an allowed send:
            // show it, count it, persist the count, then start the request. The input box was
            // already cleared when the message was parked.
            if (pendingMessage != null) {
                addMessageToChat("用户", pendingMessage, true, false);
                chatCount++;
                prefs.edit().putInt("chat_count", chatCount).apply();
                new AIChatTask().execute(pendingMessage);
                pendingMessage = null;
            }
        }
    }

    /**
     * Once its four dashes are removed, a random UUID has 32 hex digits, so the first 20 of them
     * are returned.
     */
    private String generate20CharId() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        if (uuid.length() >= 20) return uuid.substring(0, 20);
        StringBuilder sb = new StringBuilder(uuid);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        while (sb.length() < 20) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString().substring(0, 20);
    }

    /**
     * One piece of an AI reply: plain text, or the body of a fenced code block with its language
     * tag, which is null for text and may be empty for a fence without a tag.
     */
    private static class MessageSegment {
        String content;
        boolean isCode;
        String language;
        MessageSegment(String content, boolean isCode, String language) {
            this.content = content;
            this.isCode = isCode;
            this.language = language;
        }
    }

    /**
     * User and error messages skip markup parsing and become a single bubble. AI replies are split
     * into text and code segments, each added in order to one left-aligned container. An empty
     * reply yields no segments and falls back to a plain bubble.
     */
    private void addMessageToChat(String sender, String message, boolean isUser, boolean isError) {
        if (isError || isUser) {
            displayPlainMessage(sender, message, isUser);
            return;
        }
        List<MessageSegment> segments = parseMessageSegments(message);
        if (segments.isEmpty()) {
            displayPlainMessage(sender, message, false);
            return;
        }
        LinearLayout messageContainer = createMessageContainer(false);
        for (MessageSegment seg : segments) {
            if (seg.isCode) {
                View codeBlock = createCodeBlockView(seg.content, seg.language);
                messageContainer.addView(codeBlock);
            } else {
                TextView textView = createStyledTextView(seg.content, false);
                messageContainer.addView(textView);
            }
        }
        chatContainer.addView(messageContainer);
        scrollToBottom();
    }

    private void displayPlainMessage(String sender, String message, boolean isUser) {
        LinearLayout messageContainer = createMessageContainer(isUser);
        // The sender name becomes the first line of the bubble text, so a long-press copy includes
        // it too.
        TextView messageText = createStyledTextView(sender + "\n" + message, isUser);
        messageContainer.addView(messageText);
        chatContainer.addView(messageContainer);
        scrollToBottom();
    }

    private LinearLayout createMessageContainer(boolean isUser) {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both the layout gravity and the content gravity are set, so the bubble sits at the end
        // for the user and at the start otherwise.
        params.gravity = isUser ? Gravity.END : Gravity.START;
        container.setLayoutParams(params);
        container.setPadding(0, 8, 0, 8);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(isUser ? Gravity.END : Gravity.START);
        return container;
    }

    private TextView createStyledTextView(String text, boolean isUser) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 4, 0, 4);
        textView.setLayoutParams(params);
        textView.setPadding(24, 16, 24, 16);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Caps bubble width at two thirds of the screen, e.g. 1080 * 2 / 3 = 720 px on a 1080 px
        // wide display, so long text wraps instead of spanning the row.
        textView.setMaxWidth(screenWidth * 2 / 3);
        textView.setTextIsSelectable(true);

        CharSequence processedText = applyBoldStyle(text);
        textView.setText(processedText);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(30);
        if (isUser) {
            bgDrawable.setColor(Color.parseColor("#DCF8C6"));
            // Corner radii run top-left, top-right, bottom-right, bottom-left as x,y pairs and
            // replace the uniform radius set above. The 8 flattens the top-right corner of user
            // bubbles and the top-left corner of other bubbles, on the sender's side.
            bgDrawable.setCornerRadii(new float[]{30,30, 8f,30, 30,30, 30,30});
        } else {
            bgDrawable.setColor(Color.WHITE);
            bgDrawable.setCornerRadii(new float[]{8f,30, 30,30, 30,30, 30,30});
        }
        textView.setBackground(bgDrawable);

        if (!isUser) {
            // The listener keeps the raw text, so the copied string still holds any ** markers
            // rather than the bold rendering.
            textView.setOnLongClickListener(new CopyTextLongClickListener(text));
        }
        return textView;
    }

    /**
     * Without a **pair** the input is returned unchanged and never goes through the HTML parser.
     * With one, the text is HTML-escaped, line breaks become <br> and every pair is rewritten, for
     * example "a **b** c" to "a <b>b</b> c", so only the bold markup is interpreted.
     */
    private CharSequence applyBoldStyle(String input) {
        Pattern pattern = Pattern.compile("\\*\\*(.*?)\\*\\*");
        Matcher matcher = pattern.matcher(input);
        if (!matcher.find()) return input;

        String boldContent = TextUtils.htmlEncode(input).replace("\n", "<br>").replaceAll("\\*\\*(.*?)\\*\\*", "<b>$1</b>");
        // FROM_HTML_MODE_LEGACY exists only from API 24; older devices use the single-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(boldContent, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(boldContent);
        }
    }

    private View createCodeBlockView(String codeContent, String language) {
        LinearLayout codeContainer = new LinearLayout(this);
        codeContainer.setOrientation(LinearLayout.VERTICAL);
        codeContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        codeContainer.setPadding(16, 16, 16, 16);
        codeContainer.setBackgroundColor(Color.parseColor("#F0F0F0"));

        // The language line is shown only when the fence named one, since the \w* group can match
        // an empty string.
        if (!TextUtils.isEmpty(language)) {
            TextView langText = new TextView(this);
            langText.setText(language);
            langText.setTextSize(12);
            langText.setTextColor(Color.GRAY);
            langText.setPadding(0, 0, 0, 8);
            codeContainer.addView(langText);
        }

        TextView codeView = new TextView(this);
        codeView.setText(codeContent);
        codeView.setTextSize(14);
        codeView.setTypeface(Typeface.MONOSPACE);
        codeView.setTextColor(Color.BLACK);
        codeView.setBackgroundColor(Color.parseColor("#E0E0E0"));
        codeView.setPadding(16, 12, 16, 12);
        codeView.setTextIsSelectable(true);
        codeContainer.addView(codeView);

        Button copyButton = new Button(this);
        copyButton.setText("复制代码");
        copyButton.setTextSize(12);
        copyButton.setTextColor(Color.WHITE);
        copyButton.setPadding(8, 4, 8, 4);
        GradientDrawable copyBg = new GradientDrawable();
        copyBg.setColor(Color.parseColor("#666666"));
        copyBg.setCornerRadius(20);
        copyButton.setBackground(copyBg);
        // Copies the code body alone, without the fence lines or the language tag.
        copyButton.setOnClickListener(new CopyCodeClickListener(codeContent));
        codeContainer.addView(copyButton);

        return codeContainer;
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("AI回复", text);
        clipboard.setPrimaryClip(clip);
    }

    private void scrollToBottom() {
        // Posting defers the scroll until the views just added have been laid out; scrolling at
        // once would use the old content height and stop short of the new bubble.
        scrollView.post(new ScrollToBottomRunnable());
    }

    private List<MessageSegment> parseMessageSegments(String content) {
        List<MessageSegment> segments = new ArrayList<>();
        // DOTALL lets the lazy body group span lines; it stops at the first newline followed by
        // three backticks, so a fence that is never closed stays part of the surrounding text. For
        // "Hi\n```java\nint a;\n```\nBye" the segments are text "Hi\n", code "int a;" tagged java,
        // then text "\nBye".
        Pattern codePattern = Pattern.compile("```(\\w*)\\s*\\n(.*?)\\n```", Pattern.DOTALL);
        Matcher matcher = codePattern.matcher(content);
        int lastEnd = 0;
        while (matcher.find()) {
            // Text before a fence is added only when non-empty, so back-to-back fences or a reply
            // that opens with a fence produce no blank text segments.
            if (matcher.start() > lastEnd) {
                String textPart = content.substring(lastEnd, matcher.start());
                segments.add(new MessageSegment(textPart, false, null));
            }
            String language = matcher.group(1);
            String code = matcher.group(2);
            segments.add(new MessageSegment(code, true, language));
            lastEnd = matcher.end();
        }
        if (lastEnd < content.length()) {
            String remaining = content.substring(lastEnd);
            segments.add(new MessageSegment(remaining, false, null));
        }
        return segments;
    }

    class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String message = inputEditText.getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                Toast.makeText(ChatActivity.this, "请输入问题", Toast.LENGTH_SHORT).show();
                return;
            }

            // A send goes straight through when the session is verified or fewer than five have
            // been sent: counts 0 to 4 allow five messages, and with chatCount at 5 the sixth is
            // parked and the captcha opens.
            if (verifiedInSession || chatCount < 5) {
                addMessageToChat("用户", message, true, false);
                inputEditText.setText("");
                chatCount++;
                prefs.edit().putInt("chat_count", chatCount).apply();
                new AIChatTask().execute(message);
            } else {
                pendingMessage = message;
                inputEditText.setText("");
                Intent intent = new Intent(ChatActivity.this, CaptchaActivity.class);
                startActivityForResult(intent, REQUEST_CAPTCHA);
            }
        }
    }

    private class AIChatTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button stays disabled until onPostExecute restores it, so taps while a reply is
            // pending do nothing.
            sendButton.setEnabled(false);
            sendButton.setText("思考中...");
        }

        @Override
        protected String doInBackground(String... params) {
            String question = params[0];
            StringBuilder result = new StringBuilder();

            try {
                // Both values are URL-encoded, so an & or = typed in the question stays inside the
                // message field instead of starting a new one.
                String postData = "message=" + URLEncoder.encode(question, "UTF-8")
                        + "&id=" + URLEncoder.encode(conversationId, "UTF-8");

                // The system property aidh.chat.url, when set, replaces the default endpoint.
                URL url = new URL(System.getProperty("aidh.chat.url", "https://www.oiapi.net/api/BigModel"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Connecting and reading each give up after 15 seconds, and the timeout surfaces
                // as an exception caught at the bottom of this method.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);

                BufferedReader reader = null;
                // HttpURLConnection's getInputStream throws for error statuses such as 4xx and
                // 5xx, so the body is then read from the error stream; if there is none, the
                // exception is rethrown to the outer handler. Lines are joined without separators,
                // which JSON parsing tolerates.
                try {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                } catch (Exception e) {
                    if (conn.getErrorStream() == null) throw e;
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                }
                conn.disconnect();
            } catch (Exception e) {
                // The exception becomes a JSON body with code 500 whose quoted message holds 失败,
                // so onPostExecute shows it as a system error.
                result.append("{\"code\":500,\"message\":").append(JSONObject.quote("请求失败：" + e.getMessage())).append("}");
            }

            Log.d(TAG, "API response: " + result);
            return result.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            sendButton.setEnabled(true);
            sendButton.setText("发送");

            try {
                JSONObject json = new JSONObject(response);
                String code = json.optString("code", "");
                String msg = json.optString("message", "");

                // optString also turns a numeric code into text, so both "200" and 200 count as
                // success. Success also needs a data field; otherwise the message field is shown
                // instead.
                boolean success = "200".equals(code) || json.optInt("code", -1) == 200;
                if (!success || !json.has("data")) {
                    // An empty message, or one containing 错误 or 失败 (error, failure), is shown as a
                    // system error; any other message is shown as though the assistant said it.
                    if (TextUtils.isEmpty(msg) || msg.contains("错误") || msg.contains("失败")) {
                        addMessageToChat("系统", "错误：" + msg, false, true);
                    } else {
                        addMessageToChat("AI助手", msg, false, false);
                    }
                    return;
                }

                JSONArray dataArray = json.getJSONArray("data");
                String aiContent = "";
                // Searches from the end, so the latest assistant entry wins when the array holds a
                // conversation history. If no entry has that role, the content of the last entry
                // is used whatever its role.
                for (int i = dataArray.length() - 1; i >= 0; i--) {
                    JSONObject msgObj = dataArray.getJSONObject(i);
                    if ("assistant".equals(msgObj.optString("role"))) {
                        aiContent = msgObj.optString("content", "");
                        break;
                    }
                }
                if (aiContent.isEmpty() && dataArray.length() > 0) {
                    JSONObject lastMsg = dataArray.getJSONObject(dataArray.length() - 1);
                    aiContent = lastMsg.optString("content", "");
                }

                if (!aiContent.isEmpty()) {
                    addMessageToChat("AI助手", aiContent, false, false);
                } else {
                    addMessageToChat("AI助手", "AI没有返回具体内容。", false, false);
                }

            } catch (Exception e) {
                // A body that is not JSON, or lacks the expected shape, is shown raw as the reply;
                // only an empty body is reported as a network failure.
                if (!response.trim().isEmpty()) {
                    addMessageToChat("AI助手", response, false, false);
                } else {
                    addMessageToChat("系统", "网络请求失败", false, true);
                }
            }
        }
    }

    class CopyTextLongClickListener implements View.OnLongClickListener {
        private final String text;
        CopyTextLongClickListener(String text) { this.text = text; }
        @Override
        public boolean onLongClick(View v) {
            copyToClipboard(text);
            Toast.makeText(ChatActivity.this, "已复制", Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press, so no further long-click handling runs for
            // this view.
            return true;
        }
    }

    class CopyCodeClickListener implements View.OnClickListener {
        private final String code;
        CopyCodeClickListener(String code) { this.code = code; }
        @Override
        public void onClick(View v) {
            copyToClipboard(code);
            Toast.makeText(ChatActivity.this, "代码已复制", Toast.LENGTH_SHORT).show();
        }
    }

    class ScrollToBottomRunnable implements Runnable {
        @Override
        public void run() {
            // FOCUS_DOWN scrolls to the bottom edge of the chat container, bringing the newest
            // bubble into view.
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }
}
