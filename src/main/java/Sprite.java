import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data comes from three resources read in lockstep: "/an.hy" holds frames and tile lines,
 * "/gf.hy" holds part tables followed by an image offset table, and "/ad.hy" holds the images.
 * Every sprite id must be read or skipped in all three, in id order.
 */
public final class Sprite
{
	public static Sprite[] sprites;

//Head
	public short id;
	public short layer;
	private short imageSlot;

//Body
	private byte mode;

//Images
	private static Image[] images = new Image[54];
	/**
	 * Counts the mode 0 sprites holding each image slot. releaseUnusedImages drops any slot whose
	 * count is zero, and the next load reads it again.
	 */
	private static byte[] imageRefs = new byte[54];

//Parts
	private short[] parts;

//Per-part custom offsets
	private boolean hasOffsets = false;
	/**
	 * Two signed bytes per part, x then y. They are applied only to parts drawn through a link.
	 */
	private byte[] offsets;
	/**
	 * Reads a stored short as unsigned, so -1 becomes 65535.
	 */
	private static int mask16 = 0xFFFF;

	private boolean compactParts;

//Frames
	private short[][] frames;
	/**
	 * One byte per part in each frame. A non-negative value is an index into GameCanvas.spriteSets
	 * and draws the part from a linked sprite; a negative value draws from this sprite.
	 */
	private byte[][] frameTypes;

//Sprite map
	private static byte[] spriteMap;

//Index mask
	private static int indexMask = 0xFFFF;

//Size specifiers
	private boolean wideIndices;
	private boolean wideCoords;
	private short[][] tiles;
	/**
	 * Chooses the tile index mask: 1023 when set, 255 otherwise.
	 */
	private boolean wideTileIndex;

//File handle
	private static DataInputStream dataStream;

//Seek indices
	private static int[] dataOffsets;
	private static int dataCount;
	/**
	 * Image entry i spans imageOffsets[i] to imageOffsets[i + 1] in the index stream.
	 */
	private static int[] imageOffsets;
	
//Graphics
	public static void resetClip(Graphics g)
	{
		g.setClip(0, 0, 320, 240);
	}
	
	public static void clipToPlayfield(Graphics g)
	{
		g.setClip(72, 18, 176, 204);
	}
	
	private static void setClipRect(boolean replace, Graphics g, int x, int y, int width, int height)
	{
		if (replace)
		{
			g.setClip(x, y, width, height);
		}
		else
		{
			g.clipRect(x, y, width, height);
		}
	}
	
	public static void setClip(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}
	
	/**
	 * Trims the clip to the 320 by 240 screen. For example, x = -5 with width 20 becomes x = 0
	 * with width 15. A rectangle fully off screen ends with zero or negative size, so callers test
	 * visibility first.
	 */
	private static void clampClipRegion(boolean replace, Graphics g, int x, int y, int width, int height)
	{
		//fix clipping for edges
		if (y < 0)
		{
			height += y;
			y = 0;
		}
		if (y + height > 240)
		{
			height = 240 - y;
		}
		if (x < 0)
		{
			width += x;
			x = 0;
		}
		if (x + width > 320)
		{
			width = 320 - x;
		}

		setClipRect(replace, g, x, y, width, height);
	}
	
	private static void clampClipBounds(boolean replace, Graphics g, int x, int y, int width, int height)
	{
		//fix clipping for edges
		if (y < 0)
		{
			height += y;
			y = 0;
		}
		if (y + height > 240)
		{
			height = 240 - y;
		}
		if (x < 0)
		{
			width += x;
			x = 0;
		}
		if (x + width > 320)
		{
			width = 320 - x;
		}

		setClipRect(replace, g, x, y, width, height);
	}
	
	public static void drawFullImage(Graphics g, Image image, int trans, int x, int y, int anchor)
	{
		if (trans == 0)
		{
			g.drawImage(image, x, y, anchor);
		}
		else
		{
			DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, trans);
		}
	}
	
	public static void drawTransformed(Graphics g, Image image, int x, int y, int w, int h, int trans, int destX, int destY)
	{
		setClip(g, destX, destY, w, h);
		if (trans == 0)
		{
			g.drawImage(image, destX - x, destY - y, 0);
		}
		else
		{
			//adjust coords
			if ((trans & 8192) != 0) //flip x
			{
				// DirectGraphics flips the whole image, so the source rectangle is mirrored inside
				// it. With width 100, x 10 and w 20, x becomes 70.
				x = image.getWidth() - x - w;
			}
			if ((trans & 16384) != 0) //flip y
			{
				y = image.getHeight() - y - h;
			}
		
			DirectUtils.getDirectGraphics(g).drawImage(image, destX - x, destY - y, 0, trans);
		}
	}
	
