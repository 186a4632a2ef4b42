package com.lanrarix.service.vendor;

/**
 * A product sold through a vendor; a local server has none.
 */
public class VendorProduct {
}
