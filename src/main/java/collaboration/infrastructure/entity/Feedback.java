package collaboration.infrastructure.entity;

/**
 * A user's feedback with the device it came from; AddFeedbackItem sends it.
 */
public class Feedback {
	private String text = "";
	private String mobile = "";
	private String network = "";
	private int platform;
	private String deviceNativeId = "";
	private String hardwareInfo = "";
	private String OSInfo = "";
	private String clientVersion = "";
	private String clientChannelName = "";
	private String corporationName = "";
	private String extraJson = "";
	private String attachmentsJson = "";
	private String accountName = "";
	private String userName = "";

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getNetwork() { return network; }
	public void setNetwork(String network) { this.network = network; }
	public int getPlatform() { return platform; }
	public void setPlatform(int platform) { this.platform = platform; }
	public String getDeviceNativeId() { return deviceNativeId; }
	public void setDeviceNativeId(String deviceNativeId) { this.deviceNativeId = deviceNativeId; }
	public String getHardwareInfo() { return hardwareInfo; }
	public void setHardwareInfo(String hardwareInfo) { this.hardwareInfo = hardwareInfo; }
	public String getOSInfo() { return OSInfo; }
	public void setOSInfo(String OSInfo) { this.OSInfo = OSInfo; }
	public String getClientVersion() { return clientVersion; }
	public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
	public String getClientChannelName() { return clientChannelName; }
	public void setClientChannelName(String clientChannelName) { this.clientChannelName = clientChannelName; }
	public String getCorporationName() { return corporationName; }
	public void setCorporationName(String corporationName) { this.corporationName = corporationName; }
	public String getExtraJson() { return extraJson; }
	public void setExtraJson(String extraJson) { this.extraJson = extraJson; }
	public String getAttachmentsJson() { return attachmentsJson; }
	public void setAttachmentsJson(String attachmentsJson) { this.attachmentsJson = attachmentsJson; }
	public String getAccountName() { return accountName; }
	public void setAccountName(String accountName) { this.accountName = accountName; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
}
