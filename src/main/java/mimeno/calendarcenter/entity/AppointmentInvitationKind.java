/*
 * Integer codes for invitation kinds: created, cancelled, invitee removed, invitee added and
 * changed, spaced 16 apart.
 */
package mimeno.calendarcenter.entity;

public class AppointmentInvitationKind {
    public final static int CREATED = 0;//创建
    public final static int CANCELLED = 16;//取消
    public final static int REMOVED = 32;//移除被邀请人
    public final static int ADDED = 48;//添加被邀请人
    public final static int CHANGED = 64;//变更
}
