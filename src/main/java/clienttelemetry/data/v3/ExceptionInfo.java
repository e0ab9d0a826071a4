package clienttelemetry.data.v3;

import com.microsoft.bond.BondDataType;
import com.microsoft.bond.BondMirror;
import com.microsoft.bond.BondSerializable;
import com.microsoft.bond.FieldDef;
import com.microsoft.bond.Metadata;
import com.microsoft.bond.ProtocolCapability;
import com.microsoft.bond.ProtocolReader;
import com.microsoft.bond.ProtocolWriter;
import com.microsoft.bond.SchemaDef;
import com.microsoft.bond.StructDef;
import com.microsoft.bond.TypeDef;
import com.microsoft.bond.internal.Marshaler;
import com.microsoft.bond.internal.ReadHelper;

import java.io.IOException;
import java.io.InputStream;

/// <summary>
/// Client Telemetry Exception Information
/// </summary>
public class ExceptionInfo implements BondSerializable, BondMirror
{
    /**
     * Holds the Bond struct ExceptionInfo with string fields Type, Message and FullInfo under ids
     * 1, 2 and 3. Those ids must match every switch, reader, writer and Schema.getStructDef.
     */
    private String Type;
    private String Message;
    private String FullInfo;

    /**
     * Always returns null, so callers get no copy of this struct from this method.
     */
    public BondSerializable clone() {
        return null;
    }

    /// <summary>
    /// Type
    /// </summary>
    public final String getType() {
        return Type;
    }

    public final void setType(String value) {
        Type = value;
    }

    /// <summary>
    /// Message
    /// </summary>
    public final String getMessage() {
        return Message;
    }

    public final void setMessage(String value) {
        Message = value;
    }

    /// <summary>
    /// FullInfo
    /// </summary>
    public final String getFullInfo() {
        return FullInfo;
    }

    public final void setFullInfo(String value) {
        FullInfo = value;
    }

    /**
     * Returns null for any id other than 1, 2 or 3. That looks the same as a field whose value is
     * null.
     */
    public Object getField(FieldDef fieldDef) {
        final Object retval;
        switch (fieldDef.getId()) {
            case 1: // Type
                retval = this.getType();
                break;
            case 2: // Message
                retval = this.getMessage();
                break;
            case 3: // FullInfo
                retval = this.getFullInfo();
                break;
            default:
                retval = null;
                break;
        }
        return retval;
    }

    /**
     * A non-String value for ids 1 to 3 throws ClassCastException. Values for unknown ids are
     * ignored.
     */
    public void setField(FieldDef fieldDef, Object value) {
        switch (fieldDef.getId()) {
            case 1: // Type
                this.setType((String) value);
                break;
            case 2: // Message
                this.setMessage((String) value);
                break;
            case 3: // FullInfo
                this.setFullInfo((String) value);
                break;
            default:
                // unknown field id; ignore
                break;
        }
    }

    /**
     * Always returns null, so no instance is built here from a StructDef.
     */
    public BondMirror createInstance(StructDef structDef) {
        return null;
    }

    public SchemaDef getSchema() {
        return ExceptionInfo.getRuntimeSchema();
    }

    public static SchemaDef getRuntimeSchema() {
        return Schema.schemaDef;
    }

    /**
     * Initializes a new instance, and sets its fields to default values
     */
    public ExceptionInfo()
    {
        // All three fields start as the empty string, never null.
        this.reset();
    }

    /**
     * Sets all fields of the struct to their default values
     */
    public void reset()
    {
        this.reset("ExceptionInfo", "clienttelemetry.data.v3.ExceptionInfo");
    }

    /**
     * Sets all fields of the struct to their default values
     * @param name the name
     * @param qualifiedName the qualified name
     */
    protected void reset(final String name, final String qualifiedName)
    {
        // The name and qualifiedName parameters are not used. Only the field values are reset.
        this.Type = "";
        this.Message = "";
        this.FullInfo = "";
    }

    /**
     * Reads an instance of this class from an input stream
     * @param input the InputStream to read from
     * @throws IOException an error occurred while reading
     */
    public void unmarshal(InputStream input) throws IOException
    {
        Marshaler.unmarshal(input, this);
    }

    /**
     * Reads an instance of this class from an input stream
     * @param input the InputStream to read from
     * @param schemaDef the SchemaDef that defines the schema
     * @throws IOException an error occurred while reading
     */
    public void unmarshal(InputStream input, BondSerializable schemaDef) throws IOException
    {
        Marshaler.unmarshal(input, (SchemaDef)schemaDef, this);
    }

    /**
     * Reads an instance of this class using the protocol reader
     * @param reader the protocol reader
     * @throws IOException an error occurred while reading
     */
    public void read(ProtocolReader reader) throws IOException
    {
        // readImpl must run between readBegin and readEnd.
        reader.readBegin();
        this.readImpl(reader);
        reader.readEnd();
    }

