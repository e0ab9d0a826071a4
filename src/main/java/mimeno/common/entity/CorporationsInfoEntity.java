/*
 * Same shape as the single-corporation result, but carries a list of corporations instead of one.
 */
package mimeno.common.entity;

import java.util.List;

public class CorporationsInfoEntity {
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
    public List<CorporationEntity> corporations;
}
