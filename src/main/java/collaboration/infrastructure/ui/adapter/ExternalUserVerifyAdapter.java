/*
 * Shows incoming external user requests as a list. Each row loads the requester's name and avatar
 * asynchronously from the directory repository, shows the request's additional text, and carries a
 * toggle that approves a Waiting request. Row clicks and approval both cast mContext to
 * ExternalUserVerifyActivity, so the adapter expects to live in that activity. Tapping a row opens
 * the confirm screen for that request. Approval sends a server request and, when the result code
 * is zero, marks the request Approved and redraws the list. updateExternalUserRequest copies a
 * status onto the matching request by requestId.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequest;
import collaboration.infrastructure.directory.ExternalUser.ExternalUserRequestStatus;
import collaboration.infrastructure.invokeitems.ExternalUser.ResponseExternalUserRequestItem;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.externaluser.ExternalUserConfirmExternalUserActivity;
import collaboration.infrastructure.ui.externaluser.ExternalUserVerifyActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalUserVerifyAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ExternalUserRequest> externalUserRequests;
    /**
     * Cached once and used for the toggle's colors and strings.
     */
    private Resources mContextResources;

    public ExternalUserVerifyAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        externalUserRequests = new ArrayList<ExternalUserRequest>();
        mContextResources = mContext.getResources();
    }

    /**
     * Keeps the caller's list itself rather than a copy. A null list would make getCount throw.
     */
    public void setData(ArrayList<ExternalUserRequest> externalUserRequests) {
        this.externalUserRequests = externalUserRequests;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return externalUserRequests.size();
    }

    @Override
    public Object getItem(int position) {
        return externalUserRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * userRequest records which request the row is currently bound to; the async callbacks compare
     * it with the request they were started for.
     */
    private class ViewHolder {
        ImageView avatar;
        TextView nameTv;
        TextView companyTv;
        ToggleButton toggleButton;
        Drawable toggleBackground;
        ExternalUserRequest userRequest;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup viewGroup) {

        final ViewHolder viewHolder;

        View itemView = convertView;
        // All rows come from one layout, so any non-null convertView is taken to carry a
        // ViewHolder tag.
        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.layout_external_user_verify_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) itemView.findViewById(R.id.user_icon_image_view);
            viewHolder.nameTv = (TextView) itemView.findViewById(R.id.external_user_verify_name);
            viewHolder.companyTv = (TextView) itemView.findViewById(R.id.external_user_verify_company);
            viewHolder.toggleButton = (ToggleButton) itemView.findViewById(R.id.external_user_verify_toggle);
            // The inflated background is saved once so that the Waiting state can restore it after
            // Approved or Rejected has replaced it with a transparent color.
            viewHolder.toggleBackground = viewHolder.toggleButton.getBackground();
            itemView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        final ExternalUserRequest externalUserRequest = externalUserRequests.get(position);
        viewHolder.userRequest = externalUserRequest;

        // A new listener is attached on every bind and captures this position's request, so a
        // recycled row opens the request it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExternalUserVerifyActivity externalUserVerifyActivity = (ExternalUserVerifyActivity) mContext;
                Intent intent = new Intent(externalUserVerifyActivity, ExternalUserConfirmExternalUserActivity.class);
                intent.putExtra("ExternalUserRequest", externalUserRequest);
                // The result comes back to the activity under REQUEST_CODE_RETURN_USERREQUEST_STATUS.
                externalUserVerifyActivity.startActivityForResult(intent, ExternalUserConfirmExternalUserActivity.REQUEST_CODE_RETURN_USERREQUEST_STATUS);
            }
        });

        // When the JSON is empty or fails to parse, companyTv shows the no-comments text.
        viewHolder.companyTv.setText(mContext.getString(R.string.external_user_add_comments_null));
        // Only the Text field of the additional JSON is shown, and an empty Text also falls back
        // to the no-comments string.
        if(!TextUtils.isEmpty(externalUserRequest.additionalInformationJson)){
            String additionalStrs = "";
            try {
                JSONObject additionalJson = new JSONObject(externalUserRequest.additionalInformationJson);
                additionalStrs = additionalJson.optString("Text");
                viewHolder.companyTv.setText(TextUtils.isEmpty(additionalStrs)?mContext.getString(R.string.external_user_add_comments_null):additionalStrs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //复用的行先移除旧监听,避免 setChecked 触发审批
        viewHolder.toggleButton.setOnCheckedChangeListener(null);
        updateToggleButtonStatus(viewHolder);

        // The listener ignores the checked value and acts only while the bound request is Waiting.
        // After approval the status is Approved, so when updateToggleButtonStatus calls
        // setChecked(true) with this listener attached, no second approval is sent.
        viewHolder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isAccept) {
                switch (viewHolder.userRequest.status) {
                    case Waiting: {
                        approvedUserRequest(viewHolder, externalUserRequest);
                        MobclickAgent.onEvent(mContext, mContext.getString(R.string.External_User_Accept_AddRequest));
                        break;
                    }
                    case Approved:
                    case Rejected:
                    default:
                        break;
                }
            }
        });

        // Looks up the requester by sourceUserId. nameTv and the avatar are written only inside
        // onSuccess; onFailure leaves the row as it was.
        CollaborationHeart.getDirectoryRepository().getExternalUser(DirectoryConfiguration.getUserId(mContext), externalUserRequest.sourceUserId,
                new DirectoryRepository.OnExternalUserData() {
                    @Override
                    public void onSuccess(final DirectoryExternalUser user, boolean fromNetwork) {
                        // Drops results that arrive after the row has been bound to another
                        // request, so one request's name and avatar never land on another
                        // request's row.
                        if (viewHolder.userRequest != externalUserRequest) {
                            return;
                        }
                        viewHolder.nameTv.setText(user.name);
                        // The avatar is reset and tagged with the user id, and the loader callback
                        // shows the bitmap only while the tag still matches.
                        viewHolder.avatar.setImageResource(R.drawable.default_avatar);
                        viewHolder.avatar.setTag(user.id);
                        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
                        BOImageLoader.getInstance().DisplayImage(url, viewHolder.avatar, new OnLoadImageCompleted() {
                            @Override
                            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                                Guid guid = (Guid) view.getTag();
                                if (user.id.equals(guid)) {
                                    ((ImageView) view).setImageBitmap(bitmap);
                                } else {
                                    ((ImageView) view).setImageResource(R.drawable.default_avatar);
                                }
                            }

                            @Override
                            public void OnLoadImageFailed() {
                            }
                        });

                    }

                    @Override
                    public void onFailure() {
                    }
                });

        return itemView;
    }

    /**
     * Waiting restores the original background and clickable state, so a recycled view that
     * showed an Approved or Rejected request can be used again.
     */
    private void updateToggleButtonStatus(final ViewHolder viewHolder){
        switch (viewHolder.userRequest.status){
            case Waiting: {
                viewHolder.toggleButton.setChecked(false);
                viewHolder.toggleButton.setBackgroundDrawable(viewHolder.toggleBackground);
                viewHolder.toggleButton.setClickable(true);
                viewHolder.toggleButton.setTextColor(mContextResources.getColor(R.color.white));
                viewHolder.toggleButton.setText(mContextResources.getString(R.string.external_user_verify_toggle_btn_accept));
                break;
            }
            // Approved and Rejected look the same apart from the label: checked, transparent
            // background and not clickable, so a settled request cannot be toggled again.
            case Approved:{
                viewHolder.toggleButton.setChecked(true);
                viewHolder.toggleButton.setTextColor(mContextResources.getColor(R.color.external_user_verify_accepted_text_color));
                viewHolder.toggleButton.setBackgroundResource(R.color.transparent);
                viewHolder.toggleButton.setText(mContextResources.getString(R.string.external_user_verify_toggle_btn_approved));
                viewHolder.toggleButton.setClickable(false);
                break;
            }
            case Rejected:{
                viewHolder.toggleButton.setChecked(true);
                viewHolder.toggleButton.setTextColor(mContextResources.getColor(R.color.external_user_verify_accepted_text_color));
                viewHolder.toggleButton.setBackgroundResource(R.color.transparent);
                viewHolder.toggleButton.setText(mContextResources.getString(R.string.external_user_verify_toggle_btn_rejected));
                viewHolder.toggleButton.setClickable(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Matches by requestId and copies only the status onto the first matching item; other fields
     * of the passed request are ignored. The list is refreshed even when no item matches.
     */
    public void updateExternalUserRequest(ExternalUserRequest externalUserRequest) {
        //update externalUserRequests
        for (int i = 0; i < externalUserRequests.size(); i++) {
            ExternalUserRequest item = externalUserRequests.get(i);
            if (item.requestId.equals(externalUserRequest.requestId)) {
                item.status = externalUserRequest.status;
                break;
            }
        }
        notifyDataSetChanged();
    }


    //同意外部用户申请请求
    private void approvedUserRequest(ViewHolder viewHolder, ExternalUserRequest externalUserRequest) {
        // The cast means this only works under ExternalUserVerifyActivity. Both outcomes of the
        // request dismiss the loading view shown here.
        final ExternalUserVerifyActivity externalUserVerifyActivity = (ExternalUserVerifyActivity) mContext;
        LoadingView.show(externalUserVerifyActivity, externalUserVerifyActivity);

        // Sends the Approved status code together with the request's id, its existing additional
        // JSON unchanged, and the user id from DirectoryConfiguration.
        ResponseExternalUserRequestItem responseExternalUserRequestItem =
                new ResponseExternalUserRequestItem(DirectoryConfiguration.getUserId(mContext), externalUserRequest.requestId,
                        ExternalUserRequestStatus.toInt(ExternalUserRequestStatus.Approved), externalUserRequest.additionalInformationJson);
        DirectoryApplication.getDirectoryEngineInstance().
                invokeAsync(responseExternalUserRequestItem, 3, true,
                        new HttpEngineHandleStatusCallBack(mContext, HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                            @Override
                            public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean cacheHit) {
                                LoadingView.dismiss();
                                ResponseExternalUserRequestItem.Result result = ((ResponseExternalUserRequestItem) httpInvokeItem).getOutput();
                                // Only code 0 counts as success. Any other code shows the
                                // operation error toast and leaves the status Waiting.
                                switch ((int)result.code) {
                                    case 0:
                                        // The holder may be bound to a different request by the
                                        // time this runs. The status is written to the request
                                        // that was approved.
                                        externalUserRequest.status = ExternalUserRequestStatus.Approved;
                                        //发出消息,通知界面刷新外部用户
                                        NotificationCenter.getInstance().postNotification(8282,null);
                                        notifyDataSetChanged();
                                        break;
                                    default: {
                                        Toast.makeText(mContext, R.string.operation_http_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Runs after any result code and restyles the holder captured when
                                // the toggle was tapped. After a zero code it gives the toggle the
                                // approved look.
                                updateToggleButtonStatus(viewHolder);
                            }

                            @Override
                            public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean cacheHit) {
                                // A transport failure only dismisses the loading view; the request
                                // stays Waiting and the toggle is not restyled here.
                                LoadingView.dismiss();
                            }
                        });
    }

}
