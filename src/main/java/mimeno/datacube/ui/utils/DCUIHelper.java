/*
 * Static helpers that open the data-cube screens by building an explicit Intent, packing the
 * entities, ids or flags each screen reads as extras under fixed string keys, and starting it.
 * Helpers that need an answer cast the context to BaseActivity and call startActivityForResult
 * with the caller's request code, so the caller's onActivityResult must check that same code. The
 * create and edit template helpers treat a request code of -1 as "no result wanted". A few helpers
 * slide the new screen in from the bottom, and the two showToast overloads reuse a Toast the
 * caller owns.
 */
package mimeno.datacube.ui.utils;

import android.app.Activity;
import android.common.Guid;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import mimeno.datacube.entity.DCSimpleFilter;
import mimeno.datacube.entity.FilterEntity;
import mimeno.datacube.entity.Product;
import mimeno.datacube.entity.Report;
import mimeno.datacube.entity.ReportMetadataProperties;
import mimeno.datacube.entity.ReportTemplate;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.entity.ReportTemplateSummary;
import mimeno.datacube.entity.SelectTime;
import mimeno.datacube.entity.UserReportTemplate;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.activity.DCAddReportActivity;
import mimeno.datacube.ui.activity.DCAttributesSortActivity;
import mimeno.datacube.ui.activity.DCCreateReportTemplateActivity;
import mimeno.datacube.ui.activity.DCDateTimeActivity;
import mimeno.datacube.ui.activity.DCEditContentActivity;
import mimeno.datacube.ui.activity.DCEditOptionsActivity;
import mimeno.datacube.ui.activity.DCEditReportActivity;
import mimeno.datacube.ui.activity.DCManageReportActivity;
import mimeno.datacube.ui.activity.DCOnlyReadReportActivity;
import mimeno.datacube.ui.activity.DCPreviewReportActivity;
import mimeno.datacube.ui.activity.DCReportAnalysisActivity;
import mimeno.datacube.ui.activity.DCReportDetailsActivity;
import mimeno.datacube.ui.activity.DCReportLogActivity;
import mimeno.datacube.ui.activity.DCReportOverviewWebActivity;
import mimeno.datacube.ui.activity.DCSelectAttributesActivity;
import mimeno.datacube.ui.activity.DCTemplatesShopActivity;
import mimeno.datacube.ui.activity.DCUserListActivity;
import mimeno.datacube.ui.activity.DCUserSelectActivity;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.UserDetailDialog;
import collaboration.infrastructure.ui.timeselect.BeginEndTimeSelectActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state: every member is static, so calls can come in any order and share nothing between
 * them.
 */
public class DCUIHelper {
    /**
     * 管理
     * @param context
     */
    public static void showManageActivity(Context context) {
        // Opens the manage screen with no extras, so it starts in its default state.
        Intent intent = new Intent(context, DCManageReportActivity.class);
        context.startActivity(intent);
    }

    /**
     * 模板商店
     * @param context
     */
    public static void showTemplatesShop(Context context) {
        Intent intent = new Intent(context, DCTemplatesShopActivity.class);
        context.startActivity(intent);
    }

