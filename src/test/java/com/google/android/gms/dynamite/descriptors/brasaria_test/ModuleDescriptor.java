/*
 * Gives brasaria_test the version 7 the Dynamite test expects.
 */
package com.google.android.gms.dynamite.descriptors.brasaria_test;

/** A module bundled with the app, as DynamiteModule finds one. */
public class ModuleDescriptor {
    public static final int MODULE_VERSION = 7;
}
