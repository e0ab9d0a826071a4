package collaboration.infrastructure.ui.albumutils; public class BitmapCache {}
