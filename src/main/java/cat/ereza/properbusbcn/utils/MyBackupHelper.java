/*
 * Backup agent that registers three helpers: one for the default preferences file and one for each
 * of the two database files. Each helper is stored under its own key. getFilesDir is overridden so
 * that FileBackupHelper, which resolves file names against that directory, finds the databases.
 */
package cat.ereza.properbusbcn.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;

import java.io.File;

public class MyBackupHelper extends BackupAgentHelper {
    static final String BACKUP_KEY_PREFERENCES = "cat.ereza.properbusbcn_preferences";
    static final String BACKUP_KEY_STATIC_DATABASE = "cat.ereza.properbusbcn_staticdb";
    static final String BACKUP_KEY_LOCAL_DATABASE = "cat.ereza.properbusbcn_localdb";

    // Allocate the helpers and add them to the backup agent
    @Override
    public void onCreate() {
        // The file name is the package name plus "_preferences", which is the file name
        // PreferenceManager uses for the default preferences.
        SharedPreferencesBackupHelper preferences_helper = new SharedPreferencesBackupHelper(this, this.getPackageName() + "_preferences");
        FileBackupHelper static_db_helper = new FileBackupHelper(this, DatabaseHelper.DATABASE_NAME);
        FileBackupHelper local_db_helper = new FileBackupHelper(this, LocalDatabaseHelper.DATABASE_NAME);
        addHelper(BACKUP_KEY_PREFERENCES, preferences_helper);
        addHelper(BACKUP_KEY_STATIC_DATABASE, static_db_helper);
        addHelper(BACKUP_KEY_LOCAL_DATABASE, local_db_helper);
    }

    // Points file backups at the databases directory
    @Override
    public File getFilesDir(){
        // Any name gives the databases directory as its parent; this key is used only to build
        // that path.
        File path = getDatabasePath(BACKUP_KEY_STATIC_DATABASE);
        return path.getParentFile();
    }

}
