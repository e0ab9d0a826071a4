/*
 * Builds a checkable member list in two sections for a ListView: users with footprints, then users
 * without. setDate turns the two lists into flat rows of typed FootprintUserShowItem entries.
 * getView picks a layout for each row type and draws divider lines from the row's position in its
 * section, while setSelect updates the shared isSelected flags when a row is tapped. Names load
 * asynchronously from the directory repository and are written only if the row still shows the
 * same item. Selection is read and written only in the with-footprint section, through setSelect,
 * getSelectUserList and isSelectAll.
 */
package mimeno.footprintgraph.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.footprintgraph.invokeitems.GetFootprintUsers;
import mimeno.footprintgraph.ui.R;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

public class FootprintUserListAdapter extends BaseAdapter {
    /**
     * Row kinds: FOOTPRINT_USER is a member row, EMPTY a spacer, CHECK_ALL the select-all row, and
     * NO_DATA the single row that opens the no-footprint section.
     */
    public enum Type {
        FOOTPRINT_USER,
        EMPTY,
        CHECK_ALL,
        NO_DATA,
    }

    private Context mContext;

    /**
     * Total footprint count shown in the CHECK_ALL row's text; only setDate sets it.
     */
    private int allCount;

    /**
     * Rows of the first section. When it is non-empty, positions 0 to 2 are always EMPTY,
     * CHECK_ALL, EMPTY, followed by one FOOTPRINT_USER row per user; getView's divider logic
     * depends on these fixed positions.
     */
    private ArrayList<FootprintUserShowItem> haveDataUsers = new ArrayList<FootprintUserShowItem>();

    /**
     * Rows of the second section: a NO_DATA row and then one row per user, numbered on from the
     * end of haveDataUsers.
     */
    private ArrayList<FootprintUserShowItem> noDataUsers = new ArrayList<FootprintUserShowItem>();
    /**
     * Only setSelect writes this, so it stays false after setDate until a row is tapped.
     */
    private boolean mIsSelectAll;


