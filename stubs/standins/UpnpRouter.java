// Stand-in for a UPnP Internet gateway on the LAN: answers SSDP M-SEARCH datagrams on a loopback
// "SSDP port" with a LOCATION pointing at the device description XML it serves over HTTP.
package standins;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers SSDP M-SEARCH datagrams arriving on a loopback UDP port with unicast replies whose
 * LOCATION points at a device description served over loopback HTTP by NanoHTTPD, and counts each
 * search it answers.
 */
public class UpnpRouter {

    private static final String TAG = UpnpRouter.class.getSimpleName();

    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    private final String uuid = "uuid:" + UUID.randomUUID();
    private final String descriptionXml;
    private final DatagramSocket socket;
    private final NanoHTTPD http;
    private final Thread receiver;
    private final AtomicInteger searches = new AtomicInteger();

    private UpnpRouter(String manufacturer, String modelName, String modelNumber) throws IOException {
        descriptionXml = "<?xml version=\"1.0\"?>\r\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n"
                + "  <specVersion>\r\n    <major>1</major>\r\n    <minor>0</minor>\r\n  </specVersion>\r\n"
                + "  <device>\r\n"
                + "    <deviceType>" + DEVICE_TYPE + "</deviceType>\r\n"
                + "    <friendlyName>" + escape(manufacturer + " " + modelName) + "</friendlyName>\r\n"
                + "    <manufacturer>" + escape(manufacturer) + "</manufacturer>\r\n"
                + "    <modelName>" + escape(modelName) + "</modelName>\r\n"
                + "    <modelNumber>" + escape(modelNumber) + "</modelNumber>\r\n"
                + "    <UDN>" + uuid + "</UDN>\r\n"
                + "    <deviceList>\r\n"
                + "      <device>\r\n"
                + "        <deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>\r\n"
                + "        <friendlyName>WANDevice</friendlyName>\r\n"
                + "        <manufacturer>Embedded WAN Vendor</manufacturer>\r\n"
                + "        <modelName>WAN Device</modelName>\r\n"
                + "        <modelNumber>WAN-1</modelNumber>\r\n"
                + "        <UDN>" + uuid + "-wan</UDN>\r\n"
                + "      </device>\r\n"
                + "    </deviceList>\r\n"
                + "  </device>\r\n"
                + "</root>\r\n";

        http = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Response response = "/description.xml".equals(session.getUri())
                        ? newFixedLengthResponse(Response.Status.OK, "text/xml; charset=UTF-8", descriptionXml)
                        : newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
                System.out.println(TAG + ": " + session.getMethod() + " " + session.getUri()
                        + " -> " + response.getStatus().getRequestStatus());
                return response;
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                return false;
            }
        };
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);

        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        receiver = new Thread(this::receive, TAG + "-ssdp");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Starts the SSDP socket and the description server on free loopback ports. */
    public static UpnpRouter start(String manufacturer, String modelName, String modelNumber) {
        try {
            UpnpRouter router = new UpnpRouter(manufacturer, modelName, modelNumber);
            System.out.println(TAG + " SSDP on 127.0.0.1:" + router.ssdpPort() + ", description at " + router.location());
            return router;
        } catch (IOException e) {
            throw new IllegalStateException("UpnpRouter could not start", e);
        }
    }

    public int ssdpPort() {
        return socket.getLocalPort();
    }

    /** Points this JVM's SSDP searches at this router. */
    public void useFromThisJvm() {
        System.setProperty("ambeent.ssdp.address", "127.0.0.1");
        System.setProperty("ambeent.ssdp.port", String.valueOf(ssdpPort()));
    }

    /** How many M-SEARCH datagrams were answered. */
    public int searches() {
        return searches.get();
    }

    public void stop() {
        socket.close();
        http.stop();
        receiver.interrupt();
    }

    //##############################################################################################

    private String location() {
        return "http://127.0.0.1:" + http.getListeningPort() + "/description.xml";
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // closed by stop()
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            if (!text.startsWith("M-SEARCH")) {
                continue;
            }
            String st = searchTarget(text);
            System.out.println(TAG + ": M-SEARCH ST " + st + " from " + packet.getSocketAddress());
            try {
                // For ssdp:all this stub sends only the root device's three replies and none for
                // the embedded WANDevice in its description, whereas a UPnP device also answers
                // for its embedded devices.
                if ("ssdp:all".equalsIgnoreCase(st)) {
                    reply(packet, "upnp:rootdevice", uuid + "::upnp:rootdevice");
                    reply(packet, DEVICE_TYPE, uuid + "::" + DEVICE_TYPE);
                    reply(packet, uuid, uuid);
                } else {
                    // Echoes back whatever search target was asked for, so this stub answers a
                    // search for any device or service type, unlike a real UPnP device, which
                    // answers only targets it matches.
                    reply(packet, st, uuid + "::" + st);
                }
                searches.incrementAndGet();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void reply(DatagramPacket search, String st, String usn) throws IOException {
        byte[] message = ("HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: " + location() + "\r\n"
                + "ST: " + st + "\r\n"
                + "USN: " + usn + "\r\n"
                + "\r\n").getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(message, message.length, search.getSocketAddress()));
    }

    private static String searchTarget(String search) {
        for (String line : search.split("\r\n|\n")) {
            if (line.toUpperCase(Locale.ENGLISH).startsWith("ST:")) {
                return line.substring(3).trim();
            }
        }
        return "ssdp:all";
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
