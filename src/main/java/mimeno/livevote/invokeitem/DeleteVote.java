/*
 * Builds a POST that deletes one vote by its id, with an empty request body, and reads the numeric
 * Code of the reply into a small result object.
 */
package mimeno.livevote.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

public class DeleteVote extends HttpInvokeItem {
	
	public DeleteVoteResult getOutput() {
		return (DeleteVoteResult) getResultObject();
	}

	public DeleteVote(Guid voteId){
		
		String pattern = "Votes/{0}/Delete";

		String url = UrlUtility.format(pattern, voteId);
		
		this.setMethod("POST");
		this.setRelativeUrl(url);
		this.setRequestBody("");
	}
	
	@Override
	protected Object deserializeResult(String responseBody)  throws Exception{
		
		JSONObject json = new JSONObject(responseBody);
		
		DeleteVoteResult result = new DeleteVoteResult();
		// optInt yields 0 when Code is absent or not numeric, so a 0 here cannot be told apart
		// from a missing code.
		result.code = json.optInt("Code");
		return result;
	}
	
	public class DeleteVoteResult {

		public int code;
		
		
	}
	
	
}
