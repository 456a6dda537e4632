package org.teltevik.eng.passover;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
