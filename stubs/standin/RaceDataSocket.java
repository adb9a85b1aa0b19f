// Stand-in for the race maker's websocket data server: each sample race's records, in WebSocketConnection's form.
package standin;

import com.gallato.dataflow.lib.api.data.DataHelper;
import com.gallato.dataflow.lib.api.data.IData;
import com.gallato.dataflow.lib.api.data.IDataLatest;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.subscription.lib.impl.ws.WebSocketConnection;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves on a loopback port the positions (18 or 19), control positions (20) and passings (34) of every sample race:
 * to a client's request the records whose time has come (the stored ones, from the sequence after the client's), then
 * each second the records whose time comes (the live ones). Other types are answered with an empty range.
 */
public final class RaceDataSocket extends WebSocketServer {

    /** Each race's records by type, in sequence order (sequence = place in the list + 1). */
    private final Map<UUID, Map<Integer, List<IData>>> races = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-ws-feed");
        t.setDaemon(true);
        return t;
    });

    private RaceDataSocket(int port, long now) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        for (SampleData.Race race : SampleData.races(now)) {
            RaceFiles files = new RaceFiles(race);
            Map<Integer, List<IData>> byType = new HashMap<>();
            byType.put(files.positions().getType(), Collections.unmodifiableList(files.fixes));
            byType.put(RaceFiles.CONTROL_POSITIONS, files.controlPositions());
            byType.put(RaceFiles.PASSINGS, files.passingRecords());
            races.put(race.id, byType);
        }
    }

    /** Serves the sample data of a start at {@code now} on the port, from when it returns. */
    public static RaceDataSocket start(int port, long now) throws InterruptedException {
        RaceDataSocket server = new RaceDataSocket(port, now);
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        return server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    /** The request: the race id, then per type the last sequence the client has. */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer request) {
        UUID raceId = new UUID(request.getLong(), request.getLong());
        Map<Integer, List<IData>> race = races.get(raceId);
        if (race == null) {
            byte[] text = ("No race " + raceId).getBytes(StandardCharsets.UTF_8);
            conn.send(frame(0, WebSocketConnection.ERROR, text.length).put(text).flip());
            return;
        }
        long now = System.currentTimeMillis();
        Map<Integer, Integer> sent = new LinkedHashMap<>();
        while (request.hasRemaining()) {
            int type = request.getInt();
            int from = (int) request.getLong();
            List<IData> records = race.getOrDefault(type, Collections.emptyList());
            int last = from;
            while (last < records.size() && time(records.get(last)) <= now) {
                last++;
            }
            conn.send(frame(type, WebSocketConnection.RANGE, 16).putLong(from + 1).putLong(last).flip());
            for (int seq = from + 1; seq <= last; seq++) {
                conn.send(record(type, seq, records.get(seq - 1)));
            }
            conn.send(frame(type, WebSocketConnection.END, 0).flip());
            sent.put(type, last);
        }
        conn.setAttachment(clock.scheduleAtFixedRate(() -> {
            long time = System.currentTimeMillis();
            for (Map.Entry<Integer, Integer> e : sent.entrySet()) {
                List<IData> records = race.getOrDefault(e.getKey(), Collections.emptyList());
                int seq = e.getValue();
                while (seq < records.size() && time(records.get(seq)) <= time && conn.isOpen()) {
                    conn.send(record(e.getKey(), ++seq, records.get(seq - 1)));
                }
                e.setValue(seq);
            }
        }, 1, 1, TimeUnit.SECONDS));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Future<?> feed = conn.getAttachment();
        if (feed != null) {
            feed.cancel(false);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("standin: websocket " + ex);
    }

    private static long time(IData record) {
        return record instanceof IDataSequenceTime ? ((IDataSequenceTime) record).getTime()
                : ((IDataLatest) record).getTimestamp();
    }

    private static ByteBuffer frame(int type, byte kind, int body) {
        return ByteBuffer.allocate(5 + body).putInt(type).put(kind);
    }

    private static ByteBuffer record(int type, long seq, IData record) {
        byte[] bytes = DataHelper.dataToBytes(record);
        return frame(type, WebSocketConnection.RECORD, 8 + bytes.length).putLong(seq).put(bytes).flip();
    }
}