    /**
     * 模板预览
     * @param context
     * @param requestCode
     * @param product 产品对象
     */
    public static void showPreviewTemplates(Context context, int requestCode, Product product) {
        // The caller's context must be a BaseActivity, because the cast below fails with a
        // ClassCastException for any other Context.
        Intent intent = new Intent(context, DCPreviewReportActivity.class);
        // Extras are looked up by key, so renaming a key string here breaks the lookup on the
        // receiving side.
        intent.putExtra("Product", product);
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 创建一个报表模板
     * @param context
     */
    public static void createReportTemplate(Context context) {
        // Passes -1 and a null template, which starts a manual creation that does not wait for a
        // result.
        createReportTemplate(context, -1, null);
    }

    /**
     * 根据选择的模板创建
     * @param context
     * @param reportTemplate
     */
    public static void createReportTemplate(Context context, ReportTemplate reportTemplate) {
        // Same as the no-template overload, but the chosen template goes along so the screen
        // starts from it.
        createReportTemplate(context, -1, reportTemplate);
    }

    /**
     * 创建一个报表模板（requestCode为-1时不等待结果）
     * @param context 上下文
     * @param requestCode 请求码
     * @param reportTemplate 传模板是选择模板创建，不传是手动创建
     */
    public static void createReportTemplate(Context context, int requestCode, ReportTemplate reportTemplate) {
        Intent intent = new Intent(context, DCCreateReportTemplateActivity.class);
        // This flag is the only thing that tells the shared create/edit screen it is creating;
        // editReportTemplate opens the same activity with false.
        intent.putExtra("IsCreateTemplate", true);
        // When the template is null the key is left out entirely, so the receiver sees no extra
        // rather than a null value.
        if (reportTemplate != null) {
            intent.putExtra("ReportTemplate", reportTemplate);
        }
        // Only exactly -1 skips the result. Any other value, including 0 and other negatives, goes
        // through startActivityForResult, and Android returns no result for negative codes anyway.
        // Both branches still need a BaseActivity because of the cast.
        if (requestCode != -1) {
            ((BaseActivity) context).startActivityForResult(intent, requestCode);
        } else {
            ((BaseActivity) context).startActivity(intent);
        }
    }

    /**
     * 编辑模板
     * @param context 上下文
     * @param requestCode 请求码，为-1时不等待结果
     * @param reportTemplate
     */
    public static void editReportTemplate(Context context, int requestCode, ReportTemplate reportTemplate) {
        // Mirrors createReportTemplate with IsCreateTemplate set to false. A null template opens
        // the editor with no "ReportTemplate" extra.
        Intent intent = new Intent(context, DCCreateReportTemplateActivity.class);
        intent.putExtra("IsCreateTemplate", false);
        if (reportTemplate != null) {
            intent.putExtra("ReportTemplate", reportTemplate);
        }
        if (requestCode != -1) {
            ((BaseActivity) context).startActivityForResult(intent, requestCode);
        } else {
            ((BaseActivity) context).startActivity(intent);
        }
    }

    /**
     * 没权限查看（内部权限）
     * @param context 上下文
     * @param reportTemplate 内部权限的Tempate
     */
    public static void showOnlyReadReport(Context context, ReportTemplate reportTemplate) {
        Intent intent = new Intent(context, DCOnlyReadReportActivity.class);
        // Sends the id, timestamp and name as three separate extras instead of the whole object.
        // The template must not be null, since its getters are called directly.
        intent.putExtra("ReportTemplateId", reportTemplate.getId());
        intent.putExtra("Timestamp", reportTemplate.getTimestamp());
        intent.putExtra("ReportName", reportTemplate.getName());
        context.startActivity(intent);
    }

    /**
     * 没权限查看
     * @param context 上下文
     * @param reportTemplateSummary
     */
    public static void showOnlyReadReport(Context context, ReportTemplateSummary reportTemplateSummary) {
        Intent intent = new Intent(context, DCOnlyReadReportActivity.class);
        // Uses the same three keys as the ReportTemplate overload, so the read-only screen reads
        // either source the same way.
        intent.putExtra("ReportTemplateId", reportTemplateSummary.getId());
        intent.putExtra("Timestamp", reportTemplateSummary.getTimestamp());
        intent.putExtra("ReportName", reportTemplateSummary.getName());
        context.startActivity(intent);
    }

    /**
     * 进入模板分析
     * @param context 上下文
     * @param reportTemplateSummary 模板summary
     * @param fromIWrite 是否来自IWrite:true,是. false:不是
     */
    public static void showReportAnalysis(Context context, ReportTemplateSummary reportTemplateSummary, boolean fromIWrite) {
        Intent intent = new Intent(context, DCReportAnalysisActivity.class);
        // The summary goes over whole, and the boolean tells the analysis screen where it was
        // opened from.
        intent.putExtra("ReportTemplateSummary", reportTemplateSummary);
        intent.putExtra("IsFromIWrite", fromIWrite);
        context.startActivity(intent);
    }

    /**
     * 选择用户
     * @param context
     * @param requestCode
     * @param reportTemplateSummary
     * @param simpleFilter
     */
    public static void selectUser(Context context, int requestCode,
                                  ReportTemplateSummary reportTemplateSummary, FilterEntity simpleFilter) {
        // overridePendingTransition must follow the start call directly, because it only affects
        // the transition that was just requested.
        Intent intent = new Intent(context, DCUserSelectActivity.class);
        intent.putExtra("ReportTemplateSummary", reportTemplateSummary);
        // The filter is turned into a JSON string by DCSimpleFilter instead of being put in as an
        // object.
        intent.putExtra("SimpleFilter", DCSimpleFilter.getFilterJsonStr(simpleFilter));
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
        ((BaseActivity) context).overridePendingTransition(
                R.anim.dc_bottom_in, R.anim.dc_not_move);
    }

    /**
     * 显示报表查看权限成员列表
     *
     * @param context
     * @param viewRoleList 数据
     */
    public static void showViewerList(Context context, ArrayList<ReportTemplateParticipant> viewRoleList) {
        Intent intent = new Intent(context, DCUserListActivity.class);
        // Viewers and writers share the "viewRoleList" key and the same list screen; only the
        // IsViewRole flag below tells the two apart.
        intent.putParcelableArrayListExtra("viewRoleList", viewRoleList);
        intent.putExtra("IsViewRole", true);
        context.startActivity(intent);
    }

    /**
     * 显示报表编辑权限成员列表
     *
     * @param context
     * @param viewRoleList 数据
     */
    public static void showWriterList(Context context, ArrayList<ReportTemplateParticipant> viewRoleList) {
        Intent intent = new Intent(context, DCUserListActivity.class);
        intent.putParcelableArrayListExtra("viewRoleList", viewRoleList);
        // false here marks the list as holders of edit rights, against true in showViewerList.
        intent.putExtra("IsViewRole", false);
        context.startActivity(intent);
    }

    /**
     * 属性排序
     *
     * @param context
     * @param requestCode 请求编码
     * @param mReportMetadata 元数据列表数据
     */
    public static void showSort(Context context, int requestCode,
                                ArrayList<ReportMetadataProperties> mReportMetadata) {
        Intent intent = new Intent(context, DCAttributesSortActivity.class);
        // The putParcelableArrayListExtra call requires ReportMetadataProperties to be Parcelable.
        // The sort screen gets the whole list and is started for a result, so the reordered list
        // can come back.
        intent.putParcelableArrayListExtra("ReportMetadataProperties",
                mReportMetadata);
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    public static void showSelectAttributes(Context context, int requestCode) {
        // A null attribute opens the type picker with nothing preset, for adding a new attribute
        // rather than editing one.
        showSelectAttributes(context, requestCode, null);
    }

    /**
     * 跳转到选择属性类型页面
     *
     * @param context
     * @param requestCode
     * @param attributes 要编辑的属性
     */
    public static void showSelectAttributes(Context context, int requestCode,
                                            ReportMetadataProperties attributes) {
        Intent intent = new Intent(context, DCSelectAttributesActivity.class);
        if (attributes != null) {
            // Key spelled "MetadataPropertie"; the receiver has to read this exact spelling.
            intent.putExtra("MetadataPropertie", attributes);
        }
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 编辑选项
     * @param context 上下文
     * @param requestCode
     * @param options 已有的选项
     */
    public static void showEditOptions(Context context, int requestCode, List<String> options) {
        Intent intent = new Intent(context, DCEditOptionsActivity.class);
        // The extra is added only when DCListUtils.isEmpty reports the list as non-empty;
        // otherwise the editor starts with no "options" key.
        if (!DCListUtils.isEmpty(options)) {
            // The cast means the caller must pass an ArrayList; any other List type fails here
            // with a ClassCastException.
            intent.putExtra("options", (ArrayList<String>) options);
        }
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转到编辑内容页
     *
     * @param context 上下文
     * @param requestCode
     * @param content 已有的内容,没有传null
     */
    public static void showEditContent(Context context, int requestCode, String content) {
        Intent intent = new Intent(context, DCEditContentActivity.class);
        // TextUtils.isEmpty is true for both null and "", so either one leaves out the "content"
        // extra.
        if (!TextUtils.isEmpty(content))
            intent.putExtra("content", content);
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 添加新报表
     * @param context 上下文
     * @param mUserReportTemplate 设计报表模板
     */

    public static void addReport(Context context,
                                 UserReportTemplate mUserReportTemplate) {
        Intent intent = new Intent(context, DCAddReportActivity.class);
        // The key is "ReportTemplate" even though the value is a UserReportTemplate, which is the
        // same key the template screens use for a ReportTemplate.
        intent.putExtra("ReportTemplate", mUserReportTemplate);
        context.startActivity(intent);
    }

    /**
     * 拷贝
     * @param context
     * @param report 报表
     */
    public static void copyReport(Context context, Report report) {
        Intent intent = new Intent(context, DCAddReportActivity.class);
        // Opens the same add screen as addReport, but under the "report" key, so the screen starts
        // from an existing report instead of a template.
        intent.putExtra("report", report);
        context.startActivity(intent);
    }

    /**
     * 拷贝
     * @param context 上下文
     * @param report 要拷贝的Report对象
     * @param requestCode requestCode
     */
    public static void copyReport(Context context, int requestCode, Report report) {
        // Same as the two-argument copyReport, but it waits for a result under the given request
        // code.
        Intent intent = new Intent(context, DCAddReportActivity.class);
        intent.putExtra("report", report);
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转到报表详情界面
     *
     * @param context 上下文
     * @param report 报表Report对象
     */
    public static void showReportDetails(Context context, Report report) {
        Intent intent = new Intent(context, DCReportDetailsActivity.class);
        intent.putExtra("report", report);
        context.startActivity(intent);
    }

    /**
     * 跳转到报表概览页面
     * @param context 上下文
     * @param filter 查询条件
     * @param reportTemplateId 模板id
     * @param name 搜索框关键字
     * @param time 关键字搜索时间段
     */
    public static void showReportOverView(Context context, FilterEntity filter,
                                          Guid reportTemplateId, String name, SelectTime time) {
        // time must not be null, since both of its getters are called below.
        Intent intent = new Intent(context, DCReportOverviewWebActivity.class);
        intent.putExtra("ReportTemplateId", reportTemplateId);
        // The filter goes over as JSON, while the template id travels as a Guid extra under
        // "ReportTemplateId".
        intent.putExtra("JsonString", DCSimpleFilter.getFilterJsonStr(filter));
        intent.putExtra("NameString", name);
        // Sends the serialized begin and end forms from getBeginTimeSer and getEndTimeSer, not the
        // millisecond values that selectViewReportTime sends under the same keys.
        intent.putExtra("BeginTime", time.getBeginTimeSer());
        intent.putExtra("EndTime", time.getEndTimeSer());
        context.startActivity(intent);
    }

    /**
     * 编辑文档
     * @param context 上下文
     * @param report 要编辑的Report对象
     * @param requestCode 请求码
     */
    public static void editReport(Context context, Report report, int requestCode) {
        Intent editIntent = new Intent(context, DCEditReportActivity.class);
        // Only the report goes over, and the caller gets the editor's outcome back through
        // requestCode.
        editIntent.putExtra("report", report);
        ((BaseActivity) context).startActivityForResult(editIntent, requestCode);
    }

    /**
     * 报表日志
     * @param context 上下文
     * @param templateId 模板id
     * @param reportId 文档id
     * @param timestamp 版本
     */
    public static void showReportLog(Context context, Guid templateId,
                                     Guid reportId, String timestamp) {
        Intent intent = new Intent(context, DCReportLogActivity.class);
        // The report log is keyed by template id, report id and a timestamp string, then slid in
        // from the bottom like the user picker.
        intent.putExtra("ReportTemplateId", templateId);
        intent.putExtra("reportId", reportId);
        intent.putExtra("Timestamp", timestamp);
        context.startActivity(intent);
        ((BaseActivity) context).overridePendingTransition(
                R.anim.dc_bottom_in, R.anim.dc_not_move);
    }

    /**
     * 起止时间选择控件
     * @param context 上下文
     * @param requestCode 结果码
     * @param selectTime 要显示的选择时间
     */
    public static void selectViewReportTime(Context context, int requestCode, SelectTime selectTime) {
        // Does nothing at all when the context is not an Activity. When it is one, it must also be
        // a BaseActivity because of the casts below.
        if (context instanceof Activity) {
            Intent intent = new Intent(context, BeginEndTimeSelectActivity.class);
            // Both ends go over as epoch milliseconds from getTimeInMillis, so selectTime and both
            // of its ends must be non-null.
            intent.putExtra("BeginTime", selectTime.getBeginTime().getTimeInMillis());
            intent.putExtra("EndTime", selectTime.getEndTime().getTimeInMillis());
            // The enum is converted to an int with ColorType.toInt, so the picker gets a primitive
            // extra; DataCube picks this module's color scheme.
            intent.putExtra("ColorType", BeginEndTimeSelectActivity.ColorType.toInt(BeginEndTimeSelectActivity.ColorType.DataCube));
            ((BaseActivity) context).startActivityForResult(intent, requestCode);
            ((BaseActivity) context).overridePendingTransition(R.anim.dc_bottom_in, R.anim.dc_not_move);
        }
    }

    /**
     * 日期时间选择控件
     * @param context 上下文
     * @param showTime 是否显示时间选择
     * @param requestCode 结果码
     * @param time 要显示的时间
     */
    public static void selectDateTime(Context context, boolean showTime, int requestCode, long time) {
        Intent intent = new Intent(context, DCDateTimeActivity.class);
        // Watch the key names: "Time" carries the boolean showTime, and "Date" carries the long
        // timestamp.
        intent.putExtra("Time", showTime);
        intent.putExtra("Date", time);
        ((BaseActivity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 显示用户信息对话框
     * @param context 上下文
     * @param userId 用户ID
     */
    public static void showUserDetails(Context context, Guid userId) {
        // UserDetailDialog is started as an activity, so it shows as a separate screen and needs
        // only the user's Guid.
        Intent intent = new Intent(context, UserDetailDialog.class);
        intent.putExtra("UserId", userId);
        context.startActivity(intent);
    }

    /**
     * Toast 显示信息
     * @param text 要显示的文本
     * @param toast Toast控件对象
     */
    public static void showToast(String text, Toast toast) {
        // Reuses the caller's Toast, so a new text replaces whatever that toast is currently
        // showing instead of stacking another toast.
        try {
            toast.setText(text);
            toast.show();
        } catch (Exception e) {
            // Any failure is printed and then rethrown as a NullPointerException, including one
            // caused by a null toast. Only the original exception's text is added to the message;
            // it is not set as the cause.
            e.printStackTrace();
            throw new NullPointerException("Toast控件未初始化，请在OnCreate方法中初始化。\n" + e);
        }
    }

    /**
     * Toast 显示信息
     *
     * @param id  要显示的文本资源ID
     * @param toast Toast控件对象
     */
    public static void showToast(int id, Toast toast) {
        // Same as the String overload, but setText(int) resolves a string resource id; a bad id
        // also ends up as the rethrown NullPointerException.
        try {
            toast.setText(id);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NullPointerException("Toast控件未初始化，请在OnCreate方法中初始化。\n" + e);
        }
    }
}
