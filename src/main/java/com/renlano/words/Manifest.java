/*
 * Holds the full name of the custom C2D_MESSAGE permission as a constant.
 */
package com.renlano.words;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renlano.words.permission" +
                ".C2D_MESSAGE";
    }
}
