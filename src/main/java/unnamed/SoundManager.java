/*
 * Plays MIDI tracks through up to 12 players held in static arrays. load fills the next slot, and
 * play, stop, stopAll and getCurrentTrack work on slot indexes. current holds the slot thought to
 * be playing, and getCurrentTrack clears it once the player has stopped on its own. Starting a
 * track always stops the current one first, so at most one slot is started through play at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
    private static SoundManager instance;
    private boolean enabled;
    public static int volume;
    /**
     * Slots indexed by the numbers load returns. playerTypes[i] is 2 for a realized MIDI player
     * and 0 for an empty slot, and play and stop act only on type 2.
     */
    private static Player[] players;
    private static int[] playerTypes;
    private static int count;
    /**
     * Index of the playing slot, or -1. It stays 0 until the first play or stop sets it.
     */
    private static int current;

    private SoundManager() {
        this.enabled = true;
        SoundManager.players = new Player[12];
        SoundManager.playerTypes = new int[12];
        // Starts at -1 so that the first load increments it to slot 0.
        SoundManager.count = -1;
    }

    public static final SoundManager getInstance() {
        if (SoundManager.instance == null) {
            SoundManager.instance = new SoundManager();
        }
        return SoundManager.instance;
    }

    /**
     * With checkCurrent set, it refreshes current and does nothing if a higher-numbered slot is
     * still playing, so lower slots cannot interrupt higher ones. Indexes of 12 or more, -1, or a
     * disabled manager are ignored.
     */
    public final void play(final int index, final boolean loop, final boolean checkCurrent) {
        if (index >= 12 || index == -1 || !this.enabled) {
            return;
        }
        if (checkCurrent) {
            this.getCurrentTrack();
            if (SoundManager.current > index) {
                return;
            }
        }
        // Stopping the old slot sets current to -1, and the next line then records the new index.
        this.stop(SoundManager.current);
        System.out.println("asoundindex" + (SoundManager.current = index) + "   " + index);
        try {
            switch (SoundManager.playerTypes[index]) {
                case 2: {
                    ((VolumeControl)SoundManager.players[index].getControl("VolumeControl")).setLevel(SoundManager.volume);
                    // A loop count of -1 repeats the track until it is stopped.
                    SoundManager.players[index].setLoopCount(loop ? -1 : 1);
                    SoundManager.players[index].start();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stop(final int index) {
        if (index >= 12 || index == -1) {
            return;
        }
        try {
            switch (SoundManager.playerTypes[index]) {
                case 2: {
                    SoundManager.players[index].stop();
                    break;
                }
            }
        }
        catch (Exception ex) {}
        SoundManager.current = -1;
    }

    /**
     * Returns the slot index, or -1 when the name is null, all 12 slots are used, the file
     * "<name>.mid" is missing or the player cannot be created.
     */
    public final int load(final String name) {
        // The counter advances before any check, so a failed load still uses up its index, whose
        // type stays 0.
        ++SoundManager.count;
        if (name == null) {
            return -1;
        }
        if (SoundManager.count == 12) {
            return -1;
        }
        final String fileName = name + ".mid";
        try {
            final byte[] loadBytes = Assets.getInstance().loadBytes(fileName);
            if (loadBytes == null) {
                return -1;
            }
            final Player player = Manager.createPlayer(new ByteArrayInputStream(loadBytes), "audio/midi");
            player.realize();
            SoundManager.players[SoundManager.count] = player;
            SoundManager.playerTypes[SoundManager.count] = 2;
            return SoundManager.count;
        } catch (Exception ex) {
            return -1;
        }
    }

    // a finished track clears the current index
    public final int getCurrentTrack() {
        // Any player state other than STARTED counts as finished. For example, a one-shot track
        // that has ended makes this return -1.
        if (SoundManager.current != -1) {
            switch (SoundManager.playerTypes[SoundManager.current]) {
                case 2: {
                    if (SoundManager.players[SoundManager.current].getState() != Player.STARTED) {
                        SoundManager.current = -1;
                        break;
                    }
                    break;
                }
            }
        }
        return SoundManager.current;
    }

    /**
     * Goes through every index load has handed out. Each stop skips indexes of 12 or more and
     * resets current to -1.
     */
    public final void stopAll() {
        for (int i = 0; i <= SoundManager.count; ++i) {
            this.stop(i);
        }
    }

    static {
        SoundManager.volume = 40;
    }
}
