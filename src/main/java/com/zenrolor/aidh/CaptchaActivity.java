package com.zenrolor.aidh;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

public class CaptchaActivity extends Activity {
    private final SecureRandom random = new SecureRandom();
    private String captchaCode;
    private TextView codeText;
    private EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // 主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setPadding(32, 96, 32, 32);
        mainLayout.setFitsSystemWindows(true);
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("人机验证");
        titleText.setTextSize(28);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setGravity(Gravity.CENTER);

        // 提示
        TextView hintText = new TextView(this);
        hintText.setText("请输入下方验证码后继续");
        hintText.setTextSize(16);
        hintText.setTextColor(Color.parseColor("#666666"));
        hintText.setGravity(Gravity.CENTER);
        hintText.setPadding(0, 20, 0, 20);

        // 验证码
        codeText = new TextView(this);
        codeText.setTextSize(36);
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeText.setTextColor(Color.parseColor("#009688"));
        codeText.setGravity(Gravity.CENTER);
        codeText.setLetterSpacing(0.3f);
        codeText.setPadding(0, 10, 0, 20);

        // 输入框
        codeInput = new EditText(this);
        codeInput.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        codeInput.setHint("在此输入验证码");
        codeInput.setSingleLine(true);
        codeInput.setPadding(20, 16, 20, 16);
        codeInput.setBackgroundResource(android.R.drawable.editbox_background);

        // 按钮
        Button confirmButton = new Button(this);
        confirmButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        confirmButton.setText("验证");
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTextSize(18);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#009688"));
        btnBg.setCornerRadius(50);
        confirmButton.setBackground(btnBg);
        confirmButton.setOnClickListener(new ConfirmClickListener());

        mainLayout.addView(titleText);
        mainLayout.addView(hintText);
        mainLayout.addView(codeText);
        mainLayout.addView(codeInput);
        mainLayout.addView(confirmButton);
        setContentView(mainLayout);

        refreshCode();
    }

    // 生成4位数字验证码
    private void refreshCode() {
        captchaCode = String.valueOf(1000 + random.nextInt(9000));
        codeText.setText(captchaCode);
    }

    class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String input = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                Toast.makeText(CaptchaActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else if (input.equals(captchaCode)) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(CaptchaActivity.this, "验证码错误，请重新输入", Toast.LENGTH_SHORT).show();
                codeInput.setText("");
                refreshCode();
            }
        }
    }
}
