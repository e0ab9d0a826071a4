/*
 * Wraps one CorporationEntity together with a result code and a description.
 */
package mimeno.common.entity;

public class CorporationInfoEntity {
    /**
     * Code
     */
    public int code;

    /**
     * Description
     */
    public String description;

    /**
     * Info
     */
    public CorporationEntity corporation;
}
