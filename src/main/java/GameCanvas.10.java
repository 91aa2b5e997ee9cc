import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static UiDraw dialog;
  private static GameCanvas instance;
  private static final int MENU_SOUND = 11;
  private static final int MENU_QUIT_CONFIRM = 20;
  public static int screenId = 0;
  public String helpText;
  public String contactInfo;
  public static int menuIndex;
  private static int slotIndex;
  public boolean noticePending = false;
  private static byte[] tileData;
  private static int mapWidth;
  private static int mapHeight;
  public static Unit hero;
  private Image backdrop2;
  private static int crcTableReady;
  private long[] crcTable = new long[256];
  private static int[] slotFlags;
  private static int[][] scrollLayers;
  private static Image[] layerImages;
  public static int deferredCount;
  private int marginX = 32;
  private int marginY = 35;
  private int innerWidth = 320 - (marginX << 1);
  private int innerHeight = 240 - (marginY << 1) - 2;
  private boolean confirmFlag;
  private static short[][] scriptTable;
  private static DataInputStream resourceStream;
  private static int headerWord1;
  private static int headerWord2;
  private static int headerWord3;
  private static boolean hasAlphaChannel;
  private static short[] heroRect;
  private int[] bounds;
  private int[] cells;
  private int[] offsets;
  private int[] baseTile;

  private static void resetLayer(int paramInt)
  {
    if ((scrollLayers[paramInt][2] > -1) && (layerImages[scrollLayers[paramInt][2]] != null))
      layerImages[scrollLayers[paramInt][2]] = null;
    scrollLayers[paramInt][0] = 0;
    scrollLayers[paramInt][1] = 0;
    scrollLayers[paramInt][2] = -1;
    scrollLayers[paramInt][3] = 1;
    scrollLayers[paramInt][4] = 2;
  }

  private void paintLayers(Graphics paramGraphics)
  {
    Sprite.clipFullScreen(paramGraphics);
    if (deferredCount > 0)
    {
      for (int i = 0; i < deferredCount; i++)
      {
        if (scrollLayers[i][2] == -1)
        {
          continue;
        }
        int j = scrollLayers[i][4];
        int k = scrollLayers[i][2];
        int m = scrollLayers[i][3];
        int n = k;
        int i1 = i;
        int i2 = j;
        Graphics localGraphics = paramGraphics;
        int i3 = layerImages[n].getWidth();
        int i4 = layerImages[n].getHeight();
        switch (m)
        {
        default:
          break;
        case 0:
          switch (i2)
          {
          case 0:
            scrollLayers[i1][1] = (--scrollLayers[i1][1] < -((i4 << 1) - 240) ? -(i4 - 240) : scrollLayers[i1][1]);
            break;
          case 1:
            scrollLayers[i1][1] = (++scrollLayers[i1][1] > (i4 << 1) - 240 ? 0 : scrollLayers[i1][1] - (i4 - 240));
            break;
          case 2:
            scrollLayers[i1][0] = (--scrollLayers[i1][0] < -((i3 << 1) - 320) ? -(i3 - 320) : scrollLayers[i1][0]);
            break;
          case 3:
            scrollLayers[i1][0] = (++scrollLayers[i1][0] > (i3 << 1) - 320 ? 0 : scrollLayers[i1][0] - (i3 - 320));
            break;
          default:
            scrollLayers[i1][0] = (scrollLayers[i1][1] = 0);
          }
          break;
        case 2:
          switch (i2)
          {
          case 0:
            if (scrollLayers[i1][1] >= 240 - i4)
              scrollLayers[i1][1] = (--scrollLayers[i1][1] < -((i4 << 1) - 240) ? -(i4 - 240) : scrollLayers[i1][1]);
            break;
          case 1:
            if (scrollLayers[i1][1] <= 240 - i4)
              scrollLayers[i1][1] = (++scrollLayers[i1][1] > (i4 << 1) - 240 ? 0 : scrollLayers[i1][1] - (i4 - 240));
            break;
          case 2:
            if (scrollLayers[i1][0] >= 320 - i3)
              scrollLayers[i1][0] = (--scrollLayers[i1][0] < -((i3 << 1) - 320) ? -(i3 - 320) : scrollLayers[i1][0]);
            break;
          case 3:
            if (scrollLayers[i1][0] <= 320 - i3)
              scrollLayers[i1][0] = (++scrollLayers[i1][0] > (i3 << 1) - 320 ? 0 : scrollLayers[i1][0] - (i3 - 320));
            break;
          default:
            scrollLayers[i1][0] = (scrollLayers[i1][1] = 0);
          }
        }
        localGraphics.drawImage(layerImages[n], scrollLayers[i1][0], scrollLayers[i1][1], 20);
      }
    }
    else
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 320, 240);
    }
  }

  public final void paintOverlay(Graphics paramGraphics)
  {
    if (this.noticePending)
    {
      this.noticePending = false;
      UiDraw.layoutText(null, this.helpText, this.marginX + 5, this.marginY + 5, this.innerWidth - 10, this.innerHeight - 10, 16777215, true);
    }
    dialog.drawText(paramGraphics);
  }

  private void paintScreen(Graphics paramGraphics, String paramString)
  {
    Sprite.clipFullScreen(paramGraphics);
    Sprite.drawImage2(paramGraphics, this.backdrop2, 0, 0, 0, 20);
    if (screenId == MENU_SOUND)
    {
      drawMessageBox(paramGraphics, paramString);
      Graphics localGraphics = paramGraphics;
      Sprite.clipFullScreen(paramGraphics);
      TextDraw.drawString(localGraphics, "音乐控制", 16777215, 16777215, 160, 121, 0, 0, 0, 33);
      UiDraw.drawSoundControl(localGraphics, 160, 126, 0);
      return;
    }
    if (screenId == 15)
    {
      drawMessageBox(paramGraphics, paramString);
      paintOverlay(paramGraphics);
      return;
    }
    if (screenId == 16)
    {
      drawMessageBox(paramGraphics, paramString);
      Graphics localGraphics = paramGraphics;
      GameCanvas localGameCanvas = this;
      if (localGameCanvas.noticePending)
      {
        localGameCanvas.noticePending = false;
        UiDraw.layoutText(null, localGameCanvas.contactInfo, localGameCanvas.marginX + 5, localGameCanvas.marginY + 5, localGameCanvas.innerWidth - 10, localGameCanvas.innerHeight - 10, 16777215, true);
      }
      dialog.drawText(localGraphics);
      return;
    }
    if (screenId == MENU_QUIT_CONFIRM)
    {
      drawMessageBox(paramGraphics, paramString);
      Graphics localGraphics = paramGraphics;
      GameCanvas localGameCanvas = this;
      if (localGameCanvas.noticePending)
      {
        localGameCanvas.noticePending = false;
        UiDraw.layoutText(null, "即将离开游戏，请确认…", localGameCanvas.marginX + 5, localGameCanvas.marginY + 5, localGameCanvas.innerWidth - 10, localGameCanvas.innerHeight - 10, 16777215, true);
      }
      dialog.drawText(localGraphics);
      return;
    }
    if (screenId == 12)
    {
      Graphics localGraphics = paramGraphics;
      GameCanvas localGameCanvas = this;
      UiDraw localUiDraw = dialog;
      localUiDraw.drawPanel(localGraphics, 6, 105, 86, 110, 68, -1);
      int i;
      int j = (i = slotFlags[0]) < 0 ? 33 : 0;
      boolean bool = slotIndex == 0;
      if (j == 0)
        localUiDraw.drawValue(localGraphics, i, 175, 103, 0, 0, bool ? 6 : 3);
      else
        localUiDraw.drawValue(localGraphics, 1, 175, 103, 0, 0, bool ? 6 : 3);
      drawOption(localGraphics, 148, 105, bool, j);
      int k;
      int m = (k = slotFlags[1]) < 0 ? 33 : 0;
      bool = slotIndex == 1;
      if (m == 0)
        localUiDraw.drawValue(localGraphics, k, 175, 121, 50, 0, bool ? 6 : 3);
      else
        localUiDraw.drawValue(localGraphics, 2, 175, 121, 50, 0, bool ? 6 : 3);
      drawOption(localGraphics, 148, 123, bool, m);
    }
    else if (screenId == 1)
    {
      Graphics localGraphics = paramGraphics;
      GameCanvas localGameCanvas = this;
      dialog.drawPanel(localGraphics, 6, 80, 65, 160, 110, -1);
      Sprite.clipFullScreen(localGraphics);
      dialog.drawLabel(localGraphics, 36, 3, 165, 88, 0, 3);
      drawOption(localGraphics, 160, 110, localGameCanvas.confirmFlag, 44);
      drawOption(localGraphics, 160, 140, !localGameCanvas.confirmFlag, 45);
      if (hero != null)
      {
        hero.setAction(5, false);
        hero.draw(localGraphics, 192, 120 + (localGameCanvas.confirmFlag ? 0 : 30), false, false, hero.action, 0);
        hero.restoreAction();
      }
    }
    else if (screenId == 2)
    {
      Graphics localGraphics = paramGraphics;
      GameCanvas localGameCanvas = this;
      dialog.drawPanel(localGraphics, 6, 105, 86, 110, 68, -1);
      drawOption(localGraphics, 157, 105, menuIndex == 0, 34);
      drawOption(localGraphics, 157, 123, menuIndex == 1, 35);
    }
  }

  private static void drawOption(Graphics paramGraphics, int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
  {
    int i = 3;
    if (paramBoolean)
      i = 6;
    dialog.drawLabel(paramGraphics, paramInt3, i, paramInt1, paramInt2 + 5, 0, 3);
  }

  public static short[] getShortRow(int paramInt)
  {
    return scriptTable[paramInt];
  }

  public static final InputStream openResource(String paramString)
  {
    return paramString.getClass().getResourceAsStream(paramString);
  }

  private static Image[] loadImages(String paramString, int[] paramArrayOfInt, int paramInt)
  {
    Image[] arrayOfImage = new Image[paramArrayOfInt.length];
    openStream(paramString);
    for (int i = 0; i < 18; i++)
    {
      int[] arrayOfInt = paramArrayOfInt;
      int j = i;
      int k = 0;
      while (true)
      {
        if (k >= arrayOfInt.length)
        {
          k = -1;
          break;
        }
        if (j == arrayOfInt[k])
        {
          break;
        }
        k++;
      }
      int m = k;
      if (k != -1)
        arrayOfImage[m] = readImage();
      else
        skipImage();
    }
    closeStream();
    return arrayOfImage;
  }

  public static void openStream(String paramString)
  {
    resourceStream = new DataInputStream(paramString.getClass().getResourceAsStream(paramString));
  }

  public static void skipImage()
  {
    try
    {
      byte[] arrayOfByte = new byte[4];
      resourceStream.read(arrayOfByte);
      int i = readInt2(arrayOfByte, 0);
      resourceStream.skip(i);
    }
    catch (Exception localException)
    {
    }
  }

  // Rebuilds a PNG file around the packed image data; a non-zero palette size adds a PLTE chunk.
  public static Image readImage()
  {
    Image localImage = null;
    byte[] arrayOfByte1 = null;
    byte[] arrayOfByte2 = new byte[4];
    try
    {
      resourceStream.read(arrayOfByte2);
      int i = readInt2(arrayOfByte2, 0);
      short s1 = resourceStream.readShort();
      short s2 = resourceStream.readShort();
      int j;
      if (hasAlphaChannel = (j = resourceStream.readByte() & 0xFF) != 0)
      {
        i += 48;
        arrayOfByte1 = new byte[i];
        resourceStream.read(arrayOfByte1, 41, i - 41 - 12);
        int k = j;
        short s3 = s2;
        short s4 = s1;
        int m = i;
        byte[] arrayOfByte3 = arrayOfByte1;
        writeInt2(arrayOfByte1, 0, headerWord1);
        writeInt2(arrayOfByte3, 4, headerWord2);
        writeInt2(arrayOfByte3, 8, 13);
        writeInt2(arrayOfByte3, 12, headerWord3);
        writeInt2(arrayOfByte3, 16, s4);
        writeInt2(arrayOfByte3, 20, s3);
        arrayOfByte3[24] = 8;
        writeInt2(arrayOfByte3, 25, 50331648);
        byte[] arrayOfByte4 = buildHeader(s4, s3);
        GameCanvas localGameCanvas = instance;
        int n = arrayOfByte4.length;
        byte[] arrayOfByte5 = arrayOfByte4;
        GameCanvas localGameCanvas2 = localGameCanvas;
        // CRC-32 table, built once
        if (crcTableReady == 0)
        {
          for (int i1 = 0; i1 < 256; i1++)
          {
            long l1 = i1;
            for (int i3 = 0; i3 < 8; i3++)
              if ((int)(l1 & 1L) != 0)
                l1 = 3988292384L ^ l1 >> 1;
              else
                l1 >>= 1;
            localGameCanvas2.crcTable[i1] = l1;
          }
          crcTableReady = 1;
        }
        localGameCanvas = instance;
        long l2 = 4294967295L;
        for (int i1 = 0; i1 < n; i1++)
          l2 = localGameCanvas.crcTable[((int)(l2 ^ arrayOfByte5[i1]) & 0xFF)] ^ l2 >> 8;
        writeInt2(arrayOfByte3, 29, (int)(l2 ^ 0xFFFFFFFFL));
        int i2 = k;
        writeInt2(arrayOfByte3, 33, i2 * 3);
        writeInt2(arrayOfByte3, 37, 1347179589);
        int i4 = m;
        writeInt2(arrayOfByte3, i4 - 12, 0);
        writeInt2(arrayOfByte3, i4 - 8, 1229278788);
        writeInt2(arrayOfByte3, i4 - 4, -1371381630);
      }
      else
      {
        i += 35;
        arrayOfByte1 = new byte[i];
        resourceStream.read(arrayOfByte1, 28, i - 28 - 12);
        short s5 = s2;
        short s6 = s1;
        int i5 = i;
        byte[] arrayOfByte6 = arrayOfByte1;
        writeInt2(arrayOfByte1, 0, headerWord1);
        writeInt2(arrayOfByte6, 4, headerWord2);
        writeInt2(arrayOfByte6, 8, 13);
        writeInt2(arrayOfByte6, 12, headerWord3);
        writeInt2(arrayOfByte6, 16, s6);
        writeInt2(arrayOfByte6, 20, s5);
        arrayOfByte6[24] = 8;
        writeInt2(arrayOfByte6, 25, 100663296);
        int i6 = i5;
        writeInt2(arrayOfByte6, i6 - 12, 0);
        writeInt2(arrayOfByte6, i6 - 8, 1229278788);
        writeInt2(arrayOfByte6, i6 - 4, -1371381630);
      }
      localImage = Image.createImage(arrayOfByte1, 0, i);
    }
    catch (Exception localException)
    {
    }
    catch (Throwable localThrowable)
    {
    }
    return localImage;
  }

  public static void closeStream()
  {
    try
    {
      resourceStream.close();
      resourceStream = null;
      System.gc();
      sleepMillis(100);
    }
    catch (IOException localIOException)
    {
    }
  }

  // IHDR chunk type and data, used for the header CRC
  private static byte[] buildHeader(int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte = new byte[17];
    writeInt2(arrayOfByte, 0, 1229472850);
    writeInt2(arrayOfByte, 4, paramInt1);
    writeInt2(arrayOfByte, 8, paramInt2);
    arrayOfByte[12] = 8;
    if (hasAlphaChannel)
      writeInt2(arrayOfByte, 13, 50331648);
    else
      writeInt2(arrayOfByte, 13, 100663296);
    return arrayOfByte;
  }

  private static void writeInt2(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    paramArrayOfByte[paramInt1] = (byte)(paramInt2 >>> 24);
    paramArrayOfByte[(paramInt1 + 1)] = (byte)(paramInt2 >>> 16);
    paramArrayOfByte[(paramInt1 + 2)] = (byte)(paramInt2 >>> 8);
    paramArrayOfByte[(paramInt1 + 3)] = (byte)paramInt2;
  }

  private static int readInt2(byte[] paramArrayOfByte, int paramInt)
  {
    return paramArrayOfByte[0] << 24 & 0xFF000000 | paramArrayOfByte[1] << 16 & 0xFF0000 | paramArrayOfByte[2] << 8 & 0xFF00 | paramArrayOfByte[3] & 0xFF;
  }

  private static int getMapCell(int paramInt1, int paramInt2)
  {
    try
    {
      return paramInt1 < 0 || paramInt1 > mapWidth - 1 || paramInt2 < 0 || paramInt2 > mapHeight - 1 ? 0 : tileData[(paramInt1 + paramInt2 * mapWidth)];
    }
    catch (Exception localException)
    {
    }
    return -1;
  }

  private int moveActor(Unit paramUnit, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    return probeMove(paramUnit, paramInt1, paramInt2, true);
  }

  public final int canMoveTo(Unit paramUnit, int paramInt1, int paramInt2)
  {
    return probeMove(paramUnit, paramInt1, paramInt2, false);
  }

  private static void setPoint(short[] paramArrayOfShort, int paramInt1, int paramInt2)
  {
    paramArrayOfShort[0] = (short)paramInt1;
    paramArrayOfShort[1] = (short)paramInt2;
  }

  private static boolean samePoint(short[] paramArrayOfShort1, short[] paramArrayOfShort2)
  {
    if ((paramArrayOfShort1[0] == paramArrayOfShort2[0]) && (paramArrayOfShort1[1] == paramArrayOfShort2[1]))
      return true;
    return false;
  }

  private static int quadrantOf(int paramInt1, int paramInt2)
  {
    if ((paramInt1 >= 0) && (paramInt2 < 0))
      return 1;
    if ((paramInt1 < 0) && (paramInt2 <= 0))
      return 2;
    if ((paramInt1 <= 0) && (paramInt2 > 0))
      return 3;
    if ((paramInt1 > 0) && (paramInt2 >= 0))
      return 4;
    return 0;
  }

  private int probeMove(Unit paramUnit, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    System.arraycopy(paramUnit.animation.getCollisionBox(paramUnit.action), 0, heroRect, 0, heroRect.length);
    this.bounds[0] = (paramUnit.x + heroRect[0]);
    this.bounds[1] = (paramUnit.y + heroRect[1]);
    this.bounds[2] = (paramUnit.x + heroRect[2]);
    this.bounds[3] = (paramUnit.y + heroRect[3]);
    int i = this.bounds[2] & 0xF;
    int j = this.bounds[3] & 0xF;
    this.cells[0] = (this.bounds[0] >> 4);
    this.cells[1] = (this.bounds[1] >> 4);
    this.cells[2] = (this.bounds[2] >> 4);
    this.cells[3] = (this.bounds[3] >> 4);
    this.baseTile[0] = (paramUnit.x >> 4);
    this.baseTile[1] = (paramUnit.y + (heroRect[1] >> 1) >> 4);
    this.offsets[0] = (this.bounds[0] & 0xF);
    this.offsets[1] = (this.bounds[1] & 0xF);
    this.offsets[2] = i;
    this.offsets[3] = j;
    return resolveSlide(paramUnit, paramInt1, paramInt2, paramBoolean);
  }
}
