/*
 * Integer codes for an invitation response, from UNKNOWN at 0 to OBSOLETE at 80 in steps of 16.
 */
package mimeno.calendarcenter.entity;

public class AppointmentInvitationResponseStatus {
    public final static int UNKNOWN = 0;
    public final static int ACCEPT = 16;
    public final static int REJECT = 32;
    public final static int TENTATIVE = 48;
    public final static int IKNOWN = 64;
    public final static int OBSOLETE = 80;
}
