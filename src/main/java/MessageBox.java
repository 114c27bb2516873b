/*
 * Shows a modal message window over the game screens and turns key presses on it into game
 * actions. setText, loadMessage and loadPreset fill the text rows and set type, code, timer,
 * lineCount and height; one of them must run before update or drawWindow, which read those fields.
 * update is called once per frame: it consumes PowCanvas.pendingKey, counts the timer down, and
 * when the timer reaches zero it closes the box and runs the follow-up action chosen by code,
 * sometimes loading the next preset. drawWindow paints the frame, the rows and the buttons for the
 * current type. Most effects go through static PowCanvas state (screenState, menuState,
 * redrawState, centerY).
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* Message box drawn over the game screens */
public final class MessageBox extends PowCanvas {
	/**
	 * update reads this on the confirm key: 1 only closes the box, while 0 runs the action for the
	 * current screen and menu. loadMessage sets 1 and loadPreset sets 0.
	 */
	public short cancelable; // 1=yes, 0=no
	/**
	 * Input and drawing mode: 1 is text closed by a key, 2 is a two-button prompt, 3 is a
	 * four-option list, 4 is a stage result panel and 10 is text with an OK button. It becomes 0
	 * once the box closes.
	 */
	public short type;
	/**
	 * Holds the message or preset id that filled the box; update uses it to pick the action run
	 * when timer reaches zero.
	 */
	public short code;
	/**
	 * Counts down once per update only while it is below 200, so 200 means waiting for a key. For
	 * example, preset 0 sets 20 and closes by itself after 20 updates.
	 */
	public short timer;
	/**
	 * While nonzero, update counts timeLeft down instead of timer, and drawWindow draws the second
	 * frame holding lines[5].
	 */
	public short timing;
	public short timeLeft;
	/**
	 * Body height of the second frame drawn while timing is active.
	 */
	public short extraHeight;
	/**
	 * Pixel height of the frame body: 20 per row plus 2 per gap between rows, plus a fixed amount
	 * for the type.
	 */
	public short height;
	public short lineCount;
	/**
	 * Set to 1 when a key arrives or new content is loaded; drawWindow clears it.
	 */
	public short dirty;
	/**
	 * In type 2 it picks button 0 or 1 and flips with &1. In type 3 it picks an option from 0 to 3
	 * and wraps with &3.
	 */
	public short cursor; // yes/no cursor

	/* text lines */
	String[] lines = new String[10]; 

	// text fragments used in messages
	public String playerName;
	/**
	 * These names are spliced into the rows by loadMessage for codes 34, 35, 39, 40, 41, 49 and
	 * 53.
	 */
	public String friendName;
	public String generalName;
	public String enemyName;

	/**
	 * Set when a cancelable type-2 box is accepted on button 0, or when a type-10 box is
	 * confirmed; reset clears it.
	 */
	public boolean confirmed;
	/**
	 * Static and loaded on the first drawFrame call, so every box shares one frame image.
	 */
	public static Image frameImage = null; // message window frame
	/**
	 * Adds an OK button under the text; loadPreset sets it only for preset 39.
	 */
	boolean showButton;

	public MessageBox() {
	    super(PowCanvas.main);
	}

	/* reset state */
	public final void reset() {
		// cancelable and showButton are not touched here; the next loader sets them.
		type = code = timer = timing = timeLeft = extraHeight = height = lineCount = dirty = cursor = 0;
		confirmed = false;
		// Every slot ends up holding a String rather than null.
		for (int idx = 0; idx < lines.length; idx++) {
			lines[idx] = "";
		}
	}

