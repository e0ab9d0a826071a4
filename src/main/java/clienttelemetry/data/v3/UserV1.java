/*
 * Holds a Bond struct of user details (five strings, two nested structs and a string-to-string
 * map) and moves it to and from Bond protocol streams. Writing goes from write to writeImpl, which
 * emits fields 1 to 8 in id order and hands the two nested structs to their own writeImpl. Reading
 * goes from read to readImpl, which picks readTagged or readUntagged by the reader's capabilities.
 * Both read paths fill the objects that reset created, so the nested structs and the map must
 * already exist, and map entries are added to whatever the map holds. The nested Schema class
 * builds the metadata and SchemaDef once when it loads, and getField and setField expose the same
 * ids 1 to 8 for reflective access.
 */
package clienttelemetry.data.v3;

import com.microsoft.bond.BondDataType;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Basic user info
 */
public class UserV1 implements BondSerializable, com.microsoft.bond.BondMirror
{
    /**
     * Username
     */
    private String Username;
    public final String getUsername() { return this.Username; }
    public final void setUsername(String value) { this.Username = value; }

    /**
     * Username's prefix
     */
    private String Prefix;
    public final String getPrefix() { return this.Prefix; }
    public final void setPrefix(String value) { this.Prefix = value; }

    /**
     * UI version
     */
    private String UiVersion;
    public final String getUiVersion() { return this.UiVersion; }
    public final void setUiVersion(String value) { this.UiVersion = value; }

    /**
     * Endpoint
     */
    private String endpoint;
    public final String getEndpoint() { return this.endpoint; }
    public final void setEndpoint(String value) { this.endpoint = value; }

    /**
     * Endpoint type
     */
    private String EndpointType;
    public final String getEndpointType() { return this.EndpointType; }
    public final void setEndpointType(String value) { this.EndpointType = value; }

    /**
     * Pstn user object
     */
    private Pstn pstn;
    /**
     * Reading never creates a Pstn. readTagged and readUntagged read into the object held here, so
     * it must be non-null before any read.
     */
    public final Pstn getPstn() { return this.pstn; }
    public final void setPstn(Pstn value) { this.pstn = value; }

    /**
     * Composite endpoint object
     */
    private Endpoint EndpointComposite;
    public final Endpoint getEndpointComposite() { return this.EndpointComposite; }
    public final void setEndpointComposite(Endpoint value) { this.EndpointComposite = value; }

    /**
     * User dictionary for extended properties
     */
    private HashMap<String, String> UserExtension;
    /**
     * Returns the live map, not a copy. writeImpl calls size() on it and
     * readFieldImpl_UserExtension puts entries straight into it, so it must be non-null when
     * writing or reading.
     */
    public final HashMap<String, String> getUserExtension() { return this.UserExtension; }
    public final void setUserExtension(HashMap<String, String> value) { this.UserExtension = value; }

    /**
     * Maps a schema field id to its backing field, using the same ids 1 to 8 that
     * Schema.getStructDef assigns. An id outside that range returns null, which looks the same as
     * a field whose value is null.
     */
    public Object getField(com.microsoft.bond.FieldDef fieldDef)
    {
        switch (fieldDef.getId())
        {
            case 1:
                return this.Username;
            case 2:
                return this.Prefix;
            case 3:
                return this.UiVersion;
            case 4:
                return this.endpoint;
            case 5:
                return this.EndpointType;
            case 6:
                return this.pstn;
            case 7:
                return this.EndpointComposite;
            case 8:
                return this.UserExtension;
            default:
                return null;
        }
    }

    /**
     * Casts the value to the field's type by id, so a value of the wrong class throws
     * ClassCastException. At id 8 the generic cast is unchecked through erasure, so only the
     * HashMap class itself is checked. Ids not in 1 to 8 are ignored.
     */
    public void setField(com.microsoft.bond.FieldDef fieldDef, Object value)
    {
        switch (fieldDef.getId())
        {
            case 1:
                this.Username = (String)value;
                break;
            case 2:
                this.Prefix = (String)value;
                break;
            case 3:
                this.UiVersion = (String)value;
                break;
            case 4:
                this.endpoint = (String)value;
                break;
            case 5:
                this.EndpointType = (String)value;
                break;
            case 6:
                this.pstn = (Pstn)value;
                break;
            case 7:
                this.EndpointComposite = (Endpoint)value;
                break;
            case 8:
                this.UserExtension = (HashMap<String, String>)value;
                break;
        }
    }

