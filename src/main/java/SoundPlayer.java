import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Single-channel sound player. Public calls only queue commands; the background thread applies
 * them in order, so Player calls never run on the caller's thread.
 */
class SoundPlayer
implements Runnable
{
	private static int lastIndex = -1;
	private static final int N_CHANNELS = 1;
	private static int masterVolume;
	private static int soundCount;

	private static boolean isInit;

	/** Raw sound data blobs, indexed by sound ID. */
	private static byte[][] sounds;
	/** Media type code for each sound. */
	private static int[] soundTypes;

	/** Player instances per channel. */
	private static Player[] players;
	/** Current sound index per channel (-1 = none). */
	private static int[] currentSound;
	/** Priority per channel. */
	private static int[] playPriority;
	/** Playback state per channel. */
	private static int[] playState;
	/** Volume per channel. */
	private static int[] volumes;
	/** Loop count per channel. */
	private static int[] loops;

	/** Command queue thread. */
	private static Thread thread;
	private static SoundPlayer instance;

	/** Command ring buffer: 7 commands of 5 values per channel. */
	private static int[] queue;
	private static int[] queueHead;
	private static int[] queueSize;
	/** Flag to prevent re-entrant command processing. */
	private static boolean processing;

	/** The dequeued command [cmd, sound, priority, volume, loopCount], with the queue size before dequeuing at index 5. */
	private static int[] command;

	/**
	 * Adds a command to the channel's ring buffer. Queued commands of the
	 * same type are cleared first; for commands 1 and 3 only those whose
	 * priority is not below the new one.
	 */
	private static synchronized void enqueue(int channel, int cmd, int sound, int priority, int volume, int loopCount) {
		if(!isInit) return;
		// A full ring drops its oldest entry to make room.
		if(queueSize[channel] == 7)
		{
			queueHead[channel] = (queueHead[channel] + 1) % 7;
			queueSize[channel]--;
		}
		int begin = queueHead[channel];
		int count = queueSize[channel];
		// Example: head 5 and size 3 give insert slot (5 + 3) % 7 = 1.
		int insertPos = (begin + count) % 7;
		for(int i = 0; i < count; i++)
		{
			// Walks the queued entries from newest to oldest; adding 7 keeps the modulo
			// non-negative. A cleared entry gets command 0, which run skips, but it still counts
			// toward the size.
			int scan = ((insertPos - i - 1) % 7 + 7) % 7;
			// Each channel owns 7 * 5 = 35 ints. Example: channel 0, slot 3 starts at index 15.
			int idx = channel * 7 * 5 + scan * 5;
			// For commands 1 and 3, a queued entry survives only if its priority is below the new
			// one.
			if(queue[idx] == cmd && (cmd != 3 && cmd != 1 || queue[idx + 2] >= priority))
				queue[idx] = 0;
		}

		int insertIdx = channel * 7 * 5 + insertPos * 5;
		queue[insertIdx] = cmd;
		queue[insertIdx + 1] = sound;
		queue[insertIdx + 2] = priority;
		queue[insertIdx + 3] = volume;
		queue[insertIdx + 4] = loopCount;
		queueSize[channel]++;
	}

	private static void enqueueCommand(int channel, int cmd, int sound, int priority, int volume, int loopCount)
	{ enqueue(channel, cmd, sound, priority, volume, loopCount); }

	/**
	 * Commands sent this way carry -1 in every argument. Since they are neither 1 nor 3, enqueue
	 * clears any queued command of the same type, so repeated stops or pauses collapse into the
	 * newest one.
	 */
	private static final void sendCommand(int channel, int cmd)
	{ enqueueCommand(channel, cmd, -1, -1, -1, -1); }

	/**
	 * Stores the queue size in buf[5] and, if the queue is not empty,
	 * moves the next command into buf[0..4].
	 */
	private static synchronized void dequeue(int channel, int[] buf)
	{
		// buf[5] holds the size before dequeuing, and run loops on it. When it is 0, buf[0..4]
		// still hold the previous command.
		buf[5] = queueSize[channel];
		if(queueSize[channel] > 0)
		{
			int idx = channel * 7 * 5 + queueHead[channel] * 5;
			System.arraycopy(queue, idx, buf, 0, 5);
			queueHead[channel] = (queueHead[channel] + 1) % 7;
			queueSize[channel]--;
		}
	}

	/**
	 * Initializes the sound system.
	 * Allocates per-channel state arrays and the command queue.
	 * Starts the background command-processing thread.
	 */
	static void init(int nChannels)
	{

		// The nChannels parameter is ignored
		players = new Player[N_CHANNELS];
		currentSound = new int[N_CHANNELS];
		playPriority = new int[N_CHANNELS];
		playState = new int[N_CHANNELS];
		volumes = new int[N_CHANNELS];
		loops = new int[N_CHANNELS];
		queue = new int[N_CHANNELS * 7 * 5];
		queueHead = new int[N_CHANNELS];
		queueSize = new int[N_CHANNELS];
		// Five command values plus the queue size that dequeue stores at index 5.
		command = new int[6];

		for(int i = 0; i < N_CHANNELS; i++)
		{
			// -1 marks no sound, so startPlayer's same-sound check cannot match a real index.
			currentSound[i] = -1;
			queueHead[i] = 0;
			queueSize[i] = 0;
		}

		// Eleven fixed slots, so loadSound and unloadSound indices must be 0 to 10.
		soundCount = 11;
		sounds = new byte[11][];
		soundTypes = new int[soundCount];
		masterVolume = 100;
		// Before this point, every queueing call and loadSound return without effect.
		isInit = true;
		instance = new SoundPlayer();
		thread = new Thread(instance);
		thread.start();
	}

	/**
	 * Loads raw sound data into a slot.
	 */
	static void loadSound(byte[] data, int type, int index, boolean b5)
	{
		if(!isInit) return;
		if(data == null || data.length <= 0) return;
		// The caller's array is stored as is, so later changes to it change the sound.
		sounds[index] = data;
		soundTypes[index] = type;
	}

	static boolean hasSound(int index)
	{
		if(sounds == null || index >= sounds.length || sounds[index] == null)
			return false;
		else
			return true;
	}

	/**
	 * Removes a sound from a slot and releases its data.
	 */
	static void unloadSound(int index)
	{
		if(!isInit) return;
		if(index < 0) return;
		// Only negative indices are rejected here.
		sounds[index] = null;
		// Dropping the last reference before gc lets the blob be reclaimed.
		System.gc();
	}

	/**
	 * Stops and releases resources on a channel. Enqueues cmd 2.
	 */
	static final void releaseChannel(int channel)
	{ enqueueCommand(0, 2, -1, -1, -1, -1); }

	/**
	 * Plays a sound on channel 0. Enqueues cmd 3 with a fixed volume
	 * of 100; channel and volume are ignored.
	 */
	static void playSound(int channel, int sound, int loopCount, int volume, int priority) {
		if(sound < 0) return;
		// The argument order matches the queue layout [3, sound, priority, volume, loops].
		enqueueCommand(0, 3, sound, priority, 100, loopCount);
	}

	/**
	 * Stops playback on a channel. Enqueues cmd 4.
	 */
	static final void stopChannel(int channel)
	{ sendCommand(0, 4); }

	/**
	 * Pauses playback on a channel. Enqueues cmd 5.
	 */
	static final void pauseChannel(int channel)
	{ sendCommand(0, 5); }

	/**
	 * Loads the sound data for the specified slot onto the player.
	 * If the channel is playing with a priority below the requested one,
	 * does nothing. If the same sound index is already loaded and the
	 * channel is not released, does nothing. Otherwise releases the
	 * previous player, creates a new player from the sound bytes,
	 * realizes and prefetches it, and marks the channel as ready.
	 */
	private static void startPlayer(int channel, int soundIndex, int priority) throws Exception
	{
		// playState: 0 released, 1 ready, 2 playing, 3 paused. A playing channel is taken over
		// only by a request whose priority value is equal or lower.
		if(playState[channel] == 2 && playPriority[channel] < priority) return;
		// Skip if same sound is already loaded and not released
		if(currentSound[channel] == soundIndex && playState[channel] != 0) return;

		// Release previous player (stops, deallocates, closes)
		releasePlayer(channel);
		// Lazy-create new player from the sound bytes
		if(players[channel] == null)
		{
			// An empty slot leaves the channel released with no player.
			if(sounds[soundIndex] == null) return;
			players[channel] = Manager.createPlayer(
					new ByteArrayInputStream(sounds[soundIndex]),
					GameCanvas.getContentType(soundTypes[soundIndex]));
		}

		if(players[channel] == null) return;
		// MMAPI requires this order: realize, then prefetch. Prefetching here keeps the later
		// start call short.
		players[channel].realize();
		players[channel].prefetch();
		// State 1 is what lets command 3 go on to start playback.
		playState[channel] = 1;
		currentSound[channel] = soundIndex;
	}

	/**
	 * Starts the background sound thread if it is not already running.
	 */
	static void startThread()
	{
		// Only starts a thread that exists and is not alive; init already starts it.
		if(thread != null && !thread.isAlive())
			thread.start();
	}

	/**
	 * Background thread run loop. Processes queued commands every 66ms,
	 * in order.
	 * Commands:
	 * - 1: load player (sound slot, priority)
	 * - 2: release player (free resources)
	 * - 3: play sound (sound index, priority, volume, loop count)
	 * - 4: stop playback and release the player
	 * - 5: pause playback (only if playing)
	 * - 6: resume playback (only if paused)
	 * A channel marked as playing whose player has stopped is marked ready again.
	 */
	public void run()
	{
		while(thread != null){
			// The flag keeps passes from overlapping, and is cleared only after every channel has
			// been drained.
			if(isInit && !processing)
			{
				processing = true;
				for(int i = 0; i < N_CHANNELS; i++)
				{
					dequeue(i, command);
					// An empty queue skips the finished-sound check below too, so a sound that
					// ended stays in state 2 until some command arrives.
					if(command[5] <= 0) continue;
					// A sound that has finished is set back to ready first, so it no longer blocks
					// requests with a higher priority value.
					if(playState[i] == 2)
					{
						boolean playing = false;
						try {
							playing = isPlaying(i);
						} catch (Exception e) {
						}
						if(!playing) playState[i] = 1;
					}
					// Drains the whole queue in one pass. command[5] becomes 0 when dequeue finds
					// the queue empty.
					while(command[5] > 0)
					{
						try
						{
							switch(command[0])
							{
							case 3: // play
								int sound = command[1];
								int priority = command[2];
								// The player level is volume * masterVolume / 100, so volume 50 at master
								// volume 100 gives 50.
								int volume = command[3];
								int loopCount = command[4];
								// If startPlayer declined, for example because of priority, the
								// state is not 1 and nothing starts.
								startPlayer(i, sound, priority);
								if(playState[i] != 1 || players[i] == null) break;
								// A loop count of 0 means loop forever, which the player receives
								// as -1.
								if(loopCount == 0)
									players[i].setLoopCount(-1);
								else
									players[i].setLoopCount(loopCount);
								((VolumeControl) ((Controllable)players[i]).getControl("VolumeControl")).setLevel((volume * masterVolume * 100) / 10000);
								// setLoopCount and the volume are applied while the player is
								// still prefetched, because MMAPI rejects setLoopCount on a
								// started player.
								players[i].start();
								// The channel state is recorded only after start returns; if start
								// throws, the catch leaves the state at 1.
								playState[i] = 2;
								volumes[i] = volume;
								loops[i] = loopCount;
								playPriority[i] = priority;
								currentSound[i] = sound;
								break;

							case 2: // releasePlayer
								releasePlayer(i);
								break;

							case 4: // stop
								if(players[i] != null)
								{
									players[i].stop();
									// releasePlayer then resets the state to 0 and the sound to
									// -1, so a stopped sound is reloaded on its next play.
									playState[i] = 1;
									releasePlayer(i);
								}
								break;

							case 5: // pause
								if(playState[i] == 2 && players[i] != null)
								{
									// In MMAPI, stop keeps the media position, so case 6 resumes
									// from the same point rather than restarting.
									players[i].stop();
									playState[i] = 3;
								}
								break;

							case 6: // resume
								if(playState[i] == 3 && players[i] != null)
								{
									players[i].start();
									playState[i] = 2;
								}
								break;

							case 1: // startPlayer
								startPlayer(i, command[1], command[2]);
								break;

							default:
								break;
							}

						}
						catch (Exception e) {
						}
						// Failures are swallowed by the catch above, and the next command is still
						// dequeued, so one bad command does not stall the queue.
						dequeue(i, command);
					}
				}

				processing = false;
			}
			try
			{
				// 66 ms gives about 15 passes a second; a command waits up to that long before it
				// takes effect.
				Thread.sleep(66L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns true if a channel is currently playing.
	 * For unused channels (null player), always returns false.
	 */
	protected static boolean isPlaying(int channel)
	{
		if(!isInit) return false;
		// Indices beyond the single channel report false instead of throwing.
		if(channel >= N_CHANNELS || players[channel] == null) return false;
		// 400 is Player.STARTED.
		return players[channel].getState() == 400;
	}

	/**
	 * Releases a player's resources (stops, deallocates, closes,
	 * sets reference to null), then resets the channel's playState
	 * and currentSound.
	 */
	private static void releasePlayer(int channel) throws Exception
	{
		if(!isInit) return;
		if(players[channel] != null)
		{
			// Stops, deallocates and closes in that order before dropping the reference.
			players[channel].stop();
			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;
			// Runs only when a player was actually closed.
			System.gc();
		}
		// The state is reset even when no player existed.
		playState[channel] = 0;
		currentSound[channel] = -1;
	}
}
