package com.telvolia.bleepaper.bean;

import java.io.Serializable;

/**
 * QR code element of a template; the constructor always sets its type to "eslQrcode". sample is
 * the data encoded, value only the label naming the field.
 */
public class QrcodeProperty extends Property implements Serializable {
  private String sample;
  private String value;

  public QrcodeProperty(int id, int x, int y, int width, int height, String sample, String value) {
    setId(id);
    setX(x);
    setY(y);
    setWidth(width);
    setHeight(height);
    setType("eslQrcode");
    this.sample = sample;
    this.value = value;
  }

  public String getSample() {
    return sample;
  }

  public void setSample(String sample) {
    this.sample = sample;
  }

  public String getValue() {
    return value;
  }
}
