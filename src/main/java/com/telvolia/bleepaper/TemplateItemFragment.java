/*
 * Builds and fills in one label template for a chosen display panel, then renders it to a bitmap.
 * onCreate reads the arguments, and onCreateView hands off to refreshPanelType. That method
 * filters the option's templates by panel, picks one, sizes the preview and restores saved values.
 * addViews then lays overlay views on rlDemo and input fields in lyField, and those fields write
 * straight into the template's Property objects. An image property goes through the camera or
 * album, onActivityResult, adjustImage and displayImage. The push button's save path renders with
 * generateFinalBMP, records the result in SQLite and opens TemplatePushImageFragment.
 */
package com.telvolia.bleepaper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.BarcodeProperty;
import com.telvolia.bleepaper.bean.DateProperty;
import com.telvolia.bleepaper.bean.ImageProperty;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Property;
import com.telvolia.bleepaper.bean.QrcodeProperty;
import com.telvolia.bleepaper.bean.TempOpt;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.bean.TextProperty;
import com.telvolia.bleepaper.bean.TimeProperty;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.SaveImageCallback;
import com.telvolia.bleepaper.dialog.SaveImageDialog;
import com.telvolia.bleepaper.dialog.SelectItemCallback;
import com.telvolia.bleepaper.dialog.SelectItemDialog;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.DatePickerCallback;
import com.telvolia.bleepaper.utils.PermissionFragmentListener;
import com.telvolia.bleepaper.utils.PermissionFragmentManager;
import com.telvolia.bleepaper.utils.TimePickerCallback;
import com.telvolia.bleepaper.utils.image.BSCAdjuster;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with PermissionFragmentManager so that onPermissionReturnResult can open the
 * camera once the camera permission is answered. Fields such as template, internalScale, palette,
 * sel_prop and sel_imageView are shared by the preview, the input listeners and the image dialog,
 * so they must stay in step.
 */
public class TemplateItemFragment extends Fragment implements PermissionFragmentListener {

    /**
     * Used as the log tag and also as the back-stack name when this fragment is replaced by
     * TemplatePushImageFragment.
     */
    private static final String TAG = "TemplateItemFragment";
    /**
     * Comes from the "tempOpt" argument and supplies every candidate template. onCreateView reads
     * its name for the title, and refreshPanelType runs only when it is non-null.
     */
    private TempOpt tempOpt = null;
    /**
     * The template now shown; it is set by refreshPanelType and by a click in the template list.
     * generateFinalBMP, the save callbacks and adjustImage all read this one object.
     */
    private Template template = null;
    /**
     * The same list object is handed to TemplateAdapter. refreshPanelType clears and refills it in
     * place, so the adapter sees the new contents after notifyDataSetChanged; assigning a new list
     * here would leave the adapter showing the old one.
     */
    private List<Template> tempOptTemplates = new ArrayList<>();
    private TemplateAdapter templateAdapter;
    private RecyclerView recyclerView;
    private View viewAll;
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    /**
     * Stays EPD250 unless the "panelType" argument equals the value of some PanelType.
     */
    private PanelType selPanelType = PanelType.EPD250;
    private Button btnPushImage;
    private RelativeLayout rlDemo;
    private ImageView ivDemoImage;
    /**
     * The dithering palette for the current panel, chosen in refreshPanelType. rotateAndZoomImage
     * and displayImage use it for Floyd–Steinberg dithering.
     */
    private RGBTriple[] palette = Dithering.bw;
    /**
     * These four lists hold the overlay views added to rlDemo by addViews, so that removeViews can
     * take exactly those views off again. Date and time views are kept in textViews as well.
     */
    private List<TextView> textViews = new ArrayList<>();
    private List<ImageView> imageViews = new ArrayList<>();
    private List<ImageView> qrCodeViews = new ArrayList<>();
    private List<ImageView> barcodeViews = new ArrayList<>();
    private Context context;
    private PermissionFragmentManager permissionManager = PermissionFragmentManager.getInstance();
    /**
     * userDir receives the final rendered bitmaps, userTmpDir receives uploaded pictures for image
     * properties, and userDirTemplates holds background bitmaps named "<template name>.bmp". All
     * three are set in onCreateView.
     */
    private String userDir;
    private String userDirTemplates;
    private String userTmpDir;
    /**
     * The longest preview side in dp. When the panel side that runs along the preview's width is
     * longer than this, internalScale shrinks it to this size.
     */
    private int maxWidth = 296;
    /**
     * The factor from panel pixel coordinates to preview dp, recomputed whenever a template is
     * shown. Example: a landscape panel 640 wide gives 296/640 = 0.4625, so a property at x = 100
     * is drawn at 46.25 dp.
     */
    private float internalScale = 1f;
    /**
     * The image property whose upload button was pressed last, with its preview view. These must
     * be set before the camera or album intent starts, because adjustImage and displayImage read
     * them when the result returns.
     */
    private ImageView sel_imageView;
    private ImageProperty sel_prop;
    /**
     * A template name from the arguments that selects the starting template. The value "INTERNAL"
     * means tmpId is used as a list index instead. The neutral save button also passes this field
     * on.
     */
    private String templateName = null;
    private String preTitle = null;
    /**
     * Set by onTakePictureLargeClick and read back for request code 5 in onActivityResult.
     */
    private File largeTmpFile;
    /**
     * An image file name from the arguments. When non-null, the save dialog is told so and its
     * neutral button passes this file on. For option id 16 it also adds the database templates to
     * the list.
     */
    private String imageFileName = null;
    /**
     * A JSON array of saved property values that refreshPanelType applies to the selected
     * template, matched by position.
     */
    private String content = null;
    /**
     * When null, the first matching template is selected and templateName is ignored.
     */
    private Integer tmpId = null;

    public TemplateItemFragment() {
    }

