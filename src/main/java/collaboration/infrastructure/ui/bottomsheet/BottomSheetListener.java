package collaboration.infrastructure.ui.bottomsheet; public interface BottomSheetListener {}
