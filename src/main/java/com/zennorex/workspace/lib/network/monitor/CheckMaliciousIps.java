/*
 * Checks remote addresses against a prebuilt SQLite database shipped as an asset, and against a
 * server endpoint. The constructor copies the asset into private storage once and opens it
 * read-only. If that fails, the error is printed and the handle stays null, and checkLocally then
 * returns null. checkWithServer posts the addresses as JSON and maps each reply entry to a found
 * flag.
 */
package com.zennorex.workspace.lib.network.monitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennorex.workspace.lib.utils.BetterURLLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckMaliciousIps {
    private static final String ASSET_MALICIOUS_FILE = "malicious.db";
    private static final String LOCAL_DB_FILE = "local_malicious_network.db";
    private SQLiteDatabase mLocalSQLiteDatabase;
    private Context mContext;
    private String mRootAddress = null;

    public CheckMaliciousIps(Context pContext, String pRootAddress) {
        mRootAddress = pRootAddress;
        mContext = pContext;
        try {
            loadLocalDatabase();
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    private void loadLocalDatabase() throws IOException {
        File lLocalDB = new File(mContext.getFilesDir(), LOCAL_DB_FILE);
        // The asset is copied only when no local copy exists, so a later asset change does not
        // replace an existing file.
        if(!lLocalDB.exists()) {
            copyFromAsset();
        }
        mLocalSQLiteDatabase = SQLiteDatabase.openDatabase(lLocalDB.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    private void copyFromAsset() throws IOException {
        try (InputStream lInput = mContext.getAssets().open(ASSET_MALICIOUS_FILE);
             FileOutputStream lOutput = mContext.openFileOutput(LOCAL_DB_FILE, Context.MODE_PRIVATE)) {
            int lRead = 0;
            byte[] lBuffer = new byte[1024];

            while ((lRead = lInput.read(lBuffer)) != -1) {
                lOutput.write(lBuffer, 0, lRead);
            }
        } catch (IOException e) {
            // a partial copy would be opened as the database on every later run
            mContext.deleteFile(LOCAL_DB_FILE);
            // Rethrown so loadLocalDatabase skips opening and the constructor's catch sees the
            // failure.
            throw e;
        }
    }

    /**
     * Returns null when there is no database or no addresses. Otherwise it returns the ip value of
     * each matching row in malicious_links, which may be an empty array.
     */
    public String[] checkLocally(String[] pAllIPs) {
        String[] lIPs = null;
        if (mLocalSQLiteDatabase != null && pAllIPs != null && pAllIPs.length > 0) {

            String lQuery = "ip = ?";
            // Adds one placeholder per extra address. For three addresses the clause becomes "ip =
            // ? or ip = ? or ip = ?", bound to pAllIPs in order.
            for(int i = 0; i < pAllIPs.length - 1; i++) {
                lQuery += " or ip = ?";
            }
            Cursor lCursor = mLocalSQLiteDatabase
                    .query("malicious_links", null,
                            lQuery, pAllIPs, null, null, null);
            int lIdx = 0;
            lCursor.moveToPosition(-1);
            // Sized to the row count, so each row fills exactly one slot.
            lIPs = new String[lCursor.getCount()];
            while (lCursor.moveToNext()) {
                lIPs[lIdx++] = lCursor.getString(lCursor.getColumnIndexOrThrow("ip"));
            }
            lCursor.close();
        }
        return lIPs;
    }

    public void closeDB() {
        mLocalSQLiteDatabase.close();
    }


    /**
     * A null input gives null. Otherwise the addresses go as a JSON string array to the root
     * address plus "workspace/mal_ips_list", so the root must end with its own separator. Each
     * reply entry needs "ip" and "status" keys or a JSONException is thrown. A null response body
     * yields an empty map.
     */
    public HashMap<String, Boolean> checkWithServer(String[] pRemoteIPs) throws IOException, JSONException {
        if (pRemoteIPs == null)
            return null;
        HashMap<String, Boolean> lIPMapResults = new HashMap<String, Boolean>();
        String lMalIPsService = mRootAddress + "workspace/mal_ips_list";
        JSONArray lArray = new JSONArray();
        for (int i = 0; i < pRemoteIPs.length; i++) {
            lArray.put(pRemoteIPs[i]);
        }
        // Sent as JSON: as FORM, PostData would parse the array as a JSON object and always throw
        BetterURLLoader.BetterURLLoaderResponse lResponse = BetterURLLoader.PostData(lMalIPsService, lArray.toString(),
                BetterURLLoader.JSON, null);

        if (lResponse.response != null) {
            JSONArray lReturnArray = new JSONArray(lResponse.response);

            for (int i = 0; i < lReturnArray.length(); i++) {
                JSONObject lObject = lReturnArray.getJSONObject(i);
                String lIP = lObject.getString("ip");
                String lStatus = lObject.getString("status");
                // True only for a status of "found" in any case. A repeated ip keeps its last
                // entry.
                lIPMapResults.put(lIP, lStatus.equalsIgnoreCase("found"));
            }
        }
        return lIPMapResults;
    }
}
