package com.talterel.codesender;

/**
 * Constants for permission names used by the app.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name scoped to this package.
         */
        public static final String C2D_MESSAGE = "com.talterel.codesender.permission.C2D_MESSAGE";
    }
}
