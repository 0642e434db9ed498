/*
 * Compile-time switch between the free and paid builds.
 */
package com.calnerio.coinpoolmonitor;

public class Flavour {

    // The free build: ads are loaded. Only the paid build sets this to true.
    public static final boolean IsPro = false;

}
