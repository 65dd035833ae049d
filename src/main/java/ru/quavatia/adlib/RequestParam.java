package ru.quavatia.adlib;

/**
 * One name/value parameter of an AdView action.
 */
public class RequestParam {
    public String name;
    public String value;
}
