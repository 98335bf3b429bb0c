/*
 * Keeps the user's own stop lists (favorite and recent stops) in an SQLite database through
 * ORMLite. A shared instance comes from getHelper and opens the database at once. On the first
 * open this creates both tables. DAOs are built on first request and cached until close, which
 * also clears the shared instance.
 */
package cat.ereza.properbusbcn.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cat.ereza.properbusbcn.NextBusApplication;
import cat.ereza.properbusbcn.database.entities.FavoriteStop;
import cat.ereza.properbusbcn.database.entities.RecentStop;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Database helper class used to manage the local storage.
 */
public class LocalDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "next_bus_local.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * Shared instance returned by getHelper; close sets it back to null.
     */
    private static LocalDatabaseHelper instance;

    // DAOs
    private Dao<FavoriteStop, Integer> favoriteStopDao = null;
    private Dao<RecentStop, Integer> recentStopDao = null;

    /**
     * Create common instance of the helper.
     */
    public static LocalDatabaseHelper getHelper() {
        // Built on the first call from the application object, and again on the first call after
        // close.
        if (instance == null)
            instance = new LocalDatabaseHelper(NextBusApplication.getInstance());
        return instance;
    }

    public LocalDatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs only when the database file does not yet exist, so the tables are created once
            // and user data is not wiped on later opens.
            TableUtils.createTable(connectionSource, FavoriteStop.class);
            TableUtils.createTable(connectionSource, RecentStop.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is wrapped, and opening the
            // database fails.
            throw new RuntimeException("Can't create database", e);
        }
        // Called after both tables exist; its body is empty, so new databases start with no rows.
        populateDB(database);
    }

    private void populateDB(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public Dao<FavoriteStop, Integer> getFavoriteStopDao() throws SQLException {
        if (favoriteStopDao == null) {
            favoriteStopDao = getDao(FavoriteStop.class);
        }
        return favoriteStopDao;
    }

    public Dao<RecentStop, Integer> getRecentStopDao() throws SQLException {
        if (recentStopDao == null) {
            recentStopDao = getDao(RecentStop.class);
        }
        return recentStopDao;
    }

    @Override
    public void close() {
        super.close();
        favoriteStopDao = null;
        recentStopDao = null;
        // Cleared so that the next getHelper call opens a new helper instead of this closed one.
        instance = null;
    }

    public void executeInTransaction(Callable<Void> callable) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), callable);
    }
}
