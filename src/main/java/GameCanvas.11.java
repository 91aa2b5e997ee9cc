import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: slide resolution against map tiles and other units, the on-screen
// HUD with its scrolling tip bar, the exit confirmation screen and the helper that
// opens a URL.
public final class GameCanvas extends FullCanvas implements Runnable {

	// Returns the slide direction (0..3) in bits 12 and up and the allowed distance in the low bits.
	private int resolveSlide(Unit actor, int dir, int dist, boolean allowCorner) {
		boolean hitWall;
		boolean hitEdge;
		switch (dir) {
			case 0: {
				int endY = bounds[1] - dist >> 4;
				if (endY < 0) {
					endY = 0;
				}
				int cellSpan = cells[1] - endY;
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endY;
				edgeSide = 0;

				for (int i = 0; i < cellSpan; i++) {
					int tx = baseTile[0];
					int ty = cells[1] - 1 - i;
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos < ty) {
							edgePos = ty;
						}
						break;
					}

					if (scanEdge(tx, ty, 1)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[1] == 0 && edgePos == cells[1] - 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 2;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 3;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					++edgePos;
				}

				if (edgePos > cells[1]) {
					edgePos = cells[1];
				}

				int distToWall = offsets[1] + (cells[1] - edgePos << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
				break;
			}
			case 1: {
				int endY = bounds[3] + dist >> 4;
				if (endY > mapHeight - 1) {
					endY = mapHeight - 1;
				}

				int cellSpan = endY - cells[3];
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endY;
				edgeSide = 1;

				for (int i = 0; i < cellSpan; i++) {
					int tx = baseTile[0];
					int ty = cells[3] + 1 + i;
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos > ty) {
							edgePos = ty;
						}
						break;
					}

					if (scanEdge(tx, ty, 1)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[3] == 15 && edgePos == cells[3] + 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 2;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 3;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					--edgePos;
				}

				if (edgePos < cells[3]) {
					edgePos = cells[3];
				}

				int distToWall = 15 - offsets[3] + (edgePos - cells[3] << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
				break;
			}
			case 2: {
				int endX = bounds[0] - dist >> 4;
				if (endX < 0) {
					endX = 0;
				}

				int cellSpan = cells[0] - endX;
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endX;
				edgeSide = 2;

				for (int i = 0; i < cellSpan; i++) {
					int tx = cells[0] - 1 - i;
					int ty = baseTile[1];
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos < tx) {
							edgePos = tx;
						}
						break;
					}

					if (scanEdge(tx, ty, 0)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[0] == 0 && edgePos == cells[0] - 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 0;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 1;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					++edgePos;
				}

				if (edgePos > cells[0]) {
					edgePos = cells[0];
				}

				int distToWall = offsets[0] + (cells[0] - edgePos << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
				break;
			}
			case 3: {
				int endX = bounds[2] + dist >> 4;
				if (endX > mapWidth - 1) {
					endX = mapWidth - 1;
				}

				int cellSpan = endX - cells[2];
				hitWall = false;
				hitEdge = false;
				edgeFree[0] = true;
				edgeFree[1] = true;
				edgePos = endX;
				edgeSide = 3;

				for (int i = 0; i < cellSpan; i++) {
					int tx = cells[2] + 1 + i;
					int ty = baseTile[1];
					int cell;
					if ((cell = getMapCell(tx, ty)) == 1 || cell == 0) {
						hitWall = true;
						if (edgePos > tx) {
							edgePos = tx;
						}
						break;
					}

					if (scanEdge(tx, ty, 0)) {
						hitEdge = true;
						break;
					}
				}

				if (offsets[2] == 15 && edgePos == cells[2] + 1 && (hitWall || hitEdge)) {
					if (allowCorner && !hitWall && edgeFree[0] && !edgeFree[1]) {
						edgeSide = 0;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					if (allowCorner && !hitWall && !edgeFree[0] && edgeFree[1]) {
						edgeSide = 1;
						return resolveSlide(actor, edgeSide, 1, false);
					}

					return 0;
				}

				if (hitWall || hitEdge) {
					--edgePos;
				}

				if (edgePos < cells[2]) {
					edgePos = cells[2];
				}

				int distToWall = 15 - offsets[2] + (edgePos - cells[2] << 4);
				if (distToWall < dist) {
					dist = distToWall;
				}
			}
		}

		int encodedResult = edgeSide << 12;
		if (dist == 0) {
			return encodedResult | dist;
		} else {
			int offsetX = 0;
			int offsetY = 0;
			switch (encodedResult) {
				case 0:
					offsetY = -dist;
					break;
				case 4096:
					offsetY = dist;
					break;
				case 8192:
					offsetX = -dist;
					break;
				case 12288:
					offsetX = dist;
			}

			short[] box = cornerBuf;
			short[] myTL = boxA;
			short[] myBR = boxB;
			short[] otherTL = targetRectA;
			short[] otherBR = targetRectB;
			setPoint(myTL, bounds[0] + offsetX, bounds[1] + offsetY);
			setPoint(myBR, bounds[2] + offsetX, bounds[3] + offsetY);
			int minDistance = dist;

			for (int idx = 0; idx < Unit.count; ++idx) {
				Unit other = Unit.units[idx];
				if (!other.removed && !other.equals(actor) && (!actor.equals(player.getActor()) ? actor.teamIndex < 0 || !entities[actor.teamIndex].contains(other) : !player.isAlly(other))) {
					System.arraycopy(other.animation.hitBox(other.frame), 0, box, 0, box.length);
					setPoint(otherTL, other.x + box[0], other.y + box[1]);
					setPoint(otherBR, other.x + box[2], other.y + box[3]);
					if (!samePoint(otherTL, otherBR) && overlaps(myTL, myBR, otherTL, otherBR) && (other.solid || other.blocksHostile && (actor.faction >= 0 && other.faction >= 0 && (actor.faction == other.faction ? false : actor.faction != 2 || other.faction != 2)))) {
						halfDx1 = myBR[0] - myTL[0] >> 1;
						halfDy1 = myBR[1] - myTL[1] >> 1;
						halfDx2 = otherBR[0] - otherTL[0] >> 1;
						halfDy2 = otherBR[1] - otherTL[1] >> 1;
						centerX1 = myTL[0] + halfDx1;
						centerY1 = myTL[1] + halfDy1;
						centerX2 = otherTL[0] + halfDx2;
						centerY2 = otherTL[1] + halfDy2;
						spanX = Math.abs(centerX2 - centerX1);
						spanY = Math.abs(centerY2 - centerY1);
						sumX = halfDx1 + halfDx2;
						sumY = halfDy1 + halfDy2;
						setPoint(axisA, centerX1, centerY1);
						setPoint(axisB, centerX2, centerY2);
						short[] fromCenter = axisA;
						short[] toCenter = axisB;
						int dx = toCenter[0] - fromCenter[0];
						int dy = toCenter[1] - fromCenter[1];
						int dir2 = dx > 0 && dy < 0 ? 8192 : (dx < 0 && dy < 0 ? 12288 : (dx < 0 && dy > 0 ? 0 : (dx > 0 && dy > 0 ? 4096 : -1)));
						int result;
						switch (encodedResult) {
							case 0: {
								int dist2 = otherBR[1] - myTL[1] + 1;
								if (dist2 < dist) {
									result = dist - dist2;
								} else if (dir2 == 8192 && sumX - spanX < slideMargin) {
									result = 12288;
								} else {
									result = dir2 == 12288 && sumX - spanX < slideMargin ? 16384 : 0;
								}
								break;
							}
							case 4096: {
								int dist2 = myBR[1] - otherTL[1] + 1;
								if (dist2 < dist) {
									result = dist - dist2;
								} else if (dir2 == 0 && sumX - spanX < slideMargin) {
									result = 16384;
								} else {
									result = dir2 == 4096 && sumX - spanX < slideMargin ? 12288 : 0;
								}
								break;
							}
							case 8192: {
								int dist2 = otherBR[0] - myTL[0] + 1;
								if (dist2 < dist) {
									result = dist - dist2;
								} else if (dir2 == 12288 && sumY - spanY < slideMargin) {
									result = 8192;
								} else {
									result = dir2 == 0 && sumY - spanY < slideMargin ? 4096 : 0;
								}
								break;
							}
							case 12288: {
								int dist2 = myBR[0] - otherTL[0] + 1;
								if (dist2 < dist) {
									result = dist - dist2;
								} else if (dir2 == 8192 && sumY - spanY < slideMargin) {
									result = 8192;
								} else {
									result = dir2 == 4096 && sumY - spanY < slideMargin ? 4096 : 0;
								}
								break;
							}
							default:
								result = 0;
						}

						int nudge = result;
						if ((result & 61440) != 0) {
							if (!allowCorner) {
								return encodedResult;
							}

							return resolveSlide(actor, nudge - 4096 >> 12, 1, false);
						}

						if ((nudge & 15) == 0) {
							return encodedResult;
						}

						if (nudge < minDistance) {
							minDistance = nudge;
						}
					}
				}
			}

			return encodedResult | minDistance;
		}
	}

	private boolean scanEdge(int tileX, int tileY, int axis) {
		boolean blocked = false;

		int pos;
		if (axis == 1) {
			for (pos = cells[0]; edgeFree[0] && pos < tileX; ++pos) {
				int cell;
				if ((cell = getMapCell(pos, tileY)) == 1 || cell == 0) {
					edgeFree[0] = false;
					if (edgeSide == 0) {
						if (edgePos < tileY) {
							edgePos = tileY;
						}
					} else if (edgePos > tileY) {
						edgePos = tileY;
					}

					blocked = true;
					break;
				}
			}

			for (pos = cells[2]; edgeFree[1] && pos > tileX; --pos) {
				int cell;
				if ((cell = getMapCell(pos, tileY)) == 1 || cell == 0) {
					edgeFree[1] = false;
					if (edgeSide == 0) {
						if (edgePos < tileY) {
							edgePos = tileY;
						}
					} else if (edgePos > tileY) {
						edgePos = tileY;
					}

					blocked = true;
					break;
				}
			}
		} else {
			for (pos = cells[1]; edgeFree[0] && pos < tileY; ++pos) {
				int cell;
				if ((cell = getMapCell(tileX, pos)) == 1 || cell == 0) {
					edgeFree[0] = false;
					if (edgeSide == 2) {
						if (edgePos < tileX) {
							edgePos = tileX;
						}
					} else if (edgePos > tileX) {
						edgePos = tileX;
					}

					blocked = true;
					break;
				}
			}

			for (pos = cells[3]; edgeFree[1] && pos > tileY; --pos) {
				int cell;
				if ((cell = getMapCell(tileX, pos)) == 1 || cell == 0) {
					edgeFree[1] = false;
					if (edgeSide == 2) {
						if (edgePos < tileX) {
							edgePos = tileX;
						}
					} else if (edgePos > tileX) {
						edgePos = tileX;
					}

					blocked = true;
					break;
				}
			}
		}

		return blocked;
	}

	private void drawHud(Graphics g) {
		if (pendingSlot != -1) {
			return;
		}

		if (frameTime - messageStart > 200000L) {
			messageVisible2 = true;
			messageStart = frameTime;
			messageScroll = 320;
			String newMessage = "\u6b66\u5668\u5f3a\u5316\u52309\u7ea7\uff0c\u53ef\u83b7\u5f97\u7ec8\u6781\u653b\u51fb\u62db\u5f0f\u3002";
			String newMessage2 = "\u8d85\u7ea7\u5f3a\u5316\u77f3\u53ef\u4ee5100%\u5f3a\u5316\u6210\u529f\u3002";
			String[] messages = new String[] {
					"\u9632\u5177\u53ef\u5728\u968f\u8eab\u5546\u5e97\u4e2d\u8d2d\u4e70\u3002",
					"*\u952e\uff08\u661f\u53f7\u952e\uff09\u4e3a\u4efb\u52a1\u63d0\u793a\u3002",
					"\u5546\u5e97\u4e2d\u7269\u54c1\u4f1a\u968f\u6e38\u620f\u8fdb\u5ea6\u800c\u589e\u52a0\u3002",
					newMessage,
					"\u5f3a\u5316\u77f3\u53ef\u5728\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\u3002",
					newMessage2
			};
			message = messages[randomRange(0, messages.length - 1)];
			messageX = -(TextDraw.stringWidth(message) + 10);
		}
		final int offsetX = 1;
		final int textOffset = 0;
		if (messageVisible2 && message != null) {
			--messageScroll;
			if (messageScroll < messageX) {
				messageVisible2 = false;
			}
			int iconOffset = TextDraw.lineHeight + 8;
			int iconYPos = 240 - iconOffset - 34;
			Sprite.setClip(g, 0, iconYPos, 320, iconOffset);
			TextDraw.fillPanel(g, offsetX, iconYPos + 1, 320 - (offsetX << 1), iconOffset - 2, -2656);
			g.setColor(11579565);
			g.fillRect(offsetX, iconYPos + 1, 320 - (offsetX << 1), 1);
			g.fillRect(offsetX, iconYPos + iconOffset - 2, 320 - (offsetX << 1), 1);
			g.setColor(0);
			g.drawRect(textOffset, iconYPos, 320 - 2 * textOffset - 1, iconOffset - 1);
			TextDraw.drawText(g, message, 0, 0, textOffset + messageScroll, iconYPos, 0, iconOffset, 0, 6);
		}

		if (Config.comboCount >= 1) {
			Sprite.setClip(g, 160, 60, 160, 120);
			Sprite.drawImage2(g, bannerImage, 0, 318, 60, 24);
			dialog.drawNumber(g, Config.comboCount, 284, 70, 3, 1);
			Config.maxCombo = Config.maxCombo > Config.comboCount ? Config.maxCombo : Config.comboCount;
		}

		UiDraw.drawUnitFrame(g, cursorSprite, 320, 0, 1, 1, false, false);
		if (player.cast != null && !player.cast.hidden && player.cast.progress > 0) {
			int current = player.cast.progress;
			int max = player.cast.duration;
			Sprite.clipFullScreen(g);
			drawProgressBar(g, 75, 198, 170, 5, current * 168 / max);
		}

		// The lower HUD is hidden while the player's unit stands behind it.
		if (player.getActor().y <= cameraY2 + 240 - 30) {
			int barWidth = 85;
			int fixedHeight = 3;
			int recentHp = ((barWidth * player.hp << 6) / player.getMaxHp() >> 6);
			int recentMp = ((barWidth * player.mp << 6) / player.getMaxMp() >> 6);
			int totalExp = player.getExpToNext();
			if (totalExp < 1) {
				totalExp = 1;
			}
			int recentXp = barWidth * player.getExp() * 100 / totalExp / 100;

			for (int i = 0; i < 3; ++i) {
				int currentValue;
				if (i == 0) {
					currentValue = recentHp;
				} else if (i == 1) {
					currentValue = recentMp;
				} else {
					currentValue = recentXp;
				}

				Sprite.drawTransformed(g, barImage, 0, i * 3, currentValue, fixedHeight, 0, 45, 8 + i * 10);
			}

			UiDraw.drawUnitFrame(g, cursorSprite, 42, 5, 2, 0, false, false);
			Sprite.setClip(g, 0, 0, 320, 50);
			UiDraw.drawFrame(g, 0, 0, 1, 1, false, false);
			Sprite.setClip(g, 0, 190, 320, 50);
			Sprite.drawImage2(g, classIcons[0], 0, offsetX + 4 + textOffset, 238, 36);
			Sprite.drawImage2(g, classIcons[1], 0, 320 - (offsetX + textOffset + 4), 238, 40);
			int centralX = 160;
			int centralY = 240;
			Sprite.clipFullScreen(g);
			UiDraw.drawFrame(g, centralX, centralY, 1, 3, false, false);

			for (int i = 0; i < 3; ++i) {
				int[] skill = Config.quickSlots[i];
				int skillType = skill[0];
				int skillIdx = skill[1];
				int xPos = Math.abs(i);
				xPos = centralX + i * 22;
				if (skillType == 2) {
					Item it;
					if ((it = player.findItem(skillIdx)) != null) {
						if (!it.showCount) {
							dialog.drawIcon(g, xPos, 210, 20, it.iconCol, it.iconRow);
						} else {
							dialog.drawNumber(g, it.getCount(), xPos - 1, 210, 0, 0);
						}
					} else {
						skill[0] = 0;
					}
				} else if (skillType == 1) {
					Skill skillItem = player.skills[skillIdx];
					Sprite.setClip(g, xPos, 210, 22, 22);
					if (!skillItem.showCount) {
						dialog.drawIcon(g, xPos, 210, 20, skillItem.iconCol, skillItem.iconRow);
					}
				}
			}

		}
	}

	private void drawSceneLayers(Graphics g, int layerMode) {
		Sprite.drawImage2(g, backdrop2, 0, 160, 120, 3);
		if (layerMode == 0) {
			iconSet.setAction(0, false);
			iconSet.draw(g, 160, 120, false, false, iconSet.frame, 0);
			iconSet.frameChanged = false;
			iconSet.updateFrame();
			panelAux.setAction(0, false);
			panelAux.draw(g, 160, 120, false, false, panelAux.frame, 0);
			panelAux.frameChanged = false;
			panelAux.updateFrame();
			npc.setAction(1, false);
			npc.draw(g, 160, 120, false, false, npc.frame, 0);
			npc.frameChanged = false;
			npc.updateFrame();
		}

	}

	public static void drawMessageBox(Graphics g, String text) {
		UiDraw.dimScreen(g);
		TextDraw.drawText(g, text, 16777215, 16711926, 113, 4, 95, 30, 0, 3);
	}

	private static void drawExitConfirm(Graphics g) {
		fillScreen(g, 0);
		Sprite.drawImage2(g, cachedImage, 0, 160, 120, 3);
		g.setColor(16777215);
		if (!exitPending) {
			g.drawString("\u786e\u8ba4\u9000\u51fa", 160 - (charWidth << 1), 120, 20);
			drawSoftKeys(g, "\u5426", "\u662f");
			return;
		}
		for (int i = 0; i < exitLineCount; i++) {
			g.drawString(exitLines[i], 160, 110 - ((exitLineCount >> 1) - i) * 25, 33);
		}
		drawSoftKeys(g, "\u786e\u5b9a", "\u9000\u51fa");
	}

	private static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		drawSoftKeyLabel(g, leftLabel, 2, 238, 36, 65280);
		drawSoftKeyLabel(g, rightLabel, 318, 238, 40, 16711680);
	}

