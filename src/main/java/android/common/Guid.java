/*
 * A 128-bit identifier held as two longs that converts to and from 16 bytes, 32-digit hex text and
 * dash-grouped text. The byte form reverses the byte order within bytes 0–3, 4–5 and 6–7 relative
 * to the big-endian longs. The byte constructor and getBytes apply the same swaps, so they undo
 * each other. parse collects 32 hex digits, swaps them, and passes them to the constructor, whose
 * swaps cancel its own, so the digits land in the longs in text order. Equality and hashing use
 * both longs.
 */
package android.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Random;

public final class Guid implements Serializable {

	private static final long serialVersionUID = 7024922366012372986L;

	/**
	 * Determines whether the specified Guid is null or contains a zero-length Guid.
	 */
	public static final boolean isNullOrEmpty(Guid item) {
		return item == null || item.isEmpty();
	}

	/**
	 * Both halves are zero; isEmpty and isNullOrEmpty test for this value.
	 */
	public static final Guid empty = new Guid(0, 0);

	private long _firstLong;
	private long _secondLong;

	private Guid(long firstLong, long secondLong) {
		_firstLong = firstLong;
		_secondLong = secondLong;
	}


	/**
	 * The swaps happen in place, so the caller's array is left reordered. It needs at least 16
	 * bytes, or indexing throws.
	 */
	public Guid(byte[] value) {
		swap(value, 0, 3);
		swap(value, 1, 2);
		swap(value, 4, 5);
		swap(value, 6, 7);

		_firstLong = getLong(value, 0);
		_secondLong = getLong(value, 8);
	}

	public final boolean isEmpty() {
		return _firstLong == 0 && _secondLong == 0;
	}

	@Override
	public int hashCode() {
		// XORs the high and low 32 bits of both halves, then the cast keeps only the low 32 bits.
		return (int) (_firstLong>>32 ^ _firstLong ^ _secondLong>>32 ^ _secondLong);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;

		if (!(obj instanceof Guid)) return false;

		Guid another = (Guid) obj;

		return this._firstLong == another._firstLong && this._secondLong == another._secondLong;
	}

	public static final Guid newGuid() {
		// Both halves come from a new java.util.Random, so the result equals empty only if both
		// draws are zero.
		Random r = new Random();
		return new Guid(r.nextLong(), r.nextLong());
	}


	public static final Guid parse(String value) throws IllegalArgumentException {

		char [] hex = value.toCharArray();
		byte[] b = new byte[16];
		int idx = 0;
		boolean firstHalfByte = true;
		// Characters that are not hex digits are skipped, so dashes and braces in the text are
		// accepted. Each pair of digits fills one byte, high nibble first.
		for (char h : hex) {
			if ('0' <= h && h <= '9') {
				if (firstHalfByte)
					b[idx] = (byte) ((h - '0') << 4);
				else
					b[idx++] |= (h - '0');
				firstHalfByte = !firstHalfByte;
			} else if ('A' <= h && h <= 'F') {
				if (firstHalfByte)
					b[idx] = (byte) (((h - 'A' + 10)) << 4);
				else
					b[idx++] |= (h - 'A' + 10);
				firstHalfByte = !firstHalfByte;
			} else if ('a' <= h && h <= 'f') {
				if (firstHalfByte)
					b[idx] = (byte) (((h - 'a' + 10)) << 4);
				else
					b[idx++] |= (h - 'a' + 10);
				firstHalfByte = !firstHalfByte;
			}

			// Returns as soon as 32 digits are read and ignores anything after them. Fewer than 32
			// digits reach the throw, and a null string throws NullPointerException at
			// toCharArray.
			if (idx == 16) {
				swap(b, 0, 3);
				swap(b, 1, 2);
				swap(b, 4, 5);
				swap(b, 6, 7);
				return new Guid(b);
			}
		}

		throw new IllegalArgumentException("The string is an illegal Guid string");
	}

	public final byte[] getBytes() {
		byte[] value = new byte[16];
		putLong(value, _firstLong, 0);
		putLong(value, _secondLong, 8);
		swap(value, 0, 3);
		swap(value, 1, 2);
		swap(value, 4, 5);
		swap(value, 6, 7);
		return value;
	}

	@Override
	public String toString() {
		return toStringN();
	}

	public final String toStringN() {
		// %x prints a long's two's-complement bits, so even negative halves give exactly 16 digits
		// each, and the text is always 32 lowercase digits.
		return String.format("%016x%016x", _firstLong, _secondLong);
	}

	public final String toStringD() {
		// Splits the 32 digits 8-4-4-4-12; for example, 00112233445566778899aabbccddeeff becomes
		// 00112233-4455-6677-8899-aabbccddeeff.
		char [] value = toString().toCharArray();
		StringBuilder sb = new StringBuilder(36);
		sb.append(value, 0, 8); sb.append('-');
		sb.append(value, 8, 4); sb.append('-');
		sb.append(value, 12, 4); sb.append('-');
		sb.append(value, 16, 4); sb.append('-');
		sb.append(value, 20, 12);

		return sb.toString();
	}

	private static final long getLong(byte[] bb, int start) {
		long ret = 0;
		for (int i=0; i<8; i++) {
			// Big-endian: bb[start] becomes the top byte, and putLong writes in the same order.
			ret |= (((long)bb[start+i] & 0xff)) << (7-i)*8;
		}
		return ret;
	}

	private static final void putLong(byte[] bb, long x, int index) {
		bb[index + 0] = (byte) (x>>56);
		bb[index + 1] = (byte) (x>>48);
		bb[index + 2] = (byte) (x>>40);
		bb[index + 3] = (byte) (x>>32);
		bb[index + 4] = (byte) (x>>24);
		bb[index + 5] = (byte) (x>>16);
		bb[index + 6] = (byte) (x>>8);
		bb[index + 7] = (byte) (x>>0);
	}

	private static final void swap(byte[] bb, int a, int b) {
		byte t = bb[a];
		bb[a] = bb[b];
		bb[b] = t;
	}
	
	// Compares only the first 8 hex digits of both Guids
	public boolean equalsBy8(Guid other){
		if(other == null){
			return false;
		}
		String thisText = this.toStringN();
		String otherText = other.toStringN();
		
		if(TextUtils.isEmpty(thisText) || TextUtils.isEmpty(otherText)){
			return false;
		}
		
		// The first 8 digits are the top 32 bits of the first half.
		return thisText.substring(0, 8).equals(otherText.substring(0, 8));
	}
	
	public boolean equalsBy16(Guid other){
		if(other == null){
			return false;
		}
		String thisText = this.toStringN();
		String otherText = other.toStringN();
		
		if(TextUtils.isEmpty(thisText) || TextUtils.isEmpty(otherText)){
			return false;
		}
		
		// The first 16 digits are the whole first half, so the second half is ignored.
		return thisText.substring(0, 16).equals(otherText.substring(0, 16));
	}
}
