/*
 * Holds five strings fixed at construction: a product name, plus a software and a firmware version
 * for the main part and for the option part. The getters hand them back unchanged. Nothing checks
 * or parses them, so each may be null or empty, just as the caller passed it.
 */
package com.tallarix.gear.upload;

/**
 * Software and firmware versions reported by a device, shown before an upload.
 */
public class SoftwareVersionInfo {
    private final String productName;
    private final String mainSoftware;
    private final String mainFirmware;
    private final String optionSoftware;
    private final String optionFirmware;

    /**
     * Arguments are stored in field order. Since all five are strings, passing the software and
     * firmware values in swapped order is not caught.
     */
    public SoftwareVersionInfo(String productName, String mainSoftware, String mainFirmware,
            String optionSoftware, String optionFirmware) {
        this.productName = productName;
        this.mainSoftware = mainSoftware;
        this.mainFirmware = mainFirmware;
        this.optionSoftware = optionSoftware;
        this.optionFirmware = optionFirmware;
    }

    public String getProductName() {
        return productName;
    }

    public String getMainSoftware() {
        return mainSoftware;
    }

    public String getMainFirmware() {
        return mainFirmware;
    }

    public String getOptionSoftware() {
        return optionSoftware;
    }

    public String getOptionFirmware() {
        return optionFirmware;
    }
}
