package com.editswipe.util;

/**
 * Working replacement for the editing copy of the swipe-layout library, written for this project
 * from its callers: the same settings as com.daimajia.swipe.util.Attributes, to which the adapter
 * hands them on.
 */
public class Attributes {

    /** Single: opening a row closes the one open before. Multiple: rows open independently. */
    public enum Mode {
        Single,
        Multiple;

        public com.daimajia.swipe.util.Attributes.Mode toSwipeMode() {
            return com.daimajia.swipe.util.Attributes.Mode.valueOf(name());
        }
    }
}
