import javax.microedition.lcdui.Image;

/**
 * Holds one sprite parsed by loadFromBytes: modules, frame modules, frames, animation frames and
 * animations. Each section is stored in flat per-entry arrays and reached through start or offset
 * arrays. Whether a byte or short array is filled depends on featureFlags bits, so every getter
 * must test the same bit its reader tested.
 */
public class KeyCodes {
	protected static final byte[] pngSignature = {
		-119, 80, 78, 71, 13, 10, 26, 10 };
	protected static final byte[] ihdrType = {73, 72, 68, 82};
	protected static final byte[] plteType = {80, 76, 84, 69};
	protected static final byte[] trnsType = {116, 82, 78, 83};
	protected static final byte[] idatType = {73, 68, 65, 84};
	protected static final byte[] rgbaHeader = {8, 6, 0, 0, 0};
	protected static final byte[] paletteHeader = {8, 3, 0, 0, 0};
    static final byte[] zlibHeader = {120, -100, 1};
	static byte[] inflateBuffer;
	static int loadIndex;
	static int charLimit;
	static int currentFrame;
	public static int[] crcTable = new int[256];
	public static boolean scaleEnabled;
	public static int scaleShiftY;
	public static int loadedCount;
    static short[][] animFrameCounts;
    static KeyCodes[][] spriteCache;
    private boolean dirty = false;
    private static final boolean debugEnabled2 = false;
    private boolean cacheEnabled = false;
    public static int instanceCount;
	int flags; 
	static int[] frameHandles; 
	public int moduleCount; 
	byte[] frameIndexBytes; 
	short[] frameIndexShorts; 
	public short[] frameStartIndex; 
	byte[] frameBounds2; 
	short[] frameBoundsWide; 
	byte[] frameExtraBuffer; 
	short[] frameOffsetsWide; 
	byte[] boundsBytes; 
	short[] boundsShorts; 
	short[] frameRangeShorts; 
	byte[] fModuleBuffer; 
	byte[] charMapBytes; 
	short[] charMapShorts; 
	byte[] fModuleFlags; 
	short[] fModuleDxShorts; 
	short[] fModuleDyShorts; 
	byte[] fModuleDxBytes; 
	byte[] fModuleDyBytes; 
	byte[] animBytes; 
	short[] animFramesWide; 
	public short[] animOffsets; 
	byte[] aFrameBuffer; 
	byte[] aFrameIndexBytes; 
	short[] aFrameIndexShorts; 
	byte[] aFrameBytes; 
	short[] aFrameXShorts; 
	short[] aFrameYShorts; 
	byte[] aFrameXBytes; 
	byte[] aFrameYBytes; 
	byte[] aFrameFlags; 
	short[][] frameMapping;
	private int activeMap;
	byte[] frameMappingConfig;
	KeyCodes[] frameSprites;
	byte[] mappingPalettes;
	short[] mappingFrameOffsets;
	byte[] cachedModuleData;
	short[] moduleOffsetsShort;
	int[] moduleOffsets;
	byte[][] moduleData;
	int featureFlags;
	int extendedFlags;
	short[][] paletteShorts; 
	int[][] paletteColors;
	byte[] cachedRaw;
	public int paletteCount;
	int dataPosition;
	int renderFlags;
	int[][][] alphaCaches;
	Image[] cachedImages;
	static int cachedCount;
	static int cachedBytes;
	byte[] frameMasks;
	static int[] scratchInts;
	static boolean flagTracing;

