package cn.maketion.uploadSdk;

/**
 * Plain stand-in for the card-scanning SDK's authorization callback (the card-scanning service is
 * not rebuilt): told the outcome of MkxServer.auth.
 */
public interface MkxBackAuth {

    /**
     * @param what  MkxServer.AUTH_OK, or MkxServer.AUTH_FAILED when the service refused
     * @param vName the name the service knows the account by, or null
     */
    void onBack(int what, String vName);
}
