/*
 * Lists the server's templates for one panel type that are not yet stored on the device, lets the
 * user pick some, and downloads them together with their item data. A spinner change or a resume
 * calls refreshData, which first reads the stored templates from SQLite and then has getTemplates
 * fetch the server list on a worker thread. The answer is posted back to the main thread, which
 * keeps only server templates whose prefixed names are not stored yet. CardAdapter shows the list
 * as previews with checkboxes and records the chosen positions in selectSet. After the user
 * confirms, downloadTemplateAndItemData fetches the items of the chosen templates' groups, stores
 * them, renders each template to a BMP, stores the template rows, and removes the downloaded
 * entries from the list. The templates list, selectSet, palette and serverPrefix are changed only
 * in code that runs on the main thread.
 */
package com.telvolia.bleepaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Property;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.config.ServerConfig;
import com.telvolia.bleepaper.config.SystemConfig;
import com.telvolia.bleepaper.dialog.AlertDialogCallback;
import com.telvolia.bleepaper.dialog.AlertDialogFragment;
import com.telvolia.bleepaper.model.MySQLiteOpenHelper;
import com.telvolia.bleepaper.utils.Common;
import com.telvolia.bleepaper.utils.image.Dithering;
import com.telvolia.bleepaper.utils.image.RGBTriple;
import com.telvolia.bleepaper.utils.image.TemplateMaker;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineNewFragment extends Fragment {

    private static String TAG = "OnlineNewFragment";

    private Spinner                       spPanel;
    private ProgressBar                   pbLoader;
    private Button                        btnDownload;
    private Context                       context;
    /**
     * The chosen panel type drives the stored-template lookup, the panel name sent to the server,
     * the palette, and the previews.
     */
    private PanelType                     selPanelType = PanelType.EPD250;
    /**
     * Holds the "content" objects of the server templates that are not stored yet. CardAdapter is
     * given this same list, so clears, adds and removes here appear after notifyDataSetChanged.
     */
    private List<JSONObject>              templates    = new ArrayList<>();
    private CardAdapter                   cardAdapter;
    private List<Template>                downloadedTemplates = new ArrayList<>();
    /**
     * Holds positions in templates, not template ids. Any change to that list's contents or order
     * invalidates the set, so it is replaced whenever the list is rebuilt or trimmed.
     */
    private Set<Integer>                  selectSet = new HashSet<>();
    private SharedPreferences             mPrefs;
    private ServerConfig                  serverConfig = null;
    private MySQLiteOpenHelper            mySQLiteOpenHelper;
    private String                        userDirTemplates;
    /**
     * getTemplates sets the palette for each panel type, and it is used both for the previews and
     * for the rendered template bitmaps.
     */
    private RGBTriple[]                   palette = Dithering.bw;
    /**
     * Built from the server URL in onResume and put before template names, both in the database
     * and in the BMP file names, so templates from different servers are stored under different
     * names.
     */
    private String                        serverPrefix = "";

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context           = getActivity();
        userDirTemplates  = SystemConfig.getInstance().getUserDirTemplate();
        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
        View view = inflater.inflate(R.layout.fragment_online_new, container, false);

        spPanel = view.findViewById(R.id.spPanel);
        btnDownload = view.findViewById(R.id.btnDownload);
        pbLoader    = view.findViewById(R.id.pbLoader);
        // The button and loader start hidden and the spinner disabled, until a load finishes and
        // setLocked(false) enables the spinner.
        btnDownload.setVisibility(View.GONE);
        pbLoader.setVisibility(View.GONE);
        spPanel.setClickable(false);
        spPanel.setEnabled(false);

        List<String> items = new ArrayList<>();
        // The labels are added in PanelType.values() order, so a spinner position equals the enum
        // ordinal, which onItemSelected depends on. For example, "EPD-252" is shown as "EPD-252:
        // 2.9" B,W,R".
        for (PanelType entry : PanelType.values()) {
            String display = entry.getValue();
            if      ("EPD-250".equals(display)) display += ": 2.9\" B,W";
            else if ("EPD-252".equals(display)) display += ": 2.9\" B,W,R";
            else if ("EPD-353".equals(display)) display += ": 5.6\" 7 colors";
            items.add(display);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPanel.setAdapter(dataAdapter);
        spPanel.setSelection(0, true);
        spPanel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                spPanel.setClickable(false);
                PanelType[] panelTypes = PanelType.values();
                // The bounds check keeps the previous panel type if the position has no matching
                // enum value.
                if (position < panelTypes.length) selPanelType = panelTypes[position];
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The download starts only from the dialog's positive button.
                AlertDialogFragment alert = new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_to_download, R.drawable.ic_warn, new AlertDialogCallback() {
                    @Override
                    public void onPositiveButtonClicked () {
                        downloadTemplateAndItemData();
                    }
                });
                alert.show(getFragmentManager(), "alert");
            }
        });

        RecyclerView rvMain = view.findViewById(R.id.rvMain);
        // A staggered grid with a single span lays the cards out as one vertical column.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rvMain.setLayoutManager(layoutManager);
        // The adapter receives the templates list itself, not a copy, so later changes to the list
        // reach it.
        cardAdapter = new CardAdapter(getContext(), templates);
        rvMain.setAdapter(cardAdapter);

        return view;
    }

    @Override
    public void onResume () {
        super.onResume();

        mPrefs  = this.context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        serverConfig = gson.fromJson(mPrefs.getString("server_config", ""), ServerConfig.class);
        if (serverConfig != null && serverConfig.getUrl() != null && !"".equals(serverConfig.getUrl())) {
            // serverPrefix must be set before refreshData, because getTemplates compares server names
            // against serverPrefix + name.
            serverPrefix = Common.makePrefix(serverConfig.getUrl());
            refreshData();
        }
        else {
            Toast.makeText(context,  R.string.you_should_register, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While locked, the loader shows and the spinner cannot be used, so the panel type cannot
     * change during a request. The download button is not affected.
     */
    private void setLocked(boolean locked) {
        if (locked) {
            pbLoader.setVisibility(View.VISIBLE);
            spPanel.setClickable(false);
            spPanel.setEnabled(false);
        }
        else {
            pbLoader.setVisibility(View.GONE);
            spPanel.setClickable(true);
            spPanel.setEnabled(true);
        }
    }

    /**
     * The stored templates are read first because getTemplates' posted result filters the server
     * list against downloadedTemplates.
     */
    private void refreshData() {
        downloadedTemplates = mySQLiteOpenHelper.findTemplatesByPanel(selPanelType.getValue());
        getTemplates();
    }

    private void getTemplates() {
        // Without a config nothing is cleared or fetched, and the current list stays.
        if (serverConfig == null) return;

        templates.clear();
        // The old positions would point into the new list, so the selection goes with it.
        selectSet = new HashSet<>();
        btnDownload.setVisibility(View.GONE);
        setLocked(true);
        // The name sent to the server depends on the RabbitMQ flag and the panel type. For
        // example, with RabbitMQ on and EPD252, the name is "EPD-232" and the palette is bwr.
        // EPD353 keeps "EPD-333" in both branches. The default cases set only the name, so the
        // palette stays as it was.
        String name = "EPD-333";
        if (serverConfig.getRabbitMQConnect()) {
            switch (selPanelType) {
                case EPD250:
                    name = "EPD-230";
                    palette = Dithering.bw;
                    break;
                case EPD252:
                    name = "EPD-232";
                    palette = Dithering.bwr;
                    break;
                case EPD353:
                    palette = Dithering.sevenColor;
                    break;
                default:
                    name = "EPD-230";
                    break;
            }
        }
        else {
            switch (selPanelType) {
                case EPD250:
                    palette = Dithering.bw;
                    name = "EPD-023B";
                    break;
                case EPD252:
                    name = "EPD-023R";
                    palette = Dithering.bwr;
                    break;
                case EPD353:
                    palette = Dithering.sevenColor;
                    break;
                default:
                    name = "EPD-023B";
                    break;
            }
        }

        // A new single-thread executor is made for each load and shut down right after the task is
        // submitted, so its thread ends when the request is done. The main-looper handler brings
        // the result back to the UI thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        String finalName = name;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // pageSize=99999 with page no=1 asks for the whole list in a single page.
                    JSONObject res = Common.request(serverConfig.getUrl() + "/esl/v1/templates/?pageSize=99999&no=1&panelType=" + finalName,
                            "GET", serverConfig.getUsername(), serverConfig.getPassword());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Another load may have started before this one answered (the
                                // page resumed meanwhile), so each answer replaces the list.
                                templates.clear();
                                // A missing "status" or "result" key throws into the catch below,
                                // which shows network_error. Any status other than 200 or 202
                                // leaves the list empty.
                                int    status = res.getInt("status");
                                JSONObject result = res.getJSONObject("result");
                                if (status == 200 || status == 202) {
                                    JSONArray jsonTemplates = result.getJSONArray("templates");
                                    if (jsonTemplates != null) {
                                        List<String> downloadedTemplateNames = new ArrayList<>();
                                        for (Template template : downloadedTemplates) {
                                            downloadedTemplateNames.add(template.getName());
                                        }

                                        for (int i = 0; i < jsonTemplates.length(); i++) {
                                            JSONObject jsonTemplate = jsonTemplates.getJSONObject(i);
                                            JSONObject content = jsonTemplate.getJSONObject("content");
                                            // fails the parse when the template has no value
                                            content.getString("value");
                                            String     name = content.getString("name");

                                            // Stored names carry the prefix, so the server name
                                            // gets serverPrefix added before the lookup.
                                            int index = downloadedTemplateNames.indexOf(serverPrefix + name);
                                            // For example, with serverPrefix "srv-" and a stored
                                            // template named "srv-Price", the server template
                                            // "Price" is left out of the list.
                                            if (index == -1) {
                                                templates.add(content);
                                            }
                                        }
                                    }
                                }
                                // The adapter is told of the change after every parse, even when
                                // the status filtered everything out, so the cards always match
                                // the list.
                                cardAdapter.notifyDataSetChanged();
                            }
                            catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                            finally {
                                // The spinner is unlocked whether the parse worked or failed.
                                setLocked(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Views and toasts must be touched on the main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,  R.string.network_error, Toast.LENGTH_SHORT).show();
                            setLocked(false);
                        }
                    });
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Works on the current selection in two steps. A background request fetches the items of every
     * item group the chosen templates use. Then, on the main thread, the items are stored, the
     * templates are rendered and stored, and the list is trimmed.
     */
    private void downloadTemplateAndItemData() {
        try {
            /**Query Item groups*/
            Set<String>          itemGroups = new HashSet<>();
            // The set removes repeated groups, so selected templates with groups A, B and A lead
            // to one query for A and B.
            for (Integer index : selectSet) {
                JSONObject template = templates.get(index);
                String     itemGroup = template.getString("itemGroup");
                itemGroups.add(itemGroup);
            }

            // The groups are joined with commas and no trailing comma, for example "A,B". An empty
            // selection gives an empty string. The group order follows the HashSet's iteration
            // order.
            StringBuffer stringBuffer = new StringBuffer();
            final int    size = itemGroups.size();
            int          idx  = 0;
            for (String group : itemGroups) {
                if (idx == size - 1) {
                    stringBuffer.append(group);
                }
                else {
                    stringBuffer.append(group + ",");
                }
                idx++;
            }

            String queryStr = stringBuffer.toString();

            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Handler         handler         = new Handler(Looper.getMainLooper());
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The joined names are URL-encoded so commas and other special characters
                        // travel as a single "names" value.
                        JSONObject itemResponse = Common.request(serverConfig.getUrl() + "/esl/v1/items/itemgroups?names=" + URLEncoder.encode(queryStr, "UTF-8"), "GET", serverConfig.getUsername(), serverConfig.getPassword());
                        handler.post(new Runnable() {
                             @Override
                             public void run() {
                                try {
                                    // Any status other than 200 or 202, or a false result from the
                                    // item store, ends the work with no further change or message.
                                    int status  = itemResponse.getInt("status");
                                    JSONObject result = itemResponse.getJSONObject("result");
                                    if (status == 200 || status == 202) {
                                        JSONArray jsonItems = result.getJSONArray("items");
                                        if (jsonItems != null) {
                                            List<Item> items = new ArrayList<>();
                                            for (int i = 0; i < jsonItems.length(); i++) {
                                                JSONObject obj = jsonItems.getJSONObject(i);
                                                // Each item needs code, name, location and content.
                                                // A missing key throws before anything is stored and
                                                // shows parse_data_error.
                                                String     code = obj.getString("code");
                                                String     name = obj.getString("name");
                                                String     location = obj.getString("location");
                                                String     content = obj.getString("content");
                                                Item item = new Item(code, name, location, content);
                                                items.add(item);
                                            }

                                            /**Bulk Item Insert or Update*/
                                            boolean itemResult = mySQLiteOpenHelper.bulkInsertOrUpdateItems(items);
                                            if (itemResult) {
                                                /**If success, make the template images and collect the templates*/
                                                List<Integer> selectIndexes = new ArrayList<>();
                                                // The set's positions are copied into a list so they
                                                // can be sorted.
                                                for (Integer si : selectSet) selectIndexes.add(si);
                                                // Ascending order builds and inserts templates in
                                                // list order. The stored ones are reversed later for
                                                // removal.
                                                Collections.sort(selectIndexes);

                                                List<Template> templatesToInsert = new ArrayList<>();
                                                List<Integer>  storedIndexes    = new ArrayList<>();
                                                for (Integer si : selectIndexes) {
                                                    JSONObject content   = templates.get(si);
                                                    String     name      = content.getString("name");
                                                    String     direction = content.getString("direction");
                                                    String     group     = content.getString("itemGroup");

                                                    ArrayList<Property> pl = new ArrayList<>();
                                                    Template template = new Template(0, name, 0, direction, pl, selPanelType.getValue(), group);

                                                    Bitmap bitmap = TemplateMaker.makeTemplate(content, pl, selPanelType, palette);
                                                    // The name comes from the server. The file is saved,
                                                    // and the template recorded, only when serverPrefix + name +
                                                    // ".bmp" stays inside the templates directory and
                                                    // the save returns a result.
                                                    if (isInsideDir(userDirTemplates, serverPrefix + name + ".bmp")
                                                            && Common.saveBMP(context, userDirTemplates, serverPrefix + name + ".bmp", bitmap) != null) {
                                                        // Storing the prefixed name means the next
                                                        // getTemplates call finds this template among the
                                                        // stored ones and leaves it out of the list.
                                                        template.setName(serverPrefix + name);
                                                        template.setContent(content.toString());
                                                        templatesToInsert.add(template);
                                                        // Only templates that were saved are recorded for
                                                        // removal. A template whose file was not saved stays
                                                        // in the list.
                                                        storedIndexes.add(si);
                                                    }
                                                }

                                                /**Templates bulk insert or update*/
                                                boolean templateResult = mySQLiteOpenHelper.bulkInsertOrUpdateTemplates(templatesToInsert);
                                                if (templateResult) {
                                                    /**Remove downloaded contents*/
                                                    Collections.reverse(storedIndexes);
                                                    // Unboxing to int makes remove() drop by index, not
                                                    // by value. Removing from the highest index first
                                                    // keeps the lower ones valid: with [1, 3] reversed
                                                    // to [3, 1], the entry at 3 goes first, then the one
                                                    // at 1.
                                                    for (int si : storedIndexes) {
                                                        templates.remove(si);
                                                    }
                                                    // The old positions no longer match the trimmed
                                                    // list, so the selection is reset and the button
                                                    // hidden.
                                                    selectSet = new HashSet<>();
                                                    btnDownload.setVisibility(View.GONE);

                                                    /**Notify data set changed*/
                                                    cardAdapter.notifyDataSetChanged();
                                                    Toast.makeText(context, R.string.download_success, Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    Toast.makeText(context, R.string.insert_data_error, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, R.string.parse_data_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Views and toasts must be touched on the main thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,  R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            executorService.shutdown();
        } catch (Exception e) {
            // This catch covers the main-thread part before the request, such as a chosen template
            // without an "itemGroup" key.
            Log.e(TAG, e.getMessage());
            Toast.makeText(context,  R.string.download_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the base directory and the joined path to canonical form, which also resolves "..".
     * The target must start with the base plus a separator and be longer than it. For example,
     * with dir "/d/t", the name "../x.bmp" becomes "/d/x.bmp", which does not start with "/d/t/",
     * so the result is false. A null dir is treated as "", and an IOException returns false.
     */
    private static boolean isInsideDir(String dir, String fileName) {
        try {
            File   base     = new File(dir == null ? "" : dir).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            String target   = new File(base, fileName).getCanonicalPath();
            return target.startsWith(basePath) && target.length() > basePath.length();
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Binds the fragment's templates list to cards with a preview, a name and a checkbox. The
     * checkbox changes the outer fragment's selectSet and download button.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {

        private Context            context;
        private List<JSONObject>   temps;

        CardAdapter (Context context, List<JSONObject> temps) {
            this.context = context;
            this.temps   = temps;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView  ivImage;
            CheckBox   cbCheck;
            TextView   tvName;
            View       itemView;

            public MyViewHolder (View view) {
                super(view);
                ivImage = view.findViewById(R.id.ivMainImage);
                cbCheck = view.findViewById(R.id.cbMainCheck);
                tvName  = view.findViewById(R.id.tvName);
                this.itemView = view;
            }
        }

        @Override
        public CardAdapter.MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            LayoutInflater   mInflater = LayoutInflater.from(context);
            View             itemView  = mInflater.inflate(R.layout.itemview_online, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder (CardAdapter.MyViewHolder holder, final int position) {
            // An empty list binds nothing.
            if (this.temps.size() == 0) return;
            try {
                JSONObject content = this.temps.get(position);
                String     name   = content.getString("name");
                holder.tvName.setText(name);

                // The preview uses the fragment's current panel type and palette, which
                // getTemplates set before this list was filled.
                TemplateMaker.makePreview(content, holder.ivImage, selPanelType, palette, context);
                // The listener is attached before the setChecked calls below, so those calls run
                // it for this position. This is how a rebound card gets its colours, its selectSet
                // entry and the button text back.
                holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            // The position is boxed to an Integer, and on a Set<Integer>,
                            // remove(position) below also removes that value, not an index.
                            selectSet.add(position);
                            holder.itemView.setBackgroundColor(Color.parseColor("#FF00427F"));
                            holder.tvName.setTextColor(Color.parseColor("#FF00427F"));
                            btnDownload.setVisibility(View.VISIBLE);
                            // The button label shows how many cards are selected, for example
                            // "(2)" after two checks.
                            btnDownload.setText(getResources().getString(R.string.btn_download) + " (" + selectSet.size() + ")");
                        }
                        else {
                            selectSet.remove(position);
                            holder.itemView.setBackgroundColor(Color.parseColor("#4c4c4c"));
                            holder.tvName.setTextColor(Color.BLACK);
                            btnDownload.setText(getResources().getString(R.string.btn_download) + " (" + selectSet.size() + ")");

                            if (selectSet.size() == 0) {
                                btnDownload.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // A tap on the image flips the checkbox, which then goes through the same listener
                // as a direct tap.
                holder.ivImage.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         if (holder.cbCheck.isChecked()) {
                             holder.cbCheck.setChecked(false);
                         }
                         else {
                             holder.cbCheck.setChecked(true);
                         }
                     }
                });

                if (selectSet != null && selectSet.contains(position)) {
                    holder.cbCheck.setChecked(true);
                }
                else {
                    holder.cbCheck.setChecked(false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return this.temps.size();
        }

        /**
         * Returning the position as the view type gives each position its own view type.
         * RecyclerView reuses holders only within one view type, so a card is never rebound to
         * another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
}
