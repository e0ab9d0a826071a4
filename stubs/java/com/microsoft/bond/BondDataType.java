/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * Wire types of the values a struct holds. The code is the byte the compact binary protocol
 * writes for the type.
 */
public enum BondDataType {
    BT_STOP(0),
    BT_STOP_BASE(1),
    BT_STRING(2),
    BT_STRUCT(3),
    BT_MAP(4);

    public final int value;

    BondDataType(int value) {
        this.value = value;
    }

    public static BondDataType fromValue(int value) {
        for (BondDataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