//Machinery Sets
	public static int flipFlags(boolean flipHoriz, boolean flipVert) //return a flip flag
	{
		if (flipHoriz)
		{
			if (flipVert)
			{
				return 24576;
			}
			else
			{
				return 8192;
			}
		}
		else
		{
			if (flipVert)
			{
				return 16384;
			}
			else
			{
				return 0;
			}
		}
	}

	private static int rotationFor(int flags)
	{
		boolean flipHoriz = (flags & 8192) != 0;
		boolean flipVert = (flags & 16384) != 0;
		if (flipHoriz && flipVert)
		{
			return 270;
		}
		if (flipVert)
		{
			return 270;
		}
		if (flipHoriz)
		{
			return 270;
		}
		return 90;
	}

	public static void loadSprites(int[] spriteIds)
	{
		try
		{
			//Open referenced file
			int index;
			DataInputStream dis = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
			int slen = GameCanvas.readByte(dis);
			// Header bytes are skipped here; loadMask keeps them as spriteMap.
			dis.skipBytes(slen);

			int length = GameCanvas.readInt(dis);
			// The table has length + 1 offsets, so the size of entry i is offsets[i + 1] -
			// offsets[i], and this holds for the last entry too.
			int[] offsets = new int[length + 1];
			for (index = 0; index < length + 1; index++)
			{
				offsets[index] = GameCanvas.readInt(dis);
			}

			// An existing array is reused, so the sprite count in the file must match its length.
			if (sprites == null)
			{
				sprites = new Sprite[length];
			}
			// Each sprite either reads or skips both its frame entry and its part entry. Skipping
			// only one misaligns every later sprite.
			openIndex(); //open sprite index

			for (index = 0; index < length; index++)
			{
				int notFound = 1; //1 = not found
				for (int idIndex = 0; idIndex < spriteIds.length; idIndex++)
				{
					if (index == spriteIds[idIndex] && sprites[index] == null)
					{
						Sprite theSprite = sprites[index] = new Sprite();
						theSprite.id = (short)index;
						theSprite.readFrames(dis);
						theSprite.readParts();
						storeSprite(theSprite, index);
						notFound = 0;
						break;
					}
				}

				if (notFound == 1) //not found
				{
					//Skip
					dis.skip(offsets[index + 1] - offsets[index]);
					skipSprite(index);
				} // end of if
			} // end of for

			dis.close();

			// The image offset table follows the last part entry, so it can be read only after the
			// loop has passed every sprite.
			readOffsets(); //load image seek offsets

			//load images
			GameCanvas.openStream("/ad.hy");
			for (index = 0; index < sprites.length; index++)
			{
				int notLoaded = 1;
				for (int j = 0; j < spriteIds.length; j++)
				{
					// A nonzero slot count means the image is already loaded, so its entry is
					// skipped instead.
					if (index == spriteIds[j] && imageRefs[sprites[index].imageSlot] == 0)
					{
						sprites[index].loadImage();
						notLoaded = 0;
						break;
					}
				} // end of for

				if (notLoaded == 1)
				{
					// Both the index entry and the image must be skipped to keep the two streams
					// together.
					dataStream.skip(imageOffsets[index + 1] - imageOffsets[index]); //skip past the index offsets
					GameCanvas.skipImage();
				} // end of if
			} // end of for
			GameCanvas.closeStream();
			closeData(); //close the index stream
		} // end of try
		catch (Exception err)
		{
		}
	}

	public static void release(int SID)
	{
		if (sprites[SID] != null)
		{
			sprites[SID].release();
			sprites[SID] = null;
		}
		releaseUnusedImages();
	}

	private static void unloadUnused(int length, long mask)
	{
		for (int i = 0; i < length; i++)
		{
			// Java uses only the low six bits of a long shift count, so index 64 tests bit 0
			// again. The mask covers at most 64 sprites.
			if ((1L << i & mask) != 0L)
			{
				if (sprites[i] != null)
				{
					sprites[i].release();
					sprites[i] = null;
				}
			} // end of if
		}
		releaseUnusedImages();
		System.gc();
		GameCanvas.sleepMillis(100);
	}

	/**
	 * Bit i set keeps or loads sprite i; bit i clear releases it.
	 */
	public static void loadMask(long mask)
	{
		try
		{
			//Open referenced file
			int index;
			DataInputStream dis = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
			int slen = GameCanvas.readByte(dis);
			spriteMap = new byte[slen];
			for (index = 0; index < slen; index++)
			{
				spriteMap[index] = GameCanvas.readByte(dis);
			}

			int length = GameCanvas.readInt(dis);
			int[] offsets = new int[length + 1];
			for (index = 0; index < length + 1; index++)
			{
				offsets[index] = GameCanvas.readInt(dis);
			}

			if (sprites == null)
			{
				sprites = new Sprite[length];
			}

			//Unload irrelevant data
			unloadUnused(length, ~mask);
			openIndex(); //open sprite index

			for (index = 0; index < length; index++)
			{
				if ((1L << index & mask) == 0L)
				{
					//Skip
					dis.skip(offsets[index + 1] - offsets[index]);
					skipSprite(index);
					if (sprites[index] != null)
					{
						sprites[index].release();
						sprites[index] = null;
					}
				} // end of if
				else //only load it if missing
				{
					if (sprites[index] == null)
					{
						Sprite theSprite = sprites[index] = new Sprite();
						theSprite.id = (short)index;
						theSprite.readFrames(dis);
						theSprite.readParts();
						storeSprite(theSprite, index);
					}
					else //no need to reload
					{
						//Skip
						dis.skip(offsets[index + 1] - offsets[index]);
						skipSprite(index);
					}
				}
			} // end of for

			dis.close();

			// Frees slots whose count reached zero, so loadSpriteImages reloads any slot a newly
			// read sprite uses.
			releaseUnusedImages();

			readOffsets(); //load image seek offsets

			//load images
			GameCanvas.openStream("/ad.hy");
			// Reads or skips every image entry, which leaves the stream at its end.
			loadSpriteImages(); //goes to end of stream

			GameCanvas.closeStream();
			closeData(); //close the index stream
		} // end of try
		catch (Exception e)
		{
		}
	}

	/**
	 * Binds fixed game objects to the sprite of a given id, before any setAction call uses it.
	 */
	private static void storeSprite(Sprite theSprite, int index)
	{
		if (index == 3)
		{
			GameCanvas.panelExtra.sprite = theSprite;
			GameCanvas.panelExtra.spriteId = theSprite.id;
			GameCanvas.panelExtra.setAction(2, true);
			GameCanvas.hero.sprite = theSprite;
			GameCanvas.hero.spriteId = theSprite.id;
		} // end of if
		else if (index == 4)
		{
			GameCanvas.uiSprite.sprite = theSprite;
			GameCanvas.uiSprite.spriteId = theSprite.id;
		} // end of if
		else if (index == 41)
		{
			GameCanvas.iconSet.sprite = theSprite;
			GameCanvas.iconSet.spriteId = theSprite.id;

			GameCanvas.npc.sprite = theSprite;
			GameCanvas.npc.spriteId = theSprite.id;
		} // end of if
		else if (index == 42)
		{
			GameCanvas.panelAux.sprite = theSprite;
			GameCanvas.panelAux.spriteId = theSprite.id;
		} // end of if
		else if (index == 44)
		{
			// Bound only when a current unit exists.
			if (GameCanvas.currentUnit != null)
			{
				GameCanvas.currentUnit.sprite = theSprite;
				GameCanvas.currentUnit.spriteId = theSprite.id;
				GameCanvas.currentUnit.setAction(0, true);
			} // end of if
		}
		else if (index == 45)
		{
			GameCanvas.npcData.sprite = theSprite;
			GameCanvas.npcData.spriteId = theSprite.id;
			GameCanvas.npcData.setAction(0, true);
		}
		sprites[index] = theSprite;
	}

	/**
	 * Frame entry layout: a flag byte, the frame count, each frame's parts and two boxes, then the
	 * tile lines.
	 */
	private void readFrames(DataInputStream dis)
	{
		int binFlags = GameCanvas.readUnsignedByte(dis);
		wideIndices = (binFlags & 1) != 0;
		wideCoords = (binFlags & 2) != 0;

		wideTileIndex = (binFlags & 4) != 0;
		int index;

		// An 8-bit index reaches frames 0 to 255, so more frames force the 10-bit index.
		int length = (int) GameCanvas.readCompactUnsignedShort(dis);
		if (length > 256)
		{
			wideTileIndex = true;
		}
		frames = new short[length][]; //number of frames
		frameTypes = new byte[length][];
		for (index = 0; index < length; index++)
		{
			int partCount = GameCanvas.readUnsignedByte(dis); //number of parts
			// Three parts give 20 shorts: part records at 0 to 11, the first box at 12 to 15, the
			// last box at 16 to 19.
			frames[index] = new short[(partCount + 2) << 2]; //four shorts per part, plus two trailing boxes
			frameTypes[index] = new byte[partCount]; //one byte per part
			int i;
			for (i = 0; i < partCount; i++)
			{
				if (wideIndices)
				{
					frames[index][i << 2] = GameCanvas.readCompactUnsignedShort(dis);
				}
				else
				{
					frames[index][i << 2] = (short)GameCanvas.readUnsignedByte(dis);
				}
				frameTypes[index][i] = GameCanvas.readByte(dis);
				frames[index][(i << 2) + 1] = (short)GameCanvas.readUnsignedByte(dis);
				if (wideCoords)
				{
					frames[index][(i << 2) + 2] = GameCanvas.readCompactShort(dis);
					frames[index][(i << 2) + 3] = GameCanvas.readCompactShort(dis);
				}
				else
				{
					frames[index][(i << 2) + 2] = GameCanvas.readByte(dis);
					frames[index][(i << 2) + 3] = GameCanvas.readByte(dis);
				}
			} // end of for
			for (i = partCount; i < partCount + 2; i++)
			{ //two trailing boxes of four values each
				frames[index][i << 2] = GameCanvas.readCompactShort(dis);
				frames[index][(i << 2) + 1] = GameCanvas.readCompactShort(dis);
				frames[index][(i << 2) + 2] = GameCanvas.readCompactShort(dis);
				frames[index][(i << 2) + 3] = GameCanvas.readCompactShort(dis);
			}
		} // end of for
		
		length = (int) GameCanvas.readCompactUnsignedShort(dis); //number of tile-lines
		tiles = new short[length][];
		for (index = 0; index < length; index++)
		{
			int tileCount = GameCanvas.readUnsignedByte(dis); //number of tiles
			tiles[index] = new short[tileCount];
			for (int i = 0; i < tileCount; i++)
			{
				// An unsigned short stored in a short; it is read back with mask16.
				tiles[index][i] = (short)GameCanvas.readUnsignedShort(dis);
			} // end of for
		} // end of for
	}

