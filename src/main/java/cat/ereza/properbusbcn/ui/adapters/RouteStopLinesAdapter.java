package cat.ereza.properbusbcn.ui.adapters;

import cat.ereza.properbusbcn.database.entities.Line;

import java.util.List;

/**
 * Badges of the lines to transfer to at a route step. Like the map badges, they take no clicks, so
 * a tap goes to the step's card.
 */
public class RouteStopLinesAdapter extends MapLinesAdapter {

    public RouteStopLinesAdapter(List<Line> linesList) {
        // Behaves exactly like MapLinesAdapter, including the disabled grid.
        super(linesList);
    }
}
