/*
 * Holds the preview state of a log attachment: which attachment, its conversion status, the
 * preview type, the ids of rendered images and the id of the conversion job. It travels as a
 * Parcelable. Both enums are written as integer codes and mapped back through their valueOf(int),
 * so unrecognised codes become NotStarted and None. The reading constructor and writeToParcel must
 * keep the same field order.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名: WishLogAttachmentPreview
 * 功能描述: 日志附件预览实体类
 */
public class WishLogAttachmentPreview implements Parcelable{

    private Guid AttachmentId;
    private WishLogAttachmentPreviewStatus Status;
    private WishLogAttachmentPreviewType Type;
    /**
     * Ids of the preview images; writeList writes each Guid, and readList rebuilds them with
     * Guid's class loader.
     */
    private List<Guid> ImageIds;
    private Guid ConversionJobId;

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public WishLogAttachmentPreview(Parcel in){
        AttachmentId = (Guid) in.readSerializable();
        Status = WishLogAttachmentPreviewStatus.valueOf(in.readInt());
        Type = WishLogAttachmentPreviewType.valueOf(in.readInt());
        // readList fills an existing list, so it must not be null
        ImageIds = new ArrayList<Guid>();
        in.readList(ImageIds,Guid.class.getClassLoader());
        ConversionJobId = (Guid) in.readSerializable();
    }

    public Guid getAttachmentId() {
        return AttachmentId;
    }

    public void setAttachmentId(Guid attachmentId) {
        AttachmentId = attachmentId;
    }

    public WishLogAttachmentPreviewStatus getStatus() {
        return Status;
    }

    public void setStatus(WishLogAttachmentPreviewStatus status) {
        Status = status;
    }

    public WishLogAttachmentPreviewType getType() {
        return Type;
    }

    public void setType(WishLogAttachmentPreviewType type) {
        Type = type;
    }

    public List<Guid> getImageIds() {
        return ImageIds;
    }

    public void setImageIds(List<Guid> imageIds) {
        ImageIds = imageIds;
    }

    public Guid getConversionJobId() {
        return ConversionJobId;
    }

    public void setConversionJobId(Guid conversionJobId) {
        ConversionJobId = conversionJobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(AttachmentId);
        // Status and Type are turned into codes by calling toInt on them, so both must be set
        // before parceling.
        dest.writeInt(Status.toInt());
        dest.writeInt(Type.toInt());
        dest.writeList(ImageIds);
        dest.writeSerializable(ConversionJobId);
    }

    public static final Creator<WishLogAttachmentPreview> CREATOR = new Creator<WishLogAttachmentPreview>() {
        @Override
        public WishLogAttachmentPreview createFromParcel(Parcel in) {
            return new WishLogAttachmentPreview(in);
        }

        @Override
        public WishLogAttachmentPreview[] newArray(int size) {
            return new WishLogAttachmentPreview[size];
        }
    };
}
