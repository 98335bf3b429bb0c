/*
 * Carries no data; only its type signals that fares must reload.
 */
package cat.ereza.properbusbcn.events;

public class EventStickyMustReloadFares {
    public EventStickyMustReloadFares() {
        // Intentional
    }
}
