package cn.maketion.uploadSdk;

import org.json.JSONObject;

/**
 * Plain stand-in for the business-card scanning SDK's answer to a card photo: what is
 * MkxServer.SUCCEEDED with the card read ("name", "company", "title", "mobile", "tel"), or
 * MkxServer.FAILED with no card.
 */
public interface MkxBackUpload {
    void onBack(int what, JSONObject card);
}
