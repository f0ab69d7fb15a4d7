package com.obdavik.tech.general.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class AnimationService {

	/**
	 * Grows the view a little about its centre and back, duration ms each pump; repeat -1 pumps
	 * for ever, 0 once, n n+1 times.
	 */
	public static void pump(View view, int duration, int repeat) {
		ScaleAnimation animation = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration / 2);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(repeat == -1 ? Animation.INFINITE : 2 * repeat + 1);
		view.startAnimation(animation);
	}
}
