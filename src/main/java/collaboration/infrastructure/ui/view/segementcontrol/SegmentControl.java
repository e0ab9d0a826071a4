package collaboration.infrastructure.ui.view.segementcontrol; public class SegmentControl {}
