/*
 * Lays out a decoder capability parameter under an extended index: a port int at position 2, then
 * an embedded DecoderCap block starting at position 3.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.data.embedded.DecoderCap;

public class DecoderCapParam extends OmxStruct {
    public static final String EXT_NAME = "OMX.microsoft.skype.index.decodercapability";

    public final Struct.IntField port = new IntField(this, 2);
    public final DecoderCap cap = new DecoderCap(this, 3);

    public DecoderCapParam(ExtendedIndex extendedIndex) {
        // The cap block is the last field, so this 9 must stay in step with how far DecoderCap
        // extends from 3.
        super(true, extendedIndex.assertName(EXT_NAME), 9);
    }
}
