import javax.microedition.lcdui.Image;

/**
 * Holds one sprite's palettes, module pixel data and cached images; readSpriteData fills them from
 * a binary blob.
 */
public class KeyCodes
{
	/**
	 * This is the fixed 8-byte signature every PNG file starts with; plteType and idatType are the
	 * PNG palette and image-data chunk type tags.
	 */
	protected static final byte pngSignature[] = new byte[]
	{
		(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
	};
	protected static final byte plteType[] = new byte[]
	{
		'P', 'L', 'T', 'E'
	};
	protected static final byte idatType[] = new byte[]
	{
		'I', 'D', 'A', 'T'
	};

	private int scratch[] = new int[4];

	static KeyCodes spriteCache[][];

	int flags;

	public int moduleCount;
	
	short frameWidths[];
	short frameHeights[];
	byte frameWidthBytes[];
	byte frameHeightBytes[];

	byte cachedModuleData[];
	short moduleOffsetsShort[];
	int moduleOffsets[];
	byte moduleData[][];

	int featureFlags = 0;
	short paletteShorts[][];
	int paletteColors[][];

	/**
	 * Read from one byte, so 0-255, though palette storage holds only 68.
	 */
	public int paletteCount;

	/**
	 * Ranges from 1 to 256, because a stored 0 means 256.
	 */
	int paletteSize;

	boolean hasAlpha;

	boolean hasSemiTransparency;

	short dataFormat;
	/**
	 * For some data formats this and imageHeight hold the palette index mask and bit count instead
	 * of pixel sizes.
	 */
	int imageWidth;
	int imageHeight;

	short frameBounds[][][];

	Image[][][] frameImages;
	Image[][] frameImages2;

	int cachedX[];
	int cachedY[];
	int cachedWidths[];
	int cachedHeights[];
	int cachedFlags[];

	byte frameMasks[];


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
				GameCanvas.debugPrint("_pixel_format = 0x"+Integer.toHexString(format));
			// Read the number of palletes
			paletteCount = (int) (data[offset++] & 0xff);
			if (false) 
				GameCanvas.debugPrint("_palettes = "+paletteCount);

			// This is only an assertion; parsing continues with the oversized count.
			if(paletteCount > 68) { GameCanvas.debugAssert(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!"); }

			// Read the palette size
			paletteSize = (int) (data[offset++] & 0xff);
			// A stored palette size of 0 stands for 256 colors
			if ((true || true || true) && paletteSize == 0)
				paletteSize = 256;
			if (false) 
				GameCanvas.debugPrint("colors = "+paletteSize);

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
						GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Unsupported format! Format ID: 0x"+Integer.toHexString(format));
					}

					// Did the user trigger this bitmap format but its not supported in the feature flags?
					if(format == -30584)
					{
						if(!true)
							GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Using 8888 but it is not enabled! Set sprite_usePixelFormat8888 to TRUE!");
					}
					else if(format == -30712)
					{
						if(!false)
							GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Using 0888 but it is not enabled! Set sprite_usePixelFormat0888 to TRUE!");
					}
					else if(format == 17476)
					{
						if(!true)
							GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Using 4444 but it is not enabled! Set sprite_usePixelFormat4444 to TRUE!");
					}
					else if(format == 21781)
					{
						if(!true)
							GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Using 1555 but it is not enabled! Set sprite_usePixelFormat1555 to TRUE!");
					}
					else if(format == 25861)
					{
						if(!true)
							GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Using 0565 but it is not enabled! Set sprite_usePixelFormat0565 to TRUE!");
					}
					else if (format == 12803 && !false)
						GameCanvas.debugAssert(false,"Sprite Pixel Format Error: Using 0332 but it is not enabled! Set sprite_usePixelFormat0332 to TRUE!");
				}
			}

			// This is read straight after the last palette, so each palette branch must consume
			// exactly its entries: 4 bytes per color for 8888, and 2 for 4444, 1555 and 0565.
			dataFormat = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
			if (false) 
				GameCanvas.debugPrint("_data_format = 0x"+Integer.toHexString(dataFormat));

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
							GameCanvas.debugPrint("GLLibConfig.sprite_useOperationMark = true must be defined!");
						markPalettes(true, palettes);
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
							GameCanvas.debugPrint("LoadData with sprite_usePrecomputedCRC");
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
										GameCanvas.debugAssert(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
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
									GameCanvas.debugAssert(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
							}
							if (false) 
								GameCanvas.debugPrint("module["+i+"] size = "+k);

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
							GameCanvas.debugPrint("LoadData WITHOUT sprite_usePrecomputedCRC");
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
												frameImages[i][j][layer] = createModuleImage(i, hasLoadedAnImageFromThisPalette, pixels, width, height, layer);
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
										frameImages2[i][j] = createModuleImage(i, hasLoadedAnImageFromThisPalette, pixels, width, height, 0);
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
						GameCanvas.debugPrint("LoadData: Loading Module Offsets");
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
									GameCanvas.debugAssert(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
							}
							if (false) 
								GameCanvas.debugPrint("    Module["+i+"] is located at offset "+totalImageDataSize +" and has image data size: "+k);
							if(false)
							{
								if(totalImageDataSize > 0xFFFF)
									GameCanvas.debugAssert(false, "Module data offset is larger than a short! This means your sprite image data is larger than 64K and you need to set sprite_useModuleDataOffAsShort to FALSE.");
								moduleOffsetsShort[i] = (short)totalImageDataSize; 
							}
							else
								moduleOffsets[i] = totalImageDataSize; 
							totalImageDataSize += k;
							offset += k;
						}

						if (false) 
							GameCanvas.debugPrint("LoadData: Loading Module Data");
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
							if(k < 0) GameCanvas.debugAssert(false, "LoadingModules: module "+i+" size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
						}
						if (false) 
							GameCanvas.debugPrint("module["+i+"] size = "+k);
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

}
