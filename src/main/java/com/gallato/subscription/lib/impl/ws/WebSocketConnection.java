package com.gallato.subscription.lib.impl.ws;

import com.gallato.dataflow.lib.api.ProviderCreationException;
import com.gallato.dataflow.lib.api.data.ControlPosition;
import com.gallato.dataflow.lib.api.data.DataCompetitorPositionRaw;
import com.gallato.dataflow.lib.api.data.DataCompetitorPositionSnapped;
import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.IInternalStatusListener;
import com.gallato.subscription.lib.impl.Subscriptions;
import com.gallato.subscription.lib.impl.competitor.PositionReceiver;
import com.gallato.subscription.lib.impl.competitor.PositionSnapped;
import com.gallato.subscription.lib.impl.control.ControlPassingsReceiver;
import com.gallato.subscription.lib.impl.gms.GMSSubscriptionsReceiver;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Connection to a websocket data source: it asks for the race's data of the subscribed types and
 * hands what comes back to the APIMessagesSender. A lost connection is opened again after the
 * ReconnectionPolicy's delay and asks from the sequences already loaded.
 * <p>
 * The messages, binary and big-endian. The client's request, once per connection: the race id
 * (16 bytes), then per data type an int type and a long, the last sequence it has loaded (0 for
 * none). The server's frames: an int type, a byte kind, then by kind: {@link #RANGE} a long first
 * and a long last, the stored sequences that follow (none when last &lt; first); {@link #RECORD} a
 * long sequence, then the record in its type's byte form (18, 19, 20: the IDataSequenceTime form
 * of DataCompetitorPositionRaw, DataCompetitorPositionSnapped, ControlPosition; 34: the
 * IDataLatest form of DataControlsPassed); {@link #END} the stored records of the type are all
 * sent, records after it are live; {@link #ERROR} a UTF-8 text.
 */
public class WebSocketConnection extends WebSocketListener {

    public static final byte RANGE = 1;
    public static final byte RECORD = 2;
    public static final byte END = 3;
    public static final byte ERROR = 4;

    private final Request request;
    private final IRace race;
    private final IInternalStatusListener internalStatusListener;
    private final Subscriptions subscriptions;
    private final GMSSubscriptionsReceiver gmsSubscriptions;
    private final OkHttpClient client = new OkHttpClient();
    private final ReconnectionPolicy reconnectionPolicy = new ReconnectionPolicy();
    private final ScheduledExecutorService reconnections = Executors.newSingleThreadScheduledExecutor();
    private APIMessagesSender sender;
    private LoadingProgress progress;
    private WebSocket socket;
    private boolean open;
    private boolean stopped;

    public WebSocketConnection(URI uri, IRace race, IInternalStatusListener internalStatusListener,
            Subscriptions subscriptions, GMSSubscriptionsReceiver gmsSubscriptions) throws ProviderCreationException {
        try {
            this.request = new Request.Builder().url(uri.toString()).build();
        } catch (IllegalArgumentException e) {
            throw new ProviderCreationException(e);
        }
        this.race = race;
        this.internalStatusListener = internalStatusListener;
        this.subscriptions = subscriptions;
        this.gmsSubscriptions = gmsSubscriptions;
    }

    /**
     * Both message flows run from the start: the records are live messages of the sender.
     */
    public synchronized void start(List<TypeController> controllers) {
        sender = new APIMessagesSender(internalStatusListener, subscriptions, gmsSubscriptions);
        sender.initializeListeners(controllers);
        progress = new LoadingProgress();
        progress.calculateWeights(sender.getDataTypes(), race.getEvent().getEventType());
        sender.startStored();
        sender.startLive();
        connect();
    }

    private synchronized void connect() {
        if (!stopped) {
            socket = client.newWebSocket(request, this);
        }
    }

    /**
     * Closes the connection; no reconnection follows and the message flows end.
     */
    public synchronized void stop() {
        stopped = true;
        if (socket != null) {
            socket.close(1000, null);
        }
        reconnections.shutdownNow();
        client.dispatcher().executorService().shutdown();
        if (sender != null) {
            send(IUserMessage.UserMessageType.ALWAYS_SENT, () -> internalStatusListener.stopped());
            send(IUserMessage.UserMessageType.STORED_STOPPED, () -> { });
            send(IUserMessage.UserMessageType.LIVE_STOPPED, () -> { });
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        open = true;
        reconnectionPolicy.connected();
        send(IUserMessage.UserMessageType.ALWAYS_SENT, () -> internalStatusListener.liveDataConnected());
        List<Integer> types = sender.getDataTypes();
        ByteBuffer ask = ByteBuffer.allocate(16 + 12 * types.size());
        SerializationHelper.putUUID(ask, race.getId());
        for (int type : types) {
            ask.putInt(type).putLong(progress.getLoadedSequence(type));
        }
        webSocket.send(ByteString.of(ask.array()));
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        ByteBuffer frame = bytes.asByteBuffer();
        int type = frame.getInt();
        byte kind = frame.get();
        if (kind == RANGE) {
            progress.addSequence(type, (int) frame.getLong(), (int) frame.getLong());
        } else if (kind == RECORD) {
            long sequence = frame.getLong();
            deliver(type, frame);
            progress.updateSequence(type, sequence);
        } else if (kind == END) {
            progress.endSequence(type);
            // the live records that follow count as loaded too
            progress.addSequence(type, (int) progress.getLoadedSequence(type), Integer.MAX_VALUE);
            if (sender.sendProgress(race, progress.getProgress())) {
                // the race is over: no live data follows
                synchronized (this) {
                    stopped = true;
                }
                webSocket.close(1000, null);
            }
        } else if (kind == ERROR) {
            sender.sendError(StandardCharsets.UTF_8.decode(frame).toString(), IUserMessage.UserMessageType.STORED);
        }
    }

    private void deliver(int type, ByteBuffer record) {
        if (type == 18) {
            DataCompetitorPositionRaw data = new DataCompetitorPositionRaw(new DataSequenceTimeBytes(record, record.remaining()));
            sender.sendCompetitorPosition(race, data.getCompetitor(), PositionReceiver.stamp(data.getPosition(), data.getTime()));
        } else if (type == 19) {
            DataCompetitorPositionSnapped data = new DataCompetitorPositionSnapped(new DataSequenceTimeBytes(record, record.remaining()));
            sender.sendCompetitorSnappedPosition(race, data.getCompetitor(),
                    new PositionSnapped(PositionReceiver.stamp(data.getPosition(), data.getTime()), data.getOffset()));
        } else if (type == 20) {
            ControlPosition data = new ControlPosition(new DataSequenceTimeBytes(record, record.remaining()));
            sender.sendControlPointPosition(race, data.getControlPointId(),
                    PositionReceiver.stamp(data.getPosition(), data.getTime()), data.getOrder());
        } else if (type == 34) {
            DataControlsPassed data = new DataControlsPassed(new DataLatestBytes(record, record.remaining()));
            sender.sendControlPassings(race, data.getIdentifier(), ControlPassingsReceiver.passings(race.getEvent(), data));
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        lost(reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        lost(String.valueOf(t));
    }

    /**
     * Tells the listener and, unless stopped, connects again after the policy's delay.
     */
    private synchronized void lost(final String error) {
        if (open) {
            send(IUserMessage.UserMessageType.ALWAYS_SENT, () -> internalStatusListener.liveDataDisconnected());
        } else {
            send(IUserMessage.UserMessageType.ALWAYS_SENT, () -> internalStatusListener.liveDataConnectError(error));
        }
        open = false;
        if (!stopped) {
            reconnections.schedule(this::connect, reconnectionPolicy.failure(), TimeUnit.SECONDS);
        }
    }

    private void send(final IUserMessage.UserMessageType type, final Runnable message) {
        sender.sendMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                message.run();
            }

            @Override
            public UserMessageType getMessageType() {
                return type;
            }
        });
    }
}
