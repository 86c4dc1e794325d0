import javax.microedition.lcdui.Image;

public class KeyCodes {
   protected static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   protected static final byte[] plteType = new byte[]{80, 76, 84, 69};
   protected static final byte[] idatType = new byte[]{73, 68, 65, 84};
   static int spriteCacheSize;
   static KeyCodes[][] spriteCache;
   int[][] blendWeights;
   static int[] tempIntBuffer;
   static short[] moduleData2;
   static byte[] tempByteBuffer;
   short[] frameWidths;
   short[] frameHeights;
   byte[] frameWidthBytes;
   byte[] frameHeightBytes;
   int[][] paletteColors;
   byte[][] frameBytes;
   short[][][] frameBounds;
   Image[][][] frameImages;
   byte[][] byteFrames;
   static int[] frameTempBuffer;

   int[] getPaletteFrameRgb(int frame, int paletteIndex) {
      if(frame < 0) {
         GameCanvas.assertCondition(false, "GetPalIndexCachedFrameRGB: frame " + frame + " should not be negative.");
      }

      if(paletteIndex < 0) {
         GameCanvas.assertCondition(false, "GetPalIndexCachedFrameRGB: palette index " + paletteIndex + " should not be negative.");
      }

      // The palette index cache is switched off in this build, so this always reports.
      if(0 == 0) {
         GameCanvas.assertCondition(false, "GetPalIndexCachedFrameRGB: you must enable sprite_usePaletteIndexCache to use this.");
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
         GameCanvas.assertCondition(false, "GetPalIndexCachedFrameRGB: Frame WxH > _frame_image_temp.length (" + this.getFrameWidth(frame) + " x " + this.getFrameHeight(frame) + " = " + this.getFrameWidth(frame) * this.getFrameHeight(frame) + " > " + frameTempBuffer.length + ")! Either decrease frame size or increase GLLibConfig.sprite_tmpFrameBufferSize!");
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
         GameCanvas.logError("DecodeImage_int: sprite_useCreateRGB is FALSE, can\'t use this function!");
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

   private byte[] decodeIntoBuffer(byte[] data, int offset, int width, int height) {
      // Null on a failed decode, otherwise the shared tempByteBuffer.
      return this.decodeImage(data, offset, width, height)?tempByteBuffer:null;
   }
}
