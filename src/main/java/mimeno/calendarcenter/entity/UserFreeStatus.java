/*
 * Free-busy codes in steps of 16, held in non-final static fields.
 */
package mimeno.calendarcenter.entity;

public class UserFreeStatus {
    public static int Unknown = 0;
    public static int Free = 16;
    public static int Tentative = 32;
    public static int Busy = 48;
    public static int OutOfOffice = 64;
}
