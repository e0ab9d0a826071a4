/*
 * Splits the users of a breeze into two lists of BreezeReadUser: those who have read it and those
 * who have not. Both lists stay null until their setters run, and the getters hand back the stored
 * lists themselves.
 */
package mimeno.conchshell.entity;

import java.util.ArrayList;

public class BreezeReadStatistics {

    private ArrayList<BreezeReadUser> hasReadUsers;

    private ArrayList<BreezeReadUser> notReadUsers;

    public ArrayList<BreezeReadUser> getHasReadUsers() {
        return hasReadUsers;
    }

    public void setHasReadUsers(ArrayList<BreezeReadUser> hasReadUsers) {
        this.hasReadUsers = hasReadUsers;
    }

    public ArrayList<BreezeReadUser> getNotReadUsers() {
        return notReadUsers;
    }

    public void setNotReadUsers(ArrayList<BreezeReadUser> notReadUsers) {
        this.notReadUsers = notReadUsers;
    }
}
