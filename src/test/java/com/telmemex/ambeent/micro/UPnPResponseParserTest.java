/*
 * Unit checks of UPnPResponseParser's static methods. The SSDP answer must give its LOCATION URL.
 * The description XML must give {manufacturer, modelName, modelNumber} from the root device. The
 * manufacturer must map to a brand short name. createRouter must combine these into a
 * RouterEntity's brand and model.
 */
package com.telmemex.ambeent.micro;

import static com.telmemex.ambeent.micro.parsers.UPnPResponseParser.getBrandShortName;
import static com.telmemex.ambeent.micro.parsers.UPnPResponseParser.parseUPnPResponse;
import static com.telmemex.ambeent.micro.parsers.UPnPResponseParser.parseUPnPXMLData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmemex.ambeent.micro.database.RouterEntity;
import com.telmemex.ambeent.micro.parsers.UPnPResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UPnPResponseParserTest {

    @Test
    public void locationOnlyAfterA200StatusLineInCrlfLines() {
        // The status line is matched without regard to case, and the space after the URL is
        // trimmed.
        assertEquals("http://192.168.1.1:1900/igd.xml",
                parseUPnPResponse("http/1.1 200 ok\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://192.168.1.1:1900/igd.xml \r\n\r\n"));
        // A non-200 status gives null even when a LOCATION header is present.
        assertNull(parseUPnPResponse("HTTP/1.1 404 Not Found\r\nLOCATION: http://192.168.1.1/igd.xml\r\n"));
        // Lines ending in a bare \n are not read, so this 200 answer gives null.
        assertNull(parseUPnPResponse("HTTP/1.1 200 OK\nLOCATION: http://192.168.1.1/igd.xml\n"));
        assertNull(parseUPnPResponse("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n"));
        // Another header may mention location, and the URL may be in upper case.
        assertEquals("HTTP://192.168.1.1/igd.xml",
                parseUPnPResponse("HTTP/1.1 200 OK\r\nX-LOCATION-ID: 7\r\nLOCATION: HTTP://192.168.1.1/igd.xml\r\n"));
        // A header whose name only contains LOCATION is not taken as the location.
        assertNull(parseUPnPResponse("HTTP/1.1 200 OK\r\nX-LOCATION-ID: 7\r\n"));
    }

    @Test
    public void descriptionGivesTheRootDeviceUpToItsDeviceList() {
        // Only the root device's fields before its deviceList count. The modelNumber outside
        // <device>, the one inside deviceList and the one after it are all skipped, so the third
        // entry is null.
        assertArrayEquals(new String[]{"TP-Link", "AC1200", null}, parseUPnPXMLData("<root>\n <modelNumber>outside</modelNumber>\n"
                + " <device>\n  <manufacturer>TP-Link</manufacturer>\n  <modelName>AC1200</modelName>\n"
                + "  <deviceList><device><manufacturer>WAN</manufacturer><modelNumber>WAN-1</modelNumber></device></deviceList>\n"
                + "  <modelNumber>Archer C6</modelNumber>\n </device>\n</root>"));
        // An unclosed manufacturer tag makes the whole result null, not a partial array.
        assertNull(parseUPnPXMLData("<root><device><manufacturer>TP-Link</device>"));
    }

    @Test
    public void brandShortNameIsTheFirstListedNameInTheManufacturer() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("AirTies", getBrandShortName("AIRTIES WIRELESS"));
        } finally {
            Locale.setDefault(locale);
        }
        // Huawei comes first in the text, yet TP-Link is returned.
        assertEquals("TP-Link", getBrandShortName("Huawei / TP-LINK Technologies"));
        assertEquals("Arris", getBrandShortName("Motorola (ARRIS)"));
        // Some names map to a brand that is not a word of the input, such as "MTRLC LLC" to
        // Motorola and "Broadcom" to Zte.
        assertEquals("Motorola", getBrandShortName("MTRLC LLC"));
        assertEquals("Castlenet", getBrandShortName("Vodafone"));
        assertEquals("Sercomm", getBrandShortName("DWnet Technologies"));
        assertEquals("Zte", getBrandShortName("Broadcom"));
        // Unmatched names and null both give "unknown".
        assertEquals("unknown", getBrandShortName("Acme"));
        assertEquals("unknown", getBrandShortName(null));
    }

    @Test
    public void aModelNumberListedForTheBrandReplacesTheModelName() {
        assertEquals("TP-Link Archer C6", router("TP-Link Technologies", "AC1200", "Archer C6"));
        // The model-number match is case-sensitive: "archer c6" does not replace the modelName.
        assertEquals("TP-Link AC1200", router("TP-Link Technologies", "AC1200", "archer c6"));
        // A model number listed only for another brand keeps the modelName.
        assertEquals("Asus RT-AC66U B1", router("ASUSTeK Computer Inc.", "RT-AC66U B1", "Archer C6"));
        // In createRouter, an unmatched manufacturer stays as the brand in full instead of
        // becoming "unknown".
        assertEquals("Acme Networks X1", router("Acme Networks", "X1", "RT-N12"));
    }

    private static String router(String... data) {
        // Data are given in parseUPnPXMLData's order (manufacturer, modelName, modelNumber), and
        // the result is read back as "brand model".
        RouterEntity router = UPnPResponseParser.createRouter("AA:BB:CC:00:00:01", data);
        return router.getBrand() + " " + router.getModel();
    }
}
