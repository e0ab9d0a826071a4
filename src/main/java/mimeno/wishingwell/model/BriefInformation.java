/*
 * Plain holder for a title, short content and an optional longer description, with nothing beyond
 * getters and setters. The two-argument constructor leaves the description null, and the empty
 * constructor leaves all three fields null.
 */
package mimeno.wishingwell.model;

public class BriefInformation {
    String Title;
    String BriefContent;
    String Description;

    public BriefInformation(String title, String briefContent) {
        Title = title;
        BriefContent = briefContent;
    }

    public BriefInformation(String title, String briefContent, String description) {
        Title = title;
        BriefContent = briefContent;
        Description = description;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public BriefInformation() {
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getBriefContent() {
        return BriefContent;
    }

    public void setBriefContent(String briefContent) {
        BriefContent = briefContent;
    }

}