	/* update */
	public final int update() {
		// Returns -1 for no decision. Early returns give 1 for the second button or the -7 key,
		// and 0 for a battle-screen confirm while screenState is 0.
		int choice = -1;

		/* check device's key */
		if (PowCanvas.pendingKey != -999) {
			dirty = 1;
			// While the second frame shows, the confirm key only trims timeLeft. For example, 40
			// becomes 2, so that frame goes away two updates later.
			if (timing != 0) {
				// -5 and KEY_NUM5 both count as the confirm key throughout update.
				if ((PowCanvas.pendingKey == -5 ) || (PowCanvas.pendingKey == KEY_NUM5)) {
					if (timeLeft > 2) {
						timeLeft = 2;
					}
				}
			} else {
				switch (type) { // depending on message type
				// Type 4 falls through and takes the same key handling as type 1.
				case 4: // result boxes (codes 10-12) go on with a key, as type 1
				case 1:
					if ((PowCanvas.pendingKey == -5) || (PowCanvas.pendingKey == KEY_NUM5)) {
						if (cancelable == 1) {
							// The early return below skips the countdown this frame. Code 20 is
							// left out, so its timer is never shortened by a key.
							if (timer > 2 && code!=20) {
								timer = 2;
							}
							return (-1);
						} else if (PowCanvas.screenState == 1) {
							if (code==37) {
								exitGame();
							}
						} else {

							if (timer > 2 && code!=20) {
								timer = 2;
							}
						}
					}
					break;
				case 2: // messagebox with ok/cancel buttons as standard
					switch (PowCanvas.pendingKey) {
					// This key acts only in menu 8. timer=1 plus the return, which skips the
					// countdown, closes the box on the next update.
					case -7:
						if (PowCanvas.menuState[0] == 8) {
							timer = 1;
							PowCanvas.resetStats();
							return (1);
						}
						break;
					case KEY_NUM5: // central key
					case -5:
						// When this path ends in break rather than return, the countdown below
						// takes timer to 0 in this same call and closes the box.
						timer = 1;
						if (cursor == 0) {
							if (cancelable == 1) {
								type = 0;
								confirmed = true;
								return (-1);
							} else {
								if (code == 28) {
									exitGame();
									return -1;
								}
								// On screenState 2, menuState[0] tells which menu asked the
								// question.
								if (PowCanvas.screenState == 2) {
									switch (PowCanvas.menuState[0]) {
									case 3:
										// Accepting from menu 3 moves to menu 4, restarts setup at
										// step 0, counts the setup and starts a new level.
										PowCanvas.menuState[0] = (4);
										MainScreen.setupStep=0;
										MainScreen.setupCount++;
										
										mainScreen.startNewLevel();
										break;
									case 5:
										if(code==28)
										{
											exitGame();
											return -1;
										}
										if(code==41)
										{
											
											// A failed platformRequest is swallowed, so the app
											// still shuts down below.
											try {
												
												((MIDlet)PowCanvas.main).platformRequest(PowCanvas.moreGamesUrl);
											} catch (Exception e) {
												
											}
											PowCanvas.main.destroyApp(true);
											((MIDlet)PowCanvas.main).notifyDestroyed();
											return -1;
							
										}
										if(code==42)
										{
											
											try {
												
												((MIDlet)PowCanvas.main).platformRequest(PowCanvas.multiplayUrl);
											} catch (Exception e) {
												
											}
											PowCanvas.main.destroyApp(true);
											((MIDlet)PowCanvas.main).notifyDestroyed();
											return -1;
										}
										// Any other prompt from menu 5 starts a new game only when
										// item 1 is selected.
										if(PowCanvas.menuState[1]==1)
											startNewGame();
										break;
									case 10:
										// Leaves for menu 5 with 10 items and the selection reset
										// to the top.
										releaseGameImages();
										PowCanvas.menuState[0] = (5);
										PowCanvas.menuCount = 10;
										PowCanvas.menuState[2]=PowCanvas.menuState[1] = (0);
										break;
									case 29:
										PowCanvas.mainScreen.loadPlayerMenuImages();
										PowCanvas.menuState[0] = (6);
										
										break;
									case 8:
										// A nonzero saveGame result leads to the main menu and
										// story 100. A zero result resets stats and shows preset
										// 1, the free-space warning.
										PowCanvas.initShop();
										rollShopItems();
										PowCanvas.startTime = PowCanvas.currentTime();
										if (PowCanvas.onlineScreen != null) {
											OnlineScreen.firstVisit = true;
										}
										if (saveGame() != 0) {
											PowCanvas.mainScreen.loadPlayerMenuImages();
											PowCanvas.activeList = PowCanvas.menuTitles;
											PowCanvas.menuState[0] = (0);
											PowCanvas.menuCount = GameTables.MENU_ITEM_COUNTS[PowCanvas.menuState[0]];
											PowCanvas.menuState[2]=PowCanvas.menuState[1] = (0);
											loadMenuImages();
											startStory(100, 0);
										} else {
											PowCanvas.resetStats();
											loadPreset(1);
										}
										break;

									}
								} else {
									// message in battle screen
									if (PowCanvas.fieldMenu.menuPage == 1) {
										// On the battle screen, item 5 of field menu page 1 drops
										// the game images and returns to menu 5 on screenState 2.
										if (PowCanvas.menuState[1] == 5) {
											releaseGameImages();
											initMenu(2);
											PowCanvas.menuState[0] = (5);
											PowCanvas.menuCount = 10;
											PowCanvas.screenState = 2;
											PowCanvas.menuState[2] = 0;
											PowCanvas.menuState[1] = 0;
										}
									} else if (PowCanvas.screenState == 0) {
										return 0;
									}
								}

							}
						} else {
							// Button 1 on a cancelable box just closes it. Otherwise 1 is
							// returned, after resetting stats in menu 8.
							if (cancelable == 1) {
								type = 0;
								return (-1);
							} else {
								if (PowCanvas.menuState[0] == 8) {
									PowCanvas.resetStats();
								}
								return (1);
							}
						}
						break;
					case -3:
					case KEY_NUM4:
					case -4:
					case KEY_NUM6:
						// Left and right toggle the button: (0+1)&1 gives 1 and (1+1)&1 gives 0.
						cursor = (short) ((cursor + 1) & 1);
						break;
					}
					break;
				case 10 :
					
					if ((PowCanvas.pendingKey == -5) || (PowCanvas.pendingKey == KEY_NUM5)) {
						// Timer 2 becomes 1 in this call's countdown and 0 on the next, which
						// closes the box.
						timer=2;
						PowCanvas.redrawState=0;
						PowCanvas.redrawState=1;
						confirmed=true;
					
					}

					break;
				case 3:// 4 direction
					// Keys count only while timer is above 5, so after a confirm sets it to 4
					// further presses are ignored until the box closes three updates later.
					if (timer > 5) {
						switch (PowCanvas.pendingKey) {
						case KEY_NUM5: // central key
						case -5:
							timer = 4;
							break;
						case KEY_NUM2:

						case -1:
							cursor--;
							// cursor is a short, so 0 minus 1 is -1, and -1&3 wraps it to 3.
							cursor&=3;
							break;

						case KEY_NUM8:
						case -2:
							cursor++;
							cursor&=3;
							break;
						}
					}
					break;
				}
			}
		}
		if (timing != 0) {
			timeLeft--;
			if (timeLeft < 1) {
				timing = 0;
				redrawState = 1;
			}
		} else {
			// A timer of 200 stays frozen. Once past 0 it keeps falling below zero, so the switch
			// under timer==0 runs only once per box.
			if (timer < 200) {
				timer--;
			}
			if (timer == 0) {
				type = 0;
				redrawState = 1;
				switch (code) {
				case 1:
				case 18: // save data corrupted
					exitGame();
					break;
				case 12:
					// Code 12 is the last result panel, so closing it finishes the stage.
					PowCanvas.mapRenderer.finishStage(1);
					break;
				case 9:
					// Code 9 continues the battle if the active cell links to a next one;
					// otherwise it starts room phase 1 with a timer of 5.
					if (PowCanvas.cells[PowCanvas.activeCell].next != 0) {
						PowCanvas.mapRenderer.continueBattle();
					} else {
						PowCanvas.roomPhase = 1;
						PowCanvas.roomPhaseTimer = 5;
					}
					break;
				case 10: // mission success
					// Loading preset 11 refills this box, so it stays open to show the next result
					// panel.
					loadPreset(11);

					MapRenderer.computeExp();
					
					break;
				case 11:
					// For example, with a limit of 300 and 250 seconds elapsed, preset 12 shows
					// the time bonus; a run at or over the limit finishes the stage.
					if (PowCanvas.elapsedSeconds < PowCanvas.stages[PowCanvas.stageIndex].timeLimit) {
						loadPreset(12);
						PowCanvas.timeBonus = 0;
						PowCanvas.expBarStep = 0;
					} else {
						PowCanvas.mapRenderer.finishStage(1);
					}
					break;
				case 14: // talk with general
					++PowCanvas.talkCount;
					PowCanvas.talkTopic = cursor;
					// The answer index is 2 + npcId*4 + cursor; for example, npc 3 with topic 1
					// gives 15. The history alternates between two slots by talkCount parity.
					MainScreen.loadTalkAnswer(0, 2+(PowCanvas.talkNpcId<<2)+cursor);
					
					PowCanvas.talkHistory[PowCanvas.talkCount & 1] = PowCanvas.menuBoxes[3];
					break;
				case 15: // visiting msg
					PowCanvas.menuState[0] = 0;
					// Clears the five menu boxes before the menu is restored.
					for (int idx = 0; idx < 5; idx++) {
						PowCanvas.menuBoxes[idx] = "";
					}
					restoreMenu();
					PowCanvas.activeList = PowCanvas.menuTitles;
					break;
				case 16:
					PowCanvas.state.selectedGift = 0;
					PowCanvas.mainScreen.clearTalkTexts();
					if (PowCanvas.friendMaxed != 0) {
						// Friendship rises by 5 for either the friend or the general, and the
						// result is kept in friendMaxed, which preset 15 reads to choose its
						// wording.
						PowCanvas.friendMaxed = (short) MainScreen.changeFriendship(
								PowCanvas.generals[2][PowCanvas.friendIndex], 5);
					} else {
						PowCanvas.friendMaxed = (short) MainScreen.changeFriendship(
								PowCanvas.generals[0][PowCanvas.generalSlot], 5);
					}
					saveGame();
					loadPreset(15); // display "visited."
					break;
				case 22: // mission failed
					
					// A failEnding above 200 ends the stage as a loss; anything else returns to
					// the main menu on screenState 2.
					if(PowCanvas.stages[PowCanvas.stageIndex].failEnding>200)
						PowCanvas.mapRenderer.finishStage(0);
					else
					{
						initMenu(2);
						loadMenuImages();
						PowCanvas.menuState[0] = (0);
						PowCanvas.menuCount = GameTables.MENU_ITEM_COUNTS[PowCanvas.menuState[0]];
						PowCanvas.activeList = PowCanvas.menuTitles;
						PowCanvas.screenState = 2;
						PowCanvas.redrawState = 1;
						PowCanvas.menuState[2] = 0;
						PowCanvas.menuState[1] = 0;
						
					}
					
					break;
				case 39:
					
					// Opens menu 12 with item 3 selected.
					PowCanvas.menuState[0]=12;
					PowCanvas.menuCount=GameTables.MENU_ITEM_COUNTS[PowCanvas.menuState[0]];
					PowCanvas.menuState[1]=3;
					
					break;
				}
			}
		}
		// choice is still -1 at this point.
		return (choice);
	}

