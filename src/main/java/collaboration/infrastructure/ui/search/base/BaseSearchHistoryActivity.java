package collaboration.infrastructure.ui.search.base; public class BaseSearchHistoryActivity {}
