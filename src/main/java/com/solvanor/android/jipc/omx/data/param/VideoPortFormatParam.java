/*
 * Lays out the standard video port format parameter as five int fields at consecutive positions 2
 * to 6.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

public class VideoPortFormatParam extends OmxStruct {
    public final Struct.IntField port = new IntField(this, 2);
    public final Struct.IntField index = new IntField(this, 3);
    public final Struct.IntField compressionFormat = new IntField(this, 4);
    public final Struct.IntField colorFormat = new IntField(this, 5);
    public final Struct.IntField frameRate = new IntField(this, 6);

    public VideoPortFormatParam() {
        // 7 is one past the last position, 6, following the same pattern as the other fixed
        // layouts.
        super(OmxIndex.Video.OMX_IndexParamVideoPortFormat, 7);
    }
}
