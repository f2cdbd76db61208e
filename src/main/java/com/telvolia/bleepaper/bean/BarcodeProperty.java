package com.telvolia.bleepaper.bean;

import java.io.Serializable;

/**
 * Barcode element of a template; the constructor always sets its type to "eslBarcode". sample is
 * the data encoded, value only the label naming the field, and barcodeType one of "code39",
 * "ean13", "code128" or "upc".
 */
public class BarcodeProperty extends Property implements Serializable {
  private String sample;
  private String value;
  private String barcodeType;

  public BarcodeProperty(int id, int x, int y, int width, int height, String sample, String value, String barcodeType) {
    setId(id);
    setX(x);
    setY(y);
    setWidth(width);
    setHeight(height);
    setType("eslBarcode");
    this.sample = sample;
    this.value = value;
    this.barcodeType = barcodeType;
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

  public String getBarcodeType() {
    return barcodeType;
  }
}
