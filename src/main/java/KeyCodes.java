import javax.microedition.lcdui.Image;

/**
 * Sprite data holder: parses module and frame module tables from a byte
 * stream and keeps the PNG chunk constants used when building images.
 */
public class KeyCodes {

	// PNG structure elements
	protected static final byte[] pngSignature = {-119, 80, 78, 71,
			13, 10, 26, 10};
	protected static final byte[] ihdrType = {73, 72, 68, 82};
	protected static final byte[] plteType = {80, 76, 84, 69};
	protected static final byte[] trnsType = {116, 82, 78, 83};
	protected static final byte[] idatType = {73, 68, 65, 84};
	protected static final byte[] iendType = {73, 69, 78, 68};

	// Typical PNG header/footer elements
	protected static final byte[] rgbaHeader = {8,
			6, 0, 0, 0};// 8bit color depth, truecolor with alpha
	protected static final byte[] paletteHeader = {8,
			3, 0, 0, 0};// 8bit color depth, palette color
	protected static final byte[] IEND_CHUNK = {0,
			0, 0, 0, 73, 69, 78, 68,
			(byte) 174, 66, 96, (byte) 130};

	// zlib header followed by the start of a stored block
	static final byte[] zlibHeader = {120,
			(byte) 156, 1};

	static byte[] inflateBuffer;
	static int loadIndex;
	static int charLimit;
	static int currentFrame;
	public static int[] crcTable = new int[256];
	static int bitBuffer;
	int dataPosition;
	public static boolean scaleEnabled;
	public static boolean paletteLocked;
	public static int scaleMulX;
	public static int scaleMulY;
	public static int scaleDivX;
	public static int scaleDivY;
	public static int loadedCount;
	public static int loadedBytes;
	public static int[] colorLookup;
	public static int[] alphaLookup;
	int cacheIndex = -1;

	static short[][] animFrameCounts;
	static int[] glyphWidths;
	static int[] glyphWidths2;
	static KeyCodes[][] spriteCache;

	private int sequenceIndex = -1;
	private int frameStart = -1;
	private int loopStart = -1;
	private int loopEnd = -1;
	private boolean dirty = false;

