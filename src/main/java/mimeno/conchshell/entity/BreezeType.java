/*
 * Four breeze category codes, 0, 0x10, 0x20 and 0x30, held as long like the breezeType argument of
 * GetUserBreezes and DeleteAllBreezes.
 */
package mimeno.conchshell.entity;

public class BreezeType {

    public static long MimeNo = 0;

    public static long Broadcast = 0x10;

    public static long User = 0x20;

    public static long ThirdParty = 0x30;
}
