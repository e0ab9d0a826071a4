/*
 * Fetches a page of the votes a user takes part in, filtered by vote status, participant role,
 * query type and whether the user has responded. Callers fill the URL through requestAll or
 * setParameter before the request runs. The reply becomes a VoteResponse holding the code, the
 * description and the list of UserVote entries, and getOutput returns it.
 */
package mimeno.livevote.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import mimeno.livevote.datamodel.UserVote;
import mimeno.livevote.datamodel.Vote;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetParticipatedVotes extends HttpInvokeItem {

	
	public void requestAll(Guid userId, Vote.QueryType queryType, String role, Boolean hasUserResponded,  int start, int count){
		// The statuses are joined with '|' into one combination value, so requestAll always asks
		// for closed, draft and published votes together.
		String status = Vote.VoteStatus.CLOSED.value() + "|" +  Vote.VoteStatus.Draft.value() + "|" + Vote.VoteStatus.PUBLISHED.value();
		// The query type is turned into text by appending an empty string, and the current time
		// fills the timestamp slot.
		setParameter(userId, status, role, queryType.value() + "", hasUserResponded, start, count, new Date());
		
	}
	
	
	public void setParameter(Guid userId, String status, String role, String queryType, Boolean hasUserResponded,  int start, int count, Date timestamp) {
		String pattern = "Users/{0}/ParticipatedVotes?voteStatusCombination={1}&participantRoleCombination={2}&voteQueryType={3}&hasUserResponsed={4}&start={5}&count={6}&timestamp={7}";

		// A null hasUserResponded is sent as the literal text "Null" so that the query slot is
		// never left empty.
		String url = UrlUtility.format(pattern, userId, status, role, queryType, hasUserResponded == null ? "Null" : hasUserResponded.toString(), start, count, DateTimeUtility.getDateTimeString(timestamp));
		
		this.setRelativeUrl(url);
		this.setMethod("GET");
	}
	
	@Override
	protected Object deserializeResult(String body)  throws Exception{
		
		VoteResponse response = new VoteResponse();
		// An empty or null body leaves every field of the response unset, so getUserVotes then
		// returns null.
		if(!TextUtils.isEmpty(body))
		{
			
			JSONObject json = JsonUtility.parseJsonObject(body);
			response.code = json.optInt("Code");
			response.description = json.optString("Description");
			
			JSONArray array = json.optJSONArray("UserVotes");
			ArrayList<UserVote> userVotes = new ArrayList<UserVote>(); 
			// A missing UserVotes array still gives an empty list rather than null.
			if(array != null){
				for(int i=0; i<array.length(); i++){
					userVotes.add(UserVote.deserialize(array.optJSONObject(i)));
				}
			}
			
			response.setUserVotes(userVotes);
			
		}
		return response;
	}

	
	public class VoteResponse extends HttpInvokeItemStandardOutput{
	
		private ArrayList<UserVote> userVotes;


		public ArrayList<UserVote> getUserVotes() {
			return userVotes;
		}
		public void setUserVotes(ArrayList<UserVote> userVotes) {
			this.userVotes = userVotes;
		}
	}
	
	public VoteResponse getOutput() {
		return (VoteResponse) getResultObject();
	}
}
