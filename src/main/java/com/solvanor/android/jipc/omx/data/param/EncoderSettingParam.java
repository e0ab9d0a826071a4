/*
 * Lays out an encoder setting parameter under an extended index: a port int at position 2, then an
 * embedded EncoderSetting block from position 3.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.data.embedded.EncoderSetting;

public class EncoderSettingParam extends OmxStruct {
	 public static final String EXT_NAME = "OMX.microsoft.skype.index.encodersetting";

    public final Struct.IntField port = new IntField(this, 2);
    public final EncoderSetting stEncParam = new EncoderSetting(this, 3);

    public EncoderSettingParam(ExtendedIndex extendedIndex) {
        // Unlike the capability params, no boolean flag is passed, and 14 must cover the
        // stEncParam block.
        super(extendedIndex.assertName(EXT_NAME), 14);
    }
}
