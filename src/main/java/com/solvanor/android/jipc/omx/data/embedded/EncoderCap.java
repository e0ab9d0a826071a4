/*
 * Maps twelve consecutive int slots of an owning Struct, starting at startPos, onto encoder
 * capability fields. These cover low latency, frame size, instances, temporal layers, reference
 * and LTR frames, level, slice control modes, macroblock rate, resize and a minimum scale factor.
 * The constructor hands out slots in declaration order and then checks the span against SIZE.
 */
package com.solvanor.android.jipc.omx.data.embedded;

import com.solvanor.android.jipc.Struct;

import java.util.IllegalFormatWidthException;

public class EncoderCap {

    /**
     * Must equal the number of IntFields the constructor creates, because the constructor compares
     * it with endPos minus startPos.
     */
    public static final int SIZE = 12;
    public final int startPos;
    public final Struct.IntField bLowLatency;
    public final Struct.IntField nMaxFrameWidth;
    public final Struct.IntField nMaxFrameHeight;
    public final Struct.IntField nMaxInstances;
    public final Struct.IntField nMaxTemporalLayerCount;
    public final Struct.IntField nMaxRefFrames;
    public final Struct.IntField nMaxLTRFrames;
    public final Struct.IntField nMaxLevel;
    public final Struct.IntField nSliceControlModesBM;
    public final Struct.IntField nMaxMacroblockProcessingRate;
    public final Struct.IntField nResize;
    public final Struct.IntField xMinScaleFactor;
    public final int endPos;

	public EncoderCap(Struct owner, int startPos) {

		this.startPos = startPos;

		// pos advances by one per field, so startPos 3 puts bLowLatency at 3 and xMinScaleFactor
		// at 14.
		int pos = startPos;

		this.bLowLatency = new Struct.IntField(owner, pos++);

		this.nMaxFrameWidth = new Struct.IntField(owner, pos++);
		this.nMaxFrameHeight = new Struct.IntField(owner, pos++);
		this.nMaxInstances = new Struct.IntField(owner, pos++);
		this.nMaxTemporalLayerCount = new Struct.IntField(owner, pos++);
		this.nMaxRefFrames = new Struct.IntField(owner, pos++);
		this.nMaxLTRFrames = new Struct.IntField(owner, pos++);
		this.nMaxLevel = new Struct.IntField(owner, pos++);
		this.nSliceControlModesBM = new Struct.IntField(owner, pos++);
		this.nMaxMacroblockProcessingRate = new Struct.IntField(owner, pos++);
		this.nResize = new Struct.IntField(owner, pos++);
		this.xMinScaleFactor = new Struct.IntField(owner, pos++);

		// One past the last slot, so startPos 3 gives endPos 15.
		this.endPos = pos;

		// Throws IllegalFormatWidthException carrying the actual span whenever the field list and
		// SIZE disagree.
		if (SIZE != this.endPos - this.startPos)
			throw new IllegalFormatWidthException(this.endPos - this.startPos);
	}

}
