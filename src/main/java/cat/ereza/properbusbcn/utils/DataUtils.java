package cat.ereza.properbusbcn.utils;

import cat.ereza.properbusbcn.backend.ServerAccess;
import cat.ereza.properbusbcn.backend.model.times.ServerTimesDataSource;
import cat.ereza.properbusbcn.backend.model.times.ServerTimesNextArrival;
import cat.ereza.properbusbcn.backend.model.times.ServerTimesResponse;
import cat.ereza.properbusbcn.beans.DataSource;
import cat.ereza.properbusbcn.beans.NextArrival;
import cat.ereza.properbusbcn.beans.ParsedTimesResponse;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Line;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataUtils {

    // Converts the response from the server into a parsed object which the app can use to update
    // the UI. The response is the same, but instead of pure Gson objects, this is a bean containing
    // business objects, such as valid NextArrivals instead of the NextArrivals model from Gson.
    public static ParsedTimesResponse parseServerTimesResponse
    (ServerTimesResponse response, int stopId) {
        final String status = response.getStatus();
        // Any status other than "ok" falls back to local data only, with an empty list of data
        // sources.
        if (status.equals(ServerAccess.STATUS_OK)) {

            // Informations about the next arrivals
            final List<NextArrival> firstPartNextArrivals = new ArrayList<>();
            for (ServerTimesNextArrival nextArrival : response.getResult().getNextArrivals()) {
                Line line;
                try {
                    // Database errors are rethrown unchecked, so a broken database crashes the
                    // caller instead of showing partial times.
                    line = DatabaseHelper.getHelper().getLineDao().queryForId(nextArrival.getLineId());
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                // A line the server knows but the local database does not is still shown, in black
                // and white with no name data.
                if (line == null) {
                    line = new Line();
                    line.setId(nextArrival.getLineId());
                    line.setBgColor("#000000");
                    line.setFgColor("#FFFFFF");
                }
                firstPartNextArrivals.add(new NextArrival(line, nextArrival.getLineDestination(),
                        nextArrival.getTimeLeft(), nextArrival.getSource()));
            }

            final List<NextArrival> localNextArrivals = getFakeNextArrivalsFromLocal(stopId);

            final List<NextArrival> finalNextArrivals = new ArrayList<>();

            // Two cases
            // Case 1. Check all lines in first part, ensure they are "ideal". Metro has priority over local!
            for (NextArrival nextArrival : firstPartNextArrivals) {
                // The local destination replaces the server's only when the line has exactly one
                // local ending and its ID does not start with "T". Otherwise the server's
                // destination is kept because it would be ambiguous. The else branch also adds the
                // arrival unchanged.
                if (!lineExistsMoreThanOneTime(localNextArrivals, nextArrival.getLine().getId()) &&
                        !nextArrival.getLine().getId().startsWith("T")) {
                    // Easy, just fill in the destination and add to final list
                    for (NextArrival localNextArrival : localNextArrivals) {
                        if (localNextArrival.getLine().getId().equals(nextArrival.getLine().getId())) {
                            nextArrival.setLineDestination(localNextArrival.getLineDestination());
                        }
                    }
                    finalNextArrivals.add(nextArrival);
                } else {
                    // nextArrival is probably taken by a local line. It's the server's mistake!
                    finalNextArrivals.add(nextArrival);
                }
            }
            // Case 2. Add lines from second part if not in the first part
            for (NextArrival localNextArrival : localNextArrivals) {
                // Local lines missing from the server reply are added with time -1 and source
                // "LOCAL", after all server arrivals.
                boolean exists = false;
                for (NextArrival firstPartNextArrival : firstPartNextArrivals) {
                    if (firstPartNextArrival.getLine().getId().equals(localNextArrival.getLine().getId())) exists = true;
                }
                if (!exists) {
                    finalNextArrivals.add(localNextArrival);
                }
            }

            // Parsing informations about the data sources
            List<DataSource> dataSources = new ArrayList<>();
            for (ServerTimesDataSource dataSource : response.getResult().getDataSources()) {
                dataSources.add(new DataSource(dataSource.getId(), dataSource.getStatus()));
            }

            // Server arrivals come first, in server order, followed by local-only lines ordered by
            // line ID and name.
            return new ParsedTimesResponse(status, response.getError(), dataSources, finalNextArrivals);

        } else {
            // Only local data is available

            List<NextArrival> localNextArrivals = getFakeNextArrivalsFromLocal(stopId);
            return new ParsedTimesResponse(status, response.getError(), new ArrayList<DataSource>(), localNextArrivals);

        }
    }

    private static boolean lineExistsMoreThanOneTime(List<NextArrival> nextArrivals, String lineId) {
        int count = 0;
        for (NextArrival nextArrival : nextArrivals) {
            if (nextArrival.getLine().getId().equals(lineId)) count++;
        }
        return count > 1;
    }

    /**
     * stopId is concatenated into the SQL; it is an int, so only digits can reach the query.
     */
    private static List<NextArrival> getFakeNextArrivalsFromLocal(int stopId) {
        // Fake arrivals from local data. To keep compatibility, we create "fake" NextArrival objects.
        // In short: this is the list of lines going through the specified stop, with their final
        // destination as a string, as they appear it the stop in the official bus stops.
        final String query =
                "SELECT l.id, s.name " +
                        "FROM route_step rs " +
                        "LEFT JOIN route r ON rs.route_id=r.id " +
                        "LEFT JOIN stop s ON rs.stop_id=s.id " +
                        "LEFT JOIN line l ON r.line_id=l.id " +
                        "WHERE rs.route_id IN " +
                        "(SELECT route_id FROM route_step rs2 " +
                        "WHERE rs2.stop_id=" + stopId + ") " +
                        "AND NOT EXISTS " +
                        "(SELECT route_id FROM route_step rs3 " +
                        "WHERE rs3.ordering>rs.ordering " +
                        "AND rs3.route_id=rs.route_id) " +
                        // Just this stop to avoid the "local" problem in Glòries. Override for H10 and
                        // Tarragona, that do a Z-shape.
                        "AND (rs.stop_id<>" + stopId + " OR " +
                        "(NOT EXISTS (SELECT route_id FROM route_step rs4 " +
                        "LEFT JOIN route r2 ON rs4.route_id=r2.id " +
                        "WHERE rs4.route_id<>rs.route_id AND r2.line_id=r.line_id " +
                        "AND rs4.stop_id=" + stopId + "))) " +
                        "ORDER BY r.line_id, s.name";
        // Rows are the last stop of every route passing this stop, one per line and destination. A
        // line with two terminals gives two rows.
        List<NextArrival> localNextArrivals = new ArrayList<>();
        try {
            GenericRawResults<String[]> rawResults =
                    DatabaseHelper.getHelper().getRouteStepDao().queryRaw(query);
            List<String[]> results = rawResults.getResults();
            // The results have the form <{Line.Id, Stop.name}>, which is OK
            for (String[] s : results) {
                // s[0] = id de línia. s[1]=nom de l'estació.
                Line line = new Line();
                line.setId(s[0]); // Line ID
                // refresh loads the rest of the line from the database by its ID; unknown IDs
                // leave only the ID set.
                DatabaseHelper.getHelper().getLineDao().refresh(line);
                localNextArrivals.add(new NextArrival(
                        line,
                        s[1],
                        -1,
                        "LOCAL"
                ));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return localNextArrivals;
    }

    public static boolean isAnyDataSourceUnavailable(List<DataSource> dataSources) {
        for (DataSource source : dataSources) {
            // An empty list returns false here but true in areAllDataSourcesUnavailable.
            if (source.getStatus().equals("unavailable") || source.getStatus().equals("obsolete")) return true;
        }
        return false;
    }

    public static boolean areAllDataSourcesUnavailable(List<DataSource> dataSources) {
        for (DataSource source : dataSources) {
            if (!source.getStatus().equals("unavailable") && !source.getStatus().equals("obsolete")) return false;
        }
        return true;
    }

}
