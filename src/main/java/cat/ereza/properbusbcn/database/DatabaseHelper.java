/*
 * Keeps the transit data that a server sync delivers in an SQLite database through ORMLite. A
 * shared instance comes from getHelper; it opens the database at once and hands out one DAO per
 * entity, each built on first request and then cached. loadFromModelData replaces the whole
 * dataset in one transaction. It empties every table, inserts companies, fares with their
 * translations, stops, and lines with their routes and ordered steps, then records the sync's data
 * version. close drops the cached DAOs and the shared instance, so the next getHelper call builds
 * everything anew.
 */
package cat.ereza.properbusbcn.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncCompany;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncFare;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncFareTranslation;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncLine;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncResponse;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncRoute;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncStop;
import cat.ereza.properbusbcn.database.entities.Company;
import cat.ereza.properbusbcn.database.entities.Fare;
import cat.ereza.properbusbcn.database.entities.FareTranslation;
import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Route;
import cat.ereza.properbusbcn.database.entities.RouteStep;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.CrashlyticsUtils;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Database helper class used to manage the data synced from the server.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "next_bus_remote.db";

    /**
     * Passed to the open helper so that onUpgrade runs only when this number grows past the one
     * stored in the database file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared instance handed out by getHelper and cleared by close.
     */
    private static DatabaseHelper instance;

    // DAOs
    private Dao<Company, String> companyDao = null;
    /**
     * Each DAO stays null until its getter first runs and again after close.
     */
    private Dao<Fare, Integer> fareDao = null;
    private Dao<FareTranslation, Void> fareTranslationDao = null;
    private Dao<Line, String> lineDao = null;
    private Dao<Route, String> routeDao = null;
    private Dao<RouteStep, Void> routeStepDao = null;
    private Dao<Stop, Integer> stopDao = null;

    /**
     * Create common instance of the helper.
     */
    public static DatabaseHelper getHelper() {
        // Built lazily from the application object on the first call, or on the first call after
        // close has cleared it.
        if (instance == null)
            instance = new DatabaseHelper(NextBusApplication.getInstance());
        return instance;
    }

    public DatabaseHelper(Context context) {
        // The application context is kept rather than the caller's, so a helper held in a static
        // field does not keep an activity or service alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Always open the database on creation
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

    }

    /**
     * getDao builds the DAO once; caching it makes later calls return the same object until close
     * resets the field. The other DAO getters below follow the same pattern.
     */
    public Dao<Company, String> getCompanyDao() throws SQLException {
        if (companyDao == null) {
            companyDao = getDao(Company.class);
        }
        return companyDao;
    }

    public Dao<Fare, Integer> getFareDao() throws SQLException {
        if (fareDao == null) {
            fareDao = getDao(Fare.class);
        }
        return fareDao;
    }

    public Dao<FareTranslation, Void> getFareTranslationDao() throws SQLException {
        if (fareTranslationDao == null) {
            fareTranslationDao = getDao(FareTranslation.class);
        }
        return fareTranslationDao;
    }

    public Dao<Line, String> getLineDao() throws SQLException {
        if (lineDao == null) {
            lineDao = getDao(Line.class);
        }
        return lineDao;
    }

    public Dao<Route, String> getRouteDao() throws SQLException {
        if (routeDao == null) {
            routeDao = getDao(Route.class);
        }
        return routeDao;
    }

    public Dao<RouteStep, Void> getRouteStepDao() throws SQLException {
        if (routeStepDao == null) {
            routeStepDao = getDao(RouteStep.class);
        }
        return routeStepDao;
    }

    public Dao<Stop, Integer> getStopDao() throws SQLException {
        if (stopDao == null) {
            stopDao = getDao(Stop.class);
        }
        return stopDao;
    }

    /**
     * Left empty, so raising DATABASE_VERSION changes no tables by itself.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    @Override
    public void close() {
        // The parent closes the connection first; the cached DAOs are then dropped because they
        // belong to that connection.
        super.close();
        companyDao = null;
        fareDao = null;
        fareTranslationDao = null;
        lineDao = null;
        routeDao = null;
        routeStepDao = null;
        stopDao = null;
        // A later getHelper call then creates and opens a fresh helper instead of returning this
        // closed one.
        instance = null;
    }

    public void loadFromModelData(ServerSyncResponse syncResponse) throws SQLException {
        // Everything in the callable commits together; if any step throws, the transaction rolls
        // back and the tables keep their earlier rows.
        executeInTransaction(() -> {
            // Every table is emptied before any insert, so this is a full replacement rather than
            // a merge; running the same sync twice gives the same contents.
            TableUtils.clearTable(getConnectionSource(), Company.class);
            TableUtils.clearTable(getConnectionSource(), Fare.class);
            TableUtils.clearTable(getConnectionSource(), FareTranslation.class);
            TableUtils.clearTable(getConnectionSource(), Line.class);
            TableUtils.clearTable(getConnectionSource(), Route.class);
            TableUtils.clearTable(getConnectionSource(), RouteStep.class);
            TableUtils.clearTable(getConnectionSource(), Stop.class);

            for (ServerSyncCompany company : syncResponse.getResult().getCompanies()) {
                getCompanyDao().create(new Company(company.getId(), company.getName()));
            }

            for (ServerSyncFare fare : syncResponse.getResult().getFares()) {
                Fare dbFare = new Fare(fare.getId(), fare.getPrice1Zone(), fare.getPrice2Zones(), fare.getPrice3Zones(),
                        fare.getPrice4Zones(), fare.getPrice5Zones(), fare.getPrice6Zones(), fare.getImageUrl(),
                        getFareTypeFromString(fare.getType()));
                // The fare row is written before its translations because each translation stores
                // a reference to dbFare.
                getFareDao().create(dbFare);
                for (ServerSyncFareTranslation translation : fare.getTranslations()) {
                    getFareTranslationDao().create(new FareTranslation(dbFare, translation.getCode(), translation.getName(),
                            translation.getShortDescription(), translation.getLongDescription(), translation.getHowToBuy()));
                }
            }

            // Stops are inserted before the lines so that the route steps written later refer to
            // stop ids that already exist.
            for (ServerSyncStop stop : syncResponse.getResult().getStops()) {
                getStopDao().create(new Stop(stop.getId(), stop.getName(), stop.getLatitude(), stop.getLongitude(),
                        getStopTypeFromString(stop.getType())));
            }

            for (ServerSyncLine line : syncResponse.getResult().getLines()) {
                // Companies are already stored at this point, so the line's company is looked up
                // by id; an id with no matching company gives a null company.
                Line dbLine = new Line(line.getId(), line.getName(), line.getFgColor(), line.getBgColor(),
                        getCompanyDao().queryForId(line.getCompanyId()));
                getLineDao().create(dbLine);
                for (ServerSyncRoute route : line.getRoutes()) {
                    Route dbRoute = new Route(route.getId(), route.getName(), dbLine);
                    getRouteDao().create(dbRoute);
                    // The list index becomes the step's position; for stops [12, 34, 56] the steps
                    // get positions 0, 1 and 2 in route order.
                    for (int i = 0; i < route.getStops().size(); i++) {
                        // The step references the stop only by its id
                        getRouteStepDao().create(new RouteStep(dbRoute, new Stop(route.getStops().get(i)), i));
                    }
                }
            }

            // Update shared preferences and crashlytics info
            SharedPreferencesUtils.setLong("cached_data_version",
                syncResponse.getDataVersion());
            // The same version goes to Crashlytics so that crash reports show which dataset was
            // loaded.
            CrashlyticsUtils.setLong("cached_data_version",
                syncResponse.getDataVersion());

            // Update data version in analytics
            AnalyticsHelper.trackProperties();

            // Callable<Void> must return something, and null is the only Void value.
            return null;
        });
    }

    /**
     * Maps the server's fare type text to the enum; any unknown text falls back to OTHER, and a
     * null string throws NullPointerException from the switch.
     */
    private Fare.FareType getFareTypeFromString(String string) {
        switch (string) {
            case  "common": { return Fare.FareType.COMMON; }
            case  "touristic": { return Fare.FareType.TOURISTIC; }
            case  "special_families": { return Fare.FareType.SPECIAL_FAMILIES; }
            case  "other":
            default: { return Fare.FareType.OTHER; }
        }
    }

    /**
     * Maps the server's stop type text; unrecognised values become BUS_STICK, and a null string
     * throws NullPointerException.
     */
    private Stop.StopType getStopTypeFromString(String string) {
        switch (string) {
            case  "metro_tmb": { return Stop.StopType.METRO_TMB; }
            case  "metro_fgc": { return Stop.StopType.METRO_FGC; }
            case  "train_rodalies": { return Stop.StopType.TRAIN_RODALIES; }
            case  "train_fgc": { return Stop.StopType.TRAIN_FGC; }
            case  "tram": { return Stop.StopType.TRAM; }
            case  "bus_shelter": { return Stop.StopType.BUS_SHELTER; }
            case  "bus_solar": { return Stop.StopType.BUS_SOLAR; }
            case  "bus_stick":
            default: { return Stop.StopType.BUS_STICK; }
        }
    }

    /**
     * Runs the callable on this helper's connection in one transaction, which commits when it
     * returns and rolls back when it throws.
     */
    public void executeInTransaction(Callable<Void> callable) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), callable);
    }
}
