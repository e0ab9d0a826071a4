/*
 * Appointment status codes: normal 0, cancelled 16.
 */
package mimeno.calendarcenter.entity;

public class AppointmentStatus {
    public final static int NORMAL = 0;
    public final static int CANCELLED = 16;
}
