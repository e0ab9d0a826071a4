package com.solvanor.android.jipc.omx.data;

import com.solvanor.android.jipc.Struct;

/**
 * An OpenMAX IL parameter or config struct. Every such struct begins with two slots of its own:
 * slot 0 holds nSize, the struct's size in bytes, and slot 1 nVersion, the IL version
 * (major, minor, revision, step, one byte each). Subclasses lay out their fields from slot 2.
 */
public class OmxStruct extends Struct {

    /** OpenMAX IL 1.1.2.0. */
    private static final byte VERSION_MAJOR = 1;
    private static final byte VERSION_MINOR = 1;
    private static final byte VERSION_REVISION = 2;
    private static final byte VERSION_STEP = 0;

    /** The OMX index the struct is passed under (OMX_GetParameter, OMX_SetConfig ...). */
    public final int index;

    /** True for a struct that is only read from the component, such as its capabilities. */
    public final boolean queryOnly;

    private final Struct.IntField nSize = new Struct.IntField(this, 0);
    private final Struct.IntField nVersion = new Struct.IntField(this, 1);

    public OmxStruct(int index, int slotCount) {
        this(false, index, slotCount);
    }

    public OmxStruct(boolean queryOnly, int index, int slotCount) {
        super(slotCount);
        this.queryOnly = queryOnly;
        this.index = index;
        // size() may be narrowed by a subclass (a trailing short), so nSize follows it.
        this.nSize.set(this.size());
        this.nVersion.set((VERSION_MAJOR & 0xff) | (VERSION_MINOR & 0xff) << 8
                | (VERSION_REVISION & 0xff) << 16 | (VERSION_STEP & 0xff) << 24);
    }
}
