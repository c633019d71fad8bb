/*
 * Stand-in for the HTTP servers the program names (tile hosts, version file, route files, net radar).
 */
package standin;

import java.io.File;
import java.io.IOException;

public final class TileServer {

    public static TileServer start(int port, File folder) throws IOException {
        return new TileServer();
    }

    public int getPort() {
        return 0;
    }

    public void stop() {
    }
}
