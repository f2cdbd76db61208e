/*
 * Reduces a bitmap to a fixed palette by Floyd-Steinberg error diffusion.
 * applyFloydSteinbergDithering reads all pixels and walks the rows top to bottom with two row
 * buffers that hold the original colour plus any diffused error. It picks each output colour
 * through findNearestColor and writes every pixel back in one setPixels call at the end.
 */
package com.telvolia.bleepaper.utils.image;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Panel palettes and Floyd-Steinberg error diffusion to the nearest palette colour, in place.
 */
public class Dithering {
    public static final RGBTriple[] bw = {
            new RGBTriple(0, 0, 0),
            new RGBTriple(255, 255, 255)
    };

    public static final RGBTriple[] bwr = {
            new RGBTriple(0, 0, 0),
            new RGBTriple(255, 255, 255),
            new RGBTriple(255, 0, 0)
    };

    public static final RGBTriple[] sevenColor = {
            new RGBTriple(0, 0, 0),
            new RGBTriple(255, 255, 255),
            new RGBTriple(0, 255, 0),
            new RGBTriple(0, 0, 255),
            new RGBTriple(255, 0, 0),
            new RGBTriple(255, 255, 0),
            new RGBTriple(255, 128, 0)
    };

    /**
     * Index of the palette entry nearest to the colour by squared RGB distance.
     */
    public static int findNearestColor(int r, int g, int b, RGBTriple[] palette) {
        // Strict less-than keeps the earliest entry on a tie; in bw, grey (128,128,128) is 49152
        // from black and 48387 from white, so index 1 wins.
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = r - palette[i].channels[0];
            int dg = g - palette[i].channels[1];
            int db = b - palette[i].channels[2];
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Replaces every pixel of the mutable bitmap with a palette colour, spreading each pixel's error
     * to its right (7/16), lower left (3/16), lower (5/16) and lower right (1/16) neighbours.
     */
    public static void applyFloydSteinbergDithering(Bitmap bitmap, RGBTriple[] palette) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Buffers hold width+2 entries, with pixel x at index x+1, so the neighbour writes at x
        // and x+2 stay in bounds and error pushed past an edge lands in padding and is dropped.
        int[][] current = new int[width + 2][3];
        int[][] next = new int[width + 2][3];
        for (int x = 0; x < width; x++) {
            setChannels(current[x + 1], pixels[x]);
        }
        for (int y = 0; y < height; y++) {
            // The last row has no row below, so its downward error goes to a buffer that is
            // cleared unread.
            if (y + 1 < height) {
                for (int x = 0; x < width; x++) {
                    setChannels(next[x + 1], pixels[(y + 1) * width + x]);
                }
            }
            for (int x = 0; x < width; x++) {
                int[] old = current[x + 1];
                // Accumulated values can leave 0..255, so they are clamped before matching. The
                // error is also taken from the clamped value, which keeps it within ±255.
                int r = clamp(old[0]);
                int g = clamp(old[1]);
                int b = clamp(old[2]);
                RGBTriple nearest = palette[findNearestColor(r, g, b, palette)];
                // Overwriting row y in pixels does not affect later rows, because row y+1 was
                // already copied into next above.
                pixels[y * width + x] = Color.rgb(nearest.channels[0], nearest.channels[1], nearest.channels[2]);
                for (int c = 0; c < 3; c++) {
                    int error = clamp(old[c]) - nearest.channels[c];
                    // Integer division truncates toward zero, so an error of -100 spreads -43,
                    // -18, -31 and -6, and a little error is lost at each pixel.
                    current[x + 2][c] += error * 7 / 16;
                    next[x][c] += error * 3 / 16;
                    next[x + 1][c] += error * 5 / 16;
                    next[x + 2][c] += error / 16;
                }
            }
            // After the swap, the old row buffer is zeroed for reuse. This also clears error left
            // in its padding entries, since loading only fills indices 1..width.
            int[][] swap = current;
            current = next;
            next = swap;
            for (int[] channels : next) {
                channels[0] = channels[1] = channels[2] = 0;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static void setChannels(int[] channels, int color) {
        channels[0] = Color.red(color);
        channels[1] = Color.green(color);
        channels[2] = Color.blue(color);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
