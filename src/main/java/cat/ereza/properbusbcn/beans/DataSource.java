package cat.ereza.properbusbcn.beans;

import java.io.Serializable;

/**
 * Class that represents a data source of a times response and its status.
 * This is the POJO used internally by the app, as opposed to ServerTimesDataSource, which is
 * used only for wrapping the raw server response.
 */
public class DataSource implements Serializable {

    private String id;

    /**
     * "ok", "obsolete" or "unavailable".
     */
    private String status;

    /**
     * No check is made: any status string is kept, not only the three listed above.
     */
    public DataSource(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
