/*
 * Renders layout templates described as JSON, whose "items" array holds positioned text, labels,
 * QR codes, barcodes, images, shapes and lines, onto bitmaps sized by a PanelType. makeTemplate
 * draws the fixed items onto a background colour and appends a Property to the caller's list for
 * each data-bound text, QR code, barcode or image. fillTemplateProps builds the same properties
 * with numbered ids and draws nothing. generateBitmap starts from the template's saved .bmp and
 * draws values looked up by each item's "value" key, while makePreview draws every item with
 * placeholder content into an ImageView. All four parse item positions the same way; the three
 * that draw pass top, left, height and width, in that order, to the shared draw helpers, on a
 * Canvas that may already be rotated for portrait layouts.
 */
package com.telvolia.bleepaper.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.BarcodeProperty;
import com.telvolia.bleepaper.bean.ImageProperty;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Property;
import com.telvolia.bleepaper.bean.QrcodeProperty;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.bean.TextProperty;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.utils.Common;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a log tag, so it keeps no state between calls; each call draws on
 * the Canvas or list it is given.
 */
public class TemplateMaker {

    private static final String TAG = "TemplateMaker";

    /**
     * Builds a panel-sized bitmap that holds the background plus every item whose content is
     * fixed, and appends one Property with id 0 to props for each data-bound text, QR code,
     * barcode or image. A missing required key ends the whole call with JSONException, so props
     * may already hold the items read before the failure.
     */
    public static Bitmap makeTemplate(JSONObject template, List<Property> props, PanelType panelType, RGBTriple[] rgbTriples) throws JSONException {
        // ARGB_8888 makes the bitmap mutable, which the Canvas below needs in order to draw on it.
        Bitmap bmp = Bitmap.createBitmap(panelType.getWidth(), panelType.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float top, left, width, height;
        // fill in background color
        String backgroundcolor = template.getString("backgroundcolor");
        // The background is filled before any rotation, so it covers the whole panel in either
        // orientation.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        int bgColor = Color.WHITE;
        try {
            // An unparseable or missing colour string makes parseColor throw, and the catch leaves
            // the background white.
            bgColor = Color.parseColor(backgroundcolor);
        } catch (Exception ignored) {}
        p.setColor(bgColor);
        RectF outerRect = new RectF(0, 0, panelType.getWidth(), panelType.getHeight());
        canvas.drawRect(outerRect, p);
        // portrait: rotate by -90 degrees
        String direction = template.getString("direction");
        // After translate(0, H) and rotate(-90), a template point (x, y) lands at panel (y, H -
        // x). For example, template (0, 0) maps to the bottom-left corner (0, H), so template x
        // runs up the panel and template width spans the panel height.
        if ("portrait".equals(direction)) {
            canvas.translate(0, panelType.getHeight());
            canvas.rotate(-90);
        }

        JSONArray items = template.getJSONArray("items");
        // Items are drawn in array order, so a later item paints over an earlier one where their
        // boxes overlap.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.getString("type");
            // Splitting on "px" and taking the first part strips the unit: "12.5px" gives 12.5 and
            // a bare "40" gives 40. An empty string still reaches parseFloat and throws
            // NumberFormatException.
            left = Float.parseFloat(item.getString("left").split("px")[0]);
            top = Float.parseFloat(item.getString("top").split("px")[0]);
            width = Float.parseFloat(item.getString("width").split("px")[0]);
            height = Float.parseFloat(item.getString("height").split("px")[0]);
            String value = item.getString("value");
            // Only the exact string "true" shows an item; anything else skips it before its
            // type-specific keys are read.
            boolean show = "true".equals(item.getString("show"));
            if (!show)
                continue;
            switch (type) {
                case "eslText":
                    // Font size must be a whole number: "16px" gives 16, while "16.5px" makes
                    // parseInt throw.
                    int size = Integer.parseInt(item.getString("fontsize").split("px")[0]);
                    String color = item.getString("color");
                    item.getString("backgroundcolor");
                    String textalign = item.getString("textalign");
                    boolean isBold = "bold".equals(item.getString("fontweight"));
                    byte color_id = 1;
                    byte fontstyle_id = (byte) (isBold ? 1 : 0);
                    int fontcolor = Color.BLACK;
                    try {
                        fontcolor = Color.parseColor(color);
                    } catch (Exception ignored) {}
                    // "center" maps to CENTER_HORIZONTAL, "right" to RIGHT, and every other value,
                    // including a missing match, to LEFT.
                    int align = "center".equals(textalign) ? Gravity.CENTER_HORIZONTAL :
                            "right".equals(textalign) ? Gravity.RIGHT : Gravity.LEFT;
                    // Every property built here gets id 0; fillTemplateProps is the path that
                    // numbers them.
                    props.add(new TextProperty(
                            0,
                            color_id,
                            fontstyle_id,  // normal or bold
                            "",
                            Math.round(left),
                            Math.round(top),
                            Math.round(width),
                            Math.round(height),
                            size,
                            fontcolor,  // text color
                            0,
                            value,
                            align,
                            true
                    ));
                    break;
                case "eslQrcode":
                    String qrcode_default_value = item.getString("sample");
                    // A QR code marked "__userDefined__" carries its own content in "sample" and
                    // is drawn into the bitmap now; any other value names a data field, so it
                    // becomes a property instead of pixels.
                    if ("__userDefined__".equals(value)) {
                        drawQRCode(canvas, value, top, left, height, width, qrcode_default_value);
                    } else {
                        props.add(new QrcodeProperty(
                                0,
                                Math.round(left),
                                Math.round(top),
                                Math.round(width),
                                Math.round(height),
                                qrcode_default_value,
                                value
                        ));
                    }
                    break;
                case "eslBarcode":
                    String barcode_default_value = item.getString("sample");
                    String barcodetype = item.getString("barcodetype");
                    if ("__userDefined__".equals(value)) {
                        drawBarcode(canvas, value, top, left, height, width, barcode_default_value, barcodetype);
                    } else {
                        // Each known barcode type gets a fixed sample value that matches its
                        // format; an unrecognised type keeps the item's own "sample".
                        if ("code39".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "CAR001";
                        } else if ("ean13".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "6901234567892";
                        } else if ("code128".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "CAR001";
                        } else if ("upc".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "639382000393";
                        }
                        props.add(new BarcodeProperty(
                                0,
                                Math.round(left),
                                Math.round(top),
                                Math.round(width),
                                Math.round(height),
                                barcode_default_value,
                                value,
                                barcodetype
                        ));
                    }
                    break;
                case "eslImage":
                    // optBoolean returns false when "dithering" is absent or not a boolean.
                    boolean dithering = item.optBoolean("dithering");
                    String image_default_value = item.getString("sample");
                    if ("__userDefined__".equals(value)) {
                        // This calls the private drawImage, which has no placeholder drawable; it
                        // is only reached here for user-defined images, which that overload draws.
                        drawImage(canvas, value, top, left, height, width, image_default_value, dithering, rgbTriples);
                    } else {
                        // Image properties carry only the box; both string fields are left empty.
                        props.add(new ImageProperty(
                                0,
                                Math.round(left),
                                Math.round(top),
                                Math.round(width),
                                Math.round(height),
                                "",
                                ""
                        ));
                    }
                    break;
                // Labels hold their final text in "value", so they are always drawn and never
                // become properties.
                case "eslLabel":
                    int _fontsize = Integer.parseInt(item.getString("fontsize").split("px")[0]);
                    String _color = item.getString("color");
                    String _bgcolor = item.getString("backgroundcolor");
                    String _textalign = item.getString("textalign");
                    String _fontweight = item.getString("fontweight");
                    drawLabel(canvas, value, top, left, height, width, _fontsize, _color, _bgcolor, _textalign, _fontweight);
                    break;
                case "eslShape":
                    // optString with a null fallback returns null when "lineWidth" is missing, and
                    // such a shape is skipped without drawing.
                    String strokeWidth = item.optString("lineWidth", null);
                    if (strokeWidth == null)
                        break;
                    int lineWidth = Integer.parseInt(strokeWidth);
                    String lineColor = item.getString("color");
                    String fillColor = item.getString("filledcolor");
                    String shapeBgColor = item.getString("backgroundcolor");
                    drawShape(canvas, value, top, left, height, width, lineWidth, lineColor, fillColor, shapeBgColor);
                    break;
                case "eslLine":
                    // Unlike the other sizes, line width is parsed without stripping "px", so a
                    // value such as "3px" throws NumberFormatException.
                    int line_width = Integer.parseInt(item.getString("lineWidth"));
                    String line_color = item.getString("color");
                    String direc = item.getString("direction");
                    drawLine(canvas, value, top, left, height, width, direc, line_width, line_color);
                    break;
            }
        }
        return bmp;
    }

