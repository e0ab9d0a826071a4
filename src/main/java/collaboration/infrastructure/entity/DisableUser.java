package collaboration.infrastructure.entity;

import android.common.Guid;

import java.util.Date;

/**
 * A user of the corporation as user management lists it, with whether the account is disabled.
 * Two entries are equal when their ids are.
 */
public class DisableUser {
	private Guid id = Guid.empty;
	private String name = "";
	private boolean disabled;
	private Date createdTime;

	public Guid getId() {
		return id;
	}

	public void setId(Guid id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof DisableUser)) return false;
		Guid otherId = ((DisableUser) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
