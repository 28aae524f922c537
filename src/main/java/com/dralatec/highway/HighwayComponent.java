package com.dralatec.highway;

import org.json.JSONObject;

import java.util.List;

/**
 * A part of Highway that reports one module's doings to the server.
 */
public interface HighwayComponent {

    void onStart();

    void shutdown();

    /**
     * @return true while events should wait (e.g. the server still needs this component's meta-data)
     */
    boolean shouldPreventEvents();

    /**
     * @return true when a send of needed meta-data was started
     */
    boolean trySendNeededMeta();

    /**
     * @param needs what the server said it needs on connect
     */
    void checkNeeded(List<String> needs);

    void addExtraInfoToHWJSON(JSONObject jsonObject);
}
