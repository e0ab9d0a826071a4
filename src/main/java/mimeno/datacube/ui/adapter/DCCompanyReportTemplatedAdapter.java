package mimeno.datacube.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.view.View;

import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.enums.ReportTemplateVisibility;
import mimeno.datacube.invokeitem.BaseHttpInvokeItem;
import mimeno.datacube.invokeitem.ChangeReportTemplateVisibilityInvokeItem;
import mimeno.datacube.ui.DataCubeApplication;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;

/**
 * The corporation's report templates, the user's own first (the first myCreateCount rows) and
 * then those others share. A tap shows a template; its creator or an administrator can switch a
 * template between public and not public by tapping its mark.
 */
public class DCCompanyReportTemplatedAdapter extends DCAdapter<ReportTemplate> {

    private boolean isAdmin = false;
    private int myCreateCount = 0;

    public DCCompanyReportTemplatedAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
        notifyDataSetChanged();
    }

    public void setMyCreateCount(int myCreateCount) {
        this.myCreateCount = myCreateCount;
    }

    private boolean canManage(ReportTemplate template) {
        return isAdmin || DirectoryConfiguration.getUserId(getContext()).equals(template.getCreatorUserId());
    }

    @Override
    public void convert(final BaseViewHolder holder, final ReportTemplate item, int position) {
        if (position == 0 && myCreateCount > 0) {
            holder.setViewText(R.id.tvGroupName, getContext().getString(R.string.dc_manage_my_templates));
            holder.getView(R.id.tvGroupName).setVisibility(View.VISIBLE);
        } else if (position == myCreateCount) {
            holder.setViewText(R.id.tvGroupName, getContext().getString(R.string.dc_manage_shared_templates));
            holder.getView(R.id.tvGroupName).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.tvGroupName).setVisibility(View.GONE);
        }
        holder.setViewText(R.id.tvFormName, item.getName());

        holder.setViewText(R.id.tvCreateorName, "");
        final Guid creatorId = item.getCreatorUserId();
        holder.getConvertView().setTag(R.id.tvCreateorName, creatorId);
        if (Guid.isNullOrEmpty(creatorId)) {
            holder.setViewText(R.id.tvCreateorName, getContext().getString(R.string.dc_template_service_create));
        } else {
            CollaborationHeart.getDirectoryRepository().getUser(creatorId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    if (holder.getConvertView().getTag(R.id.tvCreateorName) == creatorId) {
                        holder.setViewText(R.id.tvCreateorName, user.name);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }

        if (item.isPublic()) {
            holder.setImageResource(R.id.ivPublic, R.drawable.dc_enterprise_public_icon);
            holder.setViewText(R.id.tvPublic, getContext().getString(R.string.dc_manage_template_public));
        } else {
            holder.setImageResource(R.id.ivPublic, R.drawable.dc_enterprise_nopublic_icon);
            holder.setViewText(R.id.tvPublic, getContext().getString(R.string.dc_manage_template_nopublic));
        }
        if (canManage(item)) {
            holder.setViewOnClick(R.id.llPublic, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isFastDoubleClick()) {
                        changeVisibility(item);
                    }
                }
            });
        } else {
            holder.getView(R.id.llPublic).setOnClickListener(null);
            holder.getView(R.id.llPublic).setClickable(false);
        }

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showOnlyReadReport(getContext(), item);
                }
            }
        });
    }

    private void changeVisibility(final ReportTemplate template) {
        HttpEngine engine = DataCubeApplication.getDataCubeEngine();
        if (engine == null) {
            return;
        }
        final int visibility = ReportTemplateVisibility.changevalue(template.getVisibility());
        LoadingView.show(getContext(), (Activity) getContext());
        engine.invokeAsync(new ChangeReportTemplateVisibilityInvokeItem(template.getId(), visibility), 3, true,
                new HttpEngineHandleStatusCallBack(getContext(), HttpEngineHandleStatusCallBack.RequestType.Operation, true) {
                    @Override
                    public void handleStatusSuccess(HttpInvokeItem invokeItem, boolean isCache) {
                        LoadingView.dismiss();
                        BaseHttpInvokeItem.RequestResult result = ((ChangeReportTemplateVisibilityInvokeItem) invokeItem).getResult();
                        if (result.code == 0) {
                            template.setVisibility(visibility);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void handleStatusFailure(HttpInvokeItem invokeItem, boolean isCache) {
                        LoadingView.dismiss();
                    }
                });
    }
}
