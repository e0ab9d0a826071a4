/*
 * Creates a report template and builds the template JSON that other requests reuse.
 * getReportTemplateJsonWriter writes the template's fields and participants. It also calls
 * listToMetaDataJsonArray, whose metadata string is placed in the body as the Metadata value. On a
 * zero Code, the returned "ReportTemplate" is parsed into an entity.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.enums.ReportCreationType;
import mimeno.datacube.enums.ReportTemplateParticipantRole;
import mimeno.datacube.enums.ReportTemplateStatus;
import mimeno.datacube.enums.ReportTemplateVisibility;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONObject;

public class CreateReportTemplateInvokeItem extends BaseHttpInvokeItem
{
	public CreateReportTemplateInvokeItem(ReportTemplate reportTemplate)
    {
        super(POST, "ReportTemplates/Create");
        
        JsonWriter writer = getReportTemplateJsonWriter(true, reportTemplate);
        
        this.setRequestBody(writer.close());
    }
    
    /**
     * Returns the writer unclosed, so each caller gets the body through close(). The isForCreate
     * flag swaps Position for -1 and the property group id for Guid.empty. This way a new template
     * takes neither value from the entity.
     */
    public static JsonWriter getReportTemplateJsonWriter(boolean isForCreate, ReportTemplate reportTemplate) {
    	JsonWriter writer = new JsonWriter();
        writer.beginObject();
        
        {
            writer.name("ReportTemplate").beginObject();
            {
            	
            	// These four ids are written only when they are neither null nor empty, so an
            	// unsaved template sends no Id key at all.
            	if(!Guid.isNullOrEmpty(reportTemplate.getId()))
            		writer.name("Id").value(reportTemplate.getId());
            
            	if(!Guid.isNullOrEmpty(reportTemplate.getCorporationId()))
            		writer.name("CorporationId").value(reportTemplate.getCorporationId());
            	
            	if(!Guid.isNullOrEmpty(reportTemplate.getCreatorUserId()))
            		writer.name("CreatorUserId").value(reportTemplate.getCreatorUserId());
            	
            	if(!Guid.isNullOrEmpty(reportTemplate.getStoreProductId()))
            		writer.name("StoreProductId").value(reportTemplate.getStoreProductId());
            	
            	writer.name("Type").value(ReportCreationType.toInt(reportTemplate.getType()));
            	writer.name("Name").value(reportTemplate.getName());
            	// Description is always sent as an empty string, whatever the entity holds.
            	writer.name("Description").value("");
            	writer.name("Status").value(ReportTemplateStatus.toInt(reportTemplate.getStatus()));
            	writer.name("Position").value(isForCreate ? -1 : reportTemplate.getPosition());
            	writer.name("IsEveryoneReporter").value(reportTemplate.isEveryoneReporter());
            	writer.name("Visibility").value(ReportTemplateVisibility.toInt(reportTemplate.getVisibility()));
            	
            	if(!Guid.isNullOrEmpty(reportTemplate.getImageId()))
            		writer.name("ImageId").value(reportTemplate.getImageId());
            	
            	writer.name("Participants").beginArray();
            	{
            		List<ReportTemplateParticipant> participants = reportTemplate.getParticipants();
                
            		// Each participant becomes an object holding its user id and its role as an
            		// integer from ReportTemplateParticipantRole.toInt.
            		for (ReportTemplateParticipant par : participants)
            		{
            			writer.beginObject();
            			{
            				writer.name("UserId").value(par.getUserId());
                            
            				writer.name("Role").value(ReportTemplateParticipantRole.toInt(par.getRole()));
            			}
            			writer.endObject();
            		}
            	}
            	writer.endArray();
            	
            	Guid propertyGroupId = isForCreate ? Guid.empty : reportTemplate.getPropertyGroupId();
            	
            	// The metadata is built by a second writer and passed as its closed string, not
            	// written as nested objects in this writer.
            	writer.name("Metadata").value(listToMetaDataJsonArray(propertyGroupId, reportTemplate.getReportMetadataProperties()));
            }
            writer.endObject();
            
        }
        
        writer.endObject();
        
        return writer; 
    }
    
    /**
     * Always writes exactly one property group, named "Group1", with the given id, holding every
     * entry of properties in list order.
     */
    public static String listToMetaDataJsonArray(Guid PropertyGroupId, List<ReportMetadataProperties> properties)
    {
    	JsonWriter writer = new JsonWriter();
    	writer.beginObject();
    	{
    		writer.name("PropertyGroups").beginArray();
    		{
    			writer.beginObject();
    			{
    				writer.name("Id").value(PropertyGroupId);
    				writer.name("DisplayName").value("Group1");
                
    				writer.name("Properties").beginArray();
    				{
    					for (ReportMetadataProperties col : properties)
    					{
    						writer.beginObject();
    						{
    							// A property with a null or empty id omits "Id", which lets new
    							// properties sit beside existing ones in the same group.
    							if (!Guid.isNullOrEmpty(col.getId()))
    								writer.name("Id").value(col.getId());
    							writer.name("UsedToDisplay").value(col.isUsedToDisplay());
    							writer.name("DisplayName").value(col.getDisplayName());
    							writer.name("Type").value(col.getType());
    							writer.name("IsOptional").value(col.isOptional());
    							// "Options" is written only for a non-empty list. For example,
    							// options ["A","B"] produce "Options":["A","B"], while null or an
    							// empty list produce no key.
    							if (col.getOptions() != null && col.getOptions().size() > 0)
    							{
    								writer.name("Options").beginArray();
    								for (String op : col.getOptions())
    								{
    									writer.value(op);
    								}
    								writer.endArray(); 
    							}
    						}
    						writer.endObject();
    					}
    				}
    				writer.endArray();
    			}
    			writer.endObject();
    		}
    		writer.endArray();
    	}
    	writer.endObject();
    	return writer.close();
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        if (result.code == 0)
        {
        	JSONObject reportTemplate = obj.optJSONObject("ReportTemplate");
        	result.result.put("ReportTemplate", JSON.parseObject(reportTemplate.toString(), ReportTemplate.class));
        }
        
        return result;
    }
}
