/*
 * Lays out a driver version parameter under an extended index: a port int at position 2 and a long
 * field starting at position 3.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;

public class DriverVerParam extends OmxStruct {
    public static final String EXT_NAME = "OMX.microsoft.skype.index.driverversion";

    public final Struct.IntField port = new IntField(this, 2);
    public final Struct.LongField driverVersion = new Struct.LongField(this, 3);

    public DriverVerParam(ExtendedIndex extendedIndex) {
        // The long starts at 3, and the 5 passed here sits two positions beyond that start.
        super(extendedIndex.assertName(EXT_NAME), 5);
    }
}
