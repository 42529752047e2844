/*
 * Pairs one connection record with the app it belongs to. toString joins the two parts' own text
 * with a comma.
 */
package com.zennorex.workspace.lib.network.monitor;

import android.util.Pair;

import com.zennorex.active.shield.engine.model.App;

public class AppConnection {
    Pair<ConnectionInfo, App> mInfo;

    public AppConnection(ConnectionInfo pInfo, App pApp) {
        mInfo = new Pair<ConnectionInfo, App>(pInfo, pApp);
    }

    public Pair<ConnectionInfo,App> getInfo() {
        return mInfo;
    }

    @Override
    public String toString() {
        // Both halves are dereferenced, so neither may be null when printing.
        return mInfo.first.toString() + "," + mInfo.second.toString();
    }
}