	/* paint message */
	final void drawWindow() {
		int y;
		// Rows start half the height above centre; for example, height 42 gives y = -21.
		y = -(height >> 1);
		if (type == 4) {
			y = y + 20;
		}
		// shift message box upward by 30 pixels
		if ((PowCanvas.screenState == 3) || (savedScreen==3)) {
			y = y - 30;
		}
		drawFrame(height);
		// draw message box (calc text position & text)
		ClipCanvas.setFont(PowCanvas.fontWhite);
		for (int idx = 0; idx < lineCount; ++idx) {
			// Rows are 20 px apart, the same spacing the loaders use to compute height.
			drawTextRow(lines[idx], PowCanvas.centerY + y, 0);
			y = y + 20;
		}
		// other space for button
		switch (type) {
		// The four options come from lines[2] to lines[5], 16 px apart, with the selected one
		// drawn in red.
		case 3: // 4 direction
			y = y + 5;
			for (int idx = 0; idx < 4; idx++) {
				if(cursor == idx)
					ClipCanvas.setFont(PowCanvas.fontRed);
				else
					ClipCanvas.setFont(PowCanvas.fontWhite);
				drawTextRow(lines[2+idx], PowCanvas.centerY + y, 0);
				y=y+ 16;
			}
			break;
		case 2:
			// The buttons sit 5 px below the last row.
			drawButtons(PowCanvas.centerY + y + 5);
			break;
		case 4:
			// centerY is shared state, so this shift must stay paired with the restore after the
			// switch.
			if (PowCanvas.screenState == 3) { // shift message box upward by 30 pixels
				PowCanvas.centerY = PowCanvas.centerY - 30;
			}
			
			drawTextRow(PowCanvas.stageNames[PowCanvas.stageIndex], PowCanvas.centerY-75, PowCanvas.stageNames[PowCanvas.stageIndex].length()+1);
			switch (code) {
			case 10:
				int gold;
				// (aimAssist ^ 1) doubles the reward when aimAssist is 0 and keeps it single when
				// it is 1; for example, rewardLevel 4 gives 4*150*2 = 1200. Preset 6 uses the same
				// formula.
				gold = PowCanvas.stages[PowCanvas.stageIndex].rewardLevel * 150 * (1 + (PowCanvas.aimAssist ^ 1));
				drawTextRow("Gold Acquired!", PowCanvas.centerY + 10,"Gold Acquired!".length() + 1);
				
				
				// x moves right by half the digit width at 9 px per digit; for example, 1200 has 4
				// digits and moves 18 px.
				drawGroupedNumberView(gold, PowCanvas.centerX + (PowCanvas.digitCount(gold)*9 >> 1) - PowCanvas.viewOffsetX,PowCanvas.centerY + 30,0);
				break;
				
			case 11:
				drawTextRow("Total Exp", PowCanvas.centerY,"Total Exp".length() + 1);
				break;
			case 12:
				drawTextRow("Time Exp", PowCanvas.centerY-7,"Time Exp".length() + 1);
				// Labels are drawn at centerX-78 and times at centerX+34, forming two columns.
				drawTextLeftAt("Time Limit:",PowCanvas.centerX-78-viewOffsetX,PowCanvas.centerY-7+20);
				drawTime(PowCanvas.centerX+34-viewOffsetX,PowCanvas.centerY-7+21, PowCanvas.stages[PowCanvas.stageIndex].timeLimit);
				drawTextLeftAt("Ested Time:",PowCanvas.centerX-78-viewOffsetX,PowCanvas.centerY-7+40);
				drawTime(PowCanvas.centerX+34-viewOffsetX,PowCanvas.centerY-7+41, PowCanvas.elapsedSeconds);
				break;
			}
			if (PowCanvas.screenState == 3) { // shift message box back by 30 pixels
				PowCanvas.centerY = PowCanvas.centerY + 30;
			}
			break;
		case 10: // text and OK button
			// The OK button sits 18 px above the bottom of the body.
			drawOkButton(PowCanvas.centerY + height/2 - 18);
			break;
		default: // only text
			break;
		}
		// The second frame reuses drawFrame with extraHeight, and its text gets the same paired 30
		// px shift.
		if (timing != 0) {
			drawFrame(extraHeight);
			
			if (PowCanvas.screenState == 3) { // shift message box upward by 30 pixels
				PowCanvas.centerY = PowCanvas.centerY - 30;
			}
			drawTextRow(lines[5], PowCanvas.centerY - (extraHeight >> 1) - 3, 0);
			if (PowCanvas.screenState == 3) { // shift message box downward by 30 pixels
				PowCanvas.centerY = PowCanvas.centerY + 30;
			}
			
		}
		if (showButton) {
			// Placed 10 px above the row that follows the last drawn one.
			drawOkButton(PowCanvas.centerY + y-10  );
		}

		dirty = 0;
	}

