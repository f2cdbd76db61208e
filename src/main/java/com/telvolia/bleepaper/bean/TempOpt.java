package com.telvolia.bleepaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable template category: its id, icon drawable, name string resource and templates.
 * getTemplates returns the list given to the constructor, so templates added to it show up here.
 */
public class TempOpt implements Serializable {
    private int id;
    private int image;
    private int name;
    private List<Template> templates;

    public TempOpt(int id, int image, int name, List<Template> templates) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.templates = templates;
    }

    public int getId() {
        return id;
    }

    public int getImage() {
        return image;
    }

    public int getName() {
        return name;
    }

    public List<Template> getTemplates() {
        return templates;
    }
}
