/*
 * Draws an organization directory as a horizontal tree on a canvas: a root column, then one column
 * of sub-organizations and users for each organization the user opens, each item a rectangle half
 * the view wide. Column data lives in _data, keyed by the organization whose children a column
 * shows, and the path of opened organizations lives in _selectedIds. Taps found by keyUp add,
 * replace or trim columns through addData, resetLastData and removeLastData. New columns come from
 * getHttpRequestData, which chains three asynchronous requests, places the column beside the
 * selected item and calls resetChildren to animate the content into place. Dragging and animations
 * both end by moving the stored rectangles, which are the only source for drawing and hit testing;
 * everything is created lazily on the first measure pass, so the public methods need the view to
 * have been measured first.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngine;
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
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.invokeitems.GetSubOrganizationsStatistics;
import collaboration.infrastructure.ui.images.BOImageLoader;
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
 * Extends ScrollView but draws its own content in onDraw and moves it by changing item rectangles;
 * ScrollView's own touch handling is used only while isPlayAnimation is set or for actions other
 * than down, move and up.
 */
public class CustomDrawView extends ScrollView {

    /**
     * Kept so it can be cast to Activity when the loading overlay is shown after a cached
     * statistics failure, so that path needs an Activity context.
     */
    private Context _context;
    // 定义列
    private int column = 0;
    // 根节点名
    private String rootName;
    /**
     * Shared by lines and text; onDraw sets its colour and text size before each use.
     */
    private Paint _paint;
    /**
     * One entry per column, left to right in insertion order: the key is the organization whose
     * children the column lists (a fresh Guid for the root column, Guid.empty for the top level),
     * the value the column's items with their current on-screen rectangles. Code finds the last
     * column with keySet().toArray()[size - 1].
     */
    private LinkedHashMap<Guid, ArrayList<DirectoryData>> _data;

    private int _textSize;
    /**
     * Half of the measured width, set on every onMeasure; each column is one item wide, so two
     * columns fill the view. Example: 1080 px wide gives 540 px columns.
     */
    private int _itemWidth;
    /**
     * 64 dp in pixels; it is also the step between items in a column, and half of it is the
     * portrait size.
     */
    private int _itemHeight;
    private int _itemPadding;
    /**
     * Pointer position from which the next drag step is measured; it moves only after a slide or
     * vertical move is actually applied, so a blocked drag keeps measuring from the same point.
     */
    private float x;
    private float y;
    /**
     * Offsets of the latest move event from x and y; deltaY is read again on ACTION_UP to tell
     * which edge to settle against.
     */
    private int deltax;
    private int deltaY;
    /**
     * Measured size of the view, the bounds the content rectangles are kept within.
     */
    private int parentHeight;
    private int parentWidth;
    /**
     * Pointer position at ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private float downX;
    private float downY;
    // 标识是否显示动画。平展显示文件夹时，屏幕不能滑动。
    private boolean isPlayAnimation;
    // 标识是否正在触摸移动，移动时不加载头像。
    private boolean isTouchEvent;
    private NinePatchDrawable directoryButtonDrawable;
    private NinePatchDrawable directoryButtonPressedDrawable;
    /**
     * Background for user items, also used for the directory item at the end of the opened path.
     */
    private NinePatchDrawable userButtonDrawable;
    /**
     * Drawn in place of a portrait until a loaded bitmap is stored on the item.
     */
    private Drawable defaultUserPortrait;

    /**
     * Tells resetChildren which horizontal target to animate to; it is set before each column
     * change that leads to an animation.
     */
    private ActionType actionType = ActionType.Refresh;
    /**
     * Path of opened columns: the root column's key first, then each opened organization id in
     * order. The last id gets the highlighted background in onDraw and is popped again if its load
     * returns nothing.
     */
    private ArrayList<Guid> _selectedIds;
    /**
     * Optional; when null, tapping a user opens the user detail screen.
     */
    private OnSelectedClickListener onSelectedClickListener;
    /**
     * Sum of userCount over the top-level organization statistics, rebuilt whenever the top level
     * (null or empty id) is loaded; added to totalUserCount for the root label.
     */
    private int totalOrgUserCount;
    /**
     * Statistics of every organization loaded so far, keyed by organization id; entries are
     * replaced when the same id comes back and never removed. onDraw reads each directory item's
     * user count from here.
     */
    private Map<Guid, DirectoryOrganizationsStatistics> statisticsMap = new HashMap<Guid, DirectoryOrganizationsStatistics>();
    /**
     * Number of users directly under the top level, from the last top-level user load.
     */
    private int totalUserCount;
    /**
     * Character index where the root label is split into two lines; once found it is reused on
     * every draw.
     */
    private int subCount = 0;

    /**
     * Each constructor only keeps the context; the other fields are built on the first onMeasure
     * because item sizes depend on the measured width.
     */
    public CustomDrawView(Context context) {
        super(context);
        _context = context;
    }

    public CustomDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public CustomDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    /**
     * 点击人员事件（如果外部未填充本事件，单击人员图标，默认显示该人员信息）
     */
    public void setOnSelectedClickListener(OnSelectedClickListener listener) {
        this.onSelectedClickListener = listener;
    }

    /**
     * 向右移动，选中相应鼠标点击的组织
     * @param selectedId 被点击组织
     */
    public void addData(Guid selectedId) {
        // GoNext makes the animation started when the column arrives slide forward. The caller
        // adds the id to _selectedIds itself.
        actionType = ActionType.GoNext;
        getHttpRequestData(selectedId);
    }

