/*
 * Lists directory users with their names and avatars. Each bind shows the default avatar first,
 * then asks the shared BOImageLoader for a small PNG portrait and swaps it in when a bitmap
 * arrives. A failed or empty load leaves the default avatar in place. Because getItem returns
 * null, callers get a row's user id through getItemGuid.
 */
package mimeno.app.adapter;

import android.common.Guid;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.app.R;
import mimeno.common.Constants;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;

import java.util.List;

public class CorporationManagerListAdapter extends BaseAdapter {

    private List<DirectoryUser> managers;
    private Context context;
    private BOImageLoader boImageLoader;

    public CorporationManagerListAdapter(Context context, List<DirectoryUser> managers) {
        this.context = context;
        this.managers = managers;
        this.boImageLoader = BOImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return managers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reads the id straight from managers, so a position outside the list throws like List.get.
     */
    public Guid getItemGuid(int position) {
        return managers.get(position).id;
    }

    public View getView(int position, View item, ViewGroup parent) {

        ViewHolder holder = null;
        if (item == null) {
            holder = new ViewHolder();
            item = View.inflate(context, R.layout.manager_list_item, null);

            holder.avatar = (ImageView) item.findViewById(R.id.manager_avatar);
            holder.name = (TextView) item.findViewById(R.id.manager_name);

            item.setTag(holder);
        } else {
            holder = (ViewHolder) item.getTag();
        }

        DirectoryUser user = managers.get(position);

        holder.name.setText(user.name);
        // Reset before loading so that a recycled row does not keep the previous user's portrait
        // while the new one loads.
        holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));

        // The portrait URL is built from the user's portraitId, with portraitSizeS used for both
        // width and height.
        String imageUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(user.portraitId, 7, Constants.portraitSizeS, Constants.portraitSizeS, "png");
        final ViewHolder finalHolder = holder;
        boImageLoader.DisplayImage(imageUrl, holder.avatar, new OnLoadImageCompleted() {
            @Override
            public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                // A null bitmap leaves the default avatar in place.
                if (bitmap != null) {
                    finalHolder.avatar.setImageBitmap(bitmap);
                }
            }

            @Override
            public void OnLoadImageFailed() {

            }
        }    );

        return item;
    }

    public class ViewHolder {
        public ImageView avatar;
        public TextView name;
    }

    public List<DirectoryUser> getManagers() {
        return managers;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setManagers(List<DirectoryUser> managers) {
        this.managers = managers;
        notifyDataSetChanged();
    }
}
