/*
 * Shows each report participant's name and medium-size portrait, both fetched asynchronously from
 * the directory repository, and opens the participant's user details when the row is tapped. Each
 * row is reset to the default avatar and an empty name before the lookup. The callbacks write to
 * the row only while its tag still holds the participant it was bound for.
 */
package mimeno.datacube.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import mimeno.common.Constants;
import mimeno.datacube.entity.ReportTemplateParticipant;
import mimeno.datacube.ui.R;
import mimeno.datacube.ui.utils.DCUIHelper;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.handmark.pulltorefresh.library.internal.Utils;

public class DCUserListAdapter extends DCAdapter<ReportTemplateParticipant> {

    public DCUserListAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void convert(final BaseViewHolder holder, final ReportTemplateParticipant item, final int position) {
        //fill data
        holder.setImageResource(R.id.ivPhoto, R.drawable.default_avatar);
        // Resetting the avatar and name before the lookup keeps a recycled row from showing the
        // previous participant while the answer is pending.
        holder.setViewText(R.id.tvName, "");
        // Only the last row gets the full-width bottom line; every other row gets the indented
        // separator.
        if (position == getCount() - 1) {
            holder.getView(R.id.line_margin).setVisibility(View.GONE);
            holder.getView(R.id.line_bottom).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.line_margin).setVisibility(View.VISIBLE);
            holder.getView(R.id.line_bottom).setVisibility(View.GONE);
        }


        // The row may be reused for another participant before the user arrives.
        holder.getConvertView().setTag(R.id.tvName, item);
        CollaborationHeart.getDirectoryRepository().getUser(item.getUserId(),
                new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser data, boolean isLatest) {
                        if (holder.getConvertView().getTag(R.id.tvName) != item) {
                            return;
                        }
                        holder.setViewText(R.id.tvName, data.name);

                        // The URL uses the medium portrait size for both width and height, in png
                        // format.
                        String url = CollaborationHeart.getDirectoryImageHub().getImageUrl(
                                data.portraitId,
                                7,
                                Constants.portraitSizeM,
                                Constants.portraitSizeM,
                                "png"
                        );

                        // An empty URL, or one containing the text of Guid.empty, keeps the
                        // default avatar and starts no image load.
                        if (TextUtils.isEmpty(url) || url.contains(Guid.empty.toString())) {
                            holder.setImageResource(R.id.ivPhoto, R.drawable.default_avatar);
                        } else {
                            BOImageLoader.getInstance().DisplayImage(url, (ImageView) holder.getView(R.id.ivPhoto));
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (holder.getConvertView().getTag(R.id.tvName) != item) {
                            return;
                        }
                        // On failure the row shows the default avatar and an empty name, matching
                        // the reset done before the lookup.
                        holder.setImageResource(R.id.ivPhoto, R.drawable.default_avatar);
                        holder.setViewText(R.id.tvName, "");
                    }
                });

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored, so a double tap opens the details once.
                if (!Utils.isFastDoubleClick()) {
                    DCUIHelper.showUserDetails(getContext(), item.getUserId());
                }
            }
        });

    }


}
