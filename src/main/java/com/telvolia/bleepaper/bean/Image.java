/*
 * Immutable holder of one image-table row: the constructor sets every field and only getters
 * follow, so a changed row means building a new Image. Unlike Device and the template elements, it
 * does not implement Serializable.
 */
package com.telvolia.bleepaper.bean;

/**
 * Row of the image table: a rendered image file, the template it was made from and the values
 * filled in (content, a JSON array in property order).
 */
public class Image {
    private int iid;
    private String name;
    private String panel;
    private int lid;
    private long ts;
    private int optid;
    private int tmpid;
    /**
     * Kept as the raw JSON text; nothing here parses or checks it.
     */
    private String content;
    private String templatename;
    private String direction;

    /**
     * Takes ten positional arguments in field order; iid, lid, optid and tmpid are all ints, so
     * swapping two of them still compiles.
     */
    public Image(int iid, String name, String panel, int lid, long ts, int optid, int tmpid,
                 String content, String templatename, String direction) {
        this.iid = iid;
        this.name = name;
        this.panel = panel;
        this.lid = lid;
        this.ts = ts;
        this.optid = optid;
        this.tmpid = tmpid;
        this.content = content;
        this.templatename = templatename;
        this.direction = direction;
    }

    public int getIid() {
        return iid;
    }

    public String getName() {
        return name;
    }

    public String getPanel() {
        return panel;
    }

    public int getLid() {
        return lid;
    }

    public long getTs() {
        return ts;
    }

    public int getOptid() {
        return optid;
    }

    public int getTmpid() {
        return tmpid;
    }

    public String getContent() {
        return content;
    }

    public String getTemplatename() {
        return templatename;
    }

    public String getDirection() {
        return direction;
    }
}
