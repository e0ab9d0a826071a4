package collaboration.infrastructure.ui.timeselect; public class TimeUtils {}
