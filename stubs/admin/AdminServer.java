/*
 * Stand-in for the admin socket server, which commands other machines and is not rebuilt here.
 * It accepts one client at a time, records each chunk of text it receives and sends a given line
 * to the client.
 */
package admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdminServer {

    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();
    private volatile Socket client;
    private volatile PrintWriter out;

    public AdminServer(int port) throws IOException {
        server = new ServerSocket(port);
        Thread accept = new Thread(this::acceptLoop);
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                client = socket;
                out = new PrintWriter(socket.getOutputStream());
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    synchronized (received) {
                        received.add(new String(buffer, 0, len, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // the client went away or the server stopped: wait for the next client
            }
        }
    }

    /** What the clients have sent so far, one entry per chunk read. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void send(String line) {
        out.print(line);
        out.flush();
    }

    public void stop() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
