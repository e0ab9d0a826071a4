/*
 * Holds three string fields of a conference record and moves them to and from Bond protocol
 * readers and writers. Reading enters through read, which picks readTagged or readUntagged by the
 * reader's TAGGED capability, and writing enters through write, which runs writeImpl once or twice
 * depending on whether the writer offers a first-pass writer. getField and setField map the ids 1,
 * 2 and 3 to the same fields the readers and writers use, and the nested Schema class builds the
 * static metadata and SchemaDef those paths refer to. Equality is tested in two stages: a
 * null-and-length pass, then an equals pass.
 */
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

import java.io.IOException;
import java.io.InputStream;

/**
 * Mutable and unsynchronized; the constructor resets every field, so each new instance starts with
 * all three strings set.
 */
public class Conference implements BondSerializable, BondMirror {
	/**
	 * Name of conference
	 * 
	 */

	private String ConferenceUri;

	/**
	 * Domain name hosting the conference
	 * 
	 */

	private String DomainName;

	/**
	 * Field id 3, read and written as BT_STRING like the other two fields.
	 */
	private String UriScheme;

	@Override
	public BondSerializable clone() {
		return null;
	}

	/**
	 * Name of conference
	 * 
	 * @return Name of conference
	 */

	public final String getConferenceUri() {
		return this.ConferenceUri;
	}

	/**
	 * Name of conference
	 * 
	 * @param value
	 *            Name of conference
	 */

	public final void setConferenceUri(String value) {
		this.ConferenceUri = value;
	}

	/**
	 * Domain name hosting the conference
	 * 
	 * @return Domain name hosting the conference
	 */

	public final String getDomainName() {
		return this.DomainName;
	}

	/**
	 * Domain name hosting the conference
	 * 
	 * @param value
	 *            Domain name hosting the conference
	 */

	public final void setDomainName(String value) {
		this.DomainName = value;
	}

	public final String getUriScheme() {
		return this.UriScheme;
	}

	public final void setUriScheme(String value) {
		this.UriScheme = value;
	}

	/**
	 * Looks a field up by its Bond id rather than its name, so these ids must stay in step with
	 * the FieldDef ids built in Schema.getStructDef; any other id returns null.
	 */
	public Object getField(FieldDef fieldDef) {
		String result = null;
		switch (fieldDef.getId()) {
		case 1: {
			result = this.ConferenceUri;
			break;
		}
		case 2: {
			result = this.DomainName;
			break;
		}
		case 3: {
			result = this.UriScheme;
			break;
		}
		default: {
			break;
		}
		}
		return result;
	}

	/**
	 * Assigns by id with an unchecked cast, so a non-String value for ids 1 to 3 throws
	 * ClassCastException; any other id is ignored.
	 */
	public void setField(FieldDef fieldDef, Object value) {
		switch (fieldDef.getId()) {
		case 1: {
			this.ConferenceUri = (String) value;
			break;
		}
		case 2: {
			this.DomainName = (String) value;
			break;
		}
		case 3: {
			this.UriScheme = (String) value;
			break;
		}
		default: {
			break;
		}
		}
	}

	public BondMirror createInstance(StructDef structDef) {
		return null;
	}

	public SchemaDef getSchema() {
		return Conference.getRuntimeSchema();
	}

	/**
	 * Every instance returns the same static SchemaDef, built once when the Schema class is first
	 * loaded.
	 */
	public static SchemaDef getRuntimeSchema() {
		return Conference.Schema.schemaDef;
	}

	public Conference() {
		this.reset();
	}

	public void reset() {
		this.reset("Conference", "clienttelemetry.data.v3.Conference");
	}

	/**
	 * Sets all three fields to empty strings whatever the arguments are, so a new or reset
	 * instance has no null fields.
	 */
	protected void reset(String name, String qualifiedName) {
		this.ConferenceUri = "";
		this.DomainName = "";
		this.UriScheme = "";
	}

	public void unmarshal(InputStream input) throws IOException {
		com.microsoft.bond.internal.Marshaler.unmarshal(input, this);
	}

	public void unmarshal(InputStream input, BondSerializable schema)
			throws IOException {
		com.microsoft.bond.internal.Marshaler.unmarshal(input,
				(SchemaDef) schema, this);
	}

	/**
	 * readImpl must be bracketed by readBegin and readEnd on the same reader.
	 */
	public void read(ProtocolReader reader) throws IOException {
		reader.readBegin();
		this.readImpl(reader);
		reader.readEnd();
	}

	/**
	 * A tagged reader carries field ids, so readTagged is used; if it stopped on a BT_STOP_BASE
	 * marker, the remaining part of the struct is passed over with ReadHelper.skipPartialStruct.
	 */
	public void readImpl(ProtocolReader reader) throws IOException {
		if (!reader.hasCapability(ProtocolCapability.TAGGED)) {
			this.readUntagged(reader, false);
		} else if (this.readTagged(reader, false)) {
			com.microsoft.bond.internal.ReadHelper.skipPartialStruct(reader);
		}
	}

	public void read(ProtocolReader reader, BondSerializable schema)
			throws IOException {
		/* not implemented */
	}

