package com.evnelor.nada.client;

/**
 * Provides access to version data for the NADA client library.
 */
public final class VersionStamp {
    public static final long SERIAL = 1;
    public static final String PRODUCT_CODE = "NADA2CLIENT";
    public static final int MAJOR_VERSION = 0;
    public static final int MINOR_VERSION = 8;
    public static final int REVISION = 0;
    public static final String MORE_INFORMATION1 = "";
    public static final String MORE_INFORMATION2 = "";
    public static final String LEGAL = "Copyright 2003-2005 Example Corp, all rights reserved";
    public static final String LEGAL2 = "";
    public static final String VERSION_STRING = "Version "
            + String.valueOf(MAJOR_VERSION) + "." + String.valueOf(MINOR_VERSION)
            + "." + String.valueOf(REVISION);
    public static final String[] SPLASH_MESSAGE = {
            "",
            "/////////////////////////////////",
            "",
            "  NADA client package for Java",
            "  "+VERSION_STRING,
            "  ",
            "  S/N: " + String.valueOf(SERIAL),
            "",
            "  ",
            "  ",
            "",
            "  " + LEGAL,
            "  ",
            "",
            "/////////////////////////////////"
    };

    /**
     * Return the version string, e. g. "Version 0.8.0".
     * @return
     */
    public String getVersionString() {
        return VERSION_STRING;
    }

    /**
     * Return the major version.
     * @return
     */
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Return the minor version.
     * @return
     */
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * Return the revision.
     * @return
     */
    public int getRevision() {
        return REVISION;
    }

    /**
     * Return the serial number.
     * @return
     */
    public long getSerial() {
        return SERIAL;
    }

    /**
     * Return the legal notice.
     * @return
     */
    public String getLegal() {
        return LEGAL;
    }

    /**
     * Returns the product code.
     * @return
     */
    public String getProductCode() {
        return PRODUCT_CODE;
    }

    /**
     * Returns a splash screen message.
     * @return
     */
    public String[] getSplashMessage() {
        return SPLASH_MESSAGE;
    }

}
