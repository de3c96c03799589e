/*
 * Holds a permission name string that begins with a dot.
 */
package com.garlano.agcs2.unity;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
