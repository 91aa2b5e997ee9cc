import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public DialogListener screen;
    private static long keyClock = 0L;
    private byte stateFlag;
    public static int currentScript;
    public static int currentSlot = 0;
    private static String[] chapterNames;
    private static short[][] chapterData;
    public static int chapterCount;
    public static int currentStage;
    public static int mapId;
    public static int cameraX2;
    public static int cameraY2;
    private static int cameraDefaultSpeed;
    public static boolean inEvent;
    public static boolean inMenu;
    public static boolean allUnlocked;
    public static Config player;
    private static int[] configValues;
    private static boolean actionPending;
    private boolean canTrigger = true;
    private static RecordStore recordStore;
    private static short[] itemTable;
    public static short[] defaultSpawn;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static boolean playerVisible;
    private static int battleCount;
    private static int playerStartY;
    private static int[] partyStats;
    private static int gold;
    private static String lastSaveName;
    private static int playTime;
    private static int[] slotFlags;
    private static boolean inTransition;
    private static boolean menuOpen2;
    public static boolean cutsceneActive;
    private static boolean messageHover;
    private static short[] heroRect;
    private static short[] cornerBuf;
    private static short[] boxA;
    private static short[] boxB;
    private static short[] targetRectA;
    private static short[] targetRectB;

    // Checks the hero against every active trigger unit and runs the trigger's effect.
    private void processTriggers() {
        if (!inTransition && !ShopScreen.shopMode) {
        boolean found = false;
        for (int i = 0; i < Unit.activeCount; ++i) {
            Unit trigger;
            if ((trigger = Unit.units[Unit.activeIds[i]]).active) {
                if (trigger.params[0] == 0) {
                    if (collides(player.getHero(), trigger, 0)) {
                        found = true;
                        short itemData;
                        if ((itemData = trigger.params[3]) > -1 && !trigger.triggered) {
                            Item.markCollected(0, GameCanvas.currentStage, itemData);
                            int category = itemData / 1000;
                            int index = itemData % 1000;
                            int spriteIndex = GameCanvas.spriteIndex(category, index);
                            Item sprite;
                            if ((sprite = GameCanvas.getSpriteFor(category, index)) == null && category != 0) {
                                player.addItem(category, index, spriteIndex);
                                Item item2;
                                (item2 = player.getItem(spriteIndex)).setCount(1);
                                trigger.triggered = true;
                                setMessageLines(new StringBuffer().append("您获得").append(item2.getName()).toString(), 1, 0);
                            } else if ((category == 0 && index == 3) || category == 5) {
                                if (sprite.getCount() < 99) {
                                    sprite.addCount(1);
                                    trigger.triggered = true;
                                    setMessageLines(new StringBuffer().append("您获得").append(sprite.getName()).toString(), 1, 0);
                                } else {
                                    trigger.triggered = true;
                                    setMessageLines("无法获取！", 1, 0);
                                }
                            } else if (category == 0) {
                                trigger.triggered = true;
                            } else {
                                trigger.triggered = true;
                                setMessageLines("该物品已获得!!!", 1, 0);
                            }
                        }
                        if (trigger.params[3] == -1 || player.indexOfItem(trigger.params[3]) >= 0) {
                            trigger.params[0] = -1;
                            int keySlot;
                            if ((keySlot = player.indexOfItem(Config.keyItemFor(trigger.params[1]))) < 0) {
                                Config.pendingScript = trigger.params[1];
                                player.resumeState = player.snapshot();
                                refreshView();
                                actionPending = false;
                                startScriptAt(0, Config.pendingScript);
                                break;
                            }
                        }
                    }
                } else if (trigger.params[0] == 2 && !trigger.triggered) {
                    if (trigger.state == 11 && trigger.finished) {
                        trigger.triggered = true;
                    }
                    if ((wasKeyPressed(configValues[4]) || wasKeyPressed(65536)) && collides(player.getHero(), trigger, 0)) {
                        short itemData;
                        int category = (itemData = trigger.params[3]) / 1000;
                        int index = itemData % 1000;
                        int spriteIndex = GameCanvas.spriteIndex(category, index);
                        Item sprite = GameCanvas.getSpriteFor(category, index);
                        if (trigger.typeId == 31 && trigger.state == 10) {
                            clearKeys();
                            trigger.setState(11, true);
                            trigger.collidable = false;
                            if (sprite == null && category != 0) {
                                player.addItem(category, index, spriteIndex);
                                Item item2;
                                (item2 = player.getItem(spriteIndex)).setCount(1);
                                trigger.triggered = true;
                                setMessageLines(new StringBuffer().append("您获得").append(item2.getName()).toString(), 1, 0);
                            } else if (category == 0 && index == 1) {
                                Item item2;
                                (item2 = player.getItem(7)).addCount(1);
                                setMessageLines(new StringBuffer().append("您获得").append(item2.getName()).toString(), 1, 0);
                            } else if ((category == 0 && index == 3) || category == 5) {
                                sprite.addCount(1);
                                trigger.triggered = true;
                                setMessageLines(new StringBuffer().append("您获得").append(sprite.getName()).toString(), 1, 0);
                            } else if (category != 0) {
                                setMessageLines("该物品已获得!!!", 1, 0);
                            }
                            Item.markCollected(2, GameCanvas.currentStage, itemData);
                        }
                        int keySlot;
                        if ((keySlot = player.indexOfItem(Config.keyItemFor(trigger.params[1]))) < 0) {
                            Config.pendingScript = trigger.params[1];
                            player.resumeState = player.snapshot();
                            GameCanvas.refreshView();
                            actionPending = false;
                            startScriptAt(0, Config.pendingScript);
                            break;
                        }
                    }
                } else if (trigger.params[0] == 1) {
                    if (collides(player.getHero(), trigger, 1)) {
                        if (Config.eventPrompt == null) {
                            Config.initPrompt();
                        }
                        if ((wasKeyPressed(configValues[4]) || wasKeyPressed(65536)) && !GameCanvas.cutsceneActive && isScriptReady(GameCanvas.currentScript)) {
                            Config.eventId = trigger.params[1];
                            if (trigger.script == null) {
                                player.runDefaultEvent();
                            } else {
                                loadCommandList(trigger.script);
                                player.eventSource = trigger;
                                player.resumeState = player.snapshot();
                                Config.eventPrompt = null;
                            }
                        } else if (!GameCanvas.cutsceneActive && !GameCanvas.menuOpen2) {
                            GameCanvas.messageHover = true;
                            Config.eventId = trigger.params[1];
                            GameCanvas.showEventMessage(Config.getEventText());
                        }
                    } else if (Config.eventPrompt != null) {
                        Config.eventPrompt = null;
                    }
                } else {
                    if (trigger.params[0] == 3 && !trigger.triggered) {
                        if (!collides(player.getHero(), trigger, 0)) {
                            continue;
                        }
                        found = true;
                        if (this.canTrigger) {
                            GameCanvas.inMenu = true;
                            int num = GameCanvas.allUnlocked ? 1 : GameCanvas.chapterCount + 1;
                            String[] array2 = new String[num];
                            System.arraycopy(GameCanvas.chapterNames, 0, array2, 0, num);
                            UiDraw.showMenu("`sH请选择章节`d", array2, 156, 18, false);
                        }
                    } else if (trigger.params[0] == 40 && !trigger.triggered) {
                        if (!collides(player.getHero(), trigger, 0)) {
                            continue;
                        }
                        found = true;
                        if (this.canTrigger && trigger.typeId == 53 && (trigger.params[2] == 1 || trigger.params[2] == 2)) {
                            short itemData = trigger.params[2];
                            Unit unit = trigger;
                            GameCanvas canvas = this;
                            initGameState();
                            inEvent = true;
                            ((ShopScreen) canvas.screen).replacing = true;
                            ((ShopScreen) canvas.screen).openShop(itemData);
                        } else if (this.canTrigger && trigger.typeId == 53) {
                            short itemData = trigger.params[2];
                            Unit unit = trigger;
                            short itemCode;
                            int category = (itemCode = Item.eventItems[itemData]) / 1000;
                            int index = itemCode % 1000;
                            player.giveItem(category, index, 1, 8, -1);
                            unit.triggered = true;
                            unit.params[0] = -1;
                            short stockIndex;
                            if ((stockIndex = unit.params[2]) != -1) {
                                Item.eventItems[stockIndex] = -1;
                            }
                            GameCanvas.showPriorityMessage(new StringBuffer().append("获得|").append(Item.getItemName(category, index)).toString(), 2);
                        } else if (this.canTrigger && trigger.typeId == 31) {
                            short itemData = trigger.params[2];
                            Unit unit = trigger;
                            GameCanvas canvas = this;
                            initGameState();
                            inEvent = true;
                            ((ShopScreen) canvas.screen).openTrade(unit, itemData, false);
                        }
                    } else if (trigger.params[0] == 4) {
                        if ((wasKeyPressed(configValues[4]) || wasKeyPressed(65536)) && collides(player.getHero(), trigger, 0) && trigger.params[0] == 4) {
                            if (player.consumeItem(trigger.params[1], 1) == 1) {
                                trigger.params[0] = -1;
                                trigger.setState(0, true);
                                trigger.collidable = false;
                            }
                        }
                    } else if (trigger.params[0] == 6 && !trigger.triggered) {
                        if (!collides(player.getHero(), trigger, 0)) {
                            continue;
                        }
                        GameCanvas.setCameraFollow(GameCanvas.cameraX2, GameCanvas.cameraY2, GameCanvas.cameraDefaultSpeed, false);
                        player.setFacing(trigger.params[4]);
                        moveCameraTo(trigger.params[1], trigger.params[2], trigger.params[3], trigger.params[5], trigger.warpFlag, false);
                    }
                }
            }
        }
        if (found) {
            this.canTrigger = false;
        } else {
            this.canTrigger = true;
        }
        } // end if (!inTransition)
    }

    private boolean collides(Unit mover, Unit trigger, int mode) {
        short[] cornerBuf = GameCanvas.cornerBuf;
        short[] boxA = GameCanvas.boxA;
        short[] boxB = GameCanvas.boxB;
        short[] targetRectA = GameCanvas.targetRectA;
        short[] targetRectB = GameCanvas.targetRectB;
        System.arraycopy(mover.animation.getBodyBox(mover.frame), 0, cornerBuf, 0, cornerBuf.length);
        setPoint(boxA, mover.x + cornerBuf[0], mover.y + cornerBuf[1]);
        setPoint(boxB, mover.x + cornerBuf[2], mover.y + cornerBuf[3]);
        if (boxA.equals(boxB)) {
            return false;
        }
        if (mode == 0) {
            setPoint(targetRectA, trigger.x + trigger.boxLeft, trigger.y + trigger.boxTop);
            setPoint(targetRectB, trigger.x + trigger.boxRight, trigger.y + trigger.boxBottom);
        } else {
            short[] heroRect = GameCanvas.heroRect;
            System.arraycopy(trigger.animation.getReachBox(trigger.frame), 0, heroRect, 0, heroRect.length);
            setPoint(targetRectA, trigger.x + heroRect[0], trigger.y + heroRect[1]);
            setPoint(targetRectB, trigger.x + heroRect[2], trigger.y + heroRect[3]);
        }
        if (overlaps(boxA, boxB, targetRectA, targetRectB)) {
            return true;
        } else {
            return false;
        }
    }

    public static void warpToStage(int chapter) {
        inMenu = false;
        setCameraFollow(cameraX2, cameraY2, cameraDefaultSpeed, false);
        if (chapter >= chapterCount + 1) {
            chapter = chapterData.length - 1;
        }
        short n = chapterData[chapter][0];
        short n3 = chapterData[chapter][1];
        short n4 = chapterData[chapter][2];
        short n5 = chapterData[chapter][3];
        short n6 = chapterData[chapter][4];
        player.setFacing(n5);
        moveCameraTo(n, n3, n4, n6, false, false);
    }

    private static boolean hasRecordStore(String storeName) {
        boolean available = true;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < 1) {
                available = false;
            }
        } catch (Exception exception) {
            available = false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                /* squashed */
            }
        }
        return available;
    }

    private static void deleteRecordStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            if (storeName.equals("ZhenII_1_hytx")) {
                slotFlags[0] = -1;
                saveRecord("ZhenII_Loader_hytx");
            } else if (storeName.equals("ZhenII_2_hytx")) {
                slotFlags[1] = -1;
                saveRecord("ZhenII_Loader_hytx");
            }
        } catch (Exception exception) {
            // Do nothing on deletion failure
        }
    }

    public static boolean loadRecordStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < 1) {
                if (storeName.equals("ZhenII_KeyValue_hytx")) {
                    copySourceTable();
                }
            } else if (storeName.equals("ZhenII_KeyValue_hytx")) {
                int recordSize = recordStore.getRecordSize(1);
                if (recordSize != 0) {
                    byte[] data = recordStore.getRecord(1);
                    try {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                        DataInputStream dataStream = new DataInputStream(byteStream);
                        for (int i = 0; i < 12; i++) {
                            configValues[i] = dataStream.readInt();
                        }
                        dataStream.close();
                        byteStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            } else if (storeName.equals("ZhenII_Loader_hytx")) {
                int recordSize = recordStore.getRecordSize(1);
                if (recordSize != 0) {
                    byte[] data = recordStore.getRecord(1);
                    loadLoaderRecord(data);
                }
            } else {
                for (int i = 1; i < recordStore.getNumRecords() + 1; i++) {
                    int recordSize = recordStore.getRecordSize(i);
                    if (recordSize != 0) {
                        byte[] data = recordStore.getRecord(i);
                        switch (i) {
                            case 1:
                                loadShortTable(data);
                                break;
                            case 2:
                                loadSelectedIndex(data);
                                break;
                            case 3:
                                loadEventList(data);
                                break;
                            case 4:
                                loadNpcList(data);
                                break;
                            case 5:
                                loadGameState(data);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            recordStore.closeRecordStore();
            System.gc();
            sleepMillis(100);
        } catch (Exception exception) {
            // Errors are ignored; the result is always true
        }
        return true;
    }

    private static void loadShortTable(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            if (count > 0) {
                itemTable = new short[count];
                for (int i = 0; i < count; i++) {
                    itemTable[i] = dataStream.readShort();
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    private static byte[] saveItemData() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            int count = 0;
            for (int i = 0; i < Config.maxItems; i++) {
                if (player.items[i] != null) {
                    count++;
                }
            }
            dataStream.writeInt(count * 5);
            for (int i = 0; i < Config.maxItems; i++) {
                if (player.items[i] != null) {
                    dataStream.writeShort(i);
                    dataStream.writeShort(player.items[i].getCategory() * 1000 + player.items[i].getIndex());
                    dataStream.writeShort(player.items[i].getLevel());
                    dataStream.writeShort(player.items[i].getState());
                    dataStream.writeShort(player.items[i].getCount());
                }
            }
            return byteStream.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    private static void loadSelectedIndex(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < 1; i++) {
                defaultSpawn[0] = dataStream.readShort();
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    private static byte[] saveBuffer() {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < player.flags.length; i++) {
                dataStream.writeShort(player.flags[i]);
            }
        } catch (IOException ioException) {
            // Do nothing on error
        }
        return byteStream.toByteArray();
    }

    private static void loadEventList(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            player.eventTotal = count;
            if (count > 0) {
                player.eventCount = count;
                player.eventIds = new short[count];
                for (int i = 0; i < count; i++) {
                    player.eventIds[i] = dataStream.readShort();
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    private static byte[] saveEventList() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(player.eventCount);
            for (int i = 0; i < player.eventCount; i++) {
                dataStream.writeShort(player.eventIds[i]);
            }
            return byteStream.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    private static void loadNpcList(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            int count = dataStream.readInt();
            player.npcTotal = count;
            if (count > 0) {
                player.npcCount = count;
                player.npcs = new NpcRecord[count];
                for (int i = 0; i < count; i++) {
                    player.npcs[i] = new NpcRecord();
                    player.npcs[i].id = dataStream.readInt();
                    player.npcs[i].type = dataStream.readInt();
                    player.npcs[i].name = dataStream.readUTF();
                    player.npcs[i].text = dataStream.readUTF();
                    player.npcs[i].state = dataStream.readInt();
                    player.npcs[i].visible = dataStream.readBoolean();
                    int waypointCount = dataStream.readInt();
                    player.npcs[i].count = waypointCount;
                    if (waypointCount > 0) {
                        player.npcs[i].waypointX = new int[waypointCount];
                        player.npcs[i].waypointY = new int[waypointCount];
                        player.npcs[i].waypointDir = new int[waypointCount];
                        player.npcs[i].waypointDelay = new int[waypointCount];
                        for (int j = 0; j < waypointCount; j++) {
                            player.npcs[i].waypointX[j] = dataStream.readInt();
                            player.npcs[i].waypointY[j] = dataStream.readInt();
                            player.npcs[i].waypointDir[j] = dataStream.readInt();
                            player.npcs[i].waypointDelay[j] = dataStream.readInt();
                        }
                    }
                    player.npcs[i].homeX = dataStream.readInt();
                    player.npcs[i].homeY = dataStream.readInt();
                    int actionCount = dataStream.readInt();
                    player.npcs[i].actionCount = actionCount;
                    if (actionCount > 0) {
                        player.npcs[i].actions = new int[actionCount][4];
                    }
                    for (int j = 0; j < actionCount; j++) {
                        player.npcs[i].actions[j][0] = dataStream.readInt();
                        player.npcs[i].actions[j][1] = dataStream.readInt();
                        player.npcs[i].actions[j][2] = dataStream.readInt();
                        player.npcs[i].actions[j][3] = dataStream.readInt();
                    }
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }

    private static byte[] saveNpcList() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(player.npcCount);
            for (int i = 0; i < player.npcCount; i++) {
                dataStream.writeInt(player.npcs[i].id);
                dataStream.writeInt(player.npcs[i].type);
                dataStream.writeUTF(player.npcs[i].name);
                dataStream.writeUTF(player.npcs[i].text);
                dataStream.writeInt(player.npcs[i].state);
                dataStream.writeBoolean(player.npcs[i].visible);
                int waypointCount = player.npcs[i].count;
                dataStream.writeInt(waypointCount);
                for (int j = 0; j < waypointCount; j++) {
                    dataStream.writeInt(player.npcs[i].waypointX[j]);
                    dataStream.writeInt(player.npcs[i].waypointY[j]);
                    dataStream.writeInt(player.npcs[i].waypointDir[j]);
                    dataStream.writeInt(player.npcs[i].waypointDelay[j]);
                }
                dataStream.writeInt(player.npcs[i].homeX);
                dataStream.writeInt(player.npcs[i].homeY);
                int actionCount = player.npcs[i].actionCount;
                dataStream.writeInt(actionCount);
                for (int j = 0; j < actionCount; j++) {
                    dataStream.writeInt(player.npcs[i].actions[j][0]);
                    dataStream.writeInt(player.npcs[i].actions[j][1]);
                    dataStream.writeInt(player.npcs[i].actions[j][2]);
                    dataStream.writeInt(player.npcs[i].actions[j][3]);
                }
            }
            return byteStream.toByteArray();
        } catch (Exception exception) {
            return null;
        }
    }

    private static void loadGameState(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            playerX = dataStream.readInt();
            playerY = dataStream.readInt();
            playerDir = dataStream.readInt();
            playerVisible = dataStream.readBoolean();
            battleCount = dataStream.readInt();
            playerStartY = dataStream.readInt();
            partyStats[0] = dataStream.readInt();
            partyStats[1] = dataStream.readInt();
            partyStats[2] = dataStream.readInt();
            partyStats[3] = dataStream.readInt();
            partyStats[4] = dataStream.readInt();
            partyStats[5] = dataStream.readInt();
            gold = dataStream.readInt();
            currentSlot = dataStream.readInt();
            chapterCount = dataStream.readInt();
            mapId = dataStream.readInt();
            player.level = dataStream.readInt();
            player.experience = dataStream.readInt();
            dataStream.readInt(); // value not used
            playTime = dataStream.readInt();
            for (int i = 0; i < Item.eventItems.length; i++) {
                Item.eventItems[i] = dataStream.readShort();
            }
            for (int i = 0; i < Item.itemFlags.length; i++) {
                for (int j = 0; j < Item.itemFlags[i].length; j++) {
                    Item.itemFlags[i][j] = dataStream.readShort();
                }
            }
            lastSaveName = dataStream.readUTF();
            if (lastSaveName.equals("")) {
                lastSaveName = null;
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ioException) {
            // Do nothing on error
        }
    }
}
