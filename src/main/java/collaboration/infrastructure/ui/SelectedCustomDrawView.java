/*
 * Draws a horizontally scrolling tree of organizations and users as side-by-side columns on a
 * canvas, and lets the user tick single users or whole organizations. Each column is a list of
 * DirectoryData kept in an insertion-ordered map. Tapping an organization fetches its
 * sub-organizations and users through three chained asynchronous requests, places the new column
 * beside the tapped item, then animates every item's rect into view. Dragging moves the rects
 * directly instead of using the ScrollView's own scrolling. Chosen users live in two lists kept in
 * step, and a three-state choiceType per item is pushed down into loaded child columns and back up
 * through parents after each change.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryAllOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetAllOrganizationsStatistics;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSelectOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.invokeitems.GetSubOrganizationsStatistics;
import collaboration.infrastructure.ui.adapter.SelectedUser;
import collaboration.infrastructure.ui.images.ImageLoader;
import collaboration.infrastructure.ui.images.OnLoadImageCompleted;
import collaboration.infrastructure.ui.view.HttpEngineHandleStatusCallBack;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Nothing is built until the first measure pass, when the view's size is known. Only the
 * constructor that takes ids and withoutUsers fills the two exclusion lists that drawing and tap
 * handling read.
 */
public class SelectedCustomDrawView extends ScrollView {

    /**
     * One cell of a column: either an organization (isDirectory true, organization set) or a user
     * (user set). Its rect is the current position in view coordinates and is shifted in place by
     * dragging and by animations.
     */
    class DirectoryData {
        DirectoryOrganization organization;
        DirectoryUser user;
        boolean isDirectory;
        /**
         * Only the single item of the first column has isRoot set; it cannot be opened, and its
         * label shows the overall user total.
         */
        boolean isRoot = false;
        /**
         * For a directory, true while it is on the open path (the root always is); this decides
         * whether its connector line runs on to the next column.
         */
        boolean isSelected = false;
        /**
         * Created when the column is laid out. Right and bottom are always recomputed as left plus
         * _itemWidth and top plus _itemHeight.
         */
        Rect rect;

        /**
         * Filled by setUserPortrait after an asynchronous image load, and dropped when its column
         * is removed.
         */
        Bitmap userPortrait;
        DirectoryOrganizationsStatistics organizationsStatistics;

        // 选中状态：0未选，1半选，2全选
        int choiceType = 0;

        // 此组织的父组织
        DirectoryData parent;
    }


    private Paint _paint;
    /**
     * Columns in left-to-right order. The first column holds only the root item under a random
     * key. Every later column is keyed by the id of the organization whose children it lists, and
     * getParent and setDirectoryChoiceType rely on that key to find siblings and children.
     */
    private LinkedHashMap<Guid, ArrayList<DirectoryData>> _data;
    private int _itemWidth;
    private int _itemHeight;
    private int _itemPadding;
    private int delta;
    private int _textSize;
    /**
     * Open path. The first entry is the root column's random key, and each later entry is the id
     * of an organization opened from a column. The last entry gets the highlighted button
     * background in onDraw.
     */
    private ArrayList<Guid> _selectedIds;
    private String rootName;

    private NinePatchDrawable directoryButtonDrawable;
    private NinePatchDrawable directoryButtonPressedDrawable;
    private NinePatchDrawable userButtonDrawable;
    private Drawable defaultUserPortrait;
    private Drawable deselectDrawable;
    private Drawable allSelectDrawable;
    private Drawable halfSelectDrawable;
    private Drawable disableDrawable;

    private int parentWidth;//父控件的宽度
    private int parentHeight;//父控件的高度
    private float downY;// 手指按下去的Y轴点
    private float downX;// 手指按下去的X轴点
    private int deltax;//触动的两点之间X轴上的距离
    private int deltaY;//触动的两点之间y轴上的距离
    /**
     * Last pointer position already applied to the rects during a drag. Unlike downX and downY,
     * these move forward with each processed move step.
     */
    private float x;
    private float y;
    private Context _context;
    /**
     * Index of the column that holds the most recently tapped organization.
     */
    private int column = 0;
    /**
     * True while a column request or the realignment animation is running; onTouchEvent then skips
     * the custom gestures.
     */
    private boolean isPlayAnimation;//是否播放动画
    /**
     * Tells resetChildren which horizontal alignment to apply after the set of columns changes.
     */
    private ActionType actionType = ActionType.Refresh;
    /**
     * Per-organization statistics from GetSubOrganizationsStatistics, added as columns open and
     * never cleared. onDraw reads userCount from here for every organization label.
     */
    private Map<Guid, DirectoryOrganizationsStatistics> statisticsMap = new HashMap<Guid, DirectoryOrganizationsStatistics>();
    /**
     * Number of users directly under the root organization. It is added to totalOrgUserCount to
     * form the root label's total.
     */
    private int totalUserCount;
    /**
     * Sum of userCount over the root's sub-organizations, rebuilt each time the root's statistics
     * arrive.
     */
    private int totalOrgUserCount;
    /**
     * Number of characters on the first line of a two-line root label. It is computed once and
     * reused while it is non-zero.
     */
    private int subCount=0;

    // 已选中ID
    private ArrayList<Guid> _choiceUserIds = new ArrayList<>();
    /**
     * Users in withoutUsers or ids are drawn with the disabled icon, cannot be toggled by a tap,
     * and are skipped by select-all.
     */
    private ArrayList<Guid> withoutUsers;
    private ArrayList<Guid> ids;
    /**
     * Chosen users as SelectedUser entries. The add and remove paths update this list together
     * with _choiceUserIds, and refreshSelectedUser returns it.
     */
    private ArrayList<SelectedUser> _choiceUsers = new ArrayList<>();
    /**
     * Selectable users per organization id from GetSelectOrganizationUsers, so a repeated
     * select-all or deselect-all on the same organization needs no new request.
     */
    private LinkedHashMap<Guid, ArrayList<DirectoryUser>> _allSelectUsers = new LinkedHashMap<>();
    /**
     * Set by each drag step and cleared by resetChildren. While it is set, onDraw starts no
     * portrait loads.
     */
    private boolean isTouchEvent;

    /**
     * Statistics for every organization from GetAllOrganizationsStatistics. The id-keyed map lets
     * getUsersCount walk parentId links and supplies allUserCount when choice states are worked
     * out.
     */
    private ArrayList<DirectoryAllOrganizationsStatistics> directoryAllOrganizationsStatisticsesList;
    private LinkedHashMap<Guid,DirectoryAllOrganizationsStatistics> directoryAllOrganizationsStatisticsLinkedHashMap;
    private OnSelectedClickListener onSelectedClickListener;

    public void setOnSelectedClickListener(OnSelectedClickListener onSelectedClickListener) {
        this.onSelectedClickListener = onSelectedClickListener;
    }

