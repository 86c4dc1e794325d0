/*
 * Runs three jobs: per-instance sprite animation, a static queued sound layer over MIDP Players,
 * and static tiled layers ("cells") drawn through wrapping off-screen buffers. An instance picks a
 * sequence of a KeyCodes sprite with playSequence, advance steps frames by elapsed milliseconds,
 * and paint draws the current frame. Sound calls only append commands to a seven-slot ring per
 * player; processQueue, reached through tick, resumeAll or updateAll, runs them, and initPlayers
 * must come first. Cells need initCells then configureCell; drawLayer repaints only tiles newly
 * scrolled into a cell's buffer and blits it in up to four pieces.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Instance fields and methods animate one sprite; every static member belongs to the shared sound
 * and cell systems, so all animators see the same players and layers. The Runnable run method only
 * loops processQueue.
 */
class SpriteAnimator implements Runnable
{
	/**
	 * Anchor position handed to paintModule on each paint call.
	 */
	int x, y;
	/**
	 * Kept in the internal numbering produced by setTransform, not the value callers pass; see the
	 * mapping there.
	 */
	int transform;
	/**
	 * Sprite that supplies frame counts, frame delays and painting; null while no sequence is set.
	 */
	KeyCodes sequence;

	// current sequence being displayed
	int sequenceIndex;

	// current frame being displayed
	int frameIndex;

	// time spent on current frame
	public int frameTicks;

	// number of times we play the complete sequence
	int repeatsLeft;

	// set if animation is finished
	private boolean finished;

	/**
	 * When not -1, paint copies soundRefA into GameEngine.effectParams[12][1] before drawing;
	 * reset sets it to -1.
	 */
	int soundRefA;
	int soundRefB;

	// milliseconds per frame
	static int FRAME_MS = (1000 / 15);

	// frame mapping index
	int mappingIndex;

	// constants
	public static int NONE=-1;

	KeyCodes[] frames;
	private byte[] frameMapBytes;
	private short[] frameMapShorts;

	/**
	 * Number of simultaneous Players; every per-player array and the 3 × 7 × 5 command queue are
	 * sized from it.
	 */
	private static final int MAX_PLAYERS = 3;

	/**
	 * Master volume percent, set to 100 by initPlayers; getPlayerVolume divides by it.
	 */
	static int volumePercent;
	/**
	 * Number of sound slots (indices into soundData), not the number of Players, which is
	 * MAX_PLAYERS.
	 */
	static int playerCount;
	/**
	 * Set at the end of initPlayers; most sound methods return early while it is false.
	 */
	private static boolean ready;
	/**
	 * Encoded sound bytes per sound index, with the MIME type code in soundTypes; preparePlayer
	 * builds Players from them.
	 */
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static int[] soundDurations;
	private static String[] soundUrls;
	private static boolean loadingUrl;
	/**
	 * Current Player for each of the MAX_PLAYERS slots, or null once closePlayer has run.
	 */
	static Player[] players;
	static Player[] preloadedPlayers;
	private static long[] startTimes;
	/**
	 * Sound index loaded in each player slot, -1 when none; preparePlayer uses it to skip
	 * reloading the same sound.
	 */
	private static int[] playingIndex;
	/**
	 * End value passed with a play command; preparePlayer keeps a started sound whose stored value
	 * is below a new request's.
	 */
	private static int[] loopEndTicks;
	/**
	 * Per-player state as the code sets it: 0 closed, 1 prepared or stopped, 2 started, 3 paused.
	 */
	private static int[] playerState;
	private static int[] playVolume;
	private static int[] loopCount;
	private static Thread updateThread;
	private static SpriteAnimator updateTask;
	/**
	 * Flat ring buffers: player p, slot s (0 to 6) starts at p*35 + s*5 and holds the command id
	 * followed by four arguments.
	 */
	private static int[] commandQueue;
	private static int[] queueHead;
	/**
	 * Pending commands per player; dequeueCommand copies it into commandBuffer[5] before taking
	 * one.
	 */
	static int[] queueCount;
	private static boolean processing;
	/**
	 * Shared scratch for dequeueCommand: five command values plus the pending count at index 5, so
	 * two processQueue calls at once would overwrite each other's command.
	 */
	private static int[] commandBuffer;
	private static int[] volumeTrack;
	private static int[] panTrack;
	private static int[] effectTrack;
	private static int[] effectMask;
	private static boolean[] effectPending;
	private static int[] effectStep;
	private static int elapsedAccum;
	/**
	 * ADPCM step-index adjustment indexed by the three magnitude bits of a code; only the first
	 * eight entries are reached because decodeAdpcmBlock masks the code to 0..7 first.
	 */
	static final short stepIndexTable[] =
	{
		-1, -1, -1, -1, 2, 4, 6, 8,
		-1, -1, -1, -1, 2, 4, 6, 8,
	};
	/**
	 * ADPCM step sizes, 89 entries, which is why decodeAdpcmBlock clamps its index to 0..88.
	 */
	static final short stepSizeTable[] =
	{
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
		19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
		130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
		876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
		5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};
	private static boolean initialized;
	/**
	 * Number of cells; the static initializer sets 4 and every per-cell array is sized from it.
	 */
	private static int channelCount;
	private static int focusChannel;
	private static int secondaryChannel;
	private static int blendMode;
	/**
	 * Capacity of clipRects per cell, set in the static initializer.
	 */
	private static final int MAX_ENTRIES;

	/**
	 * Shared geometry: [0],[1] view width and height in pixels, [2] and [5] tile width and height;
	 * [3],[4],[6],[7] hold shifts and masks.
	 */
	static int[] cellSize;
	/**
	 * Per-cell state of 18 ints: [0],[1] visibility (both must be 1), [2],[3] size in tiles, [4]
	 * count of low tile bits that select a sequence, [5],[6] size in pixels, [7],[8] buffer size,
	 * [9]-[12] drawn first column, first row, last column, last row, [13],[14] scroll offset, [15]
	 * flags, [16],[17] extra offset added when drawing.
	 */
	static int[][] cellState;
	/**
	 * Per-cell layers: [0] 16-bit tile values, [1] flag values packed four 2-bit entries per byte.
	 */
	private static byte[][][] cellData;
	static Image[][] cellImages;
	static Graphics[][] cellGraphics;
	private static int[][] cellBounds;
	/**
	 * Rectangles of buffer areas redrawn since drawLayer last reset clipCount, as x, y, width,
	 * height in buffer pixels.
	 */
	private static int[][][] clipRects;
	/**
	 * Single count shared by all cells, though rectangles are stored per cell; drawLayer zeroes it
	 * before redrawing a cell that records redrawn areas.
	 */
	private static int clipCount;
	private static KeyCodes[] cellSprite;
	/**
	 * Per-cell sprite table; a tile value's low cellState[4] bits index it and the remaining bits
	 * give the module or frame.
	 */
	private static KeyCodes[][] cellSequences;
	/**
	 * Per-cell byte tables set by setCellTileData, indexed by sequence then tile number; read by
	 * getTileIndex.
	 */
	private static byte[][][] tileData;
	static byte[] tileDims;
	private static byte[] tileOffsets;
	static byte[][][][] tileDataAll;

	SpriteAnimator()
	{
		reset();
	}

	/**
	 * Leaves no sequence selected: setSequence calls playSequence(NONE, -1), which stores
	 * sequenceIndex -1, so paint and advance do nothing until playSequence is called with a real
	 * index.
	 */
	SpriteAnimator(KeyCodes sequence_, int x_, int y_)
	{
		reset();
		x = x_;
		y = y_;
		setSequence(sequence_);
	}

	/**
	* Reset all attributes.
	*/
	void reset()
	{
		x = 0;
		y = 0;
		sequenceIndex = NONE;
		frameIndex = 0;
		sequence = null;
		transform = 0;
		frameTicks = 0;
		repeatsLeft = 1;
		mappingIndex = -1;
		// Starting finished makes the next playSequence restart even when asked for the index
		// already stored.
		finished = true;
		if (0 != 0)
		{
			soundRefB = -1;
		}

		if (1 != 0)
		{
			soundRefA = -1;
		}
	}

	/**
	* Set main sequence for accessing frames.
	*/
	void setSequence(KeyCodes sequence_)
	{
		// A non-null sprite is armed with sequence NONE; the caller still has to choose an index
		// with playSequence.
		sequence = sequence_;
		if (sequence != null)
		{
			// play first sequence
			playSequence(NONE, -1);
		}
		else
		{
			sequenceIndex = NONE;
		}
	}

	/**
	* Play a sequence of frames.
	*/
	void playSequence(int seqIndex_, int repeats)
	{
		// reset only if we are not playing it
		if (finished || seqIndex_ != sequenceIndex)
		{
			// repeats is the total pass count: 1 gives repeatsLeft 0 and plays once, 3 gives two
			// extra passes, and 0 or -1 give a negative count that advance never decrements, so
			// the sequence loops and isFinished stays false. Calling again with the index already
			// playing keeps the frame and count unchanged.
			sequenceIndex = seqIndex_;

			// reset to first frame
			seekFrame(0);

			// num times we play sequence
			repeatsLeft = (repeats) - 1;

			finished = false;
		}
	}

	/**
	* Seek to a desired frame.
	* @param frame_ Number of the animation's frame to seek.
	* @return The number of the current frame.
	*/
	int seekFrame(int frame_)
	{
		// With no sequence the frame index is left as it was.
		if (sequenceIndex < 0)
		{
			return -1;
		}
		// Folds frame_ back by whole sequence lengths; with 4 frames, 9 becomes 5 then 1.
		for (int count = frameCount(); frame_ > count; frame_ -= count);
		frameIndex = frame_;
		frameTicks = 0;
		return frame_;
	}

	/**
	* Get the current frame being displayed.
	* @return Current frame being displayed.
	*/
	final int currentFrame()
	{
		if (sequence != null && sequenceIndex != NONE)
		{
			// Reports what KeyCodes.getModuleFlags returns for the current sequence and frame; -1
			// when no sprite or sequence is set.
			return sequence.getModuleFlags(sequenceIndex, frameIndex);
		}
		return -1;
	}

	/**
	* Set the screen position the sprite is painted at.
	*/
	void setPosition(int x_, int y_)
	{
		x = x_;
		y = y_;
	}

	/**
	* Set transformation for this sprite.
	*/
	final void setTransform(int value_)
	{
		// Swaps 1 and 2, 4 and 5, 6 and 7 and keeps 0 and 3; other values leave transform
		// unchanged. getTransform applies the same swap, so setTransform(1) stores 2 and
		// getTransform returns 1.
		switch (value_)
		{
			case 0: transform = 0 ; break;
			case 1: transform = 2 ; break;
			case 2: transform = 1 ; break;
			case 3: transform = 3 ; break;
			case 4: transform = 5 ; break;
			case 5: transform = 4 ; break;
			case 6: transform = 7 ; break;
			case 7: transform = 6 ; break;
		}
	}

	/**
	* Get transformation for this sprite.
	*/
	final int getTransform()
	{
		// Undoes the swap done by setTransform; returns -1 only if transform holds a value outside
		// 0 to 7.
		switch (transform)
		{
			case 0: return 0;
			case 1: return 2;
			case 2: return 1;
			case 3: return 3;
			case 4: return 5;
			case 5: return 4;
			case 6: return 7;
			case 7: return 6;
		}
		return -1;
	}

	/**
	* Number of frames in the current sequence.
	* @return The current sequence frame count.
	*/
	int frameCount()
	{
		if (sequenceIndex >= 0)
		{
			// Requires sequence to be non-null whenever sequenceIndex is not negative.
			return sequence.getAnimFrameCount(sequenceIndex);
		}
		return -1;
	}

	/**
	* Check if the animation is finished playing all frames.
	* @return True if all frames of the animation have been played; false otherwise.
	*/
	boolean isFinished()
	{
		if (sequenceIndex < 0)
		{
			return true;
		}
		// A negative repeatsLeft means endless looping, so the sequence is never reported
		// finished.
		if (repeatsLeft < 0)
		{
			return false;
		}
		return finished;
	}

	/**
	* Paint the current frame of the animation at its position.
	*/
	void paint()
	{
		// Nothing is drawn until a sequence index has been chosen; a finished sequence still draws
		// the frame it stopped on.
		if (sequenceIndex < 0)
		{
			return;
		}
		if (1 == 0)
		{
			if (finished)
			{
				return;
			}
		}

		if (0 != 0 || 1 != 0)
		{
			if (0 != 0 && soundRefB != -1 && soundRefB != 100)
			{
				GameEngine.initEffect(13, false);
				GameEngine.setEffectValue(soundRefB);

				if (1 != 0 && soundRefA != -1)
				{
					int value = soundRefA;
					GameEngine.effectParams[13][2] = value;
				}
			}
			else
			{
				if (1 != 0 && soundRefA != -1)
				{
					// Effect slot 12 is initialised and its parameter 1 receives soundRefA for the
					// paint below.
					GameEngine.initEffect(12, false);

					int value = soundRefA;
					GameEngine.effectParams[12][1] = value;
				}
			}
		}

		if (0 != 0)
		{
			applyFrameMapping();
		}

		if (mappingIndex != -1)
		{
			// The sprite's mapping id is swapped in only for this call and restored, so other
			// users of the shared sprite keep their own.
			int back = sequence.getMappingId();
			sequence.setMappingId(mappingIndex);
			sequence.paintModule(GameEngine.graphics, sequenceIndex, frameIndex, x, y, transform, 0, 0);
			sequence.setMappingId(back);
		}
		else
		{
			sequence.paintModule(GameEngine.graphics, sequenceIndex, frameIndex, x, y, transform, 0, 0);
		}

		if (0 != 0 || 1 != 0)
		{
			// Clears bits 0xF7E0 of GameEngine.effectFlags after each paint, whether or not an
			// effect was set above.
			GameEngine.effectFlags &= ~0xF7E0;
		}
	}

	/**
	* This method updates the current state of the animation depending 
	* on time passed and current sequence/frame.
	*/
	void advance(int elapsedTime_)
	{
		// has not started playing animation
		if (finished || sequenceIndex < 0)
		{
			return;
		}

		// Frame duration is the frame's delay units from getFrameId times FRAME_MS, which is
		// 1000/15 = 66 ms in integer arithmetic; 2 units last 132 ms.
		int milisiconds = sequenceIndex >= 0 ? sequence.getFrameId(sequenceIndex, frameIndex) * FRAME_MS : 0;
		// A frame with zero delay holds the animation: the method returns before adding elapsed
		// time, so frameTicks stays as it is.
		if (1 != 0 && milisiconds == 0)
		{
			// Ignore delays of 0
			return;
		}

		if (0 == 0)
		{
			// Catches up after a long step: while frameTicks covers the current frame's duration
			// it subtracts it and moves on, so several frames can pass in one call. With 132 ms
			// frames and frameTicks 300, two frames pass and 36 ms carry over. The loop also stops
			// on reaching a zero-delay frame.
			do
			{
				if (frameTicks < milisiconds)
				{
					break;
				}

				frameTicks -= milisiconds;
				if (frameIndex < (sequence.getAnimFrameCount(sequenceIndex) - 1))
				{
					frameIndex++;
				}
				else
				{
					// At the last frame with no repeats left the animation stops on that frame
					// instead of wrapping to 0.
					if (repeatsLeft == 0)
					{
						// set the end of the animation
						finished = true;
						break;
					}

					if (repeatsLeft > 0)
					{
						// decrement number of repeats
						repeatsLeft--;
					}

					// go to begin of animation
					frameIndex = 0;
				}

				milisiconds = sequenceIndex >= 0 ? sequence.getFrameId(sequenceIndex, frameIndex) * FRAME_MS : 0;
			}
			while (1 == 0 || milisiconds != 0);
		}
		else if (frameTicks >= milisiconds)
		{
			frameTicks -= milisiconds;
			if (frameIndex < (sequence.getAnimFrameCount(sequenceIndex) - 1))
			{
				frameIndex++;
			}
			else if (repeatsLeft == 0)
			{
				// set the end of the animation
				finished = true;
			}
			else
			{
				if (repeatsLeft > 0)
				{
					// decrement number of repeats
					repeatsLeft--;
				}

				// go to begin of animation
				frameIndex = 0;
			}
		}

		// Elapsed time is added after the checks above, so it only moves frames on the next call.
		frameTicks += elapsedTime_;
	}