	private static void drawSoftKeyLabel(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, 238, anchor);
	}

	private void openUrl(String url) {
		try {
			allowPlatformRequest = false;
			Midlet.instance.platformRequest(url);
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static boolean allowPlatformRequest = true;
	private static long keyClock = 0L;
	public static long frameTime;
	private byte[] choiceIndexes;
	public static final Font font;
	public static final int charWidth;
	private static int mapWidth;
	private static int mapHeight;
	public static UiDraw dialog;
	public static int cameraY2;
	public static Config player;
	public static Unit iconSet;
	public static Unit npc;
	public static Unit panelAux;
	public static Unit cursorSprite;
	private Image bannerImage;
	private Image backdrop2;
	private Image[] classIcons = new Image[2];
	private Image barImage;
	public static int pendingSlot;
	private String message;
	private boolean messageVisible2;
	private long messageStart;
	private int messageScroll = 0;
	private int messageX;
	public static Team[] entities;
	private int slideMargin = 10;
	private static short[] cornerBuf;
	private static short[] boxA;
	private static short[] boxB;
	private static short[] targetRectA;
	private static short[] targetRectB;
	private static short[] axisA;
	private static short[] axisB;
	private int[] bounds;
	private int[] cells;
	private int[] offsets;
	private int[] baseTile;
	private int edgePos;
	private int edgeSide;
	private boolean[] edgeFree;
	private int halfDx1;
	private int halfDy1;
	private int halfDx2;
	private int halfDy2;
	private int centerX1;
	private int centerY1;
	private int centerX2;
	private int centerY2;
	private int spanX;
	private int spanY;
	private int sumX;
	private int sumY;
	private static Image cachedImage;
	private static boolean exitPending;
	private static final String[] exitLines;
	private static int exitLineCount;

}
