/*
 * Runs the game's one canvas: startGame shows it and starts a thread in run, which repaints
 * synchronously and then waits until 1000 / frameRate ms have passed since the frame began. paint
 * picks the screen from the static screenState (splash, menu, pause, loading, story, results or
 * play) and then draws a border frame around the view. During play, drawGame calls moveActor and
 * updateEnemy for each on-screen enemy and updateActor for the player, and these read the static
 * pendingKey, releasedKey and inputAccepted that the key callbacks set. Tile collisions go through
 * isBlocked and toTileCoords against GameField's tile map. syncSaveData keeps four stages' best
 * times, scores and ranks in a record store, and text triggers feed wrapLines, whose lines
 * drawText pages through.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared with GameField, MenuScreens and LevelManager. The instance
 * fields hold the border images, the checkTarget results, the tap timer, the splash step, the
 * aiming index and the text scroll offset.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * The four border images are loaded inside one try block, so an IOException on one of them
    * means the later ones are not loaded. DowntimeSmsDialog state slots 0 and 1 are loaded after
    * initialize has built the view buffer and the menu resources.
    */
   public GameCanvas() {
      DowntimeSmsDialog.loadDate();
      try {
         this.topBorder = Image.createImage("/backTop.pkg");
         this.bottomBorder = Image.createImage("/backBottom.pkg");
         this.leftBorder = Image.createImage("/backLeft.pkg");
         this.rightBorder = Image.createImage("/backRight.pkg");
      } catch (IOException e) {
      }

      this.initialize();
      DowntimeSmsDialog.loadState(0);
      DowntimeSmsDialog.loadState(1);
   }

   /**
    * Each call starts another thread running run, and every such thread drives the same static
    * game state.
    */
   public final void startGame() {
      Display display = Display.getDisplay(GameMidlet.instance);
      display.setCurrent(this);
      (new Thread(this)).start();
   }

   /**
    * Fixes the logical view at 176 × 220 px and builds an off-screen buffer that drawGame and
    * drawText draw into and copy out of. Its Graphics and DirectGraphics wrapper are kept in
    * static fields for drawing code elsewhere. The MenuScreens resources are loaded last.
    */
   final void initialize() {
      viewWidth = 176;
      viewHeight = 220;
      this.setFullScreenMode(true);

      try {
         logoImage = Image.createImage("/logo.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The buffer is 196 × 260 px. drawGame draws it shifted up by cameraOffsetY and drawText
      // draws it shifted by textScroll.
      backImage = Image.createImage(viewWidth + 20, viewHeight + 40);
      backGraphics = backImage.getGraphics();
      directGraphics = DirectUtils.getDirectGraphics(backGraphics);
      MenuScreens.loadResources();
   }

   /**
    * The platform calls showNotify when the canvas becomes visible and hideNotify when it is
    * hidden, so losing the screen pauses the game and getting it back resumes it.
    */
   public final void showNotify() {
      this.resumeGame();
   }

   public final void hideNotify() {
      this.pauseGame();
   }

   /**
    * Only flags change here. The loop thread keeps running and painting, so the pause shows
    * through screenState and not by stopping the thread.
    */
   public final void pauseGame() {
      paused = true;
      // Pausing during play switches to the pause menu (51). Any other screen keeps its state
      // and only the paused flag changes.
      if (screenState == 35) {
         screenState = 51;
      }

   }

   /**
    * screenState is left alone, so a game that was paused into screen 51 is still on screen 51
    * after resuming. The repaint only redraws whichever screen is current.
    */
   public final void resumeGame() {
      if (paused) {
         paused = false;
      }

      this.repaint();
   }

   /**
    * In MIDP, setting the current displayable to null asks the platform to move the application to
    * the background.
    */
   public static final void clearDisplay() {
      Display display = Display.getDisplay(GameMidlet.instance);
      display.setCurrent(null);
   }

   /**
    * The origin is shifted by (240 − 176) / 2 = 32 and (320 − 220) / 2 = 50, so each screen draws
    * in view coordinates centred on a 240 × 320 display. Some cases change state while painting:
    * the loading screen advances LevelManager one step per paint, and the story screen moves on
    * when it finishes.
    */
   protected final void paint(Graphics graphics) {
      // Any value other than 1 draws the frame. Only the splash case sets 1.
      int borderFlag = -100;
      graphics.translate(32, 50);
      switch (screenState) {
         case 35:
            graphics.setFont(MenuScreens.font);
            // Mode 0 updates and draws play. Mode 1 shows the dialogue that checkTriggersText sets
            // up, and drawText sets the mode back to 0 when the text is closed or runs out.
            switch (gameMode) {
               case 0:
                  this.drawGame(graphics);
                  break;
               case 1:
                  this.drawText(graphics);
                  break;
               default:
                  break;
            }
            break;
         case 36:
            borderFlag = 1;
            this.drawSplash(graphics);
            break;
         case 38:
            this.handlePurchase(graphics);
            break;
         case 40:
            MenuScreens.paintScreen(graphics);
            break;
         case 51:
            MenuScreens.paintPauseMenu(graphics);
            break;
         case 60:
            // advanceLoad runs once per painted frame with LevelManager's own stepState, so a
            // level load is spread over many frames.
            LevelManager.advanceLoad(LevelManager.stepState);
            MenuScreens.paintLoadingBar(graphics);
            break;
         case 61:
            // When render reports the sequence done, frameRate goes back to 16 and the next screen
            // depends on storyView.stage: below 1 it is level loading (60), otherwise the menu (40
            // with sub-screen 40). The pending key is cleared so the next screen does not act on
            // it.
            if (storyView.render(graphics)) {
               frameRate = 16;
               if (storyView.stage < 1) {
                  screenState = 60;
               } else {
                  screenState = 40;
                  subScreen = 40;
               }

               pendingKey = -99;
            }
      }

      graphics.translate(-32, -50);
      // The clip is reset to the full 240 × 320 screen because the screen code can narrow it;
      // drawGame, for example, clips to the view.
      graphics.setClip(0, 0, 240, 320);
      // the splash screen is drawn without the frame
      if (borderFlag != 1) {
         // The top and bottom strips start at the left strip's width. The right strip is
         // right-aligned to x 240 and the bottom strip to y 320.
         graphics.drawImage(this.topBorder, this.leftBorder.getWidth(), 0, 0);
         graphics.drawImage(this.bottomBorder, this.leftBorder.getWidth(), 320 - this.bottomBorder.getHeight(), 0);
         graphics.drawImage(this.leftBorder, 0, 0, 0);
         graphics.drawImage(this.rightBorder, 240 - this.rightBorder.getWidth(), 0, 0);
      }

   }

   /**
    * Loads the saved records once and then loops: advance the play clock, paint and wait for the
    * paint, then yield until 1000 / frameRate ms (62 ms at 16) have gone by since the frame began.
    * A frame that takes longer than that is followed at once by the next. The loop ends only when
    * running is false, and then it destroys the MIDlet.
    */
   public final void run() {
      Thread.yield();
      syncSaveData(false);
      running = true;
      // The clock starts from the loop's start, so updateClock counts its first second from here.
      lastTickMillis = System.currentTimeMillis();

      while (true) {
         long frameStart = System.currentTimeMillis();
         updateClock(frameStart);
         // repaintNow returns only after paint has run, so the game logic that lives inside paint
         // is finished before the frame timer is checked.
         this.repaintNow();

         while (System.currentTimeMillis() - frameStart < 1000 / frameRate) {
            Thread.yield();
         }

         // running is checked after the wait, so the frame in progress is always painted in full
         // before the application is destroyed.
         if (!running) {
            GameMidlet.instance.destroyApp(true);
            return;
         }

         ++frameCount;
      }
   }

   /**
    * serviceRepaints blocks until the pending paint has run, so each frame's update and drawing
    * happen on the loop's schedule.
    */
   final void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Phase 1 draws the logo on white and calls loadAssets once per frame. When splashStep reaches
    * 100 it resets the step, moves to phase 3 and opens the menu. Phase 2 draws splashImage until
    * splashStep reaches 48. Phase 3 only switches to screen 40, clears the keys and drops both
    * images.
    */
   private void drawSplash(Graphics graphics) {
      if (splashPhase == 1) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         // 88 is half of the 176 px view width.
         graphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         // loadAssets runs after the logo is drawn, so the logo is on screen while each chunk
         // loads. The steps go 0, 10, 40, 60, 80 and then 100.
         this.loadAssets();
         if (splashStep == 100) {
            splashPhase = 3;
            splashStep = 0;
            screenState = 40;
            // -99 is the "no key" value used all through this class. Presses made during loading
            // are dropped so the menu does not act on them.
            pendingKey = -99;
            releasedKey = -99;
            // Dropping the image references lets them be garbage-collected once the splash is
            // over.
            logoImage = null;
            splashImage = null;
         }
      } else if (splashPhase == 2) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         ++splashStep;
         if (splashStep == 48) {
            splashPhase = 3;
         }
      } else if (splashPhase == 3) {
         screenState = 40;
         pendingKey = -99;
         releasedKey = -99;
         logoImage = null;
         splashImage = null;
      }

   }

   // Each stage occupies five bytes of the record, starting at offset 1.
   static final void syncSaveData(boolean save) {
      // When save is true, the best time, score and rank of the four stages are copied into
      // saveBuffer, and all 800 bytes are written as record 1 (added if the store is empty). When
      // save is false, record 1 is read back into the arrays, and the arrays keep their values
      // when the store has no record. Byte 0 and bytes 21 to 799 are written just as they stand in
      // the buffer.
      RecordStore store = null;

      try {
         int i;
         if (save) {
            for (i = 0; i < 4; ++i) {
               saveBuffer[i * 5 + 1] = bestMinutes[i];
               saveBuffer[i * 5 + 2] = bestSeconds[i];
               // The score is stored big-endian. For 14400 (0x3840) the two bytes are 0x38 and
               // then 0x40.
               saveBuffer[i * 5 + 3] = (byte) (bestScore[i] >> 8);
               saveBuffer[i * 5 + 4] = (byte) bestScore[i];
               saveBuffer[i * 5 + 5] = bestRank[i];
            }

            try {
               store = RecordStore.openRecordStore("GONGFU", true);
               // Record IDs start at 1 in a new store, so the first addRecord creates the record 1
               // that setRecord and getRecord use afterwards.
               if (store.getNumRecords() == 0) {
                  store.addRecord(saveBuffer, 0, 800);
               } else {
                  store.setRecord(1, saveBuffer, 0, 800);
               }

               // A return inside the try still runs the finally block, which closes the store.
               return;
            } catch (Exception e) {
               e.printStackTrace();
               return;
            }
         }

         try {
            store = RecordStore.openRecordStore("GONGFU", true);
            if (store.getNumRecords() == 0) {
               return;
            }
         } catch (Exception e) {
            return;
         }

         store.getRecord(1, saveBuffer, 0);

         for (i = 0; i < 4; ++i) {
            bestMinutes[i] = saveBuffer[i * 5 + 1];
            bestSeconds[i] = saveBuffer[i * 5 + 2];
            // Both bytes are masked with 255 before they are combined, so a high byte such as 0xC0
            // is not sign-extended. The cast to short brings back negative values.
            bestScore[i] = (short) (((saveBuffer[i * 5 + 3] & 255) << 8) | (saveBuffer[i * 5 + 4] & 255));
            bestRank[i] = saveBuffer[i * 5 + 5];
         }
      } catch (Exception e) {
      } finally {
         // The store is closed on every way out once it is open: after a save or a read, with no
         // record yet, or after an error.
         try {
            // If opening the store failed, store is null here, and the NullPointerException this
            // causes is caught by the inner catch.
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   /**
    * During play (screen 35, mode 0) a press is stored only while inputAccepted is true.
    * updateActor clears that flag for player states 18 and above, except 32. On every other screen
    * each press is stored. Only the latest key is kept, and whoever reads it sets it back to -99.
    */
   protected final void keyPressed(int keyCode) {
      if (screenState == 35 && gameMode == 0) {
         if (inputAccepted) {
            pendingKey = keyCode;
         }

      } else {
         pendingKey = keyCode;
      }
   }

   /**
    * Releases are recorded on every screen. updateActor uses any release, not only the release of
    * the key that started a move, to end walking, climbing and ladder states.
    */
   protected final void keyReleased(int keyCode) {
      releasedKey = keyCode;
   }

   /**
    * Advances the player one frame. On the last animation frame it picks the state that follows;
    * otherwise it steps the frame. It then applies the pending key and any release, adds the
    * frame's movement steps from animData (four ints per frame, with the x and y steps at offsets
    * 2 and 3), and updates tileCoords. Last it runs collision correction, pickups, text triggers,
    * the goal check and screen wrapping, in that order.
    */
   public final void updateActor(Actor actor) {
      // A sequence of N frames has 4N entries, so the last frame's index is length / 4 − 1. For 24
      // entries that is frame 5.
      if (actor.frame == actor.sprite.animData[actor.state].length / 4 - 1) {
         // State 26 is reached from 30 or 22 when health is 0. When it ends, the game switches to
         // screen 40 with sub-screen 53.
         if (actor.state == 26) {
            screenState = 40;
            subScreen = 53;
         } else if (actor.state != 17 && actor.state != 19 && actor.state != 24) {
            if (actor.state == 44) {
               // State 44 ends in state 1 when any of the top probes (corners 3, 4 and 5) is
               // solid, and in state 0 otherwise.
               if (isBlocked(actor.x, actor.y, actor.width(), actor.height(), 3) || isBlocked(actor.x, actor.y, actor.width(), actor.height(), 4) || isBlocked(actor.x, actor.y, actor.width(), actor.height(), 5)) {
                  actor.state = 1;
               } else {
                  actor.state = 0;
               }
            } else if (actor.state == 43) {
               // Corner 3 subtracts the height again, so this tests the tile at (x, y − 2 ×
               // tileHeight − 2), just over two tiles above the feet point.
               if (isBlocked(actor.x, actor.y - GameField.tileHeight * 2 - 2 + actor.height(), actor.width(), actor.height(), 3)) {
                  actor.state = 1;
               } else {
                  actor.state = 0;
               }
            } else if (actor.state == 34) {
               actor.state = 5;
            } else if (actor.state != 18 && actor.state != 20) {
               if (actor.state == 23) {
                  actor.state = 0;
                  // Finishing state 23 flips tileCoords[0] between 0 and 1 and rebuilds the level.
                  // dropLollipop stores this value with each item it places.
                  tileCoords[0] = tileCoords[0] == 0 ? 1 : 0;
                  // The level is rebuilt before saveRespawnPoint sees the actor, so the respawn
                  // point is taken against the new level.
                  GameField.resetLevel();
                  GameField.saveRespawnPoint(actor);
               } else if (actor.state == 31) {
                  actor.state = 32;
               } else if (actor.state != 22 && actor.state != 21) {
                  if (actor.state == 28) {
                     actor.state = 11;
                  } else if (actor.state == 30) {
                     if (actor.health == 0) {
                        actor.state = 26;
                     } else {
                        actor.state = 0;
                     }
                  } else if (actor.state == 25) {
                     actor.state = 0;
                  } else if (actor.state == 31) {
                     actor.state = 32;
                  } else if (actor.state == 33) {
                     actor.state = 11;
                  }
               } else if (actor.state == 21) {
                  actor.state = 11;
               } else if (actor.health > 0) {
                  actor.state = 1;
               } else {
                  actor.state = 26;
               }
            } else {
               actor.state = 1;
            }
         } else {
            actor.state = 0;
         }

         actor.frame = 0;
         // States 29, 11 and 26 are held on their last frame. Each later call lands in the
         // last-frame branch, none of the transitions above matches them, and the frame is set
         // back. Only resolveMovement or other code moves them on, and the last frame's x and y
         // step is applied on every call.
         if (actor.state == 29 || actor.state == 11 || actor.state == 26) {
            actor.frame = actor.sprite.animData[actor.state].length / 4 - 1;
         }
      } else {
         // On the second-to-last frame of states 19 and 20 the projectile is placed 1 px past the
         // actor's side edge, 7 px above its feet. shotState[2] = 1 marks it in flight, and
         // every shot key below requires shotState[2] == 0.
         if ((actor.state == 19 || actor.state == 20) && actor.frame == actor.sprite.animData[actor.state].length / 4 - 2) {
            if (actor.facingLeft) {
               GameField.shotState[0] = actor.x - actor.width() / 2 - 1;
            } else {
               GameField.shotState[0] = actor.x + actor.width() / 2 + 1;
            }

            GameField.shotState[1] = actor.y - (actor.height() - 7);
            GameField.shotState[2] = 1;
         }

         ++actor.frame;
      }

      // Input is shut off for states 18 and above, except 32, and the pending key is dropped.
      // keyPressed also ignores presses during play while input is off, so keys pressed during
      // these animations are lost rather than queued.
      if (actor.state >= 18 && actor.state != 32) {
         inputAccepted = false;
         pendingKey = -99;
      } else {
         inputAccepted = true;
      }

      if (inputAccepted) {
         switch (actor.state) {
            case 0:
               // Each action accepts a keypad digit and a negative device key code.
               if (pendingKey == KEY_NUM6 || pendingKey == -4) {
                  actor.facingLeft = false;
                  long now = System.currentTimeMillis();
                  // A second tap within 500 ms gives state 4 instead of 2. lastTapMillis is shared
                  // by both directions, so a quick left then right also gives state 4.
                  if (now - lastTapMillis > 500L) {
                     actor.state = 2;
                  } else {
                     actor.state = 4;
                  }

                  lastTapMillis = now;
                  actor.frame = 0;
               } else if (pendingKey == KEY_NUM4 || pendingKey == -3) {
                  actor.facingLeft = true;
                  long now = System.currentTimeMillis();
                  if (now - lastTapMillis > 500L) {
                     actor.state = 2;
                  } else {
                     actor.state = 4;
                  }

                  lastTapMillis = now;
                  actor.frame = 0;
               } else if (pendingKey == KEY_NUM2 || pendingKey == -1) {
                  // Up tries the targets in this order: wall block (0), arrow start (3), ladder
                  // start (2), door (1), key cell (-1). Each checkTarget call leaves its snap
                  // point in targetX and targetY. When nothing is in reach, the actor enters state
                  // 29.
                  if (this.checkTarget(actor, 0)) {
                     actor.state = 10;
                     actor.x = this.targetX;
                     actor.y = this.targetY;
                  } else if (this.checkTarget(actor, 3)) {
                     actor.state = 6;
                     actor.x = this.targetX;
                     actor.y = this.targetY;
                     actor.facingLeft = this.facingLeft;
                  } else if (this.checkTarget(actor, 2)) {
                     actor.state = 14;
                     actor.x = this.targetX;
                     actor.y = this.targetY;
                  } else if (this.checkTarget(actor, 1)) {
                     actor.state = 23;
                     actor.x = this.targetX;
                     actor.y = this.targetY;
                  } else if (this.checkTarget(actor, -1)) {
                     actor.state = 31;
                     actor.x = this.targetX;
                     actor.y = this.targetY;
                  } else {
                     actor.state = 29;
                  }

                  actor.frame = 0;
               } else if (pendingKey != KEY_NUM8 && pendingKey != -2) {
                  if (pendingKey == KEY_NUM0 && GameField.shotState[2] == 0) {
                     actor.state = 8;
                     aimDirection = 2;
                     actor.frame = 0;
                  } else if (pendingKey == KEY_NUM5 || pendingKey == -5) {
                     // Fire first looks for an enemy to grab. Both boxes are widened by 8 px and
                     // must overlap, and the enemy must be on screen, not in state 5, and within
                     // 20 px vertically. The first match is pulled 14 px in front of the actor,
                     // turned to face it, set to state 16, and has its spawn entry cleared. With
                     // no match and no shot in flight, state 19 fires horizontally.
                     for (int i = 0; i < enemies.length; ++i) {
                        if (enemies[i] != null && overlaps(actor.x, actor.y, actor.width() + 8, actor.height(), enemies[i].x, enemies[i].y, enemies[i].width() + 8, enemies[i].height()) && enemies[i].state != 5 && enemies[i].x > 0 && enemies[i].x < GameField.screenWidth && enemies[i].y - actor.y < 20 && enemies[i].y - actor.y > -20) {
                           actor.state = 24;
                           if (actor.facingLeft) {
                              enemies[i].x = actor.x - 14;
                           } else {
                              enemies[i].x = actor.x + 14;
                           }

                           enemies[i].facingLeft = !actor.facingLeft;
                           enemies[i].state = 16;
                           enemies[i].frame = 0;
                           // Column 7 of spawnTable is the row in MapData.spawnData. updateEnemy
                           // clears the same two columns when an enemy dies or leaves the screen.
                           MapData.spawnData[GameField.spawnTable[i][7]][1] = -1;
                           MapData.spawnData[GameField.spawnTable[i][7]][2] = -1;
                           actor.frame = 0;
                           ++enemiesDefeated;
                           if (MenuScreens.musicOn) {
                              SoundPlayer.playWav(2);
                           }
                           break;
                        }
                     }

                     if (actor.state != 24 && GameField.shotState[2] == 0) {
                        actor.state = 19;
                        if (actor.facingLeft) {
                           GameField.shotDirX = -1;
                           GameField.shotDirY = 0;
                        } else {
                           GameField.shotDirX = 1;
                           GameField.shotDirY = 0;
                        }

                        actor.frame = 0;
                     }
                  }
               } else {
                  actor.state = 1;
                  actor.frame = 0;
               }
               break;
            case 1:
               if (pendingKey == KEY_NUM6 || pendingKey == -4) {
                  if (actor.facingLeft) {
                     actor.facingLeft = false;
                  }

                  actor.state = 3;
                  actor.frame = 0;
               } else if (pendingKey == KEY_NUM4 || pendingKey == -3) {
                  if (!actor.facingLeft) {
                     actor.facingLeft = true;
                  }

                  actor.state = 3;
                  actor.frame = 0;
               } else if (pendingKey != KEY_NUM2 && pendingKey != -1 || isBlocked(actor.x, actor.y - GameField.tileHeight, actor.width(), actor.height(), 3) || isBlocked(actor.x, actor.y - GameField.tileHeight, actor.width(), actor.height(), 1) || isBlocked(actor.x, actor.y - GameField.tileHeight, actor.width(), actor.height(), 2)) {
                  if (pendingKey != KEY_NUM8 && pendingKey != -2) {
                     if (pendingKey == KEY_NUM0 && GameField.shotState[2] == 0) {
                        actor.state = 9;
                        aimDirection = 2;
                        actor.frame = 0;
                     } else if ((pendingKey == KEY_NUM5 || pendingKey == -5) && GameField.shotState[2] == 0) {
                        actor.state = 20;
                        if (actor.facingLeft) {
                           GameField.shotDirX = -1;
                           GameField.shotDirY = 0;
                        } else {
                           GameField.shotDirX = 1;
                           GameField.shotDirY = 0;
                        }

                        actor.frame = 0;
                     }
                  } else {
                     // Down first tries a ladder end (4) and then an arrow end (5). After that it
                     // looks for a drop: if the tiles at x + 5 are open at y + 2, y + 18 and y +
                     // 34, x snaps 7 px left of that column boundary, the actor faces left and
                     // enters state 34. The test at x − 5 does the same facing right.
                     if (this.checkTarget(actor, 4)) {
                        actor.state = 15;
                        actor.x = this.targetX;
                        actor.y = this.targetY;
                        actor.frame = 0;
                        break;
                     }

                     if (this.checkTarget(actor, 5)) {
                        actor.state = 7;
                        actor.x = this.targetX;
                        actor.y = this.targetY;
                        actor.facingLeft = !this.facingLeft;
                        actor.frame = 0;
                        break;
                     }

                     if (!isBlocked(actor.x + 5, actor.y + 2, actor.width(), actor.height(), 0) && !isBlocked(actor.x + 5, actor.y + 18, actor.width(), actor.height(), 0) && !isBlocked(actor.x + 5, actor.y + 34, actor.width(), actor.height(), 0)) {
                        // With 16 px tiles and x = 40, this gives (45 / 16) × 16 − 7 = 32 − 7 =
                        // 25.
                        actor.x = (actor.x + 5) / GameField.tileWidth * GameField.tileWidth - 7;
                        actor.facingLeft = true;
                        actor.state = 34;
                        actor.frame = 0;
                     } else if (!isBlocked(actor.x - 5, actor.y + 2, actor.width(), actor.height(), 0) && !isBlocked(actor.x - 5, actor.y + 18, actor.width(), actor.height(), 0) && !isBlocked(actor.x - 5, actor.y + 34, actor.width(), actor.height(), 0)) {
                        actor.x = actor.x / GameField.tileWidth * GameField.tileWidth + 7;
                        actor.facingLeft = false;
                        actor.state = 34;
                        actor.frame = 0;
                     }
                  }
               } else {
                  actor.state = 0;
                  actor.frame = 0;
               }
               break;
            case 5:
               // In state 5, down drops to state 11 and moves x half the width plus 2 px. Up
               // climbs (state 43) only when corners 3, 4 and 5 are open just over one tile
               // higher.
               if (pendingKey == KEY_NUM8 || pendingKey == -2) {
                  actor.state = 11;
                  if (actor.facingLeft) {
                     actor.x += actor.width() / 2 + 2;
                  } else {
                     actor.x -= actor.width() / 2 + 2;
                  }

                  actor.frame = 0;
               } else if ((pendingKey == KEY_NUM2 || pendingKey == -1) && !isBlocked(actor.x, actor.y - GameField.tileHeight - 1, actor.width(), actor.height(), 3) && !isBlocked(actor.x, actor.y - GameField.tileHeight - 1, actor.width(), actor.height(), 4) && !isBlocked(actor.x, actor.y - GameField.tileHeight - 1, actor.width(), actor.height(), 5)) {
                  actor.state = 43;
                  actor.frame = 0;
               }
               break;
            case 8:
            case 9:
               // States 8 and 9 aim. Fire clears the path preview and shoots (state 19 from 8,
               // state 20 from 9). Key 0 cancels back to 0 or 1. Up and down step aimDirection,
               // which is then clamped to 0..3.
               if ((pendingKey == KEY_NUM5 || pendingKey == -5) && GameField.shotState[2] == 0) {
                  for (int i = 0; i < GameField.pathLine.length; ++i) {
                     GameField.pathLine[i] = 0;
                  }

                  if (actor.state == 8) {
                     actor.state = 19;
                  } else {
                     actor.state = 20;
                  }

                  // The shot takes moveDx and moveDy as they were set on an earlier frame, before
                  // the code below works them out again from aimDirection.
                  GameField.shotDirX = GameField.moveDx;
                  GameField.shotDirY = GameField.moveDy;
               } else if (pendingKey == KEY_NUM0) {
                  if (actor.state == 8) {
                     actor.state = 0;
                  } else {
                     actor.state = 1;
                  }
               } else if (pendingKey != KEY_NUM2 && pendingKey != -1) {
                  if (pendingKey == KEY_NUM8 || pendingKey == -2) {
                     GameField.pathBlocked = false;
                     ++aimDirection;
                  }
               } else {
                  GameField.pathBlocked = false;
                  --aimDirection;
               }

               // Before mirroring, aim 0 maps to (0, 1), aim 1 to (1, 1), aim 2 to (1, 0) and aim
               // 3 to (1, −1).
               if (aimDirection < 0) {
                  aimDirection = 0;
               }

               if (aimDirection > 3) {
                  aimDirection = 3;
               }

               // directions 4..6 mirror 1..3 when facing the other way
               if (actor.facingLeft && aimDirection > 0) {
                  // Aim is kept as 0..3 and mirrored to 7 - aim when facingLeft. For example, aim
                  // 1 becomes 6, giving (dx, dy) = (-1, 1), and the end of this case turns it back
                  // to 1. Aim 0 has no mirror because its dx is 0.
                  aimDirection = 7 - aimDirection;
               }

               if (aimDirection == 0) {
                  GameField.moveDx = 0;
                  GameField.moveDy = 1;
               } else if (aimDirection == 1) {
                  GameField.moveDx = 1;
                  GameField.moveDy = 1;
               } else if (aimDirection == 2) {
                  GameField.moveDx = 1;
                  GameField.moveDy = 0;
               } else if (aimDirection == 3) {
                  GameField.moveDx = 1;
                  GameField.moveDy = -1;
               } else if (aimDirection == 4) {
                  GameField.moveDx = -1;
                  GameField.moveDy = -1;
               } else if (aimDirection == 5) {
                  GameField.moveDx = -1;
                  GameField.moveDy = 0;
               } else if (aimDirection == 6) {
                  GameField.moveDx = -1;
                  GameField.moveDy = 1;
               }

               GameField.shotDirX = GameField.moveDx;
               GameField.shotDirY = GameField.moveDy;
               // Entries 0, 2 and 4 get the x of the shot's origin and entries 1, 3 and 5 get its
               // y. This is the same point that states 19 and 20 give the projectile: 1 px past
               // the facing edge, at y − (height − 7).
               if (actor.facingLeft) {
                  int edgeX = actor.x - actor.width() / 2 - 1;
                  GameField.pathLine[4] = edgeX;
                  GameField.pathLine[2] = edgeX;
                  GameField.pathLine[0] = edgeX;
               } else {
                  int edgeX = actor.x + actor.width() / 2 + 1;
                  GameField.pathLine[4] = edgeX;
                  GameField.pathLine[2] = edgeX;
                  GameField.pathLine[0] = edgeX;
               }

               int edgeY = actor.y - (actor.height() - 7);
               GameField.pathLine[5] = edgeY;
               GameField.pathLine[3] = edgeY;
               GameField.pathLine[1] = edgeY;
               actor.frame = 0;
               if (aimDirection > 3) {
                  aimDirection = 7 - aimDirection;
               }
               break;
            case 10:
               // State 10 comes from a wall-block target. Down, left or right leave it and return
               // to state 0.
               if (pendingKey == KEY_NUM8 || pendingKey == -2 || pendingKey == KEY_NUM4 || pendingKey == -3 || pendingKey == KEY_NUM6 || pendingKey == -4) {
                  actor.state = 0;
                  actor.frame = 0;
               }
               break;
            case 12:
               // State 12 is entered when a move in state 6 or 7 is released. Up resumes 6 and
               // down resumes 7, facing as the last checkTarget call set it. Unlike the other
               // cases, the frame is not reset.
               if (pendingKey == KEY_NUM2 || pendingKey == -1) {
                  actor.state = 6;
                  actor.facingLeft = this.facingLeft;
               } else if (pendingKey == KEY_NUM8 || pendingKey == -2) {
                  actor.state = 7;
                  actor.facingLeft = !this.facingLeft;
               }
               break;
            case 13:
               if (pendingKey == KEY_NUM2 || pendingKey == -1) {
                  actor.state = 14;
                  actor.frame = 0;
               } else if (pendingKey == KEY_NUM8 || pendingKey == -2) {
                  actor.state = 15;
                  actor.frame = 0;
               }
               break;
            case 32:
               // State 32 follows 31 and is the only state at 18 or above that still takes input.
               // Up moves it on to 33.
               if (pendingKey == KEY_NUM2 || pendingKey == -1) {
                  actor.state = 33;
                  actor.frame = 0;
               }
         }

         // The key is used up whether or not it matched anything, so each press acts on one frame
         // at most.
         pendingKey = -99;
         // A release turns moving states into resting ones: 2 and 4 become 0, 3 becomes 1, 6 and 7
         // become 12, 14 and 15 become 13. Because this code runs only while input is accepted, a
         // release made while input is off stays stored until input is accepted again.
         if (releasedKey != -99) {
            switch (actor.state) {
               case 2:
               case 4:
                  actor.state = 0;
                  actor.frame = 0;
                  break;
               case 3:
                  actor.state = 1;
                  actor.frame = 0;
                  break;
               case 6:
               case 7:
                  actor.state = 12;
                  actor.frame = 0;
                  break;
               case 14:
               case 15:
                  actor.state = 13;
                  actor.frame = 0;
            }

            releasedKey = -99;
         }
      }

      // The frame's x step is added when facingLeft is true and subtracted otherwise. The y step
      // is always added.
      if (actor.facingLeft) {
         actor.x += actor.sprite.animData[actor.state][actor.frame * 4 + 2];
      } else {
         actor.x -= actor.sprite.animData[actor.state][actor.frame * 4 + 2];
      }

      actor.y += actor.sprite.animData[actor.state][actor.frame * 4 + 3];
      // tileCoords[1] and tileCoords[2] get the world cell of the new position. tileCoords[0]
      // holds the flag that state 23 toggles.
      int[] cell = GameField.screenToWorld(actor.x, actor.y);
      tileCoords[1] = cell[0];
      tileCoords[2] = cell[1];
      // Collision correction moves x and y before pickups and triggers test distance, and wrapping
      // runs last so it sees the corrected position.
      this.resolveMovement(actor);
      this.collectPickups(actor);
      this.checkTriggersText(actor);
      LevelManager.checkGoal();
      wrapPosition(actor);
   }

   /**
    * Only one axis wraps per call. Crossing an edge scrolls the map by one screen (11 tile columns
    * or 12 tile rows) and shifts the actor back by the same distance. The level is rebuilt before
    * saveRespawnPoint sees the actor.
    */
   public static final void wrapPosition(Actor actor) {
      if (actor.x < 0) {
         GameField.mapOrigin[0] -= 11;
         GameField.resetLevel();
         // With 16 px tiles, leaving past the left edge adds 11 × 16 = 176 px to x, one full view
         // width.
         actor.x += 11 * GameField.tileWidth;
         GameField.saveRespawnPoint(actor);
      } else if (actor.x > GameField.screenWidth) {
         GameField.mapOrigin[0] += 11;
         GameField.resetLevel();
         actor.x -= 11 * GameField.tileWidth;
         GameField.saveRespawnPoint(actor);
      } else if (actor.y < 0) {
         GameField.mapOrigin[1] -= 12;
         GameField.resetLevel();
         actor.y += 12 * GameField.tileWidth;
         GameField.saveRespawnPoint(actor);
      } else if (actor.y > GameField.screenHeight) {
         GameField.mapOrigin[1] += 12;
         GameField.resetLevel();
         actor.y -= 12 * GameField.tileWidth;
         GameField.saveRespawnPoint(actor);
      }

   }

   /**
    * Corrects the position after the frame's movement. Walking states start to fall (28) when the
    * ground under them is open, or stop against a wall. Falling states land or grab ledges. Ladder
    * and arrow movement stops at the far end, and x is clamped at both ends of the map. sides
    * holds the front corners: 4 and 6 (top and bottom right) when facing right, 5 and 7 when
    * facing left.
    */
   private void resolveMovement(Actor actor) {
      int[] sides;
      if (actor.facingLeft) {
         sides = new int[]{5, 7};
      } else {
         sides = new int[]{4, 6};
      }

      if (actor.state == 2 || actor.state == 4 || actor.state == 3) {
         // Corner 0 at y + 1 is the tile just under the feet point. If that tile is not solid, the
         // walk turns into state 28.
         if (!isBlocked(actor.x, actor.y + 1, actor.width(), actor.height(), 0)) {
            actor.state = 28;
            if (!actor.facingLeft) {
               ++actor.x;
            }

            actor.frame = 0;
         } else if (isBlocked(actor.x, actor.y, actor.width(), actor.height(), sides[0]) || isBlocked(actor.x, actor.y, actor.width(), actor.height(), sides[1])) {
            // Against a wall on the left, x snaps so the left edge sits 2 px right of the
            // boundary. With x = 40, width 20 and 16 px tiles: (40 − 10) / 16 + 1 = 2, then 2 × 16
            // + 10 + 2 = 44. On the right, (50 / 16) × 16 − 10 − 2 = 36.
            if (actor.facingLeft) {
               actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
               actor.x = actor.x * GameField.tileWidth + actor.width() / 2 + 2;
            } else {
               actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
               actor.x = actor.x * GameField.tileWidth - actor.width() / 2 - 2;
            }

            if (actor.state == 2 || actor.state == 4) {
               actor.state = 0;
            } else {
               actor.state = 1;
            }

            actor.frame = 0;
         }
      }

      // While the feet tile is open, state 25 falls one whole tile per frame and drops the pending
      // key. If the tile below that is solid, it snaps instead.
      if (actor.state == 25 && !isBlocked(actor.x, actor.y, actor.width(), actor.height(), 0)) {
         if (!isBlocked(actor.x, actor.y + GameField.tileHeight, actor.width(), actor.height(), 0)) {
            actor.y += GameField.tileHeight;
         } else {
            // With y = 40 and 16 px tiles: (56 / 16) × 16 − 1 = 47, which is 1 px above the top of
            // the next row down.
            actor.y = (actor.y + GameField.tileHeight) / GameField.tileHeight;
            actor.y = actor.y * GameField.tileHeight - 1;
         }

         pendingKey = -99;
      }

      // States 29 and 11 land when the feet tile is solid and the tile above it is open. They go
      // to state 1 if corner 3 over the head is solid, otherwise to 30. y is set to 1 px above the
      // top of that tile.
      if ((actor.state == 29 || actor.state == 11) && isBlocked(actor.x, actor.y, actor.width(), actor.height(), 0) && !isBlocked(actor.x, actor.y - GameField.tileHeight, actor.width(), actor.height(), 0)) {
         if (isBlocked(actor.x, actor.y, actor.width(), actor.height(), 3)) {
            actor.state = 1;
         } else {
            actor.state = 30;
         }

         actor.y = actor.y / GameField.tileHeight * GameField.tileHeight - 1;
         actor.frame = 0;
      }

      if (actor.state == 30 && isBlocked(actor.x, actor.y, actor.width(), actor.height(), sides[1])) {
         if (actor.facingLeft) {
            actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
            actor.x = actor.x * GameField.tileWidth + actor.width() / 2 + 2;
         } else {
            actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
            actor.x = actor.x * GameField.tileWidth - actor.width() / 2 - 2;
         }
      }

      // In state 29, a solid front-top corner leads to state 5, with the top edge snapped to a
      // tile boundary and x set to the wall's boundary, or to state 11 when the checks in the
      // comment below fail. A solid front corner one tile lower grabs the ledge below instead. A
      // solid front-bottom corner alone gives state 44.
      if (actor.state == 29) {
         if (isBlocked(actor.x, actor.y, actor.width(), actor.height(), sides[0])) {
            // State 5 needs free space a tile above the corner, and no solid tile one column over
            // (x + tileWidth when facingLeft, x - tileWidth otherwise) at the same height or two
            // tiles lower. Otherwise the actor goes to state 11 and may be pushed off the wall.
            if (!isBlocked(actor.x, actor.y - GameField.tileHeight, actor.width(), actor.height(), sides[0]) && (!isBlocked(actor.x + GameField.tileWidth, actor.y, actor.width(), actor.height(), sides[0]) || !actor.facingLeft) && (!isBlocked(actor.x + GameField.tileWidth, actor.y + GameField.tileHeight * 2, actor.width(), actor.height(), sides[0]) || !actor.facingLeft) && (!isBlocked(actor.x - GameField.tileWidth, actor.y, actor.width(), actor.height(), sides[0]) || actor.facingLeft) && (!isBlocked(actor.x - GameField.tileWidth, actor.y + GameField.tileHeight * 2, actor.width(), actor.height(), sides[0]) || actor.facingLeft)) {
               actor.y = (actor.y - actor.height()) / GameField.tileHeight * GameField.tileHeight;
               actor.state = 5;
               actor.y += actor.height();
               if (actor.facingLeft) {
                  actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
                  actor.x *= GameField.tileWidth;
               } else {
                  actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
                  actor.x *= GameField.tileWidth;
               }
            } else {
               actor.state = 11;
               if (isBlocked(actor.x, actor.y + GameField.tileHeight, actor.width(), actor.height(), sides[0]) || isBlocked(actor.x, actor.y + GameField.tileHeight, actor.width(), actor.height(), sides[0])) {
                  if (actor.facingLeft) {
                     actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
                     actor.x = actor.x * GameField.tileWidth + actor.width() / 2 + 2;
                  } else {
                     actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
                     actor.x = actor.x * GameField.tileWidth - 1 - actor.width() / 2 - 2;
                  }
               }
            }

            actor.frame = 0;
         } else if (isBlocked(actor.x, actor.y + GameField.tileHeight, actor.width(), actor.height(), sides[0])) {
            if (isBlocked(actor.x - GameField.tileWidth, actor.y + GameField.tileHeight * 3, actor.width(), actor.height(), sides[0]) && !actor.facingLeft || isBlocked(actor.x + GameField.tileWidth, actor.y + GameField.tileHeight * 3, actor.width(), actor.height(), sides[0]) && actor.facingLeft) {
               actor.state = 11;
               if (actor.facingLeft) {
                  actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
                  actor.x = actor.x * GameField.tileWidth + actor.width() / 2 + 2;
               } else {
                  actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
                  actor.x = actor.x * GameField.tileWidth - 1 - actor.width() / 2 - 2;
               }
            } else {
               // The top edge snaps to the boundary at or below y − height + tileHeight, one tile
               // lower than in the branch above.
               actor.y = (actor.y - actor.height() + GameField.tileHeight) / GameField.tileHeight * GameField.tileHeight;
               actor.state = 5;
               actor.y += actor.height();
               if (actor.facingLeft) {
                  actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
                  actor.x *= GameField.tileWidth;
               } else {
                  actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
                  actor.x *= GameField.tileWidth;
               }
            }

            actor.frame = 0;
         } else if (isBlocked(actor.x, actor.y, actor.width(), actor.height(), sides[1])) {
            if (isBlocked(actor.x, actor.y - GameField.tileHeight, actor.width(), actor.height(), sides[1])) {
               actor.y -= GameField.tileHeight;
            }

            actor.state = 44;
            if (actor.facingLeft) {
               actor.x = (actor.x - actor.width() / 2) / GameField.tileWidth + 1;
               actor.x = actor.x * GameField.tileWidth + actor.width() / 2;
            } else {
               actor.x = (actor.x + actor.width() / 2) / GameField.tileWidth;
               actor.x = actor.x * GameField.tileWidth - 1 - actor.width() / 2;
            }

            actor.y = (actor.y / GameField.tileHeight + 1) * GameField.tileHeight;
            actor.frame = 0;
         }
      }

      // Ladder and arrow moves end at the far end: 14 stops at a ladder end (4), 15 at a ladder
      // start (2), 6 at an arrow end (5) and 7 at an arrow start (3). Each snaps to the target and
      // returns to state 0.
      if (actor.state == 14 && this.checkTarget(actor, 4)) {
         actor.x = this.targetX;
         actor.y = this.targetY;
         actor.state = 0;
         actor.frame = 0;
      }

      if (actor.state == 15 && this.checkTarget(actor, 2)) {
         actor.x = this.targetX;
         actor.y = this.targetY;
         actor.state = 0;
         actor.frame = 0;
      }

      if (actor.state == 6 && this.checkTarget(actor, 5)) {
         actor.x = this.targetX;
         actor.y = this.targetY;
         actor.state = 0;
         actor.frame = 0;
      }

      if (actor.state == 7 && this.checkTarget(actor, 3)) {
         actor.x = this.targetX;
         actor.y = this.targetY;
         actor.state = 0;
         actor.frame = 0;
      }

      // Hard limits at the map ends: a 5 px margin on the first screen (GameField.mapOrigin[0] ==
      // 0) and on the last 11-column window of the first tile layer.
      if (actor.x - actor.width() / 2 < 5 && GameField.mapOrigin[0] == 0) {
         actor.x = actor.width() / 2 + 5;
      }

      if (actor.x + actor.width() / 2 > GameField.screenWidth - 5 && GameField.mapOrigin[0] == MapData.tileData[0][0].length - 11) {
         actor.x = GameField.screenWidth - 5 - actor.width() / 2;
      }

   }

   /**
    * Uses the same last-frame or step pattern as updateActor for one enemy, with index selecting
    * its rows in GameField.fireballs and spawnTable. When a sequence ends, 2, 3 and 6 return to
    * 12. States 4 and 9 die (5) at zero health, dropping a lollipop and clearing the spawn;
    * otherwise they go to 12 facing opposite to the player's facing. 17 goes to 11 or 0 by line of
    * sight, 11 and 13 go to 12, and 15 turns around into 0.
    */
   public final void updateEnemy(Actor enemy, int index) {
      if (enemy.frame == enemy.sprite.animData[enemy.state].length / 4 - 1) {
         if (enemy.state != 2 && enemy.state != 6 && enemy.state != 3) {
            if (enemy.state != 4 && enemy.state != 9) {
               if (enemy.state == 17) {
                  if (hasLineOfSight(enemy, player)) {
                     enemy.state = 11;
                  } else {
                     enemy.state = 0;
                  }
               } else if (enemy.state != 11 && enemy.state != 13) {
                  if (enemy.state == 15) {
                     enemy.state = 0;
                     enemy.facingLeft = !enemy.facingLeft;
                  }
               } else {
                  enemy.state = 12;
               }
            } else if (enemy.health == 0) {
               enemy.state = 5;
               this.dropLollipop(enemy, index);
               MapData.spawnData[GameField.spawnTable[index][7]][1] = -1;
               MapData.spawnData[GameField.spawnTable[index][7]][2] = -1;
               ++enemiesCaught;
            } else {
               enemy.state = 12;
               enemy.facingLeft = !player.facingLeft;
            }
         } else {
            enemy.state = 12;
         }

         enemy.frame = 0;
         // No transition above matches states 5 and 16, so they are held on their last frame.
         if (enemy.state == 5 || enemy.state == 16) {
            enemy.frame = enemy.sprite.animData[enemy.state].length / 4 - 1;
         }
      } else {
         // Four frames before the end of state 2 or 3, the fireball is placed 1 px past the facing
         // side, and column 2 is set to 1 for left and 2 for right. Its y is y − (height − 7) for
         // state 2 and y − (height − 20) for state 3.
         if ((enemy.state == 2 || enemy.state == 3) && enemy.frame == enemy.sprite.animData[enemy.state].length / 4 - 4) {
            if (enemy.facingLeft) {
               GameField.fireballs[index][0] = enemy.x - enemy.width() / 2 - 1;
               GameField.fireballs[index][2] = 1;
            } else {
               GameField.fireballs[index][0] = enemy.x + enemy.width() / 2 + 1;
               GameField.fireballs[index][2] = 2;
            }

            if (enemy.state == 2) {
               GameField.fireballs[index][1] = enemy.y - (enemy.height() - 7);
            } else {
               GameField.fireballs[index][1] = enemy.y - (enemy.height() - 20);
            }
         }

         ++enemy.frame;
      }

      // Only enemies outside the listed states look around. Seeing another enemy in state 6 sets
      // state 13, and seeing one in state 5 sets 12. The position test skips the enemy itself, and
      // also any other enemy standing at exactly the same point.
      if (enemy.state != 6 && enemy.state != 17 && enemy.state != 11 && enemy.state != 13 && enemy.state != 5 && enemy.state != 2 && enemy.state != 3 && enemy.state != 16 && enemy.state != 14 && enemy.state != 4 && enemy.state != 9) {
         for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null && (enemies[i].x != enemy.x || enemies[i].y != enemy.y) && hasLineOfSight(enemy, enemies[i])) {
               if (enemies[i].state == 6) {
                  enemy.state = 13;
                  enemy.frame = 0;
               } else if (enemies[i].state == 5) {
                  enemy.state = 12;
                  enemy.frame = 0;
               }
            }
         }

         // When the player is seen, an enemy already in 12 restarts the alert timer and fires once
         // its fireball slot is free (column 2 at or below 0). Any other state becomes 17.
         if (hasLineOfSight(enemy, player) && enemy.state != 13) {
            if (enemy.state == 12) {
               alertStartMillis = System.currentTimeMillis();
               if (GameField.fireballs[index][2] <= 0) {
                  if (player.y > enemy.y + 3 || player.y <= enemy.y - 10 || player.state == 1 || player.state == 3 || player.state == 9 || player.state == 22) {
                     // Example: enemy.y is 100 and the player is standing at y 110. Then 110 > 103
                     // passes the outer test, and 110 > 85 gives state 3, unless kind is 2, which
                     // gives state 2.
                     if (player.y > enemy.y - 15 && enemy.kind != 2) {
                        enemy.state = 3;
                     } else {
                        enemy.state = 2;
                     }
                  } else {
                     enemy.state = 2;
                  }
               } else {
                  enemy.state = 12;
               }
            } else {
               enemy.state = 17;
            }

            enemy.frame = 0;
         }
      }

      // An enemy more than 10 px past the right edge, or left of x 0, is retired to state 5 and
      // its spawn entry is cleared.
      if (enemy.x > GameField.screenWidth + 10 || enemy.x < 0) {
         enemy.state = 5;
         enemy.frame = 0;
         MapData.spawnData[GameField.spawnTable[index][7]][1] = -1;
         MapData.spawnData[GameField.spawnTable[index][7]][2] = -1;
      }

   }

   /**
    * A tile is blocked when its value is at or below MapData.solidLimit. The column is clamped to
    * 0..10 and the row to 0..12, so probes past the sides, the top or the bottom read the edge tile.
    */
   static final boolean isBlocked(int x, int y, int width, int height, int corner) {
      int[] cell = toTileCoords(x, y, width, height, corner);
      if (cell[1] < 0) {
         cell[1] = 0;
      }

      if (cell[1] > 10) {
         cell[1] = 10;
      }

      if (cell[0] < 0) {
         cell[0] = 0;
      }

      if (cell[0] > 12) {
         cell[0] = 12;
      }

      return GameField.tileMap[cell[0]][cell[1]] <= MapData.solidLimit;
   }

   // Returns {row, column} of the tile under the given point of the box.
   public static final int[] toTileCoords(int x, int y, int width, int height, int corner) {
      // corner picks a point on a box whose bottom-centre is (x, y): 0 is that point; 3, 4 and 5
      // are the top centre, right and left; 6 and 7 are the bottom right and left; 1 and 2 are the
      // middle right and left. With x 40, y 48, width 20, height 32 and 16 px tiles, corner 4
      // gives row 1 and column 3. Division truncates toward zero, so points up to one tile left of
      // or above 0 also give 0. Any other corner returns {0, 0}.
      int[] cell = new int[]{0, 0, 0, 0};
      switch (corner) {
         case 0:
            cell[0] = y / GameField.tileHeight;
            cell[1] = x / GameField.tileWidth;
            break;
         case 1:
            cell[0] = (y - height / 2) / GameField.tileHeight;
            cell[1] = (x + width / 2) / GameField.tileWidth;
            break;
         case 2:
            cell[0] = (y - height / 2) / GameField.tileHeight;
            cell[1] = (x - width / 2) / GameField.tileWidth;
            break;
         case 3:
            cell[0] = (y - height) / GameField.tileHeight;
            cell[1] = x / GameField.tileWidth;
            break;
         case 4:
            cell[0] = (y - height) / GameField.tileHeight;
            cell[1] = (x + width / 2) / GameField.tileWidth;
            break;
         case 5:
            cell[0] = (y - height) / GameField.tileHeight;
            cell[1] = (x - width / 2) / GameField.tileWidth;
            break;
         case 6:
            cell[0] = y / GameField.tileHeight;
            cell[1] = (x + width / 2) / GameField.tileWidth;
            break;
         case 7:
            cell[0] = y / GameField.tileHeight;
            cell[1] = (x - width / 2) / GameField.tileWidth;
      }

      return cell;
   }

   /**
    * Searches the chosen cell list for an entry strictly within 12 px horizontally and rangeY
    * vertically. Kinds -1 to 3 test the start point (columns 0 and 1), and kinds 4 and 5 test the
    * end point (columns 2 and 3). On a match, the point raised by 1 px goes into targetX and
    * targetY. For arrow cells, facingLeft is set by whether the start lies right of the end, and
    * the target moves 8 px toward the other end. Unknown kinds return false.
    */
   public final boolean checkTarget(Actor actor, int kind) {
      int[][] cells = null;
      int useEnd = 0;
      int rangeY = 2;
      switch (kind) {
         case -1:
            cells = GameField.keyCells;
            break;
         case 0:
            cells = GameField.wallBlocks;
            break;
         case 1:
            cells = GameField.doorCells;
            break;
         case 2:
            cells = GameField.ladderCells;
            rangeY = 10;
            break;
         case 3:
            cells = GameField.arrowCells;
            rangeY = 10;
            break;
         case 4:
            cells = GameField.ladderCells;
            rangeY = 10;
            useEnd = 1;
            break;
         case 5:
            cells = GameField.arrowCells;
            useEnd = 1;
            rangeY = 10;
      }

      if (cells != null) {
         for (int i = 0; i < cells.length; ++i) {
            // The first entry that matches wins, so cells that overlap are resolved by their order
            // in the list.
            if (isNear(actor.x, actor.y, cells[i][0], cells[i][1], 12, rangeY) && useEnd == 0) {
               this.targetX = cells[i][0];
               this.targetY = cells[i][1] - 1;
               if (kind == 3 || kind == 5) {
                  if (cells[i][0] > cells[i][2]) {
                     this.targetX -= 8;
                     this.facingLeft = true;
                  } else {
                     this.facingLeft = false;
                     this.targetX += 8;
                  }
               }

               return true;
            }

            if (cells[i].length > 2 && isNear(actor.x, actor.y, cells[i][2], cells[i][3], 12, rangeY) && useEnd != 0) {
               this.targetX = cells[i][2];
               this.targetY = cells[i][3] - 1;
               if (kind == 3 || kind == 5) {
                  if (cells[i][0] > cells[i][2]) {
                     this.targetX += 8;
                     this.facingLeft = true;
                  } else {
                     this.facingLeft = false;
                     this.targetX -= 8;
                  }
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Boxes are given by their bottom-centre. They overlap when the x distance is under half the
    * sum of the widths and the distance between the vertical centres (y − height / 2) is under
    * half the sum of the heights. With x 10 and 29 and both widths 20, 19 < 20 overlaps; edges
    * that only touch do not.
    */
   public static final boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      return Math.abs(x1 - x2) < (width1 + width2) / 2 && Math.abs(y1 - height1 / 2 - (y2 - height2 / 2)) < (height1 + height2) / 2;
   }

   /**
    * Seconds count only during play (screen 35, mode 0). lastTickMillis jumps to now rather than
    * moving on by 1000, so each tick drops the milliseconds past the second. Because it is not
    * updated outside play, the first frame back after a pause ticks at once. At 60 seconds the
    * count wraps to 0 and the minutes go up by one.
    */
   private static void updateClock(long now) {
      if (screenState == 35 && gameMode == 0 && now - lastTickMillis > 1000L) {
         ++elapsedSeconds;
         lastTickMillis = now;
         if (elapsedSeconds % 60 == 0) {
            elapsedSeconds = 0;
            ++elapsedMinutes;
         }
      }

   }

   /**
    * drawGame runs this before updateEnemy for each enemy on screen. It picks the patrol state
    * from behavior (spawnTable column 5): 0 and 1 set those states, 2 stays in 0 and turns (15)
    * after frame 28, 3 holds 14, and 4 moves in 8 between homeX ± range and turns through 15 at
    * the limits. While alertMode is on, enemies in these states are forced into 12. Last, it
    * applies the frame's x and y step as updateActor does.
    */
   private void moveActor(Actor enemy, int behavior, int homeX, int range) {
      // The first enemy found in state 12 starts the shared alert. drawGame ends it after 5000 ms
      // and returns every enemy in 12 to state 0.
      if (enemy.state == 12 && !alertMode) {
         alertMode = true;
         alertStartMillis = System.currentTimeMillis();
      }

      if (enemy.state != 3 && enemy.state != 2 && enemy.state != 17 && enemy.state != 13 && enemy.state != 11 && enemy.state != 12 && enemy.state != 6 && enemy.state != 5 && enemy.state != 16 && enemy.state != 9 && enemy.state != 4) {
         switch (behavior) {
            case 0:
               enemy.state = 0;
               enemy.frame = 0;
               break;
            case 1:
               enemy.state = 1;
               enemy.frame = 0;
               break;
            case 2:
               if (enemy.state == 0 || enemy.state == 15) {
                  if (enemy.state == 0 && enemy.frame > 28) {
                     enemy.state = 15;
                     enemy.frame = 0;
                  }
               } else {
                  enemy.state = 0;
                  enemy.frame = 0;
               }
               break;
            case 3:
               if (enemy.state != 14) {
                  enemy.state = 14;
                  enemy.frame = 0;
               }
               break;
            case 4:
               if (enemy.state == 0 || enemy.state == 15 || enemy.state == 8) {
                  if (enemy.state == 0 && enemy.frame > 10) {
                     enemy.state = 8;
                     enemy.frame = 0;
                  } else if (enemy.state == 8 && (enemy.x - homeX > range && !enemy.facingLeft || enemy.x - homeX < -range && enemy.facingLeft)) {
                     enemy.state = 15;
                     enemy.frame = 0;
                  }
               } else {
                  enemy.state = 8;
                  enemy.frame = 0;
               }
         }

         if (alertMode) {
            enemy.state = 12;
            enemy.frame = 0;
         }
      }

      // An alerted enemy within 30 px vertically has facingLeft true exactly when the player is
      // not to its right.
      if (enemy.state == 12 && enemy.y - player.y > -30 && enemy.y - player.y < 30) {
         if (enemy.x < player.x) {
            enemy.facingLeft = false;
         } else {
            enemy.facingLeft = true;
         }
      }

      if (enemy.facingLeft) {
         enemy.x += enemy.sprite.animData[enemy.state][enemy.frame * 4 + 2];
      } else {
         enemy.x -= enemy.sprite.animData[enemy.state][enemy.frame * 4 + 2];
      }

      enemy.y += enemy.sprite.animData[enemy.state][enemy.frame * 4 + 3];
   }

   /**
    * Turns each qualifying enemy toward the point (facing left when x is less than its own x) and
    * restarts it in state 17. When that animation ends, updateEnemy sends it to 11 or 0 by line of
    * sight.
    */
   public static final void wakeEnemies(int x, int y) {
      for (int i = 0; i < enemies.length; ++i) {
         // Every slot of enemies must hold an Actor, which loadAssets provides from step 60 on.
         // Only on-screen enemies outside the listed states react, and only to a point inside the
         // screen. They set facingLeft by the same rule as moveActor and enter 17.
         if (enemies[i].x > 0 && enemies[i].x < GameField.screenWidth && x > 0 && x < GameField.screenWidth && y > 0 && y < GameField.screenHeight && enemies[i].state != 6 && enemies[i].state != 17 && enemies[i].state != 11 && enemies[i].state != 13 && enemies[i].state != 5 && enemies[i].state != 2 && enemies[i].state != 3 && enemies[i].state != 16 && enemies[i].state != 12) {
            if (x < enemies[i].x) {
               enemies[i].facingLeft = true;
            } else {
               enemies[i].facingLeft = false;
            }

            enemies[i].state = 17;
            enemies[i].frame = 0;
         }
      }

   }

   /**
    * A target off screen or in state 10 or 32 is never seen. A viewer with facingLeft sees only
    * targets at or left of its x, and the two vertical extents must overlap.
    */
   private static boolean hasLineOfSight(Actor viewer, Actor target) {
      int viewerX = viewer.x;
      int viewerY = viewer.y;
      int viewerHeight = viewer.height();
      int targetX = target.x;
      int targetY = target.y;
      int targetHeight = target.height();
      // A target in state 5 is tested with a box 4 px shorter, moved 4 px toward +x when
      // facingLeft and toward -x otherwise.
      if (target.state == 5) {
         targetY -= 2;
         targetHeight -= 4;
         if (target.facingLeft) {
            targetX += 4;
         } else {
            targetX -= 4;
         }
      }

      if (target.x >= 0 && target.x <= GameField.screenWidth) {
         if (target.state != 10 && target.state != 32) {
            if (viewer.facingLeft && viewerX < targetX || !viewer.facingLeft && viewerX > targetX) {
               return false;
            } else if (Math.abs(viewerY - viewerHeight / 2 - (targetY - targetHeight / 2)) > (viewerHeight + targetHeight) / 2) {
               return false;
            } else {
               // Steps from the left x to the right x in tileWidth steps, testing a 1 px wide box
               // whose bottom is the higher of the two bottoms and whose height covers the
               // vertical overlap of the two boxes. A column blocks sight only when its middle,
               // top and bottom points are all solid. With viewer x 100, target x 40 and 16 px
               // tiles, columns 40, 56, 72 and 88 are tested.
               int left;
               int right;
               if (viewerX < targetX) {
                  left = viewerX;
                  right = targetX;
               } else {
                  right = viewerX;
                  left = targetX;
               }

               int bottom;
               if (targetY > viewerY) {
                  bottom = viewerY;
               } else {
                  bottom = targetY;
               }

               int span;
               if (targetY - targetHeight > viewerY - viewerHeight) {
                  span = bottom - (targetY - targetHeight);
               } else {
                  span = bottom - (viewerY - viewerHeight);
               }

               for (int column = left; column < right; column += GameField.tileWidth) {
                  if (isBlocked(column, bottom, 1, span, 2) && isBlocked(column, bottom, 1, span, 5) && isBlocked(column, bottom, 1, span, 7)) {
                     return false;
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final void dropLollipop(Actor actor, int index) {
      // A lollipop is dropped only when the spawn's linked item holds 65535 in column 1. The link
      // is cleared either way, so this runs at most once per spawn, even when no lollipop slot is
      // free.
      if (GameField.spawnTable[index][6] >= 0 && MapData.lollipopData[GameField.spawnTable[index][6]][1] == 65535) {
         for (int i = 0; i < GameField.lollipops.length; ++i) {
            // A slot is free when both coordinates are 0. collectPickups frees slots by zeroing
            // them.
            if (GameField.lollipops[i][0] == 0 && GameField.lollipops[i][1] == 0) {
               GameField.lollipops[i][0] = actor.x;
               GameField.lollipops[i][1] = actor.y;
               GameField.lollipops[i][2] = GameField.spawnTable[index][6];
               // The drop's world cell and the current tileCoords[0] flag are written into its
               // MapData row, so that row records where the lollipop lies.
               int[] cell = GameField.screenToWorld(actor.x, actor.y);
               MapData.lollipopData[GameField.lollipops[i][2]][1] = cell[0];
               MapData.lollipopData[GameField.lollipops[i][2]][2] = cell[1];
               MapData.lollipopData[GameField.lollipops[i][2]][0] = tileCoords[0];
               break;
            }
         }

         GameField.spawnTable[index][6] = -1;
      }

   }

   /**
    * Collects every lollipop within 8 px horizontally and 6 px vertically of the actor. Each one
    * frees its slot, zeroes its MapData position and adds one to lollipopsCollected. A page is
    * collected the same way and adds to pagesCollected.
    */
   public final void collectPickups(Actor actor) {
      for (int i = 0; i < GameField.lollipops.length; ++i) {
         if (isNear(actor.x, actor.y, GameField.lollipops[i][0], GameField.lollipops[i][1], 8, 6)) {
            GameField.lollipops[i][0] = 0;
            GameField.lollipops[i][1] = 0;
            MapData.lollipopData[GameField.lollipops[i][2]][1] = 0;
            MapData.lollipopData[GameField.lollipops[i][2]][2] = 0;
            ++lollipopsCollected;
         }
      }

      // Only the first page cell is checked.
      if (isNear(actor.x, actor.y, GameField.pageCells[0][0], GameField.pageCells[0][1], 8, 6)) {
         GameField.pageCells[0][0] = 0;
         GameField.pageCells[0][1] = 0;
         MapData.pageData[GameField.pageCells[0][2]][1] = 0;
         MapData.pageData[GameField.pageCells[0][2]][2] = 0;
         ++pagesCollected;
      }

   }

   /**
    * Wraps count strings, starting at first, into wrappedText, one array of lines per string.
    * drawText treats each of these arrays as a page. A width of exactly 168 gets one full-width
    * glyph added.
    */
   public static final void prepareText(String[] strings, int first, int count, int width) {
      wrappedText = new String[count][];
      if (width == 168) {
         width += MenuScreens.font.stringWidth("是");
      }

      for (int i = 0; i < count; ++i) {
         // wrapLines rounds the width down to whole glyphs. With 12 px glyphs, 168 + 12 = 180
         // allows 15 glyphs per line instead of 14.
         wrappedText[i] = wrapLines(strings[first + i], width, 1);
      }

   }

   /**
    * Fires only the first trigger within 15 px horizontally and 30 px vertically of a point 10 px
    * above it. Types 0 and 1 (column 4) stop the actor on the trigger and open the paged dialogue,
    * and type 0 puts the text in the top bar. Other types show a timed centred message. Either way
    * the trigger is removed from the live list and, when column 5 indexes MapData, from the stored
    * data too.
    */
   public final void checkTriggersText(Actor actor) {
      for (int i = 0; i < GameField.textTriggers.length; ++i) {
         if (isNear(actor.x, actor.y, GameField.textTriggers[i][0], GameField.textTriggers[i][1] - 10, 15, 30)) {
            messageVisible = false;
            if (GameField.textTriggers[i][4] <= 1) {
               // Moving states are brought back to their resting ones, so the actor stands still
               // during the dialogue.
               if (actor.state == 29 || actor.state == 11 || actor.state == 4 || actor.state == 2) {
                  actor.state = 0;
               }

               if (actor.state == 3) {
                  actor.state = 1;
               }

               actor.frame = 0;
               actor.x = GameField.textTriggers[i][0];
               actor.y = GameField.textTriggers[i][1] - 1;
               textPageIndex = 0;
               textLineIndex = 0;
               if (GameField.textTriggers[i][4] == 0) {
                  textAtTop = true;
               } else {
                  textAtTop = false;
               }

               gameMode = 1;
               // 110 is half the 220 px view height. Above it textScroll starts at 5, below it at
               // −6, and drawText then doubles the value.
               if (actor.y < 110) {
                  textScroll = 5;
               } else {
                  textScroll = -6;
               }

               prepareText(textStrings, GameField.textTriggers[i][2], GameField.textTriggers[i][3], 168);
            } else {
               showMessage(GameField.textTriggers[i][0], GameField.textTriggers[i][1], textStrings, GameField.textTriggers[i][2], GameField.textTriggers[i][3]);
            }

            GameField.textTriggers[i][0] = -1;
            GameField.textTriggers[i][1] = -1;
            if (GameField.textTriggers[i][5] < MapData.textTriggerData.length) {
               MapData.textTriggerData[GameField.textTriggers[i][5]][1] = -1;
               MapData.textTriggerData[GameField.textTriggers[i][5]][2] = -1;
            }
            break;
         }
      }

   }

   /**
    * Both axes use strict bounds, so with rangeX 12 a point exactly 12 px away is not near.
    */
   public static final boolean isNear(int x, int y, int otherX, int otherY, int rangeX, int rangeY) {
      return otherX < x + rangeX && otherX > x - rangeX && otherY < y + rangeY && otherY > y - rangeY;
   }

   /**
    * Wraps the text to seven full-width glyphs. drawGame draws the first page centred and hides it
    * 5000 ms after this call. The wrapped text replaces the shared wrappedText.
    */
   public static final void showMessage(int x, int y, String[] strings, int first, int count) {
      messageVisible = true;
      messageStartMillis = System.currentTimeMillis();
      int width = MenuScreens.font.stringWidth("是") * 7;
      prepareText(strings, first, count, width);
   }

   /**
    * Reads /s.bin as an unsigned 16-bit count followed by that many readUTF strings, each with a
    * 2-byte length prefix. An IOException ends the read and leaves the later entries null.
    */
   public static final void loadStrings() {
      try {
         DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream("/s.bin"));
         int count = stream.readUnsignedShort();
         textStrings = new String[count];

         for (int i = 0; i < count; ++i) {
            textStrings[i] = stream.readUTF();
         }

         stream.close();
      } catch (IOException e) {
      }

   }

   /**
    * A lastTickMillis of 0 makes the first updateClock call in play tick at once.
    */
   public static final void resetStats() {
      lastTickMillis = 0L;
      elapsedMinutes = 0;
      elapsedSeconds = 0;
      lollipopsCollected = 0;
      pagesCollected = 0;
      enemiesCaught = 0;
      enemiesDefeated = 0;
      rank = 0;
   }

   // Loads one chunk of resources per call; splashStep goes from 0 to 100.
   public final void loadAssets() {
      // Each step busy-waits until it has lasted at least its minimum time (200 to 600 ms). The
      // increments 10, 30, 20, 20 and 20 add up to 100, the value at which drawSplash stops
      // calling.
      switch (splashStep) {
         case 0: {
            long start = System.currentTimeMillis();
            loadStrings();
            splashStep += 10;

            while (System.currentTimeMillis() - start < 200L) {
               Thread.yield();
            }

            return;
         }
         case 10: {
            long start = System.currentTimeMillis();
            // Sheets 1 and 2 share /enemies.png but load different data files.
            spriteSheets[0] = new SpriteSheet("/player.png");
            spriteSheets[0].load(this.getClass().getResourceAsStream("/a.bin"));
            spriteSheets[1] = new SpriteSheet("/enemies.png");
            spriteSheets[1].load(this.getClass().getResourceAsStream("/b.bin"));
            spriteSheets[2] = new SpriteSheet("/enemies.png");
            spriteSheets[2].load(this.getClass().getResourceAsStream("/c.bin"));
            spriteSheets[3] = new SpriteSheet("/boss.png");
            spriteSheets[3].load(this.getClass().getResourceAsStream("/d.bin"));
            splashStep += 30;

            while (System.currentTimeMillis() - start < 600L) {
               Thread.yield();
            }

            return;
         }
         case 40: {
            long start = System.currentTimeMillis();
            SoundPlayer.loadWavs();

            for (int i = 0; i < 3; ++i) {
               // Sounds 0 to 2 come from /0.mid, /1.mid and /2.mid.
               SoundPlayer.loadSound(this.getClass().getResourceAsStream("/" + i + ".mid"), i);
            }

            splashStep += 20;

            while (System.currentTimeMillis() - start < 400L) {
               Thread.yield();
            }

            return;
         }
         case 60: {
            long start = System.currentTimeMillis();
            // The player starts at (15, 200). All five enemy slots get placeholder actors, since
            // drawGame reads every slot without a null check.
            player = new Actor();
            player.init(15, 200, 0, 0, 0, false, false);

            for (int i = 0; i < enemies.length; ++i) {
               enemies[i] = new Actor();
               enemies[i].init(0, 0, 0, 0, 0, false, false);
            }

            splashStep += 20;

            while (System.currentTimeMillis() - start < 400L) {
               Thread.yield();
            }

            return;
         }
         case 80: {
            long start = System.currentTimeMillis();
            GameField.loadImages();
            splashStep += 20;

            while (System.currentTimeMillis() - start < 400L) {
               Thread.yield();
            }

            return;
         }
         default:
      }
   }

   /**
    * Runs one play frame. It draws the tiles, sprites, page and lollipops into backImage, updates
    * the blocks, the enemies and the player, then the path, shot and fireballs, and copies the
    * buffer to the screen under the HUD. It also runs the alert, message and flash timers. When
    * the player is in state 10, 32 or 23 it is updated before the enemies, otherwise after them.
    */
   public final void drawGame(Graphics graphics) {
      // The -6 key pauses from inside play. The key is consumed so the pause menu does not act
      // on it too.
      if (pendingKey == -6) {
         screenState = 51;
         pendingKey = -99;
         paused = true;
      }

      int i = 0;
      GameField.drawBuffer(backGraphics);
      GameField.drawSprites(backGraphics);
      GameField.drawPage(backGraphics);
      GameField.drawLollipops(backGraphics);
      GameField.updateSmallBlocks(player);
      GameField.updateHangingBlocks(player);
      if (player.state == 10 || player.state == 32 || player.state == 23) {
         this.updateActor(player);
         player.updateFrame();

         for (i = 0; i < enemies.length; ++i) {
            // Only enemies strictly inside the screen horizontally and below y 0 are moved and
            // animated; the others are left as they are.
            if (enemies[i].x > 0 && enemies[i].y > 0 && enemies[i].x < GameField.screenWidth) {
               this.moveActor(enemies[i], GameField.spawnTable[i][5], GameField.spawnTable[i][0], GameField.spawnTable[i][2]);
               this.updateEnemy(enemies[i], i);
               enemies[i].updateFrame();
            }
         }
      } else {
         for (i = 0; i < enemies.length; ++i) {
            if (enemies[i].x > 0 && enemies[i].y > 0 && enemies[i].x < GameField.screenWidth) {
               this.moveActor(enemies[i], GameField.spawnTable[i][5], GameField.spawnTable[i][0], GameField.spawnTable[i][2]);
               this.updateEnemy(enemies[i], i);
               enemies[i].updateFrame();
            }
         }

         this.updateActor(player);
         player.updateFrame();
      }

      GameField.updatePath(player);
      GameField.updateShot();
      GameField.updateFireballs(player);
      // The buffer is drawn cameraOffsetY px higher (11 by default), which crops its top rows.
      graphics.drawImage(backImage, 0, -cameraOffsetY, Graphics.LEFT | Graphics.TOP);
      MenuScreens.paintHud(graphics);
      // The alert lasts 5000 ms from its last refresh, and updateEnemy refreshes alertStartMillis
      // whenever an enemy in state 12 sees the player.
      if (alertMode && System.currentTimeMillis() - alertStartMillis > 5000L) {
         alertMode = false;

         for (i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null && enemies[i].state == 12) {
               enemies[i].state = 0;
               enemies[i].frame = 0;
            }
         }
      }

      if (messageVisible && MenuScreens.effectsOn) {
         graphics.setColor(0, 255, 255);
         graphics.setClip(0, 0, 176, viewHeight);
         // The message block is centred vertically. With 16 px lines, three lines start at (220 −
         // 48) / 2 = 86.
         int top = (viewHeight - wrappedText[0].length * MenuScreens.font.getHeight()) / 2;

         for (int line = 0; line < wrappedText[0].length; ++line) {
            graphics.drawString(wrappedText[0][line], viewWidth / 2, top + MenuScreens.font.getHeight() * line, Graphics.HCENTER | Graphics.TOP);
         }

         if (System.currentTimeMillis() - messageStartMillis > 5000L) {
            messageVisible = false;
         }
      }

      // While flashTimer runs, lollipopsCollected drops by one per frame.
      if (flashTimer > 0) {
         --flashTimer;
         --lollipopsCollected;
      }

      graphics.setClip(0, 0, viewWidth, viewHeight);
      graphics.setColor(267386880);
   }

   /**
    * Shows the play buffer shifted by textScroll between two black bars that leave an 88 px strip,
    * and prints up to four lines in the top or bottom bar. Until the offset is past 39 or below
    * −47 it doubles each frame, 5, 10, 20, 40 or −6, −12, −24, −48, so the text first appears on
    * the fourth frame.
    */
   public final void drawText(Graphics graphics) {
      graphics.drawImage(backImage, 0, textScroll, Graphics.LEFT | Graphics.TOP);
      graphics.setColor(0, 0, 0);
      // (220 − 88) >> 1 = 66, so each bar is 66 px tall.
      int barHeight = viewHeight - 88 >> 1;
      graphics.fillRect(0, 0, 176, barHeight);
      graphics.fillRect(0, barHeight + 88, 176, barHeight);
      MenuScreens.drawTick(graphics, 2, GameField.screenHeight - 7, 10682112);
      MenuScreens.drawTick(graphics, GameField.screenWidth - 7, GameField.screenHeight - 7, 27459328);
      if (this.textScroll > 39 || this.textScroll < -47) {
         graphics.setColor(255, 255, 255);
         int textY = 2;
         // The line count is the bar height divided by the font height, capped at 4. The first
         // line is drawn even when the count is 0.
         int lines = barHeight / MenuScreens.font.getHeight();
         if (!textAtTop) {
            textY = barHeight + 88 + 2;
         }

         if (lines > 4) {
            lines = 4;
         }

         graphics.drawString(wrappedText[textPageIndex][textLineIndex], 5, textY, Graphics.LEFT | Graphics.TOP);
         if (lines > 1 && textLineIndex + 1 < wrappedText[textPageIndex].length) {
            graphics.drawString(wrappedText[textPageIndex][textLineIndex + 1], 5, textY + MenuScreens.font.getHeight(), Graphics.LEFT | Graphics.TOP);
         }

         if (lines > 2 && textLineIndex + 2 < wrappedText[textPageIndex].length) {
            graphics.drawString(wrappedText[textPageIndex][textLineIndex + 2], 5, textY + MenuScreens.font.getHeight() * 2, Graphics.LEFT | Graphics.TOP);
         }

         if (lines > 3 && textLineIndex + 3 < wrappedText[textPageIndex].length) {
            graphics.drawString(wrappedText[textPageIndex][textLineIndex + 3], 5, textY + MenuScreens.font.getHeight() * 3, Graphics.LEFT | Graphics.TOP);
         }

         // -7 closes the dialogue. 5, -5 and -6 move on by one bar's worth of lines; when a page
         // runs out they go to the next page in the other bar, and after the last page the
         // dialogue closes.
         switch (pendingKey) {
            case -7:
               gameMode = 0;
               messageVisible = false;
               pendingKey = -99;
               break;
            case -6:
            case -5:
            case KEY_NUM5:
               textLineIndex += lines;
               if (textLineIndex >= wrappedText[textPageIndex].length) {
                  textLineIndex = 0;
                  ++textPageIndex;
                  textAtTop = !textAtTop;
               }

               if (textPageIndex >= wrappedText.length) {
                  gameMode = 0;
                  messageVisible = false;
                  pendingKey = -99;
               }
         }

         pendingKey = -99;
      } else {
         // the view slides out by doubling the offset each frame
         this.textScroll += this.textScroll;
      }

   }

   /**
    * Screen 38 after a level. With purchasePending it may show a DowntimeSmsDialog dialog for the
    * next stage. With savePending a dialog decides whether the run's results are recorded.
    * Otherwise it draws LevelManager's results and waits for -6 (which sets savePending) or -7 and
    * -11 (back to the menu, except when loadFlag is 4).
    */
   public final void handlePurchase(Graphics graphics) {
      if (purchasePending) {
         if (!DowntimeSmsDialog.autoSave) {
            // A stage above unlockedStage other than 4 needs the dialog. Result 1 records loadFlag
            // as unlocked and saves state slot 1, result 0 goes back to the menu, and any other
            // result keeps the dialog up for the next frame. When autoSave is set, the stage is
            // unlocked without the dialog.
            if (LevelManager.loadFlag > unlockedStage && LevelManager.loadFlag != 4) {
               DowntimeSmsDialog.smsPrefix = "1011502";
               DowntimeSmsDialog.dialogText = "您只需支付2元就可以开启下一关，如取消则无法进入下一关，确定后自动发送计费短信。";
               switch (DowntimeSmsDialog.drawDialog(graphics, 1)) {
                  case 0:
                     purchasePending = false;
                     purchasePending = false;
                     screenState = 40;
                     subScreen = 40;
                     LevelManager.finishLoad();
                     System.gc();
                     return;
                  case 1:
                     unlockedStage = LevelManager.loadFlag;
                     purchasePending = false;
                     DowntimeSmsDialog.saveState(1);
               }

               return;
            }

            purchasePending = false;
            return;
         }

         if (LevelManager.loadFlag > unlockedStage && LevelManager.loadFlag != 4) {
            unlockedStage = LevelManager.loadFlag;
            purchasePending = false;
            DowntimeSmsDialog.saveState(1);
            return;
         }

         purchasePending = false;
         return;
      }

      if (savePending) {
         DowntimeSmsDialog.smsPrefix = "1011503";
         DowntimeSmsDialog.dialogText = "您可以支付2元保存战绩。点击确认后将战绩保存到战绩一览，并自动发送计费短信。";
         // Result 0 skips recording, and result 1 records and saves. Both move loadFlag on,
         // loading stages up to 4 and starting storyView stage 1 after that. Other results keep
         // the dialog on screen.
         switch (DowntimeSmsDialog.drawDialog(graphics, 1)) {
            case 0:
               saveConfirmed = false;
               savePending = false;
               LevelManager.finishLoad();
               System.gc();
               ++LevelManager.loadFlag;
               if (LevelManager.loadFlag <= 4) {
                  screenState = 60;
                  LevelManager.loadLevel(LevelManager.loadFlag);
               } else {
                  System.gc();
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, 176, 208);
                  storyView.loadStage(1);
                  screenState = 61;
               }

               return;
            case 1:
               saveConfirmed = true;
               savePending = false;
               if (saveConfirmed) {
                  // A bestMinutes value of −1 means no time is recorded yet. The best is replaced
                  // when no time is set or the run has fewer minutes; with equal minutes only the
                  // seconds are lowered. With a best of 2:30, a run of 2:10 gives 2:10 and a run
                  // of 3:00 changes nothing.
                  if (bestMinutes[LevelManager.loadFlag - 1] <= elapsedMinutes && bestMinutes[LevelManager.loadFlag - 1] != -1) {
                     if (bestMinutes[LevelManager.loadFlag - 1] == elapsedMinutes && bestSeconds[LevelManager.loadFlag - 1] > elapsedSeconds) {
                        bestSeconds[LevelManager.loadFlag - 1] = (byte) elapsedSeconds;
                     }
                  } else {
                     bestMinutes[LevelManager.loadFlag - 1] = (byte) elapsedMinutes;
                     bestSeconds[LevelManager.loadFlag - 1] = (byte) elapsedSeconds;
                  }

                  // The score recorded is the sum of scoreParts, 8000 + 1000 + 5400 = 14400
                  // with the defaults, and it must stay within a short.
                  if (bestScore[LevelManager.loadFlag - 1] < scoreParts[0] + scoreParts[1] + scoreParts[2]) {
                     bestScore[LevelManager.loadFlag - 1] = (short) (scoreParts[0] + scoreParts[1] + scoreParts[2]);
                  }

                  if (rank == 3) {
                     rank = 4;
                  }

                  // rank 3 is stored as 4. The value is XORed into the rank byte, so
                  // recording the same value twice sets its bits back.
                  bestRank[LevelManager.loadFlag - 1] = (byte) (bestRank[LevelManager.loadFlag - 1] ^ rank);
                  syncSaveData(true);
                  LevelManager.finishLoad();
                  System.gc();
               }

               ++LevelManager.loadFlag;
               if (LevelManager.loadFlag <= 4) {
                  screenState = 60;
                  LevelManager.loadLevel(LevelManager.loadFlag);
               } else {
                  System.gc();
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 0, 176, 208);
                  storyView.loadStage(1);
                  screenState = 61;
               }
         }

         return;
      }

      graphics.setFont(MenuScreens.font);
      if (LevelManager.drawResults(graphics)) {
         // Both -7 and -11 go back to the menu. On stage 4 they do nothing, and the key stays
         // pending.
         if (pendingKey == -6 || pendingKey == -7 || pendingKey == -11) {
            if (pendingKey == -6) {
               savePending = true;
            } else {
               if (LevelManager.loadFlag == 4) {
                  return;
               }

               LevelManager.finishLoad();
               System.gc();
               screenState = 40;
               subScreen = 40;
               graphics.setColor(0, 0, 0);
               graphics.fillRect(0, 0, 176, 208);
            }

            pendingKey = -99;
         }

      }
   }

   /**
    * Breaks text into lines no wider than maxWidth rounded down to whole full-width glyphs. Any
    * character that is not punctuation, an ASCII letter or digit, an ideographic space, a space or
    * a bracket is counted at full width. '\n' forces a break. With 12 px glyphs and maxWidth 84,
    * each line holds up to 7 glyphs (84 px).
    */
   public static final String[] wrapLines(String text, int maxWidth, int lineMode) {
      int fullWidth = MenuScreens.font.charWidth('是');
      int charsPerLine = maxWidth / fullWidth;
      int lineLimit = charsPerLine * fullWidth;
      int lineCount = 0;
      // The scratch array has room for text.length / charsPerLine + 50 lines.
      String[] lines = new String[text.length() / charsPerLine + 50];
      String line = "";
      int lineWidth = 0;
      int pos = 0;

      while (pos < text.length()) {
         char ch = text.charAt(pos);
         int charWidth = MenuScreens.font.charWidth(ch);
         if (ch == '\n') {
            ++pos;
            lineWidth = 0;
            lines[lineCount] = line;
            ++lineCount;
            line = "";
            continue;
         }

         // CJK characters are measured with the width of a full-width glyph
         if (!isPunctuation(ch) && !isAlphanumeric(ch) && ch != '\u3000' && ch != ' ' && ch != '[' && ch != ']') {
            charWidth = MenuScreens.font.charWidth('是');
         }

         // A character that would overflow ends the line without being used up, unless it is
         // punctuation, so it starts the next line.
         if (lineWidth + charWidth <= lineLimit) {
            line = line + ch;
            lineWidth += charWidth;
            ++pos;
            continue;
         }

         lineWidth = 0;
         // punctuation stays at the end of the full line instead of starting a new one
         if (isPunctuation(ch)) {
            line = line + ch;
            ++pos;
         }

         lines[lineCount] = line;
         ++lineCount;
         line = "";
      }

      // Only a non-empty remainder is added, so a trailing '\n' does not create an empty last
      // line.
      if (!line.equals("")) {
         lines[lineCount] = line;
         ++lineCount;
      }

      String[] result = new String[lineCount];

      for (int i = 0; i < lineCount; ++i) {
         result[i] = lines[i];
      }

      return result;
   }

   /**
    * Covers the listed full-width punctuation and the ASCII , ! . : " ? ; ( ). wrapLines measures
    * these at their own width and lets them hang past a full line's end.
    */
   static final boolean isPunctuation(char ch) {
      return ch == '，' || ch == '！' || ch == '。' || ch == '…' || ch == '“' || ch == '”' || ch == '《' || ch == '》' || ch == '？' || ch == '、' || ch == '；' || ch == '：' || ch == '（' || ch == '）' || ch == '～' || ch == ',' || ch == '!' || ch == '.' || ch == ':' || ch == '"' || ch == '?' || ch == ';' || ch == '(' || ch == ')';
   }

   /**
    * Only ASCII digits and letters count; other scripts' letters are measured at full width in
    * wrapLines.
    */
   static final boolean isAlphanumeric(char ch) {
      return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
   }
   
    /**
     * Image of the save record. Only bytes 1 to 20 are filled, five per stage: minutes, seconds,
     * two score bytes and rank.
     */
    static byte[] saveBuffer = new byte[800];
    /**
     * The highest loadFlag that handlePurchase has unlocked. Stages above it, except 4, bring up
     * the dialog.
     */
    static byte unlockedStage;
    /**
     * −1 marks a stage with no recorded time.
     */
    static byte[] bestMinutes = new byte[]{-1, -1, -1, -1};
    static byte[] bestSeconds = new byte[4];
    static short[] bestScore = new short[4];
    static byte[] bestRank = new byte[4];
    /**
     * Screen selector read by paint: 35 drawGame or drawText, 36 drawSplash, 38 handlePurchase, 40
     * the menu, 51 the pause menu, 60 loading, 61 storyView. It starts at 36.
     */
    static int screenState = 36;
    static int subScreen = 62;
    static int gameMode = 0;
    static boolean paused = false;
    static int viewWidth = 0;
    static int viewHeight = 0;
    static int frameRate = 16;
    static boolean running = false;
    static int frameCount = 0;
    static boolean inputAccepted;
    /**
     * The last key pressed, or −99 when there is none. Code that acts on it resets it to −99.
     */
    static int pendingKey = 0;
    static int releasedKey = 0;
    /**
     * Time of the last left or right tap in state 0, used to tell state 2 from state 4.
     */
    long lastTapMillis = 0L;
    int splashStep = 0;
    /**
     * The facing that the last arrow-cell match in checkTarget chose. States 6, 7 and 12 copy it
     * into the actor.
     */
    boolean facingLeft = false;
    static String[][] wrappedText;
    static int textLineIndex;
    static int textPageIndex;
    static boolean textAtTop = true;
    /**
     * Vertical offset of the buffer in drawText. checkTriggersText sets it to 5 or −6 and drawText
     * then doubles it.
     */
    int textScroll = 0;
    static boolean messageVisible = false;
    static long messageStartMillis;
    /**
     * Snap point left by the last successful checkTarget call.
     */
    int targetX;
    int targetY;
    /**
     * Aim index, 0 to 3 between frames, and mirrored to 4 to 6 only inside the aiming case.
     */
    public int aimDirection = 0;
    public static boolean alertMode;
    public static long alertStartMillis;
    static Image backImage;
    static Graphics backGraphics;
    static DirectGraphics directGraphics;
    static SpriteSheet[] spriteSheets = new SpriteSheet[5];
    static Actor player;
    /**
     * Five enemy slots, indexed in step with GameField.spawnTable and fireballs.
     */
    static Actor[] enemies = new Actor[5];
    /**
     * [0] is the flag toggled by state 23 and stored with dropped lollipops; [1] and [2] are the
     * player's world cell.
     */
    static int[] tileCoords = new int[3];
    public static int cameraOffsetY = 11;
    public static long lastTickMillis = 0L;
    public static int elapsedMinutes = 0;
    public static int elapsedSeconds = 0;
    public static int lollipopsCollected = 0;
    /**
     * While above 0, it counts down once per play frame and takes one from lollipopsCollected each
     * time.
     */
    public static int flashTimer = 0;
    public static int pagesCollected = 0;
    /**
     * The three parts summed into the stage's best score when the results are recorded.
     */
    public static int[] scoreParts = new int[]{8000, 1000, 5400};
    public static int[] shownScoreParts = new int[]{0, 0, 0};
    public static int enemiesCaught = 0;
    public static int enemiesDefeated = 0;
    public static int rank = 0;
    public static String[] textStrings;
    public static StageView storyView = new StageView();
    /**
     * Phase of drawSplash: 1 loads behind the logo, 2 shows splashImage, 3 switches to the menu.
     */
    static int splashPhase = 1;
    static Image logoImage;
    static Image splashImage;
    public static int[][][] frameIndexTable = new int[][][]{
    	{
         {}
      },
      {
         {35}, {36}, {37}, {38}, {39}, 
         {40}, {41}, {42}, {0}, {0}, 
         {1}, {2}, {3}, {4}, {11}, 
         {6}, {5}, {7}, {8}, {9}, {10}
      }
    };
   Image topBorder;
   Image bottomBorder;
   Image leftBorder;
   Image rightBorder;
   /**
    * Set elsewhere to make handlePurchase show the unlock check, the record dialog, or the record
    * decision.
    */
   public static boolean purchasePending = false;
   public static boolean savePending = false;
   public static boolean saveConfirmed = false;

}