	/* draw message window border */
	final void drawFrame(int frameHeight)
	{
		int frameX, frameY;
		int idx;
		int segmentX;
		short width;

		// The frame is 210 px wide, centred on centerX.
		frameX = PowCanvas.centerX -105;
		frameY = PowCanvas.centerY - (frameHeight>>1) - 10;
		width = 210;
		
		if (frameImage == null) {
			frameImage = loadImage(PowCanvas.uiImages
					.getString(33));
		}
		// The 30 px lift is skipped while paused.
		if ((PowCanvas.screenState == 3) || (PowCanvas.savedScreen==3)) {

			if (!PowCanvas.paused)
				frameY = frameY - 30;
		}
		// draw borders of the frame
		for (idx = 0; idx < 26; idx++) {
			segmentX = frameX + 2 + 8 * idx;
			drawViewRegion(frameImage, segmentX-viewOffsetX, frameY, 8, 3, 10, 0);
		}
		// The tiled background is 210 px wide and 14 px taller than the body.
		drawTiles(PowCanvas.centerX - 102 - PowCanvas.viewOffsetX, frameY+3, 210, frameHeight+14);
		
		
		// The corners are 3x10 pieces taken at source x 0 and 2.
		drawViewRegion(frameImage, frameX-viewOffsetX, frameY, 3, 10, 0, 0);
		drawViewRegion(frameImage, frameX + width - 1 - viewOffsetX, frameY, 3, 10, 2, 0);
		frameY = frameY + 10;
		// draw side lines of frame
		// 3 x 5: left x, RGB, right x
		final int[][] edgeColors = {
				{frameX - 0 - viewOffsetX, 162, 162, 162, frameX + 1 + width - viewOffsetX},
				{frameX + 1 - viewOffsetX, 67, 67, 67,	frameX + 0 + width - viewOffsetX },
				{frameX + 2 - viewOffsetX, 33, 33, 33,	frameX - 1 + width - viewOffsetX }
		};
		
		for (idx = 0; idx < 3; idx++) {
			ClipCanvas.drawLine(edgeColors[idx][0] + viewOffsetX, frameY + viewOffsetY, edgeColors[idx][0] + viewOffsetX, frameY	+ frameHeight - 1 + viewOffsetY, PowCanvas.rgb(edgeColors[idx][1],
					 edgeColors[idx][2] , edgeColors[idx][3])	);
			ClipCanvas.drawLine(edgeColors[idx][4] + viewOffsetX, frameY + viewOffsetY, edgeColors[idx][4] + viewOffsetX, frameY	+ frameHeight - 1 + viewOffsetY, PowCanvas.rgb(edgeColors[idx][1],
					 edgeColors[idx][2] , edgeColors[idx][3]));
		}
		// draw bottom border
		frameY = frameY + frameHeight;
		// The bottom corners use source x 5 and 7, drawn right after the body.
		drawViewRegion(frameImage, frameX-viewOffsetX, frameY, 3, 10, 5, 0);
		drawViewRegion(frameImage, frameX + width - 1 - viewOffsetX, frameY, 3, 10, 7, 0);
		
		frameY = frameY + 7;
		for (idx = 0; idx < 26; idx++) {
			segmentX = frameX + 2 + 8 * idx;
			drawViewRegion(frameImage, segmentX-viewOffsetX, frameY, 8, 3, 10, 3);
		}
		
	}

