// Host stand-in: runs the app's server stand-in (stubs/server/server.py) for starts and tests.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A running server stand-in on 127.0.0.1, on a free port.
 */
public class ServerStandIn {

    private final Process process;
    private final String url;

    /**
     * A server stand-in on the given data file.
     */
    public ServerStandIn(String dataFile) throws IOException {
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data", dataFile)
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on ")) {
            process.destroy();
            throw new IOException("Server stand-in did not start: " + line);
        }
        url = line.substring("listening on ".length()) + "v5/";
    }

    /**
     * The base URL for the app's "server_url" setting.
     */
    public String getUrl() {
        return url;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
