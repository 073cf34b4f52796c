/*
 * Plays audio resources through the Mobile Media API on a background thread, keeping the last
 * Player so that replaying the same resource reuses it. play resolves the requested MIME type to
 * one the device supports and records the location and type. It then releases the old Player only
 * if a different resource is requested, and starts a thread whose run either starts the loaded
 * Player or builds, realizes and starts a new one. Because _play and run share the object's
 * monitor, run waits until _play has returned. Any failure in run releases the Player and clears
 * loadedLocation, so the next request rebuilds it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable, PlayerListener {
	//Locations
	private String loadedLocation = "";
	private String loadedMimeType = "";
	private String location = "";
	private String mimeType = "audio/x-wav";
	//Media playing opion
	private boolean pendingPlay = false;
	private boolean collectOnRelease = true;
	//Other internals
	private Player player = null;
	private Thread thread = null;
	//Volume control
	private int volume = 100;
	private boolean volumeEnabled = false;
	//Loop count
	private int loopCount = 1;
	//Configuration
	private boolean listenerAttached = false;
	private boolean logEnabled = false;
	private String log = "";
	private long startTime = 0L;

	public final boolean play(String location, String preferredMimeType) {
		return _play(location, preferredMimeType, 1);
	}

	private synchronized boolean _play(String location, String preferredMimeType, int loopCount) {
		String mimeType;

		if ((mimeType = findSupportedType(preferredMimeType)) == null) {
			System.out.println("Unsupported mime-type: " + preferredMimeType);
			return false;
		}

		// location must be assigned before killPlayer runs, because killPlayer compares it with
		// loadedLocation to decide whether the current Player can be kept.
		this.location = location;
		this.mimeType = mimeType;
		this.loopCount = loopCount;
		killPlayer(false);
		this.thread = new Thread(this);
		this.thread.start();
		return true;
	}

	public final synchronized void run() {
		try {
			if (pendingPlay) {
				if (!this.location.equals(this.loadedLocation)) {
					createPlayer();
					this.player.realize();

					// A newly built Player skips setting the volume when the level is 100.
					if (volumeEnabled && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							((VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl")).setLevel(this.volume);
						} catch (Exception e) {
							System.out.println("Unable to set volume: " + e.toString());
						}
					}

					this.player.prefetch();
				}

				pendingPlay = false;
			} else {
				// For the resource already loaded, the volume is applied again whenever volume
				// control is enabled, even at 100, because setVolume may have changed it since the
				// Player was built.
				if (this.location.equals(this.loadedLocation)) {
					if (volumeEnabled) {
						System.out.println("Setting Volume to " + volume);
						try {
							((VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl")).setLevel(this.volume);
						} catch (Exception e) {
							System.out.println("Unable to set volume: " + e.toString());
						}
					}

					// For MIDI, setMediaTime is called before starting, and any exception from it
					// is ignored so playback still starts.
					if (this.loadedMimeType.equals("audio/midi") || this.loadedMimeType.equals("audio/mid")) {
						try {
							this.player.setMediaTime(-1);
						} catch (Exception e) {
						}
					}

					this.player.start();
				} else {
					createPlayer();
					this.player.realize();

					if (volumeEnabled && volume != 100) {
						System.out.println("Setting Volume to " + volume);
						try {
							((VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl")).setLevel(this.volume);
						} catch (Exception e) {
							System.out.println("Unable to set volume: " + e.toString());
						}
					}

					this.player.start();
				}
			}
		} catch (Exception e) {
			System.out.println("SoundManager.run(): " + e.toString());
			// Clearing loadedLocation makes the next request build a new Player instead of reusing
			// the failed one.
			this.loadedLocation = "";

			if (this.player != null) {
				try {
					this.player.stop();
				} catch (MediaException ee) {
				}

				this.player.deallocate();
				this.player.close();
				this.player = null;

				if (collectOnRelease) {
					System.gc();
				}
			}
		}
	}

	private void createPlayer() {
		InputStream stream = null;

		try {
			if (logEnabled) {
				log += "-- createPlayer --" + "\n";
				log += location + "\n";
				log += mimeType + "\n";
				log += "--------------------" + "\n";
			}

			// The resource is read from the class path. loadedLocation is updated only if Player
			// creation succeeds, and on failure the stream is closed here.
			stream = this.getClass().getResourceAsStream(this.location);
			this.player = Manager.createPlayer(stream, this.mimeType);

			if (listenerAttached)
				this.player.addPlayerListener(this);

			if (this.loopCount != 0 && this.loopCount != 1)
				this.player.setLoopCount(this.loopCount);

			this.loadedLocation = this.location;
			this.loadedMimeType = this.mimeType;
		} catch (Exception e) {
			System.out.println("SoundManager.createPlayer(): " + e.toString());

			try {
				if (stream != null) stream.close();
			} catch (IOException ee) {
			}

			if (this.player != null) {
				try {
					this.player.stop();
				} catch (MediaException ee) {
				}

				this.player.deallocate();
				this.player.close();
				this.player = null;

				if (collectOnRelease) {
					System.gc();
				}
			}
		}
	}

	private void killPlayer(boolean forceRelease) {
		try {
			// With forceRelease false, the Player is released only when a different resource is
			// requested. play passes false, so repeating a sound keeps its realized Player.
			if (this.player != null && (!this.location.equals(this.loadedLocation) || forceRelease)) {
				try {
					this.player.stop();
				} catch (MediaException e) {
				}

				this.player.deallocate();
				this.player.close();
				this.player = null;
				this.loadedLocation = "";
				this.loadedMimeType = "";

				if (collectOnRelease) {
					System.gc();
				}
			}
		} catch (Exception e) {
			System.out.println("SoundManager.killPlayer(): " + e.toString());
		}
	}

	private static String findSupportedType(String mimeType) {
		String[] supportedTypes;
		String preferredType;
		int i;

		// The type is lower-cased and trimmed, compared first against every supported type, then
		// against known aliases. For example, a request for audio/mp3 on a device that lists
		// audio/mpeg but not audio/mp3 returns audio/mpeg from the second loop. A null result
		// makes _play print a message and return false.
		preferredType = mimeType.toLowerCase().trim();
		supportedTypes = Manager.getSupportedContentTypes(null);

		for (i = 0; i < supportedTypes.length; i++) {
			if (preferredType.equals(supportedTypes[i])) {
				return supportedTypes[i];
			}
		}

		// No exact match, so look for a known alias of the requested type
		for (i = 0; i < supportedTypes.length; i++) {
			if (preferredType.equals("audio/mpeg") || preferredType.equals("audio/mp3")) {
				if (supportedTypes[i].equals("audio/mpeg") || supportedTypes[i].equals("audio/mp3") || supportedTypes[i].equals("audio/mpeg3") || supportedTypes[i].equals("audio/x-mpeg")) {
					return supportedTypes[i];
				}
			} else if (preferredType.equals("audio/x-wav")) {
				if (supportedTypes[i].equals("audio/wav")) {
					return supportedTypes[i];
				}
			} else if (preferredType.equals("audio/midi")) {
				if (supportedTypes[i].equals("audio/mid") || supportedTypes[i].equals("audio/x-midi")) {
					return supportedTypes[i];
				}
			} else if (preferredType.equals("audio/x-smaf")) {
				if (supportedTypes[i].equals("audio/mmf") || supportedTypes[i].equals("audio/x-mmf") || supportedTypes[i].equals("application/x-smaf") || supportedTypes[i].equals("application/x-smaf-audio") || supportedTypes[i].equals("application/vnd.smaf")) {
					return supportedTypes[i];
				}
			} else if (preferredType.equals("application/x-smaf-audio") || preferredType.equals("application/x-smaf-phrase")) {
				if (supportedTypes[i].equals("audio/mmf") || supportedTypes[i].equals("audio/x-mmf") || supportedTypes[i].equals("audio/x-smaf")) {
					return supportedTypes[i];
				}
			}
		}

		return null;
	}

	public final void setVolumeEnabled(boolean enabled) {
		volumeEnabled = enabled;
	}

	/**
	 * Clamps the level to the range 0 to 100 before storing it. Playback uses the level only when
	 * setVolumeEnabled(true) has been called.
	 */
	public final void setVolume(int volume) {
		if (volume > 100)
			volume = 100;
		if (volume < 0)
			volume = 0;

		this.volume = volume;
	}

	/**
	 * Called by a Player only if listenerAttached was true when createPlayer ran. It prints each
	 * state change and, when logging is on, appends it to log with the milliseconds elapsed since
	 * startTime.
	 */
	public final void playerUpdate(Player player, String currentState, Object eventData) {
		if (logEnabled) {
			log += currentState + " @ " + (System.currentTimeMillis() - startTime) + "ms\n";
		}

		System.out.println("SoundManager.currentState = " + currentState);
	}
}
