/*
 * Defines the four-slot OMX structure for the standard video bitrate config index. The port is in
 * slot 2 and the bitrate in slot 3.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

public class BitrateConfig extends OmxStruct {
	
    public final Struct.IntField port = new Struct.IntField(this, 2);
    public final Struct.IntField bitrate = new Struct.IntField(this, 3);
    
	public BitrateConfig() {
		super(OmxIndex.Video.OMX_IndexConfigVideoBitrate, 4);
	}
	
}