	/**
	 * Tiles the 52x24 background image over the area and trims the last row and column. For
	 * example, width 210 gives four 52 px columns plus a 2 px one, and height 56 gives rows of 24,
	 * 24 and 8. Nothing is drawn if the image fails to load.
	 */
	private void drawTiles(int x, int y, int width, int height) {
		
		if (images[10] == null) {
			images[10] = loadImage(PowCanvas.uiImages.getString(59));
		}
		if (images[10] != null) {
			int tileWidth = 52;
			int tileHeight = 24;
			for (int row = 0; row * tileHeight < height; row++) {
				int h;
				if (height >= (row + 1) * tileHeight) {
					h = tileHeight;
				} else {
					h = height - (row * tileHeight);
				}
				for (int col = 0; col * tileWidth < width; col++) {
					int w;
					if (width >= (col + 1) * tileWidth) {
						w = tileWidth;
					} else {
						w = width - (col * tileWidth);
					}
					if (images[10] != null) {
						drawViewRegion(images[10], x+(col * tileWidth), y+(row * tileHeight), w, h, 0, 0);
					}
				}
			}
		}
		
	}

	/* draw confirmation buttons */
	private void drawButtons(int y) {
		// Two 40x17 buttons are drawn at centerX-60 and centerX+20, with labels 0 and 1 centred at
		// centerX-40 and centerX+40. The selected one is drawn in white with the selected flag.
		for ( int idx=0; idx<2; idx++)
		{
			boolean selected;
			if (cursor == idx) {

				ClipCanvas.setFont(PowCanvas.fontWhite);
				selected = true;
			} else {
				ClipCanvas.setFont(PowCanvas.fontGray);
				selected = false;
			}
			drawFrame(PowCanvas.centerX-60  + idx*80, y + viewOffsetY, 40, 17, selected);
			PowCanvas.drawTextCenteredAt(GameTables.buttonLabels[idx], PowCanvas.centerX  - 40 + idx*80, y + 1);
		}
	}

