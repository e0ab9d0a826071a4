package collaboration.infrastructure.ui.view; public class NumberProgressBar {}
