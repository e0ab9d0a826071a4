/*
 * Int codes 0, 1 and 2, named new, delete and update.
 */
package mimeno.calendarcenter.entity;

public class CheckPointChangeType {

    public static final int NEW = 0;
    public static final int DELETE = 1;
    public static final int UPDATE = 2;
}