	/**
	 * Draws one 40x17 button framed at centerX-20 plus viewOffsetX, with label 2 centred at
	 * centerX.
	 */
	private void drawOkButton(int y) {
		
ClipCanvas.setFont(PowCanvas.fontWhite);
		
			
			drawFrame(PowCanvas.centerX-60+40  + PowCanvas.viewOffsetX, y + PowCanvas.viewOffsetY, 40, 17, true);
			PowCanvas.drawTextCenteredAt(GameTables.buttonLabels[2], PowCanvas.centerX, y );
	}
	/* setup message box from a formatted string */
	final void setText(String text) { // <type><line1>|<line2>|...
		// The first character is the type digit, and the rest splits into rows at '|'. For
		// example, "2Save?|Yes" gives type 2, two rows and height 20*2+2+20 = 62.
		int	lIdx;
		int	idx;
		int	start;

		showButton=false;
			/* set type */
			start = 1;
			if (text != "") {
				type = (short) (text.charAt(0) - '0'); // argument 0 = type
				// Type 3 is shown as type 10 and waits for a key with timer 200.
				if (type == 3) {
					type = 10;
					timer = 200;
				}
				/* set content */
				for (idx = 0, lIdx = 0; idx < text.length(); ++idx) {
					if (text.charAt(idx) == '|') {
						lines[lIdx++] = text.substring(start, idx);
						start = idx + 1;
					}
				}
				// last line
				lines[lIdx++] = text.substring(start, text.length());
				/* updates */
				lineCount = (short) lIdx;
				// calculate height
				lIdx = lineCount * 20 + (lineCount - 1) * 2; // border
				if (type == 2 || type == 10) {
					lIdx += 20;
				}
				height = (short) lIdx;
				// Only a timer of exactly 0 is replaced by 10; other values are kept.
				if (timer == 0)
					timer = 10;
				dirty = 1;
			}
		

	}

	/* build "You bought/sold <itemName>" text */
	static String buildBoughtText() {
		// Builds a two-row text split by '|', naming the item at itemMenuState[19].
		return new StringBuffer().append(" You bought|1 ").append(
				MainScreen.getItemName(PowCanvas.itemMenuState[19])).append('.').toString();
	}

	static String buildSoldText() {
		return new StringBuffer().append(" You sold|").append(
				MainScreen.getItemName(PowCanvas.itemMenuState[19])).append('.').toString();
	}

	/* setup predefined message box */
	final void loadMessage(int msgType) {
		// Confirming only closes this box; the follow-up comes from the timer switch or the
		// caller.
		cancelable = 1;
		showButton=false;
		String text;
		int extra = 0;
		// On screenState 3 the whole screen is redrawn, while elsewhere only the box is marked
		// dirty.
		if (screenState == 3) {
			PowCanvas.redrawState = 1;
		} else {
			dirty = 1;
		}

		cursor = 0;
		code = (short) msgType;
		// The text comes from gameString at msgType+15; for example, code 34 reads entry 49.
		text = gameString(msgType + 15);
		// A leading 2 keeps the two-button type, any other digit becomes 10, and text with no
		// digit also becomes 10.
		if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
			type = (short) (text.charAt(0) - '0');
			if (type != 2)
				type = 10;
			text = text.substring(1, text.length());
		} else {
			type = 10;
		}

		timer = 200;

		int len = text.length();
		int start = 0;
		int row = 0;
		int i;
		// Splits on backslash, and i == len flushes the final segment. For example, A, backslash,
		// backslash, B gives three rows: "A", " " and "B".
		for (i = 0; i <= len; i++) {
			if (i == len || text.charAt(i) == '\\') {
				// an empty segment becomes a blank line
				if (start == i) {
					lines[row] = " ";
				} else {
					lines[row] = text.substring(start, i);
				}
				row++;
				start = i + 1;
			}
		}
		lineCount = (short) row;

		// Some codes overwrite or extend rows with names or the item at itemMenuState[19]; codes
		// 49, 53 and 54 also fix lineCount.
		switch (msgType) {
		case 34:
			lines[0] = MainScreen.getItemName(PowCanvas.itemMenuState[19]);
			lines[1] = new StringBuffer().append(lines[1]).append(playerName).toString();
			break;
		case 35:
			lines[1] = new StringBuffer().append(lines[1]).append(' ').append(
					MainScreen.getItemName(PowCanvas.itemMenuState[19])).toString();
			break;
		case 39:
			lines[3] = new StringBuffer().append(playerName).append(
					'?').toString();
			break;
		case 40:
			lines[0] = playerName;
			break;
		case 41:
			lines[0] = playerName + " " + lines[0];
			lines[1] = friendName + " " + lines[1];
			lines[4] = generalName + " Level up";
			break;

		case 49:
			lines[1] = friendName;
			lines[2] = playerName;
			lineCount = 3;
			break;
		case 53:
			lineCount = 4;
			lines[0] = playerName;
			lines[1] = friendName;
			lines[2] = generalName;
			lines[3] = enemyName;
			break;

		case 54:
			lines[0] = "You can't use the ID.";
			lineCount = 1;
			break;		
		}

