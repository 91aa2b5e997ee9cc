import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static UiDraw dialog;
    private static boolean paused = false;
    private static long keyClock = 0;

    public static int selectedIndex = 0;
    public static Stage gameWorld;
    private byte modeByte;
    public static int currentScript;
    public static Graphics screenGraphics;
    public static int screenState = 0;

    private static int shakeCounter = 0;
    private static int shakeLimit = 0;
    private int cameraX, cameraY;
    private static int fadeType = -1;
    public static int activeState = 1;

    private static int fadeStep = 0x4;
    private static int fadeLimit = 0x4;
    private static Image backdrop;

    public String helpText;
    public String contactInfo;
    public static int pendingAction;
    public static boolean actionDone = false;
    private static Unit[] units;
    private static int unitCount;

    private int barHeight;
    private int barMaxHeight = 20;

    public static int unitIndex = 0;

    public static boolean loading = false;
    // is the application paused?
    private boolean paused2 = false;
    // The moment when the last of each of the KEY_* keys has been pressed
    private static long[] keyLastTimes;
    // The time between the 2 last presses of each of the KEY_* keys.
    private static long[] keyIntervals;
    private static int keysDown, keysLast, keysHeld;
    private static boolean circledKeyUsed;
    public static boolean skipStop = false;
    public static byte musicMode = 0;
    public static boolean musicEnabled;
    private static byte[][] midiData;
    private static Player midiPlayer;
    public static int midiIndex;
    private static boolean midiPending;

    public static String[][] chapterOptions;
    private static byte[] cacheA;
    private static byte[] tileData;

    private static int mapWidth, mapHeight, tileSize, tileHeight, tileShift;
    private static Image imageA;
    private static int sheetColumnsA;
    private static Image imageB;
    private static int sheetColumnsB;
    private static int mapTypeA;
    private static int mapTypeB;

    public static byte stageLevel;
    public static int pendingTarget;
    public static int currentStage;
    public static int mapId;
    public static boolean stagePending = false;
    public static String stageName;
    public static int cameraX2;
    public static int cameraY2;
    // Camera clamp bounds.
    private static int minCameraX, maxCameraX, minCameraY, maxCameraY;
    private static int targetX;
    private static int targetY;

    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean battleOpen;
    public static Config player;
    public static Unit cursorSprite;
    public static Unit currentUnit;
    private static boolean stageLocked;
    public static boolean needsRedraw = false;
    public static boolean autoAttack = false;

    // Starting equipment, five shorts per entry.
    private static short[] itemTable;
    public static short[] defaultSpawn;
    public static boolean enemyDefeated;

    private static int[] flags;

    public static boolean deferredFree;
    public static int deferredCount;
    private static short[][] scriptTable;

    public static void resetShake(int d) {
        shakeCounter = 0;
        shakeLimit   = d * 2;
    }

    private void applyCamera(Graphics paramGraphics) {
        int i = paramGraphics.getTranslateX(), j = paramGraphics.getTranslateY();
        paramGraphics.translate(cameraX - i, cameraY - j);
        if (shakeCounter % 2 == 1) {
            paramGraphics.translate(randomRange(0x1, 0x3), randomRange(0x4, 0x8));
        }

        if (shakeCounter < shakeLimit) {
            shakeCounter++;
        }
    }

    public static void startFade(int duration, int type) {
        fadeStep = 0;
        fadeLimit = duration;
        fadeType = type;
    }

    private static void drawFade(Graphics currentScreenGraphics) {
        if (fadeStep < fadeLimit) {
            int fadeValue;
            if ((fadeValue = 255 - (fadeStep << 1)) < 0) {
                fadeValue = 0;
            }
            if (fadeType == activeState) {
                fillScreen(currentScreenGraphics, fadeValue << 16 | fadeValue << 8 | fadeValue);
            } else if (fadeType == 0 && currentStage != 0) {
                UiDraw.drawUnit(currentScreenGraphics, cursorSprite, 160, 120, 1, 0, false, false);
            }
            fadeStep++;
            return;
        }
        fadeType = -1;
    }

    private static void drawCommandIcon(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (backdrop == null) {
            backdrop = loadImage("/command.png");
        }
        int i = 220;
        int j;

        if (paramInt2 == 0) {
            j = 1;
        } else {
            j = 300;
        }

        if (menuOpen || battleOpen || Shop.shopMode) {
            i = 202;
            if (paramInt2 == 0) {
                j = 73;
            } else {
                j = 226;
            }
        }

        DrawUtil.drawTransformed(paramGraphics, backdrop, paramInt1 * 19, 0, 19, 19, 0, j, i);
    }

    public static void drawHelpScreen(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
    {
        DrawUtil.clipFullScreen(paramGraphics);
        dialog.drawTextBox(paramGraphics, scriptTable[65], 2, 5, 5, 310, 230, 40, true);
    }

    public final void initText() {
        helpText = "`sH<特殊功能介绍>`d\n自动使用药品：当主角生命值不足时，系统会自动使用背包内的药品为主角恢复生命。\n强化：通过强化石可对武器的威力进行强化，从而使武器威力翻倍。\n`sH<游戏操作>`d\n左软键：菜单，确定\n右软键：系统，返回\n行走：方向键或数字键2468\n攻击：确认键或5键\n触发对话：确认键或5键\n\n7键：烤肉快捷键\n9键：使用战神之石\n0键：无双快捷键\n*键：任务提示\n#键：小地图快捷键";

        contactInfo = "内容提供:\n示例工作室\n示例发行方代理发行\n客服联系人:王明\n电话:0000000000\nemail: support@mail.example\n";
    }

    public static boolean isIdle() {
        if (!menuOpen && !dialogOpen && !loading && screenState != 7) {
            return true;
        }
        return false;
    }

    public static void addUnit(Unit paramLine) {
        if (unitCount > 2) {
            return;
        }
        units[unitCount] = paramLine;
        unitCount++;
    }

    public static boolean canContinue() {
        if (screenState == 9) {
            return false;
        }
        return true;
    }

    private void drawLetterbox(Graphics paramGraphics, boolean paramBoolean) {
        paramGraphics.setClip(0, 0, 320, 240);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 320, barHeight);
        paramGraphics.fillRect(0, 240 - barHeight, 320, barHeight);
        if (paramBoolean) {
            if (barHeight < barMaxHeight) {
                barHeight++;
            }
        } else if (barHeight > 0) {
            barHeight--;
        }
    }

    private void drawGame() {
        updateCamera();
        if (deferredCount > 0) {
            paintLayers(screenGraphics);
        } else {
            drawViewport(cameraX2, cameraY2);
            SceneRenderer.render(screenGraphics, cameraX2, cameraY2);
        }
    }

    public final void enterStage() {
        stopScript(currentScript);
        barHeight = 0;
    }

    // Advances the pending scripted action and resumes the script once it is done.
    private void updatePending(boolean javaSucks) {
        if (javaSucks) {
            updateCamera();

            if (deferredCount > 0) {
                paintLayers(screenGraphics);
                return;
            }
            drawViewport(cameraX2, cameraY2);
            if (player != null) {
                player.paint();
            }
            SceneRenderer.render(screenGraphics, cameraX2, cameraY2);
        }
        switch (pendingAction) {
            case -2:
                if (javaSucks) {
                    if (player != null) {
                        player.mode = 0;
                        player.setActive(false);
                        player.paint();
                        refreshState();
                    }
                }
                pendingAction = -1;
                break;
            case 0:
                currentUnit.update();
                if (currentUnit.finished) {
                    actionDone = true;
                }
                break;
            case 1:
                int c = clamp(targetX, minCameraX, maxCameraX);
                int d = clamp(targetY, minCameraY, maxCameraY);

                if (cameraX2 == c && cameraY2 == d) {
                    actionDone = true;
                }
                break;
            case 2:
                for (int i = 0; i < unitCount; i++) {
                    Unit unit;
                    if ((unit = units[i]).moveTarget[0] == unit.posX && unit.moveTarget[1] == unit.posY) {
                        int idx2 = i;

                        if (i < unitCount - 1) {
                            units[idx2] = null;

                            System.arraycopy(units, idx2 + 1, units, idx2, unitCount - idx2 - 1);
                            units[unitCount - 1] = null;
                            unitCount--;
                        } else {
                            units[idx2] = null;
                            unitCount--;
                        }

                        if (unit.equals(player.getHero())) {
                            player.setPosition(unit.posX, unit.posY);
                            autoAttack = false;
                            refreshState();
                        } else if (unit.follower != null) {
                            unit.follower.setPosition(unit.posX, unit.posY);
                            unit.setAnimation(4 + unit.follower.direction, true);
                        } else if (player.getHero().equals(unit)) {
                            refreshState();
                        }
                    }
                    unit.posX = clamp(unit.moveTarget[0], unit.posX - unit.moveTarget[2], unit.posX + unit.moveTarget[2]);
                    unit.posY = clamp(unit.moveTarget[1], unit.posY - unit.moveTarget[2], unit.posY + unit.moveTarget[2]);
                }
                if (unitCount <= 0) {
                    actionDone = true;
                }
                break;
            case 3:
                if (!enemyDefeated) {
                    actionDone = true;
                }
                break;
            case 4:
                Unit u = Unit.pool[unitIndex];
                if (u.finished || u.removed) {
                    actionDone = true;
                }
                break;
            case 5:
                if (shakeCounter >= shakeLimit) {
                    actionDone = true;
                }
                break;
            case 6:
                // Fade is done.
                if (fadeStep >= fadeLimit) {
                    actionDone = true;
                }
                break;
            default:
                break;
        }
        if (actionDone) {
            pendingAction = -1;
            resumeScript();
        }
    }

    private static void fillScreen(Graphics paramGraphics, int cl) {
        DrawUtil.clipFullScreen(paramGraphics);
        paramGraphics.setColor(cl);
        paramGraphics.fillRect(0, 0, 320, 240);
    }

    private static void fillBlackRect(Graphics paramGraphics, int i, int j, int jm, int jt, int k) {
        DrawUtil.clipFullScreen(paramGraphics);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(i, j, jm, jt);
    }

    private void initGame() {
        itemTable = new short[]{
                0, 1000, 7, -1, 1,
                1, 2000, 1, -1, 1,
                2, 3000, 1, -1, 1,
                7, 1, 0, -1, 10,
                8, 3, 0, -1, 3,
                9, 5000, 0, -1, 0,
                0xa, 5001, 0, -1, 0,
                0xb, 5002, 0, -1, 0,
                0xc, 1000, 7, -1, 1,
                0x14, 2000, 1, -1, 1,
                0x18, 3000, 1, -1, 1
        };

        defaultSpawn = new short[]{0};
        startScreen();
        GameState.reset();
        try {
            loadScript(1, -1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (player == null) {
            player = new Config();
        }

        player.init();
    }

    public static void startGame() {
        flags[3] = 2;
        deferredFree = true;
        startTransition(false);
        gameWorld.load(currentScript);
    }

    // Each entry is five shorts: slot, item code, level, extra value, count.
    private static void loadSpawns(short[] paramArrayOfShort) {
        int m = paramArrayOfShort.length;

        for (int k = 0; k < m; k += 5) {
            short slot;
            player.slotIndex = slot = paramArrayOfShort[k];
            short s1;

            if ((s1 = paramArrayOfShort[(k + 1)]) > -1) {
                short s2 = paramArrayOfShort[(k + 2)];
                short s3 = paramArrayOfShort[(k + 3)];

                player.createItem(s1 / 1000, s1 % 1000);

                player.slots[slot].setLevel(s2);
                player.slots[slot].setExtra(s3);
                player.slots[slot].setCount((byte) paramArrayOfShort[(k + 4)]);
            } else {
                player.slots[slot] = null;
            }
        }
    }

    protected final void hideNotify() {
        stopMusic();
        paused = true;
        paused2 = true;
        needsRedraw = true;
    }

    protected final void showNotify() {
        paused = false;
    }

    public final void keyPressed(int paramInt) {
        int i = keyCodeToMask(paramInt);
        circledKeyUsed = (paramInt == 9312);
        keysDown |= i;

        int j = floorLog2(i);

        keyIntervals[j] = (keyClock - keyLastTimes[j]);
        keyLastTimes[j] = keyClock;
    }

    protected final void keyReleased(int paramInt) {
        int i = keyCodeToMask(paramInt);
        keysDown &= (i ^ 0xFFFFFFFF);
    }

    public static boolean isKeyDown(int paramInt) {
        if ((keysDown & paramInt) != 0) {
            return true;
        }
        return false;
    }

    public static boolean wasKeyPressed(int paramInt) {
        if ((keysHeld & paramInt) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyAny(int paramInt) {
        if (((keysDown | keysHeld) & paramInt) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasHeldKeys() {
        if (keysHeld != 0) {
            return true;
        }
        return false;
    }

    public static void clearKeys() {
        keysDown = 0;
        keysLast = 0;
        keysHeld = 0;
    }

    // Maps a key code to its bit in the key masks.
    private static int keyCodeToMask(int i) {
        switch (i) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
            case 106:
                return 1024;
            case 42:
            case 117:
                return 2048;
            case 48:
            case 109:
                return 1;
            case 49:
            case 114:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
            case 121:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
            case 118:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
            case 110:
                return 512;
            default:
                return 0;
        }
    }

    private static void loadScriptData() {
        try {
            short count;
            DataInputStream bs = new DataInputStream("/sd.hy".getClass().getResourceAsStream("/sd.hy"));
            int[] offsets = new int[(count = readCompactUnsignedShort(bs)) + 1];
            for (int j = 0; j <= count; j++) {
                offsets[j] = bs.readUnsignedShort();
            }

            midiData = new byte[count][];
            for (int j = 0; j < count; j++) {
                midiData[j] = new byte[offsets[j + 1] - offsets[j]];
                bs.read(midiData[j], 0, midiData[j].length);
            }

            bs.close();
        } catch (Exception e) {
        }
    }

    public static void setVolumeLevel(int paramInt) {
        if (paramInt < 0) {
            return;
        }
        midiIndex = paramInt;
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        if (musicMode == 0) {
            return;
        }
        midiPending = true;
    }

    private static void applyVolume(int vol) {
        try {
            VolumeControl vc;
            if ((midiPlayer != null) && ((vc = (VolumeControl) midiPlayer.getControl("VolumeControl")) != null)) {
                vc.setLevel(vol);
                vc.setMute(false);
            }
        } catch (Exception var3) {
        }
    }

    private static void stopMusic() {
        if (skipStop) {
            skipStop = false;
        } else {
            try {
                if(midiPlayer != null) {
                    if(midiPlayer.getState() == 400) {
                        midiPlayer.stop();
                    }
                    midiPlayer.close();
                    midiPlayer = null;
                }
            } catch (MediaException var1) {
            }
        }
    }

    // Builds the stage table once: name, level, chapter and further per-stage settings.
    public static void initStageTable() {
        if (chapterOptions != null) return;
        chapterOptions = (new String[][]{
                {"\u8425\u5be8", "1", "0", "002", "n", "-1", "0001"},
                {"\u6218\u573a", "1", "0", "102", "w", "-1", "0101"},
                {"\u6218\u573a", "3", "0", "202", "w", "-1", "0101"},
                {"\u6c5c\u6c34", "4", "0", "302", "b", "-1", "0101"},
                {"\u6218\u573a", "7", "0", "402", "w", "-1", "0101"},
                {"\u6218\u573a", "9", "0", "502", "w", "-1", "1110"},
                {"\u6218\u573a", "10", "0", "503", "w", "-1", "1000"},
                {"\u864e\u7262", "6", "0", "501", "b", "-1", "1010"},
                {"\u5185\u57ce", "10", "0", "500", "b", "-1", "0010"},

                {"\u5b98\u6e21", "10", "1", "001", "w", "-1", "0001"},
                {"\u6218\u573a", "11", "1", "101", "w", "-1", "0101"},
                {"\u6218\u573a", "12", "1", "201", "b", "-1", "0101"},
                {"\u6218\u573a", "13", "1", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "14", "1", "401", "w", "-1", "1111"},
                {"\u6218\u573a", "16", "1", "501", "b", "-1", "0100"},
                {"\u6218\u573a", "18", "1", "402", "w", "-1", "1010"},
                {"\u4e4c\u5de2", "20", "1", "403", "b", "-1", "1000"},
                {"\u5927\u8425", "20", "1", "400", "b", "-1", "0010"},

                {"\u8bb8\u90fd", "21", "2", "001", "n", "-1", "0001"},
                {"\u6218\u573a", "21", "2", "101", "w", "-1", "0101"},
                {"\u6218\u573a", "19", "2", "201", "b", "-1", "0101"},
                {"\u6218\u573a", "24", "2", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "26", "2", "401", "b", "-1", "0101"},
                {"\u6218\u573a", "25", "2", "501", "b", "-1", "0101"},
                {"\u6218\u573a", "27", "2", "601", "w", "-1", "1100"},
                {"\u6218\u573a", "29", "2", "602", "w", "-1", "0010"},
                {"\u53e4\u57ce", "32", "2", "600", "b", "-1", "0010"},
                {"\u65b0\u91ce", "31", "3", "003", "n", "-1", "0001"},
                {"\u6218\u573a", "32", "3", "103", "w", "-1", "0101"},
                {"\u6218\u573a", "34", "3", "203", "w", "-1", "1100"},
                {"\u6218\u573a", "35", "3", "202", "w", "-1", "1010"},
                {"\u6218\u573a", "36", "3", "201", "b", "-1", "0011"},
                {"\u6218\u573a", "38", "3", "301", "w", "-1", "1101"},
                {"\u535a\u671b", "42", "3", "401", "b", "-1", "0100"},
                {"\u6218\u573a", "39", "3", "300", "w", "-1", "0010"},
                {"\u6218\u573a", "42", "6", "000", "w", "-1", "0010"},
                {"\u6c5f\u590f", "41", "4", "003", "n", "-1", "0001"},
                {"\u6218\u573a", "42", "4", "103", "w", "-1", "0101"},
                {"\u6218\u573a", "43", "4", "203", "w", "-1", "1110"},
                {"\u6218\u573a", "44", "4", "202", "w", "-1", "1010"},
                {"\u6218\u573a", "45", "4", "201", "w", "-1", "1010"},
                {"\u6218\u573a", "46", "4", "204", "w", "-1", "1010"},
                {"\u6218\u573a", "48", "4", "205", "w", "-1", "1001"},
                {"\u5357\u8425", "51", "4", "305", "b", "-1", "0100"},
                {"\u5317\u8425", "47", "4", "200", "b", "-1", "0010"},

                {"\u8346\u5dde", "50", "5", "005", "n", "-1", "0001"},
                {"\u9ea6\u57ce", "52", "5", "105", "w", "-1", "1101"},
                {"\u6218\u573a", "54", "5", "205", "w", "-1", "0101"},
                {"\u6a0a\u57ce", "56", "5", "305", "w", "-1", "0101"},
                {"\u5185\u57ce", "58", "5", "405", "w", "-1", "1111"},
                {"\u57ce\u5916", "60", "5", "104", "b", "-1", "1010"},
                {"\u8425\u5be8", "62", "5", "404", "b", "-1", "0010"},
                {"\u8425\u5be8", "64", "5", "406", "b", "-1", "1000"},
                {"\u4e3b\u8425", "69", "5", "505", "b", "-1", "0100"},
                {"\u6218\u573a", "68", "5", "102", "w", "-1", "1010"},
                {"\u6218\u573a", "72", "5", "103", "n", "-1", "1010"},
                {"\u6218\u573a", "78", "5", "101", "b", "-1", "1010"},
                {"\u6218\u573a", "75", "5", "100", "b", "-1", "0010"},
                {"PK\u573a", "21", "-1", "001", "w", "-1", "0101"},
                {"SPK1", "22", "-1", "000", "b", "-1", "0001"},
        });
    }

    private static void loadMap(int stageId) {
        try {
            int l;
            int i;
            int i1;
            DataInputStream dataInputStream = new DataInputStream(openResource(new StringBuffer().append("/m/map").append(stageId).append(".hy").toString()));
            l = dataInputStream.readByte();
            mapTypeA = -1;
            mapTypeB = -1;
            for (i = 0; i < l; i++) {
                if (i == 0) {
                    mapTypeA = dataInputStream.readByte();
                } else if (i == 1) {
                    mapTypeB = dataInputStream.readByte();
                } else {
                    dataInputStream.readByte();
                }
            }
            int typeA = mapTypeA;
            int typeB = mapTypeB;
            i1 = 0;
            int[] k1;
            // Tile sheets are requested in ascending order.
            if (typeA > typeB) {
                k1 = new int[]{typeB, typeA};
                i1 = 1;
            } else if (typeA == typeB) {
                k1 = new int[]{
                        typeA
                };
            } else {
                k1 = new int[]{typeA, typeB};
            }
            Image[] image = loadImages("/ti.hy", k1, 18);
            if (k1.length == 1) {
                imageB = image[0];
                imageA = imageB;
            } else if (i1 != 0) {
                imageA = image[1];
                imageB = image[0];
            } else {
                imageA = image[0];
                imageB = image[1];
            }
            mapWidth = dataInputStream.readShort();
            mapHeight = dataInputStream.readShort();
            tileSize = (16);
            tileHeight = (16);
            tileShift = (floorLog2(tileSize));
            sheetColumnsA = (imageA.getWidth() >> tileShift);
            sheetColumnsB = (imageB.getWidth() >> tileShift);
            cacheA = new byte[mapWidth * mapHeight << 1];
            tileData = new byte[mapWidth * mapHeight];
            dataInputStream.readFully(cacheA);
            dataInputStream.readFully(tileData);
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    private void selectStage(int stageId) {
        if (stagePending && !stageLocked) {
            stagePending = false;
            mapId = stageId;
        }
        stagePending = false;
        initStageTable();
        stageLevel = (byte) (Integer.parseInt(chapterOptions[stageId][1]) - 0);
        pendingTarget = (byte) (Integer.parseInt(chapterOptions[stageId][2]) - 0);
        currentStage = (byte) stageId;
        stageName = chapterOptions[stageId][0];
        showEventMessage(stageName);
        stageLocked = false;
        chapterOptions = null;
    }

}
