/*
 * Provides a base class for a full-screen game canvas that runs its own frame loop. The loop
 * handles queued hide and show events, times each frame, calls the subclass's update, then renders
 * into the off-screen buffer, with black borders when the usable area is smaller than 128.
 * Resource bundles (/RP files holding size-prefixed chunks) are loaded into one shared buffer. An
 * id's high bits pick the bundle and its low ten bits pick the chunk, and byte copies, streams,
 * string tables, frame tables and images are all read this way. Text is measured and drawn with
 * either a glyph table or a MIDP Font. Key events collect into per-slot counters that
 * swapKeyStates hands over once per frame, and readStore/writeStore save byte arrays in numbered
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Returns defaultValue when text does not parse, and also for a null text, because every
	 * exception is swallowed.
	 */
	public static int parseIntOr(String text, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Joins every record of the store named by the decimal storeId, in id order from 1, into one
	 * array, matching how writeStore splits data. Returns null if the store is missing (it is
	 * opened without create) or if any read fails.
	 */
	public static byte[] readStore(int storeId) {
		byte[] buffer = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(String.valueOf(storeId), false);
			int recordCount = rs.getNumRecords();
			int size = 0;
			// The first pass sizes the buffer so that the second pass can read each record
			// straight into it at a running offset.
			for (int i = 1; i <= recordCount; i++) {
				size += rs.getRecordSize(i);
			}
			buffer = new byte[size];
			int offset = 0;
			for (int i = 1; i <= recordCount; i++) {
				offset += rs.getRecord(i, buffer, offset);
			}
		} catch (Throwable t) {
			buffer = null;
		}
		// The store is closed on both the success and the failure path, and errors from closing
		// are ignored.
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Throwable t) {
			}
		}
		return buffer;
	}

	/**
	 * Replaces the store named by storeId with data, split into records of at most 589824 bytes.
	 * Returns false if anything throws, including for null data, and by then the old store may
	 * already be deleted.
	 */
	public static boolean writeStore(int storeId, byte[] data) {
		String recordStoreName = String.valueOf(storeId);
		RecordStore rs = null;
		boolean success = true;
		try {
			// Deleting and recreating the store makes the new record ids start again at 1, which
			// readStore relies on.
			String[] storeNames = RecordStore.listRecordStores();
			if (storeNames != null) {
				for (int i = 0; i < storeNames.length; i++) {
					if (recordStoreName.equals(storeNames[i])) {
						RecordStore.deleteRecordStore(recordStoreName);
						break;
					}
				}
			}
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// Ceiling division. For example, 1,000,000 bytes gives 1,589,823 / 589,824 = 2 records
			// of 589,824 and 410,176 bytes, and an empty array gives 0 records.
			int chunkCount = (data.length + 589824 - 1) / 589824;
			int offset = 0;
			for (int idx = 1; idx <= chunkCount; idx++) {
				int len = data.length - offset;
				if (len > 589824) {
					len = 589824;
				}
				rs.addRecord(data, offset, len);
				offset += len;
			}
		} catch (Throwable t) {
			success = false;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Throwable t) {
			}
		}
		return success;
	}

	private boolean[] bitFlags;

	public final SpriteFrame[] loadGlyphs(int id) {
		return parseGlyphs(id, null);
	}

	/**
	 * Reads a frame-table chunk. The header names the image chunk, then a mask of which fields are
	 * present and how wide they are, then a frame count. The body stores each field as a column
	 * covering all frames. Returns null on any error, and preloadData is passed on to createImage.
	 */
	public final SpriteFrame[] parseGlyphs(int id, byte[] preloadData) {
		SpriteFrame[] frames = null;
		try {
			DataInputStream stream = openStream(id);
			char imageId = stream.readChar();
			stream.readByte();

			// The column data is 4 bytes shorter than the stored length, because the two 2-byte
			// masks come before it.
			int recordSize = stream.readShort() + -4;
			byte[] records = new byte[recordSize];

			char fieldMask = stream.readChar();
			char countMask = stream.readChar();
			stream.readFully(records);

			if (bitFlags == null) {
				bitFlags = new boolean[17];
			}

			// Only the low 12 bits hold the frame count, so 0x1005 gives 5 frames.
			int frameCount = countMask & 4095;
			for (int i = 0; i < 16; i++) {
				// A set bit in fieldMask means the flag is false.
				bitFlags[i] = ((fieldMask >> i) & 1) == 0;
			}

			// Flag 0 enables fields 0-1, flag 1 enables fields 2-5 and flag 2 enables fields 6-9.
			// Each field of an enabled group takes the next flag from 5 upward: true means 2
			// bytes, false means 1 byte. For example, with groups 0 and 2 on and group 1 off,
			// fields 0-1 use flags 5 and 6 and fields 6-9 use flags 7 to 10, while disabled fields
			// decode as 0.
			int widthFlag = 5;
			int field = 0;
			int[] fieldSizes = new int[10];
			for (int i = 0; i < 3; i++) {
				for (int slot = 0; slot < (i == 0 ? 2 : 4); slot++) {
					fieldSizes[field++] = bitFlags[i] ? (bitFlags[widthFlag++] ? 2 : 1) : 0;
				}
			}

			Image image = createImage(imageId, preloadData);

			short[] fieldValues = new short[10];
			frames = new SpriteFrame[frameCount];
			for (int i = 0; i < frameCount; i++) {
				frames[i] = new SpriteFrame(image);
				int offset = 0;
				for (int j = 0; j < fieldValues.length; j++) {
					int value = 0;
					// d is 0 for a 1-byte field and 1 for a 2-byte field, and frame i's entry sits
					// i << d bytes into the field's column.
					int d = fieldSizes[j] - 1;
					if (d >= 0) {
						int k = offset + (i << d);
						if (d == 0) {
							// One-byte values stay sign-extended for fields 0, 1, 6 and 7, and all
							// other fields read them unsigned.
							value = records[k];
							if (j > 1 && j != 6 && j != 7) {
								value &= 255;
							}
						} else {
							value = ((records[k] & 255) << 8) | (records[k + 1] & 255);
						}
						// Moves to the next column, since k + ((frameCount - i) << d) equals
						// columnStart + (frameCount << d). For example, with 3 frames, a 2-byte
						// column at 6 and frame 1: k = 8, and the next column starts at 8 + 4 =
						// 12.
						offset = k + ((frameCount - i) << d);
					}
					// Narrowing to short turns unsigned 2-byte values above 32767 negative.
					fieldValues[j] = (short) value;
				}
				frames[i].offsetX = fieldValues[0];
				frames[i].offsetY = fieldValues[1];
				frames[i].regionX = fieldValues[2];
				frames[i].regionY = fieldValues[3];
				frames[i].width = fieldValues[4];
				frames[i].height = fieldValues[5];
				frames[i].trimX = fieldValues[6];
				frames[i].trimY = fieldValues[7];
				frames[i].sourceWidth = fieldValues[8];
				frames[i].sourceHeight = fieldValues[9];
			}
		} catch (Exception e) {
			frames = null;
		}
		return frames;
	}

	/**
	 * Swaps preloadData into the palette, decodes, then swaps back. The alternate palette is
	 * therefore seen only by this single decode, and the bundle buffer is left as it was.
	 */
	private Image createImage(char resId, byte[] preloadData) {
		selectResource(resId);
		// The low 10 bits index a chunk inside the bundle that selectResource has just made
		// current.
		int childIndex = resId & 1023;
		int offset = offsetOf(childIndex);

		swapPreloadData(data, offset, preloadData);

		Image image = Image.createImage(data, offset, chunkSizes[childIndex]);

		swapPreloadData(data, offset, preloadData);
		return image;
	}

	// Exchanges the PNG palette bytes with preloadData; calling it twice restores both.
	private void swapPreloadData(byte[] buffer, int offset, byte[] preloadData) {
		if (preloadData != null) {
			// The stream starts at the chunk, so paletteOffset is relative to offset.
			DataInputStream resStream = new DataInputStream(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
			try {
				findPalette(resStream);
				for (int j = offset + paletteOffset, n = 0; n < preloadData.length;) {
					byte temp = buffer[j];
					buffer[j++] = preloadData[n];
					preloadData[n++] = temp;
				}
			} catch (Exception e) {
			}
		}
	}

	// Walks the PNG chunks up to PLTE and returns its length (-1 if IEND comes first);
	// paletteOffset ends up at the start of the chunk data.
	private int findPalette(DataInputStream stream) throws IOException {
		int size = -1;
		// Skips the 8-byte PNG signature.
		stream.skip(8);
		paletteOffset = 8;
		while (true) {
			size = stream.readInt();
			int chunk = stream.readInt();
			paletteOffset += 8;
			if (1347179589 == chunk) {
				return size;
			}
			if (1229278788 == chunk) {
				return -1;
			}
			// Skips the chunk's data and its 4-byte CRC.
			stream.skip(size + 4);
			paletteOffset += size + 4;
		}
	}

	/**
	 * The current bundle's chunks, stored back to back, with chunk k starting at the sum of the
	 * sizes before it.
	 */
	private byte[] data;

	private byte[] chunkTypes;

	private int[] chunkSizes;

	/**
	 * Set as a side result of findPalette and read straight afterwards.
	 */
	private int paletteOffset;

	/**
	 * Returns a fresh copy of one chunk, loading its bundle first if needed.
	 */
	public final byte[] readBytes(int id) {
		selectResource(id);
		int childIndex = id & 1023;
		byte[] bytes = new byte[chunkSizes[childIndex]];
		System.arraycopy(data, offsetOf(childIndex), bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * The stream reads the bundle array in place rather than copying it.
	 */
	public final DataInputStream openStream(int id) {
		selectResource(id);
		int childIndex = id & 1023;
		return new DataInputStream(new ByteArrayInputStream(data, offsetOf(childIndex), chunkSizes[childIndex]));
	}

	/**
	 * Linear in k. For example, sizes 10, 20 and 5 give an offset of 30 for k = 2.
	 */
	private int offsetOf(int k) {
		int sum = 0;
		while (--k >= 0) {
			sum += chunkSizes[k];
		}
		return sum;
	}

	/**
	 * -1 means nothing is loaded. Otherwise this holds the bundle id, plus (languageIndex + 1) <<
	 * 10 for localized bundles.
	 */
	private int loadedId = -1;

	private void selectResource(int id) {
		// Ids below 1024 leave the current bundle in place, and negative ids unload it.
		int bundleId = id >> 10;
		if (bundleId != 0) {
			// Skips the reload when the same plain bundle is loaded, or the same locale bundle
			// with an unchanged KeyMap.languageIndex. Locale bundles store (languageIndex + 1) << 10
			// in loadedId, so a change of languageIndex forces a reload.
			if ((loadedId >> 10 != 0 || bundleId != loadedId) && (loadedId >> 10 == 0 || bundleId != (loadedId & 1023) || loadedId >> 10 != KeyMap.languageIndex + 1)) {
				boolean localized = false;
				if (bundleId <= 0) {
					unload();
				} else {
					DataInputStream stream = null;
					try {
						String resSuffix = "";
						// Only these bundles have per-language files. Their suffix comes from
						// KeyMap.languageIndex, and any unlisted index falls back to e.
						switch (bundleId) {
							case 5:
							case 9:
							case 14:
							case 23:
							case 53:
							case 54:
							case 57:
								localized = true;
								break;
						}
						if (localized) {
							switch (KeyMap.languageIndex) {
								case 1:
									resSuffix = "f";
									break;
								case 2:
									resSuffix = "g";
									break;
								case 3:
									resSuffix = "i";
									break;
								case 4:
									resSuffix = "s";
									break;
								default:
									resSuffix = "e";
									break;
							}
						}
						// For example, bundle 9 with languageIndex 2 opens /RP9g, and bundle 7
						// opens /RP7.
						String resName = new StringBuffer().append("/RP").append(bundleId).append(resSuffix).toString();
						stream = new DataInputStream(getClass().getResourceAsStream(resName));
						readResource(stream);
						stream.close();
					} catch (Exception e) {
					}
				}
				// loadedId is recorded even if the load failed, so the next call with the same id
				// does not try again.
				if (localized) {
					loadedId = bundleId + ((KeyMap.languageIndex + 1) << 10);
				} else {
					loadedId = bundleId;
				}
			}
		}
	}

	/**
	 * Drops the loaded bundle and resets loadedId to -1, and always returns false.
	 */
	public final boolean unload() {
		return readResource(null);
	}

	/**
	 * Reads the bundle layout in order: one flag byte, a 2-byte chunk count, the size table, one
	 * byte per chunk, then a 4-byte data length and the data itself. Returns false if reading
	 * throws.
	 */
	private boolean readResource(DataInputStream stream) {
		this.chunkSizes = null;
		this.chunkTypes = null;
		this.data = null;
		if (stream == null) {
			loadedId = -1;
			return false;
		}
		boolean success = true;
		loadedId = 0;
		try {
			// A low bit of 0 gives 2-byte sizes and a low bit of 1 gives 4-byte sizes.
			int sizeWidth = ((stream.read() & 1) + 1) << 1;
			int count = stream.readChar();
			byte[] sizeBytes = new byte[count * sizeWidth];
			stream.readFully(sizeBytes);
			this.chunkSizes = new int[count];
			for (int j = 0, k = 0; k < this.chunkSizes.length; k++) {
				for (int m = sizeWidth - 1; m >= 0; m--) {
					// Sizes are big-endian, so with width 2 the bytes 0x01 0x2C give 300.
					this.chunkSizes[k] |= (255 & sizeBytes[j++]) << (m << 3);
				}
			}
			this.chunkTypes = new byte[count];
			stream.readFully(this.chunkTypes);
			this.data = new byte[stream.readInt()];
			stream.readFully(this.data);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Holds one more entry than there are strings, so string i spans offsets i to i+1.
	 */
	private char[] stringOffsets;

	private byte[] stringData;

	/**
	 * Decodes string index from 1-, 2- and 3-byte UTF-8-style sequences, and returns null if
	 * decoding throws.
	 */
	public final String readString(int index) {
		int start = stringOffsets[index];
		int byteCount = stringOffsets[index + 1] - start;
		// When the first offset is nonzero, two bytes are dropped from each string's length.
		if (stringOffsets[0] != 0) {
			byteCount -= 2;
		}
		String result = null;
		try {
			// One char per byte is the most the text can need, and charCount records how many
			// chars are filled.
			char[] chars = new char[byteCount];
			int charCount = 0;
			byte[] in = stringData;
			int i = start;
			int pos = 0;
			// Copies a leading ASCII run directly, and the switch handles the rest.
			while (pos < chars.length && (0xff & in[i + pos]) <= 127) {
				chars[charCount++] = (char) in[i + pos++];
			}
			while (pos < chars.length) {
				int lead = in[i + pos] & 0xFF;
				int k = lead >> 4;
				switch (k) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						pos++;
						chars[charCount++] = (char) in[i + pos - 1];
						break;
					}
					case 12:
					case 13: {
						pos += 2;
						byte second = in[i + pos - 1];
						// For example, 0xC3 0xA9 gives (3 << 6) | 41 = 0xE9.
						chars[charCount++] = (char) (((lead & 0x1F) << 6) | (second & 63));
						break;
					}
					case 14: {
						pos += 3;
						byte second = in[i + pos - 2];
						byte third = in[i + pos - 1];
						chars[charCount++] = (char) (((lead & 0x0F) << 12) | ((second & 63) << 6) | (third & 63));
						break;
					}
				}
			}
			result = new String(chars, 0, charCount);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Loads a string table: a 2-byte count, then for each string a 2-byte length followed by its
	 * bytes. An id of -1 only clears the table.
	 */
	public final void loadStrings(int id) {
		stringData = null;
		stringOffsets = null;
		if (id == -1) {
			return;
		}
		try {
			DataInputStream stream = openStream(id);
			stringOffsets = new char[stream.readShort() + 1];
			// Subtracts 2 × (count + 1) bytes, which is exactly the count field plus one length
			// field per string.
			stringData = new byte[chunkSizes[id & 1023] - (stringOffsets.length << 1)];
			char currentOffset = 0;
			int i;
			for (i = 0; i < stringOffsets.length - 1; i++) {
				stringOffsets[i] = currentOffset;
				int size = stream.readShort();
				if (size > 0) {
					stream.readFully(stringData, currentOffset, size);
				}
				currentOffset += size;
			}
			stringOffsets[i] = currentOffset;
		} catch (Exception e) {
		}
	}

	/**
	 * When non-null, this table is used in place of the Font. Frames 0, 1 and 2 carry the line
	 * height, the baseline and the missing-glyph advance in sourceHeight. trimX holds each glyph's
	 * character code, and these codes must ascend for getGlyph.
	 */
	private SpriteFrame[] glyphs;

	/**
	 * A sourceHeight of 255 in frame 3 marks an unprepared table, and clearing it makes a second
	 * call do nothing. Each glyph's offsetX/offsetY pair is added as a 16-bit step to a running
	 * code, which is stored in trimX, and trimX/trimY move into offsetX/offsetY. For example,
	 * steps of 65 and then 1 give codes 65 and 66.
	 */
	public final void setGlyphs(SpriteFrame[] frames) {
		glyphs = frames;
		if (glyphs != null) {
			if (glyphs[3].sourceHeight == 255) {
				glyphs[3].sourceHeight = (short) 0;
				short code = 0;
				for (int i = 0; i < glyphs.length; i++) {
					SpriteFrame glyph = glyphs[i];
					int highByte = glyph.offsetX;
					int lowByte = glyph.offsetY;
					code = (short) (code + (highByte << 8) + (lowByte & 255));
					glyph.offsetX = glyph.trimX;
					glyph.offsetY = glyph.trimY;
					glyph.trimX = code;
				}
			}
		}
	}

	private byte[] fontStyles;

	/**
	 * Switches to Font drawing. Each style byte keeps its face bits under 96, its style bits under
	 * 7 and its size bits under 24, and styleIndex must be 0-5.
	 */
	public final void setFontStyle(int styleIndex) {
		glyphs = null;
		if (fontStyles == null) {
			fontStyles = new byte[] { 8, 0, 16, 9, 1, 17 };
		}

		byte fontStyle = fontStyles[styleIndex];
		font = Font.getFont(fontStyle & 96, fontStyle & 7, fontStyle & 24);
	}

	private char[] charBuffer;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * The buffer only ever grows, and all measuring and drawing calls share it.
	 */
	private void ensureCharBuffer(int size) {
		if (charBuffer == null || charBuffer.length < size) {
			charBuffer = new char[size];
		}
	}

	public final int stringWidth(StringBuffer s) {
		int count = s.length();
		ensureCharBuffer(count);
		for (int i = 0; i < count; i++) {
			charBuffer[i] = s.charAt(i);
		}
		return measureChars(charBuffer, 0, count);
	}

	public final int stringWidth(String s) {
		int count = s.length();
		ensureCharBuffer(count);
		for (int i = 0; i < count; i++) {
			charBuffer[i] = s.charAt(i);
		}
		return measureChars(charBuffer, 0, count);
	}

	public final int charWidth(char ch) {
		ensureCharBuffer(1);
		charBuffer[0] = ch;
		return measureChars(charBuffer, 0, 1);
	}

	/**
	 * In glyph mode, sums each glyph's sourceWidth, using glyphs[2].sourceHeight for characters
	 * that have no glyph. Otherwise the Font measures the text.
	 */
	private int measureChars(char[] chars, int offset, int length) {
		if (glyphs != null) {
			int width = 0;
			for (int i = offset; i < length; i++) {
				SpriteFrame f = getGlyph(chars[i]);
				width += (f == null ? glyphs[2].sourceHeight : f.sourceWidth);
			}
			return width;
		} else if (length == 0) {
			return 0;
		}
		return font.charsWidth(chars, 0, length);
	}

	/**
	 * Binary search over the codes that setGlyphs stored in trimX. Returns null when a character
	 * has no glyph.
	 */
	private SpriteFrame getGlyph(char ch) {
		int lo = 0;
		int hi = glyphs.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >> 1;
			char midVal = (char) glyphs[mid].trimX;
			if (midVal < ch) {
				lo = mid + 1;
			} else if (midVal > ch) {
				hi = mid - 1;
			} else {
				return glyphs[mid];
			}
		}
		return null;
	}

	public final int getFontHeight() {
		if (glyphs != null) {
			return glyphs[0].sourceHeight;
		}

		return font.getHeight();
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawStringRange(g, s, 0, s.length(), x, y, anchor);
	}

	/**
	 * start and length index into text, and the chars are copied into charBuffer before drawing.
	 */
	public final void drawStringRange(Graphics g, String text, int start, int length, int x, int y, int anchor) {
		ensureCharBuffer(length);
		for (int i = 0; i < length; i++) {
			charBuffer[i] = text.charAt(start + i);
		}
		drawChars(g, charBuffer, 0, length, x, y, anchor);
	}

	public final void drawStringBuffer(Graphics g, StringBuffer s, int x, int y, int anchor) {
		int count = s.length();
		ensureCharBuffer(count);
		s.getChars(0, count, charBuffer, 0);
		drawChars(g, charBuffer, 0, count, x, y, anchor);
	}

	/**
	 * Turns the anchor into a top-left origin, then draws glyph by glyph or with a single
	 * drawChars call.
	 */
	private void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
		if ((anchor & Graphics.BASELINE) != 0) {
			y -= (glyphs != null ? glyphs[1].sourceHeight : font.getBaselinePosition());
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getFontHeight();
		}
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			// HCENTER is 1, so centred text moves back by half its width and RIGHT text by all of
			// it. For example, a width of 40 centred at x = 64 starts at 44.
			x -= measureChars(chars, 0, length) >> (anchor & Graphics.HCENTER);
		}

		if (glyphs != null) {
			SpriteFrame f;
			for (int i = offset; i < length; i++) {
				if ((f = getGlyph(chars[i])) != null) {
					f.draw(g, x, y, 0);
					x += f.sourceWidth;
				} else {
					x += glyphs[2].sourceHeight;
				}
			}
		} else if (length != 0) {
			// Compares by reference and sets the font only when it differs.
			if (g.getFont() != font) {
				g.setFont(font);
			}
			g.drawChars(chars, 0, length, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	// Device key code for each key slot; negative codes are navigation and soft keys.
	private static final int[] keyMap = new int[64];
	static {
		keyMap[1] = -1;
		keyMap[2] = -3;
		keyMap[3] = Canvas.KEY_POUND;
		keyMap[4] = -8;
		keyMap[5] = -4;
		keyMap[6] = -2;
		keyMap[8] = -5;
		keyMap[10] = Canvas.KEY_STAR;
		keyMap[15] = -11;
		{
			// Slots 16-25 map to digit keys 0-9.
			for (int digit = 0; digit < 10; digit++) {
				keyMap[16 + digit] = Canvas.KEY_NUM0 + digit;
			}
		}
		keyMap[27] = -6;
		keyMap[29] = -7;
	}

	/**
	 * Per slot, bits 0-5 count presses, bit 6 marks the key as held and bit 7 marks a release. Key
	 * events write into prevKeyState, and the game reads keyState.
	 */
	private byte[] keyState = new byte[64];
	private byte[] prevKeyState = new byte[64];
	private boolean anyKeyPressed;
	private boolean prevAnyKeyPressed;

	/**
	 * Call once per frame before reading keys. The array that key events filled becomes keyState,
	 * and the new filling array keeps only the held bits, so counts restart at 0. A slot pressed
	 * this frame reads as down even if it was released again.
	 */
	public final void swapKeyStates() {
		byte[] tmp = keyState;
		this.keyState = prevKeyState;
		prevKeyState = tmp;
		for (int i = 0; i < 64; i++) {
			prevKeyState[i] = (byte) (keyState[i] & 64);
			if ((keyState[i] & 63) != 0) {
				keyState[i] |= 64;
			}
		}

		// anyKeyPressed collects events for the next frame, while wasAnyKeyPressed reports the
		// frame that just closed.
		prevAnyKeyPressed = anyKeyPressed;
		anyKeyPressed = false;
	}

	/**
	 * Keys still held get only a release mark (-128), so after the next swap they read neither as
	 * held nor as pressed.
	 */
	public final void resetKeys() {
		for (int i = 1; i < keyState.length; i++) {
			if ((keyState[i] & 64) != 0) {
				prevKeyState[i] = -128;
			} else {
				prevKeyState[i] = 0;
			}
			keyState[i] = 0;
		}

		anyKeyPressed = false;
		prevAnyKeyPressed = false;
	}

	public final boolean wasKeyPressed(byte key) {
		return checkKeyBit(key, (byte) 63);
	}

	public final boolean isKeyDown(byte key) {
		return checkKeyBit(key, (byte) 64);
	}

	/**
	 * Keys outside the range 1 to 63 read as not set.
	 */
	private boolean checkKeyBit(byte key, byte bit) {
		int k = key;
		if (key != 0 && k < keyState.length && k >= 0) {
			if (k < 0) {
				k = 63 - k;
			}
		} else {
			k = -1;
		}
		byte bits = 0;
		if (k >= 0) {
			bits = keyState[k];
		}
		if ((bits & bit) != 0) {
			return true;
		}
		return false;
	}

	public final boolean wasAnyKeyPressed() {
		return prevAnyKeyPressed;
	}

	protected void keyPressed(int k) {
		setKeyState(k, true);
		super.keyPressed(k);
	}

	protected void keyReleased(int k) {
		setKeyState(k, false);
		super.keyReleased(k);
	}

	protected void keyRepeated(int k) {
		super.keyRepeated(k);
	}

	/**
	 * Updates every slot whose code matches. The count stops at 63, and a release is stored only
	 * for a slot already marked held. Code 0 is ignored, while an unmapped code still sets
	 * anyKeyPressed on a press.
	 */
	private void setKeyState(int k, boolean pressed) {
		if (k == 0) {
			return;
		}
		if (pressed) {
			anyKeyPressed = true;
		}
		for (int i = 1; i < 64; i++) {
			if (keyMap[i] == k) {
				if (pressed) {
					anyKeyPressed = true;
				}
				byte count = (byte) (prevKeyState[i] & 63);
				if (pressed) {
					if (count < 63) {
						count++;
					}
					prevKeyState[i] = (byte) (64 | count);
				} else if ((prevKeyState[i] & 64) != 0) {
					prevKeyState[i] = (byte) (-128 | count);
				}
			}
		}
	}

	/**
	 * Values are in milliseconds. frameTime is clamped to maxFrameTime, and a short frame is
	 * padded up to targetFrameTime.
	 */
	private int frameTime = 10;
	private int targetFrameTime = 10;
	private int maxFrameTime = 100;

	public final void setMaxFrameTime(int maxTime) {
		maxFrameTime = maxTime;
	}

	public final void resetFrameTime() {
		targetFrameTime = 10;
	}

	public final int getFrameTime() {
		return frameTime;
	}

	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetY;

	public final void clipToScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * When the screen has an offset, a negative clipY moves to 0 and a clip running past
	 * screenHeight is cut short.
	 */
	public final void setClipRect(Graphics g, int clipX, int clipY, int w, int h) {
		if ((offsetX | offsetY) != 0) {
			int ox = 128 - screenWidth;
			if (ox > 0) {
				w = 128 - ox;
			}
			if (clipY < 0) {
				h += clipY;
				clipY = 0;
			}
			int oy = clipY + h - screenHeight;
			if (oy > 0) {
				h -= oy;
			}
		}
		g.setClip(clipX, clipY, w, h);
	}

	public MIDlet midlet;

	private Thread thread;

	private long lastFrameTime;

	/**
	 * Receives lifecycle states: 0 when the loop starts, 1 on hide, 2 on show, 3 to destroy and 5
	 * after a resume. States 0-2 force a redraw, reset timing and clear keys, and state 3 notifies
	 * the MIDlet only once.
	 */
	public void onLifecycle(int state) {
		if (state == 3) {
			if (destroyed) {
				return;
			}
			destroyed = true;
			midlet.notifyDestroyed();
		}

		if (state == 0 || state == 1 || state == 2) {
			dirty = true;
			resetTiming = true;
			resetKeys();
		}
	}

	public final void hideNotify() {
		notifyState(1);
	}

	/**
	 * Only the first show starts the game thread.
	 */
	public final void showNotify() {
		notifyState(2);
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	private volatile boolean wasDirty;

	private volatile boolean dirty;

	private volatile boolean started;

	private volatile boolean destroyed;

	private volatile long pendingStateTime;

	private volatile int pendingState = -1;

	private int state = 2;

	/**
	 * State 3 acts at once. States 1 and 2 are queued with a timestamp, but are dropped before run
	 * has started, and other values are ignored.
	 */
	public final void notifyState(int state) {
		if (destroyed) {
			return;
		}
		if (state == 3) {
			onLifecycle(state);
		} else {
			if (!started) {
				return;
			}
			if (state == 1 || state == 2) {
				pendingState = state;
				pendingStateTime = System.currentTimeMillis();
			}
		}
	}

	private boolean resetTiming;

	public void run() {
		started = true;
		onLifecycle(0);

		Graphics g;
		while (!destroyed) {
			// Any queued state first stops sounds and enters state 1. A queued hide is then
			// consumed, while a queued show waits out its delay before states 2 and 5 are raised.
			while (pendingState != -1) {
				if (state != 1) {
					SoundManager.stopSounds();
					onLifecycle(state = 1);
				}
				if (pendingState == 1) {
					pendingState = -1;
				}
				// Resume only after the screen has stayed shown for a moment.
				while (pendingState == 2 && isShown()) {
					if ((int) (System.currentTimeMillis() - pendingStateTime) < 750) {
						try {
							Thread.sleep(250);
							Thread.yield();
						} catch (Exception e) {
						}
					} else if (pendingState == 2) {
						pendingState = -1;
						SoundManager.stopSounds();
						onLifecycle(state = 2);
						onLifecycle(5);
						break;
					}
				}
			}

			if (isShown()) {
				long time = System.currentTimeMillis();
				// The first frame after a reset reports targetFrameTime instead of the gap since
				// the last frame.
				if (resetTiming) {
					resetTiming = false;
					frameTime = targetFrameTime;
				} else {
					int cycleTime = (int) (time - lastFrameTime);
					// A clock that runs backwards or a long stall counts as maxFrameTime, so a 300
					// ms gap reports 100 by default.
					if (cycleTime > maxFrameTime || cycleTime < 0) {
						cycleTime = maxFrameTime;
					}
					frameTime = cycleTime;

					// The sleep lasts at least 10 ms, but the frame is counted as exactly the
					// target. For example, with a target of 10 and a measured 4, frameTime becomes
					// 10 and time advances by 6.
					if (frameTime < targetFrameTime) {
						int sleepTime = targetFrameTime - frameTime;
						if (sleepTime < 10) {
							sleepTime = 10;
						}
						int remaining = targetFrameTime - frameTime;
						frameTime = frameTime + remaining;
						time += remaining;
						try {
							Thread.sleep(sleepTime);
						} catch (Exception e) {
						}
					}
				}
				lastFrameTime = time;

				update();

				// update may have destroyed the screen, so the loop stops before drawing.
				if (destroyed) {
					return;
				}
				if (destroyed) {
					return;
				}

				if (isShown()) {
					// If no Graphics is available, dirty is set again so the next frame redraws.
					wasDirty = dirty;
					dirty = false;
					g = getGraphics();
					if (g == null) {
						dirty = true;
					} else {
						// Border bars are drawn only on dirty frames, and drawing is then shifted
						// by the offset.
						if (128 != screenWidth || 128 != screenHeight) {

							if (wasDirty) {
								// Bar sizes round up, so a 120-high screen gives 9 >>> 1 = 4.
								int hbarHeight = (128 - screenHeight + 1) >>> 1;
								g.setColor(0x000000);
								if (hbarHeight > 0) {
									if (offsetY > 0) {
										g.fillRect(0, 0, 128, offsetY);
									}
									g.fillRect(0, 128 - hbarHeight, 128, hbarHeight);
								}
								int vbarWidth = (128 - screenWidth + 1) >>> 1;
								if (vbarWidth > 0) {
									if (offsetX > 0) {
										g.fillRect(0, offsetY, offsetX, screenHeight);
									}
									g.fillRect(128 - vbarWidth, offsetY, vbarWidth, screenHeight);
								}
							}
							g.translate(offsetX, offsetY);
						}
						clipToScreen(g);
						render(g);
					}
					flushGraphics();
				}
			} else {
				try {
					// While hidden, the loop polls every 100 ms and resets timing so that the
					// hidden time is not counted as a frame.
					Thread.sleep(100);
				} catch (Exception e) {
				}
				resetTiming = true;
			}
			Thread.yield();
		}
	}

	public abstract void update();

	public abstract void render(Graphics g);

	/**
	 * Starts dirty so that the first frame draws its borders. The screen stays at 128 by 128,
	 * which leaves both offsets at 0.
	 */
	public GameScreen(MIDlet parent) {
		super(false);
		setFullScreenMode(true);
		this.midlet = parent;
		if ((dirty = true)) {
			screenWidth = 128;
			screenHeight = 128;
			offsetX = offsetY = 0;
			if (offsetX < 0) {
				++offsetX;
			}
			if (offsetY < 0) {
				++offsetY;
			}
			offsetX >>= 1;
			offsetY >>= 1;
		}
	}
}
