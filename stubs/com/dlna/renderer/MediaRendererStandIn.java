/**
 * Stands in for a DLNA / UPnP media renderer (a TV or streaming box on the network), on 127.0.0.1
 * only. One loopback UDP socket, shared by all running renderers, plays the part of the SSDP
 * multicast group: each renderer answers an M-SEARCH for MediaRenderer with its own LOCATION.
 * Each renderer serves its device description over HTTP and answers SOAP AVTransport
 * (SetAVTransportURI, Play, Pause, Stop, Seek, GetPositionInfo, GetTransportInfo, GetMediaInfo)
 * and RenderingControl (GetVolume, SetVolume), with a play clock running in real time over a
 * medium of the given length. setFailing(true) makes every SOAP action answer a UPnP fault.
 */
package com.dlna.renderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaRendererStandIn {

    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final List<MediaRendererStandIn> RUNNING = new CopyOnWriteArrayList<>();
    private static DatagramSocket ssdp;

    private final String name;
    private final String uuid = UUID.randomUUID().toString();
    private final long lengthMs;
    private final ServerSocket http;
    private final int ssdpPort;
    private String uri;
    private String state = "NO_MEDIA_PRESENT";
    private long positionMs;
    private long since;
    private int volume = 50;
    private volatile boolean failing;

    /** Starts a renderer named name playing media of mediaLengthSeconds. */
    public static synchronized MediaRendererStandIn start(String name, int mediaLengthSeconds) throws IOException {
        if (ssdp == null) {
            final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            ssdp = socket;
            daemon(() -> answerSearches(socket));
        }
        MediaRendererStandIn renderer = new MediaRendererStandIn(name, mediaLengthSeconds, ssdp.getLocalPort());
        RUNNING.add(renderer);
        return renderer;
    }

    private MediaRendererStandIn(String name, int mediaLengthSeconds, int ssdpPort) throws IOException {
        this.name = name;
        this.lengthMs = mediaLengthSeconds * 1000L;
        this.ssdpPort = ssdpPort;
        http = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::serve);
    }

    /** The SSDP port on 127.0.0.1 to send the M-SEARCH to (the same for all running renderers). */
    public int port() {
        return ssdpPort;
    }

    public String uuid() {
        return uuid;
    }

    public synchronized String lastUri() {
        return uri;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized String state() {
        tick();
        return state;
    }

    /** The play position in whole seconds. */
    public synchronized int position() {
        tick();
        return (int) (now() / 1000);
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public void stop() {
        RUNNING.remove(this);
        close(http);
        synchronized (MediaRendererStandIn.class) {
            if (RUNNING.isEmpty() && ssdp != null) {
                ssdp.close();
                ssdp = null;
            }
        }
    }

    private static void answerSearches(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String msg = new String(buf, 0, packet.getLength(), "UTF-8");
                String st = find(msg, "(?im)^ST:\\s*(.*?)\\s*$");
                // A UPnP device answers ssdp:all with one reply per device and service type, and
                // waits a random delay of up to MX seconds; this stub sends one reply per running
                // renderer straight away and echoes the search target as it was given.
                if (!msg.startsWith("M-SEARCH") || st == null
                        || !(st.contains("MediaRenderer") || st.equals("ssdp:all") || st.equals("upnp:rootdevice"))) {
                    continue;
                }
                for (MediaRendererStandIn r : RUNNING) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://127.0.0.1:" + r.http.getLocalPort() + "/description.xml\r\n"
                            + "SERVER: Linux/1.0 UPnP/1.0 RendererStandIn/1.0\r\nST: " + st + "\r\n"
                            + "USN: uuid:" + r.uuid + "::" + st + "\r\n\r\n").getBytes("UTF-8");
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void serve() {
        while (true) {
            Socket s;
            try {
                s = http.accept();
            } catch (IOException closed) {
                return;
            }
            try {
                InputStream in = s.getInputStream();
                String request = line(in);
                int length = 0;
                String soapAction = "";
                for (String h = line(in); h.length() > 0; h = line(in)) {
                    int colon = h.indexOf(':');
                    String key = colon < 0 ? h : h.substring(0, colon).trim();
                    String value = colon < 0 ? "" : h.substring(colon + 1).trim();
                    if (key.equalsIgnoreCase("Content-Length")) {
                        length = Integer.parseInt(value);
                    } else if (key.equalsIgnoreCase("SOAPACTION")) {
                        soapAction = value.replace("\"", "");
                    }
                }
                byte[] body = new byte[length];
                for (int n = 0; n < length; ) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                int status = 200;
                String out;
                // Only the description is served here: the SCPD and event URLs it advertises, and
                // any SUBSCRIBE request, get 404, where a UPnP device serves service descriptions
                // and GENA eventing.
                if (request.startsWith("GET /description.xml")) {
                    out = description();
                } else if (request.startsWith("POST ") && soapAction.contains("#")) {
                    String action = soapAction.substring(soapAction.indexOf('#') + 1);
                    String service = soapAction.substring(0, soapAction.indexOf('#'));
                    String args = soap(action, new String(body, "UTF-8"));
                    if (args == null) {
                        status = 500;
                        out = fault(failing ? 501 : 401, failing ? "Action Failed" : "Invalid Action");
                    } else {
                        out = envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + args
                                + "</u:" + action + "Response>");
                    }
                } else {
                    status = 404;
                    out = "";
                }
                byte[] data = out.getBytes("UTF-8");
                OutputStream os = s.getOutputStream();
                os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                        + "Content-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + data.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                os.write(data);
                os.flush();
            } catch (IOException | RuntimeException e) {
                // a broken request closes its connection only
            }
            close(s);
        }
    }

    /** Runs one action; the out arguments, or null for a fault. */
    private synchronized String soap(String action, String body) {
        if (failing) {
            return null;
        }
        tick();
        switch (action) {
            case "SetAVTransportURI":
                // CurrentURIMetaData is ignored, so GetPositionInfo always reports an empty
                // TrackMetaData.
                uri = unescape(find(body, "<CurrentURI>([^<]*)<"));
                state = "STOPPED";
                positionMs = 0;
                return "";
            case "Play":
                if (uri == null) {
                    return null;
                }
                // The Speed argument is ignored, and so is InstanceID in every action.
                if (!"PLAYING".equals(state)) {
                    state = "PLAYING";
                    since = System.currentTimeMillis();
                }
                return "";
            case "Pause":
                if ("PLAYING".equals(state)) {
                    positionMs = now();
                    state = "PAUSED_PLAYBACK";
                }
                return "";
            case "Stop":
                if (uri != null) {
                    state = "STOPPED";
                    positionMs = 0;
                }
                return "";
            case "Seek":
                // Unlike AVTransport's Seek, the Unit argument is ignored and Target is always
                // read as H:MM:SS. A target past the medium's end is clamped to the end rather
                // than refused with a fault.
                positionMs = Math.min(lengthMs, seconds(find(body, "<Target>([^<]*)<")) * 1000L);
                since = System.currentTimeMillis();
                return "";
            case "GetPositionInfo":
                return "<Track>1</Track><TrackDuration>" + time(lengthMs) + "</TrackDuration>"
                        + "<TrackMetaData></TrackMetaData><TrackURI>" + escape(uri) + "</TrackURI>"
                        + "<RelTime>" + time(now()) + "</RelTime><AbsTime>" + time(now()) + "</AbsTime>"
                        + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetMediaInfo":
                return "<NrTracks>" + (uri == null ? 0 : 1) + "</NrTracks><MediaDuration>" + time(lengthMs)
                        + "</MediaDuration><CurrentURI>" + escape(uri) + "</CurrentURI>";
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case "SetVolume":
                // Channel is ignored, and the parsed volume is stored without any range check.
                volume = Integer.parseInt(find(body, "<DesiredVolume>([^<]*)<"));
                return "";
            default:
                return null;
        }
    }

    // The clock: the position now, and the end of the medium stops it.
    private long now() {
        return "PLAYING".equals(state) ? positionMs + System.currentTimeMillis() - since : positionMs;
    }

    private void tick() {
        if ("PLAYING".equals(state) && now() >= lengthMs) {
            state = "STOPPED";
            positionMs = 0;
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + escape(name) + "</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>RendererStandIn</modelName><UDN>uuid:" + uuid + "</UDN><serviceList>"
                + service(AVT, "AVTransport") + service(RC, "RenderingControl")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id
                + "</serviceId><SCPDURL>/" + id + "/scpd.xml</SCPDURL><controlURL>/" + id
                + "/control</controlURL><eventSubURL>/" + id + "/event</eventSubURL></service>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    private static String fault(int code, String text) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("UTF-8");
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static int seconds(String time) {
        String[] p = time.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (int) Double.parseDouble(p[2]);
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "renderer-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