	private byte[] markCache;
	private static final boolean debugEnabled;
	private static int[] effectParams;
	static boolean needsRedraw;
	static byte[] paletteBytes;
	private BitmapFont bitmapFont;
	private int clipTop;
	private int clipBottom;
	private boolean cacheEnabled = false;
	static int savedPalette;
	public static int maxLineWidth;
	public static int instanceCount;
	public static int auxP;
	public static int anchorX;
	private boolean hasAlphaModules = false;
	int offsetX;
	int offsetY;
	private int length;
	private int corners;
	private int cornerIndex = 0;
	private int cornerLimit;
	boolean underlineOn = false;
	boolean italicOn = false;
	static byte[] defaultFrameData;
	/**
	 * Copies whatever defaultFrameData holds when the instance is created. Later changes to the
	 * static do not reach existing instances.
	 */
	byte[] frameData = defaultFrameData;
	short[][] frameRects;
	short frameRectCount;
	int[][] frameRectColors;
	int frameRectIndex;
	private int lastRectFrame = -1;
	private int[] rectBuffer = new int[4];
	static short[] frameSlots;
	static int lineStart;
	static int endIndex;
	static int lineIndent;
	static char[] charBuffer;
	int[] bitmapPalette;
	boolean paletteReady = false;
	Object[][] frameObjects;
	short[][] layerModules;
	short[][] layerFrames;
	short[][] layerAnims;
	short[][] layerOffsetsX;
	short[][] layerOffsetsY;
	short[][] layerFlags;
	int[][] layerColors;
	static int minX;
	static int minY;
	private static int operationMode;
	static int[] tempIntBuffer;
	static short[] tempShortBuffer;
	static byte[] tempByteBuffer;
	static int[] tempPixels;
	static int[] tempAlphas;
	public int moduleCount;
	byte[] moduleXBytes;
	byte[] moduleYBytes;
	short[] moduleX;
	short[] moduleY;
	short[] frameWidths;
	short[] frameHeights;
	byte[] frameWidthBytes;
	byte[] frameHeightBytes;
	short[] arcData;
	short[] arcIndex;
	byte[] frameIndexBytes;
	short[] frameIndexShorts;
	public short[] frameStartIndex;
	byte[] frameBounds2;
	short[] frameBoundsWide;
	byte[] frameExtraBuffer;
	short[] frameOffsetsWide;
	byte[] boundsBytes;
	short[] frameRangeShorts;
	short[] moduleData2;
	byte[] fModuleBuffer;
	byte[] charMapBytes;
	short[] charMapShorts;
	byte[] fModuleFlags;
	short[] fModuleDxShorts;
	short[] fModuleDyShorts;
	byte[] fModuleDxBytes;
	byte[] fModuleDyBytes;
	byte[] fModuleExtra;
	byte[] filterMap;
	byte[] frameExtraBytesB;
	byte[] animBytes;
	short[] animFramesWide;
	public short[] animOffsets;
	byte[] aFrameBuffer;
	byte[] aFrameIndexBytes;
	short[] aFrameIndexShorts;
	byte[] aFrameTimes;
	short[] aFrameOffsetX;
	short[] aFrameOffsetY;
	byte[] aFrameOffsetXBytes;
	byte[] aFrameOffsetYBytes;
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
	byte[][] frameBytes;
	byte[] cachedRaw;
	public int paletteCount;
	int paletteSize;
	int paletteIndex;
	int imageCount;
	boolean hasAlpha;
	boolean hasSemiTransparency;
	int renderFlags;
	short colorKey;
	int imageWidth;
	int imageHeight;
	boolean useBitmapFonts;
	public static int[] colorBuffer;
	static int defaultScreenWidth;
	static int screenHeight;
	static int viewportX;
	static int viewportY;
	static int viewportWidth;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	static int frameTick;
	short[][][] frameCacheKeys;
	Image[][][] frameCacheImages;
	int[][][] frameCacheData;
	Image[][] paletteImages;
	byte[][] paletteImageFlags;
	int[][][] moduleCacheData;
	Image[][][] moduleCacheImages;
	byte[][][] moduleCacheFlags;
	byte[][] moduleCacheState;
	static int[] rgbBuffer;
	Image[] cachedImages;
	int[] cachedX;
	int[] cachedY;
	int[] cachedWidths;
	int[] cachedHeights;
	int[] cachedFlags;
	static int totalCacheSize;
	static int cacheItemCount;
	static int cacheHits;
	// transform index remapping tables
	static final int[] transformSwapAxes;
	static final int[] transformFlipX;
	static final int[] transformFlipY;
	static final int[] transformRotate;
	byte[] moduleFlags;
	byte[] imageIndices;
	byte[] colorIndices;
	int[] colors;
	byte[] frameMasks;
	byte blockCount;
	byte[][] blockData;
	int[] blockOffsets;
	static int clipX1;
	static int clipX2;
	static int clipY1;
	static int clipY2;
	static int[] scratchInts;
	static boolean flagTracing;
	static boolean disabled;
	static int maskBits;
	static int lastCacheKey;
	private boolean blendDisabled;
	static char altSkipChar;
	private static boolean schk;
	private static char cacheSkipChar;
	int frameSet = -1;

	static {
		// crcTable is allocated by its field initializer, which runs before this block in textual
		// order. The transform tables and the other fields assigned below are still unset while
		// initCrcTable runs.
		initCrcTable();
		scaleEnabled = false;
		paletteLocked = false;
		loadedCount = 0;
		loadedBytes = 0;
		debugEnabled = false;
		effectParams = null;
		needsRedraw = false;
		paletteBytes = null;
		lineStart = -1;
		endIndex = -1;
		lineIndent = -1;
		minX = -1;
		minY = -1;
		operationMode = 0;
		defaultScreenWidth = 480;
		screenHeight = 320;
		frameTick = 0;
		cacheHits = 0;
		// Each transform table maps an index 0..7 to another index in 0..7 and uses every value
		// exactly once.
		transformSwapAxes = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
		transformFlipX = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
		transformFlipY = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
		transformRotate = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
		scratchInts = new int[4];
		flagTracing = true;
		disabled = false;
		altSkipChar = '|';
	}

