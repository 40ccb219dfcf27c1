/*
 * Turns each IController call into SOAP actions sent over HTTP from one single-thread scheduled
 * executor, so actions and polls run one at a time in call order. play and resume start a
 * fixed-delay poll of GetTransportInfo, plus GetPositionInfo while the state is PLAYING; pause,
 * stop and seek poll once right away. The worker-only fields playing, lastState and stopRequested
 * turn state changes into monitor events. STOPPED after a stop request means onStop, and STOPPED
 * straight after PLAYING without one means onComplete; both end polling.
 */
package com.gardavex.oxeplayer.upnp.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UPnP AVTransport / RenderingControl control point. Every call is queued on one worker thread and
 * returns at once. While a medium plays, the transport state and position are polled; changes
 * reach the monitor on the main thread (onPlay, onPause, onStop, onComplete, onProgressUpdated).
 * A failed or unreachable renderer gives onError and ends the polling.
 */
public class MultiPointController implements IController {

    /**
     * The gap in ms between the end of one poll and the start of the next, so a slow renderer
     * stretches the interval instead of stacking polls.
     */
    private static final int POLL_MS = 500;

    /**
     * Volatile because it is set on the caller's thread and read on the main thread inside fire.
     */
    private volatile PlayerMonitor monitor;
    private ScheduledExecutorService worker;
    // worker-thread state
    private ScheduledFuture<?> polling;
    /**
     * The device that poll queries. Only play sets it, and it is kept after a stop, so a later
     * resume polls it again.
     */
    private Device playing;
    /**
     * Reset to null by play, so the first state read after a new medium always counts as a change.
     */
    private String lastState;
    /**
     * Separates a STOPPED caused by stop() (onStop) from one reached by playing to the end
     * (onComplete).
     */
    private boolean stopRequested;

    /**
     * Like Runnable but allowed to throw, so SOAP IOExceptions and parse errors reach guarded.
     */
    private interface Task {
        void run() throws Exception;
    }

    /**
     * A deferred monitor call, run on the main thread against whichever monitor is set at that
     * moment.
     */
    private interface Event {
        void send(PlayerMonitor monitor);
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void play(final Device device, final String url) {
        exec(() -> {
            playing = device;
            // Resetting lastState makes the new medium's first PLAYING fire onPlay, even if the
            // previous medium was already playing.
            lastState = null;
            stopRequested = false;
            fire(PlayerMonitor::onPreparing);
            // The URI is XML-escaped because it goes inside the SOAP body; the metadata element is
            // sent empty.
            avTransport(device, "SetAVTransportURI", "<CurrentURI>" + escape(url)
                    + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
            avTransport(device, "Play", "<Speed>1</Speed>");
            // Polling starts only after both actions succeed; if either throws, guarded reports
            // onError instead.
            startPolling();
        });
    }

    @Override
    public void pause(final Device device) {
        exec(() -> {
            avTransport(device, "Pause", "");
            // The immediate poll reports onPause without waiting for a scheduled tick; polling
            // keeps running while paused.
            poll();
        });
    }

    @Override
    public void resume(final Device device, final int position) {
        exec(() -> {
            // Seeks first so playback continues from position; 75 s becomes Target 0:01:15.
            avTransport(device, "Seek", "<Unit>REL_TIME</Unit><Target>" + time(position) + "</Target>");
            avTransport(device, "Play", "<Speed>1</Speed>");
            // Cleared so a later STOPPED counts as completion again; startPolling replaces any
            // schedule still active.
            stopRequested = false;
            startPolling();
        });
    }

    @Override
    public void stop(final Device device) {
        exec(() -> {
            // Set before the Stop action, so this poll, or a later scheduled one if the renderer
            // is slow, reports onStop and ends polling.
            stopRequested = true;
            avTransport(device, "Stop", "");
            poll();
        });
    }

    @Override
    public void seek(final Device device, final int position) {
        exec(() -> {
            avTransport(device, "Seek", "<Unit>REL_TIME</Unit><Target>" + time(position) + "</Target>");
            // onSeekComplete fires as soon as the Seek answer returns, before the new position is
            // polled.
            fire(PlayerMonitor::onSeekComplete);
            poll();
        });
    }

    @Override
    public void setVolume(final Device device, final int volume) {
        exec(() -> renderingControl(device, "SetVolume",
                "<Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>"));
    }

    @Override
    public void getVolume(final Device device) {
        exec(() -> {
            // A missing or non-numeric CurrentVolume throws, and guarded turns that into onError.
            final int volume = Integer.parseInt(value(renderingControl(device, "GetVolume",
                    "<Channel>Master</Channel>"), "CurrentVolume"));
            fire(m -> m.onVolumeChanged(volume));
        });
    }

    @Override
    public void getMediaDuration(final Device device) {
        exec(() -> {
            // A MediaDuration of NOT_IMPLEMENTED has no colons, so seconds() reports 0.
            final int duration = seconds(value(avTransport(device, "GetMediaInfo", ""), "MediaDuration"));
            fire(m -> m.onGetMediaDuration(duration));
        });
    }

    /** A plain query before play(): the state is reported by polling once playing; errors here are left to play(). */
    @Override
    public void getTransportState(final Device device) {
        // Bypasses guarded, so a failure here neither stops polling nor fires onError; the answer
        // is discarded.
        worker().execute(() -> {
            try {
                avTransport(device, "GetTransportInfo", "");
            } catch (Exception ignored) {
            }
        });
    }

    // Runs on the worker: reports a changed transport state, and the position while playing.
    private void poll() throws Exception {
        // Null until play() runs, so polls triggered before that do nothing.
        Device device = playing;
        if (device == null) {
            return;
        }
        // A SOAP failure or a missing state element throws out to guarded, which stops polling and
        // fires onError.
        String state = value(avTransport(device, "GetTransportInfo", ""), "CurrentTransportState");
        // Events fire only on a change, so a steady PLAYING gives one onPlay while progress
        // updates on every poll.
        if (!state.equals(lastState)) {
            String previous = lastState;
            lastState = state;
            if ("PLAYING".equals(state)) {
                fire(PlayerMonitor::onPlay);
            } else if ("PAUSED_PLAYBACK".equals(state)) {
                fire(PlayerMonitor::onPause);
            } else if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
                if (stopRequested) {
                    stopPolling();
                    fire(PlayerMonitor::onStop);
                } else if ("PLAYING".equals(previous)) {
                    stopPolling();
                    fire(PlayerMonitor::onComplete);
                }
            }
        }
        // Checked outside the change block, so the position is reported on every poll while
        // playing; RelTime 0:02:05 gives 125.
        if ("PLAYING".equals(state)) {
            final int position = seconds(value(avTransport(device, "GetPositionInfo", ""), "RelTime"));
            fire(m -> m.onProgressUpdated(position));
        }
    }

