/*
 * Connection categories that banners require and the device reports, parsed leniently from text.
 */
package ru.vellavio.adwired.network;

import java.util.Locale;

public enum AWConnectionType {

    OFFLINE, CONNECTION_ANY, CONNECTION_3G, CONNECTION_WIFI;

	public static AWConnectionType parseString(String connectionType) {
        AWConnectionType type;
		// Matches trimmed upper-case names, so "connection_wifi" works; null or unknown text falls
		// back to CONNECTION_ANY.
		try {
			type = AWConnectionType.valueOf(connectionType.trim().toUpperCase(Locale.UK));
        } catch (Exception e) {
            type = CONNECTION_ANY;
		}
        return type;
	}
}
