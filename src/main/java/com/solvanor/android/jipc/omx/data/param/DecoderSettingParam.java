/*
 * Lays out a decoder setting parameter under an extended index: a port int at position 2 and the
 * stDecParam_bLowLatency int at position 3.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;

public class DecoderSettingParam extends OmxStruct {
    public static final String EXT_NAME = "OMX.microsoft.skype.index.decodersetting";

    public final Struct.IntField port = new IntField(this, 2);
    public final Struct.IntField stDecParam_bLowLatency = new IntField(this, 3);

    public DecoderSettingParam(ExtendedIndex extendedIndex) {
        // 4 is one past the last field position, 3.
        super(extendedIndex.assertName(EXT_NAME), 4);
    }
}
