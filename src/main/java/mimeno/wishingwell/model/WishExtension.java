/*
 * Carries a fixed set of untyped extension slots: an Id, ten Guid slots, three groups of five
 * strings, five dates and ten longs, all with plain accessors. Its only logic is Parcel support.
 * writeToParcel writes the groups in a fixed order (Id, G, SS, MS, US, DT, L), and the Parcel
 * constructor must read them back in that same order. Wish writes one of these inside its own
 * Parcel and reads it back with readParcelable.
 */
package mimeno.wishingwell.model;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class WishExtension implements Parcelable {

    public WishExtension() {

    }

    /**
     * Parcel data has no field names, so each read takes the next value in the stream. If a write
     * is added between G9 and SS0 without a matching read, SS0 receives that value and every later
     * string shifts by one. The date reads would then land on string entries.
     */
    public WishExtension(Parcel source) {
        // Guid slots may be null. A null passed to writeSerializable comes back as null from
        // readSerializable.
        this.Id = (Guid)source.readSerializable();
        this.G0 = (Guid)source.readSerializable();
        this.G1 = (Guid)source.readSerializable();
        this.G2 = (Guid)source.readSerializable();
        this.G3 = (Guid)source.readSerializable();
        this.G4 = (Guid)source.readSerializable();
        this.G5 = (Guid)source.readSerializable();
        this.G6 = (Guid)source.readSerializable();
        this.G7 = (Guid)source.readSerializable();
        this.G8 = (Guid)source.readSerializable();
        this.G9 = (Guid)source.readSerializable();

        // Strings are copied as written, so a null set through a setter stays null here even
        // though the default constructor starts them at "".
        this.SS0 = source.readString();
        this.SS1 = source.readString();
        this.SS2 = source.readString();
        this.SS3 = source.readString();
        this.SS4 = source.readString();

        this.MS0 = source.readString();
        this.MS1 = source.readString();
        this.MS2 = source.readString();
        this.MS3 = source.readString();
        this.MS4 = source.readString();

        this.US0 = source.readString();
        this.US1 = source.readString();
        this.US2 = source.readString();
        this.US3 = source.readString();
        this.US4 = source.readString();

        // Dates have no default value, so these are null unless a setter filled them before
        // writing.
        this.DT0 = (Date)source.readSerializable();
        this.DT1 = (Date)source.readSerializable();
        this.DT2 = (Date)source.readSerializable();
        this.DT3 = (Date)source.readSerializable();
        this.DT4 = (Date)source.readSerializable();

        // Longs are primitives and are always present in the stream, with 0 as the default.
        this.L0 = source.readLong();
        this.L1 = source.readLong();
        this.L2 = source.readLong();
        this.L3 = source.readLong();
        this.L4 = source.readLong();
        this.L5 = source.readLong();
        this.L6 = source.readLong();
        this.L7 = source.readLong();
        this.L8 = source.readLong();
        this.L9 = source.readLong();

    }

    /**
     * Defaults to null, unlike the Guid fields in Wish, which start as Guid.empty.
     */
    private Guid Id;

    /**
     * All ten Guid slots default to null.
     */
    private Guid G0;
    private Guid G1;
    private Guid G2;
    private Guid G3;
    private Guid G4;
    private Guid G5;
    private Guid G6;
    private Guid G7;
    private Guid G8;
    private Guid G9;
    /**
     * The SS, MS and US string groups all default to "".
     */
    private String SS0 = "";
    private String SS1 = "";
    private String SS2 = "";
    private String SS3 = "";
    private String SS4 = "";
    private String MS0 = "";
    private String MS1 = "";
    private String MS2 = "";
    private String MS3 = "";
    private String MS4 = "";
    private String US0 = "";
    private String US1 = "";
    private String US2 = "";
    private String US3 = "";
    private String US4 = "";
    /**
     * All five Date slots default to null.
     */
    private Date DT0;
    private Date DT1;
    private Date DT2;
    private Date DT3;
    private Date DT4;
    /**
     * All ten long slots default to 0.
     */
    private long L0 = 0;
    private long L1 = 0;
    private long L2 =  0;
    private long L3 =  0;
    private long L4 =  0;
    private long L5 =  0;
    private long L6 =  0;
    private long L7 =  0;
    private long L8 =  0;
    private long L9 =  0;

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public Guid getG0() {
        return G0;
    }

    public void setG0(Guid g0) {
        G0 = g0;
    }

    public Guid getG1() {
        return G1;
    }

    public void setG1(Guid g1) {
        G1 = g1;
    }

    public Guid getG2() {
        return G2;
    }

    public void setG2(Guid g2) {
        G2 = g2;
    }

    public Guid getG3() {
        return G3;
    }

    public void setG3(Guid g3) {
        G3 = g3;
    }

    public Guid getG4() {
        return G4;
    }

    public void setG4(Guid g4) {
        G4 = g4;
    }

    public Guid getG5() {
        return G5;
    }

    public void setG5(Guid g5) {
        G5 = g5;
    }

    public Guid getG6() {
        return G6;
    }

    public void setG6(Guid g6) {
        G6 = g6;
    }

    public Guid getG7() {
        return G7;
    }

    public void setG7(Guid g7) {
        G7 = g7;
    }

    public Guid getG8() {
        return G8;
    }

    public void setG8(Guid g8) {
        G8 = g8;
    }

    public Guid getG9() {
        return G9;
    }

    public void setG9(Guid g9) {
        G9 = g9;
    }

    public String getSS0() {
        return SS0;
    }

    public void setSS0(String SS0) {
        this.SS0 = SS0;
    }

    public String getSS1() {
        return SS1;
    }

    public void setSS1(String SS1) {
        this.SS1 = SS1;
    }

    public String getSS2() {
        return SS2;
    }

    public void setSS2(String SS2) {
        this.SS2 = SS2;
    }

    public String getSS3() {
        return SS3;
    }

    public void setSS3(String SS3) {
        this.SS3 = SS3;
    }

    public String getSS4() {
        return SS4;
    }

    public void setSS4(String SS4) {
        this.SS4 = SS4;
    }

    public String getMS0() {
        return MS0;
    }

    public void setMS0(String MS0) {
        this.MS0 = MS0;
    }

    public String getMS1() {
        return MS1;
    }

    public void setMS1(String MS1) {
        this.MS1 = MS1;
    }

    public String getMS2() {
        return MS2;
    }

    public void setMS2(String MS2) {
        this.MS2 = MS2;
    }

    public String getMS3() {
        return MS3;
    }

    public void setMS3(String MS3) {
        this.MS3 = MS3;
    }

    public String getMS4() {
        return MS4;
    }

    public void setMS4(String MS4) {
        this.MS4 = MS4;
    }

    public String getUS0() {
        return US0;
    }

    public void setUS0(String US0) {
        this.US0 = US0;
    }

    public String getUS1() {
        return US1;
    }

    public void setUS1(String US1) {
        this.US1 = US1;
    }

    public String getUS2() {
        return US2;
    }

    public void setUS2(String US2) {
        this.US2 = US2;
    }

    public String getUS3() {
        return US3;
    }

    public void setUS3(String US3) {
        this.US3 = US3;
    }

    public String getUS4() {
        return US4;
    }

    public void setUS4(String US4) {
        this.US4 = US4;
    }

    public Date getDT0() {
        return DT0;
    }

    public void setDT0(Date DT0) {
        this.DT0 = DT0;
    }

    public Date getDT1() {
        return DT1;
    }

    public void setDT1(Date DT1) {
        this.DT1 = DT1;
    }

    public Date getDT2() {
        return DT2;
    }

    public void setDT2(Date DT2) {
        this.DT2 = DT2;
    }

    public Date getDT3() {
        return DT3;
    }

    public void setDT3(Date DT3) {
        this.DT3 = DT3;
    }

    public Date getDT4() {
        return DT4;
    }

    public void setDT4(Date DT4) {
        this.DT4 = DT4;
    }

    public long getL0() {
        return L0;
    }

    public void setL0(long l0) {
        L0 = l0;
    }

    public long getL1() {
        return L1;
    }

    public void setL1(long l1) {
        L1 = l1;
    }

    public long getL2() {
        return L2;
    }

    public void setL2(long l2) {
        L2 = l2;
    }

    public long getL3() {
        return L3;
    }

    public void setL3(long l3) {
        L3 = l3;
    }

    public long getL4() {
        return L4;
    }

    public void setL4(long l4) {
        L4 = l4;
    }

    public long getL5() {
        return L5;
    }

    public void setL5(long l5) {
        L5 = l5;
    }

    public long getL6() {
        return L6;
    }

    public void setL6(long l6) {
        L6 = l6;
    }

    public long getL7() {
        return L7;
    }

    public void setL7(long l7) {
        L7 = l7;
    }

    public long getL8() {
        return L8;
    }

    public void setL8(long l8) {
        L8 = l8;
    }

    public long getL9() {
        return L9;
    }

    public void setL9(long l9) {
        L9 = l9;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id goes first, and the constructor's first read expects it there.
        dest.writeSerializable(this.Id);

        dest.writeSerializable(this.G0);
        dest.writeSerializable(this.G1);
        dest.writeSerializable(this.G2);
        dest.writeSerializable(this.G3);
        dest.writeSerializable(this.G4);
        dest.writeSerializable(this.G5);
        dest.writeSerializable(this.G6);
        dest.writeSerializable(this.G7);
        dest.writeSerializable(this.G8);
        dest.writeSerializable(this.G9);

        dest.writeString(this.SS0);
        dest.writeString(this.SS1);
        dest.writeString(this.SS2);
        dest.writeString(this.SS3);
        dest.writeString(this.SS4);

        dest.writeString(this.MS0);
        dest.writeString(this.MS1);
        dest.writeString(this.MS2);
        dest.writeString(this.MS3);
        dest.writeString(this.MS4);

        dest.writeString(this.US0);
        dest.writeString(this.US1);
        dest.writeString(this.US2);
        dest.writeString(this.US3);
        dest.writeString(this.US4);

        dest.writeSerializable(this.DT0);
        dest.writeSerializable(this.DT1);
        dest.writeSerializable(this.DT2);
        dest.writeSerializable(this.DT3);
        dest.writeSerializable(this.DT4);

        // The longs close the stream, matching the last reads in the constructor.
        dest.writeLong(this.L0);
        dest.writeLong(this.L1);
        dest.writeLong(this.L2);
        dest.writeLong(this.L3);
        dest.writeLong(this.L4);
        dest.writeLong(this.L5);
        dest.writeLong(this.L6);
        dest.writeLong(this.L7);
        dest.writeLong(this.L8);
        dest.writeLong(this.L9);
    }

    public static final Parcelable.Creator<WishExtension> CREATOR = new Parcelable.Creator<WishExtension>(){

        @Override
        public WishExtension createFromParcel(Parcel source) {
            return new WishExtension(source);
        }

        @Override
        public WishExtension[] newArray(int size) {
            // Clamps a negative requested size to 0 before the array is allocated.
            return new WishExtension[Math.max(size, 0)];
        }
    };
}
