package collaboration.infrastructure.ui.at; public class AtUsersEntity {}
