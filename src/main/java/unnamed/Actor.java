package unnamed;

/**
 * The descriptor of one sound from /audio: its id, channel group, priority, format,
 * and where its data stands in the file.
 */
final class Actor {
    // Format codes of the third byte.
    private static final String[] MIME_TYPES = {"audio/x-wav", "audio/midi", "audio/amr", "audio/mpeg"};

    private final int id;
    private final int group;
    private final int priority;
    private final int type;
    private final boolean looping;
    private final boolean resumable;
    private final int sourceIndex;
    private final int dataOffset;

    /**
     * All fields are fixed at construction. looping becomes an endless loop count (-1) in
     * DefaultEntityHandler.
     */
    Actor(int id, int group, int priority, int type, boolean looping, boolean resumable, int sourceIndex, int dataOffset) {
        this.id = id;
        this.group = group;
        this.priority = priority;
        this.type = type;
        this.looping = looping;
        this.resumable = resumable;
        this.sourceIndex = sourceIndex;
        this.dataOffset = dataOffset;
    }

    int getId() {
        return id;
    }

    int getGroup() {
        return group;
    }

    // The group also decides how a queued event treats the sound: group 0 is the one that
    // plays on event.
    int getState() {
        return group;
    }

    int getPriority() {
        return priority;
    }

    String getMimeType() {
        // A format code past the end of the table falls back to the first entry, audio/x-wav,
        // rather than throwing.
        return MIME_TYPES[type < MIME_TYPES.length ? type : 0];
    }

    boolean isLooping() {
        return looping;
    }

    boolean isResumable() {
        return resumable;
    }

    /**
     * sourceIndex and dataOffset are only stored here. This class never reads the file itself.
     */
    int getSourceIndex() {
        return sourceIndex;
    }

    int getDataOffset() {
        return dataOffset;
    }
}
