/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond.internal;

import com.microsoft.bond.BondDataType;
import com.microsoft.bond.ProtocolReader;

import java.io.IOException;

public final class ReadHelper {

    private ReadHelper() {
    }

    /**
     * @throws IOException when the payload holds another type than the schema expects
     */
    public static void validateType(BondDataType typeInPayload, BondDataType expected) throws IOException {
        if (typeInPayload != expected) {
            throw new IOException("expected " + expected + " but the payload holds " + typeInPayload);
        }
    }

    public static String readString(ProtocolReader reader, BondDataType typeInPayload) throws IOException {
        validateType(typeInPayload, BondDataType.BT_STRING);
        return reader.readString();
    }

    /**
     * Skips the fields of a struct part this type does not know, up to the struct's BT_STOP.
     */
    public static void skipPartialStruct(ProtocolReader reader) throws IOException {
        reader.readStructBegin(false);
        ProtocolReader.FieldTag tag;
        while ((tag = reader.readFieldBegin()).type != BondDataType.BT_STOP) {
            if (tag.type != BondDataType.BT_STOP_BASE) {
                reader.skip(tag.type);
                reader.readFieldEnd();
            }
        }
        reader.readStructEnd();
    }
}
