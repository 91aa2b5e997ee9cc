import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static UiDraw dialog;

	public static Stage gameWorld;

	public static int currentSlot = 0;

	public static int screenState = 0;

	private static int previousState;

	public static final Font font;
	
	public static final int fontHeight;
	
	private static String tipText;

	public static boolean resetRequested;

	public static int midiIndex;

	private static byte[] cacheA;

	private static byte[] cacheB;

	private static Image imageA;

	private static Image imageB;

	public static int chapterCount;

	public static int mapId;

	private static Image backBuffer;

	private static Graphics backGraphics;

	private static boolean loaded;

	private static Unit cameraTarget;

	public static Config player;

	public static Unit currentUnit;

	public Image logoImage;

	private Image[] iconImages = new Image[6];

	private Image panelImage;

	private Image bannerImage;

	public Image[] hudImages = new Image[5];

	public static Image overlayImage;

	private Image barImage;

	private static int[] configValues;

	public static int pendingSlot;

	public static boolean needsRedraw;

	public static Actor[] actors;

	public static Creature[] entities;

	private static short[][][] animTables;

	public static int loadProgress;

	public Image[] arrowImages = new Image[2];

	private static boolean heroIntroShown;

	private static boolean cleanupPending;

	private static RecordStore recordStore;

	private static byte[] buildStateRecord() {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(playerX);
			out.writeInt(playerY);
			out.writeInt(playerDir);
			out.writeBoolean(playerVisible);
			
			out.writeInt(player.exp);
			out.writeInt(player.nextExp);
			out.writeInt(player.level);
			out.writeInt(player.hp);
			out.writeInt(player.maxHp);
			out.writeInt(player.gold);
			out.writeInt(player.attack);
			out.writeInt(player.defense);
			out.writeInt(player.weapon);
			
			out.writeInt(currentSlot);
			out.writeInt(chapterCount);
			out.writeInt(mapId);
			out.writeInt(player.armor);
			out.writeInt(player.getRank());
			out.writeInt(midiIndex);
			out.writeInt(playTime);
			
			for (int i = 0; i < Item.quantities.length; i++) {
				out.writeShort(Item.quantities[i]);
			}
			for (int i = 0; i < Item.slotData.length; i++) {
				for (int j = 0; j < Item.slotData[i].length; j++) {
					out.writeShort(Item.slotData[i][j]);
				}
			}
			if (player.note != null) {
				out.writeUTF(player.note);
			} else {
				out.writeUTF("");
			}
			bytes = buffer.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	private static byte[] buildKeyRecord() {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < 12; i++) {
				out.writeInt(configValues[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toByteArray();
	}

	private static void restoreLoaderRecord(byte[] bytes) {
		try {
			ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(buffer);
			for (int i = 0; i < slotFlags.length; i++) {
				slotFlags[i] = in.readInt();
			}
			in.close();
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] buildLoaderRecord() {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < slotFlags.length; i++) {
				out.writeInt(slotFlags[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toByteArray();
	}
	public static boolean saveRecord(String name) {
		try {
			byte[] bytes;
			recordStore = RecordStore.openRecordStore(name, true);
			boolean needsInit = false;
			int numRecords;
			if ((numRecords = recordStore.getNumRecords()) < 1) {
				needsInit = true;
			}
			if (name.equals("ZhenII_KeyValue_hytx")) {
				bytes = buildKeyRecord();
				if (needsInit) {
					recordStore.addRecord(bytes, 0, bytes.length);
				} else {
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}
			} else if (name.equals("ZhenII_Loader_hytx")) {
				bytes = buildLoaderRecord();
				if (needsInit) {
					recordStore.addRecord(bytes, 0, bytes.length);
				} else {
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}
			} else {
				// a game slot is stored as five records
				for (int recordIndex = 1; recordIndex < 6; recordIndex++) {
					bytes = null;
					switch (recordIndex) {
					case 1:
						bytes = saveItemData();
						break;
					case 2:
						bytes = saveBuffer();
						break;
					case 3:
						bytes = saveEventList();
						break;
					case 4:
						bytes = saveNpcList();
						break;
					case 5:
						playerY = (short) player.getPosition().col;
						playerDir = (short) player.getPosition().row;
						bytes = buildStateRecord();
						break;
					default:
						break;
					}
					if (bytes != null) {
						if (recordIndex <= numRecords) {
							recordStore.setRecord(recordIndex, bytes, 0, bytes.length);
						} else {
							recordStore.addRecord(bytes, 0, bytes.length);
						}
					}
				}
			}
			recordStore.closeRecordStore();
			if (name.equals("ZhenII_1_hytx")) {
				slotFlags[0] = player.level;
				saveRecord("ZhenII_Loader_hytx");
			} else {
				if (name.equals("ZhenII_2_hytx")) {
					slotFlags[1] = player.level;
					saveRecord("ZhenII_Loader_hytx");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private static int playerX;

	private static int playerY;

	private static int playerDir;

	private static boolean playerVisible;

	private static int playTime;

	private static int[] slotFlags;

	private static final byte[] transitionTable;

	private static boolean randomTransition;

	private static int transitionType;

	private static int transitionDir;

	private static int transitionSpeed;

	private static int transitionStep;

	private static int transitionColor;

	private static int transitionProgress;


	private static boolean inTransition;

	private static int idleCounter;

	public static boolean loadingShown;

	private static int menuTimer;

	private static int menuWidth;

	private static boolean menuOpen2;

	public static boolean enemyDefeated;

	public static boolean cutsceneActive;

	public static int messageY;
	private static Vector messageLines;

	private static int messageMaxWidth;

	private static int equipStage;

	private static int messagePosition;

	private static int messageColor;

	private static boolean messageHover;

	private static boolean continueShown;

	private static int[] counters;
	private int messageScroll = 0;
	private static int[] flags;

	public static boolean deferredFree;

	private static int[][] scrollLayers;

	public static String[] imagePaths;

	private static Image[] layerImages;
	
	public static int	deferredCount;

	private static short[][] scriptTable;

	private static void startTransition(boolean fadeIn) {
		inTransition = true;
		if (!fadeIn) {
			if (pendingSlot == -1) {
				String[] texts = { "5键攻击敌人，按住可以连续攻击。",
						"7键可以快速吃烤肉回血。", "0键为无双快捷键。", "9键可以使用战神之石施放大招。",
						"#键（井号键）为小地图。", "*键（星号键）为任务提示。", "血量低于40%时会自动补给。",
						"武器等级越高，连击数越多。", "武器强化到9级，可获得终极攻击招式。",
						"关闭音乐可使游戏更流畅。", "商店中物品会随游戏进度而增加。",
						"装备宝物可以获得附加属性。", "装备最高可强化到9级。", "游戏中可以随时保存游戏。",
						"读取进度或死亡后，从城镇继续游戏。"

				};
				tipText = texts[randomRange(0, texts.length - 1)];
				UiDraw.showText(" ", tipText, 5, 24, 310, 240, 0xAFFF7A, false);
			}
			setState(22);
		} else {
			UiDraw.closeText();
		}
		if (fadeIn) {
			idleCounter = 0;
		}
		int dir;
		transitionDir = dir = fadeIn ? 0 : 1;
		transitionProgress = 0;
		if (randomTransition) {
			transitionType = randomRange(0, 4);
		}
		if (transitionType != -1) {
			transitionSpeed = transitionTable[transitionType];
		}
	}

	private void paintTransition(Graphics graphics) {
		
		if (inTransition) {
			Sprite.clipFullScreen(graphics);
			switch (transitionType) {
			case 0: {
				int size;
				if (transitionDir == 0) {
					size = (24 * (transitionSpeed - transitionProgress))
							/ transitionSpeed;
				} else {
					size = (24 * transitionProgress) / transitionSpeed;
				}
				for (int row = 10; row >= 0; row--) {
					for (int col = 13; col >= 0; col--) {
						TextDraw.fillRect(graphics, col * 24 + (24 - size) / 2, row * 24
								+ (24 - size) / 2, size, size, transitionColor);
					}
				}
				break;
			}
			case 1: {
				int height;
				if (transitionDir == 0) {
					height = 240 * (transitionSpeed - transitionProgress)
							/ (transitionSpeed << 1) + 1;
				} else {
					height = 240 * (transitionProgress) / (transitionSpeed << 1)
							+ 1;
				}
				TextDraw.fillRect(graphics, 0, 0, 320, height, transitionColor);
				TextDraw.fillRect(graphics, 0, 240 - height, 320, height, transitionColor);
				break;
			}
			case 2: {
				int width;
				if (transitionDir == 0) {
					width = (320 * (transitionSpeed - transitionProgress))
							/ (transitionSpeed << 1);
				} else {
					width = (320 * transitionProgress) / (transitionSpeed << 1);
				}
				TextDraw.fillRect(graphics, 0, 0, width, 240, transitionColor);
				TextDraw.fillRect(graphics, 320 - width, 0, width, 240, transitionColor);
				break;
			}
			case 3:
				for (int row = 0; row <= 10; row++) {
					int size = (24 * (transitionProgress - row))
							/ (transitionSpeed - 10);
					if (transitionDir == 0) {
						TextDraw.fillRect(graphics, 0, row * 24 + size, 320,
								24 - (size), transitionColor);
					} else {
						TextDraw.fillRect(graphics, 0, row * 24, 320, size,
								transitionColor);
					}
				}
				break;
			case 4:
				for (int col = 0; col <= 10; col++) {
					int size = (32 * (transitionProgress - col))
							/ (transitionSpeed - 10);
					if (transitionDir == 0) {
						TextDraw.fillRect(graphics, (col << 5) + size, 0, 32
								- (size), 240, transitionColor);
					} else {
						TextDraw.fillRect(graphics, col << 5, 0, size, 240,
								transitionColor);
					}
				}
				break;
			case 7: {
				int cell = 320 / transitionSpeed;
				if (320 % transitionSpeed != 0) {
					cell++;
				}
				for (int col = transitionSpeed; --col >= 0;) {
					for (int row = 0; row <= 240
							/ cell + 1; row++) {
						int x;
						int y;
						int w;
						int h;
						if (transitionDir == 0) {
							int offset = -transitionProgress << 1;
							x = (cell >> 1) + col * cell - (cell
									- (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1)) >> 1);
							y = (cell >> 1) + row * cell - (cell
									- (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1)) >> 1);
							w = cell - (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1));
							h = cell - (cell - offset - (transitionSpeed - col << 1) < 0 ? 0 : cell - offset - (transitionSpeed - col << 1));
						} else {
							int offset = (transitionProgress) << 1;
							x = (cell >> 1) + col * cell
									- ((offset - (col << 1) < 0 ? 0 : offset - (col << 1)) >> 1);
							y = (cell >> 1) + row * cell
									- ((offset - (col << 1) < 0 ? 0 : offset - (col << 1)) >> 1);
							w = offset - (col << 1) < 0 ? 0 : offset - (col << 1);
							h = offset - (col << 1) < 0 ? 0 : offset - (col << 1);
						}
						TextDraw.fillRect(graphics, x, y, w, h, 0);
					}
				}
			}
				// no break: continues into case 5
			case 5: {
				int alpha;
				if (transitionDir == 0) {
					alpha = 255 * (transitionSpeed - transitionProgress)
							/ transitionSpeed;
				} else {
					alpha = 255 * transitionProgress / transitionSpeed;
				}
				if (alpha < 0) {
					alpha = 0;
				} else if (alpha > 255) {
					alpha = 255;
				}
				TextDraw.fillRect(graphics, 0, 0, 320, 240, (alpha << 24)
						| (transitionColor & 0xFFFFFF));
				break;
			}
			case 6: {
				int wholeWidth;
				int actualWidth;
				if (transitionDir == 0) {
					wholeWidth = (960 * (transitionSpeed
							- transitionProgress) / (transitionSpeed << 1));
					actualWidth = (720 * (transitionSpeed - transitionProgress))
							/ (transitionSpeed << 1);
				} else {
					wholeWidth = (960 * transitionProgress)
							/ (transitionSpeed << 1);
					actualWidth = (720 * transitionProgress)
							/ (transitionSpeed << 1);
				}
				graphics.setColor(transitionColor);
				graphics.fillArc(320 - wholeWidth >> 1,
						240 - actualWidth >> 1, wholeWidth, actualWidth, 0,
						360);
				break;
			}
			default:
				transitionProgress = transitionSpeed;
				break;
			}
			if (transitionDir == 1
					&& transitionProgress > (transitionSpeed > 8 ? 8 : 4)) {
				Sprite.clipFullScreen(graphics);
				dialog.paint(graphics);
			}
			if (loadingShown) {
				Sprite.clipFullScreen(graphics);
				TextDraw.drawString(graphics, "载入中", 0xE98006, 0, 320 >> 1, 240 - 10,
						0, 0, 0, 33);
			}
			if (transitionProgress > transitionSpeed) {
				if (transitionDir == 1) {
					if (screenState == 22) {
						setState(previousState);
					}
					if (cleanupPending) {
						runCleanup();
					}
					if (resetRequested) {
						stopMusic();
						midiIndex = -1;
						if (deferredFree) {
							deferredFree = false;
							for (int i = 0; i < deferredCount; i++) {
								resetLayer(i);
							}
							deferredCount = 0;
						}
						ShopScreen.getInstance().release();
						enemyDefeated = false;
						deferredFree = false;
						UiDraw.closeText();
						gameWorld.dispose();
						gameWorld = null;
						panelImage = null;
						scriptTable = null;
						animTables = null;
						for (int i = 0; i < hudImages.length; i++) {
							hudImages[i] = null;
						}
						bannerImage = null;
						barImage = null;
						for (int i = 0; i < iconImages.length; i++) {
							iconImages[i] = null;
						}
						logoImage = null;
						overlayImage = null;
						currentUnit = null;
						for (int i = 0; i < arrowImages.length; i++) {
							arrowImages[i] = null;
						}
						Sprite.unloadAll();
						Effects.clear();
						cameraTarget = null;
						imageA = null;
						imageB = null;
						cacheA = null;
						cacheB = null;
						loadProgress = 0;
						for (int i = 0; i < entities.length; i++) {
							entities[i].release();
						}
						entities = null;
						player.release();
						player.resetState();
						actors = null;
						player = null;
						backGraphics = null;
						backBuffer = null;
						loaded = false;
						System.gc();
						sleepMillis(100);
						messageScroll = 0;
						loadResources();
						setVolumeLevel(0);
						setState(3);
						clearCounters();
						flags[0] = 0;
						flags[1] = 0;
						flags[2] = 0;
						flags[3] = 0;
						playTime = -1;
						loadRecordStore("ZhenII_Loader_hytx");
						startTransition(true);
						resetRequested = false;
					} else {
						if (screenState == 7) {
							startTransition(true);
							setState(4);
						}
					}
				} else {
					resumeScript();
					inTransition = false;
					pendingSlot = -1;
					clearKeys();
				}
			} else {
				transitionProgress += transitionStep;
			}
			sleepMillis(20);
		}
	}

	public static void showNotice(String text) {
		messageY = -300;
		UiDraw.showMessage(null, text, -1);
		enemyDefeated = true;
		cutsceneActive = true;
		if (Config.autoMode) {
			player.state = 1;
			player.moving = false;
			player.refreshState(false);
			heroIntroShown = true;
			refreshPlayer();
		}
	}

	public static void setMessageLines(String text, int priority, int extra) {
		messageLines.removeAllElements();
		equipStage = priority;
		menuTimer = 0;
		menuWidth = 0;
		menuOpen2 = true;
		char[] chars = text.toCharArray();
		int start = 0;
		int maxW = 0;
		for (int idx = 0; idx < chars.length; idx++) {
			if (chars[idx] == '|') {
				String line = String.valueOf(chars, start,
						idx - start);
				messageLines.addElement(line);
				if (TextDraw.stringWidth(line) > maxW) {
					maxW = TextDraw.stringWidth(line);
				}
				if (idx >= chars.length - 1) {
					break;
				}
				start = idx + 1;
			}
			if (idx == chars.length - 1) {
				String line = String.valueOf(chars, start,
						idx - start + 1);
				messageLines.addElement(line);
				if (TextDraw.stringWidth(line) > maxW) {
					maxW = TextDraw.stringWidth(line);
				}
			}
		}
		messageMaxWidth = maxW;
		messageColor = 0;
		messagePosition = 0;
	}

	private static void paintMessage(Graphics graphics) {

		int boxW = messageMaxWidth + 20;
		int boxH = 24 * messageLines.size() + 10;

		int boxX;
		int boxY;
		if (messagePosition == 1) {
			boxW = boxW < 75 ? 75 : boxW;
			boxX = 320 - boxW >> 1;
			boxY = 6 - 1;
			menuWidth = boxW;
		} else if (messagePosition == 2) {
			boxW = boxW < 75 ? 75 : boxW;
			boxX = 320 - boxW >> 1;
			boxY = 160 - 4 - boxH;
			menuWidth = boxW;
		} else if (messagePosition == 3) {
			boxW = boxW < 75 ? 75 : boxW;
			boxX = 320 - boxW - 2;
			boxY = 3 - 1;
			menuWidth = boxW;
		} else {
			if ((menuWidth += 8) > messageMaxWidth) {
				menuWidth = boxW;
			}
			boxX = 320 - menuWidth >> 1;
			boxY = 240 - boxH >> 1;
		}

		int color;
		if (messageColor == 1) {
			color = 0xF81919;
		} else if (messageColor == 2) {
			color = 0x9A2DFF;
		} else if (messageColor == 3) {
			color = 0xFFF5A0;
		} else {
			color = 0;
		}

		int textY;
		if (messagePosition == 3) {
			dialog.drawFrame(graphics, 4, boxX, boxY, menuWidth, fontHeight
					+ 4, -1);
			color = 0xFFFFFF;
			textY = boxY - 6;
		} else {
			textY = boxY;
			dialog.drawFrame(graphics, 2, boxX, boxY, menuWidth, boxH, -1);
		}

		Sprite.clip(graphics, boxX, boxY, menuWidth, boxH);

		graphics.setColor(color);
		graphics.setFont(font);
		for (int line = 0; line < messageLines.size(); line++) {
			if (!((String) messageLines.elementAt(line)).equals("")) {
				graphics.drawString(
						(String) messageLines.elementAt(line),
						boxX + (boxW >> 1), textY + 6 + 1 + line
								* 24 + (24 - TextDraw.lineHeight >> 1),
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (messageHover) {
			menuTimer = 30;
		}
		if (menuWidth == boxW) {
			menuTimer++;
		}
		if (menuTimer > 30 && !messageHover && equipStage != 2
				&& equipStage != 3) {
			menuTimer = 0;
			menuOpen2 = false;
			needsRedraw = true;
			equipStage = 0;
			messageLines.removeAllElements();
		}
		messageHover = false;
	}
	private static void checkMessageInput() {
		if (menuOpen2 && messagePosition == 0 && hasHeldKeys()) {
			if (menuWidth < messageMaxWidth + 10) {
				menuWidth = messageMaxWidth + 10;
			} else {
				menuTimer = 30;
			}
			if (equipStage == 2 || equipStage == 3) {
				equipStage = 0;
				resumeScript();
			}
			clearKeys();
		}
	}

	public static void showMessageWithColor(String text, int color) {
		if (equipStage != 3 && equipStage != 2) {
			setMessageLines(text, 1, 0);
			GameCanvas.messageColor = color;
			messagePosition = 2;
		}		
	}

	public static void showPriorityMessage(String text, int priority) {
		if (priority >= equipStage) {
			setMessageLines(text, priority, 0);
		}
	}

	private static void showEventMessage(String text) {
		if (equipStage != 3 && equipStage != 2) {
			setMessageLines(text, 1, 0);
			messageColor = 2;
			messagePosition = 3;
		}
	}

	private static void clearCounters() {
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		continueShown = false;
	}

	public static void setSprite(int slot, int x, int y, int imageIndex,
			int width, int height) {
		int[] temp = scrollLayers[slot];
		temp[0] = x;
		temp[1] = y;
		temp[2] = imageIndex;
		temp[3] = width;
		temp[4] = height;
		if (layerImages[imageIndex] == null) {
			layerImages[imageIndex] = loadImage(imagePaths[imageIndex]);
		}
	}
}
