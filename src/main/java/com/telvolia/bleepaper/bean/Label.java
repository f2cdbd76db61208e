package com.telvolia.bleepaper.bean;

/**
 * Row of the label table: a group name that stored images can be filed under.
 */
public class Label {
    private int lid;
    private String name;
    private long ts;

    public Label(int lid, String name, long ts) {
        this.lid = lid;
        this.name = name;
        this.ts = ts;
    }

    public int getLid() {
        return lid;
    }

    public String getName() {
        return name;
    }

    public long getTs() {
        return ts;
    }
}
