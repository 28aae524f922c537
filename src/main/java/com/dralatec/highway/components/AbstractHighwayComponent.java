/*
 * Turns a component's activity into highway traffic. onStart registers the component with the
 * shared event bus and shutdown unregisters it; mStarted makes repeated calls to either one a
 * no-op. Subclasses set mIHaveNeeds when the server wants metadata. While it is set,
 * shouldPreventEvents returns true and sendEvent first tries to push metadata from
 * retrieveComponentMeta before it forwards the event to DralatecHighway. generateConversionStats
 * merges the current state of every registered component into one JSON object and stamps it with a
 * time.
 */
package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.DralatecHighway;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHighwayComponent implements HighwayComponent {

    private static final String TAG = "DRALATEC AbstractHighwayComponent";

    /** The component is now waiting for needed meta-data. */
    protected boolean mIHaveNeeds         = false;
    /**
     * Tracks bus registration so that register and unregister each run once per start/stop cycle
     * rather than once per call.
     */
    protected boolean mStarted            = false;

    @Override
    public boolean shouldPreventEvents() {
        return mIHaveNeeds;
    }

    @Override
    public void onStart() {
        if (mStarted) {
            return;
        }

        mStarted = true;

        BusProvider.getInstance().register(this);
    }

    @Override
    public void shutdown() {
        if (!mStarted) {
            return;
        }

        mStarted = false;

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean trySendNeededMeta() {
        // Returns false when no metadata is pending, so the caller can tell that no send was
        // started.
        if (!mIHaveNeeds) {
            return false;
        }

        JSONObject metaData = retrieveComponentMeta();
        // The base retrieveComponentMeta returns null, so a component that doesn't override it
        // returns false here and mIHaveNeeds stays as it was.
        if (metaData != null) {
            DralatecHighway.getInstance().sendMetaData(
                    metaData,
                    new DralatecHighway.ISendMetaResponseHandler() {
                        @Override
                        public void success() {
                            // Needs are cleared only on a confirmed success. On error,
                            // trySendNeededMeta is called again, which re-reads the metadata and
                            // sends it again while mIHaveNeeds is still true.
                            mIHaveNeeds = false;
                        }

                        @Override
                        public void error() {
                            trySendNeededMeta();
                        }
                    }
            );
            // True means a send was started, not that it succeeded.
            return true;
        }

        return false;
    }


    @Override
    public void checkNeeded(List<String> needs) {
        // nothing to check really...
    }

    @Override
    public void addExtraInfoToHWJSON(JSONObject jsonObject) {
        // Nothing to do...
    }

    protected void sendEvent(String eventName, JSONObject extraInfo) {
        if (mIHaveNeeds) {
            trySendNeededMeta();
        }

        // The event is forwarded whether the metadata attempt above started, failed or was
        // skipped.
        DralatecHighway.getInstance().sendEvent(eventName, extraInfo, false);
    }


    /**
     * Generates metadata JSON
     * @return metadata JSON
     */
    protected JSONObject retrieveComponentMeta() {
        // Defaults to null, meaning "no metadata to send", which makes trySendNeededMeta return
        // false.
        return null;
    }

    protected JSONObject getCurrentComponentState() {
        // Null means the component adds nothing to generateConversionStats.
        return null;
    }

    protected JSONObject generateConversionStats() {

        JSONObject ret = new JSONObject();

        Collection<HighwayComponent> components =
                DralatecHighway.getInstance().getHighwayComponents();

        for (Iterator<HighwayComponent> iter = components.iterator(); iter.hasNext(); ) {
            HighwayComponent component = iter.next();
            // The cast requires every component returned by getHighwayComponents to extend this
            // class.
            AbstractHighwayComponent abstractComponent =
                    (AbstractHighwayComponent)component;

            JSONObject subStats = abstractComponent.getCurrentComponentState();
            if (subStats == null) { continue; }

            Iterator<String> statsKeyIter = subStats.keys();
            while (statsKeyIter.hasNext()) {
                String key = statsKeyIter.next();
                try {
                    // Keys are merged into one flat object, so a later component's key replaces an
                    // earlier one with the same name.
                    ret.put(key, subStats.get(key));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't get or set state value for key: " + key);
                }
            }

        }

        try {
            // Set after the merge, so it replaces any component state key named "convertedAt"; the
            // value is the current time in milliseconds.
            ret.put("convertedAt", Calendar.getInstance().getTimeInMillis());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't set convertedAt value.");
        }

        return ret;
    }
}
