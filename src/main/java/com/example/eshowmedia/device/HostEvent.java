/*
 * Payload for EventBus posts between the device classes: an action string plus one value, either a
 * status, a text or a DeviceItem host.
 */
package com.example.eshowmedia.device;

public class HostEvent {
    private int status;

    private String action;
    private String text;
    private DeviceItem host;

    /**
     * Each constructor fills action and one payload. The other fields keep their defaults, 0 for
     * status and null for text and host.
     */
    public HostEvent(String action, int status){
        this.action = action;
        this.status = status;
    }

    public HostEvent(String action, String text){
        this.action = action;
        this.text = text;
    }

    public HostEvent(String action, DeviceItem host){
        this.action = action;
        this.host = host;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DeviceItem getHost() {
        return host;
    }

    public void setHost(DeviceItem host) {
        this.host = host;
    }
}
