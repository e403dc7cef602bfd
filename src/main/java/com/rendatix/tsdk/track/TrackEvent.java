package com.rendatix.tsdk.track;

import java.util.HashMap;

/**
 * An event tracked under its name, with its fields as params.
 */
public abstract class TrackEvent {
    private final String name;
    protected final HashMap<String, Object> params = new HashMap<>();

    protected TrackEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
