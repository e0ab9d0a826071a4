/*
 * Maps a twelve-slot block of an owning Struct, starting at startPos, onto port definition fields.
 * The first two slots and the last slot get no field. The nine slots between them, covering frame
 * size, stride, slice height, bitrate, frame rate, concealment, compression and color format, get
 * IntFields in order.
 */
package com.solvanor.android.jipc.omx.data.embedded;

import com.solvanor.android.jipc.Struct;

import java.util.IllegalFormatWidthException;

public class PortDefinition 
{
	/**
	 * Counts the skipped slots as well as the nine named fields: 2 + 9 + 1 = 12.
	 */
	public static final int SIZE = 12;
	
	public final int startPos;

	public final Struct.IntField frameWidth;
	public final Struct.IntField frameHeight;
	public final Struct.IntField stride;
	public final Struct.IntField sliceHeight;
	public final Struct.IntField bitrate;
	public final Struct.IntField frameRate;
	public final Struct.IntField concealment;
	public final Struct.IntField compression;
	public final Struct.IntField colorFormat;

	public final int endPos;

	public PortDefinition(Struct owner, int startPos)
	{
		this.startPos = startPos;

        int pos = startPos;
        
		// skip the 2 lower fields
		pos++; pos++;

		// After the two skips, frameWidth sits at startPos + 2; with startPos 2, it is at slot 4.
		this.frameWidth = new Struct.IntField(owner, pos++);
		this.frameHeight = new Struct.IntField(owner, pos++);
		this.stride = new Struct.IntField(owner, pos++);
		this.sliceHeight = new Struct.IntField(owner, pos++);
		this.bitrate = new Struct.IntField(owner, pos++);
		this.frameRate = new Struct.IntField(owner, pos++);
		this.concealment = new Struct.IntField(owner, pos++);
		this.compression = new Struct.IntField(owner, pos++);
		this.colorFormat = new Struct.IntField(owner, pos++);

		// skip the upper field
		pos++;

		this.endPos = pos;

		// Throws IllegalFormatWidthException with the actual span if the fields and skips no
		// longer add up to SIZE.
		if (SIZE != this.endPos - this.startPos)
			throw new IllegalFormatWidthException(this.endPos - this.startPos);
	}
}
