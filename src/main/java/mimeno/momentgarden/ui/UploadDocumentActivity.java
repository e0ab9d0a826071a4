/*
 * Lets the user attach one document to a new moment: the upload starts as soon as the screen
 * opens, and the moment text is then published together with the uploaded attachment. onCreate
 * reads the file path from the launching intent, builds an Attachment and starts the upload. The
 * upload listener records progress in uploadStatus and, on success, serializes the attachment into
 * attachmentsJson. The publish button in the title bar reads uploadStatus to decide whether to
 * post, and createMoment sends the text plus attachmentsJson to the moment service. After a
 * successful post, doAction can also upload the raw file to the Moss service, then closes the
 * screen.
 */
package mimeno.momentgarden.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.UrlUtility;
import android.common.Utils.NotificationCenter;
import android.common.exception.NotSupportedException;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.momentgarden.invokeitems.moment.CreateMoment;
import mimeno.momentgarden.module.Moment;
import mimeno.momentgarden.module.MomentType;
import mimeno.momentgarden.ui.view.KeyboardHandledLayout;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.attachment.upload.UploadAttachment;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.listener.FileUploadStatusListenenr;
import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.mossfiledb.MossFileDB;
import com.garmedor.moss.uploadtask.MossFileUploadTask;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds one attachment at a time in the attachment and attachmentFile fields; the first upload,
 * the reload button and onNewIntent each build or reuse them, and uploadStatus plus
 * attachmentsJson carry the outcome to the publish button.
 */
public class UploadDocumentActivity extends BaseActivity {
    private Context mContext;
    private EditText et_document_message;
    private ImageView iv_document_type;
    private TextView tv_document_name;
    private TextView tv_document_size;
    private TextView tv_upLoad_statues;
    private LinearLayout ll_document_details;
    private TextView cancel;
    private TextView reload;

    /**
     * True when the launching intent carries a "Moss" extra; it hides the Moss option row in
     * initWidget and makes doAction call plain finish instead of returning RESULT_OK.
     */
    private boolean isFromShare = false;

    private KeyboardHandledLayout inputContainer;

    private Activity mActivity;
    private String filePath;
    private String fileName;
    private File attachmentFile;
    private Attachment attachment;
    private Moment momentEntity;
    /**
     * Serialized one-item attachment list sent with the moment; it stays null until an upload
     * completes successfully, and the cancel button sets it back to null.
     */
    private String attachmentsJson;
    //Moss功能界面控制
    private CheckBox iv_yammer;
    private CheckBox iv_sharepoint;

    /**
     * Exclusive bound: onTextChanged keeps text shorter than 1001 characters, so the real limit is
     * 1000, the same value passed to inputContainer.setMaxLength.
     */
    private int max_length = 1001;

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; the publish button refuses the Moss option for a source
     * file larger than this.
     */
    private int fourMbSize = 4*1024*1024;


    /**
     * Moves from NO_START to LOADING when an upload starts, then to SUCCEED or FAILED in the
     * upload listener; the cancel button returns it to NO_START.
     */
    private enum UPLOAD_STATUS{
        UPLOAD_STATUS_NO_START,
        UPLOAD_STATUS_LOADING,
        UPLOAD_STATUS_FAILED,
        UPLOAD_STATUS_SUCCEED;

        /**
         * Fixed codes rather than ordinal(): SUCCEED is 2 and FAILED is 3 even though FAILED is
         * declared first, and the publish button's switch depends on exactly these numbers.
         */
        public int toInt()
        {
            switch (this) {
                case UPLOAD_STATUS_NO_START:
                    return 0;
                case UPLOAD_STATUS_LOADING:
                    return 1;
                case UPLOAD_STATUS_SUCCEED:
                    return 2;
                case UPLOAD_STATUS_FAILED:
                    return 3;
            }

            // Reached by none of the four declared constants; the switch has no default, so this
            // throw ends the method for the compiler.
            throw new NotSupportedException("UPLOAD_STATUS.toInt", toString());
        }

