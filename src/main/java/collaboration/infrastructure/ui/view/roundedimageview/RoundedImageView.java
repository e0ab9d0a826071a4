package collaboration.infrastructure.ui.view.roundedimageview; public class RoundedImageView {}
