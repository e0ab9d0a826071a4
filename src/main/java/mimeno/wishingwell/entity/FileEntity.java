package mimeno.wishingwell.entity;

import android.common.Guid;

import java.io.Serializable;
import java.util.Date;

/**
 * A file picked for a wish's materials: where it lies on the device, what it is, and how far its
 * upload has come. An upload time above 0 marks a file the service holds (under its id); the
 * screens pass the list between them as a Serializable extra.
 */
public class FileEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum UploadState {
        NOT_UPLOAD,
        SUCCESS_UPLOAD,
        FAILED_UPLOAD
    }

    private Guid id = Guid.empty;
    private Guid wishId = Guid.empty;
    private FileEntityType type = FileEntityType.File;
    private String path = "";
    private String fileName = "";
    private String md5 = "";
    private String miniType = "";
    private long fileSize;
    private long uploadTime;
    private Date realUploadTime;
    private UploadState uploadState = UploadState.NOT_UPLOAD;

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    public Guid getWishId() {
        return wishId;
    }

    public void setWishId(Guid wishId) {
        this.wishId = wishId;
    }

    public FileEntityType getType() {
        return type;
    }

    public void setType(FileEntityType type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMiniType() {
        return miniType;
    }

    public void setMiniType(String miniType) {
        this.miniType = miniType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Milliseconds of the moment the service took the file; 0 while it has not.
     */
    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Date getRealUploadTime() {
        return realUploadTime;
    }

    public void setRealUploadTime(Date realUploadTime) {
        this.realUploadTime = realUploadTime;
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public void setUploadState(UploadState uploadState) {
        this.uploadState = uploadState;
    }
}
