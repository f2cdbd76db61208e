/*
 * Holds a date element's box, inherited from Property, plus the text styling used to draw it:
 * colour, size, typeface, alignment, a hint number and hint text. Every field can still be changed
 * through its setter after construction.
 */
package com.telvolia.bleepaper.bean;

import java.io.Serializable;

/**
 * Date element of a template; the constructor always sets its type to "eslDate" and forces
 * single-line display. The value reads "yyyy/MM/dd".
 */
public class DateProperty extends Property implements Serializable {
  private int color;
  private int size;
  private int textTypeFace;
  private String value;
  private int hint;
  private String hintText;
  private int align;
  /**
   * Boxed Boolean, so setSingleLine(null) is accepted and getSingleLine then returns null, which
   * throws NullPointerException wherever the result is unboxed to boolean.
   */
  private Boolean isSingleLine;

  /**
   * There is no single-line parameter: isSingleLine always starts true, and only the setter can
   * change it afterwards.
   */
  public DateProperty(int id, int textTypeFace, String value, int x, int y, int width,
                      int height, int size, int color, int hint, String hintText, int align) {
    // The parameter order differs from the box-first order of the other element constructors:
    // typeface and value come before x, and size comes before color, so a positional mix-up still
    // compiles.
    setId(id);
    setX(x);
    setY(y);
    setWidth(width);
    setHeight(height);
    setType("eslDate");
    this.color = color;
    this.size = size;
    this.textTypeFace = textTypeFace;
    // Stored as given; nothing here checks that it follows the yyyy/MM/dd form.
    this.value = value;
    this.hint = hint;
    this.hintText = hintText;
    this.align = align;
    setSingleLine(true);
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

  public Boolean getSingleLine() {
    return isSingleLine;
  }

  public void setSingleLine(Boolean singleLine) {
    isSingleLine = singleLine;
  }
}
