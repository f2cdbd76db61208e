package com.telvolia.bleepaper.bean;

/**
 * Row of the item table; content is a JSON object whose keys are the value keys of a template's
 * fields.
 */
public class Item {
    private String code;
    private String itemgroup;
    private String location;
    private String content;

    public Item(String code, String itemgroup, String location, String content) {
        this.code = code;
        this.itemgroup = itemgroup;
        this.location = location;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public String getItemgroup() {
        return itemgroup;
    }

    public String getLocation() {
        return location;
    }

    public String getContent() {
        return content;
    }
}
