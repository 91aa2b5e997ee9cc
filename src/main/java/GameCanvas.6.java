import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static int frameTick = 0;
   public static long lastTickTime;
   public static int selectedIndex = 0;
   public static Stage activeView;
   public static boolean autoPlay = false;
   private byte keyState;
   public static int screenId = 0;
   private static byte[] mapData;
   private static byte[] tileData;
   private static Image bgImage;
   private static Image overlayImage;
   public static int gameMode;
   public static int scrollX;
   public static int scrollY;
   private static int minX;
   private static int minY;
   private static int savedTick;
   private static int tickBase;
   public static Config playerUnit;
   private Actor lastHitUnit;
   public static Unit levelUnit;
   private Image[] spriteCache = new Image[3];
   public Image[] tileCache = new Image[13];
   private static long resourceMask;
   public static Actor[] allUnits;
   public static Creature[] enemyUnits;
   public static EffectManager battleState;
   private static SceneRenderer sceneRenderer;
   private static boolean useAltScene;
   private static short[] hitQueue;
   private static int hitQueueCap;
   private static int hitQueueSize;
   public static int pendingEvents;
   public static boolean roundStarted;
   private static boolean dragging;
   private static boolean shaking;
   private int dragMode;
   private static boolean hintShown;
   private byte[] shakeOffsets = new byte[4];
   private static boolean needsReload;
   public static short loadStage;
   private static short spawnX;
   private static short spawnY;
   public static short startPoint;
   private static boolean resumeFlag;
   private static boolean skipIntro;
   public final static byte[][] musicTable;
   private Vector renderList = new Vector();
   private static int dragOffset;
   private static int dragLimit;
   private static int savedStage;
   private static boolean savedFlag;
   private static short[] rectSrc;
   private static short[] rectA;
   private static short[] rectB;
   private static short[] hitRectA;
   private static short[] hitRectB;
   private static short[] hitRectC;
   private static short[] hitRectD;
   private static short[] rectE;
   private static short[] rectF;

   private boolean checkEffectHits(Actor owner, ActionState effect) {
      boolean hit = false;
      short[] box = rectA;
      short[] topLeft = hitRectA;
      short[] bottomRight = hitRectB;
      short[] targetTopLeft = hitRectC;
      short[] targetBottomRight = hitRectD;
      if (effect.getAnimation() == null) {
         return false;
      } else {
         try {
            System.arraycopy(effect.getAnimation().getHitBox(effect.getFrame()), 0, box, 0, box.length);
         } catch(Exception e) {
         }

         setPoint(topLeft, effect.getX() + box[0], effect.getY() + box[1]);
         setPoint(bottomRight, effect.getX() + box[2], effect.getY() + box[3]);
         if(samePoint(topLeft, bottomRight)) {
            return false;
         } else {
            Actor[] targets;
            if(owner.team == 0) {
               targets=enemyUnits;
            } else {
               targets=allUnits;
               if (playerUnit.isInvulnerable(lastTickTime)) {
                  return false;
               }
            }

            for(int i = 0; i < targets.length; ++i) {
               if(targets[i] != null && !targets[i].getUnit().hidden && owner.team != targets[i].team) {
                  Unit unit=targets[i].getUnit();
                  setPoint(targetTopLeft, unit.x + unit.boxX1, unit.y + unit.boxY1);
                  setPoint(targetBottomRight, unit.x + unit.boxX2, unit.y + unit.boxY2);
                  if(overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight) && !shaking) {
                     targets[i].onHitBy(this, owner);
                     targets[i].showHitAt(unit.x, unit.y - 30);
                     hit=true;
                     if(effect.getAnimation().type == 2 && effect.getState() != 10) {
                        effect.finish();
                     }

                     int hurtAnim=targets[i].getHurtAnim();
                     if(targets[i] instanceof Config) {
                        playerUnit.takeDamage(1, 1, true);
                        if (playerUnit.isDying()) {
                           playerUnit.die();
                           continue;
                        }

                        playerUnit.setHurt(true);
                     } else {
                        owner.hitState = 2;
                        ((Creature)targets[i]).setAttacker(owner);
                        int frames=unit.animation.getFrameCount(hurtAnim);
                        ((Creature)targets[i]).setHurtTime(frames);
                        ((Creature)targets[i]).startHurt();
                        ((Creature)targets[i]).hurt = true;
                        ((Creature)targets[i]).takeDamage(1, 1, true);
                        if (!((Creature)targets[i]).isAlive()) {
                           continue;
                        }
                     }

                     targets[i].setAnimation(unit, hurtAnim, true);
                  }
               }
            }

            return hit;
         }
      }
   }

   private boolean checkHits() {
      boolean hit=false;

      for(int i = 0; i < playerUnit.getAttackerCount(); ++i) {
         Creature enemy;
         Unit attack;
         if((attack=(enemy=enemyUnits[playerUnit.getAttackerIndex(i)]).getAttackUnit()).animDone && enemy.attackCountdown == -1) {
            if(!enemy.dead) {
               enemy.turnTo(enemy.facing);
               enemy.getUnit().settled = true;
            }

            enemy.setStopped(true);
            enemy.setRecovering(true);
            playerUnit.removeAttacker(i);
            if(i <= 0) {
               return hit;
            }

            --i;
         }

         if(tryHitFrom(enemy, attack)) {
            hit=true;
         }
      }

      return hit;
   }

   private boolean tryHitFrom(Creature attacker, Unit attack) {
      boolean hit=false;
      short[] box=rectA;
      short[] bodyBox=rectSrc;
      short[] topLeft=hitRectA;
      short[] bottomRight=hitRectB;
      short[] targetTopLeft=hitRectC;
      short[] targetBottomRight=hitRectD;
      if(!attack.hidden && !attack.hasHit) {
         System.arraycopy(attack.animation.getHitBox(attack.frame), 0, box, 0, box.length);
         setPoint(topLeft, attack.x + box[0], attack.y + box[1]);
         setPoint(bottomRight, attack.x + box[2], attack.y + box[3]);
         if(samePoint(topLeft, bottomRight)) {
            return false;
         } else {
            for(int i=0; i < allUnits.length; ++i) {
               if(allUnits[i] != null && !allUnits[i].getUnit().hidden) {
                  Unit target=allUnits[i].getUnit();
                  if(attacker.getAttackType() == 2) {
                     System.arraycopy(target.animation.getBodyBox(target.frame), 0, bodyBox, 0, bodyBox.length);
                     setPoint(targetTopLeft, target.x + bodyBox[0], target.y + bodyBox[1]);
                     setPoint(targetBottomRight, target.x + bodyBox[2], target.y + bodyBox[3]);
                  } else {
                     setPoint(targetTopLeft, target.x + target.boxX1, target.y + target.boxY1);
                     setPoint(targetBottomRight, target.x + target.boxX2, target.y + target.boxY2);
                  }

                  if((attacker.facing != 0 || attack.y >= targetBottomRight[1]) && overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight)) {
                     allUnits[i].onHitBy(this, attacker);
                     allUnits[i].showHitAt(target.x, target.y - 30);
                     hit=true;
                     attack.hasHit = true;
                     int hurtAnim=allUnits[i].getHurtAnim();
                     // slot 0 always holds the player
                     if(i == 0) {
                        playerUnit.takeDamage(1, 1, true);
                        if(playerUnit.mode == -4) {
                           continue;
                        }

                        playerUnit.setHurt(true);
                     } else {
                        if(attacker.kind == 4 || attacker.kind == 20) {
                           playerUnit.companion.hitState = 2;
                           ((Creature)allUnits[i]).setAttacker(playerUnit.companion);
                        } else {
                           attacker.hitState = 2;
                           ((Creature)allUnits[i]).setAttacker(attacker);
                        }

                        int frames=target.animation.getFrameCount(hurtAnim);
                        ((Creature)allUnits[i]).setHurtTime(frames);
                        ((Creature)allUnits[i]).startHurt();
                        ((Creature)allUnits[i]).hurt = true;
                        ((Creature)allUnits[i]).takeDamage(1, 1, true);
                        if (!((Creature)allUnits[i]).isAlive()) {
                           continue;
                        }
                     }

                     allUnits[i].setAnimation(target, hurtAnim, true);
                  }
               }
            }

            return hit;
         }
      } else {
         return false;
      }
   }

   private void updateActors(Graphics graphics) {
      playerUnit.updateAttacks();

      for(int i=0; i < Config.getAttacks().size(); ++i) {
         Unit attack;
         if((attack=(Unit)Config.getAttacks().elementAt(i)).hidden) {
            Config.getAttacks().removeElementAt(i);
         } else {
            this.hitUnit(attack, (Actor)null);
         }
      }

      this.hitUnit(playerUnit.getUnit(), playerUnit);

      for(int i=0; i < battleState.effects.size(); ++i) {
         ActionState effect;
         Actor owner;
         if((owner=(effect=(ActionState)battleState.effects.elementAt(i)).getOwner()) instanceof Config) {
            Actor source=playerUnit;
            if(enemyUnits != null && !effect.isSpent()) {
               short[] box=rectB;
               short[] topLeft=rectE;
               short[] bottomRight=rectF;
               short[] targetTopLeft=hitRectC;
               short[] targetBottomRight=hitRectD;
               if(effect.getAnimation() != null) {
                  short[] effectBox = new short[4];
                  if(effect.getAnimation().type == 2 && effect.getState() == 10) {
                     effectBox[0] = -160;
                     effectBox[1] = -120;
                     effectBox[2] = 160;
                     effectBox[3] = 120;
                  } else {
                     effectBox = effect.getAnimation().getHitBox(effect.getFrame());
                  }

                  System.arraycopy(effectBox, 0, box, 0, box.length);
                  if(box[0] != box[2] || box[1] != box[3]) {
                     setPoint(topLeft, effect.getX() + box[0], effect.getY() + box[1]);
                     setPoint(bottomRight, effect.getX() + box[2], effect.getY() + box[3]);

                     for(int j = 0; j < enemyUnits.length; ++j) {
                        Creature enemy;
                        Unit body=(enemy=enemyUnits[j]).getUnit();
                        if(enemy.team != 0 && !enemy.effectHit && !enemy.dead && !body.hidden && body.active) {
                           setPoint(targetTopLeft, body.x + body.boxX1, body.y + body.boxY1);
                           setPoint(targetBottomRight, body.x + body.boxX2, body.y + body.boxY2);
                           if(overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight)) {
                              int hurtTime=4;
                              if(enemy.kind != 4 && enemy.kind != 9 && enemy.kind != 20 && enemy.isAlive()) {
                                 int hurtAnim=enemy.getHurtAnim();
                                 body.setAnimation(hurtAnim, true);
                                 hurtTime = body.animation.getFrameCount(hurtAnim);
                              }

                              enemy.setHurtTime(hurtTime);
                              enemy.startHurt();
                              enemy.hurt = true;
                              enemy.effectHit = true;
                              if(source != null && source instanceof Creature) {
                                 enemy.takeDamage(1, 1, true);
                              } else {
                                 enemy.takeDamage(1, 0, true);
                              }

                              if(source != null) {
                                 source.hitState = 2;
                                 enemy.setAttacker(source);
                                 this.lastHitUnit = enemy;
                              }

                              enemy.onHitBy(this, source);
                              enemy.showHitAt(body.x, body.y - enemy.getHeight());
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if(battleState != null) {
         boolean removedAny = false;
         for(int i = 0; i < battleState.effects.size(); ++i) {
            ActionState effect;
            if(checkEffectHits((effect=(ActionState)battleState.effects.elementAt(i)).getOwner(), effect) && effect.getAnimation().type != 9 && (effect.getSpeedX() != 0 || effect.getSpeedY() != 0)) {
               battleState.effects.removeElementAt(i);
               removedAny = true;
            }
         }
      }

   }

   private void hitUnit(Unit unit, Actor source) {
      if(enemyUnits != null && unit != null) {
         short[] box=rectB;
         short[] bodyBox=rectSrc;
         short[] topLeft=rectE;
         short[] bottomRight=rectF;
         short[] targetTopLeft=hitRectC;
         short[] targetBottomRight=hitRectD;
         System.arraycopy(unit.animation.getHitBox(unit.frame), 0, box, 0, box.length);
         Creature creature;
         if(source != null && source instanceof Creature && unit.animDone) {
            if(!(creature=(Creature)source).dead) {
               creature.turnTo(creature.facing);
               creature.getUnit().settled = true;
            }

            creature.setStopped(true);
            creature.setRecovering(true);
         } else if(box[0] != box[2] || box[1] != box[3]) {
            if (!shaking && !Config.charging || source == null || !playerUnit.equals(source)) {
               setPoint(topLeft, unit.x + box[0], unit.y + box[1]);
               setPoint(bottomRight, unit.x + box[2], unit.y + box[3]);
            }
            else{
               byte[] offsets = this.shakeOffsets;
               if(shaking) {
                  // stretch the box along the movement direction
                  byte step = (byte)((dragOffset<<6)/100);
                  switch(playerUnit.moveDir) {
                  case 0:
                     offsets[0] = 0;
                     offsets[1] = 0;
                     offsets[2] = 0;
                     offsets[3] = (byte)step;
                     break;
                  case 1:
                     offsets[0] = 0;
                     offsets[1] = (byte)(-step);
                     offsets[2] = 0;
                     offsets[3] = 0;
                     break;
                  case 2:
                     offsets[0] = 0;
                     offsets[1] = 0;
                     offsets[2] = (byte)step;
                     offsets[3] = 0;
                     break;
                  case 3:
                     offsets[0] = (byte)(-step);
                     offsets[1] = 0;
                     offsets[2] = 0;
                     offsets[3] = 0;
                     break;
                  default:
                     break;
                  }
               }

               setPoint(topLeft, unit.x + box[0] + offsets[0], unit.y + box[1] + offsets[1]);
               setPoint(bottomRight, unit.x + box[2] + offsets[2], unit.y + box[3] + offsets[3]);
            }

            boolean hit = false;

            for(int i=0; i < enemyUnits.length; ++i) {
               Creature enemy;
               Unit body=(enemy=enemyUnits[i]).getUnit();
               if(enemy.team != 0 && !unit.hasHit && !enemy.dead && !body.hidden && body.active) {
                  if(source != null && source.getAttackType() == 2) {
                     System.arraycopy(body.animation.getBodyBox(body.frame), 0, bodyBox, 0, bodyBox.length);
                     setPoint(targetTopLeft, body.x + bodyBox[0], body.y + bodyBox[1]);
                     setPoint(targetBottomRight, body.x + bodyBox[2], body.y + bodyBox[3]);
                  } else {
                     setPoint(targetTopLeft, body.x + body.boxX1, body.y + body.boxY1);
                     setPoint(targetBottomRight, body.x + body.boxX2, body.y + body.boxY2);
                  }

                  if((!playerUnit.getUnit().equals(unit) || playerUnit.moveDir != 0 || (shaking?dragLimit:unit.y) >= targetBottomRight[1]) && overlaps(topLeft, bottomRight, targetTopLeft, targetBottomRight)) {
                     int hurtTime=4;
                     if(enemy.kind != 4 && enemy.kind != 9 && enemy.kind != 20 && enemy.isAlive()) {
                        int hurtAnim=enemy.getHurtAnim();
                        body.setAnimation(hurtAnim, true);
                        hurtTime = body.animation.getFrameCount(hurtAnim);
                     }

                     enemy.setHurtTime(hurtTime);
                     enemy.startHurt();
                     enemy.hurt = true;
                     if(source != null && source instanceof Creature) {
                        enemy.takeDamage(1, 1, true);
                     } else {
                        enemy.takeDamage(1, 0, true);
                     }

                     if(source != null) {
                        source.hitState = 2;
                        enemy.setAttacker(source);
                        this.lastHitUnit = enemy;
                     }

                     if(playerUnit.skill == 41 && source != null && playerUnit.equals(source)) {
                        hit = true;
                        if(enemy.health == enemy.getMaxHealth() && (enemy.kind != 4 && enemy.kind != 20)) {
                           playerUnit.skill = -1;
                           enemy.triggerEvent(this, playerUnit, 26, 0, 0);
                           break;
                        }
                     } else {
                        if(source == null) {
                           if(dragMode == 1) {
                              enemy.triggerEvent(this, playerUnit, 114, 0, playerUnit.getPower());
                           }
                        } else {
                           if(!hintShown) {
                              playerUnit.showHint = true;
                           }

                           enemy.onHitBy(this, source);
                           enemy.showHitAt(body.x, body.y - enemy.getHeight());
                        }

                        hit = true;
                     }
                  }
               }
            }

            if(hit) {
               unit.hasHit = true;
            }
         }

      }
   }

   public final void applyHit(Actor attacker, Actor target) {
      target.setStatus(8);
      int move=canMoveTo(target.getUnit(), attacker.getDirection(), target.getUnit().moveFlags);
      target.stopMotion();
      moveActor(target, move);
   }

   public static void moveHero() {
      if (!playerUnit.isBusy() && playerUnit.mode != -4) {
         if(playerUnit.facing == 3) {
            playerUnit.setAnimation(Unit.units[Config.spawnPoint], 7, false);
         } else if(playerUnit.facing == 2) {
            playerUnit.setAnimation(Unit.units[Config.spawnPoint], 6, false);
         } else if(playerUnit.facing == 0) {
            playerUnit.setAnimation(Unit.units[Config.spawnPoint], 4, false);
         } else if(playerUnit.facing == 1) {
            playerUnit.setAnimation(Unit.units[Config.spawnPoint], 5, false);
         }
      }
   }

   private void updateDrag() {
      playerUnit.updateMove();
      if(dragging) {
         if(shaking) {
            int delay;
            if ((delay = playerUnit.getUnit().animation.getFrameDelay(playerUnit.getUnit().animId, playerUnit.getUnit().speed)) < 1) {
               delay = 1;
            }

            switch(playerUnit.getUnit().speed) {
            case 1:
               moveActor(playerUnit, playerUnit.moveDir << 12 | (dragOffset << 6) / (delay * 100));
               break;
            case 2:
            case 3:
               moveActor(playerUnit, playerUnit.moveDir << 12 | (dragOffset << 4) / (delay * 100));
               break;
            case 4:
               moveActor(playerUnit, playerUnit.moveDir << 12 | (dragOffset << 2) / (delay * 100));
               break;
            default:
               break;
            }

            int step = dragOffset / playerUnit.getUnit().animation.getFrameCount(playerUnit.getUnit().animId);
            switch(playerUnit.moveDir) {
            case 0:
               scrollY = clamp(minY, scrollY - step, scrollY + step);
               clampCamera();
               break;
            case 1:
               scrollY = clamp(minY, scrollY - step, scrollY + step);
               clampCamera();
               break;
            case 2:
               scrollX = clamp(minX, scrollX - step, scrollX + step);
               clampCamera();
               if(playerUnit.getUnit().x - scrollX <= 64) {
               }
               break;
            case 3:
               scrollX = clamp(minX, scrollX - step, scrollX + step);
               clampCamera();
               break;
            default:
               break;
            }
         }

         if(playerUnit.getUnit().animDone) {
            playerUnit.endMove();
            this.dragMode = -1;
            playerUnit.skill = -1;
            if(playerUnit.mode == -4) {
               playerUnit.recover();
            }

            playerUnit.face(playerUnit.moveDir);
            dragging = false;
            moveHero();
            playerUnit.getUnit().settled = true;
            if (shaking) {
               tryJoinGroup(playerUnit);
            }

            shaking = false;
            dragOffset = 0;
            roundStarted = true;
            savedTick = tickBase;
            setCameraTarget(playerUnit.getUnit(), true, false);
         }
      }

   }

   public static void scheduleLoad(int stage, int x, int y, int point, boolean resume, boolean skip) {
      startTransition(false);
      needsReload = true;
      loadStage = (short)stage;
      spawnX = (short)x;
      spawnY = (short)y;
      startPoint = (short)point;
      resumeFlag = resume;
      skipIntro = skip;
   }

   public final void reloadStage() {
      SceneRenderer.objects.removeAllElements();
      int stage;
      short x;
      short point;
      if(screenId == 8) {
         startTransition(true);
         stopMusic();
         needsReload = false;
         stage = loadStage;
         setVolumeLevel(x = startPoint);
         clearKeys();
         Cache.clear();
         Sprite.unloadAll();
         Unit.loadLevel(stage);
         loadResourceMask();
         playerUnit.setUnit(Unit.units[Config.spawnPoint]);
         playerUnit.getUnit().hidden = skipIntro;
         setCameraTarget(playerUnit.getUnit(), false, true);
         refreshUnits();
         clearKeys();
      } else {
         stopMusic();
         needsReload = false;
         stage = loadStage;
         x = spawnX;
         short y = spawnY;
         setVolumeLevel(point = startPoint);
         clearKeys();
         Cache.clear();
         ShopScreen.getInstance().release();
         pendingEvents = 0;
         if(enemyUnits != null) {
            for(int i = 0; i < enemyUnits.length; ++i) {
               enemyUnits[i].release();
            }
         }

         lastHitUnit = null;
         enemyUnits = null;
         Pool.clear();
         battleState.reset();
         renderList.removeAllElements();
         playerUnit.companion = null;
         playerUnit.clearTargets();
         playerUnit.resetStats();
         bgImage = null;
         overlayImage = null;
         mapData = null;
         tileData = null;
         playerUnit.resetAnimation();

         int i;
         for(i = 0; i < tileCache.length; ++i) {
            tileCache[i] = null;
         }

         for(i = 0; i < spriteCache.length; ++i) {
            spriteCache[i] = null;
         }

         Sprite.unloadAll();
         System.gc();
         sleepMillis(100);
         playerUnit.setActive(false);
         savedStage = stage;
         savedFlag = Config.specialMode;
         Config.specialMode = resumeFlag;

         try {
            if(Config.specialMode) {
               loadScript(1, -1);
               Spawner.activeId = -1;
            }
         } catch(Exception e) {
            e.printStackTrace();
         }

         Unit.loadLevel(stage);
         selectStage(stage);
         assignWaypoints();
         updateWaypoints();
         loadMap(Unit.mapId);
         createBuffer();
         initViewport();
         loadResourceMask();
         if(stage != 2 && stage != 3) {
            if(stage != 4 && stage != 5) {
               useAltScene = false;
            } else {
               useAltScene = true;
               sceneRenderer.prepareLateStage(levelUnit.animation);
            }
         } else {
            useAltScene = true;
            sceneRenderer.prepareEarlyStage(levelUnit.animation);
         }

         if(allUnits == null) {
            allUnits = new Actor[2];
         }

         allUnits[0] = playerUnit;
         allUnits[1] = null;
         selectedIndex = 0;
         playerUnit.setUnit(Unit.units[Config.spawnPoint]);
         playerUnit.getUnit().hidden = skipIntro;
         if(x == -1 && y == -1) {
            playerUnit.setPosition(Unit.units[Config.spawnPoint].x, Unit.units[Config.spawnPoint].y);
         } else {
            playerUnit.setPosition(x, y);
         }

         playerUnit.mode = 0;
         playerUnit.resetState();
         setCameraTarget(playerUnit.getUnit(), false, true);
         refreshUnits();
         moveHero();
         resetHero();
         loadActors(hitQueueSize, hitQueue);
         resetPending();
         startTransition(true);
         clearKeys();
         if (Config.specialMode) {
            playerUnit.startSpecialMode();
         }

      }
   }

   private static void loadResourceMask() {
      resourceMask = 0L;
      setLoadedFlag(44);
      setLoadedFlag(3);
      setLoadedFlag(4);
      int musicSet = 1;
      if(Unit.musicSet >= 1 && Unit.musicSet <= musicTable.length - 1) {
         musicSet = Unit.musicSet;
      } else {
         Unit.musicSet = 1;
      }

      int length = musicTable[musicSet].length;

      for(int i = 1; i < length; i += 2) {
         setLoadedFlag(musicTable[musicSet][i]);
      }

      setLoadedFlag(52);
      int mode = gameMode;
      if(mode == 2 || mode == 3 || mode == 4 || mode == 5) {
         setLoadedFlag(45);
      }

      if(Config.specialMode) {
         setLoadedFlag(1);
         setLoadedFlag(31);
      }

      Sprite.loadMask(Unit.baseMask | resourceMask);
      Unit.applyLoaded();
   }

   public static void selectMusic(int id) {
      if(id >= musicTable.length) {
         id = 1;
      }

      if(id != Unit.musicSet && musicTable[id][1] != 1) {
         Sprite.unload(musicTable[Unit.musicSet][1]);
         Unit.musicSet = id;
         int length = musicTable[Unit.musicSet].length;
         int[] ids = new int[length / 2];
         int count = 0;

         for(int i = 1; i < length; i += 2) {
            ids[count] = musicTable[Unit.musicSet][i];
            ++count;
         }

         Sprite.loadSprites(ids);
      }
   }

   private static void refreshUnits() {
      for (int i = 0; i < Unit.count; ++i) {
         Unit unit = Unit.units[i];
         if (Config.specialMode && unit.scripted && unit.active && unit.kind != 0) {
            int index = i;
            if (hitQueueSize >= hitQueueCap) {
               short[] grown = new short[hitQueueSize + 5];
               System.arraycopy(hitQueue, 0, grown, 0, hitQueueSize);
               hitQueue = new short[hitQueueSize + 5];
               hitQueue = grown;
               hitQueueCap = hitQueueSize + 5;
            }

            hitQueue[hitQueueSize] = (short)index;
            ++hitQueueSize;
         }

         if(unit.scripted && unit.hidden && unit.params != null) {
            if(unit.params[0] == 16) {
               if(playerUnit.findItem(unit.params[6]) < 0 && unit.params[6] != -1) {
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 15) {
               if(playerUnit.findItem(Config.toItemId(unit.params[3])) < 0 && unit.params[3] != -1) {
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 11) {
               if(playerUnit.findItem(unit.params[2]) < 0 && unit.params[2] != -1) {
                  unit.params[0] = 1;
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 9) {
               if(playerUnit.findItem(unit.params[5]) < 0 && unit.params[5] != -1) {
                  unit.hidden = false;
               }
            } else if(unit.params[0] == 17 && playerUnit.findItem(Config.toItemId(unit.params[5])) > -1) {
               unit.hidden = false;
            }
         }

         if(unit.animation != null) {
            unit.setAnimation(unit.animId, true);
         }
      }

   }

   private static void resetHero() {
      playerUnit.setActive(false);
      playerUnit.setHurt(false);
      playerUnit.stopMoving();
      playerUnit.resetAnimation();
      dragging = false;
      shaking = false;
      dragOffset = 0;
      roundStarted = true;
      savedTick = tickBase;
   }
}