    public SelectedCustomDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this._context = context;
    }

    public SelectedCustomDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
    }

    /**
     * Null lists are replaced with empty ones, so the contains checks in onDraw and keyUp can run
     * on them directly.
     */
    public SelectedCustomDrawView(Context context,ArrayList<Guid> ids,ArrayList<Guid> withoutUsers) {
        super(context);
        this._context = context;
        if (null == ids) {
            this.ids = new ArrayList<>();
        }else{
            this.ids = ids;
        }
        if (null==withoutUsers){
            this.withoutUsers = new ArrayList<>();
        }else{
            this.withoutUsers = withoutUsers;
        }
    }

    /**
     * Only starts the fetch. The column is appended later by the request callback, and keyUp
     * pushes the organization id onto _selectedIds right after this returns.
     */
    public void addData(DirectoryData directory) {
        actionType = ActionType.GoNext;
        // 此处需要网络请求
        getHttpRequestData(directory);
    }

    /**
     * Drops the rightmost column and realigns with the GoBack offset. The vertical shift passed in
     * is the current overall top, so the highest item ends up at y 0.
     */
    public void removeLastData() {
        if (_data.size() >= 1) {
            actionType = ActionType.GoBack;
            // LinkedHashMap keeps insertion order, so the last key in the array is the rightmost
            // column.
            Guid guid = (Guid) _data.keySet().toArray()[_data.size() - 1];
            ArrayList<DirectoryData> extend = _data.get(guid);
            for (DirectoryData e : extend) {
                // Portraits are dropped so the bitmaps of a closed column can be reclaimed.
                if (e.userPortrait != null) {
                    e.userPortrait = null;
                    System.gc();
                }
            }
            _data.remove(guid);
            resetChildren(getChildrenViewTop());
        }
    }

    /**
     * Replaces the rightmost column with the children of another organization from the column
     * before it. The old column is removed at once; the new one arrives asynchronously and is
     * aligned with the Refresh offset.
     */
    public void resetLastData(DirectoryData directory) {
        actionType = ActionType.Refresh;
        Guid guid = (Guid) _data.keySet().toArray()[_data.size() - 1];
        ArrayList<DirectoryData> extend = _data.get(guid);
        for (DirectoryData e : extend) {
            if (e.userPortrait != null) {
                e.userPortrait = null;
                System.gc();
            }
        }
        _data.remove(guid);
        getHttpRequestData(directory);
    }

    /**
     * This resets the view to a single root column under a new random key. Unlike
     * initializeCustomDrawView, it starts no request for its children.
     */
    public void notifyDataChanged() {
        // data根日录
        ArrayList<DirectoryData> data = new ArrayList<>();
        DirectoryData rootDirectory = new DirectoryData();
        rootDirectory.isRoot = true;
        rootDirectory.isSelected = true;
        rootDirectory.isDirectory = true;
        // The rect uses whatever _itemWidth the latest onMeasure set.
        rootDirectory.rect = new Rect(0, 0, _itemWidth, _itemHeight);
        DirectoryOrganization rootOrganization = new DirectoryOrganization();
        rootOrganization.id = Guid.empty;
        rootDirectory.organization = rootOrganization;
        data.add(rootDirectory);
        Guid guid = Guid.newGuid();
        // Chosen users, statistics and cached organization user lists are kept; only the columns,
        // the path and the root label are rebuilt.
        _data.clear();
        _data.put(guid, data);
        _selectedIds.clear();
        _selectedIds.add(guid);
        getCorporationName();
    }

    //初始化所有组织的已选和总数Map列表
    private void getDirectoryAllOrganizationsStatisticsList(){
        // The loading overlay is dismissed on success, or on failure only when the failure is not
        // flagged as cached.
        LoadingView.show(_context, (Activity)_context);
        GetAllOrganizationsStatistics getAllOrganizationsStatistics=new GetAllOrganizationsStatistics();
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getAllOrganizationsStatistics, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                directoryAllOrganizationsStatisticsesList = ((GetAllOrganizationsStatistics)httpInvokeItem).getOutput();
                // The map is rebuilt from scratch on each success. A repeated id keeps the later
                // entry but stays at its first position.
                directoryAllOrganizationsStatisticsLinkedHashMap = new LinkedHashMap<>();
                for (int i = 0;i<directoryAllOrganizationsStatisticsesList.size();i++){
                    DirectoryAllOrganizationsStatistics directoryAllOrganizationsStatistics = directoryAllOrganizationsStatisticsesList.get(i);
                    directoryAllOrganizationsStatisticsLinkedHashMap.put(directoryAllOrganizationsStatistics.id,directoryAllOrganizationsStatistics);
               }
                LoadingView.dismiss();
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                if (!isCache){
                    LoadingView.dismiss();
                }
            }
        });
    }

    /**
     * Runs once, from the first onMeasure. It builds the paint, sizes and drawables, creates the
     * root column under a random key, starts the corporation name request, and then requests the
     * root organization's children, which become the second column.
     */
    private void initializeCustomDrawView() {
        _paint = new Paint();
        _data = new LinkedHashMap<>();
        _itemHeight = DensityUtils.dp2px(64);// 调整整体控件行高
        _itemPadding = DensityUtils.dp2px(8);
        // 勾选图标的内缩距离
        delta = _itemPadding / 2;
        _textSize = DensityUtils.dp2px(16);
         // Text is smaller on screens narrower than 720 px.
         if(DensityUtils.getScreenWidth(_context)<720){
           _textSize = DensityUtils.dp2px(12);
       }
         _selectedIds = new ArrayList<>();
        // Placeholder root label, shown until getCorporationName replaces it with the corporation
        // name.
        rootName = getResources().getString(R.string.root_directory_name);
        directoryButtonDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.group_tree_directory);
        userButtonDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.group_tree_user);
        defaultUserPortrait = getResources().getDrawable(R.drawable.default_avatar);
        deselectDrawable = getResources().getDrawable(R.drawable.deselect);
        allSelectDrawable = getResources().getDrawable(R.drawable.all_select);
        halfSelectDrawable = getResources().getDrawable(R.drawable.half_select);
        disableDrawable = getResources().getDrawable(R.drawable.selected_user_disable);

        //添加根对象
        // data根目录
        ArrayList<DirectoryData> data = new ArrayList<>();
        DirectoryData rootDirectory = new DirectoryData();
        rootDirectory.isRoot = true;
        rootDirectory.isSelected = true;
        rootDirectory.isDirectory = true;
        // The root rect uses the _itemWidth that onMeasure computed just before this call.
        rootDirectory.rect = new Rect(0, 0, _itemWidth, _itemHeight);
        data.add(rootDirectory);
        // A random key matches no organization id, so no sibling lookup by organization id ever
        // lands on the root column.
        Guid guid = Guid.newGuid();
        _data.put(guid, data);

        _selectedIds.add(guid);

        getCorporationName();

        DirectoryData directoryData =null;
        DirectoryOrganization directoryOrganization = new DirectoryOrganization();
        // Guid.empty stands for the top organization. getHttpRequestData treats an empty id as the
        // root when it sets totalOrgUserCount and totalUserCount.
        directoryOrganization.id = Guid.empty;
        rootDirectory.organization = directoryOrganization;
        // A null parent is where upward propagation in getParent stops.
        rootDirectory.parent = directoryData;

        getHttpRequestData(rootDirectory);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取分配的大小。
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(parentWidth, parentHeight);
        // A column is half the view width plus half a row height, so two columns overflow the
        // screen and part of a column is always cut off. Example: width 1080 with _itemHeight 192
        // gives 540 + 96 = 636. On the first pass _itemHeight is still 0, so the value is half the
        // width.
        _itemWidth = parentWidth/2+_itemHeight/2;
        // A null _data marks the view as not yet initialised. The all-organization statistics
        // request is started before the root children request.
        if (_data == null) {
            getDirectoryAllOrganizationsStatisticsList();
            initializeCustomDrawView();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Smallest top among the first items of all columns, which is the highest point of the
     * content; 0 when there are no columns.
     */
    private int getChildrenViewTop() {
        //当前屏幕显示的Y轴方向是所有组织(集合)中最小的
        int top = 0;
        if (_data.size() < 1) {
            return top;
        }
        top = _data.get(_data.keySet().toArray()[0]).get(0).rect.top;//第一项值
        for (Guid key : _data.keySet()) {
            int nextTop = _data.get(key).get(0).rect.top;
            if (nextTop < top) {
                top = nextTop;
            }
        }
        return top;
    }

    /**
     * Largest bottom among the last items of all columns; parentHeight when there are no columns.
     */
    private int getChildrenViewBottom() {
        //当前屏幕显示的Y轴方向是所有组织（集合）中位置最大的
        int bottom = parentHeight;
        if (_data.size() < 1) {
            return bottom;
        }
        bottom = _data.get(_data.keySet().toArray()[0]).get(0).rect.bottom;//此处要取到ArrList中的第一项
         for (Guid key : _data.keySet()) {
            DirectoryData last = _data.get(key).get(_data.get(key).size() - 1);//此处要取到ArrList中的最后一个值
            int nextBottom = last.rect.bottom;
            if (nextBottom > bottom) {
                bottom = nextBottom;
            }
        }
        return bottom;
    }

    /**
     * Animates all columns by a computed horizontal offset plus deltaY upward, then writes the
     * same offsets into every rect. Custom touch handling stays locked until the animation ends.
     */
    private void resetChildren(int deltaY) {
        isTouchEvent = false;
        isPlayAnimation=true;//通过判断是否播放动画来控制是否级联滑动
        int deltaX = 0;
        // _x is how far the leftmost edge sits past a column boundary, and x_ is the negative
        // distance back to the previous boundary. Example: _itemWidth 600 and left -650 give -650
        // % 600 = -50, so _x is 50 and x_ is -550.
        int _x = Math.abs(getChildrenViewLeft()% _itemWidth);//绝对值
        int x_ = -_itemWidth+Math.abs(getChildrenViewLeft()% _itemWidth);

        //点击返回到上级后判断当前返回到上级列表的哪一个列表位置
        switch (actionType) {
            // With no more than one column's width of content, shift right by one column, plus _x
            // when _x is under 200. Otherwise shift right by _x, which snaps the leftmost edge
            // onto a column boundary.
            case GoBack:
                if (getChildrenViewRight()<= _itemWidth) {
                    deltaX = _itemWidth;
                    if(_x<200){
                        deltaX =_itemWidth+_x;
                    }
                } else if (getChildrenViewRight() > _itemWidth &&getChildrenViewRight() <=(_itemWidth*2)) {
                    //返回到上级对应列表值
                    deltaX =_x;
                }else if(getChildrenViewRight() >(_itemWidth*2)) {
                    deltaX =_x;
                }
                break;
            //刷新机构列表
            case Refresh:
                // Up to two columns wide: no shift. Up to three: move by x_. Wider: pull the right
                // edge onto the view's right edge, e.g. right 2500 in a 1080 view gives -1420.
                if (getChildrenViewRight()<=(_itemWidth*2)) {
                    deltaX = 0;
                } else   if (getChildrenViewRight() <=(_itemWidth*3)&&getChildrenViewRight() >(_itemWidth*2)) {
                    deltaX =x_;
                }else{
                    deltaX =-(getChildrenViewRight()-parentWidth);
                }
                break;

            // 点击到下一句组织后决定其移动的位置关系
            case GoNext:
                // Example with _itemWidth 600: a right edge of 1800 lies in (1200, 1800], so the
                // content moves one column, 600 px, to the left. From 1801 to 2400 it moves x_ -
                // 600, and beyond that only x_.
                if (getChildrenViewRight()<=(_itemWidth*2)) {
                    deltaX = _x;
                } else if(getChildrenViewRight() >(_itemWidth*2)&&getChildrenViewRight() <=(_itemWidth*3)) {
                    deltaX =-_itemWidth;
                }else if(getChildrenViewRight() >(_itemWidth*3)&&getChildrenViewRight() <=(_itemWidth*4)) {
                    deltaX =x_-_itemWidth;
                }else{
                    deltaX =x_;
                }
                break;
        }
        // 平行移动
        final int dx = deltaX;
        final int dy = deltaY;
        // The animation only offsets how the view is drawn. The same dx and dy are written into
        // the rects when it ends, so the items stay in place once the animation finishes.
        Animation trans = new TranslateAnimation(0, dx, 0, -dy);
        trans.setDuration(500);
        startAnimation(trans);
        trans.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlocks the custom gestures before the positions are committed and redrawn.
                isPlayAnimation=false;
                // 动画结束后重置_data中对应数据的rect
                for (Guid key : _data.keySet()) {
                    ArrayList<DirectoryData> children = _data.get(key);
                    for (DirectoryData c : children) {
                        // Right and bottom are recomputed from the fixed item size rather than
                        // shifted.
                        c.rect.left = c.rect.left + dx;
                        c.rect.right = c.rect.left + _itemWidth;
                        c.rect.top = c.rect.top - dy;
                        c.rect.bottom = c.rect.top + _itemHeight;
                    }
                }
                postInvalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Smallest left among the first items of all columns; 0 when there are no columns.
     */
    private int getChildrenViewLeft() {
        //当前屏幕显示的X轴方向
         int left = 0;
        if (_data.size() < 1) {
            return left;
        }
        left = _data.get(_data.keySet().toArray()[0]).get(0).rect.left;
        for (Guid key : _data.keySet()) {
            int nextLeft = _data.get(key).get(0).rect.left;
            if (nextLeft < left) {
                left = nextLeft;
            }
        }
        return left;
    }

    /**
     * Largest right among the last items of all columns. With no columns it falls back to
     * parentHeight.
     */
    private int getChildrenViewRight() {
        //当前屏幕显示的X轴方向
        int right = parentHeight;
        if (_data.size() < 1) {
            return right;
        }
        right = _data.get(_data.keySet().toArray()[0]).get(0).rect.right;
        for (Guid key : _data.keySet()) {
            ArrayList<DirectoryData> data = _data.get(key);
            DirectoryData last = data.get(data.size() - 1);
            int nextRight = last.rect.right;
            if (nextRight > right) {
                right = nextRight;
            }
        }
        return right;
    }

    /**
     * Shifts every item left by deltaX pixels (right when negative) without animation; called on
     * each move event.
     */
    private void slideView(int deltaX) {
        // Stops onDraw from starting portrait loads during the drag.
        isTouchEvent = true;
        // 重置_data中对应数据的rect
        for (Guid key : _data.keySet()) {
            ArrayList<DirectoryData> children = _data.get(key);
            for (DirectoryData c : children) {
                c.rect.left = c.rect.left - deltaX;
                c.rect.right = c.rect.left + _itemWidth;
                c.rect.top = c.rect.top + 0;
                c.rect.bottom = c.rect.top + _itemHeight;
            }
        }
        postInvalidate();
    }

    /**
     * Shifts every item up by deltaY pixels (down when negative) without animation.
     */
    private void moveChildren(int deltaY) {
        isTouchEvent = true;
        // 重置_data中对应数据的rect
        for (Guid key : _data.keySet()) {
            ArrayList<DirectoryData> children = _data.get(key);
            for (DirectoryData c : children) {
                c.rect.left = c.rect.left + 0;
                c.rect.right = c.rect.left + _itemWidth;
                c.rect.top = c.rect.top - deltaY;
                c.rect.bottom = c.rect.top + _itemHeight;
            }
        }
        postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Items are drawn column by column in map order. An exception is logged and skips the
            // rest of the frame.
            for (Guid key : _data.keySet()) {
            ArrayList<DirectoryData> data = _data.get(key);
            for (int j = 0; j < data.size(); j++) {
                DirectoryData d = data.get(j);
                if (d != null) {
                    int x_from = 0;
                    // The root's connector starts at its horizontal centre. Other items start at
                    // their left edge, where the line from the previous column's selected item
                    // arrives.
                    if (d.isRoot) {
                        x_from = _itemWidth / 2 + d.rect.left;
                    } else {
                        x_from = d.rect.left;
                    }

                    int x_to = 0;
                    // Only a directory on the open path extends its horizontal line to its right
                    // edge, meeting the next column. Other items stop at their middle, hidden
                    // under the button.
                    if (d.isSelected && d.isDirectory) {
                        x_to = d.rect.right;
                    } else {
                        x_to = d.rect.right - _itemWidth / 2;
                    }

                    int y_from = 0;
                    // The vertical spine runs from the first item's centre to the last item's
                    // centre, so it spans the column without overshooting. For a single item both
                    // ends are its centre.
                    if (j == 0) {
                        y_from = d.rect.top + _itemHeight / 2;
                    } else {
                        y_from = d.rect.top;
                    }

                    int y_to;
                    if (j == data.size() - 1) {
                        y_to = d.rect.top + _itemHeight / 2;
                    } else {
                        y_to = d.rect.bottom;
                    }
                    int y_h = d.rect.top + _itemHeight / 2;
                    _paint.setColor(Color.GRAY);
                    canvas.drawLine(x_from, y_h, x_to, y_h, _paint);//水平横线
                    canvas.drawLine(x_from, y_from, x_from, y_to, _paint);//垂直竖线

                    // The button area is the cell inset by _itemPadding on all sides.
                    Rect rectButton = new Rect(d.rect.left + _itemPadding, d.rect.top + _itemPadding, d.rect.right - _itemPadding, d.rect.bottom - _itemPadding);
                    if (d.isDirectory) {
                        if (directoryButtonDrawable != null) {
                            if(_selectedIds!=null&&_selectedIds.size()>0&&d.organization!=null){
                                // The organization opened last is drawn with the user button
                                // background, which marks the end of the current path.
                                if(_selectedIds.get(_selectedIds.size() - 1).equals(d.organization.id)) {
                                    userButtonDrawable.setBounds(rectButton);
                                    userButtonDrawable.draw(canvas);
                                } else {
                                    directoryButtonDrawable.setBounds(rectButton);
                                    directoryButtonDrawable.draw(canvas);
                                }
                            }else{
                                directoryButtonDrawable.setBounds(rectButton);
                                directoryButtonDrawable.draw(canvas);
                            }
                            //组织的全选及半选及取消的背景颜色
                            if (2 == d.choiceType) {
                                // Checkbox square inset from the button by padding plus delta,
                                // with side _itemHeight/2 - 2*delta. Example: height 192 and
                                // padding 24 (delta 12) give a 72 px square.
                                allSelectDrawable.setBounds(new Rect(rectButton.left + _itemPadding + delta, rectButton.top + _itemPadding + delta, rectButton.left + _itemPadding + _itemHeight / 2 - delta, rectButton.top + _itemPadding + _itemHeight / 2 - delta));
                                allSelectDrawable.draw(canvas);
                            } else if (d.choiceType == 0) {
                                deselectDrawable.setBounds(new Rect(rectButton.left + _itemPadding + delta, rectButton.top + _itemPadding + delta, rectButton.left + _itemPadding + _itemHeight / 2 - delta, rectButton.top + _itemPadding + _itemHeight / 2 - delta));
                                deselectDrawable.draw(canvas);
                            } else if (1 == d.choiceType) {
                                halfSelectDrawable.setBounds(new Rect(rectButton.left + _itemPadding + delta, rectButton.top + _itemPadding + delta, rectButton.left + _itemPadding + _itemHeight / 2 - delta, rectButton.top + _itemPadding + _itemHeight / 2 - delta));
                                halfSelectDrawable.draw(canvas);
                            }
                         }
                    }else if(userButtonDrawable!=null){
                        // 绘制图像
                        userButtonDrawable.setBounds(rectButton);
                        userButtonDrawable.draw(canvas);
                        // 头像及勾选图标的边长
                        int logoLen = _itemHeight / 2;
                        // 绘制图像勾选状态
                         if (withoutUsers.contains(d.user.id) || ids.contains(d.user.id)) {
                            disableDrawable.setBounds(new Rect(rectButton.left + _itemPadding + delta, rectButton.top + _itemPadding + delta, rectButton.left + _itemPadding + logoLen - delta, rectButton.top + _itemPadding + logoLen - delta));
                            disableDrawable.draw(canvas);
                        } else if (_choiceUserIds.contains(d.user.id)) {
                            allSelectDrawable.setBounds(new Rect(rectButton.left + _itemPadding + delta, rectButton.top + _itemPadding + delta, rectButton.left + _itemPadding + logoLen - delta, rectButton.top + _itemPadding + logoLen - delta));
                            allSelectDrawable.draw(canvas);
                        } else {
                            deselectDrawable.setBounds(new Rect(rectButton.left + _itemPadding + delta, rectButton.top + _itemPadding + delta, rectButton.left + _itemPadding + logoLen - delta, rectButton.top + _itemPadding + logoLen - delta));
                            deselectDrawable.draw(canvas);
                        }
                        // 绘制图像
                        if (d.userPortrait != null) {
                            // The portrait sits to the right of the checkbox. The source rect
                            // takes the top-left logoLen square of the bitmap, which the loader
                            // was asked to size to logoLen.
                            canvas.drawBitmap(d.userPortrait, new Rect(0, 0, logoLen, logoLen), new Rect(rectButton.left + _itemPadding + _itemPadding + logoLen, rectButton.top + _itemPadding, rectButton.left + _itemPadding + logoLen + _itemPadding + logoLen, rectButton.top + _itemPadding + logoLen), _paint);
                        } else if (defaultUserPortrait != null) {
                            defaultUserPortrait.setBounds(new Rect(rectButton.left + _itemPadding + _itemPadding + logoLen, rectButton.top + _itemPadding, rectButton.left + _itemPadding + logoLen + _itemPadding + logoLen, rectButton.top + _itemPadding + logoLen));
                            defaultUserPortrait.draw(canvas);
                        }
                        // A load starts on each non-drag redraw of every user item. The callback
                        // stores the bitmap on the first item with that user id, and it appears on
                        // a later redraw.
                        if (!isTouchEvent) {
                            String directoryUserImageUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(d.user.portraitId, 7, logoLen, logoLen, "png");
                            ImageLoader.getInstance().loadImage(directoryUserImageUrl, new ImageSize(logoLen, logoLen), new OnLoadImageCompleted() {
                                @Override
                                public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                                    setUserPortrait(d.user.id, bitmap);
                                }

                                @Override
                                public void OnLoadImageFailed() {

                                }
                            });
                        }
                    }
                    _paint.setColor(Color.BLACK);
                    _paint.setTextSize(_textSize);
                    String text = "";
                    if (d.isRoot) {
                        // 根目录文字
                        text = rootName + "(" + (totalUserCount+totalOrgUserCount) + ")";
                    } else {

                        if (d.isDirectory) {
                            //添加机构人员总数
                            text = d.organization.name +"("+statisticsMap.get(d.organization.id).userCount+")";
                        } else {
                            text = d.user.name;
                        }
                    }
                    // Baseline near the row's middle, with less offset when the view is narrower
                    // than 720 px.
                    int t = d.rect.top + _itemHeight / 2 - _textSize / 2 + _itemPadding;
                    if(parentWidth<720){
                        t = d.rect.top + _itemHeight / 2 - _textSize / 2 + _itemPadding/2;
                    }
                    // Only the root label is split over two lines, and only when it is wider than
                    // the button minus padding.
                    if (d.isRoot && getFontlength(_paint, text)>_itemWidth -_itemPadding*2) {
                        int index = text.lastIndexOf("(");
                        int len = _itemWidth-_itemPadding*4;
                        if(subCount == 0){
                            // Looks for the first prefix, from five characters up, that is wider
                            // than len; subCount is one less than that length. Example: if the
                            // 9-character prefix overflows, subCount is 8.
                            for(int i=5;i<text.length() ;i++){
                                String textindex = text.substring(0,i);
                                float prefixWidth =  getFontlength(_paint,textindex);
                                if(prefixWidth > len){
                                    subCount = i-1;
                                    break;
                                }
                            }
                        }
                        // The split is clamped at the '(' so the count always starts the second
                        // line.
                        if(subCount>0&&subCount>index){
                            subCount = index;
                        }
                        String firstLine = text.substring(0, subCount);
                        String secondLine = text.substring(subCount);
                        // For directories the text starts right of the checkbox; for users it
                        // starts right of the checkbox and the portrait.
                        canvas.drawText(firstLine, d.isDirectory ? rectButton.left + _itemPadding + _itemHeight / 2 +_itemPadding*2 : rectButton.left + _itemPadding*2 + _itemHeight / 2  + _itemPadding*2  + _itemHeight /2, rectButton.top + _itemHeight / 2 - _textSize / 2-3, _paint);
                        canvas.drawText(secondLine,d.isDirectory ? rectButton.left + _itemPadding + _itemHeight / 2 +_itemPadding*2 : rectButton.left + _itemPadding*2 + _itemHeight / 2  + _itemPadding*2  + _itemHeight /2, t+14, _paint);

                    }else{
                        canvas.drawText(text, d.isDirectory ? rectButton.left + _itemPadding + _itemHeight / 2 + _itemPadding*2 : rectButton.left + _itemPadding*2 + _itemHeight / 2  + _itemPadding*2  + _itemHeight /2, t, _paint);
                    }
                }
            }
        }
        super.onDraw(canvas);
    }catch(Exception e){
            Logger.error("CustomDrawView",e.getMessage());
        }
}

    /**
     * Pixel width of str at the paint's current text size.
     */
    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }

    /**
     * Stores the bitmap on the first user item with this id, in column order, and stops there.
     */
    private void setUserPortrait(Guid userId, Bitmap userPortrait) {
        for (int i = 0; i < _data.size(); i++) {
            ArrayList<DirectoryData> data = _data.get(_data.keySet().toArray()[i]);
            for (DirectoryData d : data) {
                if (!d.isDirectory) {
                    if (d.user.id.equals(userId)) {
                        d.userPortrait = userPortrait;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = true;
        // While a column request or animation is running, ScrollView's own handling takes the
        // event instead of the custom gestures.
        if (isPlayAnimation) {
            returnValue = super.onTouchEvent(event);
            return returnValue;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                downY = event.getY();
                downX = event.getX();
                break;
            // 触摸动作结束
            case MotionEvent.ACTION_UP:
                // 移动距离很小时视为点击
                if (Math.abs(event.getY() - downY) < 10 && event.getX() - downX < 5 && event.getX() - downX > -5) {
                    keyUp(event);
                    break;
                }
                // 超出边界时回弹
                if (getChildrenViewBottom() - getChildrenViewTop() > parentHeight) {
                    if (getChildrenViewTop() >= 0 && deltaY > 0) {
                        moveChildren(getChildrenViewTop());
                    } else if (getChildrenViewBottom() <= parentHeight && deltaY < 0) {
                        moveChildren(getChildrenViewBottom() - parentHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are measured from the last applied position, not from the press point.
                deltax =(int)(event.getX() - x);
                deltaY = (int)(event.getY() - y);
                //如果当前的View显示的屏幕长度大于可显示的长度就左右滑动
                if ((getChildrenViewRight() - getChildrenViewLeft()) > parentWidth) {
                    // 到达边界时不再处理
                    if (!((getChildrenViewLeft() >= 0 && deltax > 0) || (getChildrenViewRight() <= parentWidth && deltax < 0))) {
                        slideView(-deltax);
                        x = event.getX();
                    }
                }
                //如果显示底行的坐标大于可显示的高度，就可以上下滑动
                if ((getChildrenViewBottom() - getChildrenViewTop()) > parentHeight) {
                    // The same edge rule applies vertically. Breaking here also leaves y
                    // unchanged.
                    if ((getChildrenViewTop() > 0 && deltaY > 0)
                            || (getChildrenViewBottom() < parentHeight && deltaY < 0)) {
                        break;
                    }
                    moveChildren(-deltaY);
                    y = event.getY();
                } else {
                    // When the content fits in height, it may still move while its top is above 0
                    // and its bottom is above the view's bottom.
                    if (getChildrenViewTop() < 0&&getChildrenViewBottom()<parentHeight) {
                        // 在边界让完全显示
                        moveChildren(-deltaY);
                    }
                }
                break;
            default:
                returnValue = super.onTouchEvent(event);
        }

        return returnValue;
    }

    /**
     * Hit-tests the tap against every rect and acts on the first item hit. The bounds are
     * exclusive, so a tap exactly on an edge hits nothing.
     */
    private void keyUp(MotionEvent event) {
        for (int i = 0; i < _data.size(); i++) {
            ArrayList<DirectoryData> data = _data.get(_data.keySet().toArray()[i]);
            for (int j = 0; j < data.size(); j++) {
              DirectoryData d = data.get(j);
                if (event.getY() >d.rect.top && event.getY() < d.rect.bottom && event.getX()> d.rect.left && event.getX() < d.rect.right) {
                    if (!d.isDirectory) {
                        //点击人员只能在有效的人员范围内才能选择
                        if (withoutUsers.contains(d.user.id) || ids.contains(d.user.id)) {
                            d.choiceType = 0;
                            return;
                        } else {
                            if (_choiceUserIds.contains(d.user.id)) {
                                d.choiceType = 0;
                                _choiceUserIds.remove(d.user.id);
                                //当前要删除的人员在_choiceUsers中存在就删除
                                for(int k=0;k<_choiceUsers.size();k++){
                                    Guid getuserId = _choiceUsers.get(k).userId;
                                    if(null != getuserId && getuserId.equals(d.user.id)){
                                        _choiceUsers.remove(k);
                                    }
                                }
                                // Re-evaluates the parent chain from the states of the tapped
                                // item's column.
                                recursionCheckCancelled(data);
                                if (onSelectedClickListener != null) {
                                    onSelectedClickListener.onSelectedClick(null, d.user.id, -1,0);
                                }
                                postInvalidate();
                                return;
                            } else if (!_choiceUserIds.contains(d.user.id)) {
                                d.choiceType = 2;
                                if (!_choiceUserIds.contains(d.user.id)) {
                                    _choiceUserIds.add(d.user.id);
                                    SelectedUser selectedUser = new SelectedUser(d.user.id, d.user);
                                    selectedUser.isSelected = true;
                                    selectedUser.enable = true;
                                    _choiceUsers.add(selectedUser);
                                }
                                // The tapped item is already 2 here, so the parent becomes fully
                                // checked only if all its siblings are too.
                                recursionCheckConfirmed(data);
                                if (onSelectedClickListener != null) {
                                    onSelectedClickListener.onSelectedClick(null, d.user.id, 1,0);
                                }
                                postInvalidate();
                                return;
                            }
                        }
                    } else {//点击的是组织
                        //点击组织的全选或全非
                        if (event.getY() >d.rect.top && event.getY() <d.rect.bottom && event.getX() > d.rect.left && event.getX() < d.rect.left + _itemHeight / 2 + _itemPadding) {
                            if (0 == d.choiceType || 1 == d.choiceType) {
                                getAllSelectUsers(d, 1,data);
                            } else if (2 == d.choiceType) {
                                getAllSelectUsers(d, -1,data);
                            }
                            return;
                        } else {
                            // The root cannot be opened, so tapping outside its checkbox does
                            // nothing.
                            if (!d.isRoot) {
                                column = i;
                                Guid id = d.organization.id;
                                // Tapped in the rightmost column: open the organization as a new
                                // column.
                                if (column == _data.size() - 1) {
                                    addData(d);
                                    _selectedIds.add(id);
                                } else if (column == _data.size() - 2 && column != 0) {
                                    if (d.organization.id != _selectedIds.get(_selectedIds.size() - 1)) {
                                        resetLastData(d);
                                        _selectedIds.set(_selectedIds.size() - 1, id);
                                    } else {
                                        _selectedIds.remove(_selectedIds.size() - 1);
                                        removeLastData();
                                    }
                                } else {
                                    // Tapped in an earlier column: trailing columns and path
                                    // entries are dropped together. Example: four columns and path
                                    // [root, A, B], tap in column 1: the loop removes two of each,
                                    // leaving columns 0 and 1 and path [root]. The organization
                                    // then opens, unless it was on the old path, in which case the
                                    // view only realigns.
                                    boolean _contains = _selectedIds.contains(id);
                                    //移除当前列之后的列
                                    for (int k = _selectedIds.size() - 1; k >= column; k--) {
                                        _selectedIds.remove(k);
                                        _data.remove((Guid) _data.keySet().toArray()[_data.size() - 1]);
                                    }
                                    if (!_contains) {
                                        _selectedIds.add(id);
                                        this.addData(d);
                                    } else {
                                        //已在选中路径中则回退
                                        actionType = ActionType.GoBack;
                                        this.resetChildren(getChildrenViewTop());
                                    }
                                }
                                // Refreshes isSelected from the updated path before the new column
                                // arrives, so getHttpRequestData can find the tapped item as its
                                // anchor.
                                resetChildrenSelected();
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Used after a child became unchecked. If any sibling still has a non-zero state, the parent
     * and all its ancestors go half-checked; otherwise the parent is cleared and the same check
     * repeats one level up. An empty list changes nothing.
     */
    private void recursionCheckCancelled(ArrayList<DirectoryData> dataList) {

        for (int i = 0; i < dataList.size(); i++) {
            DirectoryData sibling = dataList.get(i);
            if (sibling.choiceType != 0) {
                getParent(sibling.parent, 1);
                break;
            }
            if (i == dataList.size() - 1) {
                getParent(sibling.parent, 0);
            }
        }
    }

    /**
     * Makes the chosen set match the given list minus disabled users, recomputes choiceType for
     * every loaded item, and returns the live _choiceUsers list. Membership of SelectedUser
     * entries follows SelectedUser.equals. With null it changes nothing but still redraws.
     */
    public ArrayList<SelectedUser> refreshSelectedUser(ArrayList<SelectedUser> selectedUser) {
        if (selectedUser != null) {
            //外面传来要选人的list,相同的数据过滤掉
            for (int i = 0; i < selectedUser.size(); i++) {
                SelectedUser user = selectedUser.get(i);
                //排除禁用的人
                if (!_choiceUserIds.contains(user.userId) && !withoutUsers.contains(user.userId) && !ids.contains(user.userId)) {
                    _choiceUserIds.add(user.userId);
                }

                if (!_choiceUsers.contains(user) && !withoutUsers.contains(user.userId) && !ids.contains(user.userId)) {
                    _choiceUsers.add(user);
                }
            }
            if (null != selectedUser) {
                // retainAll drops anything chosen earlier that is not in the given list.
                _choiceUsers.retainAll(selectedUser);
            }
            ArrayList<Guid> selectedUserIds = new ArrayList<>();
            for (int i = 0; i < selectedUser.size(); i++) {
                selectedUserIds.add(selectedUser.get(i).userId);
            }

            if (null != selectedUserIds) {
                _choiceUserIds.retainAll(selectedUserIds);
            }

            for (int i = 0; i < _data.size(); i++) {
                ArrayList<DirectoryData> data = _data.get(_data.keySet().toArray()[i]);
                for (int j = 0; j < data.size(); j++) {
                    DirectoryData d = data.get(j);
                    // The root state compares the chosen count with allUserCount of the Guid.empty
                    // entry. A count above it, or a missing map, leaves the old state.
                    if (d.isRoot) {
                        if (_choiceUsers.size() == 0) {
                            d.choiceType = 0;
                        } else if (directoryAllOrganizationsStatisticsLinkedHashMap != null && this.directoryAllOrganizationsStatisticsLinkedHashMap.get(Guid.empty).statistics.allUserCount > _choiceUsers.size()) {
                            d.choiceType = 1;
                       } else if (directoryAllOrganizationsStatisticsLinkedHashMap != null && directoryAllOrganizationsStatisticsLinkedHashMap.get(Guid.empty).statistics.allUserCount == _choiceUsers.size()) {
                            d.choiceType = 2;
                        }
                    } else if (d.isDirectory) {
                        // Counts chosen users whose organization is this one or lies beneath it.
                        int organizationUserCount = 0;
                        for (int k=0;k<_choiceUsers.size();k++){
                            organizationUserCount += getUsersCount(d,_choiceUsers.get(k).user.organizationId);
                        }
                        if (organizationUserCount==0){
                            d.choiceType=0;
                        }else if (organizationUserCount <  directoryAllOrganizationsStatisticsLinkedHashMap.get(d.organization.id).statistics.allUserCount ) {
                            d.choiceType=1;
                        }else if (organizationUserCount == directoryAllOrganizationsStatisticsLinkedHashMap.get(data.get(j).organization.id).statistics.allUserCount) {
                            d.choiceType=2;
                        }
                    } else {
                        // A user item is checked if any chosen entry has its id. With no chosen
                        // users the loop does not run and the old state stays.
                        for (int k=0;k<_choiceUsers.size();k++){
                            if (_choiceUsers.get(k).user.id.equals(d.user.id)) {
                                d.choiceType = 2;
                                break;
                            } else {
                                d.choiceType = 0;
                            }
                        }
                    }
                }
            }
        }
        postInvalidate();
        return _choiceUsers;
    }

    /**
     * Returns 1 if directoryData's organization is orgId or one of its ancestors through parentId
     * in the all-organization map, else 0. Example: chain C, B, A, empty id. Asked about B with
     * orgId C, it steps from C to B and returns 1; asked about an unrelated D, it reaches the
     * empty parent and returns 0.
     */
    private int getUsersCount(DirectoryData directoryData, Guid orgId){
           if (Guid.isNullOrEmpty(orgId) || directoryAllOrganizationsStatisticsLinkedHashMap==null || directoryData==null || directoryData.organization==null){
               return 0;
           }
           if (directoryData.organization.id.equals(directoryAllOrganizationsStatisticsLinkedHashMap.get(orgId).id)){
               return 1;
           }else{
               return getUsersCount(directoryData,directoryAllOrganizationsStatisticsLinkedHashMap.get(orgId).parentId);
            }
    }

    /**
     * Used after a child became fully checked. The parent becomes fully checked only when every
     * sibling is 2; otherwise the parent and all its ancestors go half-checked.
     */
    private void recursionCheckConfirmed(ArrayList<DirectoryData> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            DirectoryData sibling = dataList.get(i);
            if (2 != sibling.choiceType) {
                getParent(sibling.parent, 1);
                break;
            }
            if (i == dataList.size() - 1) {
                getParent(sibling.parent, 2);
            }
        }
    }

    /**
     * Sets d to value and propagates upward. Value 1 marks every ancestor half-checked. Values 0
     * and 2 re-examine d's siblings, found in the column keyed by d.parent's organization id, to
     * decide the next level. A null d ends the walk, and that is how the root's null parent stops
     * it.
     */
    private void getParent(DirectoryData d, int value) {
        if (d != null) {
            if (value == 0) {
                d.choiceType = 0;
                if (d.parent != null) {
                    ArrayList<DirectoryData> data = _data.get(d.parent.organization.id);
                    if (data != null) {
                        for (int i = 0; i < data.size(); i++) {
                            DirectoryData sibling = data.get(i);
                            if (sibling.choiceType != 0) {
                                getParent(sibling.parent, 1);
                                break;
                            }
                            if (i == data.size() - 1) {
                                getParent(sibling.parent, 0);
                            }
                        }
                    }
                }
            } else if (2 == value) {
                d.choiceType = 2;
                if (d.parent != null) {
                    ArrayList<DirectoryData> data = _data.get(d.parent.organization.id);
                    if (data != null) {
                        for (int i = 0; i < data.size(); i++) {
                            DirectoryData sibling = data.get(i);
                            if (2 != sibling.choiceType) {
                                getParent(sibling.parent, 1);
                                break;
                            }
                            if (i == data.size() - 1) {
                                getParent(sibling.parent, 2);
                            }
                        }
                    }
                }
             } else if (1 == value) {
                d.choiceType = 1;
                getParent(d.parent, 1);
            }
        }
    }

    /**
     * Select-all (value 1) or deselect-all (-1) for organization d. It takes the selectable users
     * from the cache or a GetSelectOrganizationUsers request, updates both chosen lists, and sets
     * d and its loaded descendant organizations to 2 or 0. It then re-evaluates ancestors from d's
     * column and reports the changed ids with source 1.
     */
    private void getAllSelectUsers(final DirectoryData d, final int value, final ArrayList<DirectoryData> data) {
        final Guid id = d.organization.id;
        if (!_allSelectUsers.containsKey(id)) {
            GetSelectOrganizationUsers getOrganizationUsers = new GetSelectOrganizationUsers(id);
            LoadingView.show(_context, (Activity)_context);
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getOrganizationUsers, 4, true,
                    new HttpEngineHandleStatusCallBack(_context, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                            ArrayList<DirectoryUser> users = ((GetSelectOrganizationUsers) httpInvokeItem).getOutput();
                            // The list is cached whichever operation triggered the request.
                            _allSelectUsers.put(id, users);
                            if (1 == value) {
                                ArrayList<Guid> selectUserIds = new ArrayList<Guid>();
                                for (DirectoryUser user : users) {
                                    //排除有已选状态的人或者禁用状态的人
                                    if (!_choiceUserIds.contains(user.id) && !_choiceUserIds.contains(user.id) && (withoutUsers == null || !withoutUsers.contains(user.id)) && (ids == null || !ids.contains(user.id))) {
                                        _choiceUserIds.add(user.id);
                                        SelectedUser selectedUser = new SelectedUser(user.id, user);
                                        selectedUser.isSelected = true;
                                        selectedUser.enable = true;
                                        _choiceUsers.add(selectedUser);
                                        selectUserIds.add(selectedUser.userId);
                                    }
                                }
                                d.choiceType = 2;
                                setDirectoryChoiceType(d, 2);
                                recursionCheckConfirmed(data);
                                if (onSelectedClickListener != null) {
                                    onSelectedClickListener.onSelectedClick(selectUserIds, null, 1,1);
                                }
                            } else if (-1 == value) {
                                ArrayList<Guid> selectUserIds = new ArrayList<Guid>();
                                if (users != null && users.size() > 0) {
                                    for (DirectoryUser user : users) {
                                        _choiceUserIds.remove(user.id);
                                        for (int i = 0; i < _choiceUsers.size(); i++) {
                                            Guid getuserId = _choiceUsers.get(i).userId;
                                            if (null != getuserId && getuserId.equals(user.id)) {
                                                _choiceUsers.remove(i);
                                                // Only users that are not disabled are reported as
                                                // removed.
                                                if ((withoutUsers == null || !withoutUsers.contains(user.id)) && (ids == null || !ids.contains(user.id))) {
                                                    selectUserIds.add(getuserId);
                                                }
                                            }
                                        }

                                    }
                                }
                                d.choiceType = 0;
                                setDirectoryChoiceType(d, 0);
                                recursionCheckCancelled(data);
                                if (onSelectedClickListener != null) {
                                    onSelectedClickListener.onSelectedClick(selectUserIds, null, -1,1);
                                }
                            }
                            LoadingView.dismiss();
                            postInvalidate();
                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                             if (!isCache) {
                                LoadingView.dismiss();
                            }
                        }
                    });
        } else {
            // The cached path runs synchronously, so the overlay is shown and dismissed within the
            // same call.
            LoadingView.show(_context, (Activity)_context);
            ArrayList<Guid> selectUserIds = new ArrayList<Guid>();
            ArrayList<DirectoryUser> users = _allSelectUsers.get(id);
            if (-1 == value) {
                if (users != null && users.size() > 0) {
                    for (DirectoryUser user : users) {
                        _choiceUserIds.remove(user.id);

                        for (int i = 0; i < _choiceUsers.size(); i++) {
                            Guid getuserId = _choiceUsers.get(i).userId;
                            if (null != getuserId && getuserId.equals(user.id)) {
                                _choiceUsers.remove(i);
                                if ((withoutUsers == null || !withoutUsers.contains(user.id)) && (ids == null || !ids.contains(user.id))) {
                                    selectUserIds.add(getuserId);
                                }
                            }
                        }
                    }
                }
                d.choiceType = 0;
                setDirectoryChoiceType(d, 0);
                recursionCheckCancelled(data);
            } else if (1 == value) {
                if (users != null && users.size() > 0) {
                    for (DirectoryUser user : users) {
                        if (!_choiceUserIds.contains(user.id) && (withoutUsers == null || !withoutUsers.contains(user.id)) && (ids == null || !ids.contains(user.id))) {
                            _choiceUserIds.add(user.id);
                            SelectedUser selectedUser = new SelectedUser(user.id, user);
                            selectedUser.isSelected = true;
                            selectedUser.enable = true;
                            _choiceUsers.add(selectedUser);
                            selectUserIds.add(selectedUser.userId);
                        }
                    }
                }
                d.choiceType = 2;
                setDirectoryChoiceType(d, 2);
                recursionCheckConfirmed(data);
            }
            LoadingView.dismiss();
            if (onSelectedClickListener != null) {
                // Reported here for both operations, with the value passed in.
                onSelectedClickListener.onSelectedClick(selectUserIds, null, value,1);
            }
            postInvalidate();
        }
    }

    /**
     * Walks down through the columns now loaded, where the column keyed by d's id holds its
     * children. Child organizations get the state; user items are left alone, since their icons
     * follow _choiceUserIds. Children loaded later take a 0 or 2 from their parent in
     * getHttpRequestData.
     */
    private void setDirectoryChoiceType(DirectoryData d, int choiceType) {
        if (d.isDirectory) {
            ArrayList<DirectoryData> _subs = _data.get(d.organization.id);
            if (_subs != null && _subs.size() > 0) {
                for (int m = 0; m < _subs.size(); m++) {
                    DirectoryData sub = _subs.get(m);
                    if (sub.isDirectory) {
                        sub.choiceType = choiceType;
                    }
                    setDirectoryChoiceType(sub, choiceType);
                }
            }
        }
    }

    /**
     * The root and every directory on the path are marked selected; all other directories and
     * every user item are cleared.
     */
    private void resetChildrenSelected() {
        for (int i = 0; i < _data.size(); i++) {
            ArrayList<DirectoryData> data = _data.get(_data.keySet().toArray()[i]);
            for (DirectoryData d : data) {
                if (d.isDirectory) {
                    if (!d.isRoot && !isSelectedId(d.organization.id)) {
                        d.isSelected = false;
                    } else {
                        d.isSelected = true;
                    }
                } else {
                    d.isSelected = false;
                }
            }
        }
        postInvalidate();
    }

    private boolean isSelectedId(Guid organizationId) {
        for (Guid id : _selectedIds) {
            if (organizationId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void getCorporationName() {
        // On success the root label becomes the corporation name; a failure keeps the current
        // label. The new name shows on the next redraw.
        GetCorporation getCorporation = new GetCorporation(DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()));
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getCorporation, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                DirectoryCorporation directoryCorporation = ((GetCorporation) httpInvokeItem).getOutput();
                String posters = directoryCorporation.posters;
                rootName = directoryCorporation.name;
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
            }
        });
    }

    /**
     *
     * @param parent 选中列表对应的组织（父节点）
     */

    private void getHttpRequestData(final DirectoryData parent) {
        final Guid id = parent.organization.id;
        // Locks the custom gestures until the column is laid out or a request fails.
        isPlayAnimation=true;
        //获取该组织的下级组织机构统计信息数据
        GetSubOrganizationsStatistics organizationsStatisticsTask = new GetSubOrganizationsStatistics(id);
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(organizationsStatisticsTask, 4, true,
                new HttpEngineHandleStatusCallBack(_context, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {

            @Override
            public void handleStatusSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                GetSubOrganizationsStatistics getSubOrganizationsStatistics = (GetSubOrganizationsStatistics) httpInvokeItem;
                ArrayList<DirectoryOrganizationsStatistics> organizationsStatisticsList = getSubOrganizationsStatistics.getOutput();
                // For the root organization (empty id), the organization total is recomputed from
                // zero as the sum of its sub-organizations' userCount.
                if (Guid.isNullOrEmpty(id)) {
                    totalOrgUserCount =0;
                }
                if (organizationsStatisticsList != null) {
                    for (DirectoryOrganizationsStatistics statistics:organizationsStatisticsList){
                        statisticsMap.put(statistics.id,statistics);
                        if (Guid.isNullOrEmpty(id)) {
                            totalOrgUserCount  = totalOrgUserCount+statistics.userCount;
                        }
                    }
                }

                DirectoryApplication.getDirectoryEngineInstance().invokeAsync(new GetSubOrganizations(id), 4, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        // 获取指定组织下的子部门数据
                        final ArrayList<DirectoryOrganization> directoryOrganizations = ((GetSubOrganizations) httpInvokeItem).getOutput();
                        // 获取指定组织下的人员数据
                        GetOrganizationUsers getOrganizationUsers = new GetOrganizationUsers(id);
                        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getOrganizationUsers, 4, true,
                                new HttpEngineHandleStatusCallBack(_context, HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                                    @Override
                                    public void handleStatusSuccess(
                                            HttpInvokeItem httpInvokeItem, boolean isCache) {
                                        LoadingView.dismiss();
                                        ArrayList<DirectoryUser> users = ((GetOrganizationUsers) httpInvokeItem).getOutput();
                                        //点击组织后的人或组织列表
                                        ArrayList<DirectoryData> data = new ArrayList<DirectoryData>();
                                        // When there are neither sub-organizations nor users, no
                                        // column is added.
                                        if ((directoryOrganizations != null && directoryOrganizations.size() > 0) || (users != null && users.size() > 0)) {
                                            for (int i = 0; directoryOrganizations != null && i < directoryOrganizations.size(); i++) {
                                                DirectoryData d = new DirectoryData();
                                                d.parent = parent;

                                                //上级组织机构为全选或者全不选的状态继承下去
                                                if (2 == parent.choiceType) {
                                                    d.choiceType = 2;
                                                }

                                                //全部选中和未选中组织继承其父节点状态
                                                if (parent.choiceType == 0) {
                                                    d.choiceType = 0;
                                                }

                                                int organizationUserCount = 0;
                                                d.isDirectory = true;
                                                d.organization = directoryOrganizations.get(i);

                                                //当前每个组织总人数都从已选的人中判断得出，同时同一级别每一个组织状态也就是当前组织人员总数随着已选人在随时变化
                                                for (int k = 0; k < _choiceUsers.size(); k++) {
                                                    organizationUserCount+=getUsersCount(d,_choiceUsers.get(k).user.organizationId);
                                                }
                                                if (organizationUserCount == 0) {
                                                    if (2 == d.parent.choiceType) {
                                                        d.choiceType = 2;
                                                    } else if (d.parent.choiceType == 0) {
                                                        d.choiceType = 0;
                                                    } else {
                                                        d.choiceType = 0;
                                                    }
                                                } else if (organizationUserCount < directoryAllOrganizationsStatisticsLinkedHashMap.get(d.organization.id).statistics.allUserCount) {
                                                    if (2 == d.parent.choiceType) {
                                                        d.choiceType = 2;
                                                    } else if (d.parent.choiceType == 0) {
                                                        d.choiceType = 0;
                                                    } else {
                                                        d.choiceType = 1;
                                                    }
                                                } else if (organizationUserCount == directoryAllOrganizationsStatisticsLinkedHashMap.get(d.organization.id).statistics.allUserCount) {
                                                    if (2 == d.parent.choiceType) {
                                                        d.choiceType = 2;
                                                    } else if (d.parent.choiceType == 0) {
                                                        d.choiceType = 0;
                                                    } else {
                                                        d.choiceType = 2;
                                                    }
                                                }
                                                data.add(d);
                                            }

                                            if (Guid.isNullOrEmpty(id)) {
                                                // The root's direct users count toward the root
                                                // label.
                                                totalUserCount = users != null ? users.size() : 0;
                                            }

                                            // Users are placed after organizations. Each user's
                                            // state follows _choiceUserIds, overriding what it
                                            // took from the parent.
                                            for (DirectoryUser u : users != null ? users : new ArrayList<DirectoryUser>()) {
                                                DirectoryData d = new DirectoryData();
                                                d.parent = parent;
                                                if (2 == parent.choiceType) {
                                                    d.choiceType = 2;
                                                }
                                                if (parent.choiceType == 0) {
                                                    d.choiceType = 0;
                                                }
                                                d.isDirectory = false;
                                                d.user = u;
                                                //人员是否已选中
                                                if (_choiceUserIds.contains(d.user.id)) {
                                                    d.choiceType = 2;
                                                } else {
                                                    d.choiceType = 0;
                                                }

                                                data.add(d);
                                            }
                                            Rect parentRect = null;
                                            // The anchor is the selected item of the last column,
                                            // or of the column before it when the last column
                                            // already belongs to this organization. When several
                                            // are selected, the last match wins.
                                            Guid lastKey = (Guid) _data.keySet().toArray()[_data.size() - 1];
                                            if (lastKey.equals(id)) {
                                                ArrayList<DirectoryData> previousColumn = _data.get(_data.keySet().toArray()[_data.size() - 2]);
                                                for (DirectoryData item : previousColumn) {
                                                    if (item.isSelected) {
                                                        parentRect = item.rect;//取到当前最后一组中点击项
                                                    }
                                                }

                                            } else {
                                                ArrayList<DirectoryData> lastColumn = _data.get(lastKey);
                                                for (DirectoryData parent : lastColumn) {
                                                    if (parent.isSelected) {
                                                        parentRect = parent.rect;//取到
                                                    }
                                                }
                                            }
                                            if (parentRect != null) {
                                                // The new column is centred on the anchor and placed
                                                // one column to its right. Example: anchor top 0 and
                                                // bottom 192 with three items of 192 give centre 96
                                                // and top 96 - 288 = -192, so the items sit at -192,
                                                // 0 and 192.
                                                int center = (parentRect.bottom - parentRect.top) / 2 + parentRect.top;
                                                int top = center - data.size() * _itemHeight / 2;
                                                int left = parentRect.left + _itemWidth;
                                                for (DirectoryData d : data) {
                                                    d.rect = new Rect(left, top, left + _itemWidth, top + _itemHeight);
                                                    top += _itemHeight;
                                                }

                                                // put on an existing key replaces the list but keeps
                                                // its place in the column order.
                                                _data.put(id, data);
                                                if (data != null && data.size() > 0) {
                                                    int firstY = data.get(0).rect.top;
                                                    int lastY = data.get(data.size() - 1).rect.bottom;
                                                    // Vertical correction: a column taller than the
                                                    // view, or one starting above 0, brings the overall
                                                    // top to 0. One running past the bottom is raised by
                                                    // the overflow; otherwise only the horizontal
                                                    // alignment runs.
                                                    if (lastY - firstY > parentHeight) {
                                                        resetChildren(getChildrenViewTop());
                                                    } else {
                                                        if (firstY < 0) {
                                                            resetChildren(getChildrenViewTop());
                                                        } else if (lastY > parentHeight) {
                                                            resetChildren(lastY - parentHeight);
                                                        } else {
                                                            resetChildren(0);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Nothing to show, so the path entry pushed for this
                                            // organization is dropped.
                                            if (_selectedIds != null && !_selectedIds.isEmpty()) {
                                                _selectedIds.remove(_selectedIds.size() - 1);
                                            }
                                            isPlayAnimation=false;
                                        }

                                    }

                                    @Override
                                    public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                                        // A failure flagged as cached leaves the lock and the
                                        // overlay as they are.
                                        if (!isCache) {
                                            isPlayAnimation=false;
                                            LoadingView.dismiss();
                                        }
                                    }
                                });

                    }

                    @Override
                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        if (!isCache) {
                            isPlayAnimation=false;
                            LoadingView.dismiss();
                        }
                    }
                });
            }

            @Override
            public void handleStatusFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {
                // A failure flagged as cached keeps the lock and shows a semi-transparent loading
                // overlay instead of dismissing it.
                if (isCache) {
                    LoadingView.showAlpha(_context, (Activity)_context, 0.6F);
                } else {
                    isPlayAnimation=false;
                    LoadingView.dismiss();
                }
            }
        });
    }
    /**
     * GoNext follows opening a column, GoBack follows closing one, and Refresh follows replacing
     * the last column or is the starting value; resetChildren picks its horizontal offset from it.
     */
    enum ActionType {
        GoBack, Refresh, GoNext;
    }

    public interface OnSelectedClickListener {
        /**
         * operation is 1 for select and -1 for deselect. source is 0 for a single user and 1 for an
         * organization checkbox. In the organization case, selectedIds carries the changed users.
         */
        void onSelectedClick(ArrayList<Guid> selectedIds, Guid selectedId, int operation,int source);
    }
}
