/*
 * Mutable value object holding two flags, whether a search view is expanded and whether a stop is
 * being opened, set in the constructor and changeable through setters.
 */
package cat.ereza.properbusbcn.events;

public class EventSearchViewExpanded {
    /**
     * Both flags default to false only until the constructor overwrites them; every instance gets
     * explicit values.
     */
    private boolean isExpanded, isOpeningStop;

    public EventSearchViewExpanded(boolean isExpanded, boolean isOpeningStop) {
        this.isExpanded = isExpanded;
        this.isOpeningStop = isOpeningStop;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean expanded) {
        this.isExpanded = expanded;
    }

    public boolean isOpeningStop() {
        return isOpeningStop;
    }

    public void setIsOpeningStop(boolean openingStop) {
        this.isOpeningStop = openingStop;
    }
}
