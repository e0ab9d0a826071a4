/*
 * Describes one metadata property: name, type, storage fields, selectable options, default values
 * and a display-name JSON string. It parcels these fields for passing between Android components.
 * The display name is kept as raw text and turned into a DisplayName only on request, and that
 * cached object is not parcelled. The Parcel constructor reads fields back in the order
 * writeToParcel writes them.
 */
package mimeno.wishingwell.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MetaDataProperty  implements Parcelable {

    private String name = "";
    private String type = "";
    /**
     * The lists start empty rather than null because the Parcel constructor fills these existing
     * instances in place.
     */
    private List<String> storageFields = new ArrayList<>();
    private List<MetaDataOption> options = new ArrayList<>();
    private List<String> defaultValues = new ArrayList<>();

    private DisplayName displayName;
    /**
     * Raw JSON text behind the cached displayName. setDisplayName stores this text, and the parcel
     * carries it.
     */
    private String displayNameStr;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, type, storage fields, options, default values and the display-name string, in
     * that order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeStringList(storageFields);
        parcel.writeList(options);
        parcel.writeStringList(defaultValues);
        parcel.writeString(displayNameStr);
    }

    public static final Creator<MetaDataProperty> CREATOR = new Creator<MetaDataProperty>() {
        @Override
        public MetaDataProperty createFromParcel(Parcel parcel) {
            return new MetaDataProperty(parcel);
        }

        @Override
        public MetaDataProperty[] newArray(int i) {
            return new MetaDataProperty[i];
        }
    };

    public void setDisplayName(String displayName){
        this.displayNameStr=displayName;
    }

    public String getDisplayName(){
        return displayNameStr;
    }

    /**
     * Builds the DisplayName from displayNameStr on the first call and reuses it afterwards. A
     * later setDisplayName therefore does not change the object returned here.
     */
    public DisplayName getDispalyNames() {
        if (displayName == null) {
            displayName = new DisplayName(displayNameStr);
        }
        return displayName;
    }

    public MetaDataProperty() {

    }

    public MetaDataProperty(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        in.readStringList(this.storageFields);
        // Options are written with writeList, so reading needs MetaDataOption's class loader to
        // rebuild them.
        in.readList(this.options, MetaDataOption.class.getClassLoader());//记得添加这个classloader
        in.readStringList(this.defaultValues);
        this.displayNameStr=in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getStorageFields() {
        return storageFields;
    }

    public void setStorageFields(List<String> storageFields) {
        this.storageFields = storageFields;
    }

    public List<MetaDataOption> getOptions() {

        return options;
    }

    public void setOptions(List<MetaDataOption> options) {
        this.options = options;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
