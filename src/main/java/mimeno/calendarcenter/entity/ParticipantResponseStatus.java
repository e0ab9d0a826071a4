/*
 * Codes step by hundreds, from 0 for unknown through reject, accept and tentative.
 */
package mimeno.calendarcenter.entity;

/**
 * 参加者对邮件的响应状态
 */
public class ParticipantResponseStatus {
    public static final int UNKNOWN = 0;
    public static final int REJECT = 100;
    public static final int ACCEPT = 200;
    public static final int TENTATIVE = 300;
}
