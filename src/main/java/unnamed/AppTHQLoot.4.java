package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
	private static int imageIndex;
	private static boolean gameOver;
	private static int cursorX;
	private static int cursorY2;
	private static short[][] bpools;
	private static Image[] images;
	private static byte[] bcbuffer;
	private static byte[] animFrames;
	private static int cameraX3;
	private static boolean cameraLocked;
	private static boolean audioLoaded;
	private static int menuIndex;
	private static boolean finished;
	private static Actor[] sprites = new Actor[34];
	private static DataInputStream dataStream;
	private static long startTime;
	private static int stage;
	private static Thread[] threads;
	private static boolean[] dirty = new boolean[3];
	private static int bufferSize;
	private static Clock timer;
	private static long lastTickTime;
	private static int frameTicks;
	private static byte[] downBits;
	private static int viewX;
	private static int lastInputX;
	private static int viewY;
	private static int mode;
	private static String cachedText;
	static AppTHQLoot instance;
	private static byte[] saveBuffer;
	private static Graphics screenGraphics;
	private static Font[] fonts;
	private static char[] charBuffer;
	private static byte[][] fontInfo;
	private static boolean keyStoreOpen;
	private static int[] intData;
	private static int pendingCount;
	private static int[] sineTable = new int[129];
	static String currentText;
	private static int cellScale;
	private static int zoom;
	private static String[] texts = new String[337];
	private static int[] counters;
	private static byte[][] imageInfo;
	private static byte[][] palettes;
	private static byte[][] actionBits;

	private static Image frameImage(int i1, int i2) {
		int a1 = frameImageIndex(bpools[i1], 0);
		return images[a1];
	}

	private static void loadOutfits() {
		try {
			bpools = new short[79][];
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(resolvePath("/outfits")));
			stream.skipBytes(3);
			cameraX3 = stream.readUnsignedShort();
			imageInfo = new byte[cameraX3][];
			animFrames = new byte[cameraX3];
			images = new Image[cameraX3];
			for (int i = 0; i < cameraX3; i++) {
				byte[] buf = new byte[5];
				// Bytes 0 and 1 are left empty here; they receive the palette index from each
				// outfit header, and bytes 3 and 4 hold the group kind.
				readFully(stream, buf, 2, 3);
				imageInfo[i] = buf;
			}
			int outfitCount = stream.readUnsignedShort();
			stream.readByte();
			for (int i = 0; i < outfitCount; i++) {
				byte[] buf = new byte[14];
				readFully(stream, buf, 0, 14);
				int count1 = stream.readUnsignedShort();
				// Each frame contributes 4 shorts of 2 bytes, so count1 frames need count1*8
				// bytes; e.g. 3 frames read 24 bytes.
				byte[] buf1 = new byte[count1 * 4 << 1];
				readFully(stream, buf1, 0, count1 * 4 << 1);
				int count2;
				byte[] buf2 = new byte[(count2 = stream.readUnsignedShort()) << 1];
				readFully(stream, buf2, 0, count2 << 1);
				// layout: 7 header values, frame count, 4 values per frame, image count, image indices
				short[] ss = new short[8 + count1 * 4 + 1 + count2];
				bpools[i] = ss;
				for (int k = 0; k < 7; k++) {
					ss[k] = readShort(buf, k << 1);
				}
				ss[7] = (short) count1;
				for (int k = 0; k < count1 * 4; k++) {
					ss[k + 8] = readShort(buf1, k << 1);
				}
				ss[8 + count1 * 4] = (short) count2;
				for (int k = 0; k < count2; k++) {
					ss[8 + count1 * 4 + 1 + k] = readShort(buf2, k << 1);
				}
				// Every image used by this outfit takes the outfit's first two header bytes as its
				// palette index, so a later outfit sharing an image overwrites the earlier value.
				int frameCount = frameCountOf(i);
				for (int k = 0; k < frameCount; k++) {
					int entry = frameImageIndex(ss, k);
					imageInfo[entry][0] = buf[0];
					imageInfo[entry][1] = buf[1];
				}
			}
			int paletteCount;
			palettes = new byte[paletteCount = stream.readUnsignedShort()][];
			actionBits = new byte[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int size;
				byte[] buf = new byte[size = stream.readUnsignedShort() * 3];
				readFully(stream, buf, 0, size);
				palettes[i] = buf;
				int actionSize;
				if ((actionSize = stream.readUnsignedShort()) > 0) {
					byte[] buf1 = new byte[actionSize];
					readFully(stream, buf1, 0, actionSize);
					actionBits[i] = buf1;
				}
			}
			stream.close();
		} catch (Exception e1) {}
	}

	private static boolean finishLoading() {
		// Decodes until one image is actually created or every entry has been visited.
		for (boolean done = false; imageIndex < cameraX3 && !done;) {
			done = loadNextImage();
		}
		if (imageIndex == cameraX3) {
			try {
				dataStream.close();
			} catch (Exception e1) {}
			dataStream = null;
			return true;
		} else return false;
	}

	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			if (dataStream == null) {
				dataStream = new DataInputStream(instance.getClass().getResourceAsStream(resolvePath("/images")));
				dataStream.skipBytes(5);
			}
			int outfitKind = readOutfitKind(imageIndex);
			// Images of one kind share a single pixel block in the stream; a change of kind means
			// a new block starts.
			if (imageIndex != 0 && outfitKind != readOutfitKind(imageIndex - 1)) {
				gameOver = false;
				// The previous block was never read into memory, so its header and bytes must be
				// consumed to keep the stream aligned with the next block.
				if (cameraLocked) {
					// skip the pixel data of the previous group that was never decoded
					cursorX = dataStream.readUnsignedShort();
					cursorY2 = dataStream.readUnsignedShort();
					int size = cursorX * cursorY2;
					dataStream.skipBytes(size);
				}
				cameraLocked = true;
			}
			// When an earlier image of the same kind was decoded, its pixels are still in
			// saveBuffer and the stream has already moved past them, so no read is needed.
			boolean hasLoadedAbove = hasLoadedAbove(outfitKind, imageIndex);
			if (animFrames[imageIndex] == 1 && images[imageIndex] == null) {
				cameraLocked = false;
				Image[] imgs = images;
				int idx = imageIndex;
				boolean z2 = hasLoadedAbove;
				byte[] bs;
				int paletteIndex = ((bs = imageInfo[imageIndex])[0] & 255) << 8 | bs[1] & 255;
				int kind = bs[2] & 255;
				// Only the first decoded image of a group reads the block; cameraLocked is cleared
				// so the skip above does not run for it.
				if (!z2) {
					cursorX = dataStream.readUnsignedShort();
					cursorY2 = dataStream.readUnsignedShort();
					gameOver = true;
					saveBuffer = bcbuffer;
					readFully(dataStream, saveBuffer, 0, cursorX * cursorY2);
				}
				byte[] bs1 = palettes[paletteIndex];
				byte[] bs2 = actionBits[paletteIndex];
				byte[] saveBuf = saveBuffer;
				int cw = cursorX;
				int ch = cursorY2;
				int i3 = kind;
				byte[] bs3 = bs2;
				byte[] bs4 = bs1;
				int i4 = ch;
				int i5 = cw;
				boolean rotated = decodeImagePixels(intData, saveBuf, i5, i4, bs4, bs3, i3);
				// A rotated decode swaps width and height; alpha is requested only when action
				// bits exist for the palette.
				Image image = Image.createRGBImage(intData, rotated ? i4 : i5,
						rotated ? i5 : i4, bs3 != null);
				counters[1]++;
				imgs[idx] = image;
				loaded = true;
			}
		} catch (Exception e1) {}
		// The index advances even when an image is skipped or decoding throws, so loading always
		// progresses and ends at cameraX3.
		imageIndex++;
		return loaded;
	}

	private static boolean hasLoadedAbove(int mode, int idx) {
		// Walks back only while the current block's pixels are held and the previous entries share
		// the same kind.
		for (; gameOver && idx > 0; idx--) {
			if (!(mode == readOutfitKind(idx - 1))) break;
			if (images[idx - 1] != null) return true;
		}
		return false;
	}

	private static int readOutfitKind(int i) {
		byte[] bs;
		return ((bs = imageInfo[i])[3] & 255) << 8 | bs[4] & 255;
	}

	private static int frameCountOf(int i) {
		// This reads the image count that follows the 4-short frame records, not the frame count
		// at slot 7.
		return bpools[i][8 + ((bpools[i][7] & 0xffff) << 2)];
	}

	private static final int frameImageIndex(short[] ss, int index) {
		int i2 = 8 + ((ss[7] & 0xffff) << 2);
		// The index wraps modulo the stored image count, so any non-negative frame number is
		// valid; a count of zero would divide by zero.
		return ss[i2 + 1 + index % ss[i2]];
	}

	private static void drawFrame(Graphics graphics, int frame, int x, int y, int tick) {
		short[] ss = bpools[frame];
		int dx = x + ss[3];
		int dy = y + ss[4];
		int clipW = ss[5] & 0xffff;
		int clipH = ss[6] & 0xffff;
		short flags = ss[1];
		int count = ss[7] & 0xffff;
		short period;
		// bit 0x80 means the frame period is given in tens
		int period2 = ((period = ss[2]) & 128) != 0
				? (period & 127) * 10
				: period & 127;
		int index2 = tick;
		short s2 = 0;
		if (count > 0) {
			// Frame records start at slot 8, 4 shorts each; e.g. tick 25, period 10, 3 frames
			// selects record 2 at slot 16.
			int i12 = 8 + (tick / period2 % count << 2);
			s2 = ss[i12 + 1];
			dx += ss[i12 + 2];
			dy += ss[i12 + 3];
			index2 = ss[i12 + 0] & 0xffff;
		}
		int i12 = 1;
		Image image = null;
		// More than one image listed (length beyond 8+4*count+1+1) means each frame has its own
		// image, so no cell cutting is done.
		if (ss.length > (count << 2) + 13) {
			i12 = 0;
		} else {
			int width = (image = images[frameImageIndex(ss, 0)]).getWidth();
			int height = image.getHeight();
			// A single image no larger than the cell in either orientation, or an unset cell size,
			// is drawn whole.
			if (clipW == 0 || clipH == 0 || width <= clipW && height <= clipH
					|| height <= clipW && width <= clipH) i12 = 0;
		}
		if (i12 != 0) {
			// the image is a sheet of cells; draw the cell for this frame
			if ((flags & 8) > 0) dx -= clipW;
			else if ((flags & 1) > 0) dx -= clipW >> 1;
			if ((flags & 32) > 0) dy -= clipH;
			else if ((flags & 2) > 0) dy -= clipH >> 1;
			short s3 = s2;
			int i13 = index2;
			Image image1 = image;
			int i14 = clipH;
			int i15 = clipW;
			int i16 = dy;
			int i17 = dx;
			Graphics graphics1 = graphics;
			int width = image1.getWidth();
			int i18;
			// Cells per row is the sheet width divided by cell width, at least 1; e.g. width 96
			// and cell 32 gives 3, so cell 4 is at column 1, row 1.
			int i19 = (i18 = i15 > width ? i15 : width) / i15;
			drawRegion(graphics1, image1, i13 % i19 * i15,
					i13 / i19 * i14, i15, i14, s3,
					i17, i16, 20);
		} else {
			image = images[frameImageIndex(ss, index2)];
			if (s2 == 0) graphics.drawImage(image, dx, dy, flags);
			else {
				short s3 = s2;
				short s4 = flags;
				int i13 = dy;
				int i14 = dx;
				Image image2 = image;
				drawRegion(graphics, image2, 0, 0, image2.getWidth(),
						image2.getHeight(), s3, i14, i13, s4);
			}
		}
	}

	private static void initFont(int index, int color) {
		byte[] bs;
		(bs = new byte[7])[0] = 0;
		bs[1] = 0;
		bs[2] = (byte) (color >> 16);
		bs[3] = (byte) (color >> 8);
		bs[4] = (byte) color;
		bs[5] = 0;
		bs[6] = 0;
		fontInfo[index] = bs;
		fonts[index] = Font.getFont(0, 0, 0);
	}

	private static int getFontSpacing(int i1, int i2) {
		return fontInfo[i1][14];
	}

	private static int drawString(int index, String text, int x, int y, int align) {
		Graphics screen = screenGraphics;
		int i5 = align;
		int i6 = y;
		int i7 = x;
		String s1 = text;
		Graphics graphics = screen;
		return drawText(index, graphics, s1, 0, s1.length(), i7, i6, i5);
	}

	private static int drawText(int index, Graphics graphics, Object o, int offset,
				int count, int x, int y, int flags) {
		if (fontInfo[index][0] == 0) {
			int i7 = flags;
			int i8 = y;
			int i9 = x;
			int i10 = count;
			int i11 = offset;
			Object o1 = o;
			Graphics graphics1 = graphics;
			int i12 = index;
			if (i10 == 0) return 0;
			byte[] bs = fontInfo[i12];
			drawColor(graphics1, (bs[2] & 255) << 16 | (bs[3] & 255) << 8 | bs[4] & 255);
			Font font = fonts[i12];
			graphics1.setFont(font);
			if ((i7 & 2) != 0) {
				// vertical centering: shift up by half the font height and anchor at the top
				i7 = (i7 ^ 2) | 16;
				i8 -= getFontHeight(i12) / 2;
			}
			int i13 = i8 + bs[6];
			boolean z = o1 instanceof String;
			byte b2;
			if ((b2 = bs[5]) != 0) {
				int i14 = i9;
				for (; i10 > 0; i10--) {
					char c1 = z
							? ((String) o1).charAt(i11)
							: ((char[]) o1)[i11];
					graphics1.drawChar(c1, i9, i13, i7);
					i9 += font.charWidth(c1) + b2;
					i11++;
				}
				// The trailing spacing after the last character is not counted in the width.
				return i9 - i14 - b2;
			} else if (z) {
				String s = (String) o1;
				// The buffer only grows and keeps at least 1000 chars, so short strings never
				// cause a reallocation.
				if (charBuffer == null || charBuffer.length < s.length()) charBuffer = new char[max(1000, s.length())];
				s.getChars(0, s.length(), charBuffer, 0);
				graphics1.drawChars(charBuffer, i11, i10, i9, i13, i7);
				return font.substringWidth(s, i11, i10);
			} else {
				char[] cs = (char[]) o1;
				graphics1.drawChars(cs, i11, i10, i9, i13, i7);
				return font.charsWidth(cs, i11, i10);
			}
		} else return 0;
	}

	private static int charWidth2(int i1, char c1) {
		if (fontInfo[i1][0] == 0) return fonts[i1].charWidth(c1);
		else return 0;
	}

	private static int textWidth(int i1, Object o) {
		if (o instanceof String) {
			return measureText(i1, o, 0, ((String) o).length());
		} else return measureText(i1, o, 0, ((char[]) o).length);
	}

	private static int measureText(int i1, Object o, int offset, int count) {
		if (fontInfo[i1][0] == 0) {
			if (count == 0) return 0;
			else {
				boolean z = o instanceof String;
				int end = offset + count;
				// skip leading {...} markup groups
				boolean inBrace = (z
						? ((String) o).charAt(offset)
						: ((char[]) o)[offset]) == '{';
				// Each {...} group at the start is skipped; an unclosed brace reads past end and
				// throws when it reaches the array or string length.
				while (offset < end && inBrace) {
					offset++;
					inBrace = (z
							? ((String) o).charAt(offset)
							: ((char[]) o)[offset]) != '}';
					if (!inBrace && ++offset < end) {
						inBrace = (z
								? ((String) o).charAt(offset)
								: ((char[]) o)[offset]) == '{';
					}
				}
				int len = end - offset;
				int substringWidth;
				// One trailing space is left out of the measured width.
				if ((z
						? ((String) o).charAt(offset + len - 1)
						: ((char[]) o)[offset + len - 1]) == 32)
					len--;
				byte b2 = fontInfo[i1][5];
				if (o instanceof String)
					substringWidth = fonts[i1].substringWidth((String) o, offset, len);
				else substringWidth = fonts[i1].charsWidth((char[]) o, offset, len);
				// Extra spacing is added between characters only, len-1 times.
				return substringWidth + b2 * (len - 1);
			}
		} else return 0;
	}

	static final int getFontHeight(int i1) {
		if (fontInfo[i1][0] == 0) {
			Font font = fonts[i1];
			return font.getHeight();
		} else return 0;
	}

	private static void nextStage() {
		byte[] bs; byte[] bs1;
		do {
			stage++;
			menuIndex = 0;
			if (stage >= 5) {
				stage = -1;
				cachedText = null;
				markDirty(true);
				return;
			}
		} while (fontInfo[stage][0] != 1
				|| frameImage((bs = fontInfo[stage])[7] & 255
						| (bs[8] & 255) << 8, 0) == null
				|| frameImage((bs1 = fontInfo[stage])[10] & 255
						| (bs1[11] & 255) << 8, 0) == null);
		cachedText = (new StringBuffer()).toString();
	}

	private static boolean isKeyHeld(int i1) {
		// Key codes outside -255..255 are never held; masking with 511 maps negative codes to bit
		// positions 256..511 of the 64-byte table.
		if (!(i1 < -255 || i1 > 255))
			if ((downBits[(i1 & 511) >> 3] & 1 << (i1 & 7)) != 0) return true;
			else return false;
		else return false;
	}

	private static boolean isFlagSet(int i1) {
		// Bits of lastTickTime are used as 64 one-bit flags, so i1 must be in 0..63.
		if ((lastTickTime & 1L << i1) > 0L) return true;
		else return false;
	}

	private static void clearFlag(int i1) {
		lastTickTime &= ~(1L << i1);
	}

	private static void clearKey(int i1) {
		if (!(i1 < -255 || i1 > 255)) downBits[(i1 & 511) >> 3] &= ~(1 << (i1 & 7));
	}

	private static void resetFlags2() {
		lastTickTime = 0L;
	}

	private static void clearKeys() {
		int i1 = 64;
		while (--i1 >= 0)
			downBits[i1] = 0;
	}

	static final int getScrollX() {
		return viewX;
	}

	static final int getSignedScroll(int i1, int i2) {
		int elapsed = timer.now();
		int vx = viewX;
		int vy = viewY;
		if (i1 == vx && (vx < vy || elapsed - vx < 800)) return -vx;
		else return vx;
	}

}
