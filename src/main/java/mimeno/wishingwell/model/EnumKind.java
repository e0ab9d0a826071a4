/*
 * Contract for turning any enum constant into an integer code.
 */
package mimeno.wishingwell.model;

public interface EnumKind {
    public int toInt(Enum e);
}
