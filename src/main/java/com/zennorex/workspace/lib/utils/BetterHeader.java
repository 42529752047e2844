/*
 * Builds the ordered list of signature, udid, timestamp and cid headers that BetterURLLoader turns
 * into request headers.
 */
package com.zennorex.workspace.lib.utils;

import android.util.Pair;

import java.util.ArrayList;

public class BetterHeader {

    public static ArrayList<Pair<String,String>> PrepareHeader(String signature, String udid,
                                                               String timestamp, String cid){
        ArrayList<Pair<String,String>> list_header = new ArrayList<Pair<String, String>>();

        list_header.add(new Pair<String, String>("signature", signature));
        list_header.add(new Pair<String, String>("udid", udid));
        // timestamp is already a String, and String.valueOf turns a null timestamp into the text
        // "null". The other values are stored as given, nulls included.
        list_header.add(new Pair<String, String>("timestamp", String.valueOf(timestamp)));
        list_header.add(new Pair<String, String>("cid", cid));

        return list_header;
    }
}
