package cat.ereza.properbusbcn.utils;

/**
 * Which of the three list states a screen is showing.
 */
public enum LayoutState {
    LOADING, // The view is only showing the "loading" message.
    NORMAL, // The data is shown normally, nothing special to say...
    EMPTY // The search returned no results, show an empty view.
}
