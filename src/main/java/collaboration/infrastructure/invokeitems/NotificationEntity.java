package collaboration.infrastructure.invokeitems;

import android.common.Guid;

/**
 * The unread state of one app module for a user: a count, a flag and the module's own JSON.
 */
public class NotificationEntity {
	private Guid appModuleId = Guid.empty;
	private int number;
	private boolean flag;
	private String json;

	public void setAppModuleId(Guid appModuleId) {
		this.appModuleId = appModuleId;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