	/**
	 * Drops the parsed tables and cached images so they can be collected. moduleFlags, colors and
	 * imageIndices are left in place.
	 */
	void releaseBuffers() {
		if (1 != 0) {
			moduleY = null;
			moduleX = null;
		} else {
			moduleXBytes = null;
			moduleYBytes = null;
		}
		if (1 != 0) {
			frameWidths = null;
			frameHeights = null;
		} else {
			frameWidthBytes = null;
			frameHeightBytes = null;
		}
		if (0 != 0) {
			charMapShorts = null;
		} else if (1 != 0) {
			charMapShorts = null;
			charMapBytes = null;
		} else {
			charMapBytes = null;
		}

		if (0 != 0) {
			frameIndexShorts = null;
		} else if (0 != 0) {
			frameIndexShorts = null;
			frameIndexBytes = null;
		} else {
			// With these constant conditions only frameIndexBytes is cleared here.
			frameIndexBytes = null;
		}

		if (0 != 0) {
			aFrameIndexShorts = null;
		} else if (1 != 0) {
			aFrameIndexShorts = null;
			aFrameIndexBytes = null;
		} else {
			aFrameIndexBytes = null;
		}

		if (1 != 0) {
			animFramesWide = null;
		} else if (0 != 0) {
			animFramesWide = null;
			animBytes = null;
		} else {
			animBytes = null;
		}
		frameStartIndex = null;
		frameBounds2 = null;
		frameBoundsWide = null;
		frameExtraBuffer = null;
		frameOffsetsWide = null;
		boundsBytes = null;
		frameRangeShorts = null;
		moduleData2 = null;
		fModuleBuffer = null;
		animOffsets = null;
		aFrameBuffer = null;
		// Rows are cleared one by one, so any other holder of the outer array no longer reaches
		// them either.
		if (frameMapping != null) {
			for (int i = 0; i < frameMapping.length; i++) {
				frameMapping[i] = (short[]) null;
			}
			frameMapping = (short[][]) null;
		}

		if (frameBytes != null) {
			for (int i = 0; i < frameBytes.length; i++) {
				frameBytes[i] = (byte[]) null;
			}
			frameBytes = (byte[][]) null;
		}

		if (0 != 0) {
			if (paletteShorts != null) {
				for (int i = 0; i < paletteShorts.length; i++) {
					paletteShorts[i] = null;
				}
				paletteShorts = (short[][]) null;
			}
		} else if (1 != 0 && paletteColors != null) {
			for (int i = 0; i < paletteColors.length; i++) {
				paletteColors[i] = (int[]) null;
			}
			paletteColors = (int[][]) null;
		}

		// remove any created cached frame data
		clearCache();
		// clearCache is called while cachedImages and its companion arrays are still set; they are
		// dropped only afterwards.
		cachedImages = null;
		cachedX = null;
		cachedY = null;
		cachedWidths = null;
		cachedHeights = null;
		cachedFlags = null;

	}

	/**
	 * Loads the sprite from {@code input}, starting at {@code offset}.
	 */
	public void load(byte[] input, int offset) {
		loadFromBytes(input, offset, 0xFFFFFF, 1, (Image) null);
	}

	private void allocateModuleTypes(int nModules) {
		// An existing array is kept whatever its length, so a later call with a larger count
		// reuses the first allocation.
		if (moduleFlags == null) {
			moduleFlags = new byte[nModules];
			for (int i = 0; i < nModules; i++) {
				moduleFlags[i] = 0;
			}
		}
		if (0 != 0) {
			if (colorIndices == null) {
				colorIndices = new byte[nModules];
			}
		} else if (colors == null) {
			colors = new int[nModules];
		}
	}