	/**
	 * Reads the frame section and returns the offset just past it. All 16-bit fields are
	 * little-endian, and Java evaluates left to right, so the low byte is consumed first.
	 */
	private int readFrames(int offset, byte[] data) {
		short frameCount;
		// With flag 0x8000 an extra bounds block, four entries per item, comes before the frame
		// count. The count read here sizes only that block; the frame count is read again below.
		if (1 != 0 && (this.featureFlags & 0x8000) != 0) {
			frameCount =
				(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF)
					<< 8));
			if ((this.featureFlags & 0x400) == 0) {
				this.boundsBytes = new byte[frameCount << 2];
				System.arraycopy(data, offset, this.boundsBytes, 0, frameCount
						<< 2);
				offset += frameCount << 2;
		    } else {
				this.boundsShorts = new short[frameCount << 2];
				offset =
						readShortValues(data, offset, this.boundsShorts, 0,
								frameCount << 2, false, false);
			}
		}
		// The cast to short makes counts above 32767 negative, and the test below then treats them
		// as zero frames.
		frameCount =
			(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
		if (0 != 0)
			GameCanvas
					.debugLog(new StringBuffer().append("nFrames = ").append(frameCount)
							.append("    @ offset ").append(offset - 2)
							.toString());
		if (frameCount > 0) {
			if (0 != 0
					|| (0 != 0 && (this.featureFlags & 0x800) != 0)) {
				this.frameIndexShorts = new short[frameCount];
			} else {
				this.frameIndexBytes = new byte[frameCount];
			}
			this.frameStartIndex = new short[frameCount];
			short baseIndex = 0;
			if (1 != 0 && (this.featureFlags & 0x8000) != 0)
				this.frameRangeShorts = new short[frameCount + 1];
			short rangeValue = 0;
			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
				if (0 != 0)
					GameCanvas.debugLog(new StringBuffer().append("    ").append(
							frameIndex).append("    @ offset ").append(offset)
							.toString());
				if ((0 != 0 || 0 != 0)
					&& (this.featureFlags & 0x800) != 0)
					this.frameIndexShorts[frameIndex] =
						(short) ((data[offset++] & 0xFF)
							+ ((data[offset++] & 0xFF) << 8));
				else if (0 != 0)
					this.frameIndexShorts[frameIndex] =
						(short) (data[offset++] & 0xFF);
				else
					this.frameIndexBytes[frameIndex] = data[offset++];
				if (0 != 0) {
					this.frameStartIndex[frameIndex] = baseIndex;
					baseIndex += (short) getModuleCount(frameIndex);
				} else {
					this.frameStartIndex[frameIndex] =
						(short) ((data[offset++] & 0xFF)
							+ ((data[offset++] & 0xFF) << 8));
				}
				if (1 != 0 && (this.featureFlags & 0x8000) != 0) {
					if ((this.featureFlags & 0x8000) != 0)
						this.frameRangeShorts[frameIndex] = rangeValue;
					// The byte is signed, so values above 127 subtract. Example: range bytes 2 and
					// 3 give frameRangeShorts = {0, 2, 5}.
					rangeValue += data[offset++];
				}
			}
			if (1 != 0 && (this.featureFlags & 0x8000) != 0)
				this.frameRangeShorts[this.frameRangeShorts.length - 1] =
						rangeValue;
			// Frame bounds are stored in the data only when 0x1000 is clear. With 0x1000 set they
			// are computed after loading, in loadFromBytes.
			if (0 == 0 && (this.featureFlags & 0x1000) == 0) {
				if (1 != 0) {
					int size = frameCount << 2;
					// 0x400 selects 16-bit entries, two bytes each. The frame getters test the
					// same flag.
					if ((this.featureFlags & 0x400) == 0) {
						this.frameBounds2 = new byte[size];
						for (int i = 0; i < size; i++)
							this.frameBounds2[i] = data[offset++];
					} else {
						this.frameBoundsWide = new short[size];
						for (int i = 0; i < size; i++)
							this.frameBoundsWide[i] =
									(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF)
											<< 8));
					}
				} else if ((this.featureFlags & 0x400) == 0) {
					offset += frameCount << 2;
				} else {
					offset += frameCount << 3;
				}
			}
			if (0 != 0
					&& (1 == 0 || ((this.featureFlags & 0x2000) != 0))) {
				int size = frameCount << 2;
				if ((this.featureFlags & 0x400) == 0) {
					this.frameExtraBuffer = new byte[size];
					for (int i = 0; i < size; i++)
						this.frameExtraBuffer[i] = data[offset++];
				} else {
					this.frameOffsetsWide = new short[size];
					for (int i = 0; i < size; i++)
						this.frameOffsetsWide[i] =
								(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF)
										<< 8));
				}
			}
		}
		return offset;
	}

	/**
	 * Each animation-frame record holds an index (two bytes with 0x200000, else one), a frame id
	 * byte, x and y (one signed byte each, or 16 bits each with 0x40000) and a flags byte. That is
	 * 5 bytes with every flag clear and up to 8 with all of them set.
	 */
	private int readAnimFrames(int offset, byte[] data) {
		short animFrameCount =
			(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
		if (0 != 0)
			GameCanvas.debugLog(new StringBuffer().append("nAFrames = ").append(
					animFrameCount).toString());
		if (animFrameCount > 0) {
			if (0 != 0) {
				this.aFrameBuffer = new byte[animFrameCount * 5];
				System.arraycopy(data, offset, this.aFrameBuffer, 0,
						this.aFrameBuffer.length);
				offset += this.aFrameBuffer.length;
			} else {
				if ((0 != 0 || 1 != 0)
					&& (this.featureFlags & 0x200000) != 0)
					this.aFrameIndexShorts = new short[animFrameCount];
				else
					this.aFrameIndexBytes = new byte[animFrameCount];
				this.aFrameBytes = new byte[animFrameCount];
				if (1 != 0) {
					this.aFrameXShorts = new short[animFrameCount];
					this.aFrameYShorts = new short[animFrameCount];
				} else {
					this.aFrameXBytes = new byte[animFrameCount];
					this.aFrameYBytes = new byte[animFrameCount];
				}
				this.aFrameFlags = new byte[animFrameCount];
				for (int animFrameIndex = 0; animFrameIndex < animFrameCount; animFrameIndex++) {
					if ((0 != 0 || 1 != 0)
						&& (this.featureFlags & 0x200000) != 0)
						this.aFrameIndexShorts[animFrameIndex] =
							(short) ((data[offset++] & 0xFF)
								+ ((data[offset++] & 0xFF) << 8));
					else if (0 != 0)
						this.aFrameIndexShorts[animFrameIndex] =
							(short) (data[offset++] & 0xFF);
					else
						this.aFrameIndexBytes[animFrameIndex] = data[offset++];
					this.aFrameBytes[animFrameIndex] = data[offset++];
					if (1 != 0) {
						if (1 != 0 && (this.featureFlags & 0x40000) == 0) {
							// Widening a byte keeps its sign, so 0xFF becomes -1.
							this.aFrameXShorts[animFrameIndex] =
								(short) data[offset++];
							this.aFrameYShorts[animFrameIndex] =
								(short) data[offset++];
						} else {
							this.aFrameXShorts[animFrameIndex] =
								(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF)
										<< 8));
							this.aFrameYShorts[animFrameIndex] =
								(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF)
										<< 8));
						}
					} else {
						this.aFrameXBytes[animFrameIndex] = data[offset++];
						this.aFrameYBytes[animFrameIndex] = data[offset++];
					}
					this.aFrameFlags[animFrameIndex] = data[offset++];
				}
			}
		}
		return offset;
	}

	/**
	 * Reads the animation table: a frame count and a first-frame offset per animation.
	 */
	private int readAnims(int offset, byte[] data) {
		short animCount =
			(short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
		if (0 != 0)
			GameCanvas.debugLog(new StringBuffer().append("nAnims = ").append(
					animCount).toString());
		if (animCount > 0) {
			if (1 == 0 && (0 == 0 || (this.featureFlags & 0x80000) == 0)) {
				this.animBytes = new byte[animCount];
			} else {
				this.animFramesWide = new short[animCount];
			}
			this.animOffsets = new short[animCount];
			short frameOffset = 0;
			for (int animIndex = 0; animIndex < animCount; animIndex++) {
				// The else branches bind to the inner if. Counts are 16-bit with 0x80000 and
				// otherwise one unsigned byte; both forms land in animFramesWide.
				if (1 != 0 || 0 != 0)
					if ((this.featureFlags & 0x80000) != 0)
						this.animFramesWide[animIndex] =
							(short) ((data[offset++] & 0xFF)
								+ ((data[offset++] & 0xFF) << 8));
					else if (1 != 0)
						this.animFramesWide[animIndex] =
							(short) (data[offset++] & 0xFF);
					else
						this.animBytes[animIndex] = data[offset++];
				if (0 != 0) {
					this.animOffsets[animIndex] = frameOffset;
					frameOffset += (short) getAnimFrameCount(animIndex);
				} else {
					// Index of the animation's first record in the aFrame arrays. getFrameId adds
					// the frame number to it.
					this.animOffsets[animIndex] =
						(short) ((data[offset++] & 0xFF)
							+ ((data[offset++] & 0xFF) << 8));
				}
			}
		}
		return offset;
	}

	/**
	 * Loads the sprite data from the given data array.
	 * @param data - The data array holding the sprite data
	 * @param offset - The offset to start loading the data
	 * @param mImage - The image kept as first cached image when image caching is compiled in
	 */
	public void loadFromBytes(byte[] data, int offset, int width, int height,
			Image mImage) {
		// Any exception while parsing, including reading past the end of data, is caught below.
		// Fields already filled before the failure stay set.
		try {
			if (data == null) {
				GameCanvas.assertTrue(false, "Cant load sprite, file[] is null");
				return;
			}
			if (0 != 0) {
				GameCanvas.debugLog(new StringBuffer().append("ASprite.Load(").append(
						data.length).append(" bytes, ").append(offset).append(
						")...").append(this).toString());
			}
			if (0 == 0 && flagTracing)
				System.gc();
			short version =
				(short) ((data[offset++] & 0xFF)
					+ ((data[offset++] & 0xFF) << 8));
			if (0 != 0)
				GameCanvas
						.debugLog(new StringBuffer().append("  bs_version = 0x")
								.append(Integer.toHexString(version)).toString());
			// A version mismatch only asserts. Parsing then continues with this same layout.
			if (version != 1503)	{
				GameCanvas
						.assertTrue(
								false,
								new StringBuffer()
										.append("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x")
										.append(Integer.toHexString(1503))
										.append(")    this sprite version (0x")
										.append(Integer.toHexString(version))
										.append(")").toString());
			}
			// 32-bit little-endian flags. They decide the width of nearly every later field.
			this.featureFlags =
				(data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
					+ ((data[offset++] & 0xFF) << 16)
					+ ((data[offset++] & 0xFF) << 24);
			if (0 != 0)
				GameCanvas.debugLog(new StringBuffer().append("  bs_flags = 0x")
						.append(Integer.toHexString(this.featureFlags))
						.toString());
			validateSpriteFlags(this.featureFlags);
			if (0 != 0 && (this.featureFlags & 0x400000) != 0) {
				this.extendedFlags =
						(data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
								+ ((data[offset++] & 0xFF) << 16)
								+ ((data[offset++] & 0xFF) << 24);
				if (0 != 0)
					GameCanvas.debugLog(new StringBuffer().append(
							"  bs_extra_flags0 = 0x").append(
							Integer.toHexString(this.extendedFlags))
							.toString());
				validateExtraFlags(this.extendedFlags);
			}
			int i;
			if (0 != 0) {
				offset = readModules(offset, data);
				offset = readFModules(offset, data);
				offset = readFrames2(offset, data);
				offset = readAFrames(offset, data);
				offset = readAnims2(offset, data);
			} else {
				// The section order is fixed by the stream. Each reader starts where the previous
				// one stopped, so moving one call misreads everything after it.
				offset = parseModules(offset, data);
				offset = parseFrameModules(offset, data);
				offset = readFrames(offset, data);
				offset = readAnimFrames(offset, data);
				offset = readAnims(offset, data);
			}
			// A sprite without modules returns here. That skips pixel data, the computed bounds
			// and the frameMapping allocation, so frameMapping stays null.
			if (this.moduleCount <= 0) {
				if (0 != 0)
					GameCanvas.debugLog(new StringBuffer().append(
							"WARNING: sprite with num modules = ").append(
							this.moduleCount).toString());
				if (0 == 0 && flagTracing)
					System.gc();
				return;
			}
			// Sprite pixel data follows the animations and is read only when 0x1000000 is set.
			if (1 != 0
				&& (1 == 0 || (this.featureFlags & 0x1000000) != 0))
				offset = readSpriteData(offset, data, width, height);
			if (0 != 0
				&& (1 == 0 || (this.featureFlags & 0x20000000) != 0))
				offset = readImageData(offset, data, width, height);
			if (0 != 0
				&& (1 == 0 || (this.featureFlags & 8) != 0))
				offset = loadRawPixels(offset, data);
			if (0 != 0) {
				this.cachedImages = new Image[68];
				this.cachedImages[0] = mImage;
			}
			this.dataPosition = this.paletteCount;
			if (1 != 0) {
				// Twenty-two mapping slots, each built lazily by loadFrameMapping. An activeMap of
				// -1 means no mapping is selected.
				this.frameMapping = new short[22][];
				this.activeMap = -1;
			}
			if (0 != 0) {
				if (0 == 0) {
					if (0 != 0)
						this.paletteShorts = (short[][]) null;
					else
						this.paletteColors = (int[][]) null;
				}
			}
			if (1 != 0
			        && (0 != 0 || (this.featureFlags & 0x1000) != 0)) {
				// width is reused to hold getWidthBytes(); one set of four bounds is built for
				// each index below it.
				width = getWidthBytes();
				if (width > 0) {
					int frameIndex = 0;
					if ((this.featureFlags & 0x400) != 0 || (this.renderFlags & 4) != 0) {
						this.frameBoundsWide = new short[width << 2];
						for (i = 0; i < width; i++) {
							// scratchInts receives x0, y0, x1, y1, stored as x, y, width, height.
							// Example: (-5, -10, 15, 20) is stored as -5, -10, 20, 30.
							fillBounds(scratchInts, i, 0, 0, 0, false);
							this.frameBoundsWide[frameIndex++] =
							    (short) scratchInts[0];
							this.frameBoundsWide[frameIndex++] =
							    (short) scratchInts[1];
							this.frameBoundsWide[frameIndex++] =
							    (short) (scratchInts[2] - scratchInts[0]);
							this.frameBoundsWide[frameIndex++] =
							    (short) (scratchInts[3] - scratchInts[1]);
						}
					} else {
						// Byte storage wraps values outside -128..127. getFrameWidth and
						// getFrameHeight mask with 0xFF, so sizes up to 255 read back intact,
						// while the offsets read back signed.
						this.frameBounds2 = new byte[width << 2];
						for (i = 0; i < width; i++) {
							fillBounds(scratchInts, i, 0, 0, 0, false);
							this.frameBounds2[frameIndex++] =
							    (byte) scratchInts[0];
							this.frameBounds2[frameIndex++] =
							    (byte) scratchInts[1];
							this.frameBounds2[frameIndex++] =
							    (byte) (scratchInts[2] - scratchInts[0]);
							this.frameBounds2[frameIndex++] =
							    (byte) (scratchInts[3] - scratchInts[1]);
						}
					}
				}
			} else if ((this.renderFlags & 4) != 0) {
				// The getters read frameBoundsWide whenever renderFlags bit 4 is set, but on this
				// path that table was filled only if 0x400 is set, so the request is turned off.
				GameCanvas.debugLog("SetForceShortFrameRC: You need to enable sprite_alwaysBsSkipFrameRc or export the sprite with BS_SKIP_FRAME_RC sprite flag to use this functionality!");
				setForceShortFrameRC(false);
			}
			if (0 != 0)
				GameCanvas.debugLog("ASprite.Load --- ok!");
			if (0 == 0 && flagTracing)
				System.gc();
		} catch (Exception exception) {
			if (0 != 0)
				GameCanvas.debugLog(new StringBuffer().append("ASprite.Load().")
						.append(exception).toString());
			GameCanvas.assertTrue(false,
			        new StringBuffer().append(
			                "Asprite.Load. error while loading sprite : ")
			                .append(exception).toString());
			exception.printStackTrace();
		}
		// Reached after a normal load or a caught exception, but not after either early return
		// above.
		if (KeyCodes.frameHandles != null)
			fillFrameBounds((int[]) null, 0, 0, 0, 0);
	}

	/**
	 * Drops decoded caches. freeAll clears every module buffer; otherwise releaseUnmarkedModules
	 * decides which ones go.
	 */
	void freeCacheData(boolean freeAll) {
		if (0 != 0)
			return;
		if (0 != 0) {
			if (0 != 0) {
				KeyCodes.cachedCount--;
				KeyCodes.cachedBytes -= getPixelData(0).length;
			}
			if (1 == 0 || (this.featureFlags & 0x20000000) != 0)
				this.cachedRaw = null;
		}
		// Cleared whatever freeAll is.
		this.cachedRaw = null;
		this.paletteShorts = (short[][]) null;
		this.paletteColors = (int[][]) null;
		if (1 != 0) {
			if (freeAll) {
				if (this.moduleData != null) {
					for (int i = 0; i < this.moduleData.length; i++)
						this.moduleData[i] = null;
					this.moduleData = (byte[][]) null;
				}
			} else
				releaseUnmarkedModules(true);
		} else {
			if (!freeAll)
				GameCanvas
						.assertTrue(
								false,
								"FreeCacheData: Param is FALSE, but can't free partial compressed data unless sprite_useDoubleArrayForModuleData is TRUE!");
			this.cachedModuleData = null;
			if (0 != 0)
				this.moduleOffsetsShort = null;
			else
				this.moduleOffsets = null;
		}
		if (0 != 0
			|| 1 != 0)
			this.frameMasks = null;
		if (0 != 0
			&& (this.featureFlags & 8) != 0 && 0 == 0
			&& (1 == 0 || (this.renderFlags & 1) == 0)) {
			if (0 != 0)
				GameCanvas
						.debugLog("FreeCacheData: Releasing the RAW data since we should have an image cache.");
			if (this.alphaCaches != null) {
				for (int i = 0; i < this.alphaCaches.length; i++) {
					if (this.alphaCaches[i] != null) {
						for (int j = 0; j < this.alphaCaches[i].length; j++)
							this.alphaCaches[i][j] = null;
					}
					this.alphaCaches[i] = (int[][]) null;
				}
				this.alphaCaches = (int[][][]) null;
			}
		}
		if (0 == 0 && flagTracing)
			System.gc();
	}

	/**
	 * Edits remap table number frameMappingCount, which must be 0..21. frameMapping must already
	 * exist, so this works only after a load that found modules.
	 */
	void loadFrameMapping(int frameMappingCount, byte[] data) {
		System.out.println("map=====================" + frameMappingCount);
		if (1 != 0) {
			// Created once as the identity, where module i maps to i. Later calls edit the same
			// table, so remaps from earlier calls persist.
			if (this.frameMapping[frameMappingCount] == null) {
				this.frameMapping[frameMappingCount] = new short[moduleCount];
				for (int frame = 0; frame < moduleCount; frame++)
					this.frameMapping[frameMappingCount][frame] = (short) frame;
			}
			// Null data leaves the table as it is, the identity on first use.
			if (data == null)
				return;
			int i = 0;
			// Entries are 4 bytes each: source then target, both 16-bit little-endian. Example:
			// bytes 3, 0, 7, 0 map 3 to 7. The data length must be a multiple of 4, and the source
			// must be below moduleCount.
			while (i < data.length) {
				int frameMappingIndex1 =
					(data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
				int frameMappingIndex2 =
					(data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
				this.frameMapping[frameMappingCount][frameMappingIndex1] =
					(short) frameMappingIndex2;
			}
		}
	}

	/**
	 * No range check. -1, the value set at load, means no mapping is active.
	 */
	void setMappingId(int frameMappingCount) {
		if (1 != 0)
			this.activeMap = frameMappingCount;
	}

	int getMappingId() {
		if (1 != 0)
			return this.activeMap;
		return -1;
	}

	/**
	 * As built, this and the following frame-mapping config accessors always assert and return
	 * false, -1, null or 0.
	 */
	private final boolean isFrameMappingEnabled(int frameMappingCount) {
		if (0 == 0)
			GameCanvas
					.assertTrue(
							false,
							"ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");
		return (0 != 0
			&& this.frameMappingConfig != null && getFrameMappingConfigId(frameMappingCount) >= 0);
	}

	private final int getFrameMappingConfigId(int frameMappingCount) {
		if (0 == 0)
			GameCanvas
					.assertTrue(
							false,
							"ASprite.GetFrameMappingConfigId: you should enable sprite_useFrameMapping for using this functionality.");
		if (this.frameMappingConfig == null)
			GameCanvas
					.assertTrue(false,
							"ASprite.GetFrameMappingConfigId: frame mapping is not enabled for this sprite.");
		if (0 != 0)
			return this.frameMappingConfig[frameMappingCount];
		return -1;
	}

	private final boolean hasFrameMappingSprite(int frameMappingCount) {
		if (0 == 0)
			GameCanvas
					.assertTrue(
							false,
							"ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");
		return (0 != 0 && getFrameMappingConfigSprite(frameMappingCount) != null);
	}

	private final KeyCodes getFrameMappingConfigSprite(
			int frameMappingCount) {
		if (0 == 0)
			GameCanvas
					.assertTrue(
							false,
							"ASprite.GetFrameMappingConfigSprite: you should enable sprite_useFrameMapping for using this functionality.");
		if (this.frameSprites == null
			|| frameMappingCount >= this.frameSprites.length)
			GameCanvas
					.assertTrue(false,
							"ASprite.GetFrameMappingConfigSprite: frame mapping data is not set or it has not the correct size.");
		if (0 != 0)
			return this.frameSprites[frameMappingCount];
		return null;
	}

	private final int getFrameMappingConfigPaletteId(int i) {
		if (0 == 0)
			GameCanvas
					.assertTrue(
							false,
							"ASprite.GetFrameMappingConfigPaletteId: you should enable sprite_useFrameMapping for using this functionality.");
		if (this.mappingPalettes == null
			|| i >= this.mappingPalettes.length)
			GameCanvas
					.assertTrue(false,
							"ASprite.GetFrameMappingConfigPaletteId: frame mapping data is not set or it has not the correct size.");
		if (0 != 0)
			return this.mappingPalettes[i] & 255;
		return 0;
	}

	private final int getFrameMappingConfigFrameOff(int frameMappingCount) {
		if (0 == 0)
			GameCanvas
					.assertTrue(
							false,
							"ASprite.GetFrameMappingConfigFrameOff: you should enable sprite_useFrameMapping for using this functionality.");
		if (this.mappingFrameOffsets == null
			|| frameMappingCount >= this.mappingFrameOffsets.length)
			GameCanvas
					.assertTrue(false,
							"ASprite.GetFrameMappingConfigFrameOff: frame mapping data is not set or it has not the correct size.");
		if (0 != 0)
			return this.mappingFrameOffsets[frameMappingCount];
		return 0;
	}

	/**
	   * Returns the Frame Id of the given animation and frame.
	   * @param animationIndex - The index of the animation.
	   * @param frameIndex - The index of the frame.
	   */
	public final int getFrameId(int animationIndex, int frameIndex) {
		if (0 != 0)
			return this.aFrameBuffer[(this.animOffsets[animationIndex] + frameIndex)
				* 5 + 1] & 0xFF;
		// Frame ids are unsigned, 0..255. The frame number is not checked against
		// getAnimFrameCount.
		return this.aFrameBytes[this.animOffsets[animationIndex] + frameIndex] & 0xFF;
	}

	final int getFrameFlags(int animationIndex, int frameIndex) {
		if (0 != 0)
			return this.aFrameBuffer[(this.animOffsets[animationIndex] + frameIndex)
				* 5 + 4] & 0xF;
		// Only the low four bits of the flags byte are returned.
		return this.aFrameFlags[this.animOffsets[animationIndex] + frameIndex] & 0xF;
	}

	/**
	   * Returns the Number of Frames in the given Animation.
	   * @param animationIndex - The index of the Animation
	   */
	public final int getAnimFrameCount(int animationIndex) {
		if (1 == 0 && (0 == 0 || (this.featureFlags & 0x80000) == 0))
			return this.animBytes[animationIndex] & 0xFF;
		// 16-bit counts above 32767 come back negative.
		return this.animFramesWide[animationIndex];
	}

	final int getModuleCount(int frame) {
		if ((0 != 0 || 0 != 0)
			&& (this.featureFlags & 0x800) != 0)
			return this.frameIndexShorts[frame];
		// Unsigned, 0..255 modules per frame.
		return this.frameIndexBytes[frame] & 0xFF;
	}

	final int getModuleWidth(int moduleIndex) {
		if (0 == 0 && (1 == 0 || (this.featureFlags & 0x400) == 0))
			return this.fModuleDxBytes[moduleIndex];
		return this.fModuleDxShorts[moduleIndex];
	}

	final int getModuleHeight(int moduleIndex) {
		if (0 == 0 && (1 == 0 || (this.featureFlags & 0x400) == 0))
			return this.fModuleDyBytes[moduleIndex];
		return this.fModuleDyShorts[moduleIndex];
	}

	/**
	  * Returns the frame width.
	  * @param frameIndex - The index of the frame
	*/
	int getFrameWidth(int frameIndex) {
		if (1 != 0) {
			// renderFlags bit 4 forces the short table even when 0x400 is clear. loadFromBytes
			// either builds that table or turns the bit off.
			if ((this.featureFlags & 0x400) != 0 || (this.renderFlags & 4) != 0)
				return (this.frameBoundsWide[(frameIndex << 2) + 2] & 0xFFFF);
			else
				return this.frameBounds2[(frameIndex << 2) + 2] & 0xFF;
		}
		fillBounds(scratchInts, frameIndex, 0, 0, 0,
				false);
		return scratchInts[2] - scratchInts[0];
	}

	/**
	  * Returns the frame height.
	  * @param frameIndex - The index of the frame
	*/
	int getFrameHeight(int frameIndex) {
		if (1 != 0) {
			if ((this.featureFlags & 0x400) != 0 || (this.renderFlags & 4) != 0)
				return (this.frameBoundsWide[(frameIndex << 2) + 3] & 0xFFFF);
			else
				return this.frameBounds2[(frameIndex << 2) + 3] & 0xFF;
		}
		fillBounds(scratchInts, frameIndex, 0, 0, 0,
				false);
		return scratchInts[3] - scratchInts[1];
	}

	/**
	  * Returns the frame X offset.
	  * @param frameIndex - The index of the frame
	  */
	int getFrameOffsetX(int frameIndex) {
		if (1 != 0) {
			if ((this.featureFlags & 0x400) != 0 || (this.renderFlags & 4) != 0)
				return this.frameBoundsWide[(frameIndex << 2) + 0];
			else
				return this.frameBounds2[(frameIndex << 2) + 0];
		}
		fillBounds(scratchInts, frameIndex, 0, 0, 0,
				false);
		return scratchInts[0];
	}

	/**
	  * Returns the frame Y offset.
	  * @param frameIndex - The index of the frame
	  */
	int getFrameOffsetY(int frameIndex) {
		if (1 != 0) {
			if ((this.featureFlags & 0x400) != 0 || (this.renderFlags & 4) != 0)
				return this.frameBoundsWide[(frameIndex << 2) + 1];
			else
				return this.frameBounds2[(frameIndex << 2) + 1];
		}
		fillBounds(scratchInts, frameIndex, 0, 0, 0,
				false);
		return scratchInts[1];
	}

	int getModuleIndex(int frameIndex, int moduleIndex) {
		int moduleValue2 = 0;
		int moduleValue = 0;
		if (0 != 0) {
			int moduleIndex2 =
				(this.frameStartIndex[frameIndex] + moduleIndex) << 2;
			moduleValue2 = this.fModuleBuffer[moduleIndex2 + 3] & 0xFF;
			moduleValue = this.fModuleBuffer[moduleIndex2] & 0xFF;
		} else {
			// Index into the flat frame-module arrays: the frame's first entry plus moduleIndex.
			int moduleIndex2 = this.frameStartIndex[frameIndex] + moduleIndex;
			moduleValue2 = this.fModuleFlags[moduleIndex2] & 0xFF;
			if ((0 != 0 || 1 != 0)
				&& (this.featureFlags & 0x100000) != 0)
				moduleValue = this.charMapShorts[moduleIndex2];
			else
				moduleValue = this.charMapBytes[moduleIndex2] & 0xFF;
		}
		// byte-sized module indices take their two high bits from the flags
		if (1 != 0 && 0 == 0
			&& (1 == 0 || (this.featureFlags & 0x100000) == 0))
			moduleValue |= (moduleValue2 & 0xC0) << 2;
		// Example: index byte 5 with flags 0x80 gives 5 | 0x200 = 517, so indices reach up to
		// 1023.
		return moduleValue;
	}

	final int getModuleWidthAt(int frameIndex, int moduleIndex) {
		if (0 != 0) {
			int index = (this.frameStartIndex[frameIndex] + moduleIndex) << 2;
			return (this.fModuleBuffer[index + 1]);
		}
		// Same flat index as getModuleIndex, so widths are per frame-module entry.
		return getModuleWidth(this.frameStartIndex[frameIndex] + moduleIndex);
	}

	final int getModuleHeightAt(int frameIndex, int moduleIndex) {
		if (0 != 0) {
			int index = (this.frameStartIndex[frameIndex] + moduleIndex) << 2;
			return (this.fModuleBuffer[index + 2]);
		}
		return getModuleHeight(this.frameStartIndex[frameIndex] + moduleIndex);
	}
}
