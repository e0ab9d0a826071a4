package collaboration.infrastructure.ui.util; public class ShareDomainWhite {}
