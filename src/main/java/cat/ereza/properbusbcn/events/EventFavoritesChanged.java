/*
 * Carries no data; only its type signals that favorites changed.
 */
package cat.ereza.properbusbcn.events;

public class EventFavoritesChanged {
    public EventFavoritesChanged() {
        // Intentional
    }
}
