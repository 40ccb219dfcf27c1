/*
 * Discovers media renderers. startDiscovery replaces any running Search thread, which sends one
 * M-SEARCH datagram and collects replies until the window closes. It fetches each new LOCATION
 * once, parses it into a Device and adds it to a growing list, posting a snapshot of that list to
 * the listener. All listener calls go through post, which runs them on the main thread and drops
 * them once the search is cancelled. The singleton's address and window settings are read when the
 * search thread runs, not when it is created.
 */
package com.gardavex.oxeplayer.upnp.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds UPnP media renderers with an SSDP M-SEARCH. Replies are read for a search window; each
 * reply's device description is fetched and parsed. The listener is called on the main thread.
 */
public class DLNADeviceManager {

    /**
     * Sent as the ST header, so the search asks only for devices of this type.
     */
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private static DLNADeviceManager instance;
    private String searchHost = "239.255.255.250";
    private int searchPort = 1900;
    private int searchWindowMs = 3000;
    /**
     * The one running search, or null; it is replaced and cleared only inside the synchronized
     * start and stop methods.
     */
    private Search current;

    public static synchronized DLNADeviceManager getInstance() {
        if (instance == null) {
            instance = new DLNADeviceManager();
        }
        return instance;
    }

    /** Where the M-SEARCH goes; the UPnP multicast group 239.255.255.250:1900 by default. */
    public void setSearchAddress(String host, int port) {
        searchHost = host;
        searchPort = port;
    }

    /** How long replies are awaited before onFinished; 3000 ms by default. */
    public void setSearchWindow(int millis) {
        searchWindowMs = millis;
    }

    /** Starts a search, ending any search still running (its listener hears nothing more). */
    public synchronized void startDiscovery(MediaRenderDeviceChangeListener listener) {
        // Stopping first marks the old search cancelled, so only the new listener hears results
        // from here on.
        stopDiscovery();
        current = new Search(listener);
        current.start();
    }

    /** Ends the running search, if any; its listener gets no further calls. */
    public synchronized void stopDiscovery() {
        if (current != null) {
            // The flag is set before the socket closes. Closing makes a blocked receive throw, and
            // the flag then keeps onFinished and any queued callbacks of that search from reaching
            // its listener.
            current.cancelled = true;
            if (current.socket != null) {
                current.socket.close();
            }
            current = null;
        }
    }

    private class Search extends Thread {
        final MediaRenderDeviceChangeListener listener;
        final DatagramSocket socket;
        volatile boolean cancelled;

        Search(MediaRenderDeviceChangeListener listener) {
            this.listener = listener;
            DatagramSocket s;
            // If the socket cannot be opened, the field stays null; stopDiscovery and the final
            // close in run both check for that.
            try {
                s = new DatagramSocket();
            } catch (Exception e) {
                s = null;
            }
            socket = s;
            // A daemon thread, so a search in progress does not keep the process from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            final List<Device> devices = new ArrayList<>();
            // Holds the LOCATION values already handled, so a device that answers several times is
            // fetched only once.
            Set<String> seen = new HashSet<>();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                }
            });
            // The window counts from before the send; with the default 3000 ms, all receives share
            // one 3 s budget.
            long deadline = System.currentTimeMillis() + searchWindowMs;
            try {
                // MX, the reply delay in seconds, follows the window: 3000 ms gives MX 3, and a
                // window under one second still sends MX 1.
                String msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                        + "MX: " + Math.max(1, searchWindowMs / 1000) + "\r\nST: " + MEDIA_RENDERER + "\r\n\r\n";
                byte[] data = msg.getBytes("UTF-8");
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(searchHost), searchPort));
                byte[] buf = new byte[2048];
                long left;
                // The time left is recomputed on each pass, so after 1200 ms of a 3000 ms window
                // the next receive waits at most 1800 ms.
                while (!cancelled && (left = deadline - System.currentTimeMillis()) > 0) {
                    // The buffer is reused, and getLength() bounds each decode, so bytes left from
                    // a longer earlier reply are not read. Replies longer than 2048 bytes are cut
                    // off.
                    DatagramPacket reply = new DatagramPacket(buf, buf.length);
                    // left is always positive here, so the timeout is never 0, which would mean
                    // waiting without limit.
                    socket.setSoTimeout((int) left);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        // No reply came before the deadline, so the loop ends normally and still
                        // closes the socket and reports onFinished.
                        break;
                    }
                    String location = header(new String(buf, 0, reply.getLength(), "UTF-8"), "LOCATION");
                    // A reply with no LOCATION header is skipped. seen.add returns false for a
                    // repeat, so a duplicate LOCATION is skipped without another fetch.
                    if (location == null || !seen.add(location)) {
                        continue;
                    }
                    try {
                        // The description fetch blocks this thread with 2 s timeouts and can run
                        // past the deadline; the loop checks the deadline only after it returns.
                        Device device = Device.parse(location, fetch(location));
                        if (device != null) {
                            devices.add(device);
                            // A copy is posted because devices keeps growing on this thread while
                            // the main thread reads the list it was given.
                            final List<Device> copy = new ArrayList<>(devices);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceListChanged(copy);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // an unreadable description skips this device only
                    }
                }
            } catch (Exception e) {
                // socket closed by stopDiscovery or the network unreachable: the search ends
            }
            // Reached after a timeout, a cancel or an error alike, so the socket is closed on
            // every path; closing it again after stopDiscovery has no effect.
            if (socket != null) {
                socket.close();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished();
                }
            });
        }

        /**
         * cancelled is checked when the Runnable runs on the main thread, not when it is posted,
         * so stopDiscovery also drops callbacks already queued.
         */
        private void post(final Runnable r) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        r.run();
                    }
                }
            });
        }
    }

    static String header(String response, String name) {
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Blocking GET of the description with 2 s connect and read timeouts; the connection is
     * released even when reading throws.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(2000);
        try {
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Drains the stream to its end, closes it and decodes the bytes as UTF-8; MultiPointController
     * also uses it for SOAP answers.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Calls come in this order: onStarted, then onDeviceListChanged with the full list so far for
     * each new device, then onFinished. All run on the main thread, and none runs once the
     * search's cancel flag is set.
     */
    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        void onDeviceListChanged(List<Device> deviceList);

        void onFinished();
    }
}
