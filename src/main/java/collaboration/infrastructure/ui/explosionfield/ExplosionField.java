package collaboration.infrastructure.ui.explosionfield; public class ExplosionField {}
