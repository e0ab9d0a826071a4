/*
 * Holds a count with a result code and a description, set through public fields.
 */
package mimeno.calendarcenter.entity;

public class CalendarCount {
    public int count;

    public int code;

    public String description;
}
