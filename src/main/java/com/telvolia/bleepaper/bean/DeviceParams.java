/*
 * Extends a Device with settings for one push: an image bitmap, a page number, an action code, an
 * index degree and a direction string, each readable and writable through plain accessors.
 */
package com.telvolia.bleepaper.bean;

import android.graphics.Bitmap;

public class DeviceParams extends Device {
    private Bitmap image;
    /**
     * Page and action both start at 1 and indexDegree at 0 until a caller sets them.
     */
    private int page = 1;
    private int action = 1;
    private int indexDegree = 0;
    private String direction;

    /**
     * Builds from an existing Device's mac, template name, code, panel type and update timestamp;
     * the push fields keep their defaults.
     */
    public DeviceParams(Device device) {
        super(device.getMac(), device.getTemplateName(), device.getCode(), device.getPanelType(), device.getUpdatets());
    }

    public DeviceParams(String mac) {
        super(mac);
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIndexDegree() {
        return indexDegree;
    }

    public void setIndexDegree(int indexDegree) {
        this.indexDegree = indexDegree;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
