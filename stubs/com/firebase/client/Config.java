// Stand-in for the Firebase realtime database client (in-process, per-URL JSON trees): client
// settings. The trees live in memory, so persistence is only a recorded flag.
package com.firebase.client;

public class Config {
    private boolean persistenceEnabled;

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public void setPersistenceEnabled(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }
}
