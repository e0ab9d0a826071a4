/*
 * Creates a moment by POSTing the serialized Moment to Moments/Create. A Moment.Format controls
 * which fields Moment.serialize writes. Some fields are always written and some are always left
 * out, while the optional media and attachment fields are written only when the entity carries a
 * value. getOutput casts the stored result to HttpInvokeItemStandardOutput.
 */
package mimeno.momentgarden.invokeitems.moment;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import mimeno.momentgarden.module.Moment;

public class CreateMoment extends HttpInvokeItem {

	public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) this.getResultObject();
    }
	
	public CreateMoment(Moment momentEntity) {
		String url = "Moments/Create";
		this.setMethod("POST");
		this.setRelativeUrl(url);
		JsonWriter jsonWriter = new JsonWriter();
		Moment.Format momentFormat = new Moment.Format();
		// id, parentId, the two timestamps and createdDate are never written into the create body.
		momentFormat.id = false;
		momentFormat.ownerId = true;
		momentFormat.parentId = false;
		momentFormat.type = true;
		momentFormat.text = true;
		// TextUtils.isEmpty is true for both null and "", so an unset image list is omitted rather
		// than written as empty. The audio and video checks below do the same for null or empty
		// Guids, externalContent for null, and attachmentsJson for null or "".
		if (TextUtils.isEmpty(momentEntity.imageList)) {
			momentFormat.imageList = false;
		} else {
			momentFormat.imageList = true;
		}
		if(Guid.isNullOrEmpty(momentEntity.audio)) {
			momentFormat.audio = false;
		} else {
			momentFormat.audio = true;
		}
		if(Guid.isNullOrEmpty(momentEntity.video)) {
			momentFormat.video = false;
		} else {
			momentFormat.video = true;
		}
		if (momentEntity.externalContent == null) {
			momentFormat.externalContent = false;
		} else {
			momentFormat.externalContent = true;
		}
		if(TextUtils.isEmpty(momentEntity.attachmentsJson)) {
			momentFormat.attachmentsJson = false;
		} else {
			momentFormat.attachmentsJson = true;
		}
		// These fields are always written, including longitude and latitude when
		// isLocationDetected is false.
		momentFormat.status = true;
		momentFormat.longitude = true;
		momentFormat.latitude = true;
		momentFormat.isLocationDetected = true;
		momentFormat.visibility = true;
		momentFormat.commentsTimestamp = false;
		momentFormat.likesTimestamp = false;
		momentFormat.createdDate = false;
		momentFormat.metadata= true;
		Moment.serialize(jsonWriter, momentEntity, momentFormat);
		this.setRequestBody(jsonWriter.close());
	}

}
