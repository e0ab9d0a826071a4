package com.garmedor.taskforce.entity;

import android.common.Guid;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's tags for tasks. The tags of a task are kept as their names between bars, so
 * a name holds no bar. isSelected is the screen's own and never sent.
 */
public class Note implements Parcelable {
	public Guid id = Guid.empty;
	public String name = "";
	public String description = "";
	public int type;
	public int position;
	public boolean isSelected;

	public Note() {
	}

	protected Note(Parcel in) {
		id = (Guid) in.readSerializable();
		name = in.readString();
		description = in.readString();
		type = in.readInt();
		position = in.readInt();
		isSelected = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(type);
		dest.writeInt(position);
		dest.writeInt(isSelected ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Note> CREATOR = new Creator<Note>() {
		@Override
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
}
