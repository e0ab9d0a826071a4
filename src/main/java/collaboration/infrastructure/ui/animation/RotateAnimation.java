package collaboration.infrastructure.ui.animation; public class RotateAnimation {}
