package com.telmezo.ams;

public final class Manifest {
    /**
     * Permission names, each prefixed with the package name com.telmezo.ams.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telmezo.ams.permission.C2D_MESSAGE";
        public static final String ACCOUNTS = "com.telmezo.ams.permission.ACCOUNTS";
    }
}
