/*
 * Holds one serializable record with two integer ids, a panel string, a template name and a count,
 * with accessors and a toString that prints every field.
 */
package com.telvolia.bleepaper.bean;

import java.io.Serializable;

public class History implements Serializable {
    private int optid;
    private int tmpid;
    private String panel;
    private String templatename;
    private int count;

    /**
     * Takes all five values at once; there is no no-argument constructor, so every instance gets
     * each field from its caller.
     */
    public History(int optid, int tmpid, String panel, String templatename, int count) {
        this.optid = optid;
        this.tmpid = tmpid;
        this.panel = panel;
        this.templatename = templatename;
        this.count = count;
    }

    public int getOptid() {
        return optid;
    }

    public void setOptid(int optid) {
        this.optid = optid;
    }

    public int getTmpid() {
        return tmpid;
    }

    public void setTmpid(int tmpid) {
        this.tmpid = tmpid;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public String getTemplatename() {
        return templatename;
    }

    public void setTemplatename(String templatename) {
        this.templatename = templatename;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Wraps the two string fields in single quotes and leaves the numbers bare, for example
        // History{optid=1, tmpid=2, panel='p', templatename='t', count=3}.
        return "History{" +
                "optid=" + optid +
                ", tmpid=" + tmpid +
                ", panel='" + panel + '\'' +
                ", templatename='" + templatename + '\'' +
                ", count=" + count +
                '}';
    }
}
