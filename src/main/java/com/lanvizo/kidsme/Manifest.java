/*
 * Declares the app's custom permission name for JPush message broadcasts.
 */
package com.lanvizo.kidsme;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lanvizo.kidsme.permission.JPUSH_MESSAGE";
    }
}
