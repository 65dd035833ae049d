package ru.quavatia.adlib;

/**
 * Listener of an AdView: init() when the view is ready for actions, callback() for each event
 * ("AdLoaded", "AdStarted", "AdError", "AdClose", "AdClickThru").
 */
public interface Callback {
    public void init();

    public void callback(String eventName, String eventValue);
}
