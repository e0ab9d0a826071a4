package collaboration.infrastructure.ui.crop.cropimage; public class CropImageActivity {}
