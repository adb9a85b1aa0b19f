// Stand-in for the trackers on the water and their recorder: feeds the live race to the project's TCP data servers.
package standin;

import com.gallato.asio.lib.api.IOService;
import com.gallato.dataflow.lib.api.data.IDataLatest;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.prov.live.tcp.server.LiveDataServerTCP;
import com.gallato.dataflow.lib.prov.stored.mtb.MTBStoredDataProvider;
import com.gallato.dataflow.lib.prov.stored.tcp.server.StoredDataServerTCP;
import com.gallato.util.lib.api.Duration;
import com.gallato.util.lib.api.IntIntervals;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plays the live race as wall-clock time passes: each new fix and each new mark passing goes to the live server
 * (port {@link SampleData#LIVE_PORT}), and the race as recorded so far is written to an MTB file from which the
 * stored server (port {@link SampleData#STORED_PORT}) answers.
 */
final class LiveFeed implements Runnable {

    private final RaceFiles race;
    private final File recording;
    private final LiveDataServerTCP live;
    private long last;

    private LiveFeed(RaceFiles race, File recording, LiveDataServerTCP live, long now) {
        this.race = race;
        this.recording = recording;
        this.live = live;
        this.last = now;
    }

    /** Records the race up to now, starts both TCP servers on their IOService thread and the feed thread. */
    static void start(RaceFiles race, File recording, long now) throws IOException {
        race.writeMtb(recording, now);
        IOService io = new IOService();
        LiveDataServerTCP live = new LiveDataServerTCP(io, SampleData.LIVE_PORT, "standin-live",
                new Duration(10, Duration.Unit.SECONDS));
        StoredDataServerTCP stored = new StoredDataServerTCP(io, SampleData.STORED_PORT, "standin-stored",
                new Recording(recording.toURI().toURL()));
        live.start();
        stored.start();
        daemon(io, "standin-tcp").start();
        daemon(new LiveFeed(race, recording, live, now), "standin-feed").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    @Override
    public void run() {
        try {
            while (last <= race.trackingEnd) {
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                boolean news = false;
                for (IDataSequenceTime fix : race.fixes) {
                    long t = fix.getTime();
                    if (t > last && t <= now) {
                        live.send(race.positions(), fix);
                        news = true;
                    }
                }
                TypeDescriptor passings = race.latest(RaceFiles.PASSINGS);
                for (IDataLatest passed : race.passingsAt(now)) {
                    if (passed.getTimestamp() > last) {
                        live.send(passings, passed);
                    }
                }
                if (news) {
                    race.writeMtb(recording, now);
                }
                last = now;
            }
        } catch (InterruptedException | IOException e) {
            System.out.println("standin: live feed stopped: " + e);
        }
    }

    /** The race as recorded so far: each request is answered from the MTB file the feed wrote last. */
    private static final class Recording extends AbstractStoreDataProvider {
        private final URL url;

        Recording(URL url) throws MalformedURLException {
            this.url = url;
        }

        @Override
        public String getIdentifier() {
            return url.toString();
        }

        @Override
        public String getRequestStatus(boolean reset) {
            return url.toString();
        }

        @Override
        public void getSequenceInterval(TypeDescriptor descriptor, long fromTime, long toTime,
                ISequenceIntervalCallback callback) {
            new MTBStoredDataProvider(url).getSequenceInterval(descriptor, fromTime, toTime, callback);
        }

        @Override
        public void getSequenceData(TypeDescriptor descriptor, IntIntervals intervals, Integer firstSequence,
                int maxCount, ISequenceDataCallback callback) {
            new MTBStoredDataProvider(url).getSequenceData(descriptor, intervals, firstSequence, maxCount, callback);
        }

        @Override
        public void getLatestData(TypeDescriptor descriptor, ILatestDataCallback callback) {
            new MTBStoredDataProvider(url).getLatestData(descriptor, callback);
        }
    }
}
