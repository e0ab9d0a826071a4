/*
 * Integer codes for a participant role: creator 0, required 10, optional 20.
 */
package mimeno.calendarcenter.entity;

public class AppointmentRole {
    public final static int CREATOR = 0;
    public final static int REQUIRED = 10;
    public final static int OPTIONAL = 20;
}
