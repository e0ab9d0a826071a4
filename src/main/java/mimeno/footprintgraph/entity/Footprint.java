/*
 * Serializable footprint record whose public fields are filled by serializers and read by
 * CreateFootprint. Coordinates are held as long values. The helper methods split an address string
 * of the form place[address]. They work on their argument, not on the addressName field.
 */
package mimeno.footprintgraph.entity;

import android.common.Guid;
import android.text.TextUtils;

import mimeno.footprintgraph.TargetUserId;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Footprint implements Serializable {

    public Guid id;
    public Guid userId;
    public String title;
    public String description;
    public String addressName;
    public String deviceDescription;
    public Date createdTime;

    public long addressLongitude;
    public long addressLatitude;
    public long createdLongitude;
    public long createdLatitude;

    public Guid deviceId;

    public List<Guid> imageIds;
    public List<TargetUserId> footprintats;

    /**
     * @return the place name before the bracketed address. {place[addressName]=place}
     */
    public String getPlaceName(String addressName) {
        // Null or empty input yields "" rather than null; this holds for all three helpers.
        if (TextUtils.isEmpty(addressName)) {
            return "";
        }
        int index = addressName.indexOf("[");
        if (index >= 0) {
            return addressName.substring(0, index);
        }
        return addressName;
    }

    /**
     * Swaps square brackets for round ones: "Park[Main St]" becomes "Park(Main St)".
     */
    public String getDetailsAddressName(String addressName) {
        if (TextUtils.isEmpty(addressName)) {
            return "";
        }

        addressName = addressName.replace("[", "(");
        addressName = addressName.replace("]", ")");
        return addressName;
    }

    /**
     * Keeps the text from the first "[" onward and then strips every bracket: "Park[Main St]"
     * gives "Main St". Input with no "[" gives "", so a plain place name has no address part.
     */
    public String getAddressName(String addressName) {
        if (TextUtils.isEmpty(addressName)) {
            return "";
        }

        int index = addressName.indexOf("[");
        if (index >= 0) {
            addressName = addressName.substring(index, addressName.length());
        } else {
            addressName = "";
        }
        addressName = addressName.replace("[", "");
        addressName = addressName.replace("]", "");
        return addressName;
    }

}
