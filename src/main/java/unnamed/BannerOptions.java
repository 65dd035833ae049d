package unnamed;

import android.util.AttributeSet;

import com.mad.ad.AdRequest;
import com.mad.ad.Dimension;

/**
 * Settings of a BannerLayout. From XML they are read by attribute name, whatever the namespace:
 * partnerId, spaceId, width and height (dp), autoload, testMode, debugMode, animation (a
 * BannerAnimation.Type name) and animationDuration (ms).
 */
public class BannerOptions {

	public Dimension dimension = new Dimension(320, 50);
	public Dimension scaledDimension;
	public boolean autoload = false;
	public boolean testMode = false;
	public boolean debugMode = false;
	public boolean loadFromServer = true;
	public String partnerId;
	public String spaceId;
	public String urlToLoad;
	/**
	 * Null picks a random direction for every change of banner.
	 */
	public BannerAnimation.Type animation = null;
	public long animationDuration = 500;
	public AdRequest adRequest;

	public BannerOptions() {
	}

	public BannerOptions(AttributeSet attrs) {
		if (attrs == null)
			return;
		int width = dimension.getWidth();
		int height = dimension.getHeigth();
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String name = attrs.getAttributeName(i);
			String value = attrs.getAttributeValue(i);
			if ("partnerId".equals(name))
				partnerId = value;
			else if ("spaceId".equals(name))
				spaceId = value;
			else if ("width".equals(name))
				width = Integer.parseInt(value);
			else if ("height".equals(name))
				height = Integer.parseInt(value);
			else if ("autoload".equals(name))
				autoload = Boolean.parseBoolean(value);
			else if ("testMode".equals(name))
				testMode = Boolean.parseBoolean(value);
			else if ("debugMode".equals(name))
				debugMode = Boolean.parseBoolean(value);
			else if ("animation".equals(name))
				animation = BannerAnimation.Type.valueOf(value);
			else if ("animationDuration".equals(name))
				animationDuration = Long.parseLong(value);
		}
		dimension = new Dimension(width, height);
	}
}
