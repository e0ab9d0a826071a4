package com.solvanor.android.jipc.omx.data;

/**
 * A vendor extension index: the value a component returned from OMX_GetExtensionIndex for the
 * extension name it was asked about.
 */
public class ExtendedIndex {

    public final String name;
    public final int index;

    public ExtendedIndex(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * Returns the index, if it was resolved under the given extension name.
     *
     * @throws IllegalArgumentException when the index belongs to another extension
     */
    public int assertName(String expectedName) {
        if (!this.name.equals(expectedName))
            throw new IllegalArgumentException("extension index of " + this.name + " used as " + expectedName);
        return this.index;
    }
}
