package collaboration.infrastructure.ui.download; public class AudioDownloadPool {}
