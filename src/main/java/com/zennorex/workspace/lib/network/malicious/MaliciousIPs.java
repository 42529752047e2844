/*
 * Keeps a local SQLite table of flagged network addresses in step with a CSV list. The constructor
 * opens the writable database and fixes the CSV location in the app's private files directory.
 * download() then fills that file from the configured URL or, when no URL was given, from a
 * bundled asset. updateDB() replaces the table's rows with the file's parsed lines. updateDB()
 * sends a local broadcast on UPDATE_MAL_IPS_ACTION with UPDATING_EXTRA true before its work and
 * false after it. If download() has not yet produced the file, updateDB() sends only the two
 * broadcasts.
 */
package com.zennorex.workspace.lib.network.malicious;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.zennorex.workspace.lib.exception.BetterLoaderException;
import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MaliciousIPs {
    private static final String TAG = MaliciousIPs.class.getSimpleName();
    private static final String SERVER_CSV_MAL_IP_FILE = "mal_ip_csv";
    private static final String ASSET_MAL_CSV_FILE = "malicious_ips.csv";
    public static final String UPDATING_EXTRA = "updating";
    public static final String UPDATE_MAL_IPS_ACTION = "mal_ip_action";
    Context mContext;
    SQLiteDatabase mLocalSQLiteDatabase;
    File mCSVFile = null;
    String mCSVMalURL = null;

    public MaliciousIPs(Context pContext, String pCSVMalURL) {
        mContext = pContext;
        mCSVMalURL = pCSVMalURL;

        MaliciousNetworkSQLiteHelper lHelper = new MaliciousNetworkSQLiteHelper(mContext);
        mLocalSQLiteDatabase = lHelper.getWritableDatabase();

        // openFileOutput with this file's name also writes into getFilesDir(), so the asset copy
        // and the downloaded list land in this same file.
        mCSVFile = new File(mContext.getFilesDir(), SERVER_CSV_MAL_IP_FILE);
    }

    /**
     * Copies the bundled CSV in 1 KB chunks; MODE_PRIVATE truncates any earlier content rather
     * than appending.
     */
    private void copyDefaultMaliciousIPsDBFromAsset() throws IOException {
        InputStream lInput = mContext.getAssets().open(ASSET_MAL_CSV_FILE);
        FileOutputStream lOutput = mContext.openFileOutput(mCSVFile.getName(), Context.MODE_PRIVATE);

        int lRead = 0;
        byte[] lBuffer = new byte[1024];

        while ((lRead = lInput.read(lBuffer)) != -1) {
            lOutput.write(lBuffer, 0, lRead);
        }
        lInput.close();
        lOutput.close();
    }

    /**
     * Only an HTTP 200 reply replaces the file, so any other status keeps the previous list on
     * disk. The reply body is written as the bytes of its String form.
     */
    public void download() throws IOException, BetterLoaderException {
        if (mCSVMalURL != null) {
            BetterURLLoader.BetterURLLoaderResponse lResponse = BetterURLLoader.Load(mCSVMalURL, null);

            if (lResponse.responseCode == HttpURLConnection.HTTP_OK) {
                if (mCSVFile.exists()) {
                    mCSVFile.delete();
                }
                FileOutputStream lStream = new FileOutputStream(mCSVFile);
                lStream.write(lResponse.response.getBytes());
                lStream.close();
            }
        } else {
            copyDefaultMaliciousIPsDBFromAsset();
        }
    }

    public void updateDB() {
        startUpdating();

        if (mCSVFile != null && mCSVFile.exists()) {
            try (BufferedReader lReader = new BufferedReader(new FileReader(mCSVFile))) {
                String lLine = null;

                final String COMMA_SEP = ",";
                final String TIME = MaliciousNetworkSQLiteHelper.COLUMN_TIME;
                final String URL = MaliciousNetworkSQLiteHelper.COLUMN_URL;
                final String IP = MaliciousNetworkSQLiteHelper.COLUMN_IP;
                final String HOST = MaliciousNetworkSQLiteHelper.COLUMN_HOST;
                final String DESC = MaliciousNetworkSQLiteHelper.COLUMN_DESCRIPTION;
                final String REGISTRANT = MaliciousNetworkSQLiteHelper.COLUMN_REGISTRANT;
                final String NUM = MaliciousNetworkSQLiteHelper.COLUMN_NUMBER;
                final String ACTIVE = MaliciousNetworkSQLiteHelper.COLUMN_ACTIVE;
                final String TABLE = MaliciousNetworkSQLiteHelper.MAL_TABLE;
                final String COUNTRY = MaliciousNetworkSQLiteHelper.COLUMN_COUNTRY;

                String lBaseQuery = "INSERT INTO " + TABLE + " (" + TIME + COMMA_SEP + URL + COMMA_SEP + IP + COMMA_SEP +
                        HOST + COMMA_SEP + DESC + COMMA_SEP +
                        REGISTRANT + COMMA_SEP + NUM + COMMA_SEP + ACTIVE + COMMA_SEP + COUNTRY + ") values (";

                // The delete and every insert share one transaction, so old rows disappear only if
                // the whole file is read.
                mLocalSQLiteDatabase.beginTransaction();

                mLocalSQLiteDatabase.execSQL("DELETE FROM " + TABLE);
                while ((lLine = lReader.readLine()) != null) {
                    StringBuilder lFullQuery = new StringBuilder(lBaseQuery);

                    // Splitting happens on every comma with no quote handling. Trailing empty
                    // fields are dropped by String.split, so a line ending in empty columns can
                    // fall under the length check.
                    String lValues[] = lLine.split(COMMA_SEP);

                    // A row needs more than nine fields and a non-empty third field, which fills
                    // the ip column. Only the first nine fields are stored, with every double
                    // quote removed. For example, "a","b","" is skipped for having too few fields.
                    if (lValues.length > 9 && lValues[2].length() != 0) {
                        lFullQuery.append("?,?,?,?,?,?,?,?,?)");
                        lFullQuery.append(";");
                        // Values are bound as arguments so CSV content can't alter the statement
                        mLocalSQLiteDatabase.execSQL(lFullQuery.toString(), new Object[] {
                                lValues[0].replaceAll("\"", ""),
                                lValues[1].replaceAll("\"", ""),
                                lValues[2].replaceAll("\"", ""),
                                lValues[3].replaceAll("\"", ""),
                                lValues[4].replaceAll("\"", ""),
                                lValues[5].replaceAll("\"", ""),
                                lValues[6].replaceAll("\"", ""),
                                lValues[7].replaceAll("\"", ""),
                                lValues[8].replaceAll("\"", "")
                        });
                    }
                }
                // Reached only when reading finishes without an IOException. On an IOException the
                // transaction is never marked, so endTransaction rolls back the DELETE and the
                // earlier rows stay.
                mLocalSQLiteDatabase.setTransactionSuccessful();
            } catch (IOException io) {
                KLog.e(TAG, "unable to parse malicious ip csv", io);
            } finally {
                KLog.d(TAG, "done parsing csv file");
            }
            // Closes the transaction on both paths: it commits after setTransactionSuccessful, and
            // otherwise rolls back.
            mLocalSQLiteDatabase.endTransaction();
        }
        stopUpdating();
    }

    private void startUpdating() {
        Intent lIntent = new Intent(UPDATE_MAL_IPS_ACTION);
        lIntent.putExtra(UPDATING_EXTRA, true);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(lIntent);
    }

    private void stopUpdating() {
        Intent lIntent = new Intent(UPDATE_MAL_IPS_ACTION);
        lIntent.putExtra(UPDATING_EXTRA, false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(lIntent);
    }
}
