package com.garmedor.yammer.ui;

import android.common.AppConstants;
import android.common.AuthorizationFailedListener;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeContext;
import android.os.Handler;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

/**
 * Yammer, the social network a moment can also be posted to. Its REST service is not rebuilt: the
 * engine talks to the root under the app's server setting (AppConstants.SERVER_PROPERTY), where
 * the backend stand-in answers for it.
 */
public class YammerApplication {

    private static HttpEngine yammerEngine;

    /**
     * The Yammer REST root, "yammer/api/v1/" on the app's server.
     */
    public static String getYammerService() {
        String server = System.getProperty(AppConstants.SERVER_PROPERTY, AppConstants.DEFAULT_SERVER);
        return (server.endsWith("/") ? server : server + "/") + "yammer/api/v1/";
    }

    /**
     * The web root of Yammer's sign-in pages, "yammer/" on the app's server.
     */
    public static String getYammerWebRoot() {
        String server = System.getProperty(AppConstants.SERVER_PROPERTY, AppConstants.DEFAULT_SERVER);
        return (server.endsWith("/") ? server : server + "/") + "yammer/";
    }

    /**
     * The engine that posts messages to Yammer; callers set the Authorization header with the
     * Yammer token before each call. It is built again when the server setting has changed.
     */
    public static synchronized HttpEngine sendYammerMessageEngine() {
        if (yammerEngine == null || !getYammerService().equals(yammerEngine.getRootUrl())) {
            yammerEngine = new HttpEngine(getYammerService(), null, yammerAuthorizationFailed);
        }
        return yammerEngine;
    }

    /**
     * A refused Yammer token is forgotten, so the next share asks for a new sign-in, and the call
     * is reported failed.
     */
    private static final AuthorizationFailedListener yammerAuthorizationFailed = new AuthorizationFailedListener() {
        @Override
        public void onAuthorizationFailed(HttpEngine httpEngine, final HttpInvokeContext httpInvokeContext) {
            DirectoryConfiguration.setYammerAccessToken(CollaborationHeart.getAppContext(), "");
            if (httpInvokeContext.callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        httpInvokeContext.callback.handleFailure(httpInvokeContext.item, false);
                    }
                });
            }
        }
    };
}