    /**
     * Create an instance of the type described by the specified schema
     *
     * @param structDef the struct definition to create
     * @return the created object
     */
    public com.microsoft.bond.BondMirror createInstance(com.microsoft.bond.StructDef structDef)
    {
        // Metadata is compared by reference, so only the exact static objects owned by Pstn.Schema
        // and Endpoint.Schema match. A different Metadata with equal contents falls through.
        if (Pstn.Schema.metadata == structDef.getMetadata())
            return new Pstn();
        else if (Endpoint.Schema.metadata == structDef.getMetadata())
            return new Endpoint();

        // Any other struct definition yields null, including UserV1's own.
        return null;
    }

    /**
     * Gets the schema of this type
     *
     * @return schema of type
     */
    public SchemaDef getSchema()
    {
        // Every instance returns the one SchemaDef built in Schema's static initializer.
        return UserV1.getRuntimeSchema();
    }

    /**
     * Gets the runtime schema of type
     *
     * @return schema of type
     */
    public static SchemaDef getRuntimeSchema()
    {
        return Schema.schemaDef;
    }

    /**
     * Create a new instance of UserV1
     */
    public UserV1()
    {
        // Starting from reset gives every field a non-null value, which both read paths and
        // writeImpl depend on.
        this.reset();
    }

    /**
     * Resets the object to its default state
     */
    public void reset()
    {
        this.reset("UserV1", "clienttelemetry.data.v3.UserV1");
    }

    /**
     * Resets the object to its default state
     *
     * @param fullName runtime name of type
     * @param qualifiedName full name of type
     */
    protected void reset(String fullName, String qualifiedName)
    {
        this.setUsername("");
        this.setPrefix("");
        this.setUiVersion("");
        this.setEndpoint("");
        this.setEndpointType("");
        // Fresh nested objects replace the old ones, so a Pstn or Endpoint fetched earlier through
        // a getter is no longer attached to this object after a reset.
        this.setPstn(new Pstn());
        this.setEndpointComposite(new Endpoint());
        // The existing map is kept and then cleared, not replaced, so a reference fetched earlier
        // through getUserExtension stays attached and sees the emptied map. A null map is replaced
        // with a new HashMap first so that clear cannot fail.
        this.setUserExtension(this.getUserExtension() == null ? new HashMap<>() : this.getUserExtension());
        this.getUserExtension().clear();
    }

    /**
     * Unmarshal struct from the specified stream.
     *
     * @param inputStream stream representing a serialized object
     */
    public void unmarshal(InputStream inputStream) throws IOException
    {
        // Hands the stream and this object to Bond's Marshaler, which fills the fields in place.
        Marshaler.unmarshal(inputStream, this);
    }

    /**
     * Unmarshal struct from the specified stream using the specified schema.
     *
     * @param inputStream stream representing a serialized object
     * @param schema the schema to use for unmarshalling the object
     */
    public void unmarshal(InputStream inputStream, com.microsoft.bond.BondSerializable schema) throws IOException
    {
        // The schema argument is cast to SchemaDef, so a BondSerializable of any other class
        // throws ClassCastException before anything is read.
        Marshaler.unmarshal(inputStream, (SchemaDef)schema, this);
    }

    /**
     * Deserialize struct
     *
     * @param reader reader to use
     */
    public void read(ProtocolReader reader) throws IOException
    {
        // readBegin and readEnd frame the whole payload once. Nested structs are read through
        // readImpl instead, so they do not repeat this framing.
        reader.readBegin();
        this.readImpl(reader);
        reader.readEnd();
    }

    /**
     * Deserialize struct
     *
     * @param reader reader to use
     */
    public void readImpl(ProtocolReader reader) throws IOException
    {
        // Untagged protocols carry no field ids, so their fields can only be read by position.
        // Tagged protocols are read field by field by id.
        if (!reader.hasCapability(ProtocolCapability.TAGGED)) {
            this.readUntagged(reader, false);
        } else if (this.readTagged(reader, false)) {
            // readTagged returns true when the struct ended with a BT_STOP_BASE marker rather than
            // BT_STOP. skipPartialStruct then consumes the rest of the struct, so the reader is
            // left after it.
            ReadHelper.skipPartialStruct(reader);
        }
    }

