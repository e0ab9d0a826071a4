/*
 * Holds one wish record and moves it between Android components through a Parcel, and to and from
 * JSON through fastjson. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, because a Parcel stores values by position only. TemplateMetadata and
 * BriefInformationJson are kept as raw JSON text and are decoded only when deserializeMetaData,
 * deserializeWish or deserializeBriefInformation is called. The participant queries walk
 * Participants in list order and match on user id, role, status or position. The display name
 * comes only from deserializeWish or a Parcel, and getDisplayName then wraps it lazily.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wish implements Parcelable {
    /**
     * Guid ids start as Guid.empty rather than null, so equality checks on a new Wish do not meet
     * a null.
     */
    private Guid Id = Guid.empty;
    private Guid UniversalId = Guid.empty;
    private Guid CorporationId = Guid.empty;
    /**
     * A new Wish starts with ReadableId at 1, not 0.
     */
    private long ReadableId = 1;
    private String Subject = "";
    private String Content = "";
    /**
     * Stored as opaque text and never parsed in this class.
     */
    private String MaterialsJson = "";
    private WishImportance Importance = WishImportance.Normal;
    private WishStatus Status = WishStatus.Draft;
    /**
     * With the yyyyMMdd pattern, fastjson writes only the day, so JSON round trips drop the time
     * of day for every date field below. The Parcel path writes the whole Date and keeps the time.
     */
    @JSONField (format="yyyyMMdd") private Date CreatedTime = new Date();
    @JSONField (format="yyyyMMdd")
    private Date DueTime = new Date();
    @JSONField (format="yyyyMMdd")
    private Date CompletedTime = new Date();
    @JSONField (format="yyyyMMdd")
    private Date ClosedTime = new Date();
    @JSONField (format="yyyyMMdd")
    private Date Timestamp = new Date();
    private Guid TemplateId = Guid.empty;
    /**
     * Raw JSON object text; its "Properties" array feeds deserializeMetaData and its "Placeholder"
     * string feeds deserializeWish.
     */
    private String TemplateMetadata = "";
    private List<WishParticipant> Participants = new ArrayList<WishParticipant>();
    private WishExtension Extension = new WishExtension();
    private String BriefInformationJson = "";

    /**
     * Has no getter or setter. It is filled only by deserializeWish or the Parcel constructor.
     */
    private String displayNameStr;
    /**
     * Cache built from displayNameStr on first access.
     */
    private DisplayName displayName;

    /**
     * Builds the DisplayName once and then returns the same instance. A display name set later
     * through deserializeWish on this same object is not reflected once the cache exists.
     */
    public DisplayName getDisplayName() {
        if(displayName == null) {
            displayName = new DisplayName(displayNameStr);
        }
        return displayName;
    }

    public Wish(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order on only one
     * side shifts every later value onto the wrong field.
     */
    public Wish(Parcel parcel){
        this.Id = (Guid)parcel.readSerializable();
        this.UniversalId = (Guid)parcel.readSerializable();
        this.CorporationId = (Guid)parcel.readSerializable();
        this.ReadableId = parcel.readLong();
        this.Subject = parcel.readString();
        this.Content = parcel.readString();
        this.MaterialsJson = parcel.readString();
        // The enums travel as ints, using toInt on write and valueOf(int) on read.
        this.Importance = WishImportance.valueOf(parcel.readInt());
        this.Status = WishStatus.valueOf(parcel.readInt());
        this.CreatedTime = (Date)parcel.readSerializable();
        this.DueTime = (Date)parcel.readSerializable();
        this.CompletedTime = (Date)parcel.readSerializable();
        this.ClosedTime = (Date)parcel.readSerializable();
        this.Timestamp = (Date)parcel.readSerializable();
        this.TemplateId = (Guid)parcel.readSerializable();
        this.TemplateMetadata = parcel.readString();
        // Field initializers run before this constructor body, so Participants is already an empty
        // ArrayList that readList appends into.
        parcel.readList(this.Participants, WishParticipant.class.getClassLoader());
        this.Extension = parcel.readParcelable(WishExtension.class.getClassLoader());
        this.BriefInformationJson = parcel.readString();
        this.displayNameStr = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(this.Id);
        parcel.writeSerializable(this.UniversalId);
        parcel.writeSerializable(this.CorporationId);
        parcel.writeLong(this.ReadableId);
        parcel.writeString(this.Subject);
        parcel.writeString(this.Content);
        parcel.writeString(this.MaterialsJson);
        parcel.writeInt(this.Importance.toInt());
        parcel.writeInt(this.Status.toInt());
        parcel.writeSerializable(this.CreatedTime);
        parcel.writeSerializable(this.DueTime);
        parcel.writeSerializable(this.CompletedTime);
        parcel.writeSerializable(this.ClosedTime);
        parcel.writeSerializable(this.Timestamp);
        parcel.writeSerializable(this.TemplateId);
        parcel.writeString(this.TemplateMetadata);
        parcel.writeList(this.Participants);
        // The flags are passed down so WishExtension writes itself under the same flags.
        parcel.writeParcelable(this.Extension, i);
        parcel.writeString(this.BriefInformationJson);
        // Only the source string is written. The cached displayName is rebuilt on the receiving
        // side when it is first requested.
        parcel.writeString(this.displayNameStr);
    }

    public static final Parcelable.Creator<Wish> CREATOR = new Parcelable.Creator<Wish>(){

        @Override
        public Wish createFromParcel(Parcel parcel) {
            return new Wish(parcel);
        }

        @Override
        public Wish[] newArray(int i) {
            // Clamps a negative size to 0 so the array allocation never fails on it.
            return new Wish[Math.max(i, 0)];
        }
    };

    /**
     * Unlike deserializeWish, this leaves displayNameStr unset.
     */
    public static Wish deserialize(String json) {
        return JSON.parseObject(json, Wish.class);
    }

    public static String serialize(Wish wish) {
        return JSON.toJSONString(wish);
    }

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getUniversalId() {
        return UniversalId;
    }

    public void setUniversalId(Guid universalId) {
        UniversalId = universalId;
    }

    public Guid getCorporationId() {
        return CorporationId;
    }

    public void setCorporationId(Guid corporationId) {
        CorporationId = corporationId;
    }

    public long getReadableId() {
        return ReadableId;
    }

    public void setReadableId(long readableId) {
        ReadableId = readableId;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getMaterialsJson() {
        return MaterialsJson;
    }

    public void setMaterialsJson(String materialsJson) {
        MaterialsJson = materialsJson;
    }

    public WishImportance getImportance() {
        return Importance;
    }

    public void setImportance(WishImportance importance) {
        Importance = importance;
    }

    public WishStatus getStatus() {
        return Status;
    }

    public void setStatus(WishStatus status) {
        Status = status;
    }

    public Date getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(Date createdTime) {
        CreatedTime = createdTime;
    }

    public Date getDueTime() {
        return DueTime;
    }

    public void setDueTime(Date dueTime) {
        DueTime = dueTime;
    }

    public Date getCompletedTime() {
        return CompletedTime;
    }

    public void setCompletedTime(Date completedTime) {
        CompletedTime = completedTime;
    }

    public Date getClosedTime() {
        return ClosedTime;
    }

    public void setClosedTime(Date closedTime) {
        ClosedTime = closedTime;
    }

    public Date getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        Timestamp = timestamp;
    }

    public Guid getTemplateId() {
        return TemplateId;
    }

    public void setTemplateId(Guid templateId) {
        TemplateId = templateId;
    }

    public String getTemplateMetadata() {
        return TemplateMetadata;
    }

    public void setTemplateMetadata(String templateMetadata) {
        TemplateMetadata = templateMetadata;
    }

    public List<WishParticipant> getParticipants() {
        return Participants;
    }

    public void setParticipants(List<WishParticipant> participants) {
        Participants = participants;
    }

    public WishExtension getExtension() {
        return Extension;
    }

    public void setExtension(WishExtension extension) {
        Extension = extension;
    }

    public String getBriefInformationJson() {
        return BriefInformationJson;
    }

    public void setBriefInformationJson(String briefInformationJson) {
        BriefInformationJson = briefInformationJson;
    }

    /**
     * Returns an empty list when TemplateMetadata is empty. Otherwise it reads the Properties
     * array from the metadata object. If that key is absent, it returns an empty list.
     */
    public List<MetaDataProperty> deserializeMetaData() {
        // Results: empty metadata gives an empty list. A missing or non-array "Properties" gives
        // an empty list. Otherwise the array is rendered back to text and bound by fastjson to
        // MetaDataProperty objects.
        List<MetaDataProperty> properties;
        if(TextUtils.isEmpty(TemplateMetadata)) {
            properties = new ArrayList<MetaDataProperty>();
        }
        else {
            JSONObject metaDataJson = JsonUtility.parseJsonObject(this.TemplateMetadata);
            // optJSONArray returns null both when the key is absent and when it holds a non-array
            // value.
            JSONArray propertiesJson = metaDataJson.optJSONArray("Properties");
            properties = propertiesJson == null ? new ArrayList<MetaDataProperty>()
                    : JSON.parseArray(propertiesJson.toString(), MetaDataProperty.class);
        }

        return properties;
    }

    /**
     * Parses with fastjson and then pulls "Placeholder" out of the template metadata into
     * displayNameStr. optString yields "" when the key is absent.
     */
    public static Wish deserializeWish(String jsonString){
        Wish wish = JSON.parseObject(jsonString, Wish.class);
        if (!TextUtils.isEmpty(wish.getTemplateMetadata())) {
            JSONObject metaDataJson = JsonUtility.parseJsonObject(wish.getTemplateMetadata());
            wish.displayNameStr = metaDataJson.optString("Placeholder");
        }
        return wish;
    }

    /**
     * For each of the three fields, the PascalCase key is tried first and the camelCase key is the
     * fallback. Because has() tests presence only, a PascalCase key wins even when its value is
     * empty. For example, {"title":"A","BriefContent":"B"} gives title A, brief content B and
     * description "". On a JSONException, the fields set before the failure are kept and the
     * object is still returned.
     */
    public BriefInformation deserializeBriefInformation() {
        BriefInformation briefInformation = new BriefInformation();

        try {
            if(!TextUtils.isEmpty(BriefInformationJson)) {
                JSONObject json = new JSONObject(BriefInformationJson);
                if(json.has("Title")) {
                    briefInformation.setTitle(json.optString("Title"));
                }
                else {
                    briefInformation.setTitle(json.optString("title"));
                }
                if(json.has("BriefContent")) {
                    briefInformation.setBriefContent(json.optString("BriefContent"));
                }
                else {
                    briefInformation.setBriefContent(json.optString("briefContent"));
                }
                if(json.has("Description")) {
                    briefInformation.setDescription(json.optString("Description"));
                }
                else {
                    briefInformation.setDescription(json.optString("description"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return briefInformation;
    }

    public Guid getApplicantUserId() {
        // Returns the first Applicant in list order, or Guid.empty when there is none.
        for (WishParticipant participant : Participants) {
            if (participant.getRole() == WishParticipantRole.Applicant) {
                return participant.getUserId();
            }
        }
        return Guid.empty;
    }

    public boolean isApprover(Guid userId) {
        for (WishParticipant participant:Participants) {
            // The same participant entry must carry both the user id and the Approver role. The
            // same user listed once as Applicant and once as Approver still matches, through the
            // second entry.
            if (participant.getUserId().equals(userId) && participant.getRole() == WishParticipantRole.Approver) {
                return true;
            }
        }
        return false;
    }

    public boolean isApplicant(Guid userId) {
        for(WishParticipant participant : Participants) {
            if(participant.getUserId().equals(userId) && participant.getRole() == WishParticipantRole.Applicant) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates only the first Approver entry for this user. Entries for other roles are untouched,
     * and nothing changes if no entry matches.
     */
    public void changeWishParticipantStatus(Guid userId, WishParticipantStatus status) {
        for (WishParticipant participant : Participants) {
            if (participant.getUserId().equals(userId) && participant.getRole() == WishParticipantRole.Approver) {
                participant.setStatus(status);
                break;
            }
        }
    }

    /**
     * Returns the first entry that matches both the user and the role, or null if none matches.
     */
    public WishParticipant getParticipantForRole(Guid userId, WishParticipantRole role) {
        WishParticipant returnParticipant = null;
        for (WishParticipant participant : Participants) {
            if (participant.getUserId().equals(userId) && participant.getRole() == role) {
                returnParticipant = participant;
                break;
            }
        }
        return returnParticipant;
    }

    public boolean haveChangeStatus() {
        for(WishParticipant participant:Participants) {
            // Returns true as soon as any participant has a status other than Unread or Read. An
            // empty list gives false.
            if (participant.getStatus() != WishParticipantStatus.Unread && participant.getStatus() != WishParticipantStatus.Read) {
                return true;
            }
        }

        return false;
    }

    /**
     * False for Cancelled, Rejected and Approved, and true for any other status, including the
     * default Draft.
     */
    public boolean isEditable() {
        return this.getStatus() != WishStatus.Cancelled && this.getStatus() != WishStatus.Rejected
                && this.getStatus() != WishStatus.Approved;
    }

    /**
     * Uses the same three excluded statuses as isEditable, so the two methods currently agree for
     * every status.
     */
    public boolean isCancelable() {
        return this.getStatus() != WishStatus.Cancelled && this.getStatus() != WishStatus.Rejected
                && this.getStatus() != WishStatus.Approved;
    }

    /**
     * Matches the user in any role.
     */
    public boolean containUserId(Guid userId) {
        for (WishParticipant participant:Participants) {
            if (participant.getUserId().equals(userId)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsObserver(Guid userId) {
        boolean result = false;

        // A null Participants list yields false.
        if(Participants != null) {
            for(WishParticipant participant : Participants) {
                if(participant.getUserId().equals(userId) && participant.getRole() == WishParticipantRole.Observer) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public boolean containsApprover(Guid userId, long position) {
        boolean result = false;

        if(Participants != null) {
            for(WishParticipant participant : Participants) {
                if(participant.getUserId().equals(userId) && participant.getRole() == WishParticipantRole.Approver
                        && participant.getPosition() == position) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
