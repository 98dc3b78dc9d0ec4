package com.zenvetec.xmlreaderlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
