package collaboration.infrastructure.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide pages shown at start, and how long each stays before the next.
 */
public class GuideGroup {
	public List<GuideImage> images = new ArrayList<GuideImage>();
	public int SwithIntervalInMilliseconds;
}
