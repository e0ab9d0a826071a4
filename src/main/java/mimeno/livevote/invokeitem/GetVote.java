/*
 * Requests one vote's details by id and timestamp, and wraps the reply's VoteDetail object, with
 * its code and description, in a VoteResponse.
 */
package mimeno.livevote.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import mimeno.livevote.datamodel.Vote;

import java.util.Date;

import org.json.JSONObject;

public class GetVote extends HttpInvokeItem {
	
	public GetVote(Guid voteId, Date timestamp){
		
		String pattern = "Votes/{0}?timestamp={1}";


		String url = UrlUtility.format(pattern, voteId, DateTimeUtility.getDateTimeString(timestamp));

		this.setRelativeUrl(url);
		this.setMethod("GET");
		
		
	}

	@Override
	protected Object deserializeResult(String body)  throws Exception{
		
		VoteResponse response = new VoteResponse();
		// When the body is empty, the response keeps the placeholder Vote from its field
		// initializer instead of null.
		if(!TextUtils.isEmpty(body))
		{
			
			JSONObject json = JsonUtility.parseJsonObject(body);
			response.code = json.optInt("Code");
			response.description = json.optString("Description");
			JSONObject voteDetailJson = json.optJSONObject("VoteDetail");
			// The VoteDetail object is passed exactly as optJSONObject returned it, which is null
			// when that key is missing.
			Vote vote = Vote.deserialize(voteDetailJson);
			response.setVote(vote);
		}
		return response;
	}

	
	public class VoteResponse extends HttpInvokeItemStandardOutput{
	
		private Vote vote = new Vote();


		public Vote getVote() {
			return vote;
		}


		public void setVote(Vote vote) {
			this.vote = vote;
		}
		
	}

	
}
