/*
 * Stores the app's labels, saved images, items, templates, paired devices and usage history in one
 * local SQLite database and maps each row to a bean object. Every reader builds its bean from
 * cursor columns read by position, so each one depends on the column order fixed by the matching
 * CREATE statement. Reads catch and log exceptions and return an empty or partial list, null or a
 * placeholder object, and they close their cursor in a finally block. Writes are single inserts or
 * replaces, or bulk changes that run inside one transaction and roll back entirely when an
 * exception escapes the loop. saveImage ties label and image writes together by resolving or
 * creating the label before it inserts the image.
 */
package com.telvolia.bleepaper.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.telvolia.bleepaper.bean.Device;
import com.telvolia.bleepaper.bean.History;
import com.telvolia.bleepaper.bean.Image;
import com.telvolia.bleepaper.bean.Item;
import com.telvolia.bleepaper.bean.Label;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only constants, so every method goes straight to the database from the SQLiteOpenHelper
 * base class, which creates or upgrades the file the first time a database is requested.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper{

    // Log
    private static final String TAG = "MySQLiteOpenHelper";

    // Database info
    private static final String DB_NAME = "ePaperBLE";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, which drops
     * every table and loses all stored labels, images, templates, items, devices and history.
     */
    private static final int DB_VERSION = 24;

    // Create Tables
    private static final String CREATE_TABLE_IMAGE = "CREATE TABLE IF NOT EXISTS image (iid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, panel TEXT, lid INTEGER, ts TIMESTAMP, optid INTEGER, tmpid INTEGER, content TEXT, templatename TEXT, direction TEXT)";
    /**
     * name has no UNIQUE constraint; saveImage keeps one label per name by looking the name up
     * before it inserts.
     */
    private static final String CREATE_TABLE_LABEL = "CREATE TABLE IF NOT EXISTS label (lid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, ts TIMESTAMP)";
    /**
     * code is the primary key, so the replace in bulkInsertOrUpdateItems overwrites an item with
     * the same code instead of adding a second row.
     */
    private static final String CREATE_TABLE_ITEM = "CREATE TABLE IF NOT EXISTS item (code TEXT PRIMARY KEY NOT NULL, itemgroup TEXT NOT NULL, location TEXT, content TEXT)";
    /**
     * name is not declared unique; bulkInsertOrUpdateTemplates keeps one row per name by checking
     * for it before inserting, and tid is left to AUTOINCREMENT.
     */
    private static final String CREATE_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS template (tid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, image INTEGER, direction TEXT, panel TEXT, itemgroup TEXT, content TEXT)";
    /**
     * With mac as the primary key, insertOrUpdateDevices can use replace as an upsert;
     * bulkUnbindDevices later nulls the binding columns but keeps the row.
     */
    private static final String CREATE_TABLE_DEVICE = "CREATE TABLE IF NOT EXISTS device (mac TEXT PRIMARY KEY NOT NULL, templatename TEXT, code TEXT, panel TEXT, updatets TIMESTAMP)";
    /**
     * The replace in insertOrUpdateHistory conflicts on the composite key (optid, tmpid, panel),
     * so each combination keeps one row whose count builds up.
     */
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS history (optid INTEGER, tmpid INTEGER, panel TEXT, templatename TEXT, count INTEGER, ts TIMESTAMP, PRIMARY KEY (optid, tmpid, panel))";

    // Drop Tables
    private static final String DROP_TABLE_IMAGE = "DROP TABLE IF EXISTS image";
    private static final String DROP_TABLE_LABEL = "DROP TABLE IF EXISTS label";
    private static final String DROP_TABLE_ITEM = "DROP TABLE IF EXISTS item";
    private static final String DROP_TABLE_TEMPLATE = "DROP TABLE IF EXISTS template";
    private static final String DROP_TABLE_DEVICE = "DROP TABLE IF EXISTS device";
    private static final String DROP_TABLE_HISTORY = "DROP TABLE IF EXISTS history";

    // Tables
    private static final String TABLE_IMAGE = "image";
    private static final String TABLE_LABEL = "label";
    private static final String TABLE_ITEM = "item";
    private static final String TABLE_TEMPLATE = "template";
    private static final String TABLE_DEVICE = "device";
    private static final String TABLE_HISTORY = "history";

    // SQL
    private static final String GET_ALL_IMAGES_BY_TEMPLATENAME = "SELECT * FROM image WHERE templatename = ?";
    private static final String GET_ALL_IMAGES_BY_PANEL = "SELECT * FROM image WHERE panel = ? ORDER BY ts DESC";
    private static final String GET_ALL_IMAGES_BY_PANEL_LID = "SELECT * FROM image WHERE panel = ? AND lid = ? ORDER BY ts DESC";
    private static final String GET_ALL_LABELS = "SELECT * FROM label";
    private static final String GET_ALL_TEMPLATES_BY_PANEL = "SELECT * FROM template WHERE panel = ?";
    private static final String GET_ALL_TEMPLATES = "SELECT * FROM template";
    private static final String GET_ALL_TEMPLATES_BY_ITEMGROUP = "SELECT * FROM template WHERE itemgroup = ?";
    private static final String GET_ALL_ITEMS_BY_ITEMGROUP = "SELECT * FROM item WHERE itemgroup = ? ORDER BY code ASC";
    private static final String GET_ITEM_BY_ITEMCODE = "SELECT * FROM item WHERE code = ?";
    private static final String GET_DEVICE_BY_MAC = "SELECT * FROM device WHERE mac = ?";
    /**
     * Filters on all three key columns, so it matches at most one row.
     */
    private static final String GET_COUNT_BY_OPTID_TMPID = "SELECT count FROM history WHERE optid = ? AND tmpid = ? AND panel = ?";
    /**
     * The ten newest rows by millisecond ts; SQLite returns rows with equal ts in no defined
     * order.
     */
    private static final String GET_TOP_10_HISTORY = "SELECT * FROM history ORDER BY ts DESC LIMIT 10";
    private static final String GET_TEMPLATE_BY_NAME = "SELECT * FROM template WHERE name = ?";

    /**
     * Passes a null CursorFactory so the default cursor is used; nothing is opened until the first
     * get...Database call.
     */
    public MySQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file has no schema yet, and again from onUpgrade after every
        // table has been dropped.
        db.execSQL(CREATE_TABLE_IMAGE);
        db.execSQL(CREATE_TABLE_LABEL);
        db.execSQL(CREATE_TABLE_ITEM);
        db.execSQL(CREATE_TABLE_TEMPLATE);
        db.execSQL(CREATE_TABLE_DEVICE);
        db.execSQL(CREATE_TABLE_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores oldVersion and newVersion: any upgrade, whatever its step, discards all data and
        // rebuilds the schema through onCreate.
        db.execSQL(DROP_TABLE_IMAGE);
        db.execSQL(DROP_TABLE_LABEL);
        db.execSQL(DROP_TABLE_ITEM);
        db.execSQL(DROP_TABLE_TEMPLATE);
        db.execSQL(DROP_TABLE_DEVICE);
        db.execSQL(DROP_TABLE_HISTORY);
        onCreate(db);
    }

    /**
     * The query has no ORDER BY, so labels come back in whatever order SQLite yields. If reading
     * fails partway, the labels read so far are returned and the error is logged.
     */
    public List<Label> getAllLabels() {
        List<Label> labels = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(GET_ALL_LABELS, new String[]{});
            while (cursor.moveToNext()) {
                // Positions 0, 1 and 2 follow the label table's lid, name, ts order.
                int lid = cursor.getInt(0);
                String name = cursor.getString(1);
                long ts = cursor.getLong(2);
                Label label = new Label(lid, name, ts);
                labels.add(label);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return labels;
    }

    /**
     * A lid of -1 selects every image of the panel regardless of label. That includes images saved
     * without a label, which saveImage stores with lid -1. Any other lid narrows the result to
     * that label, and both branches sort newest first. Example: lid 3 binds {panel value, "3"}.
     */
    public List<Image> findImagesByPanelTypeAndLid(PanelType panelType, int lid) {
        List<Image> images = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            if (lid == -1) {
                cursor = db.rawQuery(GET_ALL_IMAGES_BY_PANEL, new String[]{panelType.getValue()});
                while (cursor.moveToNext()) {
                    // Indexes 0 to 9 map to iid, name, panel, lid, ts, optid, tmpid, content,
                    // templatename, direction in CREATE_TABLE_IMAGE order.
                    int iid = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String panel = cursor.getString(2);
                    int imageLid = cursor.getInt(3);
                    long ts = cursor.getLong(4);
                    int optid = cursor.getInt(5);
                    int tmpid = cursor.getInt(6);
                    String content = cursor.getString(7);
                    String templatename = cursor.getString(8);
                    String direction = cursor.getString(9);
                    Image image = new Image(iid, name, panel, imageLid, ts, optid, tmpid, content, templatename, direction);
                    images.add(image);
                }
            }
            else {
                // The lid is bound as text; SQLite applies the INTEGER affinity of the lid column,
                // so "3" compares equal to a stored 3.
                cursor = db.rawQuery(GET_ALL_IMAGES_BY_PANEL_LID,
                        new String[]{panelType.getValue(), new Integer(lid).toString()});
                while (cursor.moveToNext()) {
                    int iid = cursor.getInt(0);
                    String name = cursor.getString(1);
                    String panel = cursor.getString(2);
                    int imageLid = cursor.getInt(3);
                    long ts = cursor.getLong(4);
                    int optid = cursor.getInt(5);
                    int tmpid = cursor.getInt(6);
                    String content = cursor.getString(7);
                    String templatename = cursor.getString(8);
                    String direction = cursor.getString(9);
                    Image image = new Image(iid, name, panel, imageLid, ts, optid, tmpid, content, templatename, direction);
                    images.add(image);
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return images;
    }

    /**
     * Matches templatename exactly, with no ordering. An empty list comes back both when nothing
     * matches and when the query throws.
     */
    public List<Image> findImagesByTemplateName(String templateName) {
        List<Image> images = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(GET_ALL_IMAGES_BY_TEMPLATENAME, new String[]{templateName});
            while (cursor.moveToNext()) {
                int iid = cursor.getInt(0);
                String name = cursor.getString(1);
                String panel = cursor.getString(2);
                int imageLid = cursor.getInt(3);
                long ts = cursor.getLong(4);
                int optid = cursor.getInt(5);
                int tmpid = cursor.getInt(6);
                String content = cursor.getString(7);
                String templatename = cursor.getString(8);
                String direction = cursor.getString(9);
                Image image = new Image(iid, name, panel, imageLid, ts, optid, tmpid, content, templatename, direction);
                images.add(image);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return images;
    }

    /**
     * Returns the first label whose name matches, or null when none does or the query fails.
     * Because name is not unique, which duplicate comes first would depend on SQLite's scan order.
     */
    public Label findLabelByName(String name) {
        Label label = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.query(TABLE_LABEL, new String[]{"lid", "name", "ts"}, "name = ?", new String[]{name}, null, null, null);
            if(cursor.moveToNext()) {
                int lid = cursor.getInt(0);
                // Replaces the parameter with the stored value, which equals it under the
                // exact-match selection.
                name = cursor.getString(1);
                long ts = cursor.getLong(2);
                label = new Label(lid, name, ts);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return label;
    }

    /**
     * A missing row does not give null: once the query succeeds, an unknown mac yields a Device
     * built from the mac alone. The result is null only if opening the database or running the
     * query throws before that placeholder is made.
     */
    public Device findDeviceByMac(String mac) {
        Device device = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_DEVICE_BY_MAC, new String[]{mac});
            device = new Device(mac);
            if(cursor.moveToNext()) {
                String _mac = cursor.getString(0);
                String templatename = cursor.getString(1);
                String code = cursor.getString(2);
                String panel = cursor.getString(3);
                // Read into a boxed Long to match the Device constructor.
                Long updatets = cursor.getLong(4);
                device = new Device(_mac, templatename, code, panel, updatets);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return device;
    }

    /**
     * code is the primary key, so at most one row matches; returns null when none does or the
     * query fails.
     */
    public Item findItemByItemCode(String itemCode) {
        Item item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_ITEM_BY_ITEMCODE, new String[]{itemCode});
            if(cursor.moveToNext()) {
                String code = cursor.getString(0);
                String itemgroup = cursor.getString(1);
                String location = cursor.getString(2);
                String content = cursor.getString(3);
                item = new Item(code, itemgroup, location, content);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns the first template with this name, or null. bulkInsertOrUpdateTemplates keeps names
     * single, so at most one row is expected.
     */
    public Template findTemplateByName(String name) {
        Template template = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_TEMPLATE_BY_NAME, new String[]{name});
            if(cursor.moveToNext()) {
                // Positions 0 to 6 follow tid, name, image, direction, panel, itemgroup, content
                // from CREATE_TABLE_TEMPLATE.
                Integer tid = cursor.getInt(0);
                String _name = cursor.getString(1);
                int image = cursor.getInt(2);
                String direction = cursor.getString(3);
                String panel = cursor.getString(4);
                String itemgroup = cursor.getString(5);
                String content = cursor.getString(6);
                template = new Template(tid, _name, image, direction, panel, itemgroup, content);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return template;
    }

    /**
     * Items are sorted by code as text, so "10" comes before "9".
     */
    public List<Item> findItemsByItemGroup(String itemGroup) {
        List<Item> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_ALL_ITEMS_BY_ITEMGROUP, new String[]{itemGroup});
            while(cursor.moveToNext()) {
                String code = cursor.getString(0);
                String itemgroup = cursor.getString(1);
                String location = cursor.getString(2);
                String content = cursor.getString(3);
                Item item = new Item(code, itemgroup, location, content);
                items.add(item);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * The query has no ORDER BY, so order is whatever SQLite returns; a partial list is returned
     * if reading fails partway.
     */
    public List<Template> findAllTemplates() {
        List<Template> templates = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_ALL_TEMPLATES, new String[]{});
            while(cursor.moveToNext()) {
                Integer tid = cursor.getInt(0);
                String name = cursor.getString(1);
                Integer image = cursor.getInt(2);
                String direction = cursor.getString(3);
                String panel = cursor.getString(4);
                String itemgroup = cursor.getString(5);
                String content = cursor.getString(6);
                Template template = new Template(tid, name, image, direction, panel, itemgroup, content);
                templates.add(template);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return templates;
    }

    /**
     * Compares panel exactly against the value that bulkInsertOrUpdateTemplates stored from
     * getPanelType.
     */
    public List<Template> findTemplatesByPanel(String panel) {
        List<Template> templates = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_ALL_TEMPLATES_BY_PANEL, new String[]{panel});
            while(cursor.moveToNext()) {
                Integer tid = cursor.getInt(0);
                String name = cursor.getString(1);
                Integer image = cursor.getInt(2);
                String direction = cursor.getString(3);
                String _panel = cursor.getString(4);
                String itemgroup = cursor.getString(5);
                String content = cursor.getString(6);
                Template template = new Template(tid, name, image, direction, _panel, itemgroup, content);
                templates.add(template);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return templates;
    }

    /**
     * Uses the same row mapping as findAllTemplates, filtered on the itemgroup column.
     */
    public List<Template> findTemplatesByItemGroup(String itemGroup) {
        List<Template> templates = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_ALL_TEMPLATES_BY_ITEMGROUP, new String[]{itemGroup});
            while(cursor.moveToNext()) {
                Integer tid = cursor.getInt(0);
                String name = cursor.getString(1);
                Integer image = cursor.getInt(2);
                String direction = cursor.getString(3);
                String panel = cursor.getString(4);
                String _itemgroup = cursor.getString(5);
                String content = cursor.getString(6);
                Template template = new Template(tid, name, image, direction, panel, _itemgroup, content);
                templates.add(template);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return templates;
    }

    /**
     * Returns at most ten rows, most recently touched first, since insertOrUpdateHistory refreshes
     * ts on every call; the ts column itself is not copied into History.
     */
    public List<History> findTop10History() {
        List<History> histories = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery(GET_TOP_10_HISTORY, new String[]{});
            while(cursor.moveToNext()) {
                // Positions 0 to 4 are optid, tmpid, panel, templatename, count.
                Integer optid = cursor.getInt(0);
                Integer tmpid = cursor.getInt(1);
                String panel = cursor.getString(2);
                String templatename = cursor.getString(3);
                Integer count = cursor.getInt(4);
                History hist = new History(optid, tmpid, panel, templatename, count);
                histories.add(hist);
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return histories;
    }

    /**
     * Sets ts to the current time in milliseconds. Returns the new lid, or -1 if the insert fails,
     * for example a null name against NOT NULL.
     */
    public long insertLabel(String name) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("ts", new Date().getTime());
        return db.insert(TABLE_LABEL, null, values);
    }

    /**
     * Sets ts to now, so this image sorts first in the panel queries. iid comes from AUTOINCREMENT
     * and is returned, or -1 on failure.
     */
    public long insertImage(String name, String panel, int lid, int optid, int tmpid, String content, String templatename, String direction) {
        // Gets the data repository in write mode
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("panel", panel);
        values.put("lid", lid);
        values.put("ts", new Date().getTime());
        values.put("optid", optid);
        values.put("tmpid", tmpid);
        values.put("content", content);
        values.put("templatename", templatename);
        values.put("direction", direction);
        return db.insert(TABLE_IMAGE, null, values);
    }

    /**
     * replace deletes any existing row with this mac and inserts the given values, so every column
     * is overwritten, nulls included. The result is true when replace returned a row id rather
     * than -1.
     */
    public boolean insertOrUpdateDevices(String mac, String templatename, String code, String panel, Long updatets) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        values.put("templatename", templatename);
        values.put("code", code);
        values.put("panel", panel);
        values.put("updatets", updatets);
        return db.replace(TABLE_DEVICE, null, values) != -1;
    }

    /**
     * Counts uses of each (optid, tmpid, panel) combination by reading the stored count, adding
     * one and writing the row back with the current time. Example: the first call finds no row, so
     * count goes from 0 to 1; the next call for the same key reads 1 and stores 2. Returns the
     * replaced row's id, or -1 if the write fails.
     */
    public long insertOrUpdateHistory(int optid, int tmpid, String panel, String templatename) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase rdb = getReadableDatabase();
            cursor = rdb.rawQuery(GET_COUNT_BY_OPTID_TMPID, new String[]{new Integer(optid).toString(), new Integer(tmpid).toString(), panel});
            // With the full key bound, at most one row exists, so the loop leaves count at that
            // row's value or at 0.
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch(Exception ex) {
            // If the read throws, count stays 0 and the write below resets this key to 1.
            Log.e(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Adds this use to the count read above.
        count += 1;
        SQLiteDatabase db = getWritableDatabase();

        // replace the row for this key with the incremented count
        ContentValues values = new ContentValues();
        values.put("optid", optid);
        values.put("tmpid", tmpid);
        values.put("panel", panel);
        values.put("templatename", templatename);
        values.put("count", count);
        values.put("ts", new Date().getTime());
        // replace removes the old row for the key and inserts the new one, so templatename also
        // takes the latest value passed.
        return db.replace(TABLE_HISTORY, null, values);
    }

    /**
     * Writes all items in one transaction, replacing by code. A replace that fails returns -1 and
     * the loop carries on. Only an exception escaping the loop skips setTransactionSuccessful, so
     * endTransaction rolls back every row and false is returned. An empty list changes nothing and
     * returns true.
     */
    public boolean bulkInsertOrUpdateItems(List<Item> items) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for(Item item: items) {
                ContentValues values = new ContentValues();
                values.put("code", item.getCode());
                values.put("itemgroup", item.getItemgroup());
                values.put("location", item.getLocation());
                values.put("content", item.getContent());
                db.replace(TABLE_ITEM, null, values);
            }
            // Must be the last step in the try block: without it, endTransaction discards every
            // replace.
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            // The finally block still runs after this return and ends the unmarked transaction,
            // which rolls it back.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Upserts templates by name inside one transaction. A name already stored is updated in place
     * and keeps its tid; a new name is inserted with a fresh tid. The lookup runs inside the same
     * transaction, so a name repeated in the list is inserted once, then updated by its later
     * entry, which wins. Any exception rolls back every template and returns false.
     */
    public boolean bulkInsertOrUpdateTemplates(List<Template> templates) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for(Template t: templates) {
                ContentValues values = new ContentValues();
                String name = t.getName();
                values.put("name", name);
                values.put("image", t.getImage());
                values.put("direction", t.getDirection());
                values.put("panel", t.getPanelType());
                values.put("itemgroup", t.getItemGroup());
                values.put("content", t.getContent());

                // Used only to learn whether the name exists; the selected columns are never read.
                Cursor cursor = db.query(TABLE_TEMPLATE,
                        new String[]{"tid", "name"},
                        "name = ?", new String[]{name},
                        null, null, null);
                boolean exists;
                try {
                    exists = cursor.moveToNext();
                } finally {
                    cursor.close();
                }
                // update matches every row with this name, so any duplicates already present are
                // all overwritten alike.
                if(exists) {
                    // update
                    db.update(TABLE_TEMPLATE, values, "name = ?", new String[]{name});
                } else {
                    // insert
                    db.insert(TABLE_TEMPLATE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Resolves the label name to a lid before inserting the image. Example: lname "" gives lid -1;
     * a name not yet stored is inserted and its new lid is used; a known name reuses its lid. If
     * insertLabel fails, its -1 is stored as lid, the same value as no label.
     */
    public long saveImage(String name, String panel, String lname,
                          int optid, int tmpid, String content, String templatename, String direction) {
        // Runs even when lname is empty; its result is then ignored.
        Label label = this.findLabelByName(lname);
        int lid = -1;
        if(!"".equals(lname)) {
            if(label == null) {
                // Narrows the long row id to the int lid passed to insertImage.
                lid = (int) this.insertLabel(lname);
            } else {
                lid = label.getLid();
            }
        }
        return this.insertImage(name, panel, lid, optid, tmpid, content, templatename, direction);
    }

    /**
     * Builds one ? per id so the ids are bound, not concatenated. Example: ids [4, 7] give "iid in
     * (?,?)" with args {"4","7"}. An empty list gives "iid in ()", which SQLite accepts and which
     * matches nothing. Returns the number of image rows deleted.
     */
    public int deleteImageByIds(List<Integer> iids) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[iids.size()];
        List<String> placeholders = new ArrayList<>();
        for(int i=0; i<iids.size(); i++) {
            placeholders.add("?");
            args[i] = iids.get(i).toString();
        }
        String whereClause = "iid in (" + TextUtils.join(",", placeholders) + ")";
        return db.delete(TABLE_IMAGE, whereClause, args);
    }

    /**
     * For each template name, clears templatename, code and panel on every device bound to it and
     * stamps updatets with now, all in one transaction. The device rows themselves stay, and a
     * name bound to no device changes nothing. Any exception rolls back every update and returns
     * false.
     */
    public boolean bulkUnbindDevices(List<String> templatenames) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(String tname: templatenames) {
                ContentValues values = new ContentValues();
                // The (String) cast selects the put(String, String) overload, since a bare null
                // would be ambiguous.
                values.put("templatename", (String) null);
                values.put("code", (String) null);
                values.put("panel", (String) null);
                // The time is taken fresh on each pass, so devices bound to different names may
                // get slightly different stamps.
                values.put("updatets", new Date().getTime());
                db.update(TABLE_DEVICE, values, "templatename = ?", new String[]{tname});
            }
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Deletes templates by exact name in one transaction. Only the template table is touched, so
     * images and devices keep their templatename values. Any exception rolls back every delete and
     * returns false.
     */
    public boolean bulkDeleteTemplates(List<String> templateNames) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(String tname: templateNames) {
                db.delete(TABLE_TEMPLATE, "name = ?", new String[]{tname});
            }
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Removes every item in each listed group, not single items by code. A group with no items is
     * a no-op, and any exception rolls back all groups.
     */
    public boolean bulkDeleteItems(List<String> itemgroups) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(String itemgroup: itemgroups) {
                db.delete(TABLE_ITEM, "itemgroup = ?", new String[]{itemgroup});
            }
            db.setTransactionSuccessful();
        } catch(Exception ex) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

}
