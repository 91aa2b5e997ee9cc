import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    // ===== Static fields =====
    public static UiDraw dialog;
    private static int imgPoolCount = 1;
    private Image[] imgPool;

    // Slot-related
    private static int[] slotFlags = new int[2];
    public static int slotMode = 0;

    public static Graphics mainG;
    private static Image cachedImage;

    // Tile map
    private static byte[] mapAllData;
    private static int tileMapW;
    private static int tileMapH;
    private static int tileW;
    private static int tileH;
    private static int shiftX;
    private static Image tileImage1;
    private static int colCount1;
    private static Image tileImage2;
    private static int colCount2;

    // Wrapping back buffer holding the drawn tiles
    private static Image backBuffer;
    private static Graphics backBufG;
    private static int backBufXExtend;
    private static int backBufYExtend;
    private static boolean firstDraw;
    private static int cachedTileLeft;
    private static int cachedTileTop;
    private static int cachedTileRight;
    private static int cachedTileBottom;
    private static int mapDrawSpaceStartX;
    private static int mapDrawSpaceStartY;
    private static int showBorderTop;
    private static int showBorderLeft;
    public static int offsetX2;
    public static int offsetY2;
    private static int SCREEN_W_HALF;
    private static int mapMaxXOffset;
    private static int SCREEN_H_HALF;
    private static int mapMaxYOffset;

    // Camera
    private static int cameraMode;
    private static boolean cameraInstant;
    private static Unit cameraTrackTarget;
    private static boolean cameraReverse;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int cameraSpeed;
    private static int cameraSmoothFactor;
    private static Random random;

    // ===== Static sub-objects =====
    public static Unit skillSprite;
    public static Unit monsterSprite;
    public static Unit selfSprite;
    public static Unit panelExtra;
    public static Unit effectSprite;
    public static Unit groundSprite;
    public static Unit monsterBnSprite;
    public static Unit currentUnit;

    // Menu images
    private Image[] menuIcons = new Image[6];
    private Image[] barIcons = new Image[3];
    public Image[] npcImages = new Image[13];
    private Image panelBg;
    private Image logoTopImg;
    public Image[] fontImages = new Image[5];
    public static Image bgImage;
    private Image logoBottomImg;
    private Image[] titleImages = new Image[2];
    private Image bgWeapon1;

    private static int[] mapPassData;
    private static int[] mapPassDataCopy;

    private static long missionFlags;
    public static int selectionIndex;
    public static GameObject[] gameObjects;

    private static short[] shortQueue;
    private static int queueCapacity;
    private static int queueLength;
    private static short[][][] aiTable;
    public static boolean cameraFlag;
    private static int[] valBuf;
    private static boolean newSession;
    private static int[] sessionState;
    public static boolean extrasLoaded;
    public static int extraCount;
    private static short[][] missionFieldA;

    private static void createBackBuffer() {
        if (backBuffer != null) return;

        // Calculate buffer dimensions with screen dimensions
        backBufXExtend = (320 + (tileW << 1) - 1) & (~(tileW - 1));
        backBufYExtend = (240 + (tileH << 1) - 1) & (~(tileH - 1));

        backBuffer = Image.createImage(backBufXExtend, backBufYExtend);
        backBufG = backBuffer.getGraphics();
        firstDraw = true;
    }

    // Redraws newly exposed tile rows/columns into the wrapping buffer, then blits it to the screen
    private static void drawMap(int startPixelX, int startPixelY) {
        int startTileX = startPixelX >> shiftX;
        int startTileY = startPixelY >> shiftX;
        int endTileX = (startPixelX + mapDrawSpaceStartX) >> shiftX;
        int endTileY = (startPixelY + mapDrawSpaceStartY) >> shiftX;

        if (firstDraw) {
            firstDraw = false;
            drawTiles(startTileX, startTileY, endTileX, endTileY);
            cachedTileLeft = startTileX;
            cachedTileTop = startTileY;
            cachedTileRight = endTileX;
            cachedTileBottom = endTileY;
        } else {
            if (cachedTileLeft != startTileX || cachedTileRight != endTileX) {
                int fromX;
                int toX;
                if (cachedTileLeft >= startTileX && cachedTileRight >= endTileX) {
                    fromX = startTileX;
                    toX = cachedTileLeft - 1;
                } else {
                    fromX = cachedTileRight + 1;
                    toX = endTileX;
                }
                drawTiles(fromX, startTileY, toX, endTileY);
                cachedTileLeft = startTileX;
                cachedTileRight = endTileX;
            }
            if (cachedTileTop != startTileY || cachedTileBottom != endTileY) {
                int fromY;
                int toY;
                if (cachedTileTop >= startTileY && cachedTileBottom >= endTileY) {
                    fromY = startTileY;
                    toY = cachedTileTop - 1;
                } else {
                    fromY = cachedTileBottom + 1;
                    toY = endTileY;
                }
                drawTiles(startTileX, fromY, endTileX, toY);
                cachedTileTop = startTileY;
                cachedTileBottom = endTileY;
            }
        }

        int backBufW = backBufXExtend;
        int backBufH = backBufYExtend;
        int srcStartX = startPixelX % backBufW;
        int srcStartY = startPixelY % backBufH;
        int srcEndX = (startPixelX + mapDrawSpaceStartX) % backBufW;
        int srcEndY = (startPixelY + mapDrawSpaceStartY) % backBufH;

        if (srcEndX > srcStartX) {
            if (srcEndY > srcStartY) {
                Sprite.drawTransformed(mainG, backBuffer, srcStartX, srcStartY, 320, 240, 0, 0, 0);
            } else {
                Sprite.drawTransformed(mainG, backBuffer, srcStartX, srcStartY, 320, (240 - srcEndY), 0, 0, 0);
                Sprite.drawTransformed(mainG, backBuffer, srcStartX, 0, 320, srcEndY, 0, 0, (240 - srcEndY));
            }
        } else {
            if (srcEndY > srcStartY) {
                Sprite.drawTransformed(mainG, backBuffer, srcStartX, srcStartY, (320 - srcEndX), 240, 0, 0, 0);
                Sprite.drawTransformed(mainG, backBuffer, 0, srcStartY, srcEndX, 240, 0, (320 - srcEndX), 0);
            } else {
                Sprite.drawTransformed(mainG, backBuffer, srcStartX, srcStartY, (320 - srcEndX), (240 - srcEndY), 0, 0, 0);
                Sprite.drawTransformed(mainG, backBuffer, srcStartX, 0, (320 - srcEndX), srcEndY, 0, 0, (240 - srcEndY));
                Sprite.drawTransformed(mainG, backBuffer, 0, srcStartY, srcEndX, (240 - srcEndY), 0, (320 - srcEndX), 0);
                Sprite.drawTransformed(mainG, backBuffer, 0, 0, srcEndX, srcEndY, 0, (320 - srcEndX), (240 - srcEndY));
            }
        }

        if (showBorderTop == 1) {
            fillArea(mainG, 0, 0, -offsetX2, 240, 0);
            fillArea(mainG, 320 + offsetX2, 0, -offsetX2, 240, 0);
        }

        if (showBorderLeft == 1) {
            fillArea(mainG, 0, 0, 320, -offsetY2, 0);
            fillArea(mainG, 0, 240 + offsetY2, 320, -offsetY2, 0);
        }
    }

    // Each map cell holds two layer bytes: bit 7/6 = flips, low 6 bits = tile index, 255 = empty
    private static void drawTiles(int tileStartX, int tileStartY, int tileEndX, int tileEndY) {
        int endTileX = tileEndX;
        if (endTileX < 0) endTileX = 0;
        int lastTileX;
        if (tileStartX < 0) {
            int originalStartX = tileStartX;
            tileStartX = 0;
            lastTileX = endTileX - originalStartX;
        } else {
            lastTileX = endTileX;
        }

        int endTileY = tileEndY;
        if (endTileY < 0) endTileY = 0;
        int lastTileY;
        if (tileStartY < 0) {
            int originalStartY = tileStartY;
            tileStartY = 0;
            lastTileY = endTileY - originalStartY;
        } else {
            lastTileY = endTileY;
        }

        int mapIndex = (tileStartY * tileMapW + tileStartX) << 1;
        int mapStep = ((tileMapW - 1) - lastTileX + tileStartX) << 1;

        int backBufW = backBufXExtend;
        int backBufH = backBufYExtend;
        int screenY = (tileStartY << shiftX) % backBufH;
        int screenX = (tileStartX << shiftX) % backBufW;

        for (int ty = tileStartY; ty <= lastTileY; ty++) {
            int curScreenX = screenX;
            for (int tx = tileStartX; tx <= lastTileX; tx++) {
                if (mapIndex >= mapAllData.length) continue;
                int data1 = mapAllData[mapIndex++] & 255;
                if (mapIndex >= mapAllData.length) continue;
                int data2 = mapAllData[mapIndex++] & 255;

                if (data1 != 255) {
                    int transform = Sprite.flipFlags((data1 & 128) != 0, (data1 & 64) != 0);
                    int tileIdx;
                    int srcX = ((tileIdx = data1 & 63) % colCount1) << shiftX;
                    int srcY = (tileIdx / colCount1) << shiftX;
                    Sprite.drawTransformed(backBufG, tileImage1, srcX, srcY, tileW, tileH, transform, curScreenX, screenY);
                }
                if (data2 != 255) {
                    int transform = Sprite.flipFlags((data2 & 128) != 0, (data2 & 64) != 0);
                    int tileIdx;
                    int srcX = ((tileIdx = data2 & 63) % colCount2) << shiftX;
                    int srcY = (tileIdx / colCount2) << shiftX;
                    Sprite.drawTransformed(backBufG, tileImage2, srcX, srcY, tileW, tileH, transform, curScreenX, screenY);
                }
                curScreenX += tileW;
                if (curScreenX >= backBufW) curScreenX -= backBufW;
            }
            mapIndex += mapStep;
            screenY += tileH;
            if (screenY >= backBufH) screenY -= backBufH;
        }
    }

    private static void initMapView() {
        SCREEN_W_HALF = 0;
        SCREEN_H_HALF = 0;
        mapMaxXOffset = (tileMapW << shiftX) - 320 - 1;
        mapMaxYOffset = (tileMapH << shiftX) - 240 - 1;

        // Maps smaller than the screen are centered with borders
        if ((tileMapW << 4) <= 320) {
            mapDrawSpaceStartX = (tileMapW << 4);
            offsetX2 = -((320 - mapDrawSpaceStartX) >> 1);
            mapMaxXOffset = offsetX2;
            SCREEN_W_HALF = offsetX2;
            showBorderTop = 1;
        } else {
            mapDrawSpaceStartX = 320;
            showBorderTop = 0;
        }

        if ((tileMapH << 4) <= 240) {
            mapDrawSpaceStartY = (tileMapH << 4);
            offsetY2 = -((240 - mapDrawSpaceStartY) >> 1);
            mapMaxYOffset = offsetY2;
            SCREEN_H_HALF = offsetY2;
            showBorderLeft = 1;
        } else {
            mapDrawSpaceStartY = 240;
            showBorderLeft = 0;
        }

        Sprite.resetClip(backBufG);
        Util.fillRectArgb(backBufG, 0, 0, 320, 240, 0x80000000);
    }

    private static void clampCamera() {
        offsetX2 = clamp(offsetX2, SCREEN_W_HALF, mapMaxXOffset);
        offsetY2 = clamp(offsetY2, SCREEN_H_HALF, mapMaxYOffset);
    }

    public static void setCameraTarget(Unit kind, boolean reverse, boolean instant) {
        cameraMode = 0;
        cameraTrackTarget = kind;
        cameraReverse = reverse;
        cameraInstant = instant;
    }

    public static void setCameraPosition(int startX, int startY, int x, boolean reverse) {
        cameraMode = 1;
        targetOffsetX = startX;
        targetOffsetY = startY;
        cameraSpeed = x;
        cameraInstant = false;
    }

    public static void resetCameraSpeed() {
        cameraSpeed = cameraSmoothFactor;
    }

    public static void setCameraSmoothFactor(int frameNumber) {
        cameraSmoothFactor = frameNumber;
    }

    private static void updateCamera() {
        if (cameraMode == 0) {
            targetOffsetX = cameraTrackTarget.x - 160;
            targetOffsetY = cameraTrackTarget.y - 120;
            cameraSpeed = cameraSmoothFactor;
        }

        if (cameraInstant) {
            cameraInstant = false;
            offsetX2 = targetOffsetX;
            offsetY2 = targetOffsetY;
            firstDraw = true;
        } else {
            boolean cameraFlag = GameCanvas.cameraFlag;
            offsetX2 = clamp(targetOffsetX, offsetX2 - cameraSpeed, offsetX2 + cameraSpeed);
            offsetY2 = clamp(targetOffsetY, offsetY2 - cameraSpeed, offsetY2 + cameraSpeed);
        }

        clampCamera();
    }

    public static int readInt(DataInputStream in) {
        try {
            return in.readInt();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static long readLong(DataInputStream in) {
        try {
            return in.readLong();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static short readShort(DataInputStream in) {
        try {
            return in.readShort();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static int readUnsignedShort(DataInputStream in) {
        try {
            return in.readUnsignedShort();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static byte readByte(DataInputStream in) {
        try {
            return in.readByte();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static int readUnsignedByte(DataInputStream in) {
        try {
            return in.readUnsignedByte();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Signed value in one byte (7-bit) or two bytes (15-bit)
    public static short readVarShort(DataInputStream in) {
        try {
            int first;
            return (short) (((first = in.readUnsignedByte()) & 0x80) == 0
                    ? (((first & 64) == 0) ? (int) (first & 63) : (65472 + (first & 63)))
                    : ((((first & 64) << 9) + ((first & 127) << 8)) + in.readUnsignedByte()));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Unsigned value in one byte (7-bit) or two bytes (15-bit)
    public static short readVarUShort(DataInputStream in) {
        try {
            int first;
            return (short) ((((first = in.readUnsignedByte()) & 0x80) == 0) ?
                    (int) (first & 127) : ((((first & 127) << 8) + in.readUnsignedByte())));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Positions the stream at the start of entry 'index' and returns its length
    public static int seekEntry(DataInputStream in, int index) {
        try {
            int count = in.readInt();
            in.skip(index << 2);
            int offset = in.readInt();
            int length = in.readInt() - offset;
            in.skip((count - index - 1) << 2);
            in.skip(offset);
            return length;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static int clamp(int x, int x1, int x2) {
        if (x > x2) return x2;
        if (x < x1) return x1;
        return x;
    }

    public static int randomRange(int startNum, int endNum) {
        if (endNum == startNum) return startNum;
        int tempEnd = endNum;
        int tempStart = startNum;
        if (endNum < startNum) {
            tempStart = endNum;
            tempEnd = startNum;
        }

        int r = random.nextInt();
        if (r < 0) r = -r;
        return r % (tempEnd - tempStart + 1) + tempStart;
    }

    // Integer floor of log2(x)
    private static int log2(int x) {
        int threshold;
        int bits;
        if (x >= 65536) {
            bits = 16;
            threshold = 16777216;
        } else {
            threshold = 256;
            bits = 0;
        }
        if (x >= threshold) {
            bits += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }
        if (x >= threshold) {
            bits += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }
        if (x >= threshold) {
            bits += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }
        if (x >= threshold) {
            bits++;
        }
        return bits;
    }

    // Approximate length of the vector (x, y) using shifts only
    private static int approxDistance(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;

        int high, low;
        if (x < y) {
            low = x;
            high = y;
        } else {
            low = y;
            high = x;
        }

        return (((high << 8) + (high << 3) - (high << 4) - (high << 1) + (low << 7) - (low << 5) + (low << 3) - (low << 1)) >> 8);
    }

    public static int contrast(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;

        int low;
        if (x > y) {
            low = y;
        } else {
            low = x;
        }

        return x + y - (low >> 1) - (low >> 2) + (low >> 3);
    }

    private static void copyPassData() {
        System.arraycopy(mapPassData, 0, mapPassDataCopy, 0, mapPassData.length);
    }

    public static Image loadImage(String pngFile) {
        try {
            return Image.createImage(pngFile);
        } catch (Exception nullImages) {
            return null;
        }
    }

    // ===== loadGameData — loads general game data =====
    private void loadGameData() {
        dialog.loadResources();
        try {
            String zipFile = "/fo.hy";
            DataInputStream in = new DataInputStream(zipFile.getClass().getResourceAsStream(zipFile));
            short count = in.readShort();
            missionFieldA = new short[count][];
            in.skip(count << 1);
            for (int i = 0; i < count; i++) {
                short len = readVarUShort(in);
                missionFieldA[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    missionFieldA[i][j] = readVarUShort(in);
                }
            }
            in.close();
        } catch (Exception readError) {
        }

        for (int i = 0; i < imgPoolCount; i++) {
            imgPool[i] = null;
        }
        if (logoBottomImg == null) {
            logoBottomImg = loadImage("/title_logo.png");
        }

        skillSprite = new Unit();
        panelExtra = new Unit();
        effectSprite = new Unit();
        currentUnit = new Unit();
        groundSprite = new Unit();
        monsterSprite = new Unit();
        selfSprite = new Unit();

        missionFlags = 0L;
        setMissionFlag(3);
        setMissionFlag(4);
        setMissionFlag(41);
        setMissionFlag(42);
        Sprite.loadByMask(0L | missionFlags);
        finishLoading();
    }

    private void initializeGameSession() {
        releaseScene();

        try {
            slotFlags[0] = -1;
            slotFlags[1] = -1;
            slotMode = 0;
            loadSlot(0, slotMode);
        } catch (Exception ex) {
        }

        sessionState[0] = 0;
        sessionState[1] = 0;
        sessionState[2] = 0;
        sessionState[3] = 0;
        selectionIndex = -1;
        newSession = true;
        resetSessionState();
        setState(8);
        setLoadStatus(0, 0);
    }

    private static void setMissionFlag(int bit) {
        missionFlags |= 1L << bit;
    }

    private void loadPlayData() {
        try {
            String zipFile = "/ai.hy";
            DataInputStream in = new DataInputStream(zipFile.getClass().getResourceAsStream(zipFile));
            short count = in.readShort();
            aiTable = new short[count][][];
            in.skip(count << 1);
            for (int i = 0; i < count; i++) {
                short rows = readVarUShort(in);
                aiTable[i] = new short[rows][];
                for (int j = 0; j < rows; j++) {
                    short len = readVarUShort(in);
                    aiTable[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        aiTable[i][j][k] = readVarUShort(in);
                    }
                }
            }
            in.close();
        } catch (Exception readError) {
        }
        fontImages[0] = loadImage("/num_small.png");
        fontImages[1] = loadImage("/num_large.png");
        fontImages[2] = loadImage("/num_mid.png");
        fontImages[3] = loadImage("/num_big.png");
        fontImages[4] = loadImage("/num_level.png");
        if (logoTopImg == null) {
            logoTopImg = loadImage("/zhan.png");
        }
        titleImages[0] = loadImage("/c1.png");
        titleImages[1] = loadImage("/c2.png");
        panelBg = loadImage("/status_icon.png");
        if (bgWeapon1 == null) {
            bgWeapon1 = loadImage("/blood.png");
        }
        ResourceLoader.load("/ed.hy");
        if (monsterBnSprite == null) {
            monsterBnSprite = new Unit();
        }
        initHud();
    }

    public final void releaseItemIcons() {
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = null;
        }
    }

    public final void loadItemIcons() {
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImage(new StringBuffer().append("/itemicon_").append(i).append(".png").toString());
        }
    }

    private void releaseScene() {
        if (sessionState[3] != 2) {
            Sprite.release(selfSprite.spriteId);
            Sprite.release(monsterSprite.spriteId);
            Sprite.release(panelExtra.spriteId);
            Sprite.release(effectSprite.spriteId);
            dialog.releaseResources();
        } else {
            Sprite.release(skillSprite.spriteId);
            skillSprite = null;
        }
        if (extrasLoaded) {
            extrasLoaded = false;
            for (int i = 0; i < extraCount; i++) {
                releaseExtra(i);
            }
            extraCount = 0;
        }
        logoBottomImg = null;
        monsterSprite = null;
        selfSprite = null;
        cachedImage = null;
        valBuf = null;
        System.gc();
        sleepMs(100);
        valBuf = new int[5];
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int fill) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(530710);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16057857);
        graphics.fillRect(x + 1, y + 1, fill, height - 2);
    }

    public final void drawItemIcon(Graphics graphics, int frame, int x, int y, int sheet) {
        graphics.setClip(x + 1, y + 1, 14, 14);
        if (menuIcons[sheet] == null) {
            menuIcons[sheet] = loadImage(new StringBuffer().append("/itemicon_").append(sheet).append(".png").toString());
        }
        Sprite.drawImage(graphics, menuIcons[sheet], 0, x - (frame << 4), y, 20);
    }

    public final void drawIconFrame(Graphics graphics, int frame, int x, int y, int width, int height, int sheet) {
        graphics.setClip(x + 1, y + 1, width - 2, height - 2);
        Sprite.drawImage(graphics, menuIcons[sheet], 0, x - frame * width, y, 20);
    }

    public static void drawBgImage(Graphics graphics, int x, int y, int width, int height) {
        if (bgImage != null) {
            Sprite.drawImage(graphics, bgImage, 0, x, y, 36);
        }
    }

    public final void drawNpcImage(Graphics graphics, int index, int x, int y) {
        if (npcImages[index] == null) {
            npcImages[index] = loadImage(new StringBuffer().append("/b/b").append(index + 1).append(".png").toString());
        }
        Sprite.resetClip(graphics);
        Sprite.drawImage(graphics, npcImages[index], 0, x, y, 33);
    }

    public final void drawBarIcon(Graphics graphics, int index, int x, int y) {
        if (barIcons[index] == null) {
            barIcons[index] = loadImage(new StringBuffer().append("/mp").append(index).append(".png").toString());
        }
        Sprite.drawImage(graphics, barIcons[index], 0, x + 3, y, 3);
    }

    // Status icons are 9x9 cells, 5 per row
    public final void drawStatusIcon(Graphics graphics, int icon, int x, int y, int transform) {
        if (panelBg == null) {
            panelBg = loadImage("/status_icon.png");
        }
        Sprite.drawTransformed(graphics, panelBg, icon % 5 * 9, icon / 5 * 9, 9, 9, transform, x, y);
    }

    private static void resetQueue() {
        shortQueue = null;
        shortQueue = new short[5];
        queueCapacity = 5;
        queueLength = 0;
    }

    public static void clearObjectFlags() {
        if (gameObjects == null) {
            return;
        }
        for (int i = 0; i < gameObjects.length; i++) {
            gameObjects[i].triggered = false;
        }
    }

    // Angle in degrees from one unit to another
    public static int angleBetween(Unit from, Unit to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        int distance = approxDistance(dx, dy);
        int quadrant = quadrant(dx, dy);
        int angle = Util.angleFromDistance(distance, dy);
        switch (quadrant) {
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
            default:
                break;
        }
        return angle;
    }

    public static int angleOf(int dx, int dy) {
        int distance = approxDistance(dx, dy);
        int quadrant = quadrant(dx, dy);
        int angle = Util.angleFromDistance(distance, dy);
        switch (quadrant) {
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
            default:
                break;
        }
        return angle;
    }

    public static Sprite getPlayerSprite() {
        return Unit.players[Config.currentPlayer].sprite;
    }
}
