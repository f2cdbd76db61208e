/*
 * Lists the server templates for the chosen e-paper panel type whose names are already stored
 * locally, lets the user tick some, and downloads them again together with the items of their item
 * groups. onResume reads the server settings from shared preferences and derives serverPrefix.
 * refreshData loads the local templates for the panel, and getTemplates then fetches the server
 * list on a worker thread and posts the filtered result to the main thread. CardAdapter draws the
 * shared templates list and records ticked positions in selectSet, which
 * downloadTemplateAndItemData reads. The palette chosen in getTemplates is used both for the
 * previews and for the saved bitmaps.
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

public class OnlineUpdateFragment extends Fragment {

    private static String TAG = "OnlineUpdateFragment";

    /**
     * Set from getActivity in onCreateView; the toasts, the database helper and the preferences
     * lookup in onResume all use it.
     */
    private Context context;
    private MySQLiteOpenHelper mySQLiteOpenHelper;

    private Button btnUpdate;
    private Spinner spPanel;
    private ProgressBar pbLoader;

    /**
     * Panel chosen in the spinner; it selects the local templates in refreshData, the server query
     * and palette in getTemplates, and the panel value written into each downloaded Template.
     */
    private PanelType selPanelType = PanelType.EPD250;

    private SharedPreferences mPrefs;
    private CardAdapter cardAdapter;

    /**
     * Content objects of the server templates on show. The adapter holds this same list object, so
     * the code only clears, adds to and removes from it and never assigns a new list, which would
     * leave the adapter showing the old one.
     */
    private List<JSONObject> templates = new ArrayList<JSONObject>();
    /**
     * Local templates for selPanelType, reloaded in refreshData; their names decide which server
     * templates are listed.
     */
    private List<Template> downloadedTemplates = new ArrayList<Template>();

    /**
     * Adapter positions in templates that are ticked; they are only valid for the current list
     * contents, so the set is replaced whenever the list is reloaded or shrunk.
     */
    private Set<Integer> selectSet = new HashSet<Integer>();

    /**
     * Parsed from shared preferences in onResume; getTemplates does nothing while it is null.
     */
    private ServerConfig serverConfig = null;

    private String userDirTemplates;

    /**
     * Palette for previews and saved bitmaps, set per panel in getTemplates; the default branches
     * there leave it unchanged.
     */
    private RGBTriple[] palette = Dithering.bw;

    /**
     * Prefix made from the server URL in onResume. Local template names and bmp file names are
     * stored as serverPrefix + server name, and lookups must add the same prefix.
     */
    private String serverPrefix = "";

    /**
     * Builds the view with the spinner disabled and the update button hidden until a load or a
     * tick enables them, and wires the list to the shared templates list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        userDirTemplates = SystemConfig.getInstance().getUserDirTemplate();

        mySQLiteOpenHelper = new MySQLiteOpenHelper(context);

        View layout = inflater.inflate(R.layout.fragment_online_update, container, false);

        spPanel = layout.findViewById(R.id.spPanel);

        btnUpdate = layout.findViewById(R.id.btnUpdate);

        pbLoader = layout.findViewById(R.id.pbLoader);

        btnUpdate.setVisibility(View.GONE);
        pbLoader.setVisibility(View.GONE);

        // The spinner stays locked until getTemplates ends with setLocked(false); with no server
        // config no load runs, so it stays locked.
        spPanel.setClickable(false);
        spPanel.setEnabled(false);

        // One label per PanelType in enum order, so a spinner position is also an index into
        // PanelType.values(); the three known values get a size and colour suffix, e.g. EPD-250
        // becomes EPD-250: 2.9" B,W.
        List<String> list = new ArrayList<String>();
        for (PanelType panelType : PanelType.values()) {
            String item = panelType.getValue();

            if ("EPD-250".equals(item)) {
                item =item+": 2.9\" B,W";
            } else if("EPD-252".equals(item)){
                item =item+": 2.9\" B,W,R";
            } else if("EPD-353".equals(item)){
                item =item+": 5.6\" 7 colors";
            }

            list.add(item);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPanel.setAdapter(dataAdapter);
        spPanel.setSelection(0, true);

        spPanel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                spPanel.setClickable(false);

                PanelType[] pts = PanelType.values();
                // The labels were built from values(), so this holds for every position; otherwise
                // the previous panel type would be kept.
                if (position < pts.length) {
                    selPanelType = pts[position];
                }

                // Reloads local and server templates for the new panel, which also clears the
                // selection.
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is downloaded unless the user confirms the dialog.
                new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_to_update, R.drawable.ic_warn, new AlertDialogCallback() {
                    @Override
                    public void onPositiveButtonClicked() {
                       downloadTemplateAndItemData();
                    }
                }).show(getFragmentManager(),"alert");
            }
        });

        RecyclerView rvMain = layout.findViewById(R.id.rvMain);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rvMain.setLayoutManager(gridLayoutManager);
        // Given the templates field itself, so later clear, add and remove calls on the field show
        // up after notifyDataSetChanged.
        cardAdapter = new CardAdapter(getContext(), templates);


        rvMain.setAdapter(cardAdapter);

        return layout;
    }

    /**
     * Runs on each return to the page and re-reads the server config, so changed settings take
     * effect before the list reloads.
     */
    @Override
    public void onResume() {
        super.onResume();

        mPrefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        // A missing entry reads as an empty string; that, or a stored config without a url,
        // reaches the toast branch below.
        String json = mPrefs.getString("server_config", "");
        serverConfig = gson.fromJson(json, ServerConfig.class);

        // Without a usable URL, serverPrefix keeps its old value and no reload happens.
        if(serverConfig == null || serverConfig.getUrl()==null || "".equals(serverConfig.getUrl())){
            Toast.makeText(context, R.string.you_should_register, Toast.LENGTH_SHORT).show();
        }else {
            // The same prefix is added when names are written in downloadTemplateAndItemData and
            // matched in getTemplates.
            serverPrefix = Common.makePrefix(serverConfig.getUrl());
            refreshData();
        }
    }

    /**
     * While a request runs the loader shows and the spinner is disabled, so the panel can't change
     * mid-load; false reverses both.
     */
    private void setLocked(boolean lock) {
        if (lock) {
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
     * Local templates are read first because getTemplates filters the server answer by their
     * names.
     */
    private void refreshData() {
        downloadedTemplates = mySQLiteOpenHelper.findTemplatesByPanel(selPanelType.getValue());

        getTemplates();
    }

    /**
     * Fetches the server template list for the current panel on a worker thread and keeps only
     * entries whose prefixed name is already stored locally, so only templates downloaded before
     * are offered. Clearing, locking and choosing the palette happen on the caller's thread before
     * the request.
     */
    private void getTemplates() {

        if(serverConfig==null){
           return;
        }

        // Emptied at once so the old cards are dropped while the request runs.
        templates.clear();
        // The old positions would point into the new list, so the selection goes with it.
        selectSet = new HashSet<Integer>();
        btnUpdate.setVisibility(View.GONE);

        setLocked(true);

        // the 7-color panel is queried as EPD-333 on both server types
        String panel = "EPD-333";

        // The panel code sent depends on the connection type; e.g. EPD252 is requested as EPD-232
        // with getRabbitMQConnect true and as EPD-023R otherwise, both with the bwr palette.
        if (serverConfig.getRabbitMQConnect()) {
            switch (selPanelType) {
                case EPD250:
                    panel = "EPD-230";
                    palette = Dithering.bw;
                    break;
                case EPD252:
                    panel = "EPD-232";
                    palette = Dithering.bwr;
                    break;
                case EPD353:
                    palette = Dithering.sevenColor;
                    break;
                // Any other panel type is queried like EPD250 but keeps the previous palette.
                default:
                    panel = "EPD-230";
                    break;
            }
        } else {
            switch (selPanelType) {
                case EPD250:
                    panel = "EPD-023B";
                    palette = Dithering.bw;
                    break;
                case EPD252:
                    panel = "EPD-023R";
                    palette = Dithering.bwr;
                    break;
                case EPD353:
                    palette = Dithering.sevenColor;
                    break;
                default:
                    panel = "EPD-023B";
                    break;
            }
        }
        // A new single-thread executor per call; the shutdown below lets this one task finish and
        // then ends its thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Copied into a final local because panel is reassigned above and the anonymous Runnable
        // can only capture effectively final variables.
        String finalPanel = panel;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //Background work here

                try {
                    JSONObject response = Common.request(serverConfig.getUrl() + "/esl/v1/templates/?pageSize=99999&no=1&panelType=" + finalPanel, "GET", serverConfig.getUsername(), serverConfig.getPassword());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //UI Thread work here

                            try {
                                // Another load may have started before this one answered (the
                                // page resumed meanwhile), so each answer replaces the list.
                                templates.clear();
                                // Only status 200 or 202 fills the list; any other status leaves
                                // it empty but still refreshes and unlocks.
                                int status = response.getInt("status");
                                JSONObject result = response.getJSONObject("result");

                                if (status == 200 || status == 202) {
                                    JSONArray array = result.getJSONArray("templates");
                                    if (array != null) {
                                        // Names of the local templates for this panel, which
                                        // already carry serverPrefix.
                                        List<String> names = new ArrayList<String>();
                                        for (Template t : downloadedTemplates) {
                                            names.add(t.getName());
                                        }
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject template = array.getJSONObject(i);

                                            JSONObject content = template.getJSONObject("content");

                                            // getString throws when a key is missing, so an entry
                                            // without value or name ends the whole loop in the
                                            // catch below with the network error toast.
                                            content.getString("value");
                                            String name = content.getString("name");

                                            // Matches the name format written in
                                            // downloadTemplateAndItemData, which is serverPrefix + title.
                                            if (names.indexOf(serverPrefix + name) > -1) {
                                                templates.add(content);// content is configData
                                            }
                                        }
                                    }
                                }

                                // Also runs for an empty result so stale cards disappear.
                                cardAdapter.notifyDataSetChanged();
                            }catch (Exception je){
                                Log.e(TAG,je.getMessage());
                                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                            } finally {
                                setLocked(false);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Views and toasts must be touched on the main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                            setLocked(false);
                        }
                    });
                }
            }
        });
        executor.shutdown();
    }

    // download image and config data
    private void downloadTemplateAndItemData() {

       // Templates are built only after the items of their groups are stored, and cards are
       // removed only after the templates are stored.
       try {
           // A set, so templates sharing a group send that group once.
           Set<String> groups = new HashSet<String>();

           for (Integer idx : selectSet) {
               // A template without itemGroup throws here and ends in the download_failure toast
               // below, before any request.
               groups.add(templates.get(idx).getString("itemGroup"));
           }

           StringBuffer sb = new StringBuffer();

           // Joins the groups with commas, checking for the last one to avoid a trailing comma;
           // e.g. groups A and B give A,B or B,A, as a HashSet keeps no fixed order.
           int i=0;
           for (String s : groups) {
               if (i == groups.size() - 1) {
                   sb.append(s);
               } else {
                   sb.append(s + ",");
               }
               i++;
           }
           String queryStr = sb.toString();
           ExecutorService executor = Executors.newSingleThreadExecutor();
           Handler handler = new Handler(Looper.getMainLooper());
           executor.execute(new Runnable() {
               @Override
               public void run() {
                   //Background work here

                   try {
                       // The joined names are URL-encoded since group names may hold characters
                       // not allowed in a query string.
                       JSONObject response = Common.request(serverConfig.getUrl() + "/esl/v1/items/itemgroups?names="+URLEncoder.encode(queryStr, "UTF-8"), "GET", serverConfig.getUsername(), serverConfig.getPassword());

                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               //UI Thread work here

                               try {

                                   int status = response.getInt("status");
                                   JSONObject result = response.getJSONObject("result");

                                   if (status == 200 || status == 202) {
                                       JSONArray array = result.getJSONArray("items");
                                       if (array != null) {
                                           // Each item needs code, name, location and content; a
                                           // missing key throws and ends the update with the parse
                                           // error toast.
                                           List<Item> items = new ArrayList<Item>();
                                           for (int i = 0; i < array.length(); i++) {
                                               JSONObject jsonItem = array.getJSONObject(i);
                                               String code = jsonItem.getString("code");
                                               String name = jsonItem.getString("name");
                                               String location = jsonItem.getString("location");
                                               String content = jsonItem.getString("content");
                                               Item item = new Item(code, name, location, content);
                                               items.add(item);
                                           }

                                           // save items
                                           boolean isInsertItemSuccess = mySQLiteOpenHelper.bulkInsertOrUpdateItems(items);
                                           // If storing the items fails, no template is built or
                                           // saved.
                                           if (isInsertItemSuccess) {

                                               // download images
                                               List<Integer> idxList = new ArrayList<Integer>();
                                               for (Integer idx : selectSet) {
                                                   idxList.add(idx);
                                               }

                                               // Sorted ascending so the bitmaps are made in list
                                               // order. The stored ones are reversed later so removal
                                               // goes from the highest index down.
                                               Collections.sort(idxList);

                                               // A separate list from the field downloadedTemplates,
                                               // so the field is not updated by a download.
                                               List<Template> templatesToInsert = new ArrayList<Template>();
                                               List<Integer> storedIndexes = new ArrayList<Integer>();

                                               // The positions from selectSet index templates as it
                                               // is now; getTemplates replaces both together, so
                                               // they stay in step.
                                               for (Integer idx : idxList) {
                                                   JSONObject content = templates.get(idx);
                                                   String title = content.getString("name");
                                                   String direction = content.getString("direction");
                                                   String group = content.getString("itemGroup");


                                                   // This same list object is handed to both the
                                                   // Template and makeTemplate.
                                                   ArrayList<Property> bindItems = new ArrayList<Property>();

                                                   Template template = new Template(0, title, 0, direction, bindItems, selPanelType.getValue(), group);

                                                   // save template.bmp to user's path
                                                   Bitmap bitmap = TemplateMaker.makeTemplate(content, bindItems, selPanelType, palette);

                                                   // The file name comes from the server title, so it
                                                   // must stay inside the templates directory; a title
                                                   // failing the check or a failed save is not stored
                                                   // and its card stays in the list.
                                                   if (isInsideDir(userDirTemplates, serverPrefix + title + ".bmp")
                                                           && Common.saveBMP(context, userDirTemplates, serverPrefix + title + ".bmp", bitmap) != null) {
                                                       template.setName(serverPrefix + title);
                                                       template.setContent(content.toString());

                                                       templatesToInsert.add(template);
                                                       // Records which list positions were saved, for the
                                                       // removal below.
                                                       storedIndexes.add(idx);
                                                   }
                                               }

                                               // save templates
                                               boolean isInsertTemplateSuccess = mySQLiteOpenHelper.bulkInsertOrUpdateTemplates(templatesToInsert);
                                               // On a failed store the cards stay on screen and
                                               // selectSet keeps their ticks.
                                               if (isInsertTemplateSuccess) {
                                                   //需要重新排序才能刪除
                                                   Collections.reverse(storedIndexes);

                                                   // The loop variable is an int, so List.remove(int)
                                                   // removes by position, not by value. Going from
                                                   // highest down keeps lower positions valid: stored
                                                   // [1, 3] becomes [3, 1], removing 3 then 1, whereas
                                                   // removing 1 first would shift the old 3 to 2.
                                                   for (int i : storedIndexes) {
                                                       templates.remove(i);
                                                   }

                                                   // The removals shifted positions, so the old
                                                   // selection is dropped and the button hidden.
                                                   selectSet = new HashSet<Integer>();
                                                   btnUpdate.setVisibility(View.GONE);

                                                   cardAdapter.notifyDataSetChanged();

                                                   Toast.makeText(context, R.string.download_success, Toast.LENGTH_LONG).show();
                                               } else {
                                                   Toast.makeText(context, R.string.insert_data_error, Toast.LENGTH_SHORT).show();
                                               }
                                           }
                                       }
                                   }
                               }catch (Exception je){
                                   // An IOException from isInsideDir also lands here and stops the
                                   // remaining templates of the batch.
                                   je.printStackTrace();
                                   Toast.makeText(context, R.string.parse_data_error, Toast.LENGTH_SHORT).show();
                               }
                           }
                       });
                   } catch (Exception e) {
                       //on network error, shown on the main thread
                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                           }
                       });
                   }
               }
           });
           executor.shutdown();

       }catch (Exception e){
           Log.e(TAG,e.getMessage());
           Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
       }
    }

    /**
     * Canonicalizes the base (the current directory when baseDir is null or empty) and the
     * resolved file, then requires the file path to start with the base path plus a separator.
     * E.g. base /a/t with ../x.bmp resolves to /a/x.bmp and fails, while x.bmp gives /a/t/x.bmp
     * and passes; a name resolving to the base itself fails, and canonicalization errors go to the
     * caller.
     */
    private static boolean isInsideDir(String baseDir, String fileName) throws IOException {
        File base = new File(baseDir == null || baseDir.isEmpty() ? "." : baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * One card per entry of the list it was given, which is the fragment's templates field, with
     * preview, name and a tick box bound to selectSet.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {

        private Context context;
        private List<JSONObject> temps;

        CardAdapter(Context context, List<JSONObject> temps) {
            this.context = context;
            this.temps = temps;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(this.context).inflate(R.layout.itemview_online, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {

            if (temps.size() == 0) return;

            try {

                JSONObject jo = temps.get(position);

                String name = jo.getString("name");

                holder.tvName.setText(name);

                // Uses the fragment's current selPanelType and palette, so previews match what
                // getTemplates chose.
                TemplateMaker.makePreview(jo, holder.ivImage, selPanelType, palette, context);

                // The listener is replaced before setChecked below, so that call changes selectSet
                // for this position and not for the one the holder showed before; colours and the
                // button label then follow the tick state.
                holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectSet.add(position);

                            holder.itemView.setBackgroundColor(Color.parseColor("#FF00427F"));
                            holder.tvName.setTextColor(Color.parseColor("#FF00427F"));

                            // The label shows the count; e.g. two ticked cards show the update
                            // text followed by (2).
                            if(btnUpdate.getVisibility()!=View.VISIBLE) btnUpdate.setVisibility(View.VISIBLE);

                            btnUpdate.setText(getResources().getString(R.string.btn_update)+" ("+selectSet.size()+")");

                        } else {
                            selectSet.remove(position);

                            holder.itemView.setBackgroundColor(Color.parseColor("#4c4c4c"));
                            holder.tvName.setTextColor(Color.parseColor("#000000"));

                            btnUpdate.setText(getResources().getString(R.string.btn_update)+" ("+selectSet.size()+")");

                            // Hiding the button at zero means the download is never offered with
                            // an empty selection.
                            if(selectSet.size()==0){
                                btnUpdate.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // Tapping the image toggles the tick box, which fires the listener above.
                holder.ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.cbCheck.isChecked()) {
                            holder.cbCheck.setChecked(false);
                        } else {
                            holder.cbCheck.setChecked(true);
                        }
                    }
                });

                // Restores the tick from selectSet; the listener only fires if the state actually
                // changes.
                if (selectSet != null && selectSet.contains(position)) {
                    holder.cbCheck.setChecked(true);
                } else {
                    holder.cbCheck.setChecked(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so it follows the fragment's clears and removals after
            // notifyDataSetChanged.
            return temps.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is reused only for the same
            // position, never across rows.
            return position;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            CheckBox cbCheck;
            TextView tvName;

            /**
             * Same object as the base class field of that name, which this field hides.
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
