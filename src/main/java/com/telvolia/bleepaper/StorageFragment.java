/*
 * Lists stored images for one panel type and one label group in a three-column grid, where cards
 * can be checked and deleted or opened for editing. onCreateView builds the two filter spinners,
 * and each selection change refills imageFiles through getBMPfilenames and refreshes the adapter.
 * imageFiles is the same list instance the CardAdapter reads, so it is always cleared and refilled
 * in place, never replaced. removeSet holds the adapter positions of checked cards; both delete
 * handlers turn images into file deletions in userDir and userTmpDir, then into one database
 * delete by id. Tapping a card replaces this fragment with a TemplateItemFragment on the back
 * stack.
 */
package com.telvolia.bleepaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.Label;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.TempOpt;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.AlertDialogCallback;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.model.TemplateData;
import com.telvolia.bleepaper.utils.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageFragment extends Fragment {
    private static final String TAG = "StorageFragment";
    private Context context;
    private String userDir;
    private String userTmpDir;
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    private CardAdapter cardAdapter;
    private List<Image> imageFiles = new ArrayList<>();
    private List<TempOpt> tempOptList;
    /**
     * Positions into imageFiles of the currently checked cards; it is swapped for a new empty set
     * after each delete, because old positions no longer match the shrunken list.
     */
    private Set<Integer> removeSet;
    private Spinner spPanel;
    private Spinner spGroup;
    /**
     * Panel spinner position, matching the order of PanelType.values() because the spinner entries
     * are built from that same order.
     */
    private int spPanelIndex = 0;
    /**
     * Group spinner position; 0 is the "All" entry, so position n refers to labels.get(n - 1).
     */
    private int spGroupIndex = 0;
    private List<Label> labels;

    public StorageFragment() {
        removeSet = new HashSet<>();
        tempOptList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getActivity();

        userDir = SystemConfig.getInstance().getUserDir();
        // Directory for the component images listed in an image's content JSON, named as userDir
        // with two leading underscores.
        userTmpDir = "__" + userDir;
        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_storage_management);
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // init database
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);

        View view = inflater.inflate(R.layout.fragment_storage, container, false);

        spPanel = view.findViewById(R.id.spPanel);
        spGroup = view.findViewById(R.id.spGroup);

        // Loaded once here and reused by getBMPfilenames, so the label list and the group spinner
        // stay index-aligned.
        labels = mySQLiteOpenHelper.getAllLabels();

        // Display names follow PanelType.values() order; three known values get a size and colour
        // suffix, for example "EPD-250" shows as "EPD-250: 2.9\" B,W", while others show
        // unchanged.
        List<String> panelNameList = new ArrayList<>();
        for (PanelType type : PanelType.values()) {
            String panelname = type.getValue();
            if("EPD-250".equals(panelname)) {
                panelname = panelname + ": 2.9\" B,W";
            } else if("EPD-252".equals(panelname)) {
                panelname = panelname + ": 2.9\" B,W,R";
            } else if("EPD-353".equals(panelname)) {
                panelname = panelname + ": 5.6\" 7 colors";
            }
            panelNameList.add(panelname);
        }
        ArrayAdapter<String> panelAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, panelNameList);
        panelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPanel.setAdapter(panelAdapter);

        List<String> labelName = new ArrayList<>();
        // The "All" entry at index 0 shifts every label one place down in the spinner.
        labelName.add(getResources().getString(R.string.option_all));
        for(Label l : labels) {
            labelName.add(l.getName());
        }
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labelName);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGroup.setAdapter(groupAdapter);

        spPanel.setSelection(0, true);
        // The listener uses cardAdapter, which is only assigned near the end of this method, so it
        // must exist before any selection event is delivered.
        spPanel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spPanelIndex = position;
                getBMPfilenames();
                cardAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spGroup.setSelection(0, true);
        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spGroupIndex = position;
                getBMPfilenames();
                cardAdapter.notifyDataSetChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnDelSel = view.findViewById(R.id.btnDelSel);
        Button btnDelAll = view.findViewById(R.id.btnDelAll);
        btnDelSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, a toast is shown and no dialog opens.
                if (removeSet.size() == 0) {
                    Common.showToast(context, R.string.no_item_is_selected);
                    return;
                }

                AlertDialogFragment alert = new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_delete, R.drawable.ic_warn, new AlertDialogCallback() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // Positions are first turned into Image objects, because removing items
                        // from imageFiles below shifts later indexes; positions at or past the
                        // list size are skipped.
                        List<Image> imgList = new ArrayList<>();
                        for(Integer i : removeSet) {
                            if (i < imageFiles.size())
                                imgList.add(imageFiles.get(i));
                        }
                        List<Integer> ids = new ArrayList<>();
                        for (Image img : imgList) {
                            try {
                                // The main bitmap goes first, then every element of type "Image"
                                // in the content JSON loses its file in userTmpDir. If anything
                                // throws, for example unparseable JSON or an element without
                                // "value", the id is not collected and the image stays in both the
                                // list and the database.
                                Common.deleteBMPfile(context, userDir, img.getName());
                                String jsonString = img.getContent();
                                JSONArray jsonContent = new JSONArray(jsonString);
                                for (int i = 0; i < jsonContent.length(); i++) {
                                    JSONObject json = jsonContent.getJSONObject(i);
                                    String type = json.getString("type");
                                    String val = json.getString("value");
                                    if ("Image".equals(type)) {
                                        Common.deleteBMPfile(context, userTmpDir, val);
                                    }
                                }
                                ids.add(img.getIid());
                                // The image is found by identity or equals and removed by index,
                                // so only successfully deleted images leave the list.
                                int index = imageFiles.indexOf(img);
                                imageFiles.remove(index);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                        // One database call removes all collected ids together.
                        mySQLiteOpenHelper.deleteImageByIds(ids);
                        removeSet = new HashSet<>();
                        cardAdapter.notifyDataSetChanged();
                    }
                });
                alert.show(getActivity().getSupportFragmentManager(), "alert");
            }
        });

        btnDelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogFragment alert = new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_delete_all, R.drawable.ic_warn, new AlertDialogCallback() {
                    @Override
                    public void onPositiveButtonClicked() {
                        List<Integer> ids = new ArrayList<>();
                        // Only the images shown under the current panel and group filter are
                        // deleted, not everything stored.
                        for (Image img : imageFiles) {
                            try {
                                Common.deleteBMPfile(context, userDir, img.getName());
                                String jsonString = img.getContent();
                                JSONArray jsonContent = new JSONArray(jsonString);
                                for (int i = 0; i < jsonContent.length(); i++) {
                                    JSONObject json = jsonContent.getJSONObject(i);
                                    String type = json.getString("type");
                                    String val = json.getString("value");
                                    if ("Image".equals(type)) {
                                        Common.deleteBMPfile(context, userTmpDir, val);
                                    }
                                }
                                ids.add(img.getIid());
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                        mySQLiteOpenHelper.deleteImageByIds(ids);
                        // The list is cleared even for images whose deletion threw, so those stay
                        // in the database and come back on the next refresh.
                        imageFiles.clear();
                        removeSet = new HashSet<>();
                        cardAdapter.notifyDataSetChanged();
                    }
                });
                alert.show(getActivity().getSupportFragmentManager(), "alert");
            }
        });

        getBMPfilenames();
        // Indexed later by each image's optid when a card is tapped.
        tempOptList = TemplateData.getInstance().getTempOptList();

        RecyclerView rvImages = view.findViewById(R.id.rvImages);

        rvImages.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        // The adapter receives this fragment's imageFiles list itself, so refilling it and then
        // calling notifyDataSetChanged is enough to update the grid.
        cardAdapter = new CardAdapter(getContext(), imageFiles);
        rvImages.setAdapter(cardAdapter);

        return view;
    }

    /**
     * Returns true only when every element is true; an empty list also gives true.
     */
    private boolean isAllDeleted(List<Boolean> list) {
        boolean allDeleted = true;
        for(Boolean b : list) {
            if(!b)
                allDeleted = false;
        }
        return allDeleted;
    }

    /**
     * The panel type is found by walking PanelType.values() to spPanelIndex; if the index is past
     * the end, type stays null and is passed on as such. The group id is -1 for the "All"
     * position, otherwise the lid of labels.get(spGroupIndex - 1); for example position 2 uses
     * labels.get(1).
     */
    private void getBMPfilenames() {
        imageFiles.clear();
        PanelType type = null;
        int i = 0;
        for(PanelType t : PanelType.values()) {
            if (spPanelIndex == i++) {
                type = t;
                break;
            }
        }
        int gid = -1;
        if(spGroupIndex>0)
            gid = labels.get(spGroupIndex-1).getLid();
        for(Image img : mySQLiteOpenHelper.findImagesByPanelTypeAndLid(type, gid)) {
            imageFiles.add(img);
        }
    }


    /**
     * Binds each Image to a card that shows its bitmap, a checkbox that feeds removeSet, and a tap
     * handler that opens the editor.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {
        private List<Image> imageFiles;
        private Context context;

        CardAdapter(Context context, List<Image> imageFiles) {
            this.imageFiles = imageFiles;
            this.context = context;
        }

        @Override
        public CardAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.itemview_storage, parent, false);
            return new CardAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Guards against binding while the shared list has just been emptied.
            if(imageFiles.size()==0)
                return;
            final Image image = imageFiles.get(position);
            String filename = image.getName();
            // The bitmap is read from userDir by the image's name; if it comes back null, the
            // image view is left as it is.
            Bitmap bm = Common.openBMP(context, userDir, filename);
            if(bm!=null) {
                // rotate
                if("portrait".equalsIgnoreCase(image.getDirection()) &&
                        PanelType.EPD353.getValue().equalsIgnoreCase(image.getPanel()) &&
                        !"INTERNAL".equalsIgnoreCase(image.getTemplatename())) {
                    bm = Common.rotateImage(bm, 90);
                }
                holder.ivImage.setImageBitmap(bm);
            }

            // The listener is set before setChecked below, so a state change caused there also
            // updates removeSet and the card background. The position is captured at bind time, so
            // it is the index deletion will use.
            holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        removeSet.add(position);
                        holder.itemView.setBackgroundColor(Color.parseColor("#00427f"));
                    } else {
                        removeSet.remove(position);
                        holder.itemView.setBackgroundColor(Color.parseColor("#4c4c4c"));
                    }
                }
            });

            // Restores the checkbox from removeSet, so a checked card stays checked when it is
            // bound again.
            if(removeSet!=null && removeSet.contains(position)) {
                holder.cbCheck.setChecked(true);
            } else {
                holder.cbCheck.setChecked(false);
            }

            // Resolves the panel type again from the current spinner position rather than from the
            // image's own panel field.
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelType panelType = null;
                    int i = 0;
                    for (PanelType t : PanelType.values()) {
                        if (spPanelIndex == i++) {
                            panelType = t;
                            break;
                        }
                    }
                    if(panelType==null) {
                        Common.showToast(context, "Panel type not existed!");
                        return;
                    }

                    int optId = image.getOptid();
                    // optid is used directly as an index into tempOptList; a value equal to or
                    // above its size shows a toast instead of opening the editor.
                    if(tempOptList.size()<=optId) {
                        Common.showToast(context, "Template not existed!");
                        return;
                    }
                    TempOpt tempOpt = tempOptList.get(optId);
                    TemplateItemFragment fragment = new TemplateItemFragment();
                    Bundle args = new Bundle();
                    // The Bundle carries the template option, panel name, template id, content
                    // JSON, template name and bitmap file name, which TemplateItemFragment reads
                    // back by these keys.
                    args.putSerializable("tempOpt", tempOpt);
                    args.putSerializable("panelType", panelType.getValue());
                    args.putSerializable("tmpId", image.getTmpid());
                    args.putSerializable("content", image.getContent());
                    args.putSerializable("templateName", image.getTemplatename());
                    args.putSerializable("imageFileName", filename);
                    args.putSerializable("preTitle", getResources().getString(R.string.nav_storage));
                    fragment.setArguments(args);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    // Adding to the back stack lets the back button return to this storage list.
                    transaction.addToBackStack("StorageFragment");
                    transaction.commit();

                }
            });
        }

        @Override
        public int getItemCount() {
            return imageFiles.size();
        }

        /**
         * Every position is its own view type, so a holder is only reused for the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds the card's image, checkbox and root view; the root view is the one whose
         * background shows whether the card is selected.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            CheckBox cbCheck;
            View itemView;

            public MyViewHolder(View v) {
                super(v);
                ivImage = v.findViewById(R.id.ivMainImage);
                cbCheck = v.findViewById(R.id.cbMainCheck);
                itemView = v;
            }
        }
    }


}
