/*
 * Builds the MyBackupHelper agent the way the platform would, then reads by reflection the private
 * fields of each helper its dispatcher holds and turns them into absolute file paths. The test
 * passes when those paths are exactly the two databases and the default preferences file, and each
 * one already exists after app start.
 */
package cat.ereza.properbusbcn;

import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.preference.PreferenceManager;

import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.LocalDatabaseHelper;
import cat.ereza.properbusbcn.utils.MyBackupHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The backup agent the manifest names. The platform's backup writer is native code that does not
 * run here, so the test reads which files the agent's helpers were given.
 */
public class BackupTest extends AppTest {

    /**
     * Only fields declared on the object's own class are found; getDeclaredField does not look in
     * superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void backupAgentBacksUpTheFilesTheAppWrites() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MyBackupHelper agent = Robolectric.buildBackupAgent(MyBackupHelper.class).create().get();

        Set<File> backedUp = new HashSet<>();
        // Any helper that is not a FileBackupHelper is read as a preferences helper, so a helper
        // of some third kind has no mPrefGroups field and fails the test here.
        for (Object helper : ((Map<?, ?>) field(agent.getDispatcher(), "mHelpers")).values()) {
            if (helper instanceof FileBackupHelper) {
                for (String name : (String[]) field(helper, "mFiles")) {
                    // The helper keeps plain names, so each one is joined to that helper's own
                    // mFilesDir to get the absolute path compared below.
                    backedUp.add(new File((File) field(helper, "mFilesDir"), name));
                }
            } else {
                for (String name : (String[]) field(helper, "mPrefGroups")) {
                    backedUp.add(context.getSharedPreferencesPath(name));
                }
            }
        }

        // Set equality fails both on a missing file and on an extra one, while the same file named
        // by two helpers counts once.
        assertEquals(Set.of(context.getDatabasePath(DatabaseHelper.DATABASE_NAME),
                context.getDatabasePath(LocalDatabaseHelper.DATABASE_NAME),
                context.getSharedPreferencesPath(PreferenceManager.getDefaultSharedPreferencesName(context))),
                backedUp);
        // Being named is not enough: app start must already have written every file.
        for (File file : backedUp) {
            assertTrue(file + " is written", file.exists());
        }
    }
}