    /**
     * Produces the same properties as makeTemplate but draws nothing, skips user-defined QR codes,
     * barcodes and images, and numbers ids from 0 in the order properties are added. Items that
     * are hidden, skipped or of other types consume no id, so ids stay contiguous.
     */
    public static void fillTemplateProps(JSONObject template, List<Property> props) throws JSONException {
        float top, left, width, height;
        JSONArray items = template.getJSONArray("items");
        // nextId only advances inside an add call, so three added properties get ids 0, 1 and 2
        // even if hidden items sit between them.
        int nextId = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.getString("type");
            left = Float.parseFloat(item.getString("left").split("px")[0]);
            top = Float.parseFloat(item.getString("top").split("px")[0]);
            width = Float.parseFloat(item.getString("width").split("px")[0]);
            height = Float.parseFloat(item.getString("height").split("px")[0]);
            String value = item.getString("value");
            boolean show = "true".equals(item.getString("show"));
            if (!show)
                continue;
            switch (type) {
                case "eslText":
                    int size = Integer.parseInt(item.getString("fontsize").split("px")[0]);
                    String color = item.getString("color");
                    item.getString("backgroundcolor");
                    String textalign = item.getString("textalign");
                    boolean isBold = "bold".equals(item.getString("fontweight"));
                    byte color_id = 1;
                    byte fontstyle_id = (byte) (isBold ? 1 : 0);
                    int fontcolor = Color.BLACK;
                    try {
                        fontcolor = Color.parseColor(color);
                    } catch (Exception ignored) {}
                    int align = "center".equals(textalign) ? Gravity.CENTER_HORIZONTAL :
                            "right".equals(textalign) ? Gravity.RIGHT : Gravity.LEFT;
                    props.add(new TextProperty(
                            nextId++,
                            color_id,
                            fontstyle_id,  // normal or bold
                            "",
                            Math.round(left),
                            Math.round(top),
                            Math.round(width),
                            Math.round(height),
                            size,
                            fontcolor,  // text color
                            0,
                            value,
                            align,
                            true
                    ));
                    break;
                case "eslQrcode":
                    String qrcode_default_value = item.getString("sample");
                    if ("__userDefined__".equals(value)) {
                        // continue here has the same effect as break, because nothing follows the
                        // switch in the loop body.
                        continue;
                    }
                    props.add(new QrcodeProperty(
                            nextId++,
                            Math.round(left),
                            Math.round(top),
                            Math.round(width),
                            Math.round(height),
                            qrcode_default_value,
                            value
                    ));
                    break;
                case "eslBarcode":
                    String barcode_default_value = item.getString("sample");
                    String barcodetype = item.getString("barcodetype");
                    if ("__userDefined__".equals(value)) {
                        continue;
                    } else {
                        // These per-type samples match makeTemplate, so both paths build equal
                        // barcode properties apart from the id.
                        if ("code39".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "CAR001";
                        } else if ("ean13".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "6901234567892";
                        } else if ("code128".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "CAR001";
                        } else if ("upc".equalsIgnoreCase(barcodetype)) {
                            barcode_default_value = "639382000393";
                        }
                        props.add(new BarcodeProperty(
                                nextId++,
                                Math.round(left),
                                Math.round(top),
                                Math.round(width),
                                Math.round(height),
                                barcode_default_value,
                                value,
                                barcodetype
                        ));
                    }
                    break;
                case "eslImage":
                    item.optBoolean("dithering");
                    item.getString("sample");
                    if ("__userDefined__".equals(value)) {
                        continue;
                    }
                    props.add(new ImageProperty(
                            nextId++,
                            Math.round(left),
                            Math.round(top),
                            Math.round(width),
                            Math.round(height),
                            "",
                            ""
                    ));
                    break;
            }
        }
    }

    /**
     * Reloads the template's saved bitmap, scales it to the panel, and draws each data-bound text,
     * QR code and barcode using the string stored in propJsonObject under the item's "value" key.
     * Items whose key is missing are not drawn, so the saved image shows through there. Labels,
     * images, shapes and lines are not redrawn.
     */
    public static Bitmap generateBitmap(Template template, JSONObject propJsonObject, PanelType panelType, RGBTriple[] rgbTriples, Context context) throws JSONException {
        Bitmap result;

        String fileName = template.getName();
        // The file name is the template name plus ".bmp" inside the user template directory from
        // SystemConfig.
        Bitmap tempBmp = Common.openBMP(context, SystemConfig.getInstance().getUserDirTemplate(), fileName+".bmp");
        // copy with isMutable true gives a separate bitmap the Canvas can draw on, which also lets
        // the loaded original be recycled at the end.
        result = tempBmp.copy(Bitmap.Config.ARGB_8888, true);
        result = Common.resizeBitmap(result, panelType.getWidth(), panelType.getHeight());


        Canvas canvas = new Canvas(result);
        float top, left, width, height;

        // Here the direction comes from the Template object and is matched ignoring case, so
        // "Portrait" also rotates; makeTemplate and makePreview match "portrait" exactly.
        if ("portrait".equalsIgnoreCase(template.getDirection())) {
            canvas.translate(0, panelType.getHeight());
            canvas.rotate(-90);
        }

        // The items are read from the template's stored content string, which must parse as a JSON
        // object with an "items" array.
        JSONObject content = new JSONObject(template.getContent());
        JSONArray items = content.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.getString("type");
            left = Float.parseFloat(item.getString("left").split("px")[0]);
            top = Float.parseFloat(item.getString("top").split("px")[0]);
            width = Float.parseFloat(item.getString("width").split("px")[0]);
            height = Float.parseFloat(item.getString("height").split("px")[0]);
            String value = item.getString("value");
            boolean show = "true".equals(item.getString("show"));
            if (!show)
                continue;
            switch (type) {
                case "eslText":
                    int _fontsize = Integer.parseInt(item.getString("fontsize").split("px")[0]);
                    String _color = item.getString("color");
                    String _bgcolor = item.getString("backgroundcolor");
                    String _textalign = item.getString("textalign");
                    String _fontweight = item.getString("fontweight");
                    // For text items, "value" is the lookup key: with value "price" and
                    // propJsonObject {"price": "9.99"}, the label draws "9.99".
                    if (propJsonObject.has(value)) {
                        String label = propJsonObject.getString(value);
                        drawLabel(canvas, label, top, left, height, width, _fontsize, _color, _bgcolor, _textalign, _fontweight);
                    }
                    break;
                case "eslQrcode":
                    item.getString("sample");
                    // User-defined QR codes are skipped here, whereas user-defined barcodes below
                    // are drawn again.
                    if ("__userDefined__".equals(value)) {
                        continue;
                    }
                    if (propJsonObject.has(value)) {
                        String sample = propJsonObject.getString(value);
                        // Passing the marker string makes drawQRCode encode the looked-up sample
                        // instead of its fixed placeholder.
                        drawQRCode(canvas, "__userDefined__", top, left, height, width, sample);
                    }
                    break;
                case "eslBarcode":
                    String barcode_default_value = item.getString("sample");
                    String barcodetype = item.getString("barcodetype");
                    if ("__userDefined__".equals(value)) {
                        drawBarcode(canvas, value, top, left, height, width, barcode_default_value, barcodetype);
                    } else {
                        if (propJsonObject.has(value)) {
                            String sample = propJsonObject.getString(value);
                            // As with QR codes, the marker makes drawBarcode encode the looked-up
                            // value; a value that does not fit the barcode format fails inside
                            // drawBarcode and is only logged.
                            drawBarcode(canvas, "__userDefined__", top, left, height, width, sample, barcodetype);
                        }
                    }
                    break;
            }
        }
        // Only the loaded original is recycled; result is the separate copy and is returned to the
        // caller.
        if (!tempBmp.isRecycled()) {
            tempBmp.recycle();
        }
        return result;
    }

    public static void makePreview(JSONObject propData, ImageView view, PanelType panelType, RGBTriple[] rgbTriples, Context context) throws JSONException {
        Bitmap bmp = Bitmap.createBitmap(panelType.getWidth(), panelType.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float top, left, width, height;
        // fill in background color
        String backgroundcolor = propData.getString("backgroundcolor");
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        int bgColor = Color.WHITE;
        try {
            bgColor = Color.parseColor(backgroundcolor);
        } catch (Exception ignored) {}
        p.setColor(bgColor);
        RectF outerRect = new RectF(0, 0, panelType.getWidth(), panelType.getHeight());
        canvas.drawRect(outerRect, p);
        // portrait: rotate by -90 degrees
        String direction = propData.getString("direction");
        if ("portrait".equals(direction)) {
            canvas.translate(0, panelType.getHeight());
            canvas.rotate(-90);
        }
        JSONArray items = propData.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // A JSONException in one item is printed and the loop moves to the next item, so one
            // bad entry does not blank the preview. Other exceptions, such as
            // NumberFormatException from a malformed size, are not caught and leave the method.
            try {
                JSONObject item = items.getJSONObject(i);
                String type = item.getString("type");
                left = Float.parseFloat(item.getString("left").split("px")[0]);
                top = Float.parseFloat(item.getString("top").split("px")[0]);
                width = Float.parseFloat(item.getString("width").split("px")[0]);
                height = Float.parseFloat(item.getString("height").split("px")[0]);
                String value = item.getString("value");
                boolean show = "true".equals(item.getString("show"));
                if (!show)
                    continue;
                switch (type) {
                    case "eslLabel":
                        int _fontsize = Integer.parseInt(item.getString("fontsize").split("px")[0]);
                        String _color = item.getString("color");
                        String _bgcolor = item.getString("backgroundcolor");
                        String _textalign = item.getString("textalign");
                        String _fontweight = item.getString("fontweight");
                        drawLabel(canvas, value, top, left, height, width, _fontsize, _color, _bgcolor, _textalign, _fontweight);
                        break;
                    case "eslText":
                        _fontsize = Integer.parseInt(item.getString("fontsize").split("px")[0]);
                        // The item's own "color" is not read for previews; data-bound text is
                        // always shown in this fixed red.
                        String default_color = "#FF0000";
                        _bgcolor = item.getString("backgroundcolor");
                        _textalign = item.getString("textalign");
                        _fontweight = item.getString("fontweight");
                        drawLabel(canvas, "DATA", top, left, height, width, _fontsize, default_color, _bgcolor, _textalign, _fontweight);
                        break;
                    case "eslQrcode":
                        String qrcode_default_value = item.getString("sample");
                        // drawQRCode picks the content: the item's sample when value is
                        // "__userDefined__", otherwise its own placeholder text.
                        drawQRCode(canvas, value, top, left, height, width, qrcode_default_value);
                        break;
                    case "eslBarcode":
                        String barcode_default_value = item.getString("sample");
                        String barcodetype = item.getString("barcodetype");
                        drawBarcode(canvas, value, top, left, height, width, barcode_default_value, barcodetype);
                        break;
                    case "eslImage":
                        // A missing "dithering" reads as false, as in makeTemplate.
                        boolean dithering = item.optBoolean("dithering");
                        String image_default_value = item.getString("sample");
                        // The public overload is used so that images without user-defined content
                        // still show the sample drawable.
                        drawImage(canvas, value, top, left, height, width, image_default_value, dithering, rgbTriples, context);
                        break;
                    case "eslShape":
                        String strokeWidth = item.optString("lineWidth", null);
                        if (strokeWidth == null)
                            break;
                        int lineWidth = Integer.parseInt(strokeWidth);
                        String lineColor = item.getString("color");
                        String fillColor = item.getString("filledcolor");
                        String shapeBgColor = item.getString("backgroundcolor");
                        drawShape(canvas, value, top, left, height, width, lineWidth, lineColor, fillColor, shapeBgColor);
                        break;
                    case "eslLine":
                        int line_width = Integer.parseInt(item.getString("lineWidth"));
                        String line_color = item.getString("color");
                        String direc = item.getString("direction");
                        drawLine(canvas, value, top, left, height, width, direc, line_width, line_color);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        view.setImageBitmap(bmp);
    }

    /**
     * Fills the box with the background colour, then draws each newline-separated line of label
     * from the box's top, aligned horizontally within the box. Lines are not wrapped or clipped,
     * so long or numerous lines can spill past the box.
     */
    public static void drawLabel(Canvas canvas, String label, float top, float left, float height, float width, int size,
                                 String color, String bgColor, String textalign, String fontweight) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        int bg_color = Color.WHITE;
        try {
            // "transparent" draws with Color.TRANSPARENT, which under the default blend leaves the
            // pixels below unchanged; other unparseable values fall back to white.
            bg_color = "transparent".equals(bgColor) ? Color.TRANSPARENT : Color.parseColor(bgColor);
        } catch (Exception ignored) {}
        p.setColor(bg_color);
        RectF rect = new RectF(left, top, left + width, height + top);
        canvas.drawRect(rect, p);
        Paint paint = new Paint();
        paint.setTypeface(
                "bold".equals(fontweight)
                        ? Typeface.DEFAULT_BOLD
                        : Typeface.DEFAULT);
        int text_color = Color.BLACK;
        try {
            text_color = Color.parseColor(color);
        } catch (Exception ignored) {}
        paint.setColor(text_color);
        paint.setTextSize(size);
        // Only explicit "\n" breaks start new lines; an empty label still yields one empty line.
        String[] lines = label.split("\n");
        float x;
        float textWidth, y;
        // Each line's baseline sits (i + 1) line heights below top, where a line height is descent
        // minus ascent. If ascent is -20 and descent is 5, the first baseline is top + 25 and the
        // second is top + 50.
        for (int i = 0; i < lines.length; i++) {
            //文字的長度
            textWidth = paint.measureText(lines[i]);
            //文字的位置y
            y = Math.abs(paint.ascent() - paint.descent()) + (Math.abs(paint.ascent() - paint.descent()) * i);
            //文字的開頭點位置x
            x = !"center".equals(textalign) ? (!"right".equals(textalign) ? left : (left + width) - textWidth) //計算對齊
                    : width / 2 + left - (textWidth / 2);
            // The centre case puts x at left + width/2 - textWidth/2: with left 10, width 100 and
            // text width 40, x is 40. The right case with the same numbers gives 70.
            canvas.drawText(lines[i], x, (y + top), paint);
        }
    }

    /**
     * Decodes the Base64 payload after the first comma of sample, as in a data URI, scales it to
     * the box, optionally dithers it with the palette, and draws it at the box's top-left. Without
     * the marker value or without a comma, nothing is drawn.
     */
    private static void drawImage(Canvas canvas, String value, float top, float left, float height, float width, String sample, boolean dithering, RGBTriple[] rgbTriples) {
        // With sample "data:image/png;base64,AAAA", i points at the comma and the decoded text is
        // "AAAA".
        int i = sample.indexOf(",");
        if ("__userDefined__".equals(value) && i > -1) {
            byte[] decodedString = Base64.decode(sample.substring(i + 1), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // The image is stretched to the box size rounded to whole pixels, so the source aspect
            // ratio is not kept.
            bmp = Common.resizeBitmap(bmp, Math.round(width), Math.round(height));
            if (dithering) {
                try {
                    // A failure during dithering is logged and the bitmap is drawn as it stands.
                    Dithering.applyFloydSteinbergDithering(bmp, rgbTriples);
                } catch (Exception e) {
                    Log.e(TAG, "Error! " + e.getMessage());
                }
            }
            canvas.drawBitmap(bmp,
                    left, top,
                    new Paint());
            // The scaled bitmap was only needed for this one draw, so its memory is released at
            // once.
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * Same decoding path as the private overload, but when value is not the marker or sample has
     * no comma it draws the bundled sample_image drawable over the box instead of leaving it
     * empty.
     */
    public static void drawImage(Canvas canvas, String value, float top, float left, float height, float width, String sample, boolean dithering, RGBTriple[] rgbTriples, Context context) {
        int i = sample.indexOf(",");
        if ("__userDefined__".equals(value) && i > -1) {
            byte[] decodedString = Base64.decode(sample.substring(i + 1), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            bmp = Common.resizeBitmap(bmp, Math.round(width), Math.round(height));
            if (dithering) {
                try {
                    Dithering.applyFloydSteinbergDithering(bmp, rgbTriples);
                } catch (Exception e) {
                    Log.e(TAG, "Error! " + e.getMessage());
                }
            }
            canvas.drawBitmap(bmp,
                    left, top,
                    new Paint());
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.sample_image);
            // Bounds are truncated to ints, so a box at left 10.7 starts at 10.
            drawable.setBounds((int) left, (int) top, (int) (left + width), (int) (top + height));
            drawable.draw(canvas);
        }
    }

    /**
     * Draws a "rectangle", "circle" or "triangle" outline of lineWidth in lineColor, optionally
     * filled with fillColor, over an optional background rectangle. Any other shape name draws
     * only the background. The outline is inset so the stroke stays inside the box.
     */
    public static void drawShape(Canvas canvas, String shape, float top, float left, float height, float width, int lineWidth, String lineColor, String fillColor, String bgColor) {
        Paint p = new Paint();
        int color;
        RectF rect;
        // The background is skipped only for the exact string "transparent"; other unparseable
        // colours fall back to white.
        if (!"transparent".equals(bgColor)) {
            p.setStrokeWidth(1);
            color = Color.WHITE;
            try {
                color = Color.parseColor(bgColor);
            } catch (Exception ignored) {}
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            rect = new RectF(left, top, left + width, top + height);
            canvas.drawRect(rect, p);
        }
        // A fresh Paint drops the background's fill style and colour before the outline is set up.
        p = new Paint();
        p.setStrokeWidth(lineWidth);
        color = Color.BLACK;
        try {
            color = Color.parseColor(lineColor);
        } catch (Exception ignored) {}
        p.setColor(color);

        if ("rectangle".equals(shape)) {
            p.setStyle(Paint.Style.STROKE);

            // The stroke is centred on its path, so the left and top edges move in by half the
            // width. With left 10, width 50 and lineWidth 4, left2 is 12 and the stroke covers 10
            // to 14, while right is 56 and its stroke covers 54 to 58. lineWidth / 2 is integer
            // division, so a width of 3 moves by 1.
            float left2 = left + (lineWidth / 2);
            float top2 = top + (lineWidth / 2);
            float right = width + left - lineWidth;
            float bottom = height + top - lineWidth;
            rect = new RectF(left2, top2, right, bottom);
            canvas.drawRect(rect, p);
            if (!"transparent".equals(fillColor)) {
                color = Color.BLACK;
                try {
                    color = Color.parseColor(fillColor);
                } catch (Exception ignored) {}
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                // The fill starts at the inner edge of the left and top strokes and ends at right
                // and bottom, the centre of those strokes; with the numbers above it covers 14 to
                // 56.
                rect = new RectF(left + lineWidth, top + lineWidth, right, bottom);
                canvas.drawRect(rect, p);
            }
        } else if (shape.equals("circle")) {
            p.setStyle(Paint.Style.STROKE);
            float centerX = left + width / 2;
            float centerY = top + height / 2;
            // The radius comes from width only, so the circle is round even in a non-square box.
            // With width 40 and lineWidth 4 the radius is 18, so the stroke reaches 20 from the
            // centre, half the width; the fill radius (40 - 8) / 2 = 16 meets the stroke's inner
            // edge.
            float radius = (width - lineWidth) / 2;
            canvas.drawCircle(centerX, centerY, radius, p);
            if (!"transparent".equals(fillColor)) {
                color = Color.BLACK;
                try {
                    color = Color.parseColor(fillColor);
                } catch (Exception ignored) {}
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, (width - (lineWidth * 2)) / 2, p);
            }
        } else if (shape.equals("triangle")) {
            p.setStyle(Paint.Style.STROKE);
            Path path = new Path();

            // The apex sits at the box centre, lineWidth below the top; the base runs from left +
            // lineWidth to left + width - lineWidth at lineWidth / 2 above the bottom.
            float top2 = top + lineWidth;
            float left2 = left + lineWidth;
            float right = width + left - lineWidth;
            float bottom = height + top - (lineWidth / 2);

            float centerX = width / 2 + left;
            path.moveTo(centerX, top2);
            path.lineTo(left2, bottom);
            path.lineTo(right, bottom);
            path.close();
            canvas.drawPath(path, p);

            if (!"transparent".equals(fillColor)) {
                color = Color.BLACK;
                try {
                    color = Color.parseColor(fillColor);
                } catch (Exception ignored) {}
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                // The fill path repeats the outline's three points, so the fill is drawn over the
                // inner half of the stroke.
                path = new Path();

                path.moveTo(centerX, top2);
                path.lineTo(left2, bottom);
                path.lineTo(right, bottom);
                path.close();
                canvas.drawPath(path, p);
            }
        }
    }

    /**
     * Draws a single straight line of line_width: "horizontal", in any case, runs along the box
     * top, and any other direction runs down the box's left side. value is not used.
     */
    public static void drawLine(Canvas canvas, String value, float top, float left, float height, float width, String direc, int line_width, String line_color) {
        Paint p = new Paint();
        p.setStrokeWidth(line_width);
        int color = Color.BLACK;
        try {
            color = Color.parseColor(line_color);
        } catch (Exception ignored) {}
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        if ("horizontal".equalsIgnoreCase(direc)) {
            // The y is offset by half the width, so the stroke's top edge sits on the box top.
            // With top 20 and line_width 3, top2 is 21 and the line ends 3 pixels before the box's
            // right edge.
            float top2 = top + (line_width / 2);
            canvas.drawLine(left, top2, width + left - line_width, top2, p);
        } else {
            float left2 = left + (line_width / 2);
            canvas.drawLine(left2, top, left2, height + top - line_width, p);
        }
    }


    /**
     * Clears the box to white and draws a QR code filling it. The sample is encoded only when
     * value is "__userDefined__"; otherwise a fixed placeholder text is used. Encoding or drawing
     * errors are printed and leave just the white box.
     */
    public static void drawQRCode(Canvas canvas, String value, float top, float left, float height, float width, String
            sample) {
        // white background behind the QR code
        Paint p = new Paint();


        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        RectF rect = new RectF(left, top, left + width, top + height);
        canvas.drawRect(rect, p);
        if (!"__userDefined__".equals(value)) {
            sample = "http://www.vendor.example";
        }
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // Margin 0 lets the code use the whole box, and level L gives the most capacity for a
            // given size.
            hintMap.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            hintMap.put(EncodeHintType.MARGIN, 0);
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // Re-reading the UTF-8 bytes as ISO-8859-1 turns each byte into one char, so with the
            // ISO-8859-1 hint the QR code carries the text's UTF-8 bytes. For example, "é" becomes
            // two chars and two bytes in the code.
            String isoText = new String(sample.getBytes("UTF-8"), "ISO-8859-1");
            Bitmap tempQRCode = barcodeEncoder.encodeBitmap(isoText, BarcodeFormat.QR_CODE,
                    (int) width,
                    (int) height, hintMap);
            // Both rectangles end one pixel short of width and height, so a 100 × 100 box copies
            // source 0–99 into destination left to left + 99.
            canvas.drawBitmap(tempQRCode,
                    new Rect(0, 0, (int) width - 1, (int) height - 1),
                    new Rect((int) left, (int) top, (int) width + (int) left - 1, (int) height + (int) top - 1),
                    new Paint());
            if (!tempQRCode.isRecycled()) {
                tempQRCode.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the box to white and draws a Code 39, EAN-13, Code 128 or UPC-A barcode chosen by
     * barcodetype, ignoring case. The item's sample is encoded only when value is
     * "__userDefined__"; otherwise a fixed sample for that format is used. Any error, including
     * content the format rejects, is printed and leaves only the white background.
     */
    public static void drawBarcode(Canvas canvas, String value, float top, float left, float height, float width, String
            sample, String barcodetype) {
        try {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            // The white background reaches 10 pixels past the box's right edge.
            RectF rect = new RectF(left, top, left + width + 10, top + height);
            canvas.drawRect(rect, p);
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 keeps one quiet-zone module; the error-correction hint is also put
            // here, though these one-dimensional formats have no error-correction level.
            hintMap.put(EncodeHintType.MARGIN, 1);
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            BitMatrix bitMatrix = null;
            if ("code39".equalsIgnoreCase(barcodetype)) {
                if (!"__userDefined__".equals(value)) {
                    sample = "CAR001";
                }
                // Requesting width 1 lets the writer return its minimum width, one column per
                // module plus margin. Height is 10 pixels less than the box, so a 60-pixel box
                // gets 50-pixel bars. Code 39 text is upper-cased first.
                bitMatrix = new Code39Writer()
                        .encode(sample.toUpperCase(), BarcodeFormat.CODE_39, 1, (int) height - 10, hintMap);
            } else if ("ean13".equalsIgnoreCase(barcodetype)) {
                if (!"__userDefined__".equals(value)) {
                    sample = "6901234567892";
                }
                // EAN-13 accepts 12 or 13 digits; anything else makes encode throw, which the
                // outer catch prints.
                bitMatrix = new EAN13Writer()
                        .encode(sample, BarcodeFormat.EAN_13, 1, (int) height - 10, hintMap);
            } else if ("code128".equalsIgnoreCase(barcodetype)) {
                if (!"__userDefined__".equals(value)) {
                    sample = "CAR001";
                }
                bitMatrix = new Code128Writer().encode(sample, BarcodeFormat.CODE_128, 1, (int) height - 10, hintMap);
            } else if ("upc".equalsIgnoreCase(barcodetype)) {
                if (!"__userDefined__".equals(value)) {
                    sample = "639382000393";
                }
                bitMatrix = new UPCAWriter().encode(sample, BarcodeFormat.UPC_A, 1, (int) height - 10, hintMap);
            }

            // An unrecognised barcodetype leaves bitMatrix null, so this line throws and the catch
            // below prints it after only the white background was drawn.
            int matrixHeight = bitMatrix.getHeight();
            int matrixWidth = bitMatrix.getWidth();
            Bitmap tempBarcode = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            // Each matrix cell becomes one pixel, black where set and white elsewhere, so the
            // bitmap matches the matrix size exactly.
            for (int x = 0; x < matrixWidth; x++) {
                for (int j = 0; j < matrixHeight; j++) {
                    tempBarcode.setPixel(x, j, bitMatrix.get(x, j) ? Color.BLACK : Color.WHITE);
                }
            }
            // The source rectangle uses the box size rather than the bitmap size, so it copies
            // from the bitmap's top-left in the same one-pixel-short way as drawQRCode.
            canvas.drawBitmap(tempBarcode,
                    new Rect(0, 0, (int) width - 1, (int) height - 1),
                    new Rect((int) left, (int) top, (int) width + (int) left - 1, (int) height + (int) top - 1),
                    new Paint());
            // The temporary barcode bitmap is released as soon as it has been drawn.
            if (!tempBarcode.isRecycled()) {
                tempBarcode.recycle();
            }
        } catch (Exception e) {
            // Errors are printed rather than rethrown, so one bad barcode does not stop the
            // caller's loop over items.
            e.printStackTrace();
        }
    }

}
