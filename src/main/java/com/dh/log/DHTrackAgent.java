package com.dh.log;

/**
 * Tracks game events through DHLogger, under the tag that DHLogInit was built with.
 */
public final class DHTrackAgent {

    private static final DHTrackAgent instance = new DHTrackAgent();

    private DHTrackAgent() {
    }

    public static DHTrackAgent getInstance() {
        return instance;
    }

    public void event(String name, String json) {
        DHLogInit init = DHLogInit.built;
        // Before the build the tag is "", and the event is kept and posted later with that empty
        // tag.
        DHLogger.log(name, init == null ? "" : init.tag, json);
    }
}
