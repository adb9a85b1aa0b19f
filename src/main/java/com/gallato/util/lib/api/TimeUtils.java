/*
 * Converts, formats, parses and clamps millisecond timestamps, treats formatted strings as UTC,
 * and keeps a clock correction obtained from public NTP servers. synchonizeNTPTime starts a
 * background thread whose NTPSynchonizer sends one SNTP request per server until one answers, and
 * stores the measured offset in diffTime. getUTCTime and getUTCDate then add that offset to the
 * system clock. The three shared SimpleDateFormat instances are set to UTC in a static block, and
 * each use is synchronized on the formatter itself. Local/UTC conversion uses a single zone offset
 * fixed at class load.
 */
package com.gallato.util.lib.api;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class TimeUtils {

        private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        private static final DateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private static final DateFormat datetimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        /**
         * Zone plus daylight offset of the default zone at class-load time. It is never
         * recomputed, so LocalToUTC and UTCToLocal keep applying it after a daylight-saving
         * switch; in a UTC+1 zone with DST active it is 7200000 ms.
         */
        private static final long timezoneoffset = new GregorianCalendar().get(Calendar.ZONE_OFFSET)
        + new GregorianCalendar().get(Calendar.DST_OFFSET);

        /**
         * Milliseconds to add to the system clock. It stays 0 until an NTP sync succeeds, and it
         * is volatile so the value written by the sync thread is seen by readers.
         */
        private static volatile long diffTime = 0;

    public static long LocalToUTC(long time) {
        return time - timezoneoffset;
    }

    public static long getUTCDateLong(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance(utcTimeZone);
        // Callers pass a 1-based month while Calendar counts from 0, so month 3 becomes Calendar
        // value 2 (March).
        cal.set(year, month - 1, day, hour, minute, second);
        // getInstance starts from the current instant, so its milliseconds would otherwise leak
        // into the result.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long UTCToLocal(long time) {
        return time + timezoneoffset;
    }

    public static long addDuration(long time, Duration duration) {
        return time + duration.inMillis();
    }

    public static Date addDuration(Date date, Duration duration) {
        return new Date(addDuration(date.getTime(), duration));
    }

    public static long getUTCTime() {
        return System.currentTimeMillis() + diffTime;
    }

    public static void synchonizeNTPTime() {
        new Thread(new Runnable() {
            public void run() {
                NTPSynchonizer synchonizer = new NTPSynchonizer();
                List<String> timeservers = new ArrayList<String>();
                timeservers.add("0.pool.ntp.org");
                timeservers.add("1.pool.ntp.org");
                timeservers.add("2.pool.ntp.org");
                timeservers.add("3.pool.ntp.org");
                for (String timeserver : timeservers) {
                    // Servers are tried in order with a 2000 ms socket timeout each. The first
                    // success wins; if all fail, diffTime keeps its previous value.
                    if (synchonizer.requestTime(timeserver, 2000)) {
                        TimeUtils.diffTime = synchonizer.getDiffTime();
                        break;
                    }
                }
            }
        }).start();
    }

    public static Date getUTCDate() {
        return new Date(getUTCTime());
    }

    static {
        // Static initializers run in text order, so these calls happen before futureTime and the
        // MySQL bounds are parsed, which makes those constants UTC instants.
        timeFormat.setTimeZone(utcTimeZone);
        datetimeFormat.setTimeZone(utcTimeZone);
        datetimeMillisFormat.setTimeZone(utcTimeZone);
    }

    public static String formatDate(Date time) {
        // SimpleDateFormat keeps mutable state and is not thread-safe, so every use locks the
        // shared instance.
        synchronized (datetimeFormat) {
            return datetimeFormat.format(time);
        }
    }

    public static String formatTime(Date time) {
        synchronized (timeFormat) {
            return timeFormat.format(time);
        }
    }

    public static String formatDate(long date) {
        return formatDate(new Date(date));
    }

    public static String formatDateInMillis(long date) {
        synchronized (datetimeMillisFormat) {
            return datetimeMillisFormat.format(date);
        }
    }

    public static Date parseDateThrow(String datetime) throws ParseException {
        synchronized (datetimeFormat) {
            return datetimeFormat.parse(datetime);
        }
    }

    /**
     * Returns null for text that does not match yyyy-MM-dd HH:mm:ss, so callers must check the
     * result before use.
     */
    public static Date parseDate(String datetime) {
        try {
            return parseDateThrow(datetime);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static final long futureTime = parseDate("2100-01-01 00:00:00").getTime();

    public static final long minMySqlTimestamp = parseDate("1970-01-02 00:00:00").getTime();
    public static final long maxMySqlTimestamp = parseDate("2038-01-01 00:00:00").getTime();

    /**
     * Clamps into the inclusive range 1970-01-02 to 2038-01-01 UTC held by the two constants
     * above.
     */
    public static long normalizeMySqlTimestamp(long timestamp) {
        return normalizeTime(timestamp, minMySqlTimestamp, maxMySqlTimestamp);
    }

    public static Date beginOfTheDay(TimeZone timezone) {
        Calendar calendar = new GregorianCalendar(timezone);
        // Date fields are read in the given zone, but the new calendar uses the JVM default zone.
        // The result is therefore midnight, in the default zone, of the date that is current in
        // the given zone.
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        return calendar.getTime();
    }

    public static Date endOfTheDay(TimeZone timezone) {
        Calendar calendar = new GregorianCalendar(timezone);
        // Same as beginOfTheDay, but set to 23:59:59 of that date in the default zone.
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23,59,59);
        return calendar.getTime();
    }

    /**
     * Clamps time to the inclusive range; with minTime 10 and maxTime 20, 5 gives 10, 25 gives 20
     * and 15 is returned unchanged.
     */
    public static long normalizeTime(long time, long minTime, long maxTime) {
        if (time < minTime) {
            return minTime;
        } else if (time > maxTime) {
            return maxTime;
        } else {
            return time;
        }
    }

    /**
     * Holds the results of the last successful requestTime call; a failed call leaves the previous
     * values in place, and the sync loop reuses one instance across servers.
     */
    private static class NTPSynchonizer {

        private static final int NTP_PORT = 123;
        private static final int NTP_PACKET_SIZE = 48;
        private static final int NTP_MODE_CLIENT = 3;
        private static final int NTP_VERSION = 3;
        // Number of seconds between Jan 1, 1900 and Jan 1, 1970
        // 70 years plus 17 leap days
        private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
        // system time computed from NTP server response
        private long mNtpTime;
        private long diffTime;
        // Byte offsets of the time stamps within the NTP packet
        private static final int TRANSMIT_TIME_OFFSET = 40;
        private static final int RECEIVE_TIME_OFFSET = 32;

        private static final String TAG = "SntpClient";

        /**
         * Sends an NTP request to the given host and processes the response.
         *
         * @param host host name of the server.
         * @param timeout network timeout in milliseconds.
         */
        public boolean requestTime(String host, int timeout) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(timeout);
                InetAddress address = InetAddress.getByName(host);
                byte[] buffer = new byte[NTP_PACKET_SIZE];
                DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

                // First byte: mode 3 in the low three bits and version 3 shifted into bits 3-5,
                // giving 3 | 24 = 27; the rest of the 48-byte buffer is zero.
                buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
                // Zeroes the transmit timestamp field, which is already zero in a fresh buffer.
                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
                socket.send(request);

                // read the response
                long time = System.currentTimeMillis();
                // The request buffer is reused for the reply, so the server's bytes overwrite the
                // request.
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                socket.close();

                mNtpTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
                // Compares the server's receive timestamp with the local time taken right after
                // sending, so the one-way network delay is included. A positive value means the
                // local clock is behind the server.
                diffTime = mNtpTime - time;
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every path, closing the socket also when host lookup, send or receive
                // throws.
                if (socket != null) {
                    socket.close();
                }
            }
        }

        public long getDiffTime() {
            return diffTime;
        }

        public long getNtpTime() {
            return mNtpTime;
        }

        /**
         * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
         */
        private long read32(byte[] buffer, int offset) {
            int b0 = buffer[offset];
            int b1 = buffer[offset + 1];
            int b2 = buffer[offset + 2];
            int b3 = buffer[offset + 3];

            /* convert signed bytes to unsigned values */
            if ((b0 & 0x80) == 0x80) {
                // Java bytes are signed; this maps, for example, -1 (0xFF) to 0x7F + 0x80 = 255,
                // the same as b & 0xFF.
                b0 = (b0 & 0x7f) + 0x80;
            }
            if ((b1 & 0x80) == 0x80) {
                b1 = (b1 & 0x7f) + 0x80;
            }
            if ((b2 & 0x80) == 0x80) {
                b2 = (b2 & 0x7f) + 0x80;
            }
            if ((b3 & 0x80) == 0x80) {
                b3 = (b3 & 0x7f) + 0x80;
            }

            // Widening to long before shifting keeps values above 0x7FFFFFFF positive; bytes FF FF
            // FF FF give 4294967295.
            return ((long) b0 << 24) + ((long) b1 << 16) + ((long) b2 << 8) + (long) b3;
        }

        /**
         * Reads the NTP time stamp at the given offset in the buffer and returns
         * it as a system time (milliseconds since January 1, 1970).
         */
        private long readTimeStamp(byte[] buffer, int offset) {
            long seconds = read32(buffer, offset);
            long fraction = read32(buffer, offset + 4);
            // Seconds count from 1900, so subtracting 2208988800 (25567 days) moves them to the
            // 1970 epoch. The 32-bit fraction is scaled to milliseconds, so 0x80000000 gives 500.
            return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
        }

        /**
         * Clears the 8 byte NTP time stamp at the given offset in the buffer.
         */
        private void writeTimeStamp(byte[] buffer, int offset) {
            for (int i = offset; i < offset+8; i++) {
                buffer[i] = 0;
            }
        }
    }
}
