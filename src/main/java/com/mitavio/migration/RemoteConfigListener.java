package com.mitavio.migration;

/**
 * Told by Configuration when a fetched remote config has been activated.
 */
public interface RemoteConfigListener {
    void onValueChange();
}
