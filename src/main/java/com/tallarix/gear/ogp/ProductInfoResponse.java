/*
 * Immutable holder for five product-information strings. The constructor takes them in field
 * order, and each getter returns its field unchanged.
 */
package com.tallarix.gear.ogp;

/**
 * The product information a card reports over OGP.
 */
public class ProductInfoResponse {
    private final String supplierName, hardwareCode, serialNumber, productCode, productName;

    /**
     * No argument is checked, so any value, including null, is stored and later returned as given.
     */
    public ProductInfoResponse(String supplierName, String hardwareCode, String serialNumber, String productCode, String productName) {
        this.supplierName = supplierName;
        this.hardwareCode = hardwareCode;
        this.serialNumber = serialNumber;
        this.productCode = productCode;
        this.productName = productName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public String getHardwareCode() {
        return hardwareCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }
}
