/*
 * Plain holder for one corporation's details: id, names, scope, industry, contact data and an
 * integer status. It has no parsing or behaviour of its own.
 */
package mimeno.common.entity;

import android.common.Guid;

public class CorporationEntity {
    /**
     * Id
     */
    public Guid id;

    /**
     * Name
     */
    public String name;

    /**
     * alias
     */
    public String alias;

    /**
     * scope
     */
    public String scope;

    /**
     * industry
     */
    public String industry;

    /**
     * website
     */
    public String website;

    /**
     * contacts
     */
    public String contacts;

    /**
     * phoneNumber
     */
    public String phoneNumber;

    /**
     * status
     */
    public int status;
}
