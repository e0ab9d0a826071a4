/*
 * Defines a four-slot OMX structure reached through the extended index passed to assertName with
 * EXT_NAME. The port is in slot 2 and a short-typed bitmap in slot 3.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;

public class UseLtrFrameConfig extends OmxStruct {

    public static final String EXT_NAME = "OMX.microsoft.skype.index.useltrframe";
    
    public final Struct.IntField port = new Struct.IntField(this, 2);
    /**
     * Unlike the sibling configs, slot 3 is a ShortField, built with an extra argument of 0.
     */
    public final Struct.ShortField useLtrFrameBitMap = new Struct.ShortField(this, 3, 0);
    
    public UseLtrFrameConfig(ExtendedIndex extendedIndex) {
        
        super(extendedIndex.assertName(EXT_NAME), 4); 
    }
    
    @Override
    public int size() {
       
        // Reports 2 less than OmxStruct computes for the four slots given to the superclass.
        return super.size() - 2;
    }
    
}
