/*
 * Runs loading animations on a view that holds a RoundProgressBar and an ImageView under fixed
 * ids. A static map keyed by view stops a second start on the same view until stopLoading removes
 * it. Each start sets the view's tag to "true" and runs a 1500 ms scale animation, with rotation
 * in the image variant, plus a background thread that steps the progress bar. stopLoading sets the
 * tag to "false", which ends that thread at its next check, and cancels the animator.
 */
package com.garrevan.garrevan.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.baseapp.R;
import com.garrevan.view.custom.RoundProgressBar;

import java.util.HashMap;

public class LoadingAnimator {
	/**
	 * Holds each view until stopLoading removes it.
	 */
	private static HashMap<View, ObjectAnimator> animators = new HashMap<>();
	
	/**
	 * 启动默认加载动画
	 */
	public static void startLoading(final View view) {
		if(animators.containsKey(view)){
			return;
		}
		
		// The worker thread reads this tag on every step as its run flag.
		view.setTag("true");
		final RoundProgressBar roundProgressBar = (RoundProgressBar) view.findViewById(R.id.g_plus_roundProgressBar);
		final ImageView imageView = (ImageView) view.findViewById(R.id.g_plus_loading);
		// Scales from 0 up to 1.8, then settles at 1.
		PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 0f, 1.8f, 1f);
		PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 0f, 1.8f, 1f);
		ObjectAnimator o = ObjectAnimator.ofPropertyValuesHolder(imageView, p1, p2).setDuration(1500);
		// The progress thread starts only after the scale ends.
		o.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// One cycle: from 0 it sets angle 90 and climbs 5 every 50 ms to 100, then
						// falls 5 a step with startAngleReduce back to 0; the -5 is clamped to 0
						// and the climb restarts, repeating until the tag changes.
						boolean isContinue = true;
						int pro = 0;
						while (pro <= 100 && view.getTag().equals("true")) {
							if (pro == 100 || !isContinue) {
								isContinue = false;
								pro -= 5;
								roundProgressBar.startAngleReduce();
							} else if (pro == 0) {
								pro += 5;
								roundProgressBar.setStartAngle(90);
							} else if(isContinue){
								pro += 5;
							}
							
							if(pro < 0){
								pro = 0;
								isContinue = true;
							}
							
							roundProgressBar.setProgress(pro);
							
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}, "AnimationEnd").start();
			}
		});
		o.start();
		animators.put(view, o);
	}
	
	/**
	 * 停止加载动画
	 */
	public static void stopLoading(final View view) {
		if(animators.containsKey(view)){
			// Setting the tag before cancel matters, because cancel also fires onAnimationEnd, and
			// the thread it starts then exits right away.
			view.setTag("false");
			ObjectAnimator o = animators.get(view);
			if(o != null && o.isRunning()){
				o.cancel();
			}
			animators.remove(view);
		}
	}
	
	/**
	 * 开始一个特殊图标的加载动画
	 * @param view 包含加载图标和进度条的控件
	 * @param iconId 动画要显示的图标Id
	 */
	public static void startLoadingWithImage(final View view, int iconId){
		if(animators.containsKey(view)){
			return;
		}
		
		view.setTag("true");
		final RoundProgressBar roundProgressBar = (RoundProgressBar) view.findViewById(R.id.g_plus_roundProgressBar);
		final ImageView imageView = (ImageView) view.findViewById(R.id.g_plus_loading);
		// The icon is set before the animation starts, so the first frame shows it.
		imageView.setImageResource(iconId);
		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0, 1.0f, 1.0f);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0, 1.0f, 1.0f);
		// Scales up to normal size while turning one full circle over 1500 ms.
		PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat("rotation", 0, 180, 360f);
		ObjectAnimator o = ObjectAnimator.ofPropertyValuesHolder(imageView, pvhX, pvhY, pvhR).setDuration(1500);
		o.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean isContinue = true;
						int pro = 0;
						while (pro <= 100 && view.getTag().equals("true")) {
							if (pro == 100 || !isContinue) {
								isContinue = false;
								pro -= 5;
								roundProgressBar.startAngleReduce();
							} else if (pro == 0) {
								pro += 5;
								roundProgressBar.setStartAngle(90);
							} else if(isContinue){
								pro += 5;
							}
							
							if(pro < 0){
								pro = 0;
								isContinue = true;
							}
							
							roundProgressBar.setProgress(pro);
							
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}, "onAnimationStart").start();
			}
		});
		o.start();
		animators.put(view, o);
	}
}
