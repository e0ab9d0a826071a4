/*
 * Defines the four-slot OMX structure for the intra VOP refresh config index. The port is in slot
 * 2 and a mode value in slot 3.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

public class IntraRefreshVopConfig extends OmxStruct {

    public final Struct.IntField port = new Struct.IntField(this, 2);
    public final Struct.IntField mode = new Struct.IntField(this, 3);
    
	public IntraRefreshVopConfig() {
		super(OmxIndex.Video.OMX_IndexConfigVideoIntraVOPRefresh, 4);
	}
	
}
