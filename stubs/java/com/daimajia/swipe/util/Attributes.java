package com.daimajia.swipe.util;

/**
 * Working replacement for the swipe-layout library, written for this project from its callers:
 * the settings a swipe adapter takes.
 */
public class Attributes {

    /** Single: opening a row closes the one open before. Multiple: rows open independently. */
    public enum Mode {
        Single,
        Multiple
    }
}
