// Stand-in for the game's score server (a game's server is not rebuilt here): plain Java SE on localhost.
// Reads ScoreSubmitter's request, records the score of types 1 and 101, answers the best scores of that game.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

    static final byte[] KEY = "YOUR_AUTH_KEY".getBytes();

    final Map<String, List<String[]>> scores = new HashMap<String, List<String[]>>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        byte[] request = body.toByteArray();
        ByteArrayInputStream bis = new ByteArrayInputStream(request);
        DataInputStream dis = new DataInputStream(bis);
        int type = dis.readInt();
        String gameId = dis.readUTF();
        dis.readUTF();
        for (int i = request.length - bis.available(); i < request.length; i++) {
            request[i] ^= KEY[i % KEY.length];
        }
        dis = new DataInputStream(new ByteArrayInputStream(request, request.length - bis.available(), bis.available()));
        Map<String, String> params = new HashMap<String, String>();
        while (dis.available() > 0) {
            params.put(dis.readUTF(), dis.readUTF());
        }
        if (!scores.containsKey(gameId)) {
            scores.put(gameId, new ArrayList<String[]>());
        }
        List<String[]> list = scores.get(gameId);
        if (type == 1 || type == 101) {
            String[] entry = {params.get("playerName"), params.get("score")};
            int at = 0;
            while (at < list.size() && Integer.parseInt(list.get(at)[1]) >= Integer.parseInt(entry[1])) {
                at++;
            }
            list.add(at, entry);
        }
        int n = Math.min(list.size(), Integer.parseInt(params.get("ap-numReturnedScores")));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(answer);
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            dos.writeUTF(list.get(i)[0]);
            dos.writeUTF(list.get(i)[1]);
        }
        exchange.sendResponseHeaders(200, answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }
}
