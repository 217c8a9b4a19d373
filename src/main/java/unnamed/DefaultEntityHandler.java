/*
 * Wraps one MIDP Player for one sound. load builds the player from the loader's byte table with
 * the sound's MIME type, start rewinds and plays it at a volume percent, and pause and unpause
 * become Player.stop and Player.start. Any media failure sets the player to null, after which the
 * handler stays silent and reports itself as not playing. The end of a sound is found only by
 * polling: isActive and isDone compare the flags with the player's state.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound's bytes, from the table that the loader fills, with MIDP's media API.
 * Where the device cannot play it, the sound stays silent.
 */
final class DefaultEntityHandler extends EntityHandler {
    private Actor sound;
    private Player player;
    // The volume percent the sound was started with.
    private int volume;
    private boolean playing;
    private boolean paused;
    private boolean done;

    void load(Actor sound) {
        this.sound = sound;
        try {
            byte[] data = (byte[]) AppTHQLoot.soundData[sound.getId()];
            player = Manager.createPlayer(new ByteArrayInputStream(data), sound.getMimeType());
            player.realize();
            player.prefetch();
            // MIDP reads a loop count of -1 as endless repeats; 1 plays the sound once.
            player.setLoopCount(sound.isLooping() ? -1 : 1);
        } catch (Exception e) {
            // A null player marks the sound as unplayable; every later call checks for it before
            // touching the player.
            player = null;
        }
    }

    Actor getSound() {
        return sound;
    }

    boolean isActive(boolean includePaused) {
        // The end is checked only while unpaused, because a paused sound's player is stopped and
        // would look finished.
        if (playing && player != null && !paused && player.getState() != Player.STARTED) {
            // The player has reached its end.
            playing = false;
            done = true;
        }
        // With includePaused false, a paused sound counts as inactive.
        return playing && (includePaused || !paused);
    }

    boolean start(int value, int volume) {
        this.volume = volume;
        paused = false;
        done = false;
        if (player != null) {
            try {
                // Media time is in microseconds; rewinding to 0 makes each start play from the
                // beginning.
                player.setMediaTime(0);
                applyVolume();
                player.start();
            } catch (Exception e) {
                player = null;
            }
        }
        // A sound that cannot play ends at once.
        playing = player != null;
        // The result is true even when the sound cannot play, so the caller never retries it.
        return true;
    }

    void stop(int value) {
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    void update(int value, int volume) {
        this.volume = volume;
        applyVolume();
    }

    void update() {
        if (AppTHQLoot.isGroupPlaying(sound.getGroup())) {
            applyVolume();
        }
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // Group level times 25, capped at 100, then scaled by the start percent with integer
            // division: level 3 at 80% gives 75 * 80 / 100 = 60; level 5 gives 125, capped to 100.
            control.setLevel(Math.min(100, AppTHQLoot.getGroupLevel(sound.getGroup()) * 25) * volume / 100);
        }
    }

    int getPriority() {
        return sound.getPriority();
    }

    boolean isFinishing() {
        if (player == null) {
            return false;
        }
        long duration = player.getDuration();
        // 500000 microseconds is the last half second; an unknown duration is not above 0, so it
        // gives false.
        return duration > 0 && player.getMediaTime() > duration - 500000L;
    }

    /**
     * Returns the volume percent last passed to start or update, not a media time.
     */
    int getPosition() {
        return volume;
    }

    void release() {
        playing = false;
        if (player != null) {
            // After close the player is null, so isReady turns false and every later call skips
            // the media API.
            player.close();
            player = null;
        }
    }

    void resume() {
        if (playing) {
            // Only a sound still marked playing is unpaused.
            setActive(false);
        }
    }

    void setPlaying(boolean playing) {
        // The flag is inverted: true unpauses, false pauses.
        setActive(!playing);
    }

    void setActive(boolean paused) {
        // Without this guard, a repeated pause or unpause would call stop or start on the player
        // again.
        if (!playing || this.paused == paused) {
            return;
        }
        this.paused = paused;
        if (player != null) {
            try {
                if (paused) {
                    player.stop();
                } else {
                    player.start();
                }
            } catch (Exception e) {
            }
        }
    }

    void reset() {
        setActive(false);
    }

    boolean isDone() {
        // Polls the player first, so a sound that ended since the last check reports done.
        isActive(true);
        return done;
    }

    boolean isReady() {
        return player != null;
    }
}
