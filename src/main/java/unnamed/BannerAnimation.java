package unnamed;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides used when one banner replaces another: the new banner comes in moving in the direction
 * of the type and the old one leaves the same way.
 */
public class BannerAnimation {

	public enum Type {
		ANIMATION_VERTICAL_UP,
		ANIMATION_HORIZONTAL_RIGHT,
		ANIMATION_HORIZONTAL_LEFT,
		ANIMATION_VERTICAL_DOWN
	}

	public static Animation in(Type type, long duration) {
		return slide(type, duration, true);
	}

	public static Animation out(Type type, long duration) {
		return slide(type, duration, false);
	}

	/**
	 * Moves by the view's own size: "in" from one size away into place, "out" from its place one
	 * size onward.
	 */
	private static Animation slide(Type type, long duration, boolean in) {
		float dx = 0;
		float dy = 0;
		switch (type) {
		case ANIMATION_VERTICAL_UP:
			dy = -1;
			break;
		case ANIMATION_VERTICAL_DOWN:
			dy = 1;
			break;
		case ANIMATION_HORIZONTAL_RIGHT:
			dx = 1;
			break;
		case ANIMATION_HORIZONTAL_LEFT:
			dx = -1;
			break;
		}
		TranslateAnimation animation;
		if (in)
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -dx, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -dy, Animation.RELATIVE_TO_SELF, 0);
		else
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dx,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dy);
		animation.setDuration(duration);
		return animation;
	}
}
