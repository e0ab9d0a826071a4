package collaboration.infrastructure.ui.timeselect; public class BeginEndTimeSelectActivity {}
