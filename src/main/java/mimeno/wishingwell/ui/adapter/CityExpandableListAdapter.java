/*
 * Provides a two-level expandable list of region headers and their city names from two fixed
 * arrays. Each of the 29 entries in groups lines up by index with the row of children at the same
 * index. Group and child positions are used directly as array indices and as ids. Group and child
 * rows share one layout: a group row gets a background colour, a text colour and an arrow image,
 * and a child row only gets its text set.
 */
package mimeno.wishingwell.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mimeno.wishingwell.ui.R;

public class CityExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Row i holds the cities shown under groups[i], so both arrays must keep the same order and
     * length.
     */
    public String[][] children = {
            {"北京", "上海", "天津", "重庆"},
            {"合肥", "芜湖", "安庆", "蚌埠", "亳州", "巢湖", "池州", "滁州", "阜阳", "黄山", "淮北", "淮南", "六安", "马鞍山", "宿州", "铜陵", "宣城"},
            {"福州", "厦门", "泉州", "龙岩", "宁德", "南平", "莆田", "三明", "漳州"},
            {"兰州", "白银", "定西", "金昌", "酒泉", "平凉", "庆阳", "武威", "天水", "张掖", "甘南", "嘉峪关", "临夏", "陇南"},
            {"广州", "深圳", "珠海", "东莞", "佛山", "惠州", "江门", "中山", "汕头", "湛江", "潮州", "河源", "揭阳", "茂名", "梅州", "清远", "韶关", "汕尾", "阳江", "云浮", "肇庆"},
            {"南宁", "北海", "防城港", "桂林", "柳州", "崇左", "来宾", "梧州", "河池", "玉林", "贵港", "贺州", "钦州", "百色"},
            {"贵阳", "安顺", "遵义", "六盘水", "毕节", "黔东南", "黔西南", "黔南", "同仁"},
            {"海口", "三亚", "白沙县", "保亭县", "昌江县", "澄迈县", "定安县", "东方", "乐东县", "临高县", "陵水县", "琼海", "琼中县", "屯昌县", "万宁", "文昌", "五指山", "儋州"},
            {"石家庄", "保定", "承德", "邯郸", "唐山", "秦皇岛", "沧州", "衡水", "廊坊", "邢台", "张家口"},
            {"郑州", "洛阳", "开封", "许昌", "安阳", "平顶山", "鹤壁", "焦作", "济源", "漯河", "南阳", "濮阳", "三门峡", "商丘", "新乡", "信阳", "驻马店", "周口"},
            {"哈尔滨", "大庆", "齐齐哈尔", "佳木斯", "大兴安岭", "黑河", "鹤岗", "鸡西", "杜丹江", "七台河", "绥化", "双鸭山", "伊春"},
            {"武汉", "襄阳", "十堰", "黄石", "鄂州", "恩施", "黄冈", "荆州", "荆门", "随州", "宜昌", "天门", "潜江", "仙桃", "孝感", "咸宁", "神农架"},
            {"长沙", "岳阳", "湘潭", "常德", "郴州", "衡阳", "怀化", "娄底", "邵阳", "益阳", "永州", "株洲", "张家界", "湘西"},
            {"长春", "吉林", "延边", "白城", "白山", "辽源", "四平", "松原", "通化"},
            {"南京", "苏州", "常州", "连云港", "泰州", "无锡", "徐州", "扬州", "镇江", "淮安", "南通", "宿迁", "盐城"},
            {"南昌", "赣州", "九江", "景德镇", "吉安", "萍乡", "上饶", "新余", "宜春", "鹰潭", "抚州"},
            {"沈阳", "大连", "鞍山", "丹东", "抚顺", "锦州", "营口", "本溪", "朝阳", "阜新", "葫芦岛", "辽阳", "盘锦", "铁岭"},
            {"呼和浩特", "包头", "赤峰", "鄂尔多斯", "乌兰察布", "乌海", "兴安盟", "呼伦贝尔", "通辽", "阿拉善盟", "巴彦淖尔", "锡林郭勒"},
            {"银川", "石嘴山", "固原", "吴忠", "中卫"},
            {"西宁", "黄南", "玉树", "果洛", "海东", "海西", "海南", "海北"},
            {"济南", "青岛", "威海", "烟台", "潍坊", "泰安", "滨州", "德州", "东营", "菏泽", "济宁", "聊城", "临沂", "莱芜", "日照", "淄博", "枣庄"},
            {"太原", "长治", "大同", "晋城", "晋中", "临汾", "吕梁", "朔州", "沂州", "运城", "阳泉"},
            {"西安", "安康", "宝鸡", "汉中", "商洛", "铜川", "渭南", "咸阳", "延安", "榆林"},
            {"成都", "锦阳", "资阳", "巴中", "德阳", "达州", "广安", "广元", "乐山", "泸州", "眉山", "内江", "南充", "攀枝花", "遂宁", "宜宾", "雅安", "自贡", "阿坝", "甘孜", "凉山"},
            {"拉萨", "日喀则", "阿里", "昌都", "林芝", "那曲", "山南"},
            {"乌鲁木齐", "石河子", "吐鲁番", "伊犁", "阿克苏", "阿勒泰", "巴音", "博尔塔拉", "昌吉", "哈密", "和田", "喀什", "克拉玛依", "克孜勒", "塔城"},
            {"昆明", "玉溪", "楚雄", "大理", "红河", "曲靖", "西双版纳", "昭通", "保山", "德宏", "迪庆", "丽江", "临沧", "怒江", "普洱", "文山"},
            {"杭州", "宁波", "嘉兴", "绍兴", "温州", "舟山", "湖州", "金华", "丽水", "台州", "衢州"},
            {"香港", "澳门"}
    };

    /**
     * The header labels; getGroupCount uses this length, and getChildrenCount indexes children
     * with the same positions.
     */
    public String[] groups = { "直辖市", "安徽", "福建", "甘肃", "广东", "广西", "贵州", "海南", "河北", "河南", "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西", "辽宁", "内蒙古",
            "宁夏", "青海", "山东", "山西", "陕西", "四川", "西藏", "新疆", "云南", "浙江", "特别行政区" };
    public Context context;
    private LayoutInflater _inflater = null;
    public CityExpandableListAdapter(Context context) {
        this.context = context;
        _inflater = LayoutInflater.from(context);
    }

    public String[][] getChildren() {
        // Returns the same array the adapter reads, so a change made through it shows in the list
        // once the view refreshes.
        return children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child index doubles as its id; it is unique only within its group.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children[groupPosition].length;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View view = _inflater.inflate(R.layout.brand_item, null);
        TextView textView = (TextView) view.findViewById(R.id.item_title);
        textView.setText(getChild(groupPosition,childPosition).toString());

        return  view;

    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are array indices, so they stay stable only while the arrays keep their declared
        // contents and order.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Same layout as a child row; the colours and arrow set below mark it as a group header.
        View view = _inflater.inflate(R.layout.brand_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        view.setBackgroundColor(context.getResources().getColor(R.color.picked_users_bg));
        TextView textView = (TextView) view.findViewById(R.id.item_title);
        textView.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
        textView.setText(getGroup(groupPosition).toString());
        // The image is shown in both states, and only the drawable changes: a down arrow when
        // expanded, an up arrow when collapsed.
        if (isExpanded) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(R.drawable.arrow_down_2x);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(R.drawable.arrow_up_2x);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every city row can be selected, so click listeners on the list receive child clicks.
        return true;
    }

}
