package mimeno.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mimeno.app.R;

import collaboration.infrastructure.entity.DisableUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The users an administrator manages: each row shows the name, the day the user joined, and a
 * button that asks to disable an enabled user or to enable a disabled one. The button only reports
 * the user to the OnDisableListener; the screen changes the flag once the server agrees.
 */
public class UserManageAdapter extends BaseAdapter {

    private Context context;
    private int layoutId;
    private List<DisableUser> users = new ArrayList<DisableUser>();
    private OnDisableListener onDisableListener;

    public interface OnDisableListener {
        void setIsDisable(DisableUser disableUser);
    }

    public UserManageAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setOnDisableListener(OnDisableListener onDisableListener) {
        this.onDisableListener = onDisableListener;
    }

    /**
     * Shows the list given; null shows no rows.
     */
    public void setData(List<DisableUser> users) {
        this.users = users == null ? new ArrayList<DisableUser>() : users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public DisableUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, layoutId, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.user_manage_name);
            holder.time = (TextView) convertView.findViewById(R.id.user_manage_time);
            holder.disable = (TextView) convertView.findViewById(R.id.user_manage_disable);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DisableUser user = users.get(position);
        holder.name.setText(user.getName());
        if (user.getCreatedTime() == null) {
            holder.time.setText("");
        } else {
            holder.time.setText(context.getString(R.string.user_manage_join_time,
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(user.getCreatedTime())));
        }
        if (user.isDisabled()) {
            holder.disable.setText(R.string.user_manage_enable);
            holder.disable.setBackgroundResource(R.drawable.user_manage_enable_bg);
        } else {
            holder.disable.setText(R.string.user_manage_disable);
            holder.disable.setBackgroundResource(R.drawable.user_manage_disable_bg);
        }
        holder.disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDisableListener != null) {
                    onDisableListener.setIsDisable(user);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView time;
        TextView disable;
    }
}
