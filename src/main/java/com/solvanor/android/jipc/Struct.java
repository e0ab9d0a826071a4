package com.solvanor.android.jipc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A native struct laid out in 4-byte int slots, in the little-endian byte order of the devices
 * the native side runs on. Fields are bound to a slot when they are created: an IntField takes
 * one slot, a LongField two consecutive slots, and a ShortField one half of a slot (sub-position
 * 0 is the lower address, 1 the upper).
 */
public class Struct {

    public static final int SLOT_SIZE = 4;

    private final ByteBuffer buffer;

    public Struct(int slotCount) {
        this.buffer = ByteBuffer.allocate(slotCount * SLOT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Size of the struct in bytes, as handed to the native side.
     */
    public int size() {
        return this.buffer.capacity();
    }

    /**
     * The struct's bytes, size() of them, as they are passed to the native side.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[this.size()];
        System.arraycopy(this.buffer.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    public static class IntField {
        private final Struct owner;
        public final int offset;

        public IntField(Struct owner, int pos) {
            this.owner = owner;
            this.offset = pos * SLOT_SIZE;
        }

        public int get() {
            return this.owner.buffer.getInt(this.offset);
        }

        public void set(int value) {
            this.owner.buffer.putInt(this.offset, value);
        }
    }

    public static class ShortField {
        private final Struct owner;
        public final int offset;

        public ShortField(Struct owner, int pos, int subPos) {
            this.owner = owner;
            this.offset = pos * SLOT_SIZE + subPos * 2;
        }

        public short get() {
            return this.owner.buffer.getShort(this.offset);
        }

        public void set(short value) {
            this.owner.buffer.putShort(this.offset, value);
        }
    }

    public static class LongField {
        private final Struct owner;
        public final int offset;

        public LongField(Struct owner, int pos) {
            this.owner = owner;
            this.offset = pos * SLOT_SIZE;
        }

        public long get() {
            return this.owner.buffer.getLong(this.offset);
        }

        public void set(long value) {
            this.owner.buffer.putLong(this.offset, value);
        }
    }
}
