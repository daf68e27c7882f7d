/*
 * Shows a screen that collects a prompt, an optional ratio and a style, and posts them as a form
 * to an image-generation endpoint on a background task. It then downloads the returned image and
 * displays it. onCreate builds the whole view tree in code and loads a persisted draw counter and
 * verified flag from SharedPreferences. The generate click either starts the request at once or,
 * after two draws in an unverified session, stashes the inputs and opens CaptchaActivity, whose OK
 * result resumes the stashed request. GenerateImageTask parses the JSON reply, then increments and
 * persists the counter on success, and passes the URL to DownloadImageTask, which decodes a Bitmap
 * into the result ImageView.
 */
package com.zenrolor.aidh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ImageGenerateActivity extends Activity {

    private EditText promptEdit;
    private EditText sizeEdit;
    private Button generateButton;
    private ProgressBar progressBar;
    private LinearLayout resultLayout;
    private ImageView imageView;
    private TextView infoView;

    private int selectedStyle = 0;
    private Button lastSelectedButton = null;

    private LinearLayout styleContainer;

    // 验证码相关
    private static final int REQUEST_CAPTCHA = 1002;
    private boolean verifiedInSession;     // 本次会话是否已通过验证
    private int drawCount;                 // 累计抽卡次数
    private SharedPreferences prefs;
    private String pendingPrompt;          // 触发验证时暂存的提示词
    private String pendingSize;
    private String pendingStyle;

    // 风格列表初始化
    private final String[][] STYLES = {
            {"默认", "0"}, {"写实", "1"}, {"卡通", "2"},
            {"水彩", "3"}, {"油画", "4"}, {"赛博朋克", "5"},
            {"水墨", "6"}, {"动漫", "7"}, {"奇幻", "8"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 读取本地存储的验证状态和抽卡次数
        prefs = getSharedPreferences("session_prefs", MODE_PRIVATE);
        // The verified flag is read back from prefs, so once stored as true the captcha check is
        // skipped until MainActivity clears session_prefs on its next open.
        verifiedInSession = prefs.getBoolean("verified_in_session", false);
        // Nothing in this class resets draw_count. It only grows, incremented after each
        // successful generation in GenerateImageTask.onPostExecute.
        drawCount = prefs.getInt("draw_count", 0);

        // 沉浸式状态栏设置（透明）
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent bar colors below to
        // apply. The layout flags let content extend under both bars, and setFitsSystemWindows on
        // the ScrollView pads it back clear of them.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // 滚动视图
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFitsSystemWindows(true);
        scrollView.setPadding(0, 0, 0, 0);

        // 根布局背景为灰色
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Values passed to setPadding and setMargins throughout are raw pixels, so spacing changes
        // with screen density.
        mainLayout.setPadding(24, 24, 24, 24);
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 标题
        TextView titleView = new TextView(this);
        titleView.setText("AI绘图");
        titleView.setTextSize(32);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.parseColor("#FF9800"));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, 30);

        // 卡片容器
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The rounded GradientDrawable set below replaces this background, and the elevation
        // shadow follows its rounded outline.
        card.setBackgroundResource(android.R.color.white);
        card.setPadding(32, 32, 32, 32);
        card.setElevation(10);

        GradientDrawable cardDrawable = new GradientDrawable();
        cardDrawable.setColor(Color.WHITE);
        cardDrawable.setCornerRadius(30);
        card.setBackground(cardDrawable);

        // 提示词输入框
        TextView promptLabel = new TextView(this);
        promptLabel.setText("提示词");
        promptLabel.setTextSize(18);
        promptLabel.setTypeface(null, Typeface.BOLD);
        promptLabel.setTextColor(Color.DKGRAY);
        promptLabel.setPadding(0, 10, 0, 5);

        promptEdit = new EditText(this);
        promptEdit.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        promptEdit.setHint("例如：猫娘，山水画...");
        promptEdit.setSingleLine(true);
        promptEdit.setPadding(16, 16, 16, 16);
        promptEdit.setBackgroundResource(android.R.drawable.editbox_background);

        // 比例输入
        TextView sizeLabel = new TextView(this);
        sizeLabel.setText("比例（可选）");
        sizeLabel.setTextSize(16);
        sizeLabel.setTextColor(Color.GRAY);
        sizeLabel.setPadding(0, 20, 0, 5);

        sizeEdit = new EditText(this);
        sizeEdit.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        sizeEdit.setHint("如 1:1, 16:9");
        sizeEdit.setSingleLine(true);
        sizeEdit.setBackgroundResource(android.R.drawable.editbox_background);

        // 风格选择标题与按钮区
        TextView styleLabel = new TextView(this);
        styleLabel.setText("选择风格");
        styleLabel.setTextSize(18);
        styleLabel.setTypeface(null, Typeface.BOLD);
        styleLabel.setTextColor(Color.DKGRAY);
        styleLabel.setPadding(0, 20, 0, 10);

        styleContainer = new LinearLayout(this);
        styleContainer.setOrientation(LinearLayout.VERTICAL);
        styleContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout currentRow = null;
        // A new row starts at i = 0, 3 and 6, so the nine entries form three rows of three.
        // currentRow is never null when a button is added, because i = 0 always opens the first
        // row.
        for (int i = 0; i < STYLES.length; i++) {
            if (i % 3 == 0) {
                currentRow = new LinearLayout(this);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                styleContainer.addView(currentRow);
            }

            Button styleBtn = new Button(this);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            btnParams.setMargins(4, 4, 4, 4);
            styleBtn.setLayoutParams(btnParams);
            styleBtn.setText(STYLES[i][0]);
            // The tag holds the numeric style code as a String. StyleButtonClickListener parses it
            // back with Integer.parseInt, so each code in STYLES must be a valid integer.
            styleBtn.setTag(STYLES[i][1]);
            styleBtn.setTextColor(Color.BLACK);
            styleBtn.setPadding(8, 12, 8, 12);
            styleBtn.setTextSize(14);

            // Each button gets its own GradientDrawable, so the click listener can recolor one
            // button without changing the others.
            GradientDrawable btnDrawable = new GradientDrawable();
            btnDrawable.setColor(Color.LTGRAY);
            btnDrawable.setCornerRadius(50);
            styleBtn.setBackground(btnDrawable);

            styleBtn.setOnClickListener(new StyleButtonClickListener());
            currentRow.addView(styleBtn);
        }

        // 生成按钮
        generateButton = new Button(this);
        generateButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        generateButton.setText("生成图片");
        generateButton.setTextColor(Color.WHITE);
        generateButton.setTextSize(18);
        generateButton.setPadding(0, 18, 0, 18);

        GradientDrawable btnRect = new GradientDrawable();
        btnRect.setColor(Color.parseColor("#FF9800"));
        btnRect.setCornerRadius(50);
        generateButton.setBackground(btnRect);

        // 加载进度条
        progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Hidden until a request starts, and hidden again in GenerateImageTask.onPostExecute.
        progressBar.setVisibility(View.GONE);

        // 结果显示布局
        resultLayout = new LinearLayout(this);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        resultLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Stays hidden until a successful reply yields an image link.
        resultLayout.setVisibility(View.GONE);
        resultLayout.setPadding(0, 30, 0, 0);

        imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 600));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable imageDrawable = new GradientDrawable();
        imageDrawable.setCornerRadius(30);
        // Clipping to the outline makes the rounded background corners also clip the displayed
        // bitmap.
        imageView.setClipToOutline(true);
        imageView.setBackground(imageDrawable);

        infoView = new TextView(this);
        infoView.setTextSize(14);
        infoView.setTextColor(Color.GRAY);
        infoView.setPadding(0, 16, 0, 0);

        resultLayout.addView(imageView);
        resultLayout.addView(infoView);

        // 组装界面
        card.addView(promptLabel);
        card.addView(promptEdit);
        card.addView(sizeLabel);
        card.addView(sizeEdit);
        card.addView(styleLabel);
        card.addView(styleContainer);
        card.addView(generateButton);
        card.addView(progressBar);
        card.addView(resultLayout);

        mainLayout.addView(titleView);
        mainLayout.addView(card);
        scrollView.addView(mainLayout);
        setContentView(scrollView);

        // 绑定生成按钮点击事件
        generateButton.setOnClickListener(new GenerateClickListener());
    }

    // 验证码结果处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or failed captcha does nothing here and leaves the stashed values in place.
        // The next generate click stashes again, because verifiedInSession is still false.
        if (requestCode == REQUEST_CAPTCHA && resultCode == Activity.RESULT_OK) {
            // 验证成功，更新会话状态并持久化
            verifiedInSession = true;
            prefs.edit().putBoolean("verified_in_session", true).apply();
            // 验证通过后继续执行生成图片
            if (pendingPrompt != null) {
                // 触发生成，使用暂存的文本参数
                resultLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                generateButton.setEnabled(false);
                generateButton.setText("生成中...");
                new GenerateImageTask().execute(pendingPrompt, pendingSize, pendingStyle);
                pendingPrompt = null;
            }
        }
    }

    // 风格按钮点击事件
    private class StyleButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The cast holds because this listener is attached only to the style Buttons built in
            // onCreate.
            Button btn = (Button) v;
            // Only the previously highlighted button is reset, so one button at most is orange at
            // a time. Before the first tap none is highlighted and selectedStyle keeps its default
            // of 0.
            if (lastSelectedButton != null) {
                GradientDrawable g = (GradientDrawable) lastSelectedButton.getBackground();
                g.setColor(Color.LTGRAY);
                lastSelectedButton.setTextColor(Color.BLACK);
            }
            GradientDrawable gd = (GradientDrawable) btn.getBackground();
            gd.setColor(Color.parseColor("#FF9800"));
            btn.setTextColor(Color.WHITE);
            lastSelectedButton = btn;
            // For example, tapping the sixth button sets selectedStyle to 5, and the request later
            // sends that as style=5.
            selectedStyle = Integer.parseInt((String) btn.getTag());
        }
    }

    private class GenerateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Because of trim, a prompt of only spaces is rejected like an empty one.
            String prompt = promptEdit.getText().toString().trim();
            if (TextUtils.isEmpty(prompt)) {
                Toast.makeText(ImageGenerateActivity.this, "请输入提示词", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查是否需要验证：当前会话未验证 且 抽卡次数 >= 2 时强制验证
            if (!verifiedInSession && drawCount >= 2) {
                // 暂存参数，启动验证码Activity
                pendingPrompt = prompt;
                pendingSize = sizeEdit.getText().toString().trim();
                // The ratio and style are captured now, so the resumed request uses the inputs
                // from this click rather than any later edits.
                pendingStyle = String.valueOf(selectedStyle);
                Intent intent = new Intent(ImageGenerateActivity.this, CaptchaActivity.class);
                startActivityForResult(intent, REQUEST_CAPTCHA);
                return;   // 等待验证回调，不立即执行生成
            }

            // 否则直接执行生成
            String size = sizeEdit.getText().toString().trim();
            resultLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            generateButton.setEnabled(false);
            generateButton.setText("生成中...");
            // Arguments are positional (prompt, size, style code string) and match params[0],
            // params[1] and params[2] in doInBackground.
            new GenerateImageTask().execute(prompt, size, String.valueOf(selectedStyle));
        }
    }

    private class GenerateImageTask extends AsyncTask<String, Void, String> {
        /**
         * imageUrl starts empty so the fallback and emptiness checks in onPostExecute work when
         * data has no url.
         */
        private String imageUrl = "";
        private String prompt = "";
        private String size = "";
        /**
         * style stays 0 unless a non-zero code is parsed, so getStyleName then shows the first
         * STYLES entry.
         */
        private int style = 0;

        @Override
        protected String doInBackground(String...params) {
            prompt = params[0];
            size = params[1];
            String styleStr = params[2];

            StringBuilder result = new StringBuilder();
            try {
                StringBuilder postParams = new StringBuilder();
                // URLEncoder escapes the prompt and size, so spaces, ampersands and non-ASCII text
                // cannot break the form fields.
                postParams.append("prompt=").append(URLEncoder.encode(prompt, "UTF-8"));
                if (!TextUtils.isEmpty(size)) {
                    postParams.append("&size=").append(URLEncoder.encode(size, "UTF-8"));
                }
                // Style 0 is never sent, leaving the choice to the server, while "5" appends
                // &style=5. A non-numeric code is dropped without error.
                if (!TextUtils.isEmpty(styleStr) && !"0".equals(styleStr)) {
                    try {
                        style = Integer.parseInt(styleStr);
                        postParams.append("&style=").append(style);
                    } catch (NumberFormatException e) {
                        // 忽略
                    }
                }

                // The aidh.image.url system property, when set, replaces the built-in endpoint.
                URL url = new URL(System.getProperty("aidh.image.url", "https://oiapi.net/api/Play168"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // A connect or read timeout of 20 seconds surfaces as an exception and is caught
                // below.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The body must be written before getResponseCode, which sends the request and
                // reads the status.
                OutputStream os = conn.getOutputStream();
                os.write(postParams.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Lines are joined without separators, which leaves a JSON body intact.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();
                } else {
                    // A non-200 status becomes a JSON object with code -1, so onPostExecute
                    // reports it through its normal failure branch. For example, status 500 yields
                    // a message ending in 500.
                    result.append("{\"code\":-1,\"message\":\"HTTP错误 ").append(responseCode).append("\"}");
                }
                conn.disconnect();
            } catch (Exception e) {
                // JSONObject.quote turns the exception message into a valid JSON string, and a
                // null message becomes the text null through String.valueOf.
                result.append("{\"code\":-1,\"message\":")
                        .append(JSONObject.quote(String.valueOf(e.getMessage()))).append("}");
            }
            // A 200 reply is returned as received, so a body that is not JSON ends up as the
            // parse-failure toast in onPostExecute.
            return result.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            // The UI is restored first, so the button works again whatever the outcome below.
            progressBar.setVisibility(View.GONE);
            generateButton.setEnabled(true);
            generateButton.setText("生成图片");

            try {
                JSONObject json = new JSONObject(response);
                int code = json.optInt("code", -1);
                // Only code 1 counts as success, and a missing code defaults to -1 and takes the
                // failure branch.
                if (code == 1) {
                    // 尝试解析 url
                    if (json.has("data")) {
                        // getJSONObject throws if data is not an object, and the outer catch
                        // reports that as a parse failure.
                        JSONObject data = json.getJSONObject("data");
                        imageUrl = data.optString("url", "");
                    }
                    if (imageUrl.isEmpty()) {
                        // The link is taken from message only when data supplied no url.
                        imageUrl = json.optString("message", "");
                    }

                    if (!imageUrl.isEmpty()) {
                        StringBuilder info = new StringBuilder();
                        info.append("提示词: ").append(prompt).append("\n");
                        // An empty size is shown as 1:1 even though no size was sent.
                        info.append("比例: ").append(size.isEmpty() ? "1:1" : size).append("\n");
                        info.append("风格: ").append(getStyleName(style)).append("\n");
                        infoView.setText(info.toString());

                        // The info text and result area appear at once, and the bitmap fills in
                        // later when DownloadImageTask finishes.
                        new DownloadImageTask(imageView).execute(imageUrl);
                        resultLayout.setVisibility(View.VISIBLE);

                        // 抽卡次数加1并持久化
                        drawCount++;
                        prefs.edit().putInt("draw_count", drawCount).apply();
                    } else {
                        Toast.makeText(ImageGenerateActivity.this, "返回数据中无图片链接", Toast.LENGTH_LONG).show();
                    }
                } else {
                    String message = json.optString("message", "未知错误");
                    Toast.makeText(ImageGenerateActivity.this, "生成失败: " + message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(ImageGenerateActivity.this, "解析失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The target view comes from the constructor, and onPostExecute writes the bitmap to that
         * view.
         */
        private ImageView imageView;

        DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String...urls) {
            String urlStr = urls[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(urlStr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, and onPostExecute treats
                // that the same as a network failure.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (Exception e) {
                // Any exception leaves bitmap null, so the failure shows up only as the toast in
                // onPostExecute.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves any earlier image in place and shows a short toast.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(ImageGenerateActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 根据风格代码获取风格名称
    private String getStyleName(int code) {
        // The lookup compares each code string in turn. For example, 5 matches the sixth entry,
        // and a code not in STYLES yields the fallback name.
        for (String[] style : STYLES) {
            if (style[1].equals(String.valueOf(code))) {
                return style[0];
            }
        }
        return "未知";
    }
}
