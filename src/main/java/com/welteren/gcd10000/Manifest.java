/*
 * Holds the camera permission name as a string constant.
 */
package com.welteren.gcd10000;

public final class Manifest {
    public static final class permission {
        /** 拍照的权限 */
        public static final String CAMERA="android.permission.CAMERA";
    }
}
