package ru.vellavio.adwired.banner;

/**
 * Each constant carries an int code, read through toInt(). No constant uses code 10, and
 * SHOW_VIDEO is 11.
 */
public enum AdAction {
    /**
     * Do nothing. Undefined action.
     */
    NO_ACTION(-1),
    /**
     * Request new banner.
     */
    REQUEST(0),
    /**
     * Send impression.
     */
    IMPRESSION(1),
    /**
     * Send request to hide current banner.
     */
    CLOSURE(2),
    /**
     * Call the phone.
     */
    PHONE_CALL(3),
    /**
     * Open the URL.
     */
    OPEN_LINK(4),
    /**
     * Open mail application.
     */
    SEND_EMAIL(5),
    /**
     * Send callback request.
     */
    SEND_CALLBACK(6),
    /**
     * Show map and mark your location.
     */
    SHOW_ON_MAP(7),
    /**
     * Stop current action and dismiss context menu. 
     */
    CANCELED(8),
    /**
     * Opening of advanced banner is started.
     */
    ADVANCED_IS_OPENED(9),
    /**
     * Start video banner.
     */
    SHOW_VIDEO(11);

    /**
     * This field is not final. Enum constants are shared across the process, so set() changes the
     * code every caller sees for that constant.
     */
    private int action;

    private AdAction(int act) {
        action = act;
    }

    public void set(int action) {
        this.action = action;
    }

    public int toInt() {
        return action;
    }
}
