package mimeno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in server up, the app started from StartActivity as the launcher
 * starts it, and taken through its first screens as a person would (the first-run guide, the
 * corporation lookup, the password, then each module of the main screen and the settings). Each
 * screen's visible text is printed and a picture of it saved under target/screens/. Not one of the
 * tests: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    private final File folder = new File("target/screens");
    private int count;

    @Test
    public void run() throws IOException {
        folder.mkdirs();
        AppSession session = new AppSession();
        System.out.println("stand-in server at " + session.server.root());
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            show(start, "start");
            StartWebViewActivity guide = AppSession.follow(start, StartWebViewActivity.class);
            show(guide, "guide");
            WebView page = (WebView) guide.findViewById(R.id.webView);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/html/go_home");

            session.main = AppSession.followController(guide, MainActivity.class);
            LoginActivity login = AppSession.follow(session.main.get(), LoginActivity.class);
            View lookup = AppSession.fragment(login, "Lookup").getView();
            ((EditText) lookup.findViewById(R.id.input_account_name)).setText(AppSession.ACCOUNT);
            show(login, "lookup");
            session.lookUp(login, AppSession.ACCOUNT);
            AppSession.waitFor(() -> AppSession.texts(login).contains("Alex Rivera"));
            show(login, "password");
            session.enterPassword(login, "Northwind-2025");
            MainActivity main = session.backToMain(login);
            settle();
            show(main, "main");

            AppSession.click(main.getTitleBar().getLogoView());
            settle();
            show(main, "drawer");
            android.view.ViewGroup drawer = (android.view.ViewGroup) main.findViewById(R.id.drawer_menu);
            for (int row = 0; row < drawer.getChildCount(); row++) {
                if (row > 0) {
                    AppSession.click(main.getTitleBar().getLogoView());
                }
                AppSession.click(drawer.getChildAt(row));
                settle();
                show(main, AppSession.texts(drawer.getChildAt(row)).get(0));
            }
        } finally {
            session.close();
        }
        System.out.println(count + " screens saved in " + folder.getAbsolutePath());
    }

    /** A second for the screen's requests to come back and be shown. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Prints the screen's visible text and saves its picture. */
    private void show(Activity screen, String name) throws IOException {
        AppSession.idle();
        count++;
        String file = String.format("%02d-%s.png", count, name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + name + "): "
                + AppSession.texts(screen) + " -> " + file);
        View root = screen.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
