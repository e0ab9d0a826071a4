/*
 * Carries a result code and description, one Breeze, and read and total user counts.
 * GetBreezeDetail casts its parsed result to this type.
 */
package mimeno.conchshell.entity;

public class BreezeInfo {

    private int code;
    private String description;
    private Breeze breeze;

    /**
     * The two counters are independent setters; nothing here keeps readUserCount at or below
     * totalUserCount.
     */
    private int readUserCount;
    private int totalUserCount;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Breeze getBreeze() {
        return breeze;
    }

    public void setBreeze(Breeze breeze) {
        this.breeze = breeze;
    }

    public int getReadUserCount() {
        return readUserCount;
    }

    public void setReadUserCount(int readUserCount) {
        this.readUserCount = readUserCount;
    }

    public int getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(int totalUserCount) {
        this.totalUserCount = totalUserCount;
    }
}
