/*
 * Holds one stored image chosen for pushing, together with the card position it was picked from.
 * Only the bitmap can be replaced after construction.
 */
package com.telvolia.bleepaper.bean;

import android.graphics.Bitmap;

/**
 * A stored image picked for pushing: its card position, file name, bitmap, direction and template
 * name. Two selections are equal when their file name is.
 */
public class SelectFile {
    private int position;
    private String filename;
    /**
     * Not recycled or copied here; the object keeps whatever Bitmap reference it is given.
     */
    private Bitmap bitmap;
    private String direction;
    private String templateName;

    public SelectFile(int position, String filename, Bitmap bitmap, String direction, String templateName) {
        this.position = position;
        this.filename = filename;
        this.bitmap = bitmap;
        this.direction = direction;
        this.templateName = templateName;
    }

    public int getPosition() {
        return position;
    }

    public String getFilename() {
        return filename;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getDirection() {
        return direction;
    }

    public String getTemplateName() {
        return templateName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectFile)) {
            return false;
        }
        // Only the file name counts, so the same file picked from another position or with another
        // bitmap is equal, and a list's contains or remove finds it by name. Two null names are
        // also equal.
        return filename != null ? filename.equals(((SelectFile) o).filename) : ((SelectFile) o).filename == null;
    }

    @Override
    public int hashCode() {
        return filename != null ? filename.hashCode() : 0;
    }
}
