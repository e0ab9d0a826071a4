/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

/**
 * What a protocol can do, as generated code asks it before reading or writing.
 */
public enum ProtocolCapability {
    /** Fields carry their id and type, so they can come in any order and be skipped. */
    TAGGED,
    /** A field holding its default value may be left out. */
    CAN_OMIT_FIELDS
}
