/*
 * Lays out the standard port definition parameter: eight int fields, an embedded PortDefinition,
 * then two trailing ints.
 */
package com.solvanor.android.jipc.omx.data.param;

import com.solvanor.android.jipc.Struct;
import com.solvanor.android.jipc.omx.data.OmxStruct;
import com.solvanor.android.jipc.omx.data.embedded.PortDefinition;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

public class PortDefinitionParam extends OmxStruct {

    /**
     * Field initializers run in declaration order after the super call, so this counter gives the
     * eight ints positions 2 through 9; moving any declaration shifts every later position.
     */
    private int userField = 2;
    public final Struct.IntField port = new IntField(this, userField++);
    public final Struct.IntField dirType = new IntField(this, userField++);
    public final Struct.IntField bufCountActual = new IntField(this, userField++);
    public final Struct.IntField bufCountMin = new IntField(this, userField++);
    public final Struct.IntField bufferSize = new IntField(this, userField++);
    public final Struct.IntField enabled = new IntField(this, userField++);
    public final Struct.IntField populated = new IntField(this, userField++);
    public final Struct.IntField domainType = new IntField(this, userField++);
    /**
     * No increment here: format starts at 10, and the two trailing ints are placed from its endPos
     * instead.
     */
    public final PortDefinition format = new PortDefinition(this, userField);
    public final Struct.IntField bufContiguous = new IntField(this, format.endPos);
    public final Struct.IntField bufAlignment = new IntField(this, format.endPos + 1);

    public PortDefinitionParam() {
        super(OmxIndex.Port.OMX_IndexParamPortDefinition, 24);
    }
}
