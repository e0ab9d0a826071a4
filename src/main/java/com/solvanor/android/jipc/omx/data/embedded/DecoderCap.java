/*
 * Maps six consecutive int slots of an owning Struct onto decoder capability fields, starting at
 * startPos. The constructor assigns slots in declaration order and records endPos.
 */
package com.solvanor.android.jipc.omx.data.embedded;

import com.solvanor.android.jipc.Struct;

import java.util.IllegalFormatWidthException;

public class DecoderCap {

	public static final int SIZE = 6;
	
	final Struct.IntField bLowLatency;
	final Struct.IntField nMaxFrameWidth;
	final Struct.IntField nMaxFrameHeight;
	final Struct.IntField nMaxInstances;
	final Struct.IntField nMaxLevel;
	final Struct.IntField nMaxMacroblockProcessingRate;

	public final int startPos;
	public final int endPos;

	public DecoderCap(Struct owner, int startPos) {

		this.startPos = startPos;

		int pos = startPos;

		this.bLowLatency = new Struct.IntField(owner, pos++);

		this.nMaxFrameWidth = new Struct.IntField(owner, pos++);
		this.nMaxFrameHeight = new Struct.IntField(owner, pos++);
		this.nMaxInstances = new Struct.IntField(owner, pos++);
		this.nMaxLevel = new Struct.IntField(owner, pos++);
		this.nMaxMacroblockProcessingRate = new Struct.IntField(owner, pos++);

		// endPos is one past the last slot used, so startPos 5 gives fields at 5 through 10 and
		// endPos 11.
		this.endPos = pos;

		// The check throws if a field is added or removed without updating SIZE.
		if (SIZE != this.endPos - this.startPos)
			throw new IllegalFormatWidthException(this.endPos - this.startPos);
	}

}
