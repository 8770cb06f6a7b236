/*
 * Loads each MIDI resource in trackNames into a prefetched MMAPI Player with its VolumeControl,
 * and plays at most one track at a time. loadTracks fills the players and volumeControls arrays
 * index by index, so a track number is an index into trackNames. A resource that fails to load
 * leaves null slots, which the other methods tolerate. playTrack checks the shared
 * GameData.soundEnabled flag and deviceAvailable, both of which playerUpdate toggles on device
 * events.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer extends GameData implements PlayerListener {
    private Player[] players;
    private VolumeControl[] volumeControls;
    private boolean deviceAvailable;
    /**
     * With a single entry, 0 is the only valid track index.
     */
    public String[] trackNames = new String[] {"Intro.mid"};

    public MidiPlayer() {
        // Tracks are loaded before the flags are set, and the static soundEnabled is set to true
        // whatever it held before.
        this.loadTracks();
        GameData.soundEnabled = true;
        this.deviceAvailable = true;
    }

    public final void loadTracks() {
        int n = this.trackNames.length;
        this.players = new Player[n];
        this.volumeControls = new VolumeControl[n];
        int i = 0;
        while (i < n) {
            try {
                // If creation or setup throws, the slot stays null or holds a player left in
                // whatever state it reached. The listener and volume control are attached
                // afterwards, outside this try.
                this.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(this.trackNames[i]), "audio/midi");
                if (this.players[i] != null) {
                    this.players[i].realize();
                    this.players[i].prefetch();
                    this.players[i].setLoopCount(1);
                }
            } catch (Exception exception) {
            }
            if (this.players[i] != null) {
                this.players[i].addPlayerListener(this);
            }
            try {
                // For a null player this throws and is caught, leaving the volume control slot
                // null.
                this.volumeControls[i] = (VolumeControl) this.players[i].getControl("VolumeControl");
            } catch (Exception exception) {
            }
            ++i;
        }
    }

    public final void setVolume(int track, int volume) {
        try {
            // Exceptions from a null control or an index outside the arrays are swallowed, so a
            // failed volume change is silent.
            this.volumeControls[track].setLevel(volume);
        } catch (Exception exception) {
        }
    }

    /**
     * Stops the track only if it is currently STARTED. The second argument is ignored.
     */
    public final void stopTrack(int track, int unused) {
        if (this.players[track] != null && this.players[track].getState() == Player.STARTED) {
            try {
                this.players[track].stop();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Volume is applied first, even when the track ends up not playing. synchronized keeps the
     * running-track check and the start together across threads.
     */
    public final synchronized void playTrack(int track, int volume, int unused, int loopCount) {
        this.setVolume(track, volume);
        try {
            int i;
            boolean isPlaying = false;
            // Start is refused while any track is STARTED, so one playing track blocks all others,
            // including a replay of itself.
            for (i = 0; i < this.trackNames.length; ++i) {
                if (this.players[i] == null || this.players[i].getState() != Player.STARTED) continue;
                isPlaying = true;
                break;
            }
            if (isPlaying || this.players[track] == null || !GameData.soundEnabled || !this.deviceAvailable) {
                return;
            }
            try {
                // Only a REALIZED or PREFETCHED player is started. In MMAPI a loopCount of -1
                // repeats forever and 0 throws, which is caught here.
                if (this.players[track].getState() == Player.PREFETCHED || this.players[track].getState() == Player.REALIZED) {
                    this.players[track].setLoopCount(loopCount);
                    this.players[track].start();
                }
            } catch (Exception exception) {
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    public void playerUpdate(Player player, String eventType, Object eventData) {
        // Device loss disables sound globally and device recovery re-enables it, overriding any
        // earlier soundEnabled value. Other events are ignored.
        if (eventType == PlayerListener.DEVICE_UNAVAILABLE) {
            GameData.soundEnabled = false;
            this.deviceAvailable = false;
        } else if (eventType == PlayerListener.DEVICE_AVAILABLE) {
            GameData.soundEnabled = true;
            this.deviceAvailable = true;
        }
    }
}
