/*
 * Holds only the PromptListener interface for stream metadata results; the class cannot be
 * instantiated.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * The earlier form of the stream metadata prompt, kept for its listener; ShoutcastMetadataTask
 * now does the work.
 */
public final class IcyMetadataTask {
    private IcyMetadataTask() {
    }

    public interface PromptListener {
        void onMetadata(ShoutcastMetadata metadata);

        /** Code -1 or -3: the text is kept as the last bad answer; -2: ignored. */
        void onError(String text, int code);
    }
}
