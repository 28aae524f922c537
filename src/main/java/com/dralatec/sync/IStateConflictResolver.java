package com.dralatec.sync;

import org.json.JSONObject;

/**
 * Decides how a conflict between the server's state and the local state ends.
 */
public interface IStateConflictResolver {

    enum ConflictResolveStrategy {
        REMOTE,
        LOCAL,
        CUSTOM
    }

    interface IStateConflictResolverCallback {
        /**
         * @param customState the state to use with {@link ConflictResolveStrategy#CUSTOM}
         */
        void onResolve(ConflictResolveStrategy strategy, JSONObject customState);
    }

    void resolveConflict(JSONObject remoteState, JSONObject currentState, JSONObject conflictState,
                         IStateConflictResolverCallback callback);

    /**
     * The default resolver: the server's state wins.
     */
    IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject remoteState, JSONObject currentState, JSONObject conflictState,
                                    IStateConflictResolverCallback callback) {
            callback.onResolve(ConflictResolveStrategy.REMOTE, null);
        }
    };
}
