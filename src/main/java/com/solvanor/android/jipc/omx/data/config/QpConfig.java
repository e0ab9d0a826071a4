/*
 * Defines a four-slot OMX structure whose index comes from the passed extended index via
 * assertName with EXT_NAME. Slot 2 holds the port and slot 3 the qp value.
 */
package com.solvanor.android.jipc.omx.data.config;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.ExtendedIndex;
import com.solvanor.android.jipc.omx.data.OmxStruct;

public class QpConfig extends OmxStruct {
    
    public static final String EXT_NAME = "OMX.microsoft.skype.index.qp";
    
    public final Struct.IntField port = new Struct.IntField(this, 2);
    public final Struct.IntField qp = new Struct.IntField(this, 3);
    
    public QpConfig(ExtendedIndex qpConfigExtendedIndex) {
        
        super(qpConfigExtendedIndex.assertName(EXT_NAME), 4);
    }
}
