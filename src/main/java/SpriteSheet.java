/*
 * Draws sprites from one image. load reads a little-endian binary of cells (source rectangles),
 * frames (placed, transformed cells) and animations (frame lists). drawFrameAt picks a frame, and
 * drawFrame clips to each part and draws the whole image, mirrored or rotated when needed. The
 * image is created on the first draw.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵表类，加载精灵数据并在场景中绘制角色。
 */
public class SpriteSheet {
	public Image image;
	public byte[][] frameData;
	public byte[] cellData;
	public byte[][] animData;

	public String path;

	public SpriteSheet(String path) {
		this.path = path;
	}

	 /**
	  * Cells are 6 bytes: two-byte x and y, then width and height. Frame parts are 7 bytes, with
	  * the cell index first and transform bits last. Animation entries are 4 bytes, starting with
	  * a frame index; two two-byte values before each count are dropped.
	  */
	 public void load(InputStream stream) {
		    int cellCount = readValue(stream, 2);
		    cellData = new byte[cellCount * 6];
		    readBytes(stream, cellData, 0, cellCount * 6);
		    
		    frameData = new byte[readValue(stream, 2)][];
		    for (int i = 0; i < frameData.length; ++i) {

		      int number = readValue(stream, 1);
		      frameData[i] = new byte[number * 7];
		      readBytes(stream, frameData[i], 0, number * 7);
		    }
		    animData = new byte[readValue(stream, 1)][];
		    for (int i = 0; i < animData.length; ++i) {
		      readValue(stream, 2);
		      readValue(stream, 2);
		      int number = readValue(stream, 1);
		      animData[i] = new byte[number * 4];
		      readBytes(stream, animData[i], 0, number * 4);
		    }
		  }

	public static int readBytes(InputStream s, byte[] output, int offset, int count) {
		try {
			for (int i = 0; i < count; i++) {
				output[offset + i] = (byte) s.read();
			}
			return count;
		} catch (Exception e) {
			return -1;  
		}
	}

	  /**
	   * Little-endian: bytes 0x34 then 0x12 give 0x1234, or 4660.
	   */
	  public int readValue(InputStream stream, int len) {
		  int result;
		  try {
		    result = stream.read();
		    if (len > 1) result += (stream.read() << 8);
		    if (len > 2) result += (stream.read() << 16);
		    if (len > 3) result += (stream.read() << 24);
		  } catch (Exception e) {
		    result = -1;  
		  }
		  return result; 
		}

