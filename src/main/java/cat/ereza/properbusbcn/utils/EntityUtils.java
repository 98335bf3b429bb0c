package cat.ereza.properbusbcn.utils;

import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Route;
import cat.ereza.properbusbcn.database.entities.RouteStep;
import cat.ereza.properbusbcn.database.entities.Stop;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class EntityUtils {

    // Fetches all route steps related to one specific stop and parses the lines.
    // (lines of all route steps with stop_id equals to the parameter supplied)
    public static List<Line> getLinesFromStop(Stop stop) {

        QueryBuilder<Line, String> lineQb;
        QueryBuilder<Route, String> routeQb;
        QueryBuilder<RouteStep, Void> routeStepQb;
        try {
            routeStepQb = DatabaseHelper.getHelper().getRouteStepDao().queryBuilder();
            // Route steps at this stop, joined up to routes and then to lines.
            routeStepQb.where().eq(RouteStep.FIELD_STOP_ID, stop.getId());
            routeQb = DatabaseHelper.getHelper().getRouteDao().queryBuilder();
            // The actual JOIN of the routes with the route_step
            routeQb.leftJoin(routeStepQb);
            lineQb = DatabaseHelper.getHelper().getLineDao().queryBuilder();
            // The actual JOIN of the lines with the routes
            lineQb.leftJoin(routeQb);
            // distinct()! Do not repeat lines!
            lineQb.distinct();
            return lineQb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 0 when there are no favorites, so a new favorite gets max plus 1, starting at 1.
     */
    public static int getMaxOrderingInFavoriteStops() {
        try {
            List<FavoriteStop> favorites = LocalDatabaseHelper.getHelper().getFavoriteStopDao()
                    .queryBuilder().orderBy(FavoriteStop.FIELD_ORDERING, false).limit(1L).query();
            if (favorites.isEmpty()) {
                return 0;
            } else {
                return favorites.get(0).getOrdering();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
