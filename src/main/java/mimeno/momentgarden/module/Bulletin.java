/*
 * Groups the popular users with the hottest and latest moments.
 */
package mimeno.momentgarden.module;

import java.util.List;

public class Bulletin {
    public List<PopularStar> popularStars;
    public List<Moment> hottestMoments;
    public List<Moment> latestMoments;
}
