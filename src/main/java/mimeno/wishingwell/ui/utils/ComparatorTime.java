package mimeno.wishingwell.ui.utils;

import mimeno.wishingwell.model.UserWish;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders wishes newest first by the time they were created, the list's default order; a wish
 * without a creation time goes last.
 */
public class ComparatorTime implements Comparator<UserWish> {

    @Override
    public int compare(UserWish lhs, UserWish rhs) {
        Date lhsTime = lhs.getWish().getCreatedTime();
        Date rhsTime = rhs.getWish().getCreatedTime();
        if (lhsTime == null || rhsTime == null) {
            return lhsTime == rhsTime ? 0 : (lhsTime == null ? 1 : -1);
        }
        return rhsTime.compareTo(lhsTime);
    }
}
