package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.connection.util.GenericServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Creates the TCP server that receives text GPI commands, one per line:
 * {@code GPI [trigger]:[state]} (the ":[state]" part is optional). Each command fires the
 * trigger on a {@link GPIService}; other lines are ignored.
 */
public final class GPIReceiver {
    private GPIReceiver() {
    }

    /** Returns an unstarted server; call startWithRetry() to listen and destroyConnection() to stop. */
    public static GenericServer createGPIServer(int port, final GPIService service) {
        return new GenericServer(port) {
            @Override
            protected void handleConnection(Socket socket) throws IOException {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    GPIEvent e = parse(line);
                    if (e != null) {
                        service.fireGPI(e);
                    }
                }
            }
        };
    }

    /** Parses one command line; null when it is not a GPI command. */
    static GPIEvent parse(String line) {
        String t = line.trim();
        if (t.length() < 5 || !t.regionMatches(true, 0, "GPI ", 0, 4)) {
            return null;
        }
        String body = t.substring(4).trim();
        int colon = body.lastIndexOf(':');
        String name = colon < 0 ? body : body.substring(0, colon).trim();
        return name.isEmpty() ? null : new GPIEvent(name, colon < 0 ? null : body.substring(colon + 1).trim());
    }
}
