package cn.maketion.uploadSdk;

/**
 * Plain stand-in for the business-card scanning SDK's answer to an authorization: what is
 * MkxServer.SUCCEEDED or FAILED, vName the name the account was authorized under.
 */
public interface MkxBackAuth {
    void onBack(int what, String vName);
}