    /**
     * 向左移动，移除最后一列图标
     */
    public void removeLastData() {
        // Does nothing without columns. Releases the last column's portraits, removes it and
        // animates back, moving the content so the topmost remaining item starts at y 0.
        if (_data.size() >= 1) {
            actionType = ActionType.GoBack;
            Guid id = (Guid) (_data.keySet().toArray()[_data.size() - 1]);
            ArrayList<DirectoryData> directoryDatas = _data.get(id);
            for (DirectoryData directoryData : directoryDatas) {
                if (directoryData.userPortrait != null) {
                    directoryData.userPortrait = null;
                    // Only a hint to the runtime; the bitmap can be reclaimed once nothing else
                    // refers to it.
                    System.gc();
                }
            }
            _data.remove(id);
            resetChildren(getChildrenViewTop());
        }
    }

    /**
     * Replaces the last column with the children of another organization: drops it without an
     * animation, then loads selectedId with Refresh so the new column lands beside the currently
     * selected item. Assumes at least one column exists.
     */
    public void resetLastData(Guid selectedId) {
        actionType = ActionType.Refresh;
        Guid id = (Guid) (_data.keySet().toArray()[_data.size() - 1]);
        ArrayList<DirectoryData> directoryDatas = _data.get(id);
        for (DirectoryData directoryData : directoryDatas) {
            if (directoryData.userPortrait != null) {
                directoryData.userPortrait = null;
                System.gc();
            }
        }
        _data.remove(id);
        getHttpRequestData(selectedId);
    }

    /**
     * Rebuilds the tree from scratch with a single root column and reloads the corporation name
     * and the top level. It clears _data and _selectedIds rather than creating them, so
     * initializeCustomDrawView must already have run.
     */
    public void notifyDataChanged() {
        // 构造根目录节点
        ArrayList<DirectoryData> directoryDatas = new ArrayList<DirectoryData>();
        DirectoryData rootDirectoryData = new DirectoryData();
        rootDirectoryData.isRoot = true;
        rootDirectoryData.isSelected = true;
        rootDirectoryData.isDirectory = true;
        // The root sits at the top-left corner, one item wide; _itemWidth comes from the last
        // onMeasure.
        rootDirectoryData.rect = new Rect(0, 0, _itemWidth, _itemHeight);
        directoryDatas.add(rootDirectoryData);
        // The root column gets a key of its own; the top-level column that follows is keyed by
        // Guid.empty.
        Guid guid = Guid.newGuid();
        _data.clear();
        _data.put(guid, directoryDatas);
        _selectedIds.clear();
        _selectedIds.add(guid);
        // Both requests are asynchronous; the root label shows the resource name until the
        // corporation name arrives.
        getCorporationName();
        getHttpRequestData(Guid.empty);
    }

