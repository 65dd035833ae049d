package unnamed;

import android.content.Context;

import com.mad.ad.Dimension;

/**
 * Turns a banner size in dp into pixels for the screen's density.
 */
public class DimensionScaler {

	public static Dimension scale(Context context, Dimension dimension) {
		float density = context.getResources().getDisplayMetrics().density;
		return new Dimension(Math.round(dimension.getWidth() * density), Math.round(dimension.getHeigth() * density));
	}
}