//Index stream
	private static void openIndex()
	{
		// Only one index stream is kept open.
		if (dataStream != null)
		{
			closeData();
		}
		Class clazz = "/gf.hy".getClass();
		dataStream = new DataInputStream(clazz.getResourceAsStream("/gf.hy"));
		try
		{
			dataCount = (int) GameCanvas.readCompactUnsignedShort(dataStream);
			dataOffsets = new int[dataCount + 1];
			for (int i = 0; i < dataCount + 1; i++)
			{
				dataOffsets[i] = GameCanvas.readUnsignedShort(dataStream);
			} // end of for
		} // end of try
		catch (Exception err)
		{
		} // end of catch
	}

	private static void closeData()
	{
		try
		{
			dataStream.close(); dataStream = null;
		} // end of try
		catch (IOException err)
		{
		} // end of catch
	}

	private static void skipSprite(int index)
	{
		try
		{
			dataStream.skip(dataOffsets[index + 1] - dataOffsets[index]);
		} // end of try
		catch (IOException err)
		{
		} // end of catch
	}

	private static void readOffsets()
	{
		try
		{
			int length = (int) GameCanvas.readCompactUnsignedShort(dataStream);
			imageOffsets = new int[length + 1];
			for (int i = 0; i < length + 1; i++)
			{
				imageOffsets[i] = GameCanvas.readUnsignedShort(dataStream);
			} // end of for
		} // end of try
		catch (Exception err)
		{
		} // end of catch
	}

	private static void loadSpriteImages()
	{
		try
		{
			for (int index = 0; index < sprites.length; index++)
			{
				if (sprites[index] != null && imageRefs[sprites[index].imageSlot] == 0)
				{
					sprites[index].loadImage();
				} // end of if
				else
				{
					dataStream.skip(imageOffsets[index + 1] - imageOffsets[index]); //skip past the index offsets
					GameCanvas.skipImage();
				} // end of else
			} // end of for
		} // end of try
		catch (IOException err)
		{
		} // end of catch
	}

	/**
	 * For mode 0, reads the image name from the index stream and the image from the open image
	 * stream. The trailing flag byte is skipped for every mode.
	 */
	private void loadImage()
	{
		try
		{
			if (mode == 0)
			{
				//the name is read, the image itself comes from the open image stream
				String filename = "/a";
				// The name is read only to advance the index stream.
				String fileRef = filename + (dataStream.readUTF());

				if (images[(int)imageSlot] != null)
				{
					images[(int)imageSlot] = null;
				} // end of if

				images[(int)imageSlot] = GameCanvas.readImage();
				// Only a mode 0 load increments the count, matching release, which decrements only
				// for mode 0.
				imageRefs[(int)imageSlot]++;
				Image loadedImage = images[(int)imageSlot];
				loadedImage.getWidth();
				loadedImage.getHeight();
			} // end of if

			//Skip flag
			dataStream.skip(1);
		} // end of try
		catch (Exception err)
		{
		} // end of catch
	}

	/**
	 * The field order must match the file: mode, one skipped byte, slot, flags (mode 0 only),
	 * offsets flag, count, then the part records.
	 */
	private void readParts()
	{
		try
		{
			DataInputStream dis = dataStream; //alias

			//Get mode (0 = image-based)
			mode = (byte)GameCanvas.readUnsignedByte(dis);

			//Skip one byte
			dataStream.skip(1);

			//Image index
			imageSlot = (short)GameCanvas.readUnsignedByte(dis);

			//Get sizes of indices
			int binFlags;
			if (mode == 0)
			{
				binFlags = GameCanvas.readUnsignedByte(dis);
				compactParts = (binFlags & 1) != 0;
			} // end of if

			//Offsets check, stored as two bytes per part
			hasOffsets = (byte)GameCanvas.readUnsignedByte(dis) != 0;

			//Get lengths
			int length = (int) GameCanvas.readCompactUnsignedShort(dis);

			//Loop through each part
			if (mode == 0) //four shorts per part
			{
				// Four values per part: source x, y, width, height. Part 3 occupies 12 to 15.
				parts = new short[length << 2];
			} // end of if
			else //two shorts per part
			{
				parts = new short[length << 1];
			}
			if (hasOffsets)
			{
				offsets = new byte[length << 1];
			} // end of if
			short i;
			for (i = 0; i < length; i++)
			{
				if (mode == 0)
				{
					if (compactParts) //two shorts
					{
						parts[i << 2] = GameCanvas.readCompactUnsignedShort(dis);
						parts[(i << 2) + 1] = GameCanvas.readCompactUnsignedShort(dis);
					} // end of if
					else //two bytes
					{
						parts[i << 2] = (short)GameCanvas.readUnsignedByte(dis);
						parts[(i << 2) + 1] = (short)GameCanvas.readUnsignedByte(dis);
					} // end of else
					
					parts[(i << 2) + 2] = (short)GameCanvas.readUnsignedByte(dis);
					parts[(i << 2) + 3] = (short)GameCanvas.readUnsignedByte(dis);
				}
				else
				{
					parts[i << 1] = (short)GameCanvas.readUnsignedByte(dis);
					parts[(i << 1) + 1] = (short)GameCanvas.readUnsignedByte(dis);
				} // end of else

				if (hasOffsets) //treated as signed
				{
					// Stored as a signed byte, so 200 becomes -56.
					offsets[i << 1] = (byte)GameCanvas.readUnsignedByte(dis);
					offsets[(i << 1) + 1] = (byte)GameCanvas.readUnsignedByte(dis);
				} // end of if
			} // end of for
		} // end of try
		catch (Exception err)
		{
		}
	}
	
	private void release()
	{
		if (mode == 0)
		{
			imageRefs[imageSlot]--;
		}
		parts = null;
		frames = null;
		tiles = null;
	}
	
	public static void unloadAll()
	{
		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] != null)
				{
					sprites[i].release();
					sprites[i] = null;
				}
			} // end of for
		} // end of if
		sprites = null;
		
		releaseUnusedImages();
		dataStream = null;
		dataOffsets = null;
		imageOffsets = null;
	}

	private static void releaseUnusedImages()
	{
		for (int i = 0; i < 54; i++)
		{
			if (imageRefs[i] == 0)
			{
				images[i] = null;
			}
		}
	}

