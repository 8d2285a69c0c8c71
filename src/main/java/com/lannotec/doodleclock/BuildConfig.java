package com.lannotec.doodleclock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
