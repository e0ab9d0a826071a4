/*
 * Lays out an encoder capability parameter under an extended index: a port int at position 2, then
 * an embedded EncoderCap block from position 3.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.data.embedded.EncoderCap;

public class EncoderCapParam extends OmxStruct {
    public static final String EXT_NAME = "OMX.microsoft.skype.index.encodercapability";

    public final Struct.IntField port = new IntField(this, 2);
    public final EncoderCap cap = new EncoderCap(this, 3);

    public EncoderCapParam(ExtendedIndex extendedIndex) {
        // EncoderCap is the last field, so 15 must track where that block ends after starting at
        // 3.
        super(true, extendedIndex.assertName(EXT_NAME), 15);
    }
}
