package mimeno.app.talktime.skype;

import android.app.Activity;

/**
 * The audio meeting screen of earlier versions; audio meetings now run in the message list's
 * AudioView. isGo still marks that such a screen is open, and is cleared when it returns.
 */
public class AudioActivity extends Activity {
    public static boolean isGo = false;
}
