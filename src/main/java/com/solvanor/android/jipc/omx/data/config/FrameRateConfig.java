/*
 * Defines the four-slot OMX structure for the standard video frame rate config index. The port is
 * in slot 2 and the frame rate in slot 3.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

public class FrameRateConfig extends OmxStruct {

    public final Struct.IntField port = new Struct.IntField(this, 2);
    public final Struct.IntField frameRate = new Struct.IntField(this, 3);
    
	public FrameRateConfig() {
		super(OmxIndex.Video.OMX_IndexConfigVideoFramerate, 4);
	}
	
}
