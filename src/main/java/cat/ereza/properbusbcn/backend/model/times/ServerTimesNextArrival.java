/*
 * Gson target for one upcoming arrival in the server's times reply, holding the line id, its
 * destination, the time left and the source string, each bound to a snake_case JSON key by
 * @SerializedName so the Java field names can differ from the wire names.
 */
package cat.ereza.properbusbcn.backend.model.times;

import com.google.gson.annotations.SerializedName;

public class ServerTimesNextArrival {

    @SerializedName("id")
    private String lineId;

    @SerializedName("destination")
    private String lineDestination;

    /**
     * Left at 0 when the JSON has no time_left key, because Gson keeps a primitive's default for
     * absent keys.
     */
    @SerializedName("time_left")
    private int timeLeft;

    @SerializedName("source")
    private String source;

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public String getLineDestination() {
        return lineDestination;
    }

    public void setLineDestination(String lineDestination) {
        this.lineDestination = lineDestination;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
