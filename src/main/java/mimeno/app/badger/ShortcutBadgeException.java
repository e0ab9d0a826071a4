/*
 * Checked exception holding only a message; Badger.executeBadge declares it.
 */
package mimeno.app.badger;

@Deprecated
@SuppressWarnings("unused")
public class ShortcutBadgeException extends Exception {
  public ShortcutBadgeException(String message) {
    super(message);
  }
}
