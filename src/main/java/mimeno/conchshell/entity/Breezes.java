/*
 * Holds the reply to a breeze list request: a result code and description, the list of Breeze
 * items, and two unread counters. GetUserBreezes and CreateNotification both cast their parsed
 * result, built by BreezesSerializer.parseBreezes, to this type.
 */
package mimeno.conchshell.entity;

import java.util.List;

public class Breezes {

    private int code;

    private String description;

    /**
     * Stored and returned as given, so the getter exposes the same list the setter received.
     */
    private List<Breeze> breezes;

    private int notificationUnreadCount;

    private int promptUnreadCount;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Breeze> getBreezes() {
        return breezes;
    }

    public void setBreezes(List<Breeze> breezes) {
        this.breezes = breezes;
    }

    public int getNotificationUnreadCount() {
        return notificationUnreadCount;
    }

    public void setNotificationUnreadCount(int notificationUnreadCount) {
        this.notificationUnreadCount = notificationUnreadCount;
    }

    public int getPromptUnreadCount() {
        return promptUnreadCount;
    }

    public void setPromptUnreadCount(int promptUnreadCount) {
        this.promptUnreadCount = promptUnreadCount;
    }
}
