package ru.vellavio.adwired;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
