package com.dralatec.dlc;

public class DLCConfig {

    private static final String DB_KEY_PREFIX = "dralatec.dlc.";

    /**
     * @return the storage key of the package's last update time
     */
    public static String keyLastUpdatePackage(String packageId) {
        return DB_KEY_PREFIX + packageId + ".lastUpdate";
    }
}
