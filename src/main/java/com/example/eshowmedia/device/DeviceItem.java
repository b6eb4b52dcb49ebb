/*
 * Holds one discovered device's SSID and IP address, both set by the constructor, plus a
 * displayName field that the constructor leaves null.
 */
package com.example.eshowmedia.device;

import java.util.Comparator;

public class DeviceItem {
    public String ssid;
    public String ipAddress;
    public String displayName;

    public DeviceItem(String ssid, String ipAddress){
        this.ssid = ssid;
        this.ipAddress = ipAddress;
    }
    Comparator comparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return 0;
        }
    };
}
