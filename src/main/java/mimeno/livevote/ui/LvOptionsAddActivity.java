/*
 * Lets the user build the list of choices for a live vote, edit each choice's text and picture,
 * and set how many choices a voter may pick. The choices and "MaxCount" come from the launching
 * Intent, or from the saved state after recreation. They are shown through LvOptionAddAdapter with
 * a footer row for adding more. The screen returns the filled-in choices and the capped maximum
 * with RESULT_OK. A picture passes through a chain of activity results: camera or album, then
 * CropImageActivity, then an upload whose file id is stored on the row at _position, which ties
 * each adapter callback to its later result and is therefore saved with the instance state.
 */
package mimeno.livevote.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.ActionBarStyle;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.livevote.datamodel.VoteChoice;
import mimeno.livevote.ui.adapter.LvOptionAddAdapter;

import collaboration.infrastructure.hubs.OnUploadStatusListener;
import collaboration.infrastructure.hubs.UploadFile;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.albumutils.ImageItem;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.crop.cropimage.CropImageActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.KeyboardManager;
import collaboration.infrastructure.ui.util.PhotoUtility;
import collaboration.infrastructure.ui.view.LoadingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class LvOptionsAddActivity extends BaseActivity {

    private static final int ACTIVITY_VOTE_DETAIL = 0x204F;
    private AbTitleBar abTitleBar;
    private ListView toDoList;
    private View footerView;
    private Dialog dlg;
    private Button sure;
    private TextView optionIndex;
    private TextView select;

    public Activity activity;
    private LvOptionAddAdapter _adapter;
    /**
     * Index of the row whose text or picture is being edited; set by the adapter callbacks before
     * another activity starts and read back in onActivityResult, so it is saved and restored with
     * the Bundle.
     */
    private int _position;
    /**
     * Largest number of choices a voter may select; read from the Intent with a default of 1, then
     * capped by the number of rows.
     */
    private Long maxCount;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private final int ACTIVITY_RESULT_CAMERA_WITH_DATA = 1006;
    /**
     * Request code for CropImageActivity; its result carries the cropped file path under
     * "image-path".
     */
    private final int ACTIVITY_RESULT_CROPIMAGE_WITH_DATA = 1007;
    /**
     * Image handed to the crop step: either the camera target returned by PhotoUtility.takePhoto
     * or the picked album file; saved in the Bundle so the path is still known if the result
     * arrives after recreation.
     */
    private Uri srcPicFileUri;
    private Uri cropPicFileUri;

    public String title;
    private ArrayList<VoteChoice> choices = new ArrayList<>();
    private ActionBarStyle actionBarStyle = ActionBarStyle.iVote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the choices and editing state come from the Bundle rather than the Intent,
        // so edits made before recreation are kept.
        if (savedInstanceState != null) {
            String strSrcPicFile = savedInstanceState.getString("srcPicFileUri");
            if (!TextUtils.isEmpty(strSrcPicFile)) {
                srcPicFileUri = Uri.parse(strSrcPicFile);
            }

            String strCropPicFile = savedInstanceState.getString("cropPicFileUri");
            if (!TextUtils.isEmpty(strCropPicFile)) {
                cropPicFileUri = Uri.parse(strCropPicFile);
            }

            _position = savedInstanceState.getInt("_position");
            choices = savedInstanceState.getParcelableArrayList("Choices");
        } else {
            choices = (ArrayList<VoteChoice>) getIntent().getSerializableExtra("Choices");
        }

        setAbContentView(R.layout.activity_lv_options_add);
        initActionBar();

        activity = this;
        toDoList = (ListView) findViewById(R.id.todo_list);
        maxCount = getIntent().getLongExtra("MaxCount", 1);

        // Ensures at least one blank row whether the extra was absent or an empty list, so the
        // list never starts empty.
        if (choices == null) {
            choices = new ArrayList<>();
        }
        if (choices.size() == 0) {
            choices.add(new VoteChoice());
        }

        _adapter = new LvOptionAddAdapter(activity, activity, choices);

        // The footer row appends a blank choice until the adapter holds 10 rows; after that a
        // toast is shown and nothing is added.
        footerView = getLayoutInflater().inflate(R.layout.lv_todo_list_add_item, null);
        footerView.findViewById(R.id.todo_add_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_adapter.getCount() < 10) {
                    _adapter.addVoteChoice(new VoteChoice());
                    _adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(activity, R.string.lv_most_options_reminder, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The footer is added before setAdapter, the order older Android versions require for
        // ListView footers.
        toDoList.addFooterView(footerView);
        toDoList.setAdapter(_adapter);

        optionIndex = (TextView) findViewById(R.id.option_index);
        // Caps the incoming maximum at the current row count; for example MaxCount 5 with 3 rows
        // shows 3.
        if (maxCount > _adapter.getCount()) {
            maxCount = Long.parseLong("" + _adapter.getCount());

        }
        optionIndex.setText("" + maxCount);
        // Tapping the number opens a dialog listing 1 to n, where n counts the rows not judged
        // empty; with fewer than 2 such rows a toast is shown and no dialog opens.
        optionIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> myStringArray = new ArrayList<String>();
                ArrayList<VoteChoice> needremove = new ArrayList<VoteChoice>();
                for (VoteChoice choice : _adapter.getChoices()) {
                    // A row counts as empty here when it has no image id list and its text is null
                    // or only whitespace.
                    if (choice.getImageIds() == null && (choice.getContent() == null || choice.getContent().trim().length() == 0)) {
                        needremove.add(choice);
                    }
                }
                int size = _adapter.getChoices().size() - needremove.size();

                if (size < 2) {
                    Toast.makeText(activity, R.string.lv_option_submit_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    // For example, 4 filled rows give the entries "1", "2", "3" and "4".
                    for (int i = 0; i < size; i++) {
                        myStringArray.add("" + (i + 1));
                    }

                    ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(LvOptionsAddActivity.this, android.R.layout.simple_list_item_1, myStringArray);
                    final Dialog dialog = new Dialog(activity);
                    View view = View.inflate(activity, R.layout.lv_dialog_list_view, null);
                    dialog.setContentView(view);
                    dialog.setTitle(R.string.lv_publish_most_options);

                    ListView listView = (ListView) view.findViewById(R.id.dialog_list);
                    listView.setAdapter(listAdapter);
                    dialog.show();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            optionIndex.setText("" + parent.getItemAtPosition(position));
                            // Position 0 holds the value 1, which means single selection; any
                            // larger value is shown as multiple choice.
                            if (position == 0) {
                                select.setText(R.string.lv_single_selection);
                            } else {
                                select.setText(R.string.lv_multiple_choice);
                            }

                            dialog.dismiss();
                        }
                    });
                }

            }
        });

        select = (TextView) findViewById(R.id.select);
        // The initial label follows the same rule as the dialog: exactly 1 means single selection.
        if (maxCount == 1) {
            select.setText(R.string.lv_single_selection);
        } else {
            select.setText(R.string.lv_multiple_choice);
        }

        // Picture callback: records the row, then offers camera and album, plus delete when the
        // row already has a picture; dialog positions 0, 1 and 2 follow the order of dlgText.
        _adapter.setListener(new LvOptionAddAdapter.OnTakePhotoClickListener() {

            @Override
            public void onClick(int number, boolean isHasPic) {
                _position = number;
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        dlg.dismiss();
                        switch (position) {
                            case 0:
                                // The returned Uri is where the camera writes the photo; the
                                // REQUEST_TAKE_PHOTO branch reads it back.
                                srcPicFileUri = PhotoUtility.takePhoto(LvOptionsAddActivity.this);
                                break;
                            case 1:
                                // The picked image comes back under REQUEST_SELECT_PHOTOS.
                                PhotoUtility.pickImage(LvOptionsAddActivity.this, getResources().getString(R.string.user_detail_pick_image),
                                        actionBarStyle, true, false);
                                break;
                            case 2:
                                _adapter.removeChoiceImage(_position);
                                break;
                        }
                    }
                };

                String[] dlgText;
                if (isHasPic) {
                    dlgText = new String[]{getResources().getString(R.string.user_detail_take_photo),
                            getResources().getString(R.string.user_detail_pick_image),
                            getResources().getString(R.string.lv_delete)};
                } else {
                    dlgText = new String[]{getResources().getString(R.string.user_detail_take_photo),
                            getResources().getString(R.string.user_detail_pick_image)};
                }

                dlg = DialogUtility.showChooseDialog(LvOptionsAddActivity.this,
                        dlgText, listener);

            }

        });

        // Text callback: records the row and opens LvEditTextActivity with the current text;
        // request code 1 routes the edited text back to updateChoiceText for that row.
        _adapter.setListener1(new LvOptionAddAdapter.OnEditTextClickListener() {

            @Override
            public void onClick(int number, String text) {
                _position = number;
                Intent intent = new Intent(LvOptionsAddActivity.this, LvEditTextActivity.class);
                intent.putExtra("Title", text);
                startActivityForResult(intent, 1);

            }
        });
        sure = (Button) findViewById(R.id.sure);
        // Confirm keeps only rows with at least one image id or non-empty text and requires at
        // least two of them before returning the list to the caller.
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<VoteChoice> choices = _adapter.getChoices();
                ArrayList<VoteChoice> validChoices = new ArrayList<VoteChoice>();
                if (choices != null && !choices.isEmpty()) {
                    int index = 0;
                    for (VoteChoice c : choices) {
                        ArrayList<Guid> imageIds = c.getImageIds();
                        if ((imageIds != null && !imageIds.isEmpty())
                                || !TextUtils.isEmpty(c.getContent())) {
                            // Tags are numbered only over kept rows, so they stay consecutive;
                            // rows [text, empty, image] get Choice0 and Choice1.
                            c.setTag("Choice" + index);
                            validChoices.add(c);
                            index++;
                        }
                    }

                    if (validChoices != null && validChoices.size() >= 2) {
                        Intent intent = new Intent();
                        intent.putExtra("Choices", validChoices);

                        // optionIndex only ever holds digits set by this screen. The value sent
                        // back is that number, capped at the count of valid choices.
                        maxCount = Long.parseLong(optionIndex.getText().toString().trim());
                        // For example, 3 chosen in optionIndex with only 2 valid choices returns
                        // MaxCount 2.
                        if (maxCount > validChoices.size()) {
                            maxCount = (long) validChoices.size();
                        }
                        intent.putExtra("MaxCount", maxCount);

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(activity, R.string.lv_option_submit_prompt, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.lv_option_submit_prompt, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The logo acts as the back button and goes through onBackPressed, so the same confirmation
     * dialog appears as for the system back key.
     */
    private void initActionBar() {
        abTitleBar = this.getTitleBar();
        abTitleBar.setLogo(R.drawable.lv_voting_back_selector);
        abTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardManager.hideKeyboard(mContext); // 回退时关闭键盘
                LvOptionsAddActivity.this.onBackPressed();
            }
        });

        abTitleBar.setTitleText(R.string.lv_publish_page_options);
        abTitleBar.setLogoLine(R.drawable.actionbar_line);
        abTitleBar.setBackgroundResource(R.drawable.actionbar_voting_bg);
    }

    /**
     * Stores the crop paths, the current choices and the editing row under the same keys onCreate
     * reads when the Bundle is not null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (srcPicFileUri != null) {
            outState.putString("srcPicFileUri", srcPicFileUri.getPath());
        }

        if (cropPicFileUri != null) {
            outState.putString("cropPicFileUri", cropPicFileUri.getPath());
        }

        if (_adapter.getChoices() != null) {
            outState.putParcelableArrayList("Choices", _adapter.getChoices());
        }

        outState.putInt("_position", _position);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled editor, camera, picker or crop
        // leaves the row unchanged.
        if (resultCode == RESULT_OK) {
            // Request code 1 is the text editor started by the text callback.
            if (requestCode == 1) {
                String title = data.getStringExtra("Title");
                if (_adapter != null) {
                    _adapter.updateChoiceText(_position, title);
                }

            } else if (requestCode == PhotoUtility.REQUEST_TAKE_PHOTO) {
                // photo taken with the camera

                try {
                    // onPhotoTaken resolves the file behind srcPicFileUri and rotateImage returns
                    // the path used from then on; an empty path ends the flow without cropping,
                    // and any exception is only printed.
                    String filePath = PhotoUtility.onPhotoTaken(LvOptionsAddActivity.this,
                            srcPicFileUri);

                    filePath = PhotoUtility.rotateImage(LvOptionsAddActivity.this, filePath);

                    if (!TextUtils.isEmpty(filePath)) {
                        File takePhotoFile = new File(filePath);
                        if (takePhotoFile != null && takePhotoFile.exists()) {
                            ImageUtils.scanPhotos(takePhotoFile, LvOptionsAddActivity.this);
                        }

                        cropImageUriByTakePhoto();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == PhotoUtility.REQUEST_SELECT_PHOTOS) {
                // image picked from the album
                if (data != null) {
                    // Only the first selected item is used; srcPicFileUri is replaced with its
                    // rotated file so the crop step opens that image.
                    ArrayList<ImageItem> imageEntities = (ArrayList<ImageItem>) data
                            .getSerializableExtra("selectedImageItem");

                    if (imageEntities != null && !imageEntities.isEmpty()) {
                        String filePath = (imageEntities.get(0)).imagePath;
                        filePath = PhotoUtility.rotateImage(LvOptionsAddActivity.this, filePath);

                        if (TextUtils.isEmpty(filePath)) {
                            Toast.makeText(LvOptionsAddActivity.this,
                                    R.string.user_detail_input_image_fail, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                srcPicFileUri = Uri.fromFile(new File(filePath));
                                cropImageUriByTakePhoto();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (requestCode == ACTIVITY_RESULT_CROPIMAGE_WITH_DATA) {
                try {
                    // The cropped file is loaded at the screen width and a height of 300 dp before
                    // upload; a missing file does nothing, and a failed load shows the
                    // image-failure toast.
                    String path = data.getStringExtra("image-path");
                    if (!TextUtils.isEmpty(path)) {
                        cropPicFileUri = Uri.parse(path);
                        File cropFile = new File(cropPicFileUri.getPath());
                        if (cropFile.exists()) {
                            int cpmWidth = DensityUtils.getScreenWidth(this);
                            int cpmHeight = DensityUtils.dp2px(300);

                            final Bitmap cropBmp = ImageUtility.getImageWithFilePathAndSize(
                                    cropPicFileUri.getPath(), cpmWidth, cpmHeight);

                            if (cropBmp != null) {
                                // The picture is attached to _position, the row chosen when the
                                // picture dialog was opened.
                                uploadVoteChoiceBitmap(cropBmp, _position);
                            } else {
                                Toast.makeText(LvOptionsAddActivity.this, R.string.user_detail_input_image_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LvOptionsAddActivity.this, R.string.user_detail_input_image_fail,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Starts the crop on srcPicFileUri with a 3:3 aspect, so the crop is square; the result
     * returns under ACTIVITY_RESULT_CROPIMAGE_WITH_DATA.
     */
    private void cropImageUriByTakePhoto() {
        Intent intent = new Intent(this, CropImageActivity.class);
        String filePath = srcPicFileUri.getPath();

        intent.putExtra("image-path", filePath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, ACTIVITY_RESULT_CROPIMAGE_WITH_DATA);
    }

    /**
     * Shows a loading view, encodes the bitmap as JPEG at quality 100 and uploads the bytes as a
     * live-vote image; the completion is posted to the UI thread because it dismisses the loading
     * view and changes the adapter.
     */
    private void uploadVoteChoiceBitmap(final Bitmap bitmap, final int position) {
        LoadingView.show(this, this, R.string.lv_uploading_pic);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        new UploadFile(UploadFile.UploadFileType.IMAGE, UploadFile.UploadArea.LIVE_VOTE,
                baos.toByteArray(), 0, new OnUploadStatusListener() {
            @Override
            public void uploadCompleted(final boolean isSucceeded, final Guid fileId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.dismiss();
                        if (isSucceeded) {
                            // onDestroy sets _adapter to null, so an upload that finishes after
                            // the screen is gone leaves the list untouched.
                            if (_adapter != null) {
                                _adapter.updateChoiceImage(position, fileId, bitmap);
                            }
                        } else {
                            Toast.makeText(activity, getResources().getString(R.string.lv_upload_pic_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void uploadProgress(int percent) {

            }
        });
    }

    /**
     * Drops the view and adapter references and swaps in an empty layout before the base class
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        toDoList = null;
        _adapter = null;
        footerView = null;
        dlg = null;
        sure = null;
        optionIndex = null;
        select = null;
        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    /**
     * Back asks for confirmation; the listener passed to the dialog finishes without setting a
     * result, so the caller receives RESULT_CANCELED and its choices stay as they were.
     */
    @Override
    public void onBackPressed() {
        DialogUtility.showPositiveNegativeAlertDialog(activity, R.string.comfirm_option_back_dialog_message,
                R.string.cancel, R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

}