	private final void applyFrameMapping()
	{
		if (0 != 0 && frames != null)
		{
			KeyCodes target = sequence;
			KeyCodes[] mapFrames = frames;
			byte[] mapBytes = frameMapBytes;
			short[] mapShorts = frameMapShorts;
			if (0 == 0)
			{
				GameEngine.assertTrue(false, "ASprite.SetFrameMappingData: you should enable sprite_useFrameMapping for using this functionality.");
			}

			if (0 != 0)
			{
				target.frameSprites = mapFrames;
				target.mappingPalettes = mapBytes;
				target.mappingFrameOffsets = mapShorts;
			}
		}
	}

	/**
	 * Paints a frame of sprite_ for a sprite whose frames are timed: frame_ is drawn as it stands
	 * at this tick.
	 */
	static void paintAnimated(int duration_, KeyCodes sprite_, int frame_, int x_, int y_, int flags_, int clipW_, int clipH_, boolean cached_)
	{
		sprite_.paintFrame(GameEngine.graphics, frame_, x_, y_, flags_, clipW_, clipH_);
	}

	/**
	 * Maps any int into 0..6, the slot range of one command ring: 9 gives 2 and -1 gives 6.
	 */
	private static final int wrapIndex7(int number)
	{
		while (number >= 7)
		{
			number -= 7;
		}
		while (number < 0)
		{
			number += 7;
		}
		return number;
	}

	private static void enqueueCommand(int num, int id, int int_, int int2, int int3, int int4)
	{
		// Calls made before initPlayers are dropped.
		if (!ready)
		{
			return;
		}

		int head = queueHead[num];
		int count = queueCount[num];
		// The tail slot is the first free one after the count commands that start at head.
		int tail = wrapIndex7(head + count);
		for (int i = 0; i < count; i++)
		{
			// drop earlier queued commands of the same kind
			int pos = (num * 7 * 5) + wrapIndex7(tail - i - 1) * 5;
			// Walks queued entries newest first. An older entry with the same id has its id set to
			// 0; for play (3) and prepare (1), an older entry whose argument 2 is below the new
			// one is kept instead.
			if (commandQueue[pos + 0] == id)
			{
				if (id == 3 || id == 1)
				{
					if (commandQueue[pos + 2] < int2)
					{
						continue;
					}
				}
				// The cancelled entry keeps its slot and still counts toward queueCount;
				// processQueue dequeues it and matches no case for id 0.
				commandQueue[pos + 0] = 0;
			}
		}

		int pos = (num * 7 * 5) + tail * 5;
		commandQueue[pos + 0] = id;
		commandQueue[pos + 1] = int_;
		commandQueue[pos + 2] = int2;
		commandQueue[pos + 3] = int3;
		commandQueue[pos + 4] = int4;
		queueCount[num]++;
	}

	private static synchronized void enqueueCommandSync(int num, int id, int int2, int int3, int int4, int int5)
	{
		enqueueCommand(num, id, int2, int3, int4, int5);
	}

	private static void enqueueCommandOrSync(int id, int int2, int int3, int int4, int int5, int int6)
	{
		if (0 != 0 && 1 != 0)
		{
			enqueueCommandSync(id, int2, int3, int4, int5, int6);
		}
		else
		{
			enqueueCommand(id, int2, int3, int4, int5, int6);
		}
	}

	private static final void enqueueSimpleCommand(int num, int id)
	{
		enqueueCommandOrSync(num, id, -1, -1, -1, -1);
	}

	private static void dequeueCommand(int num, int[] array)
	{
		// Writes the count before taking a command, so array[5] > 0 tells the caller that
		// array[0..4] were just filled; with an empty queue they keep their old contents.
		array[5] = queueCount[num];
		if (queueCount[num] > 0)
		{
			int pos = (num * 7 * 5) + queueHead[num] * 5;
			System.arraycopy(commandQueue, pos, array, 0, 5);
			queueHead[num] = wrapIndex7(queueHead[num] + 1);
			queueCount[num]--;
		}
	}

	private static synchronized void dequeueCommandSync(int num, int[] array)
	{
		dequeueCommand(num, array);
	}

	private static void dequeueCommandOrSync(int num, int[] array)
	{
		if ((0 != 0 && 1 != 0))
		{
			dequeueCommandSync(num, array);
		}
		else
		{
			dequeueCommand(num, array);
		}
	}

	static void initPlayers(int count_)
	{
		if (1 == 0)
		{
			return;
		}

		if (MAX_PLAYERS > 1 && 1 != 0)
		{
		}

		int i;
		// Calling again replaces every array, so earlier Players, queues and sound data are no
		// longer referenced here.
		players = new Player[MAX_PLAYERS];
		if (0 != 0)
		{
			preloadedPlayers = new Player[count_];
		}
		playingIndex = new int[MAX_PLAYERS];
		loopEndTicks = new int[MAX_PLAYERS];
		playerState = new int[MAX_PLAYERS];
		playVolume = new int[MAX_PLAYERS];
		loopCount = new int[MAX_PLAYERS];

		// 7 queued commands of 5 values per player
		commandQueue = new int[MAX_PLAYERS * 7 * 5];
		queueHead = new int[MAX_PLAYERS];
		queueCount = new int[MAX_PLAYERS];
		commandBuffer = new int[6];

		if (0 != 0)
		{
			volumeTrack = new int[MAX_PLAYERS * 3];
			panTrack = new int[MAX_PLAYERS * 3];
			effectTrack = new int[MAX_PLAYERS * 16 * 9];
			effectMask = new int[MAX_PLAYERS];
			effectPending = new boolean[MAX_PLAYERS];

			if (0 != 0)
			{
				effectStep = new int[MAX_PLAYERS];
			}

			// tracks
			for (i = 0; i < MAX_PLAYERS; i++)
			{
				effectMask[i] = 0;

				volumeTrack[(i * 3) + 0] = 0;
				panTrack[(i * 3) + 0] = 0;

				effectPending[i] = false;

				for (int j = 0; j < 16; j++)
				{
					int pos = ((i * 16) + j) * 9;
					effectTrack[pos + 0] = 0;
					effectTrack[pos + 3] = 127;
				}

				if (0 != 0)
				{
					effectStep[i] = 0;
				}
			}

			elapsedAccum = 0;
		}

		for (i = 0; i < MAX_PLAYERS; i++)
		{
			playingIndex[i] = -1;
			queueHead[i] = 0;
			queueCount[i] = 0;
		}
		playerCount = count_;
		// Sound slots are indexed 0 to count_ - 1 by loadSound, storeSound and play commands.
		soundData = new byte[playerCount][];
		soundTypes = new int[playerCount];
		if (0 != 0)
		{
			soundUrls = new String[playerCount];
		}
		if (0 != 0)
		{
			soundDurations = new int[playerCount];
			startTimes = new long[MAX_PLAYERS];
		}
		volumePercent = 100;
		// Set only after all arrays exist; enqueueCommand and the other guarded methods ignore
		// calls until then.
		ready = true;
		if (0 != 0)
		{
			updateTask = new SpriteAnimator();
			updateThread = new Thread(updateTask);
			updateThread.start();
		}
	}

	static void loadSound(String url_, int idx_, boolean needLoad) throws Exception
	{
		if (1 == 0)
		{
			return;
		}

		if (!ready)
		{
			return;
		}

		if (idx_ < 0)
		{
			return;
		}

		// Reads entry idx_ from the pack at url_ and stores it with the pack's current data type
		// as the sound's MIME type code.
		GameEngine.openPack(url_);
		storeSound(GameEngine.readPackData(idx_), GameEngine.packDataType, idx_, needLoad);
	}

	static void storeSound(byte[] sound, int nType, int idx_, boolean needLoad) throws Exception
	{
		if (1 != 0 && ready)
		{
			// Null or empty data is ignored, leaving any earlier sound in that slot.
			if (sound != null && sound.length > 0)
			{
				SpriteAnimator.soundData[idx_] = sound;
				SpriteAnimator.soundTypes[idx_] = nType;

				if (0 != 0 && needLoad)
				{
					if (0 != 0 && GameEngine.getMimeType(soundTypes[idx_]).compareTo("audio/x-wav") == 0 && isCompressedWav(soundData[idx_]))
					{
						// convert compressed WAV to PCM
						soundData[idx_] = convertToWav(soundData[idx_]);
					}
					SpriteAnimator.preloadedPlayers[idx_] = Manager.createPlayer(new ByteArrayInputStream(soundData[idx_]), GameEngine.getMimeType(soundTypes[idx_]));
					if (0 != 0)
					{
						SpriteAnimator.preloadedPlayers[idx_].realize();

						if (0 != 0)
						{
							SpriteAnimator.preloadedPlayers[idx_].prefetch();
						}
					}
					soundData[idx_] = null;
				}
			}
		}
	}

	/**
	* Stops currently playing sound (if currently there is any) in given player.
	*/
	static final void stopPlayer(int num_)
	{
		if (1 == 0)
		{
			return;
		}

		// Queues command 2, which processQueue turns into closePlayer: stop, deallocate and close.
		enqueueCommandOrSync(num_, 2, -1, -1, -1, -1);
	}

	/**
	* Plays a wave sound from the sounds array.
	* @param idx_ Id of the sound from sounds we want to play.
	*/
	static void playSound(int num_, int idx_, int volume_, int loops_, int loopTime_)
	{
		if (1 != 0)
		{
			// A negative sound index or a loop count of 0 is dropped; loops_ -1 reaches
			// startPlayer and goes to setLoopCount(-1), which MMAPI treats as endless.
			if (idx_ < 0 || loops_ == 0)
			{
				return;
			}

			// Argument order in the queue is sound index, end value, loops, volume, matching
			// startPlayer's parameters after the player id.
			enqueueCommandOrSync(num_, 3, idx_, loopTime_, loops_, volume_);
		}
	}

	/**
	* Stops and closes currently playing sound for given player.
	*/
	static final void releasePlayer(int num_)
	{
		if (1 == 0)
		{
			return;
		}

		// Queues command 4: stopPlayerNow stops the Player and then closes it through closePlayer.
		enqueueSimpleCommand(num_, 4);

		if (0 != 0)
		{
			resetEffectTrack(num_, true);
		}
	}

	/**
	* Pauses currently playing sound for given player.
	*/
	static final void pausePlayer(int num_)
	{
		if (1 == 0)
		{
			return;
		}

		// Queues command 5; pausePlayerNow acts only on a started player (state 2).
		enqueueSimpleCommand(num_, 5);
	}

	static final void resumePlayer(int num_)
	{
		if (1 == 0)
		{
			return;
		}

		// Queues command 6; resumePlayerNow acts only on a paused player (state 3).
		enqueueSimpleCommand(num_, 6);
	}

	private static void preparePlayer(int id, int index, int endMillis) throws Exception
	{
		if (1 == 0)
		{
			return;
		}

		// A started player is left alone when its stored end value is below endMillis, so the
		// request is dropped.
		if (playerState[id] == 2 && loopEndTicks[id] < endMillis)
		{
			// keep the sound that is playing
			return;
		}

		// Nothing to do when the same sound is already prepared, started or paused in this slot.
		if (playingIndex[id] == index && playerState[id] != 0)
		{
			return;
		}

		// The previous Player is closed before a new one is built for this slot.
		int oldSoundIndex = playingIndex[id];
		closePlayer(id);

		if (0 != 0)
		{
			players[id] = preloadedPlayers[index];
		}

		if (0 != 0 && players[id] == null && soundUrls[index] != null)
		{
			loadingUrl = true;
			players[id] = Manager.createPlayer(soundUrls[index]);
			loadingUrl = false;
		}

		// Create the sound player
		if (players[id] == null)
		{
			// With no stored bytes for the index the slot stays closed (state 0), and startPlayer
			// then returns without playing.
			if (soundData[index] == null)
			{
				return;
			}

			players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GameEngine.getMimeType(soundTypes[index]));
		}

		if (players[id] == null)
		{
			return;
		}

		if (0 == 0)
		{
			players[id].realize();
		}

		if (0 == 0)
		{
			players[id].prefetch();
		}

		// State 1 tells startPlayer the Player is realized and prefetched.
		playerState[id] = 1;
		playingIndex[id] = index;

