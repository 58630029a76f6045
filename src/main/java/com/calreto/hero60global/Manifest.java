/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package com.calreto.hero60global;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.calreto.hero60global.permission.C2D_MESSAGE";
    }
}
