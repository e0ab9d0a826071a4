package com.garmedor.moss.module;

import android.common.DateTimeUtility;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import collaboration.infrastructure.attachment.download.DownloadStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry (file or folder) of the user's drive on the file service, with its local download
 * state and the list row that shows it. The service answers in one of two forms: the Graph form
 * (camel-case names, "folder" or "file" facets) or the Files form (Pascal-case names, the kind in
 * "@odata.type").
 */
public class MossFile {

    /** The service's id of the entry. */
    public String baseId;
    public String name;
    public long size;
    public FileType fileType = FileType.File;
    /** The entry's web address, ".../Documents/folder/name". */
    public String urlString = "";
    /** The entry's version, from its eTag; a higher one is a newer version. */
    public int eTag;
    /** The document's id, from its eTag; online preview opens the document by it. */
    public String eTagKey;
    /** For a folder, how many entries it holds. */
    public int childrenCount;
    public Editor createdBy = new Editor();
    /** UTC. */
    public Date timeCreated;
    /** UTC. */
    public Date timeLastModified;
    /** 1 when the service holds a newer version than the copy downloaded. */
    public int isToUpdate;

    /** Where the file is downloaded to, and where from. */
    public String filePath;
    public String downUrl;
    public DownloadStatus status = DownloadStatus.NOTDOWNLOAD;
    public int progress;
    public String progressText = "0%";

    /** The views of the list row showing the entry, while it shows it. */
    public View fileItem;
    public ProgressBar progressBar;
    public ImageView downIcon;
    public ImageView downStatus;
    public TextView downText;

    /** Who made the entry. */
    public static class Editor {
        public String editorName;
    }

    /** Fills the entry from the Graph form of a drive item. */
    public void readGraphItem(JSONObject json) {
        baseId = json.optString("id");
        name = json.optString("name");
        size = json.optLong("size");
        urlString = json.optString("webUrl");
        readETag(json.optString("eTag"));
        timeCreated = DateTimeUtility.covertStringToDate(json.optString("createdDateTime"));
        timeLastModified = DateTimeUtility.covertStringToDate(json.optString("lastModifiedDateTime"));
        JSONObject user = json.optJSONObject("createdBy") == null ? null : json.optJSONObject("createdBy").optJSONObject("user");
        createdBy.editorName = user == null ? "" : user.optString("displayName");
        JSONObject folder = json.optJSONObject("folder");
        if (folder != null) {
            fileType = FileType.Folder;
            childrenCount = folder.optInt("childCount");
        } else {
            fileType = FileType.File;
        }
    }

    /** Fills the entry from the Files form of a file or folder. */
    public void readFilesItem(JSONObject json) {
        baseId = json.optString("Id");
        name = json.optString("Name");
        size = json.optLong("Size");
        urlString = json.optString("Url");
        readETag(json.optString("ETag"));
        timeCreated = DateTimeUtility.covertStringToDate(json.optString("DateTimeCreated"));
        timeLastModified = DateTimeUtility.covertStringToDate(json.optString("DateTimeLastModified"));
        JSONObject user = json.optJSONObject("CreatedBy") == null ? null : json.optJSONObject("CreatedBy").optJSONObject("User");
        createdBy.editorName = user == null ? "" : user.optString("DisplayName");
        if (json.optString("@odata.type").endsWith("Folder")) {
            fileType = FileType.Folder;
            childrenCount = json.optInt("ChildrenCount");
        } else {
            fileType = FileType.File;
        }
    }

    /**
     * An eTag reads "{document id},version", quoted: "\"{2F6B...},3\"" gives the key
     * "2F6B..." and the version 3.
     */
    private void readETag(String value) {
        String text = value.replace("\"", "").replace("{", "").replace("}", "");
        int comma = text.lastIndexOf(',');
        if (comma < 0) {
            eTagKey = text;
            eTag = 0;
            return;
        }
        eTagKey = text.substring(0, comma);
        try {
            eTag = Integer.parseInt(text.substring(comma + 1).trim());
        } catch (NumberFormatException e) {
            eTag = 0;
        }
    }

    /** The entries of a listing's "value" array in the Graph form. */
    public static List<MossFile> deserializeGraphItems(JSONArray array) {
        List<MossFile> files = new ArrayList<MossFile>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                MossFile file = new MossFile();
                file.readGraphItem(array.optJSONObject(i));
                files.add(file);
            }
        }
        return files;
    }

    /** The entries of a listing's "value" array in the Files form. */
    public static List<MossFile> deserializeFilesItems(JSONArray array) {
        List<MossFile> files = new ArrayList<MossFile>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                MossFile file = new MossFile();
                file.readFilesItem(array.optJSONObject(i));
                files.add(file);
            }
        }
        return files;
    }

    /** A listing's link to its next page, null on its last page. */
    public static String nextLink(JSONObject listing) {
        String nextLink = listing.optString("@odata.nextLink");
        return TextUtils.isEmpty(nextLink) ? null : nextLink;
    }
}
