/*
 * Empty type with no fields or behavior; its class alone carries meaning.
 */
package cat.ereza.properbusbcn.events;

public class EventCloseActionView {}
