package collaboration.infrastructure.entity;

/**
 * One guide page: its image file and caption.
 */
public class GuideImage {
	public String name = "";
	public String description = "";
	public String filePath = "";
}
