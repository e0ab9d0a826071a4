/*
 * Builds the request body that answers a vote, for one chosen choice or for several, and parses
 * the reply. Both constructors post to the same Votes/{id}/Responses/Add path. Each writes every
 * one of the vote's choices as a tag key set to true or false, followed by an empty Text.
 * deserializeResult reads the code, the description, the response id and the vote's new timestamp
 * into a Result.
 */
package mimeno.livevote.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * 
 * Posts a response to a vote: Votes/{0}/Responses/Add
 */
public class PostVoteResponse extends HttpInvokeItem {

    /**
     * Single select choice
     * @param vote the vote being answered; its id fills the URL
     * @param select the chosen choice, sent as true; every other choice is sent as false
     */
    public PostVoteResponse(Vote vote, VoteChoice select){
		
		String pattern = "Votes/{0}/Responses/Add";

		String url = UrlUtility.format(pattern, vote.getId());

        this.setRelativeUrl(url);
        this.setMethod("POST");
        
        JsonWriter writer = new JsonWriter();
		writer.beginObject();
		
		ArrayList<VoteChoice> lists = vote.getChoices();
		for (VoteChoice choice : lists) {
	        // Choices are matched by tag, not by object identity, so select may be a different
	        // VoteChoice instance that has the same tag.
	        if(choice.getTag().equals(select.getTag())){
	        	writer.name(choice.getTag()).value(true);
	        }else {
	        	writer.name(choice.getTag()).value(false);
			}
		}
		writer.name("Text").value("");
		writer.endObject();
		
		this.setRequestBody(writer.close());
	}
	
	/**
	 * multi select choice
	 * @param vote
	 * @param selectChoices
	 */
	public PostVoteResponse(Vote vote, ArrayList<VoteChoice> selectChoices){
		
		String pattern = "Votes/{0}/Responses/Add";

		String url = UrlUtility.format(pattern, vote.getId());

        this.setRelativeUrl(url);
        this.setMethod("POST");
        
        JsonWriter writer = new JsonWriter();
		writer.beginObject();
		
		ArrayList<VoteChoice> lists = vote.getChoices();
		// Every choice of the vote is written, so unselected ones are sent as false, and a
		// selected choice whose tag is not among the vote's choices is never sent. For example,
		// tags A, B and C with A and C selected give A true, B false and C true.
		for (VoteChoice choice : lists) {
			boolean selected = false;
			for(VoteChoice selectChoice : selectChoices){
		        if(choice.getTag().equals(selectChoice.getTag())){
		        	selected = true;
		        	break;
		        }
			}
			writer.name(choice.getTag()).value(selected);
			
		}
		writer.name("Text").value("");
		writer.endObject();
		this.setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String responseBody)  throws Exception{
		
		JSONObject json = new JSONObject(responseBody);
		Result result = new Result();
		
		result.code = json.optLong("Code");
        result.description = json.optString("Description");
        result.VoteResponseId = JsonUtility.optGuid(json, "VoteResponseId");
        result.VoteTimestamp = DateTimeUtility.covertStringToDate(json.optString("VoteTimestamp"));
		
		return result;
	}
	
	public class Result extends HttpInvokeItemStandardOutput{
        Date VoteTimestamp;
        Guid VoteResponseId;
	}
}
