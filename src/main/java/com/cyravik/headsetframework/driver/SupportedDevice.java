/*
 * Immutable entry that pairs a normal-mode product id, an optional DFU-mode product id and a
 * headset type, with static lookups over a list of entries. Both lookups scan linearly and return
 * the first match or null. With duplicate ids, the earlier entry wins.
 */
package com.cyravik.headsetframework.driver;

import com.cyravik.headsetframework.api.HeadsetType;
import com.cyravik.headsetframework.api.ProductId;

import java.util.List;

public class SupportedDevice {
    private final ProductId productId;
    /**
     * Null when the product has no DFU mode. findDfu skips such entries, and DriverManager logs
     * them without DFU ids.
     */
    private final ProductId dfuProductId;
    private final HeadsetType headsetType;

    public SupportedDevice(ProductId productId, ProductId dfuProductId, HeadsetType headsetType) {
        this.productId = productId;
        this.dfuProductId = dfuProductId;
        this.headsetType = headsetType;
    }

    public ProductId getProductId() {
        return productId;
    }

    public ProductId getDfuProductId() {
        return dfuProductId;
    }

    public HeadsetType getHeadsetType() {
        return headsetType;
    }

    /**
     * Assumes every entry has a non-null productId, since it calls equals on it without a check.
     */
    public static SupportedDevice findSupported(List<SupportedDevice> devices, int vendorId, int productId) {
        for (SupportedDevice device : devices) {
            if (device.getProductId().equals(vendorId, productId)) {
                return device;
            }
        }

        return null;
    }

    public static SupportedDevice findDfu(List<SupportedDevice> devices, int vendorId, int productId) {
        for (SupportedDevice device : devices) {
            ProductId dfuProductId = device.getDfuProductId();
            if ((dfuProductId != null) && dfuProductId.equals(vendorId, productId)) {
                return device;
            }
        }

        return null;
    }

}
