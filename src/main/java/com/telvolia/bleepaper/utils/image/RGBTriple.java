/*
 * Holds one colour in a fixed three-slot array: index 0 red, 1 green, 2 blue.
 */
package com.telvolia.bleepaper.utils.image;

public class RGBTriple {
    public final int[] channels = new int[3];

    public RGBTriple() {
    }

    public RGBTriple(int red, int green, int blue) {
        channels[0] = red;
        channels[1] = green;
        channels[2] = blue;
    }

}
