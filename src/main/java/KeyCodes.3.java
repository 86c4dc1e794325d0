import javax.microedition.lcdui.Graphics;

public class KeyCodes
{
	/**
	 * Fixed eight-byte PNG file signature; the next four arrays are the ASCII chunk type tags
	 * IHDR, PLTE, tRNS and IDAT.
	 */
	protected static final byte[] pngSignature = {-119,80,78,71,13,10,26,10};
	protected static final byte[] ihdrType = {73,72,68,82};
	protected static final byte[] plteType = {80,76,84,69};
	protected static final byte[] trnsType = {116,82,78,83};
	protected static final byte[] idatType = {73,68,65,84};
	/**
	 * IHDR fields that follow width and height: bit depth 8, then color type 6 (truecolor with
	 * alpha) here or 3 (indexed) in paletteHeader, then compression, filter and interlace all 0.
	 */
	protected static final byte[] rgbaHeader = {8,6,0,0,0};
	protected static final byte[] paletteHeader = {8,3,0,0,0};
	/**
	 * Two-byte zlib stream header followed by a deflate block header byte with the final-block bit
	 * set and the stored (uncompressed) block type.
	 */
	static final byte[] zlibHeader = {120,-100,1};
	
	static int globalCount;
	static int globalIndex;
	public static boolean scaleEnabled;
	public static int scaleShiftY;
	static KeyCodes[][] spriteCache;
	
	private static final boolean debugEnabled2;
	private boolean cacheEnabled = false;
	public static int instanceCount;
	int flags;
	boolean active = false;
	
	private static int operationMode;
	/**
	 * Scratch buffers shared by every instance; getIntBuffer and getByteBuffer create them lazily
	 * and hand out the same arrays on each call.
	 */
	static int[] tempIntBuffer;
	static byte[] tempByteBuffer;
	static int[] frameDelays;
	short[] frameWidths;
	short[] frameHeights;
	byte[] frameWidthBytes;
	byte[] frameHeightBytes;
	byte[] frameIndexBytes;
	short[] frameIndexShorts;
	public short[] frameStartIndex;
	byte[] boundsBytes;
	short[] boundsShorts;
	short[] frameRangeShorts;
	byte[] fModuleBuffer;
	byte[] charMapBytes;
	short[] charMapShorts;
	byte[] fModuleFlags;
	byte[] animBytes;
	public short[] animOffsets;
	byte[] aFrameBuffer;
	byte[] aFrameIndexBytes;
	short[] aFrameIndexShorts;
	short[] aFrameXShorts;
	short[] aFrameYShorts;
	byte[] aFrameXBytes;
	byte[] aFrameYBytes;
	byte[] aFrameFlags;
	byte[] cachedModuleData;
	short[] moduleOffsetsShort;
	int[] moduleOffsets;
	byte[][] moduleData;
	int featureFlags;
	int paletteIndex;
	int renderFlags;
	static int frameTick;
	static int[] frameTempBuffer;
	/**
	 * Indexed by the low three transform bits (rotVal & 7), so each table needs eight entries.
	 */
	static final int[] flipXMap;
	static final int[] flipYMap;
	static final int[] diagonalFlipMap;
	byte[] moduleFlags;
	static int clipX1;
	static int clipY1;
	static int clipX2;
	static int clipY2;
	static boolean flagTracing;
	static int maskBits;
	static int lastCacheKey;
	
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
		GameCanvas.dbgAssert(false,"GetNumFrameMarkers: can't set sprite_disableModuleType_Marker if you want to use this functionality");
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
			GameCanvas.debugPrint("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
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
		GameCanvas.debugPrint("GetPixelBuffer_byte: Error - passed buffer equals temp_byte");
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
		GameCanvas.debugPrint("SetUseCacheRGB: You need to enable sprite_useManualCacheRGBArrays to use this functionality!");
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
		GameCanvas.debugPrint("SetForceShortFrameRC: You need to enable sprite_usePrecomputedFrameRect to use this functionality!");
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
		int unkId = this.getFrameId(frameIndex);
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
			GameCanvas.debugPrint("PaintFrame: Frame is cached but because module masking is enabled it is not being used!");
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
}
