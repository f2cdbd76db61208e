/*
 * Built either from a MAC alone, which leaves the binding fields null, or from a full binding. The
 * other fields are set afterwards through setters. Common.sortByCurrentMenu orders lists of
 * devices by mac, by the panel parsed from deviceName (not panelType), by updatets, by rssi or by
 * alarm.
 */
package com.telvolia.bleepaper.bean;

import java.io.Serializable;

/**
 * A tag: its binding (template, item code, panel, last update) as stored in the device table, and
 * what the last scan and task reported. Two devices are equal when their MAC is.
 */
public class Device implements Serializable {
    /**
     * Final and the only field read by equals and hashCode, so a device's hash never changes while
     * it sits in a set or map, whatever the setters change.
     */
    private final String mac;
    private String templateName;
    private String code;
    private String panelType;
    /**
     * Boxed so it can be null for a device with no update; sorting by last update puts those
     * devices last.
     */
    private Long updatets;
    private String deviceName;
    private int rssi;
    private boolean alarm;
    private int progress;
    private String message;
    /**
     * Starts true, so a device built by either constructor counts as normal until setNormal(false)
     * is called.
     */
    private boolean normal = true;

    public Device(String mac) {
        this.mac = mac;
    }

    public Device(String mac, String templateName, String code, String panelType, Long updatets) {
        this.mac = mac;
        this.templateName = templateName;
        this.code = code;
        this.panelType = panelType;
        this.updatets = updatets;
    }

    public String getMac() {
        return mac;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    public Long getUpdatets() {
        return updatets;
    }

    public void setUpdatets(Long updatets) {
        this.updatets = updatets;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNormal() {
        return normal;
    }

    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance with the same MAC is
        // also equal.
        if (!(o instanceof Device)) {
            return false;
        }
        // Two devices with null MACs are equal, and hashCode gives both 0, which keeps the
        // equals/hashCode contract.
        return mac != null ? mac.equals(((Device) o).mac) : ((Device) o).mac == null;
    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }
}
