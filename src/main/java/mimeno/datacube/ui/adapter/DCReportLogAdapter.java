/*
 * Renders one report log entry per row: its text, its creation date and clock time converted from
 * UTC to local, and the creator's small portrait fetched asynchronously from the directory
 * repository. Tapping the portrait opens the creator's user details. Long-pressing the text opens
 * a dialog menu with one entry, which copies the text to the clipboard. Both lookup callbacks
 * compare the row's tag with the item bound in the same convert call, so they only change a row
 * that still belongs to that item.
 */
package mimeno.datacube.ui.adapter;

import android.app.Dialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import mimeno.common.Constants;
import mimeno.datacube.entity.ReportLogs;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCDateTimeUtils;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.time.TimeFormatCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.handmark.pulltorefresh.library.internal.Utils;

import java.util.ArrayList;
import java.util.Date;

public class DCReportLogAdapter extends DCAdapter<ReportLogs> {

    public DCReportLogAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(BaseViewHolder holder, final ReportLogs item, final int position) {
        holder.setViewText(R.id.tvContent, item.getText());
        // The date and the time both come from the same UTC creation time. The date goes through
        // the Datacube time format, and the time uses a 24-hour hour:minute pattern, so a local
        // 13:05 shows as "13:05".
        final Date newTimeValue = item.getCreatedTime();
        holder.setViewText(R.id.tvDate, TimeFormatCenter.timeFormat(TimeFormatCenter.TimeFormatType.Datacube, DateTimeUtility.convertUtcToLocal(newTimeValue)));
        holder.setViewText(R.id.tvTime, DCDateTimeUtils.convertUtcToLocal(newTimeValue, "HH:mm"));
        holder.setViewOnClick(R.id.ivPhoto, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.isFastDoubleClick filters out a tap that follows another in quick
                // succession, so a double tap opens the details screen once.
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showUserDetails(getContext(), item.getCreatorUserId());
                }
            }
        });

        // The directory lookup may answer after this row view has been recycled for another item;
        // such a late answer is ignored.
        holder.getConvertView().setTag(R.id.ivPhoto, item);
        CollaborationHeart.getDirectoryRepository().getUser(item.getCreatorUserId(),
                new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser data, boolean isLatest) {
                        if (holder.getConvertView().getTag(R.id.ivPhoto) != item) {
                            return;
                        }
                        // The portrait URL asks for the small portrait size for both width and
                        // height, in png format.
                        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                                data.portraitId,
                                7,
                                Constants.portraitSizeS,
                                Constants.portraitSizeS,
                                "png"
                        );
                        // No image load starts when the hub gives no URL, or a URL containing the
                        // text of Guid.empty; the bundled default avatar is shown instead.
                        if (TextUtils.isEmpty(url) || url.contains(Guid.empty.toString())) {
                            holder.setImageResource(R.id.ivPhoto, R.drawable.default_avatar);
                        } else {
                            BOImageLoader.getInstance().DisplayImage(url, (ImageView) holder.getView(R.id.ivPhoto));
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A failed lookup falls back to the default avatar, but only while the row
                        // is still tagged with this item.
                        if (holder.getConvertView().getTag(R.id.ivPhoto) == item) {
                            holder.setImageResource(R.id.ivPhoto, R.drawable.default_avatar);
                        }
                    }
                });

        holder.getView(R.id.tvContent).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                responseToCopy(item.getText());
                // Returning true consumes the long press, so the view does not also handle it as a
                // normal click.
                return true;
            }
        });
    }

    /**
     * 弹出复制文本菜单.
     *
     * @param text 用户所持文本.
     */
    private void responseToCopy(final String text) {
        // The menu has one entry, so the array has length one and the copy entry sits at index 0,
        // which the switch below handles. Adding entries means adding matching cases at their
        // indexes.
        ArrayList<String> textList = new ArrayList<String>();
        textList.add(getContext().getResources().getString(R.string.dialog_menu_copy_text));
        final String[] texts = new String[textList.size()];
        final String[] texts1 = textList.toArray(texts);

        final Dialog dlg = new Dialog(getContext());

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_dialog, null, false);
        ListView menus = (ListView) view.findViewById(R.id.list_menu);
        menus.setTag(texts1);
        menus.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, texts1));

        menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int menuIndex, long l) {
                switch (menuIndex) {
                    case 0:
                        // Empty or null text copies nothing and shows no toast, but the dialog is
                        // still dismissed below.
                        if (!TextUtils.isEmpty(text)) {
                            // Before Honeycomb only the text-only clipboard service exists. From
                            // Honeycomb on, the content clipboard takes a ClipData, here a
                            // plain-text clip labelled "Copied Text".
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager clipboard = (ClipboardManager) DCReportLogAdapter.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(text);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) DCReportLogAdapter.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
                                clipboard.setPrimaryClip(clip);
                            }

                            Toast.makeText(DCReportLogAdapter.this.getContext(), R.string.copy_text_succeed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

                // Dismissal runs for every index, so any tap on the menu closes the dialog.
                dlg.dismiss();
            }
        });

        dlg.setContentView(view);
        dlg.setTitle(R.string.action_dialog_title);
        dlg.show();
    }
}
