package collaboration.infrastructure.ui.share; public interface ShareActionCallback {}
