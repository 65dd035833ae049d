/*
 * Declares fetching one banner's structure by its id.
 */
package ru.vellavio.adwired;

import ru.vellavio.adwired.banner.AdBanner;

public interface IAWBannerStructureFiller {

	AdBanner loadBannerStructure(String bannerId);

}
