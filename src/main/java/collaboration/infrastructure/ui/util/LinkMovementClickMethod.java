package collaboration.infrastructure.ui.util; public class LinkMovementClickMethod {}