	/**
	 * An untagged stream has no ids, so the fields are read strictly in id order 1, 2, 3. When the
	 * protocol can omit fields, each field is preceded by an omitted flag, and an omitted field
	 * keeps its current value.
	 */
	protected void readUntagged(ProtocolReader reader, boolean base)
			throws IOException {
		boolean canOmitFields = reader
				.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);
		boolean isBase = base;
		reader.readStructBegin(isBase);
		if (!canOmitFields || !reader.readFieldOmitted()) {
			this.ConferenceUri = reader.readString();
		}
		if (!canOmitFields || !reader.readFieldOmitted()) {
			this.DomainName = reader.readString();
		}
		if (!canOmitFields || !reader.readFieldOmitted()) {
			this.UriScheme = reader.readString();
		}
		reader.readStructEnd();
	}

	/**
	 * Reads tagged fields until a BT_STOP or BT_STOP_BASE tag. Ids 1 to 3 go through
	 * ReadHelper.readString with the wire type, and any other id is skipped by its type, so
	 * unknown fields do not stop the read. Returns true only when the loop ended on BT_STOP_BASE.
	 */
	protected boolean readTagged(ProtocolReader reader, boolean base)
			throws IOException {
		boolean isBaseStop = false;
		boolean isBase = base;
		ProtocolReader.FieldTag fieldTag;
		reader.readStructBegin(isBase);
		while (((fieldTag = reader.readFieldBegin()).type != BondDataType.BT_STOP && fieldTag.type != BondDataType.BT_STOP_BASE)) {
			switch (fieldTag.id) {
			case 1: {
				this.ConferenceUri = com.microsoft.bond.internal.ReadHelper
						.readString(reader, fieldTag.type);
				break;
			}
			case 2: {
				this.DomainName = com.microsoft.bond.internal.ReadHelper
						.readString(reader, fieldTag.type);
				break;
			}
			case 3: {
				this.UriScheme = com.microsoft.bond.internal.ReadHelper
						.readString(reader, fieldTag.type);
				break;
			}
			default: {
				reader.skip(fieldTag.type);
				break;
			}
			}
			reader.readFieldEnd();
		}
		isBaseStop = fieldTag.type == BondDataType.BT_STOP_BASE;
		reader.readStructEnd();
		return isBaseStop;
	}

	public void marshal(ProtocolWriter writer) throws IOException {
		com.microsoft.bond.internal.Marshaler.marshal(this, writer);
	}

	/**
	 * With a first-pass writer the same writeImpl runs on it first and then on the main writer;
	 * without one, only the main pass runs.
	 */
	public void write(ProtocolWriter writer) throws IOException {
		writer.writeBegin();
		ProtocolWriter firstWriter = writer.getFirstPassWriter();
		boolean isBase = false;
		if (firstWriter != null) {
			this.writeImpl(firstWriter, isBase);
			this.writeImpl(writer, isBase);
		} else {
			this.writeImpl(writer, isBase);
		}
		writer.writeEnd();
	}

	/**
	 * Writes fields 1, 2 and 3 in that order with their ids and metadata. When the writer can omit
	 * fields, a field holding the same String object as its metadata default is written as omitted
	 * instead.
	 */
	public void writeImpl(ProtocolWriter writer, boolean base)
			throws IOException {
		boolean canOmitFields = writer
				.hasCapability(ProtocolCapability.CAN_OMIT_FIELDS);
		boolean isBase = base;
		writer.writeStructBegin(Conference.Schema.metadata, isBase);
		// The test is reference identity (==), not equals, so a string that is equal but a
		// distinct object is written in full.
		if (canOmitFields
				&& this.ConferenceUri == Conference.Schema.ConferenceUri_metadata
						.getDefault_value().getString_value()) {
			writer.writeFieldOmitted(BondDataType.BT_STRING, 1,
					Conference.Schema.ConferenceUri_metadata);
		} else {
			writer.writeFieldBegin(BondDataType.BT_STRING, 1,
					Conference.Schema.ConferenceUri_metadata);
			writer.writeString(this.ConferenceUri);
			writer.writeFieldEnd();
		}
		if (canOmitFields
				&& this.DomainName == Conference.Schema.DomainName_metadata
						.getDefault_value().getString_value()) {
			writer.writeFieldOmitted(BondDataType.BT_STRING, 2,
					Conference.Schema.DomainName_metadata);
		} else {
			writer.writeFieldBegin(BondDataType.BT_STRING, 2,
					Conference.Schema.DomainName_metadata);
			writer.writeString(this.DomainName);
			writer.writeFieldEnd();
		}
		if (canOmitFields
				&& this.UriScheme == Conference.Schema.UriScheme_metadata
						.getDefault_value().getString_value()) {
			writer.writeFieldOmitted(BondDataType.BT_STRING, 3,
					Conference.Schema.UriScheme_metadata);
		} else {
			writer.writeFieldBegin(BondDataType.BT_STRING, 3,
					Conference.Schema.UriScheme_metadata);
			writer.writeString(this.UriScheme);
			writer.writeFieldEnd();
		}
		writer.writeStructEnd(isBase);
	}

	/**
	 * Casts other to Conference, so an object of another type throws ClassCastException, while
	 * null gives false. The && runs the cheap length pass first and skips the equals pass when it
	 * fails.
	 */
	public boolean memberwiseCompare(Object other) {
		boolean result = false;
		if (other != null) {
			Conference that = (Conference) other;
			result = this.memberwiseCompareQuick(that)
					&& this.memberwiseCompareDeep(that);
		}
		return result;
	}

	/**
	 * Checks that each field is null on both sides or on neither, and that set fields have the
	 * same length. For example, "abc" against "abd" passes here and is left for the deep pass.
	 */
	protected boolean memberwiseCompareQuick(Conference that) {
		boolean result = true;
		result = result
				&& (this.ConferenceUri == null) == (that.ConferenceUri == null);
		result = result
				&& (this.ConferenceUri == null || this.ConferenceUri.length() == that.ConferenceUri
						.length());
		result = result && (this.DomainName == null) == (that.DomainName == null);
		result = result
				&& (this.DomainName == null || this.DomainName.length() == that.DomainName
						.length());
		result = result && (this.UriScheme == null) == (that.UriScheme == null);
		result = result
				&& (this.UriScheme == null || this.UriScheme.length() == that.UriScheme
						.length());
		return result;
	}

	/**
	 * Runs equals for each field that is non-null on this side; matching nulls were already
	 * settled by the quick pass.
	 */
	protected boolean memberwiseCompareDeep(Conference that) {
		boolean result = true;
		result = result
				&& (this.ConferenceUri == null || this.ConferenceUri
						.equals(that.ConferenceUri));
		result = result
				&& (this.DomainName == null || this.DomainName
						.equals(that.DomainName));
		result = result
				&& (this.UriScheme == null || this.UriScheme
						.equals(that.UriScheme));
		return result;
	}

	/**
	 * Contains schema metadata for Conference
	 */
	public static class Schema {
		/**
		 * getStructDef finds this struct inside a SchemaDef by comparing against this exact
		 * object, not its name.
		 */
		public static final Metadata metadata = new Metadata();
		private static final Metadata ConferenceUri_metadata;
		private static final Metadata DomainName_metadata;
		private static final Metadata UriScheme_metadata;
		public static final SchemaDef schemaDef;

		static {
			metadata.setName("Conference");
			metadata.setQualified_name("clienttelemetry.data.v3.Conference");
			ConferenceUri_metadata = new Metadata();
			ConferenceUri_metadata.setName("ConferenceUri");
			DomainName_metadata = new Metadata();
			DomainName_metadata.setName("DomainName");
			UriScheme_metadata = new Metadata();
			UriScheme_metadata.setName("UriScheme");
			// The field metadata objects are created above this line so that getStructDef attaches
			// non-null metadata to each FieldDef.
			schemaDef = new SchemaDef();
			schemaDef.setRoot(Conference.Schema.getTypeDef(schemaDef));
		}

		/**
		 * Wraps the struct's index in a BT_STRUCT TypeDef, adding the struct to schema first if it
		 * is not already there.
		 */
		public static TypeDef getTypeDef(SchemaDef schema) {
			TypeDef result = new TypeDef();
			result.setId(BondDataType.BT_STRUCT);
			result.setStruct_def(Conference.Schema.getStructDef(schema));
			return result;
		}

		/**
		 * Returns the index of this struct in schema's struct list, matched by metadata reference.
		 * With no match, the loop leaves result equal to the old list size, and the new StructDef
		 * with its three string fields is appended at exactly that index. For example, with two
		 * structs and no match, result is 2 and the new struct lands at index 2.
		 */
		private static short getStructDef(SchemaDef schema) {
			short result = 0;
			for (result = 0; result < schema.getStructs().size(); ++result) {
				StructDef structDef = (StructDef) schema.getStructs().get(result);
				if (structDef.getMetadata() == Conference.Schema.metadata) {
					return result;
				}
			}
			StructDef structDef = new StructDef();
			schema.getStructs().add(structDef);
			structDef.setMetadata(Conference.Schema.metadata);
			FieldDef tempFieldDef = null;
			tempFieldDef = new FieldDef();
			tempFieldDef.setId((short) 1);
			tempFieldDef.setMetadata(Conference.Schema.ConferenceUri_metadata);
			tempFieldDef.getType().setId(BondDataType.BT_STRING);
			structDef.getFields().add(tempFieldDef);
			tempFieldDef = new FieldDef();
			tempFieldDef.setId((short) 2);
			tempFieldDef.setMetadata(Conference.Schema.DomainName_metadata);
			tempFieldDef.getType().setId(BondDataType.BT_STRING);
			structDef.getFields().add(tempFieldDef);
			tempFieldDef = new FieldDef();
			tempFieldDef.setId((short) 3);
			tempFieldDef.setMetadata(Conference.Schema.UriScheme_metadata);
			tempFieldDef.getType().setId(BondDataType.BT_STRING);
			structDef.getFields().add(tempFieldDef);
			return result;
		}
	}
}
