/*
 * Defines a four-slot OMX structure whose index comes from the given extended index via assertName
 * with EXT_NAME. Slot 2 holds the port and slot 3 a long-term frame value.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;

public class MarkLtrFrameConfig extends OmxStruct {
    
    public static final String EXT_NAME = "OMX.microsoft.skype.index.markltrframe";

    public final Struct.IntField port = new Struct.IntField(this, 2);
    public final Struct.IntField longTermFrame = new Struct.IntField(this, 3);
    
    public MarkLtrFrameConfig(ExtendedIndex extendedIndex) {
        
        super(extendedIndex.assertName(EXT_NAME), 4);
    }
    
}
