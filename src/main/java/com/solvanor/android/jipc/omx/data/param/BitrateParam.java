/*
 * Lays out a bitrate parameter: int fields at positions 2 to 4, keyed by the standard OmxIndex
 * video bitrate constant.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

public class BitrateParam extends OmxStruct {
    public final Struct.IntField port = new IntField(this, 2);
    public final Struct.IntField controlRate = new IntField(this, 3);
    public final Struct.IntField bitrate = new IntField(this, 4);

    public BitrateParam() {
        // 5 is one past the last field position, 4.
        super(OmxIndex.Video.OMX_IndexParamVideoBitrate, 5);
    }
}
