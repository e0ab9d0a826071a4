/*
 * Creates a report under a template. The constructor serializes the report's subject, content and
 * property values into a JSON body of the form {"Report":{...}}. On a zero Code, the response's
 * "Report" object is parsed back into a Report entity.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.json.JsonWriter;

import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportPropertyValue;
import mimeno.datacube.enums.ReportPropertyType;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONObject;

public class CreateReportInvokeItem extends BaseHttpInvokeItem
{
	public CreateReportInvokeItem(Guid reportTemplateId, Report report)
    {
        super(POST, "ReportTemplates/{0}/Reports/Create", reportTemplateId);
        
        JsonWriter writer = new JsonWriter();
        writer.beginObject();
        
        {
	        writer.name("Report").beginObject();
	        {
	        	writer.name("Subject").value(report.getSubject());
	        	writer.name("Content").value(report.getContent());
	        	
	        	writer.name("PropertyValues").beginArray();
	        	{
	        		List<ReportPropertyValue> values = report.getPropertyValues();
				
	                // A null property list still produces an empty "PropertyValues" array, because
	                // beginArray and endArray run either way.
	                if (values != null)
	                {
	                    for (ReportPropertyValue value : values)
	                    {
	                    	// Values without input data are skipped entirely, so the array can be
	                    	// shorter than the list. For example, three values with one of them
	                    	// filled yield one object.
	                    	if (value.isHaveInputData())
	                    	{
	                    		writer.beginObject();
	                    		{
	                    			writer.name("PropertyId").value(value.getPropertyId());
	                    			writer.name("L0").value(value.getL0());
	                    			writer.name("L1").value(value.getL1());
	                    			writer.name("MS0").value(value.getMS0());
	                    			writer.name("US0").value(value.getUS0());
	                    			writer.name("G0").value(value.getG0());
	                            	
	                    		    // The type is sent as the string form from
	                    		    // ReportPropertyType.valueToString, not as a number.
	                    		    writer.name("Type").value(ReportPropertyType.valueToString((value.getType())));
	                    		}
	                    		writer.endObject();
	                    	}
	                    }
	                }
	            }
	            writer.endArray();
	            
	        }
	        writer.endObject();
        }
        
        
    	
        writer.endObject();
        
        this.setRequestBody(writer.close());
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        
        // A non-zero Code leaves the result map empty, so callers must check code before reading
        // "Report".
        if (result.code == 0)
        {
        	JSONObject reportTemplate = obj.optJSONObject("Report");
        	result.result.put("Report", JSON.parseObject(reportTemplate.toString(), Report.class));
        }
        
        return result;
    }
}
