/*
 * Provides a screen where the user picks recipients, enters a title and body, and sends them as a
 * notification through the app's HTTP engine. The recipient ids in sendToPeopleIds are shared by
 * the picker result handler, the submit path and the draft code. On start a saved draft per
 * signed-in user is read back into the inputs and the recipient list. Leaving through back()
 * compares the form with that draft snapshot and either saves silently or asks first. A success
 * reply clears the draft, returns the first created item to the caller and finishes.
 */
package mimeno.conchshell.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeType;
import mimeno.conchshell.entity.Breezes;
import mimeno.conchshell.httpinvokeitems.CreateNotification;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.AppProfileUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNotificationActivity extends BaseActivity implements View.OnClickListener
{
    private RelativeLayout addPeopleRl;
    private TextView peopleNum;
    private ImageView arrow;
    private ImageView addPeoplePrompt;
    private EditText titleInput;
    private EditText contentInput;
    
    /**
     * Current recipients, kept free of duplicates by the picker handler and draft loader; submit
     * also appends the signed-in user here before sending.
     */
    private ArrayList<Guid> sendToPeopleIds = new ArrayList<Guid>();

    /**
     * Request code for the picker launched by responseToAddPeople and matched in onActivityResult.
     */
    private static final int ADD_PEOPLE_RESULT_CODE = 1001;

    /**
     * Set by checkInputAndPrompt just before submit builds the request body.
     */
    private String titleString;
    private String contentString;
    /**
     * Snapshot of the loaded draft, compared with the live form in back(); stays null or empty
     * when no draft was stored.
     */
    private String draftTitleString;
    private String draftContentString;
    private ArrayList<Guid> draftSendToPeopleIds = new ArrayList<Guid>();
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // initView must run before getDraft, which writes draft text into the inputs and updates
        // the recipient views.
        setAbContentView(R.layout.create_notification);
        initActionBar();
        
        initView();
        setListener();
        
        getDraft();
        
        // The expired dialog is shown on top of a fully built screen; the screen itself is not
        // closed here.
        if (!AppProfileUtils.allowCreatingMoudle(this, ConchShellApplication.conchShellAppId))
        {
            DialogUtility.showExpiredDialog(this);
        }
    }

    private void initActionBar ()
    {
        AbTitleBar mAbTitleBar = getTitleBar();
        mAbTitleBar.setTitleText(R.string.create_notification_title);

        mAbTitleBar.setLogo(R.drawable.btn_setting_back);
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
        
        // The title bar's back icon goes through the same draft check as the hardware back key.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                back();
            }
        });
        
        TextView submit = new TextView(this);
        submit.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        submit.setText(R.string.send);
        submit.setTextColor(getResources().getColor(R.color.send_txt_color));
        // The send label is added only after any existing right-side views are cleared.
        mAbTitleBar.clearRightView();
        
        submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        submit.setPadding(0, 0, DensityUtils.dp2px(18), 0);
        mAbTitleBar.addRightView(submit);
        
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
    }

    private void initView ()
    {
        addPeopleRl = (RelativeLayout) findViewById(R.id.add_people_rl);
        peopleNum = (TextView) findViewById(R.id.people_num);
        arrow = (ImageView) findViewById(R.id.arrow);
        addPeoplePrompt = (ImageView) findViewById(R.id.add_people);
        titleInput = (EditText) findViewById(R.id.input_title);
        contentInput = (EditText) findViewById(R.id.input_content);
    }

    private void setListener()
    {
        addPeoplePrompt.setOnClickListener(this);
        addPeopleRl.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        // The whole recipient row and the add icon both open the picker.
        if (v.getId() == R.id.add_people_rl
                || v.getId() == R.id.add_people)
        {
            responseToAddPeople();
        }
    }
    
    private void responseToAddPeople()
    {
        Intent intent = new Intent(this, PickFriendsActivity.class);
        intent.putExtra("MainColorRes", R.color.MainColorResId);
        intent.putExtra("BackgroundRes", R.drawable.actionbar_conchshell_bg);
        intent.putExtra("AddLogo", R.drawable.btn_setting_back);

        intent.putExtra("PickType",
                PickFriendsType.toInt(PickFriendsType.CONCH_SHELL));
        intent.putExtra("isSingleSelected", false);
        
        // The current selection is handed to the picker so it can start from the ids already
        // chosen.
        intent.putExtra("selectedUsers", sendToPeopleIds);
        intent.putExtra("Merge", true);
        
        startActivityForResult(intent, ADD_PEOPLE_RESULT_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Cancelled or failed picker results are ignored, so the existing selection is kept.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            case ADD_PEOPLE_RESULT_CODE:
                dealFromAddPeopleCheckData(data);
                break;
            default:
            }
        }
    }
    
    private void dealFromAddPeopleCheckData(Intent data)
    {
        if (data != null)
        {
            // The picker's result replaces the selection rather than adding to it; if it has no
            // "users" entry the selection is left untouched.
            ArrayList<DirectoryUser> approverUsers = (ArrayList<DirectoryUser>) data
                    .getExtras().get("users");

            if (approverUsers != null)
            {
                sendToPeopleIds.clear();
                for (DirectoryUser checkUser : approverUsers)
                {
                    // Duplicates are skipped, so a result of users A, B, A leaves two ids and the
                    // label reads two people.
                    if (!sendToPeopleIds.contains(checkUser.id))
                    {
                        sendToPeopleIds.add(checkUser.id);
                    }
                }
                
                showAddPromptOrNum();
            }
        }
    }

    private void submit () {
        // Nothing is sent unless there is at least one recipient and a non-empty title.
        if (checkInputAndPrompt())
        {
            LoadingView.show(this, this);
            
            Guid currentUserId = DirectoryConfiguration
                    .getUserId(this);

            // Request body: creator id, title, description, type and a UserBreezes array holding
            // one object per recipient id.
            JsonWriter jsonWriter = new JsonWriter();
            jsonWriter.beginObject();
            jsonWriter.name("CreatorUserId").value(currentUserId);
            jsonWriter.name("Title").value(titleString);
            jsonWriter.name("Description").value(contentString);

            jsonWriter.name("Type").value(BreezeType.User);

            jsonWriter.name("UserBreezes");
            jsonWriter.beginArray();

            // The sender is always a recipient; because the id is added to the field itself, a
            // resend after a failed reply does not add it twice.
            if (!sendToPeopleIds.contains(currentUserId))
            {
                sendToPeopleIds.add(currentUserId);
            }
            for (Guid checkId  : sendToPeopleIds)
            {
                jsonWriter.beginObject();
                jsonWriter.name("UserId").value(checkId.toString());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();

            jsonWriter.endObject();

            CreateNotification createNotification = new CreateNotification(
                    DirectoryConfiguration.getCorporationId(this), jsonWriter);

            HttpEngine httpEngine = ConchShellApplication.getConchShellEngineInstance();
            if (httpEngine != null) {
                httpEngine.invokeAsync(createNotification, 3, true, httpEngineHandleStatusCallBack);
            }
        }
    }
    
    HttpEngineHandleStatusCallBack httpEngineHandleStatusCallBack = new HttpEngineHandleStatusCallBack(this, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
        // Runs when the request itself completed; the reply code then decides whether the send is
        // treated as done.
        public void handleStatusSuccess (HttpInvokeItem item, boolean isCache){
            
            LoadingView.dismiss();
            
            Breezes breezes = ((CreateNotification) item).getOutput();
            // A code of 0 counts as success; any other code shows a failure toast and keeps the
            // screen open with its input.
            if (breezes.getCode() == 0)
            {
                Toast.makeText(CreateNotificationActivity.this, R.string.send_successful, Toast.LENGTH_SHORT).show();
                List<Breeze> resultList = breezes.getBreezes();
                if (resultList != null && !resultList.isEmpty()) {
                    // Only the first returned item is broadcast and handed back to the caller;
                    // with no items the caller gets RESULT_OK and no data.
                    Breeze breeze = resultList.get(0);
                    Bundle msgBundle = new Bundle();
                    msgBundle.putInt("msgId", 3013);
                    msgBundle.putSerializable("breezeId", breeze.getId());
                    msgBundle.putLong("breezeType", BreezeType.User);
                    Intent msgIntent = new Intent("mimeno.app.MainActivity.ACTION_RECVMSG");
                    msgIntent.putExtras(msgBundle);
                    msgIntent.addCategory("mimeno.app.MainActivity.MessageReceiver");
                    sendBroadcast(msgIntent);
                    
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("Breeze",breeze);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                }else {
                    setResult(RESULT_OK);
                }
                
                // The stored draft is emptied so the sent content does not reappear next time the
                // screen opens.
                clearDraft();
                finish();
            }else {
                Toast.makeText(CreateNotificationActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
            }
        };
        
        public void handleStatusFailure (HttpInvokeItem item, boolean isCache){
            // On a transport failure the loading view is closed and the form is left as it was.
            LoadingView.dismiss();
        };
    };
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        boolean result;
        // The back key is routed through back() so the draft check runs; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            back();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void back ()
    {
        // Changes are checked in order: title, then body, then recipients; the first difference
        // found opens the save prompt.
        String nowTitleString = titleInput.getText().toString();
        String nowContentString = contentInput.getText().toString();
        // An emptied title is not counted as a change here, only a non-empty one that differs from
        // the draft.
        if (!TextUtils.isEmpty(nowTitleString)
                && !nowTitleString.equals(draftTitleString))
        {
            showSaveDraftDialog();
        }
        else if (!TextUtils.isEmpty(nowContentString)
                && !nowContentString.equals(draftContentString))
        {
            showSaveDraftDialog();
        }
        else if (sendToPeopleIds.isEmpty()) {
            saveDraft();
            finish();
        }
        else {
            // Different counts mean the recipient set changed, so no element comparison is needed.
            if (draftSendToPeopleIds.size() != sendToPeopleIds.size())
            {
                showSaveDraftDialog();
            }
            else {
                // With equal counts, the sets match only if every current id is also in the draft.
                // Example: draft {A, B}, current {A, C}: the intersection is {A}, size 1 against
                // 2, so the prompt is shown.
                List<Guid> currentDraftList = new ArrayList<Guid>(draftSendToPeopleIds);
                currentDraftList.retainAll(sendToPeopleIds);
                if (currentDraftList.size() != sendToPeopleIds.size())
                {
                    showSaveDraftDialog();
                }
                else {
                    saveDraft();
                    finish();                    
                }
            }
        }
    }
    
    private void showSaveDraftDialog () {
        // Every button leads to onBackPressed rather than back(), so the change check is not run a
        // second time.
        DialogUtility.showPositiveNegativeAlertDialogWithListener(this,
                R.string.save_draff, R.string.save, R.string.not_save,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            onBackPressed();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Saving happens before leaving so the current form is what getDraft
                            // reads next time.
                            saveDraft();
                            onBackPressed();
                            break;
                            default:
                                onBackPressed();
                                break;
                        }
                    }
                });
    }
    
    private void saveDraft () {
        String nowTitleString = titleInput.getText().toString();
        String nowContentString = contentInput.getText().toString();
        // The draft key is built from the user id, so each signed-in user has a separate draft.
        // clearDraft and getDraft must build the same key.
        String key = DirectoryConfiguration.getUserId(this) + "_notification_draff_key";
        
        // The draft uses the same field names as the request body, without creator and type, and
        // getDraft reads those names back.
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("Title").value(nowTitleString);
        jsonWriter.name("Description").value(nowContentString);
        jsonWriter.name("UserBreezes");
        jsonWriter.beginArray();

        for (Guid checkId  : sendToPeopleIds)
        {
            jsonWriter.beginObject();
            jsonWriter.name("UserId").value(checkId.toString());
            jsonWriter.endObject();
        }
        jsonWriter.endArray();

        jsonWriter.endObject();
        
        String draftString = jsonWriter.close();
        DirectoryConfiguration.setNotificationDraft(key, draftString);
    }
    
    private void clearDraft () {
        String key = DirectoryConfiguration.getUserId(this) + "_notification_draff_key";
        // The empty string written here is what getDraft treats as no draft.
        DirectoryConfiguration.setNotificationDraft(key, "");
    }
    
    private void getDraft () {
        String key = DirectoryConfiguration.getUserId(this) + "_notification_draff_key";
        String draftString = DirectoryConfiguration.getNotificationDraft(key);
        // An empty string means there is no draft; clearDraft writes exactly that.
        if (!TextUtils.isEmpty(draftString))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(draftString);
                // Each field is read only when present, so a draft without a title or body leaves
                // that input and its snapshot unset.
                if (jsonObject.has("Title")) {
                    draftTitleString = jsonObject.optString("Title");
                    if (!TextUtils.isEmpty(draftTitleString))
                    {
                        titleInput.setText(draftTitleString);
                    }
                }
                
                if (jsonObject.has("Description")) {
                    draftContentString = jsonObject.optString("Description");
                    if (!TextUtils.isEmpty(draftContentString))
                    {
                        contentInput.setText(draftContentString);
                    }
                }
                
                if (jsonObject.has("UserBreezes"))
                {
                    JSONArray jsonArray = jsonObject.getJSONArray("UserBreezes");
                    for (int i = 0; i < jsonArray.length(); i ++)
                    {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        if (jsonObject1.has("UserId")) {
                            Guid guid = JsonUtility.optGuid(jsonObject1, "UserId");
                            // Empty ids are skipped, so they never reach the recipient list or the
                            // snapshot used by back().
                            if (!guid.isEmpty())
                            {
                                draftSendToPeopleIds.add(guid);
                            }
                        }
                    }
                    
                    if (!draftSendToPeopleIds.isEmpty())
                    {
                        // getDraft runs from onCreate while this list is still empty, so after
                        // this call the selection equals the draft's recipients.
                        sendToPeopleIds.addAll(draftSendToPeopleIds);
                    }
                    
                    // The recipient label is refreshed only when the draft has a UserBreezes
                    // entry; otherwise the views keep their layout defaults.
                    showAddPromptOrNum();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                draftTitleString = null;
                draftContentString = null;
                sendToPeopleIds.clear();
            }
        }
    }
    
    /**
     * Recipients are checked before the title, so only one toast is shown per attempt; an empty
     * body is allowed.
     */
    private boolean checkInputAndPrompt () {
        boolean checkResult = false;
        if (sendToPeopleIds.isEmpty())
        {
            // Refreshing here puts the add prompt back in view while the toast asks for
            // recipients.
            showAddPromptOrNum();
            Toast.makeText(this, R.string.please_choose_send_to_people, Toast.LENGTH_SHORT).show();
        } else {
            titleString = titleInput.getText().toString();
            if (TextUtils.isEmpty(titleString))
            {
                Toast.makeText(this, R.string.please_input_title, Toast.LENGTH_SHORT).show();
            }
            else {
                contentString = contentInput.getText().toString();
                checkResult = true;
            }
        }
        return checkResult;
    }

    /**
     * Either the count with an arrow or the add prompt is shown, never both; the count text is
     * filled from the current list size.
     */
    private void showAddPromptOrNum()
    {
        if (sendToPeopleIds.isEmpty()) {
            peopleNum.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            addPeoplePrompt.setVisibility(View.VISIBLE);
        }else {
            peopleNum.setVisibility(View.VISIBLE);
            peopleNum.setText(getString(R.string.send_to_people_num, sendToPeopleIds.size()));
            arrow.setVisibility(View.VISIBLE);
            addPeoplePrompt.setVisibility(View.GONE);
        }
    }
}
