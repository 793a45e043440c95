/*
 * Synchronizes local SQLite dictionary tables with a remote JSON API, and can also fill them from
 * a full or partial server download. A schema built in the constructor lists five tables with
 * parents before children; a table's index in it is the table id used in the synchronization table
 * and in request URLs. For each table, sychronizeTable compares MD5 hashes of local rows with
 * stored signs, fetches the server's changed rows, pairs the two sides into instructions, posts
 * them and applies the returned data locally. A KeysHolder maps local to remote primary keys so
 * foreign keys can be translated both ways, and per-table fields (td, table_id, instructions,
 * remote_state, report) are reset for each table and shared by the helpers.
 */
package com.draribex.superwords;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draribex.superwords.model.sync.Instruction;
import com.draribex.superwords.model.sync.InstructionResponse;
import com.draribex.superwords.model.sync.LocalRowState;
import com.draribex.superwords.model.sync.RemoteRowState;
import com.draribex.superwords.model.sync.SynchReport;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DServer {

    /**
     * Row states for local and remote changes; ROW_FIXED marks a remote change already resolved
     * while pairing it with a local one, so the remote pass of sychronizeTable skips it.
     */
    public static final int ROW_CHANGED = 1;
    public static final int ROW_ADDED = 2;
    public static final int ROW_DELETED = 3;
    public static final int ROW_FIXED = 4;
    public static final int ROW_NOT_CHANGED = 0;

    /**
     * Instruction types; each value is sent to the server as the first element of an instruction,
     * so these numbers are part of the request format. The first three change the local database,
     * the next three the server.
     */
    static final int UPDATE_LOCAL_ROW = 0;
    static final int INSERT_LOCAL_ROW = 1;
    static final int DELETE_LOCAL_ROW = 2;

    static final int INSERT_REMOTE_ROW = 3;
    static final int UPDATE_REMOTE_ROW = 4;
    static final int DELETE_REMOTE_ROW = 5;
    /**
     * Passed as addInstruction's extra argument when no special handling is needed;
     * EXTRA_RESTORE_DELETED instead marks a local insert that brings back a locally deleted row.
     */
    static final int EXTRA_NOTHING = 0;

    public final static String SERVER_URL_TEST = "http://10.0.2.2/api/";
    public final static String SERVER_URL_PUBLIC = "https://api-server.example/api/";

    /**
     * Default base address, used when the system property below is not set.
     */
    protected static String serverApiUrl = SERVER_URL_PUBLIC;

    /**
     * The JVM system property superwords.api, when set, takes precedence over serverApiUrl.
     */
    public static String getServerApiUrl() {
        return System.getProperty("superwords.api", serverApiUrl);
    }

    /**
     * td and table_id describe the table being synchronized; sychronizeTable sets them and the row
     * helpers read them, so those helpers only make sense during a per-table pass.
     */
    private TableDescription td;
    private int table_id;
    static final int EXTRA_RESTORE_DELETED = 1;
    TableDescription[] structure;
    /**
     * Instructions in posting order; postInstructions attaches the server's i-th result to the
     * i-th entry, so the list must keep its order between posting and applying.
     */
    private ArrayList<Instruction> instructions;
    /**
     * Server changes for the current table keyed by remote key, filled by getRemoteTableState.
     */
    HashMap<Long, RemoteRowState> remote_state;
    KeysHolder keys;
    DDataSource datasource;
    SynchReport report;

    /**
     * Looks up a string resource through the application's base context, so DApplication.instance
     * must already be set.
     */
    String getString(int i) {
        return DApplication.instance.getBaseContext().getResources().getString(i);
    }

    /**
     * Builds the fixed schema. Field order in each array is the column order used for row data
     * sent to and received from the server and for the hash strings. A field created with a master
     * field is a foreign key holding that table's key.
     */
    public DServer() {
        TableDescription[] table_description = new TableDescription[5];
        FieldDescription[] dictionaries_fields = new FieldDescription[8];
        FieldDescription dictionaries_key = new FieldDescription("_id", FieldDescription.FIELD_INT, true, true);
        dictionaries_fields[0] = dictionaries_key;
        dictionaries_fields[1] = new FieldDescription("title", FieldDescription.FIELD_TEXT);
        dictionaries_fields[2] = new FieldDescription("lang_source", FieldDescription.FIELD_TEXT);
        dictionaries_fields[3] = new FieldDescription("lang_destination", FieldDescription.FIELD_TEXT);
        dictionaries_fields[4] = new FieldDescription("words", FieldDescription.FIELD_INT);
        dictionaries_fields[5] = new FieldDescription("meanings", FieldDescription.FIELD_INT);
        dictionaries_fields[6] = new FieldDescription("source", FieldDescription.FIELD_TEXT);
        dictionaries_fields[7] = new FieldDescription("destination", FieldDescription.FIELD_TEXT);
        table_description[0] = new TableDescription("dictionaries", dictionaries_fields);

        FieldDescription[] meaning_types_fields = new FieldDescription[4];
        FieldDescription meaning_types_key = meaning_types_fields[0] = new FieldDescription("_id", FieldDescription.FIELD_INT, true, true);
        meaning_types_fields[1] = new FieldDescription("dictionary_id", FieldDescription.FIELD_INT, dictionaries_key);
        meaning_types_fields[2] = new FieldDescription("name", FieldDescription.FIELD_TEXT);
        meaning_types_fields[3] = new FieldDescription("num", FieldDescription.FIELD_INT);
        table_description[1] = new TableDescription("meaning_types", meaning_types_fields);

        FieldDescription[] words_description = new FieldDescription[4];
        FieldDescription words_key = words_description[0] = new FieldDescription("_id", FieldDescription.FIELD_INT, true, true);
        words_description[1] = new FieldDescription("dictionary_id", FieldDescription.FIELD_INT, dictionaries_key);
        words_description[2] = new FieldDescription("word", FieldDescription.FIELD_TEXT);
        words_description[3] = new FieldDescription("learn", FieldDescription.FIELD_INT);
        table_description[2] = new TableDescription("words", words_description);

        FieldDescription[] meanings_description = new FieldDescription[5];
        FieldDescription meanings_key = meanings_description[0] = new FieldDescription("_id", FieldDescription.FIELD_INT, true, true);
        meanings_description[1] = new FieldDescription("word_id", FieldDescription.FIELD_INT, words_key);
        meanings_description[2] = new FieldDescription("meaning", FieldDescription.FIELD_TEXT);
        meanings_description[3] = new FieldDescription("type_id", FieldDescription.FIELD_INT, meaning_types_key);
        meanings_description[4] = new FieldDescription("num", FieldDescription.FIELD_INT);
        table_description[3] = new TableDescription("word_meanings", meanings_description);

        FieldDescription[] meanings_stat_description = new FieldDescription[6];
        FieldDescription word_meaning_stat_key = meanings_stat_description[0] = new FieldDescription("_id", FieldDescription.FIELD_INT, true, false);
        meanings_stat_description[1] = new FieldDescription("count_tests", FieldDescription.FIELD_INT);
        meanings_stat_description[2] = new FieldDescription("count_success", FieldDescription.FIELD_INT);
        meanings_stat_description[3] = new FieldDescription("last_success", FieldDescription.FIELD_INT);
        meanings_stat_description[4] = new FieldDescription("last_success_count", FieldDescription.FIELD_INT);
        meanings_stat_description[5] = new FieldDescription("last_tested", FieldDescription.FIELD_DATESTAMP);
        table_description[4] = new TableDescription("word_meanings_stat", meanings_stat_description);

        // Parents precede children (dictionaries, meaning types, words, meanings, stats), so when
        // tables are handled in index order a referenced row's key pair is already known.
        structure = table_description;

        // Set after construction because the stat key was created with the primary-key
        // constructor; the stat row's _id becomes both its primary key and a reference to the word
        // meaning key, which insertLocalRow, updateLocalRow and loadTable use to give a stat row
        // its meaning's local id.
        word_meaning_stat_key.master = meanings_key;
    }

    /**
     * Named list of fields; the constructor back-links every field to its table so that
     * master.owner.name yields the referenced table's name for key lookups.
     */
    class TableDescription {
        TableDescription(String table_name, FieldDescription[] field_desc) {
            name = table_name;
            fields = field_desc;
            for (int i = 0; i < field_desc.length; i++) {
                field_desc[i].owner = this;
            }
        }

        String name;
        FieldDescription[] fields;
    }

    /**
     * One column. A non-null master means the column holds another table's key and must be
     * translated between local and remote ids; autoincrement means SQLite picks the local value.
     */
    class FieldDescription {
        static final int FIELD_TEXT = 0;
        static final int FIELD_INT = 1;
        static final int FIELD_DATESTAMP = 2;

        String name;
        int fieldType;
        boolean primary_key = false;
        boolean autoincrement = false;
        FieldDescription master = null;
        TableDescription owner;


        FieldDescription(String field_name, int field_type, FieldDescription master_field) {
            name = field_name;
            fieldType = field_type;
            master = master_field;
        }

        FieldDescription(String field_name, int field_type, boolean is_primary_key, boolean is_autoincrement) {
            name = field_name;
            fieldType = field_type;
            primary_key = is_primary_key;
            autoincrement = is_autoincrement;
        }

        FieldDescription(String field_name, int field_type) {
            name = field_name;
            fieldType = field_type;
        }
    }

    /**
     * Two-way map between local and remote primary keys of all tables, where 0 stands for no
     * mapping.
     */
    class KeysHolder {
        /**
         * local_keys maps "table_remote" to local and remote_keys maps "table_local" to remote.
         * add("words", 17, 5) stores "words_17" -> 5 and "words_5" -> 17.
         */
        HashMap<String, Long> local_keys;
        HashMap<String, Long> remote_keys;

        public KeysHolder() {
            local_keys = new HashMap<String, Long>();
            remote_keys = new HashMap<String, Long>();
        }

        /**
         * Fills both maps from stored synchronization records; their table_id column is used as an
         * index into structure, so it must lie within the schema's range.
         */
        public void loadKeys() {
            Cursor cursor = datasource.getDatabase()
                    .query("synchronization", new String[]{"table_id", "remote_key", "local_key"}, null, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                add(structure[cursor.getInt(0)].name, cursor.getLong(1), cursor.getLong(2));
                cursor.moveToNext();
            }
            cursor.close();
        }

        /**
         * Keys carry the table name because ids from different tables can be equal.
         */
        void add(String table_name, long remote_key, long local_key) {
            local_keys.put(table_name + "_" + remote_key, local_key);
            remote_keys.put(table_name + "_" + local_key, remote_key);
        }

        /**
         * Returns 0 both for remote key 0 and for a key without a pair; after add("words", 17, 5),
         * ("words", 17) gives 5 and ("words", 18) gives 0.
         */
        long getLocalKeyByRemoteOne(String table_name, long remote_key) {
            if (remote_key == 0) return 0;
            String key = table_name + "_" + remote_key;
            if (!local_keys.containsKey(key)) return 0;
            return local_keys.get(key);
        }

        /**
         * Mirror of getLocalKeyByRemoteOne; after add("words", 17, 5), ("words", 5) gives 17.
         */
        long getRemoteKeyByLocalOne(String table_name, long local_key) {
            if (local_key == 0) return 0;
            String key = table_name + "_" + local_key;
            if (!remote_keys.containsKey(key)) return 0;
            return remote_keys.get(key);
        }
    }

    /**
     * Opens one data source for the whole run, loads the key map from stored synchronization
     * records, then synchronizes each table in schema order with the device token; the finally
     * block closes the data source even when a table throws.
     */
    public void sychronizeData() throws Exception {
        datasource = new DDataSource(DApplication.instance.getApplicationContext());
        datasource.open();
        try {
            keys = getKeyHolder();
            keys.loadKeys();

            for (int i = 0; i < structure.length; i++) {
                sychronizeTable(i, DApplication.getDeviceToken());
            }
        } finally {
            datasource.close();
        }
    }

    /**
     * Resets the shared per-table fields first, because the helpers called below read and fill
     * them.
     */
    protected void sychronizeTable(int table_id, String token) throws Exception {
        td = structure[table_id];

        this.table_id = table_id;
        remote_state = new HashMap<Long, RemoteRowState>();

        instructions = new ArrayList<Instruction>();
        report = new SynchReport();

        // Reading local state also registers the key pair of every row and record in keys, which
        // addInstruction relies on.
        ArrayList<LocalRowState> local_changes = getLocalTableState(table_id);
        // Also fills remote_state, which getRemoteStateRecord reads in the loop below.
        ArrayList<RemoteRowState> remote_changes = getRemoteTableState(table_id, token);

        // iterate through local changes;
        for (int i = 0; i < local_changes.size(); i++) {

            LocalRowState row_state = local_changes.get(i);

            // The server's change for the same remote key, or null when the server reported
            // nothing for that row.
            RemoteRowState remote_row_state = getRemoteStateRecord(row_state.remote_key);
            if (row_state.state == this.ROW_DELETED) {
                if (remote_row_state == null) {
                    //row is not exist, nobody cares about it
                    addInstruction(this.DELETE_REMOTE_ROW, row_state, remote_row_state, this.EXTRA_NOTHING); //just delete sign
                } else if (remote_row_state.state == this.ROW_CHANGED) {
                    //restore the locally deleted row from server data
                    addInstruction(this.INSERT_LOCAL_ROW, row_state, remote_row_state, this.EXTRA_RESTORE_DELETED);
                    // Marks the remote change as handled so the remote pass does not add a second
                    // instruction for it.
                    remote_row_state.state = this.ROW_FIXED;
                } else if (remote_row_state.state == this.ROW_DELETED) {
                    //let's delete row by request to server
                    addInstruction(this.DELETE_REMOTE_ROW, row_state, remote_row_state, this.EXTRA_NOTHING);
                    remote_row_state.state = this.ROW_FIXED;
                }
            } else if (row_state.state == this.ROW_CHANGED) {
                if (remote_row_state == null) {
                    //update row on server
                    addInstruction(this.UPDATE_REMOTE_ROW, row_state, remote_row_state, this.EXTRA_NOTHING);
                } else if (remote_row_state.state == this.ROW_CHANGED) {
                    // When both sides changed a row, the server version wins and overwrites the
                    // local one.
                    addInstruction(this.UPDATE_LOCAL_ROW, row_state, remote_row_state, this.EXTRA_NOTHING);
                    remote_row_state.state = this.ROW_FIXED;
                } else if (remote_row_state.state == this.ROW_DELETED) {
                    // A local edit loses to a deletion on the server, and the local row is
                    // removed.
                    addInstruction(this.DELETE_LOCAL_ROW, row_state, remote_row_state, this.EXTRA_NOTHING);
                    remote_row_state.state = this.ROW_FIXED;
                }
            } else if (row_state.state == this.ROW_ADDED) {
                // New local rows are pushed regardless of what the server reported.
                addInstruction(this.INSERT_REMOTE_ROW, row_state, remote_row_state, this.EXTRA_NOTHING);
            }
        }

        // Entries set to ROW_FIXED above match none of these branches, so only server changes
        // without a local counterpart produce instructions here.
        for (int i = 0; i < remote_changes.size(); i++) {
            RemoteRowState row_state = remote_changes.get(i);

            if (row_state.state == this.ROW_ADDED) {
                addInstruction(this.INSERT_LOCAL_ROW, null, row_state, this.EXTRA_NOTHING);
            } else if (row_state.state == this.ROW_DELETED) {
                addInstruction(this.DELETE_LOCAL_ROW, null, row_state, this.EXTRA_NOTHING);
            } else if (row_state.state == this.ROW_CHANGED) {
                //local state is ok, row is not changed and probably does not exist, so update locally
                addInstruction(this.UPDATE_LOCAL_ROW, null, row_state, this.EXTRA_NOTHING);
            }
        }

        // Sends all instructions in one request and applies the results before the summary is
        // logged.
        postInstructions(table_id, token);
        report.showLog();
    }

    /**
     * Builds one instruction and resolves its keys. The remote key comes from the server state
     * when present, otherwise from the local state, which then also supplies the local key. A
     * still missing local key is looked up from the remote one. For pushes, the row's values are
     * copied with keys translated to remote ids.
     */
    void addInstruction(int type, LocalRowState local_state, RemoteRowState remote_row_state, int extra) {
        Instruction instruction = new Instruction();

        if (this.EXTRA_RESTORE_DELETED == extra) {
            instruction.restore_deleted = true;
        }

        instruction.type = type;

        long remote_key = 0;

        if (remote_row_state != null) {
            remote_key = remote_row_state.key;
        } else if (local_state != null) {
            remote_key = local_state.remote_key;
            instruction.local_key = local_state.local_key;
        }

        // Example: an UPDATE_LOCAL_ROW for remote key 17 after add("words", 17, 5) gets local key
        // 5.
        if (instruction.local_key == 0 && remote_key != 0) {
            instruction.local_key = keys.getLocalKeyByRemoteOne(td.name, remote_key);
        }

        // local_state is non-null here, because sychronizeTable creates these two types only in
        // its local pass.
        if (type == this.INSERT_REMOTE_ROW || type == this.UPDATE_REMOTE_ROW) {
            ArrayList<String> row_data = new ArrayList<String>();
            for (int i = 0; i < td.fields.length; i++) {
                FieldDescription tfd = td.fields[i];

                // Foreign key: the local id is replaced by the referenced table's remote id, so a
                // word with dictionary_id 3 whose dictionary maps to remote 8 is sent as "8". For
                // the stat table's key, which has a master, this id also becomes the instruction's
                // remote key.
                if (tfd.master != null) {
                    long remote_row_key = keys.getRemoteKeyByLocalOne(tfd.master.owner.name, Long.parseLong(local_state.data[i]));
                    row_data.add(remote_row_key + "");
                    // remote primary key
                    if (tfd.primary_key && remote_key == 0) {
                        remote_key = remote_row_key;
                    }
                } else if (tfd.primary_key) {
                    // Own primary key, sent as its remote id; a row without a synchronization
                    // record was mapped to 0 by getLocalTableState, so a new row is sent with 0.
                    long remote_row_key = keys.getRemoteKeyByLocalOne(td.name, Long.parseLong(local_state.data[i]));
                    row_data.add(remote_row_key + "");
                    // remote primary key
                    if (remote_key == 0) {
                        remote_key = remote_row_key;
                    }
                } else {
                    row_data.add(local_state.data[i]);
                }


            }
            instruction.data = row_data.toArray(new String[0]);
        }

        instruction.remote_key = remote_key;
        instructions.add(instruction);
    }

    /**
     * Serializes each instruction as [type, remote_key], with the data array appended when
     * present, e.g. [3, 0, ["0","8","cat","1"]] for a new word.
     */
    String getJSONInstructions() {
        JSONArray jsa = new JSONArray();
        for (int i = 0; i < instructions.size(); i++) {
            JSONArray item = new JSONArray();

            Instruction instr = instructions.get(i);
            item.put(instr.type);
            item.put(instr.remote_key);

            if (instr.data != null) {
                JSONArray data = new JSONArray();
                for (int j = 0; j < instr.data.length; j++) {
                    data.put(instr.data[j]);
                }
                item.put(data);
            }

            jsa.put(item);
        }
        return jsa.toString();
    }

    /**
     * Posts the instructions and table id to process/, then attaches each element of the result
     * array to the instruction at the same position; the server must return one result per
     * instruction, in order.
     */
    void postInstructions(int table_id, String token) throws Exception {
        List<DUtils.RequestNameValuePair> nameValuePairs = new ArrayList<DUtils.RequestNameValuePair>();

        String inst = getJSONInstructions();

        String url = "process/";
        nameValuePairs.add(new DUtils.RequestNameValuePair("data", inst));
        nameValuePairs.add(new DUtils.RequestNameValuePair("table_id", table_id + ""));


        JSONObject jsonData = DUtils.requestServer(url, nameValuePairs, token);

        JSONArray responses = jsonData.getJSONArray("result");

        for (int i = 0; i < responses.length(); i++) {
            JSONArray resp_item = responses.getJSONArray(i);
            InstructionResponse resp = new InstructionResponse();

            // Each result is [remote_key] or [remote_key, data]; local inserts and updates read
            // the data, remote inserts read the key.
            resp.remote_key = resp_item.getLong(0);
            if (resp_item.length() > 1) {
                JSONArray resp_data = resp_item.getJSONArray(1);
                ArrayList<String> row_data = new ArrayList<String>();
                for (int j = 0; j < resp_data.length(); j++) {
                    row_data.add(resp_data.getString(j));
                }

                resp.data = row_data.toArray(new String[0]);
            }

            instructions.get(i).response = resp;
        }

        applyInstructions();
    }

    /**
     * Performs the local side of each instruction in list order and counts it in the report.
     * Remote-side types leave the table row itself unchanged: a delete drops the row's
     * synchronization record, an insert stores the server's new key, an update re-signs the row so
     * it no longer shows as changed.
     */
    void applyInstructions() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        for (int i = 0; i < instructions.size(); i++) {
            Instruction instr = instructions.get(i);
            switch (instr.type) {
                case DELETE_LOCAL_ROW:
                    report.local_deleted++;
                    deleteLocalRow(instr.local_key);
                    break;
                case INSERT_LOCAL_ROW:
                    report.local_inserted++;
                    // Uses the server's row data; restore_deleted decides whether the row comes
                    // back under its earlier local id.
                    insertLocalRow(instr.response.data, instr.restore_deleted);
                    break;
                case UPDATE_LOCAL_ROW:
                    report.local_updated++;
                    updateLocalRow(instr.local_key, instr.response.data);
                    break;
                case DELETE_REMOTE_ROW:
                    report.remote_deleted++;
                    deleteSign(instr.local_key);
                    break;
                case INSERT_REMOTE_ROW:
                    report.remote_inserted++;
                    signLocalRow(instr.local_key, instr.response.remote_key);
                    break;
                case UPDATE_REMOTE_ROW:
                    report.remote_updated++;
                    resignLocalRow(instr.local_key);
                    break;
            }
        }
    }

    /**
     * Overwrites a local row with server data. The primary-key name is kept for the WHERE clause;
     * an autoincrement key is skipped so the local id stays, while the stat table's key is written
     * as the translated local id. Foreign keys are mapped from remote to local ids.
     */
    void updateLocalRow(long local_row_id, String[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        ContentValues cv = new ContentValues();
        String pk = "";

        for (int i = 0; i < td.fields.length; i++) {
            if (td.fields[i].primary_key) {
                pk = td.fields[i].name;
                if (td.fields[i].autoincrement) continue;
            }
            if (td.fields[i].master != null) {
                long local_master_key = keys.getLocalKeyByRemoteOne(td.fields[i].master.owner.name,
                        Long.parseLong(data[i]));
                cv.put(td.fields[i].name, local_master_key);
            } else {
                cv.put(td.fields[i].name, data[i]);
            }
        }

        // Re-signing after the update stores a hash matching the new content, so the next run does
        // not report this row as a local change.
        datasource.getDatabase().update(td.name, cv, pk + "=" + local_row_id, null);
        resignLocalRow(local_row_id);

    }

    /**
     * Inserts a server row and records its keys. An autoincrement key normally lets SQLite assign
     * the id, but a restored row reuses its earlier local id from the key map. A non-autoincrement
     * key uses its master row's local id: remote meaning 40 mapped to local 12 gives stat _id 12.
     */
    void insertLocalRow(String[] data, boolean restore_row) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        ContentValues cv = new ContentValues();

        long inserted_id = 0;
        long remote_id = 0;

        for (int i = 0; i < td.fields.length; i++) {
            if (td.fields[i].primary_key) {
                if (td.fields[i].autoincrement) {
                    long remote_row_key = Long.parseLong(data[i]);

                    remote_id = remote_row_key;

                    if (restore_row) {
                        inserted_id = keys.getLocalKeyByRemoteOne(td.name, remote_row_key);
                        cv.put(td.fields[i].name, inserted_id);
                    }
                } else {
                    long remote_row_key = Long.parseLong(data[i]);

                    remote_id = remote_row_key;
                    inserted_id = keys.getLocalKeyByRemoteOne(td.fields[i].master.owner.name, remote_row_key);
                    cv.put(td.fields[i].name, inserted_id);
                }
            } else if (td.fields[i].master != null) {
                long local_master_key = keys.getLocalKeyByRemoteOne(td.fields[i].master.owner.name,
                        Long.parseLong(data[i]));
                cv.put(td.fields[i].name, local_master_key);
            } else {
                cv.put(td.fields[i].name, data[i]);
            }
        }
        // SQLiteDatabase.insert returns the new rowid, or -1 on failure.
        long possibly_inserted_key = datasource.getDatabase().insert(td.name, null, cv);
        // in this case we did not use keys as primary
        if (inserted_id == 0) inserted_id = possibly_inserted_key;

        // A restored row still has its synchronization record, so only its sign is refreshed; a
        // new row gets a new record holding the server's key.
        if (restore_row) {
            resignLocalRow(inserted_id);
        } else {
            signLocalRow(inserted_id, remote_id);
        }
    }

    /**
     * Takes the last primary-key field as the column name (each table here has one), deletes the
     * row and drops its synchronization record.
     */
    void deleteLocalRow(long local_row_id) {
        String pk = "";

        for (int i = 0; i < td.fields.length; i++) {
            if (td.fields[i].primary_key) {
                pk = td.fields[i].name;
            }
        }
        datasource.getDatabase().delete(td.name, pk + "=" + local_row_id, null);
        deleteSign(local_row_id);
    }

    /**
     * The hash is computed by DDataSource for the row of the current table td.
     */
    String getRowSign(long local_row_id) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return datasource.getRowSign(local_row_id, td);
    }

    /**
     * Stores the row's current hash with its local and remote keys, so later runs compare against
     * this content.
     */
    void signLocalRow(long local_row_id, long remote_row_id) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String sign = getRowSign(local_row_id);


        ContentValues cv = new ContentValues();
        cv.put("sign", sign);
        cv.put("local_key", local_row_id);
        cv.put("table_id", table_id);
        cv.put("remote_key", remote_row_id);

        keys.add(td.name, remote_row_id, local_row_id);
        //save new key to allow building right hierarchy for future children

        datasource.getDatabase().insert("synchronization", null, cv);
    }

    /**
     * Delegates to DDataSource with the current table description and id.
     */
    void resignLocalRow(long local_row_id) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        datasource.resignLocalRow(local_row_id, td, table_id);
    }

    void deleteSign(long local_row_id) {
        datasource.deleteSign(local_row_id, table_id);
    }

    /**
     * Returns null when the server reported no change for the key.
     */
    RemoteRowState getRemoteStateRecord(long remote_key) {
        if (remote_state.containsKey(remote_key)) {
            return remote_state.get(remote_key);
        } else return null;
    }

    /**
     * Requests changes/<table_id>/; each element of data is [remote_key, state string], and
     * RemoteRowState receives the string. Each entry goes into the list for the remote pass and
     * into remote_state for lookup by key.
     */
    ArrayList<RemoteRowState> getRemoteTableState(int table_id, String token) throws Exception {
        ArrayList<RemoteRowState> changes = new ArrayList<RemoteRowState>();

        String url = "changes/" + table_id + "/";

        JSONObject jsonData = DUtils.requestServer(url, null, token);

        JSONArray elsArray = jsonData.getJSONArray("data");

        for (int i = 0; i < elsArray.length(); i++) {
            JSONArray el = elsArray.getJSONArray(i);
            //get key
            RemoteRowState rrs = new RemoteRowState(el.getLong(0), el.getString(1));
            changes.add(rrs);
            remote_state.put(el.getLong(0), rrs);

        }

        return changes;
    }

    /**
     * Finds local changes with two queries. The first joins each row with its synchronization
     * record and reports rows whose fresh hash differs from the stored sign, which covers new
     * rows, whose sign is null, and edited ones. The second reports records whose row no longer
     * exists, with null hash and data, as deletions. Both register every key pair they see.
     */
    ArrayList<LocalRowState> getLocalTableState(int table_id) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        TableDescription td = structure[table_id];

        ArrayList<LocalRowState> lrs = new ArrayList<LocalRowState>();
        int count_fields = td.fields.length;
        String pk = "";
        String fld = "";
        for (int i = 0; i < count_fields; i++) {
            String fld_name = td.fields[i].name;
            // The leading comma separates this list from the sign column in the SELECT below, so
            // result columns are pk, remote_key, sign, then the fields from index 3.
            fld += ",`" + td.name + "`.`" + fld_name + "`";
            if (td.fields[i].primary_key) pk = fld_name;
        }

        // For words this reads: SELECT words._id, synchronization.remote_key, synchronization.sign
        // ,`words`.`_id`,... from words LEFT OUTER JOIN synchronization ON
        // synchronization.table_id=2 AND synchronization.local_key=words._id.
        String sql = String.format(Locale.US,
                "SELECT %s.%s, synchronization.remote_key, synchronization.sign %s from  %s LEFT OUTER JOIN synchronization ON synchronization.table_id=%d AND synchronization.local_key=%s.%s",
                td.name, pk, fld, td.name, table_id, td.name, pk);

        SQLiteDatabase db = datasource.getDatabase();

        Cursor cursor = db.rawQuery(sql, null);
        String sign = "";
        long local_row_id;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ArrayList<String> data = new ArrayList<String>();
            sign = "";
            for (int i = 0; i < count_fields; i++) {
                // Must match signTable's format exactly: each field as | plus the value in double
                // quotes, or nothing after | for null; (5, 3, "cat", 0) becomes |"5"|"3"|"cat"|"0"
                // before hashing. Any difference would make every row look changed.
                sign += "|" + ((cursor.isNull(i + 3)) ? "" : "\"" + cursor.getString(i + 3) + "\"");
                data.add(cursor.getString(i + 3));
            }
            local_row_id = cursor.getLong(0);

            // A row without a record reads remote key 0 here, so it is mapped to 0 and pushed with
            // key 0.
            keys.add(td.name, cursor.getLong(1), local_row_id);

            //now sign
            sign = DUtils.getMd5Sign(sign);
            if (!sign.equals(cursor.getString(2))) {
                lrs.add(new LocalRowState(local_row_id, cursor.getLong(1), cursor.getString(2), sign, data.toArray(new String[0])));
            }
            cursor.moveToNext();
        }
        cursor.close();


        // GROUP BY collapses several records for one local key, and HAVING keeps only records
        // whose table row is missing.
        String sql2 = String.format(Locale.US,
                "SELECT synchronization.local_key, synchronization.remote_key, synchronization.sign, %s.%s " +
                        "FROM  synchronization " +
                        "LEFT OUTER JOIN %s ON synchronization.local_key=%s.%s " +
                        "WHERE synchronization.table_id=%d " +
                        "GROUP BY synchronization.local_key HAVING %s.%s IS NULL",
                td.name, pk, td.name, td.name, pk, table_id, td.name, pk);

        cursor = db.rawQuery(sql2, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lrs.add(new LocalRowState(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), null, null));
            local_row_id = cursor.getLong(0);

            keys.add(td.name, cursor.getLong(1), local_row_id);

            cursor.moveToNext();
        }

        cursor.close();

        return lrs;
    }

    /**
     * Replaces local dictionary data with a full download. values holds one array of rows per
     * table in schema order. Each table is loaded, which fills the fresh key map, then signed with
     * that map so every row starts as unchanged; finally the server is notified through sign/.
     */
    public void loadRemoteData(String token) throws Exception {
        datasource = new DDataSource(DApplication.instance.getApplicationContext());
        datasource.open();

        try {
            keys = getKeyHolder();

            String url = "dictionaries/";
            JSONObject jsonData = DUtils.requestServer(url, null, token);
            JSONArray elmsArray = jsonData.getJSONArray("values");

            //clean database, once the new data has arrived
            datasource.deleteDictionaries();

            int count = structure.length;

            for (int i = 0; i < count; i++) {
                loadTable(structure[i], elmsArray.getJSONArray(i));
                //sign datasource
                signTable(i, keys);
            }
            signAllRemoteData(token);
        } finally {
            datasource.close();
        }
    }

    /**
     * Inserts rows from the given response without clearing data or writing synchronization
     * records. Arrays in values are matched to tables by position, so there must be no more of
     * them than tables; the result is the row count of the first array, the dictionaries.
     */
    public int addNewDictionaries(JSONObject jsonData) throws Exception {
        datasource = new DDataSource(DApplication.instance.getApplicationContext());
        datasource.open();

        try {
            keys = getKeyHolder();

            JSONArray elmsArray = jsonData.getJSONArray("values");

            int dictionaries_inserted = 0;
            int count = elmsArray.length();
            for (int i = 0; i < count; i++) {
                JSONArray element = elmsArray.getJSONArray(i);
                loadTable(structure[i], element);
                if (i == 0) {
                    dictionaries_inserted = element.length();
                }
            }

            return dictionaries_inserted;
        } finally {
            datasource.close();
        }
    }

    /**
     * Notifies the server; the response body is not used.
     */
    void signAllRemoteData(String token) throws Exception {
        String url = "sign/";
        DUtils.requestServer(url, null, token);

    }

    /**
     * Writes one synchronization record per row, holding the hash of its current values and the
     * remote key from keys_holder. The first selected column is taken as the local key, which is
     * _id in every table here.
     */
    public void signTable(int table_id, KeysHolder keys_holder) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        TableDescription td = structure[table_id];
        int count_fields = td.fields.length;


        String fld = "";
        for (int i = 0; i < count_fields; i++) {
            String fld_name = td.fields[i].name;
            fld += (i > 0) ? "," : "";
            fld += "`" + fld_name + "`";
        }

        String sql = String.format("SELECT %s from %s", fld, td.name);

        SQLiteDatabase db = datasource.getDatabase();

        Cursor cursor = db.rawQuery(sql, null);
        String sign = "";
        long local_id;

        // Reused for every row; all four values are overwritten before each insert.
        ContentValues cv = new ContentValues();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            sign = "";
            for (int i = 0; i < count_fields; i++) {
                sign += "|" + ((cursor.isNull(i)) ? "" : "\"" + cursor.getString(i) + "\"");
            }
            sign = DUtils.getMd5Sign(sign);

            //now write sign into database
            cv.put("table_id", table_id);
            local_id = cursor.getLong(0);
            cv.put("local_key", local_id);
            long remote_key = keys_holder.getRemoteKeyByLocalOne(td.name, local_id);
            cv.put("remote_key", remote_key);
            cv.put("sign", sign);
            db.insert("synchronization", null, cv);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Inserts server rows into one table. Autoincrement keys are left out so SQLite picks the
     * local id; foreign keys, including the stat table's key, are translated to local ids, so the
     * referenced table must be loaded first. Date stamps and text are both stored as strings.
     */
    void loadTable(TableDescription td, JSONArray elements) throws JSONException {
        int count = elements.length();
        int count_fields = td.fields.length;

        // Reused across rows; every non-autoincrement field is put again for each row, so no value
        // carries over.
        ContentValues cv = new ContentValues();

        for (int i = 0; i < count; i++) {
            JSONArray elm = elements.getJSONArray(i);

            for (int j = 0; j < count_fields; j++) {
                FieldDescription field = td.fields[j];
                if (field.fieldType == FieldDescription.FIELD_INT) {
                    if (field.autoincrement) {
                        //It's primary key as well, paired with the local key below
                    } else {
                        if (field.master != null) {
                            long local_master_key = keys.getLocalKeyByRemoteOne(field.master.owner.name, elm.getLong(j));
                            cv.put(field.name, local_master_key);
                        } else {
                            cv.put(field.name, elm.getLong(j));
                        }
                    }
                } else if (field.fieldType == FieldDescription.FIELD_DATESTAMP) {
                    cv.put(field.name, elm.getString(j));
                } else {
                    cv.put(field.name, elm.getString(j));
                }
            }

            //now insert row
            long possibly_inserted_key = datasource.getDatabase().insert(td.name, null, cv);

            // The remote key is taken from the first element of the row. A stat row has no key of
            // its own: its rowid is the local key of its word meaning.
            keys.add(td.name, elm.getLong(0), possibly_inserted_key);
        }
    }

    /**
     * Returns a new empty map on every call; callers load or fill it themselves.
     */
    public KeysHolder getKeyHolder() {
        return new KeysHolder();
    }

    /**
     * Returns the schema array itself, so callers share it with this object.
     */
    public TableDescription[] getDatabaseStructure() {
        return structure;
    }
}
