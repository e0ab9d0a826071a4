/*
 * Working replacement for the Bond serialization library, which no package registry serves.
 * Written for this project from the calls its generated clienttelemetry classes make.
 */
package com.microsoft.bond;

import java.io.IOException;

/**
 * A struct that writes itself to a ProtocolWriter and reads itself back from a ProtocolReader.
 */
public interface BondSerializable {

    void write(ProtocolWriter writer) throws IOException;

    void read(ProtocolReader reader) throws IOException;
}
