/*
 * Holds report counters and per-level timing figures (count, sum, average, minimum and maximum for
 * L0 and for L1) and moves them between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel share one fixed field order, and copy duplicates the same set of fields, so a
 * new field has to be added in all three places. No method here derives any figure: average,
 * minimum and maximum are stored exactly as a caller sets them.
 */
package mimeno.datacube.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportStatistics implements Parcelable {
    private int ReportCount; // 总回报数量
    private int G0Count; // 定位回报数量

    public int getG0Count() {
        return G0Count;
    }

    public void setG0Count(int g0Count) {
        G0Count = g0Count;
    }

    public int getReportCount() {
        return ReportCount;
    }

    public void setReportCount(int reportCount) {
        ReportCount = reportCount;
    }

    public int getL0Count() {
        return L0Count;
    }

    public void setL0Count(int l0Count) {
        L0Count = l0Count;
    }

    public long getL0Sum() {
        return L0Sum;
    }

    public void setL0Sum(long l0Sum) {
        L0Sum = l0Sum;
    }

    /**
     * Returns the stored value as set. It is not recomputed from L0Sum and L0Count, so a caller
     * that changes either of those must also set the average.
     */
    public long getL0Average() {
        return L0Average;
    }

    public void setL0Average(long l0Average) {
        L0Average = l0Average;
    }

    public long getL0Min() {
        return L0Min;
    }

    public void setL0Min(long l0Min) {
        L0Min = l0Min;
    }

    public long getL0Max() {
        return L0Max;
    }

    public void setL0Max(long l0Max) {
        L0Max = l0Max;
    }

    public int getL1Count() {
        return L1Count;
    }

    public void setL1Count(int l1Count) {
        L1Count = l1Count;
    }

    public long getL1Sum() {
        return L1Sum;
    }

    public void setL1Sum(long l1Sum) {
        L1Sum = l1Sum;
    }

    public long getL1Average() {
        return L1Average;
    }

    public void setL1Average(long l1Average) {
        L1Average = l1Average;
    }

    public long getL1Min() {
        return L1Min;
    }

    public void setL1Min(long l1Min) {
        L1Min = l1Min;
    }

    public long getL1Max() {
         return L1Max;
    }

    public void setL1Max(long l1Max) {
        L1Max = l1Max;
    }

    public int getMS0Count() {
         return MS0Count;
     }
    public void setMS0Count(int MS0Count) { this.MS0Count = MS0Count; }

    public int getUS0Count() {
        return US0Count;
    }

    public void setUS0Count(int US0Count) {
        this.US0Count = US0Count;
    }

    private int L0Count; // L0回报数量
    private long L0Sum; // L0耗费时间总计 毫秒
    private long L0Average; // L0耗费时间平均值 毫秒
    private long L0Min; // L0耗费时间最小值
    private long L0Max; // L0耗费时间最大值
    private int L1Count; // L1回报数量
    private long L1Sum; // L1耗费时间总计 毫秒
    private long L1Average; // L1耗费时间平均值 毫秒
    private long L1Min; // L1耗费时间最小值
    private long L1Max; // L1耗费时间最大值
    private int MS0Count; // 外勤回报数量
    private int US0Count;
    public ReportStatistics(){}
    /**
     * Reads values in exactly the order writeToParcel writes them, which differs from declaration
     * order: G0Count is declared first but comes last. Parcel data carries no field names, so
     * reordering either side shifts every later value into the wrong field.
     */
    protected ReportStatistics(Parcel in) {
        ReportCount = in.readInt();
        L0Count = in.readInt();
        L0Sum = in.readLong();
        L0Average = in.readLong();
        L0Min = in.readLong();
        L0Max = in.readLong();
        L1Count = in.readInt();
        L1Sum = in.readLong();
        L1Average = in.readLong();
        L1Min = in.readLong();
        L1Max = in.readLong();
        MS0Count = in.readInt();
        US0Count = in.readInt();
        G0Count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ReportCount);
        dest.writeInt(L0Count);
        dest.writeLong(L0Sum);
        dest.writeLong(L0Average);
        dest.writeLong(L0Min);
        dest.writeLong(L0Max);
        dest.writeInt(L1Count);
        dest.writeLong(L1Sum);
        dest.writeLong(L1Average);
        dest.writeLong(L1Min);
        dest.writeLong(L1Max);
        dest.writeInt(MS0Count);
        dest.writeInt(US0Count);
        dest.writeInt(G0Count);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field is a primitive, so the returned object shares no state with this one, and
     * changing the copy leaves the original untouched.
     */
    public ReportStatistics copy() {
        ReportStatistics result = new ReportStatistics();
        result.ReportCount = this.ReportCount;
        result.L0Count = this.L0Count;
        result.L0Sum = this.L0Sum;
        result.L0Average = this.L0Average;
        result.L0Min = this.L0Min;
        result.L0Max = this.L0Max;
        result.L1Count = this.L1Count;
        result.L1Sum = this.L1Sum;
        result.L1Average = this.L1Average;
        result.L1Min = this.L1Min;
        result.L1Max = this.L1Max;
        result.MS0Count = this.MS0Count;
        result.US0Count = this.US0Count;
        result.G0Count = this.G0Count;
        return result;
    }

    /**
     * Android looks up this static field by name to rebuild instances. createFromParcel delegates
     * to the Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<ReportStatistics> CREATOR = new Creator<ReportStatistics>() {
        @Override
        public ReportStatistics createFromParcel(Parcel in) {
            return new ReportStatistics(in);
        }

        @Override
        public ReportStatistics[] newArray(int size) {
            return new ReportStatistics[size];
        }
    };
}
