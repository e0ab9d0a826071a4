/*
 * Shows a location attachment of a wish log entry as an address in a LocationView and opens
 * LocationActivity when it is tapped. setMessageObject deserializes the attachment and stores it.
 * onClick reads that stored attachment and passes its address, latitude, longitude and the iChat
 * action bar style as intent extras.
 */
package mimeno.wishingwell.ui.cells;

import android.common.ActionBarStyle;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import mimeno.wishingwell.model.WishLog;

import collaboration.common.view.ui.LocationActivity;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.ui.view.LocationView;
import collaboration.infrastructure.utilities.LoginConfiguration;

public class ChatLocationCell extends BaseCell implements View.OnClickListener {


    private LocationView locationView;

    public ChatLocationCell(Context context) {
        super(context);
    }

    @Override
    public View onCreateCellView(Context context, View convertView) {

        // The click listener and text size are set once, when the view is created; the size comes
        // from the login configuration's default.
        locationView = new LocationView(context);
        locationView.setOnClickListener(this);
        TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(context), locationView.address);
        return locationView;

    }

    @Override
    public void onCellViewCreated(Context context, View view) {

    }

    private Guid wishId;

    /**
     * Set by setMessageObject and read by onClick, so a tap uses the latest bound message.
     */
    private Attachment attachment;

    /**
     * The address is set only when deserializeAttachment returns an attachment.
     */
    @Override
    public void setMessageObject(Guid wishId,WishLog message) {
        super.setMessageObject(wishId,message);
        if (Guid.isNullOrEmpty(wishId))
            return;
        if (message == null)
            return;
        this.wishId = wishId;

        attachment = WishLog.deserializeAttachment(message);
        if (attachment == null)
            return;
        locationView.setAddress(attachment.address);
    }

    @Override
    public void onClick(View v) {
        if (v == locationView) {
            // The map opens only when the attachment has an id. Nothing happens if setMessageObject
            // has not set attachment.
            if (attachment != null && !Guid.isNullOrEmpty(attachment.id)) {
                Intent intent = new Intent(getContext(), LocationActivity.class);
                intent.putExtra("Address", attachment.address);
                intent.putExtra("Lat", attachment.latitude);
                intent.putExtra("Lon", attachment.longitude);
                // The style is passed as an int through ActionBarStyle.toInt.
                intent.putExtra("ActionBarStyle", ActionBarStyle.toInt(ActionBarStyle.iChat));
                getContext().startActivity(intent);
            }
        }
    }


}