    /**
     * Reads an instance of this class using the protocol reader
     * @param reader the protocol reader
     * @throws IOException an error occurred while reading
     */
    public void readImpl(ProtocolReader reader) throws IOException
    {
        // Untagged protocols rely on field position, so the order in readUntagged must match
        // writeImpl.
        if (!reader.hasCapability(ProtocolCapability.TAGGED))
        {
            this.readUntagged(reader, false);
        }
        else
        {
            // A true result means a BT_STOP_BASE marker was reached, and the rest of the struct is
            // skipped.
            if (this.readTagged(reader, false))
            {
                // Stopped at a base-struct marker; skip the rest of the struct
                ReadHelper.skipPartialStruct(reader);
            }
        }
    }

    /**
     * Schema-guided reading; does nothing
     * @param reader the protocol reader
     * @param schemaDef the schemaDef
     */
    public void read(ProtocolReader reader, BondSerializable schemaDef) throws IOException
    {
    }

    /**
     * Reads fields in the fixed order 1, 2, 3. A field flagged as omitted keeps its previous
     * value.
     */
    protected void readUntagged(ProtocolReader reader, boolean inheritance) throws IOException
    {
        boolean omitFields = reader.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);

        reader.readStructBegin(inheritance);

        // -- 1 - Type
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.Type = reader.readString();
        }

        // -- 2 - Message
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.Message = reader.readString();
        }

        // -- 3 - FullInfo
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.FullInfo = reader.readString();
        }

        reader.readStructEnd();
    }

    /**
     * Fields may come in any order. Repeated ids overwrite earlier values, and ids that are absent
     * leave their fields unchanged. Returns true when the struct ended with BT_STOP_BASE.
     */
    protected boolean readTagged(ProtocolReader reader, boolean inheritance) throws IOException
    {
        BondDataType fieldType;
        reader.readStructBegin(inheritance);

        while (true)
        {
            // See if we have more fields
            ProtocolReader.FieldTag fieldTag = reader.readFieldBegin();
            fieldType = fieldTag.type;
            // Both stop markers end the loop. fieldType keeps which one was seen so hasBase can be
            // computed.
            if (fieldType == BondDataType.BT_STOP || fieldType == BondDataType.BT_STOP_BASE) break;

            switch (fieldTag.id)
            {
                case 1: // Type
                    this.Type = ReadHelper.readString(reader, fieldTag.type);
                    break;

                case 2: // Message
                    this.Message = ReadHelper.readString(reader, fieldTag.type);
                    break;

                case 3: // FullInfo
                    this.FullInfo = ReadHelper.readString(reader, fieldTag.type);
                    break;

                default:
                    // Unknown field ids are skipped by wire type, so data written with a newer
                    // schema still reads.
                    reader.skip(fieldTag.type);
                    break;
            }

            // Done reading this field
            reader.readFieldEnd();
        }

        boolean hasBase = (fieldType == BondDataType.BT_STOP_BASE);

        reader.readStructEnd();

        return hasBase;
    }

    /**
     * Writes an instance of this class using the marshaler
     * @param writer the protocol writer
     * @throws IOException an error occurred while writing
     */
    public void marshal(ProtocolWriter writer) throws IOException
    {
        Marshaler.marshal(this, writer);
    }

    /**
     * Writes an instance of this class using the protocol writer
     * @param writer the protocol writer
     * @throws IOException an error occurred while writing
     */
    public void write(ProtocolWriter writer) throws IOException
    {
        writer.writeBegin();
        // If a first-pass writer is returned, the struct is written to it first and then to the
        // real writer. Both passes must emit the same fields.
        ProtocolWriter writerToUse = writer.getFirstPassWriter();
        if (writerToUse != null)
        {
            // Two-pass write: first through the first-pass writer, then the real write
            this.writeImpl(writerToUse, false);
            this.writeImpl(writer, false);
        }
        else
        {
            this.writeImpl(writer, false);
        }
        writer.writeEnd();
    }

    /**
     * Writes an instance of this class using the protocol writer
     * @param writer the protocol writer
     * @param inheritance whether this is written as a base struct
     * @throws IOException an error occurred while writing
     */
    public void writeImpl(ProtocolWriter writer, boolean inheritance) throws IOException
    {
        boolean omitFields = writer.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);

        writer.writeStructBegin(Schema.metadata, inheritance);

        // -- 1 - Type
        if (omitFields && this.Type == Schema.Type_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 1, Schema.Type_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 1, Schema.Type_metadata);
            writer.writeString(this.Type);
            writer.writeFieldEnd();
        }

        // -- 2 - Message
        if (omitFields && this.Message == Schema.Message_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 2, Schema.Message_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 2, Schema.Message_metadata);
            writer.writeString(this.Message);
            writer.writeFieldEnd();
        }

        // -- 3 - FullInfo
        if (omitFields && this.FullInfo == Schema.FullInfo_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 3, Schema.FullInfo_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 3, Schema.FullInfo_metadata);
            writer.writeString(this.FullInfo);
            writer.writeFieldEnd();
        }

        writer.writeStructEnd(inheritance);
    }

    /**
     * Memberwise comparison of two objects of this type
     *
     * @param obj the object to compare to
     * @return true if the two objects are equal; false otherwise
     */
    public boolean memberwiseCompare(final Object obj)
    {
        // Returns false for null. Passing an object of another type throws ClassCastException.
        if (obj != null)
        {
            ExceptionInfo that = (ExceptionInfo)obj;
            // The length checks act as a cheap filter before the full string comparison.
            if (this.memberwiseCompareQuick(that))
            {
                return this.memberwiseCompareDeep(that);
            }
        }
        return false;
    }

    /**
     * Quick memberwise comparison of two objects of this type to determine if they are equal.
     * The two objects have the same type.
     *
     * @param that the object to compare to
     * @return true if the two objects are equal; false otherwise
     */
    protected boolean memberwiseCompareQuick(final ExceptionInfo that)
    {
        boolean eq = true;

        // Type: check null equivalency
        eq = eq && ((this.Type == null) == (that.Type == null));

        // Type: check string length
        eq = eq && ((this.Type == null) || (this.Type.length() == that.Type.length()));

        // Message: check null equivalency
        eq = eq && ((this.Message == null) == (that.Message == null));

        // Message: check string length
        eq = eq && ((this.Message == null) || (this.Message.length() == that.Message.length()));

        // FullInfo: check null equivalency
        eq = eq && ((this.FullInfo == null) == (that.FullInfo == null));

        // FullInfo: check string length
        eq = eq && ((this.FullInfo == null) || (this.FullInfo.length() == that.FullInfo.length()));

        return eq;
    }

    /**
     * Deep memberwise comparison of two objects of the same type.
     *
     * @param that the object to compare to
     * @return true if the two objects are equal; false otherwise
     */
    protected boolean memberwiseCompareDeep(final ExceptionInfo that)
    {
        boolean eq = true;

        // Type: check deep equality
        eq = eq && ((this.Type == null) || (this.Type.equals(that.Type)));

        // Message: check deep equality
        eq = eq && ((this.Message == null) || (this.Message.equals(that.Message)));

        // FullInfo: check deep equality
        eq = eq && ((this.FullInfo == null) || (this.FullInfo.equals(that.FullInfo)));

        return eq;
    }

    /**
     * Bond schema metadata for ExceptionInfo
     */
    public static class Schema
    {
        /**
         * This single metadata instance is how getStructDef recognises ExceptionInfo inside a
         * SchemaDef.
         */
        public static final Metadata metadata = new Metadata();

        static {
            Schema.metadata.setName("ExceptionInfo");
            Schema.metadata.setQualified_name("clienttelemetry.data.v3.ExceptionInfo");
        }

        /**
         * Type
         */
        private static final Metadata Type_metadata = new Metadata();

        static {
            Schema.Type_metadata.setName("Type");
        }

        /**
         * Message
         */
        private static final Metadata Message_metadata = new Metadata();

        static {
            Schema.Message_metadata.setName("Message");
        }

        /**
         * FullInfo
         */
        private static final Metadata FullInfo_metadata = new Metadata();

        static {
            Schema.FullInfo_metadata.setName("FullInfo");
        }

        /**
         * The bond schema for this class
         */
        public static final SchemaDef schemaDef = new SchemaDef();
        
        static {
            // This must stay after the field metadata initializers, which run in textual order, so
            // that getStructDef sees fully named metadata.
            Schema.schemaDef.setRoot(Schema.getTypeDef(Schema.schemaDef));
        }

        /**
         * Gets the bond type descriptor for this type
         *
         * @param schemaDef the schemaDef in which to put the new struct
         * @return the type descriptor
         */
        public static TypeDef getTypeDef(SchemaDef schemaDef)
        {
            TypeDef typeDef = new TypeDef();
            typeDef.setId(BondDataType.BT_STRUCT);
            typeDef.setStruct_def(Schema.getStructDef(schemaDef));
            return typeDef;
        }

        /**
         * Gets the bond schema for this type
         *
         * @param schemaDef the schemaDef in which to put the new struct
         * @return the struct pos
         */
        private static short getStructDef(SchemaDef schemaDef)
        {
            short structPos = 0;

            // Lookup and bail if already there
            for (; structPos < schemaDef.getStructs().size(); ++structPos)
            {
                // Identity lookup means a repeated call returns the existing index instead of
                // adding a second copy.
                if (((StructDef) schemaDef.getStructs().get(structPos)).getMetadata() == Schema.metadata) return structPos;
            }

            // Add the struct to the array
            StructDef structDef = new StructDef();
            // structPos now equals the index of the new struct, because the loop stopped at the
            // old list size.
            schemaDef.getStructs().add(structDef);
            structDef.setMetadata(Schema.metadata);

            // Add the fields
            // 1 - Type
            FieldDef fieldDef = new FieldDef();
            fieldDef.setId((short)1);
            fieldDef.setMetadata(Schema.Type_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            // 2 - Message
            fieldDef = new FieldDef();
            fieldDef.setId((short)2);
            fieldDef.setMetadata(Schema.Message_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            // 3 - FullInfo
            fieldDef = new FieldDef();
            fieldDef.setId((short)3);
            fieldDef.setMetadata(Schema.FullInfo_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            return structPos;
        }
    }
}
