package cat.ereza.properbusbcn.beans;

import cat.ereza.properbusbcn.database.entities.Line;

import java.io.Serializable;

/**
 * Class that represents a next arrival, parsed from the server response.
 * This is the POJO used internally by the app, as opposed to ServerTimesNextArrival, which is
 * used only for wrapping the raw server response.
 */
public class NextArrival implements Serializable {
    /**
     * Keep this value fixed while the serialized form stays compatible, since instances may be
     * passed in bundles or intents.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Resolved Line entity, whereas the raw arrival only carries the line id as a string.
     */
    private Line line;

    private int timeLeft;

    private String lineDestination;

    private String source;

    /**
     * Argument order differs from field order: destination comes before timeLeft here.
     */
    public NextArrival(Line line, String lineDestination, int timeLeft, String source) {
        this.line = line;
        this.timeLeft = timeLeft;
        this.lineDestination = lineDestination;
        this.source = source;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getLineDestination() {
        return lineDestination;
    }

    public void setLineDestination(String lineDestination) {
        this.lineDestination = lineDestination;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
