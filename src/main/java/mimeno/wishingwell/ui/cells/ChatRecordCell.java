/*
 * Shows a voice recording attachment of a wish log entry as a PlayRecordView that plays the
 * downloaded file on tap. onCreateCellView creates the player and the view that every later call
 * uses. setMessageObject binds the attachment, restores the playing animation if this cell's
 * player is on the same record, sizes the view by duration and asks AttachmentManager to download
 * the file. A tap plays the file once it exists on disk and turns on the BOAudioManager sensor
 * listener, which playCompleted turns off. A long press on a sent message offers speech-to-text
 * through CognitiveServiceActivity, using the attachment's URL.
 */
package mimeno.wishingwell.ui.cells;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.audio.RecordPlayer;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import mimeno.wishingwell.model.WishLog;
import mimeno.wishingwell.ui.R;
import mimeno.wishingwell.ui.WishingWellApplication;
import mimeno.wishingwell.ui.utils.AttachmentManager;

import collaboration.infrastructure.AudioManager.BOAudioManager;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.ui.CognitiveServiceActivity;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.TextSizeFormatUtil;
import collaboration.infrastructure.ui.view.PlayRecordView;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.io.File;
import java.util.ArrayList;

public class ChatRecordCell extends BaseCell implements View.OnClickListener, RecordPlayer.OnRecordPlayCompleted, AttachmentManager.FileLoaderDelegate, View.OnLongClickListener {
    public ChatRecordCell(Context context) {
        super(context);
        // The cast requires an Activity context; any other Context throws ClassCastException.
        _boAudioManager = new BOAudioManager((Activity) context);
    }
    private PlayRecordView playRecordView;
    private RecordPlayer _player;
    private Attachment attachment;
    private Guid wishId;
    private BOAudioManager _boAudioManager;

    @Override
    public View onCreateCellView(Context context, View convertView) {
        // Each cell view gets its own player, with this cell as its completion listener.
        _player = new RecordPlayer(this);

        playRecordView = new PlayRecordView(context);
        playRecordView.setOnClickListener(this);
        playRecordView.setOnLongClickListener(this);
        TextSizeFormatUtil.setTitleSize(LoginConfiguration.getDefaultTextSize(context), playRecordView.textView);
        return playRecordView;
    }

    @Override
    public void onCellViewCreated(Context context, View view) {

    }

    @Override
    public void setMessageObject(Guid wishId, WishLog message) {
        super.setMessageObject(wishId, message);
        if (Guid.isNullOrEmpty(wishId))
            return;
        if (message == null)
            return;

        this.wishId = wishId;
        attachment = WishLog.deserializeAttachment(message);
        if (attachment == null)
            return;

        // A reused cell may be rebound while its player is still playing, so the animation is
        // chosen by comparing the player's current record id with the new attachment id.
        if (_player.getCurrentPlayRecord() != null && attachment.id.equals(_player.getCurrentPlayRecord().getId()))
            playRecordView.startCustomAnimation(R.drawable.ic_moment_record_animation);
        else {
            playRecordView.endCustomAnimation(R.drawable.moment_play_record_2);

        }
        // The duration is multiplied by 1000 to get milliseconds, both here and for the width.
        playRecordView.setDuration((long) attachment.duration * 1000L);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playRecordView.getLayoutParams();

        int width = computeRecordViewLength((long) attachment.duration * 1000L);
        layoutParams.width = width;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        playRecordView.setLayoutParams(layoutParams);


        if (attachment != null) {
            // The file-loader callbacks in this class are empty; onClick looks for the file on
            // disk instead.
            AttachmentManager.getInstance().loadFile(getContext(), wishId, attachment, true, false, this);
        }
    }

    /**
     * The width grows linearly from minWidth, adding maxWidth / 60 for each whole second; seconds
     * come from long division, so 1500 ms counts as 1. Where dp2px(x) equals x, a 480 px screen
     * gives 430 after the first subtraction, a minWidth of 80 and a maxWidth of 300. A 30 s record
     * then gets 150 + 80 = 230 px, and a 0 s record gets 80 px; nothing here caps the width past
     * 60 s.
     */
    private int computeRecordViewLength(long duration) {
        int screenWidth = DensityUtils.getScreenWidth(getContext());
        screenWidth -= DensityUtils.dp2px(50);
        int minWidth = DensityUtils.dp2px(80);
        int maxWidth = screenWidth - minWidth - DensityUtils.dp2px(50);
        int length = (int) (maxWidth * 1.0 / 60 * (duration / 1000));
        return length + minWidth;
    }


    @Override
    public void onClick(View v) {

        if (v == playRecordView && !Guid.isNullOrEmpty(wishId) && attachment != null) {

            String filePath = AttachmentDirectory.getWishingWishAttachmentPath(wishId, attachment.id.toString());
            File file = new File(filePath);
            if (file.exists()) {
                _player.playRecord(new RecordPlayer.Record(attachment.id, filePath));
                // 播放录音时，传感器监听开启
                _boAudioManager.registerSensorListener();
                playRecordView.startCustomAnimation(R.drawable.ic_moment_record_animation);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == playRecordView && !Guid.isNullOrEmpty(wishId) && mWishLog != null
                && mWishLog.getSendState() == WishLog.MESSAGE_SEND_STATE_SENT && attachment != null) {

            if(mContext == null){
                return true;
            }

            ArrayList<String> textList = new ArrayList<>();
            textList.add(mContext.getString(R.string.cognitive_trun_into_text));
            String[] texts = new String[textList.size()];
            final String[] items = textList.toArray(texts);

            final Dialog dlg = new Dialog(mContext);
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.list_dialog, null, false);

            ListView menus = (ListView) view.findViewById(R.id.list_menu);
            menus.setTag(items);
            menus.setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, items));
            menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
                    switch (item) {
                        case 0:
                            Intent intent = new Intent(mContext, CognitiveServiceActivity.class);
                            intent.putExtra("CognitiveServiceType",
                                    CognitiveServiceActivity.CognitiveServiceType.VoiceToText);
                            String voiceUrl = WishingWellApplication.getAttachmentUrl(wishId,attachment.id);
                            intent.putExtra("VoiceUrl",
                                    voiceUrl);
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    dlg.dismiss();
                }
            });

            dlg.setContentView(view);
            dlg.setTitle(R.string.action_dialog_title);
            dlg.show();

        }
        return true;
    }

    @Override
    public void playCompleted(RecordPlayer.Record record) {
        playRecordView.endCustomAnimation(R.drawable.moment_play_record_2);
        _boAudioManager.unregisterSensorListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player only while it is playing; release() calls playCompleted, which
        // unregisters the sensor listener.
        if (_player.isPlaying()) {
            _player.release();
        }
    }

    @Override
    public void fileUploadProgressChanged(String key, float progress) {

    }

    @Override
    public void fileDidUploaded(String key, Guid attachmentId) {

    }

    @Override
    public void fileDidFailedUpload(String key) {

    }

    @Override
    public void fileDidLoaded(Guid attachmentId, String key, File file, int type) {

    }

    @Override
    public void fileDidFailedLoad(Guid attachmentId, String key, int type) {

    }

    @Override
    public void fileLoadProgressChanged(String key, float progress) {

    }
}