	private int parseModules(int moduleOffset, byte[] sourceData) {
		// Counts are 16-bit little-endian cast to short, so bytes 0x10 0x00 give 16. A high byte
		// of 0x80 or more gives a negative count, which skips the whole table while moving
		// moduleOffset only past the two count bytes.
		moduleCount = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
		if (0 != 0) {
			GameCanvas.log("nModules = " + moduleCount);
		}
		if (moduleCount > 0) {
			// The 0x20 test wins over 2, so with both set, positions are 16-bit. With neither set,
			// no position arrays exist and image modules carry no position bytes.
			if (1 != 0 && (1 == 0 || (featureFlags & 0x20) != 0)) {
				moduleX = new short[moduleCount];
				moduleY = new short[moduleCount];
			} else if (1 != 0 && (1 == 0 || (featureFlags & 2) != 0)) {
				moduleXBytes = new byte[moduleCount];
				moduleYBytes = new byte[moduleCount];
			}
			if (1 != 0) {
				frameWidths = new short[moduleCount];
				frameHeights = new short[moduleCount];
			} else {
				frameWidthBytes = new byte[moduleCount];
				frameHeightBytes = new byte[moduleCount];
			}
			int _arcModules = 0;
			int _arcTrackerCounter = 0;
			// per-module shape data, gathered into arcData after the loop
			short[][] _arcMetaData = null;
			if (1 != 0 && (featureFlags & 4) != 0) {
				imageIndices = new byte[moduleCount];
			}
			boolean readData = false;
			boolean readPosition = false;
			boolean readDimensions = false;
			boolean bufferMarker = false;
			// readData, readPosition and readDimensions are declared outside this loop, so every
			// recognized type byte must set all three. An unrecognized type byte leaves the
			// previous module's values in place and does not move moduleOffset past itself.
			for (int j = 0; j < moduleCount; j++) {
				boolean isArcType = false;
				boolean isUnaryType = false;
				boolean isGradient = false;
				if (1 != 0) {
					// Stream layout per module is: a type byte, a 4-byte color for drawn shapes,
					// gradient data, x/y for image modules, width/height, then arc or triangle
					// coordinates. For example, a fill rect with flag 0x10 clear takes 7 bytes:
					// type 254, four color bytes, width, height.
					if ((sourceData[moduleOffset] & 0xFF) == 0) {
						++moduleOffset;
						readData = false;
						readPosition = true;
						readDimensions = true;
						if ((featureFlags & 4) != 0) {
							// The image index comes straight after the type byte and ahead of the
							// position. It is read under the same flag 4 test that allocated
							// imageIndices.
							imageIndices[j] = sourceData[moduleOffset++];
						}
					} else if ((sourceData[moduleOffset] & 0xFF) == 255) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a RECT MODULE TYPE, so you can't set sprite_disableModuleType_Rect");
						}
						++moduleOffset;
						// moduleFlags and colors are created on the first non-image module, so
						// they stay null when every module is an image. The arc pass below reads
						// moduleFlags only when such a module exists.
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 1;
						readData = true;
						readPosition = false;
						readDimensions = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 254) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a FILL RECT MODULE TYPE, so you can't set sprite_disableModuleType_FillRect");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 2;
						readData = true;
						readPosition = false;
						readDimensions = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 253) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a MARKER MODULE TYPE, so you can't set sprite_disableModuleType_Marker");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 5;
						readData = false;
						readPosition = false;
						readDimensions = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 252) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a ARC MODULE TYPE, so you can't set sprite_disableModuleType_Arc");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 3;
						readData = true;
						readPosition = false;
						readDimensions = true;
						isArcType = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 251) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a FILL ARC MODULE TYPE, so you can't set sprite_disableModuleType_FillArc");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 4;
						readData = true;
						readPosition = false;
						readDimensions = true;
						isArcType = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 250) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a TRIANGLE MODULE TYPE, so you can't set sprite_disableModuleType_Triangle");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 6;
						readData = true;
						readPosition = false;
						readDimensions = false;
						isUnaryType = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 249) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a FILL TRIANGLE MODULE TYPE, so you can't set sprite_disableModuleType_FillTriangle");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 7;
						readData = true;
						readPosition = false;
						readDimensions = false;
						isUnaryType = true;
					} else if ((sourceData[moduleOffset] & 0xFF) == 248) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a LINE MODULE TYPE, so you can't set sprite_disableModuleType_Line");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 8;
						readData = true;
						readPosition = false;
						readDimensions = true;
						isUnaryType = false;
					} else if ((sourceData[moduleOffset] & 0xFF) == 247) {
						if (0 != 0) {
							GameCanvas.check(
									false,
									"Sprite contains a FILL RECT GRAD MODULE TYPE, so you can't set sprite_disableModuleType_FillRectGradient");
						}
						++moduleOffset;
						allocateModuleTypes(moduleCount);
						moduleFlags[j] = 9;
						readData = true;
						isGradient = true;
						readPosition = false;
						readDimensions = true;
						isUnaryType = false;
					} else {
						GameCanvas.check(
								false,
								"Invalid module type : "
										+ (sourceData[moduleOffset] & 0xFF)
										+ "   module #" + j);
					}

				} else if ((sourceData[moduleOffset] & 0xFF) == 0) {
					++moduleOffset;
					readData = false;
					readPosition = true;
					readDimensions = true;
				} else if (0 != 0 && (sourceData[moduleOffset] & 0xFF) == 253) {
					++moduleOffset;
					readData = false;
					readPosition = true;
					readDimensions = true;
					bufferMarker = true;
					GameCanvas.log("Warning: Converting from MD_MARKER to MD_IMAGE!!");
				} else {
					GameCanvas.check(
							false,
							"Invalid module type : "
									+ (sourceData[moduleOffset] & 0xFF)
									+ "   module #" + j);
				}
				if (1 != 0) {
					if (readData) {
						if (0 != 0) {
							colorIndices[j] = sourceData[moduleOffset++];
							moduleOffset += 3;
						} else {
							// The color is little-endian: bytes 0x11 0x22 0x33 0xFF give
							// 0xFF332211.
							colors[j] = (sourceData[moduleOffset++] & 0xFF)
									+ ((sourceData[moduleOffset++] & 0xFF) << 8)
									+ ((sourceData[moduleOffset++] & 0xFF) << 16)
									+ ((sourceData[moduleOffset++] & 0xFF) << 24);
						}
					}
					if (isGradient) {
						if (_arcMetaData == null) {
							_arcMetaData = new short[moduleCount][];
						}
						short[] grad = new short[3];
						int _colorData = (sourceData[moduleOffset++] & 0xFF)
								+ ((sourceData[moduleOffset++] & 0xFF) << 8)
								+ ((sourceData[moduleOffset++] & 0xFF) << 16)
								+ ((sourceData[moduleOffset++] & 0xFF) << 24);

						// The 32-bit value is split into its low and high 16-bit halves, each kept
						// signed as a short, so 0xFFFF becomes -1. The fifth byte is read
						// unmasked, so 0x80..0xFF become -128..-1.
						grad[0] = (short) (_colorData & 0xFFFF);
						grad[1] = (short) ((_colorData >> 16) & 0xFFFF);
						grad[2] = (short) (sourceData[moduleOffset++]);

						_arcMetaData[j] = grad;
						++_arcModules;
						_arcTrackerCounter += 3;
					}
				}

				if (readPosition) {
					if (1 != 0 && (1 == 0 || (featureFlags & 0x20) != 0)) {
						// 16-bit positions are stored signed, so bytes 0xFF 0xFF give -1. The
						// single-byte path stores the raw signed byte.
						moduleX[j] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						moduleY[j] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
					} else if (1 != 0 && (1 == 0 || (featureFlags & 2) != 0)) {
						moduleXBytes[j] = sourceData[moduleOffset++];
						moduleYBytes[j] = sourceData[moduleOffset++];
					}
				}
				if (readDimensions) {
					if (1 != 0) {
						// Widths and heights are always held in shorts. Flag 0x10 only chooses
						// whether the stream has 1 unsigned byte (0..255) or 2 bytes for each.
						if (1 != 0 && (featureFlags & 0x10) == 0) {
							frameWidths[j] = (short) (sourceData[moduleOffset++] & 0xFF);
							frameHeights[j] = (short) (sourceData[moduleOffset++] & 0xFF);
						} else {
							frameWidths[j] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
							frameHeights[j] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						}
					} else {
						frameWidthBytes[j] = sourceData[moduleOffset++];
						frameHeightBytes[j] = sourceData[moduleOffset++];
					}
					if (0 != 0 && 1 == 0 && bufferMarker) {
						if (1 != 0) {
							frameWidths[j] = 0;
							frameHeights[j] = 0;
						} else {
							frameWidthBytes[j] = 0;
							frameHeightBytes[j] = 0;
						}
					}
				}

				if (1 != 0) {
					if (isArcType) {
						if (_arcMetaData == null) {
							_arcMetaData = new short[moduleCount][];
						}
						short[] arc = new short[2];
						arc[0] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						arc[1] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						_arcMetaData[j] = arc;
						++_arcModules;
						_arcTrackerCounter += 2;
					}
					if (isUnaryType) {
						if (_arcMetaData == null) {
							_arcMetaData = new short[moduleCount][];
						}
						short[] unary = new short[4]; // two x/y pairs
						unary[0] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						unary[1] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						unary[2] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						unary[3] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));

						_arcMetaData[j] = unary;
						++_arcModules;
						_arcTrackerCounter += 4;
					}

				}
			}
			if (1 != 0) {
				if (_arcModules > 0) {
					// arcIndex holds (module index, offset into arcData) pairs
					arcData = new short[_arcTrackerCounter];
					arcIndex = new short[_arcModules << 1];
					int _arcDatCounter = 0;
					short arcTo = 0;
					// Example: modules image, arc, fill triangle, gradient give arcData of 2+4+3 =
					// 9 shorts and arcIndex {1,0, 2,2, 3,6}. Offsets are held in shorts, so
					// arcData is limited to 32767 entries.
					for (short _currentIndex = 0; _currentIndex < moduleCount; ++_currentIndex) {
						int im;
						// These per-type counts must equal the number of shorts stored for each
						// type during parsing (arc 2, triangle 4, gradient 3) and added to
						// _arcTrackerCounter. Otherwise the copy runs past arcData or leaves gaps
						// in it.
						if (0 == 0 && moduleFlags[_currentIndex] == 3 || 0 == 0 && moduleFlags[_currentIndex] == 4) {
							im = 2;
						} else if (0 == 0 && moduleFlags[_currentIndex] == 6 || 0 == 0 && moduleFlags[_currentIndex] == 7) {
							im = 4;
						} else if (0 == 0 && moduleFlags[_currentIndex] == 9) {
							im = 3;
						} else {
							im = -1;
						}
						if (im > 0) {
							arcIndex[(_arcDatCounter << 1) + 0] = _currentIndex;
							arcIndex[(_arcDatCounter << 1) + 1] = arcTo;
							for (int i = 0; i < im; ++i) {
								arcData[arcTo++] = _arcMetaData[_currentIndex][i];
							}
							// Each row is dropped as soon as it is copied, so only the flat
							// arcData remains.
							_arcMetaData[_currentIndex] = null;
							++_arcDatCounter;
						}
					}
				}
				_arcMetaData = null;
			}
		}
		if (0 != 0) {
			if (0 != 0) {
				GameCanvas.log("Module Usage: offset = " + moduleOffset
						+ " _nModules = " + moduleCount);
			}
			if (1 == 0 || (featureFlags & 0x40) != 0) {
				frameMasks = new byte[moduleCount];
				System.arraycopy(sourceData, moduleOffset, frameMasks, 0, moduleCount);
				moduleOffset += moduleCount;
			}
		}
		// Returns the offset just past the module table.
		return moduleOffset;
	}

	private int parseFrameModules(int moduleOffset, byte[] sourceData) {
		// This is the same 16-bit count as the module table. Values of 0x8000 and up become
		// negative and skip the table.
		short nFModules = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
		if (0 != 0) {
			GameCanvas.log("nFModules = " + nFModules);
		}
		if (nFModules > 0) {
			if (0 != 0) {
				fModuleBuffer = new byte[nFModules << 2];
				System.arraycopy(sourceData, moduleOffset, fModuleBuffer, 0, fModuleBuffer.length);
				moduleOffset += fModuleBuffer.length;
			} else {
				if (0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0)) {
					charMapBytes = new byte[nFModules];
				} else {
					charMapShorts = new short[nFModules];
				}
				if (0 == 0 && (1 == 0 || (featureFlags & 0x400) == 0)) {
					fModuleDxBytes = new byte[nFModules];
					fModuleDyBytes = new byte[nFModules];
				} else {
					fModuleDxShorts = new short[nFModules];
					fModuleDyShorts = new short[nFModules];
				}
				fModuleFlags = new byte[nFModules];
				if (0 != 0 && (1 == 0 || (featureFlags & 0x4000) != 0)) {
					fModuleExtra = new byte[nFModules];
				}
				if (0 != 0 && 0 != 0 && (extendedFlags & 0x10) != 0) {
					filterMap = new byte[nFModules];
					frameExtraBytesB = new byte[nFModules];
				}
				// With all flags clear each entry is 4 bytes: module index, dx, dy, flags. Three
				// entries then take 2 + 12 = 14 bytes including the count.
				for (int i = 0; i < nFModules; ++i) {
					// Because && binds tighter than ||, this reduces to the 0x100000 test,
					// matching the allocation above. The two tests must stay in step, or the other
					// array, which is null, gets written.
					if (0 == 0 && 1 == 0 || (featureFlags & 0x100000) == 0) {
						if (0 != 0) {
							charMapShorts[i] = (short) (sourceData[moduleOffset++] & 0xFF);
						} else {
							// Module indices are stored as raw bytes, so values 128..255 read back
							// negative unless masked with 0xFF.
							charMapBytes[i] = sourceData[moduleOffset++];
						}
					} else {
						charMapShorts[i] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
					}
					if (0 == 0 && (1 == 0 || (featureFlags & 0x400) == 0)) {
						// dx and dy are stored unmasked, so single-byte offsets range from -128 to
						// 127.
						fModuleDxBytes[i] = sourceData[moduleOffset++];
						fModuleDyBytes[i] = sourceData[moduleOffset++];
					} else if (1 == 0 && 1 != 0 && (featureFlags & 0x400) == 0) {
						fModuleDxShorts[i] = (short) sourceData[moduleOffset++];
						fModuleDyShorts[i] = (short) sourceData[moduleOffset++];
					} else {
						fModuleDxShorts[i] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
						fModuleDyShorts[i] = (short) ((sourceData[moduleOffset++] & 0xFF) + ((sourceData[moduleOffset++] & 0xFF) << 8));
					}
					if (0 != 0 && (1 == 0 || (featureFlags & 0x4000) != 0)) {
						fModuleExtra[i] = sourceData[moduleOffset++];
					}
					fModuleFlags[i] = sourceData[moduleOffset++];
					if (0 != 0 && 0 != 0 && (extendedFlags & 0x10) != 0) {
						filterMap[i] = sourceData[moduleOffset++];
						frameExtraBytesB[i] = sourceData[moduleOffset++];
					}
				}
			}
		}

		// Returns the offset just past the frame module table, where the next table starts.
		return moduleOffset;
	}
}
