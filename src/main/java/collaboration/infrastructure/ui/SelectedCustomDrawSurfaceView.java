/*
 * Draws an organization directory as a row of columns on a SurfaceView, where each column lists
 * the sub-organizations and users of the organization selected in the column to its left, and lets
 * the user tick single users or whole organizations. A render thread repaints every item of _data
 * in a loop, while touch handling, HTTP callbacks and animations change the rects, choice states
 * and column map that it reads. Tapping a directory starts a chain of three asynchronous requests
 * in getHttpRequestData, places the new column beside the tapped item, and resetChildren animates
 * and then shifts every rect. Selection lives in _choiceUserIds and _choiceUsers, shows through
 * each node's choiceType (0 none, 1 part, 2 all), and getParent and setDirectoryChoiceType push it
 * up and down the open columns. Setup waits for the first onMeasure, which supplies the width that
 * item sizes need.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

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
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as its own SurfaceHolder.Callback, so the surface lifecycle starts and stops RenderThread.
 */
public class SelectedCustomDrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;//surfaceHolder
    private RenderThread renderThread;//渲染当前组件的线程

    private int  _itemHeight; //没一项高度
    private int _textSize; //字体大小
    private Paint _paint; //画笔
    /**
     * Columns in display order. The root column uses a random Guid as its key, and every other
     * column uses the organization id of the node it expands (Guid.empty for the root's children),
     * so _data.get(org.id) finds a directory's open sub-column. Insertion order is column order,
     * which is why the last column is read with keySet().toArray()[size - 1]. A column is only
     * stored when it has at least one item, and the bounds helpers rely on that when they call
     * get(0).
     */
    private LinkedHashMap<Guid, ArrayList<DirectoryData>> _data; //列表数据
    private float downX; //按下的X 坐标
    private float downY;//按下的Y 坐标
    /**
     * Pointer position that the last applied move started from. x and y only advance when a slide
     * or scroll is actually applied, so blocked moves keep adding up their distance from it.
     */
    private float x;//点击事件
    private float y;
    /**
     * Vertical distance of the latest move; ACTION_UP reads its sign to choose which edge to
     * spring back to.
     */
    private int deltaY; //移动的时候Y方向的单位
    private int parentWidth;//父控件的宽度
    private int parentHeight;//父控件的高度
    /**
     * Index in _data of the column that holds the last tapped directory; keyUp compares it with
     * the column count to decide whether to open, replace or trim columns.
     */
    private int column = 0; //当前选择的View控件
    private boolean isTouchEvent; //是否是滑动触摸事件
    enum ActionType{GoBack,Refresh,GoNext} //View 的操作 有三种 后退 刷新 前进
    /**
     * Set by addData, removeLastData, resetLastData and keyUp before a layout change;
     * resetChildren reads it to pick the horizontal snap target.
     */
    private ActionType actionType = ActionType.Refresh;//当前的操作类型 初始设置为刷新

    private NinePatchDrawable directoryButtonDrawable;//目录 ButtonDrawable
    private NinePatchDrawable userButtonDrawable;//【用户】 ButtonDrawable
    private NinePatchDrawable directoryButtonPressedDrawable;//目录 Button
    private LinkedHashMap<Guid,DirectoryAllOrganizationsStatistics> directoryAllOrganizationsStatisticsLinkedHashMap;//机构统计信息 Linkedhashmap
    private ArrayList<DirectoryAllOrganizationsStatistics> directoryAllOrganizationsStatisticsesList;//机构统计信息 列表
    private String rootName; //根节点Name
    private  Context _context;
    /**
     * Filled for each loaded column from GetSubOrganizationsStatistics. onRenderDraw reads
     * userCount from it for every directory label, so each directory that is shown needs an entry
     * here.
     */
    private Map<Guid,DirectoryOrganizationsStatistics> statisticsMap = new HashMap<Guid,DirectoryOrganizationsStatistics>();// 存放学科机构统计信息
    /**
     * Sum of userCount over the root's sub-organizations, rebuilt whenever the root's statistics
     * load; the root label adds it to totalUserCount, which counts the users placed directly under
     * the root.
     */
    private int totalOrgUserCount;//学科所有人员统计数
    private int totalUserCount;//学科用户数
    private int _itemWidth; //没一项目Width
    private int deltax;//移动的时候 X方向的单位
    /**
     * Cut position for splitting a wide root label over two lines. It is computed once, the first
     * time it is needed, and after that only clamped, so it keeps its value across frames.
     */
    private int subCount = 0;
    private int _itemPadding; //间距
    private Drawable defaultUserPortrait;//Default 显示的头像
    /**
     * Open path: the root column's key first, then the organization id chosen in column 1, column
     * 2 and so on. onRenderDraw highlights the last entry, and resetChildrenSelected marks every
     * entry as selected.
     */
    private ArrayList<Guid> _selectedIds; //选择控件的所有ID
    /**
     * Kept in step with _choiceUsers: keyUp, getAllSelectUsers and refreshSelectedUser mirror
     * every add or remove on one list on the other.
     */
    private ArrayList<Guid> _choiceUserIds = new ArrayList<Guid>(); //选中的人员ID
    private ArrayList<SelectedUser> _choiceUsers = new ArrayList<SelectedUser>(); //选中的人员
    /**
     * Cache of each organization's full user list from GetSelectOrganizationUsers, keyed by
     * organization id. Once an id is here, select-all and clear-all work from this list without a
     * request.
     */
    private LinkedHashMap<Guid,ArrayList<DirectoryUser>> _allSelectUsers = new LinkedHashMap<Guid,ArrayList<DirectoryUser>>(); //全选时候的人员

    private Drawable allSelectDrawable;//所有选择之后的图片
    private Drawable halfSelectDrawable; //部分选择之后的图片
    private Drawable deselectDrawable;//未选择的图片

    private OnSelectedClickListener onSelectedClickListener;//点击事件的回调
    /**
     * Inset applied on each side of the checkbox square; it is half of _itemPadding.
     */
    private int delta; //差异值
    /**
     * True while a column load or a resetChildren animation runs. onTouchEvent then hands events
     * straight to super, so touch does not move the rects during those steps.
     */
    private boolean isPlayAnimation;

    /**
     * Registers this view as the holder callback, so surfaceCreated and surfaceDestroyed drive
     * rendering. Item sizes and data are set up later, in onMeasure.
     */
    public SelectedCustomDrawSurfaceView(Context context) {
        super(context);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        renderThread = new RenderThread(surfaceHolder);

        _context =context;

    }

    /**
     * Keeps only the context here; data and sizes are created on the first onMeasure.
     */
    public SelectedCustomDrawSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context =context;

    }

    public SelectedCustomDrawSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context =context;

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so each surfaceCreated call starts a new one.
        renderThread = new RenderThread(holder);
        renderThread.start();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends the loop after its current frame. The thread is not joined, and the next
        // surfaceCreated starts a new one.
        renderThread.isRun = false;

    }

    public void setOnSelectedClickListener(OnSelectedClickListener onSelectedClickListener) {
        this.onSelectedClickListener = onSelectedClickListener;
    }


    /**
     * 插入当点击后一列数据
     * @param parent
     */
    public void addData(DirectoryData parent) {
        // GoNext makes resetChildren slide toward the new column once the request chain has placed
        // it.
        actionType = ActionType.GoNext;
        getHttpRequestData(parent);
    }

    /**
     * 删除掉最后一列的数据
     */
    public void removeLastData() {
        // Only the rightmost column is removed. The portrait bitmaps of its user nodes are
        // recycled and cleared before the column is dropped.
        if(_data.size() >= 1){
            actionType = ActionType.GoBack;
            // The LinkedHashMap's insertion order is the column order, so the last key is the
            // rightmost column.
            Guid lastGuid = (Guid)_data.keySet().toArray()[_data.size() - 1];
            ArrayList<DirectoryData> lastData = _data.get(lastGuid);

            for (DirectoryData data : lastData) {
                if(data.userPortrait != null)
                {
                    data.userPortrait.recycle();
                    data.userPortrait = null;
                    System.gc();
                }
            }
            _data.remove(lastGuid);
            //重新请求项目位置
            resetChildren(getChildrenViewTop());
        }
    }

    /**
     * 在刷新最后一列
     * @param parent
     */
    public  void resetLastData(DirectoryData parent){
        // Drops the rightmost column and loads parent's children in its place. The new column is
        // keyed by parent's organization id rather than by the removed key, and keyUp then swaps
        // the last _selectedIds entry to match.
        actionType = ActionType.Refresh;
        Guid  lastGuid = (Guid) _data.keySet().toArray()[_data.size() - 1];
        ArrayList<DirectoryData> lastData = _data.get(lastGuid);
        // Recycles the removed column's portraits the same way removeLastData does.
        for (DirectoryData data : lastData) {
            if(data.userPortrait != null)
            {
                data.userPortrait.recycle();
                data.userPortrait = null;
                System.gc();
            }
        }
        _data.remove(lastGuid);
        getHttpRequestData(parent);
    }
    /**
     * Notify data changed
     */
    public void notifyDataChanged() {
        //DirectoryData root 数据节点
        ArrayList<DirectoryData> rootList = new ArrayList<DirectoryData>();
        // Rebuilds the same root node as initializeCustomDrawView, but under a new random key, and
        // does not request its children. Only the root column is left, and _selectedIds restarts
        // with its key.
        DirectoryData root = new DirectoryData();
        root.isRoot = true;
        root.isSelected = true;
        root.isDirectory = true;
        root.rect = new Rect(0,0,_itemWidth,_itemHeight);
        root.organization = new DirectoryOrganization();
        root.organization.id = Guid.empty;
        rootList.add(root);
        //_data 是控件的数据 每一列是一个ArrayList<DirectoryData>,用Guid 作为键存放用来界面显示
        Guid rootId = Guid.newGuid();
        _data.clear();
        _data.put(rootId, rootList);
        _selectedIds.clear();
        _selectedIds.add(rootId);
        getCorporationName();
    }

    //获取机构统计信息
    private void getDirectoryAllOrganizationsStatisticsList() {
        // Loads statistics for every organization and indexes them by id. getUsersCount climbs
        // parent ids through this map, and the choice-state code compares counts with
        // statistics.allUserCount; the Guid.empty entry stands for the whole directory.
        GetAllOrganizationsStatistics getAllOrganizationsStatistics = new GetAllOrganizationsStatistics();
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getAllOrganizationsStatistics, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                // Each success builds a fresh map and replaces any earlier one.
                directoryAllOrganizationsStatisticsesList = ((GetAllOrganizationsStatistics)item).getOutput();
                directoryAllOrganizationsStatisticsLinkedHashMap = new LinkedHashMap<Guid, DirectoryAllOrganizationsStatistics>();
                for(int i = 0; i< directoryAllOrganizationsStatisticsesList.size(); i++){
                    DirectoryAllOrganizationsStatistics data = directoryAllOrganizationsStatisticsesList.get(i);
                    directoryAllOrganizationsStatisticsLinkedHashMap.put(data.id,data);
                }
            }
            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // On failure only the list is assigned, so the map keeps its old value, which is
                // null before any success; getUsersCount returns 0 while the map is null.
                directoryAllOrganizationsStatisticsesList = ((GetAllOrganizationsStatistics)item).getOutput();
            }
        });
    }

    /**
     * 初始化自定义控件
     */
    private void initializeCustomDrawView() {
        //初始化画笔
        _paint = new Paint();
        _data = new LinkedHashMap<Guid, ArrayList<DirectoryData>>();
        // Sizes are pixels converted from dp. If 64 dp came out as 192 px, padding would be 24 px
        // and delta 12 px, the figures used in the examples below.
        _itemHeight = DensityUtils.dp2px(64);
        _itemPadding = DensityUtils.dp2px(8);
        delta = _itemPadding/2;
        _textSize = DensityUtils.dp2px(16);
        if (DensityUtils.getScreenWidth(_context) < 720){
            _textSize = DensityUtils.dp2px(12);
        }

        _selectedIds = new ArrayList<Guid>();
        rootName =  getResources().getString(R.string.root_directory_name);
        directoryButtonDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.group_tree_directory);
        userButtonDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.group_tree_user);
        defaultUserPortrait = getResources().getDrawable(R.drawable.default_avatar);
        deselectDrawable = getResources().getDrawable(R.drawable.deselect);
        allSelectDrawable = getResources().getDrawable(R.drawable.all_select);
        halfSelectDrawable = getResources().getDrawable(R.drawable.half_select);
        //DirectoryData root 数据节点
        ArrayList<DirectoryData> rootList = new ArrayList<DirectoryData>();
        DirectoryData root = new DirectoryData();
        root.isRoot = true;
        root.isSelected = true;
        root.isDirectory = true;
        // root.rect uses _itemWidth, which onMeasure sets just before it calls this method, so the
        // root item fills the first column at the top-left corner.
        root.rect = new Rect(0,0,_itemWidth,_itemHeight);
        rootList.add(root);
        //_data 是控件的数据 每一列是一个ArrayList<DirectoryData>,用Guid 作为键存放用来界面显示
        Guid rootId = Guid.newGuid();
        _data.put(rootId, rootList);
        _selectedIds.add(rootId);
        // The corporation name arrives asynchronously and, when it does, replaces the
        // string-resource label held in rootName.
        getCorporationName();

        root.organization = new DirectoryOrganization();
        root.organization.id = Guid.empty;
        root.parent = null;

        // Starts the first request chain with Guid.empty as the organization id; this loads the
        // root's sub-organizations and users into the column keyed by Guid.empty.
        getHttpRequestData(root);
    }

    /**
     * 测量
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);//得到父视图宽
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);//得到父视图高
        setMeasuredDimension(parentWidth, parentHeight);

        // Each item is half the view width plus half an item height, so two columns together are
        // slightly wider than the view. For a 1080 px view and 192 px items this gives 540 + 96 =
        // 636.
        _itemWidth = parentWidth/2+_itemHeight/2;

        // _data is null only before the first measure, so setup and the statistics request run
        // once.
        if(_data == null)
        {
            getDirectoryAllOrganizationsStatisticsList();
            initializeCustomDrawView();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 获取视图详细信息
     *
     * @return
     */
    private int getChildrenViewTop() {
        // Smallest top among the first items of all columns, which is the top edge of the whole
        // drawing.
        int top = 0;
        //子总数
        if (_data.size() < 1) {
            return 0;
        }
        top = _data.get(_data.keySet().toArray()[0]).get(0).rect.top;
        //便利获取子信息
        for (Guid id : _data.keySet()) {
            int rectOfTop = _data.get(id).get(0).rect.top;
            if (rectOfTop < top) {
                top = rectOfTop;
            }
        }
        return top;
    }

    private int getChildrenViewBottom() {
        // Largest bottom among the last items of all columns, which is the bottom edge of the
        // whole drawing; with no columns it reports parentHeight.
        int bottom = 0;
        //子总数
        if (_data.size() < 1) {
            return parentHeight;
        }
        bottom = _data.get(_data.keySet().toArray()[0]).get(0).rect.bottom;
        //便利获取子信息
        for (Guid id: _data.keySet()) {
            ArrayList<DirectoryData> strings = _data.get(id);
            int rectOfBottom = strings.get(strings.size() - 1).rect.bottom;
            if (rectOfBottom > bottom) {
                bottom = rectOfBottom;
            }
        }
        return bottom;
    }

    /**
     * Snaps the columns horizontally according to actionType and shifts everything up by top. It
     * first plays a 500 ms TranslateAnimation of the view and then moves every rect in
     * onAnimationEnd. The rects keep their old positions until the animation ends, and
     * isPlayAnimation blocks touches until then.
     */
    private void resetChildren(int top) {
        isTouchEvent = false;
        isPlayAnimation = true;
        int toX = 0;
        // goback is how far the leftmost column sits left of a column boundary, so adding it
        // aligns the drawing to whole columns; gonext aligns one column further left. With
        // _itemWidth 636 and left -900, -900 % 636 is -264, so goback is 264 and gonext is -372.
        final int goback = Math.abs(getChildrenViewLeft() % _itemWidth);
        final int gonext = -_itemWidth + Math.abs(getChildrenViewLeft() % _itemWidth);
        switch (actionType) {
            case Refresh:
                // Refresh: a right edge within two column widths gets no horizontal shift, one
                // within the third width aligns one column left, and anything wider puts the
                // rightmost edge on the view's right edge.
                if (getChildrenViewRight() <= _itemWidth*2) {
                    toX = 0;
                } else if(getChildrenViewRight() <= _itemWidth*3 && getChildrenViewRight() > _itemWidth*2){
                    toX = gonext;
                } else {
                    toX = -(getChildrenViewRight() - parentWidth);
                }
                break;
            case GoNext:
                // GoNext, with _itemWidth 636 and columns starting at 0: a third column puts the
                // right edge at 1908, which lies in (1272, 1908], so toX is -636 and the second
                // and third columns move to x 0 and 636.
                if (getChildrenViewRight() <= _itemWidth*2) {
                    toX = goback;
                } else if(getChildrenViewRight() >_itemWidth*2 && getChildrenViewRight() <= _itemWidth*3){
                    toX = -_itemWidth;
                } else if (getChildrenViewRight() >_itemWidth*3 && getChildrenViewRight() <= _itemWidth*4){
                    toX = gonext -_itemWidth;
                }else {
                    toX = gonext;
                }
                break;
            case GoBack:
                // GoBack: when everything fits within one column width, the drawing moves right by
                // one column, plus goback when goback is under 200 px; in the other cases it only
                // realigns to the column grid.
                if (getChildrenViewRight() <= _itemWidth) {
                    toX = _itemWidth;
                    if (goback < 200)
                        toX += goback;
                } else if(getChildrenViewRight() > _itemWidth && getChildrenViewRight() <= _itemWidth * 2){
                    toX = goback;
                } else if (getChildrenViewRight() > _itemWidth * 2){
                    toX = goback;
                }
                break;
        }
        // Final copy for the listener. It shadows the delta field, which is the checkbox inset.
        final int delta = toX;
        // Moves the view by (toX, -top), the same offsets that onAnimationEnd then applies to the
        // rects.
        Animation animation = new TranslateAnimation(0, toX, 0, -top);
        animation.setDuration(500);
        this.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                isPlayAnimation = false;
                for (Guid id : _data.keySet()) {
                    ArrayList<DirectoryData> data = _data.get(id);
                    for (DirectoryData d : data) {
                        // Applies the offsets to the rects for good; right and bottom are
                        // recomputed from the item size, not shifted.
                        d.rect.left += delta;
                        d.rect.right = d.rect.left + _itemWidth;
                        d.rect.top -= top;
                        d.rect.bottom = d.rect.top + _itemHeight;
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
     * Smallest left among the first items of all columns. All items in a column share the same
     * left, so this is the leftmost column's x.
     */
    private int getChildrenViewLeft() {
        int left = 0;
        //子总数
        if (_data.size() < 1) {
            return 0;
        }
        left = _data.get(_data.keySet().toArray()[0]).get(0).rect.left;
        //便利获取子信息
        for (Guid id : _data.keySet()) {
            int rectOfLeft = _data.get(id).get(0).rect.left;
            if (rectOfLeft < left) {
                left = rectOfLeft;
            }
        }
        return left;
    }

    /**
     * Largest right among the last items of all columns, which is the right edge of the rightmost
     * column; with no columns it reports parentHeight.
     */
    private int getChildrenViewRight() {
        int right = 0;
        //子总数
        if (_data.size() < 1) {
            return parentHeight;
        }
        right = _data.get(_data.keySet().toArray()[0]).get(0).rect.right;
        //便利获取子信息
        for (Guid id: _data.keySet()) {
            ArrayList<DirectoryData> strings = _data.get(id);
            int rectOfRight = strings.get(strings.size() - 1).rect.right;
            if (rectOfRight > right) {
                right = rectOfRight;
            }
        }
        return right;
    }

    /**
     * Moves every rect left by left, so onTouchEvent passes -deltax to make the items follow the
     * finger. Setting isTouchEvent pauses portrait loading in onRenderDraw until resetChildren
     * clears it.
     */
    private void slideView(int left) {
        isTouchEvent = true;
        for (Guid id : _data.keySet()) {
            ArrayList<DirectoryData> data = _data.get(id);
            for (DirectoryData d : data) {
                d.rect.left -= left;
                d.rect.right = d.rect.left + _itemWidth;
                d.rect.top += 0;
                d.rect.bottom = d.rect.top + _itemHeight;
            }
        }
        postInvalidate();
    }

    /**
     * 上下移动
     * @param top
     */
    private void moveChildren(int top) {
        // Moves every rect up by top, or down when top is negative. onTouchEvent passes -deltaY
        // while dragging and the overshoot when springing back.
        isTouchEvent = true;
        for (Guid id : _data.keySet()) {
            ArrayList<DirectoryData> data = _data.get(id);
            for (DirectoryData d : data) {

                d.rect.left += 0;
                d.rect.right = d.rect.left + _itemWidth;
                d.rect.top -= top;
                d.rect.bottom = d.rect.top + _itemHeight;
            }
        }
        postInvalidate();
    }

    /**
     * Draw Custom View
     * @param canvas
     * @param holder
     */
    protected void onRenderDraw(Canvas canvas, SurfaceHolder holder){
        // Runs on RenderThread once per frame and reads _data, the rects and the choice states
        // that the UI thread and HTTP callbacks change. For each item it draws the tree connector
        // lines, the button background, a checkbox, a portrait for users, and the label.
        try {
            int y = 0;
            for (final Guid id : _data.keySet()) {

                final ArrayList<DirectoryData> directoryDataList = _data.get(id);
                for (int j = 0; j < directoryDataList.size(); j++) {
                    final DirectoryData directoryData = directoryDataList.get(j);
                    if (directoryData == null)
                        continue;
                    int startX,startY,endX,endY;
                    // The horizontal connector starts at the item's left edge, which lies on the
                    // column's vertical spine; the root instead starts at its own center. A
                    // selected directory extends the connector to its right edge, which is exactly
                    // where the next column, and so its spine, begins.
                    if(directoryData.isRoot){
                        startX = directoryData.rect.left+_itemWidth/2 ;
                    } else {
                        startX = directoryData.rect.left;
                    }
                    if(directoryData.isSelected && directoryData.isDirectory){
                        endX = directoryData.rect.right;
                    }
                    else {
                        endX = directoryData.rect.right - _itemWidth/2;
                    }

                    // The vertical spine runs at startX from the center of the column's first item
                    // to the center of its last, and middle items draw their full height so the
                    // pieces join. A one-item column draws a zero-length line.
                    if (j == 0){
                        startY = directoryData.rect.top+_itemHeight/2;
                    } else {
                        startY = directoryData.rect.top;
                    }
                    if (j == directoryDataList.size()-1){
                        endY = directoryData.rect.top+_itemHeight/2;
                    } else {
                        endY = directoryData.rect.bottom;
                    }

                    y= _itemHeight/2+directoryData.rect.top;
                    _paint.setColor(Color.GRAY);
                    canvas.drawLine(startX, y, endX, y, _paint);
                    canvas.drawLine(startX, startY, startX, endY, _paint);
                    //按钮区域
                    final Rect rect = new Rect(directoryData.rect.left+_itemPadding, directoryData.rect.top+_itemPadding,
                            directoryData.rect.right - _itemPadding,
                            directoryData.rect.bottom-_itemPadding);
                    if (directoryData.isDirectory) {
                        if (directoryButtonDrawable != null) {
                            if (_selectedIds != null && _selectedIds.size()>0
                                    &&directoryData.organization!= null) {
                                // The directory whose id is the last entry of _selectedIds, the
                                // most recently opened one, is drawn with the user button
                                // background instead of the directory one.
                                if (_selectedIds.get(_selectedIds.size()-1).equals(directoryData.organization.id)){
                                    userButtonDrawable.setBounds(rect);
                                    userButtonDrawable.draw(canvas);
                                } else {
                                    directoryButtonDrawable.setBounds(rect);
                                    directoryButtonDrawable.draw(canvas);
                                }
                            } else {
                                directoryButtonDrawable.setBounds(rect);
                                directoryButtonDrawable.draw(canvas);
                            }
                            // Checkbox square at the top-left of the button, with side
                            // _itemHeight/2 minus twice delta. With _itemHeight 192, _itemPadding
                            // 24 and delta 12 it is 72 px wide and starts 36 px inside the button.
                            // A choiceType other than 0, 1 or 2 draws no checkbox.
                            if (2 == directoryData.choiceType) {
                                allSelectDrawable.setBounds(new Rect(rect.left+_itemPadding+delta
                                        ,rect.top+_itemPadding+delta,
                                        rect.left+_itemPadding+_itemHeight/2-delta,
                                        rect.top+_itemPadding+_itemHeight/2-delta));
                                allSelectDrawable.draw(canvas);
                            } else if (directoryData.choiceType == 0)  {
                                deselectDrawable.setBounds(new Rect(rect.left+_itemPadding+delta
                                        ,rect.top+_itemPadding+delta,
                                        rect.left+_itemPadding+_itemHeight/2-delta,
                                        rect.top+_itemPadding+_itemHeight/2-delta));
                                deselectDrawable.draw(canvas);
                            } else if (1 == directoryData.choiceType){
                                halfSelectDrawable.setBounds(new Rect(rect.left+_itemPadding+delta
                                        ,rect.top+_itemPadding+delta,
                                        rect.left+_itemPadding+_itemHeight/2-delta,
                                        rect.top+_itemPadding+_itemHeight/2-delta));
                                halfSelectDrawable.draw(canvas);
                            }
                        }

                    }else {
                        if (userButtonDrawable != null) {
                            userButtonDrawable.setBounds(rect);

                            userButtonDrawable.draw(canvas);

                            int width = _itemHeight / 2;

                            // A user node's tick comes from _choiceUserIds at draw time, not from
                            // its choiceType.
                            if (_choiceUserIds.contains(directoryData.user.id)) {
                                allSelectDrawable.setBounds(new Rect(rect.left+_itemPadding+delta
                                            ,rect.top+_itemPadding+delta,
                                            rect.left+_itemPadding+width-delta,
                                            rect.top+_itemPadding+width-delta)
                                    );
                                allSelectDrawable.draw(canvas);

                            } else {

                                deselectDrawable.setBounds(new Rect(rect.left+_itemPadding+delta
                                        ,rect.top+_itemPadding+delta,
                                        rect.left+_itemPadding+width-delta,
                                        rect.top+_itemPadding+width-delta));
                                deselectDrawable.draw(canvas);
                            }

                            // The portrait sits right of the checkbox, starting at rect.left + 2 ×
                            // padding + _itemHeight/2. The bitmap's top-left width × width area is
                            // the source, the same size that is requested from the loader.
                            if (directoryData.userPortrait != null) {
                                    canvas.drawBitmap(directoryData.userPortrait, new Rect(0, 0, width, width),
                                            new Rect(rect.left+_itemPadding+_itemPadding+width, rect.top+_itemPadding,
                                                    rect.left+_itemPadding+width+_itemPadding+width, rect.top+_itemPadding+width), _paint);
                            } else if (defaultUserPortrait != null) {
                                defaultUserPortrait.setBounds(new Rect(rect.left+_itemPadding+_itemPadding+width, rect.top+_itemPadding,
                                        rect.left+_itemPadding+width+_itemPadding+width, rect.top+_itemPadding+width));
                                defaultUserPortrait.draw(canvas);
                            }
                            // No portrait is requested while the user is dragging. Otherwise a
                            // load starts for each user node on every frame, and on completion
                            // setUserPortrait stores the bitmap for later frames.
                            if (!isTouchEvent) {
                                final String portraitUrl = CollaborationHeart.getDirectoryImageHub().getImageUrl(directoryData.user.portraitId, 7, width, width, "png");
                                ImageLoader.getInstance().loadImage(portraitUrl, new ImageSize(width, width), new OnLoadImageCompleted() {
                                    @Override
                                    public void OnLoadImageCompleted(View view, Bitmap bitmap) {
                                        setUserPortrait(directoryData.user.id, bitmap);
                                    }

                                    @Override
                                    public void OnLoadImageFailed() {
                                    }
                                });
                            }
                        }
                    }
                    //不同的组件类型画不同的文字
                    _paint.setColor(Color.BLACK);
                    _paint.setTextSize(_textSize);
                    String name;
                    // The root shows rootName with the users under its sub-organizations plus
                    // those directly under it. A directory shows the userCount from statisticsMap,
                    // and a user shows its name.
                    if(directoryData.isRoot){
                        name = rootName+"("+(totalUserCount+totalOrgUserCount)+")";
                    }
                    else if (directoryData.isDirectory) {
                        name = directoryData.organization.name + "("+statisticsMap.get(directoryData.organization.id).userCount+")";
                    } else {
                        name = directoryData.user.name;
                    }
                    // The baseline is the item center minus half the text size plus padding,
                    // measured from the inset button top; views narrower than 720 px use half the
                    // padding.
                    int drawY = rect.top + _itemHeight / 2 - _textSize / 2 + _itemPadding;
                    if(parentWidth < 720) {
                        drawY = rect.top + _itemHeight / 2 - _textSize / 2 + _itemPadding/2;
                    }

                    // A root label too wide for its button is split over two lines at subCount.
                    // subCount is clamped to the position of '(', so the count always lands on the
                    // second line.
                    if(directoryData.isRoot && getFontlength(_paint,name) > _itemWidth - _itemPadding*2) {
                        int index = name.lastIndexOf("(");
                        int drawMaxWidth = _itemWidth - _itemPadding*4 ;
                        if (subCount == 0) {
                            // subCount becomes the last prefix length that still fits in
                            // _itemWidth minus four paddings, trying prefixes from 5 characters
                            // upward. For example, if the 9-character prefix is the first one too
                            // wide, subCount becomes 8.
                            for (int i = 5; i < name.length(); i++) {
                                String subStr = name.substring(0, i);
                                float strLength = getFontlength(_paint,subStr);
                                if (strLength > drawMaxWidth) {
                                    subCount = i - 1;
                                    break;
                                }
                            }
                        }
                        if (subCount > 0 && subCount > index){
                            subCount = index;
                        }
                        String nameStart = name.substring(0, subCount);
                        String nameEnd = name.substring(subCount);
                        // Both lines start right of the checkbox, or right of the portrait for
                        // users. The first sits padding + 3 px above the normal baseline and the
                        // second 14 px below it.
                        canvas.drawText(nameStart, directoryData.isDirectory?rect.left + _itemPadding + _itemHeight / 2 + _itemPadding * 2
                                : rect.left + _itemPadding * 2 + _itemHeight / 2 + _itemPadding * 2 + _itemHeight / 2,
                                rect.top + _itemHeight / 2 - _textSize / 2 - 3, _paint);
                        canvas.drawText(nameEnd, directoryData.isDirectory ?rect.left + _itemPadding + _itemHeight / 2 + _itemPadding * 2
                                : rect.left + _itemPadding * 2 + _itemHeight / 2 + _itemPadding * 2 + _itemHeight / 2,
                                drawY + 14, _paint);
                    } else {
                        canvas.drawText(name, directoryData.isDirectory?rect.left + _itemPadding + _itemHeight / 2 + _itemPadding * 2
                                : rect.left + _itemPadding * 2 + _itemHeight / 2 + _itemPadding * 2 + _itemHeight / 2,
                                drawY, _paint);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops drawing the rest of this frame. RenderThread still posts the
            // canvas and draws again on the next pass.
            Logger.error("CustomDrawView", e.getMessage());
        }


    }



    /**
     * 获取字符串长度
     *
     * @param paint
     * @param str
     * @return
     */
    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }

    /**
     * Stores the bitmap on the first user node with that id, scanning columns left to right; any
     * other node for the same user keeps its old portrait.
     */
    private void setUserPortrait(Guid userId, Bitmap bitmap) {
        for (int i = 0; i < _data.size(); i++) {
            ArrayList<DirectoryData> directoryDatas = _data.get(_data.keySet().toArray()[i]);
            for (DirectoryData directoryData : directoryDatas) {
                if (directoryData.isDirectory)
                    continue;
                if (directoryData.user.id.equals(userId)) {
                    directoryData.userPortrait = bitmap;
                    return;
                }
            }
        }
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a column load or a snap animation, touch does not move the rects, and events fall
        // through to the View default handling.
        if(isPlayAnimation)
            return super.onTouchEvent(event);
        // 获取滑动的x与y的轴上的单位距离
        boolean isTouch = true;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // 保存点击事件的位置
                x = event.getX();
                y = event.getY();
                downY = event.getY();
                downX = event.getX();

                break;

            case MotionEvent.ACTION_UP:
                // A release within 10 px vertically and 5 px horizontally of the press counts as a
                // tap and goes to keyUp; anything larger is a drag.
                if (Math.abs(event.getY() - downY) < 10 && (event.getX() - downX) < 5 && (event.getX() - downX) > -5) {
                    keyUp(event);
                    break;
                }

                //获取滑动后的位置
                if (getChildrenViewBottom() - getChildrenViewTop() > parentHeight) {
                    //如果正在向下移动 且一个文件条目的上面显示 则直接回弹
                    if (getChildrenViewTop() >= 0 && deltaY > 0) {
                        // Here top is 0 or more, and moveChildren(top) shifts everything up by
                        // that gap; for example, a top of 50 goes back to 0.
                        moveChildren(getChildrenViewTop());
                    }
                    //如果正在往上移动 且最后一个文件的底部已经显示 则直接回弹
                    else if (getChildrenViewBottom() <= parentHeight && deltaY < 0) {
                        // The gap is negative here: a bottom of 1500 in a 1600 px view gives -100,
                        // which moves everything down 100 so the last item meets the view's
                        // bottom.
                        moveChildren(getChildrenViewBottom() - parentHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //获取滑动后y的位置单位
                deltax = (int) (event.getX() - x);
                deltaY = (int) (event.getY() - y);

                // Horizontal dragging is possible only when the columns together are wider than
                // the view.
                if (getChildrenViewRight() - getChildrenViewLeft() > parentWidth) {

                    // At either end only the horizontal move is skipped; the vertical one below still runs.
                    if (!(getChildrenViewLeft() >= 0 && deltax > 0 || getChildrenViewRight() <= parentWidth && deltax < 0)) {
                        slideView(-deltax);
                        //保存当前的位置（相当于每次都只前进微小的一段距离
                        x = event.getX();
                    }
                }
                //移动传换为的Y轴的单位 纵向移动
                if (getChildrenViewBottom() - getChildrenViewTop() > parentHeight) {
                    //如果继续向下滑动 但是第一个条目已经显示
                    if (getChildrenViewTop() > 0 && deltaY > 0) {

                    }
                    //如果继续向上滑动 但是最后一个条目已经显示
                    else if (getChildrenViewBottom() < parentHeight && deltaY < 0) {

                    } else {
                        // Moves everything up or down with the finger and then advances y.
                        moveChildren(-deltaY);
                        // 保存滑动事件的结束位置
                        y = event.getY();

                    }
                } else {
                    // When everything fits vertically, dragging in either direction is still
                    // applied while the drawing sits partly above the view with room below it,
                    // which lets it be pulled back down.
                    if (getChildrenViewTop() < 0 && getChildrenViewBottom() < parentHeight)
                        moveChildren(-deltaY);
                }
                break;
            default:
                // Other actions return the View default result. DOWN, MOVE and UP return true, so
                // the rest of the gesture keeps arriving here.
                isTouch = super.onTouchEvent(event);
        }
        return isTouch;
    }

    /**
     * Finds the item under the tap by scanning all columns and acts on the first hit. A user
     * toggles its selection; a directory's left checkbox area selects or clears all its users; the
     * rest of a non-root directory opens, switches or closes columns. Tapping the root outside its
     * checkbox area does nothing.
     */
    private void keyUp(MotionEvent event) {

        for (int i = 0; i < _data.size(); i++) {
            ArrayList<DirectoryData> data = _data.get(_data.keySet().toArray()[i]);
            for (int k = 0; k < data.size(); k++) {

                final DirectoryData itemData = data.get(k);
                //按下的位置在该条目内
                if (event.getY() > itemData.rect.top  && event.getY() < itemData.rect.bottom && event.getX() > itemData.rect.left
                        && event.getX() < itemData.rect.right) {
                    // For a user, both selection lists are updated together, the column's siblings
                    // decide the parent's new state, and the listener receives the user id with
                    // choice -1 or 1 and source 0.
                    if (!itemData.isDirectory) {
                        //选择点击的是人员
                        if(_choiceUserIds.contains(itemData.user.id)){
                            // 已经选择则取消之
                            itemData.choiceType = 0;
                            _choiceUserIds.remove(itemData.user.id);
                            for(int j = 0 ;j <_choiceUsers.size();j++){
                                Guid id = _choiceUsers.get(j).userId;
                                if(id != null && id.equals(itemData.user.id)){
                                    _choiceUsers.remove(j);
                                }
                            }
                            //由于操作的改动，所以的父类父类父类都要置为没有选择
                            recursionCheckCancelled(data);
                            if(onSelectedClickListener!=null){
                                onSelectedClickListener.onSelectedClick(null,itemData.user.id,-1,0);
                            }
                            postInvalidate();
                        } else {
                            // 选择改用户
                            if(!_choiceUserIds.contains(itemData.user.id)){
                                itemData.choiceType = 2;
                            }

                            if (!_choiceUserIds.contains(itemData.user.id)){
                                _choiceUserIds.add(itemData.user.id);
                                SelectedUser selectedUser = new SelectedUser(itemData.user.id, itemData.user);
                                selectedUser.isSelected =  true;
                                selectedUser.enable = true;
                                _choiceUsers.add(selectedUser);
                            }

                            //由于操作的改动，所以的父类父类父类都要置为全选
                            recursionCheckConfirmed(data);
                            if(onSelectedClickListener!=null){
                                onSelectedClickListener.onSelectedClick(null,itemData.user.id,1,0);
                            }
                            postInvalidate();
                        }
                        return;
                    } else {
                        // The checkbox hit area is the leftmost _itemHeight/2 + _itemPadding
                        // pixels of the item; with 192 and 24 that is the first 120 px.
                        if (event.getY() > itemData.rect.top && event.getY() < itemData.rect.bottom && event.getX() > itemData.rect.left
                                && event.getX() < itemData.rect.left + _itemHeight / 2 + _itemPadding) {
                            //全选功能

                            if(itemData.choiceType == 0 || 1 == itemData.choiceType ){
                                // None or part selected means every user of the organization gets
                                // selected; fully selected means they all get cleared.
                                getAllSelectUsers(itemData,1,data);
                            } else if (2 == itemData.choiceType){
                                getAllSelectUsers(itemData,-1,data);

                            }
                            return;
                        }
                        else if (!itemData.isRoot) {
                            // A tap in the last column opens a new column and pushes its id. A tap
                            // in the second-to-last column, when that is not the root's column,
                            // closes the last column if the tapped item is the open directory;
                            // otherwise it reloads the last column for the tapped item and
                            // replaces the last id.
                            column = i;
                            final Guid selectedGuid = itemData.organization.id;
                            //进入下一级的ID
                            if( column == _data.size() - 1) {
                                // The request callback places the new column next to the item
                                // marked selected, and resetChildrenSelected below sets that mark
                                // from the id pushed here.
                                addData(itemData);
                                _selectedIds.add(selectedGuid);
                            }else if (column == _data.size() - 2 && column != 0){
                                if (itemData.organization.id == _selectedIds.get(_selectedIds.size()-1)){
                                    _selectedIds.remove(_selectedIds.size()-1);
                                    removeLastData();
                                } else {
                                    resetLastData(itemData);
                                    _selectedIds.set(_selectedIds.size()-1,selectedGuid);
                                }

                            }else {
                                // Deeper taps trim the path: the ids from index column onward and
                                // the same number of columns from the end are removed. With
                                // _selectedIds [root, A, B] and four columns, tapping C in column
                                // 1 removes B, A and the last two columns and then opens C;
                                // tapping A itself only collapses.
                                boolean isFind = _selectedIds.contains(selectedGuid);

                                for (int m = _selectedIds.size()-1; m >= column; m--) {
                                    _selectedIds.remove(m);
                                    _data.remove(_data.keySet().toArray()[_data.size()-1]);
                                }

                                if (!isFind) {
                                    _selectedIds.add(selectedGuid);
                                    addData(itemData);
                                } else {
                                    actionType = ActionType.GoBack;
                                    resetChildren(getChildrenViewTop());
                                }
                            }
                            // Refreshes isSelected from _selectedIds after every navigating tap;
                            // onRenderDraw and the column-placement code both read that flag.
                            resetChildrenSelected();
                        }
                        return;
                    }
                }
            }
        }
    }
    //父类的改动，所以的父类都要改动
    private void recursionCheckCancelled(ArrayList<DirectoryData> data){
        // Runs after a node in data has turned to 0. If any sibling is still ticked, the parent
        // and all its ancestors become partial; if none is, the parent becomes 0 and the same test
        // repeats one level up. All nodes in a column share one parent, so any sibling's parent
        // stands for the whole column.
        for (int n = 0;n<data.size();n++){
            DirectoryData sibling = data.get(n);
            if (sibling.choiceType != 0){
                getParent(sibling.parent,1);
                break;
            }
            if (n == data.size()-1){
                //说明子文件都没有选择，父文件都要变为非全选
                getParent(sibling.parent,0);
            }
        }
    }

    /**
     * 外部调用刷新已经选中的条目
     * @param selectedUsers
     */
    public ArrayList<SelectedUser> refreshSelectedUser(ArrayList<SelectedUser> selectedUsers){
        // Replaces the internal selection with selectedUsers, recomputes choiceType for every
        // loaded node from it, and returns the resulting list. With null input it only redraws.
        if(selectedUsers != null){
            for(int i = 0 ;i< selectedUsers.size();i++){
                SelectedUser selectedUser = selectedUsers.get(i);
                if (!_choiceUserIds.contains(selectedUser.userId)) {
                    _choiceUserIds.add(selectedUser.userId);
                }

                if (!_choiceUsers.contains(selectedUser)){
                    _choiceUsers.add(selectedUser);
                }
            }

            // After the loop above every given entry is in _choiceUsers, so this narrows the list
            // to exactly the given users; the id check below works the same way.
            if(selectedUsers != null && _choiceUsers.containsAll(selectedUsers)) {
                _choiceUsers.retainAll(selectedUsers);
            }

            ArrayList<Guid> selectedUserIds = new ArrayList<Guid>();
            for(int i = 0 ;i< selectedUsers.size();i++){
                selectedUserIds.add(selectedUsers.get(i).userId);
            }
            if(selectedUserIds != null && _choiceUserIds.containsAll(selectedUserIds)) {
                _choiceUserIds.retainAll(selectedUserIds);
            }


            for (int n = 0; n< _data.size(); n++){
                final ArrayList<DirectoryData> directoryDataList = _data.get(_data.keySet().toArray()[n]);
                for (int j = 0; j < directoryDataList.size(); j++) {
                    DirectoryData directoryData = directoryDataList.get(j);
                    // The root state compares the selection size with allUserCount of the
                    // Guid.empty statistics entry: 3 chosen of 40 gives 1, and 40 of 40 gives 2.
                    // Without the statistics map, the root keeps its state unless nothing is
                    // chosen.
                    if(directoryData.isRoot){
                        if(_choiceUsers.size() == 0) {
                            directoryData.choiceType = 0;
                        }else if (directoryAllOrganizationsStatisticsLinkedHashMap != null && directoryAllOrganizationsStatisticsLinkedHashMap.get(Guid.empty).statistics.allUserCount > _choiceUsers.size()){
                            directoryData.choiceType = 1;
                        }else if(directoryAllOrganizationsStatisticsLinkedHashMap != null && directoryAllOrganizationsStatisticsLinkedHashMap.get(Guid.empty).statistics.allUserCount == _choiceUsers.size()){
                            directoryData.choiceType = 2;
                        }
                    } else if (directoryData.isDirectory){
                        // A directory's count is the number of chosen users in it or in any
                        // organization below it, found through getUsersCount, and it is compared
                        // with that organization's allUserCount.
                        int selectCount = 0;
                        for(int k = 0; k<_choiceUsers.size();k++){
                           selectCount += getUsersCount(directoryData,_choiceUsers.get(k).user.organizationId);
                        }

                        if (selectCount == 0){
                            directoryData.choiceType = 0;
                        }else if (selectCount < directoryAllOrganizationsStatisticsLinkedHashMap.get(directoryData.organization.id).statistics.allUserCount){
                                directoryData.choiceType = 1;
                        }else if (selectCount == directoryAllOrganizationsStatisticsLinkedHashMap.get(directoryDataList.get(j).organization.id).statistics.allUserCount){
                            directoryData.choiceType = 2;
                        }
                    }else {
                        // The loop stops at the first match, so a selected user keeps its state.
                        for (int k= 0; k<_choiceUsers.size();k++){
                            if (_choiceUsers.get(k).user.id.equals(directoryData.user.id)){
                                directoryData.choiceType = 2;
                                break;
                            } else {
                                directoryData.choiceType = 0;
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
     * Returns 1 when organizationId is the directory's organization or one below it, walking
     * parentId links in the statistics map. For a user in C, whose parent is B and grandparent A,
     * checking directory A goes C, B, A and returns 1. It returns 0 once the chain reaches a null
     * or empty id, or when the map, the node or its organization is missing.
     */
    private int getUsersCount(DirectoryData directoryData,Guid organizationId){
        if(Guid.isNullOrEmpty(organizationId)){
            return 0;
        }

        if(directoryAllOrganizationsStatisticsLinkedHashMap == null||directoryData == null ||directoryData.organization == null)
            return 0;

        int count = 0;
        if(directoryData.organization.id.equals(directoryAllOrganizationsStatisticsLinkedHashMap.get(organizationId).id)){
            count = 1;
        }else {
            count = getUsersCount(directoryData,directoryAllOrganizationsStatisticsLinkedHashMap.get(organizationId).parentId);
        }

        return count;
    }

    /**
     * Runs after a node in data has become fully selected. If any sibling is not at 2, the parent
     * and all ancestors become partial; if all are at 2, the parent becomes 2 and the test repeats
     * one level up.
     */
    private void recursionCheckConfirmed(ArrayList<DirectoryData> data){
        for (int n = 0;n<data.size();n++){
            DirectoryData sibling = data.get(n);
            if (2 != sibling.choiceType){
                getParent(sibling.parent,1);
                break;
            }
            if (n == data.size()-1){
                getParent(sibling.parent,2);
            }
        }
    }

    /**
     * Sets data to code and spreads the change upward. Codes 0 and 2 look up data's own column
     * through its parent's organization id and move on to the grandparent only if every sibling
     * agrees; otherwise the ancestors become 1. Code 1 marks every ancestor up to the root.
     */
    private void getParent(DirectoryData data,int code){

        if(data == null)
            return;
        if(code == 0){
            data.choiceType = 0;
            if (data.parent == null)
                return;
            // A node's column is keyed by its parent's organization id, which is Guid.empty for
            // nodes under the root; if that column is not in _data, the climb stops here.
            ArrayList<DirectoryData> list = _data.get(data.parent.organization.id);
            if (list!= null){
                for(int n = 0; n<list.size(); n++){
                    DirectoryData sibling = list.get(n);
                    if(sibling.choiceType != 0){
                        getParent(sibling.parent,1);
                        break;
                    }
                    if(n == list.size()-1){
                        getParent(sibling.parent,0);
                    }
                }
            }else {
                return;
            }
        }else if(2 == code){
            data.choiceType = 2;
            if (data.parent == null)
                return;
            ArrayList<DirectoryData> list = _data.get(data.parent.organization.id);
            if (list!= null){
                for(int n = 0; n<list.size(); n++){
                    DirectoryData sibling = list.get(n);
                    if(2 != sibling.choiceType){
                        getParent(sibling.parent,1);
                        break;
                    }
                    if(n == list.size()-1){
                        getParent(sibling.parent,2);
                    }
                }
            }else {
                return;
            }
        }else if (1 == code){
            data.choiceType = 1;
            getParent(data.parent,1);
        }
    }
    /**
     *  如果是全选
     *  获取所有的人员
     */
    private void getAllSelectUsers(final DirectoryData directoryData, final int code, final ArrayList<DirectoryData> list) {
        // Code 1 selects and -1 clears every user of the organization. The first time an
        // organization is used, its users are fetched and cached, and in that callback only code 1
        // changes the selection, so a clear works from the cached list. The listener receives only
        // the ids actually added or removed, with source 1.
        final Guid id = directoryData.organization.id;
        if (!_allSelectUsers.containsKey(id)) {
            GetSelectOrganizationUsers getOrganizationUsers = new GetSelectOrganizationUsers(id);
            DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getOrganizationUsers, 4, true, new HttpEngineCallback() {
                @Override
                public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                    final ArrayList<DirectoryUser> users = ((GetSelectOrganizationUsers) item).getOutput();
                    _allSelectUsers.put(id,users);
                    if(1 == code){
                        ArrayList<Guid> ids = new ArrayList<Guid>();
                        for(DirectoryUser user : users){
                            if (!_choiceUserIds.contains(user.id)){
                                _choiceUserIds.add(user.id);
                                SelectedUser selectedUser = new SelectedUser(user.id, user);
                                selectedUser.isSelected =  true;
                                selectedUser.enable = true;
                                _choiceUsers.add(selectedUser);
                                ids.add(selectedUser.userId);
                            }
                        }
                        // The directory is updated first, then its open sub-columns, then its
                        // ancestors, because recursionCheckConfirmed reads the directory's new
                        // state among its siblings.
                        directoryData.choiceType = 2;
                        setDirectoryChoiceType(directoryData,2);
                        recursionCheckConfirmed(list);
                        if (onSelectedClickListener != null) {
                            onSelectedClickListener.onSelectedClick(ids, null, 1, 1);
                        }
                    }
                    postInvalidate();
                }

                @Override
                public void handleFailure(HttpInvokeItem item, boolean isCache) {
                }
            });
        }else {

            ArrayList<Guid> ids = new ArrayList<Guid>();
            ArrayList<DirectoryUser> data = _allSelectUsers.get(id);
            // Each user is removed from both lists; ids collects only the users that were actually
            // present in _choiceUsers.
            if(-1 == code){
                if(data!= null && data.size()>0) {
                    for (DirectoryUser user : data) {
                        _choiceUserIds.remove(user.id);
                        for (int j = 0; j < _choiceUsers.size(); j++) {
                            Guid choiceUserId = _choiceUsers.get(j).userId;
                            if (choiceUserId != null && choiceUserId.equals(user.id) ) {
                                _choiceUsers.remove(j);
                                ids.add(choiceUserId);
                            }
                        }
                    }
                }
                directoryData.choiceType = 0;
                setDirectoryChoiceType(directoryData,0);
                recursionCheckCancelled(list);
            } else if (1 == code) {
                if (data != null && data.size() > 0) {
                    for (DirectoryUser user : data) {
                        if (!_choiceUserIds.contains(user.id)) {
                            _choiceUserIds.add(user.id);
                            SelectedUser selectedUser = new SelectedUser(user.id, user);
                            selectedUser.isSelected = true;
                            selectedUser.enable = true;
                            _choiceUsers.add(selectedUser);
                            ids.add(selectedUser.userId);
                        }
                    }
                }
                directoryData.choiceType = 2;
                setDirectoryChoiceType(directoryData,2);
                recursionCheckConfirmed(list);
            }
            // The cached path reports the caller's code, 1 or -1.
            if (onSelectedClickListener != null) {
                onSelectedClickListener.onSelectedClick(ids, null, code, 1);
            }
            postInvalidate();
        }
    }

    /**
     * Pushes code down into the directory's open child column and recursively into deeper open
     * columns. Levels that are not loaded get their state from the selection when they load.
     */
    private void setDirectoryChoiceType(DirectoryData directoryData,int code){
        if(directoryData.isDirectory){
            ArrayList<DirectoryData> subList = _data.get(directoryData.organization.id);
            if(subList != null &&subList.size()>0){
                for(int n = 0 ;n<subList.size();n++){
                    DirectoryData data = subList.get(n);
                    data.choiceType = code;
                    setDirectoryChoiceType(data,code);
                }
            }
        }
    }
    /**
     * 重设是否显示选中底图信息
     */
    private void resetChildrenSelected() {
        // Marks the root and every directory whose id is in _selectedIds as selected, and clears
        // the flag on all other nodes, users included.
        for (int i = 0; i < _data.size(); i++) {
            ArrayList<DirectoryData> directoryDataList = _data.get(_data.keySet().toArray()[i]);
            for (DirectoryData directoryData : directoryDataList) {
                if (directoryData.isDirectory) {
                    if (directoryData.isRoot || isSelectedId(directoryData.organization.id)) {
                        directoryData.isSelected = true;
                        continue;
                    }
                }
                directoryData.isSelected = false;
            }
        }
        postInvalidate();
    }

    private boolean isSelectedId(Guid id) {
        boolean isSelected = false;
        for (Guid selectedId : _selectedIds) {
            if (id.equals(selectedId)) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }


    /**
     * 获取机构名称作为根节点名称
     */
    private void getCorporationName() {
        // rootName changes when this answers, and the next frame shows the new name. The
        // corporation id comes from DirectoryConfiguration using the app context.
        GetCorporation getCorporation = new GetCorporation(DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()));
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getCorporation, 4, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                final DirectoryCorporation directoryCorporation = ((GetCorporation)item).getOutput();
                String posters = directoryCorporation.posters;
                rootName = directoryCorporation.name;
            }
            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {

            }
        });
    }

    /**
     * 请求的数据
     *
     * @param parent
     */
    private void getHttpRequestData(final DirectoryData parent) {
        // Loads one column for parent through three chained requests: sub-organization statistics
        // into statisticsMap, then the sub-organizations, then the users; the column is built only
        // in the users callback. isPlayAnimation stays true until a resetChildren animation ends
        // or a failure or empty result clears it.
        final Guid id = parent.organization.id;
        isPlayAnimation = true;
        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(new GetSubOrganizationsStatistics(id),
                4, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        GetSubOrganizationsStatistics statistics = (GetSubOrganizationsStatistics) item;

                        ArrayList<DirectoryOrganizationsStatistics> list = statistics.getOutput();
                        // For the root (empty id) the sub-organization total is rebuilt from zero,
                        // so loading the root again does not add the counts twice.
                        if(Guid.isNullOrEmpty(id)){
                            totalOrgUserCount = 0;
                        }
                        if (list != null) {
                            for (DirectoryOrganizationsStatistics s : list) {
                                statisticsMap.put(s.id, s);
                                if(Guid.isNullOrEmpty(id)){
                                    totalOrgUserCount = totalOrgUserCount + s.userCount;
                                }
                            }
                        }
                     /*
                      * 获取子机构及人员信息
                      */
                        DirectoryApplication.getDirectoryEngineInstance().invokeAsync(new GetSubOrganizations(id), 4, true, new HttpEngineCallback() {
                            @Override
                            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                                final ArrayList<DirectoryOrganization> directoryOrganizations = ((GetSubOrganizations) item).getOutput();
                                GetOrganizationUsers getOrganizationUsers = new GetOrganizationUsers(id);
                                DirectoryApplication.getDirectoryEngineInstance().invokeAsync(getOrganizationUsers, 4,
                                        true, new HttpEngineCallback() {
                                            @Override
                                            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                                                /*停止动画*/
                                                LoadingView.dismiss();
                                                final ArrayList<DirectoryUser> users = ((GetOrganizationUsers) item).getOutput();
                                                ArrayList<DirectoryData> data = new ArrayList<DirectoryData>();

                                                // The column is built if there are organizations or
                                                // users. The loop below skips
                                                // directoryOrganizations when only users came
                                                // back and that list is null.
                                                if ((directoryOrganizations != null && directoryOrganizations.size() > 0)
                                                        || (users != null && users.size() > 0)) {
                                                    for (int i = 0; directoryOrganizations != null && i < directoryOrganizations.size(); i++) {
                                                        DirectoryData organizationData = new DirectoryData();
                                                        organizationData.parent = parent;
                                                        if(2 == parent.choiceType){
                                                            organizationData.choiceType = 2;
                                                        }
                                                        if(parent.choiceType == 0){
                                                            organizationData.choiceType = 0;
                                                        }
                                                        // An organization's state comes from the current
                                                        // selection: the count of chosen users inside it
                                                        // against its allUserCount, the same rule as in
                                                        // refreshSelectedUser.
                                                        int selectCount = 0;
                                                        organizationData.isDirectory = true;
                                                        organizationData.organization = directoryOrganizations.get(i);
                                                        for(int k = 0; k<_choiceUsers.size();k++){
                                                            selectCount += getUsersCount(organizationData,_choiceUsers.get(k).user.organizationId);
                                                        }
                                                        if (selectCount == 0){
                                                            organizationData.choiceType = 0;
                                                        }else if (selectCount < directoryAllOrganizationsStatisticsLinkedHashMap.get(organizationData.organization.id).statistics.allUserCount){
                                                            organizationData.choiceType = 1;
                                                        }else if (selectCount == directoryAllOrganizationsStatisticsLinkedHashMap.get(organizationData.organization.id).statistics.allUserCount){
                                                            organizationData.choiceType = 2;
                                                        }
                                                        data.add(organizationData);
                                                    }

                                                    // Only the root's direct users feed totalUserCount
                                                    // for the root label.
                                                    if(Guid.isNullOrEmpty(id)) {
                                                        totalUserCount = users != null ? users.size() : 0;
                                                    }

                                                    for (DirectoryUser user : users != null ? users : new ArrayList<DirectoryUser>()) {
                                                        DirectoryData organizationData = new DirectoryData();
                                                        organizationData.parent = parent;
                                                        if(2 == parent.choiceType){
                                                            organizationData.choiceType = 2;
                                                        }
                                                        if(parent.choiceType == 0){
                                                            organizationData.choiceType = 0;
                                                        }
                                                        organizationData.isDirectory = false;
                                                        organizationData.user = user;

                                                        if (_choiceUserIds.contains(organizationData.user.id)) {
                                                            organizationData.choiceType = 2;
                                                        }else {
                                                            organizationData.choiceType = 0;
                                                        }

                                                        data.add(organizationData);
                                                    }
                                                    Rect rect = null;
                                                    // The anchor is the selected item in the rightmost
                                                    // column. If this column's id is already the last
                                                    // key, from an earlier put, the anchor comes from
                                                    // the column before it so the column is rebuilt in
                                                    // the same place; LinkedHashMap.put on an existing
                                                    // key keeps that key's position.
                                                    Guid lastColumnId = (Guid) _data.keySet().toArray()[ _data.size() - 1];
                                                    if (lastColumnId.equals(id)) {
                                                        ArrayList<DirectoryData> directoryDataList = _data.get(_data.keySet().toArray()[_data.size() - 2]);
                                                        for (DirectoryData directoryData : directoryDataList) {
                                                            if (directoryData.isSelected) {
                                                                rect = directoryData.rect;
                                                            }
                                                        }
                                                    } else {
                                                        ArrayList<DirectoryData> directoryDataList = _data.get(lastColumnId);
                                                        for (DirectoryData directoryData : directoryDataList) {
                                                            if (directoryData.isSelected) {
                                                                rect = directoryData.rect;
                                                            }
                                                        }
                                                    }

                                                    if (rect != null) {
                                                        // The new column sits one _itemWidth right of the
                                                        // anchor and is centered on it vertically. With an
                                                        // anchor from 0 to 192 and five items of 192,
                                                        // centerY is 96 and the first top is 96 - 480 =
                                                        // -384, so the items run from -384 to 576.
                                                        int centerY = (rect.bottom - rect.top)/2+rect.top ;
                                                        int top = centerY - data.size()*_itemHeight/2;
                                                        int left = rect.left+_itemWidth;
                                                        for (DirectoryData directoryData : data) {
                                                            directoryData.rect = new Rect(left, top,
                                                                    left + _itemWidth,
                                                                    top + _itemHeight);
                                                            top += _itemHeight;
                                                        }
                                                        // The column is stored only when an anchor was
                                                        // found; without one nothing is added.
                                                        _data.put(id, data);
                                                        if(data != null && data.size()>0) {
                                                            final int subListTop = data.get(0).rect.top;
                                                            int subListBottom = data.get(data.size() - 1).rect.bottom;
                                                            // The whole drawing is then shifted vertically. A
                                                            // column taller than the view or starting above it
                                                            // moves everything so the top is at 0; one ending
                                                            // below the view moves up by the overflow, so a
                                                            // bottom of 1800 in a 1600 px view moves up 200;
                                                            // otherwise only the horizontal snap runs.
                                                            if (subListBottom - subListTop > parentHeight) {
                                                                resetChildren(getChildrenViewTop());
                                                            }
                                                            //如果顶部出了屏幕范围 需要往下拉
                                                            else if (subListTop < 0) {
                                                                resetChildren(getChildrenViewTop());
                                                            }
                                                            //如果底部出了屏幕范围 需要往上拉
                                                            else if (subListBottom > parentHeight) {
                                                                resetChildren(subListBottom - parentHeight);
                                                            } else {
                                                                resetChildren(0);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Nothing lies under this organization, so no column
                                                    // is added and the id pushed for it is popped again.
                                                    if(null != _selectedIds && !_selectedIds.isEmpty())
                                                        _selectedIds.remove(_selectedIds.size()-1); // remove the last.
                                                    isPlayAnimation = false;
                                                }
                                            }
                                            @Override
                                            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                                                // Failures with isCache true are ignored. Otherwise
                                                // touch is unblocked, the loading view closes and a
                                                // network toast is shown.
                                                if(!isCache){
                                                    isPlayAnimation = false;
                                                    LoadingView.dismiss();
                                                    Toast.makeText(CollaborationHeart.getAppContext(),
                                                            R.string.network_disable, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                            @Override
                            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                                if(!isCache){
                                    isPlayAnimation = false;
                                    LoadingView.dismiss();
                                    Toast.makeText(CollaborationHeart.getAppContext(),
                                            R.string.network_disable, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        // In the first request a cache failure shows the loading overlay at 0.6
                        // alpha instead; this cast needs _context to be an Activity.
                        if(isCache){
                            LoadingView.showAlpha(_context, (Activity)_context, 0.6f);
                        }
                        else{
                            isPlayAnimation = false;
                            LoadingView.dismiss();
                            Toast.makeText(CollaborationHeart.getAppContext(),
                                    R.string.network_disable, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * One drawn item, which is the root, an organization (isDirectory true) or a user. rect is its
     * current position in view pixels and is moved by scrolling and animations. parent is the node
     * whose column holds this item, null only for the root; choiceType is 0 none, 1 some, 2 all.
     */
    class DirectoryData {
        DirectoryUser user;
        DirectoryOrganization organization;
        DirectoryOrganizationsStatistics organizationsStatistics;
        Rect rect;
        Bitmap userPortrait;
        boolean isDirectory;
        boolean isRoot = false;
        boolean isSelected = false;
        int choiceType = 0;
        DirectoryData parent;
    }

    /**
     * Draws frames back to back while isRun is true. Each pass locks the canvas, clears it to
     * white, calls onRenderDraw, and in finally posts the canvas only if it was locked. lockCanvas
     * can return null when no surface is available; the exception that follows is printed and the
     * loop tries again.
     */
    class RenderThread extends Thread{
        private SurfaceHolder holder;
        public boolean isRun;

        public RenderThread(SurfaceHolder holder) {
            this.holder=holder;
            isRun=true;
        }

        @Override
        public void run() {
            while (isRun) {
                Canvas c=null;
                try{
                    synchronized (holder) {

                        c=holder.lockCanvas();
                        c.drawColor(Color.WHITE);
                        onRenderDraw(c, holder);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    if (c!=null) {
                        holder.unlockCanvasAndPost(c);//更新屏幕显示内容
                    }
                }
            }
        }
    }

    /**
     * 取得选择的项处理接口
     */
    public interface OnSelectedClickListener{
        /**
         * Callers in this class pass either one user, with uid null and source 0, or a list of
         * changed ids, with userId null and source 1; choice is 1 for selected and -1 for cleared.
         */
        void onSelectedClick(ArrayList<Guid> uid,Guid userId,int choice,int source);
    }

}
