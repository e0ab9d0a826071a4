/*
 * Requests the reports for one vote and builds a ReportsResponse whose VoteReports holds the vote
 * detail, with each choice's participant list attached. Parsing walks from VoteReports into
 * VoteDetail and Reports, and matches choices to report arrays by tag.
 */
package mimeno.livevote.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;
import mimeno.livevote.datamodel.VoteReports;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetVoteReports extends HttpInvokeItem {
	
	

	
	public GetVoteReports(Guid voteId, Date timestamp){
		
		String pattern = "Votes/{0}/Reports?timestamp={1}";



		String url = UrlUtility.format(pattern, voteId, DateTimeUtility.getDateTimeString(timestamp));

		this.setRelativeUrl(url);
		this.setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
			ReportsResponse response = new ReportsResponse();
			if(!TextUtils.isEmpty(body))
			{
				
				JSONObject json = JsonUtility.parseJsonObject(body);
				response.code = json.optInt("Code");
				response.description = json.optString("Description");
				
				// Any exception inside this block is dropped. A partial or unexpected reply then
				// leaves response.reports as the empty VoteReports from its initializer, while
				// code and description stay set.
				try {
					
					JSONObject voteReportsJson = json.optJSONObject("VoteReports");
					JSONObject voteDetailJson = voteReportsJson.optJSONObject("VoteDetail");
					Vote vote = Vote.deserialize(voteDetailJson);
					JSONObject ReportsJson = voteReportsJson.optJSONObject("Reports");
					
					ArrayList<VoteChoice> choices = vote.getChoices();
					if(!choices.isEmpty()){
						for(VoteChoice choice:choices){
							// Each choice's participants are looked up under its tag plus
							// "Participants"; for example, a choice tagged X reads the array
							// XParticipants.
							JSONArray array = ReportsJson.optJSONArray(choice.getTag()+"Participants");
							ArrayList<VoteParticipant> participants = VoteParticipant.deserialize(array);
							choice.setVotedMen(participants);
						}
					}
					// Only the vote detail is replaced; the VoteReports object itself is the one
					// created along with the response.
					response.reports.setVoteDetail(vote);
					
					
				} catch (Exception e) {
				}
			}
            return response;
	}
	
	public class ReportsResponse extends HttpInvokeItemStandardOutput{
		
		private VoteReports reports = new VoteReports();

		public VoteReports getReports() {
			return reports;
		}

		public void setReports(VoteReports reports) {
			this.reports = reports;
		}
		

	}
	
}