		if (oldSoundIndex >= 0 && oldSoundIndex < playerCount && 0 != 0)
		{
			if (getPlayerState(oldSoundIndex) == 400)
			{
				preloadedPlayers[oldSoundIndex].stop();
			}
		}
	}

	private static void startPlayer(int id, int index, int endMillis, int loops, int volume) throws Exception
	{
		if (1 == 0)
		{
			return;
		}

		// Suspension is checked before and after preparation; if set afterwards, the prepared
		// player stays in state 1 without starting.
		if (GameEngine.suspended)
		{
			return;
		}

		// ensure this player is prepared for use...
		preparePlayer(id, index, endMillis);

		if (GameEngine.suspended)
		{
			return;
		}

		// Covers every early return of preparePlayer, including a kept started sound, whose state
		// is 2.
		if (playerState[id] != 1 || players[id] == null)
		{
			return;
		}

		// Loop count 0 maps to -1, which MMAPI Players treat as endless; other values go to
		// setLoopCount unchanged.
		if (loops == 0)
		{
			// loop indefinitely
			players[id].setLoopCount(-1);
		}
		else
		{
			players[id].setLoopCount(loops);
		}

		// set volume
		if (0 != 0)
		{
			VolumeControl volControl = (VolumeControl)players[id].getControl("VolumeControl");
			volControl.setLevel((volume * volumePercent * 100) / 10000);
		}

		// rewind
		if (1 != 0)
		{
			// Rewinds so a Player reused for the same sound starts from the beginning.
			players[id].setMediaTime(0);
		}

		players[id].start();

		// Records what updateEffects and preparePlayer read later: state, volume, loop count, end
		// value and sound index.
		playerState[id] = 2;
		playVolume[id] = volume;
		loopCount[id] = loops;
		loopEndTicks[id] = endMillis;
		playingIndex[id] = index;
		if (0 != 0)
		{
			startTimes[id] = System.currentTimeMillis();
		}
	}

	/**
	* Sets the master volume.
	*/
	static void setMasterVolume(int percent_)
	{
		if (1 == 0)
		{
			return;
		}

		if (!ready)
		{
			return;
		}

		// Stores the master percent, then reapplies each slot's last volume through
		// setPlayerVolume; exceptions are swallowed.
		volumePercent = percent_;
		try
		{
			for (int i = 0; i < MAX_PLAYERS; i++)
			{
				setPlayerVolume(i, playVolume[i]);
			}
		}
		catch (Exception exception)
		{
		}
	}

	static int getPlayerVolume(int num_)
	{
		if (1 == 0)
		{
			return 0;
		}

		if (!ready)
		{
			return 0;
		}

		try
		{
			if (players[num_] == null)
			{
				return 0;
			}

			VolumeControl volControl = (VolumeControl)players[num_].getControl("VolumeControl");
			// Inverts the master scaling: level × 10000 / (master × 100). Level 40 with master 80
			// gives 50. A master of 0 throws ArithmeticException, which the catch turns into 0.
			return (volControl.getLevel() * 100 * 100) / (volumePercent * 100);
		}
		catch (Exception exception)
		{
		}
		return 0;
	}

	/**
	* Sets the given player volume.
	*/
	static void setPlayerVolume(int num_, int percent_)
	{
		if (1 == 0)
		{
			return;
		}

		if (!ready)
		{
			return;
		}

		if (players[num_] == null)
		{
			return;
		}

		try
		{
			if (players[num_] != null && 0 != 0)
			{
				VolumeControl volControl = (VolumeControl)players[num_].getControl("VolumeControl");
				volControl.setLevel((percent_ * volumePercent * 100) / 10000);
			}
		}
		catch (Exception exception)
		{
		}
	}

	private static void stopPlayerNow(int num_) throws Exception
	{
		if (players[num_] == null)
		{
			return;
		}

		// State 1 is set briefly; closePlayer then resets it to 0 and clears the sound index.
		players[num_].stop();
		playerState[num_] = 1;

		if (1 != 0)
		{
			closePlayer(num_);
		}

		if (0 != 0)
		{
			// reset start time
			startTimes[num_] = 0;
		}
	}

	private static void pausePlayerNow(int num_) throws Exception
	{
		// Only a started player can pause; state 3 marks it for resumePlayerNow.
		if (playerState[num_] != 2)
		{
			return;
		}

		if (players[num_] == null)
		{
			return;
		}

		players[num_].stop();
		playerState[num_] = 3;
	}

	private static void resumePlayerNow(int num_) throws Exception
	{
		// Only a paused player resumes; other states are left unchanged.
		if (playerState[num_] != 3)
		{
			return;
		}

		if (players[num_] == null)
		{
			return;
		}

		players[num_].start();
		playerState[num_] = 2;
	}

	/**
	 * Runs processQueue on the calling thread so queued commands take effect now.
	 */
	static void resumeAll()
	{
		if (0 != 0)
		{
			if (updateThread != null && !updateThread.isAlive())
			{
				updateThread.start();
			}
		}
		else
		{
			// ensure we process any commands
			processQueue();
		}
	}

	private static void processQueue()
	{
		if (1 == 0)
		{
			return;
		}

		if (!ready)
		{
			return;
		}

		if (0 != 0)
		{
			if (processing)
			{
				return;
			}
			processing = true;
		}

		// Handles players in slot order; each slot's whole queue is drained before the next slot.
		for (int playerId = 0; playerId < MAX_PLAYERS; playerId++)
		{
			dequeueCommandOrSync(playerId, commandBuffer);
			if (commandBuffer[5] > 0)
			{
				// check if is playing
				if (playerState[playerId] == 2)
				{
					// check if still playing
					boolean isPlaying = false;
					try
					{
						isPlaying = isPlayerPlaying(playerId);
					}
					catch (Exception exception)
					{
					}
					// A sound that ended on its own is marked 1, so preparePlayer no longer treats
					// it as started and a new play command can replace it.
					if (!isPlaying)
					{
						playerState[playerId] = 1;
					}
				}

				// run every queued command of this player
				while (commandBuffer[5] > 0)
				{
					// Each command's exception is caught separately so one failing Player call
					// does not leave the rest of the queue pending.
					try
					{
						// Entries cancelled by enqueueCommand have id 0 and match no case.
						switch (commandBuffer[0])
						{
							case 1:
								preparePlayer(playerId, commandBuffer[1], commandBuffer[2]);
								break;
							case 2:
								closePlayer(playerId);
								break;
							case 3:
								// The queued order is id, sound, end time, loops, volume, as
								// startPlayer takes them.
								startPlayer(playerId, commandBuffer[1], commandBuffer[2], commandBuffer[3], commandBuffer[4]);
								break;
							case 4:
								stopPlayerNow(playerId);
								break;
							case 5:
								pausePlayerNow(playerId);
								break;
							case 6:
								resumePlayerNow(playerId);
								break;
						}
					}
					catch (Exception exception)
					{
					}
					dequeueCommandOrSync(playerId, commandBuffer);
				}
			}

			if (0 != 0)
			{
				updateEffects(playerId);
			}
		}
		if (0 != 0)
		{
			processing = false;
		}
	}

	/**
	 * Drains the queues about every 58 ms (1000/17) until updateThread is null; exceptions from
	 * sleeping are ignored.
	 */
	public void run()
	{
		while (updateThread != null)
		{
			// try to clear all commands
			processQueue();

			// sleep a bit
			try
			{
				if (0 != 0 && 1 == 0)
				{
					synchronized(GameEngine.lock)
					{
						if (GameEngine.suspended)
						{
							wait();
						}
					}
				}

				// sleep until next frame
				Thread.sleep(1000 / 17);
			}
			catch (Exception exception2)
			{
			}
		}
	}

	protected static boolean isPlayerPlaying(int num_)
	{
		if (1 != 0 && ready)
		{
			if (num_ >= MAX_PLAYERS)
			{
				return false;
			}

			if (players[num_] == null)
			{
				return false;
			}

			if (0 != 0)
			{
				int soundIndex = getPlayerSoundIndex(num_);
				if (soundIndex < 0)
				{
					return false;
				}

				if (loopCount[num_] != 0)
				{
					if ((System.currentTimeMillis() - startTimes[num_]) > (soundDurations[soundIndex] * loopCount[num_]))
					{
						return false;
					}
				}
			}
			else
			{
				// 400 is Player.STARTED; a realized, prefetched or closed Player counts as not
				// playing.
				if (players[num_].getState() != 400)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	* Check that a player has stopped playing.
	*/
	static boolean isPlayerDone(int num_)
	{
		return !isPlayerPlaying(num_);
	}

	/**
	 * Queries preloadedPlayers, not players, and returns -1 when no preloaded Player exists for
	 * the index.
	 */
	static int getPlayerState(int num_)
	{
		if (1 != 0 && ready)
		{
			if (num_ >= 0 && num_ < playerCount && preloadedPlayers != null && preloadedPlayers[num_] != null)
			{
				return preloadedPlayers[num_].getState();
			}
			return -1;
		}
		return -1;
	}

	private static void closePlayer(int num_) throws Exception
	{
		if (1 == 0)
		{
			return;
		}

		if (!ready)
		{
			return;
		}

		// Stop, deallocate and close run in that order; a Player call that throws leaves the slot
		// reference and state as they were and passes the exception to the caller.
		if (players[num_] != null)
		{
			// stop player
			players[num_].stop();
			if (0 == 0)
			{
				// free resources
				players[num_].deallocate();
			}

			if (0 == 0)
			{
				players[num_].close();
			}
			else
			{
				// close the player only if it is not a preloaded one
				int index = playingIndex[num_];

				if (index < 0 || preloadedPlayers[index] == null)
				{
					players[num_].close();
				}
			}

			// clear reference
			players[num_] = null;

			if (1 != 0)
			{
				// Requests garbage collection after each closed Player.
				System.gc();
			}
		}

		// clean flag
		playerState[num_] = 0;
		// Reset even when the slot had no Player, so a closed slot always reads as state 0 with no
		// sound.
		playingIndex[num_] = -1;
	}

	/**
	 * Queues a stop-and-close for every slot, then drains the queues at once through resumeAll, so
	 * all slots are stopped and closed before it returns unless a Player call throws or
	 * initPlayers has not run.
	 */
	static void updateAll()
	{
		// close all players
		for (int i = 0; i < MAX_PLAYERS; i++)
		{
			releasePlayer(i);
		}

		if (0 == 0)
		{
			resumeAll();
		}
		else
		{
			if (GameEngine.suspended)
			{
				processQueue();
			}
		}
	}

	/**
	* Get current sound index of given player.
	*/
	static int getPlayerSoundIndex(int num_)
	{
		if (!ready)
		{
			return -1;
		}
		if (playingIndex != null)
		{
			return playingIndex[num_];
		}
		return -1;
	}

	/**
	 * Media time in microseconds as MMAPI reports it; an empty slot throws NullPointerException,
	 * which the catch turns into -1.
	 */
	static long getMediaTime2(int num_)
	{
		if (!ready)
		{
			return -1;
		}
		try
		{
			return players[num_].getMediaTime();
		}
		catch (Exception exception)
		{
		}
		return -1;
	}

	static boolean sendMidiEvent(int num_, int channel, int value_)
	{
		if (!ready)
		{
			return false;
		}
		if (0 != 0)
		{
			// update tracked values
			int pos = (num_ * 16 + channel) * 9;

			effectTrack[3 + pos] = value_;
		}
		if (1 != 0)
		{
			MIDIControl midi = (MIDIControl)players[num_].getControl("MIDIControl");
			if (midi != null)
			{
				// Sends a control change (status 0xB0 with the channel in the low nibble) for
				// controller 7 with value_; a Player without MIDIControl returns false.
				midi.shortMidiEvent(0xB0|channel, 7 /* Channel Volume */, value_);
				return true;
			}
		}
		return false;
	}

	static int getTempo(int num_)
	{
		if (!ready)
		{
			return -1;
		}
		if (1 != 0)
		{
			try
			{
				// TempoControl reports tempo in milli-beats per minute, so 120 bpm reads as
				// 120000; -1 when the control is missing or any call throws.
				TempoControl tempoControl = (TempoControl)players[num_].getControl("TempoControl");
				if (tempoControl == null)
				{
					return -1;
				}

				return tempoControl.getTempo();
			}
			catch (Exception exception)
			{
				return -1;
			}
		}
		return -1;
	}

	static boolean setTempo(int num_, int tempo_)
	{
		if (!ready)
		{
			return false;
		}
		if (1 != 0)
		{
			// Returns false when the Player offers no TempoControl.
			TempoControl tempoControl = (TempoControl)players[num_].getControl("TempoControl");
			if (tempoControl != null)
			{
				tempoControl.setTempo(tempo_);
				return true;
			}
		}
		return false;
	}

	static long getDuration2(int num_)
	{
		if (!ready)
		{
			return 0;
		}
		if (1 != 0)
		{
			// MMAPI duration in microseconds, -1 when unknown.
			return players[num_].getDuration();
		}
		return 0;
	}

	/**
	 * Volume track of a player: three ints at num_*3 holding type, target and speed.
	 */
	private static void setVolumeTrack(int e_, int num_, int int_, int int2)
	{
		if (0 != 0)
		{
			int pos = num_ * 3;
			volumeTrack[pos + 0] = e_;
			volumeTrack[pos + 1] = int_;
			volumeTrack[pos + 2] = int2;
		}
	}

	/**
	 * Tempo track of a player, same layout as the volume track; type 1 keeps the stored target and
	 * speed.
	 */
	private static void setPanTrack(int e_, int num_, int int_, int int2)
	{
		if (0 != 0)
		{
			int pos = num_ * 3;
			panTrack[pos + 0] = e_;
			if (e_ != 1)
			{
				panTrack[pos + 1] = int_;
				panTrack[pos + 2] = int2;
			}
		}
	}

	/**
	 * Nine ints per player and channel at (num_channel*16 + i)*9; types 0 and 1 clear the
	 * channel's bit in effectMask and keep value and speed, other types store them and set the
	 * bit.
	 */
	private static void setEffectTrack(int effect_type, int num_channel, int i, int value, int speed)
	{
		if (0 != 0)
		{
			int pos = (num_channel * 16 + i) * 9;
			effectTrack[pos + 0] = effect_type;
			if (effect_type == 0 || effect_type == 1)
			{
				// remove from mask
				effectMask[num_channel] &= ~(1 << i);
			}
			else
			{
				effectTrack[pos + 1] = value;
				effectTrack[pos + 2] = speed;

				// add to mask
				effectMask[num_channel] |= (1 << i);
			}
		}
	}

	/**
	 * Clears the volume and tempo tracks; with remove_all, also resets all 16 channel tracks to
	 * type 0.
	 */
	static void resetEffectTrack(int num_channel, boolean remove_all)
	{
		if (0 != 0)
		{
			setVolumeTrack(0, num_channel, 0, 0);
			setPanTrack(0, num_channel, 0, 0);
			if (remove_all)
			{
				for (int j = 0; j < 16; j++)
				{
					setEffectTrack(0, num_channel, j, 0, 0);
				}
			}
		}
	}

	/**
	 * For types 6 and 7 sets the type from vol_track and draws a new countdown into entry 8 from
	 * the range in entries 4,5 or 6,7.
	 */
	private static void refreshEffect(int num_, int e_, boolean vol_track)
	{
		if (0 != 0)
		{
			int pos = (num_ * 16 + e_) * 9;
			switch (effectTrack[pos + 0])
			{
				case 6:
				case 7:
					if (vol_track)
					{
						effectTrack[pos + 0] = 6;
						effectTrack[pos + 8] = GameEngine.random(effectTrack[pos + 4], effectTrack[pos + 5] + 1);
					}
					else
					{
						effectTrack[pos + 0] = 7;
						effectTrack[pos + 8] = GameEngine.random(effectTrack[pos + 6], effectTrack[pos + 7] + 1);
					}
					break;
			}
		}
	}

	private static void updateEffects(int num_)
	{
		if (0 != 0)
		{
			elapsedAccum += GameEngine.frameTime;
			if (elapsedAccum < 0)
			{
				return;
			}

			int elapsedTime = elapsedAccum;

			elapsedAccum = 0;

			long mediaTime = getMediaTime2(num_);
			// Media time is in microseconds and elapsedTime in milliseconds, so ×1000 compares
			// like units: a position inside the last step means the sound has just started or
			// looped, which sets effectPending.
			if (mediaTime >= 0 && mediaTime <= (elapsedTime * 1000))
			{
				effectPending[num_] = true;
			}

			try
			{
				if (!isPlayerPlaying(num_))
				{
					if (0 != 0 && !GameEngine.suspended && loopCount[num_] == 0 && effectStep[num_] < 3)
					{
						// Restarts a sound meant to loop forever once it is found stopped: step 0
						// notes it was started, step 1 stops it, step 2 starts it again with loops
						// 0, and step 3 holds until the player is seen playing and the step resets
						// to 0.
						switch (effectStep[num_])
						{
							case 0:
								if (playerState[num_] == 2)
								{
									effectStep[num_] = 1;
									effectPending[num_] = true;
								}
								break;
							case 1:
								// stop player
								effectStep[num_] = 2;
								players[num_].stop();
								playerState[num_] = 1;
								if (0 != 0)
								{
									startTimes[num_] = 0;
								}
								break;
							case 2:
								// restart it looping
								startPlayer(num_, playingIndex[num_], loopEndTicks[num_], 0, playVolume[num_]);
								effectStep[num_] = 3;
								break;
						}
					}
					return;
				}
			}
			catch (Exception exception)
			{
				return;
			}

			if (0 != 0)
			{
				effectStep[num_] = 0;
			}

			// do volume
			int pos = num_ * 3;
			int type = volumeTrack[pos + 0];

			if (type != 0 && type != 1)
			{
				// do fade
				int dest_volume = volumeTrack[pos + 1];
				int vol;
				try
				{
					int current = getPlayerVolume(num_);
					// Fade step is speed × elapsed ms / 1000, at least 1: speed 50 over 100 ms
					// gives 5.
					int step = 1 > ((volumeTrack[pos + 2] * elapsedTime) / 1000) ? 1 : ((volumeTrack[pos + 2] * elapsedTime) / 1000);
					// Moves toward the target without overshoot: current 20, target 22, step 5
					// gives 22.
					vol = current < dest_volume ? dest_volume < current + step ? dest_volume : current + step : dest_volume > current - step ? dest_volume : current - step;
					setPlayerVolume(num_, vol);
				}
				catch (Exception exception)
				{
					vol = dest_volume;
				}

				if (vol == dest_volume)
				{
					// fade over
					if (type == 4)
					{
						releasePlayer(num_);
					}

					// remove effect
					setVolumeTrack(0, num_, 0, 0);
				}
			}

			// do tempo
			type = panTrack[pos + 0];
			if (type != 0 && type != 1)
			{
				int dest_tempo = panTrack[pos + 1];
				int tempo = -1;
				try
				{
					tempo = getTempo(num_);
					int step = 1 > ((panTrack[pos + 2] * elapsedTime) / 1000) ? 1 : ((panTrack[pos + 2] * elapsedTime) / 1000);
					tempo = tempo < dest_tempo ? dest_tempo < tempo + step ? dest_tempo : tempo + step : dest_tempo > tempo - step ? dest_tempo : tempo - step;
					setTempo(num_, tempo);
				}
				catch (Exception exception)
				{
					// failed to set tempo, remove effect
					setPanTrack(0, num_, 0, 0);
				}

				// Within 500 milli-bpm of the target, or with no tempo reading, the track switches
				// to type 1, which only reapplies the target when effectPending is set.
				if (tempo < 0 || ((tempo - dest_tempo) < 0 ? -(tempo - dest_tempo) : (tempo - dest_tempo)) < 500)
				{
					// no more changes required
					setPanTrack(1, num_, 0, 0);
				}
			}
			else if (effectPending[num_] && type == 1)
			{
				// restore the tempo
				try
				{
					int dest_tempo = panTrack[pos + 1];
					int tempo = getTempo(num_);

					if (((tempo - dest_tempo) < 0 ? -(tempo - dest_tempo) : (tempo - dest_tempo)) >= 500)
					{
						setTempo(num_, dest_tempo);
					}
				}
				catch (Exception exception3)
				{
				}
			}

			// do tracks
			if (effectMask[num_] == 0 && !effectPending[num_])
			{
				return;
			}
			for (int i = 0; i < 16; i++)
			{
				// A pending restart reapplies every channel, not just those flagged in effectMask.
				if ((effectMask[num_] & (1 << i)) != 0 || effectPending[num_])
				{
					int trackPos = (num_ * 16 + i) * 9;
					int trackType = effectTrack[trackPos + 0];
					switch (trackType)
					{
						case 1:
							if (effectPending[num_])
							{
								int dest_volume = effectTrack[trackPos + 1];
								try
								{
									sendMidiEvent(num_, i, dest_volume);
								}
								catch (Exception exception)
								{
								}
							}
							break;

						case 2:
						{
							// do fade
							int dest_volume = effectTrack[trackPos + 1];
							int vol = effectTrack[trackPos + 3];
							int step = 1 > ((effectTrack[trackPos + 2] * elapsedTime) / 1000) ? 1 : ((effectTrack[trackPos + 2] * elapsedTime) / 1000);
							int next = vol < dest_volume ? dest_volume < vol + step ? dest_volume : vol + step : dest_volume > vol - step ? dest_volume : vol - step;
							try
							{
								sendMidiEvent(num_, i, next);
							}
							catch (Exception exception2)
							{
								next = dest_volume;
							}

							if (next == dest_volume)
							{
								// effect over
								setEffectTrack(1, num_, i, 0, 0);
							}
							break;
						}

						case 6:
						case 7:
						{
							int target = trackType == 6 ? effectTrack[trackPos + 1] : 0;
							int vol = effectTrack[trackPos + 3];
							if (vol != target)
							{
								// do fade
								int step = 1 > ((effectTrack[trackPos + 2] * elapsedTime) / 1000) ? 1 : ((effectTrack[trackPos + 2] * elapsedTime) / 1000);
								int next = vol < target ? target < vol + step ? target : vol + step : target > vol - step ? target : vol - step;
								try
								{
									sendMidiEvent(num_, i, next);
								}
								catch (Exception exception)
								{
								}
							}

							// count down to the next refresh
							effectTrack[trackPos + 8] -= elapsedTime;

							if (effectTrack[trackPos + 8] <= 0)
							{
								refreshEffect(num_, i, trackType == 7);
							}
							break;
						}
					}
				}
			}
			effectPending[num_] = false;
		}
	}

	static void tick()
	{
		// Drains the queues once per call; exceptions are discarded so a failing Player cannot
		// break the caller's loop.
		if (1 != 0 && (!loadingUrl || 0 == 0))
		{
			try
			{
				processQueue();

				if (0 != 0)
				{
					if (GameEngine.suspended)
					{
						processQueue();
					}
				}
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	* Convert ADPCM WAV data to 8-bit mono PCM WAV data.
	*/
	static byte[] convertToWav(byte[] array)
	{
		return adpcmToPcm(array, 1);
	}

	static byte[] adpcmToPcm(byte[] array, int channels)
	{
		int index1 = 16;
		// The fmt chunk size sits at byte 16; index2 = that size + 24 is the size field of the
		// chunk that follows fmt.
		int index2 = (GameEngine.readInt(array, index1) + 8) + index1;
		// Skips that chunk: its size + 12 past its size field is the first byte of the data chunk
		// body, so exactly one chunk must sit between fmt and data.
		int index3 = (GameEngine.readInt(array, index2) + 12) + index2;
		// Data chunk size divided by 256 is the block count; the input must use 256-byte blocks,
		// and a trailing partial block is dropped. 2560 data bytes give 10 blocks.
		int blocks = GameEngine.readInt(array, index3 - 4) >> 8;
		int datalen = 0;

		if (channels == 1)
		{
			// Each mono block decodes to 505 samples, one from the header plus 504 codes, one
			// output byte each; 10 blocks give 5050 bytes.
			datalen = blocks * 505;
		}
		else
		{
			datalen = blocks * 1010;
		}

		// 44 bytes of PCM WAV header precede the samples.
		byte[] array2 = new byte[datalen + 44];

		// WAV header
		GameEngine.writeInt(array2, 0, (int) 'R' | ((int) 'I' << 8) | ((int) 'F' << 16) | ((int) 'F' << 24));
		GameEngine.writeInt(array2, 4, datalen + 36);
		GameEngine.writeInt(array2, 8, (int) 'W' | ((int) 'A' << 8) | ((int) 'V' << 16) | ((int) 'E' << 24));
		GameEngine.writeInt(array2, 12, (int) 'f' | ((int) 'm' << 8) | ((int) 't' << 16) | ((int) ' ' << 24));
		GameEngine.writeInt(array2, 16, 16);
		GameEngine.writeShort(array2, 20, (short) 1); // No compression
		GameEngine.writeShort(array2, 22, (short) 1); // Number of channels
		// The output header always says 8000 Hz whatever the source header holds.
		GameEngine.writeInt(array2, 24, 8000); // Rate

		if (channels == 1)
		{
			GameEngine.writeInt(array2, 28, 8000); // Byterate
			GameEngine.writeShort(array2, 32, (short) 1); // Block Align (bytes per sample)
			GameEngine.writeShort(array2, 34, (short) 8); // Bits per sample
		}
		else if (channels == 2)
		{
			GameEngine.writeInt(array2, 28, 16000); // Byterate
			GameEngine.writeShort(array2, 32, (short) 2); // Block Align (bytes per sample)
			GameEngine.writeShort(array2, 34, (short) 16); // Bits per sample
		}

		GameEngine.writeInt(array2, 36, (int) 'd' | ((int) 'a' << 8) | ((int) 't' << 16) | ((int) 'a' << 24));
		GameEngine.writeInt(array2, 40, datalen);

		int buffer2Index = 44;
		for (int i = 0; i < blocks; i++)
		{
			decodeAdpcmBlock(array, array2, index3, buffer2Index, channels);
			// Input blocks are 256 bytes apart; the output advances by one block's decoded size.
			index3 += 256;

			if (channels == 1)
			{
				buffer2Index += 505;
			}

			if (channels == 2)
			{
				buffer2Index += 1010;
			}
		}
		return array2;
	}

	static void decodeAdpcmBlock(byte[] buffer, byte[] buffer2, int index, int index2, int channels)
	{
		// The block header's first word is the starting sample and its third byte the starting
		// step index; the first output sample is that header sample.
		int value = GameEngine.readShort(buffer, index); // Header Word 1
		int index2step = buffer[index + 2]; // Header byte 3

		if (channels == 1)
		{
			buffer2[index2] = (byte) (value >> 8);

			// Worked values: -32768 gives high byte 0x80, written as 0x00; 0 gives 0x00, written
			// as 0x80.
			buffer2[index2] = (byte) ((buffer2[index2] & 0x7f) | (~buffer2[index2] & 0x80)); // flip the sign bit for unsigned output
			index2++;
		}
		if (channels == 2)
		{
			buffer2[index2++] = (byte) (value & 0xff);
			buffer2[index2++] = (byte) (value >> 8);
		}
		index += 4; // skip the 4-byte block header

		// unpack the ADPCM samples of the block into PCM output
		int buffstep = 0;
		byte packed = 0;
		// The 252 data bytes after the header hold 504 four-bit codes.
		for (int i = 504; i > 0; i--)
		{
			int codeword;
			if (buffstep == 0)
			{
				packed = buffer[index++];
				codeword = packed & 0xf; // Nibbles get used low-bit first
			}
			else
			{
				codeword = (packed >> 4) & 0xf; // then the high nibble of the same byte
			}

			buffstep = (buffstep + 1) & 1; // Toggle high/low bit for next codeword

			int sign = (codeword & 8);
			codeword = codeword & 7;

			// Difference is step/8 plus step, step/2 and step/4 for code bits 4, 2 and 1. At index
			// 0 (step 7), code 5 gives 0 + 7 + 1 = 8; the index then moves by stepIndexTable[5] =
			// 4 to step 11.
			int step = stepSizeTable[index2step];
			int diff = step >> 3;

			if ((codeword & 4) != 0)
			{
				diff += step;
			}

			if ((codeword & 2) != 0)
			{
				diff += (step >> 1);
			}

			if ((codeword & 1) != 0)
			{
				diff += (step >> 2);
			}

			if (sign != 0)
			{
				value -= diff;
			}
			else
			{
				value += diff;
			}

			// "Clamping" logic
			if (value > 32767)
			{
				value = 32767;
			}
			else if (value < -32768)
			{
				value = -32768;
			}

			// Compute next step-size index
			index2step += stepIndexTable[codeword];

			// More "clamping"
			if (index2step < 0)
			{
				index2step = 0;
			}
			// Keeps the index inside stepSizeTable's 89 entries.
			if (index2step > 88)
			{
				index2step = 88;
			}

			// Write PCM output
			if (channels == 1)
			{
				buffer2[index2] = (byte) (value >> 8);
				buffer2[index2] = (byte) ((buffer2[index2] & 0x7f) | (~buffer2[index2] & 0x80)); // flip the sign bit for unsigned output
				index2++;
			}
			else
			{
				buffer2[index2++] = (byte) (value & 0xff);
				buffer2[index2++] = (byte) (value >> 8);
			}
		}
	}

	/**
	* Check whether the WAV data uses a format other than plain PCM.
	*/
	static boolean isCompressedWav(byte[] array)
	{
		// Reads the format tag at byte 20, which assumes fmt is the first chunk at byte 12; 1 is
		// plain PCM, any other tag counts as compressed.
		int format = GameEngine.readShort(array, 20);
		if (format == 1)
		{
			return false;
		}
		return true;
	}

	static
	{
		initialized = false;
		// Four cells; focusChannel and secondaryChannel start at -1.
		channelCount = 4;
		focusChannel = -1;
		secondaryChannel = -1;
		blendMode = 0;
		// Each cell can store up to 100 redrawn rectangles.
		MAX_ENTRIES = 100;
	}

	static void initCells(int ud_w, int ud_h, int ud_image_w, int ud_image_h)
	{
		// Eight shared geometry values; see cellSize.
		cellSize = new int[8];
		cellState = new int[channelCount][18];
		cellImages = new Image[channelCount][1];
		cellGraphics = new Graphics[channelCount][1];

		if (0 == 0 || (ud_image_w > 0 && ud_image_h > 0))
		{
			cellData = new byte[channelCount][2][];
			cellSprite = new KeyCodes[channelCount];
			if (1 != 0)
			{
				cellSequences = new KeyCodes[channelCount][];
			}

			// determine the size of each dimension/block
			if (0 != 0)
			{
				// get pow of two for each dimension/block
				int shiftX, shiftY;

				for (shiftX = 0; (ud_image_w >> shiftX) > 1; shiftX++);
				for (shiftY = 0; (ud_image_h >> shiftY) > 1; shiftY++);

				cellSize[3] = shiftX;
				cellSize[2] = 1 << shiftX;
				cellSize[4] = cellSize[2]-1;

				cellSize[6] = shiftY;
				cellSize[5] = 1 << shiftY;
				cellSize[7] = cellSize[5]-1;
			}
			else
			{
				// Tile size as given; [4] and [7] stay 0.
				cellSize[2] = ud_image_w;
				cellSize[4] = 0;// just for safe

				cellSize[5] = ud_image_h;
				cellSize[7] = 0;// just for safe
			}
		}

		if (1 != 0)
		{
			clipRects = new int[channelCount][MAX_ENTRIES][4];
		}

		if (0 != 0)
		{
			cellBounds = new int[channelCount][];
		}

		// store dimensions
		cellSize[0] = ud_w;
		cellSize[1] = ud_h;


		// Set last; configureCell, resetCellState, drawLayer and clearTileFlags do nothing until
		// it is true.
		initialized = true;
	}

	private static void updateCellBounds(int num)
	{
		if (0 != 0)
		{
			// calculate off-screen buffer dimensions as powers of two
			cellState[num][7] = (cellSize[0] & ~cellSize[4]) + 1 * cellSize[2];
			cellState[num][8] = (cellSize[1] & ~cellSize[7]) + 1 * cellSize[5];
			if (cellState[num][7] - cellSize[0] < cellSize[2])
			{
				cellState[num][7] += cellSize[2];
			}
			if (cellState[num][8] - cellSize[1] < cellSize[5])
			{
				cellState[num][8] += cellSize[5];
			}
		}
		else
		{
			// Buffer size is the view rounded up to whole tiles plus one extra tile: view 176 with
			// 16-pixel tiles gives 192, view 180 gives 176 + 2 × 16 = 208. The spare tile lets a
			// view that starts mid-tile still fit in the buffer.
			int remX = cellSize[0] % cellSize[2];
			cellState[num][7] = cellSize[0] - remX + (1 + (remX != 0 ? 1 : 0)) * cellSize[2];

			int remY = cellSize[1] % cellSize[5];
			cellState[num][8] = cellSize[1] - remY + (1 + (remY != 0 ? 1 : 0)) * cellSize[5];

			if (0 != 0)
			{
				// make sure image sizes are not odd
				if ((cellState[num][7] & 1) != 0)
				{
					cellState[num][7] += cellSize[2];
				}

				if ((cellState[num][8] & 1) != 0)
				{
					cellState[num][8] += cellSize[5];
				}
			}
		}
	}

	private static void createCellImage(int num)
	{
		try
		{
			// allocate the off-screen buffer image
			if (0 != 0 && KeyCodes.scaleEnabled)
			{
				cellImages[num][0] = Image.createImage(0 != 0 ? KeyCodes.paletteLocked ? (cellState[num][7] << KeyCodes.scaleShiftX) : (cellState[num][7] * KeyCodes.scaleMulX) / KeyCodes.clipWidth : cellState[num][7], 0 != 0 ? KeyCodes.paletteLocked ? (cellState[num][8] << KeyCodes.scaleShiftY) : (cellState[num][8] * KeyCodes.loadedCount) / KeyCodes.clipHeight : cellState[num][8]);
			}
			else if (0 != 0)
			{
				cellImages[num][0] = Image.createImage(cellState[num][8], cellState[num][7]);
			}
			else
			{
				// Buffer image of cellState [7] × [8] pixels; its Graphics is what drawCellTile
				// paints tiles into.
				cellImages[num][0] = Image.createImage(cellState[num][7], cellState[num][8]);
			}

			// A failed allocation is swallowed and leaves the cell's previous image and Graphics
			// in place.
			cellGraphics[num][0] = cellImages[num][0].getGraphics();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Flag bits in cellState[slot][15]: 1 wrap X, 2 wrap Y, 4 buffered, 8 inverted Y, 16 clamp X,
	 * 32 clamp Y, 64 owns its buffer image, 128 records redrawn rectangles.
	 */
	private static final void setCellFlag(int slot, int bit, boolean set)
	{
		if (set)
		{
			cellState[slot][15] |= bit;
		}
		else
		{
			cellState[slot][15] &= ~bit;
		}
	}

	static void configureCell(int p1, byte[] defBytes, byte[] alphaBytes, byte[] rawTile, KeyCodes seq, int w, int h, int flag1, int flag2, boolean flag3)
	{
		if (!initialized)
		{
			return;
		}

		// State is reset but the buffer image is kept, so an image of the right size can be reused
		// below.
		resetCellState(p1, false);

		if (0 == 0)
		{
			if (1 != 0 && rawTile != null)
			{
				// pack the 2-bit values, four per byte
				int length = (rawTile.length >> 2);
				// Values past the last full group of four go into one extra byte.
				int tail = rawTile.length - (length << 2);
				byte[] packed = new byte[length + (tail == 0 ? 0 : 1)];

				for (int i = length, j = rawTile.length-tail-1; i-- != 0; )
				{
					// Value n lands in byte n/4 at bit (n % 4) × 2, the position getCellValue
					// reads back: raw {1,2,3,0,2} packs to 0x39 and 0x02.
					packed[i] = (byte)(((rawTile[j--] & 3) << 6) | ((rawTile[j--] & 3) << 4) | ((rawTile[j--] & 3) << 2) | (rawTile[j--] & 3));
				}

				// pack the left-over values into the last byte
				for (int j = rawTile.length-1; tail != 0; j--)
				{
					packed[length] |= ((rawTile[j] & 3) << ((tail-1) << 1));
					tail--;
				}

				rawTile = packed;
			}

			// copy definitions
			cellData[p1][0] = alphaBytes;
			// Layer 0 holds the tile values from alphaBytes and layer 1 the packed 2-bit flags;
			// both arrays are kept by reference.
			cellData[p1][1] = rawTile;
		}

		// copy dimensions (in tiles)
		cellState[p1][2] = GameEngine.readShort(defBytes, 0);
		// defBytes holds shorts: width and height in tiles, then the count of sequence bits when
		// more than four bytes are present.
		cellState[p1][3] = GameEngine.readShort(defBytes, 2);
		if ((1 != 0 && defBytes.length > 4) || 0 != 0)
		{
			cellState[p1][4] = GameEngine.readShort(defBytes, 4);
		}

		// convert in pixels
		cellState[p1][5] = cellState[p1][2] * cellSize[2];
		// Map size in pixels, used for clamping and Y inversion.
		cellState[p1][6] = cellState[p1][3] * cellSize[5];

		// store sequence reference
		cellSprite[p1] = seq;

		// A negative w leaves the cell unbuffered, so drawLayer paints its tiles straight to the
		// target each time.
		if (w > -1)
		{
			updateCellBounds(p1);

			// create a new image if the last one can't be re-used
			if (w == p1)
			{
				int cx = 0 != 0 ? 8 : 7;
				int cy = 0 != 0 ? 7 : 8;

				// A new image is made only when none exists or its size differs from the computed
				// buffer size.
				if (cellImages[p1][0] == null || (cellImages[p1][0].getWidth() != cellState[p1][cx] || cellImages[p1][0].getHeight() != cellState[p1][cy]))
				{
					createCellImage(p1);
				}

				if (1 != 0)
				{
					// mark cell as owner of its off-screen buffer
					setCellFlag(p1, 64, true);
				}
			}
			else
			{
				// use same graphics context
				cellImages[p1][0] = cellImages[w][0];
				// Otherwise this cell draws into cell w's image and Graphics, and the two cells
				// share one buffer.
				cellGraphics[p1][0] = cellGraphics[w][0];
			}

			// must clear tiles to be re-drawn
			setCellFlag(p1, 4, true);

			if (1 != 0)
			{
				if (flag3 || (cellState[p1][15] & 64) != 0)
				{
					// track the redrawn areas
					setCellFlag(p1, 128, true);
				}
			}
		}

		// reset attributes
		cellState[p1][9] = -1;
		// -1 marks no tiles drawn yet, which makes the next drawLayer fill the whole buffer.
		cellState[p1][10] = -1;
		cellState[p1][11] = -1;
		cellState[p1][12] = -1;
		cellState[p1][0] = 1;
		cellState[p1][1] = 1;
		cellState[p1][13] = 0;
		cellState[p1][14] = 0;
		cellState[p1][16] = 0;
		cellState[p1][17] = 0;

		// set wrap and clamp flags
		setCellFlag(p1, 1, flag1 == 1);/* wrap X */
		// flag1 1 wraps, 0 clamps, and any other value does neither, so tiles past the map edge
		// are cut off.
		setCellFlag(p1, 16, flag1 == 0);/* clamp X */
		setCellFlag(p1, 2, flag2 == 1);/* wrap Y */
		setCellFlag(p1, 32, flag2 == 0);/* clamp Y */
		// h equal to 32 turns on inverted Y for flipY and getCellY.
		setCellFlag(p1, 8, h == 32);/* inverted Y */
	}

	static void initCell(int id)
	{
		// reset the cell including its image
		resetCellState(id, true);
	}

	static void resetCellState(int id, boolean init)
	{
		if (!initialized)
		{
			return;
		}

		// set defaults and reset counters
		cellState[id] = new int[18];

		// Dropping the image is optional, so configureCell can reuse a buffer of the same size.
		if (init)
		{
			// drop image
			cellImages[id] = new Image[1];
			cellGraphics[id] = new Graphics[1];
		}

		if (0 == 0 || cellData != null)
		{
			// delete definitions
			cellData[id] = new byte[2][];
			cellSprite[id] = null;
		}

		if (1 != 0 && cellSequences[id] != null)
		{
			// delete sequences for 16-bit tiles
			cellSequences[id] = null;
		}

		if (1 != 0)
		{
			// delete tiles (if any)
			clearTiles(id);
		}

		if (0 != 0)
		{
			cellBounds[id] = null;
		}
	}

	static void drawLayer(Graphics graphics, int x, int y, int content)
	{
		if (!initialized)
		{
			return;
		}

		// store dimensions
		final int cw = cellSize[0];
		final int chh = cellSize[1];

		// draw all cells if content id is given as -1
		if (content == -1)
		{
			// With content -1 every cell is drawn, 0 to 3 in order, so later cells paint over
			// earlier ones.
			for (int i = 0; i < channelCount; i++)
			{
				if (0 != 0)
				{
					if (i != secondaryChannel)
					{
						drawLayer(graphics, x, y, i);
					}
				}
				else
				{
					drawLayer(graphics, x, y, i);
				}
			}

			return;
		}

		// cache this cell's properties
		int[] ai = cellState[content];

		// check if we are visible
		if (ai[0] != 1 || ai[1] != 1)
		{
			// Both visibility entries must be 1.
			return;
		}

		// calc. current scroll offsets
		int scrollX = ai[13] + ai[16];
		// Extra offsets [16],[17] are added to the scroll position only for drawing.
		int scrollY = ai[14] + ai[17];

		// Buffered cells keep their tiles in an off-screen image and repaint only newly exposed
		// tiles; unbuffered ones take the else path below.
		boolean complete = (cellState[content][15] & 4) != 0;
		if (complete)
		{
			int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
			boolean flag = (0 != 0 && GameEngine.targetImage != null) || (graphics != null);

			if (flag)
			{
				// store clipping for this layer
				clipX = GameEngine.getClipX(graphics);
				clipY = GameEngine.getClipY(graphics);
				clipW = GameEngine.getClipWidth(graphics);
				clipH = GameEngine.getClipHeight(graphics);
			}

			if (1 != 0 && (cellState[content][15] & 128) != 0)
			{
				// Starts a fresh list of redrawn rectangles for this cell.
				clipCount = 0;
			}

			if (0 != 0 && (cellState[content][15] & 256) != 0)
			{
				scrollCell(content);
			}
			else
			{
				// determine the extents (in tiles) of this cell
				int firstCol, firstRow, lastCol, lastRow;
				if (0 != 0)
				{
					firstCol = scrollX >> cellSize[3];
					firstRow = scrollY >> cellSize[6];
					lastCol = (scrollX + cellSize[0]) >> cellSize[3];
					lastRow = (scrollY + cellSize[1]) >> cellSize[6];
				}
				else
				{
					int roundedX = scrollX;
					int roundedY = scrollY;
					if (roundedX < 0)
					{
						roundedX -= cellSize[2];
					}
					if (roundedY < 0)
					{
						roundedY -= cellSize[5];
					}
					// Negative positions are pulled down a tile before truncating division so they
					// round toward negative: -1 with 16-pixel tiles gives column -1, not 0.
					firstCol = roundedX / cellSize[2];
					firstRow = roundedY / cellSize[5];
					// The range spans exactly as many tiles as the buffer holds (buffer width /
					// tile width).
					lastCol = firstCol + (ai[7] / cellSize[2]) - 1;
					lastRow = firstRow + (ai[8] / cellSize[5]) - 1;
				}

				int rowFrom = 0;
				int rowTo = 0;

				// Rows to repaint are those outside the previously drawn range: old rows 3..14 and
				// new rows 5..16 repaint 15..16; moving up from 7..18 to 5..16 repaints 5..6; no
				// overlap repaints all.
				if (ai[10] != firstRow || ai[12] != lastRow)
				{
					if (ai[10] >= firstRow && ai[12] >= lastRow)
					{
						if (ai[10] > lastRow)
						{
							rowFrom = firstRow;
							rowTo = lastRow;
						}
						else
						{
							rowFrom = firstRow;
							rowTo = ai[10] - 1;
						}
					}
					else if (ai[12] < firstRow)
					{
						// This also covers the first draw, when the stored range is -1.
						rowFrom = firstRow;
						rowTo = lastRow;
					}
					else
					{
						rowFrom = ai[12] + 1;
						rowTo = lastRow;
					}
				}

				if (ai[9] != firstCol || ai[11] != lastCol)
				{
					int colFrom;
					int colTo;

					if (ai[9] >= firstCol && ai[11] >= lastCol)
					{
						if (ai[9] > lastCol)
						{
							colFrom = firstCol;
							colTo = lastCol;
						}
						else
						{
							colFrom = firstCol;
							colTo = ai[9] - 1;
						}
					}
					else if (ai[11] < firstCol)
					{
						colFrom = firstCol;
						colTo = lastCol;
					}
					else
					{
						colFrom = ai[11] + 1;
						colTo = lastCol;
					}

					// Newly exposed columns are drawn only for rows the row pass below does not
					// repaint, so the corner is not drawn twice. drawCellTile takes counts minus
					// one: new rows 5..16 with 15..16 repainted give rowCount 9, drawing rows
					// 5..14.
					int rowCount = lastRow - firstRow;
					int rowStart = firstRow;
					if (ai[10] != firstRow || ai[12] != lastRow)
					{
						if (ai[10] >= firstRow && ai[12] >= lastRow)
						{
							rowCount -= (rowTo - rowFrom + 1);
							rowStart += (rowTo - rowFrom + 1);
						}
						else
						{
							rowCount -= (rowTo - rowFrom + 1);
						}
					}

					// On the first draw rowCount becomes -1 and the column pass is skipped; the
					// row pass then fills everything.
					if (rowCount >= 0)
					{
						// draw to the off-screen buffer
						drawCellTile(cellGraphics[content][0], content, colFrom, rowStart, colTo - colFrom, rowCount, 0, 0);
					}

					// update x-positions.
					ai[9] = firstCol;
					// Columns are recorded before the row pass, which then draws its rows across
					// the new column range.
					ai[11] = lastCol;
				}

				if (ai[10] != firstRow || ai[12] != lastRow)
				{
					// now update the bottom and top positions.
					drawCellTile(cellGraphics[content][0], content, firstCol, rowFrom, lastCol - firstCol, rowTo - rowFrom, 0, 0);
					// Rows are recorded last because the column pass above needed the old values.
					ai[10] = firstRow;
					ai[12] = lastRow;
				}
			}

			if (graphics != null)
			{
				// clamp scroll off-sets to displayable limits
				if ((cellState[content][15] & (1 | 16 | 256)) == 0)
				{
					// Without wrap or clamp on X, a view past the map edge is held at the edge and
					// the draw position shifts instead.
					if (scrollX < 0)
					{
						x -= scrollX;
						scrollX = 0;
					}
					else if (scrollX > (ai[5] - cw))
					{
						x -= (scrollX - (ai[5] - cw));
						scrollX = ai[5] - cw;
					}
				}
				else
				{
					// Wrapping cells bring negative scroll into range by whole buffer widths.
					while (scrollX < 0)
					{
						scrollX += ai[7];
					}
				}
				if ((cellState[content][15] & (2 | 32 | 256)) == 0)
				{
					if (scrollY < 0)
					{
						y -= scrollY;
						scrollY = 0;
					}
					else if (scrollY > (ai[6] - chh))
					{
						y -= (scrollY - (ai[6] - chh));
						scrollY = ai[6] - chh;
					}
				}
				else
				{
					while (scrollY < 0)
					{
						scrollY += ai[8];
					}
				}


				int srcX = scrollX % ai[7];
				int srcY = scrollY % ai[8];
				// End position in the buffer; when it is not past srcX the view wraps across the
				// buffer's right edge.
				int endX = (scrollX + cw) % ai[7];
				int endY = (scrollY + chh) % ai[8];

				// split the viewing region into four quadrants (maximum) and draw the visible regions
				GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
				// Example: buffer 192, view 176, scrollX 100 gives srcX 100 and endX 84, so X
				// wraps: 92 pixels from buffer x 100 go at x, then 84 pixels from buffer x 0 go at
				// x + 92.
				if (endX > srcX)
				{
					if (endY > srcY)
					{
						// NOT crossing boundaries in both axes, output single region
						drawCellRegion(graphics, content, srcX, srcY, cw, chh, x + 0, y + 0, clipX, clipY, clipW, clipH);
					}
					else
					{
						// Crossing Y boundaries ONLY
						drawCellRegion(graphics, content, srcX, srcY, cw, chh - endY, x + 0, y + 0, clipX, clipY, clipW, clipH);
						// The clip is restored before each piece because drawCellRegion narrows
						// it.
						GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
						drawCellRegion(graphics, content, srcX, 0, cw, endY, x + 0, y + chh - endY, clipX, clipY, clipW, clipH);
					}
				}
				else if (endY > srcY)
				{
					// Crossing X boundaries ONLY
					drawCellRegion(graphics, content, srcX, srcY, cw - endX, chh, x + 0, y + 0, clipX, clipY, clipW, clipH);
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					drawCellRegion(graphics, content, 0, srcY, endX, chh, x + cw - endX, y + 0, clipX, clipY, clipW, clipH);
				}
				else
				{
					// Crossing X AND Y boundaries
					drawCellRegion(graphics, content, srcX, srcY, cw - endX, chh - endY, x + 0, y + 0, clipX, clipY, clipW, clipH);
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					drawCellRegion(graphics, content, srcX, 0, cw - endX, endY, x + 0, y + chh - endY, clipX, clipY, clipW, clipH);
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					drawCellRegion(graphics, content, 0, srcY, endX, chh - endY, x + cw - endX, y + 0, clipX, clipY, clipW, clipH);
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					drawCellRegion(graphics, content, 0, 0, endX, endY, x + cw - endX, y + chh - endY, clipX, clipY, clipW, clipH);
				}
				GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
			}
		}
		else if (graphics != null)
		{
			// determine the extents (in tiles) of this region
			int col;
			int row;
			int cols;
			int rows;
			int offX;
			int offY;
			if (0 != 0)
			{
				col = scrollX >> cellSize[3];
				row = scrollY >> cellSize[6];
				cols = cw >> cellSize[3];
				if ((cols << cellSize[3]) < cw)
				{
					cols++;
				}
				rows = chh >> cellSize[6];
				if ((rows << cellSize[6]) < chh)
				{
					rows++;
				}
				offX = (col << cellSize[3]) - scrollX;
				offY = (row << cellSize[6]) - scrollY;
			}
			else
			{
				int roundedX = scrollX;
				int roundedY = scrollY;
				// negative, round down
				if (roundedX < 0)
				{
					roundedX -= cellSize[2];
				}
				if (roundedY < 0)
				{
					roundedY -= cellSize[5];
				}
				col = roundedX / cellSize[2];
				row = roundedY / cellSize[5];
				// Tiles covering the view, rounded up; drawCellTile draws this count plus one,
				// which covers the partial tile at the edge when the offset is not aligned.
				cols = cw / cellSize[2];
				if (cols * cellSize[2] < cw)
				{
					cols++;
				}
				rows = chh / cellSize[5];
				if (rows * cellSize[5] < chh)
				{
					rows++;
				}
				// Offset of the first tile's left edge from the view, zero or negative.
				offX = col * cellSize[2] - scrollX;
				offY = row * cellSize[5] - scrollY;
			}
			drawCellTile(graphics, content, col, row, cols, rows, offX + x, offY + y);
		}
	}

	/**
	 * Skips pieces whose destination does not touch the saved clip rectangle; the caller restores
	 * the clip afterwards.
	 */
	private static void drawCellRegion(Graphics graphics, int content, int srcX, int srcY, int w, int h, int dstX, int dstY, int clipX, int clipY, int clipW, int clipH)
	{
		if (0 != 0 && KeyCodes.scaleEnabled)
		{
			srcX = 0 != 0 ? KeyCodes.paletteLocked ? (srcX << KeyCodes.scaleShiftX) : (srcX * KeyCodes.scaleMulX / KeyCodes.clipWidth) : srcX;
			srcY = 0 != 0 ? KeyCodes.paletteLocked ? (srcY << KeyCodes.scaleShiftY) : (srcY * KeyCodes.loadedCount / KeyCodes.clipHeight) : srcY;
			w = 0 != 0 ? KeyCodes.paletteLocked ? (w << KeyCodes.scaleShiftX) : (w * KeyCodes.scaleMulX / KeyCodes.clipWidth) : w;
			h = 0 != 0 ? KeyCodes.paletteLocked ? (h << KeyCodes.scaleShiftY) : (h * KeyCodes.loadedCount / KeyCodes.clipHeight) : h;
			dstX = 0 != 0 ? KeyCodes.paletteLocked ? (dstX << KeyCodes.scaleShiftX) : (dstX * KeyCodes.scaleMulX / KeyCodes.clipWidth) : dstX;
			dstY = 0 != 0 ? KeyCodes.paletteLocked ? (dstY << KeyCodes.scaleShiftY) : (dstY * KeyCodes.loadedCount / KeyCodes.clipHeight) : dstY;
		}

		// draw only if the region touches the clip area
		if (dstX <= clipX + clipW && dstY <= clipY + clipH && dstX + w >= clipX && dstY + h >= clipY)
		{
			if (0 != 0)
			{
				if (0 != 0)
				{
					graphics.drawRegion(cellImages[content][0], cellState[content][8] - srcY - h, srcX, h, w, 0, KeyCodes.screenHeight - dstY - h, dstX, Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					GameEngine.drawRegion(cellImages[content][0], srcX, srcY, w, h, 0, dstX, dstY, Graphics.TOP|Graphics.LEFT);
				}
			}
			else
			{
				// Narrows the clip to the destination rectangle and draws the whole buffer shifted
				// by destination minus source, so only the piece from srcX, srcY shows.
				GameEngine.clipRect(graphics, dstX, dstY, w, h);
				if (0 != 0)
				{
					GameEngine.drawImage(graphics, cellImages[content][0], srcY - dstY + KeyCodes.screenHeight - cellState[content][8], dstX - srcX, Graphics.TOP | Graphics.LEFT, false);
				}
				else
				{
					GameEngine.drawImage(graphics, cellImages[content][0], dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT, true);
				}
			}
		}
	}

	public static void drawCell(Graphics graphics, int content, int col, int row, int x, int y)
	{
		// Tile value from layer 0; 0xFFFF marks an empty tile.
		int i = getCellValueAt(content, 0, col, row, true);
		KeyCodes sprite;
		int mask = 0xFF;/* 8-bit tile */
		if (1 != 0)
		{
			mask = 0xFFFF;/* 16-bit tile */
		}
		if (i != mask)
		{
			// tile is not empty.
			if (1 != 0)
			{
				// Low cellState[4] bits pick the sprite from cellSequences and the rest is the
				// module or frame: with 2 bits, 23 selects sequence 3, index 5.
				int j = i;
				int k = cellState[content][4];
				int l = j & ((1 << k) - 1);
				i = j >> k;
				sprite = cellSequences[content][l];
			}
			else
			{
				sprite = cellSprite[content];
			}

			int flags = getCellFlags(content, col, row);
			// Sprites whose getWidthBytes is 0 draw tiles as modules; others as frames.
			if (sprite.getWidthBytes() == 0)
			{
				sprite.paintModule(graphics, i, x, y, flags);
			}
			else
			{
				int nx = x;
				int ny = y;

				if (1 != 0)
				{
					// Flip bits 1 and 2 move the frame anchor one tile right or down.
					if ((flags & 1) != 0)
					{
						nx += cellSize[2];
					}
					if ((flags & 2) != 0)
					{
						ny += cellSize[5];
					}
				}
				sprite.paintFrame(graphics, i, nx, ny, flags, 0, 0);
			}
		}
	}

	// draws a block of tiles of a cell, starting at tile (col, row), at position (x, y)
	private static void drawCellTile(Graphics graphics, int content, int col, int row, int cols, int rows, int x, int y)
	{
		// Paints a block of tiles starting at tile col,row; cols and rows are counts minus one
		// since both loops run while the counter is at least 0. Buffered cells paint at positions
		// modulo the buffer size, and indices are wrapped, clamped or cut off at the map edges.
		boolean buffered = (cellState[content][15] & 4) != 0;
		int clipX = 0, clipY = 0, clipW = 0, clipH = 0;

		// store these as local variables for optimisation
		boolean wrapX = (cellState[content][15] & 1) != 0;
		boolean wrapY = (cellState[content][15] & 2) != 0;
		int numX = cellState[content][2];
		int numY = cellState[content][3];
		int tileW = cellSize[2];
		int tileH = cellSize[5];
		int tileCount = numX * numY;
		int innerW = numX;
		int innerH = numY;
		int marginLeft = 0;
		int marginTop = 0;
		int marginSum = 0;
		int borderColor = 0;

		if (0 != 0 && cellBounds[content] != null)
		{
			marginLeft = cellBounds[content][0];
			int marginRight = cellBounds[content][1];
			marginTop = cellBounds[content][2];
			int marginBottom = cellBounds[content][3];
			borderColor = cellBounds[content][4];/* Border colour */
			numX += marginLeft + marginRight;
			numY += marginTop + marginBottom;
			marginSum = marginLeft + marginRight + (marginTop + marginBottom);
		}

		if (0 != 0 && buffered)
		{
			int bufW = cellState[content][7];
			int bufH = cellState[content][8];

			KeyCodes.targetWidth = bufW;
			KeyCodes.screenHeight = bufH;
		}

		if (0 != 0)
		{
			// store clipping for this layer
			clipX = GameEngine.getClipX(graphics);
			clipY = GameEngine.getClipY(graphics);
			clipW = GameEngine.getClipWidth(graphics);
			clipH = GameEngine.getClipHeight(graphics);
		}

		int startX;
		int startY;
		if (buffered)
		{
			// position inside the wrapping off-screen buffer
			if (0 != 0)
			{
				startX = ((col << cellSize[3]) % cellState[content][7]) + x;
				startY = ((row << cellSize[6]) % cellState[content][8]) + y;
			}
			else
			{
				// Buffer position is the tile's pixel position modulo the buffer size, plus x,y;
				// negative results are moved up by one buffer size.
				startX = ((col * cellSize[2]) % cellState[content][7]) + x;
				startY = ((row * cellSize[5]) % cellState[content][8]) + y;
			}
			if (startX < 0)
			{
				startX += cellState[content][7];
			}
			if (startY < 0)
			{
				startY += cellState[content][8];
			}
		}
		else
		{
			startX = x;
			startY = y;
		}

		// Wrapping cells bring the start index into the map; the loops below restart at 0 at the
		// edge.
		if (wrapX)
		{
			// wrap index around if is outside of bounds
			while (col < 0)
			{
				col += numX;
			}
			while (col >= numX)
			{
				col -= numX;
			}
		}
		else if ((cellState[content][15] & 0x10) == 0)
		{
			// Unclamped cells drop tiles left of the map: the start moves right by the dropped
			// tiles and the count shrinks.
			if (col < 0)
			{
				startX -= (col * tileW);
				cols += col;
				col = 0;
				if (buffered && startX >= cellState[content][7])
				{
					startX = 0;
				}
			}
			// Trims so the last tile is numX - 1; a negative count means nothing is visible.
			if ((col + cols) >= numX)
			{
				cols = numX - col - 1;
			}
			if (cols < 0)
			{
				// clipped region
				if (0 != 0)
				{
					KeyCodes.targetWidth = GameEngine.screenWidth;
					KeyCodes.screenHeight = GameEngine.screenHeight;
				}
				return;
			}
		}
		if (wrapY)
		{
			// wrap index around if is outside of bounds
			while (row < 0)
			{
				row += numY;
			}
			while (row >= numY)
			{
				row -= numY;
			}
		}
		else if ((cellState[content][15] & 0x20) == 0)
		{
			if (row < 0)
			{
				startY -= (row * tileH);
				rows += row;
				row = 0;
				if (buffered && startY >= cellState[content][8])
				{
					startY = 0;
				}
			}
			if ((row + rows) >= numY)
			{
				rows = numY - row - 1;
			}
			if (rows < 0)
			{
				// clipped region
				if (0 != 0)
				{
					KeyCodes.targetWidth = GameEngine.screenWidth;
					KeyCodes.screenHeight = GameEngine.screenHeight;
				}
				return;
			}
		}
		int drawX = startX;
		int drawY = startY;
		// Mask for the sequence bits of a tile value.
		int indexMask = (1 << cellState[content][4]) - 1;

		// PAINT TILE
		while (rows-- >= 0)
		{
			drawX = startX;
			int remaining = cols;
			int tileCol = col;
			while (remaining-- >= 0)
			{
				int tileIndex;
				if (0 != 0 && marginSum != 0)
				{
					if (tileCol >= marginLeft && tileCol < innerW + marginLeft && row >= marginTop && row < innerH + marginTop)
					{ // within inner bounds
						tileIndex = tileCol - marginLeft + (row - marginTop) * innerW;
					}
					else
					{ // margin area
						tileIndex = tileCount;
						if (borderColor != 0)
						{
							// fill border area a solid colour
							graphics.setColor(borderColor);
							GameEngine.fillRect(graphics, drawX, drawY, tileW, tileH);
						}
						else if (0 != 0)
						{
							graphics.setColor(0xFF0000FF);
							GameEngine.fillRect(graphics, drawX, drawY, tileW, tileH);
							graphics.setColor(0xFF000000);
							GameEngine.drawRect(graphics, drawX, drawY, tileW - 1, tileH - 1);
						}
					}
				}
				else
				{
					// Index into the cell's layers, row-major by map width.
					tileIndex = tileCol + row * numX;
				}
				if (tileIndex < tileCount)
				{
					int tile;
					boolean empty;
					if (1 != 0 && cellSequences[content] != null)
					{
						// Tile values are read as 16-bit; 0xFFFF is empty.
						tile = getCellValue(content, 0, tileIndex, true);
						empty = tile == 0xFFFF;
						if (!empty)
						{
							// cellSprite is overwritten per tile, so after drawing it holds the
							// sequence of the last non-empty tile.
							cellSprite[content] = cellSequences[content][tile & indexMask];
							tile >>= cellState[content][4];
						}
					}
					else if (1 != 0)
					{
						tile = getCellValue(content, 0, tileIndex, true);
						empty = tile == 0xFFFF;
					}
					else
					{
						tile = getCellIndex(content, 0, tileIndex);
						empty = tile == 0xFF;
					}
					if (!empty)
					{
						int flags;
						// Flags come from layer 1 when it exists, else 0.
						if (getCellData(content, 1, tileIndex) == null)
						{
							flags = 0;
						}
						else
						{
							flags = getCellIndex(content, 1, tileIndex);
						}
						if (0 != 0)
						{
							GameEngine.clipRect(graphics, drawX, drawY, tileW, tileH);
						}
						if (cellSprite[content].getWidthBytes() == 0)
						{
							cellSprite[content].paintModule(graphics, tile, drawX, drawY, flags);
						}
						else
						{
							int nx = drawX;
							int ny = drawY;

							if (1 != 0)
							{
								if ((flags & 1) != 0)
								{
									nx += tileW;
								}
								if ((flags & 2) != 0)
								{
									ny += tileH;
								}
							}
							cellSprite[content].paintFrame(graphics, tile, nx, ny, flags, 0, 0);
						}
						// blend in the tile of the secondary cell
						if (0 != 0 && content == focusChannel && secondaryChannel > 0)
						{
							int overlay;
							boolean overlayEmpty;

							if (1 != 0)
							{
								overlay = getCellValue(secondaryChannel, 0, tileIndex, true);
								overlayEmpty = overlay == 0xFFFF;
							}
							else
							{
								overlay = getCellIndex(secondaryChannel, 0, tileIndex);
								overlayEmpty = overlay == 0xFF;
							}
							if (!overlayEmpty)
							{
								int overlayFlags = 0;
								if (getCellData(secondaryChannel, 1, tileIndex) != null)
								{
									overlayFlags = getCellIndex(secondaryChannel, 1, tileIndex);
								}

								if (cellSprite[secondaryChannel].getWidthBytes() != 0)
								{
									overlay = cellSprite[secondaryChannel].getModuleIndex(overlay, 0);
								}

								if (blendMode != 2 && blendMode != 3 && blendMode != 4 && blendMode != 5)
								{
									if (blendMode == 1)
									{
										cellSprite[secondaryChannel].paintModule(graphics, overlay, drawX, drawY, overlayFlags);
									}
								}
								else
								{
									cellSprite[secondaryChannel].paintBlendedImage(graphics, overlay, cellImages[content][0], blendMode, drawX, drawY, tileW, tileH, overlayFlags);
								}
							}
						}
						if (0 != 0)
						{
							GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
						}
					}
				}
				// move to tile to right
				drawX += tileW;
				// At the map edge the row ends unless the cell wraps; the buffer position wraps
				// independently at the buffer width.
				if (++tileCol >= numX)
				{
					if (!wrapX)
					{
						break;
					}
					tileCol = 0;
				}
				if (buffered && drawX >= cellState[content][7])
				{
					drawX = 0;
				}
			}
			// move down one tile
			drawY += tileH;
			if (++row >= numY)
			{
				if (!wrapY)
				{
					break;
				}
				row = 0;
			}
			if (buffered && drawY >= cellState[content][8])
			{
				drawY = 0;
			}
		}
		// store the rectangles of the drawn area, split where it wraps around the buffer
		if (1 != 0 && (cellState[content][15] & 0x80) != 0)
		{
			int endX;
			int wrapW;
			// If the drawing position wrapped past the buffer edge, the area is split into startX
			// to the buffer width and 0 to drawX.
			if (drawX > startX)
			{
				endX = drawX;
				wrapW = 0;
			}
			else
			{
				endX = cellState[content][7];
				wrapW = drawX;
			}

			int endY;
			int wrapH;
			if (drawY > startY)
			{
				endY = drawY;
				wrapH = 0;
			}
			else
			{
				endY = cellState[content][8];
				wrapH = drawY;
			}

			for (int quadrant = 0; quadrant < 4; quadrant++)
			{
				// Quadrant 0 is always stored; 1 needs an X wrap, 2 a Y wrap, 3 both.
				if ((quadrant != 1 && quadrant != 3 || wrapW != 0) && (quadrant != 2 && quadrant != 3 || wrapH != 0))
				{
					addClipRect(content, quadrant != 0 && quadrant != 2 ? 0 : startX, quadrant != 0 && quadrant != 1 ? 0 : startY,
							quadrant != 0 && quadrant != 2 ? wrapW : endX - startX, quadrant != 0 && quadrant != 1 ? wrapH : endY - startY);
				}
			}
		}

		if (0 != 0)
		{
			KeyCodes.targetWidth = GameEngine.screenWidth;
			KeyCodes.screenHeight = GameEngine.screenHeight;
		}
	}

	private static final void addClipRect(int content, int a, int b, int c, int d)
	{
		if (1 != 0)
		{
			// Appends at the shared clipCount into this cell's table.
			int[] numArray = clipRects[content][clipCount];
			numArray[0] = a; // x
			numArray[1] = b; // y
			numArray[2] = c; // width
			numArray[3] = d; // height
			clipCount++;
		}
	}

	static void unionClipRects(int content, int[] out)
	{
		if (1 == 0)
		{
			return;
		}

		// Unions the stored rectangles into out as left, top, right, bottom in map pixels; with
		// none stored, out is left unchanged.
		int count = clipCount;
		if (count > 0)
		{
			int bufW = cellState[content][7];
			int bufH = cellState[content][8];
			int[] ai = cellState[content];
			int scrollX = ai[13];
			int scrollY = ai[14];
			int tileW;
			int tileH;

			if (0 != 0 && (cellState[content][15] & 256) != 0)
			{
				tileW = ai[2];
				tileH = ai[3];
			}
			else
			{
				tileW = cellSize[2];
				tileH = cellSize[5];
			}
			int restX = scrollX % tileW;
			int restY = scrollY % tileH;
			if (restX < 0)
			{
				restX = tileW + restX;
			}
			if (restY < 0)
			{
				restY = tileH + restY;
			}
			// Scroll rounded down to a tile, and bufX its position in the buffer. A buffer x below
			// bufX lies in the wrapped part and gains a buffer width: buffer 192, scroll 260 gives
			// aligned 256 and bufX 64; buffer x 80 maps to 272, buffer x 10 to 394.
			int alignedX = scrollX - restX;
			int alignedY = scrollY - restY;
			int bufX;
			if ((cellState[content][15] & (1 | 16 | 256)) != 0 && alignedX < 0)
			{
				bufX = ai[7] + alignedX % ai[7];
			}
			else
			{
				bufX = alignedX % ai[7];
			}
			int bufY;
			if ((cellState[content][15] & (2 | 32 | 256)) != 0 && alignedY < 0)
			{
				bufY = ai[8] + alignedY % ai[8];
			}
			else
			{
				bufY = alignedY % ai[8];
			}
			int[][] rects = clipRects[content];
			int[] first = rects[0];
			out[0] = first[0] + alignedX - bufX;
			if (first[0] < bufX)
			{
				out[0] += bufW;
			}
			out[1] = first[1] + alignedY - bufY;
			if (first[1] < bufY)
			{
				out[1] += bufH;
			}
			out[2] = out[0] + first[2];
			out[3] = out[1] + first[3];
			for (int k = 1; k < count; k++)
			{
				int[] rect = rects[k];
				int rectX = rect[0] + alignedX - bufX;
				if (rect[0] < bufX)
				{
					rectX += bufW;
				}
				int rectY = rect[1] + alignedY - bufY;
				if (rect[1] < bufY)
				{
					rectY += bufH;
				}
				// Merges each further rectangle into out through GameEngine.unionRect.
				GameEngine.unionRect(out, rectX, rectY, rectX + rect[2], rectY + rect[3]);
			}
		}
	}

	private static final int flipY(int content, int posy)
	{
		// mirror Y for cells with an inverted Y axis
		if ((cellState[content][15] & 8) != 0)
		{
			// Inverted cells measure Y from the bottom: map 480, view 208 and posy 0 give 272.
			return cellState[content][6] - cellSize[1] - posy;
		}
		return posy;
	}

	static final void setCellOffset(int content, int offx, int offy)
	{
		cellState[content][13] = offx;
		cellState[content][14] = flipY(content, offy);
		// Clamp flags hold the view inside the map, one pixel short of the edge: map width 320 and
		// view 176 turn 200 into 143.
		if ((cellState[content][15] & 16) != 0)
		{
			if (cellState[content][13] < 0)
			{
				cellState[content][13] = 0;
			}
			else if (cellState[content][13] + cellSize[0] >= cellState[content][5])
			{
				cellState[content][13] = (cellState[content][5] - cellSize[0]) - 1;
			}
		}
		if ((cellState[content][15] & 32) != 0)
		{
			if (cellState[content][14] < 0)
			{
				cellState[content][14] = 0;
			}
			else if (cellState[content][14] + cellSize[1] >= cellState[content][6])
			{
				cellState[content][14] = (cellState[content][6] - cellSize[1]) - 1;
			}
		}
	}

	static final int getCellY(int content)
	{
		// mirror Y for cells with an inverted Y axis
		if ((cellState[content][15] & 8) != 0)
		{
			// Reverses flipY, giving the offset in the caller's Y direction.
			return cellState[content][6] - cellSize[1] - cellState[content][14];
		}
		return cellState[content][14];
	}

	/**
	* Get the tile index of a cell at the given tile position.
	*/
	static final int getCellTile(int index_, int posx_, int posy_)
	{
		int cellY = flipY(index_, posy_);

		if (1 != 0)
		{
			int i = getCellValueAt(index_, 0, posx_, cellY, true);

			if (1 != 0 && cellSequences[index_] != null)
			{
				// strip the sequence bits
				i = (i >> cellState[index_][4]);
			}

			// Empty tiles are not mapped to a sentinel: with 2 sequence bits, 0xFFFF comes back as
			// 0x3FFF.
			return i;
		}
		else
		{
			int i = getCellValueAt2(index_, 0, posx_, cellY);

			if (1 != 0 && cellSequences[index_] != null)
			{
				// strip the sequence bits
				i >>= cellState[index_][4];
			}

			return i;
		}
	}

	static final int getCellFlags(int index_, int posx_, int posy_)
	{
		int cellY = flipY(index_, posy_);
		// Cells without a flag layer report 0.
		if (getCellDataAt(index_, 1, posx_, cellY) == null)
		{
			return 0;
		}
		return getCellValueAt2(index_, 1, posx_, cellY);
	}

	static void clearTileFlags(int id)
	{
		if (!initialized)
		{
			return;
		}

		if (0 != 0 && (cellState[id][15] & 256) != 0)
		{
			cellState[id][9] = 1;
		}
		else
		{
			// forget the drawn tile range
			cellState[id][9] = -1;
			// Forgetting the drawn range makes the next drawLayer repaint the whole buffer.
			cellState[id][10] = -1;
			cellState[id][11] = -1;
			cellState[id][12] = -1;
		}
	}

	/**
	 * Paints a sprite frame into the cell's buffer at map position x_,y_; cliped_ false limits
	 * drawing to the rectangles recorded as redrawn.
	 */
	static final void drawCellAt(int id_, KeyCodes sprite_, int index_, int x_, int y_, int transform_, boolean cliped_)
	{
		drawCellImpl(0, id_, sprite_, 0, index_, x_, y_, 0, 0, transform_, cliped_);
	}

	static final void drawCellAt(int id_, KeyCodes sprite_, int index_, int x_, int y_, int transform_, int w_, int h_, boolean cliped_)
	{
		drawCellImpl(0, id_, sprite_, 0, index_, x_, y_, w_, h_, transform_, cliped_);
	}

	private static void drawCellImpl(int type, int id_, KeyCodes sprite_, int v_color, int index_, int x_, int y_, int v_w, int v_h, int transform_, boolean cliped_)
	{
		// Without recorded rectangles an unclipped call has nothing to refresh.
		if (1 != 0 && clipCount == 0 && !cliped_)
		{
			// nothing to draw
			return;
		}

		// cache this cell's properties
		int[] ai = cellState[id_];

		int inter_x = 0;
		int inter_y = 0;
		int tmp_w = 0;
		int tmp_h = 0;

		if (type == 0)
		{
			inter_x = sprite_.getFrameOffsetX(index_);
			inter_y = sprite_.getFrameOffsetY(index_);
			tmp_w = sprite_.getFrameWidth(index_);
			tmp_h = sprite_.getFrameHeight(index_);
		}
		else if (type == 1 || type == 2 || type == 3)
		{
			tmp_w = v_w;
			tmp_h = v_h;
		}

		// for H-FLIP:
		if ((transform_ & 1) != 0)
		{
			// Mirrors the frame box: offset -8 and width 20 flipped become -12, spanning -12..8
			// instead of -8..12.
			inter_x = -inter_x - (tmp_w);
		}
		// for V-FLIP:
		if ((transform_ & 2) != 0)
		{
			inter_y = -inter_y - (tmp_h);
		}

		// for ROTATION:
		if ((transform_ & 4) != 0)
		{
			int old = inter_x;
			// Rotation turns the box a quarter and swaps width and height.
			inter_x = -inter_y - (tmp_h);
			inter_y = old;
			old = tmp_w;
			tmp_w = tmp_h;
			tmp_h = old;
		}

		int cellY = flipY(id_, y_);

		int poxX = ai[13];
		int poxY = ai[14];
		int tileW;
		int tileH;

		if (0 != 0 && (cellState[id_][15] & 256) != 0)
		{
			tileW = ai[2];
			tileH = ai[3];
		}
		else
		{
			tileW = cellSize[2];
			tileH = cellSize[5];
		}

		int restX = poxX % tileW;
		int restY = poxY % tileH;

		if (restX < 0)
		{
			restX = tileW + restX;
		}
		if (restY < 0)
		{
			restY = tileH + restY;
		}

		int alignedX = poxX - restX;
		int alignedY = poxY - restY;

		// Offsets from the tile-aligned scroll origin, which sits at buffer position bufX.
		int off_x = x_ - alignedX;
		int off_y = cellY - alignedY;

		// align offsets to a whole tile multiple
		if ((cellState[id_][15] & (1 | 16 | 256)) != 0 && alignedX < 0)
		{
			alignedX = ai[7] + (alignedX % ai[7]);
		}

		if ((cellState[id_][15] & (2 | 32 | 256)) != 0 && alignedY < 0)
		{
			alignedY = ai[8] + (alignedY % ai[8]);
		}

		int bufX = alignedX % ai[7];
		int bufY = alignedY % ai[8];

		// Distance from bufX to the buffer's right and bottom edges; a box past it wraps to the
		// buffer's left or top.
		int spanX = ai[7] - bufX;
		int spanY = ai[8] - bufY;

		// draw into the off-screen buffer
		Graphics graphics = cellGraphics[id_][0];

		if (0 != 0)
		{
			int bufW = cellState[id_][7];
			int bufH = cellState[id_][8];

			KeyCodes.targetWidth = bufW;
			KeyCodes.screenHeight = bufH;
		}

		int clipX = GameEngine.getClipX(graphics);
		int clipY = GameEngine.getClipY(graphics);
		int clipW = GameEngine.getClipWidth(graphics);
		int clipH = GameEngine.getClipHeight(graphics);

		// Unclipped calls make one pass per recorded rectangle; clipped calls make one pass with
		// no rectangle.
		int lastClipCount = 1;
		if (1 != 0 && !cliped_)
		{
			lastClipCount = clipCount;
		}

		boolean lcdDirect = false;
		if (0 != 0 && (0 != 0 || 0 != 0 || 0 != 0) && (cellState[id_][15] & 4) != 0 && ((GameEngine.effectFlags & 1 << 5) != 0 || (GameEngine.effectFlags & 1 << 6) != 0 || (GameEngine.effectFlags & 1 << 7) != 0))
		{
			lcdDirect = true;
			Image image = cellImages[id_][0];
			if (0 != 0)
			{
				GameEngine.targetImage = image;
			}
		}

		for (--lastClipCount; lastClipCount >= 0; lastClipCount --)
		{
			// skip the stored rectangles that do not touch the drawn area
			int[] rect = null;

			if (1 != 0 && !cliped_)
			{
				rect = clipRects[id_][lastClipCount];

				int rectX = rect[0] - bufX;
				if (rect[0] < bufX)
				{
					rectX += ai[7];
				}
				// Skips rectangles that miss the frame box, after converting them to the same
				// origin as unionClipRects does.
				if (off_x + inter_x >= rectX + rect[2] || off_x + inter_x + tmp_w < rectX)
				{
					continue;
				}

				int rectY = rect[1] - bufY;
				if (rect[1] < bufY)
				{
					rectY += ai[8];
				}
				if (off_y + inter_y >= rectY + rect[3] || off_y + inter_y + tmp_h < rectY)
				{
					continue;
				}
			}

			// Worked case: buffer 192, bufX 64, spanX 128, frame at off_x 120 width 20: the left
			// part is drawn at 184 and clipped at 192, showing 8 pixels; the right part is drawn
			// at -8 and clipped to 0..64, showing the remaining 12.
			if (off_x + inter_x < spanX)
			{
				if (off_y + inter_y < spanY)
				{
					// draw upper-left region of target
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(graphics, bufX, bufY, spanX, spanY);

					if (1 != 0 && !cliped_)
					{
						GameEngine.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
					}

					if (type == 0)
					{
						sprite_.paintFrameModule(graphics, index_, bufX + off_x, bufY + off_y, transform_, v_w, v_h);
					}
					else if (type == 1)
					{
						GameEngine.drawRect(graphics, bufX + off_x, bufY + off_y, v_w, v_h);
					}
					else if (type == 2)
					{
						GameEngine.fillRect(graphics, bufX + off_x, bufY + off_y, v_w, v_h);
					}
					else if (type == 3)
					{
						GameEngine.drawShape(graphics, bufX + off_x, bufY + off_y, v_w, v_h);
					}
				}

				// The lower parts are needed only when the box crosses spanY and the origin is not
				// at buffer row 0.
				if (off_y + inter_y + tmp_h >= spanY && bufY != 0)
				{
					// draw lower-left region of target
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(graphics, bufX, 0, spanX, bufY);

					if (1 != 0 && !cliped_)
					{
						GameEngine.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
					}

					if (type == 0)
					{
						sprite_.paintFrameModule(graphics, index_, bufX + off_x, off_y - spanY, transform_, v_w, v_h);
					}
					else if (type == 1)
					{
						GameEngine.drawRect(graphics, bufX + off_x, off_y - spanY, v_w, v_h);
					}
					else if (type == 2)
					{
						GameEngine.fillRect(graphics, bufX + off_x, off_y - spanY, v_w, v_h);
					}
					else if (type == 3)
					{
						GameEngine.drawShape(graphics, bufX + off_x, off_y - spanY, v_w, v_h);
					}
				}
			}

			if (off_x + inter_x + tmp_w >= spanX && bufX != 0)
			{
				if (off_y + inter_y < spanY)
				{
					// draw upper-right region
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(graphics, 0, bufY, bufX, spanY);

					if (1 != 0 && !cliped_)
					{
						GameEngine.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
					}

					if (type == 0)
					{
						sprite_.paintFrameModule(graphics, index_, off_x - spanX, bufY + off_y, transform_, v_w, v_h);
					}
					else if (type == 1)
					{
						GameEngine.drawRect(graphics, off_x - spanX, bufY + off_y, v_w, v_h);
					}
					else if (type == 2)
					{
						GameEngine.fillRect(graphics, off_x - spanX, bufY + off_y, v_w, v_h);
					}
					else if (type == 3)
					{
						GameEngine.drawShape(graphics, off_x - spanX, bufY + off_y, v_w, v_h);
					}
				}

				if (off_y + inter_y + tmp_h >= spanY && bufY != 0)
				{
					// draw lower-right region of target
					GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);
					GameEngine.clipRect(graphics, 0, 0, bufX, bufY);

					if (1 != 0 && !cliped_)
					{
						GameEngine.clipRect(graphics, rect[0], rect[1], rect[2], rect[3]);
					}

					if (type == 0)
					{
						sprite_.paintFrameModule(graphics, index_, off_x - spanX, off_y - spanY, transform_, v_w, v_h);
					}
					else if (type == 1)
					{
						GameEngine.drawRect(graphics, off_x - spanX, off_y - spanY, v_w, v_h);
					}
					else if (type == 2)
					{
						GameEngine.fillRect(graphics, off_x - spanX, off_y - spanY, v_w, v_h);
					}
					else if (type == 3)
					{
						GameEngine.drawShape(graphics, off_x - spanX, off_y - spanY, v_w, v_h);
					}
				}
			}
		}

		// restore the clip region
		GameEngine.setClip(graphics, clipX, clipY, clipW, clipH);

		if (0 != 0 && (0 != 0 || 0 != 0 || 0 != 0) && lcdDirect)
		{
			Image image = null;
			if (0 != 0)
			{
				GameEngine.targetImage = image;
			}
		}

		if (0 != 0)
		{
			KeyCodes.targetWidth = GameEngine.screenWidth;
			KeyCodes.screenHeight = GameEngine.screenHeight;
		}
	}

	/**
	 * Repaints the tiles under a frame's transformed bounding box, using the same flip and rotate
	 * rules as drawCellImpl.
	 */
	static void drawCellMapped(int id_, KeyCodes sprite_, int index_, int x_, int y_, int transform_)
	{
		int inter_x = sprite_.getFrameOffsetX(index_);
		int inter_y = sprite_.getFrameOffsetY(index_);
		int tmp_w = sprite_.getFrameWidth(index_);
		int tmp_h = sprite_.getFrameHeight(index_);

		// for H-FLIP:
		if ((transform_ & 1) != 0)
		{
			inter_x = -inter_x - (tmp_w);
		}
		// for V-FLIP:
		if ((transform_ & 2) != 0)
		{
			inter_y = -inter_y - (tmp_h);
		}

		// for ROTATION:
		if ((transform_ & 4) != 0)
		{
			int old = inter_x;
			inter_x = -inter_y - (tmp_h);
			inter_y = old;
			old = tmp_w;
			tmp_w = tmp_h;
			tmp_h = old;
		}

		fillCellRegion(id_, x_ + inter_x, y_ + inter_y, tmp_w, tmp_h);
	}

	static void fillCellRegion(int num, int x, int y, int w, int h)
	{
		// Only buffered cells are refreshed; others are repainted in full by drawLayer each time.
		if ((cellState[num][15] & 4) != 0)
		{
			if ((0 != 0 && (cellState[num][15] & 256) != 0))
			{
				fillCellRect(num, x, y, w, h);
				return;
			}

			// cache scroll coords
			int[] ai = cellState[num];

			// determine starting cell coordinates (in pixels)
			int left;
			int top;

			if (0 != 0)
			{
				left = ai[9] << cellSize[3];
				top = ai[10] << cellSize[6];
			}
			else
			{
				left = ai[9] * cellSize[2];
				top = ai[10] * cellSize[5];
			}

			// Pixel area the buffer currently holds, starting at the first drawn tile.
			int right = (left + ai[7]);
			int bottom = (top + ai[8]);
			// only redraw if the region overlaps the off-screen buffer region
			if (y + h > top && bottom > y && x + w > left && right > x)
			{
				// determine the tiles covered
				int firstCol;
				int firstRow;
				int lastCol;
				int lastRow;

				if (0 != 0)
				{
					firstCol = x >> cellSize[3];
					firstRow = y >> cellSize[6];
					lastCol = (x+w-1) >> cellSize[3];
					lastRow = (y+h-1) >> cellSize[6];
				}
				else
				{
					int x1 = x;
					int y1 = y;
					if (x1 < 0)
					{
						x1 -= cellSize[2];
					}
					if (y1 < 0)
					{
						y1 -= cellSize[5];
					}
					firstCol = x1 / cellSize[2];
					firstRow = y1 / cellSize[5];
					// Tiles covering the region inclusively: x 30, width 20, 16-pixel tiles give
					// columns 1 to 3.
					lastCol = (x1+w-1) / cellSize[2];
					lastRow = (y1+h-1) / cellSize[5];
				}

				// only redraw tiles inside the drawn range
				if (firstCol < ai[9])
				{
					// Clamped to the tiles the buffer holds, since others have no place in it yet.
					firstCol = ai[9];
				}
				if (firstRow < ai[10])
				{
					firstRow = ai[10];
				}
				if (lastCol > ai[11])
				{
					lastCol = ai[11];
				}
				if (lastRow > ai[12])
				{
					lastRow = ai[12];
				}

				// Counts are passed minus one, as drawCellTile expects.
				drawCellTile(cellGraphics[num][0], num, firstCol, firstRow, lastCol-firstCol, lastRow-firstRow, 0, 0);
			}
		}
	}

	/**
	 * Copies the first count entries; seqs must hold at least count.
	 */
	static void setCellSequences(int id, int count, KeyCodes[] seqs)
	{
		cellSequences[id] = null;
		cellSequences[id] = new KeyCodes[count];

		for (int i = 0; i < count; i++)
		{
			cellSequences[id][i] = seqs[i];
		}
	}

	private static final byte[] getCellData(int id_, int index_, int pos_)
	{
		int numX = cellState[id_][2];

		// Turns a linear index into x,y by map width; the returned layer array is the same for
		// every position here.
		return getCellDataAt(id_, index_, pos_ % numX, pos_ / numX);
	}

	private static byte[] getCellDataAt(int id_, int index_, int x_, int y_)
	{
		if (0 != 0)
		{
			int block = y_ / tileDims[3] * tileDims[0] + x_ / tileDims[2];

			return tileDataAll[id_][block][index_];
		}

		return cellData[id_][index_];
	}

	private static final int getCellIndex(int id_, int index_, int x_)
	{
		return getCellValue(id_, index_, x_, false);
	}

	private static int getCellValue(int id_, int index_, int x_, boolean isTile)
	{
		if (0 != 0)
		{
			int numX = cellState[id_][2];

			return getCellValueAt(id_, index_, x_ % numX, x_ / numX, isTile);
		}

		// Layer 0 is read as 16-bit values at byte offset 2x; layer 1 as packed 2-bit values, x 6
		// being byte 1 at bit 4; other layers as unsigned bytes.
		if (isTile)
		{
			// return 16-bit tile value
			return GameEngine.readShort(cellData[id_][index_], x_<<1) & 0xFFFF;
		}
		else if (1 != 0 && index_ == 1)
		{
			// four 2-bit values per byte
			return (cellData[id_][index_][x_ >> 2] >> ((x_ & 3) << 1)) & 0x3;
		}
		else
		{
			return cellData[id_][index_][x_] & 0xFF;
		}
	}

	private static final int getCellValueAt2(int id_, int index_, int x_, int y_)
	{
		return getCellValueAt(id_, index_, x_, y_, false);
	}

	private static int getCellValueAt(int id_, int index_, int x_, int y_, boolean isTile)
	{
		if (0 != 0)
		{
			int x = x_;
			int y = y_;

			// determine coordinates of the block
			int blockX = x/tileDims[2];
			int blockY = y/tileDims[3];
			int innerX = x%tileDims[2];
			int innerY = y%tileDims[3];

			int block = (blockY*tileDims[0])+blockX;
			int offset = innerX+(innerY*tileOffsets[block<<1]);

			// return value at given position
			if (isTile)
			{
				// return 16-bit tile value
				return GameEngine.readShort(tileDataAll[id_][block][index_], offset<<1) & 0xFFFF;
			}
			return tileDataAll[id_][block][index_][offset] & 0xFF;
		}

		// Row-major: index = y × width in tiles + x.
		return getCellValue(id_, index_, y_ * cellState[id_][2] + x_, isTile);
	}

	/**
	 * Chooses between filling only the strips uncovered by scrolling and filling the whole buffer,
	 * moving the stored filled origin [5],[6] to match.
	 */
	private static void scrollCell(int content)
	{
		final int[] ai = cellState[content];
		final int offset_x = ai[13];
		final int offset_y = ai[14];
		final int cell_w = cellSize[0];
		final int cell_h = cellSize[1];
		final int img_w = ai[5];
		final int img_h = ai[6];
		final int img_w_up = ai[5] + ai[7];
		final int img_h_up = ai[6] + ai[8];
		final int cell_size_w = ai[2];
		final int cell_size_h = ai[3];
		boolean cell_loaded = ai[9] > 0;
		boolean nowrap = false;
		// adjust region for top-left scrolling
		int alignX = offset_x;
		int alignY = offset_y;
		if (offset_x < 0)
		{
			alignX -= (cell_size_w-1);
		}
		if (offset_y < 0)
		{
			alignY -= (cell_size_h-1);
		}
		// check whether the view lies inside the filled area
		if (!cell_loaded && !(img_w_up - 1 < offset_x || img_w > offset_x + cell_w - 1 || img_h_up - 1 < offset_y || img_h > offset_y + cell_h - 1))
		{
			nowrap = true;
		}
		if (nowrap)
		{
			// fill only the strips uncovered by scrolling
			int startingX = 0;
			int startingY = 0;
			int numberX = 0;
			int numberY = 0;
			int shiftX = 0;
			int usedX = 0;
			if (offset_x < img_w)
			{
				// X-axis is negative
				startingX = alignX/cell_size_w*cell_size_w;
				startingY = alignY/cell_size_h*cell_size_h;
				numberX = (img_w-startingX);
				numberY = ai[8];
				shiftX = numberX;
				usedX = numberX;
				ai[5] = startingX;
				fillCellTiles(content, startingX, startingY, numberX, numberY);
			}
			else if (offset_x + cell_w >= img_w_up)
			{
				// X-axis is positive
				startingX = img_w_up;
				startingY = alignY/cell_size_h*cell_size_h;
				numberX = (((offset_x + cell_w - img_w_up)/cell_size_w + 1) * cell_size_w);
				numberY = ai[8];
				usedX = numberX;
				ai[5] = alignX/cell_size_w*cell_size_w;
				fillCellTiles(content, startingX, startingY, numberX, numberY);
			}
			if (offset_y < img_h)
			{
				// Y-axis is negative
				startingX = alignX/cell_size_w*cell_size_w + shiftX;
				startingY = alignY/cell_size_h*cell_size_h;
				numberX = ai[7] - usedX;
				numberY = (img_h-startingY);
				ai[6] = startingY;
				fillCellTiles(content, startingX, startingY, numberX, numberY);
			}
			else if (offset_y + cell_h >= img_h_up)
			{
				// Y-axis is positive
				startingX = alignX/cell_size_w*cell_size_w + shiftX;
				startingY = img_h_up;
				numberX = ai[7] - usedX;
				numberY = (((offset_y + cell_h - img_h_up)/cell_size_h + 1) * cell_size_h);
				ai[6] = alignY/cell_size_h*cell_size_h;
				fillCellTiles(content, startingX, startingY, numberX, numberY);
			}
			ai[10] = 0;
		}
		else
		{
			// fill the entire buffer, aligned to whole tiles
			int startingX = alignX/cell_size_w*cell_size_w;
			int startingY = alignY/cell_size_h*cell_size_h;
			fillCellTiles(content, startingX, startingY, ai[7],/* img up width */ ai[8]/* img up height */);
			// update coordinates
			ai[5] = startingX;
			ai[6] = startingY;
			if (cell_loaded)
			{
				ai[9] = 0;
			}
			ai[10] = 1;
		}
	}

	/**
	 * Fills a rectangle of the buffer with the color in cellState[4], splitting it where it
	 * crosses the buffer's right or bottom edge and recording each piece with addClipRect.
	 */
	private static void fillCellTiles(int content, int x, int y, int w, int h)
	{
		Graphics graphics = cellGraphics[content][0];

		graphics.setColor(cellState[content][4]);

		final int cell_img_w = cellState[content][7];
		final int cell_img_h = cellState[content][8];

		if (0 != 0)
		{
			int y1 = cell_img_h;

			KeyCodes.targetWidth = cell_img_w;
			KeyCodes.screenHeight = y1;
		}

		// Position in the buffer, wrapped into 0..size-1 for negative inputs.
		int offset_x = x % cell_img_w;
		if (offset_x < 0)
		{
			offset_x += cell_img_w;
		}
		int offset_y = y % cell_img_h;
		if (offset_y < 0)
		{
			offset_y += cell_img_h;
		}

		// Example: buffer 192 wide, offset 180, width 30: 18 pixels are filled at x 0 first, then
		// 12 at x 180.
		if (offset_x + w  > cell_img_w)
		{
			int part_h = h;
			if (offset_y + h > cell_img_h)
			{
				GameEngine.fillRect(graphics, 0, 0, (offset_x + w - cell_img_w), (offset_y + h - cell_img_h));
				addClipRect(content, 0, 0, (offset_x + w - cell_img_w), (offset_y + h - cell_img_h));
				part_h = cell_img_h - offset_y;
			}

			GameEngine.fillRect(graphics, 0, offset_y, (offset_x + w - cell_img_w), part_h);
			addClipRect(content, 0, offset_y, (offset_x + w - cell_img_w), part_h);
			w = cell_img_w - offset_x;
		}

		if (offset_y + h > cell_img_h)
		{
			GameEngine.fillRect(graphics, offset_x, 0, w, (offset_y + h - cell_img_h));
			addClipRect(content, offset_x, 0, w, (offset_y + h - cell_img_h));
			h = cell_img_h - offset_y;
		}

		GameEngine.fillRect(graphics, offset_x, offset_y, w, h);
		addClipRect(content, offset_x, offset_y, w, h);

		if (0 != 0)
		{
			KeyCodes.targetWidth = GameEngine.screenWidth;
			KeyCodes.screenHeight = GameEngine.screenHeight;
		}
	}

	/**
	 * Crops the rectangle to the buffer's current area, from [5],[6] to that plus [7],[8], before
	 * filling.
	 */
	private static void fillCellRect(int num, int x, int y, int w, int h)
	{
		// cache scroll coordinates
		int[] ai = cellState[num];

		// X-axis limits
		int left = ai[5];
		int right = ai[7] + left;

		// Y-axis limits
		int top = ai[6];
		int bottom = ai[8] + top;

		int lx = (x+w);
		int ly = (y+h);
		// only fill if the region overlaps off-screen buffer region
		if (ly > top && bottom > y && lx > left && right > x)
		{
			// crop to clipped coordinates if required (left X-axis)
			if (x < left)
			{
				w -= (left - x);
				x = left;
			}
			// (below upper Y-axis)
			if (y < top)
			{
				h -= (top - y);
				y = top;
			}
			// (beyond right boundary)
			if (lx > right)
			{
				w = right - x;
			}
			// (beyond bottom row limit)
			if (ly > bottom)
			{
				h = bottom - y;
			}

			fillCellTiles(num, x, y, w, h);
		}
	}

	public static void setCellTileData(int id, byte[][] tiles)
	{
		if (1 != 0)
		{
			if (1 != 0)
			{
				int length = tiles.length;

				// One byte table per sequence, all stored in the cell's table array.
				for (int i = 0; i < length; i++)
				{
					storeTileData(id, i, length, tiles[i]);
				}
			}
		}
	}

	private static void storeTileData(int id, int index, int count, byte[] array)
	{
		if (tileData == null)
		{
			tileData = new byte[channelCount][][];
		}

		if (tileData[id] == null)
		{
			// The per-cell array is sized on first use from count and kept until clearTiles.
			tileData[id] = new byte[count][];
		}

		tileData[id][index] = array;
	}

	/**
	* Delete tile data (if any) set by the call to setCellTileData()
	*/
	private static final void clearTiles(int content)
	{
		// Drops the cell's tables; resetCellState calls this on every reset.
		if ((tileData != null) && (tileData[content] != null))
		{
			for (int i = 0, length = tileData[content].length; i < length; i++)
			{
				tileData[content][i] = null;
			}

			tileData[content] = null;
		}
	}

	public static int getTileIndex(int content, int x, int y)
	{
		if (1 != 0)
		{
			int cellY = flipY(content, y);

			int empty = 0xFF;/* 8-bit tile */

			if (1 != 0)
			{
				empty = 0xFFFF;/* 16-bit tile */
			}

			// 16-bit value at x and flipped y; empty tiles return 0.
			int value = getCellValueAt(content, 0, x, cellY, true);

			if (1 != 0)
			{
				int k = cellState[content][4];
				int tile = value >> k;
				if (value != empty)
				{
					// Low sequence bits pick the table and the rest index it; a byte above 127
					// comes back negative.
					return tileData[content][value & ((1 << k) - 1)][tile];
				}
			}
			else if (value != empty)
			{
				// 8-bit tile; return direct
				return tileData[content][0][value];
			}
		}

		return 0;
	}

	public static void drawCellTiles(int id)
	{
		if (1 != 0)
		{
			// Operation mode 3 is set for the walk and mode 0 restored after; the two calls must
			// stay paired.
			KeyCodes.setOperationMode(3);
			int moduleMode = 1;
			KeyCodes sprite = null;
			int lastCol = cellState[id][2]-1;
			int lastRow = cellState[id][3]-1;
			int shift = cellState[id][4];
			int empty;

			if (1 != 0)
			{
				empty = 0xFFFF;/* 16-bit tile */
			}
			else
			{
				empty = 0xFF;/* 8-bit tile */
			}
			if (1 == 0)
			{
				sprite = cellSprite[id];
				moduleMode = sprite.getWidthBytes() == 0 ? 1 : 0;
			}
			// Walks tiles from the last row and column back to 0,0, passing a null Graphics and
			// position 0,0 to each paint call.
			for (int j = lastRow; j >= 0; j--)
			{
				for (int i = lastCol; i >= 0; i--)
				{
					int k;
					boolean isEmpty;
					if (1 != 0)
					{
						// 16-bit tile
						k = getCellValueAt(id, 0, i, j, true);
						isEmpty = k == empty;
						if (!isEmpty)
						{
							// The sprite and its module-or-frame choice follow each tile's
							// sequence bits.
							sprite = cellSequences[id][k & ((1 << shift) - 1)];
							moduleMode = sprite.getWidthBytes() == 0 ? 1 : 0;
							k >>= shift;
						}
					}
					else
					{
						// 8-bit tile
						k = getCellTile(id, i, j);
						isEmpty = k == empty;
					}
					if (!isEmpty)
					{
						if (moduleMode != 0)
						{
							sprite.paintModule(null, k, 0, 0, 0);
						}
						else
						{
							sprite.paintFrame(null, k, 0, 0, 0, 0, 0);
						}
					}
				}
			}

			KeyCodes.setOperationMode(0);
		}
	}
}
