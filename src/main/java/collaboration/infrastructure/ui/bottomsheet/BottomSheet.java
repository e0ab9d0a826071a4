package collaboration.infrastructure.ui.bottomsheet; public class BottomSheet {}
