package collaboration.infrastructure.ui.search.historydb; public interface SearchHistoryHelperInterface {}
