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
/// Client Telemetry Pstn user
/// </summary>
public class Pstn implements BondSerializable, BondMirror
{
    /**
     * The Bond struct Pstn with one string field, id 1.
     */
    private String PhoneNumber;

    public BondSerializable clone() {
        return null;
    }

    /// <summary>
    /// PhoneNumber
    /// </summary>
    public final String getPhoneNumber() {
        return PhoneNumber;
    }

    public final void setPhoneNumber(String value) {
        PhoneNumber = value;
    }

    public Object getField(FieldDef fieldDef) {
        switch (fieldDef.getId()) {
            case 1: // PhoneNumber
                return this.getPhoneNumber();
            default:
                return null;
        }
    }

    public void setField(FieldDef fieldDef, Object value) {
        switch (fieldDef.getId()) {
            case 1: // PhoneNumber
                this.setPhoneNumber((String) value);
                break;
            default:
                // unknown field id; ignore
                break;
        }
    }

    public BondMirror createInstance(StructDef structDef) {
        return null;
    }

    public SchemaDef getSchema() {
        return Pstn.getRuntimeSchema();
    }

    public static SchemaDef getRuntimeSchema() {
        return Schema.schemaDef;
    }

    public Pstn()
    {
        this.reset();
    }

    public void reset()
    {
        this.reset("Pstn", "clienttelemetry.data.v3.Pstn");
    }

    protected void reset(final String name, final String qualifiedName)
    {
        this.PhoneNumber = "";
    }

    public void unmarshal(InputStream input) throws IOException
    {
        Marshaler.unmarshal(input, this);
    }

    public void unmarshal(InputStream input, BondSerializable schemaDef) throws IOException
    {
        Marshaler.unmarshal(input, (SchemaDef)schemaDef, this);
    }

    public void read(ProtocolReader reader) throws IOException
    {
        reader.readBegin();
        this.readImpl(reader);
        reader.readEnd();
    }

    public void readImpl(ProtocolReader reader) throws IOException
    {
        if (!reader.hasCapability(ProtocolCapability.TAGGED))
        {
            this.readUntagged(reader, false);
        }
        else if (this.readTagged(reader, false))
        {
            // Stopped at a base-struct marker; skip the rest of the struct
            ReadHelper.skipPartialStruct(reader);
        }
    }

    public void read(ProtocolReader reader, BondSerializable schemaDef) throws IOException
    {
    }

    protected void readUntagged(ProtocolReader reader, boolean inheritance) throws IOException
    {
        boolean omitFields = reader.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);

        reader.readStructBegin(inheritance);

        // -- 1 - PhoneNumber
        if (!omitFields || !reader.readFieldOmitted())
        {
            this.PhoneNumber = reader.readString();
        }

        reader.readStructEnd();
    }

    protected boolean readTagged(ProtocolReader reader, boolean inheritance) throws IOException
    {
        BondDataType fieldType;
        reader.readStructBegin(inheritance);

        while (true)
        {
            ProtocolReader.FieldTag fieldTag = reader.readFieldBegin();
            fieldType = fieldTag.type;
            if (fieldType == BondDataType.BT_STOP || fieldType == BondDataType.BT_STOP_BASE) break;

            switch (fieldTag.id)
            {
                case 1: // PhoneNumber
                    this.PhoneNumber = ReadHelper.readString(reader, fieldTag.type);
                    break;

                default:
                    reader.skip(fieldTag.type);
                    break;
            }

            reader.readFieldEnd();
        }

        boolean hasBase = (fieldType == BondDataType.BT_STOP_BASE);

        reader.readStructEnd();

        return hasBase;
    }

    public void marshal(ProtocolWriter writer) throws IOException
    {
        Marshaler.marshal(this, writer);
    }

    public void write(ProtocolWriter writer) throws IOException
    {
        writer.writeBegin();
        ProtocolWriter writerToUse = writer.getFirstPassWriter();
        if (writerToUse != null)
        {
            this.writeImpl(writerToUse, false);
            this.writeImpl(writer, false);
        }
        else
        {
            this.writeImpl(writer, false);
        }
        writer.writeEnd();
    }

    public void writeImpl(ProtocolWriter writer, boolean inheritance) throws IOException
    {
        boolean omitFields = writer.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);

        writer.writeStructBegin(Schema.metadata, inheritance);

        // -- 1 - PhoneNumber
        if (omitFields && this.PhoneNumber == Schema.PhoneNumber_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 1, Schema.PhoneNumber_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 1, Schema.PhoneNumber_metadata);
            writer.writeString(this.PhoneNumber);
            writer.writeFieldEnd();
        }

        writer.writeStructEnd(inheritance);
    }

    public boolean memberwiseCompare(final Object obj)
    {
        if (obj != null)
        {
            Pstn that = (Pstn)obj;
            if (this.memberwiseCompareQuick(that))
            {
                return this.memberwiseCompareDeep(that);
            }
        }
        return false;
    }

    protected boolean memberwiseCompareQuick(final Pstn that)
    {
        boolean eq = true;

        // PhoneNumber: check null equivalency and string length
        eq = eq && ((this.PhoneNumber == null) == (that.PhoneNumber == null));
        eq = eq && ((this.PhoneNumber == null) || (this.PhoneNumber.length() == that.PhoneNumber.length()));

        return eq;
    }

    protected boolean memberwiseCompareDeep(final Pstn that)
    {
        return (this.PhoneNumber == null) || (this.PhoneNumber.equals(that.PhoneNumber));
    }

    /**
     * Bond schema metadata for Pstn
     */
    public static class Schema
    {
        public static final Metadata metadata = new Metadata();

        static {
            Schema.metadata.setName("Pstn");
            Schema.metadata.setQualified_name("clienttelemetry.data.v3.Pstn");
        }

        /**
         * PhoneNumber
         */
        private static final Metadata PhoneNumber_metadata = new Metadata();

        static {
            Schema.PhoneNumber_metadata.setName("PhoneNumber");
        }

        public static final SchemaDef schemaDef = new SchemaDef();

        static {
            Schema.schemaDef.setRoot(Schema.getTypeDef(Schema.schemaDef));
        }

        public static TypeDef getTypeDef(SchemaDef schemaDef)
        {
            TypeDef typeDef = new TypeDef();
            typeDef.setId(BondDataType.BT_STRUCT);
            typeDef.setStruct_def(Schema.getStructDef(schemaDef));
            return typeDef;
        }

        private static short getStructDef(SchemaDef schemaDef)
        {
            short structPos = 0;

            // Lookup and bail if already there
            for (; structPos < schemaDef.getStructs().size(); ++structPos)
            {
                if (schemaDef.getStructs().get(structPos).getMetadata() == Schema.metadata) return structPos;
            }

            StructDef structDef = new StructDef();
            schemaDef.getStructs().add(structDef);
            structDef.setMetadata(Schema.metadata);

            // 1 - PhoneNumber
            FieldDef fieldDef = new FieldDef();
            fieldDef.setId((short)1);
            fieldDef.setMetadata(Schema.PhoneNumber_metadata);
            fieldDef.getType().setId(BondDataType.BT_STRING);
            structDef.getFields().add(fieldDef);

            return structPos;
        }
    }
}
