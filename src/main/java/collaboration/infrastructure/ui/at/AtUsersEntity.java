package collaboration.infrastructure.ui.at;

import android.common.Guid;

/**
 * A user mentioned in a message being written: who, and where the mention stands in the text
 * (startIndex just after the '@', endIndex one past its end).
 */
public class AtUsersEntity {

    public boolean isAtString;
    public Guid userId;
    public String userName;
    public int startIndex;
    public int endIndex;
}
