/*
 * Holds the app's C2D_MESSAGE permission name as a nested string constant.
 */
package com.ixtenix.bubbleshooterbattle;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.ixtenix.bubbleshooterbattle.permission.C2D_MESSAGE";
    }
}
