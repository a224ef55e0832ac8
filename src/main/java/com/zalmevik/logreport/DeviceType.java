/*
 * Integer device-type codes, held as constants on an annotation type.
 */
package com.zalmevik.logreport;

public @interface DeviceType {
    int AndroidTV = 1;
    int AndroidPhone = 2;
    int AndroidPAD = 7;
    int AndroidIntegrated = 12;
}
