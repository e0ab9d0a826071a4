package collaboration.infrastructure.ui.util; public class DeviceUtil {}
