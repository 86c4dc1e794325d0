import javax.microedition.lcdui.Image;

/**
 * Holds sprite module data and palettes, plus per-palette caches of built module images. Bit 0 of
 * renderFlags selects the cache form: when clear, modules are cached as Image objects in
 * frameImages2; when set, as raw ARGB int arrays in alphaCaches.
 */
public class KeyCodes
{
	/**
	 * The standard 8-byte signature that starts every PNG file.
	 */
	protected static final byte[] pngSignature = {(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A};
	protected static final byte[] ihdrType = {'I', 'H', 'D', 'R'};
	protected static final byte[] plteType = {'P', 'L', 'T', 'E'};
	protected static final byte[] idatType = {'I', 'D', 'A', 'T'};
	/**
	 * The zlib stream header 0x78 0x9C, followed by a byte that opens a final stored
	 * (uncompressed) deflate block.
	 */
	static final byte[] zlibHeader = {0x78, (byte)0x9C, 0x01};
	public static boolean scaleEnabled;
	public static boolean paletteLocked;
	public static int scaleShiftX;
	public static int scaleShiftY;
	public static int clipWidth;
	public static int clipHeight;
	public static int scaleMulX;
	public static int loadedCount;
	static KeyCodes[][] spriteCache;
	private static final boolean debugEnabled2;
	private static int[] effectParams;
	int frameCount;
	boolean underlineOn = false;
	short charMapSize;
	private int[] glyphBounds = new int[4];
	static char[] charBuffer;
	static short[] moduleData2;
	public int moduleCount;
	short[] frameWidths;
	short[] frameHeights;
	byte[] frameWidthBytes;
	byte[] frameHeightBytes;
	short[] arcIndex;
	byte[][] moduleData;
	int featureFlags;
	short[][] paletteShorts;
	int[][] paletteColors;
	byte[] cachedRaw;
	public int paletteCount;
	int paletteSize;
	int paletteIndex;
	int renderFlags;
	short[][][] frameBounds;
	Image[][][] frameImages;
	int[][][] alphaCaches;
	Image[][] frameImages2;
	byte[][] frameRowBytes;
	static int cachedCount;
	static int cachedBytes;
	byte[] moduleFlags;
	byte[] frameMasks;
	byte blockCount;
	byte[][] chunkData;
	int[] chunkWidths;
	static boolean flagTracing;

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
				Utils.debugLog(new StringBuffer().append("BuildCacheImages(").append(cacheId).append(", ").append(firstModule)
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
								Utils.debugLog(new StringBuffer().append(" Caching image for module ")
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
							frameImages2[cacheId][block] = (0 != 0) ? Utils.convertImage(Image.createImage(moduleData[block], 0,
								moduleData[block].length)) : Image.createImage(moduleData[block], 0,
								moduleData[block].length);
							if (0 != 0)
							{
								int height = frameImages2[cacheId][block].getHeight();
								int width = frameImages2[cacheId][block].getWidth();
								int[] pixels = new int[height * width];
								Utils.getRgb(frameImages2[cacheId][block], pixels, 0, width, 0, 0, width, height);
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
						frameImages2[cacheId][0] = (0 != 0) ? Utils.convertImage(Image.createImage(bytes, 0, bytes.length)) : Image
							.createImage(bytes, 0, bytes.length);
						if (0 != 0)
						{
							int height = frameImages2[cacheId][0].getHeight();
							int width = frameImages2[cacheId][0].getWidth();
							int[] pixels = new int[height * width];
							Utils.getRgb(frameImages2[cacheId][0], pixels, 0, width, 0, 0, width, height);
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
					Utils.debugLog(new StringBuffer().append("exception ").append(ex).toString());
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
				Utils.debugLog(new StringBuffer().append("BuildCacheImages(").append(cacheId).append(", ").append(firstModule)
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
							Utils.debugLog(new StringBuffer().append(" Caching image for module ")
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
							Utils.debugLog(new StringBuffer().append(" Caching image for module ")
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
			Utils.assertTrue(false, "BuildPaletteIndexCacheImages: you must enable sprite_usePaletteIndexCache to use this.");
		}
		if (firstModule < 0)
		{
			Utils.assertTrue(false,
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
			Utils.assertTrue(false,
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
}
