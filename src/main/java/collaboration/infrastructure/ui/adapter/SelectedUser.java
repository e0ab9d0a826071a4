/*
 * Wraps a directory user with selection and enabled flags; it starts enabled and unselected.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;

import collaboration.infrastructure.directory.models.DirectoryUser;

public class SelectedUser {
	public Guid userId;
	public DirectoryUser user;
	public boolean enable;
	public boolean isSelected;

	public SelectedUser(Guid userId, DirectoryUser user) {

		this.userId = userId;
		this.user = user;
		this.enable = true;
		this.isSelected = false;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public boolean equals(Object o) {
		// Two objects are equal when their userId matches; a null userId makes the object unequal
		// to everything.
		return userId==null||!(o instanceof SelectedUser)?false:this.userId.equals(((SelectedUser)o).userId);
	
	}
}
