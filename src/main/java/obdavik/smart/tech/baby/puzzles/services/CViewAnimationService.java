package obdavik.smart.tech.baby.puzzles.services;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class CViewAnimationService {

	/**
	 * Scales the view about its centre from (fromX, fromY) to (toX, toY), starting startOffset ms
	 * from now.
	 */
	public static void scaleAnimation(View view, float fromX, float toX, float fromY, float toY, long duration, long startOffset) {
		ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
