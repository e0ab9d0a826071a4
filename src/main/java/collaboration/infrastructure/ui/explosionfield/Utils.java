package collaboration.infrastructure.ui.explosionfield; public class Utils {}
