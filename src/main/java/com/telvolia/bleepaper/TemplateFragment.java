/*
 * Shows the template management screen. A panel-type spinner filters the template categories shown
 * in a three-column grid, and a horizontal strip lists templates matched from the ten history rows
 * that findTop10History returns. onCreateView takes the shared category list, appends templates
 * stored in SQLite to its last category, then calls refreshOptions and fetchHistoryData. Those two
 * methods refill, in place, the lists the two adapters were given, so they must run after the
 * adapters exist. Tapping a category or a recent template replaces the fragment container with a
 * TemplateItemFragment set up through a Bundle, and the options menu offers a confirmed Firebase
 * sign-out.
 */
package com.telvolia.bleepaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.History;
import com.telvolia.bleepaper.bean.ImageProperty;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Property;
import com.telvolia.bleepaper.bean.TempOpt;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.AlertDialogCallback;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.model.TemplateData;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TemplateFragment extends Fragment{

    private static String TAG = "TemplateFragment";
    private Context context;
    /**
     * Replaced in onCreateView by the list from TemplateData; fetchHistoryData and the click
     * handlers index it by category position, not by position in the filtered list.
     */
    private List<TempOpt> tempOptList = new ArrayList<>();
    /**
     * The same list object tempOptAdapter holds, so refreshOptions clears and refills it instead
     * of reassigning it; a new list would leave the adapter showing stale data.
     */
    private List<TempOpt> filterTempOptList = new ArrayList<>();
    /**
     * Held by reference by templateAdapter for the same reason; fetchHistoryData rebuilds it in
     * place.
     */
    private List<Template> topTenTemplates = new ArrayList<>();
    private MySQLiteOpenHelper mySQLiteOpenHelper;
    private String userDir;
    private String userDirTemplates;
    private String userTmpDir;
    private TextView tvLabel2;
    private TempOptAdapter tempOptAdapter;
    /**
     * Starts as EPD250 and is replaced by the spinner listener on each selection.
     */
    private PanelType selPanelType = PanelType.EPD250;
    private RGBTriple[] palette = Dithering.bw;
    private TemplateAdapter templateAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new helper is created each time the view is built, and both the stored-template load
        // and the history query below use it.
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
        userDir = SystemConfig.getInstance().getUserDir();
        userTmpDir = "__" + userDir;
        userDirTemplates = SystemConfig.getInstance().getUserDirTemplate();
        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_template_management);
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        View view = inflater.inflate(R.layout.fragment_template, container, false);
        tvLabel2 = view.findViewById(R.id.tvLabel2);

        Spinner spPanel = view.findViewById(R.id.spPanel);
        List<String> items = new ArrayList<>();
        // Spinner rows follow PanelType.values() order, which the selection listener depends on to
        // map a row back to its enum constant.
        for(PanelType type : PanelType.values()) {
            String val = type.getValue();
            // Only these three values get a size and colour suffix; any other panel type shows its
            // raw value.
            if("EPD-250".equals(val)) val += ": 2.9\" B,W";
            else if("EPD-252".equals(val)) val += ": 2.9\" B,W,R";
            else if("EPD-353".equals(val)) val += ": 5.6\" 7 colors";
            items.add(val);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPanel.setAdapter(adapter);
        spPanel.setSelection(0, true);
        spPanel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long l) {
                // Walks values() in the same order used to build the rows, so row 2 selects the
                // third constant; if no constant matches, selPanelType keeps its previous value.
                int idx = 0;
                for(PanelType type : PanelType.values()) {
                    if(itemIndex == idx) {
                        selPanelType = type;
                        break;
                    }
                    idx++;
                }
                // Re-filter the category grid for the newly selected panel.
                refreshOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        RecyclerView gvTempOpt = view.findViewById(R.id.gvTempOpt);
        // Three columns for the category grid; the recent strip below uses one horizontal row.
        gvTempOpt.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        tempOptAdapter = new TempOptAdapter(context, filterTempOptList);
        gvTempOpt.setAdapter(tempOptAdapter);

        // The last category receives every template loaded from the database; this assumes the
        // list has at least one entry.
        tempOptList = TemplateData.getInstance().getTempOptList();
        // Adding to this list changes the category object held in the shared TemplateData list,
        // not a copy.
        List<Template> internelTemplateList = tempOptList.get(tempOptList.size() - 1).getTemplates();
        try {
            List<Template> externalTemplateList = mySQLiteOpenHelper.findAllTemplates();
            for(Template tmp : externalTemplateList) {
                List<Property> propList = new ArrayList<>();
                // Parses the stored JSON content into properties so TemplateAdapter can check for
                // an ImageProperty when binding.
                TemplateMaker.fillTemplateProps(new JSONObject(tmp.getContent()), propList);
                tmp.setProps(propList);
                internelTemplateList.add(tmp);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error! " + e.getMessage());
        }
        // Must follow the merge above so stored templates count when deciding which categories
        // match the panel.
        refreshOptions();

        RecyclerView gvLastTemplate = view.findViewById(R.id.gvLastTemplate);
        gvLastTemplate.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        templateAdapter = new TemplateAdapter(context, topTenTemplates);
        gvLastTemplate.setAdapter(templateAdapter);
        fetchHistoryData();
        return view;
    }

    /**
     * Keeps a category only if at least one of its templates has exactly the selected panel value,
     * compared case-sensitively; with EPD-252 selected, a category holding only EPD-250 templates
     * is dropped.
     */
    private void refreshOptions() {
        filterTempOptList.clear();
        for(TempOpt tempOpt : tempOptList) {
            List<Template> templateList = tempOpt.getTemplates();
            boolean isExisted = false;
            for(Template template : templateList) {
                if(selPanelType.getValue().equals(template.getPanelType())) {
                    isExisted = true;
                    break;
                }
            }
            if(isExisted) {
                filterTempOptList.add(tempOpt);
            }
        }
        tempOptAdapter.notifyDataSetChanged();
    }

    /**
     * Turns each history row into a template: optid indexes the full category list, and
     * templatename "INTERNAL" marks a built-in template found by id and case-insensitive panel
     * match, while any other name is matched against template names. Rows with no match are
     * skipped, so the strip can hold fewer entries than history rows.
     */
    private void fetchHistoryData() {
        topTenTemplates.clear();
        List<History> historyList = mySQLiteOpenHelper.findTop10History();
        for(int idx = 0; idx < historyList.size(); idx++) {
            History history = historyList.get(idx);
            int optid = history.getOptid();
            int tmpid = history.getTmpid();
            String panel = history.getPanel();
            String templatename = history.getTemplatename();

            List<Template> templateList = tempOptList.get(optid).getTemplates();
            if("INTERNAL".equals(templatename)) {
                for(Template template : templateList) {
                    if(template.getId() == tmpid && panel.equalsIgnoreCase(template.getPanelType())) {
                        // Records the category on the template so its click handler can find the
                        // TempOpt again.
                        template.setOptId(optid);
                        topTenTemplates.add(template);
                        break;
                    }
                }
            }
            else {
                for(Template template : templateList) {
                    if(templatename.equals(template.getName())) {
                        template.setOptId(optid);
                        topTenTemplates.add(template);
                        break;
                    }
                }
            }
        }
        // The label is shown only when at least one template matched; INVISIBLE keeps its space in
        // the layout.
        if(topTenTemplates.size() > 0) {
            tvLabel2.setVisibility(View.VISIBLE);
        }
        else {
            tvLabel2.setVisibility(View.INVISIBLE);
        }
        templateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.action_signout, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the sign-out item is handled here; every other item goes to the superclass.
        if(id != R.id.nav_sign_out) return super.onOptionsItemSelected(item);

        // Only the positive button has a callback, so dismissing the dialog leaves the user signed
        // in.
        new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_to_sign_out, R.drawable.ic_warn, new AlertDialogCallback() {
            @Override
            public void onPositiveButtonClicked() {
                FirebaseAuth.getInstance().signOut();
                Common.showToast(context, R.string.sign_out_success);
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                // Finishing the activity after starting LoginActivity removes this screen, so Back
                // does not return to it.
                getActivity().finish();
            }
        }).show(getFragmentManager(), "alert");
        return true;
    }

    /**
     * Binds the recent-template strip; templates is the fragment's topTenTemplates list.
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.MyViewHolder> {
        private Context context;
        private List<Template> templates;

        public TemplateAdapter(Context context, List<Template> templates) {
            this.context = context;
            this.templates = templates;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.itemview_template_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final Template tmp = templates.get(position);
            // An image of 0 means no drawable resource, so the preview is read from name + ".bmp"
            // in the user template directory; when that returns null, nothing is set on ivImage.
            if(tmp.getImage() == 0) {
                String name = tmp.getName();
                Bitmap bmp = Common.openBMP(context, userDirTemplates, name + ".bmp");
                if(bmp != null) {
                    // Only portrait templates for the EPD353 panel whose name is not "INTERNAL"
                    // are rotated 90 degrees for display.
                    if("portrait".equalsIgnoreCase(tmp.getDirection())
                                        && PanelType.EPD353.getValue().equalsIgnoreCase(tmp.getPanelType())
                                        && !"INTERNAL".equalsIgnoreCase(tmp.getName())){
                        bmp = Common.rotateImage(bmp, 90);
                    }
                    holder.ivImage.setImageBitmap(bmp);
                }
            }
            else {
                holder.ivImage.setImageResource(tmp.getImage());
            }

            // The photo badge shows when any property is an ImageProperty, which is set from the
            // props filled in onCreateView for stored templates.
            boolean hasImageProperty = false;
            List<Property> propList = tmp.getProps();
            for(int idx = 0; idx < propList.size(); idx++) {
                if(propList.get(idx) instanceof ImageProperty) {
                    hasImageProperty = true;
                    break;
                }
            }
            if(hasImageProperty) {
                holder.ivPhotoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.ivPhotoIcon.setVisibility(View.GONE);
            }

            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set in fetchHistoryData; it indexes the full tempOptList, not the filtered
                    // one.
                    int optId = tmp.getOptId();

                    TempOpt tempOpt = tempOptList.get(optId);
                    TemplateItemFragment fragment = new TemplateItemFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("tempOpt", tempOpt);
                    // Passes the template's own panel type rather than the spinner selection,
                    // since a history entry may belong to another panel.
                    bundle.putSerializable("panelType", tmp.getPanelType());
                    bundle.putSerializable("preTitle", getResources().getString(R.string.template));
                    // tmpId and templateName let the item fragment open this specific template;
                    // the category grid sends neither.
                    bundle.putSerializable("tmpId", tmp.getId());
                    bundle.putSerializable("templateName", tmp.getName());
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    // Adding to the back stack lets Back return to this screen instead of leaving
                    // it.
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return templates.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            ImageView ivPhotoIcon;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivDemoImage);
                ivPhotoIcon = itemView.findViewById(R.id.ivPhotoIcon);
            }
        }
    }

    /**
     * Binds the category grid; its tempOptList field shadows the fragment field and holds
     * filterTempOptList.
     */
    private class TempOptAdapter extends RecyclerView.Adapter<TempOptAdapter.MyViewHolder> {
        private Context context;
        private List<TempOpt> tempOptList;

        public TempOptAdapter(Context context, List<TempOpt> tempOptList) {
            this.context = context;
            this.tempOptList = tempOptList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.itemview_template, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            TempOpt tempOpt = tempOptList.get(position);
            holder.ivImage.setImageResource(tempOpt.getImage());
            holder.tvName.setText(tempOpt.getName());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads by the position captured when the row was bound, from the filtered
                    // list.
                    TempOpt selTempOpt = tempOptList.get(position);
                    TemplateItemFragment fragment = new TemplateItemFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("tempOpt", selTempOpt);
                    // Sends the spinner's current panel value, so the item fragment opens the
                    // category for the panel being filtered on.
                    bundle.putSerializable("panelType", selPanelType.getValue());
                    bundle.putSerializable("preTitle", getResources().getString(R.string.template));
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return tempOptList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivImage);
                tvName = itemView.findViewById(R.id.tvName);
            }
        }
    }
}
