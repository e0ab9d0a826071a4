/*
 * Carries a template id and a report id as public fields.
 */
package mimeno.datacube.entity;

import android.common.Guid;

public class MarkReadUpdate {
    public Guid templateId;
    public Guid reportId;
}
