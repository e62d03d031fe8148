/*
 * Caches server data in a local SQLite database whose tables are created on demand, using the keys
 * of the first row saved, so no schema is defined in onCreate. Writes go through saveRows,
 * saveStringRows or saveText. Each makes sure the table and its columns exist, then inserts or
 * updates every row by its id. Reads go through queryJson, which turns a map of request options
 * into one SELECT with bound parameters, can add search conditions from a stored form definition,
 * and returns a JSON string with resultCode, resultDesc and a data array of string values. All
 * methods share one SQLiteDatabase handle that openDatabase reopens whenever it is null or closed.
 */
package ixnetra.net.serafah.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCacheDb extends SQLiteOpenHelper {
    /**
     * Table names compared by upsertRows and queryJson. Six of them (groups, my bank, cities, data
     * currencies, currencies, transfer companies) are emptied at the start of every upsert.
     */
    public String groupsTable = "getgroups";
    public String servicesTable = "getservices";
    public String dataCurrenciesTable = "getdatacurrencies";
    public String myBankTable = "getmybank";
    public String citiesTable = "getcities";
    public String placesTable = "getplaces";
    public String fieldsTable = "getfields";
    public String locationsTable = "getlocations";
    public String currenciesTable = "getcurrencies";
    public String transfersCmpsTable = "gettransferscmps";

    /**
     * The shared handle for all SQL here. It is replaced through openDatabase when it is null or
     * has been closed, for example after close().
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Uses schema version 1 and opens the writable database at once, so the database file exists
     * as soon as the helper is built.
     */
    public LocalCacheDb(Context context, String name) {
        super(context, name, null, 1);
        this.context = context;
        openDatabase();
    }

    /**
     * Creates nothing. Tables appear later through ensureTable or ensureTableWithValues, shaped by
     * the data being saved.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Delegates to the empty onCreate, so an upgrade leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Reads a saved search form from table getdataformsearch<section>, in the row whose id equals
     * the section. Each key of the form's data object becomes one condition, whose bound value
     * comes from the caller's map. The returned map always holds lists under conds and params.
     * Both stay empty when the form table, row or text is missing, or when parsing throws, because
     * every exception is swallowed.
     */
    private HashMap<String, ArrayList<String>> buildSearchClauses(String tblName, String section, LinkedHashMap<String, String> map) {
        HashMap<String, ArrayList<String>> dtConds = new HashMap<>();
        dtConds.put("conds", new ArrayList<String>());
        dtConds.put("params", new ArrayList<String>());
        String frmsTbl = "getdataformsearch" + section;
        if (!tableExists(frmsTbl)) {
            return dtConds;
        }
        openDatabase();
        String query = "select * from " + frmsTbl + " where id=?";
        Cursor cur = database.rawQuery(query, new String[]{section});
        String frmTxt = "";
        // If several rows match, the loop keeps the text of the last one read.
        if (cur.moveToFirst()) {
            do {
                frmTxt = cur.getString(cur.getColumnIndex("text"));
            }
            while (cur.moveToNext());
        }
        cur.close();
        if (frmTxt.equals("")) {
            return dtConds;
        }
        try {
            // Only the data object is used. Each value that is a JSON array is converted into a
            // list of maps, and any other value is stored as null.
            JSONObject jsonObj = new JSONObject(frmTxt);
            LinkedHashMap dMap = new LinkedHashMap();
            JSONObject jsonData = new JSONObject(jsonObj.getJSONObject("data").toString());
            Iterator<String> keys = jsonData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ArrayList<LinkedHashMap<String, Object>> logicField = null;
                try {
                    JSONArray logicValue = jsonData.getJSONArray(key);
                    if (logicValue != null) {
                        logicField = AppHelper.jsonArrayToMaps(logicValue);
                    }
                } catch (JSONException e) {
                }
                dMap.put(key, logicField);
            }
            ArrayList<String> clauses = new ArrayList<>();
            ArrayList<String> ors = new ArrayList<>();
            ArrayList<String> sparams = new ArrayList<>();
            Iterator it = dMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // keys have the form ?@columns@searchKey@?@operator
                String logic = (String) pair.getKey();
                ArrayList<LinkedHashMap<String, Object>> logicValue = (ArrayList<LinkedHashMap<String, Object>>) pair.getValue();
                // Splitting on @ gives the comma-separated columns at index 1, the map key at
                // index 2 and the SQL operator at index 4. Example: ?@t.name,t.phone@q@?@LIKE with
                // q=ali yields ( name LIKE ? OR phone LIKE ? ) with %ali% bound twice. A key with
                // fewer than five parts throws, which lands in the outer catch, so no clauses are
                // returned at all.
                String[] words = logic.split("@");
                String searchKey = words[2];
                String conds = words[1];
                String operator = words[4];
                String val = map.get(searchKey);
                // A key whose search value is absent or empty adds no condition, so an unfilled
                // form does not filter.
                if (val == null || val.equals("")) {
                    continue;
                }
                // LIKE gets a % on both sides for a substring match, so 100 becomes %100%.
                if (operator.equals("LIKE")) {
                    val = "%" + val + "%";
                }
                // Multi-column keys become one OR group, and the value is bound once per column so
                // placeholders and parameters stay equal in number. ors is reused across keys, so
                // it is cleared for each key.
                if (conds.contains(",")) {
                    String condWords[] = conds.split(",");
                    ors.clear();
                    for (String cond : condWords) {
                        ors.add(" " + toColumnName(cond) + " " + operator + " ? ");
                        sparams.add(val);
                    }
                    clauses.add("  (" + TextUtils.join(" OR ", ors) + ") ");
                } else {
                    // In section 4, a tr_fromclient_id value that contains t switches the filter
                    // to tr_toclient_id with every t removed. For example, t25 searches
                    // tr_toclient_id for 25.
                    if (section.equals("4") && conds.equals("tr_fromclient_id") && val.contains("t")) {
                        val = val.replace("t", "");
                        conds = "tr_toclient_id";
                    }
                    clauses.add("  " + toColumnName(conds) + " " + operator + " ? ");
                    sparams.add(val);
                }
            }
            dtConds.put("conds", clauses);
            dtConds.put("params", sparams);
        } catch (Exception e) {
        }
        return dtConds;
    }

    /**
     * Methods call this before using database, so work done after close() reopens the file.
     */
    private void openDatabase() {
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.getWritableDatabase();
        }
    }

    /**
     * Makes sure tblName has a column for each key of fields; the values of fields are not read.
     * An existing table only gets its missing columns added as TEXT. A new table is created with
     * id as INTEGER unique and every other key as TEXT. Returns true in every path.
     */
    private boolean ensureTable(String tblName, HashMap<String, String> fields) {
        boolean exists = this.tableExists(tblName);
        if (exists) {
            Iterator it = fields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String field = pair.getKey().toString();
                if (!columnExists(tblName, field)) {
                    addColumn(tblName, field);
                }
            }
            return true;
        }
        this.openDatabase();
        String sfields = "";
        ArrayList<String> flds = new ArrayList<String>();
        Iterator it = fields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String field = pair.getKey().toString();
            // id gets a unique INTEGER column so a cached row has one copy per id; every other
            // field is stored as TEXT.
            String str = (field.equals("id")) ? field + " INTEGER unique " : field + " TEXT ";
            flds.add(str);
        }
        sfields = TextUtils.join(",", flds);
        String query = "create table if not exists " + tblName + "(" + sfields + ")";
        database.execSQL(query);
        return true;
    }
    
    
    private boolean columnExists(String tblName,String columnName) {
    	openDatabase();
    	 Cursor dbCursor = database.rawQuery("PRAGMA table_info(" + tblName + ")", null);
		    if(dbCursor!=null)
		    {
		    	while (dbCursor.moveToNext()) {
				    	 String name = dbCursor.getString(dbCursor.getColumnIndex("name"));
				    	 if(columnName.equalsIgnoreCase(name))
				     {
				    		 dbCursor.close();
				    		 return true;
                    }  
                }
		    	dbCursor.close();
		    }
		    return false;
    }
    /**
     * Same steps as ensureTable, but for a row with Object values, as saveText and saveRows pass.
     * Only the keys decide the columns.
     */
    private boolean ensureTableWithValues(String tblName, LinkedHashMap<String, Object> map) {
        boolean exists = this.tableExists(tblName);
        if (exists) {

            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String field = pair.getKey().toString();
                if(!columnExists(tblName, field)) {
	                	addColumn(tblName,field);
                    }
            }
            return true;
        }
        this.openDatabase();
        String sfields = "";
        ArrayList<String> flds = new ArrayList<String>();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String field = pair.getKey().toString();
            String str = (field.equals("id")) ? field + " INTEGER unique " : field + " TEXT ";
            flds.add(str);
        }
        sfields = TextUtils.join(",", flds);
        String query = "create table if not exists " + tblName + "(" + sfields + ")";
        database.execSQL(query);
        return true;
    }
    /**
     * Adds a TEXT column. An SQLiteException from the ALTER is caught and reported as false.
     */
    private boolean addColumn(String tblName,String field){
    	openDatabase();
    	String alterQuery="ALTER TABLE "+tblName+" ADD COLUMN "+field+" TEXT";
    	 try {
        database.execSQL(alterQuery);
        return true;
    	 }catch(SQLiteException e) {
    		 return false;
    	 }
    }

    /**
     * Writes each row keyed by its id: an existing id is updated in place, and any other row is
     * inserted. Every value is stored through toString, so numbers become text. A row without id,
     * or with a null value, throws a NullPointerException that is not caught here. The table's
     * columns come only from the first row, through the caller's ensure step.
     */
    private boolean upsertRows(String tblName, ArrayList<LinkedHashMap<String, Object>> objs) {
        // Clearing first means these six tables hold exactly the rows of the latest save. All
        // other tables keep earlier rows across saves.
        if (tblName.equals(groupsTable) || tblName.equals(myBankTable)
                || tblName.equals(citiesTable) || tblName.equals(dataCurrenciesTable)
                || tblName.equals(currenciesTable) || tblName.equals(transfersCmpsTable)) {
            clearTable(tblName);
        }
        openDatabase();
        for (int i = 0; i < objs.size(); i++) {
            LinkedHashMap<String, Object> row = objs.get(i);
            String id = row.get("id").toString();
            ContentValues cv = new ContentValues();
            Set set = row.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                cv.put(mentry.getKey().toString(), mentry.getValue().toString());
            }
            // A lookup per row chooses update or insert, so saving the same id twice replaces its
            // values instead of adding a second row.
            if (LocalCacheDb.this.rowExists(id, tblName)) {
                database.update(tblName, cv, "id=?", new String[]{id});
            } else {
                database.insert(tblName, null, cv);
            }
        }
        return true;
    }

    /**
     * The same clear-then-upsert steps as upsertRows, for rows whose values are already strings,
     * as saveStringRows passes.
     */
    private boolean upsertStringRows(String tblName, ArrayList<HashMap<String, String>> objs) {
        if (tblName.equals(groupsTable) || tblName.equals(myBankTable)
                || tblName.equals(citiesTable) || tblName.equals(dataCurrenciesTable)
                || tblName.equals(currenciesTable) || tblName.equals(transfersCmpsTable)) {
            clearTable(tblName);
        }
        openDatabase();
        for (int i = 0; i < objs.size(); i++) {
            HashMap<String, String> row = objs.get(i);
            String id = row.get("id").toString();
            ContentValues cv = new ContentValues();
            Set set = row.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                cv.put(mentry.getKey().toString(), mentry.getValue().toString());
            }
            if (LocalCacheDb.this.rowExists(id, tblName)) {
                database.update(tblName, cv, "id=?", new String[]{id});
            } else {
                database.insert(tblName, null, cv);
            }
        }
        return true;
    }

    /**
     * Strips a table prefix so a condition names a column of this flat cache. For example,
     * t.amount becomes amount, and date(t.created) becomes date(created).
     */
    private String toColumnName(String condition) {
        String condName = condition;
        if (condName.contains("date(")) {
            String[] words = condName.split("\\.");
            condName = words[words.length - 1].replace(")", "");
            condName = "date(" + condName + ")";
        } else if (condName.contains(".")) {
            String[] words = condName.split("\\.");
            condName = words[words.length - 1];
        }
        return condName;
    }

    /**
     * Builds and runs one SELECT from the options in map and returns a JSON string. When
     * isformsearch is present, it returns getText instead. The id, lastid, srids, ids, cityid,
     * curid and section form conditions are joined with and, each with a bound value. section also
     * orders by id descending with a limit of 30. columnname replaces the whole query, and
     * getfields=1 appends an ORDER BY from fields_sort. A table that was never saved yields an
     * error response.
     */
    public String queryJson(String tblName, LinkedHashMap<String, String> map) {
        if (map == null) {
            map = new LinkedHashMap<String, String>();
        }
        if (map.containsKey("isformsearch")) {
            return this.getText(tblName);
        }
        String id = "";
        String lastid = "";
        if (map.containsKey("id")) {
            id = map.get("id");
        }
        if (map.containsKey("lastid")) {
            lastid = map.get("lastid");
        }
        boolean exists = this.tableExists(tblName);
        if (exists) {
            openDatabase();
            ArrayList<LinkedHashMap<String, Object>> objs = new ArrayList<LinkedHashMap<String, Object>>();
            String query = "select * from " + tblName;
            ArrayList<String> conds = new ArrayList<>();
            ArrayList<String> qparams = new ArrayList<>();
            String resultHeader = "";
            String resultTypes = "";
            String columnsToMoney = "";
            // An empty or 0 id means no single-row lookup. A real id together with a section also
            // loads the section's gallery headers, type values and money columns from
            // SessionManager, to be returned with the row.
            if (id != null && !id.equals("") && !id.equals("0")) {
                conds.add(" id=? ");
                qparams.add(id.trim());
                if (map.containsKey("section")) {
                    SessionManager ss = new SessionManager(this.context);
                    resultHeader = ss.getGeneral("gallary_headers" + map.get("section"));
                    resultTypes = ss.getGeneral("listtypevalues");
                    columnsToMoney = ss.getGeneral("listcolumnstomoney");
                }
            }
            // lastid pages backwards by keeping only smaller ids. For example, lastid 120 with a
            // section gives the 30 highest ids below 120.
            if (lastid != null && !lastid.equals("") && !lastid.equals("0")) {
                conds.add(" id<? ");
                qparams.add(lastid.trim());
            }
            // srids and ids feed a single OR group of id=? tests. Placeholders and values are
            // built in the same order (srids first), and empty items from extra commas are skipped
            // in both passes. Example: srids 3,,7 and ids 9 give ( id=? or id=? or id=?) bound to
            // 3, 7 and 9.
            ArrayList<String> listIds = new ArrayList<String>();
            if (map.containsKey("srids") && !map.get("srids").equals("")) {
                String [] words = map.get("srids").split(",");
                for (String word : words) {
                    if (word == null || word.equals("")) {
                        continue;
                    }
                    listIds.add(" id=?");
                }
            }
            ArrayList<String> listParams = new ArrayList<String>();
            if (map.containsKey("srids") && !map.get("srids").equals("")) {
                String [] words = map.get("srids").split(",");
                for (String word : words) {
                    if (word == null || word.equals("")) {
                        continue;
                    }
                    listParams.add(word.trim());
                }
            }
            if (map.containsKey("ids") && !map.get("ids").equals("")) {
                String [] words = map.get("ids").split(",");
                for (String word : words) {
                    if (word == null || word.equals("")) {
                        continue;
                    }
                    listIds.add(" id=?");
                    listParams.add(word.trim());
                }
            }
            if (listIds.size() > 0) {
                conds.add(" ( " + TextUtils.join(" or ", listIds) + ")");
                qparams.addAll(listParams);
            }
            // cityid and curid are ignored when empty or 0. curid filters on the id column.
            if (map.containsKey("cityid")) {
                String cid = map.get("cityid");
                if (!cid.equals("") && !cid.equals("0")) {
                    conds.add(" city_id=?");
                    qparams.add(cid.trim());
                }
            }
            if (map.containsKey("curid")) {
                String cur = map.get("curid");
                if (!cur.equals("") && !cur.equals("0")) {
                    conds.add(" id=?");
                    qparams.add(cur.trim());
                }
            }
            String[] sparams = null;
            // Form conditions are appended after the fixed ones, with their values appended to
            // qparams in the same order, which keeps placeholders and values aligned.
            if (map.containsKey("section")) {
                HashMap<String, ArrayList<String>> dtConds = buildSearchClauses(tblName, map.get("section"), map);
                ArrayList<String> sconds = dtConds.get("conds");
                ArrayList<String> val = dtConds.get("params");
                if (sconds.size() > 0) {
                    for (String con : sconds) {
                        conds.add(" " + con + " ");
                    }
                }
                if (val.size() > 0) {
                    qparams.addAll(val);
                }
            }
            if (conds.size() > 0) {
                query += " where " + TextUtils.join(" and ", conds);
            }
            // Every section request, with or without search values, is capped to the 30 highest
            // ids.
            if (map.containsKey("section")) {
                query += " order by id desc limit 30 ";
            }
            // columnname throws away the query built so far (where, order and limit) and selects
            // from that table instead. Only keyfield=parentid is bound, and wifinetworksquery text
            // is appended as given.
            if (map.containsKey("columnname")) {
                query = " select * from " + map.get("columnname");
                qparams.clear();
                if (map.containsKey("parentid") && !map.get("parentid").equals("0")
                        && map.containsKey("keyfield") && !map.get("keyfield").equals("")) {
                    query += " where " + map.get("keyfield") + "=?";
                    qparams.add(map.get("parentid").trim());
                }
                if (map.containsKey("wifinetworksquery") && !map.get("wifinetworksquery").equals("")) {
                    query += " " + map.get("wifinetworksquery");
                }
            }
            // Orders rows by the position of their id in fields_sort, a dash-separated list, and
            // drops parts that AppHelper.isDigitsOnly rejects. Example: 7-3-9 gives ORDER BY CASE
            // id WHEN 7 THEN 0 WHEN 3 THEN 1 WHEN 9 THEN 2 END. Unlisted ids get NULL, which
            // SQLite sorts first.
            if (map.containsKey("getfields") && map.get("getfields").equals("1")) {
                String fieldsSort = map.get("fields_sort");
                ArrayList<String> sorts = new ArrayList<String>();
                if (fieldsSort != null && !fieldsSort.equals("") && fieldsSort.length() >= 2) {
                    String sortWords[] = fieldsSort.split("-");
                    for (String word : sortWords) {
                        if (AppHelper.isDigitsOnly(word)) {
                            sorts.add(word);
                        }
                    }
                }
                if (sorts.size() > 0) {
                    int fldIdx = 0;
                    String fieldsOrder = " CASE id ";
                    for (String field : sorts) {
                        fieldsOrder += " WHEN  " + field + " THEN " + fldIdx + " ";
                        fldIdx++;
                    }
                    fieldsOrder += " END  ";
                    query += " ORDER BY " + fieldsOrder;
                }
            }
            // With no parameters, rawQuery receives null rather than an empty array.
            if (qparams.size() > 0) {
                sparams = AppHelper.listToArray(qparams);
            }
            Cursor cur = database.rawQuery(query, sparams);
            JSONArray dArray = new JSONArray();
            if (cur.moveToFirst()) {
                do {
                    JSONObject jo = new JSONObject();
                    LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                    // Every column is read as a string, so numbers come back as text. objs mirrors
                    // the rows only for the balance lookup below.
                    for (int i = 0; i < cur.getColumnCount(); i++) {
                        row.put(cur.getColumnName(i), cur.getString(cur.getColumnIndex(cur.getColumnName(i))));
                        try {
                            jo.put(cur.getColumnName(i), cur.getString(cur.getColumnIndex(cur.getColumnName(i))));
                        } catch (Exception e) {
                        }
                    }
                    dArray.put(jo);
                    objs.add(row);
                } while (cur.moveToNext());
            }
            cur.close();
            // resultCode 0 marks success. The headers, listtypevalues and listcolumnstomoney
            // entries appear only when the id lookup found them non-empty.
            LinkedHashMap dMap = new LinkedHashMap();
            dMap.put("resultCode", "0");
            dMap.put("resultDesc", "success");
            if (!resultHeader.equals("")) {
                dMap.put("headers", resultHeader);
            }
            if (!resultTypes.equals("")) {
                dMap.put("listtypevalues", resultTypes);
            }
            if (!columnsToMoney.equals("")) {
                dMap.put("listcolumnstomoney", columnsToMoney);
            }
            dMap.put("data", dArray);
            try {
                // For the bank table, resultDesc becomes the first row's balance followed by
                // curr_name, or 0 when balance is null. An empty table throws on get(0) and falls
                // into the error response.
                if (tblName.equals(myBankTable)) {
                    dMap.put("resultDesc", (objs.get(0).get("balance") != null) ? objs.get(0).get("balance") + " " + objs.get(0).get("curr_name") : "0");
                }
                return new JSONObject(dMap).toString();
            } catch (Exception e) {
                return this.errorResponse("خطأ اثناء معالجة البيانات! تاكد من الاتصال بالانترنت");
            }
        } else {
            // A table that has never been saved produces resultCode 1.
            return errorResponse("يجب الاتصال بالانترنت");
        }
    }

    /**
     * Runs the given SQL with its parameters and returns each row as a column-to-string map. Any
     * exception yields the rows gathered so far. It uses the handle as it is, without calling
     * openDatabase.
     */
    public ArrayList<HashMap<String, String>> queryRows(String query, String[] sparams) {
        ArrayList<HashMap<String, String>> objs = new ArrayList<HashMap<String, String>>();
        try {
            Cursor cur = database.rawQuery(query, sparams);
            if (cur.moveToFirst()) {
                do {
                    HashMap<String, String> row = new HashMap<String, String>();
                    for (int i = 0; i < cur.getColumnCount(); i++) {
                        row.put(cur.getColumnName(i), cur.getString(cur.getColumnIndex(cur.getColumnName(i))));
                    }
                    objs.add(row);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
        }
        return objs;
    }

    /**
     * Deletes every row but keeps the table and its columns. A missing table is left alone.
     */
    public void clearTable(String tblName) {
        boolean exists = this.tableExists(tblName);
        if (exists) {
            this.openDatabase();
            database.execSQL(" delete from  " + tblName);
        }
    }

    /**
     * Stores one text value under id in a table with id and text columns, the shape read by
     * getText and buildSearchClauses. Null or empty text is ignored, so any earlier text stays in
     * place.
     */
    public void saveText(String tblName, String text, String id) {
        if (text != null && !text.equals("")) {

            ArrayList<LinkedHashMap<String, Object>> objs = new ArrayList<LinkedHashMap<String, Object>>();
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            row.put("text", text);
            objs.add(row);
            this.ensureTableWithValues(tblName, row);
            this.upsertRows(tblName, objs);
        }
    }

    /**
     * Columns come from the first row's keys. A null or empty list does nothing.
     */
    public void saveRows(String tblName, ArrayList<LinkedHashMap<String, Object>> rows) {
        if (rows != null) {
            if (rows.size() > 0) {
                this.ensureTableWithValues(tblName, rows.get(0));
                this.upsertRows(tblName, rows);
            }
        }
    }

    /**
     * Decides by the row count of a select on id, which upsertRows uses to pick update or insert.
     */
    public boolean rowExists(String id, String tblName) {
        openDatabase();
        String query = "Select id from " + tblName + " where id=?";
        Cursor cur = database.rawQuery(query, new String[]{id});
        if (cur != null) {
            if (cur.getCount() <= 0) {
                cur.close();
                return false;
            }
            cur.close();
        }
        return true;
    }

    /**
     * String-valued variant of saveRows, with columns taken from the first row's keys.
     */
    public void saveStringRows(String tblName, ArrayList<HashMap<String, String>> rows) {
        if (rows != null) {
            if (rows.size() > 0) {
                this.ensureTable(tblName, rows.get(0));
                this.upsertStringRows(tblName, rows);
            }
        }
    }

    /**
     * Checks sqlite_master for the exact name, passed as a bound parameter. The save, clear and
     * query paths call this before touching a table.
     */
    public boolean tableExists(String tblName) {
        openDatabase();
        Cursor cur = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tblName});
        boolean exists = false;
        if (cur != null) {
            if (cur.getCount() > 0) {
                exists = true;
            }
            cur.close();
        }
        return exists;
    }

    /**
     * Builds the error JSON by string concatenation, with resultCode 1 against the 0 that
     * queryJson returns on success.
     */
    public String errorResponse(String msg) {
        return "{\"resultCode\":\"1\", \"resultDesc\":\"" + msg + "\"}";
    }

    /**
     * Closes only the shared handle. Methods that call openDatabase reopen it later.
     */
    @Override
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns the text column of the first row read, or an error response when the table has no
     * rows or no text column.
     */
    public String getText(String tblName) {
        this.openDatabase();
        String query = "select * from " + tblName;
        Cursor cur = database.rawQuery(query, null);
        if (cur.moveToFirst()) {
            do {
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    if (cur.getColumnName(i).equals("text")) {
                        String text = cur.getString(cur.getColumnIndex(cur.getColumnName(i)));
                        cur.close();
                        return text;
                    }
                }
            }
            while (cur.moveToNext());
        }
        cur.close();
        return this.errorResponse("Error when proccessing data");
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries on the shared handle.
     */
    public long countRows(String tblName) {
        this.openDatabase();

        return DatabaseUtils.queryNumEntries(database, tblName);
    }

}
