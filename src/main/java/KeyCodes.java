import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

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
	BitmapFont bitmapFont;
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
	short[] moduleDataShorts;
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
	static int targetWidth;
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
		// The same tables under the names the paint code uses.
		flipTransforms = transformSwapAxes;
		flipXMap = transformFlipX;
		flipYMap = transformFlipY;
		diagonalFlipMap = transformRotate;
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
		moduleDataShorts = null;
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
			GameCanvas.debugLog("nModules = " + moduleCount);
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
							GameCanvas.assertTrue(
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
						GameCanvas.assertTrue(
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
					GameCanvas.debugLog("Warning: Converting from MD_MARKER to MD_IMAGE!!");
				} else {
					GameCanvas.assertTrue(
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
				GameCanvas.debugLog("Module Usage: offset = " + moduleOffset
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
			GameCanvas.debugLog("nFModules = " + nFModules);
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


	public static int scaleShiftY;

    private static final boolean debugEnabled2 = false;

	int flags;
 
	static int[] frameHandles;
 
	short[] boundsShorts;
 
	byte[] aFrameBytes;
 
	short[] aFrameXShorts;
 
	short[] aFrameYShorts;
 
	byte[] aFrameXBytes;
 
	byte[] aFrameYBytes;

	int[][][] alphaCaches;

	static int cachedCount;

	static int cachedBytes;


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


	/**
	 * The elevation and facing of the unit that the sprite is drawn for.
	 */
	int elevation;
	int facing;

	void setElevation(int value) {
		elevation = value;
	}

	void setFacing(int value) {
		facing = value;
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


	/**
	 * Fixed eight-byte PNG file signature; the next four arrays are the ASCII chunk type tags
	 * IHDR, PLTE, tRNS and IDAT.
	 */

	/**
	 * IHDR fields that follow width and height: bit depth 8, then color type 6 (truecolor with
	 * alpha) here or 3 (indexed) in paletteHeader, then compression, filter and interlace all 0.
	 */

	/**
	 * Two-byte zlib stream header followed by a deflate block header byte with the final-block bit
	 * set and the stored (uncompressed) block type.
	 */

	
	static int globalCount;

	static int globalIndex;

	boolean active = false;

	/**
	 * Scratch buffers shared by every instance; getIntBuffer and getByteBuffer create them lazily
	 * and hand out the same arrays on each call.
	 */

	static int[] frameDelays;

	static int[] frameTempBuffer;

	/**
	 * Indexed by the low three transform bits (rotVal & 7), so each table needs eight entries.
	 */
	static final int[] flipXMap;

	static final int[] flipYMap;

	static final int[] diagonalFlipMap;

	
	/**
	 * Module index for one animation-frame entry. Bits 6-7 of aFrameFlags extend the byte index to
	 * ten bits unless featureFlags bit 0x200000 selects short indices. Example: index byte 0x05
	 * with flags 0x80 gives 0x05 | 0x200 = 517.
	 */
	int getModuleFlags(int frameId,int off)
	{
		int ret;
		int offset;
		
		// get frame module index
		
		if (0!=0)
		{
			offset = ((this.animOffsets[frameId]+off)*5);
			ret = (this.aFrameBuffer[offset])&0xff;
			
			if (1!= 0)
			{
				ret |= ((this.aFrameBuffer[offset+4])&0xc0)<<2;
			}
		}
		else
		{
			offset = this.animOffsets[frameId] + off;
			if ((0==0) && ((1==0) || (((this.featureFlags)&0x200000)==0)))
			{
				ret = ((int)this.aFrameIndexBytes[offset])&0xff;
			}
			else
			{
				ret = ((int)this.aFrameIndexShorts[offset]);
			}
			
			if (1!= 0)
			{
				if ((0==0) && ((1==0) || (((this.featureFlags)&0x200000)==0)))
				{
					ret |= ((this.aFrameFlags[offset])&0xc0)<<2;
				}
			}
		}
		
		return ret;
	}

	
	public final void fillBounds(int[] bounds,int frameID,int x,int y,int rot,boolean useTransform)
	{
		this.computeBounds(bounds,frameID,x,y,rot,useTransform,true);
	}

	
	/**
	 * fillBounds always passes dirty = true, so bounds are measured by running the paint path
	 * rather than taken from stored frame rectangles.
	 */
	private void computeBounds(int[] bounds,int frameID,int x,int y,int flipOff,boolean useTransform,boolean dirty)
	{
		if (1!=0 && !dirty)
		{
			int offsetX = this.getFrameOffsetX(frameID);
			int offsetY = this.getFrameOffsetY(frameID);
			int width = this.getFrameWidth(frameID);
			int height = this.getFrameHeight(frameID);
			
			if ((flipOff&1)!=0)
			{
				// Mirrors the box about x: offset 2 with width 10 spans 2..12 and becomes -12..-2.
				offsetX = -offsetX - width;
			}
			
			if ((flipOff&2)!=0)
			{
				offsetY = -offsetY - height;
			}
			
			if ((flipOff&4)!=0)
			{
				// Bit 4 turns the box a quarter turn, so offsets and width/height swap.
				int ty = offsetX;
				offsetX = -offsetY - height;
				offsetY = ty;
				ty = width;
				width = height;
				height = ty;
			}
			
			clipX1 = x+offsetX;
			clipY1 = y+offsetY;
			clipX2 = clipX1+width;
			clipY2 = clipY1+height;
		}
		else
		{
			// measure by running the paint path in bounds-only mode
			Graphics gfx = null;
			// Bounds start inverted so the first measured module sets them. A frame with no
			// modules leaves x1 > x2.
			clipX1 = Integer.MAX_VALUE;
			clipY1 = Integer.MAX_VALUE;
			clipX2 = Integer.MIN_VALUE;
			clipY2 = Integer.MIN_VALUE;
			// operationMode is static, so bounds-only mode applies to every instance until it is
			// reset to 0 below.
			operationMode = 1;
			this.paintFrameModule(gfx,frameID,x,y,flipOff,0,0);
			operationMode = 0;
		}
		
		if (0!=0 && useTransform)
		{
			bounds[0] = clipY1;
			bounds[1] = GameCanvas.screenWidth-clipX2;
			bounds[2] = clipY2;
			bounds[3] = GameCanvas.screenWidth-clipX1;
		}
		else
		{
			bounds[0] = clipX1;
			bounds[1] = clipY1;
			bounds[2] = clipX2;
			bounds[3] = clipY2;
		}
	}

	
	/**
	 * Frame size is read unsigned (up to 65535); width and height swap when transform bit 4 is
	 * set.
	 */
	void fillFrameBounds(int[] bounds,int frameID,int x,int y,int flipOff)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = x;
		bounds[3] = y;
		
		if ((flipOff&4)!=0)
		{
			bounds[2] += ((1!=0)?(this.frameHeights[frameID]&0xffff):(this.frameHeightBytes[frameID]&0xff));
			bounds[3] += ((1!=0)?(this.frameWidths[frameID]&0xffff):(this.frameWidthBytes[frameID]&0xff));
		}
		else
		{
			bounds[2] += ((1!=0)?(this.frameWidths[frameID]&0xffff):(this.frameWidthBytes[frameID]&0xff));
			bounds[3] += ((1!=0)?(this.frameHeights[frameID]&0xffff):(this.frameHeightBytes[frameID]&0xff));
		}
	}

	
	/**
	 * Returns 0 when no frame index table is loaded.
	 */
	int getWidthBytes()
	{
		if ((0==0) && ((0==0) || ((this.featureFlags&0x800)==0)))
		{
			if (null==this.frameIndexBytes)
				return 0;
			
			return this.frameIndexBytes.length;
		}
		
		if (null==this.frameIndexShorts)
			return 0;
		
		return this.frameIndexShorts.length;
	}

	
	private boolean hasPixelData(int frameID)
	{
		if (0!=0)
		{
			if (0!= 0)
			{
				if (null==this.moduleOffsetsShort)
					return false;
			}
			else
			{
				if (null==this.moduleOffsets)
					return false;
			}
			
			if (null==this.cachedModuleData)
				return false;
		}
		else
		{
			if (null==this.moduleData)
				return false;
			
			if (null==this.moduleData[frameID])
				return false;
		}
		
		return true;
	}

	
	private byte[] getPixelData(int frameID)
	{
		if (0!=0)
		{
			return this.cachedModuleData;
		}
		else
		{
			if (null==this.moduleData)
				return null;
			
			return this.moduleData[frameID];
		}
	}

	
	/**
	 * Each module owns its own byte array, so pixel data always starts at offset 0 and spans the
	 * whole array.
	 */
	private int getPixelOffset(int moduleId,int mode)
	{
		if (0==0)
		{
			return 0;
		}
		else if (0!= 0)
		{
			return this.moduleOffsetsShort[moduleId]&0xffff;
		}
		else
		{
			return this.moduleOffsets[moduleId];
		}
	}

	
	private int getPixelLength(int moduleId,int mode)
	{
		if (0==0)
		{
			return this.moduleData[moduleId].length;
		}
		else if (0!= 0)
		{
			if ((moduleId+1)==this.moduleOffsetsShort.length)
			{
				return ((this.cachedModuleData.length)-this.moduleOffsetsShort[moduleId])&0xffff;
			}
			else
			{
				return ((this.moduleOffsetsShort[moduleId+1]&0xffff)-this.moduleOffsetsShort[moduleId])&0xffff;
			}
		}
		else if ((moduleId+1)==this.moduleOffsets.length)
		{
			return this.cachedModuleData.length-this.moduleOffsets[moduleId];
		}
		else
		{
			return this.moduleOffsets[moduleId+1]-this.moduleOffsets[moduleId];
		}
	}

		
/**
 * Counts modules of type 5 in the frame. A uid of -1 counts all of them; any other uid counts only
 * that module index. Entries with flag bit 0x10 set are never counted.
 */
public int countMarkers(int frameID,int uid)
{
	if (1!=0)
	{
		if (0==0)
		{
			int count = 0;
			int numModules = this.getModuleCount(frameID);
			
			for (int i = 0; i<numModules; ++i)
			{
				int flags;
				int entry;
				
				if (0!=0)
				{
					int offset = (this.frameStartIndex[frameID]+i)<<2;
					flags = (this.fModuleBuffer[offset+3])&0xff;
					entry = (this.fModuleBuffer[offset])&0xff;
				}
				else
				{
					int offset = this.frameStartIndex[frameID]+i;
					flags = (this.fModuleFlags[offset])&0xff;
					
					if ((0==0) && ((1==0) || (((this.featureFlags)&0x100000)==0)))
					{
						entry = ((int)this.charMapBytes[offset])&0xff;
					}
					else
					{
						entry = ((int)this.charMapShorts[offset]);
					}
				}
				
				if (1!= 0)
				{
					if ((0==0) && ((1==0) || (((this.featureFlags)&0x100000)==0)))
					{
						// Flag bits 6-7 extend the module index to ten bits unless featureFlags
						// bit 0x100000 selects short indices.
						entry |= ((flags)&0xc0)<<2;
					}
				}
				
				// module type 5 is a marker
				if (0==(flags&0x10))
				{
					int moduleType = (((1!=0) && (null!=this.moduleFlags))?((int)this.moduleFlags[entry]):0);
					
					if (5==moduleType)
					{
						if ((uid==-1) || (uid==((1!=0)?entry:-1)))
						{
							count++;
						}
					}
				}
			}
			
			return count;
		}
		GameCanvas.assertTrue(false,"GetNumFrameMarkers: can't set sprite_disableModuleType_Marker if you want to use this functionality");
	}
	
	return 0;
}


/**
 * Returns null when the frame has no matching marker. A buffer that is too small is replaced, so
 * callers must use the returned array. A larger buffer keeps stale values past the written
 * entries.
 */
public int[] getMarkerCoords(int frameID,int[] dst_intR,int flags,int uid)
{
	if ((1==0) || (0!=0))
	{
		if (null==dst_intR)
			return null;
		
		int cursor = 0;
		int numModules = this.getModuleCount(frameID);
		int numEntries = dst_intR.length;
		int matches = 0;
		
		for (int i = 0; (i<numModules) && (cursor<numEntries); ++i)
		{
			if (uid==this.getModuleIndex(frameID,i))
			{
				dst_intR[(cursor+0)] = this.getModuleWidthAt(frameID,i);
				dst_intR[(cursor+1)] = this.getModuleHeightAt(frameID,i);
				cursor += 2;
				matches++;
			}
		}
		
		if (0==matches)
			return null;
		
		return dst_intR;
	}
	
	int numEntries = 0;
	{
		int count = this.countMarkers(frameID,uid);
		
		if (count>0)
		{
			// two values per marker, four with bit 0 set, plus a leading count when flags > 1
			numEntries = (count<<(1+(flags&1)));
			
			if (flags>1)
			{
				numEntries++;
			}
			
			if ((null==dst_intR) || (dst_intR.length<numEntries))
			{
				dst_intR = new int[numEntries];
			}
			
			int cursor = 0;
			int numModules = this.getModuleCount(frameID);
			
			if (flags>1)
			{
				// Once the count slot is written, only bit 0 remains to pick between two and four
				// values per marker; flags is expected to be 0..3.
				flags -= 2;
				dst_intR[cursor] = count;
				cursor++;
			}
			
			for (int i = 0; i<numModules; ++i)
			{
				int moduleFlags;
				int entry;
				
				if (0!=0)
				{
					int offset = (this.frameStartIndex[frameID]+i)<<2;
					moduleFlags = (this.fModuleBuffer[offset+3])&0xff;
					entry = (this.fModuleBuffer[offset])&0xff;
				}
				else
				{
					int offset = this.frameStartIndex[frameID]+i;
					moduleFlags = (this.fModuleFlags[offset])&0xff;
					
					if ((0==0) && ((1==0) || (((this.featureFlags)&0x100000)==0)))
					{
						entry = ((int)this.charMapBytes[offset])&0xff;
					}
					else
					{
						entry = ((int)this.charMapShorts[offset]);
					}
				}
				
				if (1!= 0)
				{
					if ((0==0) && ((1==0) || (((this.featureFlags)&0x100000)==0)))
					{
						entry |= ((moduleFlags)&0xc0)<<2;
					}
				}
				
				if (0==(moduleFlags&0x10))
				{
					int moduleType = (((1!=0) && (null!=this.moduleFlags))?((int)this.moduleFlags[entry]):0);
					
					if (5==moduleType)
					{
						if ((uid==-1) || (uid==((1!=0)?entry:-1)))
						{
							dst_intR[(cursor+0)] = this.getModuleWidthAt(frameID,i);
							dst_intR[(cursor+1)] = this.getModuleHeightAt(frameID,i);
							
							if (0==flags)
							{
								cursor += 2;
							}
							else
							{
								// The four-value layout adds the module index and the position of
								// the entry within the frame.
								dst_intR[(cursor+2)] = ((1!=0)?entry:-1);
								dst_intR[(cursor+3)] = i;
								cursor += 4;
							}
						}
					}
				}
			}
		}
		else
		{
			dst_intR = null;
		}
	}
	
	return dst_intR;
}


/**
 * frameRangeShorts holds start offsets with one extra trailing entry, so frame i owns entries [i]
 * up to [i+1].
 */
int getFrameRangeCount(int frameID)
{
	if ((1!=0) && (null!=this.frameRangeShorts))
	{
		return this.frameRangeShorts[(frameID+1)]-this.frameRangeShorts[frameID];
	}
	
	return 0;
}


/**
 * Writes x, y, w, h of rectangle uid of the frame. x and y are signed, w and h unsigned. Zeros are
 * written when uid is past the frame's range or the range is empty.
 */
void getFrameBounds(int frameID,int uid,int[] dst_intR,int flags)
{
	if ((1!=0) && ((null!=this.frameRangeShorts) && (null!=dst_intR)))
	{
		short off = this.frameRangeShorts[frameID];
		int len = this.frameRangeShorts[(frameID+1)]-off;
		
		if ((len>0) && (uid<len))
		{
			int ptr = (off+uid)<<2;
			
			// featureFlags bit 0x400 selects short-sized rectangles over byte-sized ones.
			if (((0==0) && (1==0)) || ((1!= 0) && (((this.featureFlags)&0x400)!=0)))
			{
				if (null!=this.boundsShorts)
				{
					dst_intR[0] = this.boundsShorts[(ptr+0)];
					dst_intR[1] = this.boundsShorts[(ptr+1)];
					dst_intR[2] = ((int)this.boundsShorts[(ptr+2)])&0xffff;
					dst_intR[3] = ((int)this.boundsShorts[(ptr+3)])&0xffff;
				}
			}
			else if (null!=this.boundsBytes)
			{
				dst_intR[0] = this.boundsBytes[(ptr+0)];
				dst_intR[1] = this.boundsBytes[(ptr+1)];
				dst_intR[2] = ((int)this.boundsBytes[(ptr+2)])&0xff;
				dst_intR[3] = ((int)this.boundsBytes[(ptr+3)])&0xff;
			}
			
			if ((flags&1)!=0)
			{
				// Mirrors the rectangle: x 3 with w 5 becomes -8, so it spans -8..-3.
				dst_intR[0] = (-dst_intR[0]-dst_intR[2]);
			}
			
			if ((flags&2)!=0)
			{
				dst_intR[1] = (-dst_intR[1]-dst_intR[3]);
			}
			
			return;
		}
		
		dst_intR[0] = 0;
		dst_intR[1] = 0;
		dst_intR[2] = 0;
		dst_intR[3] = 0;
	}
}


/**
 * Returns a shared scratch int buffer. Passing the temp buffer itself yields the second
 * (frameDelays) buffer so the two never alias. The result is null only if both statics are the
 * same array.
 */
public static int[] getIntBuffer(int[] dst_intR)
{
	// a caller already holding the temp buffer gets the transform buffer instead
	if ((null!=dst_intR) && (dst_intR==tempIntBuffer))
	{
		if ((null!=dst_intR) && (dst_intR==frameDelays))
		{
			GameCanvas.debugLog("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
			dst_intR = null;
		}
		else if (((0!= 0) && (null!=frameTempBuffer)) && ((dst_intR!=frameTempBuffer) && ((null==frameDelays) || ((256>48400) && (256>-1)))))
		{
			dst_intR = frameTempBuffer;
		}
		else
		{
			if (null==frameDelays)
			{
				if (-1>0)
				{
					frameDelays = new int[-1];
				}
				else
				{
					frameDelays = new int[48400];
				}
			}
			
			dst_intR = frameDelays;
		}
	}
	else if (((0!= 0) && (null!=frameTempBuffer)) && ((dst_intR!=frameTempBuffer) && ((null==tempIntBuffer) || (256>48400))))
	{
		dst_intR = frameTempBuffer;
	}
	else
	{
		if (null==tempIntBuffer)
		{
			tempIntBuffer = new int[48400];
		}
		
		dst_intR = tempIntBuffer;
	}
	
	return dst_intR;
}


/**
 * There is only one byte scratch buffer, so a caller already holding it gets null rather than an
 * alias.
 */
public static byte[] getByteBuffer(byte[] transform_byte)
{
	if ((null!=transform_byte) && (transform_byte==tempByteBuffer))
	{
		GameCanvas.debugLog("GetPixelBuffer_byte: Error - passed buffer equals temp_byte");
		return null;
	}
	
	if (null==tempByteBuffer)
	{
		tempByteBuffer = new byte[48400];
	}
	
	return tempByteBuffer;
}


void setUseCacheRGB(boolean flag)
{
	if (1!= 0)
	{
		if (flag)
		{
			this.renderFlags |= 1;
		}
		else
		{
			// -2 is ~1 and clears bit 0 only.
			this.renderFlags &= -2;
		}
	}
	else
	{
		GameCanvas.debugLog("SetUseCacheRGB: You need to enable sprite_useManualCacheRGBArrays to use this functionality!");
	}
}


void setForceShortFrameRC(boolean flag)
{
	if (1!= 0)
	{
		if (flag)
		{
			this.renderFlags |= 4;
		}
		else
		{
			// -5 is ~4 and clears bit 2 only.
			this.renderFlags &= -5;
		}
	}
	else
	{
		GameCanvas.debugLog("SetForceShortFrameRC: You need to enable sprite_usePrecomputedFrameRect to use this functionality!");
	}
}


static void setTracing(boolean flag)
{
	flagTracing = flag;
}


public void paintModule(Graphics g,int frameID,int moduleIdx,int x,int y,int flipOff,int clipWidth,int clipHeight)
{
	if (1!= 0)
	{
		int animIdx = this.animOffsets[frameID]+moduleIdx;
		
		int moduleIndex;
		if ((0==0) && ((1==0) || (((this.featureFlags)&0x200000)==0)))
		{
			moduleIndex = ((int)this.aFrameIndexBytes[animIdx])&0xff;
		}
		else
		{
			moduleIndex = ((int)this.aFrameIndexShorts[animIdx]);
		}
		
		if (1!= 0)
		{
			if ((0==0) && ((1==0) || (((this.featureFlags)&0x200000)==0)))
			{
				moduleIndex |= ((this.aFrameFlags[animIdx])&0xc0)<<2;
			}
		}
		
		int dx = ((1!=0)?this.aFrameXShorts[animIdx]:this.aFrameXBytes[animIdx]);
		int dy = ((1!=0)?this.aFrameYShorts[animIdx]:this.aFrameYBytes[animIdx]);
		// The low four bits are the entry's own transform; bits 6-7 of the same byte carry the
		// module-index extension read above.
		int rotVal = (this.aFrameFlags[animIdx])&0xf;
		
		// combine the frame's flip/rotate with the module's own transform
		if ((flipOff&1)!=0)
		{
			// rotVal & -8 keeps bit 3 and above, and the table remaps the flip/rotate bits. The
			// order x flip, y flip, quarter turn must match computeBounds.
			rotVal = (rotVal&-8)|flipXMap[(rotVal&7)];
			dx = -dx;
		}
		
		if ((flipOff&2)!=0)
		{
			rotVal = (rotVal&-8)|flipYMap[(rotVal&7)];
			dy = -dy;
		}
		
		if ((flipOff&4)!=0)
		{
			rotVal = (rotVal&-8)|diagonalFlipMap[(rotVal&7)];
			int swapTmp = dx;
			// A quarter turn maps (dx, dy) to (-dy, dx), the same turn computeBounds applies to
			// offsets.
			dx = -dy;
			dy = swapTmp;
		}
		
		if (0!=0)
		{
			if ((GameCanvas.configFlags&(1<<13))!=0)
			{
				int scaleW = GameCanvas.getScaleX();
				int scaleH = GameCanvas.getScaleY();
				dx = ((scaleW*dx)/100);
				dy = ((scaleH*dy)/100);
			}
		}
		
		this.paintFrameModule(g,moduleIndex,x+dx,y+dy,rotVal,clipWidth,clipHeight);
	}
	else if (0!= 0)
	{
		int animIdx = (this.animOffsets[frameID]+moduleIdx)*5;
		int moduleIndex = (this.aFrameBuffer[animIdx])&0xff;
		
		if (1!= 0)
		{
			moduleIndex |= ((this.aFrameBuffer[(animIdx+4)])&0xc0)<<2;
		}
		
		int xOff;
		int yOff;
		
		if ((0!=0) || (1==0))
		{
			xOff = clipWidth-this.aFrameBuffer[(animIdx+2)];
			yOff = clipHeight-this.aFrameBuffer[(animIdx+3)];
		}
		else
		{
			if ((flipOff&1)!=0)
			{
				xOff = clipWidth+this.aFrameBuffer[(animIdx+2)];
			}
			else
			{
				xOff = clipWidth-this.aFrameBuffer[(animIdx+2)];
			}
			
			if ((flipOff&2)!=0)
			{
				yOff = clipHeight+this.aFrameBuffer[(animIdx+3)];
			}
			else
			{
				yOff = clipHeight-this.aFrameBuffer[(animIdx+3)];
			}
		}
		
		this.paintFrameModule(g,moduleIndex,x-xOff,y-yOff,flipOff^((this.aFrameBuffer[(animIdx+4)])&0xf),xOff,yOff);
	}
	else
	{
		int animIdx = this.animOffsets[frameID]+moduleIdx;
		int moduleIndex;
		
		if ((0==0) && ((1==0) || (((this.featureFlags)&0x200000)==0)))
		{
			moduleIndex = ((int)this.aFrameIndexBytes[animIdx])&0xff;
		}
		else
		{
			moduleIndex = ((int)this.aFrameIndexShorts[animIdx]);
		}
		
		if (1!= 0)
		{
			if ((0==0) && ((1==0) || (((this.featureFlags)&0x200000)==0)))
			{
				moduleIndex |= ((this.aFrameFlags[animIdx])&0xc0)<<2;
			}
		}
		
		int xOff;
		int yOff;
		
		if ((0!=0) || (1==0))
		{
			xOff = clipWidth-((1!=0)?this.aFrameXShorts[animIdx]:((short)this.aFrameXBytes[animIdx]));
			yOff = clipHeight-((1!=0)?this.aFrameYShorts[animIdx]:((short)this.aFrameYBytes[animIdx]));
		}
		else
		{
			if ((flipOff&1)!=0)
			{
				xOff = clipWidth+((1!=0)?this.aFrameXShorts[animIdx]:((short)this.aFrameXBytes[animIdx]));
			}
			else
			{
				xOff = clipWidth-((1!=0)?this.aFrameXShorts[animIdx]:((short)this.aFrameXBytes[animIdx]));
			}
			
			if ((flipOff&2)!=0)
			{
				yOff = clipHeight+((1!=0)?this.aFrameYShorts[animIdx]:((short)this.aFrameYBytes[animIdx]));
			}
			else
			{
				yOff = clipHeight-((1!=0)?this.aFrameYShorts[animIdx]:((short)this.aFrameYBytes[animIdx]));
			}
		}
		
		this.paintFrameModule(g,moduleIndex,x-xOff,y-yOff,flipOff^((this.aFrameFlags[animIdx])&0xf),xOff,yOff);
	}
}

	
public final void paintFrameModule(Graphics g,int frameIndex,int x,int y,int flags,int clipWidth,int clipHeight)
{
	if ((0!= 0) && (this.isFrameMappingEnabled(frameIndex)))
	{
		int unkId = this.getFrameMappingConfigId(frameIndex);
		if (this.hasFrameMappingSprite(unkId))
		{
			KeyCodes spr = this.getFrameMappingConfigSprite(unkId);
			int paletteId = this.getFrameMappingConfigPaletteId(unkId);
			int frameOff = this.getFrameMappingConfigFrameOff(unkId);
			spr.setPalette(paletteId);
			spr.paintFrameModule(g,frameIndex+frameOff,x,y,flags,clipWidth,clipHeight);
		}
	}
	else if ((0!= 0) && ((frameTick!=0) && (operationMode==0)))
	{
		int durationMult = frameTick&65535;
		boolean cachedFrame = (frameTick&1048576)!=0;
		SpriteAnimator.paintAnimated(durationMult,this,frameIndex,x,y,flags,clipWidth,clipHeight,cachedFrame);
	}
	else
	{
		this.paintFrame(g,frameIndex,x,y,flags,clipWidth,clipHeight);
	}
}


void paintFrame(Graphics g,int frameIndex,int x,int y,int flags,int clipWidth,int clipHeight)
{
	if (0!=0)
	{
		int frameX = x+this.getFrameOffsetX(frameIndex);
		int frameY = y+this.getFrameOffsetY(frameIndex);
		int ox1 = GameCanvas.getClipX(g);
		int oy1 = GameCanvas.getClipY(g);
		int ox2 = frameX+this.getFrameWidth(frameIndex)-1;
		int oy2 = frameY+this.getFrameHeight(frameIndex)-1;
		int ox3 = ox1+GameCanvas.getClipWidth(g)-1;
		int oy3 = oy1+GameCanvas.getClipHeight(g)-1;
		
		// skip frames lying entirely outside the clip
		if ((ox2<ox1) || (frameX>ox3) || (oy2<oy1) || (frameY>oy3))
		{
			return;
		}
	}
	
	int moduleCount = -1;

	// The frame cache is used only while painting (operationMode 0), so bounds measurement always
	// walks individual modules.
	if (((1!=0) && ((operationMode==0) && (this.isFrameCached(frameIndex,this.paletteIndex)))))
	{
		if (0!=0 && ((this.renderFlags&2)!=0))
		{
			GameCanvas.debugLog("PaintFrame: Frame is cached but because module masking is enabled it is not being used!");
			moduleCount = this.getModuleCount(frameIndex);
		}
		else if (!(this.paintModuleAt(g,frameIndex,x,y,flags)))
		{
			moduleCount = this.getModuleCount(frameIndex);
		}
	}
	else
	{
		moduleCount = this.getModuleCount(frameIndex);
	}
	
	if (moduleCount > 0)
	{
		if ((0!=0) && (0==(lastCacheKey&-2147483648)))
		{
			lastCacheKey = 268435455;
		}
		
		if (0!=0 && ((this.renderFlags&2)!=0))
		{
			int mask = 0;
			
			for (int i = 0; i<moduleCount; ++i)
			{
				int moduleIdx = this.getModuleIndex(frameIndex,i);
				
				if ((((1!=0) && (null!=this.moduleFlags))?((int)this.moduleFlags[moduleIdx]):0)==5 && (moduleIdx<32))
				{
					mask = (1<<moduleIdx);
				}
				else if ((mask&maskBits)!=0)
				{
					this.paintModule2(g,frameIndex,i,x,y,flags,clipWidth,clipHeight);
				}
			}
		}
		else
		{
			for (int i = 0; i<moduleCount; ++i)
			{
				this.paintModule2(g,frameIndex,i,x,y,flags,clipWidth,clipHeight);
			}
		}
		
		if ((0!=0) && (0==(lastCacheKey&-2147483648)))
		{
			lastCacheKey = 268435455;
		}
	}
}


    int[][] charMapInt;

    private int[] glyphBounds = new int[4];

    Object[][] cachedFrames;

    int[][] blendWeights;

    byte[][] byteFrames;

    static final int[] flipTransforms;

    int layerIndex = -1;


    /**
     * Draws entry fmodule of frame at x,y. Frame flip bits in flags are 1 for X, 2 for Y and 4 for
     * diagonal, and are composed into the module's own transform.
     */
    void paintModule2(Graphics g, int frame, int fmodule, int x, int y, int flags, int nestedParam1, int nestedParam2) {
        // Conditions on constants select fixed rendering options.
        int moduleOffset;
        int moduleFlags;
        int moduleId;
        if (0 != 0) {
            // The shift applies to the sum, giving four bytes per entry. For example, start 3 and
            // fmodule 2 give byte 20.
            moduleOffset = frameStartIndex[frame] + fmodule << 2;
            moduleFlags = fModuleBuffer[moduleOffset + 3] & 0xff;
            moduleId = fModuleBuffer[moduleOffset] & 0xff;
        } else {
            // Here each entry is one index into parallel per-entry arrays.
            moduleOffset = frameStartIndex[frame] + fmodule;
            moduleFlags = fModuleFlags[moduleOffset] & 0xff;
            if (0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0)) {
                moduleId = charMapBytes[moduleOffset] & 0xff;
            } else {
                moduleId = charMapShorts[moduleOffset];
            }
        }
        if (1 != 0 && 0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0)) {
            // Flag bits 0x40 and 0x80 become bits 8 and 9 of the module id, so ids reach 0..1023.
            // For example, byte id 5 with flags 0x40 gives 261.
            moduleId |= (moduleFlags & 0xc0) << 2;
        }
        if (0 != 0 && (1 == 0 || (featureFlags & 0x4000) != 0) && (renderFlags & 0x10) == 0) {
            paletteIndex = fModuleExtra[moduleOffset] & 0xff;
        }
        int specialEffect = 0;
        if (0 != 0 && 0 != 0) {
            specialEffect = decodeSpecialIndex(moduleOffset);
        }
        // The pre-mapping id is kept because paintModule receives it, while the size lookups below
        // use the mapped id.
        int unmappedModuleId = moduleId;
        // Mapping applies only to plain modules and only while activeMap is non-negative. The
        // active map must have an entry for every id up to 1023.
        if (1 != 0 && (1 == 0 || (moduleFlags & 0x10) == 0) && activeMap >= 0) {
            if (frameMapping == null) {
                System.out.println("_map == null_map == null_map == null");
            }
            if (frameMapping[activeMap] == null) {
                System.out.println("_map == nu[_cur_map][_cur_map][_cur_map]ll_map == null_map == null");
            }
            moduleId = frameMapping[activeMap][moduleId];
        }
        int width = 0;
        int height = 0;
        // With bit 0x10 the entry names a nested frame, so width and height stay 0 and flips only
        // negate its offset.
        if (1 == 0 || (moduleFlags & 0x10) == 0) {
            // The 0xffff mask reads sizes as unsigned, so values above 32767 do not turn negative.
            width = 1 != 0 ? frameWidths[moduleId] & 0xffff : frameWidthBytes[moduleId] & 0xff;
            height = 1 != 0 ? frameHeights[moduleId] & 0xffff : frameHeightBytes[moduleId] & 0xff;
        }
        int offsetX;
        int offsetY;
        if (1 != 0) {
            if (0 != 0) {
                offsetX = fModuleBuffer[moduleOffset + 1];
                offsetY = fModuleBuffer[moduleOffset + 2];
            } else {
                offsetX = getModuleWidth(moduleOffset);
                offsetY = getModuleHeight(moduleOffset);
            }
            // A rotated module swaps its extent before the flips below, so mirroring uses the
            // on-screen width and height.
            if ((moduleFlags & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            // Remap the module's transform through the frame's flip.
            if ((flags & 1) != 0) {
                // Only the low three transform bits are remapped; the higher flag bits are kept.
                // Mirroring offset 3 with width 10 gives -13, so the module spans -13..-3.
                moduleFlags = flipXMap[moduleFlags & 7] | moduleFlags & ~7;
                offsetX = -offsetX - width;
            }
            if ((flags & 2) != 0) {
                moduleFlags = flipYMap[moduleFlags & 7] | moduleFlags & ~7;
                offsetY = -offsetY - height;
            }
            // The diagonal step runs after X and Y, and reordering changes the result. It turns
            // the offset (x, y) into (-y - height, x).
            if ((flags & 4) != 0) {
                moduleFlags = diagonalFlipMap[moduleFlags & 7] | moduleFlags & ~7;
                int swap = offsetX;
                offsetX = -offsetY - height;
                offsetY = swap;
            }
        } else {
            if ((moduleFlags & 4) != 0 && (flags & 3) != 0) {
                GameCanvas.debugLog("Warning: Applying FLIP to frame that contains a ROTATED module! This will not work correctly, please enable sprite_useTransMappings to have this work properly!");
            }
            moduleFlags = flags ^ moduleFlags;
            if ((moduleFlags & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            if (0 != 0) {
                if (0 == 0 && 1 != 0 && (flags & 4) != 0) {
                    if (0 == 0 && 1 != 0) {
                        if ((flags & 1) != 0) {
                            offsetY = -(fModuleBuffer[moduleOffset + 1] + height);
                        } else {
                            offsetY = fModuleBuffer[moduleOffset + 1];
                        }
                        if ((flags & 2) != 0) {
                            offsetX = fModuleBuffer[moduleOffset + 2] + width;
                        } else {
                            offsetX = -(fModuleBuffer[moduleOffset + 2] + width);
                        }
                    } else {
                        offsetY = fModuleBuffer[moduleOffset + 1];
                        offsetX = -(fModuleBuffer[moduleOffset + 2] + width);
                    }
                } else if (0 == 0 && 1 != 0) {
                    if ((flags & 1) != 0) {
                        offsetX = -(fModuleBuffer[moduleOffset + 1] + width);
                    } else {
                        offsetX = fModuleBuffer[moduleOffset + 1];
                    }
                    if ((flags & 2) != 0) {
                        offsetY = -(fModuleBuffer[moduleOffset + 2] + height);
                    } else {
                        offsetY = fModuleBuffer[moduleOffset + 2];
                    }
                } else {
                    offsetX = fModuleBuffer[moduleOffset + 1];
                    offsetY = fModuleBuffer[moduleOffset + 2];
                }
            } else if (0 == 0 && 1 != 0 && (flags & 4) != 0) {
                if (0 == 0 && 1 != 0) {
                    if ((flags & 1) != 0) {
                        offsetY = -(getModuleWidth(moduleOffset) + height);
                    } else {
                        offsetY = getModuleWidth(moduleOffset);
                    }
                    if ((flags & 2) != 0) {
                        offsetX = getModuleHeight(moduleOffset) + width;
                    } else {
                        offsetX = -(getModuleHeight(moduleOffset) + width);
                    }
                } else {
                    offsetY = getModuleWidth(moduleOffset);
                    offsetX = -(getModuleHeight(moduleOffset) + width);
                }
            } else if (0 == 0 && 1 != 0) {
                if ((flags & 1) != 0) {
                    offsetX = -(getModuleWidth(moduleOffset) + width);
                } else {
                    offsetX = getModuleWidth(moduleOffset);
                }
                if ((flags & 2) != 0) {
                    offsetY = -(getModuleHeight(moduleOffset) + height);
                } else {
                    offsetY = getModuleHeight(moduleOffset);
                }
            } else {
                offsetX = getModuleWidth(moduleOffset);
                offsetY = getModuleHeight(moduleOffset);
            }
        }
        if (0 != 0 && ((GameCanvas.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0 && (1 == 0 || operationMode != 1)) {
            int scaleX = GameCanvas.getScaleX();
            int scaleY = GameCanvas.getScaleY();
            // Scale is a percentage. At 150, offset 10 becomes 15.
            offsetX = scaleX * offsetX / 100;
            offsetY = scaleY * offsetY / 100;
        }
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        // Only the low four flag bits go on. Nested frames are drawn with the mapped id, and plain
        // modules with the unmapped one.
        if (1 != 0 && (moduleFlags & 0x10) != 0) {
            paintFrameModule(g, moduleId, drawX, drawY, moduleFlags & 0xf, nestedParam1, nestedParam2);
        } else {
            paintModule(g, unmappedModuleId, drawX, drawY, moduleFlags & 0xf);
        }
        if (0 != 0 && 0 != 0) {
            if (specialEffect != 0) {
                GameCanvas.endEffect(specialEffect, false);
            }
        }
    }

    /**
     * Draws module `module` (the id before mapping) at x,y; flags bits 1, 2 and 4 flip X, flip Y
     * and turn a quarter. The image or pixel cache of the current palette is used when built,
     * otherwise the module is decoded. In mark mode it only marks the module and in rect mode it
     * only grows the measured bounds (g may be null in both).
     */
    void paintModule(Graphics g, int module, int x, int y, int flags) {
        if (activeMap >= 0 && frameMapping != null && frameMapping[activeMap] != null) {
            module = frameMapping[activeMap][module];
        }
        if (operationMode == OPERATION_MARK) {
            if (frameMasks != null) {
                frameMasks[module] |= 1;
            }
            return;
        }
        int width = 1 != 0 ? frameWidths[module] & 0xffff : frameWidthBytes[module] & 0xff;
        int height = 1 != 0 ? frameHeights[module] & 0xffff : frameHeightBytes[module] & 0xff;
        int drawW = (flags & 4) != 0 ? height : width;
        int drawH = (flags & 4) != 0 ? width : height;
        if (operationMode == OPERATION_RECTS) {
            // bounds-only pass of computeBounds: grow clipX1..clipY2 by the module's box
            clipX1 = Math.min(clipX1, x);
            clipY1 = Math.min(clipY1, y);
            clipX2 = Math.max(clipX2, x + drawW);
            clipY2 = Math.max(clipY2, y + drawH);
            return;
        }
        int shapeType = moduleFlags != null ? moduleFlags[module] : 0;
        if (g != null && shapeType != 0) {
            // drawn shapes in the module's colour: 1 rect, 2 fill rect, 3 arc, 4 fill arc, 5
            // marker (not drawn), 6 triangle, 7 fill triangle, 8 line, 9 gradient rect (filled
            // with its first colour); arcs and triangles take their shorts from arcData
            int[] shape = new int[4];
            for (int i = 0; arcIndex != null && i < arcIndex.length; i += 2) {
                for (int k = 0; arcIndex[i] == module && k < 4 && arcIndex[i + 1] + k < arcData.length; k++) {
                    shape[k] = arcData[arcIndex[i + 1] + k];
                }
            }
            g.setColor(colors[module]);
            if (shapeType == 1) {
                g.drawRect(x, y, drawW - 1, drawH - 1);
            } else if (shapeType == 2 || shapeType == 9) {
                g.fillRect(x, y, drawW, drawH);
            } else if (shapeType == 3 || shapeType == 4) {
                if (shapeType == 3) {
                    g.drawArc(x, y, drawW, drawH, shape[0], shape[1]);
                } else {
                    g.fillArc(x, y, drawW, drawH, shape[0], shape[1]);
                }
            } else if (shapeType == 6) {
                g.drawLine(x, y, x + shape[0], y + shape[1]);
                g.drawLine(x + shape[0], y + shape[1], x + shape[2], y + shape[3]);
                g.drawLine(x + shape[2], y + shape[3], x, y);
            } else if (shapeType == 7) {
                g.fillTriangle(x, y, x + shape[0], y + shape[1], x + shape[2], y + shape[3]);
            } else if (shapeType == 8) {
                g.drawLine(x, y, x + drawW, y + drawH);
            }
            return;
        }
        if (g == null || width <= 0 || height <= 0) {
            return;
        }
        if (x + drawW <= g.getClipX() || y + drawH <= g.getClipY() || x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight()) {
            return;
        }
        Image image = null;
        if (frameImages2 != null && paletteIndex < frameImages2.length && frameImages2[paletteIndex] != null && module < frameImages2[paletteIndex].length) {
            image = frameImages2[paletteIndex][module];
        }
        if (image != null) {
            if ((flags & 7) == 0) {
                g.drawImage(image, x, y, 0);
            } else {
                g.drawRegion(image, 0, 0, width, height, flipTransforms[flags & 7], x, y, 0);
            }
            return;
        }
        int[] pixels = null;
        if (alphaCaches != null && paletteIndex < alphaCaches.length && alphaCaches[paletteIndex] != null && module < alphaCaches[paletteIndex].length) {
            pixels = alphaCaches[paletteIndex][module];
        }
        if (pixels == null) {
            pixels = decodeFrameRgb(module);
        }
        if (pixels != null) {
            GameCanvas.drawRgb(g, pixels, 0, width, x, y, width, height, true, true, flags & 7, layerIndex, false);
        }
    }


    /**
     * Copies the width by height area at x,y from image into the shared int buffer, with stride
     * width, then blends it.
     */
    void paintBlendedImage(Graphics g, int alphaModule, Image image, int blendMode, int x, int y, int width, int height, int blendParam) {
        if (0 != 0) {
            if (image == null) {
                GameCanvas.debugLog("RenderTilesetEffect: Image is null! Layer effect is applied to must be on the backbuffer!");
            }
            int[] pixels = getIntBuffer((int[]) null);
            GameCanvas.getImageRgb(image, pixels, 0, width, x, y, width, height);
            paintBlendedPixels(g, alphaModule, pixels, blendMode, x, y, width, height, blendParam);
        }
    }


    void paintBlendedPixels(Graphics g, int alphaModule, int[] pixels, int blendMode, int x, int y, int width, int height, int blendParam) {
        if (0 != 0) {
            if ((alphaCaches == null) || (alphaCaches[0] == null)) {
                GameCanvas.debugLog("RenderTilesetEffect: Alpha Module " + alphaModule + " does not have an int cache!!");
            }
            int[] alphaPixels = alphaCaches[0][alphaModule];
            if (alphaPixels == null) {
                GameCanvas.debugLog("RenderTilesetEffect: Alpha Module " + alphaModule + " does not have an int cache!!");
            }
            // Modes 2..5 select store bits 32, 64, 128 and 256. Any other mode leaves 0.
            int storeMode = 0;
            if (blendMode == 2) {
                storeMode = 0 | 32;
            }
            if (blendMode == 3) {
                storeMode |= 64;
            }
            if (blendMode == 4) {
                storeMode |= 128;
            }
            if (blendMode == 5) {
                storeMode |= 256;
            }
            GameCanvas.drawRgb(g, GameCanvas.blendPixels(g, alphaPixels, pixels, x, y, width, height, blendParam, storeMode, 255, 0, false), 0, width, x, y, width, height, false, false, 0, -1, true);
        }
    }


    void paintBlended(Graphics g, int frame, int x, int y, int flags, int blendValue) {
        if (1 != 0) {
            // The blend value is stored after the effect begins and before painting, so the nested
            // paint sees it. Effect 12 is closed afterwards.
            GameCanvas.initEffect(12, false);
            GameCanvas.effectParams[12][1] = blendValue;
            paintFrameModule(g, frame, x, y, flags, 0, 0);
            GameCanvas.endEffect(12, false);
        } else {
            GameCanvas.debugLog("PaintFrameBlended: Functionality is not enabled, you must set pfx_useSpriteEffectBlend to TRUE!");
        }
    }


    /**
     * Returns true when the module was drawn or lay fully outside the clip. Returns false only
     * when neither an image nor a pixel cache exists for it.
     */
    boolean paintModuleAt(Graphics g, int module, int tx, int ty, int tflip) {
        int tw = getFrameWidth(module);
        int th = getFrameHeight(module);
        int fx = getFrameOffsetX(module);
        int fy = getFrameOffsetY(module);
        // Offsets are swapped before flipping and rotated after. This matches the sequence in
        // paintModule2.
        if ((tflip & 4) != 0) {
            int temptemp = fx;
            fx = fy;
            fy = temptemp;
        }
        if ((tflip & 1) != 0) {
            fx = -fx - tw;
        }
        if ((tflip & 2) != 0) {
            fy = -fy - th;
        }
        if ((tflip & 4) != 0) {
            int temptemp = fx;
            fx = -fy - th;
            fy = temptemp;
        }
        tx += fx;
        ty += fy;
        if (0 != 0 && ((GameCanvas.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0) {
            int _scaleX = GameCanvas.getScaleX();
            int _scaleY = GameCanvas.getScaleY();
            // fx becomes the gap between the unscaled and scaled offset. For example, fx 20 at
            // scale 50 leaves 10, moving tx from base+20 to base+10.
            fx -= (_scaleX * fx) / 100;
            fy -= (_scaleY * fy) / 100;
            tx -= fx;
            ty -= fy;
        }
        if (0 != 0 && ((GameCanvas.effectFlags & 1 << 15) != 0 ? 1 : 0) != 0) {
            tx -= fx;
            ty -= fy;
        }
        // Skip modules lying completely outside the clip area.
        if (0 == 0 && (0 != 0 && colorBuffer != null ? 1 : g != null ? 1 : 0) != 0) {
            int clipX = GameCanvas.getClipX(g);
            int clipY = GameCanvas.getClipY(g);
            int clipW = GameCanvas.getClipWidth(g);
            int clipH = GameCanvas.getClipHeight(g);
            if (0 != 0 && ((GameCanvas.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0) {
                int _scaleX = GameCanvas.getScaleX();
                int _scaleY = GameCanvas.getScaleY();
                int _rawW = (_scaleX * tw) / 100;
                int _rawH = (_scaleY * th) / 100;
                if (tx + _rawW < clipX || ty + _rawH < clipY || tx >= clipX + clipW || ty >= clipY + clipH) {
                    // A culled module reports true, so callers treat it as handled.
                    return true;
                }
            } else if ((0 == 0 || ((GameCanvas.effectFlags & 1 << 15) != 0 ? 1 : 0) == 0)
                    && (tx + tw < clipX || ty + th < clipY || tx >= clipX + clipW || ty >= clipY + clipH)) {
                return true;
            }
        }
        if (0 != 0) {
            // For the quarter-turn screen mapping, a single X flip becomes a Y flip and the
            // reverse. Both flips together stay unchanged.
            if ((tflip & 1) == 0 || (tflip & 2) == 0) {
                if ((tflip & 1) != 0) {
                    tflip = tflip & ~1 | 2;
                } else if ((tflip & 2) != 0) {
                    tflip = tflip & ~2 | 1;
                }
            }
            int _temp1 = th;
            if (0 != 0 && ((GameCanvas.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0) {
                _temp1 = (_temp1 * GameCanvas.getScaleY()) / 100;
            }
            int _tempOld = tx;
            // For example, screenHeight 240, ty 30 and height 16 give tx 194. Width and height are
            // then exchanged.
            tx = screenHeight - ty - _temp1;
            ty = _tempOld;
            _tempOld = tw;
            tw = th;
            th = _tempOld;
        }
        boolean painted = false;
        if (0 != 0 && (renderFlags & 8) != 0 && byteFrames != null && byteFrames[module] != null) {
            // The effect path is tried only when effects are on and a bit in 0xf7e0 is set.
            // Otherwise the plain pixel draw is used.
            if (!GameCanvas.effectsEnabled || (GameCanvas.effectFlags & 0xf7e0) == 0 || !paintMappedModule(g, module, tx, ty, tw, th, tflip)) {
                GameCanvas.drawRgb(g, getPaletteFrameRgb(module, paletteIndex), 0, tw, tx, ty, tw, th, hasAlpha, hasSemiTransparency, tflip, layerIndex, false);
            }
            painted = true;
        } else if (1 != 0 && (renderFlags & 1) != 0) {
            int[] pxbuffer = getCachedPixels(module, paletteIndex);
            if (pxbuffer != null) {
                if (!GameCanvas.effectsEnabled || (GameCanvas.effectFlags & 0xf7e0) == 0 || !paintPixelsOrImage(g, pxbuffer, null, tx, ty, tw, th, tflip)) {
                    GameCanvas.drawRgb(g, pxbuffer, 0, tw, tx, ty, tw, th, !blendDisabled, true, tflip, layerIndex, false);
                }
                painted = true;
            } else {
                Image imbuffer = getFrameImage(module, paletteIndex);
                if (imbuffer != null) {
                    if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0xf7e0) != 0 && paintPixelsOrImage(g, null, imbuffer, tx, ty, tw, th, tflip)) {
                        painted = true;
                    } else if (tflip == 0) {
                        g.drawImage(imbuffer, tx, ty, 0);
                        painted = true;
                    } else if (0 != 0) {
                        g.drawImage(Image.createImage(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7]), tx, ty, 0);
                        painted = true;
                    } else {
                        g.drawRegion(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7], tx, ty, 0);
                        painted = true;
                    }
                }
            }
        } else {
            Image imbuffer = getFrameImage(module, paletteIndex);
            if (imbuffer != null) {
                if (GameCanvas.effectsEnabled && (GameCanvas.effectFlags & 0xf7e0) != 0 && paintPixelsOrImage(g, null, imbuffer, tx, ty, tw, th, tflip)) {
                    painted = true;
                } else if (tflip == 0) {
                    g.drawImage(imbuffer, tx, ty, 0);
                    painted = true;
                } else if (0 != 0) {
                    g.drawImage(Image.createImage(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7]), tx, ty, 0);
                    painted = true;
                } else {
                    g.drawRegion(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7], tx, ty, 0);
                    painted = true;
                }
            } else {
                int[] pxbuffer = getCachedPixels(module, paletteIndex);
                if (pxbuffer != null) {
                    if (!GameCanvas.effectsEnabled || (GameCanvas.effectFlags & 0xf7e0) == 0 || !paintPixelsOrImage(g, pxbuffer, null, tx, ty, tw, th, tflip)) {
                        GameCanvas.drawRgb(g, pxbuffer, 0, tw, tx, ty, tw, th, !blendDisabled, true, tflip, -1, true);
                    }
                    painted = true;
                }
            }
        }
        return painted;
    }


    /**
     * Always returns true, so the caller never draws the module a second time, even when the
     * effect yields no buffer.
     */
    boolean paintMappedModule(Graphics g, int module, int tx, int ty, int tw, int th, int tflip) {
        int[] retBuffer = GameCanvas.applyEffectIndexed(g, byteFrames[module], paletteColors[paletteIndex], tx, ty, tw, th, tflip, hasAlpha, hasSemiTransparency);
        if (retBuffer != null) {
            GameCanvas.drawRgb(g, retBuffer, 0, GameCanvas.effectBufferWidth, tx, ty, GameCanvas.effectBufferWidth, GameCanvas.effectBufferHeight, GameCanvas.effectBufferAlpha, true, 0, -1, false);
        }
        return true;
    }


    /**
     * Exactly one of pxBuffer and imBuffer must be non-null, or this returns false. True is
     * returned even if the effect produces nothing.
     */
    boolean paintPixelsOrImage(Graphics g, int[] pxBuffer, Image imBuffer, int tx, int ty, int tw, int th, int tflip) {
        int[] buffer = null;
        if ((pxBuffer != null) && (imBuffer == null)) {
            buffer = GameCanvas.applyEffect(g, pxBuffer, tx, ty, tw, th, tflip, hasAlpha, hasSemiTransparency);
        } else if ((imBuffer != null) && (pxBuffer == null)) {
            // The image is read into the shared int buffer with stride tw before the effect runs.
            buffer = getIntBuffer((int[]) null);
            GameCanvas.getImageRgb(imBuffer, buffer, 0, tw, 0, 0, tw, th);
            buffer = GameCanvas.applyEffect(g, buffer, tx, ty, tw, th, tflip, hasAlpha, hasSemiTransparency);
        } else {
            return false;
        }
        if (buffer != null) {
            // Drawn with the effect buffer's own size and alpha, which can differ from tw and th.
            GameCanvas.drawRgb(g, buffer, 0, GameCanvas.effectBufferWidth, tx, ty, GameCanvas.effectBufferWidth, GameCanvas.effectBufferHeight, GameCanvas.effectBufferAlpha, true, 0, -1, false);
        }
        return true;
    }



    // Animations


    // Animation frames


    private int readModules(int offset, byte[] io_buffer) {
        // Little-endian 16-bit count
        moduleCount = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.debugLog("nModules = " + moduleCount);
        // The count is cast to short, so a stored value of 32768 or more (bytes 0x00, 0x80) turns
        // negative. The section is then skipped and its arrays are not assigned.
        if (moduleCount > 0) {
            // Bit 0x20 wins over bit 2. With both clear, no module positions are allocated or
            // read.
            if (1 != 0 && (1 == 0 || (featureFlags & 0x20) != 0)) {
                // Module positions as shorts
                moduleX = new short[moduleCount];
                moduleY = new short[moduleCount];
            } else if (1 != 0 && (1 == 0 || (featureFlags & 2) != 0)) {
                // Module positions as bytes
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

            if (1 != 0) {
                allocateModuleTypes(moduleCount);
            }

            if (1 != 0 && (1 == 0 || (featureFlags & 4) != 0)) {
                // The copy needs moduleFlags to already hold at least moduleCount entries, or
                // arraycopy throws.
                System.arraycopy(io_buffer, offset, moduleFlags, 0, moduleCount);
                offset += moduleCount;
            }

            // The read order is flags, X, Y, widths, heights, and it must match the buffer layout.
            // Each array takes moduleCount entries.
            if (1 != 0 && (1 == 0 || (featureFlags & 0x20) != 0)) {
                offset = readShortValues(io_buffer, offset, moduleX, 0, moduleCount, false, false);
                offset = readShortValues(io_buffer, offset, moduleY, 0, moduleCount, false, false);
            } else if (1 != 0 && (1 == 0 || (featureFlags & 2) != 0)) {
                System.arraycopy(io_buffer, offset, moduleXBytes, 0, moduleCount);
                offset += moduleCount;
                System.arraycopy(io_buffer, offset, moduleYBytes, 0, moduleCount);
                offset += moduleCount;
            }
            if (1 != 0) {
                // Bit 0x10 only picks which readShortValues variant is used. Both forms fill
                // moduleCount entries per array.
                if (1 != 0 && (featureFlags & 0x10) == 0) {
                    offset = readShortValues(io_buffer, offset, frameWidths, 0, moduleCount, true, true);
                    offset = readShortValues(io_buffer, offset, frameHeights, 0, moduleCount, true, true);
                } else {
                    offset = readShortValues(io_buffer, offset, frameWidths, 0, moduleCount, false, false);
                    offset = readShortValues(io_buffer, offset, frameHeights, 0, moduleCount, false, false);
                }
            } else {
                System.arraycopy(io_buffer, offset, frameWidthBytes, 0, moduleCount);
                offset += moduleCount;
                System.arraycopy(io_buffer, offset, frameHeightBytes, 0, moduleCount);
                offset += moduleCount;
            }
        }
        // Module Masks
        if (0 != 0) {
            if (0 != 0) {
                GameCanvas.debugLog("Module usage... offset = " + offset + " _nModules = " + moduleCount);
            }
            if (1 == 0 || (featureFlags & 0x40) != 0) {
                frameMasks = new byte[moduleCount];
                System.arraycopy(io_buffer, offset, frameMasks, 0, moduleCount);
                offset += moduleCount;
            }
        }
        return offset;
    }

    private int readFModules(int offset, byte[] io_buffer) {
        // This count has the same short cast as the module count, so a value of 32768 or more
        // skips the section.
        short _nFModules = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.debugLog("nFModules = " + _nFModules);
        if (_nFModules > 0) {
            if (0 != 0) {
                // Four interleaved byte planes
                fModuleBuffer = new byte[_nFModules << 2];
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 0, 4);
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 1, 4);
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 2, 4);
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 3, 4);
            } else {
                // Bit 0x100000 switches the char map to shorts, and bit 0x400 below switches dx
                // and dy to shorts. The read branches further down test the same bits, so the
                // allocated array is the one that gets filled.
                if (0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0))
                    charMapBytes = new byte[_nFModules];
                else
                    charMapShorts = new short[_nFModules];
                if (0 == 0 && (1 == 0 || (featureFlags & 0x400) == 0)) {
                    fModuleDxBytes = new byte[_nFModules];
                    fModuleDyBytes = new byte[_nFModules];
                } else {
                    fModuleDxShorts = new short[_nFModules];
                    fModuleDyShorts = new short[_nFModules];
                }
                fModuleFlags = new byte[_nFModules];
                // This works out to "bit 0x100000 clear" because && binds tighter than ||. It must
                // keep matching line 148, or the copy targets a null array.
                if (0 == 0 && 1 == 0 || (featureFlags & 0x100000) == 0) {
                    if (0 != 0)
                        offset = readShortValues(io_buffer, offset, charMapShorts, 0, _nFModules, true, false);
                    else {
                        System.arraycopy(io_buffer, offset, charMapBytes, 0, _nFModules);
                        offset += _nFModules;
                    }
                } else
                    offset = readShortValues(io_buffer, offset, charMapShorts, 0, _nFModules, false, false);
                if (0 == 0 && (1 == 0 || (featureFlags & 0x400) == 0)) {
                    System.arraycopy(io_buffer, offset, fModuleDxBytes, 0, _nFModules);
                    offset += _nFModules;
                    System.arraycopy(io_buffer, offset, fModuleDyBytes, 0, _nFModules);
                    offset += _nFModules;
                } else if (1 == 0 && 1 != 0 && (featureFlags & 0x400) == 0)
                    offset = readShortValues(io_buffer, readShortValues(io_buffer, offset, fModuleDxShorts, 0, _nFModules, true, true),
                            fModuleDyShorts, 0, _nFModules, true, true);
                else
                    offset = readShortValues(io_buffer, readShortValues(io_buffer, offset, fModuleDxShorts, 0, _nFModules, false, false),
                            fModuleDyShorts, 0, _nFModules, false, false);
                if (0 != 0 && (1 == 0 || (featureFlags & 0x4000) != 0)) {
                    fModuleExtra = new byte[_nFModules];
                    System.arraycopy(io_buffer, offset, fModuleExtra, 0, _nFModules);
                    offset += _nFModules;
                }
                // Flags are stored last, after the char map, dx and dy.
                System.arraycopy(io_buffer, offset, fModuleFlags, 0, _nFModules);
                offset += _nFModules;
            }
        }
        return offset;
    }

    private int readFrames2(int offset, byte[] io_buffer) {
        // With bit 0x8000 set, a bounds table comes before the frame count. It holds four entries
        // per bound, so 3 bounds means 12 bytes, or 12 shorts when bit 0x400 is set.
        if (1 != 0 && (featureFlags & 0x8000) != 0) {
            short _nBounds = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
            if ((featureFlags & 0x400) == 0) {
                boundsBytes = new byte[_nBounds << 2];
                System.arraycopy(io_buffer, offset, boundsBytes, 0, _nBounds << 2);
                offset += _nBounds << 2;
            } else {
                boundsShorts = new short[_nBounds << 2];
                offset = readShortValues(io_buffer, offset, boundsShorts, 0, _nBounds << 2, false, false);
            }
        }
        // A count of 32768 or more turns negative here, so no frame data is read.
        short _nFrames = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.debugLog("nFrames = " + _nFrames);
        if (_nFrames > 0) {
            if (0 == 0 && (0 == 0 || (featureFlags & 0x800) == 0))
                frameIndexBytes = new byte[_nFrames];
            else
                frameIndexShorts = new short[_nFrames];
            frameStartIndex = new short[_nFrames];
            short sum = 0;
            // This condition is always true, so the frame index is always read at one byte per
            // frame into frameIndexBytes.
            if (0 == 0 && 0 == 0 || (featureFlags & 0x800) == 0) {
                if (0 != 0)
                    offset = readShortValues(io_buffer, offset, frameIndexShorts, 0, _nFrames, true, true);
                else {
                    System.arraycopy(io_buffer, offset, frameIndexBytes, 0, _nFrames);
                    offset += _nFrames;
                }
            } else
                offset = readShortValues(io_buffer, offset, frameIndexShorts, 0, _nFrames, false, false);

            if (0 != 0) {
                for (int i = 0; i < _nFrames; i++) {
                    frameStartIndex[i] = sum;
                    sum += (short) getModuleCount(i);
                }
            } else
                offset = readShortValues(io_buffer, offset, frameStartIndex, 0, _nFrames, false, false);

            // Running sums of per-frame byte ranges
            if (1 != 0 && (featureFlags & 0x8000) != 0) {
                // This array has nFrames + 1 entries. Entry i is the running total before frame i,
                // and the last entry is the grand total. Bytes are added signed, so bytes 3 and 5
                // give {0, 3, 8}, while 0xFF adds -1. The sum is kept in a short.
                frameRangeShorts = new short[_nFrames + 1];
                short frameRangeSum = 0;
                for (int i = 0; i < _nFrames; i++) {
                    frameRangeShorts[i] = frameRangeSum;
                    frameRangeSum += io_buffer[offset++];
                }
                frameRangeShorts[frameRangeShorts.length - 1] = frameRangeSum;
            }
            if (0 == 0) {
                if (1 != 0) {
                    int boundsLength = _nFrames << 2;
                    // Only the byte form is filled here, giving four bytes per frame in
                    // frameBounds2.
                    if ((featureFlags & 0x400) == 0) {
                        frameBounds2 = new byte[boundsLength];
                        // The four plane reads must stay in order 0 to 3, because each one
                        // continues from the offset the previous one returned.
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 0, 4);
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 1, 4);
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 2, 4);
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 3, 4);
                    }
                } else {
                    if ((featureFlags & 0x400) == 0)
                        offset += _nFrames << 2;
                    else
                        offset += _nFrames << 3;
                }
            }
            if (0 != 0 && (1 == 0 || (featureFlags & 0x2000) != 0)) {
                int extraLength = _nFrames << 2;
                if ((featureFlags & 0x400) == 0) {
                    frameExtraBuffer = new byte[extraLength];
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 0, 4);
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 1, 4);
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 2, 4);
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 3, 4);
                }
            }
        }
        return offset;
    }

    private int readAFrames(int offset, byte[] io_buffer) {
        // A count of 32768 or more turns negative here, so no animation-frame data is read.
        short _nAFrames = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.debugLog("nAFrames = " + _nAFrames);
        if (_nAFrames > 0) {
            if (0 != 0) {
                // Five interleaved byte planes
                aFrameBuffer = new byte[_nAFrames * 5];
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 0, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 1, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 2, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 3, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 4, 5);
            } else {
                // Bit 0x200000 switches the per-frame index to shorts. Line 298 tests the same
                // bit, because && binds before ||.
                if (0 == 0 && (1 == 0 || (featureFlags & 0x200000) == 0))
                    aFrameIndexBytes = new byte[_nAFrames];
                else
                    aFrameIndexShorts = new short[_nAFrames];
                aFrameBytes = new byte[_nAFrames];
                // X and Y are always shorts here. Bit 0x40000 only picks the readShortValues
                // variant.
                if (1 != 0) {
                    aFrameXShorts = new short[_nAFrames];
                    aFrameYShorts = new short[_nAFrames];
                } else {
                    aFrameXBytes = new byte[_nAFrames];
                    aFrameYBytes = new byte[_nAFrames];
                }
                aFrameFlags = new byte[_nAFrames];
                if (0 == 0 && 1 == 0 || (featureFlags & 0x200000) == 0) {
                    if (0 != 0)
                        offset = readShortValues(io_buffer, offset, aFrameIndexShorts, 0, _nAFrames, true, true);
                    else {
                        System.arraycopy(io_buffer, offset, aFrameIndexBytes, 0, _nAFrames);
                        offset += _nAFrames;
                    }
                } else
                    offset = readShortValues(io_buffer, offset, aFrameIndexShorts, 0, _nAFrames, false, false);
                // The layout per section is index, one byte per frame, X, Y, then flags. Each
                // array holds nAFrames entries.
                System.arraycopy(io_buffer, offset, aFrameBytes, 0, _nAFrames);
                offset += _nAFrames;
                if (1 != 0) {
                    if (1 != 0 && (featureFlags & 0x40000) == 0) {
                        offset = readShortValues(io_buffer, offset, aFrameXShorts, 0, _nAFrames, true, false);
                        offset = readShortValues(io_buffer, offset, aFrameYShorts, 0, _nAFrames, true, false);
                    } else {
                        offset = readShortValues(io_buffer, offset, aFrameXShorts, 0, _nAFrames, false, false);
                        offset = readShortValues(io_buffer, offset, aFrameYShorts, 0, _nAFrames, false, false);
                    }
                } else {
                    System.arraycopy(io_buffer, offset, aFrameXBytes, 0, _nAFrames);
                    offset += _nAFrames;
                    System.arraycopy(io_buffer, offset, aFrameYBytes, 0, _nAFrames);
                    offset += _nAFrames;
                }
                System.arraycopy(io_buffer, offset, aFrameFlags, 0, _nAFrames);
                offset += _nAFrames;
            }
        }
        return offset;
    }

    private int readAnims2(int offset, byte[] io_buffer) {
        short _nAnims = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.debugLog("nAnims = " + _nAnims);
        if (_nAnims > 0) {
            // This condition is always false, so per-animation counts always go into
            // animFramesWide, and animBytes is never assigned here.
            if (1 == 0 && (0 == 0 || (featureFlags & 0x80000) == 0))
                animBytes = new byte[_nAnims];
            else
                animFramesWide = new short[_nAnims];
            // The offsets are read from the buffer, one short per animation, right after the
            // counts.
            animOffsets = new short[_nAnims];
            short sum = 0;
            // This reduces to "bit 0x80000 clear", which picks the first readShortValues variant.
            // When the bit is set, the second variant is used. Both fill animFramesWide.
            if (1 == 0 && 0 == 0 || (featureFlags & 0x80000) == 0) {
                if (1 != 0)
                    offset = readShortValues(io_buffer, offset, animFramesWide, 0, _nAnims, true, true);
                else {
                    System.arraycopy(io_buffer, offset, animBytes, 0, _nAnims);
                    offset += _nAnims;
                }
            } else
                offset = readShortValues(io_buffer, offset, animFramesWide, 0, _nAnims, false, false);
            if (0 != 0) {
                for (int i = 0; i < _nAnims; i++) {
                    animOffsets[i] = sum;
                    sum += (short) getAnimFrameCount(i);
                }
            } else
                offset = readShortValues(io_buffer, offset, animOffsets, 0, _nAnims, false, false);
        }
        return offset;
    }


	/**
	 * This is the fixed 8-byte signature every PNG file starts with; plteType and idatType are the
	 * PNG palette and image-data chunk type tags.
	 */


	private int scratch[] = new int[4];


	/**
	 * Read from one byte, so 0-255, though palette storage holds only 68.
	 */


	/**
	 * Ranges from 1 to 256, because a stored 0 means 256.
	 */


	short dataFormat;

	/**
	 * For some data formats this and imageHeight hold the palette index mask and bit count instead
	 * of pixel sizes.
	 */


	short frameBounds[][][];


	Image[][][] frameImages;

	Image[][] frameImages2;



	/**
	 * Parses the palette header, the palettes, the data format and the module pixel data from data
	 * starting at _offset, and returns the offset after them.
	 */
	private int readSpriteData(int _offset, byte data[], int paletteSwap, int palettes)
	{
		int offset = _offset;
		int i = 0, j, k, t;
		short format;
		int r = 0, g = 0, b = 0, a = 0, col = 0;

		// Nothing is parsed unless feature bit 0x1000000 is set; otherwise the offset comes back
		// unchanged.
		if (false || (featureFlags & 0x1000000) != 0) 
		{
			// Running out of data before the header is not an error. The caller gets its offset
			// back and no field changes.
			if(offset >= data.length)
				return offset;

			// The two little-endian bytes are cast to short, so any format id above 0x7FFF
			// compares as negative: bytes 0x88, 0x88 give 34952, which is stored as -30584.
			format = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if (false) 
				GameCanvas.debugLog("_pixel_format = 0x"+Integer.toHexString(format));
			// Read the number of palletes
			paletteCount = (int) (data[offset++] & 0xff);
			if (false) 
				GameCanvas.debugLog("_palettes = "+paletteCount);

			// This is only an assertion; parsing continues with the oversized count.
			if(paletteCount > 68) { GameCanvas.assertTrue(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!"); }

			// Read the palette size
			paletteSize = (int) (data[offset++] & 0xff);
			// A stored palette size of 0 stands for 256 colors
			if ((true || true || true) && paletteSize == 0)
				paletteSize = 256;
			if (false) 
				GameCanvas.debugLog("colors = "+paletteSize);

			// Read the palette and compose the individual colors
			if (false)
			{
				if(paletteShorts == null) paletteShorts = new short[68][];
			}
			else
			{
				// This is allocated once with room for 68 palettes and reused on later calls, so
				// paletteCount must not exceed 68. Slots above the current count keep arrays from
				// earlier loads.
				if(paletteColors == null) paletteColors = new int[68][];
			}

			for(i = 0; i < paletteCount; i++)
			{
				// Do we want to load this palette?
				if(false && (paletteSwap & (1 << i)) == 0)
				{
					offset += (format == -30584 ? paletteSize*4 : paletteSize*2);
				}
				else
				{
					if (false)
						paletteShorts[i] = new short[paletteSize];
					else
						paletteColors[i] = new int[paletteSize];

					if (true && format == -30584) // 8888
					{
						// Read 4 bytes each to make 32 bit colors
						for(j = 0; j < paletteSize; j++)
						{
							if (false)
							{
								r = (data[offset++] & 0xf0) >> 4;
								g = ((data[offset++] & 0xf0));
								b = ((data[offset++] & 0xf0) << 4);
								a = ((data[offset++] & 0xf0) << 8);
								col = (a + r + g + b);
								if ((col & 0x0000f000) != 0x0000f000)
								{
									hasAlpha = true;
									if((col & 0x0000f000) != 0x00000000)
										hasSemiTransparency = true;
								}
								paletteShorts[i][j] = (short)(col & 0x0000ffff);
							}
							else
							{
								// The fourth byte read ends up in bits 24-31, which is the byte
								// the alpha test below checks.
								a = (((int)data[offset++] & 0x000000ff));
								r = (((int)data[offset++] & 0x000000ff) << 8);
								g = (((int)data[offset++] & 0x000000ff) << 16);
								b = (((int)data[offset++] & 0x000000ff) << 24);
								col = r | g | b | a;
					
								// Does this color have alpha?
								// This is where we set our boolean for alpha in the palette
								if ((col & 0xff000000) != 0xff000000)
								{
									// The live branches only ever set hasAlpha and
									// hasSemiTransparency and never clear them, so they stay true
									// from any earlier palette or earlier load.
									hasAlpha = true;
									// Does this color have semi transparency?
									if((col & 0xff000000) != 0x00000000)
										hasSemiTransparency = true;
								}
					
								// Store the color in the palette
								paletteColors[i][j] = col;
							}
						}
					}
					else if(true && format == 17476) // 4444
					{
						// Read 2 bytes each to make 16 bit colors and convert to a full 32 bit color
						for(j = 0; j < paletteSize; j++)
						{
							col = (((int)data[offset++] & 0x000000ff) | (((int)data[offset++] & 0x000000ff) << 8));

							// Does this color have alpha?
							// This is where we set our boolean for alpha in the palette
							if((col & 0x0000f000) != 0x0000f000)
							{
								hasAlpha = true;
								// Does this color have semi transparency?
								if((col & 0x0000f000) != 0x00000000)
									hasSemiTransparency = true;
							}
							// Each nibble is copied into both halves of its byte, so 0xF8A3
							// becomes 0xFF88AA33.
							if (false)
								paletteShorts[i][j] = (short)(col & 0x0000ffff);
							else
								paletteColors[i][j] = ((col & 0x0000f000) << 16)
									|((col & 0x0000f000) << 12)
									|((col & 0x00000f00) << 12)
									|((col & 0x00000f00) << 8)
									|((col & 0x000000f0) << 8)
									|((col & 0x000000f0) << 4)
									|((col & 0x0000000f) << 4)
									|(col & 0x0000000f);
						}
					}
					else if(true && format == 21781) // 1555
					{
						// Common 16-bit RGBA format
						// Read 2 bytes each to make 16 bit colors and convert to a full 32 bit color
						for(j = 0; j < paletteSize; j++)
						{
							col = (((int)data[offset++] & 0x000000ff) | (((int)data[offset++] & 0x000000ff) << 8));
							int val = 0xff000000;
							// The top bit clear means a transparent color
							if((col & 0x00008000) != 0x00008000)
							{
								val = 0x00000000;
								hasAlpha = true;
							}
							// The 5-bit fields land in the high bits of each byte, so 0xFFFF
							// expands to 0xFFF8F8F8 and white never reaches 0xFF. The 0x00F800F8
							// check below can only match with the top bit clear, red and blue full
							// and green zero.
							val = val | ((col & 0x7c00) << 9) | ((col & 0x3e0) << 6) | ((col & 0x1f) << 3);
							if (false)
								paletteShorts[i][j] = (short)((((val >> 24) & 0xF0) << 8)       // a (4 bits)
										| (((val >> 16) & 0xF0) << 4)   // r
										| ((val >> 8) & 0xF0)    // g
										| ((val & 0xF0) >> 4));                   // b (4 bits)
							else
							{
								// Map the transparent mask color onto pure magenta
								if(val == 0x00f800f8)
									val = 0x00ff00ff;
								paletteColors[i][j] = val;
							}
						}
					}
					else if(true && format == 25861) // 0565
					{
						// 16-bit with lots of R and B (and a mask color)
						for(j = 0; j < paletteSize; j++)
						{
							col = (((int)data[offset++] & 0x000000ff) | (((int)data[offset++] & 0x000000ff) << 8));
							int val = 0xff000000;
							// This is a magic color for transparency
							if ((col & 0x0000ffff) == 0xf81f)
							{
								val = 0x00000000;
								hasAlpha = true;
							}
							// Each field is shifted to the top of its byte, leaving the low bits
							// zero. The key 0xF81F becomes 0x00F800F8 here and is then replaced by
							// 0x00FF00FF, keeping zero alpha.
							val = val | ((col & 0xf800) << 8) | ((col & 0x7e0) << 5) | ((col & 0x1f) << 3);
							if (false)
								paletteShorts[i][j] = (short)((((val >> 24) & 0xF0) << 8)       // a (4 bits)
										| (((val >> 16) & 0xF0) << 4)   // r
										| ((val >> 8) & 0xF0)    // g
										| ((val & 0xF0) >> 4));                   // b (4 bits)
							else
							{
								// Map the transparent mask color onto pure magenta
								if(val == 0x00f800f8)
									val = 0x00ff00ff;
								paletteColors[i][j] = val;
							}
						}
					}
					else if(false && format == 12803) // 0332
					{
						for(j = 0; j < paletteSize; j++)
						{
							col = (int)data[offset++] & 0x000000ff;
							int val = 0xff000000;
							if (col == 192)
							{
								val = 0x00000000;
								hasAlpha = true;
							}
							val = val | ((col & 0xE0) << 16) | ((col & 0x1C) << 11) | ((col & 0x03) << 6);
							if (false)
								paletteShorts[i][j] = (short)((((val >> 24) & 0xF0) << 8)       // a (4 bits)
										| (((val >> 16) & 0xF0) << 4)   // r
										| ((val >> 8) & 0xF0)    // g
										| ((val & 0xF0) >> 4));                   // b (4 bits)
							else
								paletteColors[i][j] = val;
						}
					}
					else if(false && format == -30712) // 0888
					{
						hasSemiTransparency = false;
						// Read 3 bytes each and force 255 alpha value
						for(j = 0; j < paletteSize; j++)
						{
							if (false)
							{
								col = ((data[offset++] & 0xf0) >> 4) + (data[offset++] & 0xf0) + ((data[offset++] & 0xf0) << 4);
								if (col == 0x0f0f)
								{
									hasAlpha = true;
								}
								else
								{
									col = col | 0xf000;
								}
								paletteShorts[i][j] = (short)(col & 0x0000ffff);
							}
							else
							{
								r = (data[offset++] & 0x000000ff) ;
								g = (data[offset++] & 0x000000ff) << 8;
								b = (data[offset++] & 0x000000ff) << 16;
								col = r | g | b;

								// Does this color have alpha?
								// This is where we set our boolean for alpha in the palette
								if (col == 0x00ff00ff)
								{
									hasAlpha = true;
								}
								else
								{
									col = col | 0xff000000;
								}
								paletteColors[i][j] = col;
							}
						}
					}
					else
					{
						// An unknown format only asserts. Its palette stays all zeros and none of
						// its colour bytes are consumed, so the next read starts where the palette
						// would have begun.
						GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Unsupported format! Format ID: 0x"+Integer.toHexString(format));
					}

					// Did the user trigger this bitmap format but its not supported in the feature flags?
					if(format == -30584)
					{
						if(!true)
							GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Using 8888 but it is not enabled! Set sprite_usePixelFormat8888 to TRUE!");
					}
					else if(format == -30712)
					{
						if(!false)
							GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Using 0888 but it is not enabled! Set sprite_usePixelFormat0888 to TRUE!");
					}
					else if(format == 17476)
					{
						if(!true)
							GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Using 4444 but it is not enabled! Set sprite_usePixelFormat4444 to TRUE!");
					}
					else if(format == 21781)
					{
						if(!true)
							GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Using 1555 but it is not enabled! Set sprite_usePixelFormat1555 to TRUE!");
					}
					else if(format == 25861)
					{
						if(!true)
							GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Using 0565 but it is not enabled! Set sprite_usePixelFormat0565 to TRUE!");
					}
					else if (format == 12803 && !false)
						GameCanvas.assertTrue(false,"Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");
				}
			}

			// This is read straight after the last palette, so each palette branch must consume
			// exactly its entries: 4 bytes per color for 8888, and 2 for 4444, 1555 and 0565.
			dataFormat = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if (false) 
				GameCanvas.debugLog("_data_format = 0x"+Integer.toHexString(dataFormat));

			// With the current constants, only data formats -23978 and -23198 force both alpha
			// flags on.
			if (false && dataFormat == -22976 || 
					false && dataFormat == -24281 ||  
					true && dataFormat == -23978 ||
					false && dataFormat == -24476 || 
					false && dataFormat == -24280 ||
					true && dataFormat == -23198 || 
					false && dataFormat == 933 ||
					false && dataFormat == 1443 ) 
			{
				hasAlpha = true;
				hasSemiTransparency = true;
			}

			// Compute the bit mask and the bit count needed to index the palette
			if((true || false) && (dataFormat == 25840 || dataFormat == -22976))
			{
				// For these data formats imageWidth receives the palette index mask and
				// imageHeight its bit count, not pixel sizes. With paletteSize 16, t starts at 15
				// and the loop runs 4 times, giving mask 15 and 4 bits. A size of 256 gives 255
				// and 8, and a size of 1 gives 0 and 0.
				t = paletteSize - 1;
				imageWidth = 1; imageHeight = 0;
				while(t != 0)
				{
					t >>= 1;
					imageWidth <<= 1;
					imageHeight++;
				}
				imageWidth -= 1;
			}

			// With no modules, parsing stops right after the data format.
			if(moduleCount > 0)
			{
				if(false)
				{
					if(!false && (true || true))
					{
						if(!true && false)
							GameCanvas.debugLog("GLLibConfig.sprite_useOperationMark = true must be defined!");
						renderModules(true, palettes);
						if(frameImages == null)
							frameImages = new Image[paletteCount][][];
					}
					else if(frameImages2 == null)
						frameImages2 = new Image[paletteCount][];

					for(i = 0; i < paletteCount; i++)
					{
						if(!false && (true || true))
						{
							if((paletteSwap & (1 << i)) != 0 && frameImages[i] == null)
							{
								frameImages[i] = new Image[moduleCount][];

								for(j = 0; j < moduleCount; j++)
								{
									// Set image array to the size of this frames layer count
									k = 1;
									for(t = 0; t < 3; t++)
									{
										if(false && (frameMasks[j] & (1 << t)) != 0)
											k = t + 1;
									}
									frameImages[i][j] = new Image[k];
								}
							}
						}
						else if((paletteSwap & (1 << i)) != 0 && frameImages2[i] == null)
							frameImages2[i] = new Image[moduleCount];
					}

					if(false)
					{
						if (false) 
							GameCanvas.debugLog("LoadData with sprite_usePrecomputedCRC");
						if(true)
						{
							moduleData = new byte[moduleCount][];
						}
						else
						{
							if(false)
								moduleOffsetsShort = new short[moduleCount];
							else
								moduleOffsets = new int[moduleCount];

							int totalImageDataSize = 0, t2 = offset;
							for(i = 0; i < moduleCount; i++)
							{
								if((featureFlags & 0x80) != 0)
									k = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
								else
								{
									k = (short)((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8));
									if(k < 0)
										GameCanvas.assertTrue(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
								}

								if(false)
									moduleOffsetsShort[i] = (short)totalImageDataSize;
								else
									moduleOffsets[i] = totalImageDataSize;
								totalImageDataSize += k;
								offset += k;
							}

							// Load all the modules out to a single data array
							offset = t2;

							cachedModuleData = new byte[totalImageDataSize];
						}

						for(i = 0; i < moduleCount; i++)
						{
							if((featureFlags & 0x80) != 0)
								k = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							else
							{
								k = (short)((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8));
								if(k < 0)
									GameCanvas.assertTrue(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
							}
							if (false) 
								GameCanvas.debugLog("module["+i+"] size = "+k);

							if(true)
								moduleData[i] = new byte[k];
							System.arraycopy(data, offset, getPixelData(i), getPixelOffset(i, 0), k);

							offset += k;
						}

						if(false || (featureFlags & 0x2000000) != 0)
						{
							// Load all precomputed crc's too
							cachedX = new int[paletteCount];
							cachedY = new int[paletteCount];
							cachedWidths = new int[moduleCount];
							cachedHeights = new int[moduleCount];
							cachedFlags = new int[moduleCount];

							for(i = 0; i < paletteCount; i++)
							{
								cachedX[i] = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							}
							for(i = 0; i < paletteCount; i++)
							{
								cachedY[i] = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							}
							for(i = 0; i < moduleCount; i++)
							{
								cachedWidths[i] = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							}
							for(i = 0; i < moduleCount; i++)
							{
								cachedHeights[i] = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							}
							for(i = 0; i < moduleCount; i++)
							{
								cachedFlags[i] = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							}
						}
					}
					else
					{
						if (false) 
							GameCanvas.debugLog("LoadData WITHOUT sprite_usePrecomputedCRC");
						int t2 = offset;

						for(i = 0; i < paletteCount; i++)
						{
							if((paletteSwap & (1 << i)) != 0)
							{
								boolean hasLoadedAnImageFromThisPalette = false;

								offset = t2; // roll back to the beginning
								for(j = 0; j < moduleCount; j++)
								{
									k = (short)((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8));

									t = offset; // start of the module data
									int width = true ? frameWidths[j] & 0x0000FFFF : frameWidthBytes[j] & 0x000000FF;
									int height = true ? frameHeights[j] & 0x0000FFFF : frameHeightBytes[j] & 0x000000FF;
									byte pixels[] = null;

									if(!false && (true || true))
									{
										for(int layer = 0; layer < 3 && layer < frameImages[i][j].length; layer++)
										{
											// Only build the layers that are still missing
											if((true || ((1 << layer) & frameMasks[j]) != 0) && frameImages[i][j][layer] == null)
											{
												if(pixels == null)
													pixels = extractModulePixels(data, offset, width, height);
												if(false)
												{
													width += width % 2;
													height += height % 2;
												}
												frameImages[i][j][layer] = buildPng8(i, hasLoadedAnImageFromThisPalette, pixels, width, height, layer);
												hasLoadedAnImageFromThisPalette = true;
											}
										}
									}
									else if(frameImages2[i][j] == null)
									{
										if(pixels == null)
											pixels = extractModulePixels(data, offset, width, height);
										if(false)
										{
											width += width % 2;
											height += height % 2;
										}
										frameImages2[i][j] = buildPng8(i, hasLoadedAnImageFromThisPalette, pixels, width, height, 0);
										hasLoadedAnImageFromThisPalette = true;
									}
									offset = t + k;
								}
							}
						}
					}
				}
				else
				{
					// Load the module byte data for later
					if (false) 
						GameCanvas.debugLog("LoadData: Loading Module Offsets");
					if(true)
					{
						moduleData = new byte[moduleCount][];
					}
					else
					{
						if(false)
							moduleOffsetsShort = new short[moduleCount];
						else
							moduleOffsets = new int[moduleCount];

						int totalImageDataSize = 0, t2 = offset;
						for(i = 0; i < moduleCount; i++)
						{
							if((featureFlags & 0x80) != 0)
								k = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
							else
							{
								k = (short)((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8));
								if(k < 0)
									GameCanvas.assertTrue(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
							}
							if (false) 
								GameCanvas.debugLog("    Module["+i+"] is located at offset "+totalImageDataSize +" and has image data size: "+k);
							if(false)
							{
								if(totalImageDataSize > 0xFFFF)
									GameCanvas.assertTrue(false, "Module data offset is larger than a short! This means your sprite image data is larger than 64K and you need to set sprite_useModuleDataOffAsShort to FALSE.");
								moduleOffsetsShort[i] = (short)totalImageDataSize; 
							}
							else
								moduleOffsets[i] = totalImageDataSize; 
							totalImageDataSize += k;
							offset += k;
						}

						if (false) 
							GameCanvas.debugLog("LoadData: Loading Module Data");
						// Load all the modules out to a single data array
						offset = t2;
						cachedModuleData = new byte[totalImageDataSize];
					}

					for(i = 0; i < moduleCount; i++)
					{
						if((featureFlags & 0x80) != 0)
							k = ((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8) | ((data[offset++] & 0x000000ff) << 16) | ((data[offset++] & 0x000000ff) << 24));
						else
						{
							// Without the 0x80 flag a size is a signed 16-bit value, so each
							// module must be under 32768 bytes. A larger one reads as negative and
							// the array allocation below throws.
							k = (short)((data[offset++] & 0x000000ff) | ((data[offset++] & 0x000000ff) << 8));
							if(k < 0) GameCanvas.assertTrue(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
						}
						if (false) 
							GameCanvas.debugLog("module["+i+"] size = "+k);
						// Each module gets its own array sized to exactly its byte count.
						if(true)
						{
							// Allocate size
							moduleData[i] = new byte[k];
						}
						// Copy the image to the data at its offset
						System.arraycopy(data, offset, getPixelData(i), getPixelOffset(i, 0), k);
						// Skipping k bytes puts offset on the next module's size field.
						offset += k;
					}
				}
			}
		}
		
		// This points just past the last byte consumed, so the caller can keep parsing from there.
		return offset;
	}


    byte[][] chunkData;

    int[] chunkWidths;


                private int readImageData(int ptr, byte[] data, int scale, int bytesNeeded) {
                    boolean keepModule = false;
                    short imageWidth;
                    short imageHeight;

                // keepModule is always false here, so the body only runs when flag 536870912 is
                // set. Otherwise nothing is read and ptr is returned unchanged.
                if (keepModule || (this.featureFlags & 536870912) != 0) {
                    if ((this.featureFlags & 1073741824) != 0) {
                        // With flag 1073741824 the data holds a block count, and each block has
                        // its own palette width. Without it there is exactly one block, and the
                        // width goes into paletteSize.
                        this.blockCount = data[ptr++];
                        moduleData = new byte[blockCount][];
                        chunkData = new byte[blockCount][];
                        chunkWidths = new int[blockCount];
                    }
                    else {
                        blockCount = 1;
                    }
                    for (int c = 0; c < blockCount; c++) {
                        if ((this.featureFlags & 1073741824) != 0) {
                            // width and height, read but not used
                            imageWidth = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                            imageHeight = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                        }
                        int blocksize = 0;
                        if ((this.featureFlags & 128) != 0) {
                            // The four-byte size is little-endian, low byte first, so bytes 10 27
                            // 00 00 (hex) give 10000.
                            blocksize = (data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8) + ((data[ptr++] & 0xff) << 16)
                                    + ((data[ptr++] & 0xff) << 24);
                        } else {
                            // Without flag 128 the size is two little-endian bytes cast to short,
                            // so sizes of 32768 and up read as negative. Those are reported and
                            // need the four-byte form.
                            blocksize = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                            if (blocksize < 0) {
                                GameCanvas.assertTrue(false, "LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                            }
                        }

                        if (0 != 0) {
                            GameCanvas.debugLog("png size = " + blocksize);
                        }
                        int imageStart = 0;

                        if (keepModule) {
                            if (true) {
                                moduleData = new byte[1][];
                                moduleData[0] = data;
                            }
                            else
                            {
                                cachedModuleData = data;
                            }
                            imageStart = ptr;
                            ptr += blocksize;
                        }
                        else if (true) {
                            moduleData = new byte[1][];
                            moduleData[0] = new byte[blocksize];
                            // This copies the image bytes out so moduleData owns them. imageStart
                            // stays 0, so the palette offsets below count from the start of this
                            // copy.
                            System.arraycopy(data, ptr, moduleData[0], 0, blocksize);
                            ptr += blocksize;
                        }
                        else if ((this.featureFlags & 1073741824) != 0) {
                            moduleData[c] = new byte[blocksize];
                            System.arraycopy(data, ptr, moduleData[c], 0, blocksize);
                            ptr += blocksize;
                        }
                        else {
                            cachedModuleData = new byte[blocksize];
                            System.arraycopy(data, ptr, cachedModuleData, 0, blocksize);
                            ptr += blocksize;
                        }

                        // first palette is used as the "cached" palette 
                        // after this one, new palette may be loaded

                        this.paletteCount = ((int)data[ptr++] & 0xff);
                        if (0 != 0) {
                            GameCanvas.debugLog("_palettes = " + this.paletteCount);
                        }
                        // Counts above 68 are reported as exceeding MAX_SPRITE_PALETTES.
                        if ((int)this.paletteCount > 68) {
                            GameCanvas.assertTrue(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
                        }

                        int colorsBytes;
                        int alphaBytes;
                        int paletteBlockSize;

                        if ((this.featureFlags & 1073741824) != 0) {
                            // As with paletteSize, a stored width of 0 means 256.
                            chunkWidths[c] = ((int)data[ptr++] & 0xff);
                            if (chunkWidths[c] == 0) {
                                chunkWidths[c] = 256;
                            }
                            if (0 != 0) {
                                GameCanvas.debugLog("colors = " + this.paletteSize);
                            }

                            colorsBytes = chunkWidths[c] * 3 + 4;
                            alphaBytes = chunkWidths[c] + 4;
                            paletteBlockSize = colorsBytes + alphaBytes;

                            if (0 != 0) {
                                GameCanvas.debugLog("pal_size = " + paletteBlockSize);
                            }
                            chunkData[c] = new byte[this.paletteCount * paletteBlockSize];

                            System.arraycopy(moduleData[c], 41 + imageStart, chunkData[c], 0, colorsBytes);
                            System.arraycopy(moduleData[c], 41 + colorsBytes + 8 + imageStart, chunkData[c], colorsBytes, alphaBytes);
                            // first palette is taken from the PNG, the rest follow in the data

                            System.arraycopy(data, ptr, chunkData[c], paletteBlockSize, (this.paletteCount-1) * paletteBlockSize);

                            ptr += ((this.paletteCount-1) * paletteBlockSize);
                        }
                        else {
                            this.paletteSize = ((int)data[ptr++] & 0xff);
                            // A stored count of 0 stands for 256, since one unsigned byte cannot
                            // hold 256; 256 colors give a paletteBlockSize of 1032.
                            if (this.paletteSize == 0) {
                                this.paletteSize = 256;
                            }
                            if (0 != 0) {
                                GameCanvas.debugLog("colors = " + this.paletteSize);
                            }

                            // Each entry takes 3 color bytes and 1 alpha byte, and each run
                            // carries 4 extra bytes. For 16 colors, colorsBytes is 52, alphaBytes
                            // 20 and paletteBlockSize 72; with 3 palettes cachedRaw is 216 bytes,
                            // and 144 of them come from data.
                            colorsBytes = this.paletteSize * 3 + 4;
                            alphaBytes = this.paletteSize + 4;
                            paletteBlockSize = colorsBytes + alphaBytes;

                            if (0 != 0) {
                                GameCanvas.debugLog("pal_size = " + paletteBlockSize);
                            }
                            // cachedRaw holds paletteCount blocks of paletteBlockSize bytes each,
                            // and every block is its color bytes followed by its alpha bytes.
                            // Block 0 is cut out of the module's image bytes; blocks 1 and later
                            // are copied straight from data.
                            this.cachedRaw = new byte[this.paletteCount * paletteBlockSize];
                            if (true) {
                                // The first palette is read at fixed offsets inside the stored
                                // image bytes, with colors at 41 and alpha 8 bytes past the end of
                                // the color run. Every module's bytes must follow that same
                                // layout.
                                System.arraycopy(moduleData[0], 41 + imageStart, this.cachedRaw, 0, colorsBytes);
                                System.arraycopy(moduleData[0], 41 + colorsBytes + 8 + imageStart, this.cachedRaw, colorsBytes, alphaBytes);
                            }
                            else
                            {
                                System.arraycopy(cachedModuleData, 41 + imageStart, this.cachedRaw, 0, colorsBytes);
                                System.arraycopy(cachedModuleData, 41 + colorsBytes + 8 + imageStart, this.cachedRaw, colorsBytes, alphaBytes);
                            }
                            // first palette is taken from the PNG, the rest follow in the data
                            System.arraycopy(data, ptr, this.cachedRaw, paletteBlockSize, (this.paletteCount-1) * paletteBlockSize);

                            // This moves past the extra palettes only. paletteCount is read as
                            // 0..255, and a count of 0 makes this length negative, so the
                            // System.arraycopy just above throws.
                            ptr += ((this.paletteCount-1) * paletteBlockSize);
                            // scan the alpha values of every palette for transparency
                            int offint = colorsBytes;
                            for (int pl = 0; pl < this.paletteCount; pl++) {
                                for (int clrs = 0; clrs < this.paletteSize; clrs++) {
                                    int alphac = (int)this.cachedRaw[offint] & 0xff;
                                    // Any entry below 255 marks the sprite as having alpha, and
                                    // only values strictly between 0 and 255 also mark
                                    // semi-transparency. This loop sets the flags but never clears
                                    // them, so they cover every palette, not just the first.
                                    if (alphac != 255) {
                                        this.hasAlpha = true;
                                        if (alphac != 0) {
                                            this.hasSemiTransparency = true;
                                        }
                                    }
                                    offint++;
                                }
                                // Steps from the end of one palette's alpha run to the start of
                                // the next one's, skipping 4 trailing alpha bytes plus the next
                                // palette's color bytes. With 16 colors each block is 72 bytes, so
                                // palette 0's alpha sits at 52..67, and 68 + 4 + 52 = 124 is where
                                // palette 1's alpha starts (72 + 52).
                                offint += (4 + colorsBytes);
                            }
                        }

                        if (0 != 0) {
                            GameCanvas.debugLog("...read pal data");
                        }

                        if (0 != 0) {
                            if (0 == 0 && (1 != 0 || 1 != 0)) {
                                this.frameImages = new Image[this.paletteCount][][];
                            }
                            else {
                                this.frameImages2 = new Image[this.paletteCount][];
                            }
                            for (int pN = 0; pN < this.paletteCount; pN++) {
                                if ((scale & 1 << pN) != 0) {
                                    if (true) {
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes), moduleData[0], 41 + imageStart, colorsBytes);
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes) + colorsBytes, moduleData[0], 41 + colorsBytes + 8 + imageStart, alphaBytes);
                                    }
                                    else
                                    {
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes), cachedModuleData, 41 + imageStart, colorsBytes);
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes) + colorsBytes, cachedModuleData, 41 + colorsBytes + 8 + imageStart, alphaBytes);
                                    }
                                    if (0 == 0 && (1 != 0 || 1 != 0)) {
                                        this.frameImages[pN] = new Image[1][1];
                                        if (true) {
                                            this.frameImages[pN][0][0] = 0 != 0
                                                    ? GameCanvas.convertImage(Image.createImage(moduleData[0], imageStart, blocksize))
                                                    : Image.createImage(moduleData[0], imageStart, blocksize);
                                        }
                                        else {
                                            this.frameImages[pN][0][0] = 0 != 0
                                                    ? GameCanvas.convertImage(Image.createImage(this.cachedModuleData, imageStart, blocksize))
                                                    : Image.createImage(this.cachedModuleData, imageStart, blocksize);
                                        }
                                        if (0 != 0) {
                                            KeyCodes.cachedCount++;
                                            KeyCodes.cachedBytes = KeyCodes.cachedBytes + (this.frameImages[pN][0][0].getWidth() * this.frameImages[pN][0][0].getHeight());
                                        }
                                    }
                                    else {
                                        this.frameImages2[pN] = new Image[1];
                                        if (true) {
                                            this.frameImages2[pN][0] = 0 != 0
                                                    ? GameCanvas.convertImage(Image.createImage(moduleData[0], imageStart, blocksize))
                                                    : Image.createImage(moduleData[0], imageStart, blocksize);
                                        }
                                        else {
                                            this.frameImages2[pN][0] = 0 != 0
                                                    ? GameCanvas.convertImage(Image.createImage(this.cachedModuleData, imageStart, blocksize))
                                                    : Image.createImage(this.cachedModuleData, imageStart, blocksize);
                                        }
                                        if (0 != 0) {
                                            KeyCodes.cachedCount++;
                                            KeyCodes.cachedBytes = KeyCodes.cachedBytes + (this.frameImages2[pN][0].getWidth() * this.frameImages2[pN][0].getHeight());
                                        }
                                    }
                                }
                            }
                            this.cachedRaw = null;
                            if (true) {
                                moduleData[0] = null;
                                moduleData = (byte[][])null;
                            }
                            else
                            cachedModuleData = null;
                        }
                    }
                }
                return ptr;
            }

            
                /**
                 * Reads one pixel array per module for each palette into alphaCaches and returns
                 * the position just past them. moduleCount must already be set, since it decides
                 * how many arrays are read per palette.
                 */
                private int loadRawPixels(int ptr, byte[] data) {
                    if ((this.featureFlags & 536870912) != 0) {
                        GameCanvas.assertTrue(false, "LoadData_useRAW: loading RAW Image data for sprite, SINGLE IMAGE not supported currently!");
                    }
                    
                    // This is a two-byte little-endian format code. The three accepted codes are
                    // the ones the log lines label 8888, 0888 and 4444.
                    short pixelFormat = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                    // read but not used
                    short reserved = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                    if (0 != 0) {
                        GameCanvas.debugLog("LoadData_useRaw: Loading RAW Module Images");
                    }
                    // paletteCount here is the number of image sets. It comes from the data only
                    // with flag 1073741824; otherwise there is one.
                    if ((this.featureFlags & 1073741824) != 0) {
                        this.paletteCount = data[ptr++];
                        if (0 != 0) {
                            GameCanvas.debugLog("LoadData_useRaw: Loading RAW Module Images with " + this.paletteCount + " images (aka palettes)");
                        }
                    }
                    else {
                        this.paletteCount = 1;
                    }
                    // An existing alphaCaches and existing per-palette arrays are reused, not
                    // reallocated, so their lengths come from the first call that made them.
                    if (this.alphaCaches == null) {
                        this.alphaCaches = new int[this.paletteCount][][];
                    }
                    
                    // Transparency flags are set afresh for each format. For 0888 and 4444 they
                    // start at false and are raised only by the pixels themselves.
                    if (pixelFormat == -30584) {
                        this.hasAlpha = true;
                        this.hasSemiTransparency = true;
                        if (0 != 0) {
                            GameCanvas.debugLog("LoadData_useRaw: Pixel Format is 8888");
                        }
                    }
                    else if (pixelFormat == -30712) {
                        this.hasAlpha = false;
                        this.hasSemiTransparency = false;
                        if (0 != 0) {
                            GameCanvas.debugLog("LoadData_useRaw: Pixel Format is 0888");
                        }
                    }
                    else if (pixelFormat == 17476) {
                        this.hasAlpha = false;
                        this.hasSemiTransparency = false;
                        if (0 != 0) {
                            GameCanvas.debugLog("LoadData_useRaw: Pixel Format is 4444");
                        }
                    }
                    for (int p = 0; p < this.paletteCount; p++) {
                        if (this.alphaCaches[p] == null) {
                            this.alphaCaches[p] = new int[this.moduleCount][];
                        }
                        for (int m = 0; m < this.moduleCount; m++) {
                            // dataLen is a byte count, not a pixel count; each branch divides it
                            // by that format's bytes per pixel.
                            int dataLen = (data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8) + ((data[ptr++] & 0xff) << 16)
                                    + ((data[ptr++] & 0xff) << 24);
                            int[] pixels = new int[dataLen];
                            if (pixelFormat == -30584) {
                                // Four bytes per pixel, with the first byte going into the alpha
                                // bits, so 00 FF 00 00 gives 0x00FF0000.
                                dataLen = dataLen>>2;
                                for (int i = 0; i < dataLen; i++) {
                                    pixels[i] = ((data[ptr++] & 0xff) << 24) + ((data[ptr++] & 0xff) << 16) + ((data[ptr++] & 0xff) << 8)
                                            + (data[ptr++] & 0xff);
                                    // The check ignores alpha, so a magenta pixel is keyed
                                    // whatever alpha it carried. hasAlpha is already true for this
                                    // format.
                                    if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                                        pixels[i] = 0xFF00FF; // magenta color key becomes fully transparent
                                    }
                                }
                            }
                            else if (pixelFormat == -30712) {
                                dataLen = dataLen/3;
                                for (int i = 0; i < dataLen; i++) {
                                    // Three bytes per pixel as R, G, B. Alpha is forced to 0xFF,
                                    // so only the magenta key can make a pixel transparent.
                                    pixels[i] = ((data[ptr++] & 0xff) << 16) + ((data[ptr++] & 0xff) << 8) + (data[ptr++] & 0xff) | 0xFF000000;
                                    if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                                        pixels[i] = 0xFF00FF; // magenta color key becomes fully transparent
                                        this.hasAlpha = true;
                                    }
                                }
                            }
                            else if (pixelFormat == 17476) {
                                dataLen = dataLen>>1;
                                for (int i = 0; i < dataLen; i++) {
                                    // Each nibble is repeated to fill a byte, so 0 stays 0x00 and
                                    // F becomes 0xFF; byte F3 gives a = 0xFF and r = 0x33. The
                                    // first byte holds alpha and red, the second green and blue.
                                    int a = data[ptr]&0xF0 | (data[ptr]>>4)&0xF; int r = (data[ptr]&0xF)<<4 | data[ptr]&0xF;
                                    int g = data[ptr+1]&0xF0 | (data[ptr+1]>>4)&0xF; int b = (data[ptr+1]&0xF)<<4 | data[ptr+1]&0xF;
                                    ptr+=2;
                                    pixels[i] = (a<<24) | (r<<16) | (g<<8) | b;
                                    if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                                        pixels[i] = 0xFF00FF; // magenta color key becomes fully transparent
                                        this.hasAlpha = true;
                                    }
                                    // Alpha below 255 marks alpha, and only values between 0 and
                                    // 255 mark semi-transparency.
                                    if (a != 255) {
                                        this.hasAlpha = true;
                                        if (a != 0) {
                                            this.hasSemiTransparency = true;
                                        }
                                    }
                                }
                            }
                            else {
                                GameCanvas.debugLog("LoadData_useRaw: Unknown Pixel Format: 0x" + Integer.toHexString(pixelFormat));
                            }
                            this.alphaCaches[p][m] = pixels;
                        }
                    }
                    return ptr;
                }


	/**
	 * The standard 8-byte signature that starts every PNG file.
	 */

	/**
	 * The zlib stream header 0x78 0x9C, followed by a byte that opens a final stored
	 * (uncompressed) deflate block.
	 */

	public static int scaleShiftX;

	int frameCount;

	short charMapSize;

	static short[] moduleData2;

	byte[][] frameRowBytes;


	/**
	 * Fills cache slot cacheId for modules firstModule..lastModule, where lastModule -1 means
	 * through the last module. With sourceCache >= 0, entries are shared from that slot instead of
	 * being decoded again.
	 */
	public void buildCache(int cacheId, int firstModule, int lastModule, int sourceCache)
	{
		// The slot's per-module array must exist before cacheRow writes to [cacheId][module]; this
		// also requires cacheId < paletteCount.
		ensureCacheSlot(cacheId);
		if (debugEnabled2 && effectParams != null)
		{
			initCacheEffect(cacheId);
		}
		if (1 != 0)
		{
			if (0 != 0)
			{
				GameCanvas.debugLog(new StringBuffer().append("BuildCacheImages(").append(cacheId).append(", ").append(firstModule)
					.append(", ").append(lastModule).append(", ").append(sourceCache).append(")... ")
					.append(this).toString());
			}
			if (moduleCount == 0)
			{
				return;
			}
			if (lastModule == -1)
			{
				lastModule = moduleCount - 1;
			}
			// Caching runs only when at least one of the bits in 0x1000008 is set in featureFlags.
			if ((1 != 0) && ((1 == 0) || ((featureFlags & 0x1000008) != 0)))
			{
				if (sourceCache >= 0)
				{
					// The source slot must already cover this range; a module missing there is
					// copied as null.
					for (int module = firstModule; module <= lastModule; module++)
					{
						if ((0 != 0) || (1 != 0) && ((renderFlags & 1) != 0))
						{
							// Only the array reference is copied, so both slots point at the same
							// int[]. Writing into one slot's pixels changes the other.
							alphaCaches[cacheId][module] = alphaCaches[sourceCache][module];
						}
						else
						{
							frameImages2[cacheId][module] = frameImages2[sourceCache][module];
						}
					}
				}
				else
				{
					// decodeFrameRgb decodes with the palette in paletteIndex, so it is pointed at
					// cacheId for the loop and put back afterwards.
					int savedIndex = paletteIndex;
					paletteIndex = cacheId;
					// The collections before and after the loop free decode buffers when
					// flagTracing is on.
					if ((0 == 0) && (flagTracing))
					{
						System.gc();
					}
					for (int module = firstModule; module <= lastModule; module++)
					{
						if ((0 == 0) || (frameMasks == null) || (frameMasks[module] != 0))
						{
							// Modules with a nonzero moduleFlags entry are never cached here.
							if ((1 != 0) && (((moduleFlags != null) && (moduleFlags[module] != 0))))
							{
								continue;
							}
							if (0 != 0)
							{
								GameCanvas.debugLog(new StringBuffer().append(" Caching image for module ")
									.append(module).toString());
							}
							// Sizes are read as unsigned 16-bit values, so a stored short of -1
							// gives 65535, not a negative width.
							int width = (1 != 0) ? (frameWidths[module] & 0xFFFF)
								: (frameWidthBytes[module] & 0xFF);
							int height = (1 != 0) ? (frameHeights[module] & 0xFFFF)
								: (frameHeightBytes[module] & 0xFF);
							int area = width * height;
							// A zero-sized module has nothing to build. Its cache entry stays as
							// it was, which is null in a fresh slot.
							if ((width <= 0) || (height <= 0))
							{
								continue;
							}

							int[] pixels;
							if ((0 != 0) && ((featureFlags & 8) != 0))
							{
								pixels = alphaCaches[cacheId][module];
							}
							else if ((0 != 0) && (scaleEnabled))
							{
								pixels = getScaledPixels(module);
								int scaledWidth = (1 != 0) ? (frameWidths[module] & 0xFFFF)
									: (frameWidthBytes[module] & 0xFF);
								width = (0 != 0)
									? (paletteLocked ? (scaledWidth << scaleShiftX) : (scaledWidth * scaleMulX / clipWidth))
									: scaledWidth;
								int scaledHeight = (1 != 0) ? (frameHeights[module] & 0xFFFF)
									: (frameHeightBytes[module] & 0xFF);
								height = (0 != 0)
									? (paletteLocked ? (scaledHeight << scaleShiftY) : (scaledHeight * loadedCount / clipHeight))
									: scaledHeight;
								area = width * height;
							}
							else
							{
								pixels = decodeFrameRgb(module);
							}

							// A module that yields no pixels is skipped and its entry is left
							// untouched.
							if (pixels == null)
							{
								continue;
							}
							if (debugEnabled2 && effectParams != null)
							{
								applyCacheEffect(pixels, width, height, cacheId, module);
							}
							else
							{
								cacheRow(pixels, width, height, cacheId, module);
							}
							if ((0 != 0) && (0 != 0))
							{
								cachedCount++;
								cachedBytes += area;
							}
							// Drops the reference so the buffer can be collected before the next
							// module is decoded.
							pixels = null;
						}
					}

					if ((0 == 0) && (flagTracing))
					{
						System.gc();
					}
					paletteIndex = savedIndex;
				}
			}
			if ((0 != 0) && ((1 != 0) && ((featureFlags & 0x20000000) != 0)))
			{
				try
				{
					if ((0 == 0) && ((1 == 0) || ((renderFlags & 1) == 0)))
					{
						if (frameImages2[cacheId] == null)
						{
							if ((featureFlags & 0x40000000) != 0)
							{
								frameImages2[cacheId] = new Image[blockCount];
							}
							else
							{
								frameImages2[cacheId] = new Image[1];
							}
						}
					}
					else if (alphaCaches[cacheId] == null)
					{
						alphaCaches[cacheId] = new int[1][];
					}
					byte[] bytes = getPixelData(0);
					// Copy this palette's PLTE and tRNS chunk data (with CRCs) into the PNG template
					if ((featureFlags & 0x40000000) != 0)
					{
						for (int block = 0; block < blockCount; block++)
						{
							int rgbLength = chunkWidths[block] * 3 + 4;
							int alphaLength = chunkWidths[block] + 4;

							System.arraycopy(chunkData[block], cacheId * (rgbLength + alphaLength), moduleData[block], 41,
								rgbLength);
							System.arraycopy(chunkData[block],
								cacheId * (rgbLength + alphaLength) + rgbLength, moduleData[block], 41 + rgbLength + 8,
								alphaLength);
						}
					}
					else
					{
						int rgbLength = paletteSize * 3 + 4;
						int alphaLength = paletteSize + 4;

						System.arraycopy(cachedRaw, cacheId * (rgbLength + alphaLength), bytes, 41, rgbLength);
						System.arraycopy(cachedRaw, cacheId * (rgbLength + alphaLength) + rgbLength, bytes, 41
							+ rgbLength + 8, alphaLength);
					}
					if ((0 != 0) || (1 != 0) && ((renderFlags & 1) != 0))
					{
						alphaCaches[cacheId][0] = new int[bytes.length];
						System.arraycopy(bytes, 0, alphaCaches[cacheId][0], 0, bytes.length);
						if ((0 != 0) && (0 != 0))
						{
							cachedCount++;
							cachedBytes += bytes.length;
						}
					}
					else if ((featureFlags & 0x40000000) != 0)
					{
						for (int block = 0; block < blockCount; block++)
						{
							frameImages2[cacheId][block] = (0 != 0) ? GameCanvas.convertImage(Image.createImage(moduleData[block], 0,
								moduleData[block].length)) : Image.createImage(moduleData[block], 0,
								moduleData[block].length);
							if (0 != 0)
							{
								int height = frameImages2[cacheId][block].getHeight();
								int width = frameImages2[cacheId][block].getWidth();
								int[] pixels = new int[height * width];
								GameCanvas.getImageRgb(frameImages2[cacheId][block], pixels, 0, width, 0, 0, width, height);
								frameImages2[cacheId][block] = null;
								int[] pixels1 = new int[height * width];
								transformPixels(pixels, height, width, 4, pixels1);
								pixels = null;
								frameImages2[cacheId][block] = Image.createRGBImage(pixels1, height, width, true);
								pixels1 = null;
							}
						}
					}
					else
					{
						frameImages2[cacheId][0] = (0 != 0) ? GameCanvas.convertImage(Image.createImage(bytes, 0, bytes.length)) : Image
							.createImage(bytes, 0, bytes.length);
						if (0 != 0)
						{
							int height = frameImages2[cacheId][0].getHeight();
							int width = frameImages2[cacheId][0].getWidth();
							int[] pixels = new int[height * width];
							GameCanvas.getImageRgb(frameImages2[cacheId][0], pixels, 0, width, 0, 0, width, height);
							frameImages2[cacheId][0] = null;
							int[] pixels1 = new int[height * width];
							transformPixels(pixels, height, width, 4, pixels1);
							pixels = null;
							frameImages2[cacheId][0] = Image.createRGBImage(pixels1, height, width, true);
							pixels1 = null;
						}
					}
					if (0 != 0)
					{
						cachedCount++;
						cachedBytes += frameImages2[cacheId][0].getWidth() * frameImages2[cacheId][0].getHeight();
					}
				}
				catch (Exception ex)
				{
					GameCanvas.debugLog(new StringBuffer().append("exception ").append(ex).toString());
				}
			}
			if ((0 == 0) && (flagTracing))
			{
				System.gc();
			}
		}
		else
		{
			if (0 != 0)
			{
				GameCanvas.debugLog(new StringBuffer().append("BuildCacheImages(").append(cacheId).append(", ").append(firstModule)
					.append(", ").append(lastModule).append(", ").append(sourceCache).append(")... ")
					.append(this).toString());
			}
			if (moduleCount == 0)
			{
				return;
			}
			if (lastModule == -1)
			{
				lastModule = moduleCount - 1;
			}
			if ((0 == 0) && ((1 != 0) || (1 != 0)))
			{
				if (frameImages == null)
				{
					frameImages = new Image[paletteCount][][];
				}
				if (frameImages[cacheId] == null)
				{
					frameImages[cacheId] = new Image[moduleCount][1];
				}
			}
			else
			{
				if (frameImages2 == null)
				{
					frameImages2 = new Image[paletteCount][];
				}
				if (frameImages2[cacheId] == null)
				{
					frameImages2[cacheId] = new Image[moduleCount];
				}
			}
			if (sourceCache >= 0)
			{
				if ((0 == 0) && ((1 != 0) || (1 != 0)))
				{
					for (int module = firstModule; module <= lastModule; module++)
					{
						frameImages[cacheId][module] = frameImages[sourceCache][module];
					}
				}
				else
				{
					for (int module = firstModule; module <= lastModule; module++)
					{
						frameImages2[cacheId][module] = frameImages2[sourceCache][module];
					}
				}
			}
			else
			{
				int savedIndex = paletteIndex;
				paletteIndex = cacheId;
				if ((0 == 0) && (flagTracing))
				{
					System.gc();
				}
				if ((0 == 0) && ((1 != 0) || (1 != 0)))
				{
					for (int module = firstModule; module <= lastModule; module++)
					{
						if ((1 != 0) && (((moduleFlags != null) && (moduleFlags[module] != 0))))
						{
							continue;
						}
						if (0 != 0)
						{
							GameCanvas.debugLog(new StringBuffer().append(" Caching image for module ")
								.append(module).toString());
						}
						if (((1 != 0) ? (frameWidths[module] & 0xFFFF) : (frameWidthBytes[module]) & 0xFF) > 0)
						{
							if (((1 != 0) ? (frameHeights[module] & 0xFFFF) : (frameHeightBytes[module]) & 0xFF) > 0)
							{
								frameImages[cacheId][module][0] = createImageFromFrame(paletteIndex, false, module,
									(1 != 0) ? (frameWidths[module] & 0xFFFF) : (frameWidthBytes[module]) & 0xFF,
									(1 != 0) ? (frameHeights[module] & 0xFFFF) : (frameHeightBytes[module]) & 0xFF,
									0);
							}
						}
					}

				}
				else
				{
					for (int module = firstModule; module <= lastModule; module++)
					{
						if ((1 != 0) && (((moduleFlags != null) && (moduleFlags[module] != 0))))
						{
							continue;
						}
						if (0 != 0)
						{
							GameCanvas.debugLog(new StringBuffer().append(" Caching image for module ")
								.append(module).toString());
						}
						if (((1 != 0) ? (frameWidths[module] & 0xFFFF) : (frameWidthBytes[module]) & 0xFF) > 0)
						{
							if (((1 != 0) ? (frameHeights[module] & 0xFFFF) : (frameHeightBytes[module]) & 0xFF) > 0)
							{
								frameImages2[cacheId][module] = createImageFromFrame(paletteIndex, false, module,
									(1 != 0) ? (frameWidths[module] & 0xFFFF) : (frameWidthBytes[module]) & 0xFF,
									(1 != 0) ? (frameHeights[module] & 0xFFFF) : (frameHeightBytes[module]) & 0xFF,
									0);
							}
						}
					}

				}
				if ((0 == 0) && (flagTracing))
				{
					System.gc();
				}
				paletteIndex = savedIndex;
			}
			if ((0 == 0) && (flagTracing))
			{
				System.gc();
			}
		}
	}


	/**
	 * Stores one module's ARGB pixels (width*height of them) into slot cacheId, using the form
	 * chosen by bit 0 of renderFlags.
	 */
	public void cacheRow(int[] pixels, int width, int height, int cacheId, int module)
	{
		int count = width * height;
		if ((0 == 0) && ((1 == 0) || ((renderFlags & 1) == 0)))
		{
			boolean hasTransparency = false;
			// Stops at the first pixel whose alpha byte is not 0xFF. Fully opaque modules pass
			// false, so createRGBImage ignores their alpha.
			for (int p = 0; p < count; p++)
			{
				if ((pixels[p] & 0xFF000000) != 0xFF000000)
				{
					hasTransparency = true;
					break;
				}
			}

			if (0 != 0)
			{
				int[] data = transformPixels(pixels, height, width, 4, null);
				pixels = null;
				frameImages2[cacheId][module] = (0 != 0) ? Image.createRGBImage(data, height, width, true)
					: Image.createRGBImage(data, height, width, hasTransparency);
			}
			else
			{
				frameImages2[cacheId][module] = (0 != 0) ? Image.createRGBImage(pixels, width, height, true)
					: Image.createRGBImage(pixels, width, height, hasTransparency);
			}
			if ((0 != 0) && ((frameImages2[cacheId][module].getHeight() == 1) && (frameImages2[cacheId][module]
				.getWidth() == 1)))
			{
				frameImages2[cacheId][module] = null;
			}
		}
		else if ((0 == 0) || ((featureFlags & 8) == 0))
		{
			// An existing array of the right length is reused. Otherwise a new one is made, so any
			// array shared with another slot is not written through.
			if ((alphaCaches[cacheId][module] == null) || (alphaCaches[cacheId][module].length != count))
			{
				alphaCaches[cacheId][module] = new int[count];
			}
			if (0 != 0)
			{
				System.arraycopy(transformPixels(pixels, height, width, 4, null), 0, alphaCaches[cacheId][module], 0,
					count);
			}
			else
			{
				// Copies the pixels, so the caller may reuse or drop its array afterwards.
				System.arraycopy(pixels, 0, alphaCaches[cacheId][module], 0, count);
			}
		}
	}


	/**
	 * Builds one byte per pixel holding the palette index instead of the colour, for modules
	 * firstModule..lastModule (-1 means through the last).
	 */
	void buildPaletteIndexCache(int firstModule, int lastModule)
	{
		if (0 == 0)
		{
			GameCanvas.assertTrue(false, "BuildPaletteIndexCacheImages: you must enable sprite_usePaletteIndexCache to use this.");
		}
		if (firstModule < 0)
		{
			GameCanvas.assertTrue(false,
				new StringBuffer().append("BuildPaletteIndexCacheImages: Module index is ").append(firstModule)
					.append(", it can't be negative!").toString());
		}
		if (moduleCount == 0)
		{
			return;
		}
		if (lastModule == -1)
		{
			lastModule = moduleCount - 1;
		}
		if (frameRowBytes == null)
		{
			frameRowBytes = new byte[moduleCount][];
		}
		// Palette 0 is saved and then overwritten with the identity map, entry i = i, so
		// decodeFrameRgb returns palette indices. Both the selected palette and palette 0's
		// contents are restored after the loop; skipping that would leave later drawing with index
		// values as colours.
		int savedPalette = getCurrentPalette();
		int[] colors = null;
		short[] shorts = null;
		setPalette(0);
		if (0 != 0)
		{
			shorts = new short[paletteSize];
			short[] shortPalette = paletteShorts[0];
			System.arraycopy(shortPalette, 0, shorts, 0, paletteSize);
			int index = paletteSize;
			while (--index >= 0)
			{
				shortPalette[index] = (short)index;
			}
		}
		else
		{
			colors = new int[paletteSize];
			int[] colorPalette = paletteColors[0];
			System.arraycopy(colorPalette, 0, colors, 0, paletteSize);
			int index = paletteSize;
			while (--index >= 0)
			{
				colorPalette[index] = index;
			}
		}
		for (int module = firstModule; module <= lastModule; module++)
		{
			if ((0 != 0) && (frameMasks != null) && (frameMasks[module] == 0))
			{
				continue;
			}
			if ((1 != 0) && (((moduleFlags != null) && (moduleFlags[module] != 0))))
			{
				continue;
			}
			int width = (1 != 0) ? (frameWidths[module] & 0xFFFF) : (frameWidthBytes[module]) & 0xFF;
			int height = (1 != 0) ? (frameHeights[module] & 0xFFFF) : (frameHeightBytes[module]) & 0xFF;
			int area = width * height;
			// An array that already exists is reused as is.
			if (frameRowBytes[module] == null)
			{
				frameRowBytes[module] = new byte[area];
			}
			int[] pixels = decodeFrameRgb(module);
			byte[] bytes = frameRowBytes[module];
			if (0 != 0)
			{
				int n = area;
				int col = width;
				while (--col >= 0)
				{
					int src = col;
					int row = height;
					while (--row >= 0)
					{
						bytes[--n] = (byte)pixels[src];
						src += width;
					}
				}
			}
			else
			{
				int n = area;
				while (--n >= 0)
				{
					// Only the low byte is kept, so indices are exact only while paletteSize <=
					// 256. Index 300 would store 44.
					bytes[n] = (byte)pixels[n];
				}
			}
		}

		setPalette(savedPalette);
		if (0 != 0)
		{
			System.arraycopy(shorts, 0, paletteShorts[0], 0, paletteSize);
		}
		else
		{
			System.arraycopy(colors, 0, paletteColors[0], 0, paletteSize);
		}
	}


	/**
	 * Lazily creates the outer cache array, sized paletteCount, and slot cacheId, sized
	 * moduleCount. It does not grow the outer array.
	 */
	private void ensureCacheSlot(int cacheId)
	{
		if (0 != 0)
		{
			if ((1 != 0) && ((renderFlags & 1) != 0))
			{
				if (frameBounds == null)
				{
					frameBounds = new short[paletteCount][][];
				}
				if (frameBounds[cacheId] == null)
				{
					frameBounds[cacheId] = new short[moduleCount][];
				}
			}
			else
			{
				if (frameImages2 == null)
				{
					frameImages2 = new Image[paletteCount][];
				}
				if (frameImages2[cacheId] == null)
				{
					frameImages2[cacheId] = new Image[moduleCount];
				}
			}
		}
		else if ((0 != 0) || ((1 != 0) && ((renderFlags & 1) == 0)))
		{
			if (frameImages2 == null)
			{
				frameImages2 = new Image[paletteCount][];
			}
			if (frameImages2[cacheId] == null)
			{
				frameImages2[cacheId] = new Image[moduleCount];
			}
		}
		else
		{
			if (alphaCaches == null)
			{
				alphaCaches = new int[paletteCount][][];
			}
			if (alphaCaches[cacheId] == null)
			{
				alphaCaches[cacheId] = new int[moduleCount][];
			}
		}
	}


	/**
	 * Appends a new cache slot after the existing ones and returns its id. With 3 slots the array
	 * grows to 4 and 3 is returned. Returns -1 while no cache array exists yet.
	 */
	int cacheLength()
	{
		int cacheCount = -1;
		if (0 != 0)
		{
			if ((1 != 0) && ((renderFlags & 1) != 0))
			{
				if (frameBounds != null)
				{
					cacheCount = frameBounds.length;
				}
			}
			else if (frameImages2 != null)
			{
				cacheCount = frameImages2.length;
			}
		}
		else if ((0 != 0) || ((1 != 0) && ((renderFlags & 1) == 0)))
		{
			if (frameImages2 != null)
			{
				cacheCount = frameImages2.length;
			}
		}
		else if (alphaCaches != null)
		{
			cacheCount = alphaCaches.length;
		}
		if (cacheCount >= 0)
		{
			return allocateExtraCache(cacheCount);
		}
		return cacheCount;
	}


	/**
	 * Makes slot cacheId usable, growing the outer array to cacheId + 1 if needed. Existing slots
	 * keep their references. Returns -1 when the cache array has not been created.
	 */
	int allocateExtraCache(int cacheId)
	{
		if (cacheId < 0)
		{
			GameCanvas.assertTrue(false,
				new StringBuffer().append("AllocateExtraCache: cache id(").append(cacheId)
					.append(") must be >= 0.").toString());
		}
		int allocated = -1;
		if (0 != 0)
		{
			if ((1 != 0) && ((renderFlags & 1) != 0))
			{
				if (frameBounds != null)
				{
					allocated = cacheId;
					if (allocated >= frameBounds.length)
					{
						int newSize = allocated + 1;
						short[][][] oldFrameBounds = frameBounds;
						frameBounds = new short[newSize][][];
						int length = oldFrameBounds.length;
						while (--length >= 0)
						{
							frameBounds[length] = oldFrameBounds[length];
						}
					}
				}
			}
			else if (frameImages2 != null)
			{
				allocated = cacheId;
				if (allocated >= frameImages2.length)
				{
					int newSize = allocated + 1;
					Image[][] oldFrameImages2 = frameImages2;
					frameImages2 = new Image[newSize][];
					int length = oldFrameImages2.length;
					while (--length >= 0)
					{
						frameImages2[length] = oldFrameImages2[length];
					}
				}
			}
		}
		else if ((0 != 0) || ((1 != 0) && ((renderFlags & 1) == 0)))
		{
			if (frameImages2 != null)
			{
				allocated = cacheId;
				if (allocated >= frameImages2.length)
				{
					int newSize = allocated + 1;
					Image[][] oldFrameImages2 = frameImages2;
					frameImages2 = new Image[newSize][];
					int length = oldFrameImages2.length;
					while (--length >= 0)
					{
						frameImages2[length] = oldFrameImages2[length];
					}
				}
			}
		}
		else if (alphaCaches != null)
		{
			allocated = cacheId;
			if (allocated >= alphaCaches.length)
			{
				int newSize = allocated + 1;
				int[][][] oldAlphaCaches = alphaCaches;
				alphaCaches = new int[newSize][][];
				int length = oldAlphaCaches.length;
				while (--length >= 0)
				{
					alphaCaches[length] = oldAlphaCaches[length];
				}
			}
		}
		if (allocated > -1)
		{
			// paletteCount is raised so that ensureCacheSlot and later full allocations cover the
			// new slot.
			if (paletteCount <= allocated)
			{
				paletteCount = allocated + 1;
			}
			ensureCacheSlot(allocated);
		}
		return allocated;
	}


	/**
	 * Drops every cached slot for the active form. Afterwards cacheLength returns -1 until
	 * buildCache or ensureCacheSlot creates the array again.
	 */
	void clearCache()
	{
		if (0 != 0)
		{
			if ((1 != 0) && ((renderFlags & 1) != 0))
			{
				if (frameBounds != null)
				{
					for (int i = 0; i < frameBounds.length; i++)
					{
						if (frameBounds[i] != null)
						{
							for (int j = 0; j < frameBounds[i].length; j++)
							{
								frameBounds[i][j] = null;
							}
							frameBounds[i] = (short[][]) null;
						}
					}
					frameBounds = (short[][][]) null;
				}
			}
			else if (frameImages2 != null)
			{
				for (int i = 0; i < frameImages2.length; i++)
				{
					frameImages2[i] = null;
				}
				frameImages2 = (Image[][]) null;
			}
		}
		else if ((0 != 0) || ((1 != 0) && ((renderFlags & 1) == 0)))
		{
			if (frameImages2 != null)
			{
				for (int i = 0; i < frameImages2.length; i++)
				{
					frameImages2[i] = null;
				}
				frameImages2 = (Image[][]) null;
			}
		}
		else if (alphaCaches != null)
		{
			for (int i = 0; i < alphaCaches.length; i++)
			{
				if (alphaCaches[i] != null)
				{
					for (int j = 0; j < alphaCaches[i].length; j++)
					{
						alphaCaches[i][j] = null;
					}
					alphaCaches[i] = (int[][]) null;
				}
			}
			alphaCaches = (int[][][]) null;
		}
		if ((0 != 0) && (frameRowBytes != null))
		{
			for (int i = 0; i < frameRowBytes.length; i++)
			{
				frameRowBytes[i] = null;
			}
			frameRowBytes = (byte[][]) null;
		}
	}


	/**
	 * arcIndex holds flat pairs {key, value, key, value, ...}, so it must have an even length. The
	 * first matching key wins, and -1 means no match or no table.
	 */
	private int lookupRemap(int key)
	{
		if (arcIndex != null)
		{
			for (int i = 0; i < arcIndex.length; i += 2)
			{
				if (arcIndex[i] == key)
				{
					return (int)arcIndex[i + 1];
				}
			}
		}
		return -1;
	}


    int pngFrameSet = 0;


    /**
     * Fills the 256-entry table for byte-at-a-time CRC-32 with the reflected polynomial used by
     * PNG chunk checksums. crc32 reads this table, so it must be filled first.
     */
    private static void initCrcTable() {
        if ( 0 != 0  ) {
            if ( 0 != 0 ) {
                inflateBuffer = new byte[256];
            }
            final int polynomial = 0xEDB88320;

            for ( int n = 0; n < 256; n++ ) {
                int c = n;

                for ( int k = 8; k > 0; k-- ) {
                    if ( ( c & 1 ) == 1 ) {
                        c = polynomial ^ ( c >>> 1 );
                    } else {
                        c = c >>> 1;
                    }
                }

                crcTable[n] = c;
            }
        }
    }


    private static void writeBytes(final byte[] data) {
        if ( 0 != 0 ) {
            System.arraycopy(data, 0, inflateBuffer, loadIndex, data.length);
            loadIndex += data.length;
        }
    }


    /**
     * Writes big-endian, as PNG requires for lengths, dimensions and checksums.
     */
    private static void writeInt(final int value) {
        if ( 0 != 0 ) {
            inflateBuffer[loadIndex++] = (byte)((value >> 24) & 0xFF);
            inflateBuffer[loadIndex++] = (byte)((value >> 16) & 0xFF);
            inflateBuffer[loadIndex++] = (byte)((value >> 8) & 0xFF);
            inflateBuffer[loadIndex++] = (byte)(value & 0xFF);
        }
    }


    /**
     * Writes the length, then records where the type starts, because a chunk's CRC covers the type
     * and data but not the length.
     */
    private void writeChunk(final byte[] type, final int length) {
        if ( 0 != 0 ) {
            writeInt(length);
            charLimit = loadIndex;
            writeBytes(type);
        }
    }


    /**
     * With featureFlags bit 0x2000000 clear, the CRC is computed over the bytes since charLimit.
     * With it set, a stored value is picked by chunk order (0 header, 1 palette, 2 alpha, 3 data).
     * bitBuffer advances either way so that order stays aligned.
     */
    private void writeChunkChecksum() {
        if ( 0 != 0 ) {
            if ( 0 != 0 ) {
                if ( 1 != 0  && ( featureFlags & 0x2000000 ) == 0 ) {
                    writeInt(crc32(inflateBuffer, charLimit, loadIndex - charLimit, 0));
                } else {
                    // precomputed checksums, in the order the chunks are written
                    switch(bitBuffer) {
                        case 0:
                            writeInt(headerCrcs[currentFrame]);
                            break;
                        case 1:
                            writeInt(paletteCrcs[pngFrameSet]);
                            break;
                        case 2:
                            writeInt(alphaCrcs[pngFrameSet]);
                            break;
                        case 3:
                            writeInt(dataCrcs[currentFrame]);
                            break;
                        default:
                            break;
                    }
                }
                bitBuffer++;
            } else {
                writeInt(crc32(inflateBuffer, charLimit, loadIndex - charLimit, 0));
            }
        }
    }


    private Image createImageFromFrame(final int frameSet, final boolean syncPalette, final int frame, final int width, final int height, final int flags) {
        if ( 0 != 0 ) {
        currentFrame = frame;
        return buildPng8(frameSet, syncPalette, decodeFrameBytes(frame),  width, height, flags);
        } else {
            return null;
        }
    }


    /**
     * Writes the signature, header, optional palette and alpha chunks, one data chunk holding a
     * single uncompressed deflate block, and the end chunk, then decodes the result. data holds
     * one palette index per pixel, row-major, at the unrotated size.
     */
    private Image buildPng8(final int frameSet, final boolean syncPalette, final byte[] data, int width, int height, final int flags) {
        if ( 0 != 0 ) {
            long s1 = 1;
            int paletteEntries = 0;
            if ( 0 != 0 ) {
            this.pngFrameSet = frameSet;
            bitBuffer = 0;
            }

            final int resultCapacity = loadIndex;

            if ( width == 0 || height == 0 ) {
                return null;
            }

            // Flag bit 4 transposes the image, so the output dimensions swap. From here on, width
            // and height describe the output.
            if ( 1 != 0 && (flags & 4) != 0 ) {
                final int temp = width;
                width = height;
                height = temp;
            }

            // Every build restarts at offset 0 and overwrites the previous image.
            loadIndex = 0;
            writeBytes(pngSignature);
            writeChunk(ihdrType, 13);
            writeInt(width);
            writeInt(height);
            writeBytes(paletteHeader);
            writeChunkChecksum();

            // Steps over palette bytes left in the buffer by an earlier build. The 12 covers
            // length, type and CRC, plus 3 bytes per entry, and 1 per entry for the alpha chunk.
            // This holds only if that build had a palette of the same size and the same alpha
            // setting.
            if ( syncPalette ) {
                if ( 0 != 0 ) {
                    loadIndex += 12 + (paletteShorts[frameSet].length * 3);

                    if ( hasAlpha ) {
                        loadIndex += 12 + paletteShorts[frameSet].length;
                    }
                } else {
                    loadIndex += 12 + (paletteColors[frameSet].length * 3);

                    if ( hasAlpha ) {
                        loadIndex += 12 + paletteColors[frameSet].length;
                    }
                }

                // Keeps the stored-checksum order in step with the two skipped chunks.
                if ( 0 != 0 ) {
                    bitBuffer++;
                    bitBuffer++;
                }
            } else {
                if ( 0 != 0 ) {
                    paletteEntries = paletteShorts[frameSet].length;
                } else {
                    paletteEntries = paletteColors[frameSet].length;
                }

                writeChunk(plteType, paletteEntries * 3);

                for (int j = 0; j < paletteEntries; j++) {
                    int color;

                    if ( 0 != 0 ) {
                        color = paletteShorts[frameSet][j];
                    } else {
                        color = paletteColors[frameSet][j];
                    }

                    // Entries are 0xRRGGBB ints. The top byte is not used here; it is written as
                    // alpha below.
                    inflateBuffer[loadIndex++] = (byte)((color & 0x00FF0000) >>> 16);
                    inflateBuffer[loadIndex++] = (byte)((color & 0x0000FF00) >>> 8);
                    inflateBuffer[loadIndex++] = (byte) (color & 0X000000FF);
                }

                writeChunkChecksum();

                if ( hasAlpha ) {
                    writeChunk(trnsType, paletteEntries);

                    for (int j = 0; j < paletteEntries; j++) {
                        if ( 0 != 0 ) {
                            inflateBuffer[loadIndex++] = (byte)(((paletteShorts[frameSet][j] & 0xFF000000) >>> 24));
                        } else {
                            inflateBuffer[loadIndex++] = (byte)(((paletteColors[frameSet][j] & 0xFF000000) >>> 24));
                        }
                    }

                    writeChunkChecksum();
                }
            }

            // Adds one filter byte per row to the pixels; e.g. 16x16 gives 256 + 16 = 272.
            // payloadLen adds the 3 header bytes, 2 LEN, 2 NLEN and 4 Adler-32 bytes, giving 283.
            final int dataLengthDeflate = (width * height) + height;
            final int payloadLen = dataLengthDeflate + 11;
            writeChunk(idatType, payloadLen);

            System.arraycopy(zlibHeader, 0, inflateBuffer, loadIndex, 3);
            loadIndex += 3;

            // LEN is little-endian and only 16 bits, so dataLengthDeflate must not exceed 65535.
            // 255x255 gives 65280, but 256x256 gives 65792, which loses its high bits here.
            inflateBuffer[loadIndex++] = (byte) (dataLengthDeflate & 255);
            inflateBuffer[loadIndex++] = (byte) ((dataLengthDeflate & 65280) >> 8);

            // NLEN is the one's complement of LEN, which the stored-block format checks.
            inflateBuffer[loadIndex++] = (byte) (~dataLengthDeflate & 255);
            inflateBuffer[loadIndex++] = (byte) ((~dataLengthDeflate & 65280) >> 8);

            // The Adler-32 covers the uncompressed bytes from here, filter bytes included.
            final int adlerStart = loadIndex;

            final int bytes = height * width;

            // Both checks only log; writing continues after them.
            if ( bytes >= data.length ) {
                GameCanvas.debugLog("ERROR\t\t: BuildPNG8 data array too small look at, TMP_BUFFER_SIZE constant");
            }

            if ( (loadIndex + bytes) >= inflateBuffer.length ) {
                GameCanvas.debugLog("ERROR\t\t: BuildPNG8 _png_result array too small look at, PNG_BUFFER_SIZE constant");
            }

            // each scanline starts with filter byte 0; the low three flag bits pick the orientation
            switch(flags & 7) {
                case 0:
                    for(int y = 0; y < height; y++) {
                        inflateBuffer[loadIndex++] = 0;
                        System.arraycopy(data, y * width, inflateBuffer, loadIndex, width);
                        loadIndex += width;
                    }
                    break;
                // Copies each row right to left, mirroring horizontally.
                case 1:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        int ind = (y +1) * width;

                        inflateBuffer[loadIndex++] = (byte)0;
                        for(int k = 0; k < width; k++) {
                            inflateBuffer[loadIndex++] = data[--ind];
                        }
                    }
                    }
                    break;
                // Takes rows bottom-up, flipping vertically.
                case 2:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        inflateBuffer[loadIndex++] = 0;
                        System.arraycopy(data, ((height - y) - 1) * width, inflateBuffer, loadIndex, width);
                        loadIndex += width;
                    }
                    }
                    break;
                // Applies both mirrors, a 180-degree turn.
                case 3:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        int ind = (height - y) * width;

                        inflateBuffer[loadIndex++] = 0;
                        for(int k = 0; k < width; k++) {
                            inflateBuffer[loadIndex++] = data[--ind];
                        }
                    }
                    }
                    break;
                // In the transposed cases the source row length is now height, so source (row r,
                // column c) is data[height * r + c]. Output row y reads source column y, and x
                // walks source rows from the last one back.
                case  4:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        inflateBuffer[loadIndex++] = 0;
                        for(int x = 0; x < width; x++) {
                            inflateBuffer[loadIndex++] = data[(height * ((width - 1) - x)) + y];
                        }
                    }
                    }
                    break;
                // Same as case 4, with the source column taken from the far end.
                case  5:
                    if ( 1 != 0 && 1 != 0  ) {
                        for(int y = 0; y < height; y++) {
                            inflateBuffer[loadIndex++] = 0;
                            for(int x = 0; x < width; x++) {
                                inflateBuffer[loadIndex++] = data[(height * ((width - 1) - x)) + ((height -1) - y)];
                            }
                        }
                    }
                    break;
                // Plain transpose: output (x, y) reads source row x, column y.
                case  6:
                    if ( 1 != 0 && 1 != 0  ) {
                        for(int y = 0; y < height; y++) {
                            inflateBuffer[loadIndex++] = 0;
                            for(int x = 0; x < width; x++) {
                                inflateBuffer[loadIndex++] = data[(height * x) + y];
                            }
                        }
                    }
                    break;
                // Transpose with the source column taken from the far end.
                case  7:
                    if ( 1 != 0 && 1 != 0  ) {
                        for(int y = 0; y < height; y++) {
                            inflateBuffer[loadIndex++] = 0;
                            for(int x = 0; x < width; x++) {
                                inflateBuffer[loadIndex++] = data[(height * x) + ((height -1) - y)];
                            }
                        }
                    }
                    break;
            }

            // s1 starts at 1, the Adler-32 initial value. With featureFlags bit 0x2000000 set, the
            // stored value for currentFrame is written instead.
            if ( 0 != 0 ) {
                if ( 1 != 0  && ( featureFlags & 0x2000000 ) == 0 ) {
                    writeInt((int)adler32(s1, inflateBuffer, adlerStart, dataLengthDeflate));
                } else {
                    writeInt(dataAdlers[currentFrame]);
                }
            } else {
                writeInt((int)adler32(s1, inflateBuffer, adlerStart, dataLengthDeflate));
            }
            writeChunkChecksum();

            writeBytes(IEND_CHUNK);

            final byte[] _png_result = inflateBuffer;
            final int _resultCapacity = loadIndex;

            final byte[] buffer = _png_result;
            final int offset = 0;
            final int size = _resultCapacity;

            // The image is decoded from the shared buffer here, so the next build can overwrite
            // it.
            return 0 != 0 ? GameCanvas.convertImage(Image.createImage(buffer, offset, size)) : Image.createImage(buffer, offset, size);
        } else {
            return null;
        }
    }


    /**
     * Complements the seed and the result, so a seed of 0 gives the plain checksum and passing an
     * earlier result extends it over more bytes.
     */
    public static int crc32(final byte[] data, int offset, int checksumTableLength, final int seed) {
        if ( 0 != 0 || 0 != 0 ) {
            int crc = seed;

            crc = ~crc;

            while(checksumTableLength-- != 0) {
                crc = (crc >>> 8) ^ (crcTable[(crc ^ data[offset++]) & 0xFF]);
            }

            return ~crc;
        } else {
            return 0;
        }
    }


    /**
     * s1 packs both sums: the low 16 bits hold the first, the high 16 the second. Both are reduced
     * every 5552 bytes, which keeps them within 32 bits, and taken modulo 65521, the largest prime
     * below 65536.
     */
    private static long adler32(long s1, final byte[] buf, int pos, int len) {
        if ( 0 != 0 ) {
            final long MOD_ADLER = 65521;

            long s2 = ((s1 >> 16) & 0xFFFF);
            s1 = s1 & 0xFFFF;

            while(len > 0) {
                int k = len < 5552 ? len : 5552;
                len -= k;

                while(k-- > 0) {
                    s1 += buf[pos++]&0xFF;
                    s2 += s1;
                }

                s1 %= MOD_ADLER;
                s2 %= MOD_ADLER;
            }

            return (s2 << 16) | s1;
        } else {
            return 0;
        }
    }


    /**
     * Returns the slot's pixels at the target size. The second path writes into the static
     * frameDelays array and returns it. The next call overwrites that result, and frameDelays must
     * hold at least the target width times height.
     */
    private int[] getScaledPixels(int slot) {
        if ( 0 != 0 ) {
        int[] source = decodeFrameRgb(slot);

        int srcWidth;
        int srcHeight;

        if ( 1 != 0  ) {
            srcWidth = frameWidths[slot] & 0xFFFF;
        } else {
            srcWidth = frameWidthBytes[slot] & 0xFF;
        }

        if ( 1 != 0  ) {
            srcHeight = frameHeights[slot] & 0xFFFF;
        } else {
            srcHeight = frameHeightBytes[slot] & 0xFF;
        }

        if ( 0 != 0 ) {
            // With paletteLocked, sizes grow by powers of two; e.g. width 10 with scaleShiftX 1
            // becomes 20. Otherwise they use the ratios scaleMulX/clipWidth and
            // loadedCount/clipHeight, rounded down.
            int[] result = new int[(0 != 0 ? paletteLocked ? srcWidth << scaleShiftX : (srcWidth * scaleMulX)/clipWidth : srcWidth) * (0 != 0 ? paletteLocked ? srcHeight << scaleShiftY : (srcHeight * loadedCount)/clipHeight : srcHeight)];
            scalePixels(source, result, srcWidth, srcHeight, 0 != 0 ? paletteLocked ? srcWidth << scaleShiftX : (srcWidth * scaleMulX)/clipWidth : srcWidth, 0 != 0 ? paletteLocked ? srcHeight << scaleShiftY : (srcHeight * loadedCount)/clipHeight : srcHeight);
            return result;
        } else {
            final int[] imageCache = frameDelays;
            scalePixels(source, imageCache, srcWidth, srcHeight, 0 != 0 ? paletteLocked ? srcWidth << scaleShiftX : (srcWidth * scaleMulX)/clipWidth : srcWidth, 0 != 0 ? paletteLocked ? srcHeight << scaleShiftY : (srcHeight * loadedCount)/clipHeight : srcHeight);
            return frameDelays;
        }
        } else {
            return null;
        }
    }


    /**
     * Nearest-neighbour resize into a row-major dstWidth by dstHeight array, which must hold that
     * many ints. Rows and columns are filled from the last one back.
     */
    private void scalePixels(int[] srcData, int[] dstData, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if ( 0 != 0 ) {
            int u;
            int v;

            int index = 0;

            // With shifts, each source pixel repeats 2^scaleShift times along each axis.
            if ( paletteLocked ) {
                int row;

                for (u = dstHeight - 1; u >= 0; --u) {
                    v = (u >> scaleShiftY) * srcWidth;
                    row = dstWidth * (u + 1) - 1;

                    for (int i = dstWidth - 1; i >= 0; --i) {
                        dstData[row--] = srcData[v + (i >> scaleShiftX)];
                    }
                }
            } else {
                int row;

                for (u = dstHeight - 1; u >= 0; --u) {
                    // Integer division picks the source row and column; e.g. srcWidth 10, dstWidth
                    // 20 and i = 19 give 19 * 10 / 20 = 9, the last column.
                    v = (u * srcHeight / dstHeight) * srcWidth;
                    row = dstWidth * (u + 1) - 1;
                    for (int i = dstWidth - 1; i >= 0; --i) {
                        dstData[row--] = srcData[v + (i * srcWidth / dstWidth)];
                    }
                }
            }
        }
    }


    /**
     * Scales the clipWidth by clipHeight image to scaleMulX by loadedCount and draws it at 0,0
     * without alpha. colorLookup must hold clipWidth*clipHeight ints, and alphaLookup
     * scaleMulX*loadedCount.
     */
    public static void blitScaledBuffer(Graphics g, Image src) {
        if ( 0 != 0 && 0 != 0 ) {
            if(scaleMulX == 0 && loadedCount == 0) {
                GameCanvas.debugLog("ScaleAndBlitBuffer: Must call InitBufferScaling before this will work!");
                return;
            }
            if(src == null) {
                GameCanvas.debugLog("ScaleAndBlitBuffer: Incoming buffer is null!");
                return;
            }

            GameCanvas.getImageRgb(src, colorLookup, 0, clipWidth, 0, 0, clipWidth, clipHeight);

            int v = 0;
            int row;

            if ( paletteLocked ) {
                // This path only lines up with drawRGB when scaleMulX is twice clipWidth and
                // loadedCount twice clipHeight.
                if(scaleShiftX == 1 && scaleShiftY == 1) {
                    // 2x2 pixel doubling: two output rows are filled per input row
                    int in = 0;
                    int inMax = clipWidth * clipHeight;

                    int evenRow = 0;
                    // evenRow writes output row 2r and oddRow row 2r+1, each 2*clipWidth long. After
                    // each input row, both skip the row the other filled. With clipWidth 3, input
                    // row 0 fills 0..5 and 6..11, then the pointers move to 12 and 18.
                    int rowWidth = clipWidth << 1;
                    int oddRow = rowWidth;
                    int counter = clipWidth;

                    while(in < inMax) {
                        v = colorLookup[in++];

                        alphaLookup[evenRow++] = v;
                        alphaLookup[evenRow++] = v;
                        alphaLookup[oddRow++] = v;
                        alphaLookup[oddRow++] = v;

                        counter--;
                        if(counter == 0) {
                            evenRow += rowWidth;
                            oddRow += rowWidth;

                            counter = clipWidth;
                        }
                    }
                } else {
                    for (int u = loadedCount - 1; u >= 0; --u) {
                        v = (u >> scaleShiftY) * clipWidth;
                        row = scaleMulX * (u + 1) - 1;

                        for (int i = scaleMulX - 1; i >= 0; --i) {
                            alphaLookup[row--] = colorLookup[v + (i >> scaleShiftX)];
                        }
                    }
                }
            } else {
                for (int u = loadedCount - 1; u >= 0; --u) {
                    v = (u * clipHeight / loadedCount) * clipWidth;
                    row = scaleMulX * (u + 1) - 1;

                    for (int i = scaleMulX - 1; i >= 0; --i) {
                        alphaLookup[row--] = colorLookup[v + (i * clipWidth / scaleMulX)];
                    }
                }
            }

            g.drawRGB(alphaLookup, 0, scaleMulX, 0, 0, scaleMulX, loadedCount, false);
        } else {
            GameCanvas.debugLog("ScaleAndBlitBuffer: Must set useSoftwareDoubleBuffer and useSoftwareDoubleBufferScaling to TRUE!");
        }
    }


    /**
     * Marks an empty pool entry; stored keys are never negative.
     */
    static final short NOT_LOADED = -1;


    /**
     * Must run before initPoolSlot and setPoolIndex; it replaces every pool.
     */
    public static void initPool(final int poolsCount) {
        if ( 1 != 0  ) {
        animFrameCounts = new short[poolsCount][];
        spriteCache = new KeyCodes[poolsCount][];
        glyphWidths = new int[poolsCount];
        glyphWidths2 = new int[poolsCount];
        }
    }


    /**
     * glyphWidths2 holds the pool size and glyphWidths the next position to fill, and every entry
     * starts empty. poolSize must be at least 1, since putFrameData divides by it.
     */
    public static void initPoolSlot(final int poolIndex, final int poolSize) {
        if ( 1 != 0 && 1 != 0 ) {
        glyphWidths2[poolIndex] = poolSize;
        animFrameCounts[poolIndex] = new short[poolSize];
        spriteCache[poolIndex] = new KeyCodes[poolSize];
        for(int i = 0; i < animFrameCounts[poolIndex].length; i++) {
            animFrameCounts[poolIndex][i] = NOT_LOADED;
        }
        }
    }


    /**
     * Must be called before putFrameData, which does nothing while cacheIndex is negative. The
     * per-palette arrays are allocated once, sized by paletteCount and moduleCount at this call.
     * renderFlags bit 0 chooses pixel arrays over images.
     */
    public void setPoolIndex(final int poolIndex) {
        if( 1 != 0 ) {

            this.cacheIndex = poolIndex;

            if( 0 != 0 ) {
                GameCanvas.debugLog("WARNING_SetPool : The cache pool is nonsupport with GLLibConfig.sprite_useDynamicPng src\\ASprite\\ASprite_CachePool.jpp   77");
            } else {
                if( 0 != 0 ) {
                    if(frameBounds == null) {
                        frameBounds = new short[paletteCount][][];

                        for(int i = 0; i < paletteCount; i++) {
                            frameBounds[i] = new short[moduleCount][];
                        }
                    }
                } else if( 0 == 0 && (1 == 0 || ( renderFlags & 0x1 ) != 0 ) ) {
                    if(alphaCaches == null) {
                        alphaCaches = new int[paletteCount][][];

                        for(int i = 0; i < paletteCount; i++) {
                            alphaCaches[i] = new int[moduleCount][];
                        }
                    }
                } else if(frameImages2 == null) {
                    frameImages2 = new Image[paletteCount][];

                    for(int i = 0; i < paletteCount; i++) {
                        frameImages2[i] = new Image[moduleCount];
                    }
                }
            }
        }
    }


    /**
     * Passes keyIndex 0, so on the pixel-array path this stores an empty array.
     */
    private final void putFrame(final int slot, final Object data) {
        putFrameData(slot, 0, data);
    }


    /**
     * Caches data under [paletteIndex][slot] and records it in the pool, evicting the pool's
     * oldest entry in round-robin order. If an entry is already present, it is kept and nothing is
     * evicted. keyIndex is the number of array elements copied.
     */
    private void putFrameData(final int slot, int keyIndex, final Object data) {
        if( 1 != 0  ) {
            if( cacheIndex >= 0 ) {
                if( 0 != 0 ) {
                    if ( frameBounds[paletteIndex][slot] != null ) {
                        return;
                    }
                } else if( 0 == 0 && ( 1 == 0 || ( renderFlags & 0x1 ) != 0 ) ) {
                    if ( alphaCaches[paletteIndex][slot] != null ) {
                        return;
                    }
                } else if ( frameImages2[paletteIndex][slot] != null ) {
                    return;
                }

                // evict whatever entry currently occupies this pool position
                final int index = glyphWidths[cacheIndex];
                final short oldKey = animFrameCounts[cacheIndex][index];
                // The high bits go back into the first array index and the low 10 bits into the
                // second, mirroring the packing below. Because pools are shared, this may clear
                // another sprite's entry.
                final int oldSlot = oldKey >> 10;
                final int oldKeyIndex = oldKey & 1023;

                if(oldKey >= 0) {
                    final KeyCodes spr = spriteCache[cacheIndex][index];
                    if ( spr != null ) {
                        if( 0 != 0 ) {
                            spr.frameBounds[oldSlot][oldKeyIndex] = null;
                        } else if( 0 == 0 && ( 1 == 0 || ( renderFlags & 0x1 ) != 0 ) ) {
                            spr.alphaCaches[oldSlot][oldKeyIndex] = null;
                        } else {
                            spr.frameImages2[oldSlot][oldKeyIndex] = null;
                        }
                    }
                }

                // Packs slot into the low 10 bits and paletteIndex above them. slot must stay
                // below 1024 and paletteIndex below 32: 31 << 10 + 1023 = 32767 is the largest
                // short, and a negative key reads as empty.
                animFrameCounts[cacheIndex][index] = (short)((slot & 1023) + (paletteIndex << 10));
                spriteCache[cacheIndex][index] = this;
                // Wraps around; e.g. a pool of 4 fills positions 0, 1, 2, 3, then 0 again.
                glyphWidths[cacheIndex] = (glyphWidths[cacheIndex] + 1) % glyphWidths2[cacheIndex];

                if ( 0 != 0 ) {
                    // Reallocates only when the length differs, so same-sized data reuses the
                    // array.
                    if ( frameBounds[paletteIndex][slot] == null || frameBounds[paletteIndex][slot].length != keyIndex ) {
                        frameBounds[paletteIndex][slot] = new short[keyIndex];
                    }

                    final short[] bounds = ((short[])data);
                    final short[] loadedSlots = frameBounds[paletteIndex][slot];
                    for(int i = 0; i < keyIndex; i++) {
                        loadedSlots[i] = bounds[i];
                    }
                } else if( 0 == 0 && ( 1 == 0 || ( renderFlags & 0x1 ) == 0 ) ) {
                    frameImages2[paletteIndex][slot] = (Image)data;
                } else {
                    if ( alphaCaches[paletteIndex][slot] == null || alphaCaches[paletteIndex][slot].length != keyIndex ) {
                        alphaCaches[paletteIndex][slot] = new int[keyIndex];
                    }

                    System.arraycopy((int[])data, 0, alphaCaches[paletteIndex][slot], 0, keyIndex);
                }
            }
        }
    }


    /**
     * Entry 8 becomes moduleCount - 1 when entry 7 is -1, otherwise entry 7. Entry 9 becomes slot
     * when entry 1 is 0; otherwise a negative or out-of-range entry 9 is replaced by
     * cacheLength().
     */
    private void initCacheEffect(final int slot) {
        if ( 0 != 0 ) {
            if(effectParams[0] == 1) {
                if(effectParams[7] == -1) {
                    effectParams[8] = moduleCount - 1;
                } else {
                    effectParams[8] = effectParams[7];
                }

                if(effectParams[1] == 0) {
                    effectParams[9] = slot;
                } else {
                    if(effectParams[9] < 0) {
                        effectParams[9] = cacheLength();
                    } else if(effectParams[9] >= paletteCount) {
                        GameCanvas.debugLog(new StringBuffer().append("BCI_InitCacheEffect: CacheID parameter is out-of-range of the current valid cache's! Cache ID is ").append(effectParams[9]).append(" while max num is ").append(paletteCount).toString());
                        GameCanvas.debugLog("BCI_InitCacheEffect: Assigning new cache ID and making new slot...");
                        effectParams[9] = cacheLength();
                    }
                }
            }
        }
    }


    /**
     * Rows from entry 6 through entry 8 get the effect, which changes pixels in place. When slot
     * is the target, the row is changed before caching. Otherwise the unchanged row is cached
     * first and the changed row goes to the target, so that order keeps the original intact.
     */
    private void applyCacheEffect(final int[] pixels, final int offset, final int scanlength, final int slot, final int y) {
        if ( 0 != 0 && effectParams[0] == 1 ) {
            final boolean isEffectTime = y >= effectParams[6] && y <= effectParams[8];

            if(slot == effectParams[9]) {
                if(isEffectTime) {
                    GameCanvas.applyPixelEffect(pixels, offset, scanlength, effectParams[2], effectParams[3], effectParams[4], effectParams[5], 0);
                }
                cacheRow(pixels, offset, scanlength, slot, y);
            } else {
                cacheRow(pixels, offset, scanlength, slot, y);

                if(isEffectTime) {
                    GameCanvas.applyPixelEffect(pixels, offset, scanlength, effectParams[2], effectParams[3], effectParams[4], effectParams[5], 0);
                    cacheRow(pixels, offset, scanlength, effectParams[9], y);
                }
            }
        } else {
            GameCanvas.debugLog(new StringBuffer().append("Unknown Cache Effect is set: ").append(effectParams[0]).toString());
        }
    }


    int[] getCachedPixels(final int slot, final int index) {
        if ( layerOffsets != null && layerOffsets[index] != null ) {
            return layerOffsets[index][slot];
        }

        return null;
    }


    int[][][] layerOffsets;

    Image[][][] imageCache = null;

    byte[][][] byteCache = null;


    /**
     * Index 0 of imageCache[index] stands for a getMappingId() of -1, hence the +1. The lookup
     * still runs after a failed assertion.
     */
    Image getFrameImage(int slot, int index) {
        if ( imageCache != null && imageCache[index] != null ) {
            int module = getMappingId() + 1;

            if (module >= imageCache[index].length) {
                GameCanvas.assertTrue(false, new StringBuffer().append("GetFrameImage: module map ").append(module - 1).append(" was not loaded the first time that was cached a frame for this sprite").toString());
            }

            return imageCache[index][module][slot];
        }

        return null;
    }


    /**
     * True if any of the image, pixel or byte caches holds the slot for index.
     */
    final boolean isFrameCached(final int slot, final int index) {
        final int module = getMappingId() + 1;

        if ( imageCache != null && imageCache[index] != null && (module) >= imageCache[index].length ) {
            GameCanvas.assertTrue(false, new StringBuffer().append("IsFrameCached: module map ").append(module - 1).append(" was not loaded the first time that was cached a frame for this sprite").toString());
        }

        return (imageCache != null && imageCache[index] != null && imageCache[index][module] != null && imageCache[index][module][slot] != null) || ( layerOffsets != null && layerOffsets[index] != null && layerOffsets[index][slot] != null ) || ( byteCache != null && byteCache[index] != null && byteCache[index][slot] != null ) || ( 0 != 0 && byteFrames != null && byteFrames[slot] != null );
    }




    // precomputed PNG checksums
    int[] paletteCrcs;

    int[] alphaCrcs;

    /**
     * headerCrcs, dataCrcs and dataAdlers are indexed by frame, while paletteCrcs and alphaCrcs
     * are indexed by pngFrameSet.
     */
    int[] headerCrcs;

    int[] dataAdlers;

    int[] dataCrcs;


    /**
     * When set, every build also writes an alpha chunk with one byte per palette entry.
     */


    short[][] cacheKeys;


   static int spriteCacheSize;



   int[] getPaletteFrameRgb(int frame, int paletteIndex) {
      if(frame < 0) {
         GameCanvas.assertTrue(false, "GetPalIndexCachedFrameRGB: frame " + frame + " should not be negative.");
      }

      if(paletteIndex < 0) {
         GameCanvas.assertTrue(false, "GetPalIndexCachedFrameRGB: palette index " + paletteIndex + " should not be negative.");
      }

      // The palette index cache is switched off in this build, so this always reports.
      if(0 == 0) {
         GameCanvas.assertTrue(false, "GetPalIndexCachedFrameRGB: you must enable sprite_usePaletteIndexCache to use this.");
      }

      byte[] indices = this.byteFrames[frame];
      Object frameImage = null;
      Object frameData = null;
      int length = indices.length;
      // Allocated once on first use and shared by every instance.
      if(frameTempBuffer == null) {
         frameTempBuffer = new int[256];
      }

      // The frame must fit the 256-entry shared buffer: 16 x 16 = 256 fits, while 17 x 16 = 272 is
      // reported.
      if(this.getFrameWidth(frame) * this.getFrameHeight(frame) > 256) {
         GameCanvas.assertTrue(false, "GetPalIndexCachedFrameRGB: Frame WxH > _frame_image_temp.length (" + this.getFrameWidth(frame) + " x " + this.getFrameHeight(frame) + " = " + this.getFrameWidth(frame) * this.getFrameHeight(frame) + " > " + frameTempBuffer.length + ")! Either decrease frame size or increase GLLibConfig.sprite_tmpFrameBufferSize!");
      }

      if(0 != 0) {
         int pos = length;

         while(--pos >= 0) {
         }
      } else {
         // Map each palette index of the frame to its RGB colour.
         int[] palette = this.paletteColors[paletteIndex];
         int pos = length;

         while(--pos >= 0) {
            // Masking with 255 reads the stored index as unsigned, so a byte of -1 selects palette
            // entry 255 rather than a negative slot.
            frameTempBuffer[pos] = palette[indices[pos] & 255];
         }
      }

      // Returns the shared static buffer, so the next call overwrites it; only the first length
      // entries belong to this frame.
      return frameTempBuffer;
   }


   private int[] decodeFrameRgb(int frame) {
      if(1 != 0) {
         if(this.hasPixelData(frame)) {
            byte[] data = this.getPixelData(frame);
            int offset = this.getPixelOffset(frame, 0);
            // Masking with 0xffff reads the short as unsigned, so a stored -1 gives a width of
            // 65535.
            int width = 1 != 0?this.frameWidths[frame] & '\uffff':this.frameWidthBytes[frame] & 255;
            int height = 1 != 0?this.frameHeights[frame] & '\uffff':this.frameHeightBytes[frame] & 255;
            if(this.decodeImage(data, offset, width, height)) {
               // Hands back the shared static tempIntBuffer that decodeImage filled; null means no
               // pixel data or a failed decode.
               return tempIntBuffer;
            }
         }

         return null;
      } else {
         GameCanvas.debugLog("DecodeImage_int: sprite_useCreateRGB is FALSE, can\'t use this function!");
         return null;
      }
   }


   private byte[] decodeFrameBytes(int frame) {
      if(this.hasPixelData(frame)) {
         byte[] data = this.getPixelData(frame);
         int offset = this.getPixelOffset(frame, 0);
         int width = 1 != 0?this.frameWidths[frame] & '\uffff':this.frameWidthBytes[frame] & 255;
         int height = 1 != 0?this.frameHeights[frame] & '\uffff':this.frameHeightBytes[frame] & 255;
         if(this.decodeImage(data, offset, width, height)) {
            return tempByteBuffer;
         }
      }

      return null;
   }


   private byte[] extractModulePixels(byte[] data, int offset, int width, int height) {
      // Null on a failed decode, otherwise the shared tempByteBuffer.
      return this.decodeImage(data, offset, width, height)?tempByteBuffer:null;
   }



	/**
	 * Scratch output of decodeImage, reused by every call and every instance.
	 */




	// mask of the palette index in an I64RLE code byte
	int colorIndexMask;


	// shift of the run length in an I64RLE code byte
	int runLengthShift;


	// Output is always full color (int ARGB); the 16-bit and 8-bit paths are
	// kept but disabled.
	private boolean decodeImage(byte[] buffer3, int indexStart,
			int imageWidth, int imageHeight) {
		// Decodes imageWidth*imageHeight pixels of buffer3, starting at indexStart, into
		// tempIntBuffer as ARGB through palette paletteColors[paletteIndex]. dataFormat selects
		// the encoding. Returns false only when that palette is missing. The buffer is static, so
		// each call overwrites the previous result.
		int i = 0;

		int length = imageWidth * imageHeight;

		// create the temp buffer if needed and check that the module fits in it
		if (true) {
			if (tempIntBuffer == null) {
				// Allocated once and shared by all instances; 48400 entries fit, for example, a
				// 220 x 220 module.
				tempIntBuffer = new int[48400];
			}
			// Every format writes from index 0 of this one buffer, so width*height must fit before
			// any decoding starts.
			if (imageWidth * imageHeight > tempIntBuffer.length) {
				GameCanvas.assertTrue(false, "DecodeImage_Algorithm: Module WxH > temp_int.length ("
						+ imageWidth
						+ " x "
						+ imageHeight
						+ " = "
						+ imageWidth
						* imageHeight
						+ " > "
						+ tempIntBuffer.length
						+ ")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
			}
		} else if (false) {
			if (moduleData2 == null) {
				moduleData2 = new short[48400];
			}
			if (imageWidth * imageHeight > moduleData2.length) {
				GameCanvas.assertTrue(false, "DecodeImage_Algorithm: Module WxH > temp_short.length ("
						+ imageWidth
						+ " x "
						+ imageHeight
						+ " = "
						+ imageWidth
						* imageHeight
						+ " > "
						+ moduleData2.length
						+ ")!  Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
			}
		} else {
			if (tempByteBuffer == null) {
				tempByteBuffer = new byte[48400];
			}
			if (imageWidth * imageHeight > tempByteBuffer.length) {
				GameCanvas.assertTrue(false, "DecodeImage_Algorithm: Module WxH > temp_byte.length ("
						+ imageWidth
						+ " x "
						+ imageHeight
						+ " = "
						+ imageWidth
						* imageHeight
						+ " > "
						+ tempByteBuffer.length
						+ ")!  Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
			}
		}

		short[] paletteShort_real = null;
		int[] paletteInt_real = null;
		if (false) {
			if (this.paletteShorts == null)
				return false;

			paletteShort_real = this.paletteShorts[paletteIndex];
			if (paletteShort_real == null)
				return false;
		}
		if (true) {
			// Without a palette nothing is decoded, but the shared buffer has already been
			// allocated by this point.
			if (this.paletteColors == null)
				return false;

			paletteInt_real = this.paletteColors[paletteIndex];
			if (paletteInt_real == null)
				return false;
		}

		int value_int = 0;
		short value_short = 0;
		byte value_byte = 0;

		int code;

		if (true && dataFormat == 25840) {
			// ENCODE_FORMAT_I64RLE
			while (i < length) {
				code = (buffer3[indexStart++] & 255);
				if (true) {
					value_int = paletteInt_real[code & colorIndexMask];
				} else if (false) {
					value_short = paletteShort_real[code & colorIndexMask];
				} else {
					value_byte = (byte) (code & colorIndexMask);
				}
				// The run length is the code byte's high bits, and the loop writes run+1 pixels;
				// with colorIndexMask 0x3F and runLengthShift 6, byte 0xC5 gives palette index 5
				// four times. A run that passes the pixel count is still written in full.
				int padding = code >> runLengthShift;

				while (padding-- >= 0) {
					if (true) {
						tempIntBuffer[i++] = value_int;
					} else if (false) {
						moduleData2[i++] = value_short;
					} else {
						tempByteBuffer[i++] = value_byte;
					}
				}
			}
		} else if (true && dataFormat == 10225) {
			// ENCODE_FORMAT_I127RLE
			while (i < length) {
				code = buffer3[indexStart++] & 255;
				// A byte above 127 means byte-128 copies of the index in the next byte; 0x83 0x10
				// gives three pixels of entry 16, and 0x80 gives none. A byte up to 127 is itself
				// one palette index.
				if (code > 127) {
					int tmpID = buffer3[indexStart++] & 255;
					if (true) {
						value_int = paletteInt_real[tmpID];
					} else if (false) {
						value_short = paletteShort_real[tmpID];
					} else {
						value_byte = (byte) tmpID;
					}
					code -= 128;
					while (code-- > 0) {
						if (true) {
							tempIntBuffer[i++] = value_int;
						} else if (false) {
							moduleData2[i++] = value_short;
						} else {
							tempByteBuffer[i++] = value_byte;
						}
					}
				} else {
					if (true) {
						tempIntBuffer[i++] = paletteInt_real[code];
					} else if (false) {
						moduleData2[i++] = paletteShort_real[code];
					} else {
						tempByteBuffer[i++] = (byte) code;
					}
				}
			}
		} else if (true && dataFormat == 22258) {
			// ENCODE_FORMAT_I256RLE
			indexStart--;
			// indexStart, i and length all start one lower so every access below can
			// pre-increment. With i at -1 and length at count-1, the loop stops once i reaches
			// count-1.
			i--;
			length--;
			while (i < length) {
				indexStart++;
				code = buffer3[indexStart];
				// A negative byte b (top bit set) gives b+128 literal palette indices, read one
				// per pixel; e.g. 0x83 is -125, so 3 indices follow. This is a do-while, so a
				// count of 0 (byte 0x80) still reads and writes one pixel.
				if (code < 0) {
					code += 128;
					do {
						if (true) {
							tempIntBuffer[++i] = paletteInt_real[buffer3[++indexStart] & 255];
						} else if (false) {
							moduleData2[++i] = paletteShort_real[buffer3[++indexStart] & 255];
						} else {
							tempByteBuffer[++i] = (byte) (buffer3[++indexStart] & 255);
						}
					} while (--code > 0);
				} else {
					// Otherwise the byte counts copies of the one index after it; e.g. 0x05 0x10
					// gives five pixels of palette entry 16, and 0x00 still gives one pixel.
					if (true) {
						value_int = paletteInt_real[buffer3[++indexStart] & 255];
					} else if (false) {
						value_short = paletteShort_real[buffer3[++indexStart] & 255];
					} else {
						value_byte = (byte) (buffer3[++indexStart] & 255);
					}
					do {
						if (true) {
							tempIntBuffer[++i] = value_int;
						} else if (false) {
							moduleData2[++i] = value_short;
						} else {
							tempByteBuffer[++i] = value_byte;
						}
					} while (--code > 0);
				}
			}
		} else if (true && dataFormat == 5632) {
			// ENCODE_FORMAT_I16

			length += ((length & 1) == 0 ? 0 : 2);

			// Length is rounded up so a trailing half byte is still read. The high nibble is the
			// first pixel. E.g. 5 pixels becomes 7, giving 3 bytes read and 6 pixels written, one
			// past the count.
			for (int j = length >> 1; --j >= 0;) {
				int memoryA = buffer3[indexStart++];
				if (true) {
					tempIntBuffer[i++] = paletteInt_real[(memoryA >> 4) & 15];
					tempIntBuffer[i++] = paletteInt_real[memoryA & 15];
				} else if (false) {
					moduleData2[i++] = paletteShort_real[(memoryA >> 4) & 15];
					moduleData2[i++] = paletteShort_real[memoryA & 15];
				} else {
					tempByteBuffer[i++] = (byte) ((memoryA >> 4) & 15);
					tempByteBuffer[i++] = (byte) (memoryA & 15);
				}
			}

		} else if (true && dataFormat == 1024) {
			// ENCODE_FORMAT_I4

			length += ((length & 3) == 0 ? 0 : 4);

			// Four 2-bit indices per byte, highest bits first; 5 pixels becomes 9, so 2 bytes are
			// read and 8 pixels written.
			for (int j = length >> 2; --j >= 0;) {
				byte value = buffer3[indexStart++];
				if (true) {
					tempIntBuffer[i++] = paletteInt_real[(value >> 6) & 3];
					tempIntBuffer[i++] = paletteInt_real[(value >> 4) & 3];
					tempIntBuffer[i++] = paletteInt_real[(value >> 2) & 3];
					tempIntBuffer[i++] = paletteInt_real[value & 3];
				} else if (false) {
					moduleData2[i++] = paletteShort_real[(value >> 6) & 3];
					moduleData2[i++] = paletteShort_real[(value >> 4) & 3];
					moduleData2[i++] = paletteShort_real[(value >> 2) & 3];
					moduleData2[i++] = paletteShort_real[value & 3];
				} else {
					tempByteBuffer[i++] = (byte) ((value >> 6) & 3);
					tempByteBuffer[i++] = (byte) ((value >> 4) & 3);
					tempByteBuffer[i++] = (byte) ((value >> 2) & 3);
					tempByteBuffer[i++] = (byte) (value & 3);
				}
			}

		} else if (true && dataFormat == 512) {
			// ENCODE_FORMAT_I2
			length += ((length & 7) == 0 ? 0 : 8);

			// Eight 1-bit indices per byte, highest bit first; 10 pixels becomes 18, so 2 bytes
			// are read and 16 pixels written.
			for (int j = length >> 3; --j >= 0;) {
				byte value = buffer3[indexStart++];
				if (true) {
					tempIntBuffer[i++] = paletteInt_real[(value >> 7) & 1];
					tempIntBuffer[i++] = paletteInt_real[(value >> 6) & 1];
					tempIntBuffer[i++] = paletteInt_real[(value >> 5) & 1];
					tempIntBuffer[i++] = paletteInt_real[(value >> 4) & 1];
					tempIntBuffer[i++] = paletteInt_real[(value >> 3) & 1];
					tempIntBuffer[i++] = paletteInt_real[(value >> 2) & 1];
					tempIntBuffer[i++] = paletteInt_real[(value >> 1) & 1];
					tempIntBuffer[i++] = paletteInt_real[value & 1];
				} else if (false) {
					moduleData2[i++] = paletteShort_real[(value >> 7) & 1];
					moduleData2[i++] = paletteShort_real[(value >> 6) & 1];
					moduleData2[i++] = paletteShort_real[(value >> 5) & 1];
					moduleData2[i++] = paletteShort_real[(value >> 4) & 1];
					moduleData2[i++] = paletteShort_real[(value >> 3) & 1];
					moduleData2[i++] = paletteShort_real[(value >> 2) & 1];
					moduleData2[i++] = paletteShort_real[(value >> 1) & 1];
					moduleData2[i++] = paletteShort_real[value & 1];
				} else {
					tempByteBuffer[i++] = (byte) ((value >> 7) & 1);
					tempByteBuffer[i++] = (byte) ((value >> 6) & 1);
					tempByteBuffer[i++] = (byte) ((value >> 5) & 1);
					tempByteBuffer[i++] = (byte) ((value >> 4) & 1);
					tempByteBuffer[i++] = (byte) ((value >> 3) & 1);
					tempByteBuffer[i++] = (byte) ((value >> 2) & 1);
					tempByteBuffer[i++] = (byte) ((value >> 1) & 1);
					tempByteBuffer[i++] = (byte) (value & 1);
				}
			}

		} else if (true && dataFormat == 22018) {
			// ENCODE_FORMAT_I256

			while (--length >= 0) {
				if (true) {
					tempIntBuffer[i++] = paletteInt_real[buffer3[indexStart++] & 255];
				} else if (false) {
					moduleData2[i++] = paletteShort_real[buffer3[indexStart++] & 255];
				} else {
					tempByteBuffer[i++] = (byte) (buffer3[indexStart++] & 255);
				}
			}

		} else if (true && dataFormat == -23198) {
			// ENCODE_FORMAT_A256_I256: alpha byte followed by palette index
			while (--length >= 0) {
				if (true) {
					// Java evaluates operands left to right, so the alpha byte is read before the
					// index byte. The palette entry's own alpha is masked off and replaced.
					tempIntBuffer[i++] = ((buffer3[indexStart++] & 255) << 24)
							| (paletteInt_real[buffer3[indexStart++] & 255] & 0xFFFFFF);
				} else if (false) {
					moduleData2[i++] = (short) (((buffer3[indexStart++] & 240) << 8)
							| (paletteShort_real[buffer3[indexStart++] & 255] & 0xFFF));
				} else {
					tempByteBuffer[i++] = (byte) (buffer3[indexStart++] & 255);
				}
			}

		} else if (false && dataFormat == 933) {
			// ENCODE_FORMAT_A8_I32
			while (--length >= 0) {
				if (true) {
					tempIntBuffer[i++] = ((buffer3[indexStart] & 224) << 24)
							| (paletteInt_real[buffer3[indexStart] & 31] & 0xFFFFFF);
				} else if (false) {
					moduleData2[i++] = (short) (((buffer3[indexStart] & 224) << 8)
							| (paletteShort_real[buffer3[indexStart] & 31] & 0xFFF));
				} else {
					tempByteBuffer[i++] = (byte) (buffer3[indexStart] & 255);
				}
				indexStart++;
			}

		} else if (false && dataFormat == 1443) {
			// ENCODE_FORMAT_A32_I8
			while (--length >= 0) {
				if (true) {
					tempIntBuffer[i++] = ((buffer3[indexStart] & 248) << 24)
							| (paletteInt_real[buffer3[indexStart] & 7] & 0xFFFFFF);
				} else if (false) {
					moduleData2[i++] = (short) (((buffer3[indexStart] & 240) << 8)
							| (paletteShort_real[buffer3[indexStart] & 7] & 0xFFF));
				} else {
					tempByteBuffer[i++] = (byte) (buffer3[indexStart] & 255);
				}
				indexStart++;
			}

		} else if (false && dataFormat == -24476) {
			// ENCODE_FORMAT_A256_I64: 6-bit indices packed, then one alpha byte per pixel
			int index = 0;
			while (i < length) {
				switch (index) {
				case 0:
					// Four 6-bit indices come from every three bytes, with case 3 closing the
					// group; e.g. bytes 0x04 0x10 0x41 give indices 1, 1, 1, 1.
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 3)) >> 2;
					i++;
					break;
				case 1:
					tempIntBuffer[i] = (buffer3[indexStart] & 0x03) << 4;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 15)) >> 4
							| tempIntBuffer[i];
					i++;
					break;
				case 2:
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 240)) << 2;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & 192) >> 6
							| tempIntBuffer[i];
					i++;
					break;
				case 3:
					tempIntBuffer[i] = buffer3[indexStart] & (255 - 192);
					i++;
					indexStart++;
					index = -1;
					break;
				}

				index++;
			}

			// Converting
			int j = 0;
			while (--length >= 0) {
				if (true) {
					// The packed index in tempIntBuffer[j] is read before the same slot is
					// overwritten, so this pass works in place. The alpha bytes follow the packed
					// indices.
					tempIntBuffer[j] = ((buffer3[indexStart++] & 255) << 24)
							| (paletteInt_real[tempIntBuffer[j] & 255] & 0xFFFFFF);
					j++;
				} else if (false) {
					moduleData2[j] = (short) (((buffer3[indexStart++] & 240) << 8)
							| (paletteShort_real[buffer3[j] & 255] & 0xFFF));
					j++;
				} else {
					tempByteBuffer[j++] = (byte) (buffer3[indexStart++] & 255);
				}
			}
		} else if (false && dataFormat == -24280) {
			// ENCODE_FORMAT_A256_I128: 7-bit indices packed, then one alpha byte per pixel
			int index = 0;
			while (i < length) {
				switch (index) {
				case 0:
					// Eight 7-bit indices come from every seven bytes, with case 7 closing the
					// group.
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 1)) >> 1;
					i++;
					break;
				case 1:
					tempIntBuffer[i] = (buffer3[indexStart] & 0x01) << 6;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 3)) >> 2
							| tempIntBuffer[i];
					i++;
					break;
				case 2:
					tempIntBuffer[i] = (buffer3[indexStart] & 0x03) << 5;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 7)) >> 3
							| tempIntBuffer[i];
					i++;
					break;
				case 3:
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 248)) << 4;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 15)) >> 4
							| tempIntBuffer[i];
					i++;
					break;
				case 4:
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 240)) << 3;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 31)) >> 5
							| tempIntBuffer[i];
					i++;
					break;
				case 5:
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 224)) << 2;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 63)) >> 6
							| tempIntBuffer[i];
					i++;
					break;
				case 6:
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 192)) << 1;
					indexStart++;
					tempIntBuffer[i] = (buffer3[indexStart] & (255 - 127)) >> 7
							| tempIntBuffer[i];
					i++;
					break;
				case 7:
					tempIntBuffer[i] = buffer3[indexStart]
							& (255 - (255 - 127));
					indexStart++;
					i++;
					index = -1;
					break;
				}

				index++;
			}

			// Converting
			int j = 0;
			while (--length >= 0) {
				if (true) {
					tempIntBuffer[j] = ((buffer3[indexStart++] & 255) << 24)
							| (paletteInt_real[tempIntBuffer[j] & 255] & 0xFFFFFF);
					j++;
				} else if (false) {
					moduleData2[j] = (short) (((buffer3[indexStart++] & 240) << 8)
							| (paletteShort_real[buffer3[j] & 255] & 0xFFF));
					j++;
				} else {
					tempByteBuffer[j++] = (byte) (buffer3[indexStart++] & 255);
				}
			}

		} else if (false && dataFormat == -22976) {
			// ENCODE_FORMAT_A256_I64RLE: I64RLE colors, then RLE alpha
			while (i < length) {
				code = (buffer3[indexStart++] & 255);
				if (true) {
					value_int = paletteInt_real[code & colorIndexMask];
				} else if (false) {
					value_short = paletteShort_real[code & colorIndexMask];
				} else {
					value_byte = (byte) (code & colorIndexMask);
				}
				int padding = code >> runLengthShift;

				while (padding-- >= 0) {
					if (true) {
						tempIntBuffer[i++] = value_int;
					} else if (false) {
						moduleData2[i++] = value_short;
					} else {
						tempByteBuffer[i++] = value_byte;
					}
				}
			}

			// alpha: 254 starts a run (count, alpha), any other byte is one alpha
			int j = 0;
			// The alpha stream starts where the color data ended, and each step replaces only the
			// top byte, keeping RGB. 0xFE 0x03 0x80 gives alpha 0x80 on three pixels, and a count
			// of 0 gives none, so alpha 254 itself can only come from a run.
			while (j < length) {
				int alpha = buffer3[indexStart++] & 255;
				if (alpha == 254) {
					int count = buffer3[indexStart++] & 255;
					int alphaValue = buffer3[indexStart++] & 255;
					while (count-- > 0) {
						if (true) {
							tempIntBuffer[j] = alphaValue << 24 | tempIntBuffer[j] & 0xFFFFFF;
							j++;
						} else if (false) {
							moduleData2[j] = (short) ((alphaValue & 240) << 8 | moduleData2[j] & 0xFFF);
							j++;
						}
					}
				} else {
					if (true) {
						tempIntBuffer[j] = alpha << 24 | tempIntBuffer[j] & 0xFFFFFF;
						j++;
					} else if (false) {
						moduleData2[j] = (short) ((alpha & 240) << 8 | moduleData2[j] & 0xFFF);
						j++;
					}
				}
			}
		} else if (false && dataFormat == -24281) {
			// ENCODE_FORMAT_A256_I127RLE: I127RLE colors, then RLE alpha
			while (i < length) {
				code = buffer3[indexStart++] & 255;
				if (code > 127) {
					int tmpID = buffer3[indexStart++] & 255;
					if (true) {
						value_int = paletteInt_real[tmpID];
					} else if (false) {
						value_short = paletteShort_real[tmpID];
					} else {
						value_byte = (byte) tmpID;
					}
					code -= 128;
					while (code-- > 0) {
						if (true) {
							tempIntBuffer[i++] = value_int;
						} else if (false) {
							moduleData2[i++] = value_short;
						} else {
							tempByteBuffer[i++] = value_byte;
						}
					}
				} else {
					if (true) {
						tempIntBuffer[i++] = paletteInt_real[code];
					} else if (false) {
						moduleData2[i++] = paletteShort_real[code];
					} else {
						tempByteBuffer[i++] = (byte) code;
					}
				}
			}

			// alpha: 254 starts a run (count, alpha), any other byte is one alpha
			int j = 0;
			// Same alpha layout as the A256_I64RLE pass: only the top byte changes, and alpha 254
			// can only come from a run.
			while (j < length) {
				int alpha = buffer3[indexStart++] & 255;
				if (alpha == 254) {
					int count = buffer3[indexStart++] & 255;
					int alphaValue = buffer3[indexStart++] & 255;
					while (count-- > 0) {
						if (true) {
							tempIntBuffer[j] = alphaValue << 24 | tempIntBuffer[j] & 0xFFFFFF;
							j++;
						} else if (false) {
							moduleData2[j] = (short) ((alphaValue & 240) << 8 | moduleData2[j] & 0xFFF);
							j++;
						}
					}
				} else {
					if (true) {
						tempIntBuffer[j] = alpha << 24 | tempIntBuffer[j] & 0xFFFFFF;
						j++;
					} else if (false) {
						moduleData2[j] = (short) ((alpha & 240) << 8 | moduleData2[j] & 0xFFF);
						j++;
					}
				}
			}
		} else if (true && dataFormat == -23978) {
			// ENCODE_FORMAT_A256_I256RLE: RLE colors, then RLE alpha
			while (i < length) {
				code = buffer3[indexStart++] & 255;
				// A byte above 127 gives byte-128 literal indices, any other byte counts copies of
				// the one index after it. Both loops test before writing, so a count of 0 writes
				// no pixel, unlike the do-while loops of the I256RLE branch.
				if (code > 127) {
					code -= 128;

					while (code-- > 0) {
						if (true) {
							tempIntBuffer[i++] = paletteInt_real[buffer3[indexStart++] & 255];
						} else if (false) {
							moduleData2[i++] = paletteShort_real[buffer3[indexStart++] & 255];
						} else {
							tempByteBuffer[i++] = (byte) (buffer3[indexStart++] & 255);
						}
					}
				} else {
					if (true) {
						value_int = paletteInt_real[buffer3[indexStart++] & 255];
					} else if (false) {
						value_short = paletteShort_real[buffer3[indexStart++] & 255];
					} else {
						value_byte = (byte) (buffer3[indexStart++] & 255);
					}

					while (code-- > 0) {
						if (true) {
							tempIntBuffer[i++] = value_int;
						} else if (false) {
							moduleData2[i++] = value_short;
						} else {
							tempByteBuffer[i++] = value_byte;
						}
					}
				}
			}

			// alpha: 254 starts a run (count, alpha), any other byte is one alpha
			int j = 0;
			// Same alpha layout as above: only the top byte changes, and alpha 254 can only come
			// from a run.
			while (j < length) {
				int alpha = buffer3[indexStart++] & 255;
				if (alpha == 254) {
					int count = buffer3[indexStart++] & 255;
					int alphaValue = buffer3[indexStart++] & 255;
					while (count-- > 0) {
						if (true) {
							tempIntBuffer[j] = alphaValue << 24 | tempIntBuffer[j] & 0xFFFFFF;
							j++;
						} else if (false) {
							moduleData2[j] = (short) ((alphaValue & 240) << 8 | moduleData2[j] & 0xFFF);
							j++;
						}
					}
				} else {
					if (true) {
						tempIntBuffer[j] = alpha << 24 | tempIntBuffer[j] & 0xFFFFFF;
						j++;
					} else if (false) {
						moduleData2[j] = (short) ((alpha & 240) << 8 | moduleData2[j] & 0xFFF);
						j++;
					}
				}
			}
		} else {
			// Reached for an unknown format and for every format whose branch condition starts
			// with false. The name is logged before the assert, and if the assert returns, the
			// method still returns true.
			switch (dataFormat) {
			case -24476:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A256_I64");
				break;
			case -24281:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A256_I127RLE");
				break;
			case -24280:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A256_I128");
				break;
			case -23978:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A256_I256RLE");
				break;
			case -23198:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A256_I256");
				break;
			case -22976:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A256_I64RLE");
				break;
			case 512:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I2");
				break;
			case 933:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A8_I32");
				break;
			case 1024:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I4");
				break;
			case 1443:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_A32_I8");
				break;
			case 5632:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I16");
				break;
			case 10225:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I127RLE");
				break;
			case 22018:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I256");
				break;
			case 22258:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I256RLE");
				break;
			case 25840:
				GameCanvas.debugLog("    -. ENCODE_FORMAT_I64RLE");
				break;
			}

			GameCanvas.assertTrue(false, "ERROR : sprite encoding for "
					+ Integer.toHexString(dataFormat)
					+ " is not enabled. Check sprite_useEncodeFormat in GllibConfiguration");
		}

		// padding to even width and height (disabled)
		if (false) {
			if (true) {
				value_int = 0;

				// Picks the first palette entry whose top byte is 0. Because the shift is signed,
				// only entries with alpha 0 match.
				for (int a = 0; a < paletteColors[0].length; a++) {
					if (paletteColors[0][a] >> 24 == 0) {
						value_int = a;
						break;
					}
				}
			} else if (false) {
				value_short = 0;

				for (int a = 0; a < paletteShorts[0].length; a++) {
					if (paletteShorts[0][a] >> 24 == 0) {
						value_short = (short) a;
						break;
					}
				}
			} else {
				value_byte = 0;

				for (int a = 0; a < paletteColors[0].length; a++) {
					if (paletteColors[0][a] >> 24 == 0) {
						value_byte = (byte) a;
						break;
					}
				}
			}

			// An odd size rounds up by one, e.g. width 5 gives rows of 6.
			int columnXY = imageWidth + (imageWidth % 2);

			// padding bot
			if ((imageHeight + (imageHeight % 2)) != imageHeight) {
				for (int a = 0; a < columnXY; a++) {
					if (true) {
						tempIntBuffer[imageHeight * columnXY + a] = value_int;
					} else if (false) {
						moduleData2[imageHeight * columnXY + a] = value_short;
					} else {
						tempByteBuffer[imageHeight * columnXY + a] = value_byte;
					}
				}
			}

			// Rows move from the last one up. Each row's new offset y*columnXY is at least its old
			// offset y*imageWidth, so moving upward never overwrites a row not yet moved.
			for (int y = imageHeight - 1; y >= 0; y--) {
				if (true) {
					System.arraycopy(tempIntBuffer, y * imageWidth,
							tempIntBuffer, y * columnXY, imageWidth);

					if (columnXY != imageWidth) {
						// padding right
						tempIntBuffer[y * columnXY + imageWidth] = value_int;
					}
				} else if (false) {
					System.arraycopy(moduleData2, y * imageWidth,
							moduleData2, y * columnXY, imageWidth);

					if (columnXY != imageWidth) {
						// padding right
						moduleData2[y * columnXY + imageWidth] = value_short;
					}
				} else {
					System.arraycopy(tempByteBuffer, y * imageWidth,
							tempByteBuffer, y * columnXY, imageWidth);

					if (columnXY != imageWidth) {
						// padding right
						tempByteBuffer[y * columnXY + imageWidth] = value_byte;
					}
				}
			}
		}

		return true;
	}



    private boolean m_initNewTextRenderData = false;

    private int alphaScale = -1;

    private int lineHeight;

    private int baseAdvance;

    int charMapBuckets;


    static {
        crcTable = new int[256];
    }


    // Encodes 8-bit indexed pixels as runs (count, value) and literal blocks (0x80 | count, values...).
    public static int encodeRle(byte[] in, int offset, int len, byte[] out, int idx) {
        int newLen = 0;
        if (0 != 0) {
            GameCanvas.assertTrue(false, "ConvertEncoding_I256_I256RLE: Needs optimizations for sprite_useNokiaUI. Please request this!");
        }

        if (in == null) {
            GameCanvas.assertTrue(false, "ConvertEncoding_I256_I256RLE: in array is null!");
        }

        if (out == null) {
            GameCanvas.assertTrue(false, "ConvertEncoding_I256_I256RLE: out array is null!");
        }

        if (offset + len > in.length) {
            GameCanvas.assertTrue(false, "ConvertEncoding_I256_I256RLE: in array size does not match passed size and offset!");
        }

        int inSequence = 0;
        int possibleSequence = 1;
        int sequenceCount = 0;
        byte sequenceValue = -1;
        int[] p = getIntBuffer((int[])null);
        // The pre-decrement pairs with in[++offset] in the loop, so the first pixel read is
        // in[offset] as passed.
        offset--;
        int rleIdx = idx;

        while(--len >= 0) {
            byte currentColor = in[++offset];
            if (inSequence != 0) {
                if (sequenceValue == currentColor && sequenceCount != 127) {
                    ++sequenceCount;
                } else {
                    // A run ends on a different pixel or at 127. The pixel that ended it starts a
                    // new literal block, and it turns into a run if the next pixel repeats it.
                    out[rleIdx++] = (byte)sequenceCount;
                    out[rleIdx++] = sequenceValue;
                    inSequence = 0;
                    p[0] = currentColor;
                    sequenceCount = 1;
                }
            } else if (sequenceValue == currentColor) {
                // The last literal starts the run, so flush only the ones before it
                if (--sequenceCount > 0) {
                    // The header byte is 0x80 | count for a literal block and a plain count for a
                    // run, so both kinds are capped at 127 to keep the two apart.
                    out[rleIdx] = (byte)(sequenceCount | -128);
                    int j = -1;

                    do {
                        ++rleIdx;
                        ++j;
                        out[rleIdx] = (byte)p[j];
                    } while(--sequenceCount > 0);

                    ++rleIdx;
                }

                inSequence = 1;
                sequenceCount = 2;
            } else {
                // A full block of 127 literals is written out before the next pixel is stored, so
                // p never holds more than 127 entries.
                if (sequenceCount == 127) {
                    out[rleIdx] = (byte)(sequenceCount | -128);
                    int j = -1;

                    do {
                        ++rleIdx;
                        ++j;
                        out[rleIdx] = (byte)p[j];
                    } while(--sequenceCount > 0);

                    ++rleIdx;
                    sequenceCount = 0;
                }

                p[sequenceCount++] = currentColor;
            }

            sequenceValue = currentColor;
        }

        // Whatever run or literal block is still pending is written here, so the last pixels are
        // not lost.
        if (inSequence != 0) {
            out[rleIdx++] = (byte)sequenceCount;
            out[rleIdx++] = sequenceValue;
        } else if (sequenceCount > 0) {
            out[rleIdx] = (byte)(sequenceCount | -128);
            int j = -1;

            do {
                ++rleIdx;
                ++j;
                out[rleIdx] = (byte)p[j];
            } while(--sequenceCount > 0);

            ++rleIdx;
        }

        // The result can be longer than the input. A,B,B becomes 0x81,A,2,B, which is four bytes
        // for three, so out must have room beyond len.
        newLen = rleIdx - idx;
        return newLen;
    }


    // Converts module data from I256 (0x5602) to I256 RLE (0x56F2).
    public void convertCompressedData(boolean safe, byte[] outData) {
        if (moduleData != null) {
            if (dataFormat != 22018) {
                GameCanvas.debugLog(new StringBuffer().append("ConvertCompressedData: No action done. Unsupported source encoding conversion: 0x").append(Integer.toHexString(dataFormat)).append(". Only I256 is currently supported)!").toString());
            } else {
                Object moduleData_vd = null;
                // With needsRedraw set, the shared static paletteBytes is reused as scratch space
                // for every module and grown whenever a module needs more room.
                boolean shouldUseRefs = needsRedraw;
                Object moduleData_d = null;
                if (1 != 0) {
                    if (safe) {
                        if (outData == null) {
                            if (shouldUseRefs) {
                                outData = paletteBytes;
                            } else {
                                // This scratch buffer has a fixed size. A module whose encoding
                                // does not fit throws, and the catch below reports it.
                                outData = new byte[48400];
                            }
                        } else {
                            // A caller-supplied buffer is used for every module as it is, so it
                            // must hold the largest encoded module.
                            shouldUseRefs = false;
                        }
                    }

                    for(int i = 0; i < moduleCount; ++i) {
                        try {
                            byte[] module = moduleData[i];
                            if (module != null) {
                                if (safe) {
                                    if (shouldUseRefs) {
                                        int length = module.length;
                                        // The 10 extra bytes leave some room for output that comes
                                        // out longer than the module.
                                        if (paletteBytes == null || paletteBytes.length < length + 10) {
                                            paletteBytes = new byte[length + 10];
                                            outData = paletteBytes;
                                        }
                                    }
                                } else {
                                    // Without the safe option the module is encoded in place
                                    outData = module;
                                }

                                // In place, the output can run ahead of the pixels still to be
                                // read, because RLE can grow. The assertion message below points
                                // to the SAFE option for that reason.
                                int encodedSize = encodeRle(module, 0, module.length, outData, 0);
                                byte[] moduleData_cv = new byte[encodedSize];
                                // The encoded bytes are copied into an array of exactly
                                // encodedSize, so the scratch buffer can be reused for the next
                                // module.
                                System.arraycopy(outData, 0, moduleData_cv, 0, encodedSize);
                                moduleData[i] = null;
                                moduleData[i] = moduleData_cv;
                            }
                        } catch (Exception ex) {
                            GameCanvas.assertTrue(false, new StringBuffer().append("ConvertCompressedData (double array): Module ").append(i).append(" caused an exception during conversion!\n        Either use the SAFE option, or modify the source sprite module until this error goes away.").toString());
                        }
                    }
                } else {
                    if (!safe) {
                        // Encoding in place into the single shared array works only while the
                        // write position stays behind the read position of the module being
                        // encoded.
                        outData = cachedModuleData;
                    } else if (outData == null) {
                        outData = new byte[cachedModuleData.length];
                    }

                    int moduleData_e = 0;

                    for(int i = 0; i < moduleCount; ++i) {
                        try {
                            // Modules are packed back to back, and each module's offset entry is
                            // moved to where its encoded data now starts.
                            int moduleSize = encodeRle(cachedModuleData, getPixelOffset(i, 0), getPixelLength(i, 0), outData, moduleData_e);
                            if (0 != 0) {
                                moduleOffsetsShort[i] = (short)moduleData_e;
                            } else {
                                moduleOffsets[i] = moduleData_e;
                            }

                            moduleData_e += moduleSize;
                        } catch (Exception ex) {
                            GameCanvas.assertTrue(false, new StringBuffer().append("ConvertCompressedData (single array): Module ").append(i).append(" caused an exception during conversion!\n        Either use the SAFE option, or modify the source sprite and move this module further down the list of modules!").toString());
                        }
                    }

                    // Trims the packed output to the bytes actually written and replaces the
                    // shared module array.
                    byte[] conversionOutData = new byte[moduleData_e];
                    System.arraycopy(outData, 0, conversionOutData, 0, moduleData_e);
                    cachedModuleData = null;
                    cachedModuleData = conversionOutData;
                }

                // The format is switched even if some module only raised an assertion in the catch
                // above.
                dataFormat = 22258;
            }
        }
    }


    public void setCharMap(short[] cMap) {
        if (0 != 0 && m_initNewTextRenderData) {
            return;
        } else if (1 != 0) {
            // Layout: cMap[0] is the bucket count N, followed by N (char, module) pairs, one per
            // bucket.
            charMapSize = cMap[0];
            cacheKeys = new short[charMapSize][];
            int pos = 1;

            int i;
            for(i = 0; i < charMapSize; ++i) {
                cacheKeys[i] = new short[2];
                cacheKeys[i][0] = cMap[pos++];
                cacheKeys[i][1] = cMap[pos++];
            }

            // Remaining entries: bucket index, extra pair count, then the extra (char, module) pairs
            i = pos;
            while(i < cMap.length) {
                int moduleIndex = cMap[i++];
                short extraCount = cMap[i++];
                // A bucket row becomes [char, module, extra pairs...], which is the form mapChar
                // scans in steps of two.
                short[] newMap = new short[extraCount * 2 + 2];
                newMap[0] = cacheKeys[moduleIndex][0];
                newMap[1] = cacheKeys[moduleIndex][1];

                for(int j = 0; j < extraCount; ++j) {
                    newMap[j * 2 + 2] = cMap[i++];
                    newMap[j * 2 + 3] = cMap[i++];
                }

                cacheKeys[moduleIndex] = newMap;
            }

            // This must come after cacheKeys is built, because computeLineHeight looks up the
            // space character through mapChar.
            computeMetrics();
        } else {
            GameCanvas.debugLog("SetCharMap: sprite_newTextRendering is FALSE so the character map can not be a short[]!");
        }

    }


    int mapChar(int character) {
        if (0 != 0 && m_initNewTextRenderData) {
            return character;
        } else {
            int i;
            if (0 != 0) {
                if (charMapInt == null) {
                    GameCanvas.debugLog("ERROR: _pMapCharInt is null!!! Did you set the Char Map?");
                    return 0;
                }
            } else if (cacheKeys == null) {
                // Without a char map there is nothing to search, so 0 is returned.
                GameCanvas.debugLog("ERROR: _pMapCharShort is null!!! Did you set the Char Map?");
                return 0;
            }

            int start;
            int end;
            if (0 != 0) {
                start = character % charMapBuckets;
                if (charMapInt[start][0] == character) {
                    return charMapInt[start][1];
                }

                for(i = 2; i < charMapInt[start].length; i += 2) {
                    if (charMapInt[start][i] == character) {
                        end = i + 1;
                        return charMapInt[start][end];
                    }
                }

                if (0 != 0) {
                    GameCanvas.debugLog(new StringBuffer().append("Character not available: char value = ").append(character).append(" and actual char = '").append((char)character).append("'").toString());
                }

                return 1;
            } else {
                // The bucket is character % charMapSize, for example 65 with 16 buckets gives
                // bucket 1. The first pair is checked first, then the extra pairs.
                start = character % charMapSize;
                if (cacheKeys[start][0] == character) {
                    return cacheKeys[start][1];
                }

                for(i = 2; i < cacheKeys[start].length; i += 2) {
                    if (cacheKeys[start][i] == character) {
                        end = i + 1;
                        return cacheKeys[start][end];
                    }
                }

                if (0 != 0) {
                    GameCanvas.debugLog(new StringBuffer().append("Character not available: char value = ").append(character).append(" and actual char = '").append((char)character).append("'").toString());
                }

                // A character that is not in its bucket maps to 1, not to an error value.
                return 1;
            }
        }
    }


    void computeMetrics() {
        if (0 != 0 && m_initNewTextRenderData) {
            if (0 != 0 && bitmapFont == null) {
                GameCanvas.assertTrue(false, "ERROR: Not load data bitmap font yet (m_bitmapFont == null). Do it like this:  sprite.m_bitmapFont = new BitmapFont(\"DataBitmapFont\")");
            }

            baseAdvance = 0;
            computeGlyphWidth();
            computeLineHeight();
            computeOffsetX();
        } else {
            byte moduleNumber = 0;
            // frameCount ends up as the value for module 1 minus the value for module 0. For
            // example 3 and 12 give 9, which getTotalWidth returns.
            baseAdvance = -getModuleHeightAt(0, moduleNumber);
            int heightModule1 = getModuleHeightAt(0, moduleNumber + 1);
            frameCount = baseAdvance + heightModule1;
            computeGlyphWidth();
            computeLineHeight();
        }

    }


    final int getGlyphWidth() {
        if (0 != 0 && alphaScale >= 0) {
            return flags * alphaScale >> 8;
        } else {
            return flags;
        }
    }


    public void computeGlyphWidth() {
        if (0 != 0 && m_initNewTextRenderData) {
            flags = frameCount >> 2;
        } else if (1 != 0) {
            byte nextModule = 0;
            nextModule += 2;
            // The glyph width is the value for module 2 minus the value for module 1.
            flags = getModuleHeightAt(0, nextModule) - getModuleHeightAt(0, nextModule - 1);
        } else {
            flags = (1 != 0 ? (int)frameHeights[0] & '\uffff' : frameHeightBytes[0] & 255) >> 1;
        }

    }


    final int getLineHeight() {
        if (0 != 0 && alphaScale >= 0) {
            return lineHeight * alphaScale >> 8;
        } else {
            return lineHeight;
        }
    }


    void computeLineHeight() {
        if (0 != 0 && m_initNewTextRenderData) {
            BitmapFont dataBitmapFont = bitmapFont;
            lineHeight = 6;
            dataBitmapFont.spaceWidth = 6;
            if (0 != 0) {
                lineHeight = dataBitmapFont.spaceWidthAlt;
                dataBitmapFont.spaceWidth = dataBitmapFont.spaceWidthAlt;
            }
        } else if (1 != 0) {
            // The line height is taken from the module that the space character (32) maps to.
            lineHeight = getModuleWidthAt(mapChar(32), 0);
        } else {
            lineHeight = 1 != 0 ? frameWidths[0] & '\uffff' : frameWidthBytes[0] & 255;
        }

    }


    final int getOffsetX() {
        if (0 != 0 && alphaScale >= 0) {
            return offsetX * alphaScale >> 8;
        } else {
            return offsetX;
        }
    }


    void computeOffsetX() {
        if (0 != 0 && m_initNewTextRenderData) {
            BitmapFont dataBitmapFont = bitmapFont;
            offsetX = 1;
        } else if (1 != 0) {
            offsetX = 0;
        } else if (0 != 0) {
            offsetX = fModuleBuffer[1];
        } else {
            offsetX = getModuleWidth(0);
        }

    }


    final int getTotalWidth() {
        if (0 != 0 && alphaScale >= 0) {
            return frameCount * alphaScale >> 8;
        } else {
            return frameCount;
        }
    }


    private static final int getFirstValue(short[] charMap, int i) {
        int offset = 2;
        if (0 != 0) {
            ++offset;
        }

        if (0 != 0) {
            ++offset;
        }

        return charMap[i * offset + 1];
    }


    private static final int getSecondValue(short[] charMap, int i) {
        int offset = 2;
        if (0 != 0) {
            ++offset;
        }

        if (0 != 0) {
            ++offset;
        }

        return charMap[i * offset + 2];
    }


    private static final int getThirdValue(short[] charMap, int i) {
        int offset = 2;
        if (0 != 0) {
            ++offset;
        }

        if (0 != 0) {
            ++offset;
        }

        return charMap[i * offset + 3];
    }


    private static final int getFourthValue(short[] charMap, int i) {
        int index;
        if (0 != 0) {
            int offset = 2;
            if (0 != 0) {
                ++offset;
            }

            if (0 != 0) {
                ++offset;
            }

            index = i * offset + 4;
        } else {
            int offset = 2;
            if (0 != 0) {
                ++offset;
            }

            if (0 != 0) {
                ++offset;
            }

            index = i * offset + 3;
        }
        return charMap[index];
    }


    // assinatura PNG e tipos de chunk
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    protected static final byte[] CHUNK_IHDR = {73, 72, 68, 82};

    protected static final byte[] CHUNK_PLTE = {80, 76, 84, 69};

    protected static final byte[] CHUNK_TRNS = {116, 82, 78, 83};

    protected static final byte[] CHUNK_IDAT = {73, 68, 65, 84};

    // profundidade 8, cor RGBA, compressao, filtro e entrelacamento padrao
    protected static final byte[] IHDR_FORMAT = {8, 6, 0, 0, 0};

    static byte[] dataBuffer;

    static int sharedCount;

    private boolean alloc = false;

    public static int extentX;

    private boolean useCharStep = false;

    private int extraLineGap = 0;

    static byte[] defaultCharMap;

    byte[] charMap = defaultCharMap;

    int scratchValue;

    private static boolean skipCharEnabled;

    private static char skipChar;


    // calcula as quebras de linha: frameSlots[0] = numero de linhas, depois (fim, largura) de cada linha
    public short[] computeLineBreaks(String s, int maxW, int lineSpacing, boolean useDoubleCharSpacing) {
        if (frameSlots == null) {
            frameSlots = new short[350];
        }
        int length = s.length();
        short lineWidth = 0;
        short slot = 1;
        if (false && false && alloc) {
            // quebra no caractere que excede a largura
            boolean italic = this.italicOn;
            boolean underline = this.underlineOn;
            int palette = paletteIndex;
            int lineFormat = 0;
            if (false) {
                if (palette >= 4095) {
                    GameCanvas.assertTrue(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                }
                lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
            }
            for (int i = 0; i < length; i++) {
                char ch = s.charAt(i);
                if (ch == '\n') {
                    frameSlots[slot++] = (short) i;
                    frameSlots[slot++] = lineWidth;
                    if (false) {
                        frameSlots[slot++] = (short) lineFormat;
                        if (palette >= 4095) {
                            GameCanvas.assertTrue(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                    }
                    if (false) {
                        slot++;
                    }
                    lineWidth = 0;
                } else if (true && ch == '\\') {
                    i++;
                    if (true) {
                        char tag = s.charAt(i);
                        if (tag == '^') {
                            if (true) {
                                italic = !italic;
                            }
                        } else if (false) {
                            if (tag == '_') {
                                if (true) {
                                    underline = !underline;
                                }
                            } else {
                                int tagPalette = tag & 0xff;
                                tagPalette -= 48;
                                if (tagPalette < paletteCount) {
                                    palette = tagPalette;
                                }
                            }
                        }
                    }
                } else {
                    lineWidth += getCharAdvance(ch) + getOffsetX();
                    if (lineWidth > maxW) {
                        frameSlots[slot++] = (short) i;
                        frameSlots[slot++] = (short) (lineWidth - getCharAdvance(ch) - getOffsetX());
                        if (false) {
                            frameSlots[slot++] = (short) lineFormat;
                            lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                        }
                        if (false) {
                            slot++;
                        }
                        lineWidth = 0;
                        i--;
                    }
                }
            }
            frameSlots[slot++] = (short) length;
            frameSlots[slot++] = lineWidth;
            if (false) {
                frameSlots[slot++] = (short) lineFormat;
            }
            if (false) {
                slot++;
            }
            int slotsPerLine = 2;
            if (false) {
                slotsPerLine++;
            }
            if (false) {
                slotsPerLine++;
            }
            frameSlots[0] = (short) (slot / slotsPerLine);
            return frameSlots;
        }

        // quebra por palavra
        short lastSpace = 0;
        boolean italic = this.italicOn;
        boolean underline = this.underlineOn;
        int palette = paletteIndex;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean curItalic = this.italicOn;
        boolean curUnderline = this.underlineOn;
        int curPalette = paletteIndex;
        int lineFormat = 0;
        if (false) {
            if (curPalette >= 4095) {
                GameCanvas.assertTrue(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
            }
            lineFormat = curPalette & 0xfff | (curItalic ? 4096 : 0) | (curUnderline ? 8192 : 0);
        }
        int lineShift = 0;
        int wordShift = 0;
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            if (ch != ' ' && (true || !alloc || ch != altSkipChar) && (!skipCharEnabled || ch != skipChar)
                    && (true || ch != altSkipChar)) {
                if (true && ch == '\\') {
                    i++;
                    if (true) {
                        char tag = s.charAt(i);
                        if (tag == '^') {
                            if (true) {
                                curItalic = !curItalic;
                            }
                        } else if (false) {
                            if (tag == '_') {
                                if (true) {
                                    curUnderline = !curUnderline;
                                }
                            } else {
                                int tagPalette = tag & 0xff;
                                tagPalette -= 48;
                                if (tagPalette < paletteCount) {
                                    curPalette = tagPalette;
                                }
                            }
                        }
                    }
                } else if (ch == '\n') {
                    frameSlots[slot++] = (short) i;
                    frameSlots[slot++] = lineWidth;
                    lineWidth = 0;
                    wordWidth = 0;
                    if (false) {
                        frameSlots[slot++] = (short) lineFormat;
                        if (curPalette >= 4095) {
                            GameCanvas.assertTrue(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        lineFormat = curPalette & 0xfff | (curItalic ? 4096 : 0) | (curUnderline ? 8192 : 0);
                    }
                    if (false) {
                        if (useCharStep) {
                            frameSlots[slot] = (short) lineShift;
                            lineShift = 0;
                            wordShift = 0;
                        }
                        slot++;
                    }
                } else {
                    int glyph;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            i++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = s.charAt(i);
                    } else if (true) {
                        glyph = mapChar(ch);
                    } else {
                        glyph = charMap[ch] & 0xff;
                    }
                    int charWidth;
                    if (true) {
                        if (false && alloc) {
                            charWidth = getCharAdvance(s.charAt(i)) + getOffsetX();
                        } else {
                            if (glyph >= getWidthBytes()) {
                                if (false) {
                                    GameCanvas.debugLog("Character not available: c = " + glyph);
                                }
                                glyph = 0;
                            }
                            charWidth = getCharAdvance(glyph) + getOffsetX();
                            if (false && useCharStep) {
                                lineShift += getCharStep(glyph);
                            }
                        }
                    } else if (true) {
                        charWidth = getCharAdvance(glyph) + getOffsetX();
                    } else if (false && alloc) {
                        charWidth = getCharAdvance(s.charAt(i)) + getOffsetX();
                    } else {
                        if (glyph >= getModuleCount(0)) {
                            if (false) {
                                GameCanvas.debugLog("Character not available: c = " + glyph);
                            }
                            glyph = 0;
                        }
                        charWidth = getCharAdvance(glyph) + getOffsetX();
                    }
                    if (curItalic) {
                        charWidth++;
                    }
                    wordWidth += (short) charWidth;
                    lineWidth += (short) charWidth;
                    if (lineWidth > maxW && (canBreak || useDoubleCharSpacing)) {
                        if (useDoubleCharSpacing) {
                            lineWidth -= (short) charWidth;
                            lastSpace = (short) (i - 1);
                        }
                        canBreak = false;
                        for (int j = lastSpace; j >= 0 && (s.charAt(j) == ' ' || false && alloc && glyph == altSkipChar
                                || false && glyph == altSkipChar || skipCharEnabled && glyph == skipChar); j--) {
                            if (true || s.charAt(j) == ' ') {
                                lineWidth -= (short) getLineHeight();
                            }
                        }
                        if (useDoubleCharSpacing) {
                            italic = curItalic;
                            underline = curUnderline;
                            palette = curPalette;
                            wordWidth = 0;
                        }
                        frameSlots[slot++] = (short) (lastSpace + 1);
                        frameSlots[slot++] = (short) (lineWidth - wordWidth);
                        if (false) {
                            frameSlots[slot++] = (short) lineFormat;
                            if (curPalette >= 4095) {
                                GameCanvas.assertTrue(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                            }
                            curUnderline = underline;
                            curPalette = palette;
                            lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                        }
                        if (false) {
                            if (useCharStep) {
                                frameSlots[slot] = (short) wordShift;
                                lineShift = 0;
                                wordShift = 0;
                            }
                            slot++;
                        }
                        lineWidth = 0;
                        i = lastSpace;
                        curItalic = italic;
                    }
                }
            } else {
                if (true || ch == ' ') {
                    lineWidth += (short) getLineHeight();
                }
                lastSpace = (short) i;
                italic = curItalic;
                canBreak = true;
                wordWidth = 0;
                if (false) {
                    underline = curUnderline;
                    palette = curPalette;
                }
                if (lineWidth > maxW && !useDoubleCharSpacing) {
                    canBreak = false;
                    for (int j = lastSpace; j >= 0 && (s.charAt(j) == ' ' || false && alloc && s.charAt(j) == altSkipChar
                            || skipCharEnabled && ch == skipChar || false && s.charAt(j) == altSkipChar); j--) {
                        if (true || s.charAt(j) == ' ') {
                            lineWidth -= (short) getLineHeight();
                        }
                    }
                    while (lastSpace < length && (s.charAt(lastSpace) == ' ' || false && alloc && s.charAt(lastSpace) == altSkipChar
                            || false && s.charAt(lastSpace) == altSkipChar || skipCharEnabled && ch == skipChar)) {
                        lastSpace++;
                    }
                    lastSpace--;
                    i = lastSpace;
                    curItalic = italic;
                    frameSlots[slot++] = (short) (lastSpace + 1);
                    frameSlots[slot++] = (short) (lineWidth - wordWidth);
                    if (false) {
                        frameSlots[slot++] = (short) lineFormat;
                        if (curPalette >= 4095) {
                            GameCanvas.assertTrue(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        curUnderline = underline;
                        curPalette = palette;
                        lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                    }
                    if (false) {
                        if (useCharStep) {
                            frameSlots[slot] = (short) lineShift;
                            lineShift = 0;
                            wordShift = 0;
                        }
                        slot++;
                    }
                    lineWidth = 0;
                } else if (false && useCharStep) {
                    wordShift = lineShift;
                    lineShift += getCharStep(mapChar(ch));
                }
            }
        }
        frameSlots[slot++] = (short) length;
        frameSlots[slot++] = lineWidth;
        if (false) {
            frameSlots[slot++] = (short) lineFormat;
        }
        if (false && useCharStep) {
            if (useCharStep) {
                frameSlots[slot] = (short) lineShift;
            }
            slot++;
        }
        int slotsPerLine = 2;
        if (false) {
            slotsPerLine++;
        }
        if (false) {
            slotsPerLine++;
        }
        frameSlots[0] = (short) (slot / slotsPerLine);
        return frameSlots;
    }


    String applyLineBreaks(String s, int maxW) {
        String outString = "";
        short lastBreak = 0;
        short[] lineBreaks = computeLineBreaks(s, maxW, 0, false);
        for (int breaks = 0; breaks < lineBreaks[0]; breaks++) {
            if (lastBreak != 0 && (lastBreak >= s.length() || s.charAt(lastBreak) != '\n')) {
                outString = outString + "\n";
            }
            if (false) {
                outString = outString + s.substring(lastBreak, lineBreaks[3 * breaks + 1]);
                lastBreak = lineBreaks[3 * breaks + 1];
            } else {
                outString = outString + s.substring(lastBreak, lineBreaks[(breaks << 1) + 1]);
                lastBreak = lineBreaks[(breaks << 1) + 1];
            }
        }
        return outString;
    }


    public void drawText(Graphics g, String s, short[] linebreaks, int x, int y, int firstLine, int numLines, int p, int lMax) {
        short len = linebreaks[0];
        int height = getTotalWidth();
        if (numLines == -1) {
            numLines = len;
        }
        if (firstLine + numLines > len) {
            numLines = len - firstLine;
        }
        int lineHeight = getGlyphWidth() + height;
        if ((p & 0x20) != 0) {
            y -= lineHeight * (numLines - 1);
        } else if ((p & 2) != 0) {
            y -= lineHeight * (numLines - 1) >> 1;
        }
        savedPalette = paletteIndex;
        boolean italic = this.italicOn;
        boolean underline = this.underlineOn;
        if (lMax >= 0) {
            lineIndent = firstLine > 0 ? getFirstValue(linebreaks, firstLine - 1) : 0;
            lineIndent += lMax;
        }
        int visibleTop = GameCanvas.getClipY(g);
        int visibleBottom = visibleTop + GameCanvas.getClipHeight(g);
        int minY = visibleTop - lineHeight;
        int maxY = visibleBottom + lineHeight;
        int line = 0;
        for (int i = firstLine; i < len && line <= numLines - 1; i++, line++) {
            lineStart = i > 0 ? getFirstValue(linebreaks, i - 1) : 0;
            endIndex = getFirstValue(linebreaks, i);
            if (lineStart < s.length() && s.charAt(lineStart) == '\n') {
                lineStart++;
            }
            int lineX = x;
            int lineY = y + line * lineHeight;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                if (false && alloc) {
                    if (lineY < clipTop) {
                        continue;
                    }
                    if (lineY > clipBottom) {
                        break;
                    }
                }
                if ((p & 0x2b) != 0) {
                    if (false && alphaScale >= 0) {
                        if ((p & 8) != 0) {
                            lineX -= getSecondValue(linebreaks, i) * alphaScale >> 8;
                        } else if ((p & 1) != 0) {
                            lineX -= getSecondValue(linebreaks, i) * alphaScale >> 9;
                        }
                    } else if ((p & 8) != 0) {
                        lineX -= getSecondValue(linebreaks, i);
                    } else if ((p & 1) != 0) {
                        lineX -= getSecondValue(linebreaks, i) >> 1;
                    }
                    if (false && useCharStep) {
                        if ((p & 8) != 0) {
                            lineY -= getFourthValue(linebreaks, i);
                        } else if ((p & 1) != 0) {
                            lineY -= getFourthValue(linebreaks, i) >> 1;
                        }
                    }
                    if ((p & 0x20) != 0) {
                        if (true) {
                            lineY -= getTotalWidth();
                        } else if (false && alloc) {
                            lineY -= getTotalWidth();
                        } else {
                            lineY -= true ? frameHeights[1] & 0xffff : frameHeightBytes[1] & 0xff;
                        }
                    } else if ((p & 2) != 0) {
                        if (true) {
                            lineY -= getTotalWidth() >> 1;
                        } else if (false && alloc) {
                            lineY -= getTotalWidth() >> 1;
                        } else {
                            lineY -= (true ? frameHeights[1] & 0xffff : frameHeightBytes[1] & 0xff) >> 1;
                        }
                    }
                }
                if (false) {
                    int format = getThirdValue(linebreaks, i);
                    this.italicOn = (format & 0x1000) != 0;
                    this.underlineOn = (format & 0x2000) != 0;
                    setPalette(format & 0xfff);
                }
                drawStringKeepPalette(g, s, lineX, lineY, 0, false);
            }
        }
        lineStart = -1;
        endIndex = -1;
        lineIndent = -1;
        paletteIndex = savedPalette;
        if (false) {
            this.italicOn = italic;
            this.underlineOn = underline;
        }
        if (false) {
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
    }


    void measureText(String s, char[] chars) {
        if (s == null && chars == null) {
            return;
        }
        maxLineWidth = 0;
        if (false && true && useCharStep || true && true && extraLineGap != 0) {
            instanceCount = 0;
        } else {
            instanceCount = getTotalWidth();
        }
        int width = 0;
        int lineRise = 0;
        int lineCount = 0;
        int widestLine = 0;
        if (false && useCharStep) {
            extentX = 0;
            anchorX = 0;
        }
        boolean useString = s != null;
        int start = lineStart >= 0 ? lineStart : 0;
        int end;
        if (useString) {
            end = endIndex >= 0 ? endIndex : s.length();
        } else {
            end = endIndex >= 0 ? endIndex : chars.length;
        }
        boolean italic = this.italicOn;
        for (int i = start; i < end; i++) {
            char c = useString ? s.charAt(i) : chars[i];
            if (true && c == '\\') {
                i++;
                if (true && (useString ? s.charAt(i) : chars[i]) == '^' && true) {
                    italic = !italic;
                }
            } else {
                int code;
                if (c > ' ') {
                    if (true && skipCharEnabled && c == skipChar) {
                        continue;
                    }
                    if (true) {
                        code = mapChar(c);
                    } else {
                        if (false && charMap == null) {
                            GameCanvas.debugLog("ERROR: _pMapChar is null !!!");
                        }
                        code = charMap[c] & 0xff;
                    }
                } else {
                    if (c == ' ' || false && alloc && c == altSkipChar || false && c == altSkipChar) {
                        if (true && true || c == ' ') {
                            width += getLineHeight();
                        }
                        if (true) {
                            if (false && useCharStep) {
                                lineRise += Math.abs(getCharStep(mapChar(c)));
                                continue;
                            }
                            if (true && extraLineGap != 0) {
                                lineRise += Math.abs(extraLineGap);
                            }
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += getLineHeight();
                        if (true) {
                            if (false && useCharStep) {
                                lineRise += Math.abs(getCharStep(mapChar(c)));
                                continue;
                            }
                            if (true && extraLineGap != 0) {
                                lineRise += Math.abs(extraLineGap);
                            }
                        }
                        continue;
                    }
                    if (c == '\n') {
                        if (false && true && useCharStep || true && true && extraLineGap != 0) {
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                                if (false && useCharStep) {
                                    widestLine = lineCount;
                                }
                            }
                            if (lineRise > instanceCount) {
                                instanceCount = lineRise;
                                int tallestLine = lineCount;
                            }
                            lineCount++;
                            if (false && useCharStep) {
                                width = lineCount * getLineIndent();
                            } else {
                                width = 0;
                            }
                            lineRise = 0;
                            continue;
                        }
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        width = 0;
                        instanceCount += getGlyphWidth() + getTotalWidth();
                        continue;
                    }
                    if (c == '\u0001') {
                        i++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    code = useString ? (int) s.charAt(i) : (int) chars[i];
                }
                if (true) {
                    if (false && alloc) {
                        width += getCharAdvance(useString ? (int) s.charAt(i) : (int) chars[i]) + getOffsetX();
                    } else {
                        if (false && code > getWidthBytes()) {
                            GameCanvas.debugLog("Character not available: c = " + code);
                            code = 0;
                        }
                        width += getCharAdvance(code) + getOffsetX();
                    }
                    if (false && useCharStep) {
                        lineRise += Math.abs(getCharStep(code));
                    } else {
                        lineRise += Math.abs(extraLineGap);
                    }
                } else if (true) {
                    width = width + getCharAdvance(code) + getOffsetX();
                } else if (false && alloc) {
                    width += getCharAdvance(useString ? (int) s.charAt(i) : (int) chars[i]) + getOffsetX();
                } else {
                    if (false && code >= getModuleCount(0)) {
                        GameCanvas.debugLog("Character not available: c = " + code);
                        code = 0;
                    }
                    width += getCharAdvance(code) + getOffsetX();
                }
                if (italic) {
                    width++;
                }
            }
        }
        if (false && true && useCharStep || true && true && extraLineGap != 0) {
            if (width > maxLineWidth) {
                maxLineWidth = width;
                if (false && useCharStep) {
                    widestLine = lineCount;
                }
            }
            if (lineRise > instanceCount) {
                instanceCount = lineRise;
                int tallestLine = lineCount;
            }
            lineCount++;
        } else if (width > maxLineWidth) {
            maxLineWidth = width;
        }
        if (true) {
            if (maxLineWidth > 0) {
                maxLineWidth -= getOffsetX();
            }
            if (false && useCharStep) {
                int linesHeight = lineCount * (getGlyphWidth() + getTotalWidth());
                int indentWidth = lineCount * getLineIndent();
                instanceCount += linesHeight;
                maxLineWidth += (lineCount - widestLine) * getLineIndent();
                extentX = maxLineWidth - indentWidth;
                anchorX = instanceCount - linesHeight;
                if (getModuleHeightAt(0, 0) >= 0) {
                    anchorX = -anchorX;
                }
            } else if (true && extraLineGap != 0) {
                int linesHeight = lineCount * (getGlyphWidth() + getTotalWidth());
                instanceCount += linesHeight - Math.abs(extraLineGap);
                extentX = maxLineWidth;
                anchorX = instanceCount - linesHeight;
                if (extraLineGap > 0) {
                    anchorX = -anchorX;
                }
            }
        } else if (false && maxLineWidth > 0) {
            maxLineWidth -= fModuleBuffer[1];
        } else if (maxLineWidth > 0) {
            maxLineWidth -= getOffsetX();
        }
    }


    static int[] tempInts;

    short[][] moduleXs;

    short[][] altPaletteIndexed;

    short[][] moduleAuxY;

    byte[] outlineBoundsArray;
 // [palette_index][color_index]

    
    public void drawString(final Graphics g, final String s, final int n, final int n2, final int n3) {
        this.drawStringKeepPalette(g, s, n, n2, n3, true);
    }

    
    public void drawStringKeepPalette(final Graphics g, final String s, final int n, final int n2, final int n3, final boolean b) {
        this.drawStringCore(g, s, null, n, n2, n3, b, true);
    }

    
    void drawStringCore(final Graphics graphics, final String s, final char[] array, int n, final int n2, final int n3, final boolean b, final boolean b2) {
        GameCanvas.traceEnter("DrawString");
        if (s == null && array == null) {
            return;
        }
        int b3;
        if (true) {
            if (false && this.alphaScale >= 0) {
                b3 = n2 + (this.baseAdvance * this.alphaScale >> 8);
            }
            else {
                b3 = n2 + this.baseAdvance;
                if (false && this.hasAlphaModules) {
                    n -= this.getModuleWidthAt(0, 0);
                }
            }
        }
        else {
            if (true && (!false || !true)) {
                GameCanvas.assertTrue(false, "DrawString. Configuration flags sprite_useOperationRecord and sprite_useOperationRect must be enabled when using sprite_fontUseOneFramePerLetter");
            }
            if (false) {
                b3 = n2 - this.outlineBoundsArray[2];
            }
            else {
                b3 = n2 - this.getModuleHeight(0);
            }
        }
        final boolean b4 = s != null;
        if (b2) {
            this.measureText(s, array);
        }
        if ((n3 & 0x2B) != 0x0) {
            if (!b2) {
                this.measureText(s, array);
            }
            if ((false && true && this.hasAlphaModules) || (true && true && this.extraLineGap != 0)) {
                if ((n3 & 0x8) != 0x0) {
                    n -= KeyCodes.auxP;
                    b3 += KeyCodes.anchorX;
                }
                else if ((n3 & 0x1) != 0x0) {
                    n -= KeyCodes.auxP >> 1;
                    b3 += KeyCodes.anchorX >> 1;
                }
                if ((n3 & 0x20) != 0x0) {
                    n -= KeyCodes.maxLineWidth - KeyCodes.auxP;
                    b3 -= KeyCodes.instanceCount - Math.abs(KeyCodes.anchorX);
                }
                else if ((n3 & 0x2) != 0x0) {
                    n -= KeyCodes.maxLineWidth - KeyCodes.auxP >> 1;
                    b3 -= KeyCodes.instanceCount - Math.abs(KeyCodes.anchorX) >> 1;
                }
            }
            else {
                if ((n3 & 0x8) != 0x0) {
                    n -= KeyCodes.maxLineWidth;
                }
                else if ((n3 & 0x1) != 0x0) {
                    n -= KeyCodes.maxLineWidth >> 1;
                }
                if ((n3 & 0x20) != 0x0) {
                    b3 -= KeyCodes.instanceCount;
                }
                else if ((n3 & 0x2) != 0x0) {
                    b3 -= KeyCodes.instanceCount >> 1;
                }
            }
        }
        // n is the x of the line start, n4/n5 the pen position, n6 the y of the line start
        int n4 = n;
        int n5 = b3;
        int n6 = n5;
        if (b) {
            KeyCodes.savedPalette = this.paletteIndex;
        }
        final int start = KeyCodes.lineStart >= 0 ? KeyCodes.lineStart : 0;
        int length;
        if (b4) {
            length = KeyCodes.endIndex >= 0 ? KeyCodes.endIndex : s.length();
        }
        else {
            length = KeyCodes.endIndex >= 0 ? KeyCodes.endIndex : array.length;
        }
        if (KeyCodes.lineIndent >= 0 && length > KeyCodes.lineIndent) {
            length = KeyCodes.lineIndent;
        }
        for (int i = start; i < length; ++i) {
            final char char1 = b4 ? s.charAt(i) : array[i];
            if (true && char1 == '\\') {
                // escape: "\_" toggles underline, "\^" toggles double drawing, a digit selects a palette
                ++i;
                if (true) {
                    final char char2 = b4 ? s.charAt(i) : array[i];
                    if (char2 == '_') {
                        if (true) {
                            this.underlineOn = !this.underlineOn;
                        }
                    }
                    else if (char2 == '^') {
                        if (true) {
                            this.italicOn = !this.italicOn;
                        }
                    }
                    else {
                        this.setPalette((char2 & 0xFF) - 48);
                    }
                }
            }
            else if ((true || !this.cacheEnabled || char1 != KeyCodes.altSkipChar) && (true || char1 != KeyCodes.altSkipChar)) {
                int frame;
                if (char1 > ' ') {
                    if (true && KeyCodes.skipCharEnabled && char1 == KeyCodes.skipChar) {
                        continue;
                    }
                    if (true) {
                        frame = this.mapChar(char1);
                    }
                    else {
                        if (false && this.charMap == null) {
                            GameCanvas.debugLog("ERROR: _pMapChar is null !!!");
                        }
                        frame = this.charMap[char1] & 0xFF;
                    }
                }
                else {
                    if (char1 == ' ') {
                        if (this.underlineOn) {
                            if (true) {
                                if (false && this.cacheEnabled) {
                                    final int n9 = n4 + (this.getLineHeight() - this.getCharAdvance(95) >> 1);
                                    this.bitmapFont.drawChar(graphics, '_', n9, n5);
                                }
                                else {
                                    final int mapChar = this.mapChar(95);
                                    this.paintFrameModule(graphics, mapChar, n4 + (this.getLineHeight() - this.getCharAdvance(mapChar) >> 1), n5, 0, 0, 0);
                                }
                            }
                            else if (true) {
                                final int index2 = this.charMap[95] & 0xFF;
                                final int n13 = n4 + (this.getLineHeight() - this.getCharAdvance(index2) >> 1);
                                if (false && this.cacheEnabled) {
                                    this.bitmapFont.drawChar(graphics, '_', n13, n5);
                                }
                                else {
                                    this.paintFrameModule(graphics, index2, n13, n5, 0, 0, 0);
                                }
                            }
                            else {
                                final int n14 = this.charMap[95] & 0xFF;
                                if (false && this.cacheEnabled) {
                                    final int n15 = n4 + (this.getLineHeight() - this.getCharAdvance(95) >> 1);
                                    this.bitmapFont.drawChar(graphics, '_', n15, n5);
                                }
                                else {
                                    this.paintModule2(graphics, 0, n14, n4 + (this.getLineHeight() - this.getCharAdvance(n14) >> 1), n5, 0, 0, 0);
                                }
                            }
                        }
                        n4 += this.getLineHeight();
                        if (false && this.hasAlphaModules) {
                            n5 += this.getCharStep(this.mapChar(char1));
                            continue;
                        }
                        if (true && this.extraLineGap != 0) {
                            n5 += this.extraLineGap;
                        }
                        continue;
                    }
                    if (char1 == '\n') {
                        if ((false && this.hasAlphaModules) || (true && this.extraLineGap != 0)) {
                            if (false && this.hasAlphaModules) {
                                n += this.getLineIndent();
                            }
                            n4 = n;
                            n5 = n6 + this.getTotalWidth() + this.getGlyphWidth();
                            n6 = n5;
                            continue;
                        }
                        n4 = n;
                        n5 += this.getTotalWidth() + this.getGlyphWidth();
                        continue;
                    }
                    if (char1 == '\u0001') {
                        ++i;
                        final char char3 = b4 ? s.charAt(i) : array[i];
                        if (char3 < this.paletteCount) {
                            this.setPalette(char3);
                        }
                        if (char3 == '\u00ff') {
                            this.paletteIndex = KeyCodes.savedPalette;
                        }
                        continue;
                    }
                    if (char1 != '\u0002') {
                        continue;
                    }
                    // the next character is a raw frame index
                    ++i;
                    frame = b4 ? s.charAt(i) : array[i];
                }
                if ((true || !this.cacheEnabled) && false) {
                    if (true) {
                        if (frame > this.getWidthBytes()) {
                            GameCanvas.debugLog(new StringBuffer().append("Character not available: c = ").append(frame).toString());
                            frame = 0;
                        }
                    }
                    else if (frame >= this.getModuleCount(0)) {
                        GameCanvas.debugLog(new StringBuffer().append("Character not available: c = ").append(frame).toString());
                        frame = 0;
                    }
                }
                if (true) {
                    if (false && this.cacheEnabled) {
                        this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                    }
                    else {
                        this.paintFrameModule(graphics, frame, n4, n5, 0, 0, 0);
                    }
                    if (this.underlineOn) {
                        if (false && this.cacheEnabled) {
                            final int n16 = n4 + (this.getCharAdvance(b4 ? s.charAt(i) : array[i]) - this.getCharAdvance(95) >> 1);
                            this.bitmapFont.drawChar(graphics, '_', n16, n5);
                        }
                        else {
                            final int mapChar2 = this.mapChar(95);
                            this.paintFrameModule(graphics, mapChar2, n4 + (this.getCharAdvance(frame) - this.getCharAdvance(mapChar2) >> 1), n5, 0, 0, 0);
                        }
                    }
                    if (this.italicOn) {
                        ++n4;
                        if (false && this.cacheEnabled) {
                            this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                        }
                        else {
                            this.paintFrameModule(graphics, frame, n4, n5, 0, 0, 0);
                        }
                    }
                    if (false && this.cacheEnabled) {
                        n4 += this.getCharAdvance(b4 ? s.charAt(i) : array[i]) + this.getOffsetX();
                    }
                    else {
                        n4 += this.getCharAdvance(frame) + this.getOffsetX();
                    }
                    if (false && this.hasAlphaModules) {
                        n5 += this.getCharStep(frame);
                    }
                    else if (true && this.extraLineGap != 0) {
                        n5 += this.extraLineGap;
                    }
                }
                else if (true) {
                    if (this.underlineOn && true) {
                        if (false && this.cacheEnabled) {
                            final int n17 = n4 + (this.getLineHeight() - this.getCharAdvance(95) >> 1);
                            this.bitmapFont.drawChar(graphics, '_', n17, n5);
                        }
                        else {
                            final int index3 = this.charMap[95] & 0xFF;
                            this.paintFrameModule(graphics, index3, n4 + (this.getLineHeight() - this.getCharAdvance(index3) >> 1), n5, 0, 0, 0);
                        }
                    }
                    if (false && this.cacheEnabled) {
                        this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                        n4 += this.getCharAdvance(b4 ? s.charAt(i) : array[i]) + this.getOffsetX();
                    }
                    else {
                        this.paintFrameModule(graphics, frame, n4, n5, 0, 0, 0);
                        n4 = n4 + this.getCharAdvance(frame) + this.getOffsetX();
                    }
                }
                else {
                    if (this.underlineOn) {
                        final int index4 = this.charMap[95] & 0xFF;
                        if (false && this.cacheEnabled) {
                            final int n18 = n4 + (this.getCharAdvance(frame) - this.getCharAdvance(b4 ? s.charAt(i) : array[i]) >> 1);
                            this.bitmapFont.drawChar(graphics, '_', n18, n5);
                        }
                        else {
                            this.paintModule2(graphics, 0, index4, n4 + (this.getCharAdvance(frame) - this.getCharAdvance(index4) >> 1), n5, 0, 0, 0);
                        }
                    }
                    if (false && this.cacheEnabled) {
                        this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                    }
                    else {
                        this.paintModule2(graphics, 0, frame, n4, n5, 0, 0, 0);
                    }
                    if (false && this.cacheEnabled) {
                        n4 += this.getCharAdvance(b4 ? s.charAt(i) : array[i]) + this.getOffsetX();
                    }
                    else {
                        n4 += this.getCharAdvance(frame) + this.getOffsetX();
                    }
                }
            }
        }
        if (b) {
            this.paletteIndex = KeyCodes.savedPalette;
        }
        GameCanvas.traceLeave();
    }

    
    private final int getLineIndent() {
        if (true && false && this.hasAlphaModules) {
            return this.getModuleWidthAt(0, 2) - this.getModuleWidthAt(0, 0);
        }
        return 0;
    }

    
    private final int getCharStep(final int n) {
        if (true && false && this.hasAlphaModules) {
            return this.getModuleHeightAt(n, 0) - this.getModuleHeightAt(0, 1);
        }
        return this.getGlyphWidth();
    }

    
    private final int getCharAdvance(final int n) {
        if (false && this.cacheEnabled) {
            if (false && this.alphaScale >= 0) {
                return this.bitmapFont.charAdvance((char)n) * this.alphaScale >> 8;
            }
            return this.bitmapFont.charAdvance((char)n);
        }
        else {
            if (true) {
                if (false && this.hasAlphaModules) {
                    return this.getModuleWidthAt(n, 0) - this.getModuleWidthAt(0, 1);
                }
                if (false && this.alphaScale >= 0) {
                    return this.getModuleWidthAt(n, 0) * this.alphaScale >> 8;
                }
                return this.getModuleWidthAt(n, 0);
            }
            else if (true) {
                this.fillBounds(this.glyphBounds, n, 0, 0, 0, false);
                if (false && this.alphaScale >= 0) {
                    return (this.glyphBounds[2] - this.glyphBounds[0]) * this.alphaScale >> 8;
                }
                return this.glyphBounds[2] - this.glyphBounds[0];
            }
            else {
                int n2;
                if (false) {
                    n2 = (this.outlineBoundsArray[n << 2] & 0xFF);
                }
                else if (false || !true || (this.featureFlags & 0x100000) == 0x0) {
                    n2 = (this.charMapBytes[n] & 0xFF);
                }
                else {
                    n2 = this.charMapShorts[n];
                }
                if (n2 >= this.moduleCount) {
                    if (false) {
                        GameCanvas.debugLog(new StringBuffer().append("Character module not available: c = ").append(n).append("  m = ").append(n2 >> 1).toString());
                    }
                    return 0;
                }
                if (false) {
                    if (false && this.alphaScale >= 0) {
                        final int n4 = n2;
                        final KeyCodes keyCodes = this;
                        return ((true ? (keyCodes.frameWidths[n4] & 0xFFFF) : (keyCodes.frameWidthBytes[n4] & 0xFF)) - this.outlineBoundsArray[(n << 2) + 1]) * this.alphaScale >> 8;
                    }
                    final int n5 = n2;
                    final KeyCodes keyCodes2 = this;
                    return (true ? (keyCodes2.frameWidths[n5] & 0xFFFF) : (keyCodes2.frameWidthBytes[n5] & 0xFF)) - this.outlineBoundsArray[(n << 2) + 1];
                }
                else {
                    if (false && this.alphaScale >= 0) {
                        final int n6 = n2;
                        final KeyCodes keyCodes3 = this;
                        return ((true ? (keyCodes3.frameWidths[n6] & 0xFFFF) : (keyCodes3.frameWidthBytes[n6] & 0xFF)) - this.getModuleWidth(n)) * this.alphaScale >> 8;
                    }
                    final int n7 = n2;
                    final KeyCodes keyCodes4 = this;
                    return (true ? (keyCodes4.frameWidths[n7] & 0xFFFF) : (keyCodes4.frameWidthBytes[n7] & 0xFF)) - this.getModuleWidth(n);
                }
            }
        }
    }

    
    // Writes the number right-aligned into the buffer (working on the negative value to cover
    // the whole int range) and returns the index of its first character.
    static int formatInt(char[] charBuffer, int n, final int n2, final int n3) {
        if (charBuffer == null) {
            KeyCodes.charBuffer = new char[33];
            charBuffer = KeyCodes.charBuffer;
        }
        final int length = charBuffer.length;
        int i = length - 1;
        final boolean b = n < 0;
        if (!b) {
            n = -n;
        }
        while (n <= -n2) {
            charBuffer[i--] = (char)(48 - n % n2);
            n /= n2;
        }
        charBuffer[i] = (char)(48 - n);
        while (length - i < n3) {
            charBuffer[--i] = '0';
        }
        if (b) {
            charBuffer[--i] = '-';
        }
        return i;
    }

    
    public void setPalette(final int paletteIndex) {
        if (paletteIndex >= this.paletteCount || paletteIndex < 0) {
            return;
        }
        this.paletteIndex = paletteIndex;
        if (!this.isPaletteAllocated(paletteIndex)) {
            GameCanvas.assertTrue(false, "SetCurrentPalette: palette data is not allocated!");
        }
        if (false && this.cacheEnabled && this.bitmapFont != null) {
            if (this.bitmapPalette != null) {
                if (paletteIndex * 2 + 1 >= this.bitmapPalette.length) {
                    if (false) {
                        GameCanvas.debugLog(new StringBuffer().append("ERROR: SetCurrentPalette() set the ").append(paletteIndex).append(" palette but you only have ").append(this.bitmapPalette.length >> 1).append("palette. Please modify your palette array by SetBitmapFontPalette()").toString());
                    }
                }
                else {
                    this.bitmapFont.setPaletteId(this.paletteIndex);
                    this.bitmapFont.setColorMain(this.bitmapPalette[paletteIndex * 2]);
                    this.bitmapFont.setColorShadow(this.bitmapPalette[paletteIndex * 2 + 1]);
                }
            }
            else if (false) {
                GameCanvas.debugLog("ERROR: Not call SetBitmapFontPalette() yet (m_aiBitmapFontPal == null)");
            }
        }
    }

    
    int getCurrentPalette() {
        return this.paletteIndex;
    }

    
    void modifyPaletteAlpha(final int n, final int n2) {
        this.modifyPaletteAlphaFlags(n, n2, this.hasAlpha, this.hasSemiTransparency);
    }

    
    void modifyPaletteAlphaFlags(final int paletteIndex, final int n, final boolean b, final boolean b2) {
        if (paletteIndex < 0) {
            GameCanvas.assertTrue(false, "ModifyPaletteAlpha: Trying to modify palette of negative index!");
        }
        if (paletteIndex >= this.paletteCount) {
            GameCanvas.assertTrue(false, new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ").append(paletteIndex).toString());
        }
        if (false) {
            if (this.paletteShorts == null) {
                GameCanvas.assertTrue(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            final int length = this.paletteShorts[paletteIndex].length;
            if (b2) {
                for (int i = length - 1; i >= 0; --i) {
                    final int n1 = ((this.paletteShorts[paletteIndex][i] >> 12 & 0xF) * n >> 8 & 0xF) << 12;
                    this.paletteShorts[paletteIndex][i] = (short)(n1 | (this.paletteShorts[paletteIndex][i] & 0xFFF));
                }
            }
            else if (b) {
                final int n2 = (n >> 4 & 0xF) << 12;
                for (int j = length - 1; j >= 0; --j) {
                    if ((this.paletteShorts[paletteIndex][j] & 0xFFF) != 0xF0F && this.paletteShorts[paletteIndex][j] >> 12 != 0) {
                        this.paletteShorts[paletteIndex][j] = (short)(n2 | (this.paletteShorts[paletteIndex][j] & 0xFFF));
                    }
                }
            }
            else {
                final int n4 = (n >> 4 & 0xF) << 12;
                for (int k = length - 1; k >= 0; --k) {
                    this.paletteShorts[paletteIndex][k] = (short)(n4 | (this.paletteColors[paletteIndex][k] & 0xFFFFFF));
                }
            }
        }
        else {
            if (this.paletteColors == null) {
                GameCanvas.assertTrue(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            final int length2 = this.paletteColors[paletteIndex].length;
            if (b2) {
                for (int l = length2 - 1; l >= 0; --l) {
                    final int n5 = ((this.paletteColors[paletteIndex][l] >> 24 & 0xFF) * n >> 8 & 0xFF) << 24;
                    this.paletteColors[paletteIndex][l] = n5 | (this.paletteColors[paletteIndex][l] & 0xFFFFFF);
                }
            }
            else if (b) {
                final int n6 = (n & 0xFF) << 24;
                for (int n7 = length2 - 1; n7 >= 0; --n7) {
                    if ((this.paletteColors[paletteIndex][n7] & 0xFFFFFF) != 0xFF00FF && this.paletteColors[paletteIndex][n7] >> 24 != 0) {
                        this.paletteColors[paletteIndex][n7] = n6 | (this.paletteColors[paletteIndex][n7] & 0xFFFFFF);
                    }
                }
            }
            else {
                final int n9 = (n & 0xFF) << 24;
                for (int n10 = length2 - 1; n10 >= 0; --n10) {
                    this.paletteColors[paletteIndex][n10] = (this.paletteColors[paletteIndex][n10] & 0xFFFFFF | n9);
                }
            }
        }
    }

    
    void modifyPaletteAlphaUsingAltPalette(final int paletteIndex, final int n) {
        if (paletteIndex < 0) {
            GameCanvas.assertTrue(false, "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
        }
        if (paletteIndex >= this.paletteCount) {
            GameCanvas.assertTrue(false, new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ").append(paletteIndex).toString());
        }
        if (n < 0) {
            GameCanvas.assertTrue(false, "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
        }
        if (n >= this.paletteCount) {
            GameCanvas.assertTrue(false, new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ").append(n).toString());
        }
        this.hasAlpha = true;
        this.hasSemiTransparency = true;
        if (false) {
            for (int i = 0; i < this.paletteShorts[paletteIndex].length; ++i) {
                if ((this.paletteShorts[paletteIndex][i] & 0xFFF) != 0xF0F && this.paletteShorts[paletteIndex][i] >> 12 != 0) {
                    final short[] array = this.paletteShorts[paletteIndex];
                    final int n2 = i;
                    array[n2] &= 0xFFF;
                    final short[] array2 = this.paletteShorts[paletteIndex];
                    final int n3 = i;
                    array2[n3] |= (short)((this.paletteShorts[n][i] & 0xF00) << 4);
                }
            }
        }
        else {
            for (int n4 = 0; n4 < this.paletteColors[paletteIndex].length; ++n4) {
                if ((this.paletteColors[paletteIndex][n4] & 0xFFFFFF) != 0xFF00FF && this.paletteColors[paletteIndex][n4] >> 24 != 0) {
                    final int[] array3 = this.paletteColors[paletteIndex];
                    final int n5 = n4;
                    array3[n5] &= 0xFFFFFF;
                    final int[] array4 = this.paletteColors[paletteIndex];
                    final int n6 = n4;
                    array4[n6] |= (this.paletteColors[n][n4] & 0xFF0000) << 8;
                }
            }
        }
    }

    
    void useLastPaletteAsAlpha(final int n) {
        this.modifyPaletteAlphaUsingAltPalette(n, this.paletteCount - 1);
    }

    
    int allocateExtraPalette() {
        return this.allocateExtraPaletteAt(this.paletteCount);
    }

    
    int allocateExtraPaletteAt(final int paletteCount) {
        if (paletteCount < 0) {
            GameCanvas.assertTrue(false, new StringBuffer().append("AllocateExtraPalette: invalid palette(").append(paletteCount).append(") passed").toString());
        }
        if (paletteCount >= 68) {
            GameCanvas.assertTrue(false, "AllocateExtraPalette: Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
        }
        if (false && (!true || (this.featureFlags & 0x20000000) != 0x0)) {
            if (paletteCount < this.paletteCount) {
                return paletteCount;
            }
            final int n = this.paletteSize * 3 + 4 + (this.paletteSize + 4);
            final int paletteCount2 = this.paletteCount;
            this.paletteCount = paletteCount + 1;
            final byte[] inflateBuffer = new byte[this.paletteCount * n];
            System.arraycopy(this.cachedRaw, 0, inflateBuffer, 0, paletteCount2 * n);
            this.cachedRaw = inflateBuffer;
        }
        else {
            if (false) {
                this.paletteShorts[paletteCount] = new short[this.paletteSize];
            }
            else {
                this.paletteColors[paletteCount] = new int[this.paletteSize];
            }
            if (this.allocateExtraCache(paletteCount) < 0 && paletteCount >= this.paletteCount) {
                this.paletteCount = paletteCount + 1;
            }
        }
        return paletteCount;
    }

    
    int allocateIdentityPalette() {
        final int extraPalette = this.allocateExtraPalette();
        for (short n = 0; n < this.paletteSize; ++n) {
            if (false) {
                this.paletteShorts[extraPalette][n] = n;
            }
            else {
                this.paletteColors[extraPalette][n] = n;
            }
        }
        return extraPalette;
    }

    
    public final void copyPalette(final int n, final int n2) {
        if (n < 0) {
            GameCanvas.assertTrue(false, new StringBuffer().append("CopyPalette: trying to read palette of negative index: ").append(n).toString());
        }
        if (n >= this.paletteCount) {
            GameCanvas.assertTrue(false, new StringBuffer().append("CopyPalette: trying to read palette which is out-of-range: ").append(n).toString());
        }
        if (n2 < 0) {
            GameCanvas.assertTrue(false, new StringBuffer().append("CopyPalette: trying to set palette of negative index: ").append(n2).toString());
        }
        if (n2 >= this.paletteCount) {
            GameCanvas.assertTrue(false, new StringBuffer().append("CopyPalette: trying to set palette which is out-of-range: ").append(n2).toString());
        }
        if (false) {
            if (this.paletteShorts == null) {
                GameCanvas.assertTrue(false, "CopyPalette: Palettes are null!");
            }
            if (this.paletteShorts[n] == null) {
                GameCanvas.assertTrue(false, "CopyPalette: Source palette is null!!");
            }
            if (this.paletteShorts[n2] == null) {
                GameCanvas.assertTrue(false, "CopyPalette: Destination palette is null!!");
            }
            if (this.paletteShorts[n].length != this.paletteShorts[n2].length) {
                GameCanvas.assertTrue(false, "CopyPalette: Source and Destination has different sizes!");
            }
            System.arraycopy(this.paletteShorts[n], 0, this.paletteShorts[n2], 0, this.paletteShorts[n].length);
        }
        else {
            if (this.paletteColors == null) {
                GameCanvas.assertTrue(false, "CopyPalette: Palettes are null!");
            }
            if (this.paletteColors[n] == null) {
                GameCanvas.assertTrue(false, "CopyPalette: Source palette is null!!");
            }
            if (this.paletteColors[n2] == null) {
                GameCanvas.assertTrue(false, "CopyPalette: Destination palette is null!!");
            }
            if (this.paletteColors[n].length != this.paletteColors[n2].length) {
                GameCanvas.assertTrue(false, "CopyPalette: Source and Destination has different sizes!");
            }
            System.arraycopy(this.paletteColors[n], 0, this.paletteColors[n2], 0, this.paletteColors[n].length);
        }
    }



    /**
     * The eight-byte signature that starts every PNG file.
     */
 // 89 50 4e 47 0d 0a 1a 0a

    /**
     * Four-byte type of the PNG image data chunk.
     */


    /**
     * One entry per possible byte value.
     */

    short[][] moduleWidths;

    short[][] moduleHeights;

    short[][] moduleAuxX;


    public static final int OPERATION_NONE = 0;

    public static final int OPERATION_RECTS= 1;

    public static final int OPERATION_RECORD = 2;

    public static final int OPERATION_MARK = 3;



    /**
     * Ids must be in 0..67; outside that range only the debug assertion reports it. Any id at or
     * above paletteCount is reported as not allocated.
     */
    boolean isPaletteAllocated(int paletteId) {
        if (paletteId < 0) { GameCanvas.assertTrue(false, "DeallocatePalette: invalid palette(" + paletteId + ") passed"); }
        if (paletteId >= 68) { GameCanvas.assertTrue(false, "" + "DeallocatePalette: palId(" + paletteId + ") is bigger then MAX_SPRITE_PALETTES. Increase this value in GLLibConfig!"); }

        if (paletteId >= paletteCount) { return false; } //invalid or not allocated yet.

        if (false && (false || (featureFlags & 0x20000000) != 0)) { return true; }
        if (false && cacheEnabled) { return bitmapPalette != null; }

        if (false) {
            if (paletteShorts != null) { return paletteShorts[paletteId] != null; }
        } else {
            if (paletteColors != null) { return paletteColors[paletteId] != null; }
        }

        // Reached only when no per-palette colour array exists. Every id below paletteCount then
        // counts as allocated.
        return true;
    }



    /**
     * Valid modes are OPERATION_NONE through OPERATION_MARK (0 to 3). The mode is stored in a
     * static field, so it applies to every instance at once.
     */
    public static final void setOperationMode(int mode) {
        if (mode < OPERATION_NONE || mode >= 4) {
            GameCanvas.assertTrue(false, "SetOperationMode: Invalid Mode: " + mode);
        }
        if (mode == OPERATION_RECORD && !false) {
            GameCanvas.assertTrue(false, "SetOperationMode: Setting OPERATION_RECORD, but sprite_useOperationRecord is FALSE!");
        }
        if (mode == OPERATION_MARK && !true) {
            GameCanvas.assertTrue(false, "SetOperationMode: Setting OPERATION_MARK, but sprite_useOperationMark is FALSE!");
        }
        if (mode == OPERATION_RECTS && !true) {
            GameCanvas.assertTrue(false, "SetOperationMode: Setting OPERATION_COMPUTERECT, but sprite_useOperationRect is FALSE!");
        }

        if (true || false || true) {
            operationMode = mode;
        }
    }


    /*
     * Runs every frame and every animation frame through the painting code with a null
     * Graphics while in mark mode, so that the modules they use get marked.
     */
    
    private void renderModules(boolean _clearRenderDataFirst, int specialModuleLineCount) {
        if (false || !false) { return; }
        if (specialModuleLineCount != 0) {
            frameMasks = new byte[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                frameMasks[i] = (byte)specialModuleLineCount;
            }
        }
        Graphics g = null;

        int maxMappingId = 22;

        int totalModules = getWidthBytes();
        if (totalModules == 0) { return; }

        operationMode = OPERATION_MARK;
        int totalFrames;

        if (!true && (!false || (featureFlags & 0x80000) == 0)) {
            totalFrames = animBytes == null ? 0 : animBytes.length;
        } else {
            totalFrames = animFramesWide == null ? 0 : animFramesWide.length;
        }

        int savedMapping = getMappingId();
        if (true) {
            for (int mappingId = -1; mappingId < maxMappingId; mappingId++) {
                if (mappingId < 0 || frameMapping[mappingId] != null) {
                    setMappingId(mappingId);
                    if (_clearRenderDataFirst) {
                        for (int moduleId = 0; moduleId < totalModules; moduleId++) {
                            paintFrameModule(g, moduleId, 0, 0, 0, 0, 0);
                        }
                    }
                    // go through all animations
                    for (int bindex = 0; bindex < totalFrames; bindex++) {
                        int frameCount = getAnimFrameCount(bindex);
                        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                            paintModule(g, bindex, frameIndex, 0, 0, 0, 0, 0);
                        }
                    }
                }
            }
        } else {
            if (_clearRenderDataFirst) {
                for (int moduleId = 0; moduleId < totalModules; moduleId++) {
                    paintFrameModule(g, moduleId, 0, 0, 0, 0, 0);
                }
            }
            // go through all animations
            for (int bindex = 0; bindex < totalFrames; bindex++) {
                int frameCount = getAnimFrameCount(bindex);
                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    paintModule(g, bindex, frameIndex, 0, 0, 0, 0, 0);
                }
            }
        }
        if (true) {
            setMappingId(savedMapping);
        }

        operationMode = OPERATION_NONE;
    }

    
    /**
     * Logs and returns false when img is null; otherwise returns true.
     */
    private boolean checkOperation(Object img, int x, int y, int width, int height, int _renderArgs, int auxControl, int attribute) {
        if (img == null) { GameCanvas.debugLog("ERROR\t\t: CheckOperation img is null"); return false; }
        if (false) {
            if (operationMode == OPERATION_NONE) { return true; }
            if (operationMode == OPERATION_RECORD) {
                cachedFrames[minY][minX]    = img;
                moduleXs[minY][minX]          = (short) x;
                altPaletteIndexed[minY][minX]      = (short) y;
                moduleWidths[minY][minX]    = (short) width;
                moduleHeights[minY][minX]   = (short) height;
                blendWeights[minY][minX]    = _renderArgs;
                if (!true) {
                moduleAuxX[minY][minX] = (short) auxControl;
                moduleAuxY[minY][minX] = (short) attribute;
                }
                minX++;
            }
            return false;
        }
        return true;
    }




    /**
     * Allocates one mark byte per module on the first call. Later calls clear the existing array,
     * which must still hold at least moduleCount entries.
     */
    final void initModuleMarks() {
        if (!true) { GameCanvas.assertTrue(false, "ModuleMarking_Init: Must enable sprite_useOperationMark to use this function!"); }
        if (true) {
            if (frameMasks == null) {
                frameMasks = new byte[moduleCount];
            } else {
                for (int i = moduleCount; --i >= 0;) {
                    frameMasks[i] = 0;
                }
            }
        }
    }


    /**
     * Drops the compressed data of every module whose mark is still 0, so initModuleMarks and the
     * marking pass must run first. A dropped module's moduleData entry stays null afterwards.
     */
    void releaseUnmarkedModules(boolean _freeMarkArray) {
        if (!true) { GameCanvas.assertTrue(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useOperationMark to use this function!"); }
        if (!true) { GameCanvas.assertTrue(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useDoubleArrayForModuleData to use this function!"); }
        if (frameMasks == null) { GameCanvas.assertTrue(false, "ReleaseUnmarkedModuleCompressedData: Marking array is not allocated! Make sure to call ModuleMarking_Init() first!"); }

        if (true && true) {
            for (int i = 0; i < moduleCount; i++) {
                if (frameMasks[i] == 0) {
                    moduleData[i] = null;
                }
            }
            // With the array freed, the next initModuleMarks allocates a fresh one.
            if (_freeMarkArray) {
                frameMasks = null;
            }
        }

    }


    /**
     * Writes count bytes into dest at every stride-th slot starting at destOffset. Example: stride
     * 3, destOffset 1 fills dest[1], dest[4] and dest[7]. Returns the advanced source offset so
     * reads can be chained.
     */
    private int readCopyAll(byte[] source, int sourceOffset, byte[] dest, int count, int destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            dest[i * stride + destOffset] = source[sourceOffset++];
        }
        return sourceOffset;
    }


    /* reads count values into dst, one signed byte each if is_double is set, else two little-endian bytes each; returns the new read offset */

    private int readShortValues(byte[] bb, int ext, short[] dst, int dstOffset, int count, boolean is_double,
            boolean is_signed_dbl) {
        for (int i = 0; i < count; i++) {
            // The byte form sign-extends, so 0xFF reads as -1. The two-byte form is low byte
            // first: 0x34, 0x12 gives 0x1234 = 4660. Values above 0x7FFF wrap negative in the
            // short cast, so 0xFF, 0xFF also gives -1.
            dst[i + dstOffset] = is_double ? (short) bb[ext++]
                    : (short) ((bb[ext++] & 0xFF) + ((bb[ext++] & 0xFF) << 8));
        }
        return ext;
    }


    /**
     * Returns a width*height image after the transform given by the low three bits of
     * transform_type. When those bits are 0 the input array itself is returned, not a copy, so
     * writing to the result also changes the input.
     */
    static final int[] transformPixels(int[] input_image, int width, int height, int transform_type, int[] output_image) {
        if ((transform_type & 7) == 0) {
            return input_image;
        }
        int[] output;

        // A caller-supplied buffer must hold at least width*height entries, because every case
        // writes exactly that many.
        if (output_image != null) {
            output = output_image;
            if (output.length < (width * height)) {
                GameCanvas.assertTrue(false, "TransformRGB ERROR: The output_image buffer specified is not big enough");
            }
        } else {
            output = allocTransformPixels(input_image, width, height);
            if (output.length < (width * height)) {
                GameCanvas.assertTrue(false, "TransformRGB ERROR: The output buffer specified is not big enough ("
                        + width + " x " + height + " = " + (width * height) + " > " + output.length + ")! "
                        + "(increase GLLibConfig.TMP_BUFFER_SIZE)");
            }
        }
        int i, j, num, Idx, yy, start;

        Idx = 0; yy = 0;

        // 1 mirrors each row, 2 flips the rows, 3 does both; 4 to 7 read the source column-wise
        switch (transform_type & 7) {
            // Fills the output from its end while reading each source row forwards, so every row
            // is mirrored and rows stay in place. Example: width 3, height 2, source row 1 [3 4 5]
            // lands as output[3..5] = [5 4 3].
            case 1:
                num = width * height;
                Idx = width * (height - 1);
                for (i = height; --i >= 0;) {
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx++];
                    }
                    // The row copy moved Idx forward one width; going back two widths lands on the
                    // start of the previous source row.
                    Idx -= width << 1;
                }
                break;
            // Copies whole rows with System.arraycopy in reverse row order, so each row's pixels
            // keep their order and the image is flipped top to bottom.
            case 2:
                num = (height - 1) * width;
                for (i = height; --i >= 0;) {
                    System.arraycopy(input_image, yy, output, num, width);
                    num -= width;
                    yy += width;
                }
                break;
            // Reversing the whole array mirrors both rows and columns, which is a half turn.
            case 3:
                num = width * height - 1;
                while (num >= 0) {
                    output[Idx++] = input_image[num--];
                }
                break;
            // Cases 4 to 7 read the source with a row stride of height, so the input must be
            // height pixels wide and width pixels tall. Example: input [a b c / d e f], width 2,
            // height 3 gives [d a / e b / f c], a clockwise quarter turn.
            case 4:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            // Same walk as case 4 but starting from the other end of each source row, so the
            // output rows come out in reverse order. The same 3x2 input gives [f c / e b / d a].
            case 5:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = height - 1 - i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            // Walks each source column from the bottom up. The 3x2 input gives [a d / b e / c f],
            // a transpose.
            case 6:
                num = width * height;
                start = num - 1;
                for (i = height; --i >= 0;) {
                    Idx = start--;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            // Walks each source column from the bottom up, starting at the last column. The 3x2
            // input gives [c f / b e / a d], a counter-clockwise quarter turn.
            case 7:
                num = width * height;
                start = num - height;
                for (i = height; --i >= 0;) {
                    Idx = start++;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            default:
                break;
        }
        return output;
    }


    static final int[] allocTransformPixels(int[] input_image, int width, int height) {
        int[] res = null;
        if (false) {
            res = getIntBuffer(res);
            if (res == input_image) {
                // alloc new buffer to avoid input overwrite.
                res = new int[width * height];
            }
        } else {
            res = getIntBuffer(input_image);
        }
        return res;
    }


    /**
     * Byte twin of transformPixels with the same transform codes, the same layout rules and the
     * same return of the input when the low three bits are 0.
     */
    static final byte[] transformBytes(byte[] input_image, int width, int height, int transform_type, byte[] output_image) {
        if ((transform_type & 7) == 0) {
            return input_image;
        }
        byte[] output;

        if (output_image != null) {
            output = output_image;
            if (output.length < (width * height)) {
                GameCanvas.assertTrue(false, "TransformRGB ERROR: The output_image buffer specified is not big enough");
            }
        } else {
            output = allocTransformBytes(input_image, width, height);
            if (output.length < (width * height)) {
                GameCanvas.assertTrue(false, "TransformRGB ERROR: The output buffer specified is not big enough ("
                        + width + " x " + height + " = " + (width * height) + " > " + output.length + ")! "
                        + "(increase GLLibConfig.TMP_BUFFER_SIZE)");
            }
        }
        int i, j, num, Idx, yy, start;

        Idx = 0; yy = 0;

        // 1 mirrors each row, 2 flips the rows, 3 does both; 4 to 7 read the source column-wise
        switch (transform_type & 7) {

            case 1:
                num = width * height;
                Idx = width * (height - 1);
                for (i = height; --i >= 0;) {
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx++];
                    }
                    Idx -= width << 1;
                }
                break;
            case 2:
                num = (height - 1) * width;
                for (i = height; --i >= 0;) {
                    System.arraycopy(input_image, yy, output, num, width);
                    num -= width;
                    yy += width;
                }
                break;
            case 3:
                num = width * height - 1;
                while (num >= 0) {
                    output[Idx++] = input_image[num--];
                }
                break;
            case 4:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            case 5:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = height - 1 - i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            case 6:
                num = width * height;
                start = num - 1;
                for (i = height; --i >= 0;) {
                    Idx = start--;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            case 7:
                num = width * height;
                start = num - height;
                for (i = height; --i >= 0;) {
                    Idx = start++;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            default:
                break;

        }
        return output;
    }


    static final byte[] allocTransformBytes(byte[] input_image, int width, int height) {
        byte[] res = null;
        if (false) {
            res = getByteBuffer(res);
            if (res == input_image) {
                // alloc new buffer to avoid input overwrite.
                res = new byte[width * height];
            }
        } else {
            res = getByteBuffer(input_image);
        }
        return res;
    }


    /**
     * Each check pairs a build-time configuration constant with a bit of the sprite's flags. A bit
     * that the configuration cannot handle fails the debug assertion with the message naming it.
     */
    private static final void validateSpriteFlags(int spriteFlags) {
        if (!true) {
            return;
        }
        if (!true && (spriteFlags & 0x2) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
        }
        if (!true && (spriteFlags & 0x10) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleWHShort is FALSE!");
        }
        if (!true && (spriteFlags & 0x20) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_XY_SHORT but sprite_useModuleXYShort is FALSE!");
        }
        if (!false && (spriteFlags & 0x40) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
        }
        if (!false && !true && (spriteFlags & 0x400) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_FM_OFF_SHORT but sprite_useFMOffShort "
                    + "and sprite_allowFMOffShort are FALSE! Enable only one of them.");
        }
        
        if (!false && (spriteFlags & 0x2000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
        }
        if (!false && (spriteFlags & 0x4000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");
        }
        if (!true && (spriteFlags & 0x8000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_FRAME_RECTS but sprite_useFrameRects is FALSE!");
        }
        if (!true && (spriteFlags & 0x40000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using BS_AF_OFF_SHORT but sprite_useAfOffShort is FALSE!");
        }
        if (false && (spriteFlags & 0x1000) == 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: sprite_alwaysBsSkipFrameRc is TRUE but this sprite does not have BS_SKIP_FRAME_RC set!");
        }
        if (!false && (spriteFlags & 0x8) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");
        }
        if (!false && !true && (spriteFlags & 0x100000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: sprite has BS_FM_INDEX_SHORT flag set but this is not enabled, please set sprite_forceShortIndexForFModules or sprite_allowShortIndexForFModules to TRUE");
        }
        if (true && !true) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortIndexForFModules! Either enable bsprite flags or use sprite_forceShortIndexForFModules instead.");
        }
        if (!false && !false && (spriteFlags & 0x800) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: sprite has BS_NFM_SHORT flag set but this is not enabled, please set sprite_forceShortNumOfFModules or sprite_allowShortNumOfFModules to TRUE");
        }
        if (false && !true) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortNumOfFModules! Either enable bsprite flags or use sprite_forceShortNumOfFModules instead.");
        }
        if (!false && !true && (spriteFlags & 0x200000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: sprite has BS_AF_INDEX_SHORT flag set but this is not enabled, please set sprite_forceShortIndexForAFrames or sprite_allowShortIndexForAFrames to TRUE");
        }
        if (true && !true) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortIndexForAFrames! Either enable bsprite flags or use sprite_forceShortIndexForAFrames instead.");
        }
        if (!true && !false && (spriteFlags & 0x80000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: sprite has BS_NAF_SHORT flag set but this is not enabled, please set sprite_forceShortNumOfAFrames or sprite_allowShortNumOfAFrames to TRUE");
        }
        if (false && !true) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortNumOfAFrames! Either enable bsprite flags or use sprite_forceShortNumOfAFrames instead.");
        }
        if (!false && (spriteFlags & 0x400000) != 0) {
            GameCanvas.assertTrue(false, "Sprite Flag Error: Using Extra Flags but sprite_useBSpriteExtraFlags is FALSE!");
        }
    }

    
    private static final void validateExtraFlags(int extraFlags) {
        if (!false) return;
        if ((extraFlags & ~16) != 0) {
            GameCanvas.debugLog("Sprite Extra Flags Warning: flags 0x" + Integer.toHexString(extraFlags) + " are still not supported by GLLib.");
        }
        if (!false && (extraFlags & 0x10) != 0) {
            GameCanvas.assertTrue(false, "Sprite Extra Flag Error: Using BS_FM_BLEND_MODE but sprite_useFMBlendMode is FALSE!");
        }
    }

    /**
     * Returns 12 when bit 16 of extendedFlags is set and the filter type at index is 0. Effect 12
     * is started with the unsigned byte from frameExtraBytesB as its second parameter. Otherwise
     * it returns 0.
     */
    private final int decodeSpecialIndex(int index) {
        if ((this.extendedFlags & 16) != 0) {
            int filterType = this.getFilterType(index);
            if (filterType >= 0) {
                int value = this.frameExtraBytesB[index] & 255;
                if (1 != 0 && filterType == 0) {
                    GameCanvas.initEffect(12, false);
                    GameCanvas.effectParams[12][1] = value;
                    return 12;
                }

                if (false && filterType == 24) {
                    GameCanvas.initEffect(5, false);
                    GameCanvas.effectParams[5][0] = value;
                    return 5;
                }

                if (false && filterType == 29) {
                    GameCanvas.initEffect(6, false);
                    GameCanvas.effectParams[6][0] = value;
                    return 6;
                }

                if (false && filterType == 9) {
                    GameCanvas.initEffect(7, false);
                    GameCanvas.effectParams[7][0] = value;
                    GameCanvas.effectParams[7][1] = 0;
                    return 7;
                }

                if (false && filterType == 13) {
                    GameCanvas.initEffect(8, false);
                    GameCanvas.effectParams[8][0] = value;
                    return 8;
                }
            }
        }

        return 0;
    }

    /**
     * A byte of -1 marks an index without a filter. Other entries are read unsigned, so they range
     * from 0 to 254.
     */
    private final int getFilterType(int index) {
        if (this.filterMap[index] != -1) {
            return this.filterMap[index] & 255;
        }
        return -1;
    }
}
