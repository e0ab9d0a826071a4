/*
 * Describes one property definition of a report template: its id, label, type string, flags,
 * integer default and range, and list of options. Instances move through Android Parcels, with
 * each boolean sent as a single byte. Equality uses Id alone, so collections treat two definitions
 * with the same Id as one item whatever their other fields hold.
 */
package mimeno.datacube.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ReportMetadataProperties implements Parcelable{

    private Guid Id;
    private String DisplayName;
    private String Type;
    private boolean IsOptional;
    private boolean UsedToDisplay;
    private boolean IsSelect;
    /**
     * DefaultValue, MinValue and MaxValue are plain ints; nothing in this class checks that the
     * default lies between min and max.
     */
    private int DefaultValue;
    private int MinValue;
    private int MaxValue;
    private boolean IsDefault;
    /**
     * May be null; the Parcel keeps null as null through writeStringList and
     * createStringArrayList.
     */
    private List<String> Options;
    private boolean oldOrNew;
    private boolean isMainProperty;

    public boolean isUsedToDisplay() {
        return UsedToDisplay;
    }

    public void setUsedToDisplay(boolean usedToDisplay) {
        UsedToDisplay = usedToDisplay;
    }

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public boolean isSelect() {
        return IsSelect;
    }

    public void setSelect(boolean select) {
        IsSelect = select;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public boolean isOptional() {
        return IsOptional;
    }

    public void setIsOptional(boolean optional) {
        IsOptional = optional;
    }

    public int getDefaultValue() {
        return DefaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        DefaultValue = defaultValue;
    }

    public int getMinValue() {
        return MinValue;
    }

    public void setMinValue(int minValue) {
        MinValue = minValue;
    }

    public int getMaxValue() {
        return MaxValue;
    }

    public void setMaxValue(int maxValue) {
        MaxValue = maxValue;
    }

    public List<String> getOptions() {
        return Options;
    }

    public void setOptions(List<String> options) {
        Options = options;
    }

    public boolean isOldOrNew() {
        return oldOrNew;
    }

    public void setOldOrNew(boolean oldOrNew) {
        this.oldOrNew = oldOrNew;
    }

    public boolean isMainProperty() {
        return isMainProperty;
    }

    public void setIsMainProperty(boolean isMainProperty) {
        this.isMainProperty = isMainProperty;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.Id);
        dest.writeString(this.DisplayName);
        dest.writeString(this.Type);
        // Booleans are written as 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte(this.IsOptional ? (byte) 1 : (byte) 0);
        dest.writeByte(this.UsedToDisplay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.IsSelect ? (byte) 1 : (byte) 0);
        dest.writeInt(this.DefaultValue);
        dest.writeInt(this.MinValue);
        dest.writeInt(this.MaxValue);
        // IsDefault sits between MaxValue and Options in the Parcel, and the constructor reads it
        // at the same position.
        dest.writeByte(this.IsDefault ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.Options);
        dest.writeByte(this.oldOrNew ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isMainProperty ? (byte) 1 : (byte) 0);
    }

    public ReportMetadataProperties() {
    }

    protected ReportMetadataProperties(Parcel in) {
        this.Id = (Guid) in.readSerializable();
        this.DisplayName = in.readString();
        this.Type = in.readString();
        this.IsOptional = in.readByte() != 0;
        this.UsedToDisplay = in.readByte() != 0;
        this.IsSelect = in.readByte() != 0;
        this.DefaultValue = in.readInt();
        this.MinValue = in.readInt();
        this.MaxValue = in.readInt();
        this.IsDefault = in.readByte() != 0;
        this.Options = in.createStringArrayList();
        this.oldOrNew = in.readByte() != 0;
        this.isMainProperty = in.readByte() != 0;
    }

    /**
     * Lets Parcel readers rebuild this type, one object at a time or as arrays.
     */
    public static final Creator<ReportMetadataProperties> CREATOR = new Creator<ReportMetadataProperties>() {
        @Override
        public ReportMetadataProperties createFromParcel(Parcel source) {
            return new ReportMetadataProperties(source);
        }

        @Override
        public ReportMetadataProperties[] newArray(int size) {
            return new ReportMetadataProperties[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class rather than instanceof, so a subclass instance never
        // equals a base-class instance.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReportMetadataProperties that = (ReportMetadataProperties) o;

        // True when both Ids are null, or when both are set and equal. For example, two objects
        // with the same Id but different DisplayName are equal.
        return !(getId() != null ? !getId().equals(that.getId()) : that.getId() != null);

    }

    @Override
    public int hashCode() {
        // Hashes only the Id, to match equals; a null Id hashes to 0. Changing Id while the object
        // is a key in a HashMap or an element of a HashSet leaves it in the wrong bucket.
        return getId() != null ? getId().hashCode() : 0;
    }
}
