package com.ixralin.antivirus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
