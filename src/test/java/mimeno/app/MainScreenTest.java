package mimeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.common.Guid;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import mimeno.app.action.MimeNoHeart;
import mimeno.app.calendarcenterui.CalendarCenterApplication;
import mimeno.app.heroes.BillboardApplication;
import mimeno.common.ModuleApplication;
import mimeno.conchshell.ui.ConchShellApplication;
import mimeno.footprintgraph.ui.FootprintGraphApplication;

import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen once signed in: each module's main screen opened from the drawer, a web module's
 * page, and signing out from the settings page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppSession session;
    private MainActivity main;

    @Before
    public void setUp() {
        session = new AppSession();
        main = session.signIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void eachModulesMainScreenOpensFromTheDrawer() {
        for (ModuleApplication module : MimeNoHeart.moduleApplications) {
            AppSession.click(main.getTitleBar().getLogoView());
            AppSession.click(AppSession.drawerRow(main, module));
            Fragment page = AppSession.fragment(main, module.appId.toString());
            assertSame(module.title, module.fragment, page);
            assertTrue(module.title, page.isVisible());
            assertNotNull(module.title, page.getView());
        }
    }

    @Test
    public void aModuleOpenedAgainShowsItsPageAgain() {
        List<String> contactsBar = visit(DirectoryApplication.directoryAppId, "Bea Chen");
        List<String> heroesBar = visit(BillboardApplication.heroesAppId, "/Performances?");
        List<String> footprintsBar = visit(FootprintGraphApplication.footprintGraphAppId, "Check in");
        List<String> noticesBar = visit(ConchShellApplication.conchShellAppId, "Fire drill on Friday");
        visit(CalendarCenterApplication.canlendarAppId, "Today");
        assertEquals(noticesBar, visit(ConchShellApplication.conchShellAppId, "Fire drill on Friday"));
        assertEquals(heroesBar, visit(BillboardApplication.heroesAppId, "/Performances?"));
        assertEquals(footprintsBar, visit(FootprintGraphApplication.footprintGraphAppId, "Check in"));
        assertEquals(contactsBar, visit(DirectoryApplication.directoryAppId, "Bea Chen"));
    }

    /** The module opened from the drawer, until its page shows the content; the title bar's texts then. */
    private List<String> visit(Guid appId, final String content) {
        AppSession.click(main.getTitleBar().getLogoView());
        AppSession.click(AppSession.drawerRow(main, MimeNoHeart.getModuleApplication(appId)));
        AppSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppSession.texts(main.findViewById(R.id.main_container)).toString().contains(content);
            }
        });
        return AppSession.texts(main.getTitleBar());
    }

    @Test
    public void aWebModulesPage() {
        ModuleApplication canteen = MimeNoHeart.moduleApplications.get(MimeNoHeart.moduleApplications.size() - 1);
        AppSession.click(AppSession.drawerRow(main, canteen));
        Fragment page = AppSession.fragment(main, canteen.appId.toString());
        assertTrue(page instanceof WebModuleFragment);
        WebView web = (WebView) page.getView().findViewById(R.id.web);
        assertEquals(session.server.root() + "webapp/canteen?accessToken=token-of-alex", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aWebModulesPageRecreatedLoadsTheSameUrl() {
        ModuleApplication canteen = MimeNoHeart.moduleApplications.get(MimeNoHeart.moduleApplications.size() - 1);
        AppSession.click(AppSession.drawerRow(main, canteen));
        Fragment page = AppSession.fragment(main, canteen.appId.toString());
        // as the fragment manager recreates a page: its class, with the arguments it kept
        Fragment again = Fragment.instantiate(main, page.getClass().getName(), page.getArguments());
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_container, again).commitNow();
        WebView web = (WebView) again.getView().findViewById(R.id.web);
        assertEquals(session.server.root() + "webapp/canteen?accessToken=token-of-alex", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void signOut() {
        ViewGroup drawer = (ViewGroup) main.findViewById(R.id.drawer_menu);
        AppSession.click(drawer.getChildAt(drawer.getChildCount() - 1));
        View settings = AppSession.fragment(main, "Setting").getView();
        assertTrue(AppSession.texts(settings).contains("Northwind"));
        AppSession.click(settings.findViewById(R.id.sign_out));

        assertEquals("", DirectoryConfiguration.getAccessToken(session.app));
        assertEquals(LoginConfiguration.LoginStatus.LOGOUT, LoginConfiguration.getLoginStatus(session.app));
        assertEquals(null, MimeNoHeart.moduleApplications);
        assertEquals(0, drawer.getChildCount());
        // no page is left, the hidden ones (the first module's) included
        assertEquals(null, AppSession.fragment(main, DirectoryApplication.directoryAppId.toString()));
        // the sign-in screen asks for the password of the same account
        LoginActivity login = AppSession.follow(main, LoginActivity.class);
        assertTrue(AppSession.fragment(login, "Login") instanceof LoginFragment);
    }
}