	public void drawFrame(int x, int y, boolean facingLeft, boolean flip,
			int frame, Graphics g) {
		if (image == null) {
			try {
				image = Image.createImage(path);
			} catch (Exception ex) {
				System.out.println("null");
			}
		}

		// A copy, because mirrored parts have their offsets at +2 and +4 raised by the cell size,
		// which would otherwise alter frameData for later draws.
		byte[] frameParts = new byte[frameData[frame].length];
		System.arraycopy(frameData[frame], 0, frameParts, 0,
				frameData[frame].length);

		int imgW = image.getWidth();

		int imgH = image.getHeight();

		for (int i = 0; i < frameParts.length; i += 7) {

			int cellIndex = combineBytes(frameParts[i], frameParts[i + 1]);
			int k = cellIndex * 6;
			int trans = frameParts[i + 6];

			int x1 = combineBytes(cellData[k], cellData[k + 1]);
			int y1 = combineBytes(cellData[k + 2], cellData[k + 3]);
			int w = cellData[k + 4] & 0xFF;
			int h = cellData[k + 5] & 0xFF;

			// Cells past the image edge are cut to fit; one fully outside gets a size of zero or
			// less and is skipped.
			if (x1 + w > imgW) {
				w = imgW - x1;
			}
			if (y1 + h > imgH) {
				h = imgH - y1;
			}
			if ((w > 0) && (h > 0)) {
				int xd = x;
				int yd = y;
				
				if ((trans & 0x1) != 0) {
					
					frameParts[i + 2] += w;
				}
				if ((trans & 0x2) != 0) {
					
					frameParts[i + 4] += h;
				}

				
				// When facingLeft is false the part is mirrored: its offset is taken to the left
				// of x and the mirror bit is toggled.
				if (!facingLeft) {
					xd -= frameParts[i + 2];
					trans = trans ^ 0x1;
					
				} else {
					xd += frameParts[i + 2];
				}

				
				if (flip) {
					yd -= frameParts[i + 4];
					trans = trans ^ 0x2;
				} else {
					yd += frameParts[i + 4];
				}

				int cw;
				int ch;
				if ((trans & 0x4) != 0) {
					if ((trans & 0x1) == 0) {
						xd -= h;
					}
					if ((trans & 0x2) != 0) {
						yd -= w;
					}
					cw = h;
					ch = w;
				} else {
					if ((trans & 0x1) != 0) {
						xd -= w;
					}
					if ((trans & 0x2) != 0) {
						yd -= h;
					}
					cw = w;
					ch = h;
				}

				int transform = 0;

				// drawRegion transforms the whole image, so the cell corner is moved to where it
				// lands: mirroring a 100-wide image puts a cell at x 10, width 20 at x 70. Bits 1,
				// 2, 3 and 4 map to mirror, mirror rotated 180, rotate 180 and rotate 90; other
				// values draw untransformed.
				switch (trans) {
				case 1:
					transform = 2;
					x1 = imgW - x1 - w;
					break;
				case 2:
					transform = 1;
					y1 = imgH - y1 - h;
					break;
				case 3:
					transform = 3;
					x1 = imgW - x1 - w;
					y1 = imgH - y1 - h;
					break;
				case 4:
					transform = 5;

					int tmp = x1;
					x1 = imgH - y1 - h;
					y1 = tmp;

					break;
				}
				// Parts whose bottom edge is at or above 0, or at or below 208, are skipped; yd -5
				// with height 20 clips to 15 rows from 0.
				if ((yd + ch <= 0) || (yd + ch >= 208)) {
					continue;
				}
				if (yd < 0) {
					g.setClip(xd, 0, cw, ch + yd);
					g.clipRect(xd, 0, cw, ch + yd);
				} else if (yd > 208) {
					g.setClip(xd, yd, cw, 208 - ch);
					g.clipRect(xd, yd, cw, 208 - ch);
				} else {
					g.setClip(xd, yd, cw, ch);
					g.clipRect(xd, yd, cw, ch);
				}
				

				// The clip leaves only the cell visible while the whole image is drawn offset by
				// the cell's corner.
				if (transform == 0) {
					g.drawImage(this.image, xd - x1, yd - y1, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawRegion(this.image, 0, 0, imgW, imgH, transform, xd
							- x1, yd - y1, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	public void drawFrameAt(int x, int y, boolean facingLeft, boolean flip,
			int animId, int frameInAnim, Graphics g) {
		// Drawn only while x is strictly between -2 and viewWidth + 2; the clip is reset to the
		// view either way, since drawFrame leaves it on the last part.
		if ((x < GameCanvas.viewWidth + 2) && (x > -2)) {
			drawFrame(x, y, facingLeft, flip, combineBytes(
					animData[animId][frameInAnim * 4],
					animData[animId][(frameInAnim * 4 + 1)]), g);
		}
		g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
	}

	/**
	 * b1 is the low byte and b2 the high byte, both unsigned: b1 = -1, b2 = 0 gives 255, and b1 =
	 * 16, b2 = 1 gives 272.
	 */
	public int combineBytes(byte b1, byte b2) {
		int i1 = b2;
		if (b2 < 0)
			i1 += 256;
		int ret = (i1 << 8) + b1;
		if (b1 < 0)
			ret += 256;
		if (ret > 32767)
			ret -= 65535;
		return ret;
	}
}