        /**
         * Inverse of toInt. Any code outside 0..3 throws, so uploadStatus must only ever hold
         * values produced by toInt.
         */
        public static UPLOAD_STATUS valueOf(int type) {
            switch (type) {
                case 0:
                    return UPLOAD_STATUS_NO_START;
                case 1:
                    return UPLOAD_STATUS_LOADING;
                case 2:
                    return UPLOAD_STATUS_SUCCEED;
                case 3:
                    return UPLOAD_STATUS_FAILED;
            }

            throw new NotSupportedException("UPLOAD_STATUES.valueOf", String.valueOf(type) + " is an illegal type.");
        }
    }

    /**
     * Stored as the int code rather than the enum; getUploadStatus converts it back.
     */
    private int uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_NO_START.toInt();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.activity_upload_document);
        mActivity = UploadDocumentActivity.this;

        // filePath must be present, because new File(null) a few lines below would throw
        // NullPointerException; fileName becomes the attachment name and drives its mime type.
        filePath = getIntent().getStringExtra("filePath");
        fileName = getIntent().getStringExtra("fileName");
        // Only the presence of the extra is checked, not its value.
        if (getIntent().hasExtra("Moss")){
            isFromShare = true;
        }
        // Set before the upload begins, so a publish tap during the upload shows the uploading
        // toast instead of posting.
        uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_LOADING.toInt();
        attachmentFile = new File(filePath);
        mActivity = UploadDocumentActivity.this;
        mContext = getApplicationContext();

        // Order matters: the views must exist before initAttachment, because initAttachmentDetails
        // writes into them, and the attachment must exist before uploadFile reads its id and mime
        // type.
        initWidget();
        initTitleBar();
        setWidgetListener();
        initAttachment();
        uploadFile();
        // Built after the upload is launched; the moment's text and attachments are filled only at
        // publish time in createMoment.
        momentEntity = initMoment(this);
    }

    private void setWidgetListener() {
        // Shows the input toolbar and stops the parent from intercepting the gesture so the text
        // box can scroll itself; returning false lets the EditText still handle the touch
        // normally.
        et_document_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputContainer.showToolBar();
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Discards the current attachment: the details row is hidden, the icon becomes tappable
        // again so a new document can be picked, and the Moss checkbox is cleared.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_document_details.setVisibility(View.INVISIBLE);
                iv_document_type.setImageResource(R.drawable.icon_add_document);
                iv_document_type.setClickable(true);
                uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_NO_START.toInt();
                // With the JSON cleared, a moment published afterwards carries no attachment and
                // doAction skips the Moss upload.
                attachmentsJson = null;
                iv_sharepoint.setChecked(false);
            }
        });

        iv_document_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity,ChooseDocumentActivity.class);
                intent.putExtra("allowedMaxFileSize", MomentApplication.moduleApplicationInstance.attachementMaxSize);
                startActivity(intent);
            }
        });

        // Retries with the existing attachment object and its id, copying the source file into the
        // temp path again first, so the steps mirror uploadFile; nothing happens if no attachment
        // was ever built.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachment != null) {
                    uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_LOADING.toInt();
                    // Temp path keyed by the attachment id under the empty Guid, the same path
                    // uploadFile used for this attachment.
                    String tempFilePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
                    File newFile = new File(tempFilePath);

                    try {
                        StorageUtility.copyFile(attachmentFile,newFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Puts the details row back into its loading look, hiding cancel and reload
                    // until this attempt completes.
                    initAttachmentDetails(attachment, newFile);
                    // Size is taken from the bytes actually read, replacing the file length set in
                    // initAttachment.
                    byte[] bytes = StorageUtility.getFileBytes(tempFilePath);
                    attachment.size = bytes.length;

                    // Pixel dimensions are measured only for images other than GIF; for any other
                    // type width and height are left as they are.
                    if (attachment.mimeType.startsWith("image/") && !attachment.mimeType.equals("image/gif")) {
                        int[] size = Attachment.getBitmapWidthAndHeight(tempFilePath);
                        attachment.width = size[0];
                        attachment.height = size[1];
                    }

                    new UploadAttachment(getUploadAttachmentUrl(mActivity,
                            attachment.mimeType), bytes, attachment, mActivity,
                            new AttachmentStatusListener() {
                                @Override
                                public void onPublishProgress(int progress, Attachment attachment) {
                                    if (mActivity != null && Integer.valueOf(uploadStatus) != null) {
                                        uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_LOADING.toInt();
                                    }

                                }

                                @Override
                                public void completed(Attachment attachment, boolean isSucceeded) {
                                    // These null checks skip all UI work once onDestroy has
                                    // cleared the activity and button fields.
                                    if (mActivity != null && cancel != null && reload != null && Integer.valueOf(uploadStatus) != null) {
                                        if (isSucceeded) {
                                            try {
                                                // Copies the temp file, and for an image its
                                                // _preview file beside it, to the path built from
                                                // the completed attachment's id, then deletes the
                                                // temp files; an IOException is only printed and the
                                                // upload still counts as succeeded.
                                                String newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
                                                File oldFile = new File(tempFilePath);
                                                File newFile = new File(newFilePath);
                                                StorageUtility.copyFile(oldFile, newFile);
                                                oldFile.delete();
                                                if(attachment.type == AttachmentType.IMAGE){
                                                    String previewFilePath = oldFile.getPath() + "_preview";
                                                    File previewFile = new File(previewFilePath);
                                                    if (previewFile.exists()) {
                                                        String newPreviewFilePath = newFilePath + "_preview";
                                                        StorageUtility.copyFile(previewFile, new File(newPreviewFilePath));
                                                        previewFile.delete();
                                                    }
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // Attachment.serialize takes a list, so the single
                                            // attachment is wrapped in one; close returns the
                                            // finished JSON string.
                                            JsonWriter jsonWriter = new JsonWriter();
                                            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                                            attachments.add(attachment);
                                            Attachment.serialize(jsonWriter, attachments);
                                            attachmentsJson = jsonWriter.close();
                                            tv_upLoad_statues.setText(R.string.upload_statues_succeed);
                                            cancel.setVisibility(View.VISIBLE);
                                            uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_SUCCEED.toInt();
                                        } else {
                                            tv_upLoad_statues.setText(R.string.upload_statues_failed);
                                            cancel.setVisibility(View.VISIBLE);
                                            reload.setVisibility(View.VISIBLE);
                                            uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_FAILED.toInt();
                                        }
                                    }
                                }

                                @Override
                                public void completed(Attachment attachment, boolean isSucceeded, Date uploadDate) {

                                }
                            });
                }
            }
        });
        et_document_message.addTextChangedListener(new TextWatcher() {
            // Set by onTextChanged before afterTextChanged reads it: the full text when shorter
            // than max_length, otherwise empty as the signal to truncate.
            private String textWithinLimit; //临时字符串

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text also leaves the marker empty, but afterTextChanged then sees length 0
                // and does nothing.
                if (TextUtils.isEmpty(s)) {
                    textWithinLimit = "";
                } else if (s.length() < max_length) {
                    textWithinLimit = s.toString();
                } else {
                    textWithinLimit = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the first 1000 characters, puts the cursor at the end and warns. Example:
                // pasting 1200 characters leaves characters 0..999. setText re-enters this
                // watcher, but with 1000 characters textWithinLimit is non-empty, so it does not loop.
                if (TextUtils.isEmpty(textWithinLimit) && s.length() > 0) {
                    et_document_message.setText(s.subSequence(0, max_length - 1));
                    et_document_message.setSelection(max_length - 1);
                    Toast.makeText(UploadDocumentActivity.this, R.string.new_moment_input_too_long, Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    /**
     * First upload, started from onCreate: the source is copied to a temp file keyed by the
     * attachment id and the bytes are read from that copy; a failed copy is only printed.
     */
    private void uploadFile() {
        String tempFilePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
        File newFile = new File(tempFilePath);
        try {
            StorageUtility.copyFile(attachmentFile,newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] bytes = StorageUtility.getFileBytes(tempFilePath);
        attachment.size = bytes.length;

        if (attachment.mimeType.startsWith("image/") && !attachment.mimeType.equals("image/gif")) {
            int[] size = Attachment.getBitmapWidthAndHeight(tempFilePath);
            attachment.width = size[0];
            attachment.height = size[1];
        }

        // The three-argument completed overload below has an empty body, so only progress and the
        // two-argument completed change uploadStatus and the status text here.
        new UploadAttachment(getUploadAttachmentUrl(mActivity,
                attachment.mimeType), bytes, attachment, mActivity,
                new AttachmentStatusListener() {
                    @Override
                    public void onPublishProgress(int progress, Attachment attachment) {
                        if (mActivity != null && Integer.valueOf(uploadStatus) != null) {
                            uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_LOADING.toInt();
                        }

                    }

                    @Override
                    public void completed(Attachment attachment, boolean isSucceeded) {
                        if (mActivity != null && cancel != null && reload != null && Integer.valueOf(uploadStatus) != null) {
                            if (isSucceeded) {
                                if (cancel != null) {

                                    try {
                                        String newFilePath = AttachmentDirectory.getTaskForceAttachmentPath(Guid.empty, attachment.id.toString());
                                        File oldFile = new File(tempFilePath);
                                        File newFile = new File(newFilePath);
                                        StorageUtility.copyFile(oldFile, newFile);
                                        oldFile.delete();
                                        if(attachment.type == AttachmentType.IMAGE){
                                            String previewFilePath = oldFile.getPath() + "_preview";
                                            File previewFile = new File(previewFilePath);
                                            if (previewFile.exists()) {
                                                String newPreviewFilePath = newFilePath + "_preview";
                                                StorageUtility.copyFile(previewFile, new File(newPreviewFilePath));
                                                previewFile.delete();
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // attachmentsJson is written before the status changes to
                                    // SUCCEED, so the publish button's case 2 finds the JSON
                                    // already set.
                                    JsonWriter jsonWriter = new JsonWriter();
                                    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                                    attachments.add(attachment);
                                    Attachment.serialize(jsonWriter, attachments);
                                    attachmentsJson = jsonWriter.close();
                                    tv_upLoad_statues.setText(R.string.upload_statues_succeed);
                                    cancel.setVisibility(View.VISIBLE);
                                    uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_SUCCEED.toInt();
                                }
                            } else {
                                if (cancel != null) {
                                    tv_upLoad_statues.setText(R.string.upload_statues_failed);
                                    cancel.setVisibility(View.VISIBLE);
                                    reload.setVisibility(View.VISIBLE);
                                    uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_FAILED.toInt();
                                }
                            }
                        }
                    }

                    @Override
                    public void completed(Attachment attachment, boolean isSucceeded, Date uploadDate) {

                    }
                });

    }

    /**
     * Builds the attachment from the intent's fileName with a fresh Guid and a mime type from
     * AttachmentExtension.getMimeType; File.length() gives 0 for a missing file, and uploadFile
     * later replaces size with the bytes actually read.
     */
    private void initAttachment() {
        attachment = new Attachment();
        attachment.name = fileName;
        attachment.id = Guid.newGuid();
        attachment.mimeType = AttachmentExtension.getMimeType(attachment.name);
        attachment.size = attachmentFile.length();
        attachment.duration = 0;

        initAttachmentDetails(attachment, attachmentFile);
    }

    private void initWidget() {
        et_document_message = (EditText)findViewById(R.id.et_document_message);
        iv_document_type = (ImageView)findViewById(R.id.iv_document_type);
        tv_document_name = (TextView)findViewById(R.id.tv_document_name);
        tv_document_size = (TextView)findViewById(R.id.tv_document_size);
        cancel = (TextView)findViewById(R.id.tv_cancel);
        reload = (TextView)findViewById(R.id.tv_reload);
        tv_upLoad_statues = (TextView)findViewById(R.id.tv_upload_status);
        ll_document_details = (LinearLayout)findViewById(R.id.ll_document_details);
        inputContainer = (KeyboardHandledLayout) findViewById(R.id.new_moment_container);
        iv_yammer = (CheckBox)findViewById(R.id.yammer_cb_icon);
        iv_sharepoint = (CheckBox)findViewById(R.id.sharepoint_cb_icon);
        //Moss功能显示逻辑
        if(!(LoginConfiguration.isO365Login(this))||isFromShare){
            findViewById(R.id.moss_function_layout).setVisibility(View.GONE);
        }
        inputContainer.init(this, et_document_message);
        // max_length - 1 = 1000 characters, matching the watcher's truncation.
        inputContainer.setMaxLength(max_length - 1);
        // Starts with the toolbar hidden; touching the text box shows it.
        inputContainer.dismissToolbar();
    }

    /**
     * The logo acts as a back button through pressedBack, and a text button labelled publish
     * replaces anything on the right of the title bar.
     */
    private void initTitleBar(){
        AbTitleBar mAbTitleBar = this.getTitleBar();
        mAbTitleBar.setTitleText(R.string.action_new_moment);
        mAbTitleBar.setLogo(R.drawable.btn_ispace_selector);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbar_ispace_bg));
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedBack();
            }
        });
        mAbTitleBar.clearRightView();
        TextView button = new TextView(this);
        button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        button.setText(R.string.publish);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setPadding(0,0, DensityUtils.dp2px(18f), 0);
        button.setTextColor(getResources().getColor(R.color.orange));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch on the upload code: 0 (no attachment after cancel) and 3 (failed) post
                // only with non-empty text, 1 only shows the uploading toast, and 2 (succeeded)
                // posts even with empty text.
                switch (getUploadStatus().toInt()){
                    case 0:
                        if (!TextUtils.isEmpty(et_document_message.getText().toString())){
                            //Moss判断逻辑
                            if (iv_sharepoint.isChecked()&&!TextUtils.isEmpty(attachmentsJson)&&attachmentFile != null&&attachmentFile.length()>fourMbSize){
                                Toast.makeText(mActivity,R.string.text_moss_upload_file_less_than_four_mb,Toast.LENGTH_SHORT).show();
                            } else {
                                createMoment();
                            }

                        }
                        break;
                    case 1:
                        Toast.makeText(mActivity,R.string.uploading_file,Toast.LENGTH_SHORT).show();
                        break;
                    // The Moss check blocks publishing when the iv_sharepoint box is ticked, an
                    // attachment was uploaded and the source file exceeds fourMbSize. Example: a
                    // 5,242,880-byte file with the box ticked shows the size toast and nothing is
                    // posted; unticking the box lets it post.
                    case 2:
                        //Moss判断逻辑
                        if (iv_sharepoint.isChecked()&&!TextUtils.isEmpty(attachmentsJson)&&attachmentFile != null&&attachmentFile.length()>fourMbSize){
                            Toast.makeText(mActivity,R.string.text_moss_upload_file_less_than_four_mb,Toast.LENGTH_SHORT).show();
                        } else {
                            createMoment();
                        }

                        break;
                    // After a failed upload, text alone is enough to publish.
                    case 3:
                        if (!TextUtils.isEmpty(et_document_message.getText().toString())){
                            //Moss判断逻辑
                            if (iv_sharepoint.isChecked()&&!TextUtils.isEmpty(attachmentsJson)&&attachmentFile != null&&attachmentFile.length()>fourMbSize){
                                Toast.makeText(mActivity,R.string.text_moss_upload_file_less_than_four_mb,Toast.LENGTH_SHORT).show();
                            } else {
                                createMoment();
                            }

                        }
                        break;
                }
            }
        });
        mAbTitleBar.addRightView(button);
    }

    private UPLOAD_STATUS getUploadStatus(){
        return UPLOAD_STATUS.valueOf(uploadStatus);
    }


    /**
     * Puts the details row into its uploading state: cancel and reload hidden, status text set to
     * loading, and the document icon made unclickable so no other document can be picked
     * mid-upload. The icon depends on the mime type and on whether the file exists.
     */
    private void initAttachmentDetails(Attachment attachment, File file) {

        cancel.setVisibility(View.INVISIBLE);
        reload.setVisibility(View.INVISIBLE);
        ll_document_details.setVisibility(View.VISIBLE);
        tv_upLoad_statues.setText(R.string.upload_statues_loading);

        iv_document_type.setClickable(false);
        iv_document_type.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, file.exists()));
        tv_document_name.setText(attachment.name);
        // Shows attachment.size as it is at call time; called from initAttachment, that is still
        // the plain file length.
        tv_document_size.setText(computeFileSize(attachment.size));

    }

    /**
     * The {0} placeholder receives the mime type, such as application/pdf, and the relative path
     * is joined onto the default moment service address for this context.
     */
    private String getUploadAttachmentUrl(Context context, String mimetype) {
        String urlPattern = "Moments/Attachments/Add?mimeType={0}";
        String url = UrlUtility.format(urlPattern, mimetype);
        return UrlUtility.combine(
                DirectoryConfiguration.getDefaultMomentService(context), url);
    }

    /**
     * Template moment with empty text, no parent, no location and visible; the same instance is
     * reused, and each publish attempt overwrites its text and attachmentsJson.
     */
    private Moment initMoment(Context context) {
        Moment momentEntity = new Moment();
        momentEntity.ownerId = DirectoryConfiguration.getUserId(context);
        momentEntity.parentId = Guid.empty;
        momentEntity.type = MomentType.Moment;
        momentEntity.text = "";
        momentEntity.imageList = "";
        momentEntity.audio = Guid.empty;
        momentEntity.video = Guid.empty;
        momentEntity.status = 0;
        momentEntity.longitude = 0;
        momentEntity.latitude = 0;
        momentEntity.isLocationDetected = false;
        momentEntity.visibility = true;
        momentEntity.metadata = "{}";
        return momentEntity;
    }

    /**
     * The loading view stays up on success. It is dismissed on HTTP failure or a non-zero result
     * code here, or by the Moss upload callback when a SharePoint upload follows.
     */
    private void createMoment() {
        LoadingView.show(mActivity, mActivity);
        momentEntity.text = et_document_message.getText().toString();
        momentEntity.attachmentsJson = attachmentsJson;
        CreateMoment createMoment = new CreateMoment(momentEntity);

        // The request runs asynchronously; the outcome arrives in handleSuccess or handleFailure
        // below.
        MomentApplication.getMomentHttpEngine().invokeAsync(createMoment,
                3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        if (inputContainer != null) {
                            HttpInvokeItem.HttpInvokeItemStandardOutput result = ((CreateMoment) item).getOutput();
                            // A zero result code means the moment was created; any other code
                            // keeps the screen open with a failure toast so the user can publish
                            // again.
                            if (result.code == 0) {
                                inputContainer.dismissToolbar();
                                // Posts notification 8276 with no payload through
                                // NotificationCenter before doAction leaves the screen.
                                NotificationCenter.getInstance().postNotification(8276, null);
                                doAction();
                            } else {
                                LoadingView.dismiss();
                                Toast.makeText(UploadDocumentActivity.this,
                                        R.string.create_moment_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        // Failures from the cache are ignored; only a real request failure
                        // dismisses the loading view and shows the network toast.
                        if (!isCache) {
                            LoadingView.dismiss();
                            Toast.makeText(UploadDocumentActivity.this,
                                    R.string.network_disable, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * Starts the Moss upload only when the iv_sharepoint box is ticked and an attachment was
     * uploaded, then closes the screen at once without waiting for that upload.
     */
    private void doAction() {
        if (iv_sharepoint.isChecked()&&!TextUtils.isEmpty(attachmentsJson)){
            try {
                UploadMossFile(attachmentFile);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A Moss-extra launch just finishes; otherwise doFinish returns RESULT_OK to the caller.
        if (isFromShare){
            finish();
        } else {
            doFinish();
        }
    }

    /**
     * The result is RESULT_OK with an empty intent; no data about the moment is passed back.
     */
    private void doFinish() {
        Intent intent = new Intent();
        UploadDocumentActivity.this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        pressedBack();
    }

    /**
     * Logs the back event through MobclickAgent, hides the input toolbar and asks for
     * confirmation; only the dialog's confirm button finishes the activity.
     */
    private void pressedBack() {

        MobclickAgent.onEvent(mActivity, getString(R.string.Home_iSpace_Add_Moment_Back));
        inputContainer.dismissToolbar();
        DialogUtility.showAlertDialog(this, R.string.confirm_given_up_share_document,
                R.string.confirm_given_up,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UploadDocumentActivity.this.finish();
                    }
                });
    }

    /**
     * A document chosen after cancel arrives here. Unlike uploadFile, this path uploads straight
     * from filePath with no temp copy and no move afterwards. It replaces the attachment field, so
     * a later reload uses the newly chosen file.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike onCreate, this path leaves fileName and isFromShare untouched and shows the
        // details row before the bytes are read.
        super.onNewIntent(intent);
        ll_document_details.setVisibility(View.VISIBLE);
        iv_document_type.setClickable(false);
        filePath = intent.getStringExtra("filePath");
        uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_LOADING.toInt();
        attachmentFile = new File(filePath);
        attachment = new Attachment();
        attachment.name = attachmentFile.getName();
        attachment.id = Guid.newGuid();
        attachment.mimeType = AttachmentExtension.getMimeType(attachment.name);
        attachment.size = attachmentFile.length();
        attachment.duration = 0;
        initAttachmentDetails(attachment, attachmentFile);
        // Bytes come straight from the chosen file, so attachment.size ends up as the number of
        // bytes read.
        byte[] bytes = StorageUtility.getFileBytes(filePath);
        attachment.size = bytes.length;

        if (attachment.mimeType.startsWith("image/") && !attachment.mimeType.equals("image/gif")) {
            int[] size = Attachment.getBitmapWidthAndHeight(filePath);
            attachment.width = size[0];
            attachment.height = size[1];
        }

        new UploadAttachment(getUploadAttachmentUrl(UploadDocumentActivity.this,
                attachment.mimeType), bytes, attachment, UploadDocumentActivity.this,
                new AttachmentStatusListener() {
                    @Override
                    public void onPublishProgress(int progress, Attachment attachment) {
                        if (mActivity != null && Integer.valueOf(uploadStatus) != null) {
                            uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_LOADING.toInt();
                        }

                    }


                    @Override
                    public void completed(Attachment attachment, boolean isSucceeded) {
                        // Success here only builds attachmentsJson and updates the UI, since this
                        // path made no temp copy to move.
                        if (mActivity != null && tv_upLoad_statues != null) {
                            if (isSucceeded) {

                                JsonWriter jsonWriter = new JsonWriter();
                                ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                                attachments.add(attachment);
                                Attachment.serialize(jsonWriter, attachments);
                                attachmentsJson = jsonWriter.close();
                                tv_upLoad_statues.setText(R.string.upload_statues_succeed);
                                cancel.setVisibility(View.VISIBLE);
                                uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_SUCCEED.toInt();
                            } else {
                                tv_upLoad_statues.setText(R.string.upload_statues_failed);
                                cancel.setVisibility(View.VISIBLE);
                                reload.setVisibility(View.VISIBLE);
                                uploadStatus = UPLOAD_STATUS.UPLOAD_STATUS_FAILED.toInt();
                            }
                        }

                    }

                    @Override
                    public void completed(Attachment attachment, boolean isSucceeded, Date uploadDate) {

                    }
                });
    }



    /**
     * Picks the unit with strict greater-than checks and at most two decimals, using the default
     * locale. Examples: 1024 stays "1024 B" because it is not above 1024; 1536 gives 1.5 KB;
     * 5,242,880 gives 5120 KB, which is above 1024, so 5 MB.
     */
    private String computeFileSize(long size)
    {
        String fileSize;
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        if (size > 1024L)
        {
            float kbSize = size / 1024.0F;
            if (kbSize > 1024.0F)
            {
                float mbSize = kbSize / 1024.0F;
                fileSize = formatter.format(mbSize) + " MB";
            }
            else
            {
                fileSize = formatter.format(kbSize) + " KB";
            }
        }
        else
        {
            fileSize = String.valueOf(size) + " B";
        }

        return fileSize;
    }

    /**
     * Uploads the raw local file to the Moss service into a MomentGarden folder with the O365
     * access token; getO365IsGraphOrFiles selects one of two URL shapes, and size and name come
     * from the local file.
     */
    public void UploadMossFile(File file) throws UnsupportedEncodingException {
        final MossFile mossFile = new MossFile();
        // Captured at call time, so the completion callback can still show toasts and write the
        // database after onDestroy nulls mActivity.
        final Activity activity = mActivity;
        mossFile.size = file.length();
        mossFile.name = file.getName();
        String uri;
        // UTF-8 is a charset every Java platform must support, so the encode calls below are not
        // expected to throw the declared UnsupportedEncodingException.
        if(DirectoryConfiguration.getO365IsGraphOrFiles(mActivity)){
            // The name is form-encoded and every + becomes %20 so spaces survive in a path.
            // Example: "my report.pdf" becomes my%20report.pdf, giving
            // /users/<account>/drive/root:/MomentGarden/my%20report.pdf:/content on the Moss
            // service base.
            String relativeUrl = "/drive/root:/MomentGarden/" + URLEncoder.encode(mossFile.name, "UTF-8").replace("+", "%20") + ":/content";
            String accountName = LoginConfiguration.getAccountName(CollaborationHeart.getAppContext());
            String rootFolderUrl = DirectoryConfiguration.getDefaultMossService(mActivity) + "/users/" + accountName;
            uri = rootFolderUrl + relativeUrl;
        }
        else{
            // Here folder and name are encoded together, so the slash becomes %2F: "my report.pdf"
            // yields /files/Add(name='MomentGarden%2Fmy%20report.pdf',overwrite='true'), and
            // overwrite='true' replaces a file of the same name.
            uri = DirectoryConfiguration.getDefaultMossService(mActivity)
                    + "/files/Add(name='"+
                    URLEncoder.encode("MomentGarden"+"/" + mossFile.name, "UTF-8").replace("+","%20") + "',overwrite='true')";
        }
        new MossFileUploadTask(mossFile,
                uri,  file, DirectoryConfiguration.getO365AccessToken(mActivity),new FileUploadStatusListenenr(){
            @Override
            public void onPublishProgress(int progress, MossFile mossFile) {
                if (mActivity != null) {
                    Logger.error("TAG",progress+"------>");
                }

            }

            @Override
            public void completed(MossFile mossFile, boolean isSucceeded, int code) {
                Logger.error("TAG",isSucceeded+"------>");
                // The loading view that createMoment left up is dismissed whatever the outcome.
                LoadingView.dismiss();
                if (activity != null) {
                    if(isSucceeded == false){
                        // HTTP 413 means the request body was too large; it gets its own toast,
                        // and any other failure gets the generic share-failed toast.
                        if (code == 413) {
                            String toast = activity.getResources().getString(R.string.text_moss_upload_file_large_success);
                            Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                        } else {
                            String toast = activity.getResources().getString(R.string.share_to_moss_failed);
                            Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // Only a successful upload is recorded in the local MossFileDB.
                        MossFileDB.insertMossfile(activity, mossFile);
                    }
                    // Returns RESULT_OK and finishes only while the activity field is still set,
                    // that is before onDestroy has cleared it.
                    if (mActivity != null) {
                        doFinish();
                    }
                }
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these fields makes the null checks in the upload listeners skip their UI
        // updates when a callback arrives after the screen is gone.
        mActivity = null;
        et_document_message = null;
        iv_document_type = null;
        tv_document_name = null;
        tv_document_size = null;
        cancel = null;
        reload = null;
        mActivity = null;
        setAbContentView(R.layout.view_null);
    }
}
