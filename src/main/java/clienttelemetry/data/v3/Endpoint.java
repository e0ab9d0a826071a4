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
/// Client Telemetry Endpoint
/// </summary>
public class Endpoint implements BondSerializable, BondMirror
{
    /**
     * Holds the Bond struct Endpoint with three string fields whose ids are 1, 2 and 3. Those ids
     * are the wire identity and must match getField, setField, the readers, writeImpl and
     * Schema.getStructDef.
     */
    private String EndpointValue;
    private String EndpointType;
    private String HashedEndpoint;

    /**
     * Always returns null, so callers get no copy of this struct from this method.
     */
    public BondSerializable clone() {
        return null;
    }

    /// <summary>
    /// EndpointValue
    /// </summary>
    public final String getEndpointValue() {
        return EndpointValue;
    }

    public final void setEndpointValue(String value) {
        EndpointValue = value;
    }

    /// <summary>
    /// EndpointType
    /// </summary>
    public final String getEndpointType() {
        return EndpointType;
    }

    public final void setEndpointType(String value) {
        EndpointType = value;
    }

    /// <summary>
    /// HashedEndpoint
    /// </summary>
    public final String getHashedEndpoint() {
        return HashedEndpoint;
    }

    public final void setHashedEndpoint(String value) {
        HashedEndpoint = value;
    }

    /**
     * Maps a schema field id to its value. Any id other than 1, 2 or 3 yields null, the same as a
     * field that is itself null.
     */
    public Object getField(FieldDef fieldDef) {
        final Object retval;
        switch (fieldDef.getId()) {
            case 1: // EndpointValue
                retval = this.getEndpointValue();
                break;
            case 2: // EndpointType
                retval = this.getEndpointType();
                break;
            case 3: // HashedEndpoint
                retval = this.getHashedEndpoint();
                break;
            default:
                retval = null;
                break;
        }
        return retval;
    }

    /**
     * The cast to String throws ClassCastException for a non-String value on ids 1 to 3. Values
     * for other ids are silently dropped.
     */
    public void setField(FieldDef fieldDef, Object value) {
        switch (fieldDef.getId()) {
            case 1: // EndpointValue
                this.setEndpointValue((String) value);
                break;
            case 2: // EndpointType
                this.setEndpointType((String) value);
                break;
            case 3: // HashedEndpoint
                this.setHashedEndpoint((String) value);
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
        return Endpoint.getRuntimeSchema();
    }

    public static SchemaDef getRuntimeSchema() {
        return Schema.schemaDef;
    }

    /**
     * Initializes a new instance, and sets its fields to default values
     */
    public Endpoint()
    {
        // Every field starts as the empty string, never null, so a new instance compares and
        // writes predictably.
        this.reset();
    }

    /**
     * Sets all fields of the struct to their default values
     */
    public void reset()
    {
        // The name arguments are passed along, but the overload ignores them and only clears the
        // fields.
        this.reset("Endpoint", "clienttelemetry.data.v3.Endpoint");
    }

    /**
     * Sets all fields of the struct to their default values
     * @param name the name
     * @param qualifiedName the qualified name
     */
    protected void reset(final String name, final String qualifiedName)
    {
        // The empty string is the default value. A field holding it is still written unless
        // writeImpl's identity check against the schema default matches.
        this.EndpointValue = "";
        this.EndpointType = "";
        this.HashedEndpoint = "";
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
        // readBegin and readEnd must bracket readImpl so the protocol can set up and finish the
        // whole payload around the struct body.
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
        // Untagged protocols carry fields by position with no ids, so the order 1, 2, 3 in
        // readUntagged must match writeImpl exactly.
        if (!reader.hasCapability(ProtocolCapability.TAGGED))
        {
            this.readUntagged(reader, false);
        }
        else
        {
            // A true result means the loop ended on BT_STOP_BASE, which marks the end of a base
            // part. The remaining derived part is then skipped.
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
     * Reads fields strictly in id order. If the protocol can omit fields, each field is preceded
     * by a flag. An omitted field keeps its current value rather than being reset.
     */
    protected void readUntagged(ProtocolReader reader, boolean inheritance) throws IOException
    {
        // Checked once per struct, and it decides whether an omitted flag precedes each field.
        boolean omitFields = reader.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);

        reader.readStructBegin(inheritance);

        // -- 1 - EndpointValue
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.EndpointValue = reader.readString();
        }

        // -- 2 - EndpointType
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.EndpointType = reader.readString();
        }

        // -- 3 - HashedEndpoint
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.HashedEndpoint = reader.readString();
        }