    /**
     * Deserialize struct
     *
     * @param reader reader to use
     * @param schema schema of struct
     */
    public void read(ProtocolReader reader, BondSerializable schema) throws IOException
    {
    }

    /**
     * Deserialize struct
     *
     * @param reader for reading
     * @param isBase skip struct begin and end
     */
    protected void readUntagged(ProtocolReader reader, boolean isBase) throws IOException
    {
        // With CAN_OMIT_FIELDS, each field is preceded by a flag that says whether it was left
        // out. Without it, every field is present and is read in turn.
        boolean canOmitOptional = reader.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);
        reader.readStructBegin(isBase);
        // The body runs exactly once; it only groups the positional reads.
        do
        {
            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                // The order of these reads must match writeImpl's order, ids 1 to 8, because
                // untagged data has nothing else to line the fields up. A field flagged as omitted
                // keeps whatever value it held before the read.
                this.Username = reader.readString();
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                this.Prefix = reader.readString();
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                this.UiVersion = reader.readString();
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                this.endpoint = reader.readString();
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                this.EndpointType = reader.readString();
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                // Reads into the Pstn created by reset instead of building a new one.
                this.pstn.read(reader);
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                this.EndpointComposite.read(reader);
            }

            if (!canOmitOptional || !reader.readFieldOmitted())
            {
                // An untagged stream carries no field type, so BT_MAP is supplied here and the
                // type check inside readFieldImpl_UserExtension always passes on this path.
                this.readFieldImpl_UserExtension(reader, BondDataType.BT_MAP);
            }
        }
        while (false);
        reader.readStructEnd();
    }

    /**
     * Deserialize struct
     *
     * @param reader for reading
     * @param isBase skip struct begin and end
     */
    protected boolean readTagged(ProtocolReader reader, boolean isBase) throws IOException
    {
        reader.readStructBegin(isBase);
        ProtocolReader.FieldTag field;
        while(true)
        {
            // Each tag gives the field id and its wire type. The loop keeps going until one of the
            // two stop markers appears.
            field = reader.readFieldBegin();
            if (field.type == BondDataType.BT_STOP || field.type == BondDataType.BT_STOP_BASE)
            {
                break;
            }
            switch (field.id)
            {
                case 1:
                    // The wire type from the payload is passed along, so ReadHelper reads the
                    // string according to the type the payload declared rather than an assumed
                    // one.
                    this.Username = ReadHelper.readString(reader, field.type);
                    break;
                case 2:
                    this.Prefix = ReadHelper.readString(reader, field.type);
                    break;
                case 3:
                    this.UiVersion = ReadHelper.readString(reader, field.type);
                    break;
                case 4:
                    this.endpoint = ReadHelper.readString(reader, field.type);
                    break;
                case 5:
                    this.EndpointType = ReadHelper.readString(reader, field.type);
                    break;
                case 6:
                    // A nested struct must be tagged BT_STRUCT. It is read with readImpl because
                    // its contents sit inside this struct and are not a separate payload.
                    ReadHelper.validateType(field.type, BondDataType.BT_STRUCT);
                    this.pstn.readImpl(reader);
                    break;
                case 7:
                    ReadHelper.validateType(field.type, BondDataType.BT_STRUCT);
                    this.EndpointComposite.readImpl(reader);
                    break;
                case 8:
                    // The tag's own type is passed, so a field 8 that is not a map fails the check
                    // at the start of the helper.
                    this.readFieldImpl_UserExtension(reader, field.type);
                    break;
                default:
                    // Ids this struct does not define are skipped by their wire type, so the
                    // reader stays aligned with the next field tag.
                    reader.skip(field.type);
                    break;
            }

            // Closes every field, including skipped ones, before the next tag is read.
            reader.readFieldEnd();
        }

        // After the loop, field still holds the stop tag that ended it, and that tag tells which
        // of the two stop markers it was.
        boolean hasBase = (field.type == BondDataType.BT_STOP_BASE);

        reader.readStructEnd();

        return hasBase;
    }

    /**
     * Adds entries to the existing map without clearing it first, so reading into an object that
     * was not reset merges the old entries with the new ones. A duplicate key keeps the later
     * value, as HashMap.put replaces it.
     */
    private void
    readFieldImpl_UserExtension(ProtocolReader reader, BondDataType typeInPayload)
        throws IOException
    {
        // The field must arrive as a map; the key and value types are checked per entry by
        // ReadHelper below.
        ReadHelper.validateType(typeInPayload, BondDataType.BT_MAP);

        ProtocolReader.MapTag mapTag = reader.readMapContainerBegin();
        // The size from the container header drives the loop. A size of 0 reads no entries but
        // still consumes the container end.
        int mapSize = mapTag.size;

        String fieldKey1;
        String fieldValue2;
        for (int i = 0; i < mapSize; i++)
        {
            // Each entry is a key followed by its value, read with the types declared in the map
            // header. For example, a size of 2 reads key, value, key, value.
            fieldKey1 = ReadHelper.readString(reader, mapTag.keyType);
            fieldValue2 = ReadHelper.readString(reader, mapTag.valueType);
            this.UserExtension.put(fieldKey1, fieldValue2);
        }

        reader.readContainerEnd();
    }

    /**
     * Serialize struct
     *
     * @param writer writer to use
     */
    public void marshal(ProtocolWriter writer) throws IOException
    {
        // Hands this object and the writer to Bond's Marshaler.
        Marshaler.marshal(this, writer);
    }

    /**
     * Serialize struct
     *
     * @param writer writer to use
     */
    public void write(ProtocolWriter writer) throws IOException
    {
        ProtocolWriter firstPassWriter;

        writer.writeBegin();

        // A writer that supplies a first-pass writer gets the whole struct twice, first through
        // that writer and then through itself. So writeImpl must produce the same sequence of
        // calls both times, and the fields must not change between the two passes.
        firstPassWriter = writer.getFirstPassWriter();
        if (firstPassWriter != null)
        {
            this.writeImpl(firstPassWriter, false);
            this.writeImpl(writer, false);
        }
        else
        {
            this.writeImpl(writer, false);
        }

        writer.writeEnd();
    }

    /**
     * Serialize struct
     *
     * @param writer for writing
     * @param isBase skip struct begin and end
     */
    public void writeImpl(ProtocolWriter writer, boolean isBase) throws IOException
    {
        // Omission is only possible when the protocol supports it. Otherwise every field is
        // written in full.
        boolean canOmitOptional = writer.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);

        writer.writeStructBegin(Schema.metadata, isBase);

        // When omission is allowed and the value matches the metadata default, only an omitted
        // marker carrying the type, id and metadata is written. Any other value gets a field
        // begin, the value and a field end. Ids 2 to 5 below follow the same pattern.
        if (canOmitOptional && this.Username == Schema.Username_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 1, Schema.Username_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 1, Schema.Username_metadata);
            writer.writeString(this.Username);
            writer.writeFieldEnd();
        }

        if (canOmitOptional && this.Prefix == Schema.Prefix_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 2, Schema.Prefix_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 2, Schema.Prefix_metadata);
            writer.writeString(this.Prefix);
            writer.writeFieldEnd();
        }

        if (canOmitOptional && this.UiVersion == Schema.UiVersion_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 3, Schema.UiVersion_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 3, Schema.UiVersion_metadata);
            writer.writeString(this.UiVersion);
            writer.writeFieldEnd();
        }

        if (canOmitOptional && this.endpoint == Schema.Endpoint_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 4, Schema.Endpoint_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 4, Schema.Endpoint_metadata);
            writer.writeString(this.endpoint);
            writer.writeFieldEnd();
        }

        if (canOmitOptional && this.EndpointType == Schema.EndpointType_metadata.getDefault_value().getString_value())
        {
            writer.writeFieldOmitted(BondDataType.BT_STRING, 5, Schema.EndpointType_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_STRING, 5, Schema.EndpointType_metadata);
            writer.writeString(this.EndpointType);
            writer.writeFieldEnd();
        }

        // The nested structs are always written in full and never omitted. Going through writeImpl
        // adds no payload framing, which pairs with the readImpl calls in readTagged.
        writer.writeFieldBegin(BondDataType.BT_STRUCT, 6, Schema.Pstn_metadata);
        this.pstn.writeImpl(writer, /*isBase*/ false);
        writer.writeFieldEnd();

        writer.writeFieldBegin(BondDataType.BT_STRUCT, 7, Schema.EndpointComposite_metadata);
        this.EndpointComposite.writeImpl(writer, /*isBase*/ false);
        writer.writeFieldEnd();

        // An empty map is omitted when the protocol allows it. With 0 entries and no omission, it
        // is written as a container of size 0 instead.
        int userExtensionSize = this.getUserExtension().size();
        if (canOmitOptional && userExtensionSize == 0)
        {
            writer.writeFieldOmitted(BondDataType.BT_MAP, 8, Schema.UserExtension_metadata);
        }
        else
        {
            writer.writeFieldBegin(BondDataType.BT_MAP, 8, Schema.UserExtension_metadata);
            // The count written in the header must equal the number of entries that follow. Both
            // come from the same map, so the map must not change during the write.
            writer.writeContainerBegin(this.getUserExtension().size(), BondDataType.BT_STRING, BondDataType.BT_STRING);
            // HashMap iteration order is unspecified, so two equal maps may write their entries in
            // different orders.
            for(Map.Entry<String, String> entry : this.getUserExtension().entrySet())
            {
                writer.writeString(entry.getKey());
                writer.writeString(entry.getValue());
            }

            writer.writeContainerEnd();
            writer.writeFieldEnd();
        }

        // Passes isBase through so that the end marker matches the writeStructBegin above.
        writer.writeStructEnd(isBase);
    }

    @Override
    public BondSerializable clone()
    {
        return null;
    }

    /**
     * Null gives false. Any other object is cast to UserV1, so an object of an unrelated class
     * throws ClassCastException instead of returning false.
     */
    public boolean memberwiseCompare(Object obj)
    {
        boolean isMemberwiseEqual = false;

        if (obj != null)
        {
            UserV1 that = (UserV1)obj;

            // The && keeps the deep pass from running unless the quick pass has matched. The deep
            // pass calls methods on that's fields after checking only this side's fields for null,
            // so it relies on the quick pass having matched nullness first.
            if (this.memberwiseCompareQuick(that) && this.memberwiseCompareDeep(that))
            {
                isMemberwiseEqual = true;
            }
        }

        return isMemberwiseEqual;
    }

    /**
     * Each check runs only while all earlier checks passed. For each string, both sides must be
     * null or both non-null, and then the lengths must be equal. For example, "ab" against "abc"
     * fails on length without any characters being compared. The two nested structs are compared
     * in the deep pass instead.
     */
    protected boolean memberwiseCompareQuick(UserV1 that)
    {
        boolean isMemberwiseEqual = true;

        if (isMemberwiseEqual)
        {
            if ((this.Username == null) == (that.Username == null))
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            // The null check above means that.Username is non-null here whenever this.Username is,
            // so the length call on it cannot throw.
            if (this.Username == null || this.Username.length() == that.Username.length())
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if ((this.Prefix == null) == (that.Prefix == null))
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if (this.Prefix == null || this.Prefix.length() == that.Prefix.length())
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if ((this.UiVersion == null) == (that.UiVersion == null))
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if (this.UiVersion == null || this.UiVersion.length() == that.UiVersion.length())
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if ((this.endpoint == null) == (that.endpoint == null))
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if (this.endpoint == null || this.endpoint.length() == that.endpoint.length())
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if ((this.EndpointType == null) == (that.EndpointType == null))
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if (this.EndpointType == null || this.EndpointType.length() == that.EndpointType.length())
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            if ((this.UserExtension == null) == (that.UserExtension == null))
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        if (isMemberwiseEqual)
        {
            // Checking the map sizes here lets the deep pass look up only this map's keys in the
            // other map. Equal sizes, together with every key being present, mean the two key sets
            // are the same.
            if (this.UserExtension == null || this.UserExtension.size() == that.UserExtension.size())
            {
                isMemberwiseEqual = true;
            }
            else
            {
                isMemberwiseEqual = false;
            }
        }

        return isMemberwiseEqual;
    }

    /**
     * Relies on the quick pass having run first. A non-null field is compared with equals, and a
     * null field counts as a match because the quick pass already required the other side to be
     * null as well.
     */
    protected boolean memberwiseCompareDeep(UserV1 that)
    {
        boolean isMemberwiseEqual = true;

        if (isMemberwiseEqual)
        {
            if (this.Username == null || this.Username.equals(that.Username))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        if (isMemberwiseEqual)
        {
            if (this.Prefix == null || this.Prefix.equals(that.Prefix))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        if (isMemberwiseEqual)
        {
            if (this.UiVersion == null || this.UiVersion.equals(that.UiVersion))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        if (isMemberwiseEqual)
        {
            if (this.endpoint == null || this.endpoint.equals(that.endpoint))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        if (isMemberwiseEqual)
        {
            if (this.EndpointType == null || this.EndpointType.equals(that.EndpointType))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        if (isMemberwiseEqual)
        {
            // Each nested struct is compared through its own memberwiseCompare.
            if (this.pstn == null || this.pstn.memberwiseCompare(that.pstn))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        if (isMemberwiseEqual)
        {
            if (this.EndpointComposite == null || this.EndpointComposite.memberwiseCompare(that.EndpointComposite))
                isMemberwiseEqual = true;
            else
                isMemberwiseEqual = false;
        }

        // A null or empty map needs no entry walk, because the quick pass already required the
        // other map to match its nullness and size.
        if (isMemberwiseEqual && this.UserExtension != null && this.UserExtension.size() != 0)
        {
            for(Map.Entry<String, String> entry : this.UserExtension.entrySet())
            {
                String fieldKey1 = entry.getKey();
                String fieldValue1 = entry.getValue();
                // get returns null both for a missing key and for a key mapped to null, so the
                // next line checks containsKey separately.
                String fieldValue2 = that.UserExtension.get(fieldKey1);
                if (isMemberwiseEqual && that.UserExtension.containsKey(entry.getKey()))
                    isMemberwiseEqual = true;
                else
                    isMemberwiseEqual = false;
                if (isMemberwiseEqual)
                {
                    if ((fieldValue1 == null) == (fieldValue2 == null))
                        isMemberwiseEqual = true;
                    else
                        isMemberwiseEqual = false;
                    if (isMemberwiseEqual)
                    {
                        // Lengths are compared before equals, so for example "x" against "xy"
                        // fails without a character comparison.
                        if (fieldValue1 == null || fieldValue1.length() == fieldValue2.length())
                            isMemberwiseEqual = true;
                        else
                            isMemberwiseEqual = false;
                    }
                    if (isMemberwiseEqual)
                    {
                        if (fieldValue1 == null || fieldValue1.equals(fieldValue2))
                            isMemberwiseEqual = true;
                        else
                            isMemberwiseEqual = false;
                    }
                }
                // Stops at the first entry that does not match.
                if (isMemberwiseEqual)
                    isMemberwiseEqual = true;
                else
                    break;
            }
        }

        return isMemberwiseEqual;
    }

    /**
     * Holds the reflection data for UserV1, built once when this class loads. writeImpl hands
     * these Metadata objects to the writer, while createInstance and getStructDef compare them by
     * reference, so they must stay single shared instances.
     */
    public static class Schema
    {
        /**
         * Metadata of type
         */
        public static final Metadata metadata;
        /**
         * Per-field metadata, passed with each field in writeImpl and attached to each FieldDef in
         * getStructDef.
         */
        private static final Metadata Username_metadata;
        private static final Metadata Prefix_metadata;
        private static final Metadata UiVersion_metadata;
        private static final Metadata Endpoint_metadata;
        private static final Metadata EndpointType_metadata;
        private static final Metadata Pstn_metadata;
        private static final Metadata EndpointComposite_metadata;
        private static final Metadata UserExtension_metadata;

        /**
         * SchemaDef representation of type
         */
        public static final SchemaDef schemaDef;

        static
        {
            metadata = new Metadata();
            metadata.setName("UserV1");
            metadata.setQualified_name("clienttelemetry.data.v3.UserV1");

            Username_metadata = new Metadata();
            Username_metadata.setName("Username");

            Prefix_metadata = new Metadata();
            Prefix_metadata.setName("Prefix");

            UiVersion_metadata = new Metadata();
            UiVersion_metadata.setName("UiVersion");

            // The schema name for field 4 is "Endpoint", while the Java field is called endpoint;
            // the schema carries this name.
            Endpoint_metadata = new Metadata();
            Endpoint_metadata.setName("Endpoint");

            EndpointType_metadata = new Metadata();
            EndpointType_metadata.setName("EndpointType");

            Pstn_metadata = new Metadata();
            Pstn_metadata.setName("Pstn");

            EndpointComposite_metadata = new Metadata();
            EndpointComposite_metadata.setName("EndpointComposite");

            UserExtension_metadata = new Metadata();
            UserExtension_metadata.setName("UserExtension");

            // Built last because getTypeDef links the field metadata created above into the struct
            // definition.
            schemaDef = new SchemaDef();
            schemaDef.setRoot(getTypeDef(schemaDef));
        }

        /**
         * Gets a SchemaDef type definition for the specified schema.
         *
         * @param schema the schema definition to which the type definition should be added
         * @return TypeDef representation of type
         */
        public static com.microsoft.bond.TypeDef getTypeDef(com.microsoft.bond.SchemaDef schema)
        {
            // Returns a BT_STRUCT TypeDef that refers to UserV1's StructDef by its index in the
            // schema's struct list.
            com.microsoft.bond.TypeDef type = new com.microsoft.bond.TypeDef();
            type.setId(BondDataType.BT_STRUCT);
            type.setStruct_def(Schema.getStructDef(schema));
            return type;
        }

        /**
         * Returns the index of UserV1's StructDef in the schema, adding the definition if it is
         * not there yet. Matching by Metadata reference keeps a schema from gaining duplicate
         * entries when several fields refer to the same struct.
         */
        private static short getStructDef(com.microsoft.bond.SchemaDef schema)
        {
            short structDefIndex;

            for (structDefIndex = 0; structDefIndex < schema.getStructs().size(); structDefIndex++)
            {
                if (schema.getStructs().get(structDefIndex).getMetadata() == Schema.metadata)
                {
                    // For example, a schema that already lists two structs with UserV1 second
                    // returns 1 and adds nothing.
                    return structDefIndex;
                }
            }

            StructDef struct = new StructDef();
            // The struct is added to the list before its fields are built, so a nested type
            // definition that led back to UserV1 would find it with the loop above instead of
            // recursing without end.
            schema.getStructs().add(struct);
            struct.setMetadata(Schema.metadata);

            FieldDef usernameField = new FieldDef();
            usernameField.setId((short)1);
            usernameField.setMetadata(Schema.Username_metadata);
            usernameField.getType().setId(BondDataType.BT_STRING);
            struct.getFields().add(usernameField);

            FieldDef prefixField = new FieldDef();
            prefixField.setId((short)2);
            prefixField.setMetadata(Schema.Prefix_metadata);
            prefixField.getType().setId(BondDataType.BT_STRING);
            struct.getFields().add(prefixField);

            FieldDef uiVersionField = new FieldDef();
            uiVersionField.setId((short)3);
            uiVersionField.setMetadata(Schema.UiVersion_metadata);
            uiVersionField.getType().setId(BondDataType.BT_STRING);
            struct.getFields().add(uiVersionField);

            FieldDef endpointField = new FieldDef();
            endpointField.setId((short)4);
            endpointField.setMetadata(Schema.Endpoint_metadata);
            endpointField.getType().setId(BondDataType.BT_STRING);
            struct.getFields().add(endpointField);

            FieldDef endpointTypeField = new FieldDef();
            endpointTypeField.setId((short)5);
            endpointTypeField.setMetadata(Schema.EndpointType_metadata);
            endpointTypeField.getType().setId(BondDataType.BT_STRING);
            struct.getFields().add(endpointTypeField);

            FieldDef pstnField = new FieldDef();
            pstnField.setId((short)6);
            pstnField.setMetadata(Schema.Pstn_metadata);
            // Pstn registers its own StructDef in the same schema and returns a TypeDef that
            // points to it.
            pstnField.setType(Pstn.Schema.getTypeDef(schema));
            struct.getFields().add(pstnField);

            FieldDef endpointCompositeField = new FieldDef();
            endpointCompositeField.setId((short)7);
            endpointCompositeField.setMetadata(Schema.EndpointComposite_metadata);
            endpointCompositeField.setType(Endpoint.Schema.getTypeDef(schema));
            struct.getFields().add(endpointCompositeField);

            FieldDef userExtensionField = new FieldDef();
            userExtensionField.setId((short)8);
            userExtensionField.setMetadata(Schema.UserExtension_metadata);
            // A map type needs both a key TypeDef and an element TypeDef, and both are created
            // here before their ids are set to string.
            userExtensionField.getType().setId(BondDataType.BT_MAP);
            userExtensionField.getType().setKey(new TypeDef());
            userExtensionField.getType().setElement(new TypeDef());
            userExtensionField.getType().getKey().setId(BondDataType.BT_STRING);
            userExtensionField.getType().getElement().setId(BondDataType.BT_STRING);
            struct.getFields().add(userExtensionField);

            // After the loop finds no match, structDefIndex equals the list's old size, which is
            // where the new struct was added. For example, the empty SchemaDef in the static block
            // gives 0, so the root type points at index 0.
            return structDefIndex;
        }
    }
}
