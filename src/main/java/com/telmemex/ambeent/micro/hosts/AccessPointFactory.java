package com.telmemex.ambeent.micro.hosts;

import com.telmemex.ambeent.micro.database.RouterEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AccessPointFactory {

    /**
     * Router models whose admin page the app can drive, keyed by the brand short name that
     * UPnPResponseParser.getBrandShortName gives. Model names are matched exactly.
     */
    public static final Map<String, String[]> supportedRouters;

    static {
        Map<String, String[]> routers = new HashMap<>();
        routers.put("TP-Link", new String[]{"Archer C6", "Archer C7", "TL-WR840N", "TL-WR841N"});
        routers.put("Asus", new String[]{"RT-AC51U", "RT-AC66U", "RT-N12"});
        routers.put("ZyXel", new String[]{"VMG1312-B10D", "VMG3625-T20A"});
        routers.put("AirTies", new String[]{"Air 5650", "Air 5750"});
        routers.put("Huawei", new String[]{"HG253s", "HG255s", "HG8245H"});
        routers.put("Zte", new String[]{"ZXHN H267N", "ZXHN H298N"});
        supportedRouters = Collections.unmodifiableMap(routers);
    }

    /**
     * An AccessPoint for the router when both its brand and its model are listed in
     * supportedRouters, null otherwise. The AccessPoint calls back the app on 127.0.0.1:port.
     */
    public static AccessPoint getAccessPoint(RouterEntity router, String gateway, int port) {
        if (router == null || router.getBrand() == null || router.getModel() == null) {
            return null;
        }
        String[] models = supportedRouters.get(router.getBrand());
        if (models == null) {
            return null;
        }
        for (String model : models) {
            if (model.equals(router.getModel())) {
                return new AccessPoint(router.getBrand(), router.getModel(),
                        router.getUsername(), router.getPassword(), gateway, port);
            }
        }
        return null;
    }
}