//Draw data
	public final void drawFrame(Graphics g, int x, int y, boolean flipHoriz, boolean flipVert, int frame, boolean player)
	{
		// Draws one frame's parts from this sprite's own image. Links are not followed.
		short[] parts;
		if (player)
		{
			parts =
				frames[frame];
		}
		else
		{
			parts = frames[frame];
		}
		int pX = 0;
		int pY = 0;
		int pW = 0;
		int pH = 0;
		// Stops before the two trailing boxes.
		int partEnd = parts.length - 8;
		for (int partEntry = 0; partEntry < partEnd; partEntry += 4)
		{
			int index = parts[partEntry] & indexMask; //e.g. unsigned
			int flags = parts[partEntry + 1] & indexMask;
			if (mode == 0)
			{
				pX = (this.parts[index << 2] & mask16);
				pY = (this.parts[(index << 2) + 1] & mask16);
				pW = (this.parts[(index << 2) + 2] & mask16);
				pH = (this.parts[(index << 2) + 3] & mask16);
			} // end of if
			
			int xOff;
			if (flipHoriz)
			{
				// A frame flip mirrors the part offset around x.
				xOff = x - parts[partEntry + 2]; //apply sprite Flips...
			} // end of if
			else
			{
				xOff = x + parts[partEntry + 2];
			} // end of else
			int yOff;
			if (flipVert)
			{
				yOff = y - parts[partEntry + 3]; //apply sprite Flips...
			} // end of if
			else
			{
				yOff = y + parts[partEntry + 3];
			} // end of else
			// The part's own flip bits are XORed with the frame flip, so both set cancel out.
			boolean partFlipH = flipHoriz ^ (flags & 1) != 0;
			boolean partFlipV = flipVert ^ (flags & 2) != 0;
			
			// When flipped, the left edge moves left by the part width. With x = 100, offset 10
			// and width 16 under a frame flip, the edge lands at 74.
			if (partFlipH)
			{
				xOff -= pW;
			}
			if (partFlipV)
			{
				yOff -= pH;
			}
			
			// Parts entirely off screen are skipped; this also avoids clips of negative size.
			if (xOff + pW >= 0 && xOff < 320 && yOff + pH >= 0 && yOff < 240 && mode == 0)
			{
				Image image = images[imageSlot];
				int trans = flipFlags(partFlipH, partFlipV);
				clampClipBounds(true, g, xOff, yOff, pW, pH);
				if (trans == 0)
				{
					g.drawImage(image, xOff - pX, yOff - pY, 0);
				}
				else
				{
					int imgW = image.getWidth();
					int imgH = image.getHeight();
					int srcX = pX;
					int srcY = pY;
					if ((trans & 8192) != 0) //flip x
					{
						srcX = imgW - pX - pW;
					}
					if ((trans & 16384) != 0) //flip y
					{
						srcY = imgH - pY - pH;
					}
					DirectUtils.getDirectGraphics(g).drawImage(image, xOff - srcX, yOff - srcY, 0, trans);
				}
			} // end of if
		} // end of for
	}
	
	/**
	 * Part index, x, y and flip bits (bit 0 horizontal, bit 1 vertical) of the last substituted
	 * linked part drawSprite placed.
	 */
	public static short[] lastRegion = new short[4];
	private static short[] prevBoxBuf = new short[4];
	private static int frameLength = 0;
	/**
	 * Shared buffers: each call overwrites them, so callers copy what they keep.
	 */
	private static short[] boxBuf = new short[4];
	
	public static void resetLastRegion()
	{
		//part index, x, y, flip bits
		lastRegion[0] = -1;
		lastRegion[1] = -1;
		lastRegion[2] = -1;
		lastRegion[3] = -1;
	}
	
	public final void drawSprite(boolean player, int linkSet, Graphics g, int x, int y, boolean flipHoriz, boolean flipVert, int frame, boolean useBounds)
	{
		Sprite sourceSprite;
		short[] sourceParts;
		Image useImg;
		
		short[] parts;
		if (player)
		{
			parts =
				frames[frame];
		}
		else
		{
			parts = frames[frame];
		}
		int pX = 0;
		int pY = 0;
		int pW = 0;
		int pH = 0;
		int partEnd = parts.length - 8;
		boolean recordRegion = false;
		for (int partEntry = 0; partEntry < partEnd; partEntry += 4)
		{
			g.getClipY();
			g.getClipWidth();
			g.getClipHeight();
			g.getClipX();
			
			int partIx = parts[partEntry] & indexMask;
			int flags = parts[partEntry + 1] & indexMask;
			sourceSprite = this;
			// partEntry steps by 4, so >> 2 gives the part number.
			byte linkIndex = frameTypes[frame][partEntry >> 2];
			if (linkIndex > -1)
			{
				//part drawn from another sprite via the sprite map
				if (!Config.showLinkedParts)
				{
					continue;
				}
				byte linked;
				// When the linked set's second value is not 1, the part is taken from linkSet's
				// sprite instead. It is not drawn when linkSet is -1 or linkSet's second value is
				// 1.
				if (GameCanvas.spriteSets[linkIndex][1] != 1)
				{
					if (linkSet == -1 || GameCanvas.spriteSets[linkSet][1] == 1)
					{
						continue;
					}
					linked = GameCanvas.spriteSets[linkSet][0];
					recordRegion = true;
				}
				else
				{
					linked = linkIndex;
				}
				// spriteMap turns the link into a sprite id; that sprite must already be loaded.
				sourceSprite = sprites[spriteMap[linked]];
				sourceParts = sourceSprite.parts;
				useImg = images[sourceSprite.imageSlot];
			} // end of if
			else
			{
				sourceParts = this.parts;
				useImg = images[imageSlot];
			}
			if (sourceSprite.mode == 0)
			{
				pX = (sourceParts[partIx << 2] & mask16);
				pY = (sourceParts[(partIx << 2) + 1] & mask16);
				pW = (sourceParts[(partIx << 2) + 2] & mask16);
				pH = (sourceParts[(partIx << 2) + 3] & mask16);
			} // end of if
			
			int xOff;
			if (flipHoriz)
			{
				xOff = x - parts[partEntry + 2]; //apply sprite Flips...
			} // end of if
			else
			{
				xOff = x + parts[partEntry + 2];
			} // end of else
			int yOff;
			if (flipVert)
			{
				yOff = y - parts[partEntry + 3]; //apply sprite Flips...
			} // end of if
			else
			{
				yOff = y + parts[partEntry + 3];
			} // end of else
			boolean partFlipH = flipHoriz ^ (flags & 1) != 0;
			boolean partFlipV = flipVert ^ (flags & 2) != 0;
			boolean rotatedPart = (flags & 4) != 0;
			
			// Recorded before custom offsets and width or height adjustments, and even when the
			// part is off screen.
			if (recordRegion)
			{
				recordRegion = false;
				lastRegion[0] = (short) partIx;
				lastRegion[1] = (short) xOff;
				lastRegion[2] = (short) yOff;
				lastRegion[3] = (short) ((partFlipH ? 1 : 0) | (partFlipV ? 1 : 0) << 1);
			} // end of if
			
			// Offsets are subtracted in normal orientation and added along a flipped axis.
			if (linkIndex != -1 && sourceSprite.hasOffsets)
			{
				byte offX = sourceSprite.offsets[partIx << 1]; //get custom offsets
				byte offY = sourceSprite.offsets[(partIx << 1) + 1];
				
				// For a rotated part the offsets swap axes.
				if (rotatedPart)
				{
					if (partFlipH && partFlipV)
					{
						xOff -= offY;
						yOff += offX;
					}
					else if (partFlipH)
					{
						xOff -= offY;
						yOff -= offX;
					}
					else if (partFlipV)
					{
						xOff += offY;
						yOff += offX;
					}
					else
					{
						xOff += offY;
						yOff -= offX;
					}
				}
				else
				{
					if (partFlipH)
					{
						xOff += offX;
					}
					else
					{
						xOff -= offX;
					}
					if (partFlipV)
					{
						yOff += offY;
					}
					else
					{
						yOff -= offY;
					}
				}
			}
			
			// Flag bit 2 marks a part drawn rotated by 270, so its screen width and height are
			// swapped.
			if (rotatedPart)
			{
				//rotated part: width and height swap
				int pWS = pW;
				pW = pH;
				pH = pWS;
				if (partFlipH && partFlipV)
				{
					yOff -= pH;
				}
				else if (!partFlipH)
				{
					if (partFlipV)
					{
						xOff -= pW;
						yOff -= pH;
					}
					else
					{
						xOff -= pW;
					}
				}
			}
			else
			{
				if (partFlipH)
				{
					xOff -= pW; //apply sprite coord Flips...
				}
				if (partFlipV)
				{
					yOff -= pH;
				}
			}
			
			if (xOff + pW >= 0 && xOff < 320 && yOff + pH >= 0 && yOff < 240 && sourceSprite.mode == 0)
			{
				int transFlags = flipFlags(partFlipH, partFlipV);
				if (useBounds)
				{
					Sprite.clampClipBounds(true, g, xOff, yOff, pW, pH);
				}
				else
				{
					Sprite.clampClipRegion(true, g, xOff, yOff, pW, pH);
				}
				int imgW = useImg.getWidth();
				int imgH = useImg.getHeight();
				int srcX = pX;
				int srcY = pY;
				if (transFlags == 0)
				{
					if (rotatedPart)
					{
						// The source origin is mapped into the rotated image, whose width is the
						// original height.
						DirectUtils.getDirectGraphics(g).drawImage(useImg, xOff - (imgH - pY - pW), yOff - pX, 0, 270);
					}
					else
					{
						g.drawImage(useImg, xOff - pX, yOff - pY, 0);
					}
				}
				else
				{
					if (rotatedPart)
					{
						int angleR = rotationFor(transFlags);
						if (angleR == 270)
						{
							if ((transFlags & 8192) != 0 && (transFlags & 16384) != 0)
							{
								srcX = pY;
								srcY = imgW - pX - pH;
							}
							else if ((transFlags & 8192) != 0)
							{
								srcX = pY;
								srcY = pX;
							}
							else if ((transFlags & 16384) != 0)
							{
								srcX = imgH - pY - pW;
								srcY = imgW - pX - pH;
							}
							// The rotation degrees sit below the flip bits, so they combine
							// without overlap: 8192 | 270 = 8462.
							transFlags |= angleR;
						}
					}
					else
					{
						if ((transFlags & 8192) != 0)
						{
							srcX = imgW - pX - pW;
						}
						if ((transFlags & 16384) != 0)
						{
							srcY = imgH - pY - pH;
						}
					}
					DirectUtils.getDirectGraphics(g).drawImage(useImg, xOff - srcX, yOff - srcY, 0, transFlags);
				}
			} // end of if
		} // end of for
	}

