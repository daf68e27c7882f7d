/*
 * Gates entry to MainActivity behind a key check. onCreate first reads a persisted login flag and,
 * if it is set, forwards straight to MainActivity without building any UI; otherwise it builds the
 * whole screen in code (gradient page, white card with input and button, bottom area with a
 * contact image). It then starts LoadContactImageTask to fetch the image off the UI thread, and
 * attaches LoginClickListener. On an exact match against VALID_KEYS, the listener persists the
 * flag so later launches skip this screen. The task and listener both use the view fields that
 * onCreate assigns before starting either of them.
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class KeyLoginActivity extends Activity {
    // 静态内部类存储合法卡密
    static class ValidKeySet extends HashSet<String> {
        ValidKeySet() {
            addKeys();
        }
        private void addKeys() {
            add("YOUR_CARD_KEY");
        }
    }

    /**
     * Static, so every instance of this activity shares it; the only read in this code is the
     * contains check in LoginClickListener.
     */
    private static Set<String> VALID_KEYS = new ValidKeySet();
    /**
     * These four view fields are assigned in onCreate and read later by LoadContactImageTask and
     * LoginClickListener, so neither may run before onCreate has built the layout.
     */
    private EditText keyInput;
    private Button loginButton;
    private ImageView contactImageView;
    private ProgressBar imageProgressBar;
    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker thread, so only the first two touch the views.
     */
    private class LoadContactImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner shown and image removed from layout (GONE takes no space) until a result
            // arrives.
            imageProgressBar.setVisibility(View.VISIBLE);
            contactImageView.setVisibility(View.GONE);
        }

        // 后台加载图片
        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is used; onCreate passes exactly one URL.
            String imageUrl = urls[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 10000 ms for connecting and 10000 ms for reading, so a stalled server ends in an
                // exception and a null result instead of blocking the worker indefinitely.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                conn.connect();
                InputStream input = conn.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, which
                // onPostExecute handles the same way as a network failure.
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * On null the image view stays GONE and a message TextView is appended to the image's
         * parent after it; the cast holds because onCreate adds contactImageView to a
         * LinearLayout.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // 加载完成后隐藏加载动画
            imageProgressBar.setVisibility(View.GONE);

            // 设置图片（成功/失败提示）
            if (bitmap != null) {
                contactImageView.setImageBitmap(bitmap);
                contactImageView.setVisibility(View.VISIBLE);
            } else {
                // 图片加载失败提示
                TextView errorTextView = new TextView(KeyLoginActivity.this);
                errorTextView.setText("名片加载失败，可直接联系作者");
                errorTextView.setTextColor(Color.WHITE);
                errorTextView.setGravity(Gravity.CENTER);
                errorTextView.setPadding(0, 20, 0, 0);
                ((LinearLayout)contactImageView.getParent()).addView(errorTextView);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Transparent system bars with the layout drawn behind them; setFitsSystemWindows on
        // mainLayout then pads content away from the bars.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // 检查是否已登录
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        // Early return skips setContentView and the image task entirely; finish removes this
        // activity so Back from MainActivity does not return here.
        if (prefs.getBoolean("is_logged_in", false)) {
            startActivity(new Intent(this, com.zenrolor.aidh.MainActivity.class));
            finish();
            return;
        }

        // 主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // setPadding and similar calls in this method take raw pixels, while setTextSize takes sp,
        // so spacing and text scale differently across screen densities.
        mainLayout.setPadding(32, 32, 32, 32);
        mainLayout.setFitsSystemWindows(true);
        mainLayout.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF667EEA, 0xFF764BA2}
        ));

        // 登录区域
        LinearLayout loginLayout = new LinearLayout(this);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        loginLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        loginLayout.setBackgroundResource(android.R.color.white);
        loginLayout.setElevation(20);
        loginLayout.setPadding(40, 40, 40, 40);
        GradientDrawable loginBg = new GradientDrawable();
        loginBg.setColor(Color.WHITE);
        loginBg.setCornerRadius(30);
        loginLayout.setBackground(loginBg);

        // Logo
        TextView logoText = new TextView(this);
        logoText.setText("🤖");
        logoText.setTextSize(64);
        logoText.setGravity(Gravity.CENTER);
        logoText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("AI助手");
        titleText.setTextSize(28);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, 20, 0, 20);

        // 提示
        TextView hintText = new TextView(this);
        hintText.setText("请输入卡密");
        hintText.setTextSize(16);
        hintText.setTextColor(Color.parseColor("#666666"));
        hintText.setPadding(0, 20, 0, 10);

        // 输入框
        keyInput = new EditText(this);
        keyInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        keyInput.setHint("在此输入卡密");
        keyInput.setSingleLine(true);
        keyInput.setPadding(20, 16, 20, 16);
        keyInput.setTextSize(16);
        keyInput.setBackgroundResource(android.R.drawable.editbox_background);

        // 按钮
        loginButton = new Button(this);
        loginButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        loginButton.setText("验证并进入");
        loginButton.setTextColor(Color.WHITE);
        loginButton.setTextSize(18);
        loginButton.setPadding(0, 18, 0, 18);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#FF9800"));
        btnBg.setCornerRadius(50);
        loginButton.setBackground(btnBg);

        // 添加登录区域子视图
        loginLayout.addView(logoText);
        loginLayout.addView(titleText);
        loginLayout.addView(hintText);
        loginLayout.addView(keyInput);
        loginLayout.addView(loginButton);

        // 底部区域（带异步加载）
        LinearLayout bottomArea = new LinearLayout(this);
        bottomArea.setOrientation(LinearLayout.VERTICAL);
        bottomArea.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        bottomArea.setPadding(0, 40, 0, 0);

        // 底部提示文字
        TextView bottomText = new TextView(this);
        bottomText.setText("如需获取卡密，请联系作者");
        bottomText.setTextSize(16);
        bottomText.setTextColor(Color.WHITE);
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setPadding(0, 0, 0, 16);

        // 图片容器（含加载动画+图片）
        LinearLayout imageContainer = new LinearLayout(this);
        imageContainer.setOrientation(LinearLayout.VERTICAL);
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        imageContainer.setGravity(Gravity.CENTER);

        // 加载动画
        imageProgressBar = new ProgressBar(this);
        imageProgressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Visible from creation so the spinner already shows before the task's onPreExecute runs.
        imageProgressBar.setVisibility(View.VISIBLE);

        // 图片控件
        contactImageView = new ImageView(this);
        contactImageView.setAdjustViewBounds(true);
        contactImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 缩小宽度到屏幕80%
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080 px wide display gives (int)(1080 * 0.80) = 864 px; with adjustViewBounds
        // and WRAP_CONTENT height, the height follows the bitmap's aspect ratio.
        int imageWidth = (int) (metrics.widthPixels * 0.80);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                imageWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contactImageView.setLayoutParams(imgParams);
        // Stays hidden until onPostExecute receives a non-null bitmap.
        contactImageView.setVisibility(View.GONE);
        GradientDrawable imgBg = new GradientDrawable();
        imgBg.setColor(Color.WHITE);
        imgBg.setCornerRadius(20);
        contactImageView.setBackground(imgBg);
        contactImageView.setPadding(8, 8, 8, 8);

        // 添加到容器
        imageContainer.addView(imageProgressBar);
        imageContainer.addView(contactImageView);
        // 添加到底部区域
        bottomArea.addView(bottomText);
        bottomArea.addView(imageContainer);
        // 添加子视图到主布局
        mainLayout.addView(loginLayout);
        mainLayout.addView(bottomArea);
        setContentView(mainLayout);
        // The URL comes from the system property aidh.card.url, falling back to the given default
        // when unset.
        new LoadContactImageTask().execute(System.getProperty("aidh.card.url", "http://images.example/view.php/8e01334dafdd555cfe545c13b5be419d.png"));
        loginButton.setOnClickListener(new LoginClickListener());
    }

    /**
     * Inner (non-static) class so it can reach keyInput and the activity context.
     */
    class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Trimming lets input with surrounding spaces match, e.g. "  abc " is checked as
            // "abc".
            String inputKey = keyInput.getText().toString().trim();
            // Empty or whitespace-only input only shows a toast and leaves the field as typed.
            if (TextUtils.isEmpty(inputKey)) {
                Toast.makeText(KeyLoginActivity.this, "请输入卡密", Toast.LENGTH_SHORT).show();
            } else if (VALID_KEYS.contains(inputKey)) {
                // Same file and key that onCreate checks; apply updates the in-memory preferences
                // at once and writes to disk asynchronously.
                SharedPreferences.Editor editor = getSharedPreferences("login_prefs", MODE_PRIVATE).edit();
                editor.putBoolean("is_logged_in", true);
                editor.putString("last_key", inputKey);
                editor.apply();
                startActivity(new Intent(KeyLoginActivity.this, com.zenrolor.aidh.MainActivity.class));
                finish();
            } else {
                Toast.makeText(KeyLoginActivity.this, "卡密无效", Toast.LENGTH_SHORT).show();
                // A wrong key clears the field so the next attempt starts empty.
                keyInput.setText("");
            }
        }
    }
}
