package com.nordanix.plugins.aads.tapjoy;

import com.tapjoy.TapjoyConnect;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/** Tapjoy's offer wall and placements; the game connects Tapjoy with its keys (TapjoyConnect.requestTapjoyConnect). */
public class TapjoyGlu {
    private static final XLogger log = XLoggerFactory.getXLogger(TapjoyGlu.class);

    /** Shows the Tapjoy offer wall. */
    public static void launch() {
        log.entry();
        TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
        if (tapjoy == null) {
            log.error("TapjoyGlu.launch called before Tapjoy was connected");
        } else {
            tapjoy.showOffers();
        }
    }

    /** Shows the Tapjoy content of a placement. */
    public static void show(String placement) {
        log.entry(placement);
        TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
        if (tapjoy == null) {
            log.error("TapjoyGlu.show called before Tapjoy was connected");
        } else {
            tapjoy.showPlacement(placement);
        }
    }
}
