package collaboration.infrastructure.ui.search.base; public class BaseSearchResultActivity {}
