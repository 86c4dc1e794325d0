import javax.microedition.lcdui.Image;

/**
 * Holds palettes and decoding settings for images. Decoded pixels go to static scratch buffers
 * shared by every instance.
 */
public class KeyCodes {

	protected final static byte[] idatType = { 'I', 'D', 'A', 'T' };

	/**
	 * Scratch output of decodeImage, reused by every call and every instance.
	 */
	static int[] tempIntBuffer;

	static short[] moduleData2;

	static byte[] tempByteBuffer;

	short[][] paletteShorts;

	int[][] paletteColors;

	int paletteIndex;

	short dataFormat;

	// mask of the palette index in an I64RLE code byte
	int colorIndexMask;

	// shift of the run length in an I64RLE code byte
	int runLengthShift;

	Image[][][] frameImages;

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

		int var_n4;

		if (true && dataFormat == 25840) {
			// ENCODE_FORMAT_I64RLE
			while (i < length) {
				var_n4 = (buffer3[indexStart++] & 255);
				if (true) {
					value_int = paletteInt_real[var_n4 & colorIndexMask];
				} else if (false) {
					value_short = paletteShort_real[var_n4 & colorIndexMask];
				} else {
					value_byte = (byte) (var_n4 & colorIndexMask);
				}
				// The run length is the code byte's high bits, and the loop writes run+1 pixels;
				// with colorIndexMask 0x3F and runLengthShift 6, byte 0xC5 gives palette index 5
				// four times. A run that passes the pixel count is still written in full.
				int padding = var_n4 >> runLengthShift;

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
				var_n4 = buffer3[indexStart++] & 255;
				// A byte above 127 means byte-128 copies of the index in the next byte; 0x83 0x10
				// gives three pixels of entry 16, and 0x80 gives none. A byte up to 127 is itself
				// one palette index.
				if (var_n4 > 127) {
					int tmpID = buffer3[indexStart++] & 255;
					if (true) {
						value_int = paletteInt_real[tmpID];
					} else if (false) {
						value_short = paletteShort_real[tmpID];
					} else {
						value_byte = (byte) tmpID;
					}
					var_n4 -= 128;
					while (var_n4-- > 0) {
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
						tempIntBuffer[i++] = paletteInt_real[var_n4];
					} else if (false) {
						moduleData2[i++] = paletteShort_real[var_n4];
					} else {
						tempByteBuffer[i++] = (byte) var_n4;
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
				var_n4 = buffer3[indexStart];
				// A negative byte b (top bit set) gives b+128 literal palette indices, read one
				// per pixel; e.g. 0x83 is -125, so 3 indices follow. This is a do-while, so a
				// count of 0 (byte 0x80) still reads and writes one pixel.
				if (var_n4 < 0) {
					var_n4 += 128;
					do {
						if (true) {
							tempIntBuffer[++i] = paletteInt_real[buffer3[++indexStart] & 255];
						} else if (false) {
							moduleData2[++i] = paletteShort_real[buffer3[++indexStart] & 255];
						} else {
							tempByteBuffer[++i] = (byte) (buffer3[++indexStart] & 255);
						}
					} while (--var_n4 > 0);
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
					} while (--var_n4 > 0);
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
				var_n4 = (buffer3[indexStart++] & 255);
				if (true) {
					value_int = paletteInt_real[var_n4 & colorIndexMask];
				} else if (false) {
					value_short = paletteShort_real[var_n4 & colorIndexMask];
				} else {
					value_byte = (byte) (var_n4 & colorIndexMask);
				}
				int padding = var_n4 >> runLengthShift;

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
				var_n4 = buffer3[indexStart++] & 255;
				if (var_n4 > 127) {
					int tmpID = buffer3[indexStart++] & 255;
					if (true) {
						value_int = paletteInt_real[tmpID];
					} else if (false) {
						value_short = paletteShort_real[tmpID];
					} else {
						value_byte = (byte) tmpID;
					}
					var_n4 -= 128;
					while (var_n4-- > 0) {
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
						tempIntBuffer[i++] = paletteInt_real[var_n4];
					} else if (false) {
						moduleData2[i++] = paletteShort_real[var_n4];
					} else {
						tempByteBuffer[i++] = (byte) var_n4;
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
				var_n4 = buffer3[indexStart++] & 255;
				// A byte above 127 gives byte-128 literal indices, any other byte counts copies of
				// the one index after it. Both loops test before writing, so a count of 0 writes
				// no pixel, unlike the do-while loops of the I256RLE branch.
				if (var_n4 > 127) {
					var_n4 -= 128;

					while (var_n4-- > 0) {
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

					while (var_n4-- > 0) {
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

}
