package mimeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import mimeno.app.action.MimeNoHeart;
import mimeno.app.login.WechatLoginResult;
import mimeno.app.mossui.MossApplication;
import mimeno.app.wxapi.WXEntryActivity;

import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.RecordedRequest;

/**
 * The other ways of the lookup screen: Office 365, whose sign-in page hands back an authorization
 * code, and WeChat, whose app answers the sign-in request; both on their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSignInTest {
    private AppSession session;

    @Before
    public void setUp() {
        session = new AppSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private View otherWays(LoginActivity login) {
        View lookup = AppSession.fragment(login, "Lookup").getView();
        AppSession.click(lookup.findViewById(R.id.open_other));
        return lookup;
    }

    @Test
    public void signInWithOffice365() {
        LoginActivity login = session.startSignedOut();
        AppSession.click(otherWays(login).findViewById(R.id.o365_global));
        assertEquals(365, LoginConfiguration.getAccountType(session.app));

        // the Office 365 page, signed in on, sends the browser to the redirect with a code
        Intent pageIntent = AppSession.waitForStarted(login, O365WebLoginActivity.class);
        O365WebLoginActivity page = Robolectric.buildActivity(O365WebLoginActivity.class, pageIntent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.o365_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://login.windows.net/common/oauth2/authorize?"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://o365.login-redirect.example/?code=AUTH-CODE-7&session_state=42");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(login).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());

        MainActivity main = session.backToMain(login);
        RecordedRequest lookup = session.requests("POST", "/globaldirectory/CorporationServices/Lookup").get(0);
        assertTrue(lookup.body.contains("\"O365AuthCode\":\"AUTH-CODE-7\""));
        RecordedRequest signIn = session.requests("POST",
                "/directory/Corporations/" + AppSession.CORPORATION + "/Accounts/365/SignIn").get(0);
        assertTrue(signIn.body.contains("AUTH-CODE-7"));
        assertEquals(AppSession.ACCOUNT, LoginConfiguration.getAccountName(session.app));
        assertEquals("o365-token", DirectoryConfiguration.getO365AccessToken(session.app));
        // the files module is there for an Office 365 sign-in
        assertTrue(MimeNoHeart.getModuleApplication(MossApplication.mossAppId) != null);
        assertTrue(AppSession.texts(main.findViewById(R.id.drawer_menu)).size() > 1);
    }

    @Test
    public void signInWithWeChat() {
        // a phone with the WeChat app
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(session.app.getPackageManager()).installPackage(weChat);

        LoginActivity login = session.startSignedOut();
        AppSession.click(otherWays(login).findViewById(R.id.wechat_login));

        // the WeChat app is asked for a sign-in and answers with a code, as the user agrees
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(WXAPIFactory.WECHAT_PACKAGE, request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("wechat_auth_scope"));
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answer.code = "WX-CODE-3";
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        extras.putString(WXAPIFactory.EXTRA_RESPONSE, WXAPIFactory.RESPONSE_SEND_AUTH);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(session.app, WXEntryActivity.class).putExtras(extras)).setup();

        MainActivity main = session.backToMain(login);
        assertEquals("appId=YOUR_WECHAT_APP_ID&code=WX-CODE-3",
                session.requests("GET", "/globaldirectory/Accounts/WechatAuthenticate").get(0).query);
        assertEquals(1, session.requests("GET", "/sns/userinfo").size());
        RecordedRequest signIn = session.requests("POST",
                "/directory/Corporations/" + AppSession.CORPORATION + "/Accounts/30/SignIn").get(0);
        assertTrue(signIn.body.contains("o-alex-rivera-wechat"));
        assertEquals(30, LoginConfiguration.getAccountType(session.app));
        assertEquals("u-alex-rivera-wechat", LoginConfiguration.getAccountName(session.app));
        assertTrue(AppSession.texts(main.findViewById(R.id.drawer_menu)).size() > 1);
    }

    @Test
    public void belowApi33OnlyThisAppsWeChatResultIsHeard() throws Exception {
        LoginActivity login = session.startSignedOut();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // a lookup screen as a phone with API 30 makes it
            login.goBackFragment();
            AppSession.idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(session.app.getPackageManager()).installPackage(other);
        session.app.createPackageContext(other.packageName, 0).sendBroadcast(weChatResult("u-forged"));
        session.app.sendBroadcast(weChatResult("u-own").setPackage(session.app.getPackageName()));
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accountChecks("u-own") == 1;
            }
        });
        assertEquals(0, accountChecks("u-forged"));
    }

    private static Intent weChatResult(String unionId) {
        WechatLoginResult result = new WechatLoginResult();
        result.code = WechatLoginResult.Status.SUCCESS;
        result.unionId = unionId;
        result.openId = "o-" + unionId;
        return new Intent(LookupFragment.WECHAT_LOGIN_TAG).putExtra("WechatLoginResult", result);
    }

    private int accountChecks(String unionId) {
        int checks = 0;
        for (RecordedRequest request : session.server.requests()) {
            if (request.path.endsWith("/AccountTypes/30/AccountStatus") && request.query.contains("accountName=" + unionId)) {
                checks++;
            }
        }
        return checks;
    }
}
