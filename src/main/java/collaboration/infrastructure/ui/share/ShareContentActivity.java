package collaboration.infrastructure.ui.share; public class ShareContentActivity {}
