package unnamed;

import com.mad.ad.AdResponseStatus;

/**
 * Hears the outcome of every banner request a BannerController makes.
 */
public interface ControllerListener {
	public void onGetResponse(AdResponseStatus status);
}
