/*
 * Serializes a new vote into the JSON body of a POST to Votes/Add and reads back the created vote.
 * The constructor writes the vote's fields, one set of entries per choice, the UTC times and the
 * participant array through a single JsonWriter. writerGuidsToJson renders the image id lists, and
 * deserializeResult parses the reply's code, description and VoteDetail into a Result.
 */
package mimeno.livevote.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import mimeno.livevote.datamodel.Vote;
import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.datamodel.VoteParticipant;

import java.util.ArrayList;

import org.json.JSONObject;

public class PostVote extends HttpInvokeItem {
	
	public PostVote(Vote vote){
		
		String url = "Votes/Add";
		
		this.setMethod("POST");
		
		this.setRelativeUrl(url);
		JsonWriter writer = new JsonWriter();
		
		writer.beginObject();
		
		writer.name("CorporationId").value(vote.getCorporationId());
		writer.name("Subject").value(vote.getSubject());
		writer.name("ContentText").value(vote.getContentText());
		
		String contentJson = vote.getContentJson();
		// An empty or null content JSON is sent as "{}", so this field always carries object text.
		writer.name("ContentJson").value(TextUtils.isEmpty(contentJson) ? "{}" : contentJson);
		
		writer.name("ResponseChoiceMinCount").value(vote.getResponseChoiceMinCount());
		writer.name("ResponseChoiceMaxCount").value(vote.getResponseChoiceMaxCount());
		writer.name("AllowShare").value(vote.isAllowShare());
		writer.name("IsAnonymous").value(vote.isAnonymous());
		writer.name("Status").value(vote.getStatus().value());
		
		ArrayList<VoteChoice> lists = vote.getChoices();
		
		// Choices are not nested but flattened into top-level keys named by tag. The content goes
		// under the tag itself and the image ids under the tag plus "ImageIds", each written only
		// when it is not null.
		for(VoteChoice choice : lists){
			if(choice.getContent()!=null)
				writer.name(choice.getTag()).value(choice.getContent());
			
			
			ArrayList<Guid> choiceImageIds = choice.getImageIds();
			if(choiceImageIds!=null)
				writer.name(choice.getTag()+"ImageIds").value(writerGuidsToJson(choiceImageIds));
		}
		
		// Local times are converted to UTC before they are written.
		writer.name("CreatedTime").value(DateTimeUtility.convertLocalToUtc(vote.getCreatedTime()));
		writer.name("BeginTime").value(DateTimeUtility.convertLocalToUtc(vote.getBeginTime()));
		writer.name("EndTime").value(DateTimeUtility.convertLocalToUtc(vote.getEndTime()));
		writer.name("Timestamp").value(DateTimeUtility.convertLocalToUtc(vote.getTimestamp()));
		
		ArrayList<VoteParticipant> participants = vote.getParticipants();
		// Each participant becomes an object with UserId, Role and Status, and the role and status
		// are written in their value() form.
		writer.name("Participants").beginArray();
		
		for(VoteParticipant participant : participants){
			writer.beginObject();
			writer.name("UserId").value(participant.getUserId());
			writer.name("Role").value(participant.getRole().value());
			writer.name("Status").value(participant.getStatus().value());
			writer.endObject();
		}
		writer.endArray();
		
		writer.endObject();
		
		this.setRequestBody(writer.close());
	}
	
	/**
	 * Builds the image id array in its own JsonWriter and returns the closed text, which the
	 * constructor then writes as the value of a key.
	 */
	private String writerGuidsToJson(ArrayList<Guid> imageIds){
		JsonWriter jGuidsWriter = new JsonWriter();
        jGuidsWriter.beginArray();
        for(Guid imageId : imageIds){
            jGuidsWriter.value(imageId);
        }
        jGuidsWriter.endArray();
        
        return jGuidsWriter.close();
	}
	
	@Override
	protected Object deserializeResult(String responseBody)  throws Exception{
		
		JSONObject json = new JSONObject(responseBody);
		Result result = new Result();
		result.code = json.optLong("Code");
        result.description = json.optString("Description");
        JSONObject obj = json.optJSONObject("VoteDetail");
        result.vote = Vote.deserialize(obj);
		
		return result;
	}
	
	public class Result extends HttpInvokeItemStandardOutput{
		
		public Vote vote;
	}
}
