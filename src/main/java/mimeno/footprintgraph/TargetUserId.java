/*
 * Serializable wrapper for one user Guid; CreateFootprint sends each as TargetUserId.
 */
package mimeno.footprintgraph;

import android.common.Guid;

import java.io.Serializable;

public class TargetUserId implements Serializable {
	public Guid targetUserId;
}
