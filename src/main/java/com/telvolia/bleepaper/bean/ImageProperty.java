package com.telvolia.bleepaper.bean;

import java.io.Serializable;

/**
 * Picture element of a template; the constructor always sets its type to "eslImage". name is the
 * label shown on its upload button, value the file name of the chosen picture ("" while none).
 */
public class ImageProperty extends Property implements Serializable {
  private String name;
  private String value;

  public ImageProperty(int id, int x, int y, int width, int height, String name, String value) {
    setId(id);
    setX(x);
    setY(y);
    setWidth(width);
    setHeight(height);
    setType("eslImage");
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
