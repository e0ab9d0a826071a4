package mimeno.footprintgraph.entity;

import android.common.Guid;

import java.util.List;

/**
 * Result that GetUserAtedFootprints returns, built from the response JSON by
 * UserAtedFootpritnsSerializer.
 */
public class UserAtedFootprints {

    public int code;
    public String description;
    public int totalCount;

    public List<FootprintAt> footprintAts;

    public List<Guid> totalUserIds;

}
