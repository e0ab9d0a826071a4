/*
 * Defines a four-slot OMX structure whose index comes from the given extended index via assertName
 * with EXT_NAME. Slot 2 holds the port and slot 3 a temporal layer count.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;

public class BaseLayerPidConfig extends OmxStruct {
    
    public static final String EXT_NAME = "OMX.microsoft.skype.index.basepid";

    public final Struct.IntField port = new Struct.IntField(this, 2);
    public final Struct.IntField tempLayerCount = new Struct.IntField(this, 3);
    
    public BaseLayerPidConfig(ExtendedIndex extendedIndex) {
        
        super(extendedIndex.assertName(EXT_NAME), 4);
    }
    
}
