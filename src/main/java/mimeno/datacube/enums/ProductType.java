/*
 * Maps report product kinds to and from integer codes: toInt gives 0 for null or Unknown and 4096
 * for DataCubeReportTemplate.
 */
package mimeno.datacube.enums;

public enum ProductType
{
    Unknown,
    DataCubeReportTemplate,

    ;

    public static int toInt(ProductType type)
    {
        int v = 0;
        if (type == null)
        {
            return v;
        }
        switch (type)
        {
            case DataCubeReportTemplate:
                v = 4096;
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Every code other than 4096 maps back to Unknown, including 0, so an unrecognized code never
     * yields null.
     */
    public static ProductType valueOf(int value)
    {
        switch (value)
        {
            case 0:
                return Unknown;
            case 4096:
                return DataCubeReportTemplate;
            default:
                return Unknown;
        }
    }

}
