/*
 * Extracts router identity from UPnP discovery data and turns it into a RouterEntity.
 * parseUPnPResponse pulls the description URL out of an HTTP-style discovery reply.
 * parseUPnPXMLData or parseAllUPnPXMLData reads manufacturer, model name and model number from
 * description XML into a three-slot array. createRouter then takes that array, normalises the
 * manufacturer through getBrandShortName, and may swap the model name for the model number. All
 * methods are static and keep no state between calls.
 */
package com.telmemex.ambeent.micro.parsers;

import com.telmemex.ambeent.micro.database.RouterEntity;
import com.telmemex.ambeent.micro.hosts.AccessPointFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UPnPResponseParser {

    /**
     * Element names are compared with equals, so tag matching is case-sensitive.
     */
    private static final String DEVICE_TAG = "device";
    private static final String DEVICE_LIST_TAG = "deviceList";
    private static final String MANUFACTURER_TAG = "manufacturer";
    private static final String MODEL_NAME_TAG = "modelName";
    private static final String MODEL_NUMBER_TAG = "modelNumber";

    /**
     * Maps a free-form manufacturer string to a short brand name by case-insensitive substring
     * search. The first test in the chain that matches wins, so the order of tests decides when a
     * string contains more than one key. For example "TP-LINK Technologies Co., Ltd." lowercases
     * to contain "tp-link" and yields "TP-Link". Null input, or no match, gives "unknown".
     */
    public static String getBrandShortName(String currentBrand) {

        if (currentBrand == null)
            return "unknown";

        if (currentBrand.toLowerCase(Locale.ENGLISH).contains("actiontec")) {
            return "Actiontec";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("airties")) {
            return "AirTies";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("billion")) {
            return "Billion";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("arris")) {
            return "Arris";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("asus")) {
            return "Asus";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("zyxel")) {
            return "ZyXel";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("tp-link")) {
            return "TP-Link";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("huawei")) {
            return "Huawei";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("mtrlc")) {
            return "Motorola";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("motorola")) {
            return "Motorola";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("routerboard")) {
            return "Routerboardcom";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("verizon")) {
            return "Verizon";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("zte")) {
            return "Zte";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("2wire")) {
            return "2Wire";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("efm")) {
            return "EFM Networks";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("netgear")) {
            return "NETGEAR ";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("realtek")) {
            return "Realtek Semiconductor";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("linksys")) {
            return "Linksys";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("vodafone")) {
            return "Castlenet";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("dwnet")) {
            return "Sercomm";
        } else if (currentBrand.toLowerCase(Locale.ENGLISH).contains("broadcom")) {
            return "Zte";
        }

        return "unknown";
    }

    /**
     * Builds a RouterEntity from the array produced by the XML parsers: index 0 is the
     * manufacturer, 1 the model name and 2 the model number. The array needs at least three slots,
     * though any slot may be null.
     */
    public static RouterEntity createRouter(String routerId, String[] deviceData) {
        RouterEntity router = new RouterEntity(routerId);

        String currentBrand = deviceData[0];
        String currentModel = deviceData[1];
        String modelNumber = deviceData[2];

        String brand = getBrandShortName(currentBrand);

        // An unrecognised manufacturer is stored as given rather than as the word unknown, so the
        // raw value, possibly null, is kept.
        if (brand.equals("unknown"))
            router.setBrand(currentBrand);
        else
            router.setBrand(brand);

        router.setModel(currentModel);

        // The short name from getBrandShortName is the map key, so the returned text must match
        // the key exactly. A brand with no entry keeps the model name.
        String[] routers = AccessPointFactory.supportedRouters.get(brand);
        if (routers == null)
            return router;
        else {
            // The model number replaces the model name only when it exactly equals one of the
            // listed models. For example, number "X1" with list {"X1","X2"} sets the model to
            // "X1", while a null number never matches.
            for (String routerModel : routers) {
                if (routerModel.equals(modelNumber)) {
                    router.setModel(modelNumber);
                }
            }
        }

        return router;
    }

    /**
     * Returns the URL from the location header, or null when the first line is not "HTTP/1.1 200
     * OK" (case-insensitive) or no line mentions location and holds "http" in any case. Lines are
     * split on CRLF only, so a reply using bare LF stays one line and fails the status check.
     */
    public static String parseUPnPResponse(String upnpResponse) {
        String[] lines = upnpResponse.split("\r\n");

        // split always yields at least one element, so an empty reply reaches this check and
        // returns null.
        if (!lines[0].equalsIgnoreCase("HTTP/1.1 200 OK")) {
            return null;
        }

        for (String line : lines) {
            // A line qualifies if "location" appears anywhere in it, not only as the header name.
            // The first such line that also carries "http" wins.
            if (line.toLowerCase(Locale.ENGLISH).contains("location")) {
                int start = line.toLowerCase(Locale.ENGLISH).indexOf("http");
                if (start < 0) {
                    continue;
                }
                return line.substring(start).trim();
            }
        }

        return null;
    }

    /**
     * Reads the manufacturer, model name and model number of the top-level device into slots 0, 1
     * and 2. A slot stays null if its element is missing, and the method returns null if the XML
     * cannot be parsed or read.
     */
    public static String[] parseUPnPXMLData(String xmlData) {
        String[] data = new String[3];


        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));

            boolean insideItem = false;
            // Holds the name of the element whose text is expected next. END_TAG clears it, so
            // whitespace between a closing tag and the next opening tag is not stored in a slot.
            String lastWord = "";

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        lastWord = parser.getName();
                        if (lastWord.equals(DEVICE_TAG))
                            insideItem = true;
                        // Stops at the first deviceList, so embedded devices are never read, and
                        // neither are fields of the outer device that come after that list.
                        if (lastWord.equals(DEVICE_LIST_TAG))
                            return data;
                        break;
                    case XmlPullParser.END_TAG:
                        // Any closing device tag ends the scope in which text is collected.
                        if (parser.getName().equals(DEVICE_TAG))
                            insideItem = false;
                        lastWord = "";
                        break;
                    case XmlPullParser.TEXT:
                        if (insideItem) {
                            String text = parser.getText();

                            // If a field repeats within the scope, the last occurrence wins.
                            switch (lastWord) {
                                case MANUFACTURER_TAG:
                                    data[0] = text;
                                    break;
                                case MODEL_NAME_TAG:
                                    data[1] = text;
                                    break;
                                case MODEL_NUMBER_TAG:
                                    data[2] = text;
                                    break;
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }

            return data;

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Gives the same three-slot result as parseUPnPXMLData, but matches the tags anywhere in the
     * document and reads to the end. Values from the last element of each kind in document order,
     * including those of embedded devices, therefore overwrite earlier ones.
     */
    public static String[] parseAllUPnPXMLData(String xmlData) {
        String[] data = new String[3];


        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));

            String lastWord = "";

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        lastWord = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        lastWord = "";
                        break;
                    case XmlPullParser.TEXT:
                            String text = parser.getText();

                            switch (lastWord) {
                                case MANUFACTURER_TAG:
                                    data[0] = text;
                                    break;
                                case MODEL_NAME_TAG:
                                    data[1] = text;
                                    break;
                                case MODEL_NUMBER_TAG:
                                    data[2] = text;
                                    break;
                            }
                        break;
                }

                eventType = parser.next();
            }

            return data;

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