		// For example, 3 rows give 60+4 = 64, and type 10 adds 30 to make 94.
		height = (short) (lineCount * 20 + (((lineCount - 1) << 1) + extra));
		switch (type) {
		case 2:
			height += 25;
			break;
		case 3:// 4 direction
			height = 140;
			break;
		case 4:
			height = 150;
			break;
		case 10:
			height += 30;
			break;
		}
		redrawState = 1;
		// An open online screen also gets a redraw request.
		if (PowCanvas.onlineScreen != null) {
			OnlineScreen.requestRedraw();
		}
	}

	/* setup predefined message box */
	final void loadPreset(int presetID) {
		// cancelable 0 lets update run the per-screen action when the box is confirmed.
		cancelable = 0;
		showButton = false;
		int extra = 0;
		// The three tables are indexed by presetID and have 43 entries each, so presetID must be 0
		// to 42. For example, preset 0 has 2 rows, type 1 and timer 20, so it closes by itself.
		final byte[] lineCounts = { 2, 2, 2, 4, 3, 3, 5, 3, 3, 3, 2, 2, 2, 2, 2,
				5, 3, 2, 2, 3, 2, 4, 3, 2, 2, 2, 2, 0, 2, 3, 1, 1, 1, 1, 4, 4,
				4, 1, 5, 5, 2, 5, 6};
		final byte[] types = { 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 4, 4, 4, 1, 3, 1, 1, 1, 1,
				2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 2, 10, 2, 1, 1, 1, 2, 2, 2};
		
		final short[] timers = { 20, 20, 20, 200, 200, 200, 200, 20, 20, 20, 20,
				200, 200, 20, 200, 200, 20, 20, 200, 200, 200, 20, 20, 20, 20,
				20, 20, 20, 200, 200, 20, 20, 20, 200, 200, 200, 200, 20, 200, 200, 200, 200, 200 };
		if (presetID == 39) // combine items
			showButton = true;
		type = types[presetID];
		if (screenState == 3) {
			redrawState = 1;
		} else {
			dirty = 1;
		}
		timer = timers[presetID];
		lineCount = lineCounts[presetID];
		cursor = 0;
		code = (short) presetID;
		// Some cases change lineCount after the table value: 15 adds one, 22 may add two, and 27
		// starts at 0 and grows.
		switch (presetID) {
		case 0:
			lines[0] = "Saving";
			lines[1] = "Success!";
			break;
		case 1:
			lines[0] = "Not enough";
			lines[1] = "FreeSpace.";
			break;
		case 2:
			lines[0] = "Not athorized";
			lines[1] = "Letter.";
			break;
		case 3:
			lines[0] = "Starting a new game";
			lines[1] = "will cause your saved";
			lines[2] = "game to be deleted.";
			lines[3] = "Continue?";
			break;
		case 4:
			lines[0] = "Character settings";
			lines[1] = "are complete.";
			lines[2] = "Continue?";
			break;
		case 5:
			// The cursor starts on the second button, so a quick confirm on this question picks
			// that button.
			cursor = 1;
			lines[0] = "Exit Game";
			lines[1] = "and go to";
			lines[2] = "main menu?";
			break;
		case 6:
			loadNpc(PowCanvas.stages[PowCanvas.stageIndex].npcId);
			dialogText[0] = npcInfo.name;
			dialogText[1] = new StringBuffer().append("Lv").append(state.level + PowCanvas.stages[PowCanvas.stageIndex].levelBonus).append(
					" / Gold: ").append(PowCanvas.stages[PowCanvas.stageIndex].rewardLevel * 150*(1+(PowCanvas.aimAssist^1))).toString();
			lines[0] = dialogText[0];
			lines[1] = dialogText[1];
			lines[2] = "Do you want to";
			lines[3] = "accept this";
			lines[4] = "mission?";
			break;
		case 7:
			lines[0] = "Can't Save!";
			lines[1] = "it Needs all";
			lines[2] = "enemy dead.";
			break;
		case 8:
		case 9:
			// Preset 9 adds " Complete." to the stage line and plays sound 5.
			dialogText[0] = new StringBuffer().append("Stage ").append(storyNumber)
					.toString();
			if (presetID == 9) {
				dialogText[0] = new StringBuffer().append(dialogText[0]).append(" Complete.")
						.toString();
				playSound(5);
			}

			lines[0] = stageNames[stageIndex];
			lines[1] = areaNames[selectedArea];
			lines[2] = dialogText[0];
			break;
		case 10:
			lines[0] = areaNames[selectedArea];
			lines[1] = "Mission Success";
			break;
		case 13:
			dialogText[0] = weaponInfo.name;
			lines[0] = dialogText[0];
			lines[1] = "Acquired!!";
			break;
		case 14:
			lines[0] = "What do you want";
			lines[1] = "to talk about?";
			// The topics fill lines[2] to lines[5], where drawWindow reads the type-3 options.
			for (int idx = 0; idx < 4; idx++) {
				lines[2+idx] = GameTables.talkTopics[idx];
			}
			break;
		case 15:
			dialogText[1] = PowCanvas.npcInfo.name;
			lines[0] = "You visited";
			lines[1] = new StringBuffer().append(dialogText[1]).append('.').toString();
			if (friendMaxed != 0) {
				lines[2] = "Friendship:100%";
				lines[3] = "";
			} else {
				lines[2] = "Friendship ";
				lines[3] = "increased by 5.";
			}
			
			// Row 5 shows dialogText[0] as left by earlier code, or "Press OK" once visitCount
			// reaches 8.
			if(visitCount < 8)
			{
				lines[4] = "";
				lines[5] = dialogText[0];
				lineCount++;
			}
			else
			{
				
				lines[4] = "";
				lines[5] = "Press OK";
				lineCount++;
				
			}
			
			playSound(10);
			break;
		case 16:
			lines[0] = "You discussed";
			dialogText[0] = new StringBuffer().append(GameTables.talkTopics[talkTopic])
					.append(" with").toString();
			lines[1] = dialogText[0];
			dialogText[1] = new StringBuffer().append(npcInfo.name).append('.').toString();
			lines[2] = dialogText[1];

			break;
		case 17:
			lines[0] = "You can't take";
			lines[1] = "this equipment.";
			break;
		case 18:
			lines[0] = "Data is crashed";
			lines[1] = "Shutting down..";
			break;
		case 22:
			lines[0] = stageNames[stageIndex];
			lines[1] = areaNames[selectedArea];
			lines[2] = "Mission fail!";
			
			// Above level 9 the chance is level/4 percent; for example, level 20 loses an item
			// when randomBelow(100) is below 5.
			if (state.level > 9 && randomBelow(100) < (state.level >> 2)) {
				
				int slot = randomBelow(9);
				if (state.equipment[slot].id != 0)
				{
					mainScreen.loadItem(state.equipment[slot].id);
					
					// The item id range picks the name: below 300 is a weapon, below 500 is
					// armour, and the rest are accessories.
					if (state.equipment[slot].id < 300) {
						dialogText[0] = weaponInfo.name;
					} else if (state.equipment[slot].id < 500) {
						dialogText[0] = armorInfo.name;
					} else {
						dialogText[0] = accessoryInfo.name;
					}
					state.equipment[slot].clear();
					lines[3] = "Lost!!";
					lines[4] = dialogText[0];
					lineCount+=2;
				}
			}
			
			playSound(6);
			break;
		case 23:
			// substring(3) drops the leading " / ".
			lines[0] = " / Hp 5 Increased".substring(3);
			lines[1] = "";
			break;
		case 24:
			lines[0] = " / MP 3 Increased".substring(3);
			lines[1] = "";
			break;
		case 25:
			lines[0] = " / DEF 1 Increased".substring(3);
			lines[1] = "";
			break;
		case 26:
			lines[0] = " / ATK 1 Increased".substring(3);
			lines[1] = "";
			break;
		case 27:
			if (rewardItemId != 0) {
				if (rewardItemId == 502) {
					dialogText[0] = " / Catherine's scarf".substring(3);
				} else {
					mainScreen.loadItem(rewardItemId);
					
					dialogText[0] = weaponInfo.name;
				}
				lines[0] = dialogText[0];
				++lineCount;
				lines[1] = "received!";
				++lineCount;
			}
			// Rows are appended at lineCount, which the table sets to 0 for this preset.
			if (hiddenMissionId != 0) {
				if (rewardItemId != 0) {
					lines[lineCount++] = "";
				}
				byte page[] = null;
				int len;
				page=PowCanvas.loadDataFile(48);
				// Records are 38 bytes long and the name starts 10 bytes in; for example, id 2
				// gives offset 86.
				int offset = 38*hiddenMissionId + 10;
				
				// mission name is zero-terminated, at most 30 bytes
				for(len=0;len<30&&page[offset+len]!=0;len++);
				
				
				
				missionNames[0]=PowCanvas.decodeUtf(page, offset, offset+len);
				lines[lineCount++] = "Hidden Mission!";
				dialogText[1] = missionNames[0];
				lines[lineCount++] = dialogText[1];
				
			}
			
			break;
		case 28:
			cursor = 1;
			lines[0] = "Exit Game?";
			lines[1] = "";
			break;
		case 30:
			lines[0] = "Wait..";
			break;
		case 31:
			lines[0] = "Wait...";
			break;
		case 32:
			lines[0] = "Wait....";
			break;		
		case 35:
			lines[0] = "Generals can not be";
			lines[1] = "visited at this time.";
			lines[2] = "Try again after";
			lines[3] = "completing a mission.";
			break;
		case 36:
			lines[0] = "Difficulty will";
			lines[1] = "not change";
			lines[2] = "after starting.";
			lines[3] = "Continue?";
			break;
		case 38:
			lines[0] = "Not enough";
			lines[1] = "FreeSpace.";
			lines[2] = "Please delete";
			lines[3] = "some files";
			lines[4] = "before starting.";
			break;
		case 39:
			lines[0] = "You must have";
			lines[1] = "at least 3 items";
			lines[2] = "in order to have";
			lines[3] = "them combined.";
			lines[4] = "";
			break;
		case 40:
			lines[0] = "Would you like";
			lines[1] = "sound enabled?";
			break;
			case 41:
							lines[0] = "Accessing 'More Games'";
							lines[1] = "will exit the game";
							lines[2] = "and open the browser.";
							lines[3] = "Would you like";
							lines[4] = "to continue?";
							break;
			case 42:
				lines[0] = "Selecting YES will";
				lines[1] = "exit the game and open";
				lines[2] = "the browser to allow";
				lines[3] = "downloading of the";
				lines[4] = "Multiplayer version.";
				lines[5] = "Continue?";
				break;
		}
		// This is the same formula as loadMessage, but type 10 adds 25 here. Types 3 and 4 use
		// fixed heights of 140 and 150.
		height = (short) (lineCount * 20 + (((lineCount - 1) << 1) + extra));
		switch (type) {
		case 2:
			height += 25;
			break;
		case 3:// 4 direction
			height = 140;
			break;
		case 4:
			height = 150;
			break;
		case 10:
			height += 25;
			break;
		}

		redrawState = 1;
	}

}