    public FootprintUserListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Adds rows to the existing lists (they are not cleared here) and then refreshes the view.
     * oldCheckUserIds restores an earlier selection: when it is null every user row stays
     * unselected, otherwise a user row is selected exactly when its userId is in the list.
     */
    public void setDate(
            ArrayList<GetFootprintUsers.FootprintUser> haveDataUsersParam,
            ArrayList<GetFootprintUsers.FootprintUser> noDataUsersParam, int allCountParam,
            ArrayList<Guid> oldCheckUserIds) {
        allCount = allCountParam;
        if (!listIsNullOrEmpty(haveDataUsersParam)) {
            FootprintUserShowItem footprintUserShowItem1 = new FootprintUserShowItem();
            footprintUserShowItem1.type = Type.EMPTY;
            haveDataUsers.add(footprintUserShowItem1);

            FootprintUserShowItem footprintUserShowItemAll = new FootprintUserShowItem();
            footprintUserShowItemAll.type = Type.CHECK_ALL;
            haveDataUsers.add(footprintUserShowItemAll);

            FootprintUserShowItem footprintUserShowItem2 = new FootprintUserShowItem();
            footprintUserShowItem2.type = Type.EMPTY;
            haveDataUsers.add(footprintUserShowItem2);

            for (GetFootprintUsers.FootprintUser userItem : haveDataUsersParam) {
                FootprintUserShowItem footprintUserShowItem = new FootprintUserShowItem();
                footprintUserShowItem.footprintUser = userItem;
                if (oldCheckUserIds != null) {
                    if (oldCheckUserIds.contains(userItem.userId)) {
                        footprintUserShowItem.isSelected = true;
                    } else {
                        footprintUserShowItem.isSelected = false;
                    }
                }
                footprintUserShowItem.type = Type.FOOTPRINT_USER;
                haveDataUsers.add(footprintUserShowItem);
            }

            // With no earlier selection (null or empty ids) the CHECK_ALL row starts checked while
            // the user rows stay unselected; otherwise the scan below decides.
            if (oldCheckUserIds != null && !oldCheckUserIds.isEmpty()) {
                //判断全部按钮是选中还是不选中
                boolean isAllCheck = true;
                for (FootprintUserShowItem item : haveDataUsers) {
                    // Spacer and select-all rows are skipped, so only user rows decide. Example:
                    // ids {A} with users A and B leaves B unselected, so select-all ends up off.
                    if (item.type != Type.EMPTY && item.type != Type.CHECK_ALL && !item.isSelected) {
                        isAllCheck = false;
                        break;
                    }
                }
                footprintUserShowItemAll.isSelected = isAllCheck;
            } else {
                footprintUserShowItemAll.isSelected = true;
            }
        }

        // The no-footprint section opens with its NO_DATA row, and its user rows always start
        // unselected.
        if (!listIsNullOrEmpty(noDataUsersParam)) {
            FootprintUserShowItem footprintUserShowItem1 = new FootprintUserShowItem();
            footprintUserShowItem1.type = Type.NO_DATA;
            noDataUsers.add(footprintUserShowItem1);
            for (GetFootprintUsers.FootprintUser userItem : noDataUsersParam) {
                FootprintUserShowItem footprintUserShowItem = new FootprintUserShowItem();
                footprintUserShowItem.footprintUser = userItem;
                footprintUserShowItem.isSelected = false;
                footprintUserShowItem.type = Type.FOOTPRINT_USER;
                noDataUsers.add(footprintUserShowItem);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count includes the spacer, select-all and NO_DATA rows. Example: 2 users with
        // footprints and 2 without give 5 + 3 = 8 rows.
        return haveDataUsers.size() + noDataUsers.size();
    }

    private boolean listIsNullOrEmpty(ArrayList list) {
        return list == null || list.isEmpty();
    }

    @Override
    public Object getItem(int position) {
        // Positions below haveDataUsers.size() index the first list, and later positions are
        // shifted down by that size into noDataUsers. When the first list is empty, the position
        // indexes noDataUsers directly.
        return !listIsNullOrEmpty(haveDataUsers) ? (position < haveDataUsers.size()) ? haveDataUsers
                .get(position) : noDataUsers.get(position - haveDataUsers.size()) : noDataUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Finds the row with the same position mapping that getItem uses.
        FootprintUserShowItem footprintUserShowItem;
        if (!listIsNullOrEmpty(haveDataUsers)) {
            if (position < haveDataUsers.size()) {
                footprintUserShowItem = haveDataUsers.get(position);
            } else {
                footprintUserShowItem = noDataUsers.get(position - haveDataUsers.size());
            }
        } else {
            footprintUserShowItem = noDataUsers.get(position);
        }
        // A recycled convertView may hold any of the three layouts. Each case therefore checks the
        // holder type in its tag and inflates a fresh layout when it does not match.
        switch (footprintUserShowItem.type) {
            case CHECK_ALL:
            case FOOTPRINT_USER:
                final FootprintUserViewHolder footprintUserViewHolder;
                if (convertView != null && convertView.getTag() instanceof FootprintUserViewHolder) {
                    footprintUserViewHolder = (FootprintUserViewHolder) convertView.getTag();
                } else {
                    footprintUserViewHolder = new FootprintUserViewHolder();
                    convertView = View.inflate(mContext, R.layout.footprint_user, null);
                    footprintUserViewHolder.nameCount = (TextView) convertView
                            .findViewById(R.id.name_count);
                    footprintUserViewHolder.check = (ImageView) convertView
                            .findViewById(R.id.check);
                    footprintUserViewHolder.topLine = convertView.findViewById(R.id.top_line);
                    footprintUserViewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
                    footprintUserViewHolder.bottomLine2 = convertView.findViewById(R.id.bottom_line2);

                    convertView.setTag(footprintUserViewHolder);
                }

                // The tag records which item the row now shows, and the name callback compares
                // against it so a late result for a recycled row is dropped. The text is not
                // cleared here, so a reused row can show the previous name until the lookup
                // returns.
                footprintUserViewHolder.nameCount.setTag(footprintUserShowItem);
                if (footprintUserShowItem.type == Type.FOOTPRINT_USER) {
                    final FootprintUserShowItem item = footprintUserShowItem;
                    final FootprintUserViewHolder holder = footprintUserViewHolder;
                    CollaborationHeart.getDirectoryRepository().getUser(footprintUserShowItem.footprintUser.userId, new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser user, boolean isFromNetwork) {
                            if (user != null && holder.nameCount.getTag() == item) {
                                String footPrintCount = user.name + " (" + getFootPrintCount(item.footprintUser.footprintCount) + ")";
                                holder.nameCount.setText(footPrintCount);
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                    // A user row shows its check only when it is selected and has at least one
                    // footprint; setSelect also ignores rows whose count is zero or less.
                    if (footprintUserShowItem.isSelected && footprintUserShowItem.footprintUser.footprintCount > 0) {
                        footprintUserViewHolder.check.setVisibility(View.VISIBLE);
                    } else {
                        footprintUserViewHolder.check.setVisibility(View.GONE);
                    }
                } else {
                    // The select-all row shows allCount through the all_records string instead of
                    // a looked-up name.
                    footprintUserViewHolder.nameCount.setText(mContext.getString(R.string.all_records, getFootPrintCount(allCount)));
                    if (footprintUserShowItem.isSelected) {
                        footprintUserViewHolder.check.setVisibility(View.VISIBLE);
                    } else {
                        footprintUserViewHolder.check.setVisibility(View.GONE);
                    }
                }

                // Dividers: topLine is shown on the first row of a group, bottomLine on its last
                // row, and bottomLine2 between rows inside it.
                if (!listIsNullOrEmpty(haveDataUsers)) {
                    if (position < haveDataUsers.size()) {
                        // Position 1 is the CHECK_ALL row, which forms a group of its own, so it
                        // gets both the top and the bottom line.
                        if (position == 1) {
                            footprintUserViewHolder.topLine.setVisibility(View.VISIBLE);
                            footprintUserViewHolder.bottomLine.setVisibility(View.VISIBLE);
                            footprintUserViewHolder.bottomLine2.setVisibility(View.GONE);
                        } else if (position == 3) {
                            footprintUserViewHolder.topLine.setVisibility(View.VISIBLE);
                            if (position == haveDataUsers.size() - 1) {
                                footprintUserViewHolder.bottomLine.setVisibility(View.VISIBLE);
                                footprintUserViewHolder.bottomLine2.setVisibility(View.GONE);
                            } else {
                                footprintUserViewHolder.bottomLine.setVisibility(View.GONE);
                                footprintUserViewHolder.bottomLine2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            footprintUserViewHolder.topLine.setVisibility(View.GONE);
                            if (position == haveDataUsers.size() - 1) {
                                footprintUserViewHolder.bottomLine.setVisibility(View.VISIBLE);
                                footprintUserViewHolder.bottomLine2.setVisibility(View.GONE);
                            } else {
                                footprintUserViewHolder.bottomLine.setVisibility(View.GONE);
                                footprintUserViewHolder.bottomLine2.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Here the NO_DATA row sits at position haveDataUsers.size(), so the next
                        // position is its first user. Example: a first section of 5 and a second
                        // of NO_DATA, n1, n2 put the top line at 6 and the bottom line at 7.
                        if (!listIsNullOrEmpty(noDataUsers)) {
                            if (position == haveDataUsers.size() + 1) {
                                footprintUserViewHolder.topLine.setVisibility(View.VISIBLE);
                            } else {
                                footprintUserViewHolder.topLine.setVisibility(View.GONE);
                            }

                            if (position == haveDataUsers.size() + noDataUsers.size() - 1) {
                                footprintUserViewHolder.bottomLine.setVisibility(View.VISIBLE);
                                footprintUserViewHolder.bottomLine2.setVisibility(View.GONE);
                            } else {
                                footprintUserViewHolder.bottomLine.setVisibility(View.GONE);
                                footprintUserViewHolder.bottomLine2.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // With no first section the NO_DATA row sits at 0, so position 1 is the first
                    // user and noDataUsers.size() - 1 is the last.
                    if (!listIsNullOrEmpty(noDataUsers)) {
                        if (position == 1) {
                            footprintUserViewHolder.topLine.setVisibility(View.VISIBLE);
                        } else {
                            footprintUserViewHolder.topLine.setVisibility(View.GONE);
                        }

                        if (position == noDataUsers.size() - 1) {
                            footprintUserViewHolder.bottomLine.setVisibility(View.VISIBLE);
                            footprintUserViewHolder.bottomLine2.setVisibility(View.GONE);
                        } else {
                            footprintUserViewHolder.bottomLine.setVisibility(View.GONE);
                            footprintUserViewHolder.bottomLine2.setVisibility(View.VISIBLE);
                        }
                    }
                }


                break;
            case EMPTY:
                // The EMPTY and NO_DATA layouts have no data to bind; their holder classes only
                // mark which layout a recycled view holds.
                if (convertView != null && convertView.getTag() instanceof EmptyViewHolder) {
                    EmptyViewHolder emptyViewHolder = (EmptyViewHolder) convertView.getTag();
                } else {
                    EmptyViewHolder emptyViewHolder = new EmptyViewHolder();
                    convertView = View.inflate(mContext, R.layout.footprint_empty, null);
                    convertView.setTag(emptyViewHolder);
                }
                break;
            case NO_DATA:
                if (convertView != null && convertView.getTag() instanceof NoDataViewHolder) {
                    NoDataViewHolder noDataViewHolder = (NoDataViewHolder) convertView.getTag();
                } else {
                    NoDataViewHolder noDataViewHolder = new NoDataViewHolder();
                    convertView = View.inflate(mContext, R.layout.footprint_no_data, null);
                    convertView.setTag(noDataViewHolder);
                }
                break;

        }
        return convertView;
    }

    /**
     * Fills the select_member_footprint_count format string with the count; both user rows and the
     * select-all total use it.
     */
    private String getFootPrintCount(int footprintCount) {
        return String.format(mContext.getResources().getString(R.string.select_member_footprint_count), footprintCount);
    }

    /**
     * The passed item's isSelected is taken as the new state and is not toggled here. Null items,
     * spacer and NO_DATA rows, and users with no footprints return early without a refresh.
     */
    public void setSelect(FootprintUserShowItem footprintUserShowItem) {
        if (footprintUserShowItem == null || footprintUserShowItem.type == Type.EMPTY || footprintUserShowItem.type == Type.NO_DATA) {
            return;
        }
        if (footprintUserShowItem.footprintUser != null && footprintUserShowItem.footprintUser.footprintCount <= 0) {
            return;
        }
        // A user tap copies the state onto the first first-section row with the same userId. It
        // then re-derives the CHECK_ALL row and mIsSelectAll from whether every user row is
        // selected.
        if (footprintUserShowItem.type != Type.CHECK_ALL) {
            //点击人
            for (FootprintUserShowItem item : haveDataUsers) {
                if (item.type == Type.FOOTPRINT_USER && item.footprintUser.userId.equals(footprintUserShowItem.footprintUser.userId)) {
                    item.isSelected = footprintUserShowItem.isSelected;
                    break;
                }
            }

            boolean isAllCheck = true;
            for (FootprintUserShowItem item : haveDataUsers) {
                if (item.type != Type.EMPTY && item.type != Type.CHECK_ALL && !item.isSelected) {
                    isAllCheck = false;
                    break;
                }
            }

            for (FootprintUserShowItem item : haveDataUsers) {
                if (item.type == Type.CHECK_ALL) {
                    item.isSelected = isAllCheck;
                    break;
                }
            }
            mIsSelectAll = isAllCheck;

        } else {
            //点击全部按钮
            mIsSelectAll = footprintUserShowItem.isSelected;
            // Sets every first-section row to the new state, including the spacers and the
            // CHECK_ALL row itself. Readers filter by type, so only user rows count.
            for (FootprintUserShowItem item : haveDataUsers) {
                item.isSelected = footprintUserShowItem.isSelected;
            }
        }

        notifyDataSetChanged();
    }

    public class EmptyViewHolder {

    }

    public class NoDataViewHolder {

    }

    public class FootprintUserViewHolder {
        public View bottomLine;
        public View topLine;
        public TextView nameCount;
        public ImageView check;
        public View bottomLine2;
    }

    /**
     * One list row: its kind, its user (null for rows other than FOOTPRINT_USER), and the
     * selection flag shared by getView, setSelect and getSelectUserList.
     */
    public class FootprintUserShowItem {
        public Type type;
        public GetFootprintUsers.FootprintUser footprintUser;
        public boolean isSelected = false;
    }

    public boolean isSelectAll() {
        return mIsSelectAll;
    }

    /**
     * Returns the userIds of the selected user rows in the first section, in list order. The list
     * is empty when nothing is selected or setDate has not run.
     */
    public ArrayList<Guid> getSelectUserList() {
        ArrayList<Guid> resultList = new ArrayList<Guid>();
        for (FootprintUserShowItem item : haveDataUsers) {
            if (item.isSelected && item.type == Type.FOOTPRINT_USER) {
                resultList.add(item.footprintUser.userId);
            }
        }
        return resultList;
    }
}