        reader.readStructEnd();
    }

    /**
     * Returns true when the struct ended with BT_STOP_BASE rather than BT_STOP. Fields may arrive
     * in any order. A repeated id overwrites the earlier value, and fields that are absent keep
     * their current values.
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
            // Both stop markers end the field loop. Which one was seen is kept in fieldType for
            // the return value.
            if (fieldType == BondDataType.BT_STOP || fieldType == BondDataType.BT_STOP_BASE) break;

            switch (fieldTag.id)
            {
                case 1: // EndpointValue
                    // The wire type is passed so ReadHelper can handle whatever string-like type
                    // the tag declares, not only BT_STRING.
                    this.EndpointValue = ReadHelper.readString(reader, fieldTag.type);
                    break;

                case 2: // EndpointType
                    this.EndpointType = ReadHelper.readString(reader, fieldTag.type);
                    break;

                case 3: // HashedEndpoint
                    this.HashedEndpoint = ReadHelper.readString(reader, fieldTag.type);
                    break;

                default:
                    // Unknown ids are skipped by their declared type. This lets data from a newer
                    // schema with extra fields still be read.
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
        // If the writer needs a first pass, for example to measure sizes before emitting, the
        // struct is written twice: once to that writer, then for real. Both passes must produce
        // the same field sequence.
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

        // writeStructBegin and writeStructEnd share the inheritance flag so base and derived
        // struct boundaries stay matched.
        writer.writeStructBegin(Schema.metadata, inheritance);

        // -- 1 - EndpointValue
        if (omitFields && this.EndpointValue == Schema.EndpointValue_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 1, Schema.EndpointValue_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 1, Schema.EndpointValue_metadata);
            writer.writeString(this.EndpointValue);
            writer.writeFieldEnd();
        }

        // -- 2 - EndpointType
        if (omitFields && this.EndpointType == Schema.EndpointType_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 2, Schema.EndpointType_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 2, Schema.EndpointType_metadata);
            writer.writeString(this.EndpointType);
            writer.writeFieldEnd();
        }

        // -- 3 - HashedEndpoint
        if (omitFields && this.HashedEndpoint == Schema.HashedEndpoint_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 3, Schema.HashedEndpoint_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 3, Schema.HashedEndpoint_metadata);
            writer.writeString(this.HashedEndpoint);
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
        // Returns false for null. A non-Endpoint argument throws ClassCastException instead of
        // returning false.
        if (obj != null)
        {
            Endpoint that = (Endpoint)obj;
            // The cheap null and length checks run first, so equals on the strings is only called
            // when those checks already agree.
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
    protected boolean memberwiseCompareQuick(final Endpoint that)
    {
        boolean eq = true;

        // EndpointValue: check null equivalency
        eq = eq && ((this.EndpointValue == null) == (that.EndpointValue == null));

        // EndpointValue: check string length
        eq = eq && ((this.EndpointValue == null) || (this.EndpointValue.length() == that.EndpointValue.length()));

        // EndpointType: check null equivalency
        eq = eq && ((this.EndpointType == null) == (that.EndpointType == null));

        // EndpointType: check string length
        eq = eq && ((this.EndpointType == null) || (this.EndpointType.length() == that.EndpointType.length()));

        // HashedEndpoint: check null equivalency
        eq = eq && ((this.HashedEndpoint == null) == (that.HashedEndpoint == null));

        // HashedEndpoint: check string length
        eq = eq && ((this.HashedEndpoint == null) || (this.HashedEndpoint.length() == that.HashedEndpoint.length()));

        return eq;
    }

    /**
     * Deep memberwise comparison of two objects of the same type.
     *
     * @param that the object to compare to
     * @return true if the two objects are equal; false otherwise
     */
    protected boolean memberwiseCompareDeep(final Endpoint that)
    {
        boolean eq = true;

        // EndpointValue: check deep equality
        eq = eq && ((this.EndpointValue == null) || (this.EndpointValue.equals(that.EndpointValue)));

        // EndpointType: check deep equality
        eq = eq && ((this.EndpointType == null) || (this.EndpointType.equals(that.EndpointType)));

        // HashedEndpoint: check deep equality
        eq = eq && ((this.HashedEndpoint == null) || (this.HashedEndpoint.equals(that.HashedEndpoint)));

        return eq;
    }

    /**
     * Bond schema metadata for Endpoint
     */
    public static class Schema
    {
        /**
         * Metadata objects are matched by identity in getStructDef and by writers, so each must be
         * a single shared instance.
         */
        public static final Metadata metadata = new Metadata();

        static {
            Schema.metadata.setName("Endpoint");
            Schema.metadata.setQualified_name("clienttelemetry.data.v3.Endpoint");
        }

        /**
         * EndpointValue
         */
        private static final Metadata EndpointValue_metadata = new Metadata();

        static {
            Schema.EndpointValue_metadata.setName("EndpointValue");
        }

        /**
         * EndpointType
         */
        private static final Metadata EndpointType_metadata = new Metadata();

        static {
            Schema.EndpointType_metadata.setName("EndpointType");
        }

        /**
         * HashedEndpoint
         */
        private static final Metadata HashedEndpoint_metadata = new Metadata();

        static {
            Schema.HashedEndpoint_metadata.setName("HashedEndpoint");
        }

        /**
         * The bond schema for this class
         */
        public static final SchemaDef schemaDef = new SchemaDef();
        
        static {
            // Builds the schema from the static metadata. Because static initializers run in
            // textual order, the field metadata blocks above must come before this block.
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
            // The index is a short, so this code assumes the schema holds no more than
            // Short.MAX_VALUE structs.
            short structPos = 0;

            // Lookup and bail if already there
            for (; structPos < schemaDef.getStructs().size(); ++structPos)
            {
                // Structs are matched by metadata identity, so adding Endpoint to a SchemaDef
                // twice returns the first position and never creates a duplicate.
                if (((StructDef) schemaDef.getStructs().get(structPos)).getMetadata() == Schema.metadata) return structPos;
            }

            // Add the struct to the array
            StructDef structDef = new StructDef();
            // The struct is added to the list before its fields are filled in, so its position is
            // structPos, the list size before the add.
            schemaDef.getStructs().add(structDef);
            structDef.setMetadata(Schema.metadata);

            // Add the fields
            // 1 - EndpointValue
            FieldDef fieldDef = new FieldDef();
            fieldDef.setId((short)1);
            fieldDef.setMetadata(Schema.EndpointValue_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            // 2 - EndpointType
            fieldDef = new FieldDef();
            fieldDef.setId((short)2);
            fieldDef.setMetadata(Schema.EndpointType_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            // 3 - HashedEndpoint
            fieldDef = new FieldDef();
            fieldDef.setId((short)3);
            fieldDef.setMetadata(Schema.HashedEndpoint_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            return structPos;
        }
    }
}
