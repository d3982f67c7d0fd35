package com.ixtavan.voicecamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
