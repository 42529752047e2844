package com.belbefen.poseidon;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide "VPN running" state. DMVPNService sets it as the tunnel goes up and down, and the
 * screens read it and listen for changes.
 */
public class Setting {

    public interface Listener {
        void updateEnabled(boolean enabled);
    }

    private static Setting instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = false;

    private Setting() {
    }

    public static synchronized Setting getInstance(Context context) {
        if (instance == null) {
            instance = new Setting();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Listeners hear only real changes, on the caller's thread.
     */
    void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        for (Listener listener : listeners) {
            listener.updateEnabled(enabled);
        }
    }

    public void registerListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