    /**
     * Reads the arguments once per fragment instance. The view-related fields are filled later, in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add options-menu items to the activity's action bar.
        setHasOptionsMenu(true);
        // Keeps the activity as the context for dialogs, toasts, file helpers and the database in
        // the callbacks below.
        context = getActivity();
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
        // Registered here and removed in onDestroyView. onCreateView registers it again for views
        // rebuilt from the back stack.
        permissionManager.addFragmentListener(this);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // The panel type arrives as its string value and is matched against each PanelType's
            // getValue(); no match keeps the default.
            String value = (String) bundle.getSerializable("panelType");
            if (value != null) {
                for (PanelType panelType : PanelType.values()) {
                    if (panelType.getValue().equals(value)) {
                        selPanelType = panelType;
                        break;
                    }
                }
            }
            // Every argument is read with getSerializable and cast, so each must have been stored
            // as a String, or as an Integer for tmpId, or be absent.
            tempOpt = (TempOpt) bundle.getSerializable("tempOpt");
            tmpId = (Integer) bundle.getSerializable("tmpId");
            content = (String) bundle.getSerializable("content");
            templateName = (String) bundle.getSerializable("templateName");
            imageFileName = (String) bundle.getSerializable("imageFileName");
            preTitle = (String) bundle.getSerializable("preTitle");
        }
    }

    /**
     * Removing the listener means permission results that arrive while no view exists do not try
     * to open the camera from this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        permissionManager.removeFragmentListener(this);
    }

    /**
     * Derives the working folders, sets the action-bar title and finds the preview, list and
     * button views. It then builds the preview through refreshPanelType; without a tempOpt the
     * layout stays empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Added again with each view: onDestroyView removes it, and a view rebuilt from the back
        // stack gets no onCreate.
        permissionManager.addFragmentListener(this);
        userDir = SystemConfig.getInstance().getUserDir();
        // The folder for uploaded pictures is the user folder's name with "__" in front.
        userTmpDir = "__" + userDir;
        userDirTemplates = SystemConfig.getInstance().getUserDirTemplate();
        ((AppCompatActivity) context).getSupportActionBar().setTitle(preTitle + " | " + getResources().getString(tempOpt.getName()));
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewAll = inflater.inflate(R.layout.fragment_template_item, container, false);
        rlDemo = viewAll.findViewById(R.id.rlDemo);
        ivDemoImage = viewAll.findViewById(R.id.ivDemo);
        // A single-row horizontal staggered grid, so the templates scroll sideways as one strip.
        recyclerView = viewAll.findViewById(R.id.recylerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        // The adapter gets the fragment's own template list and the root view, which its click
        // handler uses for removeViews and addViews.
        templateAdapter = new TemplateAdapter(getActivity(), tempOptTemplates, viewAll);
        recyclerView.setAdapter(templateAdapter);
        btnPushImage = viewAll.findViewById(R.id.btnPushImage);
        // The push button stays hidden and unclickable until refreshPanelType has found a template
        // for this panel.
        btnPushImage.setClickable(false);
        btnPushImage.setVisibility(View.INVISIBLE);
        // The click listener is attached before the first refresh. refreshPanelType only shows or
        // hides the button and never sets the listener again.
        initEvents();
        if (tempOpt != null) {
            refreshPanelType(selPanelType);
        }
        return viewAll;
    }

    /**
     * Rebuilds everything for one panel type: it clears the old preview, picks the palette,
     * collects the matching templates and selects one by name or index. It then sizes the preview,
     * restores the saved values, creates the overlay views and input fields, and refreshes the
     * adapter.
     */
    private void refreshPanelType(PanelType panelType) {
        tempOptTemplates.clear();
        // Old overlay views and input fields are removed first; otherwise the new template's
        // fields would be added beside those of the one before.
        removeViews(viewAll);
        ivDemoImage.setImageResource(0);
        btnPushImage.setClickable(false);
        btnPushImage.setVisibility(View.INVISIBLE);
        selPanelType = panelType;
        // Panel types without a case here keep whatever palette was set before.
        switch (selPanelType) {
            case EPD250:
                palette = Dithering.bw;
                break;
            case EPD252:
                palette = Dithering.bwr;
                break;
            case EPD353:
                palette = Dithering.sevenColor;
                break;
        }
        // Keeps only templates whose panel-type string equals the selected panel's value.
        for (Template template : tempOpt.getTemplates()) {
            if (selPanelType.getValue().equals(template.getPanelType())) {
                tempOptTemplates.add(template);
            }
        }
        // With no matching template the preview stays blank, the push button stays hidden, and
        // only the adapter is told that the list emptied.
        if (tempOptTemplates.size() > 0) {
            // For option id 16 with an image file name, the user's stored templates for this panel
            // are added after the built-in ones. Each is parsed from its JSON content into
            // Property objects, and the first failure stops the loop, with only a log entry.
            if (tempOpt.getId() == 16 && imageFileName != null) {
                try {
                    for (Template tmp : mySQLiteOpenHelper.findTemplatesByPanel(selPanelType.getValue())) {
                        List<Property> props = new ArrayList<>();
                        TemplateMaker.fillTemplateProps(new JSONObject(tmp.getContent()), props);
                        tmp.setProps(props);
                        tempOptTemplates.add(tmp);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error! " + e.getMessage());
                }
            }
            // Example: templates [A, B, C] with templateName "B" give index 1. A name not found
            // runs the loop to 3, which equals the size and is reset to 0.
            int index = 0;
            if (tmpId != null) {
                // With "INTERNAL", tmpId is taken as a position. Example: with 2 templates, tmpId
                // 1 selects the second one, and tmpId 5 falls back to 0.
                if (!"INTERNAL".equals(templateName)) {
                    for (Template temp : tempOptTemplates) {
                        if (temp.getName().equals(templateName)) {
                            break;
                        }
                        index++;
                    }
                    if (index >= tempOptTemplates.size()) {
                        index = 0;
                    }
                } else {
                    index = tempOptTemplates.size() > tmpId ? tmpId : 0;
                }
            }
            template = tempOptTemplates.get(index);
            // An image id of 0 means the background is a bitmap file in userDirTemplates; any
            // other value is a drawable resource id.
            if (template.getImage() == 0) {
                String name = template.getName();
                Bitmap bitmap = Common.openBMP(context, userDirTemplates, name + ".bmp");
                int iWidth;
                int iHeight;
                int ivHeight;
                int ivWidth;
                if ("portrait".equalsIgnoreCase(template.getDirection())) {
                    // Portrait templates put the panel height along the preview's width, so the
                    // height is compared with maxWidth. Example: a height of 640 gives a scale of
                    // 296/640 = 0.4625.
                    if (selPanelType.getHeight() > maxWidth) {
                        internalScale = (float) maxWidth / (float) selPanelType.getHeight();
                    } else {
                        internalScale = 1;
                    }
                    iWidth = (int) (selPanelType.getWidth() * internalScale);
                    iHeight = (int) (selPanelType.getHeight() * internalScale);
                    // Width and height are swapped on purpose for portrait. Example: a 384x640
                    // panel at scale 0.4625 gives iWidth 177 and iHeight 296, so the view is 296
                    // dp wide and 177 dp high, which is 592x354 px at density 2.
                    ivHeight = (int) dp2px(iWidth);
                    ivWidth = (int) dp2px(iHeight);
                    rlDemo.getLayoutParams().height = ivHeight;
                    rlDemo.getLayoutParams().width = ivWidth;
                    ivDemoImage.getLayoutParams().height = ivHeight;
                    ivDemoImage.getLayoutParams().width = ivWidth;
                    Matrix matrix = new Matrix();
                    matrix.setRotate(90);
                    // The stored background is turned 90 degrees to fit the swapped view size.
                    // Only the rotated copy is shown, so the source can be recycled.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ivDemoImage.setImageBitmap(rotatedBitmap);
                    // The landscape branch below shows the loaded bitmap itself, so only this
                    // portrait branch recycles it.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    if (selPanelType.getWidth() > maxWidth) {
                        internalScale = (float) maxWidth / (float) selPanelType.getWidth();
                    } else {
                        internalScale = 1;
                    }
                    iWidth = (int) (selPanelType.getWidth() * internalScale);
                    iHeight = (int) (selPanelType.getHeight() * internalScale);
                    ivHeight = (int) dp2px(iHeight);
                    ivWidth = (int) dp2px(iWidth);
                    rlDemo.getLayoutParams().height = ivHeight;
                    rlDemo.getLayoutParams().width = ivWidth;
                    ivDemoImage.getLayoutParams().height = ivHeight;
                    ivDemoImage.getLayoutParams().width = ivWidth;
                    // Landscape uses the panel size as it is. Example: a 640x384 panel at scale
                    // 0.4625 gives a 296x177 dp preview.
                    ivDemoImage.setImageBitmap(bitmap);
                }
            } else {
                // For a resource background the same sizing rules apply, but the drawable is set
                // as it is, with no rotation.
                int ivHeight;
                int ivWidth;
                if ("portrait".equalsIgnoreCase(template.getDirection())) {
                    if (selPanelType.getHeight() > maxWidth) {
                        internalScale = (float) maxWidth / (float) selPanelType.getHeight();
                    } else {
                        internalScale = 1;
                    }
                    ivHeight = (int) dp2px((int) (selPanelType.getWidth() * internalScale));
                    ivWidth = (int) dp2px((int) (selPanelType.getHeight() * internalScale));
                } else {
                    if (selPanelType.getWidth() > maxWidth) {
                        internalScale = (float) maxWidth / (float) selPanelType.getWidth();
                    } else {
                        internalScale = 1;
                    }
                    ivHeight = (int) dp2px((int) (selPanelType.getHeight() * internalScale));
                    ivWidth = (int) dp2px((int) (selPanelType.getWidth() * internalScale));
                }
                rlDemo.getLayoutParams().height = ivHeight;
                rlDemo.getLayoutParams().width = ivWidth;
                ivDemoImage.getLayoutParams().height = ivHeight;
                ivDemoImage.getLayoutParams().width = ivWidth;
                // The resource is scaled into the view's fixed size by the view's own scale
                // settings.
                ivDemoImage.setImageResource(template.getImage());
            }
            // Scrolls the template strip so the selected template is visible.
            recyclerView.smoothScrollToPosition(index);
            final List<Property> props = template.getProps();
            // Saved values are written into the template's own Property objects before addViews,
            // so the new fields and preview start with those values.
            if (content != null) {
                try {
                    JSONArray jobjs = new JSONArray(content);
                    // Values are applied only when the array has exactly one entry per property.
                    // Entry i goes to property i, and an entry whose type does not match that
                    // property's class is skipped.
                    if (jobjs.length() == props.size()) {
                        for (int i = 0; i < jobjs.length(); i++) {
                            Property property = props.get(i);
                            JSONObject jobj = jobjs.getJSONObject(i);
                            String type = jobj.getString("type");
                            String value = jobj.getString("value");
                            // QR code and barcode entries go into the sample, because for those
                            // properties getValue() holds the field label that addViews uses.
                            if ("Text".equals(type) && property instanceof TextProperty) {
                                ((TextProperty) property).setValue(value);
                            } else if ("Image".equals(type) && property instanceof ImageProperty) {
                                ((ImageProperty) property).setValue(value);
                            } else if ("QRCode".equals(type) && property instanceof QrcodeProperty) {
                                ((QrcodeProperty) property).setSample(value);
                            } else if ("Barcode".equals(type) && property instanceof BarcodeProperty) {
                                ((BarcodeProperty) property).setSample(value);
                            } else if ("Date".equals(type) && property instanceof DateProperty) {
                                ((DateProperty) property).setValue(value);
                            } else if ("Time".equals(type) && property instanceof TimeProperty) {
                                ((TimeProperty) property).setValue(value);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error stops the loop. Entries applied before it keep their new
                    // values.
                    Log.e(TAG, e.getMessage());
                }
            }
            // addViews reads internalScale, so it must run after the sizing above has set it for
            // this template.
            addViews(viewAll, props, template.getItemGroup());
            btnPushImage.setClickable(true);
            btnPushImage.setVisibility(View.VISIBLE);
        }
        // Runs whether or not a template was found, so the list always shows the current filter
        // result.
        templateAdapter.notifyDataSetChanged();
    }

    /**
     * Only the push button gets a listener here. The SaveImageDialog callbacks decide between
     * rendering a new image and reusing imageFileName.
     */
    private void initEvents() {
        btnPushImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Common.hideKeyboard(v);
                // Tells the dialog whether an image file name was given in the arguments; the
                // neutral callback is the one that passes that file on.
                final boolean hasImageProp = imageFileName != null;
                new SaveImageDialog(context, new SaveImageCallback() {
                    @Override
                    public void onPositiveButtonClicked(String imageName) {
                        Common.hideKeyboard(v);
                        // Renders and saves the final bitmap first; the path it returns is what
                        // the database record and the next fragment receive.
                        String filename = generateFinalBMP();
                        int tempOptId = tempOpt.getId();
                        int templateId = template.getId();
                        String templateName = template.getName();
                        String directionName = template.getDirection();
                        // Properties are written in list order with the type names that
                        // refreshPanelType reads back. A property of any other class adds an empty
                        // object, which keeps the array length equal to the property count that
                        // the restore check requires.
                        JSONArray jAry = new JSONArray();
                        try {
                            List<Property> props = template.getProps();
                            for (int i = 0; i < props.size(); i++) {
                                JSONObject jobj = new JSONObject();
                                Property prop = props.get(i);
                                if (prop instanceof TextProperty) {
                                    TextProperty textProperty = (TextProperty) prop;
                                    jobj.put("type", "Text");
                                    jobj.put("value", textProperty.getValue());
                                } else if (prop instanceof ImageProperty) {
                                    ImageProperty imageProperty = (ImageProperty) prop;
                                    jobj.put("type", "Image");
                                    jobj.put("value", imageProperty.getValue());
                                } else if (prop instanceof QrcodeProperty) {
                                    QrcodeProperty qrcodeProperty = (QrcodeProperty) prop;
                                    jobj.put("type", "QRCode");
                                    jobj.put("value", qrcodeProperty.getSample());
                                } else if (prop instanceof BarcodeProperty) {
                                    BarcodeProperty barcodeProperty = (BarcodeProperty) prop;
                                    jobj.put("type", "Barcode");
                                    jobj.put("value", barcodeProperty.getSample());
                                } else if (prop instanceof DateProperty) {
                                    DateProperty dateProperty = (DateProperty) prop;
                                    jobj.put("type", "Date");
                                    jobj.put("value", dateProperty.getValue());
                                } else if (prop instanceof TimeProperty) {
                                    TimeProperty timeProperty = (TimeProperty) prop;
                                    jobj.put("type", "Time");
                                    jobj.put("value", timeProperty.getValue());
                                }
                                // One JSON object per property, even an empty one, so that
                                // position i still matches property i.
                                jAry.put(jobj);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                        // saveImage returns -1 on failure. History is updated only when the image
                        // record was saved, and the fragment moves on only when both succeed.
                        long result = mySQLiteOpenHelper.saveImage(filename, selPanelType.getValue(), imageName, tempOptId, templateId, jAry.toString(), templateName, directionName);
                        if (result != -1) {
                            // The local templateName in this callback shadows the field, so
                            // history and the next fragment get the selected template's name.
                            result = mySQLiteOpenHelper.insertOrUpdateHistory(tempOptId, templateId, selPanelType.getValue(), templateName);
                            if (result != -1) {
                                Toast.makeText(context, R.string.msg_save_image_success, Toast.LENGTH_SHORT).show();
                                // TemplatePushImageFragment receives the rendered file, the title
                                // prefix, the direction, the panel value and the template name,
                                // all as strings.
                                TemplatePushImageFragment fragment = new TemplatePushImageFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("filename", filename);
                                bundle.putString("preTitle", preTitle);
                                bundle.putString("direction", directionName);
                                bundle.putString("panelType", selPanelType.getValue());
                                bundle.putString("templateName", templateName);
                                fragment.setArguments(bundle);
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.replace(R.id.fragment_container, fragment);
                                // Added to the back stack so Back returns here. The rebuilt view
                                // then registers the permission listener again in onCreateView.
                                ft.addToBackStack(TAG);
                                ft.commit();
                            } else {
                                Toast.makeText(context, R.string.msg_save_image_error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.msg_save_image_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        Common.hideKeyboard(v);
                    }

                    // Skips rendering and the database and forwards imageFileName as it is. Here
                    // templateName is the field from the arguments, because this callback declares
                    // no local of that name.
                    @Override
                    public void onNeutralButtonClicked() {
                        Common.hideKeyboard(v);
                        String directionName = template.getDirection();
                        TemplatePushImageFragment fragment = new TemplatePushImageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("filename", imageFileName);
                        bundle.putString("preTitle", preTitle);
                        bundle.putString("direction", directionName);
                        // Stored with putSerializable, but the value is still the panel's String,
                        // the same type the positive path stores with putString.
                        bundle.putSerializable("panelType", selPanelType.getValue());
                        bundle.putString("templateName", templateName);
                        fragment.setArguments(bundle);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_container, fragment);
                        ft.addToBackStack(TAG);
                        ft.commit();
                    }
                }, hasImageProp).showDialog();
            }
        });
    }

    /**
     * Draws the template at the panel's full resolution: first the background, then every property
     * layer, saved as a randomly named BMP in userDir, whose path is returned. Property
     * coordinates are panel pixels here, not the scaled preview dp.
     */
    private String generateFinalBMP() {
        Bitmap bitmap;
        if (template.getImage() == 0) {
            String name = template.getName();
            bitmap = Common.openBMP(context, userDirTemplates, name + ".bmp");
        } else {
            bitmap = BitmapFactory.decodeResource(getActivity().getResources(), template.getImage());
        }
        // Canvas needs a mutable bitmap, so the decoded background is copied as mutable ARGB_8888.
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap resultBitmap;
        Canvas canvas;
        // A file background is always resized to panel width x height. For portrait the canvas is
        // moved down by the height and turned -90 degrees, so a portrait point (x, y) lands at (y,
        // height - x) on the landscape bitmap.
        if (template.getImage() == 0) {
            resultBitmap = Common.resizeBitmap(mutableBitmap, selPanelType.getWidth(), selPanelType.getHeight());
            canvas = new Canvas(resultBitmap);
            if ("portrait".equalsIgnoreCase(template.getDirection())) {
                canvas.translate(0, selPanelType.getHeight());
                canvas.rotate(-90);
            }
        } else {
            if ("portrait".equalsIgnoreCase(template.getDirection())) {
                // A resource background in portrait is resized to height x width and drawn without
                // any canvas transform.
                resultBitmap = Common.resizeBitmap(mutableBitmap, selPanelType.getHeight(), selPanelType.getWidth());
            } else {
                resultBitmap = Common.resizeBitmap(mutableBitmap, selPanelType.getWidth(), selPanelType.getHeight());
            }
            canvas = new Canvas(resultBitmap);
        }
        List<Property> props = template.getProps();
        List<TextProperty> textProperties = new ArrayList<>();
        List<ImageProperty> imageProperties = new ArrayList<>();
        List<QrcodeProperty> qrcodeProperties = new ArrayList<>();
        List<BarcodeProperty> barcodeProperties = new ArrayList<>();
        List<DateProperty> dateProperties = new ArrayList<>();
        List<TimeProperty> timeProperties = new ArrayList<>();
        // Properties are grouped by type, so the drawing order is fixed: images, text, QR codes,
        // barcodes, dates, then times. Later layers paint over earlier ones whatever order the
        // template lists them in.
        for (int i = 0; i < props.size(); i++) {
            Property prop = props.get(i);
            if (prop instanceof TextProperty) {
                textProperties.add((TextProperty) prop);
            } else if (prop instanceof ImageProperty) {
                imageProperties.add((ImageProperty) prop);
            } else if (prop instanceof QrcodeProperty) {
                qrcodeProperties.add((QrcodeProperty) prop);
            } else if (prop instanceof BarcodeProperty) {
                barcodeProperties.add((BarcodeProperty) prop);
            } else if (prop instanceof DateProperty) {
                dateProperties.add((DateProperty) prop);
            } else if (prop instanceof TimeProperty) {
                timeProperties.add((TimeProperty) prop);
            }
        }
        // Each picture is drawn unscaled at its top-left corner. displayImage has already resized
        // it to the property's width and height, so w and h are not needed here. A missing file is
        // skipped.
        for (ImageProperty prop : imageProperties) {
            int x = prop.getX();
            int y = prop.getY();
            int w = prop.getWidth();
            int h = prop.getHeight();
            // The property value is the name saveBMP returned, and it is opened from userTmpDir,
            // the folder displayImage saved it to.
            Bitmap picture = Common.openBMP(context, userTmpDir, prop.getValue());
            if (picture != null) {
                canvas.drawBitmap(picture, x, y, null);
            }
        }
        // Text, date and time layers share the same drawing rules: typeface, colour and size come
        // from the property, and each "\n"-separated line is placed and aligned on its own.
        for (TextProperty prop : textProperties) {
            Paint paint = new Paint();
            // Only Typeface.BOLD selects the bold default font; any other style draws plain.
            if (prop.getTextTypeFace() == Typeface.BOLD) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            paint.setColor(prop.getColor());
            paint.setTextSize(prop.getSize());
            float x = prop.getX();
            float y = prop.getY();
            float w = prop.getWidth();
            float h = prop.getHeight();
            String str = prop.getValue();
            // Lines are split so each can be measured and aligned separately, because drawText
            // does not break lines.
            String lines[] = str.split("\n");
            float baseline, textx;
            for (int i = 0; i < lines.length; i++) {
                float fontTotalWidth = paint.measureText(lines[i]);
                // Line i sits at (i + 1) line heights, where a line height is |ascent - descent|.
                // Example: ascent -20 and descent 5 give 25, so the baselines are y + 25, y + 50
                // and so on.
                baseline = Math.abs(paint.ascent() - paint.descent()) + (Math.abs(paint.ascent() - paint.descent()) * i);
                textx = x + (w / 2) - (fontTotalWidth / 2);
                // The default is centred. Example: x = 10, w = 100 and a 40 px line give 10 + 50 -
                // 20 = 40. RIGHT gives x + w - 40 = 70, LEFT gives 10, and any other gravity stays
                // centred.
                if (prop.getAlign() == Gravity.CENTER_HORIZONTAL) {
                    textx = x + (w / 2) - (fontTotalWidth / 2);
                } else if (prop.getAlign() == Gravity.RIGHT) {
                    textx = x + w - fontTotalWidth;
                } else if (prop.getAlign() == Gravity.LEFT) {
                    textx = x;
                }
                canvas.drawText(lines[i], textx, y + baseline, paint);
            }
        }
        // A white box first clears the property's area, so the background does not show through
        // the code's light modules.
        for (QrcodeProperty prop : qrcodeProperties) {
            float x = prop.getX();
            float y = prop.getY();
            float w = prop.getWidth();
            float h = prop.getHeight();
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            // The box covers exactly x to x + w and y to y + h in panel pixels.
            RectF rectF = new RectF(x, y, x + w, y + h);
            canvas.drawRect(rectF, p);
            try {
                Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
                hints.put(EncodeHintType.MARGIN, 0);
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                // The UTF-8 bytes are re-read as ISO-8859-1, so each byte becomes one character.
                // The encoder, set to ISO-8859-1, then writes the original UTF-8 bytes into the
                // code.
                String utf8 = new String(prop.getSample().getBytes("UTF-8"), "ISO-8859-1");
                Bitmap qrCodeBitmap = barcodeEncoder.encodeBitmap(utf8, BarcodeFormat.QR_CODE, (int) w, (int) h, hints);
                // The code bitmap was made at w x h, and its w-1 x h-1 part is drawn one-to-one at
                // (x, y).
                canvas.drawBitmap(qrCodeBitmap, new Rect(0, 0, (int) w - 1, (int) h - 1), new Rect((int) x, (int) y, (int) x + (int) w - 1, (int) y + (int) h - 1), new Paint());
                if (!qrCodeBitmap.isRecycled()) {
                    qrCodeBitmap.recycle();
                }
            } catch (Exception e) {
                // An encoding failure shows a toast for this code only; the other layers still
                // render and the file is still saved.
                Toast.makeText(context, R.string.qrCode_format_error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        // Width 0 lets the ZXing one-dimensional writer use the code's natural width. The height
        // is the property height minus 10.
        for (BarcodeProperty prop : barcodeProperties) {
            float x = prop.getX();
            float y = prop.getY();
            float w = prop.getWidth();
            float h = prop.getHeight();
            String format = prop.getBarcodeType();
            String code = prop.getSample();
            try {
                Map<EncodeHintType, Object> hint = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hint.put(EncodeHintType.MARGIN, 1);
                hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                BitMatrix result = null;

                if ("code39".equalsIgnoreCase(format)) {
                    // Code 39 is encoded in upper case. A format other than the four named leaves
                    // result null, so the next line throws, and the catch shows the barcode toast.
                    result = new Code39Writer().encode(code.toUpperCase(), BarcodeFormat.CODE_39, 0, (int) h - 10, hint);
                } else if ("ean13".equalsIgnoreCase(format)) {
                    result = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 0, (int) h - 10, hint);
                } else if ("code128".equalsIgnoreCase(format)) {
                    result = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 0, (int) h - 10, hint);
                } else if ("upc".equalsIgnoreCase(format)) {
                    result = new UPCAWriter().encode(code, BarcodeFormat.UPC_A, 0, (int) h - 10, hint);
                }
                // The bit matrix is copied pixel by pixel into an ARGB bitmap, black for set bits
                // and white for the rest.
                int height = result.getHeight();
                int width = result.getWidth();
                Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        barcodeBitmap.setPixel(i, j, result.get(i, j) ? Color.BLACK : Color.WHITE);
                    }
                }

                Paint p = new Paint();
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                // The white backing is the code's natural width plus 10 wide and the property
                // height high, so it leaves 5 px of white on each side of the code drawn below.
                RectF rectF = new RectF(x, y, x + width + 10, y + h);
                canvas.drawRect(rectF, p);
                // The code is drawn shifted by 5 px right and down. Its source rectangle is cut to
                // w-1 x h-1 of the code bitmap and not stretched.
                canvas.drawBitmap(barcodeBitmap, new Rect(0, 0, (int) w - 1, (int) h - 1), new Rect((int) x + 5, (int) y + 5, (int) x + (int) w - 1 + 5, (int) y + (int) h - 1 + 5), new Paint());
                if (!barcodeBitmap.isRecycled()) {
                    barcodeBitmap.recycle();
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.barcode_format_error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        // Dates are drawn with the same typeface, line and alignment rules as the text layer
        // above.
        for (DateProperty prop : dateProperties) {
            Paint paint = new Paint();
            if (prop.getTextTypeFace() == Typeface.BOLD) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            paint.setColor(prop.getColor());
            paint.setTextSize(prop.getSize());
            float x = prop.getX();
            float y = prop.getY();
            float w = prop.getWidth();
            float h = prop.getHeight();
            String str = prop.getValue();
            String lines[] = str.split("\n");
            float baseline, textx;
            for (int i = 0; i < lines.length; i++) {
                float fontTotalWidth = paint.measureText(lines[i]);
                baseline = Math.abs(paint.ascent() - paint.descent()) + (Math.abs(paint.ascent() - paint.descent()) * i);
                textx = x + (w / 2) - (fontTotalWidth / 2);
                if (prop.getAlign() == Gravity.CENTER_HORIZONTAL) {
                    textx = x + (w / 2) - (fontTotalWidth / 2);
                } else if (prop.getAlign() == Gravity.RIGHT) {
                    textx = x + w - fontTotalWidth;
                } else if (prop.getAlign() == Gravity.LEFT) {
                    textx = x;
                }
                canvas.drawText(lines[i], textx, y + baseline, paint);
            }
        }
        // Times are drawn with the same typeface, line and alignment rules as the text layer
        // above.
        for (TimeProperty prop : timeProperties) {
            Paint paint = new Paint();
            if (prop.getTextTypeFace() == Typeface.BOLD) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            paint.setColor(prop.getColor());
            paint.setTextSize(prop.getSize());
            float x = prop.getX();
            float y = prop.getY();
            float w = prop.getWidth();
            float h = prop.getHeight();
            String str = prop.getValue();
            String lines[] = str.split("\n");
            float baseline, textx;
            for (int i = 0; i < lines.length; i++) {
                float fontTotalWidth = paint.measureText(lines[i]);
                baseline = Math.abs(paint.ascent() - paint.descent()) + (Math.abs(paint.ascent() - paint.descent()) * i);
                textx = x + (w / 2) - (fontTotalWidth / 2);
                if (prop.getAlign() == Gravity.CENTER_HORIZONTAL) {
                    textx = x + (w / 2) - (fontTotalWidth / 2);
                } else if (prop.getAlign() == Gravity.RIGHT) {
                    textx = x + w - fontTotalWidth;
                } else if (prop.getAlign() == Gravity.LEFT) {
                    textx = x;
                }
                canvas.drawText(lines[i], textx, y + baseline, paint);
            }
        }
        // A random six-character suffix names the file; the path saveBMP returns is what the
        // caller stores and passes on.
        String fileName = "card_" + Common.randomStr(6) + ".bmp";
        String dst = Common.saveBMP(context, userDir, fileName, resultBitmap);
        // Both bitmaps are recycled only after saveBMP has written the result.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (!resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        return dst;
    }

    /**
     * Returns the pixel count for dpValue dp at the display density. Example: 100 at density 2.0
     * gives 200.
     */
    public float dp2px(float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Converts scale-independent pixels to whole pixels at the current scaled density, cutting off
     * the fraction. Example: 10 sp at a scaled density of 2.0 gives 20.
     */
    public int sp2px(float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Returns a new bitmap with the same size, config and pixels as imgIn, built after imgIn is
     * recycled. The pixels pass through a memory-mapped temp file, so source and copy never both
     * sit in memory. On an I/O error the stack trace is printed and the argument is returned.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping holds row bytes times height. Example: a 100x50 ARGB_8888 bitmap with
            // 400 row bytes needs 20000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again.
            //Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // The buffer is rewound so copyPixelsFromBuffer reads from the first byte that was
            // written.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temrporary file
            file.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;
    }

    /**
     * Takes off rlDemo exactly the overlay views that addViews recorded and gives each list a
     * fresh instance. Every input field and button in lyField is removed as well. The view
     * argument is used only to find lyField.
     */
    private void removeViews(View view) {
        for (int i = 0; i < textViews.size(); i++) {
            rlDemo.removeView(textViews.get(i));
        }
        // New lists are made rather than cleared in place, so nothing else keeps a reference to
        // the removed views.
        textViews = new ArrayList<>();
        for (int i = 0; i < imageViews.size(); i++) {
            rlDemo.removeView(imageViews.get(i));
        }
        imageViews = new ArrayList<>();
        for (int i = 0; i < qrCodeViews.size(); i++) {
            rlDemo.removeView(qrCodeViews.get(i));
        }
        qrCodeViews = new ArrayList<>();
        for (int i = 0; i < barcodeViews.size(); i++) {
            rlDemo.removeView(barcodeViews.get(i));
        }
        barcodeViews = new ArrayList<>();
        // lyField holds every input field and button that addViews created, so removeAllViews
        // clears the entire form.
        LinearLayout linearLayout = view.findViewById(R.id.lyField);
        linearLayout.removeAllViews();
    }

    /**
     * Creates, for each property, an overlay view on rlDemo scaled by internalScale and an input
     * control in lyField, grouped by type in a fixed order. Each control writes its value straight
     * into its Property object, which generateFinalBMP and the save callback later read.
     */
    private void addViews(View view, final List<Property> props, String itemGroup) {
        List<TextProperty> textProperties = new ArrayList<>();
        List<ImageProperty> imageProperties = new ArrayList<>();
        List<QrcodeProperty> qrcodeProperties = new ArrayList<>();
        List<BarcodeProperty> barcodeProperties = new ArrayList<>();
        List<DateProperty> dateProperties = new ArrayList<>();
        List<TimeProperty> timeProperties = new ArrayList<>();
        // Grouping fixes the order in lyField: the item button, then image buttons, text, QR code,
        // barcode, date and time fields.
        for (int i = 0; i < props.size(); i++) {
            Property prop = props.get(i);
            if (prop instanceof TextProperty) {
                textProperties.add((TextProperty) prop);
            } else if (prop instanceof ImageProperty) {
                imageProperties.add((ImageProperty) prop);
            } else if (prop instanceof QrcodeProperty) {
                qrcodeProperties.add((QrcodeProperty) prop);
            } else if (prop instanceof BarcodeProperty) {
                barcodeProperties.add((BarcodeProperty) prop);
            } else if (prop instanceof DateProperty) {
                dateProperties.add((DateProperty) prop);
            } else if (prop instanceof TimeProperty) {
                timeProperties.add((TimeProperty) prop);
            }
        }
        // Any itemGroup other than the empty string adds a button that fills the fields from an
        // item chosen in SelectItemDialog.
        if (!"".equals(itemGroup)) {
            final LinearLayout mainLinerLayout = view.findViewById(R.id.lyField);
            Button button = new Button(context);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            button.setGravity(Gravity.CENTER_HORIZONTAL);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_article, 0, R.drawable.ic_arrow_forward, 0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.hideKeyboard(v);
                    new SelectItemDialog(context, new SelectItemCallback() {
                        @Override
                        public void onPositiveButtonClicked(Item item) {
                            if (item != null) {
                                try {
                                    // The item's JSON keys are matched to each MaterialEditText's
                                    // hint text, and a matching key sets that field's text. Text
                                    // fields then pass the value on through their TextWatcher.
                                    JSONObject jobj = new JSONObject(item.getContent());
                                    int count = mainLinerLayout.getChildCount();
                                    for (int i = 0; i < count; i++) {
                                        View layout = mainLinerLayout.getChildAt(i);
                                        if (layout instanceof MaterialEditText) {
                                            MaterialEditText edit = (MaterialEditText) layout;
                                            // Only MaterialEditText children are checked, so the
                                            // image buttons and the item button itself are
                                            // skipped. Date and time fields match too, but only
                                            // their shown text changes; their properties are set
                                            // only through the picker.
                                            String hint = edit.getHint().toString();
                                            if (jobj.has(hint)) {
                                                edit.setText(jobj.getString(hint));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }).showDialog(itemGroup);
                }
            });
            mainLinerLayout.addView(button);
        }
        // The image view is placed at the property's panel position, scaled to the preview and
        // then converted from dp to px. Example: x = 100 at scale 0.5 and density 2 gives a left
        // margin of 100 px.
        for (final ImageProperty property : imageProperties) {
            final ImageView imageView = new ImageView(getActivity());
            Resources r = getActivity().getResources();
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getWidth() * internalScale, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getHeight() * internalScale, r.getDisplayMetrics());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
            // An image chosen earlier is shown at once from userTmpDir; an empty or null value
            // leaves the view blank.
            if (property.getValue() != null && !"".equals(property.getValue())) {
                Bitmap bitmap = Common.openBMP(context, userTmpDir, property.getValue());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            // Recorded so removeViews can take it off again when the template or panel changes.
            imageViews.add(imageView);
            rlDemo.addView(imageView);
            LinearLayout linearLayout = view.findViewById(R.id.lyField);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Button bt = new Button(getActivity());
            bt.setLayoutParams(buttonParams);
            bt.setTextSize(20f);
            bt.setText(getResources().getText(R.string.upload_image) + " " + property.getName());
            // Pressing the button records which property and view the returning picture belongs
            // to, then offers camera or album.
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sel_prop = property;
                    sel_imageView = imageView;
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(R.string.title_upload);
                    alertDialog.setMessage(getResources().getString(R.string.title_choose_one));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.option_camera), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the camera permission is missing, askPermissions starts the
                            // request and returns false. The camera is then opened from
                            // onPermissionReturnResult instead.
                            if (askPermissions()) {
                                onTakePictureSmallClick();
                            }
                        }
                    });
                    // The album is started at once, with no permission check or availability
                    // check.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.option_album), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPickPictureClick();
                        }
                    });
                    alertDialog.show();
                }
            });
            linearLayout.addView(bt);
        }
        // A text view is as wide as the property's scaled width, and its height wraps its content.
        for (final TextProperty property : textProperties) {
            final TextView textView = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            Resources r = getActivity().getResources();
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getWidth() * internalScale, r.getDisplayMetrics());
            params.width = width;
            params.leftMargin = x;
            params.topMargin = y;
            textView.setLayoutParams(params);
            textView.setTextColor(property.getColor());
            // setTextSize takes sp, so the property size shrinks by the same factor as the
            // positions. Example: 20 at scale 0.5 shows as 10 sp.
            textView.setTextSize(property.getSize() * internalScale);
            // The property's alignment is used as the view's gravity, matching how
            // generateFinalBMP aligns the same text.
            textView.setGravity(property.getAlign());
            textView.setSingleLine(property.getSingleLine());
            // The preview starts empty and is filled by setText further down, once the watcher is
            // attached.
            SpannableString spanStringEnt = new SpannableString("");
            spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
            textView.setText(spanStringEnt);
            textViews.add(textView);
            rlDemo.addView(textView);
            LinearLayout linearLayout = view.findViewById(R.id.lyField);
            MaterialEditText editText = new MaterialEditText(context);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setInputType(property.getTextType());
            editText.setSingleLine(property.getSingleLine());
            editText.setBaseColor(R.color.black);
            editText.setPrimaryColor(Color.parseColor("#4DB6AC"));
            editText.setErrorColor(Color.parseColor("#ddaa00"));
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            // A hint of 0 means no string resource is set, so the literal hint text is used.
            // Otherwise the resource id is resolved. The hint text is also the key that the
            // item-group fill looks for.
            if (property.getHint() == 0) {
                editText.setHint(property.getHintText());
                editText.setFloatingLabelText(property.getHintText());
            } else {
                editText.setHint(property.getHint());
                editText.setFloatingLabelText(getResources().getString(property.getHint()));
            }
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each change copies the text into the bold preview and into the property, so the
            // saved and rendered values always follow what was typed.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    SpannableString spanStringEnt = new SpannableString(charSequence.toString());
                    spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                    textView.setText(spanStringEnt);
                    property.setValue(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Common.hideKeyboard(v);
                    }
                    return false;
                }
            });
            // Setting the text after the watcher is attached triggers onTextChanged once, which
            // fills the preview from the property's value.
            editText.setText(property.getValue());
            linearLayout.addView(editText);
        }
        // QR preview views get a white background and are encoded once here at their scaled size.
        for (final QrcodeProperty property : qrcodeProperties) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundColor(Color.WHITE);
            Resources r = getActivity().getResources();
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getWidth() * internalScale, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getHeight() * internalScale, r.getDisplayMetrics());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
            qrCodeViews.add(imageView);
            rlDemo.addView(imageView);
            // The view's scaled px size is passed as the encode size, so the code fills the box
            // exactly.
            drawQRCode(imageView, height, width, property.getSample());
            LinearLayout linearLayout = view.findViewById(R.id.lyField);
            MaterialEditText editText = new MaterialEditText(context);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSingleLine(true);
            editText.setBaseColor(R.color.black);
            editText.setPrimaryColor(Color.parseColor("#4DB6AC"));
            editText.setErrorColor(Color.parseColor("#ddaa00"));
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            // For QR codes getValue() is the field label and getSample() is the encoded content.
            editText.setHint(property.getValue());
            editText.setFloatingLabelText(property.getValue());
            // Set before the watcher is attached, so this first setText does not write back to the
            // property.
            editText.setText(property.getSample());
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Typing only updates the sample; the preview is redrawn when the field loses focus,
            // so there is no re-encoding on every key.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    SpannableString spanStringEnt = new SpannableString(charSequence.toString());
                    spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                    property.setSample(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
            // Losing focus redraws the QR preview from the latest sample.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        drawQRCode(imageView, height, width, property.getSample());
                    }
                }
            });
            // The Done key only hides the keyboard; returning false leaves the rest of the
            // action's handling to the platform.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Common.hideKeyboard(v);
                    }
                    return false;
                }
            });
            linearLayout.addView(editText);
        }
        // Barcodes follow the same pattern as QR codes: a white preview drawn at once, and text
        // changes stored as the sample.
        for (final BarcodeProperty property : barcodeProperties) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundColor(Color.WHITE);
            Resources r = getActivity().getResources();
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getWidth() * internalScale, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getHeight() * internalScale, r.getDisplayMetrics());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
            barcodeViews.add(imageView);
            rlDemo.addView(imageView);
            // The barcode format string picks the ZXing writer inside drawBarcode.
            drawBarcode(imageView, height, width, property.getSample(), property.getBarcodeType());
            LinearLayout linearLayout = view.findViewById(R.id.lyField);
            MaterialEditText editText = new MaterialEditText(context);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSingleLine(true);
            editText.setBaseColor(R.color.black);
            editText.setPrimaryColor(Color.parseColor("#4DB6AC"));
            editText.setErrorColor(Color.parseColor("#ddaa00"));
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            editText.setHint(property.getValue());
            editText.setFloatingLabelText(property.getValue());
            editText.setText(property.getSample());
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    SpannableString spanStringEnt = new SpannableString(charSequence.toString());
                    spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                    property.setSample(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
            // Losing focus redraws the barcode from the latest sample.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        drawBarcode(imageView, height, width, property.getSample(), property.getBarcodeType());
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Common.hideKeyboard(v);
                    }
                    return false;
                }
            });
            linearLayout.addView(editText);
        }
        // Date fields cannot be focused or typed into; a click opens a date picker, whose choice
        // sets the preview, the property and the field.
        for (final DateProperty property : dateProperties) {
            final TextView textView = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Resources r = getActivity().getResources();
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getWidth() * internalScale, r.getDisplayMetrics());
            params.width = width;
            params.leftMargin = x;
            params.topMargin = y;
            textView.setLayoutParams(params);
            textView.setTextColor(property.getColor());
            textView.setTextSize(property.getSize() * internalScale);
            textView.setGravity(property.getAlign());
            textView.setSingleLine(property.getSingleLine());
            // Unlike text properties, the date preview starts from the property value straight
            // away.
            SpannableString spanStringEnt = new SpannableString(property.getValue());
            spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
            textView.setText(spanStringEnt);
            textViews.add(textView);
            rlDemo.addView(textView);
            LinearLayout linearLayout = view.findViewById(R.id.lyField);
            final MaterialEditText editText = new MaterialEditText(context);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(property.getSingleLine());
            editText.setBaseColor(R.color.black);
            editText.setPrimaryColor(Color.parseColor("#4DB6AC"));
            editText.setErrorColor(Color.parseColor("#ddaa00"));
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_time, 0);
            editText.setCursorVisible(false);
            // Not focusable, so a tap goes to the click listener instead of bringing up a
            // keyboard.
            editText.setFocusable(false);
            editText.setClickable(true);
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            if (property.getHint() == 0) {
                editText.setHint(property.getHintText());
                editText.setFloatingLabelText(property.getHintText());
            } else {
                editText.setHint(property.getHint());
                editText.setFloatingLabelText(getResources().getString(property.getHint()));
            }
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Parses the stored "year/MM/DD" value to preset the picker. A value that does not
            // split into three parts opens the picker with no preset.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int year = 0, month = 0, day = 0;
                    String value = property.getValue();
                    if (value != null && !"".equals(value)) {
                        String parts[] = value.split("/");
                        if (parts.length == 3) {
                            year = Integer.parseInt(parts[0]);
                            // The stored month is one-based and is lowered by one before being
                            // passed as the picker's preset month.
                            month = Integer.parseInt(parts[1]) - 1;
                            day = Integer.parseInt(parts[2]);
                        }
                    }
                    // A year of 0 means nothing usable was parsed, so the picker is shown without
                    // initial values.
                    if (year == 0) {
                        Common.showDatePicker(context, new DatePickerCallback() {
                            @Override
                            public void onDateSet(int y, int m, int d) {
                                // The chosen date is stored as year/MM/DD with the month and day
                                // padded by Common.paddingLeftZero, the form the parser above
                                // expects.
                                String dateStr = y + "/" + Common.paddingLeftZero(m) + "/" + Common.paddingLeftZero(d);
                                SpannableString spanStringEnt = new SpannableString(dateStr);
                                spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                                textView.setText(spanStringEnt);
                                property.setValue(dateStr);
                                editText.setText(dateStr);
                            }
                        });
                    } else {
                        Common.showDatePicker(context, year, month, day, new DatePickerCallback() {
                            @Override
                            public void onDateSet(int y, int m, int d) {
                                String dateStr = y + "/" + Common.paddingLeftZero(m) + "/" + Common.paddingLeftZero(d);
                                SpannableString spanStringEnt = new SpannableString(dateStr);
                                spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                                textView.setText(spanStringEnt);
                                property.setValue(dateStr);
                                editText.setText(dateStr);
                            }
                        });
                    }
                }
            });
            editText.setText(property.getValue());
            linearLayout.addView(editText);
        }
        // Time fields work like date fields: a click opens a time picker, and the result is shown
        // and stored as text.
        for (final TimeProperty property : timeProperties) {
            final TextView textView = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Resources r = getActivity().getResources();
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, property.getWidth() * internalScale, r.getDisplayMetrics());
            params.width = width;
            params.leftMargin = x;
            params.topMargin = y;
            textView.setLayoutParams(params);
            textView.setTextColor(property.getColor());
            textView.setTextSize(property.getSize() * internalScale);
            textView.setGravity(property.getAlign());
            textView.setSingleLine(property.getSingleLine());
            SpannableString spanStringEnt = new SpannableString(property.getValue());
            spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
            textView.setText(spanStringEnt);
            textViews.add(textView);
            rlDemo.addView(textView);
            LinearLayout linearLayout = view.findViewById(R.id.lyField);
            final MaterialEditText editText = new MaterialEditText(context);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(property.getSingleLine());
            editText.setBaseColor(R.color.black);
            editText.setPrimaryColor(Color.parseColor("#4DB6AC"));
            editText.setErrorColor(Color.parseColor("#ddaa00"));
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_time, 0);
            editText.setCursorVisible(false);
            editText.setFocusable(false);
            editText.setClickable(true);
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            if (property.getHint() == 0) {
                editText.setHint(property.getHintText());
                editText.setFloatingLabelText(property.getHintText());
            } else {
                editText.setHint(property.getHint());
                editText.setFloatingLabelText(getResources().getString(property.getHint()));
            }
            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 means no usable stored time, so the picker opens without a preset.
                    int hr = -1, min = -1;
                    String parts[];
                    String value = property.getValue();
                    boolean is24Hour = property.getIs24Hour();
                    if (value != null && !"".equals(value)) {
                        if (is24Hour) {
                            parts = value.split(":");
                            if (parts.length == 2) {
                                hr = Integer.parseInt(parts[0]);
                                min = Integer.parseInt(parts[1]);
                            }
                        } else {
                            // 12-hour values are stored as "AM hh:mm" / "PM hh:mm"
                            parts = value.split(":");
                            if (parts.length == 2) {
                                String hourParts[] = parts[0].split(" ");
                                hr = Integer.parseInt(hourParts[1]);
                                // Any first word other than "AM" adds 12 hours. Example: "PM
                                // 03:30" presets 15:30, and "AM 12:00" presets 12:00.
                                if (!"AM".equals(hourParts[0])) {
                                    hr = hr + 12;
                                }
                                min = Integer.parseInt(parts[1]);
                            }
                        }
                    }
                    // Same callback as the preset branch below; only the picker's start values
                    // differ.
                    if (hr == -1) {
                        Common.showTimePicker(context, new TimePickerCallback() {
                            @Override
                            public void onTimeSet(int hour, int minute) {
                                String timeStr;
                                if (is24Hour) {
                                    timeStr = Common.paddingLeftZero(hour) + ":" + Common.paddingLeftZero(minute);
                                } else {
                                    // Only hours above 12 become PM. Example: 15:30 gives "PM
                                    // 03:30", 12:00 gives "AM 12:00", and 0:05 gives "AM 00:05".
                                    if (hour > 12) {
                                        timeStr = "PM " + Common.paddingLeftZero(hour - 12) + ":" + Common.paddingLeftZero(minute);
                                    } else {
                                        timeStr = "AM " + Common.paddingLeftZero(hour) + ":" + Common.paddingLeftZero(minute);
                                    }
                                }
                                SpannableString spanStringEnt = new SpannableString(timeStr);
                                spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                                textView.setText(spanStringEnt);
                                property.setValue(timeStr);
                                editText.setText(timeStr);
                            }
                        });
                    } else {
                        // The preset hour and minute come from the stored value parsed above.
                        Common.showTimePicker(context, hr, min, new TimePickerCallback() {
                            @Override
                            public void onTimeSet(int hour, int minute) {
                                String timeStr;
                                if (is24Hour) {
                                    timeStr = Common.paddingLeftZero(hour) + ":" + Common.paddingLeftZero(minute);
                                } else {
                                    if (hour > 12) {
                                        timeStr = "PM " + Common.paddingLeftZero(hour - 12) + ":" + Common.paddingLeftZero(minute);
                                    } else {
                                        timeStr = "AM " + Common.paddingLeftZero(hour) + ":" + Common.paddingLeftZero(minute);
                                    }
                                }
                                SpannableString spanStringEnt = new SpannableString(timeStr);
                                spanStringEnt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStringEnt.length(), 0);
                                textView.setText(spanStringEnt);
                                property.setValue(timeStr);
                                editText.setText(timeStr);
                            }
                        });
                    }
                }
            });
            editText.setText(property.getValue());
            linearLayout.addView(editText);
        }
    }

    /**
     * Draws the QR code for the preview with the same hints and UTF-8 to ISO-8859-1 conversion as
     * generateFinalBMP, at the given size. On any error the view keeps its previous image and the
     * trace is printed.
     */
    private void drawQRCode(ImageView imageView, float height, float width, String sample) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType,  Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // Each UTF-8 byte becomes one ISO-8859-1 character, so the QR payload holds the UTF-8
            // bytes.
            String utf8 = new String(sample.getBytes("UTF-8"), "ISO-8859-1");
            Bitmap bitmap = barcodeEncoder.encodeBitmap(utf8, BarcodeFormat.QR_CODE, (int) width, (int) height, hints);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a preview barcode in one of four formats and shows it in the view. The view scales
     * the bitmap to its own size. Errors, such as an unknown format or digits that do not fit the
     * format, are only printed.
     */
    private void drawBarcode(ImageView imageView, float height, float width, String sample, String format) {
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 1);
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            BitMatrix bitMatrix = null;
            // The requested width of 1 lets the writer use its natural width; the height leaves 10
            // px below the box height, as in the final render.
            if ("code39".equalsIgnoreCase(format)) {
                bitMatrix = new Code39Writer().encode(sample.toUpperCase(), BarcodeFormat.CODE_39, 1, (int) height - 10, hintMap);
            } else if ("ean13".equalsIgnoreCase(format)) {
                bitMatrix = new EAN13Writer().encode(sample, BarcodeFormat.EAN_13, 1, (int) height - 10, hintMap);
            } else if ("code128".equalsIgnoreCase(format)) {
                bitMatrix = new Code128Writer().encode(sample, BarcodeFormat.CODE_128, 1, (int) height - 10, hintMap);
            } else if ("upc".equalsIgnoreCase(format)) {
                bitMatrix = new UPCAWriter().encode(sample, BarcodeFormat.UPC_A, 1, (int) height - 10, hintMap);
            }
            // An unknown format leaves bitMatrix null, so this line throws into the catch below.
            int bitMatrixHeight = bitMatrix.getHeight();
            int bitMatrixWidth = bitMatrix.getWidth();
            // The bitmap is the matrix's own size, one pixel per module column and row.
            Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight,
                    Bitmap.Config.ARGB_8888);
            for (int i = 0; i < bitMatrixWidth; i++) {
                for (int j = 0; j < bitMatrixHeight; j++) {
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK
                            : Color.WHITE);
                }
            }

            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 4 asks the camera for a thumbnail, which onActivityResult reads from the "data"
     * extra.
     */
    public void onTakePictureSmallClick() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (isIntentAvailable(getActivity(), intent)) {
            startActivityForResult(intent, 4);
        } else {
            Toast.makeText(context, R.string.no_camera_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 5 has the camera write a full-size picture to picture.jpg in the app's external
     * pictures folder. The FileProvider URI lets the camera app write there, and onActivityResult
     * reads it back through largeTmpFile.
     */
    public void onTakePictureLargeClick() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        largeTmpFile = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        largeTmpFile = new File(largeTmpFile, "picture.jpg");
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context.getApplicationContext(), "com.telvolia.bleepaper.fileprovider", largeTmpFile));
        if (isIntentAvailable(context, intent)) {
            startActivityForResult(intent, 5);
        } else {
            Toast.makeText(context, R.string.no_camera_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 6 picks an image from external media; onActivityResult reads its URI from the
     * result data.
     */
    public void onPickPictureClick() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 6);
    }

    /**
     * True when at least one activity can handle the intent, so startActivityForResult will not
     * fail for lack of a handler.
     */
    public boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Only RESULT_OK is handled; a cancelled or failed camera or picker leaves the image property
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 4:
                    Bundle extras = data.getExtras();
                    // The camera thumbnail is passed on without downsizing.
                    Bitmap bitmap = (Bitmap) extras.get("data");
                    adjustImage(bitmap);
                    break;
                case 5:
                    bitmap = BitmapFactory.decodeFile(largeTmpFile.getPath());
                    if (bitmap != null) {
                        // Full-size photos are cut down so their longer side is 512 px before the
                        // adjust dialog.
                        bitmap = downSize(bitmap, 512);
                        adjustImage(bitmap);
                    }
                    break;
                case 6:
                    Uri uri = data.getData();
                    bitmap = loadFromUri(uri);
                    if (bitmap != null) {
                        // Copied to a mutable ARGB_8888 bitmap, because ImageDecoder may return an
                        // immutable or hardware bitmap and later steps edit pixels.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        bitmap = downSize(bitmap, 512);
                        adjustImage(bitmap);
                    } else {
                        Toast.makeText(context, R.string.upload_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Returns the decoded image, or null when decoding throws an IOException.
     */
    public Bitmap loadFromUri(Uri photoUri) {
        Bitmap image = null;
        try {
            // API 28 and above use ImageDecoder; older versions use
            // MediaStore.Images.Media.getBitmap.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), photoUri);
                image = ImageDecoder.decodeBitmap(source);
            } else {
                image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Opens a dialog that previews the picture inside sel_prop's box, at its scaled position on a
     * copy of the preview. Rotate, zoom, dither and adjust controls each rebuild the preview from
     * the untouched source image. OK makes the final picture through displayImage.
     */
    private void adjustImage(final Bitmap image) {
        try {
            // Starts at no rotation, scale 1.0 and dithering on; colour adjustment starts on only
            // for EPD353.
            final ImageAdjParams imageAdjParams = new ImageAdjParams(0, 0, 1.0f, true, selPanelType == PanelType.EPD353, null);
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialog_adjust_picture, null);
            final ImageView imageView = new ImageView(getActivity());
            Resources r = getActivity().getResources();
            // The box is placed as in addViews, so the dialog preview lines up with the main one.
            int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sel_prop.getX() * internalScale, r.getDisplayMetrics());
            int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sel_prop.getY() * internalScale, r.getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sel_prop.getWidth() * internalScale, r.getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sel_prop.getHeight() * internalScale, r.getDisplayMetrics());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

            params.leftMargin = x;
            params.topMargin = y;
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(R.drawable.border);
            // The crop sizes passed are scaled dp values, but only their ratio affects the crop.
            imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, imageAdjParams.isDither, imageAdjParams.isAdjust);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setImageBitmap(imageAdjParams.proImage);
            RelativeLayout relativeLayout = layout.findViewById(R.id.rlDemo);
            ImageView ivDemoImage = layout.findViewById(R.id.ivDemo);
            // The dialog's preview area is sized like the main preview, with width and height
            // swapped for portrait templates.
            if ("portrait".equalsIgnoreCase(template.getDirection())) {
                int ivHeight = (int) dp2px(selPanelType.getWidth() * internalScale);
                int ivWidth = (int) dp2px(selPanelType.getHeight() * internalScale);
                relativeLayout.getLayoutParams().height = ivHeight;
                relativeLayout.getLayoutParams().width = ivWidth;
                ivDemoImage.getLayoutParams().height = ivHeight;
                ivDemoImage.getLayoutParams().width = ivWidth;
            } else {
                int ivHeight = (int) dp2px(selPanelType.getHeight() * internalScale);
                int ivWidth = (int) dp2px(selPanelType.getWidth() * internalScale);
                relativeLayout.getLayoutParams().height = ivHeight;
                relativeLayout.getLayoutParams().width = ivWidth;
                ivDemoImage.getLayoutParams().height = ivHeight;
                ivDemoImage.getLayoutParams().width = ivWidth;
            }
            relativeLayout.addView(imageView);
            Button btnRotate = layout.findViewById(R.id.btnRotate);
            // Each control recycles the current preview bitmap before building a new one. The
            // source image stays intact until OK, so every rebuild starts from the original.
            btnRotate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (imageAdjParams.proImage != null) {
                        imageAdjParams.proImage.recycle();
                    }
                    imageAdjParams.index++;
                    // The index wraps round the four angles, so repeated taps go 0, 90, 180, 270
                    // and back to 0.
                    imageAdjParams.index = imageAdjParams.index >= imageAdjParams.DEGREES.length ? 0 : imageAdjParams.index;
                    imageAdjParams.degree = imageAdjParams.DEGREES[imageAdjParams.index];
                    imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, imageAdjParams.isDither, imageAdjParams.isAdjust);
                    imageView.setImageBitmap(imageAdjParams.proImage);
                }
            });
            Button btnZoomIn = layout.findViewById(R.id.btnZoomIn);
            btnZoomIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Zoom-in stops once the scale reaches MAX_SCALE, after up to five steps of
                    // 0.1 from 1.0.
                    if (imageAdjParams.scale >= imageAdjParams.MAX_SCALE) {
                        return;
                    }
                    if (imageAdjParams.proImage != null) {
                        imageAdjParams.proImage.recycle();
                    }
                    // A larger scale makes rotateAndZoomImage keep a smaller central area, which
                    // then fills the same box.
                    imageAdjParams.scale += imageAdjParams.INCRE_SCALE;
                    imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, imageAdjParams.isDither, imageAdjParams.isAdjust);
                    imageView.setImageBitmap(imageAdjParams.proImage);
                }
            });
            Button btnZoomOut = layout.findViewById(R.id.btnZoomOut);
            btnZoomOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (imageAdjParams.scale <= imageAdjParams.MIN_SCALE) {
                        return;
                    }
                    if (imageAdjParams.proImage != null) {
                        imageAdjParams.proImage.recycle();
                    }
                    imageAdjParams.scale -= imageAdjParams.INCRE_SCALE;
                    imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, imageAdjParams.isDither, imageAdjParams.isAdjust);
                    imageView.setImageBitmap(imageAdjParams.proImage);
                }
            });
            CheckBox cbDithering = layout.findViewById(R.id.cbDithering);
            // A black background behind dithered previews and a white one behind plain previews.
            cbDithering.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (imageAdjParams.proImage != null) {
                        imageAdjParams.proImage.recycle();
                    }
                    imageAdjParams.isDither = isChecked;
                    if (imageAdjParams.isDither) {
                        imageView.setBackgroundColor(Color.BLACK);
                    } else {
                        imageView.setBackgroundColor(Color.WHITE);
                    }
                    imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, imageAdjParams.isDither, imageAdjParams.isAdjust);
                    imageView.setImageBitmap(imageAdjParams.proImage);
                }
            });
            CheckBox cbAdjust = layout.findViewById(R.id.cbAdjust);
            // The adjust checkbox is shown only for EPD353, the same panel for which adjustment
            // starts on.
            cbAdjust.setVisibility(selPanelType != PanelType.EPD353 ? View.INVISIBLE : View.VISIBLE);
            cbAdjust.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (imageAdjParams.proImage != null) {
                        imageAdjParams.proImage.recycle();
                    }
                    imageAdjParams.isAdjust = isChecked;
                    imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, imageAdjParams.isDither, imageAdjParams.isAdjust);
                    imageView.setImageBitmap(imageAdjParams.proImage);
                }
            });
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.title_adjust_image);
            alertDialog.setView(layout);
            // The final image is rebuilt without dithering, and then the source is recycled.
            // displayImage dithers after resizing to the property's full pixel size when dithering
            // is on.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.text_bt_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Here adjustment runs before dithering; in the dialog preview, dithering runs
                    // first and adjustment after it.
                    imageAdjParams.proImage = rotateAndZoomImage(image, sel_prop.getWidth() * internalScale, sel_prop.getHeight() * internalScale, imageAdjParams.degree, imageAdjParams.scale, false, imageAdjParams.isAdjust);
                    image.recycle();
                    // displayImage reads sel_prop and sel_imageView, which were set when the
                    // upload button was pressed.
                    displayImage(imageAdjParams.proImage, imageAdjParams.isDither);
                }
            });
            // Cancel closes the dialog and leaves the property and its stored picture as they
            // were.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.text_bt_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The permission flow only ever starts for the camera option, so the thumbnail camera is
     * opened here.
     */
    @Override
    public void onPermissionReturnResult() {
        onTakePictureSmallClick();
    }

    /**
     * Holds the dialog's changing state. adjustImage keeps one instance in a final local that all
     * its anonymous listeners share and update.
     */
    class ImageAdjParams {
        /**
         * Instance fields used as constants: the four rotation angles, the zoom range 1.0 to 1.5
         * and the zoom step of 0.1.
         */
        public int[] DEGREES = new int[]{0, 90, 180, 270};
        public float MIN_SCALE = 1.0f;
        public float MAX_SCALE = 1.5f;
        public float INCRE_SCALE = 0.1f;
        public int index;
        public int degree;
        public float scale;
        public boolean isDither;
        public boolean isAdjust;
        /**
         * The current preview bitmap; listeners recycle it before putting a new one here.
         */
        public Bitmap proImage;

        public ImageAdjParams(int index, int degree, float scale, boolean isDither, boolean isAdjust, Bitmap proImage) {
            this.index = index;
            this.degree = degree;
            this.scale = scale;
            this.isDither = isDither;
            this.isAdjust = isAdjust;
            this.proImage = proImage;
        }
    }

    /**
     * Rotates pic, cuts a centred area with the target's width-to-height ratio, shrinks that area
     * as scale grows, then may dither and colour-adjust it. The caller owns and must recycle the
     * result; pic itself is left untouched.
     */
    private Bitmap rotateAndZoomImage(Bitmap pic, float cropWidthDp, float cropHeightDp, int degrees, float scale, boolean doDither, boolean isAdjust) {
        Bitmap newPic = null;
        // Rotation uses no filtering. When there is no rotation, a mutable copy is made so pic is
        // never changed.
        if (degrees != 0) {
            Matrix rotation = new Matrix();
            rotation.postRotate(degrees);
            newPic = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(),
                    pic.getHeight(), rotation, false);
        } else {
            newPic = pic.copy(Bitmap.Config.ARGB_8888, true);
        }
        int picHeight = newPic.getHeight();
        int picWidth = newPic.getWidth();
        // ratio is the target width over height. Example: a 400x300 rotated image
        // with a 100x50 crop gives ratio 2. At scale 1.0, newWidth = 300*2 = 600, which is not
        // below 400. newHeight = 400/2 = 200, which is below 300, so a 400x200 band is cut
        // starting at y = 50.
        double ratio = cropWidthDp * 1. / cropHeightDp * 1.;
        // centre crop to the target aspect ratio; a larger scale keeps a smaller area
        double newWidth = (picHeight * ratio) * (2 - scale);
        double newHeight = (picWidth / ratio) * (2 - scale);
        Bitmap croppedPic;
        // At scale 1.5, the 400x300 example with ratio 2 gives newWidth 300, which is below 400.
        // This cuts a 300x150 area at (50, 75). When neither size is smaller, the whole picture is
        // copied.
        if (newWidth < picWidth) {
            double wr = ((picWidth - newWidth) / 2.);
            double hr = ((picHeight - newWidth / ratio) / 2.);
            croppedPic = Bitmap.createBitmap(newPic, (int) wr, (int) hr, (int) newWidth, (int) (newWidth / ratio));
        } else if (newHeight < picHeight) {
            double wr = ((picWidth - newHeight * ratio) / 2.);
            double hr = ((picHeight - newHeight) / 2.);
            croppedPic = Bitmap.createBitmap(newPic, (int) wr, (int) hr, (int) (newHeight * ratio), (int) newHeight);
        } else {
            croppedPic = newPic.copy(Bitmap.Config.ARGB_8888, true);
        }
        // The rotated or copied bitmap is always a separate object from the crop, so it can be
        // recycled here.
        newPic.recycle();
        // Dithering uses the current panel palette. A failure shows a toast and returns the
        // undithered crop.
        if (doDither) {
            try {
                Dithering.applyFloydSteinbergDithering(croppedPic, palette);
            } catch (Exception e) {
                Common.showToast(context, "Error! " + e.getMessage());
            }
        }
        // The three fixed arguments are passed to BSCAdjuster.transform unchanged.
        if (isAdjust) {
            BSCAdjuster.transform(croppedPic, 35, 15, 25);
        }
        return croppedPic;
    }

    /**
     * Resizes the chosen picture to the property's pixel size, dithers it if asked, replaces the
     * property's previous file in userTmpDir, and stores the new file name in the property. The
     * preview view is then updated on its UI queue.
     */
    private void displayImage(Bitmap image, boolean isDithering) {
        try {
            // The property width and height are panel pixels, so the stored picture already fits
            // the box that generateFinalBMP draws it into.
            Bitmap resultImage = Common.resizeBitmap(image, sel_prop.getWidth(), sel_prop.getHeight());
            if (isDithering) {
                try {
                    Dithering.applyFloydSteinbergDithering(resultImage, palette);
                } catch (Exception e) {
                    Common.showToast(context, "Error! " + e.getMessage());
                }
            }
            // The old file is deleted only when a value exists, so each property keeps one picture
            // file.
            if (!"".equals(sel_prop.getValue())) {
                Common.deleteBMPfile(context, userTmpDir, sel_prop.getValue());
            }
            final String fileName = "card_" + Common.randomStr(6) + ".bmp";
            // The value saveBMP returns becomes the property value, which generateFinalBMP and
            // addViews open from userTmpDir.
            final String dst = Common.saveBMP(context, userTmpDir, fileName, resultImage);
            sel_prop.setValue(dst);
            // Setting null first makes the view drop the old drawable before showing the new
            // bitmap.
            sel_imageView.post(new Runnable() {
                public void run() {
                    sel_imageView.setImageBitmap(null);
                    sel_imageView.setImageBitmap(resultImage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the largest centred area that has the property's width-to-height ratio, without zoom.
     * Example: a 300x300 picture for a 200x100 property gives newHeight 150, so a 300x150 strip is
     * cut from y = 75.
     */
    private Bitmap cropToFit(Bitmap thumbBit, Property property, boolean recycleSelf) {
        Bitmap cropedBitmap = null;
        int hr = thumbBit.getHeight();
        int wr = thumbBit.getWidth();
        int ph = property.getHeight();
        double ratio = property.getWidth() * 1. / ph * 1.;
        double newWidth = hr * ratio;
        double newHeight = wr / ratio;
        // When neither dimension is smaller, the whole picture is copied, so the result is always
        // a new bitmap.
        if (newWidth < wr) {
            int left = (wr - (int) newWidth) / 2;
            cropedBitmap = Bitmap.createBitmap(thumbBit, left, 0, (int) newWidth, hr);
        } else if (newHeight < hr) {
            int top = (hr - (int) newHeight) / 2;
            cropedBitmap = Bitmap.createBitmap(thumbBit, 0, top, wr, (int) newHeight);
        } else {
            cropedBitmap = thumbBit.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (recycleSelf) {
            thumbBit.recycle();
        }
        return cropedBitmap;
    }

    /**
     * Scales the bitmap down so its longer side equals max_size, keeping the aspect ratio.
     * Example: 2048x1536 with 512 gives a scale of 4 and 512x384. A bitmap already within the
     * limit is returned as the same object, and the source is never recycled.
     */
    public static Bitmap downSize(Bitmap source, int max_size) {
        Bitmap bm = source;
        // A limit of 1 or less is replaced by 128.
        if (max_size <= 1) max_size = 128;
        int w = bm.getWidth();
        int h = bm.getHeight();
        Log.d(TAG, "source image size = " + w + "x" + h);
        int max = (w > h) ? w : h;
        // Only images larger than the limit are scaled; smaller ones are never enlarged.
        if (max > max_size) {
            double scale = ((double) max / (double) max_size);
            bm = Bitmap.createScaledBitmap(bm, (int) (w / scale), (int) (h / scale), false);
            System.gc();
            Log.d(TAG, "\nscale = " + scale +
                    "\nscaled image size = " + bm.getWidth() + "x" + bm.getHeight());
        }
        return bm;
    }

    /**
     * Deletes one file from a template-set folder under the app's external pictures directory.
     * Missing folders are created first, so the return value is File.delete's answer. Each failure
     * path shows a toast or logs and returns false.
     */
    public boolean deleteSpecificTemplate(final String templateSet, final String filename) {
        // Check for SD Card
        if (!Common.mediaMounted()) {
            Common.showToast(context, R.string.external_storage_not_found);
            return false;
        }
        try {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (!dir.exists() && !dir.mkdirs()) {
                Common.showToast(context, R.string.external_storage_directory_not_created);
                return false;
            }
            // The template-set folder is a direct subfolder of the external pictures directory.
            File file = new File(dir.getAbsolutePath() + File.separator + templateSet);
            if (!file.exists() && !file.mkdirs()) {
                Common.showToast(context, R.string.external_storage_directory_not_created);
                return false;
            }
            file = new File(file, filename);
            // False when the file does not exist or could not be removed.
            return file.delete();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it requests the
     * permission through the activity with request code 2 and returns false, so the caller does
     * not open the camera.
     */
    private boolean askPermissions() {
        String[] permissions = new String[0];
        int hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        Set<String> set = new HashSet<>();
        // Each listed permission is checked again, and the ones still missing are collected into a
        // set for the request.
        for (String permission : permissions) {
            int requestPermission = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (requestPermission != PackageManager.PERMISSION_GRANTED) {
                set.add(permission);
            }
        }
        // Check for Permissions
        if (!set.isEmpty()) {
            // Request Permissions
            ActivityCompat.requestPermissions(getActivity(), set.toArray(new String[set.size()]), 2);
            // The request is asynchronous, so the caller must not go on to the camera now.
            return false;
        }
        return true;
    }

    /**
     * An inner class, so it reads the fragment's folders and panel type and updates template,
     * internalScale and the preview. A click on a card reshows the preview and rebuilds the fields
     * for that template.
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.MyViewHolder> {

        private Context context;
        /**
         * The fragment's root view, which removeViews and addViews need to find lyField.
         */
        private View view;
        private List<Template> templates;

        public TemplateAdapter(Context context, List<Template> templates, View view) {
            this.context = context;
            this.templates = templates;
            this.view = view;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.itemview_template_item, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            Template current = templates.get(position);
            // File-based thumbnails are loaded from userDirTemplates; when the file is missing the
            // holder keeps whatever image it showed before.
            if (current.getImage() == 0) {
                String name = current.getName();
                Bitmap bitmap = Common.openBMP(context, userDirTemplates, name + ".bmp");
                if (bitmap != null) {
                    // Only portrait EPD353 templates not named "INTERNAL" have their thumbnail
                    // turned 90 degrees.
                    if ("portrait".equalsIgnoreCase(current.getDirection()) && PanelType.EPD353.getValue().equalsIgnoreCase(current.getPanelType()) && !"INTERNAL".equalsIgnoreCase(current.getName())) {
                        bitmap = Common.rotateImage(bitmap, 90);
                    }
                    holder.ivImage.setImageBitmap(bitmap);
                }
            } else {
                holder.ivImage.setImageResource(current.getImage());
            }
            // A photo icon marks templates that contain at least one image property.
            boolean hasImageProperty = false;
            final List<Property> props = current.getProps();
            for (int i = 0; i < props.size(); i++) {
                Property property = props.get(i);
                if (property instanceof ImageProperty) {
                    hasImageProperty = true;
                    break;
                }
            }
            if (hasImageProperty) {
                holder.ivPhotoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.ivPhotoIcon.setVisibility(View.GONE);
            }
            // Repeats the sizing rules of refreshPanelType for the clicked template, so a change
            // to one must be made to both. It does not apply the saved content or change the push
            // button.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView ivDemoImage = getView().findViewById(R.id.ivDemo);
                    // Reads the position captured at bind time and makes that template the one
                    // generateFinalBMP and the save callback use.
                    template = templates.get(position);
                    if (template.getImage() == 0) {
                        String name = template.getName();
                        Bitmap bitmap = Common.openBMP(context, userDirTemplates, name + ".bmp");
                        int iWidth;
                        int iHeight;
                        int ivHeight;
                        int ivWidth;
                        if ("portrait".equalsIgnoreCase(template.getDirection())) {
                            if (selPanelType.getHeight() > maxWidth) {
                                internalScale = (float) maxWidth / (float) selPanelType.getHeight();
                            } else {
                                internalScale = 1;
                            }
                            iWidth = (int) (selPanelType.getWidth() * internalScale);
                            iHeight = (int) (selPanelType.getHeight() * internalScale);
                            ivHeight = (int) dp2px(iWidth);
                            ivWidth = (int) dp2px(iHeight);
                            rlDemo.getLayoutParams().height = ivHeight;
                            rlDemo.getLayoutParams().width = ivWidth;
                            ivDemoImage.getLayoutParams().height = ivHeight;
                            ivDemoImage.getLayoutParams().width = ivWidth;
                            Matrix matrix = new Matrix();
                            matrix.setRotate(90);
                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            ivDemoImage.setImageBitmap(rotatedBitmap);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        } else {
                            if (selPanelType.getWidth() > maxWidth) {
                                internalScale = (float) maxWidth / (float) selPanelType.getWidth();
                            } else {
                                internalScale = 1;
                            }
                            iWidth = (int) (selPanelType.getWidth() * internalScale);
                            iHeight = (int) (selPanelType.getHeight() * internalScale);
                            ivHeight = (int) dp2px(iHeight);
                            ivWidth = (int) dp2px(iWidth);
                            rlDemo.getLayoutParams().height = ivHeight;
                            rlDemo.getLayoutParams().width = ivWidth;
                            ivDemoImage.getLayoutParams().height = ivHeight;
                            ivDemoImage.getLayoutParams().width = ivWidth;
                            ivDemoImage.setImageBitmap(bitmap);
                        }
                    } else {
                        int ivHeight;
                        int ivWidth;
                        if ("portrait".equalsIgnoreCase(template.getDirection())) {
                            if (selPanelType.getHeight() > maxWidth) {
                                internalScale = (float) maxWidth / (float) selPanelType.getHeight();
                            } else {
                                internalScale = 1;
                            }
                            ivHeight = (int) dp2px((int) (selPanelType.getWidth() * internalScale));
                            ivWidth = (int) dp2px((int) (selPanelType.getHeight() * internalScale));
                        } else {
                            if (selPanelType.getWidth() > maxWidth) {
                                internalScale = (float) maxWidth / (float) selPanelType.getWidth();
                            } else {
                                internalScale = 1;
                            }
                            ivHeight = (int) dp2px((int) (selPanelType.getHeight() * internalScale));
                            ivWidth = (int) dp2px((int) (selPanelType.getWidth() * internalScale));
                        }
                        rlDemo.getLayoutParams().height = ivHeight;
                        rlDemo.getLayoutParams().width = ivWidth;
                        ivDemoImage.getLayoutParams().height = ivHeight;
                        ivDemoImage.getLayoutParams().width = ivWidth;
                        ivDemoImage.setImageResource(template.getImage());
                    }
                    // The old fields are removed before the new ones are added, and internalScale
                    // has already been set above, so the new overlays are scaled for this
                    // template.
                    removeViews(view);
                    List<Property> props = template.getProps();
                    addViews(view, props, template.getItemGroup());
                }
            });
        }

        /**
         * The count follows the fragment's shared template list, which refreshPanelType refills.
         */
        @Override
        public int getItemCount() {
            return templates.size();
        }

        /**
         * Holds a template's preview image and the photo icon shown when the template has an image
         * property.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView ivImage;
            ImageView ivPhotoIcon;

            MyViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivDemoImage);
                ivPhotoIcon = itemView.findViewById(R.id.ivPhotoIcon);
            }
        }
    }
}