    // Polls now and then every POLL_MS until the medium stops, ends or fails.
    private void startPolling() {
        // Cancels the earlier schedule first, so at most one polling schedule is active.
        stopPolling();
        // An initial delay of 0 polls at once. guarded catches failures, so a failing poll cancels
        // its own schedule through stopPolling and reports onError.
        polling = worker().scheduleWithFixedDelay(guarded(this::poll), 0, POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopPolling() {
        if (polling != null) {
            // false does not interrupt a run in progress; on the single worker thread, that run is
            // the caller itself.
            polling.cancel(false);
            polling = null;
        }
    }

    private void exec(Task task) {
        worker().execute(guarded(task));
    }

    // A failing task ends the polling and reports onError.
    private Runnable guarded(final Task task) {
        return () -> {
            try {
                task.run();
            } catch (Exception e) {
                // Polling ends before onError is posted, so the monitor gets no more scheduled
                // progress until play or resume starts polling again.
                stopPolling();
                fire(PlayerMonitor::onError);
            }
        };
    }

    /**
     * Created lazily on first use; synchronized because IController calls may arrive from several
     * threads.
     */
    private synchronized ScheduledExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "dlna-controller");
                // A daemon thread, so the idle worker does not keep the process alive.
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }

    private void fire(final Event event) {
        // The monitor is read at delivery time, so a new monitor receives events already queued,
        // and null drops them.
        new Handler(Looper.getMainLooper()).post(() -> {
            PlayerMonitor m = monitor;
            if (m != null) {
                event.send(m);
            }
        });
    }

    private static String avTransport(Device device, String action, String args) throws IOException {
        return soap(device.getAVTransportUrl(), Device.AV_TRANSPORT, action, args);
    }

    /**
     * The RenderingControl URL is null when the description had no such service; the URL
     * constructor then throws, which ends in onError.
     */
    private static String renderingControl(Device device, String action, String args) throws IOException {
        return soap(device.getRenderingControlUrl(), Device.RENDERING_CONTROL, action, args);
    }

    /** Sends one SOAP action; a fault (any status but 200) throws. */
    static String soap(String url, String service, String action, String args) throws IOException {
        // InstanceID is always 0. args are inserted unescaped, which is why play() escapes the URL
        // itself.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + service + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        byte[] data = body.getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // SOAPACTION names service#action in quotes and matches the element and namespace in
            // the body.
            conn.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
            // Sends a Content-Length equal to the UTF-8 byte count instead of using chunked
            // transfer.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            // Any status but 200 throws, including the 500 that UPnP uses for SOAP faults, so the
            // calling task fails.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(action + " failed: HTTP " + code);
            }
            return DLNADeviceManager.read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    static String value(String xml, String tag) throws IOException {
        // Matches the first element named tag, with or without a namespace prefix, and captures
        // its text up to the next '<'; for "<CurrentVolume>35</CurrentVolume>" it returns "35".
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">([^<]*)<").matcher(xml);
        if (!m.find()) {
            throw new IOException("no " + tag + " in the answer");
        }
        return m.group(1).trim();
    }

    /** "H:MM:SS[.F]" to seconds; 0 for NOT_IMPLEMENTED or empty. */
    static int seconds(String time) {
        // "0:03:25.500" splits into 0, 03 and 25.500, giving 0*3600 + 3*60 + 25 = 205; the
        // fraction is dropped.
        String[] parts = time.split(":");
        if (parts.length != 3) {
            return 0;
        }
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                + (int) Double.parseDouble(parts[2]);
    }

    static String time(int seconds) {
        // The inverse of seconds(): 3725 becomes 1:02:05. Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String escape(String s) {
        // '&' is replaced first so the '&' of entities added afterwards is not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
