import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static UiDraw dialog;
	public DialogListener screen;
	private static int optionCount = 5;
	private static int optionOne = 1;
	private static int optionTwo = 2;
	private static int optionThree = 3;
	private static int optionFour = 4;
	private static int optionFive = 5;
	private static int optionSix = 6;
	private static int optionSeven = 7;
	private static byte[] slotIcons;
	private static String pendingUrl = "";
	private static String defaultUrl = "";
	private static int imageCount = 1;
	private static int loadIndex = 0;
	private static int[] cooldowns = new int[5];
	private Image[] images;
	private static boolean allowPlatformRequest = true;
	private static long lastFrameTime = 0L;
	public static long frameTime;
	public static int selectedIndex = 0;
	public static int blinkCounter;
	public static boolean inGame = false;
	private static int[] savedSlots = new int[2];
	private byte[] choiceIndexes;
	private byte phase;
	private int choiceCursor;
	public static int currentSlot = 0;
	public static Graphics screenGraphics;
	public static int screenId = 0;
	private static int previousState;
	private int rotationAngle = 0;
	private int cameraX;
	private int cameraY;
	private boolean needsTranslateSync = false;
	private static int fadeType = -1;
	public static int activeState = 1;
	private static long time = 0L;
	public static final Font font;
	public static final int charWidth;
	private static final String[] menuTitles;
	public String helpText;
	public String contactInfo;
	public static int menuIndex;
	private static int slotIndex;
	public boolean noticePending = false;
	public static int pendingAction;
	private int barHeight;
	private int barMaxHeight = 20;
	private static boolean loadingFlag;
	public static boolean loading;
	private boolean paused2 = false;
	private static int keysDown;
	private static int keysLast;
	private static int keysHeld;
	private static boolean menuOpen2;
	public static byte musicMode;
	public static boolean musicEnabled;
	public static int midiIndex;
	public static int chapterCount;
	public static int pendingTarget;
	public static int mapId;
	public static int cameraX2;
	public static int cameraY2;
	public static boolean menuOpen;
	public static boolean dialogOpen;
	public static boolean battleOpen;
	private static boolean taskListOpen;
	public static boolean frozen;
	public static boolean allUnlocked;
	private static boolean backHintOnly;
	public static Config player;
	private Actor focusActor;
	public static Unit iconSet;
	public static Unit npc;
	public static Unit npcData;
	public static Image overlayImage;
	private static int[] configValues;
	private static int[] keyBindingSource;
	public static int pendingSlot;
	private static boolean stageLocked;
	public static boolean needsRedraw;
	private long messageStart;
	public static Actor[] actors;
	private static EffectLayer sceneRenderer;
	private static boolean hasEffects;
	private static short[] actorData;
	private static int actorCount;
	private static long messageTime;
	private static boolean messageVisible;
	private static String messageText;
	public static boolean resumePending;
	private static boolean attackStarted;
	private static boolean actionPending;
	public static boolean highLevelFlag;
	private int pendingSkillAction;
	private static boolean skillCasting;
	private static long skillDuration;
	private static int effectCounter;
	public static String currentLabel;
	private static short[] spawnData;
	private static int battleCount;
	private static int playerStartY;
	private static int[] partyStats;
	private static int gold;
	private static String lastSaveName;
	private static boolean blocked;
	private static int idleCounter;
	private static boolean messageActive;
	public static boolean enemyDefeated;
	public static boolean cutsceneActive;
	private static int equipStage;
	private static int messageColor;
	private static int messagePosition;
	private static boolean continueShown;
	private static int[] menuFlags;
	private static boolean redrawScene;
	private static int[] flags;
	private static int pendingTaskId;
	public static boolean deferredFree;
	public static int deferredCount;
	private boolean confirmFlag;
	private static int loadTick;
	private static Image cachedImage;
	private static boolean exitPending;

	protected final void paint(Graphics canvasGraphics) {
		if (needsTranslateSync) {
			needsTranslateSync = false;
			cameraX = canvasGraphics.getTranslateX();
			cameraY = canvasGraphics.getTranslateY();
		}
		screenGraphics = canvasGraphics;
		// keys that went down since the previous frame
		keysHeld = ~keysLast & keysDown;
		keysLast = keysDown;
		if (paused2) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 320, 240);
			screenGraphics.setColor(0xffffff);
			screenGraphics.setFont(font);
			screenGraphics.drawString("游戏暂停!", 160, 115, Graphics.HCENTER | Graphics.BOTTOM);
			screenGraphics.drawString("按任意键进入游戏", 160, 125, Graphics.HCENTER | Graphics.TOP);
			if (hasHeldKeys()) {
				paused2 = false;
				setVolumeLevel(midiIndex);
				clearKeys();
			}
			return;
		}
		if (deferredFree) {
			deferredFree = false;
			for (int index = 0; index < deferredCount; index++) {
				resetLayer(index);
			}
			deferredCount = 0;
		}
		switch (screenId) {
		case 0:
			initText();
			loadScriptData();
			loadRecord("ZhenII_KeyValue_hytx");
			setState(5);
			setVolumeLevel(0);
			break;
		case 1:
			paintScreen(canvasGraphics, menuTitles[1]);
			if (wasKeyPressed(16388) || wasKeyPressed(33024)) {
				confirmFlag = !confirmFlag;
			} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
				if (confirmFlag) {
					deleteRecord(slotIndex == 0 ? "ZhenII_1_hytx" : "ZhenII_2_hytx");
					showMessage("\u5220\u9664\u6210\u529f", 1, 0);
					loadRecord("ZhenII_Loader_hytx");
				}
				setState(12);
			} else if (wasKeyPressed(262144)) {
				menuIndex = 0;
				setState(12);
			}
			break;
		case 2:
			paintScreen(canvasGraphics, menuTitles[1]);
			if (wasKeyPressed(16388)) {
				if (--menuIndex < 0) {
					menuIndex = 1;
				}
			} else if (wasKeyPressed(33024)) {
				if (++menuIndex > 1) {
					menuIndex = 0;
				}
			} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
				if (menuIndex == 0) {
					String recordName = slotIndex == 0 ? "ZhenII_1_hytx" : "ZhenII_2_hytx";
					currentLabel = recordName;
					if (recordExists(recordName)) {
						menuIndex = 0;
						slotIndex = -1;
						flags[3] = 1;
						initGame();
						loadRecord(recordName);
						flags[3] = 2;
						deferredFree = true;
					} else {
						initScene();
					}
				} else {
					confirmFlag = false;
					setState(1);
				}
			} else if (wasKeyPressed(262144)) {
				menuIndex = 0;
				setState(12);
			}
			if (flags[3] == 2) {
				releaseScene();
				enemyDefeated = false;
				cutsceneActive = false;
				loadAnimations();
				loadSpawns(spawnData);
				player.restoreDefaults();
				player.hp = battleCount;
				player.rage = playerStartY;
				player.experience = partyStats[0];
				player.setAttributes(partyStats[1], partyStats[2], partyStats[3]);
				player.bonusAttack = partyStats[4];
				player.bonusDefense = partyStats[5];
				player.money = gold;
				player.applyEquipment();
				player.refreshStats();
				allUnlocked = chapterCount == 0;
				Config.battleMode = false;
				player.taskHint = lastSaveName;
				lastSaveName = null;
				setState(4);
				try {
					savedSlots[0] = -1;
					savedSlots[1] = -1;
					loadScript(0, currentSlot);
				} catch (Exception ex) {
				}
				midiIndex = 1;
				enterMap(mapId, -1, -1, (short) midiIndex, false, false);
			}
			clearKeys();
			break;
		case 3: {
			Graphics gfx = screenGraphics;
			drawSceneLayers(gfx, 1);
			int spacing = 180 / (optionCount - 1);
			for (int row = 0; row < optionCount; row++) {
				int frame;
				if (row == menuIndex) {
					UiDraw.drawUnitFrame(gfx, iconSet, 118, ((25 + (spacing * row)) - 4), 3, 0, false, false);
					frame = 2;
				} else {
					UiDraw.drawUnitFrame(gfx, iconSet, 118, ((25 + (spacing * row)) - 4), 3, 1, false, false);
					frame = 0;
				}
				DrawUtil.clipFullScreen(gfx);
				if (slotIcons[row] == 7) {
					if (row != menuIndex) {
						frame = 0;
					}
					dialog.drawHighlightLabel(dialog.labels[7], gfx, 14, 125, ((25 + (spacing * row)) - 2), frame, 0);
				} else {
					if (row != menuIndex && slotIcons[row] >= 5) {
						frame = 0;
					}

					if (row == 1) {
						frame = 1;
					}

					dialog.drawLabel(dialog.labels[slotIcons[row]], gfx, 14,
							132, (25 + (spacing * row)), frame, 0);
				}
			}

			if (!blocked) {
				if (wasKeyPressed(16388)) {
					if (--menuIndex < 0) {
						menuIndex = optionCount - 1;
					}
				} else if (wasKeyPressed(33024)) {
					if (++menuIndex > optionCount - 1) {
						menuIndex = 0;
					}
				} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					if (menuIndex == 0) {
						slotIndex = 0;
						setState(12);
						releaseMenuResources();
					} else if (menuIndex == optionFive) {
						slotIndex = 0;
						setState(12);
						releaseMenuResources();
					} else if (menuIndex == optionOne) {
						setState(11);
						releaseMenuResources();
						menuIndex = -1;
						slotIndex = 0;
					} else if (menuIndex == optionTwo) {
						prepareInfoText();
						setState(15);
						noticePending = true;
						menuIndex = 0;
					} else if (menuIndex == optionThree) {
						prepareInfoText();
						setState(16);
						noticePending = true;
						menuIndex = 0;
					} else if (menuIndex == optionSix || menuIndex == optionSeven) {
						try {
							if (menuIndex == optionSix) {
								openUrl(pendingUrl);
							} else if (menuIndex == optionSeven) {
								setState(20);
								noticePending = true;
								menuIndex = 0;
								pendingUrl = defaultUrl;
							}
						} catch (Exception e) {
						}
					} else if (menuIndex == optionFour) {
						cachedImage = loadImage("/logo/last.png");
						setState(30);
						menuIndex = 0;
					}
				}
			}
			clearKeys();
			break;
		}
		case 4: {
			if (overlayImage != null) {
				overlayImage = null;
			}
			backHintOnly = false;
			if (barHeight > 0) {
				drawGame();
				drawLetterbox(screenGraphics, false);
				return;
			}
			checkMessageInput();
			if (inGame) {
				screen.update();
				updateCamera();
				Graphics gfx = screenGraphics;
				if (needsRedraw) {
					needsRedraw = false;
					drawViewport(cameraX2, cameraY2);
					MapView.draw(gfx, cameraX2, cameraY2);
				}
				screen.paint(screenGraphics);
				break;
			}
			if (taskListOpen) {
				Graphics gfx = screenGraphics;
				if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					playNext(choiceCursor);
					choiceCursor = 0;
					taskListOpen = false;
				} else if (wasKeyPressed(262144)) {
					choiceCursor = 0;
					taskListOpen = false;
				} else if (wasKeyPressed(33024)) {
					choiceCursor++;
					if (choiceCursor > phase - 1) {
						choiceCursor = 0;
					}
				} else if (wasKeyPressed(16388)) {
					choiceCursor--;
					if (choiceCursor < 0) {
						choiceCursor = 0;
					}
				}
				int w = (charWidth << 3) + 20;
				int h = (24 * phase) + 10;
				int x = (320 - w) >> 1;
				int y = (240 - h) >> 1;
				dialog.drawPanel(gfx, 1, x, y, w, h, -1);
				for (int i = 0; i < phase; i++) {
					int color = i == choiceCursor ? 0xff0000 : 0;
					gfx.setClip(x, y, w, h);
					TextDraw.drawText(gfx, "<任务>" + choiceIndexes[i], color, 0xff0000, x, y + 8 + (i * TextDraw.lineHeight),
							w, TextDraw.lineHeight, 0, 3);
				}
				break;
			}
			applyCamera(screenGraphics);
			UiDraw.beginFrame();
			Graphics gfx = screenGraphics;
			if (!blocked) {
				if (!enemyDefeated && ++idleCounter > 1) {
					idleCounter = 6;
					tickIdle();
				}
				updateCamera();
				turn: {
					if (screenId == 4) {
						player.update(frameTime);
						processTriggers();
						if (player.dying) {
							if (player.currentAnim().finished) {
								player.dying = false;
								skillCasting = false;
								setState(7);
								break turn;
							}
						} else {
							if (Config.battleMode) {
								int result;
								search: {
									int choice;
									if (wasKeyPressed(configValues[7])) {
										choice = 0;
									} else if (wasKeyPressed(configValues[10])) {
										choice = 1;
									} else if (wasKeyPressed(configValues[8])) {
										choice = 2;
									} else {
										result = -1;
										break search;
									}
									int skillIndex = Config.skillSlots[choice][1];
									switch (choice) {
									case 1:
										player.inputMode = 1;
										if (!player.canUseSkill) {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01", 1);
											result = -1;
											break;
										}
										if (player.skills[skillIndex].ready) {
											if (player.rage < player
													.maxRage() - 2) {
												showHint("\u6012\u6c14\u672a\u6ee1", 1);
												result = -1;
												break;
											}
											clearKeys();
											player.busy = false;
											attackStarted = false;
											actionPending = false;
											player.face(player.direction);
											skillCasting = true;
											time = frameTime;
											choice = 1;
											player.skills[skillIndex].ready = false;
											result = choice;
										} else {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01", 1);
											result = -1;
										}
										break;
									case 2: {
										player.inputMode = 1;
										Item item;
										if ((item = player.getItem(8)).count() > 0 && item.ready && !skillCasting) {
											clearKeys();
											player.action = player.direction;
											player.busy = false;
											actionPending = false;
											attackStarted = false;
											item.ready = false;
											item.cooldown = 5000L;
											item.setCount(item.count() - 1);
											choice = 2;
											result = choice;
										} else {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", 1);
											choice = -1;
											result = choice;
										}
										break;
									}
									default: {
										Item item = player.getItem(7);
										if (player.useItem(7, player) && item.ready) {
											item.ready = false;
											item.cooldown = 300L;
											result = choice;
										} else {
											showHint("\u65e0\u6cd5\u4f7f\u7528\u9053\u5177\uff01", 1);
											result = -1;
										}
										break;
									}
									}
								}
								pendingSkillAction = result;

								if (skillCasting) {
									if (frameTime - time > skillDuration) {
										player.inputMode = 1;
										skillCasting = false;
										player.currentAnim().finished = true;
										player.setCasting(false);
										syncEffects();
									} else {
										player.addRage(-((player.maxRage() * 10) / 100));
										player.setCasting(true);
										playStep(1);
										player.performAction();
									}
								}
							}
							if (!Config.battleMode || pendingSkillAction <= -1 || skillCasting) {
								if (skillCasting) {
									player.busy = false;
								}
							} else {
								player.setCasting(false);
								playStep(pendingSkillAction);
								player.performAction();
							}
							if (!skillCasting && player.canAttack && (isKeyHeld(configValues[4]) || isKeyHeld(0x10000)) && !player.busy
									&& Config.battleMode) {
								if (!attackStarted) {
									int skill = player.attackPose();
									player.playAnimation(Unit.units[selectedIndex], skill, true);
									attackStarted = true;
									player.action = -4;
									player.startAttack();
									if (player.hitTarget()) {
										actionPending = true;
										effectCounter = 0;
										computeSnapOffset();
										if (Config.level >= 9) {
											highLevelFlag = true;
										}
									}
								}
							} else if (isKeyDown(configValues[3])
									|| isKeyDown(8192)) {
								checkPendingHits();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 3 && player
												.currentAnim().facing == 3)) {
									if (player.canMove) {
										int result2;
										if (skillCasting) {
											result2 = moveActor(player.currentAnim(), 3, 3, true);
										} else {
											result2 = moveActor(player.currentAnim(), 3, player.currentAnim().speed, true);
										}
										applyMove(player, result2);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(3);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 3, true);
								}
							} else if (isKeyDown(configValues[2])
									|| isKeyDown(4096)) {
								checkPendingHits();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 2 && player
												.currentAnim().facing == 2)) {
									if (player.canMove) {
										int result2;
										if (skillCasting) {
											result2 = moveActor(player.currentAnim(), 2, 3, true);
										} else {
											result2 = moveActor(player.currentAnim(), 2, player.currentAnim().speed, true);
										}
										applyMove(player, result2);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(2);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 2, true);
								}
							} else if (isKeyDown(configValues[0])
									|| isKeyDown(16384)) {
								checkPendingHits();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 0 && player
												.currentAnim().facing == 0)) {
									if (player.canMove) {
										int result2;
										if (skillCasting) {
											result2 = moveActor(player.currentAnim(), 0, 3, true);
										} else {
											result2 = moveActor(player.currentAnim(), 0, player.currentAnim().speed, true);
										}
										applyMove(player, result2);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(0);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 0, true);
								}
							} else if (isKeyDown(configValues[1])
									|| isKeyDown(32768)) {
								checkPendingHits();
								if (player.busy) {
									player.canAttack = false;
									attackStarted = true;
									player.busy = false;
								} else if (skillCasting
										|| (player.direction == 1 && player
												.currentAnim().facing == 1)) {
									if (player.canMove) {
										int result2;
										if (skillCasting) {
											result2 = moveActor(player.currentAnim(), 1, 3, true);
										} else {
											result2 = moveActor(player.currentAnim(), 1, player.currentAnim().speed, true);
										}
										applyMove(player, result2);
									} else {
										showHint("\u65e0\u6cd5\u79fb\u52a8\uff01", 1);
									}
								} else {
									player.face(1);
									attackStarted = false;
									player.playAnimation(Unit.units[Config.heroIndex], 1, true);
								}
							} else if (wasKeyPressed(configValues[9]) && !player.busy) {
								player.direction = 1;
								player.lastDirection = player.direction;
								player.action = player.direction;
								if (player.taskHint != null) {
									showNotice("\u63d0\u793a\uff1a" + player.taskHint);
								} else {
									showNotice("\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
								}
							} else if (wasKeyPressed(1024)) {
								if (pendingTarget > -1) {
									togglePause();
								}
							} else {
								player.currentAnim().idle = true;
								onNoInput();
							}
						}
						drawViewport(cameraX2, cameraY2);
						drawStatus(screenGraphics);
						player.animate();
						player.tick(System.currentTimeMillis());
						if (rotationAngle > 360) {
							rotationAngle -= 360;
						}
						rotationAngle += 20;
						MapView.draw(screenGraphics, cameraX2, cameraY2);
						drawFade(screenGraphics);
						if (!enemyDefeated && !player.dying) {
							if (player.hasTrigger()) {
								if (!triggerDone()) {
									runTrigger();
								}
								if (player.triggerCount() == 0) {
									player.clearTrigger();
								}
							}
							byte tier = Config.table[20][player.typeIndex()];
							if (player.currentAnim().facing == tier && player.currentAnim().finished) {
								player.setCasting(false);
							}
						}
						if (Config.battleMode) {
							drawSkillBar();
						}
						syncEffects();
						pruneGroups();
						if (frozen || actionPending || player.isHurt() || cutsceneActive
								|| player.action == -4 || player.direction == -5) {
							player.busy = true;
						} else {
							player.busy = false;
						}
						player.updateTimers(frameTime);
					}
				}
				drawHud(gfx);
				if (focusActor != null && !focusActor.equals(player.linkedActor)) {
					int current = focusActor.hp;
					int max = focusActor.maxHp;
					DrawUtil.clipFullScreen(gfx);
					drawProgressBar(gfx, 278, 30, 40, 5, (current * 38) / max);
				}
				if (hasEffects) {
					sceneRenderer.draw(gfx, npcData.frames, cameraX2,
							cameraY2);
				}
			} else {
				updateCamera();
				drawViewport(cameraX2, cameraY2);
				MapView.draw(screenGraphics, cameraX2, cameraY2);
			}
			if (!cutsceneActive) {
				if (screenId == 4 && !actionPending && !cutsceneActive && !blocked
						&& !wasKeyPressed(4112) && !wasKeyPressed(8256)
						&& !wasKeyPressed(16388) && !wasKeyPressed(33024)) {
					if (wasKeyPressed(131072)) {
						if (!blocked && !player.canLevelUp()) {
							initGameState();
							menuOpen = true;
							((ShopScreen) screen).selectedMenu = 0;
							((ShopScreen) screen).buildLayouts();
							menuIndex = 0;
							slotIndex = -1;
						}
					} else if (wasKeyPressed(262144) && player.hp > 0) {
						initGameState();
						dialogOpen = true;
						needsRedraw = true;
						((ShopScreen) screen).selectedMenu = 0;
					}
				}
			}
			if (!blocked) {
				dialog.drawOverlay(screenGraphics);
			}
			if (!actionPending && player.canLevelUp() && screenId == 4) {
				if (Config.battleMode) {
					player.move(0, 0, true);
				}
				byte tier = Config.table[22][0];
				player.playAnimation(Unit.units[selectedIndex], tier, true);
				player.levelUp();
				attackStarted = true;
				player.action = -4;
				showHint("\u5347\u7ea7", 2);
				pendingAction = -2;
				player.recalcStats();
				player.restoreHp();
				player.restoreRage();
				player.clearEffects();
				player.busy = false;
				return;
			}
			if (loading) {
				loading = false;
				resumePending = false;
				player.resume();
			}
			break;
		}
		case 5: {
			Graphics gfx = screenGraphics;
			drawSceneLayers(gfx, 0);
			if (npc.facing == 1 && npc.finished) {
				gfx.setClip(0, 200, 320, 30);
				if (blinkCounter % 6 > 1 && blinkCounter % 6 < 5) {
					TextDraw.drawText(gfx, "请按任意键继续", 0xffffff, 0, 0, 200, 320, 30, 495, 3);
				}
				continueShown = true;
			}
			if (hasHeldKeys() && continueShown) {
				setState(3);
				releaseMenuResources();
				loadRecord("ZhenII_Loader_hytx");
			}
			clearKeys();
			break;
		}
		case 7: {
			Graphics gfx = screenGraphics;
			updateCamera();
			drawViewport(cameraX2, cameraY2);
			MapView.draw(gfx, cameraX2, cameraY2);
			loadingFlag = true;
			if (true != false) {
				flushGroups();
				enemyDefeated = false;
				cutsceneActive = false;
				UiDraw.clearCache();
				player.action = 0;
				respawn();
				loadingFlag = false;
				player.revive();
				player.resetSkills();
				player.refreshSkills();
				enterMap(mapId, -1, -1, (short) midiIndex, false, false);
			}
			break;
		}
		case 8:
			if (redrawScene) {
				Graphics graphics = canvasGraphics;
				paintLayers(graphics);
				if (pendingTaskId > -1) {
					MapView.draw(graphics, 0, 0);
				}
				updatePending(false);
			}
			dialog.drawScreen(screenGraphics);
			drawFade(screenGraphics);
			if (flags[3] == 2) {
				releaseScene();
				loadAnimations();
				messageStart = frameTime;
				allUnlocked = true;
				stageLocked = true;
				pendingSlot = -1;
				enemyDefeated = false;
				cutsceneActive = false;
				Config.freshStart = true;
				Config.battleMode = false;
				Unit.resetAll(0);
				selectStage(0);
				loadMap(Unit.mapIndex);
				createBuffer();
				initViewport();
				loadNpcs();
				loadObjects();
				loadEvents();
				if (player == null) {
					player = new Config(Unit.units[Config.heroIndex]);
				} else {
					player.attach(Unit.units[Config.heroIndex]);
				}
				player.currentAnim().hidden = false;
				player.setPosition(Unit.units[Config.heroIndex].startX, Unit.units[Config.heroIndex].startY);
				if (Config.battleMode) {
					player.enterBattle();
				}
				player.placeOnMap();
				actors = new Actor[2];
				actors[0] = player;
				chapterCount = 0;
				setCameraTarget(Unit.units[0], false, true);
				spawnEnemies();
				loadActors(actorCount, actorData);
				resetPending();
				setVolumeLevel(1);
				loadSpawns(spawnData);
				player.restoreDefaults();
				player.applyEquipment();
				player.refreshSkills();
				player.refreshStats();
				setState(4);
				startTransition(true);
				playScript(0, 1);
				stopScript(savedSlots[0]);
			}
			clearKeys();
			break;
		case 9:
			skillCasting = false;
			applyCamera(screenGraphics);
			if (barHeight < barMaxHeight) {
				drawGame();
				drawHud(canvasGraphics);
				drawLetterbox(screenGraphics, true);
				if (barHeight >= barMaxHeight - 1) {
					playEvent();
				}
				break;
			}
			checkMessageInput();
			updatePending(true);
			drawLetterbox(screenGraphics, true);
			dialog.drawScreen(screenGraphics);
			if (fadeType == activeState) {
				drawFade(screenGraphics);
			}
			break;
		case 11:
			paintScreen(canvasGraphics, menuTitles[2]);
			if (menuIndex == -1) {
				if (wasKeyPressed(4112)) {
					if (slotIndex == 0) {
						if (--musicMode < 0) {
							musicMode = 0;
						}
						setVolumeLevel(midiIndex);
					}
				} else if (wasKeyPressed(8256)) {
					if (slotIndex == 0) {
						musicEnabled = true;
						if (musicMode < 8) {
							musicMode++;
							setVolumeLevel(midiIndex);
						}
					}
				} else if (wasKeyPressed(262144)) {
					menuIndex = 0;
					slotIndex = 0;
					setState(3);
				}
			} else if (!wasKeyPressed(131072) && !wasKeyPressed(65568)) {
				if (wasKeyPressed(262144)) {
					menuIndex = -1;
				}
			} else {
				applySettings();
				saveRecord("ZhenII_KeyValue_hytx");
				menuIndex = -1;
			}
			clearKeys();
			break;
		case 12:
			paintScreen(canvasGraphics, menuTitles[1]);
			if (wasKeyPressed(16388)) {
				menuFlags[3] = 1;
				if (--slotIndex < 0) {
					slotIndex = 1;
				}
			} else if (wasKeyPressed(33024)) {
				menuFlags[3] = 1;
				if (++slotIndex > 1) {
					slotIndex = 0;
				}
			} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
				setState(2);
			} else if (wasKeyPressed(262144)) {
				releaseMenuResources();
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 13:
			paintScreen(canvasGraphics, menuTitles[2]);
			if (menuIndex == -1) {
				if (wasKeyPressed(4112)) {
					if (slotIndex % 3 == 0) {
						slotIndex += 2;
					} else {
						slotIndex--;
					}
				} else if (wasKeyPressed(8256)) {
					if (slotIndex % 3 == 2) {
						slotIndex -= 2;
					} else {
						slotIndex++;
					}
				} else if (wasKeyPressed(16388)) {
					if (slotIndex / 3 == 0) {
						slotIndex += 9;
					} else {
						slotIndex -= 3;
					}
				} else if (wasKeyPressed(33024)) {
					if (slotIndex / 3 == 3) {
						slotIndex -= 9;
					} else {
						slotIndex += 3;
					}
				} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					menuIndex = 0;
				} else if (wasKeyPressed(262144)) {
					saveRecord("ZhenII_KeyValue_hytx");
					slotIndex = 0;
					setState(11);
					menuIndex = -1;
				}
			} else {
				if (wasKeyPressed(16388)) {
					if (--menuIndex < 0) {
						menuIndex = 0;
					}
				} else if (wasKeyPressed(33024)) {
					if (++menuIndex > 11) {
						menuIndex = 11;
					}
				} else if (wasKeyPressed(131072) || wasKeyPressed(65568)) {
					int slot = menuIndex;
					int key = keyBindingSource[slotIndex];
					for (int idx = 0; idx < configValues.length; idx++) {
						if (configValues[idx] == key) {
							configValues[idx] = 0;
						}
					}
					configValues[slot] = key;
					menuIndex = -1;
				} else if (wasKeyPressed(262144)) {
					menuIndex = -1;
				}
			}
			clearKeys();
			break;
		case 15:
			paintScreen(canvasGraphics, menuTitles[3]);
			if (wasKeyPressed(4112)) {
				if (--menuIndex < 0) {
					menuIndex = slotIndex - 1;
				}
			} else if (wasKeyPressed(8256)) {
				if (++menuIndex > slotIndex - 1) {
					menuIndex = 0;
				}
			} else if (!wasKeyPressed(131072) && wasKeyPressed(262144)) {
				UiDraw.clearCache();
				helpText = null;
				contactInfo = null;
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 16:
			paintScreen(canvasGraphics, menuTitles[4]);
			if (!wasKeyPressed(4112) && !wasKeyPressed(8256) && !wasKeyPressed(131072) && wasKeyPressed(262144)) {
				UiDraw.clearCache();
				helpText = null;
				contactInfo = null;
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 18: {
			Graphics gfx = screenGraphics;
			if (loadIndex < imageCount) {
				fillScreen(gfx, cooldowns[loadIndex]);
				if (images[loadIndex] != null) {
					DrawUtil.drawImageTransformed(gfx, images[loadIndex], 0, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			break;
		}
		case 20:
			paintScreen(canvasGraphics, "提示");
			if (wasKeyPressed(131072)) {
				allowPlatformRequest = false;
				try {
					Midlet.instance.platformRequest(pendingUrl);
				} catch (Exception ex) {
				}
			} else if (wasKeyPressed(262144)) {
				UiDraw.clearCache();
				setState(3);
				menuIndex = 0;
			}
			clearKeys();
			break;
		case 23: {
			Graphics gfx;
			fillScreen(gfx = screenGraphics, 0);
			TextDraw.drawText(gfx, "开启音乐？", 0xffffff, 0, 0, 0, 320, 240, 495, 3);
			TextDraw.drawText(gfx, "是", 0xffffff, 0, 0, 0, 320, 240, 495, 36);
			TextDraw.drawText(gfx, "否", 0xffffff, 0, 0, 0, 320, 240, 495, 40);
			if (wasKeyPressed(131072)) {
				musicEnabled = true;
				musicMode = 4;
				setState(0);
			} else if (wasKeyPressed(262144)) {
				musicEnabled = false;
				musicMode = 0;
				setState(0);
			}
			break;
		}
		case 24: {
			Graphics gfx = screenGraphics;
			int ticks = loadTick++;
			Graphics graphics = gfx;
			int boxW = (charWidth * 5) + 20;
			int boxX = (320 - boxW) >> 1;
			dialog.drawPanel(graphics, 1, boxX, 103, boxW, 34, -1);
			DrawUtil.clipFullScreen(graphics);
			TextDraw.drawText(graphics, "请稍候...", 7287808, 16777121, boxX + 5, 108, boxW - 10, 24, 0, 3);
			if (ticks > 1) {
				player.applyEquipment();
				String text = "成功装备";
				if (equipStage != 3 && equipStage != 2) {
					showMessage(text, 1, 0);
					messagePosition = 0;
					messageColor = 1;
				}
				setState(previousState);
			}
			clearKeys();
			break;
		}
		case 30:
			drawExitConfirm(screenGraphics);
			if (wasKeyPressed(131072)) {
				setState(3);
				cachedImage = null;
			} else if (wasKeyPressed(262144)) {
				exitPending = true;
				setState(31);
			}
			break;
		case 31:
			drawExitConfirm(screenGraphics);
			if (wasKeyPressed(131072)) {
				openUrl(pendingUrl);
			} else if (wasKeyPressed(262144)) {
				allowPlatformRequest = false;
			}
			break;
		default:
			break;
		}
		if (messageActive) {
			drawMessage(screenGraphics);
		}
		Graphics gfx = screenGraphics;
		switch (screenId) {
		case 2:
		case 12:
		case 13:
			drawCommandIcon(gfx, 0, 0);
			drawCommandIcon(gfx, 1, 1);
			break;
		case 4:
			if (dialogOpen) {
				if (ShopScreen.mode != 8 && !battleOpen) {
					drawCommandIcon(gfx, 0, 0);
				}
				drawCommandIcon(gfx, 1, 1);
			} else if (battleOpen) {
				drawCommandIcon(gfx, 1, 1);
			} else if (ShopScreen.shopMode) {
				if (ShopScreen.current().cursor > -1) {
					drawCommandIcon(gfx, 0, 0);
				}
				drawCommandIcon(gfx, 1, 1);
			} else if (backHintOnly) {
				drawCommandIcon(gfx, 1, 1);
			} else if (menuOpen && UiDraw.mode != 3) {
				if (ShopScreen.inSubMenu) {
					drawCommandIcon(gfx, 0, 0);
				}
				drawCommandIcon(gfx, 1, 1);
			}
			break;
		case 11:
		case 15:
		case 16:
			drawCommandIcon(gfx, 1, 1);
			break;
		case 20:
			drawCommandIcon(gfx, 0, 0);
			drawCommandIcon(gfx, 1, 1);
			break;
		default:
			break;
		}
		Graphics gfx2 = screenGraphics;
		if (messageVisible) {
			if (frameTime - messageTime > 2000L) {
				messageVisible = false;
			}
			int barH = TextDraw.lineHeight + 8;
			DrawUtil.setClip(gfx2, 0, 40, 320, barH);
			TextDraw.drawBox(gfx2, 1, 41, 318, barH - 2, 0xfffff5a0);
			gfx2.setColor(0xb0b0ad);
			gfx2.fillRect(1, 41, 318, 1);
			gfx2.fillRect(1, 40 + barH - 2, 318, 1);
			gfx2.setColor(0);
			gfx2.drawRect(0, 40, 319, barH - 1);
			TextDraw.drawText(gfx2, messageText, 0, 0, 0, 40, 320, barH, 0, 3);
		}
		paintMessage(screenGraphics);
		if (menuOpen2) {
			gfx = screenGraphics;
			if (menuOpen2) {
				gfx.setClip(0, 0, 320, 35);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 320, 30);
				gfx.setColor(0xffffff);
				gfx.drawString("请双击左下角按键切换至数字键盘", 160, 2,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
}
