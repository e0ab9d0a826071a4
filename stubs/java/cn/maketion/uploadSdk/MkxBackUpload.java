package cn.maketion.uploadSdk;

import org.json.JSONObject;

/**
 * Plain stand-in for the business-card scanning SDK's answer to a card photo: what is
 * MkxServer.UPLOAD_OK with the card read ("name", "company", "title", "mobile", "tel"), or
 * MkxServer.UPLOAD_FAILED with no card.
 */
public interface MkxBackUpload {
    void onBack(int what, JSONObject card);
}
