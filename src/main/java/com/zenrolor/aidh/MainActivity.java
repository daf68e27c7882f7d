/*
 * Home screen reached after key login. onCreate first wipes the session_prefs store, then applies
 * the same transparent-system-bar setup as KeyLoginActivity. It stacks a title and two feature
 * cards built by createFeatureCard, with a spacer between them. Each card gets a click listener
 * that starts ChatActivity or ImageGenerateActivity without finishing this activity, so Back
 * returns here.
 */
package com.zenrolor.aidh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 每次打开时清除会话数据
        SharedPreferences prefs = getSharedPreferences("session_prefs", MODE_PRIVATE);
        // Removes every key in session_prefs each time onCreate runs; login_prefs is a separate
        // file, so the login flag survives.
        prefs.edit().clear().apply();

        // 设置沉浸式状态栏
        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // 主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        // Raw pixels; the extra top padding adds to the status-bar inset applied by
        // setFitsSystemWindows.
        mainLayout.setPadding(24, 48, 24, 24);
        mainLayout.setFitsSystemWindows(true); // 适配状态栏
        mainLayout.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF5F5F5, 0xFFE0E0E0}
        ));

        // 标题
        TextView titleTv = new TextView(this);
        titleTv.setText("AI助手");
        titleTv.setTextSize(32);
        titleTv.setTypeface(null, Typeface.BOLD);
        titleTv.setTextColor(Color.parseColor("#333333"));
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(0, 0, 0, 40);

        // 功能卡片1：AI对话
        LinearLayout chatCard = createFeatureCard("💬 AI对话", "与智能助手畅聊，解答疑问", 0xFF009688);
        // The listener sits on the whole card; the plain TextViews inside are not clickable by
        // default, so taps on them reach the card.
        chatCard.setOnClickListener(new ChatClickListener());

        // 间隔控件
        TextView spaceTv = new TextView(this);
        // Empty TextView used only as a fixed 30 px vertical gap between the two cards.
        spaceTv.setHeight(30);

        // 功能卡片2：AI绘图
        LinearLayout imgCard = createFeatureCard("🎨 AI绘图", "输入描述，AI为您生成精美图片", 0xFFFF9800);
        imgCard.setOnClickListener(new ImageClickListener());

        // 添加子视图
        mainLayout.addView(titleTv);
        mainLayout.addView(chatCard);
        mainLayout.addView(spaceTv);
        mainLayout.addView(imgCard);

        setContentView(mainLayout);
    }

    // 创建功能卡片
    private LinearLayout createFeatureCard(String title, String desc, int iconColor) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        card.setPadding(32, 32, 32, 32);
        card.setBackgroundResource(android.R.color.white);
        card.setElevation(10);

        // 卡片背景圆角
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(20);
        card.setBackground(cardBg);

        // 卡片标题
        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(24);
        titleTv.setTypeface(null, Typeface.BOLD);
        titleTv.setTextColor(iconColor);
        titleTv.setPadding(0, 0, 0, 10);

        // 卡片描述
        TextView descTv = new TextView(this);
        descTv.setText(desc);
        descTv.setTextSize(16);
        descTv.setTextColor(Color.parseColor("#666666"));

        // Title above description, in insertion order.
        card.addView(titleTv);
        card.addView(descTv);
        return card;
    }

    // 点击监听
    class ChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No finish here, so this screen stays on the back stack beneath the chat screen.
            startActivity(new Intent(MainActivity.this, ChatActivity.class));
        }
    }

    class ImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 跳转到绘图页面
            startActivity(new Intent(MainActivity.this, ImageGenerateActivity.class));
        }
    }
}
