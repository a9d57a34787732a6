/*
 * Sends one score request to a server over HTTP. buildRequest serialises the request into payload
 * with DataOutputStream, then starts run() on a new thread. run() posts the bytes and hands the
 * response, or null on any failure, to GameUtils.displayable.handleResponse. gameId and playerId,
 * plus playerName and scoreValue for types 1 and 101, must be set before buildRequest, because
 * writeUTF of null throws and then nothing is sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSubmitter implements Runnable {

    public String url;
    public int requestType;
    /**
     * Extra key/value pairs written after the fixed ones; keys carry an ep- or ap- prefix, and a
     * repeated name overwrites the earlier value.
     */
    public Hashtable extraParams = new Hashtable();
    public String scoreValue;
    public String scoreGroup = "score";
    public String playerId;
    public String playerName;
    public String gameId;
    public int headerLength;
    public byte[] payload;

    public ScoreSubmitter(String u, int reqtype, String playerid, String gameid) {
        url = u;
        requestType = reqtype;
        playerId = playerid;
        gameId = gameid;
    }

    public void addEntryParam(String name, String value) {
        extraParams.put("ep-" + name, value);
    }

    public void addAppParam(String name, String value) {
        extraParams.put("ap-" + name, value);
    }

    public void buildRequest() {
        try {
            long started = System.currentTimeMillis();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(requestType);
            dos.writeUTF(gameId);
            dos.writeUTF(playerId);
            // Bytes up to here (type, game id, player id) are sent as written; run() transforms
            // everything after them.
            headerLength = baos.size();
            switch (requestType) {
                case 101:
                case 1:
                    dos.writeUTF("playerName");
                    dos.writeUTF(playerName);
                    dos.writeUTF("scoreGroup");
                    dos.writeUTF(scoreGroup);
                    dos.writeUTF("score");
                    dos.writeUTF(scoreValue);
                    break;
            }
            dos.writeUTF("ap-numReturnedScores");
            dos.writeUTF("5");
            dos.writeUTF("requestId");
            // The start time in milliseconds serves as the request id.
            dos.writeUTF("" + started);
            // Hashtable enumeration order is unspecified, so the extra pairs have no fixed order
            // in the payload.
            for (Enumeration e = extraParams.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = (String) extraParams.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }
            payload = baos.toByteArray();
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    public void run() {
        byte[] response = null;
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            // XOR everything after the header with the key
            final String authKey = "YOUR_AUTH_KEY";
            if (authKey != null && authKey.length() > 0) {
                byte[] authKeyBytes = authKey.getBytes();
                // Each byte from headerLength on is XORed with the key byte at its absolute index
                // modulo the key length, not its offset from the header. payload is changed in
                // place, so run() must not be repeated on the same array.
                for (int i = headerLength; i < payload.length; i++) {
                    payload[i] ^= authKeyBytes[i % authKeyBytes.length];
                }
            }
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Length", Integer.toString(payload.length));
            conn.setRequestProperty("Connection", "close");
            OutputStream os = conn.openOutputStream();
            os.write(payload);
            os.close();
            DataInputStream dis = conn.openDataInputStream();
            // The status is read after the stream is opened; anything but 200 becomes an
            // exception, so response stays null.
            int respCode = conn.getResponseCode();
            if (respCode != HttpConnection.HTTP_OK) {
                dis.close();
                throw new Exception("Server error: " + respCode);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = dis.read()) != -1) {
                baos.write(i);
            }
            response = baos.toByteArray();
            baos.close();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs whether or not the exchange worked, so the caller always gets a call.
        GameUtils.displayable.handleResponse(response);
    }
}
