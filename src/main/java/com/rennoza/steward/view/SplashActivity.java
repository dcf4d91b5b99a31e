package com.rennoza.steward.view;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennoza.steward.R;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.PageStack;
import com.garrevan.garrevan.adapter.AppPages;

public class SplashActivity extends com.garrevan.garrevan.view.SplashActivity {

    @Override
    protected void processLogic() throws Exception {
        if (isFinishing()) {
            return;
        }
        if (needProtocol()) {
            boolean isRead = CacheManager.getBoolean("read_and_agree_protocol", false);
            if (isRead) {
                proceedAfterPermission();
            } else {
                PageStack.register("SplashActivity", this);
                protocolPending = false;
                dialog = DialogFactory.create(this, 1);
                dialog.setCanceledOnTouchOutside2(false);
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.splash_protocol_title));

                String dialogText = getResources().getString(R.string.splash_protocol_1) + getResources().getString(R.string.splash_user_service_protocol) + getResources().getString(R.string.and) + getResources().getString(R.string.splash_data_private_protocol) + getResources().getString(R.string.splash_protocol_2);
                int start = getResources().getString(R.string.splash_protocol_1).length();//计算开始位置
                int end1 = getResources().getString(R.string.splash_protocol_1).length() + getResources().getString(R.string.splash_user_service_protocol).length();//结束位置=开始位置+内容长度
                int start2 = end1 + getResources().getString(R.string.and).length();
                int end2 = start2 + getResources().getString(R.string.splash_data_private_protocol).length();
                final SpannableString ss = new SpannableString(dialogText);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@androidx.annotation.NonNull View widget) {
                        android.content.Intent intent = AppPages.createIntent("app_web");
                        intent.putExtra("url", getString(R.string.url_register));
                        intent.putExtra("title", getString(R.string.user_service_protocol));
                        startActivity(intent);
                    }
                };

                ClickableSpan clickableSpan2 = new ClickableSpan() {
                    @Override
                    public void onClick(@androidx.annotation.NonNull View widget) {
                        android.content.Intent intent = AppPages.createIntent("app_web");
                        intent.putExtra("url", getString(R.string.url_data_private));
                        intent.putExtra("title", getString(R.string.data_private_protocol));
                        startActivity(intent);
                    }
                };

                ss.setSpan(clickableSpan, start, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(clickableSpan2, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                UnderlineSpan uSpan = new UnderlineSpan() {
                    @Override
                    public void updateDrawState(@androidx.annotation.NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.skip));
                        ds.setUnderlineText(false); //去除超链接的下划线
                    }
                };

                UnderlineSpan uSpan2 = new UnderlineSpan() {
                    @Override
                    public void updateDrawState(@androidx.annotation.NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.skip));
                        ds.setUnderlineText(false); //去除超链接的下划线
                    }
                };

                ss.setSpan(uSpan, start, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ss.setSpan(uSpan2, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView title = dialog.getDialog().findViewById(R.id.title);
                title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//加粗
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

                TextView tv = dialog.getContentView();
                tv.setText(ss);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                tv.setPadding(0, CommonUtils.dpToPx(AppContext.context,20), 0, CommonUtils.dpToPx(AppContext.context,20));
                tv.setLineSpacing(0, 1.2f);
                tv.setTextColor(ContextCompat.getColor(AppContext.context,R.color.c23));
                tv.setMovementMethod(LinkMovementMethod.getInstance());//移动方法
                tv.setHighlightColor(ContextCompat.getColor(this,R.color.cd));//设置点击后的高亮颜色
                dialog.setCancelButton(getString(R.string.reject), new CloudDialog.ClickCallback() {
                    @Override
                    public void onAction() {
                        android.os.Handler handler = new android.os.Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200);
                    }
                });

                dialog.setConfirmButton(getString(R.string.agree), new CloudDialog.ClickCallback() {
                    @Override
                    public void onAction() {
                        try {
                            if (AppContext.application != null) {
                                ((CloudWindowApp)AppContext.application).initSdks();
                            }
                            CacheManager.putAll(new String[]{"read_and_agree_protocol"}, new Boolean[]{true});
                            proceedAfterPermission();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
            }
        } else {
            proceedAfterPermission();
        }
    }
}
