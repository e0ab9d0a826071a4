/*
 * Loads a user's bulletin: the hottest moments, the latest moments and the popular stars, all from
 * one GET. deserializeResult always records Code and Description. It builds a Bulletin only when
 * Code is 0, parsing each of the three arrays in turn and attaching the Bulletin at the end.
 * Callers must check code before reading bulletin, which stays null on any other code.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.momentgarden.module.Bulletin;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.module.PopularStar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBulletin extends HttpInvokeItem {

	public GetBulletin(Guid userId, int popularStarTopN) {
		// hottestTopN and latestTopN are fixed at 1; only the star count varies. For example, 5
		// gives "...&popularStarTopN=5".
		final String pattern = "Users/{0}/Bulletin?hottestTopN=1&latestTopN=1&popularStarTopN={1}";
		String url = UrlUtility.format(pattern, userId, popularStarTopN);
		this.setRelativeUrl(url);
	}

	public GetBulletinResult getOutput() {
        return (GetBulletinResult) this.getResultObject();
    }
	
	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);
		GetBulletinResult result = new GetBulletinResult();
		result.code = json.optInt("Code");
		result.description = json.optString("Description");
		// A missing Code also reads as 0 and takes this branch.
		if(result.code == 0) {
			Bulletin bulletin = new Bulletin();
			// hottest moments
			JSONArray hottestMomentsJsonArray = json.optJSONArray("HottestMoments");
			List<Moment> hottestMoments = new ArrayList<Moment>();
			for(int i = 0; i < hottestMomentsJsonArray.length(); i++) {
				// A non-object entry gives null here, and that null is passed on to
				// Moment.deserialize as is.
				JSONObject jsonObject = hottestMomentsJsonArray.optJSONObject(i);
				Moment moment = Moment.deserialize(jsonObject);
				hottestMoments.add(moment);
			}
			bulletin.hottestMoments = hottestMoments;
			// latest moments
			JSONArray latestMomentsJsonArray = json.optJSONArray("LatestMoments");
			List<Moment> latestMoments = new ArrayList<Moment>();
			for(int i = 0; i < latestMomentsJsonArray.length(); i++) {
				JSONObject jsonObject = latestMomentsJsonArray.optJSONObject(i);
				Moment moment = Moment.deserialize(jsonObject);
				latestMoments.add(moment);
			}
			bulletin.latestMoments = latestMoments;
			// popular stars
			JSONArray popularStarsJsonArray = json.optJSONArray("PopularStars");
			List<PopularStar> popularStars = new ArrayList<PopularStar>();;
			for(int i = 0; i < popularStarsJsonArray.length(); i++) {
				PopularStar popularStar = new PopularStar();
				// A non-object entry gives null, and jsonObject.optInt on it throws
				// NullPointerException if it is reached.
				JSONObject jsonObject = popularStarsJsonArray.optJSONObject(i);
				popularStar.userId = JsonUtility.optGuid(jsonObject, "UserId");
				// A missing PopularValue becomes 0.
				popularStar.popularValue = jsonObject.optInt("PopularValue");
				popularStars.add(popularStar);
			}
			bulletin.popularStars = popularStars;
			// Set only after all three lists parse, so an exception above leaves no partial
			// bulletin.
			result.bulletin = bulletin;
		}
		return result;
	}
	
	public class GetBulletinResult {
		public int code;
		public String description;
		public Bulletin bulletin;
	}

}
