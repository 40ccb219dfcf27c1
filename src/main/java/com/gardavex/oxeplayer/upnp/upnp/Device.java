/*
 * A value object for one renderer, built by parse from a description read in one pass with an
 * XmlPullParser. parse collects the current element's text and acts on each end tag. URLBase
 * replaces the base, the first friendlyName and the first UDN are kept, and each controlURL is
 * paired with the serviceType read before it. Control URLs are finally resolved against the base
 * into absolute ones.
 */
package com.gardavex.oxeplayer.upnp.upnp;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URL;

/**
 * A UPnP media renderer found by discovery: its name and UUID from the device description, and
 * the absolute control URLs of its AVTransport and RenderingControl services.
 */
public class Device {

    /**
     * Service type URNs that the controller puts in SOAPACTION headers and in body namespaces.
     */
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private String friendlyName;
    private String uuid;
    private String avTransportUrl;
    private String renderingControlUrl;

    public Device(String friendlyName, String uuid, String avTransportUrl, String renderingControlUrl) {
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.avTransportUrl = avTransportUrl;
        this.renderingControlUrl = renderingControlUrl;
    }

    /**
     * Reads a device description fetched from location. Control URLs are resolved against URLBase
     * when given, else against location. Returns null when the description has no UDN or no
     * AVTransport service.
     */
    public static Device parse(String location, String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // base starts as the description's own location; name stays empty when no friendlyName
        // appears.
        String base = location, name = "", udn = null, serviceType = null, avt = null, rc = null;
        String text = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // TEXT events are appended because one element's text may arrive in several pieces.
            if (event == XmlPullParser.TEXT) {
                text += parser.getText();
            } else if (event == XmlPullParser.START_TAG) {
                // Clearing on both start and end tags keeps text between elements out of the next
                // value.
                text = "";
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                String value = text.trim();
                text = "";
                if ("URLBase".equals(tag) && value.length() > 0) {
                    base = value;
                } else if ("friendlyName".equals(tag) && name.length() == 0) {
                    name = value;
                } else if ("UDN".equals(tag) && udn == null) {
                    // "uuid:1234" is stored as "1234"; only the first UDN counts, so later ones,
                    // such as those of embedded devices, are ignored.
                    udn = value.startsWith("uuid:") ? value.substring(5) : value;
                } else if ("serviceType".equals(tag)) {
                    serviceType = value;
                } else if ("controlURL".equals(tag) && serviceType != null) {
                    // The prefix match accepts any service version, and a later service of the
                    // same type overwrites the earlier URL.
                    if (serviceType.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                        avt = value;
                    } else if (serviceType.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) {
                        rc = value;
                    }
                }
            }
        }
        // Discovery skips a device with no UDN or no AVTransport control URL; RenderingControl may
        // be missing.
        if (udn == null || avt == null) {
            return null;
        }
        URL baseUrl = new URL(base);
        return new Device(name, udn, new URL(baseUrl, avt).toString(),
                rc == null ? null : new URL(baseUrl, rc).toString());
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUUID() {
        return uuid;
    }

    public String getAVTransportUrl() {
        return avTransportUrl;
    }

    public String getRenderingControlUrl() {
        return renderingControlUrl;
    }
}
