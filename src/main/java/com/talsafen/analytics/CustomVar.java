package com.talsafen.analytics;

/**
 * One custom variable attached to an event: slot index, name, value and scope, in the order
 * Tracker.TrackEvent.setCustomVar receives them. Backends that have no custom variables ignore it.
 */
public class CustomVar {
    public int index;
    public String name;
    public String value;
    public int scope;

    public CustomVar(int index, String name, String value, int scope) {
        this.index = index;
        this.name = name;
        this.value = value;
        this.scope = scope;
    }
}
