/*
 * GET request that lists the users in a provider's union footprints within a time range, with
 * paging, count and sort options in the query string. deserializeResult splits the returned users
 * into those with footprints and those without. It also adds up the footprint counts of all users.
 * getOutput returns the parsed Result.
 */
package mimeno.footprintgraph.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.footprintgraph.entity.Sort;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFootprintUsers extends HttpInvokeItem {
    /**
     * haveDataUsers and noDataUsers stay null unless the response has code 0 and a "Users" key.
     */
    public class Result {
        public int code;
        public String description;
        public int allCount;
        public ArrayList<FootprintUser> haveDataUsers;
        public ArrayList<FootprintUser> noDataUsers;
    }

    /**
     * One user from the response with that user's footprint count.
     */
    public class FootprintUser {
        public Guid userId;
        public int footprintCount;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    public GetFootprintUsers(Guid providerUserId, Date beginCreatedTime, Date endCreatedTime,
                             int start, int count, boolean includingCounts,
                             boolean includingUsersWithNoFootprint, Sort sort) {

        String url = "/Users/{0}/UnionFootprints/Users?beginCreatedTime={1}&endCreatedTime={2}&start={3}&count={4}&includingCounts={5}&includingUsersWithNoFootprint={6}&sort={7}";
        // Arguments fill {0} to {7} by position. Both times are converted from local time to UTC
        // before they are formatted, so callers pass local times.
        String urlFormat = UrlUtility.format(url, providerUserId
                , DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginCreatedTime))
                , DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endCreatedTime))
                , start
                , count
                , includingCounts
                , includingUsersWithNoFootprint
                , sort);
        setRelativeUrl(urlFormat);
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject jsonObject = new JSONObject(responseBody);
        Result result = new Result();

        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");

        // Any nonzero code keeps only the code and description.
        if (result.code == 0) {

            if (jsonObject.has("Users")) {

                JSONArray users = jsonObject.optJSONArray("Users");
                ArrayList<FootprintUser> haveDataUsers = new ArrayList<FootprintUser>();
                ArrayList<FootprintUser> notDataUsers = new ArrayList<FootprintUser>();

                for (int i = 0; i < users.length(); i++) {
                    JSONObject userObject = users.getJSONObject(i);
                    FootprintUser user = new FootprintUser();
                    user.userId = JsonUtility.optGuid(userObject, "UserId");
                    // getInt throws when FootprintCount is missing or not a number, while a
                    // missing UserId only goes through optGuid.
                    user.footprintCount = userObject.getInt("FootprintCount");
                    // allCount sums footprint counts, not users. For counts 3, 0 and 2, allCount
                    // is 5, haveDataUsers holds 2 users and noDataUsers holds 1, each in response
                    // order.
                    result.allCount += user.footprintCount;

                    if (user.footprintCount == 0) {
                        notDataUsers.add(user);
                    } else {
                        haveDataUsers.add(user);
                    }
                }

                result.haveDataUsers = haveDataUsers;
                result.noDataUsers = notDataUsers;

            }


        }

        return result;
    }
}
