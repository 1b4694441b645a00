/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.lannonia.lightdj;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lannonia.lightdj.demo.permission.C2D_MESSAGE";
    }
}
