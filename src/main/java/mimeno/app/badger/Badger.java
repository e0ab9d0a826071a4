package mimeno.app.badger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * {@link Badger} helps to badge a window for a {@link Context}.
 * <p>
 * This class provides the minimum argument to help us for Badge.
 */
public interface Badger {
  /*Provides a method help for Badge*/
  void executeBadge(Context ctx, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

  /*Return supported launchers of {@link Badger}*/
  List<String> getSupportLaunchers();
}
