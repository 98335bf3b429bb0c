package cat.ereza.properbusbcn.beans;

import cat.ereza.properbusbcn.backend.model.base.ServerError;

import java.io.Serializable;
import java.util.List;

/**
 * Class that represents a parsed times response.
 * This is the POJO used internally by the app, as opposed to ServerTimesResponse, which is
 * used only for wrapping the raw server response.
 */
public class ParsedTimesResponse implements Serializable {

    /**
     * Carries the server status, error and converted lists together, so a consumer can check
     * status or error before reading the lists.
     */
    private String status;
    private ServerError error;
    private List<DataSource> dataSources;
    private List<NextArrival> nextArrivals;

    /**
     * The lists are stored as given, without copying, so later changes by the caller show through
     * the getters.
     */
    public ParsedTimesResponse(String status, ServerError error, List<DataSource> dataSources, List<NextArrival> nextArrivals) {
        this.status = status;
        this.error = error;
        this.dataSources = dataSources;
        this.nextArrivals = nextArrivals;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ServerError getError() {
        return error;
    }

    public void setError(ServerError error) {
        this.error = error;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    public List<NextArrival> getNextArrivals() {
        return nextArrivals;
    }

    public void setNextArrivals(List<NextArrival> nextArrivals) {
        this.nextArrivals = nextArrivals;
    }
}
