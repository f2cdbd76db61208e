/*
 * Lists the templates stored in the local database for the panel type picked in a spinner, and
 * lets the user tick cards and delete the ticked templates. refreshData reloads templates for the
 * current panel into the templates list. CardAdapter holds that same list object, so the list is
 * changed in place and then the adapter is notified. Checkbox listeners record adapter positions
 * in selectSet, and deleteTemplatesAndItemData reads them after the user confirms a dialog. A
 * deletion removes each template's bitmap, the images made from it with their files and temporary
 * files, the template rows, device bindings, and the items whose item group no template uses any
 * more.
 */
package com.telvolia.bleepaper;

import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.AlertDialogCallback;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDeleteFragment extends Fragment {

    private static String TAG = "OnlineDeleteFragment";
    private Context context;
    private Button btnDelete;
    private ProgressBar pbLoader;
    private Spinner spPanel;
    /**
     * userTmpDir is userDir with a "__" prefix; a user dir named d gives __d, where the temporary
     * image files of each image are deleted.
     */
    private String userDir, userTmpDir, userDirTemplates;
    private CardAdapter cardAdapter;
    /**
     * Starts as EPD250 and changes only when a spinner item is selected.
     */
    private PanelType selPanelType = PanelType.EPD250;
    /**
     * The same list object is held by cardAdapter and is only cleared and changed, never replaced,
     * so the adapter always sees its contents.
     */
    private List<Template> templates = new ArrayList<>();
    private List<Template> downloadedTemplates = new ArrayList<>();
    /**
     * Holds adapter positions of ticked cards, so it is replaced whenever the list is rebuilt or
     * items are removed.
     */
    private Set<Integer> selectSet = new HashSet<>();
    /**
     * Black-and-white palette passed to every card preview.
     */
    private RGBTriple[] palette = Dithering.bw;
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        userDir = SystemConfig.getInstance().getUserDir();
        userTmpDir = "__" + userDir;
        userDirTemplates = SystemConfig.getInstance().getUserDirTemplate();
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
        
        View view = inflater.inflate(R.layout.fragment_online_delete, container, false);
        
        spPanel = view.findViewById(R.id.spPanel);
        btnDelete = view.findViewById(R.id.btnDelete);
        pbLoader = view.findViewById(R.id.pbLoader);
        
        // --- Basic View settings -------------------------------------------------------------------
        
        btnDelete.setVisibility(View.GONE);
        pbLoader.setVisibility(View.GONE);
        // The spinner stays locked until the first refreshData calls setLocked(false).
        spPanel.setClickable(false);
        spPanel.setEnabled(false);
        
        // Spinner Panel to display
        List<String> spinnerList = new ArrayList<>();
        for (PanelType pt : PanelType.values()) {
            String spinnerItem = pt.getValue();
            // Three known panel values get a size and colour suffix; any other value is shown as
            // it is.
            if ("EPD-250".equals(spinnerItem)) spinnerItem += ": 2.9\" B,W";
            else if ("EPD-252".equals(spinnerItem)) spinnerItem += ": 2.9\" B,W,R";
            else if ("EPD-353".equals(spinnerItem)) spinnerItem += ": 5.6\" 7 colors";
            spinnerList.add(spinnerItem);
        }
        ArrayAdapter<String> spAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerList);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPanel.setAdapter(spAdapter);
        spPanel.setSelection(0, true);
        
        // --- Other settings ------------------------------------------------------------------------
        
        spPanel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // refreshData locks the spinner again and unlocks it when it finishes loading.
                spPanel.setClickable(false);
                PanelType[] pts = PanelType.values();
                // Labels are built from PanelType.values() in the same order, so a position maps
                // straight to its panel type.
                if (position < pts.length) selPanelType = pts[position];
                refreshData();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Nothing is deleted until the dialog's positive button is pressed; any exception thrown
        // by the deletion is logged and shown as a toast.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new AlertDialogFragment(
                        R.string.warn_title,
                        R.string.are_you_sure_to_delete,
                        R.drawable.ic_warn,
                        new AlertDialogCallback() {
                            @Override
                            public void onPositiveButtonClicked() {
                                try {
    
                                    deleteTemplatesAndItemData();
    
                                } catch (Exception e) {
        
                                    Log.e(TAG, "Error! " + e.getMessage());
                                    Common.showToast(context, "Delete Error!");
        
                                }
                            }
                        }
                )).show(getFragmentManager(), "alert");
            }
        });
        
        // --- RecyclerView settings -----------------------------------------------------------------
        
        RecyclerView rv = view.findViewById(R.id.rvMain);
        // A staggered grid with one span lays the cards out as a single vertical list.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, RecyclerView.VERTICAL);
        rv.setLayoutManager(layoutManager);
        cardAdapter = new CardAdapter(getContext(), templates);
        rv.setAdapter(cardAdapter);
    
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Also runs on first display, so the list loads for the default panel type.
        refreshData();
    }
    
    private void setLocked(boolean isLocked) {
        if (isLocked) {
            pbLoader.setVisibility(View.VISIBLE);
            spPanel.setClickable(false);
            spPanel.setEnabled(false);
        } else {
            pbLoader.setVisibility(View.GONE);
            spPanel.setClickable(true);
            spPanel.setEnabled(true);
        }
    }
    
    /**
     * Runs in one synchronous call: it locks the spinner, clears the selection and the delete
     * button, reloads from the database, rebuilds the list and unlocks.
     */
    private void refreshData() {
        setLocked(true);
        // The old positions would point into the new list, so the selection goes with it.
        selectSet = new HashSet<>();
        btnDelete.setVisibility(View.GONE);
    
        // Only templates whose panel matches the selected panel type's value are loaded.
        downloadedTemplates = mySQLiteOpenHelper.findTemplatesByPanel(selPanelType.getValue());
        
        getTemplates();
        setLocked(false);
    }
    
    private void getTemplates() {
        // Cleared and refilled in place because the adapter holds this list object.
        templates.clear();
        for (Template t : downloadedTemplates) {
            try {
                templates.add(t);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        cardAdapter.notifyDataSetChanged();
    }
    
    private void deleteTemplatesAndItemData() throws JSONException {
    
        // Copied from a HashSet, so the order is unspecified until it is sorted just before
        // removal.
        List<Integer> reverseSelectList = new ArrayList<>();
        for (int i : selectSet) {
            reverseSelectList.add(i);
        }
    
        List<String> templateNames = new ArrayList<>();
        List<String> itemGroups = new ArrayList<>();
        for (int i : reverseSelectList) {
            // Each position indexes the current templates list, as the selection is reset every
            // time that list is rebuilt or shrunk.
            Template selectedTemplate = templates.get(i);

            // collect names and item groups of the selected templates
            String delTemplateName = selectedTemplate.getName();
            String delItemGroup = selectedTemplate.getItemGroup();
            templateNames.add(delTemplateName);
            itemGroups.add(delItemGroup);
        }
    
    
        for (String delTemplateName : templateNames) {
            // delete .bmp file
            boolean isTemplateDeleted = Common.deleteBMPfile(context, userDirTemplates, delTemplateName + ".bmp");
            Log.i(TAG, delTemplateName + ".bmp is deleted? " + isTemplateDeleted);
        
            // delete images made from the template
            List<Image> templateImages = mySQLiteOpenHelper.findImagesByTemplateName(delTemplateName);
            List<Integer> templateIids = new ArrayList<>();
            for (Image ti : templateImages) {
                // delete image
                try {
                    // delete image file
                    boolean isImagesDeleted = Common.deleteBMPfile(context, userDir, ti.getName());
                    System.out.println(isImagesDeleted);

                    // delete tmp image
                    String data = ti.getContent();
                    // Image content is a JSON array of objects with "type" and "value"; for
                    // [{"type":"Image","value":"a.bmp"}], a.bmp is deleted from userTmpDir, and
                    // other types are skipped.
                    JSONArray jsonArray = new JSONArray(data);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jo = jsonArray.getJSONObject(j);
                        String type = jo.getString("type");
                        String fileName = jo.getString("value");
                        if ("Image".equals(type)) {
                            boolean isTmpImageDeleted = Common.deleteBMPfile(context, userTmpDir, fileName);
                            System.out.println(isTmpImageDeleted);
                        }
                    }
                    
                    // An image's id is collected only after its files and JSON are handled without
                    // error, so a failing image keeps its database row.
                    templateIids.add(ti.getIid());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
    
            // Image rows are deleted per template, using only the ids collected above.
            mySQLiteOpenHelper.deleteImageByIds(templateIids);
        }
        
        // delete template db
        boolean isTemplateDeleted = mySQLiteOpenHelper.bulkDeleteTemplates(templateNames);
        Log.i(TAG, "template deleted? " + isTemplateDeleted);
    
        // unbind device binding template
        boolean isDeviceUnbinding = mySQLiteOpenHelper.bulkUnbindDevices(templateNames);
        Log.i(TAG, "device unbinded? " + isDeviceUnbinding);
    
        List<String> orphanItemGroup = new ArrayList<>();
        for (String ig : itemGroups) {
            // Checked after the template rows are deleted, so a group used only by deleted
            // templates comes back empty; two deleted templates sharing such a group add it twice.
            List<Template> templateByIg = mySQLiteOpenHelper.findTemplatesByItemGroup(ig);
            if(templateByIg.size() == 0) orphanItemGroup.add(ig);
        }
        
        // delete items
        boolean isItemDeleted = mySQLiteOpenHelper.bulkDeleteItems(orphanItemGroup);
        Log.i(TAG, "item deleted? " + isItemDeleted);
        
        // If the template delete reports failure, the list and the selection stay as they are and
        // only an error toast appears.
        if (isTemplateDeleted) {
            // Removes from the highest position down so that each removal leaves the remaining
            // indexes valid, so reverseSelectList is sorted ascending before the reverse.
            // Because i is an int, remove(int) removes by index, not by value.
            Collections.sort(reverseSelectList);
            Collections.reverse(reverseSelectList);
            for (int i : reverseSelectList) {
                templates.remove(i);
            }
            // Positions no longer match the shortened list, so the selection and the delete button
            // are reset.
            selectSet = new HashSet<>();
            btnDelete.setVisibility(View.GONE);
            cardAdapter.notifyDataSetChanged();
            
            Toast.makeText(context, R.string.remove_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.delete_data_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {
        
        private Context context;
        private List<Template> temps;
    
        CardAdapter(Context context, List<Template> temps) {
            this.context = context;
            // Keeps a reference to the fragment's templates list, not a copy, so the fragment's
            // changes show after a notify.
            this.temps = temps;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.itemview_online, parent, false);
            return new MyViewHolder(view);
        }
    
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            if (temps.size() == 0) return;
    
            try {
                Template t = temps.get(position);
                // Template content is a JSON object whose "name" labels the card and which
                // makePreview draws for the selected panel and palette.
                JSONObject jo = new JSONObject(t.getContent());
                String name = jo.getString("name");
                
                holder.tvName.setText(name);
                
                TemplateMaker.makePreview(jo, holder.ivImage, selPanelType, palette, context);
                
                // Set before the setChecked call below, so that call runs this listener with this
                // position and recolours a recycled card to match its state.
                holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            // position is the captured bind position; after three ticks the button
                            // reads the delete label followed by " (3)".
                            selectSet.add(position);
                            holder.itemView.setBackgroundColor(Color.parseColor("#FF00427F"));
                            holder.tvName.setTextColor(Color.parseColor("#FF00427F"));
                            btnDelete.setVisibility(View.VISIBLE);
                            btnDelete.setText(getResources().getString(R.string.btn_delete) + " (" + selectSet.size() + ")");
                        } else {
                            // Set has only remove(Object), so the int is boxed and removed by
                            // value, not by index.
                            selectSet.remove(position);
                            holder.itemView.setBackgroundColor(Color.parseColor("#4c4c4c"));
                            holder.tvName.setTextColor(Color.parseColor("#FF000000"));

                            btnDelete.setText(getResources().getString(R.string.btn_delete) + " (" + selectSet.size() + ")");
                            // The button hides only once no card is ticked.
                            if (selectSet.size() == 0) btnDelete.setVisibility(View.GONE);
                        }
                    }
                });
    
                holder.ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the image flips the checkbox, which runs the listener above.
                        if (holder.cbCheck.isChecked()) holder.cbCheck.setChecked(false);
                        else holder.cbCheck.setChecked(true);
                    }
                });
                
                if (selectSet != null && selectSet.contains(position)) {
                    holder.cbCheck.setChecked(true);
                } else {
                    holder.cbCheck.setChecked(false);
                }
                
            } catch (Exception e) {
                // A JSON error leaves the card partly bound, with no name or listeners set after
                // the failing step.
                e.printStackTrace();
            }
        }
    
        @Override
        public int getItemCount() {
            return temps.size();
        }
        
        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so holders are only reused for the same
            // position.
            return position;
        }
    
        class MyViewHolder extends RecyclerView.ViewHolder {
        
            ImageView ivImage;
            CheckBox cbCheck;
            TextView tvName;
            /**
             * Holds the same view as ViewHolder's inherited itemView and is used to colour the
             * card background.
             */
            View itemView;
        
            public MyViewHolder(View itemView) {
                super(itemView);
            
                ivImage = itemView.findViewById(R.id.ivMainImage);
                cbCheck = itemView.findViewById(R.id.cbMainCheck);
                tvName = itemView.findViewById(R.id.tvName);
                this.itemView = itemView;
            }
        }
        
    }

}
