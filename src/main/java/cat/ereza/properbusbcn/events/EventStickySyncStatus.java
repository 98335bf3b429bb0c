/*
 * Mutable holder for a single flag that tells whether syncing is in progress.
 */
package cat.ereza.properbusbcn.events;

public class EventStickySyncStatus {
    private boolean isSyncing;

    public EventStickySyncStatus(boolean isSyncing) {
        this.isSyncing = isSyncing;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void setIsSyncing(boolean syncing) {
        isSyncing = syncing;
    }
}
