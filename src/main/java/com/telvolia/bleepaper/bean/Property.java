package com.telvolia.bleepaper.bean;

import java.io.Serializable;

/**
 * Base of every template element: its id, its box (position and size in template pixels) and its
 * type name. Subclasses set all six through the setters in their constructors.
 */
public abstract class Property implements Serializable {
  private int id;
  private int x;
  private int y;
  private int width;
  private int height;
  private String type;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
