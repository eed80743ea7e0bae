package com.lansator.android.cm;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps presenters in memory across activity recreation. The saved state only carries the id under
 * which the presenter is kept; restoring hands it back once and forgets it.
 */
public class PresenterManager {

    private static final String PRESENTER_ID = "presenter_id";
    private static PresenterManager instance;

    private final Map<Long, BasePresenter<?, ?>> presenters = new HashMap<>();
    private long lastId = 0;

    public static synchronized PresenterManager getInstance() {
        if (instance == null) {
            instance = new PresenterManager();
        }
        return instance;
    }

    public synchronized void savePresenter(BasePresenter<?, ?> presenter, Bundle outState) {
        // A presenter saved again (the activity stopped without being recreated) keeps one entry.
        presenters.values().remove(presenter);
        long id = ++lastId;
        presenters.put(id, presenter);
        outState.putLong(PRESENTER_ID, id);
    }

    /**
     * Returns null when the bundle names no presenter or the process has been restarted since.
     */
    public synchronized BasePresenter<?, ?> restorePresenter(Bundle savedInstanceState) {
        return presenters.remove(savedInstanceState.getLong(PRESENTER_ID, 0));
    }
}
