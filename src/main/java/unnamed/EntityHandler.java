package unnamed;

/**
 * The player of one sound. The game keeps one per loaded sound, starts and stops it
 * through the sound queue, and sets its volume from the level of the sound's group.
 */
abstract class EntityHandler {
    // A sound to start when this one has finished.
    EntityHandler followUp;

    /**
     * Called once, with the sound this player will play.
     */
    abstract void load(Actor sound);

    abstract Actor getSound();

    abstract boolean isActive(boolean includePaused);

    // Starts the sound at the given volume percent; false asks the caller to try again later.
    abstract boolean start(int value, int volume);

    abstract void stop(int value);

    abstract void update(int value, int volume);

    // Called every frame while the sound plays.
    abstract void update();

    abstract int getPriority();

    abstract boolean isFinishing();

    /**
     * DefaultEntityHandler returns the volume percent here.
     */
    abstract int getPosition();

    abstract void release();

    // The sound's group was switched on again.
    abstract void resume();

    abstract void setPlaying(boolean playing);

    // The application was paused.
    abstract void setActive(boolean paused);

    // The application was resumed.
    abstract void reset();

    abstract boolean isDone();

    abstract boolean isReady();

    /**
     * Event type and channel both come from the sound's group.
     */
    int getEventType() {
        return getSound().getGroup();
    }

    int getSoundId() {
        return getSound().getId();
    }

    int getChannel() {
        return getSound().getGroup();
    }
}
