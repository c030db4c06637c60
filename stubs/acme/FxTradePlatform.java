/*
 * Stand-in for the fxTrade platform, which this machine doesn't have. AcmeServer packs this class
 * into the platform jar with a Main-Class manifest, and the launcher calls its main.
 */
package acme;

import java.util.Arrays;

public class FxTradePlatform {

    public static void main(String[] args) {
        String launchedWith = Arrays.toString(args);
        // JVM-wide, so it can be read whichever class loader ran this class
        System.setProperty("acme.platform.args", launchedWith);
        System.out.println("fxTrade platform started with " + launchedWith);
    }
}
