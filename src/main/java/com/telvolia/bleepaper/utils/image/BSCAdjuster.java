/*
 * Adjusts a bitmap's saturation, brightness and contrast in place, pixel by pixel. transform reads
 * every ARGB pixel into an array and converts its RGB to a hue, saturation and lightness triple
 * with rgb2hsl. It scales saturation and lightness, converts back with hsl2rgb, stretches each
 * channel around mid-grey for contrast, and writes the whole array back at once. The two public
 * conversions are an inverse pair: rgb2hsl stores max/255 and diff/max as lightness and
 * saturation, and hsl2rgb rebuilds channels from exactly those.
 */
package com.telvolia.bleepaper.utils.image;

import android.graphics.Bitmap;

//--------------------------------
// 画像の明るさ、コントラスト、彩度を調整します。
//--------------------------------
public class BSCAdjuster {

    //-------------------------------
    //HelperFunction
    //-------------------------------
    private static int clamp(int color){
        if (color>255) return 255;
        if (color<0) return 0;
        return color;
    }


    //--------------------------------
    // Bitmap を処理したデータに置き換えます。
    // bitmapは処理したいbitmapです。 saturation、brightness、contrastは彩度、明るさ、コントラストの値です。
    //--------------------------------
    public static void transform(Bitmap bitmap, double saturation, double brightness, double contrast) {

        // Each adjustment is a percentage turned into a multiplier: 0 leaves the value unchanged,
        // 20 gives 1.2, and -100 gives 0.
        brightness = 1 + brightness / 100;
        contrast = 1 + contrast / 100;
        saturation = 1 + saturation / 100;


        //
        // Get pixels
        //
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Pixels are packed ARGB ints in row-major order, so index x + y * width addresses pixel
        // (x, y). Results go to a separate array that is written back after the loop.
        int[] pixels = new int[width * height];
        int[] result = new int[width * height];
        getRGB(bitmap, 0, 0, width, height, pixels);  // Bitmap to int[]

        //
        // Transform
        //

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                int offset = x + y * width;

                // Alpha is carried through unchanged into the result pixel.
                int a = (pixels[offset] >> 24) & 0xff;
                int R = (pixels[offset] >> 16) & 0xff;
                int G = (pixels[offset] >>  8) & 0xff;
                int B = pixels[offset]       & 0xff;     // いわゆるピュアに取り出す場合ビットを右にシフトする必要なし

                int[] rgb = {R, G, B};
                // hsl holds hue in degrees from 0 to 360, and saturation and lightness on a 0 to
                // 100 scale.
                double[] hsl = rgb2hsl(rgb);

                //----------------------------
                // Saturationの計算：引数で取ってきたsaturationの値を乗算します
                // 彩度 (HSL の S) の値に乗数を掛け合わせる
                //----------------------------
                hsl[1] *= saturation;
                // Clamping keeps saturation in the 0 to 100 range that hsl2rgb expects; a
                // multiplier above 1 can push a vivid pixel past 100.
                if (hsl[1] < 0.0) hsl[1] = 0.0;
                if (hsl[1] > 100) hsl[1] = 100;

                //----------------------------
                // L Bright: 引数で取ってきたbrightnessの値を乗算します
                // 明度 (HSL の L) の値に乗数を掛け合わせる
                //----------------------------
                hsl[2] *= brightness;
                // Lightness is clamped the same way, so a large brightness multiplier cannot make
                // hsl2rgb produce channels above 255.
                if (hsl[2] < 0.0) hsl[2] = 0.0;
                if (hsl[2] > 100) hsl[2] = 100;

                rgb = hsl2rgb(hsl);

                int red = clamp(rgb[0]);  // 処理を行う前に　一端、追加で範囲制限
                int green = clamp(rgb[1]);
                int blue = clamp(rgb[2]);


                //----------------------------------
                // Contrast : 引数で取ってきたcontrastの値を乗算します
                // ピクセルの値を[0,1]に線形スケーリングし、0.5 を中心にコントラストの値を乗算します。最後に、値を[0,255]の範囲に戻します。
                //--------------------------------------
                red = (int) Math.round((((red / 255.0) - 0.5) * contrast + 0.5) * 255.0);
                green = (int) Math.round((((green / 255.0) - 0.5) * contrast + 0.5) * 255.0);
                blue = (int) Math.round((((blue / 255.0) - 0.5) * contrast + 0.5) * 255.0);


                // Contrast above 1 can push channels below 0 or above 255, so they are clamped
                // before packing.
                red = clamp(red);
                green = clamp(green);
                blue = clamp(blue);


                result[offset] = (a << 24) | (red << 16) | (green << 8) | blue; // オフセットを見て代入
            } // x
        } // y

        // setPixels writes into the passed bitmap, which must therefore be mutable; Android throws
        // IllegalStateException otherwise.
        setRGB(bitmap, 0, 0, width, height, result); // int[] to Bitmap
    }


    /**
     * Gets the RGB data for Bitmap.
     */
    private static void getRGB(Bitmap bitmap, int x, int y, int width, int height, int[] pixels) {
        bitmap.getPixels(pixels, 0, width, x, y, width, height);
    }


    private static void setRGB(Bitmap bitmap, int x, int y, int width, int height, int[] pixels) {
        bitmap.setPixels(pixels, 0, width, x, y, width, height);
    }



    //---------------------------
    // RGB2HSL
    //---------------------------
    public static double[] rgb2hsl(int[] rgb) {
        double h, s, l;
        double max = Math.max(Math.max(rgb[0], rgb[1]), rgb[2]);
        double min = Math.min(Math.min(rgb[0], rgb[1]), rgb[2]);
        double diff = max - min;

        l = max * 100 / 255;

        if (max != 0) {
            s = diff * 100 / max;
        } else {
            s = 0;
        }

        // Hue comes from the sector of the largest channel: (255, 128, 0) gives 128 / 255 * 60,
        // about 30 degrees, and (255, 0, 128) gives about -30, which is wrapped to about 330. For
        // a grey pixel diff is 0 and h becomes NaN, but s is 0 there, so hsl2rgb never reads it.
        if (max == 0) {
            h = 0;
        } else {
            if (max == rgb[0]) {
                h = (rgb[1] - rgb[2]) / diff;
            } else if (max == rgb[1]) {
                h = 2 + (rgb[2] - rgb[0]) / diff;
            } else {
                h = 4 + (rgb[0] - rgb[1]) / diff;
            }
            h = Math.min(h * 60, 360);
            if (h < 0) {
                h += 360;
            }
        }

        return new double[]{h, s, l};
    }

    //---------------------------
    // hsl2rgb
    //---------------------------
    // Hsl2Rgb
    public static int[] hsl2rgb (double[] hsl) {
        double r, g, b;
        double i, f;
        double p, q, t;

        double h = hsl[0] / 360;
        double s = hsl[1] / 100;
        double l = hsl[2] / 100;

        if (s > 0.0) {
            if (h >= 1.0) h = 0.0;

            // h is scaled to 0..6, where i picks the sector and f the position inside it. For
            // example, 30 degrees with s and l of 1 gives i 0 and f 0.5, so case 0 yields (255,
            // 128, 0).
            h = 6.0 * h;
            i = Math.floor(h);
            f = h - i;  // 0 ~ 1

            double v = l * 255.0;  // to 0~255

            p = Math.round(v * (1.0 - s));  // 0～255
            q = Math.round(v * (1.0 - (s * f)));
            t = Math.round(v * (1.0 - (s * (1.0 - f))));
            v = Math.round(v);

            switch((int)i) {
                case 0:
                    r = v;
                    g = t;
                    b = p;
                    break;
                case 1:
                    r = q;
                    g = v;
                    b = p;
                    break;
                case 2:
                     r = p;
                     g = v;
                     b = t;
                    break;
                case 3:
                    r = p;
                    g = q;
                    b = v;
                    break;
                case 4:
                    r = t;
                    g = p;
                    b = v;
                    break;
                case 5:
                    r = v;
                    g = p;
                    b = q;
                    break;
                default:
                    r = 0;
                    g = 0;
                    b = q;
                    break;
            } // swich
        } else { // if
            // With no saturation, all three channels equal the lightness scaled to 0..255.
            l = Math.round(l * 255.0);
            r = l;
            g = l;
            b = l;
        }

        return new int[]{(int)Math.round(r), (int)Math.round(g), (int)Math.round(b)};
    }

}