//Pieces
	public final short[] getFrameSourceBox(int frameID)
	{
		//copy the first trailing box of the frame into a shared buffer
		int index = 0;
		int i = (frameLength = frames[frameID].length) - 8;
		for (; i < frameLength - 4; i++, index++)
		{
			prevBoxBuf[index] = frames[frameID][i];
		} // end of for
		return prevBoxBuf;
	}

	public final short[] getFrameBox(int frameID)
	{
		//copy the last trailing box of the frame into a shared buffer
		int index = 0;
		int i = (frameLength = frames[frameID].length) - 4;
		for (; i < frameLength; i++, index++)
		{
			boxBuf[index] = frames[frameID][i];
		} // end of for
		return boxBuf;
	}
	
//Tiling
	public final int getTileOffset(int line, int index)
	{
		// For tile value 5125, the bits from 10 up give 5 and the result is 10. The index bits do
		// not affect it.
		int value = tiles[line][index] & mask16;
		int fix = (value >> 10);
		return (fix << 1); //shift
	}
	
	public final int getTileIndex(int line, int index)
	{
		// Tile value 5125 gives index 5 with the 10-bit mask.
		return tiles[line][index] & (wideTileIndex ? 1023 : 255);
	}
	
	public final int getTileCount(int line)
	{
		return tiles[line].length;
	}
	
	public final int getTotalSize(int line)
	{
		// Sum of getTileOffset over every tile in the line.
		int h = 0;
		for (int i = 0, len = tiles[line].length; i < len; i++)
		{
			h += getTileOffset(line, i);
		}
		return h;
	}

//The first trailing box of a frame strikes (attack, talk reach: getFrameSourceBox), the last one is
//the body (hurt box, what blocks, what is touched: getFrameBox)
	public int type;
	public short effectId = -1;

	//the body of the first frame of an animation
	public final short[] getCollisionBox(int line)
	{
		// Body box of the frame named by the line's first tile.
		return getFrameBox(getTileIndex(line, 0));
	}

	public final int getFrameDelay(int line, int speed)
	{
		// A speed of zero throws ArithmeticException. The division truncates: 10 / 3 gives 3.
		return getTileOffset(line, 0) / speed;
	}
}
