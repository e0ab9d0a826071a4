/*
 * Pairs a user id with that user's popularity score.
 */
package mimeno.momentgarden.module;

import android.common.Guid;

public class PopularStar {
    public Guid userId;
    public int popularValue;
}
