/*
 * Describes a serializable template: numeric id and optId, a name, an int image value, a direction
 * string, a panel type, an item group, and either a list of Property elements or a content string.
 * The two filling constructors differ in which of those last two they set. Neither of them sets
 * optId, so it stays 0 until setOptId is called.
 */
package com.telvolia.bleepaper.bean;

import java.io.Serializable;
import java.util.List;

public class Template implements Serializable {
  private int id;
  private int optId;
  private String name;
  private int image;
  private String direction;
  private List<Property> props;
  private String panelType;
  private String itemGroup;
  private String content;

  /**
   * Leaves every field at its default, 0 or null, to be filled through the setters.
   */
  public Template() {

  }

  /**
   * Sets props and leaves content null.
   */
  public Template(int id, String name, int image, String direction, List<Property> props, String panelType, String itemGroup) {
    this.id = id;
    this.name = name;
    this.image = image;
    this.direction = direction;
    this.props = props;
    this.panelType = panelType;
    this.itemGroup = itemGroup;
  }

  /**
   * Sets content and stores null in props, so a caller reading props from such a template gets
   * null rather than an empty list.
   */
  public Template(int id, String name, int image, String direction, String panelType, String itemGroup, String content) {
    this.id = id;
    this.name = name;
    this.image = image;
    this.direction = direction;
    this.props = null;
    this.panelType = panelType;
    this.itemGroup = itemGroup;
    this.content = content;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getImage() {
    return image;
  }

  public void setImage(int image) {
    this.image = image;
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public List<Property> getProps() {
    return props;
  }

  public void setProps(List<Property> props) {
    this.props = props;
  }

  public String getPanelType() {
    return panelType;
  }

  public void setPanelType(String panelType) {
    this.panelType = panelType;
  }

  public String getItemGroup() {
    return itemGroup;
  }

  public void setItemGroup(String itemGroup) {
    this.itemGroup = itemGroup;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public int getOptId() {
    return optId;
  }

  public void setOptId(int optId) {
    this.optId = optId;
  }
}
