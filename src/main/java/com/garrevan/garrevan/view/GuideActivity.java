/*
 * Runs a looping, three-frame guide screen with background music until the user taps the enter
 * button. Each frame animates the front image, which grows and then fades out, while the matching
 * caption fades in and out. When the image animation ends, the next frame's drawables and caption
 * are swapped in and the animation restarts, so the frames cycle until the activity leaves. The
 * music plays while the screen is visible and pauses when it is hidden; Back stops the messaging
 * service and ends the process.
 */
package com.garrevan.garrevan.view;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.ixritec.ralvitra.RalvitraSDK;

public class GuideActivity extends BaseActivity implements View.OnClickListener,
        Animation.AnimationListener {
    private Button btnEnter;
    private MediaPlayer mediaPlayer;
    private ImageView frontImage, backImage;
    private TextView guideText1, guideText2, guideText3, currentText;
    /**
     * Counts completed image animations; onAnimationEnd uses stepIndex % 3 to pick the next frame,
     * e.g. 0 shows frame 2, 1 shows frame 3, 2 shows frame 1.
     */
    private int stepIndex = 0;

    /**
     * Requires findViewById to have run, since it animates frontImage and currentText.
     */
    private void startGuideAnimation() {
        // step1:可放大动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.4f, 1, 1.4f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(3000);// 设置动画持续时间
        scaleAnimation.setFillAfter(true);

        // step2:透明度渐变动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(2000);
        // The fade runs from 2000 to 4000 ms, so the whole set ends at 4000 ms, after the 3000 ms
        // zoom has finished.
        alphaAnimation.setStartOffset(2000);
        alphaAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        // Only this image set has the listener, so its 4000 ms end alone drives the frame change.
        // The text set finishes at 3000 ms and fires nothing.
        animationSet.setAnimationListener(this);
        frontImage.startAnimation(animationSet);

        // 同步开始文字的动画
        AnimationSet textAnimationSet = new AnimationSet(true);
        AlphaAnimation textAlphaAnimation = new AlphaAnimation(0, 1);
        textAlphaAnimation.setDuration(1000);

        AlphaAnimation textAlphaAnimation1 = new AlphaAnimation(1, 0);
        textAlphaAnimation1.setDuration(1000);
        // The caption fades in over 0–1000 ms, holds, then fades out over 2000–3000 ms, ending
        // hidden before the image fade completes.
        textAlphaAnimation1.setStartOffset(2000);

        textAnimationSet.addAnimation(textAlphaAnimation);
        textAnimationSet.addAnimation(textAlphaAnimation1);
        textAnimationSet.setFillAfter(true);
        currentText.startAnimation(textAnimationSet);
    }

    private void startMainActivity() {
        startActivity(AppPages.createIntent("app_main"));
        // Finishing removes the guide from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_guide);
    }

    public void exitApp() {
        String pkg = getPackageName();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(pkg);
        // Terminates this app's own process after asking the system to kill its background
        // processes.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void setListener() {
        btnEnter.setOnClickListener(this);
    }

    @Override
    protected void findViewById() {
        btnEnter = findViewById(R.id.btn_enter);
        frontImage = findViewById(R.id.img_guide_front);
        backImage = findViewById(R.id.img_guide_back);
        guideText1 = findViewById(R.id.txt_guide1);
        guideText2 = findViewById(R.id.txt_guide2);
        guideText3 = findViewById(R.id.txt_guide3);
        currentText = guideText1;
    }

    @Override
    protected void processLogic() throws Exception {
        // The player is created here but started only in onStart and paused in onStop. The onStart
        // and onStop null checks cover the case where it does not exist yet.
        mediaPlayer = MediaPlayer.create(this, R.raw.guide);
        mediaPlayer.setLooping(true);

        startGuideAnimation();
    }

    @Override
    public void onClick(View v) {
        startMainActivity();
    }

    @Override
    protected void handleMsg(final Message msg) {
        // Codes 1007, 1008 and 1010 close any dialog and end the screen; every other code is
        // ignored.
        switch (msg.what) {
            case 1007:
            case 1008:
            case 1010:
                closeDialog();
                finish();
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (stepIndex % 3 == 0) {
            // The back image is given the next frame's drawable, so the front fade-out reveals
            // what becomes the front on the following step.
            frontImage.setBackgroundResource(R.drawable.ic_guide_2);
            backImage.setBackgroundResource(R.drawable.ic_guide_3);
            guideText1.setVisibility(View.GONE);
            guideText3.setVisibility(View.GONE);
            guideText2.setVisibility(View.VISIBLE);
            currentText = guideText2;
            // Restarting replaces the filled-after state (1.4× scale, fully transparent) with a
            // fresh zoom from 1× and full opacity.
            startGuideAnimation();
            stepIndex++;
        } else if (stepIndex % 3 == 1) {
            frontImage.setBackgroundResource(R.drawable.ic_guide_3);
            backImage.setBackgroundResource(R.drawable.ic_guide_1);
            guideText1.setVisibility(View.GONE);
            guideText3.setVisibility(View.VISIBLE);
            guideText2.setVisibility(View.GONE);
            currentText = guideText3;
            startGuideAnimation();
            stepIndex++;
        } else if (stepIndex % 3 == 2) {
            frontImage.setBackgroundResource(R.drawable.ic_guide_1);
            backImage.setBackgroundResource(R.drawable.ic_guide_2);
            guideText1.setVisibility(View.VISIBLE);
            guideText3.setVisibility(View.GONE);
            guideText2.setVisibility(View.GONE);
            currentText = guideText1;
            startGuideAnimation();
            stepIndex++;
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onBackPressed() {
        RalvitraSDK.getMessageManager().stopService();
        exitApp();
        finish();
    }
    @Override
    protected boolean isSupportImmersion() {
        return false;
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // After release the player cannot be reused.
            mediaPlayer.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

}
