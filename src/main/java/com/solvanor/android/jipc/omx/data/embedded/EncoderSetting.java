/*
 * Maps eleven consecutive int slots of an owning Struct, starting at startPos, onto encoder
 * setting fields. These cover latency, profile flags and profile, LTR frame count, hierarchy type,
 * temporal layer count, slice control mode and the three Sar values. The constructor hands out
 * slots in declaration order and then checks the span against SIZE.
 */
package com.solvanor.android.jipc.omx.data.embedded;

import com.solvanor.android.jipc.Struct;

import java.util.IllegalFormatWidthException;

public class EncoderSetting {

    /**
     * Must match the number of IntFields the constructor creates, because the constructor compares
     * it with endPos minus startPos.
     */
    public static final int SIZE = 11;
    
    public final int startPos;
    
    public final Struct.IntField bLowLatency;
    public final Struct.IntField bUseExtendedProfile;
    public final Struct.IntField bSequenceHeaderWithIDR;
    public final Struct.IntField eProfile;
    public final Struct.IntField nLTRFrames;
    public final Struct.IntField eHierarType;
    public final Struct.IntField nMaxTemporalLayerCount;
    public final Struct.IntField eSliceControlMode;
    public final Struct.IntField nSarIndex;
    public final Struct.IntField nSarWidth;
    public final Struct.IntField nSarHeight;

	public final int endPos;

    public EncoderSetting(Struct owner, int startPos) {
        
        this.startPos = startPos;
        
        // Each field takes the current pos and then increments it, so startPos 4 places
        // bLowLatency at 4 and nSarHeight at 14.
        int pos = startPos;

        this.bLowLatency = new Struct.IntField(owner, pos++);
        this.bUseExtendedProfile = new Struct.IntField(owner, pos++);
        this.bSequenceHeaderWithIDR = new Struct.IntField(owner, pos++);
        this.eProfile = new Struct.IntField(owner, pos++);
        this.nLTRFrames = new Struct.IntField(owner, pos++);
        this.eHierarType = new Struct.IntField(owner, pos++);
        this.nMaxTemporalLayerCount = new Struct.IntField(owner, pos++);
        this.eSliceControlMode = new Struct.IntField(owner, pos++);
		this.nSarIndex = new Struct.IntField(owner, pos++);
		this.nSarWidth = new Struct.IntField(owner, pos++);
		this.nSarHeight = new Struct.IntField(owner, pos++);

        // One past the last slot, so startPos 4 gives endPos 15.
        this.endPos = pos;

        // Throws IllegalFormatWidthException with the actual span if a field is added or removed
        // without updating SIZE.
        if (SIZE != this.endPos - this.startPos) {
            throw new IllegalFormatWidthException(this.endPos - this.startPos);
        }
    }
}
