/*
 * Where a log entry comes from, with integer codes System 0 and User 10.
 */
package mimeno.wishingwell.model;

public enum WishLogType {
    System,
    User,
    Unknown;


    /**
     * Unknown matches no branch and gives -1, which valueOf maps back to Unknown like any
     * unrecognised code.
     */
    public int toInt() {
        int code = -1;
        if (this.equals(System))
            code = 0;
        else if(this.equals(User))
            code = 10;
        return code;
    }


    public static WishLogType valueOf(int val) {
        switch (val) {
            case 0:
                return System;
            case 10:
                return User;
            default:
                return Unknown;
        }
    }
}