    /**
     * Runs once, from the first onMeasure, because the root rectangle needs _itemWidth. Same root
     * setup as notifyDataChanged, except that the collections and drawables are created here.
     */
    private void initializeCustomDrawView() {
        _paint = new Paint();

        _data = new LinkedHashMap<Guid, ArrayList<DirectoryData>>();

        _itemHeight = DensityUtils.dp2px(64);
        _itemPadding = DensityUtils.dp2px(8);
        _textSize = DensityUtils.dp2px(16);
        // Screens narrower than 720 px get 12 dp text instead of 16 dp.
        if (DensityUtils.getScreenWidth(_context) < 720) {
            _textSize = DensityUtils.dp2px(12);
        }
        _selectedIds = new ArrayList<Guid>();
        rootName = getResources().getString(R.string.root_directory_name);
        directoryButtonDrawable = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.group_tree_directory);
        userButtonDrawable = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.group_tree_user);
        defaultUserPortrait = getResources().getDrawable(R.drawable.default_avatar);
        // 构造根目录节点
        ArrayList<DirectoryData> directoryDatas = new ArrayList<DirectoryData>();
        DirectoryData rootDirectoryData = new DirectoryData();
        rootDirectoryData.isRoot = true;
        rootDirectoryData.isSelected = true;
        rootDirectoryData.isDirectory = true;
        rootDirectoryData.rect = new Rect(0, 0, _itemWidth, _itemHeight);
        directoryDatas.add(rootDirectoryData);
        Guid guid = Guid.newGuid();
        _data.put(guid, directoryDatas);
        _selectedIds.add(guid);
        getCorporationName();
        getHttpRequestData(Guid.empty);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size the parent offers, whatever the measure mode, and derives the item
        // width from it. A null _data marks the first measure pass and triggers initialization.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(parentWidth, parentHeight);
        _itemWidth = parentWidth / 2;
        if (_data == null) {
            initializeCustomDrawView();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 获取子view的top值
     */
    private int getChildrenViewTop() {
        // Top edge of the whole tree: the smallest top among the first items of all columns, since
        // items in a column are stacked downward. Returns 0 with no columns.
        if (_data.size() < 1) {
            return 0;
        }
        int top = _data.get(_data.keySet().toArray()[0]).get(0).rect.top;
        for (Guid gid : _data.keySet()) {
            int value = _data.get(gid).get(0).rect.top;
            if (value < top) {
                top = value;
            }
        }
        return top;
    }

    /**
     * 获取子view的bottom值
     */
    private int getChildrenViewBottom() {
        // Bottom edge: the largest bottom among the last items of all columns, starting from the
        // first column's first item. With no columns the view height is returned.
        if (_data.size() < 1) {
            return parentHeight;
        }
        int bottom = _data.get(_data.keySet().toArray()[0]).get(0).rect.bottom;
        for (Guid gid : _data.keySet()) {
            ArrayList<DirectoryData> ds = _data.get(gid);
            int value = ds.get(ds.size() - 1).rect.bottom;
            if (value > bottom) {
                bottom = value;
            }
        }
        return bottom;
    }

    /**
     * 恢复原位置（复位）
     *
     * @param top 距离顶部的距离
     */
    private void resetChildren(final int top) {
        // Animates all content horizontally to a column boundary chosen from actionType and
        // vertically by -top, then writes the same offsets into the rectangles. Clearing
        // isTouchEvent lets portraits load again; isPlayAnimation keeps touches away from the drag
        // code until the animation ends.
        isTouchEvent = false;
        isPlayAnimation = true;
        int toX = 0;
        // 用于平展时复位后退动画
        int goback = Math.abs(getChildrenViewLeft() % _itemWidth);
        // 用于平展时复位前进动画
        int gonext = -_itemWidth + Math.abs(getChildrenViewLeft() % _itemWidth);
        // Examples below assume _itemWidth 540, parentWidth 1080 and left 0.
        switch (actionType) {
            case GoBack:
                // GoBack: a tree ending within one column width moves right by a full column, plus
                // goback when goback is under 200 px; a wider tree aligns to the boundary on its
                // right by goback.
                if (getChildrenViewRight() <= _itemWidth) {
                    toX = _itemWidth;
                    if (goback < 200) {
                        // 补齐最后一间
                        toX = _itemWidth + goback;
                    }
                } else if (getChildrenViewRight() > _itemWidth
                        && getChildrenViewRight() <= _itemWidth * 2) {
                    // 补齐最后一间
                    toX = goback;
                } else if (getChildrenViewRight() > _itemWidth * 2) {
                    // 补齐最后一间
                    toX = goback;
                }
                break;
            case Refresh:
                // Refresh: content ending within the two visible columns stays put; ending in the
                // third column it snaps left by gonext, so right 1620 gives toX -540; otherwise
                // the right edge is pulled to the view's right edge, so right 2160 gives toX
                // -1080.
                if (getChildrenViewRight() <= _itemWidth * 2) {
                    toX = 0;
                } else if (getChildrenViewRight() <= _itemWidth * 3
                        && getChildrenViewRight() > _itemWidth * 2) {
                    toX = gonext;
                } else {
                    toX = -(getChildrenViewRight() - parentWidth);
                }
                break;
            case GoNext:
                // GoNext: a right edge up to 1080 aligns by goback; up to 1620 the tree moves one
                // column left so the new column fills the right half; up to 2160 it moves gonext
                // minus one column; beyond that just gonext.
                if (getChildrenViewRight() <= _itemWidth * 2) {
                    toX = goback;
                } else if (getChildrenViewRight() > _itemWidth * 2
                        && getChildrenViewRight() <= _itemWidth * 3) {
                    toX = -_itemWidth;
                } else if (getChildrenViewRight() > _itemWidth * 3
                        && getChildrenViewRight() <= _itemWidth * 4) {
                    toX = gonext - _itemWidth;
                } else {
                    toX = gonext;
                }
                break;
            default:
                break;
        }
        // Final copy so the listener can apply the same offset after the animation.
        final int delta = toX;
        // A view animation only changes where the view is drawn, and without fillAfter the offset
        // is dropped when it ends, which is why onAnimationEnd moves the rectangles by the same
        // amounts.
        Animation anim = new TranslateAnimation(0, toX, 0, -top);
        anim.setDuration(500);
        this.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-enables touch handling, then shifts every rectangle by delta horizontally and
                // by -top vertically, recomputing right and bottom from the fixed item size.
                // Example: top 300 moves the topmost item from y 300 to y 0.
                isPlayAnimation = false;
                for (Guid gid : _data.keySet()) {
                    ArrayList<DirectoryData> directoryDatas = _data.get(gid);
                    for (DirectoryData data : directoryDatas) {
                        data.rect.left += delta;
                        data.rect.right = data.rect.left + _itemWidth;
                        data.rect.top -= top;
                        data.rect.bottom = data.rect.top + _itemHeight;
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
     * 获取所有视图的Left值
     */
    private int getChildrenViewLeft() {
        // Leftmost edge: the smallest left among the first items of the columns; 0 without
        // columns.
        if (_data.size() < 1) {
            return 0;
        }
        int left = _data.get(_data.keySet().toArray()[0]).get(0).rect.left;
        for (Guid gid : _data.keySet()) {
            int value = _data.get(gid).get(0).rect.left;
            if (value < left) {
                left = value;
            }
        }
        return left;
    }

    /**
     * 获取所有视图的right值
     */
    private int getChildrenViewRight() {
        // Rightmost edge: the largest right among the last items of the columns. Without columns
        // it returns the view height, like the bottom helper.
        if (_data.size() < 1) {
            return parentHeight;
        }
        int right = _data.get(_data.keySet().toArray()[0]).get(0).rect.right;
        for (Guid gid : _data.keySet()) {
            ArrayList<DirectoryData> ds = _data.get(gid);
            int value = _data.get(gid).get(ds.size() - 1).rect.right;
            if (value > right) {
                right = value;
            }
        }
        return right;
    }

    /**
     * 整体滑动视图
     *
     * @param delta 滑动的距离。>0向左滑动，<0向右滑动
     */
    private void slideView(int delta) {
        // Marks a drag so onDraw stops requesting portraits, then shifts every rectangle left by
        // delta. The drag code passes -deltax, so a finger moving right by 30 px moves the content
        // right by 30 px.
        isTouchEvent = true;
        for (Guid gid : _data.keySet()) {
            ArrayList<DirectoryData> directoryDatas = _data.get(gid);
            for (DirectoryData data : directoryDatas) {
                data.rect.left -= delta;
                data.rect.right = data.rect.left + _itemWidth;
                data.rect.top += 0;
                data.rect.bottom = data.rect.top + _itemHeight;
            }
        }
        postInvalidate();
    }

    /**
     * 整体垂直移动视图
     *
     * @param delta 移动的距离
     */
    private void moveChildren(int delta) {
        // Vertical counterpart: subtracts delta from every top, so a positive delta moves content
        // up. It also sets isTouchEvent, even when called from ACTION_UP, and that stays set until
        // resetChildren runs.
        isTouchEvent = true;
        for (Guid gid : _data.keySet()) {
            ArrayList<DirectoryData> directoryDatas = _data.get(gid);
            for (DirectoryData data : directoryDatas) {
                data.rect.left += 0;
                data.rect.right = data.rect.left + _itemWidth;
                data.rect.top -= delta;
                data.rect.bottom = data.rect.top + _itemHeight;
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any exception while drawing is logged and ends this frame's drawing early, leaving the
        // remaining items undrawn until the next invalidate.
        try {
            for (Guid guid : _data.keySet()) {
                ArrayList<DirectoryData> data = _data.get(guid);
                for (int index = 0; index < data.size(); index++) {
                    DirectoryData directoryData = data.get(index);
                    if (directoryData == null) {
                        continue;
                    }
                    // 画线
                    int startX = directoryData.rect.left;
                    int startY = directoryData.rect.top;
                    int endX = directoryData.rect.right;
                    int endY = directoryData.rect.bottom;
                    // Connector lines: each item gets a horizontal line at its vertical centre and
                    // a vertical line at startX. Non-root items start at their left edge, which is
                    // the parent column's right edge, so the parent's line reaches them; the root
                    // starts at its centre.
                    if (directoryData.isRoot) {
                        startX = directoryData.rect.left + _itemWidth / 2;
                    } else {
                        startX = directoryData.rect.left;
                    }

                    // Only an opened directory extends its horizontal line to its right edge,
                    // joining the next column; all other items stop at their centre, behind the
                    // icon.
                    if (directoryData.isSelected && directoryData.isDirectory) {
                        endX = directoryData.rect.right;
                    } else {
                        endX = directoryData.rect.right - _itemWidth / 2;
                    }
                    // The vertical line spans the full item height except at a column's ends: the
                    // first starts at its centre and the last stops at its centre, so the lines
                    // join into one bar between the first and last centres. A one-item column
                    // draws no bar.
                    if (index == 0) {
                        startY = directoryData.rect.top + _itemHeight / 2;
                    }
                    if (index == data.size() - 1) {
                        endY = directoryData.rect.top + _itemHeight / 2;
                    }
                    int _y = directoryData.rect.top + _itemHeight / 2;
                    _paint.setColor(Color.GRAY);
                    // 绘制水平直线
                    canvas.drawLine(startX, _y, endX, _y, _paint);
                    // 绘制垂直直线
                    canvas.drawLine(startX, startY, startX, endY, _paint);
                    // 绘制图标打底
                    Rect paddedRect = new Rect(directoryData.rect.left + _itemPadding,
                            directoryData.rect.top + _itemPadding, directoryData.rect.right
                            - _itemPadding, directoryData.rect.bottom
                            - _itemPadding);
                    // 判断是目录还是用户
                    if (directoryData.isDirectory) {
                        if (directoryButtonDrawable != null) {
                            // 目录图标
                            if (_selectedIds != null && _selectedIds.size() > 0 && directoryData.organization != null) {
                                if (_selectedIds.get(_selectedIds.size() - 1).equals(
                                        directoryData.organization.id)) {
                                    userButtonDrawable.setBounds(paddedRect);
                                    userButtonDrawable.draw(canvas);
                                } else {
                                    directoryButtonDrawable.setBounds(paddedRect);
                                    directoryButtonDrawable.draw(canvas);
                                }
                            } else {
                                directoryButtonDrawable.setBounds(paddedRect);
                                directoryButtonDrawable.draw(canvas);
                            }
                        }
                    } else {
                        // 用户图标
                        if (userButtonDrawable != null) {
                            userButtonDrawable.setBounds(paddedRect);
                            userButtonDrawable.draw(canvas);
                            // The portrait sits one padding inside the background, as a square
                            // with side half the item height; the source rectangle takes the
                            // bitmap's top-left size by size pixels.
                            int deviationX = paddedRect.left + _itemPadding;
                            int deviationY = paddedRect.top + _itemPadding;
                            int size = _itemHeight / 2;
                            if (directoryData.userPortrait != null) {
                                canvas.drawBitmap(directoryData.userPortrait,
                                        new Rect(0, 0, size, size),
                                        new Rect(deviationX, deviationY, deviationX + size,
                                                deviationY + size), _paint);
                            } else {
                                if (defaultUserPortrait != null) {
                                    defaultUserPortrait.setBounds(new Rect(deviationX,
                                            deviationY, deviationX + size, deviationY
                                            + size));
                                    defaultUserPortrait.draw(canvas);
                                }
                            }
                            // Portraits are requested only when no drag is in progress, and each
                            // such draw issues a request for every user item, whether on screen or
                            // not.
                            if (isTouchEvent == false) {
                                String uri = CollaborationHeart.getDirectoryImageHub()
                                        .getImageUrl(directoryData.user.portraitId,
                                                7,
                                                size, size, "png");
                                // 从网络获取图片资源
                                BOImageLoader.getInstance().loadImage(uri,
                                        new ImageSize(size, size),
                                        new OnLoadImageCompleted() {
                                            @Override
                                            public void OnLoadImageCompleted(View v,
                                                                             Bitmap bitmap) {
                                                // Only stores the bitmap; it appears on the next
                                                // draw.
                                                setUserPortrait(directoryData.user.id, bitmap);
                                            }

                                            @Override
                                            public void OnLoadImageFailed() {
                                            }
                                        });
                            }
                        }
                    }
                    // 绘制组织机构名称或人名
                    _paint.setColor(Color.BLACK);
                    _paint.setTextSize(_textSize);
                    // Root shows its name with the users directly under the top level plus those
                    // in top-level organizations; directories show their statistics user count;
                    // users show their name.
                    String name = directoryData.isRoot ? rootName + "("
                            + (totalUserCount + totalOrgUserCount) + ")"
                            : directoryData.isDirectory ? directoryData.organization.name + "("
                            + statisticsMap.get(directoryData.organization.id).userCount + ")"
                            : directoryData.user.name;
                    // Text starts after the portrait area, half the item height plus two paddings
                    // from the background's left; y is the baseline, raised by half a padding on
                    // views narrower than 720 px.
                    int x = paddedRect.left + _itemHeight / 2 + _itemPadding * 2;
                    int y = paddedRect.top + _itemHeight / 2 - _textSize / 2 + _itemPadding;
                    if (parentWidth < 720) {
                        y = paddedRect.top + _itemHeight / 2 - _textSize / 2 + (_itemPadding / 2);
                    }
                    // Directory labels start at the icon inset because they have no portrait; user
                    // labels start after the portrait.
                    int deviationX = directoryData.isDirectory ? paddedRect.left + _itemPadding : x;
                    if (directoryData.isRoot) {
                        // A root label wider than the item minus two paddings is drawn on two
                        // lines.
                        if (getFontlength(_paint, name) > _itemWidth - _itemPadding * 2) {
                            int end = name.lastIndexOf("(");
                            int width = _itemWidth - _itemPadding * 4;
                            // While subCount is 0, the first prefix of five or more characters
                            // wider than the item minus four paddings gives subCount = its length
                            // minus one. If no prefix is that wide, subCount stays 0 and the whole
                            // label goes on the second line.
                            if (subCount == 0) {
                                for (int i = 5; i < name.length(); i++) {
                                    String str = name.substring(0, i);
                                    float strLength = getFontlength(_paint, str);
                                    if (strLength > width) {
                                        subCount = i - 1;
                                        break;
                                    }
                                }
                            }
                            // The split never passes the last opening bracket, so the count starts
                            // the second line. Example: "Head Office(42)" with subCount 13 is cut
                            // at 11, giving "Head Office" and "(42)".
                            if (subCount > 0 && subCount > end) {
                                subCount = end;
                            }
                            String name1 = name.substring(0, subCount);
                            String name2 = name.substring(subCount);
                            // The first line sits above the normal baseline and the second 14 px
                            // below it; both offsets are fixed pixels, not scaled by density.
                            canvas.drawText(name1, deviationX,
                                    paddedRect.top + _itemHeight / 2 - _textSize / 2 - 3, _paint);
                            canvas.drawText(name2, deviationX, y + 14, _paint);

                        } else {
                            canvas.drawText(name, deviationX, y, _paint);
                        }
                    } else {
                        canvas.drawText(name, deviationX, y, _paint);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("CustomDrawView", ex.getMessage());
        }
    }

    /**
     * Width in pixels of str at the paint's current text size.
     */
    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }

    /**
     * 绘制目录图标的类
     */
    class DirectoryData {
        public boolean isRoot = false;
        /**
         * isDirectory decides which of organization or user the item carries.
         */
        public boolean isDirectory;
        /**
         * Current on-screen rectangle, one item wide and high; every move keeps right = left +
         * _itemWidth and bottom = top + _itemHeight.
         */
        public Rect rect;
        // 标识是否选中
        public boolean isSelected = false;
        /**
         * Loaded portrait bitmap, set to null when its column is removed or replaced.
         */
        public Bitmap userPortrait;
        public DirectoryOrganization organization;
        public DirectoryUser user;
        public DirectoryOrganizationsStatistics organizationsStatistics;
    }

    /**
     * Scans the columns left to right and stores the bitmap on the first user item with this id,
     * then stops, so only that item receives it.
     */
    private void setUserPortrait(Guid id, Bitmap bitmap) {
        for (int index = 0; index < _data.size(); index++) {
            ArrayList<DirectoryData> directoryDatas = _data.get(_data.keySet().toArray()[index]);
            for (DirectoryData directoryData : directoryDatas) {
                if (directoryData.isDirectory == false && directoryData.user.id.equals(id)) {
                    directoryData.userPortrait = bitmap;
                    return;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While loading or animating, touches go to ScrollView and the content does not move.
        if (isPlayAnimation) {
            return super.onTouchEvent(e);
        } else {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // x and y follow the pointer during a drag; downX and downY keep the starting
                    // point.
                    x = e.getX();
                    y = e.getY();
                    downY = e.getY();
                    downX = e.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    deltax = (int) (e.getX() - x);
                    deltaY = (int) (e.getY() - y);
                    // Horizontal drag only when the tree is wider than the view, and not when
                    // dragging right with the left edge already at or right of 0, or left with the
                    // right edge already inside the view.
                    if (getChildrenViewRight() - getChildrenViewLeft() > parentWidth) {
                        if (!(getChildrenViewLeft() >= 0 && deltax > 0)
                                && !(getChildrenViewRight() <= parentWidth && deltax < 0)) {
                            slideView(-deltax);
                            x = e.getX();
                        }
                    }
                    // Vertical drag when the tree is taller than the view: it stops when pulled
                    // down with the top below 0 or pushed up with the bottom above the view's
                    // bottom. break leaves the whole switch, after any horizontal slide has
                    // already run.
                    if (getChildrenViewBottom() - getChildrenViewTop() > parentHeight) {
                        if (getChildrenViewTop() > 0 && deltaY > 0) {
                            break;
                        }
                        if (getChildrenViewBottom() < parentHeight && deltaY < 0) {
                            break;
                        }
                        moveChildren(-deltaY);
                        y = e.getY();
                    } else {
                        // When the tree fits in height but sits partly above the view with room
                        // below, the drag still moves it; y is not updated here, so deltaY keeps
                        // being measured from the last recorded point.
                        if (getChildrenViewTop() < 0 && getChildrenViewBottom() < parentHeight) {
                            moveChildren(-deltaY);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is under 10 px of vertical and under 5 px of horizontal travel from
                    // the down point and is handled by keyUp.
                    if (Math.abs(e.getY() - downY) < 10 && e.getX() - downX < 5
                            && e.getX() - downX > -5)
                        keyUp(e);
                    else {
                        // After a drag, a tall tree pulled down past its top snaps up so its top
                        // is at 0, and one pushed up past its bottom snaps down by the gap.
                        // Example: bottom 1800 in a 2000 px view gives moveChildren(-200), moving
                        // everything down 200 px.
                        if (getChildrenViewBottom() - getChildrenViewTop() > parentHeight) {
                            if (getChildrenViewTop() >= 0 && deltaY > 0) {
                                moveChildren(getChildrenViewTop());
                                break;
                            }
                            if (getChildrenViewBottom() <= parentHeight && deltaY < 0) {
                                moveChildren(getChildrenViewBottom() - parentHeight);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    // Other actions, such as cancel, go to ScrollView.
                    return super.onTouchEvent(e);
            }
        }
        // Down, move and up are consumed here so ScrollView does not scroll as well.
        return true;
    }

    private void keyUp(MotionEvent e) {
        // 根据坐标判断点击位置
        for (int index = 0; index < _data.size(); index++) {
            ArrayList<DirectoryData> directoryDatas = _data.get(_data.keySet().toArray()[index]);
            for (DirectoryData directoryData : directoryDatas) {
                if (e.getY() > directoryData.rect.top && e.getY() < directoryData.rect.bottom
                        && e.getX() > directoryData.rect.left && e.getX() < directoryData.rect.right) {
                    //如果isdirectory为false，表示是人员，选中人员，调用人员的详细信息
                    if (directoryData.isDirectory == false) {
                        if (onSelectedClickListener != null) {
                            onSelectedClickListener.onSelectedClick(directoryData.user.id);
                        } else {
                            getContext().startActivity(
                                    CollaborationIntentCenter.createUserDetailIntent(getContext(), directoryData.user.id));
                        }
                        return;
                    }
                    //根节点不响应点击
                    if (directoryData.isRoot) {
                        return;
                    }
                    // column is the tapped item's index in _data; the action depends on whether it
                    // is the last column, the one before it, or an earlier one.
                    column = index;
                    Guid guid = directoryData.organization.id;
                    //如果当前点击的柱体是倒数第一个，点击组织向前新建动画并加载数据
                    if (column == _data.size() - 1) {
                        addData(guid);
                        _selectedIds.add(guid);
                    } else if (column == _data.size() - 2 && column != 0) {
                        //如果当前点击的柱体是倒数第二个，且不是根部分，点击组织不一样，重置数据和选中集合
                        if (directoryData.organization.id != _selectedIds.get(_selectedIds.size() - 1)) {
                            resetLastData(directoryData.organization.id);
                            _selectedIds.set(_selectedIds.size() - 1, guid);
                        } else {
                            //移除最后一个选中集合，移除最后一个数据柱
                            _selectedIds.remove(_selectedIds.size() - 1);
                            removeLastData();
                        }
                    } else {
                        // Earlier column: path entries are removed from the end down to index
                        // column, dropping one trailing _data column for each. An organization
                        // already on the path is then only animated back; any other is added to
                        // the path and loaded.
                        boolean contains = false;
                        if (_selectedIds.contains(guid)) contains = true;
                        for (int i = _selectedIds.size() - 1; i >= column; i--) {
                            _selectedIds.remove(i);
                            _data.remove(_data.keySet().toArray()[_data.size() - 1]);
                        }
                        if (contains == false) {
                            _selectedIds.add(guid);
                            addData(guid);
                        } else {
                            actionType = ActionType.GoBack;
                            resetChildren(getChildrenViewTop());
                        }
                    }
                    // Brings the isSelected flags in line with the new path; getHttpRequestData
                    // places the next column beside the item marked selected.
                    resetChildrenSelected();
                    return;
                }
            }
        }
    }

    /**
     * 重置选中view
     */
    private void resetChildrenSelected() {
        // A directory is selected when it is the root or its id is on the path; users never are.
        // The flag drives the long connector in onDraw and the anchor for the next column in
        // getHttpRequestData.
        for (int index = 0; index < _data.size(); index++) {
            ArrayList<DirectoryData> directoryDatas = _data
                    .get(_data.keySet().toArray()[index]);
            for (DirectoryData directoryData : directoryDatas) {
                if (directoryData.isDirectory == true) {
                    if (directoryData.isRoot == true
                            || isSelectedId(directoryData.organization.id) == true) {
                        directoryData.isSelected = true;
                    } else {
                        directoryData.isSelected = false;
                    }
                } else {
                    directoryData.isSelected = false;
                }
            }
        }
        postInvalidate();
    }

    private boolean isSelectedId(Guid id) {
        // Compares with equals, one id per opened column.
        for (Guid g : _selectedIds) {
            if (id.equals(g)) return true;
        }
        return false;
    }

    /**
     * 获取企业名
     */
    private void getCorporationName() {
        // Requests the corporation configured for the app and on success replaces the root label
        // text; failures are ignored and the label keeps its text. No invalidate is posted, so the
        // new name appears at the next draw.
        GetCorporation httpInvoker = new GetCorporation(
                DirectoryConfiguration.getCorporationId(CollaborationHeart.getAppContext()));
        HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
        if (httpEngine != null) {
            httpEngine.invokeAsync(httpInvoker, 4,
                    true, new HttpEngineCallback() {

                        @Override
                        public void handleFailure(HttpInvokeItem invokeItem, boolean fromCache) {
                        }

                        @Override
                        public void handleSuccess(HttpInvokeItem invokeItem, boolean fromCache) {
                            DirectoryCorporation directoryCorporation = ((GetCorporation) invokeItem)
                                    .getOutput();
                            String posters = directoryCorporation.posters;
                            rootName = directoryCorporation.name;
                        }
                    });
        }
    }

    // 获取子组织列表
    private void getHttpRequestData(final Guid organizationId) {
        // Set before the requests so touches go to ScrollView while loading; it is cleared by the
        // handlers for fresh (non-cache) failures, by an empty result, by a missing engine and at
        // the end of the placement animation.
        isPlayAnimation = true;
        HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
        if (httpEngine != null) {
            // Three requests run one after another, each started from the previous one's success
            // handler: statistics of the sub-organizations, the sub-organizations themselves, then
            // the users directly in organizationId.
            httpEngine.invokeAsync(
                    new GetSubOrganizationsStatistics(organizationId),
                    4, true,
                    new HttpEngineHandleStatusCallBack(
                            CollaborationHeart.getAppContext(),
                            HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                        @Override
                        public void handleStatusSuccess(HttpInvokeItem invokeItem,
                                                        boolean fromCache) {
                            ArrayList<DirectoryOrganizationsStatistics> directoryOrganizationsStatisticsList = new ArrayList<DirectoryOrganizationsStatistics>();
                            directoryOrganizationsStatisticsList = ((GetSubOrganizationsStatistics) invokeItem)
                                    .getOutput();
                            // For the top level (null or empty id) the organization user total is
                            // rebuilt from these statistics; for deeper levels it is left
                            // unchanged.
                            if (Guid.isNullOrEmpty(organizationId)) {
                                totalOrgUserCount = 0;
                            }
                            if (directoryOrganizationsStatisticsList != null) {
                                for (DirectoryOrganizationsStatistics statistic : directoryOrganizationsStatisticsList) {
                                    statisticsMap.put(statistic.id, statistic);
                                    if (Guid.isNullOrEmpty(organizationId)) {
                                        totalOrgUserCount += statistic.userCount;
                                    }
                                }
                            }
                            HttpEngine httpEngine = DirectoryApplication.getDirectoryEngineInstance();
                            httpEngine.invokeAsync(
                                    new GetSubOrganizations(organizationId),
                                    4, true, new HttpEngineCallback() {

                                        @Override
                                        public void handleFailure(HttpInvokeItem invokeItem, boolean fromCache) {
                                            // Only a fresh failure ends the loading state; a
                                            // failure reported from cache changes nothing.
                                            if (fromCache == false) {
                                                isPlayAnimation = false;
                                                LoadingView.dismiss();
                                            }
                                        }

                                        @Override
                                        public void handleSuccess(HttpInvokeItem invokeItem, boolean fromCache) {
                                            // 得到子节点
                                            final ArrayList<DirectoryOrganization> directoryOrganizations = ((GetSubOrganizations) invokeItem)
                                                    .getOutput();
                                            // 获取子用户列表
                                            GetOrganizationUsers httpInvoker = new GetOrganizationUsers(
                                                    organizationId);
                                            HttpEngine httpEngine = DirectoryApplication
                                                    .getDirectoryEngineInstance();
                                            httpEngine
                                                    .invokeAsync(
                                                            httpInvoker,
                                                            4,
                                                            true,
                                                            new HttpEngineHandleStatusCallBack(
                                                                    CollaborationHeart
                                                                            .getAppContext(),
                                                                    HttpEngineHandleStatusCallBack.RequestType.LoadingData, true) {
                                                                @Override
                                                                public void handleStatusSuccess(
                                                                        HttpInvokeItem invokeItem1, boolean fromCache1) {
                                                                    // The overlay is dismissed as soon as the users
                                                                    // arrive, before the column is built.
                                                                    LoadingView.dismiss();
                                                                    final ArrayList<DirectoryUser> directoryUsers = ((GetOrganizationUsers) invokeItem1)
                                                                            .getOutput();

                                                                    DirectoryData organizationData;
                                                                    ArrayList<DirectoryData> list = new ArrayList<DirectoryData>();
                                                                    // With no sub-organizations and no users, no column
                                                                    // is added: the last path entry is popped and
                                                                    // touches are re-enabled in the else branch.
                                                                    if ((directoryOrganizations != null && directoryOrganizations
                                                                            .size() > 0)
                                                                            || (directoryUsers != null && directoryUsers
                                                                            .size() > 0)) {
                                                                        // Reaching here means at least one of the two lists
                                                                        // is non-empty. Either list may still be null, so
                                                                        // each loop below skips a null list.
                                                                        for (int index = 0; directoryOrganizations != null && index < directoryOrganizations
                                                                                .size(); index++) {
                                                                            // Organizations come first in the column, users
                                                                            // after them.
                                                                            organizationData = new DirectoryData();
                                                                            organizationData.isDirectory = true;
                                                                            DirectoryOrganization directoryOrganization = directoryOrganizations
                                                                                    .get(index);
                                                                            organizationData.organization = directoryOrganization;
                                                                            list.add(organizationData);
                                                                        }
                                                                        // Top-level users count toward the root label.
                                                                        if (Guid.isNullOrEmpty(organizationId)) {
                                                                            totalUserCount = directoryUsers != null ? directoryUsers.size() : 0;
                                                                        }
                                                                        for (DirectoryUser directoryUser : directoryUsers != null ? directoryUsers : new ArrayList<DirectoryUser>()) {
                                                                            organizationData = new DirectoryData();
                                                                            organizationData.isDirectory = false;
                                                                            organizationData.user = directoryUser;
                                                                            list.add(organizationData);
                                                                        }
                                                                        // 批处理坐标位置
                                                                        Rect selectedRect = null;
                                                                        // The anchor is the selected item of the column this
                                                                        // one hangs from: normally the current last column,
                                                                        // but the one before it when the last column is
                                                                        // already keyed by organizationId.
                                                                        Guid lastGuid = (Guid) _data
                                                                                .keySet()
                                                                                .toArray()[_data
                                                                                .size() - 1];
                                                                        if (lastGuid.equals(organizationId)) {
                                                                            ArrayList<DirectoryData> lastDatas = _data
                                                                                    .get(_data
                                                                                            .keySet()
                                                                                            .toArray()[_data
                                                                                            .size() - 2]);

                                                                            // No break, so with several selected items the last
                                                                            // one wins.
                                                                            for (DirectoryData data : lastDatas) {
                                                                                if (data.isSelected == true) {
                                                                                    selectedRect = data.rect;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            ArrayList<DirectoryData> lastDatas = _data
                                                                                    .get(lastGuid);

                                                                            for (DirectoryData data : lastDatas) {
                                                                                if (data.isSelected == true) {
                                                                                    selectedRect = data.rect;
                                                                                }
                                                                            }
                                                                        }

                                                                        // Without a selected anchor the column is neither
                                                                        // added nor animated.
                                                                        if (selectedRect != null) {
                                                                            // The new column is centred vertically on the anchor
                                                                            // and placed one column to its right. Example with
                                                                            // _itemHeight 192: anchor 0 to 192 and three items
                                                                            // give index_top 96 - 288 = -192, so the items span
                                                                            // -192 to 384.
                                                                            int top = (selectedRect.bottom - selectedRect.top)
                                                                                    / 2 + selectedRect.top;
                                                                            int index_top = top
                                                                                    - (list.size() * _itemHeight)
                                                                                    / 2;
                                                                            int left = selectedRect.left
                                                                                    + _itemWidth;
                                                                            for (DirectoryData data : list) {
                                                                                data.rect = new Rect(left,
                                                                                        index_top, left
                                                                                        + _itemWidth, index_top
                                                                                        + _itemHeight);
                                                                                index_top += _itemHeight;
                                                                            }
                                                                            // A key already in the map keeps its position and
                                                                            // gets the new list; a new key goes to the end.
                                                                            _data.put(organizationId, list);
                                                                            if (list != null
                                                                                    && list.size() > 0) {
                                                                                // 最小值
                                                                                int data_top = list
                                                                                        .get(0).rect.top;
                                                                                // 最大值
                                                                                int data_bottom = list
                                                                                        .get(
                                                                                                list.size() - 1).rect.bottom;
                                                                                // A column taller than the view, or starting above
                                                                                // it, moves the whole tree so its topmost item is at
                                                                                // 0; one running past the bottom moves up by the
                                                                                // overflow; otherwise only the horizontal snap runs.
                                                                                // Example: a column from 1500 to 2300 in a 2000 px
                                                                                // view moves everything up 300.
                                                                                if (data_bottom
                                                                                        - data_top > parentHeight) {
                                                                                    resetChildren(getChildrenViewTop());
                                                                                } else {
                                                                                    if (data_top < 0) {
                                                                                        resetChildren(getChildrenViewTop());
                                                                                    } else if (data_bottom > parentHeight) {
                                                                                        resetChildren(data_bottom
                                                                                                - parentHeight);
                                                                                    } else {
                                                                                        resetChildren(0);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // Nothing to show under this organization, so its
                                                                        // entry at the end of the path is removed.
                                                                        if (_selectedIds != null && (!_selectedIds.isEmpty())) {
                                                                            _selectedIds.remove(_selectedIds.size() - 1);
                                                                        }
                                                                        isPlayAnimation = false;
                                                                    }
                                                                }

                                                                @Override
                                                                public void handleStatusFailure(
                                                                        HttpInvokeItem invokeItem1, boolean fromCache1) {
                                                                    // As with the other failures, only a fresh one ends
                                                                    // the loading state.
                                                                    if (fromCache1 == false) {
                                                                        isPlayAnimation = false;
                                                                        LoadingView.dismiss();
                                                                    }
                                                                }

                                                            });
                                        }
                                    });

                        }

                        @Override
                        public void handleStatusFailure(HttpInvokeItem invokeItem, boolean fromCache) {
                            // A failure from cache shows a dimmed loading overlay over the
                            // Activity and keeps touches blocked; a fresh failure re-enables
                            // touches and hides the overlay.
                            if (fromCache == true) {
                                LoadingView.showAlpha(_context, (Activity) _context, 0.6f);
                            } else {
                                isPlayAnimation = false;
                                LoadingView.dismiss();
                            }
                        }
                    });
        } else {
            // Without an engine nothing loads, so touches are re-enabled at once.
            isPlayAnimation = false;
        }
    }

    /**
     * Receives the id of a tapped user item in place of the default detail screen.
     */
    public interface OnSelectedClickListener {
        void onSelectedClick(Guid id);
    }

    /**
     * Direction of the last column change, read by resetChildren to pick the horizontal target:
     * GoNext after a column is requested, GoBack after one is removed, Refresh as the starting
     * value and when the last column is replaced.
     */
    enum ActionType {
        GoBack,
        Refresh,
        GoNext
    }

}
