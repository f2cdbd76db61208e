/*
 * Describes a text element of a template. It combines the id, position and size inherited from
 * Property with color, font size, text type, typeface, value, hint and hint text, alignment and a
 * single-line flag. The constructor fixes the inherited type to "eslText", which marks it apart
 * from other Property kinds.
 */
package com.telvolia.bleepaper.bean;

import java.io.Serializable;

public class TextProperty extends Property implements Serializable {


  private int color;
  private int size;
  private int textType;
  private int textTypeFace;
  private String value;
  private int hint;
  private String hintText;
  private int align;
  /**
   * Boxed Boolean, so setSingleLine can store null even though the constructor always receives a
   * primitive value.
   */
  private Boolean isSingleLine;

  /**
   * Argument order differs from field order: value comes before the position, and size and color
   * come after height, so callers must match this order exactly.
   */
  public TextProperty(int id, int textType, int textTypeFace, String value, int x, int y, int width,
                      int height, int size, int color, int hint, String hintText, int align, boolean isSingleLine) {
    setId(id);
    setX(x);
    setY(y);
    setWidth(width);
    setHeight(height);
    setType("eslText");
    this.textType = textType;
    this.textTypeFace = textTypeFace;
    this.size = size;
    this.color = color;
    this.value = value;
    this.hint = hint;
    this.hintText = hintText;
    this.align = align;
    this.isSingleLine = isSingleLine;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public int getTextType() {
    return textType;
  }

  public void setTextType(int textType) {
    this.textType = textType;
  }

  public int getTextTypeFace() {
    return textTypeFace;
  }

  public void setTextTypeFace(int textTypeFace) {
    this.textTypeFace = textTypeFace;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getHint() {
    return hint;
  }

  public void setHint(int hint) {
    this.hint = hint;
  }

  public String getHintText() {
    return hintText;
  }

  public void setHintText(String hintText) {
    this.hintText = hintText;
  }

  public int getAlign() {
    return align;
  }

  public void setAlign(int align) {
    this.align = align;
  }

  /**
   * Named getSingleLine rather than isSingleLine; it returns the boxed value, and a caller that
   * unboxes it throws if null was set.
   */
  public Boolean getSingleLine() {
    return isSingleLine;
  }

  public void setSingleLine(Boolean singleLine) {
    isSingleLine = singleLine;
  }


}
