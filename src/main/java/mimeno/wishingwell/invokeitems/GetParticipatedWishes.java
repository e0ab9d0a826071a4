/*
 * Builds the request that lists the wishes a user takes part in, filtered by status, role, folder,
 * archive flag, due-time range and keywords, with sort order and paging. Two constructors send a
 * GET with only query parameters. The other two send a POST with the same query string and a JSON
 * body of applicant and template ids. Each short constructor unpacks a UserWishParameter and
 * delegates to a full one. The response is a JSON array that deserializeResult turns into a Result
 * holding the UserWish list.
 */
package mimeno.wishingwell.invokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.wishingwell.model.UserWish;
import mimeno.wishingwell.model.UserWishParameter;
import mimeno.wishingwell.model.WishParticipantRole;
import mimeno.wishingwell.model.WishSort;
import mimeno.wishingwell.model.WishStatus;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetParticipatedWishes extends HttpInvokeItem
{
	/**
	 * Forwards every filter from attributes to the full GET constructor, so attributes must not be
	 * null.
	 */
	public GetParticipatedWishes(Guid userId, UserWishParameter attributes)
	{
		this(userId, 
				attributes.getWishStatuses(), 
				attributes.getWishRoles(), 
				attributes.getFolderId(),
				attributes.isArchived(),
				attributes.getWishSort(), 
				attributes.getBeginDueTime(),
				attributes.getEndDueTime(), 
				attributes.getStart(), 
				attributes.getCount(), 
				attributes.getKeywords());
	}
	
	/**
	 * Unpacks attributes the same way but forwards to the POST constructor, which also writes both
	 * id lists into the request body.
	 */
	public GetParticipatedWishes(Guid userId, UserWishParameter attributes, ArrayList<Guid> ApplicantUserIds, ArrayList<Guid> WishTemplateIds)
	{
		this(userId, 
				attributes.getWishStatuses(), 
				attributes.getWishRoles(), 
				attributes.getFolderId(),
				attributes.isArchived(),
				attributes.getWishSort(), 
				attributes.getBeginDueTime(),
				attributes.getEndDueTime(), 
				attributes.getStart(), 
				attributes.getCount(), 
				attributes.getKeywords(),
				ApplicantUserIds,
				WishTemplateIds);
	}

    /**
     * Full GET form; all filters travel in the query string and no body is set.
     */
    public GetParticipatedWishes(Guid userId, 
                                 List<WishStatus> wishStatusCombination, 
                                 List<WishParticipantRole> wishRoleCombination, 
                                 Guid folderId,
                                 boolean isArchived, 
                                 WishSort sort,
                                 Date beginDueTime,
                                 Date endDueTime, 
                                 int start, 
                                 int count,
                                 String keywords)
    {
    	// UrlUtility.format fills {0} to {10} by position from the arguments passed below.
    	// Changing the order of either the pattern or the arguments sends values under the wrong
    	// parameter names.
    	String pattern = "Users/{0}/ParticipatedWishes?wishStatusCombination={1}&participantRoleCombination={2}&folderId={3}&isArchived={4}&sort={5}&beginDueTime={6}&endDueTime={7}&start={8}&count={9}&keywords={10}";
    	// Written before every value except the first, so the joined list never starts or ends
    	// with a pipe.
    	final char otherThanFirstSeparator = '|';
    	
    	StringBuilder statusBuilder = new StringBuilder();
        // Shared by both join loops and reset before the role loop.
        boolean isFirstCharacters = true;
    	// A null or empty list leaves the builder empty, so the parameter is sent with no value.
    	// For example, statuses whose toInt values are 1 and 4 produce "1|4".
    	if (wishStatusCombination != null && !wishStatusCombination.isEmpty())
        {
            for (WishStatus wishStatus : wishStatusCombination)
            {
                if (!isFirstCharacters)
                    statusBuilder.append(otherThanFirstSeparator);

                statusBuilder.append(wishStatus.toInt());
                isFirstCharacters = false;
            }
        }
    	
        StringBuilder roleBuilder = new StringBuilder();
        // Without this reset the role list would begin with a pipe, because the status loop has
        // left the flag false.
        isFirstCharacters = true;
		if (wishRoleCombination != null && !wishRoleCombination.isEmpty())
		{	
	    	for (WishParticipantRole wishParticipantRole : wishRoleCombination)
	        {
	            if (!isFirstCharacters)
	            	roleBuilder.append(otherThanFirstSeparator);
	
	            roleBuilder.append(wishParticipantRole.toInt());
	            isFirstCharacters = false;
	        }
		}
		// The sort is sent as its enum constant name, not as a number, so sort must not be null.
		// Each due time is converted from local time to UTC before it is formatted, and a null due
		// time becomes an empty string.
		String url = UrlUtility.format(pattern, userId, statusBuilder.toString(), roleBuilder.toString(),
                folderId, 
                String.valueOf(isArchived),
                sort.name(), 
                beginDueTime == null ? "" : DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginDueTime)), 
                endDueTime == null ? "" : DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endDueTime)),
                start, 
                count,
                keywords);
		
    	this.setRelativeUrl(url);
    	this.setMethod("GET");
    }

    /**
     * Full POST form: the query string matches the GET form, and the applicant and template ids go
     * in a JSON body.
     */
    public GetParticipatedWishes(Guid userId, 
            List<WishStatus> wishStatusCombination, 
            List<WishParticipantRole> wishRoleCombination, 
            Guid folderId,
            boolean isArchived, 
            WishSort sort,
            Date beginDueTime,
            Date endDueTime, 
            int start, 
            int count,
            String keywords,
     		ArrayList<Guid> ApplicantUserIds,
     		ArrayList<Guid> WishTemplateIds)
    {
    	// Identical to the GET constructor's pattern and argument order; the two must be kept in
    	// step.
    	String pattern = "Users/{0}/ParticipatedWishes?wishStatusCombination={1}&participantRoleCombination={2}&folderId={3}&isArchived={4}&sort={5}&beginDueTime={6}&endDueTime={7}&start={8}&count={9}&keywords={10}";
    	final char otherThanFirstSeparator = '|';
    	
    	StringBuilder statusBuilder = new StringBuilder();
        boolean isFirstCharacters = true;
    	if (wishStatusCombination != null && !wishStatusCombination.isEmpty())
        {
            for (WishStatus wishStatus : wishStatusCombination)
            {
                if (!isFirstCharacters)
                    statusBuilder.append(otherThanFirstSeparator);

                statusBuilder.append(wishStatus.toInt());
                isFirstCharacters = false;
            }
        }
    	
        StringBuilder roleBuilder = new StringBuilder();
        isFirstCharacters = true;
		if (wishRoleCombination != null && !wishRoleCombination.isEmpty())
		{	
	    	for (WishParticipantRole wishParticipantRole : wishRoleCombination)
	        {
	            if (!isFirstCharacters)
	            	roleBuilder.append(otherThanFirstSeparator);
	
	            roleBuilder.append(wishParticipantRole.toInt());
	            isFirstCharacters = false;
	        }
		}
		String url = UrlUtility.format(pattern, userId, statusBuilder.toString(), roleBuilder.toString(),
                folderId, 
                String.valueOf(isArchived),
                sort.name(), 
                beginDueTime == null ? "" : DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(beginDueTime)), 
                endDueTime == null ? "" : DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(endDueTime)),
                start, 
                count,
                keywords);
		
    	this.setRelativeUrl(url);
    	// Both lists are iterated directly in getJsonString, so neither may be null.
    	this.setRequestBody(getJsonString(ApplicantUserIds, WishTemplateIds));
    	this.setMethod("POST");
    }
    
    @Override
	protected Object deserializeResult(String responseBody) throws Exception
	{
    	Result result = new Result();
    	// fastjson reads the body as a JSON array and maps each element to UserWish.
    	result.userWishes = JSON.parseArray(responseBody, UserWish.class);
		return result;
	}

    /**
     * The cast succeeds only when the stored result object is the Result built by
     * deserializeResult.
     */
    public GetParticipatedWishes.Result getOutput()
    {
        return (GetParticipatedWishes.Result)this.getResultObject();
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing GetParticipatedWishes.
     */
    public class Result extends HttpInvokeItemStandardOutput
    {
        public List<UserWish> userWishes;
    }
    
    /**
     * Produces {"ApplicantUserIds":[...],"WishTemplateIds":[...]}; an empty list yields an empty
     * array rather than a missing key.
     */
    private String getJsonString(ArrayList<Guid> ApplicantUserIds, ArrayList<Guid> WishTemplateIds)
	{
		final JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("ApplicantUserIds");
        jsonWriter.beginArray();
        for(Guid userId : ApplicantUserIds)
        {
        	jsonWriter.value(userId);
        }
        jsonWriter.endArray();
        
        jsonWriter.name("WishTemplateIds");
        jsonWriter.beginArray();
        for(Guid templateId : WishTemplateIds)
        {
        	jsonWriter.value(templateId);
        }
        jsonWriter.endArray();
        
        jsonWriter.endObject();
		// close returns the finished JSON text that becomes the request body.
		return jsonWriter.close();
	}
}
