/*
 * Updates and redraws the field screen by dirty-tile painting. updatePlayer first erases last
 * tick's sprites by copying background from images[7] at the index-1 (previous) positions, actions
 * and frames, then applies keys, movement, hits and unit updates; drawScene redraws dirty tiles,
 * pickups, actors in y order, effects, projectiles and HUD, each draw calling markDirty so the 9x9
 * dirtyTiles grid names what to repaint next. Map loading, the two-pass tile-image cache, room
 * spawn points, map scripts and unit spawning prepare that state; stage end, story text and
 * experience code surround a battle. State is held in shared static fields.
 */
import javax.microedition.lcdui.Image;

public final class MapRenderer extends PowCanvas {

	public MapRenderer() {
		super(main);
	}

	/**
	 * Draws the HP and MP orbs by laying the dark "ball_black" overlay over each ball, cropped
	 * from the top so that only the empty part stays shaded. The left ball sits at x 4 and the
	 * right at x 201, both 61 pixels above the screen bottom.
	 */
	final void drawBallLevels() {
		// Each fill is scaled to 35 pixels with integer division, so maxHp and maxMp must not be
		// zero. For example hp 50 of 100 gives 35*50/100 = 17, and hp 1 of 100 truncates to 0.
		int[] fillHeights = { 35 * state.hp / state.maxHp, 35 * state.mp
				/ state.maxMp };
		int[][] ballPos = { { 4, screenSize.y - 61 },
				{ 201, screenSize.y - 61 } };
		// The overlay is loaded on first use and kept in shadeImage for every later call.
		if (shadeImage == null) {
			shadeImage = loadImage("ball_black");
		}
		for (int ball = 0; ball < 2; ball++) {
			// A non-zero fill below 3 is raised to 3 so a nearly empty orb still shows some
			// colour, while an exactly empty orb keeps 0 and is fully shaded.
			if (fillHeights[ball] != 0)
				fillHeights[ball] = fillHeights[ball] < 3 ? 3 : fillHeights[ball];

			// The overlay is drawn shorter by the fill height, so a fill of 17 leaves the bottom
			// 17 rows of the ball uncovered.
			drawRegion(ballPos[ball][0], ballPos[ball][1], shadeImage.getWidth(),
					shadeImage.getHeight() - fillHeights[ball], shadeImage, 0, 0);
		}
	}

	// marks every on-screen tile touched by the given map rectangle as dirty
	static void markDirty(int x, int y, int width, int height) {
		// Map pixels become tile indices in 27-pixel tiles relative to the camera tile. For x 60,
		// width 30 and cameraX 1: firstCol = 60/27 - 1 = 1 and lastCol = 89/27 - 1 = 2.
		int firstCol = x / 27 - cameraX;
		int firstRow = y / 27 - cameraY;
		int lastCol = (x + width - 1) / 27 - cameraX;
		int lastRow = (y + height - 1) / 27 - cameraY;
		// Only the low end of the first index and the high end of the last are clamped, so a
		// rectangle lying wholly off the grid ends with first > last and the loops mark nothing.
		firstCol = firstCol < 0 ? 0 : firstCol;
		firstRow = firstRow < 0 ? 0 : firstRow;
		lastCol = lastCol > gridSize.x - 1 ? gridSize.x - 1 : lastCol;
		lastRow = lastRow > gridSize.y - 1 ? gridSize.y - 1 : lastRow;

		for (int col = firstCol; col <= lastCol; col++)
			for (int row = firstRow; row <= lastRow; row++) {
				// dirtyTiles is indexed row first, then column, in every method of this class.
				dirtyTiles[row][col] = 1;
			}
	}

	/**
	 * Assembles the HUD frame from five images: frameImages[1] in both top corners, 120x25 strips
	 * from frameImages[3] and [4] at the top left and right, and two 120x61 halves from
	 * frameImages[0] and [2] that meet at the bottom centre.
	 */
	final void drawHudFrame() {
		drawRegion(0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(),
				frameImages[1], 0, 0);

		drawRegion(screenSize.x - frameImages[1].getWidth(), 0,
				frameImages[1].getWidth(), frameImages[1].getHeight(), frameImages[1],
				0, 0);
		drawRegion(0, 2, 120, 25, frameImages[3], 0, 0);
		drawRegion(screenSize.x - 120, 2, 120, 25, frameImages[4], 1, 0);
		drawRegion(screenSize.x / 2 - 120, screenSize.y - 61, 120, 61,
				frameImages[0], 0, 0);
		drawRegion(screenSize.x / 2, screenSize.y - 61, 120, 61, frameImages[2],
				0, 0);
	}

	/**
	 * Paints one frame back to front: background tiles, pickups, actors, effects, foreground
	 * objects, projectiles, then the HUD on top.
	 */
	final void drawScene() {
		// While a full-screen skill is showing (fullScreenSkill non-zero) the tile, pickup and
		// object passes are skipped.
		if (0 == GameScreen.fullScreenSkill)
			gameScreen.drawDirtyItemTiles();
		// The 9x9 grid is cleared right after the tiles are repainted, so from here on it holds
		// only the tiles that the sprites drawn below mark dirty; those marks drive
		// drawTileObjects in this pass and the tile repaint of the next frame.
		for (int cell = 0; cell < 81; cell++) {
			dirtyTiles[cell / 9][cell % 9] = 0;
		}

		if (0 == GameScreen.fullScreenSkill)
			gameScreen.drawPickups();
		drawActors();
		drawSkillAndItemEffects();
		// Runs after actors and effects so that foreground objects on tiles a sprite has just
		// touched are painted over that sprite.
		if (0 == GameScreen.fullScreenSkill)
			drawTileObjects();
		drawProjectiles();
		drawHudFrame();
		gameScreen.drawHud();
		// Door icons only show in room phase 1, which buildMapView sets when a room is entered
		// with skipItems set.
		if (roomPhase == 1)
			drawDoorIcons();
	}

	/**
	 * Blinks an arrow at each open exit of the active cell. The four positions are, in order,
	 * bottom centre, left middle, top centre and right middle, which is the side order used by
	 * buildMapView's spawn-point scan.
	 */
	private void drawDoorIcons() {
		int[] iconX = { midX - 9, 5, midX - 9, screenSize.x - 31 };
		int[] iconY = { screenSize.y - 31, midY - 13, 5, midY - 13 };
		// Nothing shows until roomPhaseTimer has counted below 1.
		if (roomPhaseTimer < 1) {
			// roomAnimFrame advances once per call and icons show only while bit 1 is set, giving
			// two frames on and two off; eraseDoorIcons tests the same bit without advancing it,
			// so it erases exactly what was drawn.
			roomAnimFrame++;
			if ((roomAnimFrame & 0x2) == 0)
				return;
			for (int dir = 0; dir < 4; dir++) {
				if (cells[activeCell].exits[dir] == 0)
					continue;
				// images[21] to images[24] hold one icon per side; a side whose icon is not loaded
				// is skipped.
				if (images[21 + dir] == null)
					continue;
				drawViewRegion(images[21 + dir], iconX[dir], iconY[dir],
						images[21 + dir].getWidth(),
						images[21 + dir].getHeight(), 0, 0);
				// Icon positions are screen coordinates, so viewOrigin is added back to give the
				// map coordinates markDirty expects.
				markDirty(viewOrigin.x + iconX[dir], viewOrigin.y + iconY[dir],
						images[21 + dir].getWidth(),
						images[21 + dir].getHeight());
			}
		}
	}

	/**
	 * Draws each of the three missile slots that is flying as a filled box: a light box, then a
	 * darker box one pixel narrower and shorter on top, leaving a light edge on the right and
	 * bottom.
	 */
	private void drawProjectiles() {
		Rect box = new Rect(0, 0, 0, 0);
		for (int shot = 0; shot < 3; shot++) {
			if (missiles[shot].flying != 0) {
				// The head node nodes[0] is turned into view coordinates by subtracting viewOrigin
				// and adding the view offset, and raised 8 pixels; eraseProjectiles uses the same
				// 8-pixel lift.
				box.x = (short) (missiles[shot].nodes[0].x - viewOrigin.x + viewOffsetX);
				box.y = (short) (missiles[shot].nodes[0].y - viewOrigin.y + viewOffsetY) - 8;
				box.width = missiles[shot].boxWidth;
				box.height = missiles[shot].boxHeight;
				fillRectArea(box, rgb(245, 206, 116));

				// The box size is restored after the darker fill because it is reused for the
				// margin check that follows.
				box.width -= 1;
				box.height -= 1;
				fillRectArea(box, rgb(240, 142, 53));
				box.width += 1;
				box.height += 1;
				markDirty(missiles[shot].nodes[0].x, missiles[shot].nodes[0].y,
						missiles[shot].boxWidth, missiles[shot].boxHeight);
				// Any part of the box that spills past the view edges is reshaped into the strip
				// between the box and that edge and filled with colour 0, so missile pixels never
				// remain in the margin around the view.
				boolean clipped = false;
				if (box.x < viewOffsetX) {
					box.width = viewOffsetX - box.x;
					if (box.width > 0)
						clipped = true;
				}
				if (box.y < viewOffsetY) {
					box.height = viewOffsetY - box.y;
					if (box.height > 0)
						clipped = true;
				}
				if (box.x + box.width >= screenSize.x + viewOffsetX) {
					box.x = screenSize.x + viewOffsetX;
					box.width = viewOffsetX;
					clipped = true;
				}
				if (box.y + box.height >= screenSize.y + viewOffsetY) {
					box.y = screenSize.y + viewOffsetY;
					box.height = viewOffsetY;
					clipped = true;
				}
				if (clipped) {
					fillRectArea(box, 0);
					markDirty(missiles[shot].nodes[0].x, missiles[shot].nodes[0].y,
							missiles[shot].boxWidth, missiles[shot].boxHeight);
				}
			}
		}
	}

	/**
	 * Removes every flying missile from its trailing node nodes[1] by copying background from
	 * images[7]: an 11x3 strip when travelDir is odd, otherwise 3x11.
	 */
	final void eraseProjectiles() {
		for (int shot = 0; shot < 3; shot++) {
			if (missiles[shot].flying != 0) {
				int shotX = missiles[shot].nodes[1].x - viewOrigin.x;
				int shotY = missiles[shot].nodes[1].y - viewOrigin.y - 8;
				boolean expanded = (missiles[shot].travelDir & 1) != 0;
				int w = expanded ? 11 : 3;
				int h = expanded ? 3 : 11;
				// Background source positions are the screen position plus gridOffset, which
				// matches buildMapView setting viewOrigin to cameraX*27 + gridOffset.x while the
				// buffer tile for column c is drawn at c*27.
				drawViewRegion(images[7], shotX, shotY, w, h, shotX + gridOffset.x,
						shotY + gridOffset.y);
			}
		}
	}

	/**
	 * Repaints foreground objects on dirty tiles only: a tile qualifies when its flag-layer bit 2
	 * is set and it has a non-zero object id.
	 */
	private void drawTileObjects() {
		for (int col = 0; col < gridSize.x; col++) {
			for (int row = 0; row < gridSize.y; row++) {
				if (dirtyTiles[row][col] == 0)
					continue;
				// Grid cell (col, row) maps to tile (cameraY + row) * tilesWide + cameraX + col of
				// the map layers.
				int tile = (cameraY + row) * fieldMap.mapSize.tilesWide + cameraX + col;
				if ((fieldMap.tileData[fieldMap.flagLayer + tile] & 2) != 0
						&& fieldMap.tileData[fieldMap.objectLayer + tile] - 1 >= 0) {
					// viewTileSlots holds 1-based image numbers, so id 5 with viewTileSlots[4] = 3
					// draws viewTileImages[2]. These slots come from buildMapView's second pass,
					// the one that gives slots to bit-2 objects and items only.
					int imageIndex = viewTileSlots[fieldMap.tileData[fieldMap.objectLayer + tile] - 1] - 1;
					drawViewRegion(viewTileImages[imageIndex],
							(cameraX + col) * 27 - viewOrigin.x,
							(cameraY + row) * 27 - viewOrigin.y, 27,
							27, 0, 0);
				}
			}
		}
	}

	/**
	 * Draws effects that must lie above every actor: the player's mode-3 skill effects set up by
	 * drawMainPlayer, then the current item effect held in spriteData.
	 */
	private void drawSkillAndItemEffects() {
		byte copyOffsetX[] = { 3, -10, 10 };
		byte copyOffsetY[] = { -6, 0, 5 };
		if (playerFxMode == 3) {
			// Effects normally sit on the player. Action 27 at frame 9 is pushed one step along
			// facing[1], and actions 28 to 30 are centred at midX, midY + 11 instead.
			int effectX = state.positions[0].x - viewOrigin.x;
			int effectY = state.positions[0].y - viewOrigin.y;
			switch (state.actions[0]) {
			case 27:
				if (state.frames[0] == 9) {
					effectX += GameTables.offsetX[state.facing[1] >> 1];
					effectY += GameTables.offsetY[state.facing[1] >> 1];
				}
				break;

			case 28:
			case 29:
			case 30:
				effectX = midX;
				effectY = midY + 11;
				break;

			default:
				break;
			}
			// playerFxCount consecutive image ids starting at playerFxFirst are drawn, one per
			// part; actions 28 and 30 raise the count to 3 or 5 for multi-part frames.
			byte[] imageIds = new byte[playerFxCount];
			System.arraycopy(playerFxImageIds, playerFxFirst, imageIds, 0, playerFxCount);
			drawFrames(attackFxFrames, imageIds, playerFxCount, effectX, effectY);

			// Dirty rectangles are taken around the player's own position, not the shifted effect
			// position.
			for (int i = 0; i < playerFxCount; i++) {
				markDirty(state.positions[0].x
						- attackFxFrames[i].anchorX,
						state.positions[0].y - attackFxFrames[i].anchorY,
						attackFxFrames[i].width,
						attackFxFrames[i].height);
			}

			// The part count returns to 1 once drawn, so a multi-part count applies only to the
			// frame that set it.
			playerFxCount = 1;
		}
		if (spriteData.effectId == 0)
			return;

		int copy = 2;
		byte[] imageIds;
		int frameSet;
		// effectId picks the frame set and frame: -2 uses set 63, and -1 uses set 60 drawn as
		// three copies; 10 and 11 are a thrown item using set 67; any other id uses set 58,
		// starting at frame 4.
		switch (spriteData.effectId) {
		case -2:
			imageIds = GameTables.effectBytesA;
			frameSet = 63;
			spriteData.frameIndex = spriteData.effectTick;
			break;

		case -1:
			imageIds = GameTables.effectBytesB;
			frameSet = 60;
			spriteData.frameIndex = spriteData.effectTick;
			// copy starts at 2 for one copy, but at 0 for effect -1 so that the loop draws three
			// copies at the copyOffset positions (3,-6), (-10,0) and (10,5).
			copy = 0;
			break;

		case 10:
		case 11:
			imageIds = GameTables.effectBytesC;
			frameSet = 67;
			// A thrown item draws nothing at tick 0.
			if (spriteData.effectTick <= 0)
				return;
			// Four frames per throw direction: throwDir 2 at tick 3 gives frame (3 - 1) + 8 = 10.
			spriteData.frameIndex = (short) ((spriteData.effectTick - 1) + (spriteData.throwDir << 2));
			break;

		default:
			imageIds = GameTables.effectBytesD;
			frameSet = 58;
			spriteData.frameIndex = (short) (spriteData.effectTick + 4);
			break;
		}
		// The frame set is loaded once per effect; updateItemEffect nulls frameImageIds and parts
		// when the effect changes stage or ends, which forces the reload.
		if (spriteData.frameImageIds == null) {
			spriteData.frameImageIds = imageIds;
			spriteData.parts = loadFrames(frameSet);
		}

		while (copy < 3) {
			int effectX = spriteData.position.x - viewOrigin.x;
			int effectY = spriteData.position.y - viewOrigin.y;
			if (spriteData.effectId == -1) {
				effectX += copyOffsetX[copy];
				effectY += copyOffsetY[copy];
			}

			drawFrame(spriteData.parts[spriteData.frameIndex],
					spriteData.frameImageIds[spriteData.frameIndex], effectX, effectY);

			markDirty(spriteData.position.x
					- spriteData.parts[spriteData.frameIndex].anchorX, spriteData.position.y
					- spriteData.parts[spriteData.frameIndex].anchorY,
					spriteData.parts[spriteData.frameIndex].width,
					spriteData.parts[spriteData.frameIndex].height);
			copy++;
		}
	}

	/**
	 * Draws one frame by wrapping it in one-element arrays for drawFrames.
	 */
	private void drawFrame(SpriteBounds bounds, byte imageId, int x, int y) {
		drawFrames(new SpriteBounds[] { bounds }, new byte[] { imageId }, 1,
				x, y);
	}

	/**
	 * Draws count frames, each as the whole of the image named by its id, placed so the frame's
	 * anchor lands on (x, y). An image is loaded only when the id differs from the previous
	 * frame's id, so runs of equal ids share one load. Id 0 draws nothing, and names are read from
	 * effectImages at id - 27, so drawn ids start at 27.
	 */
	private void drawFrames(SpriteBounds[] frames, byte[] imageIds, int count,
			int x, int y) {
		byte imageId = 0;
		Image image = null;
		for (int i = 0; i < count; i++) {
			if (imageIds[i] != imageId) {
				imageId = imageIds[i];
				if (imageId != 0) {
					image = loadImage(effectImages.getString(imageId - 27));
				}
			}
			if (imageId != 0)
				drawViewRegion(image, x - frames[i].anchorX, y
						- frames[i].anchorY, image.getWidth(), image.getHeight(),
						0, 0);
		}
	}

	/**
	 * Works out the player's pose, then draws units in activeUnits order, putting the player just
	 * before the first unit whose y is greater so that units lower on screen overlap the player.
	 */
	final void drawActors() {
		boolean playerPending = true;

		// The pose comes from actionAnims[action][facing][frame] and is kept in state.bodyFrame,
		// which erasePlayer also reads on the next tick.
		state.bodyFrame = state.actionAnims[state.actions[0]][state.facing[0]][state.frames[0]];
		for (int j = 0; j < activeUnitCount; j++) {
			short unit = activeUnits[j];
			if (playerPending && state.positions[0].y < gameStates[unit].positions[0].y) {
				drawMainPlayer();
				playerPending = false;
			}
			drawActor(unit);
		}

		// If no unit is lower than the player, the player is drawn last.
		if (playerPending)
			drawMainPlayer();
		drawItemSparks();
	}

	/**
	 * Draws the hit spark of every present breakable item whose spark timer is running.
	 */
	private void drawItemSparks() {
		for (int i = 0; i < breakableCount; i++) {
			if (breakables[i].present != 0 && breakables[i].hitSparkTimer != 0) {
				int itemX = breakables[i].pixelPos.x - viewOrigin.x;
				int itemY = breakables[i].pixelPos.y - viewOrigin.y;
				// eraseItemSparks decrements the timer earlier in the same tick, so a timer of 2
				// after a hit is erased as frame 0 and then drawn as frame 1; the erase on the
				// next tick computes that same frame 1 before it decrements again.
				int frame = 2 - breakables[i].hitSparkTimer;
				// A frame outside 0 to 3, or a missing spark sheet in images[43], ends the whole
				// loop and not just this item.
				if (frame > 3 || frame < 0)
					return;
				if (images[43] == null)
					return;
				gameScreen.drawSpark(frame, itemX, itemY);
				markDirty(breakables[i].pixelPos.x
						- sparkFrames[frame].anchorX, breakables[i].pixelPos.y
						- sparkFrames[frame].anchorY, sparkFrames[frame].width,
						sparkFrames[frame].height);
			}
		}
	}

	/**
	 * Draws one unit. Monster types above 200 use one sprite sheet. Other units are built from
	 * layers, with bodies, weapon, shadow, aura and skill effects drawn in a set order, and each
	 * drawn rectangle is marked dirty.
	 */
	private void drawActor(int unit) {
		// The action id is clamped to the last action in the unit's animation table for its
		// facing, so the lookup below stays in range.
		gameStates[unit].actionIds[0] = Math.min(gameStates[unit].actionIds[0],
				gameStates[unit].unitAnims[gameStates[unit].facings[0]].length - 1);
		int screenX = gameStates[unit].positions[0].x - viewOrigin.x;
		int screenY = gameStates[unit].positions[0].y - viewOrigin.y;
		// unitAnims[facing][action][frame] yields the sprite node. For monsters only nodes below
		// 100 are drawn, and for layered units nodes below 180; higher values draw nothing.
		short nodeIndex = gameStates[unit].unitAnims[gameStates[unit].facings[0]][gameStates[unit].actionIds[0]][gameStates[unit].actionFrames[0]];

		if (gameStates[unit].unitType > 200) {
			if (nodeIndex < 100) {
				// Type 203 is drawn three times with per-direction afterimage offsets, and one
				// dirty box is marked, widened by boxOffsets for facing[1] so it covers all three
				// copies.
				if (gameStates[unit].unitType == 203) {
					for (int copy = 0; copy < 3; copy++) {
						drawViewRegion(
								gameStates[unit].sheet,
								screenX
										- gameStates[unit].sprites[nodeIndex].anchorX
										+ GameTables.afterImageOffsets[GameTables.dirIndex[gameStates[unit].facings[0]]][copy][0],
								screenY
										- gameStates[unit].sprites[nodeIndex].anchorY
										+ GameTables.afterImageOffsets[GameTables.dirIndex[gameStates[unit].facings[0]]][copy][1],
								gameStates[unit].sprites[nodeIndex].width,
								gameStates[unit].sprites[nodeIndex].height,
								gameStates[unit].sprites[nodeIndex].srcX,
								gameStates[unit].sprites[nodeIndex].srcY);
					}

					markDirty(
							gameStates[unit].positions[0].x
									- gameStates[unit].sprites[nodeIndex].anchorX
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][0],
							gameStates[unit].positions[0].y
									- gameStates[unit].sprites[nodeIndex].anchorY
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][1],
							gameStates[unit].sprites[nodeIndex].width
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][2],
							gameStates[unit].sprites[nodeIndex].height
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][3]);
				} else {
					// Type 202 is switched to monster sheet 1 and its frames each time it is
					// drawn.
					if (gameStates[unit].unitType == 202) {
						gameStates[unit].sheet = monsterImages[1];
						gameStates[unit].sprites = animFrames[1];
					}

					drawViewRegion(gameStates[unit].sheet, screenX
							- gameStates[unit].sprites[nodeIndex].anchorX, screenY
							- gameStates[unit].sprites[nodeIndex].anchorY,
							gameStates[unit].sprites[nodeIndex].width,
							gameStates[unit].sprites[nodeIndex].height,
							gameStates[unit].sprites[nodeIndex].srcX,
							gameStates[unit].sprites[nodeIndex].srcY);

					markDirty(gameStates[unit].positions[0].x
							- gameStates[unit].sprites[nodeIndex].anchorX, gameStates[unit].positions[0].y
							- gameStates[unit].sprites[nodeIndex].anchorY,
							gameStates[unit].sprites[nodeIndex].width,
							gameStates[unit].sprites[nodeIndex].height);
				}
			}
		} else {
			int layerKey;
			boolean weaponFirst;
			SpriteBounds[] bodyShadow;
			SpriteBounds[] bodyArt;
			SpriteBounds[] weaponFrames;
			// Actions below 6 use the basic frame sets 3 to 5, later actions the skill sets 6 to
			// 8, and the weapon-type choice selects a different weapon-behind-body mask.
			if (gameStates[unit].actionIds[0] < 6) {
				layerKey = npcInfo.weaponType == 0 ? 1053711 : 1310732;
				// For basic actions the constant is a bit mask indexed by node: a set bit means
				// the weapon is drawn before the body.
				weaponFirst = (layerKey >> nodeIndex & 1) != 0;
				bodyShadow = animFrames[4];
				bodyArt = animFrames[3];
				weaponFrames = animFrames[5];
			} else {
				layerKey = npcInfo.weaponType != 0 ? 2 : 3;
				// For skill actions the mask is a table of 32-bit words, four per group of 32
				// nodes: node 40 in column 2 reads word (1 << 2) + 2 = 6, bit 8.
				weaponFirst = (GameTables.weaponFirstBits[(nodeIndex >> 5 << 2) + layerKey] >> (nodeIndex & 0x1f) & 1) != 0;
				bodyShadow = animFrames[7];
				bodyArt = animFrames[6];
				weaponFrames = animFrames[8];
			}

			// unitFxMode 1 draws the effect behind the body and mode 2 draws it after everything
			// else. unitFxSet, unitFxImageIds, unitFxFirst and unitFxFrames are single shared
			// fields, rebuilt here for whichever unit is being drawn.
			unitFxMode = 0;
			effectSetup: {
				switch (gameStates[unit].actionIds[0]) {
				case 6:
					// Melee actions 6, 7, 8, 16 and 17 use the images[44] sheet, slicing
					// attackFxSet from facing plus the frame's low bit, so the two phases
					// alternate each frame.
					if (gameStates[unit].actionFrames[0] > 2 && gameStates[unit].actionFrames[0] < 6) {
						unitFxMode = 1;
						unitFxImage = images[44];
						int start = gameStates[unit].facings[0] + (gameStates[unit].actionFrames[0] & 1);
						unitFxFrames = new SpriteBounds[attackFxSet.length - start];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = attackFxSet[start + i];
					}
					break effectSetup;

				case 7:
					if (gameStates[unit].actionFrames[0] > 4 && gameStates[unit].actionFrames[0] < 8) {
						unitFxMode = 1;
						unitFxImage = images[44];
						int start = gameStates[unit].facings[0] + (gameStates[unit].actionFrames[0] & 1);
						unitFxFrames = new SpriteBounds[attackFxSet.length - start];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = attackFxSet[start + i];
					}
					break effectSetup;

				case 8:
					if (gameStates[unit].actionFrames[0] > 0 && gameStates[unit].actionFrames[0] < 9) {
						unitFxMode = 1;
						unitFxImage = images[44];
						int start = gameStates[unit].facings[0] + (gameStates[unit].actionFrames[0] & 1);
						unitFxFrames = new SpriteBounds[attackFxSet.length - start];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = attackFxSet[start + i];
					}
					break effectSetup;

				case 9:
				case 10:
					// Loaded sets are fetched only on the first effect frame (4 here, 5 for
					// actions 15 and 18), so later frames rely on the action having passed through
					// that frame.
					if (gameStates[unit].actionFrames[0] > 3) {
						if (gameStates[unit].actionFrames[0] == 4) {
							unitFxSet = loadFrames(57);
							unitFxImageIds = GameTables.effectBytesE;
						}
						unitFxMode = 2;
						unitFxImage = null;
						// Frame 4 shows the set's first frame, frame 7 its fourth.
						unitFxFirst = (short) (gameStates[unit].actionFrames[0] - 4);
						unitFxFrames = new SpriteBounds[unitFxSet.length
								- unitFxFirst];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = unitFxSet[unitFxFirst + i];
					}
					break effectSetup;

				case 11:
				case 12:
				case 13:
					if (gameStates[unit].actionFrames[0] > 3 && gameStates[unit].actionFrames[0] < 10) {
						if (gameStates[unit].actionFrames[0] == 4) {
							unitFxSet = loadFrames(58);
							unitFxImageIds = GameTables.effectBytesD;
						}
						unitFxMode = 2;
						unitFxImage = null;
						unitFxFirst = (short) (gameStates[unit].actionFrames[0] - 4);
						unitFxFrames = new SpriteBounds[unitFxSet.length
								- unitFxFirst];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = unitFxSet[unitFxFirst + i];
					}
					break effectSetup;

				case 15:
					if (gameStates[unit].actionFrames[0] != 5 && gameStates[unit].actionFrames[0] != 6)
						break effectSetup;
					if (gameStates[unit].actionFrames[0] == 5) {
						unitFxSet = loadFrames(59);
						unitFxImageIds = GameTables.effectBytesF;
					}
					unitFxMode = 1;
					unitFxImage = null;
					unitFxFirst = (short) (gameStates[unit].actionFrames[0] - 5);
					unitFxFrames = new SpriteBounds[unitFxSet.length
							- unitFxFirst];
					for (int i = 0; i < unitFxFrames.length; i++)
						unitFxFrames[i] = unitFxSet[unitFxFirst + i];
					break effectSetup;

				case 16:
					if (gameStates[unit].actionFrames[0] > 1 && gameStates[unit].actionFrames[0] < 6) {
						unitFxMode = 1;
						unitFxImage = images[44];
						int start = gameStates[unit].actionFrames[0] & 1;
						unitFxFrames = new SpriteBounds[attackFxSet.length - start];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = attackFxSet[start + i];
					}
					break effectSetup;

				case 17: {
					if (gameStates[unit].actionFrames[0] != 5 && gameStates[unit].actionFrames[0] != 6)
						break effectSetup;
					unitFxMode = 1;
					unitFxImage = images[44];
					int start = gameStates[unit].actionFrames[0] - 5;
					unitFxFrames = new SpriteBounds[attackFxSet.length - start];
					for (int i = 0; i < unitFxFrames.length; i++)
						unitFxFrames[i] = attackFxSet[start + i];
					break effectSetup;
				}

				case 18:
					if (gameStates[unit].actionFrames[0] != 5 && gameStates[unit].actionFrames[0] != 6)
						break effectSetup;
					if (gameStates[unit].actionFrames[0] == 5) {
						unitFxSet = loadFrames(61);
						unitFxImageIds = GameTables.effectBytesG;
					}
					unitFxMode = 1;
					unitFxImage = null;
					unitFxFirst = (short) (gameStates[unit].actionFrames[0] - 5);
					unitFxFrames = new SpriteBounds[unitFxSet.length
							- unitFxFirst];
					for (int i = 0; i < unitFxFrames.length; i++)
						unitFxFrames[i] = unitFxSet[unitFxFirst + i];
					break effectSetup;

				// Actions 20 and 21 leave the switch with a plain break and so reach the shared
				// effect block below, which other cases skip through break effectSetup.
				case 20:
					break;

				case 21:
					// At frame 9 the last hit is set up from frame set 63, which the shared
					// block's range of 2 to 8 leaves untouched.
					if (gameStates[unit].actionFrames[0] == 9) {
						unitFxSet = loadFrames(63);
						unitFxImageIds = GameTables.effectBytesA;
						unitFxFirst = 2;
						unitFxMode = 2;
						unitFxFrames = new SpriteBounds[unitFxSet.length - 1];
						for (int i = 0; i < unitFxFrames.length; i++)
							unitFxFrames[i] = unitFxSet[1 + i];
					}
					break;

				default:
					break effectSetup;
				}
				// Frames 2 to 8 use set 62 with seven frames per direction: facing 4 at frame 5
				// gives first = 3 + 2*7 = 17.
				if (gameStates[unit].actionFrames[0] > 1 && gameStates[unit].actionFrames[0] < 9) {
					if (gameStates[unit].actionFrames[0] == 2) {
						unitFxSet = loadFrames(62);
						unitFxImageIds = GameTables.effectBytesH;
					}
					unitFxMode = 2;
					unitFxImage = null;
					unitFxFirst = (short) (gameStates[unit].actionFrames[0] - 2 + (gameStates[unit].facings[0] >> 1) * 7);
					unitFxFrames = new SpriteBounds[unitFxSet.length
							- unitFxFirst];
					for (int i = 0; i < unitFxFrames.length; i++)
						unitFxFrames[i] = unitFxSet[unitFxFirst + i];
				}
			}
			// The ground shadow is centred under the body: body width halved minus 13 across, and
			// body bottom minus 5 down.
			if (nodeIndex < 180)
				drawViewRegion(shadowImage, screenX
						- bodyArt[nodeIndex].anchorX + bodyArt[nodeIndex].width / 2
						- 13, screenY - bodyArt[nodeIndex].anchorY
						+ bodyArt[nodeIndex].height - 5, shadowImage.getWidth(),
						shadowImage.getHeight(), 0, 0);
			if (unitFxMode == 1) {
				if (unitFxImage != null) {
					drawViewRegion(unitFxImage,
							screenX - unitFxFrames[0].anchorX,
							screenY - unitFxFrames[0].anchorY,
							unitFxFrames[0].width,
							unitFxFrames[0].height,
							unitFxFrames[0].srcX,
							unitFxFrames[0].srcY);
				} else {
					byte imageIds[] = new byte[1];
					imageIds[0] = unitFxImageIds[unitFxFirst];
					drawFrames(unitFxFrames, imageIds, 1, screenX, screenY);
				}

				markDirty(gameStates[unit].positions[0].x
						- unitFxFrames[0].anchorX, gameStates[unit].positions[0].y
						- unitFxFrames[0].anchorY,
						unitFxFrames[0].width, unitFxFrames[0].height);
			}
			unitAura = 0;
			auraDrawn = 0;
			// A unit with attack or defence bonus time left gets an aura: a back frame 0 to 2
			// before the body and a front frame 3 to 5 after it, both cycling on frameCounter.
			// auraDrawn tells eraseActors to clear it next tick.
			if (nodeIndex < 180) {
				if (gameStates[unit].defenseBonusTime > 0 || gameStates[unit].attackBonusTime > 0)
					unitAura = 1;
				if (unitAura == 1) {
					int auraFrame = frameCounter % 3;
					drawViewRegion(effectImage, screenX
							- auraFrames[auraFrame].anchorX,
							screenY - auraFrames[auraFrame].anchorY + 3,
							auraFrames[auraFrame].width,
							auraFrames[auraFrame].height,
							auraFrames[auraFrame].srcX,
							auraFrames[auraFrame].srcY);
					auraDrawn = 1;
				}
				if (weaponFirst)
					drawUnitWeapon(screenX, screenY, weaponFrames[nodeIndex], unit);

				// The body layer from state.iconImage is drawn first and the layer from
				// npcBodySheets[1] over it; only the first layer's rectangle is marked dirty.
				drawViewRegion(state.iconImage, screenX
						- bodyArt[nodeIndex].anchorX, screenY
						- bodyArt[nodeIndex].anchorY,
						bodyArt[nodeIndex].width,
						bodyArt[nodeIndex].height,
						bodyArt[nodeIndex].srcX,
						bodyArt[nodeIndex].srcY);

				drawViewRegion(npcBodySheets[1], screenX
						- bodyShadow[nodeIndex].anchorX, screenY
						- bodyShadow[nodeIndex].anchorY,
						bodyShadow[nodeIndex].width,
						bodyShadow[nodeIndex].height,
						bodyShadow[nodeIndex].srcX,
						bodyShadow[nodeIndex].srcY);

				markDirty(gameStates[unit].positions[0].x
						- bodyArt[nodeIndex].anchorX, gameStates[unit].positions[0].y
						- bodyArt[nodeIndex].anchorY,
						bodyArt[nodeIndex].width, bodyArt[nodeIndex].height);

				if (!weaponFirst)
					drawUnitWeapon(screenX, screenY, weaponFrames[nodeIndex], unit);
				if (unitAura == 1) {
					int auraFrame = 3 + frameCounter % 3;
					drawViewRegion(effectImage, screenX
							- auraFrames[auraFrame].anchorX,
							screenY - auraFrames[auraFrame].anchorY + 3,
							auraFrames[auraFrame].width,
							auraFrames[auraFrame].height,
							auraFrames[auraFrame].srcX,
							auraFrames[auraFrame].srcY);
					auraDrawn = 1;
				}
			}
			// attackFxPhase stays -1 unless a swing phase is chosen below; eraseActors reads the
			// stored phase to erase the same swing next tick.
			gameStates[unit].attackFxPhase = -1;

			if (gameStates[unit].actionIds[0] < 6) {
				// During basic actions, odd nodes 9 to 15 show a swing effect with a random phase
				// of 0 to 2.
				if (nodeIndex > 8 && nodeIndex < 16 && (nodeIndex & 1) != 0) {
					gameStates[unit].attackFxPhase = (byte) randomBelow(3);

					gameScreen.drawAttackEffect(unit, gameStates[unit].attackFxPhase);
				}
			} else {
				switch (gameStates[unit].actionIds[0]) {
				case 6:
					if (gameStates[unit].actionFrames[0] > 2 && gameStates[unit].actionFrames[0] < 6)
						gameStates[unit].attackFxPhase = 1;
					break;

				case 7:
					if (gameStates[unit].actionFrames[0] > 4 && gameStates[unit].actionFrames[0] < 8)
						gameStates[unit].attackFxPhase = 1;
					break;

				case 8:
					switch (gameStates[unit].actionFrames[0]) {
					case 2:
					case 4:
					case 6:
					case 8:
						gameStates[unit].attackFxPhase = 1;
						break;
					default:
						break;
					}
					break;

				case 14:
					if ((gameStates[unit].actionFrames[0] & 1) == 0)
						gameStates[unit].attackFxPhase = (byte) randomBelow(3);
					break;

				case 15:
					if (gameStates[unit].actionFrames[0] == 5)
						gameStates[unit].attackFxPhase = 2;
					break;

				case 16:
					if (gameStates[unit].actionFrames[0] == 6)
						gameStates[unit].attackFxPhase = 2;
					break;

				case 19:
					if ((gameStates[unit].actionFrames[0] & 1) != 0)
						gameStates[unit].attackFxPhase = 2;
					break;

				default:
					break;
				}
				if (gameStates[unit].attackFxPhase > -1 && gameStates[unit].attackFxPhase < 100)
					gameScreen.drawAttackEffect(unit, gameStates[unit].attackFxPhase);
			}
			if (unitFxMode == 2) {
				// Action 21's frame-9 effect is shifted one step along facing[1], matching the
				// player's action 27.
				if (gameStates[unit].actionIds[0] == 21
						&& gameStates[unit].actionFrames[0] == 9) {
					screenX += GameTables.offsetX[gameStates[unit].facings[1] >> 1];
					screenY += GameTables.offsetY[gameStates[unit].facings[1] >> 1];
				}
				byte imageIds[] = new byte[1];
				imageIds[0] = unitFxImageIds[unitFxFirst];
				drawFrames(unitFxFrames, imageIds, 1, screenX, screenY);

				markDirty(gameStates[unit].positions[0].x
						- unitFxFrames[0].anchorX, gameStates[unit].positions[0].y
						- unitFxFrames[0].anchorY,
						unitFxFrames[0].width, unitFxFrames[0].height);
			}
		}
		// specialFxOn shows the frame at fxIndex; eraseActors advances fxIndex and turns the
		// effect off after index 5.
		if (gameStates[unit].specialFxOn != 0) {
			drawFrame(specialFxFrames[gameStates[unit].fxIndex],
					specialFxImageIds[gameStates[unit].fxIndex], screenX, screenY);

			markDirty(gameStates[unit].positions[0].x
					- specialFxFrames[gameStates[unit].fxIndex].anchorX, gameStates[unit].positions[0].y
					- specialFxFrames[gameStates[unit].fxIndex].anchorY,
					specialFxFrames[gameStates[unit].fxIndex].width,
					specialFxFrames[gameStates[unit].fxIndex].height);
		}
		// sparkTimer rises each draw and the spark ends once it passes 1. There are two frames per
		// spark kind, so kind 2 at timer 1 draws frame 1 + 2 = 3.
		if (gameStates[unit].sparkKind != 0) {
			gameStates[unit].sparkTimer++;
			if (gameStates[unit].sparkTimer > 1) {
				gameStates[unit].sparkKind = 0;
				return;
			}
			int sparkX = gameStates[unit].sparkPos.x - viewOrigin.x;
			int sparkY = gameStates[unit].sparkPos.y - viewOrigin.y;
			int sparkFrame = gameStates[unit].sparkTimer
					+ ((gameStates[unit].sparkKind - 1) << 1);
			gameScreen.drawSpark(sparkFrame, sparkX, sparkY);
			markDirty(gameStates[unit].sparkPos.x
					- sparkFrames[sparkFrame].anchorX, gameStates[unit].sparkPos.y
					- sparkFrames[sparkFrame].anchorY,
					sparkFrames[sparkFrame].width, sparkFrames[sparkFrame].height);
		}
	}

	/**
	 * Draws a layered unit's weapon from images[40 + weaponType], which spawnUnit loads, and marks
	 * it dirty around the unit's map position.
	 */
	private void drawUnitWeapon(int x, int y, SpriteBounds bounds,
			int unit) {
		drawViewRegion(images[40 + npcInfo.weaponType], x - bounds.anchorX, y
				- bounds.anchorY, bounds.width, bounds.height,
				bounds.srcX, bounds.srcY);

		markDirty(gameStates[unit].positions[0].x - bounds.anchorX,
				gameStates[unit].positions[0].y - bounds.anchorY, bounds.width,
				bounds.height);
	}

	/**
	 * Draws the player. Actions 1 to 11 use basic frames with a 64-bit weapon-behind mask, later
	 * actions use the skill frames. A switch sets up the effect for the action and frame: mode 1
	 * is drawn behind the body, mode 2 after it, mode 3 by drawSkillAndItemEffects once every
	 * actor is drawn.
	 */
	private void drawMainPlayer() {
		int effectPhase = -1;
		int weaponFirst;
		SpriteBounds[] body;
		SpriteBounds[] face;
		SpriteBounds[] weaponFrames;
		if (state.actions[0] < 12) {
			long layerBits = state.weaponType == 0 ? 8263870709823L
					: 5789684072952L;
			// Bit bodyFrame of the mask set means the weapon is drawn before the body.
			weaponFirst = (int) (layerBits >> state.bodyFrame & 1L);
			if (state.bodyFrame > 11 && state.bodyFrame < 36
					&& (state.bodyFrame & 1) != 0)
				effectPhase = (state.bodyFrame - 12 & 0xfffe) % 6 >> 1;
			body = state.basicBodyFrames;
			face = state.frameSets;
			weaponFrames = basicWeaponFrames[state.weaponType];
		} else {
			int column = state.weaponType != 0 ? 0 : 1;
			weaponFirst = GameTables.weaponFirstBits[(state.bodyFrame >> 5 << 2) + column] >> (state.bodyFrame & 0x1f) & 1;
			body = state.skillBodyFrames;
			face = state.shadowFrames;
			weaponFrames = skillWeaponFrames[state.weaponType];
		}
		setup: {
			switch (state.actions[0]) {
			case 2: {
				// Running always shows the images[44] effect and plays sound 7 on its first frame.
				playerFxMode = 1;
				playerFxImage = images[44];
				int start = state.facing[0] + (state.frames[0] & 1);
				attackFxFrames = new SpriteBounds[attackFxSet.length - start];
				for (int i = 0; i < attackFxFrames.length; i++)
					attackFxFrames[i] = attackFxSet[start + i];
				if (state.frames[0] == 1) {
					playSound(7);
				}
				break setup;
			}

			case 12:
				if (state.frames[0] > 2 && state.frames[0] < 6) {
					effectPhase = 1;
					playerFxMode = 1;
					playerFxImage = images[44];
					int start = state.facing[0] + (state.frames[0] & 1);
					attackFxFrames = new SpriteBounds[attackFxSet.length - start];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = attackFxSet[start + i];
				}
				break setup;

			case 13:
				if (state.frames[0] > 4 && state.frames[0] < 8) {
					effectPhase = 1;
					playerFxMode = 1;
					playerFxImage = images[44];
					int start = state.facing[0] + (state.frames[0] & 1);
					attackFxFrames = new SpriteBounds[attackFxSet.length - start];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = attackFxSet[start + i];
				}
				break setup;

			case 14:
				if (state.frames[0] > 0 && state.frames[0] < 9) {
					if (0 == (state.frames[0] & 1))
						effectPhase = 1;
					playerFxMode = 1;
					playerFxImage = images[44];
					int start = state.facing[0] + (state.frames[0] & 1);
					attackFxFrames = new SpriteBounds[attackFxSet.length - start];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = attackFxSet[start + i];
				}
				break setup;

			case 15:
			case 16:
				if (state.frames[0] > 3) {
					// Loaded sets are fetched only while playerFxImageIds is null; updatePlayer
					// clears it when an action finishes, so each use of the skill loads its set
					// once.
					if (playerFxImageIds == null) {
						playerFxSet = loadFrames(57);
						playerFxImageIds = GameTables.effectBytesE;
					}
					playerFxMode = 2;
					playerFxImage = null;
					playerFxFirst = (short) (state.frames[0] - 4);
					attackFxFrames = new SpriteBounds[playerFxSet.length - playerFxFirst];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[playerFxFirst + i];
				}
				break setup;

			case 17:
			case 18:
			case 19:
				if (state.frames[0] > 3 && state.frames[0] < 10) {
					if (playerFxImageIds == null) {
						playerFxSet = loadFrames(58);
						playerFxImageIds = GameTables.effectBytesD;
					}
					playerFxMode = 3;
					playerFxImage = null;
					playerFxFirst = (short) (state.frames[0] - 4);
					attackFxFrames = new SpriteBounds[playerFxSet.length - playerFxFirst];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[playerFxFirst + i];
				}
				break setup;

			case 20:
				if ((state.frames[0] & 1) != 0)
					effectPhase = state.comboCount;
				break setup;

			case 21:
				if (state.frames[0] != 5 && state.frames[0] != 6)
					break setup;
				if (state.frames[0] == 5) {
					effectPhase = 2;
					playerFxSet = loadFrames(59);
					playerFxImageIds = GameTables.effectBytesF;
				}
				playerFxMode = 1;
				playerFxImage = null;
				playerFxFirst = (short) (state.frames[0] - 5);
				attackFxFrames = new SpriteBounds[playerFxSet.length - playerFxFirst];
				for (int i = 0; i < attackFxFrames.length; i++)
					attackFxFrames[i] = playerFxSet[playerFxFirst + i];
				break setup;

			case 22:
				if (state.frames[0] > 1 && state.frames[0] < 6) {
					playerFxMode = 1;
					playerFxImage = images[44];
					int start = state.frames[0] & 1;
					attackFxFrames = new SpriteBounds[attackFxSet.length - start];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = attackFxSet[start + i];
					break setup;
				}
				if (state.frames[0] == 6)
					effectPhase = 2;
				break setup;

			case 23: {
				if (state.frames[0] != 5 && state.frames[0] != 6)
					break setup;
				playerFxMode = 1;
				playerFxImage = images[44];
				int start = state.frames[0] - 5;
				attackFxFrames = new SpriteBounds[attackFxSet.length - start];
				for (int i = 0; i < attackFxFrames.length; i++)
					attackFxFrames[i] = attackFxSet[start + i];
				break setup;
			}

			case 24:
				if (state.frames[0] != 5 && state.frames[0] != 6)
					break setup;
				if (playerFxImageIds == null) {
					playerFxSet = loadFrames(61);
					playerFxImageIds = GameTables.effectBytesG;
				}
				playerFxMode = 1;
				playerFxImage = null;
				playerFxFirst = (short) (state.frames[0] - 5);
				attackFxFrames = new SpriteBounds[playerFxSet.length - playerFxFirst];
				for (int i = 0; i < attackFxFrames.length; i++)
					attackFxFrames[i] = playerFxSet[playerFxFirst + i];
				break setup;

			case 25:
				if ((state.frames[0] & 1) != 0)
					effectPhase = 2;
				break setup;

			case 26:
				break;

			case 27:
				if (state.frames[0] == 9) {
					playerFxSet = loadFrames(63);
					playerFxImageIds = GameTables.effectBytesA;
					playerFxMode = 3;
					playerFxFirst = 1;
					attackFxFrames = new SpriteBounds[playerFxSet.length - 1];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[1 + i];
				}
				break;

			case 28:
				if (state.frames[0] > 3 && state.frames[0] < 22) {
					if (playerFxImageIds == null) {
						playerFxSet = loadFrames(64);
						playerFxImageIds = GameTables.effectBytesK;
					}
					playerFxMode = 3;
					playerFxImage = null;
					if (state.frames[0] > 9) {
						// From frame 10 onward each frame has three parts: frame 12 starts at (12
						// - 10) * 3 + 6 = 12 and playerFxCount becomes 3.
						playerFxFirst = (short) (((state.frames[0] - 10) * 3) + 6);
						playerFxCount = 3;
					} else {
						playerFxFirst = (short) (state.frames[0] - 4);
					}
					attackFxFrames = new SpriteBounds[playerFxSet.length
							- playerFxFirst];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[playerFxFirst + i];
				}
				break setup;

			case 29:
				if (state.frames[0] > 6 && state.frames[0] < 22) {
					if (playerFxImageIds == null) {
						playerFxSet = loadFrames(65);
						playerFxImageIds = GameTables.effectBytesI;
					}
					playerFxMode = 3;
					playerFxImage = null;
					playerFxFirst = (short) (state.frames[0] - 7);
					attackFxFrames = new SpriteBounds[playerFxSet.length
							- playerFxFirst];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[playerFxFirst + i];
				}
				break setup;

			case 30:
				if (state.frames[0] > 3 && state.frames[0] < 9) {
					if (playerFxImageIds == null) {
						playerFxSet = loadFrames(66);
						playerFxImageIds = GameTables.effectBytesJ;
					}
					playerFxMode = 3;
					playerFxImage = null;
					// Frames 4 to 8 have five parts each, so frame 6 starts at part 10.
					playerFxFirst = (short) ((state.frames[0] - 4) * 5);
					attackFxFrames = new SpriteBounds[playerFxSet.length
							- playerFxFirst];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[playerFxFirst + i];

					playerFxCount = 5;
					break setup;
				}
				// Frames 13 and 14 switch to frame set 63, reloaded at frame 13, three parts from
				// part 2 or 7.
				if (state.frames[0] > 12 && state.frames[0] < 15) {
					if (state.frames[0] == 13) {
						playerFxSet = loadFrames(63);
						playerFxImageIds = GameTables.effectBytesA;
					}
					playerFxMode = 3;
					playerFxImage = null;
					playerFxFirst = (short) (((state.frames[0] - 13) * 5) + 2);
					attackFxFrames = new SpriteBounds[playerFxSet.length
							- playerFxFirst];
					for (int i = 0; i < attackFxFrames.length; i++)
						attackFxFrames[i] = playerFxSet[playerFxFirst + i];

					playerFxCount = 3;
				}
				break setup;

			default:
				break setup;
			}
			// Actions 26 and 27 break out to this block: frames 2 to 8 use set 62 with seven
			// frames per direction, as for unit action 20.
			if (state.frames[0] > 1 && state.frames[0] < 9) {
				if (playerFxImageIds == null) {
					playerFxSet = loadFrames(62);
					playerFxImageIds = GameTables.effectBytesH;
				}
				playerFxMode = 3;
				playerFxImage = null;
				playerFxFirst = (short) ((state.frames[0] - 2) + (state.facing[0] >> 1)
						* 7);
				attackFxFrames = new SpriteBounds[playerFxSet.length
						- playerFxFirst];
				for (int i = 0; i < attackFxFrames.length; i++)
					attackFxFrames[i] = playerFxSet[playerFxFirst + i];
			}
		}
		int mode = state.bodyFrame;
		int screenX = state.positions[0].x - viewOrigin.x;
		int screenY = state.positions[0].y - viewOrigin.y;
		// The shadow is placed from the face frame: centred on its width minus 13, bottom minus 5.
		// erasePlayer clears a 27x11 box at the same spot.
		drawViewRegion(shadowImage, screenX - face[mode].anchorX
				+ face[mode].width / 2 - 13, screenY
				- face[mode].anchorY
				+ face[mode].height - 5, shadowImage.getWidth(),
				shadowImage.getHeight(), 0, 0);

		if (playerFxMode == 1) {
			if (playerFxImage != null) {
				drawViewRegion(playerFxImage, screenX - attackFxFrames[0].anchorX, screenY
						- attackFxFrames[0].anchorY, attackFxFrames[0].width, attackFxFrames[0].height,
						attackFxFrames[0].srcX, attackFxFrames[0].srcY);
			} else {
				byte imageIds[] = new byte[playerFxImageIds.length - playerFxFirst];
				System.arraycopy(playerFxImageIds, playerFxFirst, imageIds, 0,
						playerFxImageIds.length - playerFxFirst);
				drawFrames(attackFxFrames, imageIds, 1, screenX, screenY);
			}
			markDirty(state.positions[0].x - attackFxFrames[0].anchorX,
					state.positions[0].y - attackFxFrames[0].anchorY,
					attackFxFrames[0].width, attackFxFrames[0].height);
		}
		if (playerAura == 1) {
			int auraFrame = frameCounter % 3;
			drawViewRegion(effectImage, screenX - auraFrames[auraFrame].anchorX, screenY
					- auraFrames[auraFrame].anchorY + 3, auraFrames[auraFrame].width,
					auraFrames[auraFrame].height, auraFrames[auraFrame].srcX, auraFrames[auraFrame].srcY);
			playerAuraDrawn = 1;
		}

		if (effectPhase > -1) {
			// Slot = phase * 2 + (facing >> 1) * 6, so facing 6 with phase 0 gives 18. That case,
			// or facing 4 outside action 25, draws the swing before the body; the check after the
			// body covers the remaining cases.
			int effectSlot = (effectPhase << 1)
					+ ((state.facing[0] >> 1) * 6);
			if (18 == effectSlot)
				gameScreen.drawAttackEffect(-1, effectPhase);
			else if (state.facing[0] == 4
					&& state.actions[0] != 25)
				gameScreen.drawAttackEffect(-1, effectPhase);
		}
		// weaponFirst decides whether the weapon is drawn here, under the body layers, or after
		// them further down.
		if (weaponFirst != 0)
			gameScreen.drawPlayerWeapon(screenX, screenY, weaponFrames[mode]);

		drawViewRegion(state.iconImage, screenX - face[mode].anchorX, screenY
				- face[mode].anchorY, face[mode].width,
				face[mode].height, face[mode].srcX,
				face[mode].srcY);

		drawViewRegion(state.bodySheet, screenX - body[mode].anchorX,
				screenY - body[mode].anchorY, body[mode].width,
				body[mode].height, body[mode].srcX,
				body[mode].srcY);

		markDirty(state.positions[0].x
				- body[mode].anchorX, state.positions[0].y
				- body[mode].anchorY, body[mode].width,
				body[mode].height);

		markDirty(state.positions[0].x - face[mode].anchorX,
				state.positions[0].y - face[mode].anchorY,
				face[mode].width, face[mode].height);

		if (0 == weaponFirst)
			gameScreen.drawPlayerWeapon(screenX, screenY, weaponFrames[mode]);

		if (effectPhase > -1) {
			if (state.actions[0] == 25)
				gameScreen.drawAttackEffect(-1, effectPhase);
			else {
				int effectSlot = (effectPhase << 1)
						+ ((state.facing[0] >> 1) * 6);
				if (18 != effectSlot && state.facing[0] != 4)
					gameScreen.drawAttackEffect(-1, effectPhase);
			}
		}
		if (playerAura == 1) {
			int auraFrame = 3 + frameCounter % 3;
			drawViewRegion(effectImage, screenX - auraFrames[auraFrame].anchorX, screenY
					- auraFrames[auraFrame].anchorY + 3, auraFrames[auraFrame].width,
					auraFrames[auraFrame].height, auraFrames[auraFrame].srcX, auraFrames[auraFrame].srcY);
		}
		if (playerFxMode == 2) {
			byte imageIds[] = new byte[playerFxImageIds.length - playerFxFirst];
			System.arraycopy(playerFxImageIds, playerFxFirst, imageIds, 0,
					playerFxImageIds.length - playerFxFirst);
			drawFrames(attackFxFrames, imageIds, 1, screenX, screenY);
			markDirty(state.positions[0].x - attackFxFrames[0].anchorX,
					state.positions[0].y - attackFxFrames[0].anchorY,
					attackFxFrames[0].width, attackFxFrames[0].height);
		} else if (state.statusEffect != 0) {
			byte imageIds[] = new byte[playerFxImageIds.length - playerFxFirst];
			System.arraycopy(playerFxImageIds, playerFxFirst, imageIds, 0,
					playerFxImageIds.length - playerFxFirst);
			SpriteBounds rewardFrames[] = new SpriteBounds[playerFxSet.length
					- state.statusFrame];
			for (int i = 0; i < playerFxSet.length
					- state.statusFrame; i++)
				rewardFrames[i] = playerFxSet[state.statusFrame
						+ i];

			drawFrames(rewardFrames, imageIds, 1, screenX, screenY);
			markDirty(state.positions[0].x
					- playerFxSet[state.statusFrame].anchorX,
					state.positions[0].y
							- playerFxSet[state.statusFrame].anchorY,
					playerFxSet[state.statusFrame].width,
					playerFxSet[state.statusFrame].height);
		}
		// Same spark timing as units, but the player's spark uses frames 0 and 1 only.
		if (state.sparkShown != 0) {
			state.sparkTimer++;
			if (state.sparkTimer > 1) {
				state.sparkShown = 0;
				return;
			}
			int sparkFrame = state.sparkTimer;
			int sparkX = state.playerSparkPos.x - viewOrigin.x;
			int sparkY = state.playerSparkPos.y - viewOrigin.y;
			gameScreen.drawSpark(sparkFrame, sparkX, sparkY);
			markDirty(state.playerSparkPos.x
					- sparkFrames[sparkFrame].anchorX, state.playerSparkPos.y
					- sparkFrames[sparkFrame].anchorY,
					sparkFrames[sparkFrame].width, sparkFrames[sparkFrame].height);
		}
	}

	// runs the map scripts attached to the tiles of the given area
	private void runScripts(int left, int top, int cols, int rows) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// The bucket is the absolute tile x plus y masked with 7, the same key
				// addScriptNode uses; + binds tighter than &.
				int node = left + col + top + row & 7;
				while (scriptNodes[node].occupied != 0) {
					int x;
					int y;
					// A script's first two bytes hold its tile x and y; on a match the 16-bit
					// little-endian length in bytes 2 and 3 bounds the command list, which starts
					// at byte 4.
					if ((x = fieldMap.tileData[scriptNodes[node].scriptOffset] & 0xff) == left + col
							&& (y = fieldMap.tileData[scriptNodes[node].scriptOffset + 1] & 0xff) == top + row) {
						int offset = scriptNodes[node].scriptOffset;
						short length = (short) (fieldMap.tileData[offset + 2] & 0xff | (fieldMap.tileData[offset + 3] & 0xff) << 8);
						short end = (short) (length + 4);
						int pos = 4;
						// Each command's handler returns how many bytes it used, and execution
						// goes on until the position reaches length + 4.
						while ((pos += runScriptCommand(fieldMap.tileData[offset + pos], fieldMap.tileData[offset + pos + 1],
								fieldMap.tileData[offset + pos + 2], x, y)) < end) {
						}
						// Only the first script found for a tile runs.
						break;
					}
					node = scriptNodes[node].nextNode;
					// nextNode 0 ends a chain; bucket 0 is never a successor because overflow
					// nodes start at 8.
					if (0 == node)
						break;
				}
			}
		}
	}

	/**
	 * Command 0 holds a stage number counted from 1 and a unit kind. It spawns unit kind + 200 at
	 * the script's tile with no offset only in that stage, and uses 3 bytes. Any other opcode uses
	 * none.
	 */
	private int runScriptCommand(int op, int stageNumber, int unitKind, int x, int y) {
		switch (op) {
		case 0:
			if (stageIndex == stageNumber - 1)
				spawnUnit(unitKind + 200, x, y, 4);
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Puts a unit in the first free state slot among the active ones, or in the next slot after
	 * them. It sets position, facing and counters, takes sprites by type, and appends the slot to
	 * activeUnits.
	 */
	final void spawnUnit(int type, int x, int y, int dir) {
		byte[] spawnOffsetX = { 0, -56, 0, 56, 0 };
		byte[] spawnOffsetY = { 56, 0, -56, 0, 0 };
		int slot;
		// With no free slot among the first activeUnitCount entries, the loop ends at
		// activeUnitCount, the next unused slot.
		for (slot = 0; slot < activeUnitCount && 0 != gameStates[slot].inUse; slot++) {
		}
		gameStates[slot].inUse = 1;
		// Units start at the tile centre (x*27 + 12, y*27 + 20), pushed 56 pixels to the side
		// named by dir: 0 below, 1 left, 2 above, 3 right, 4 none. Both position entries are set
		// so the first erase matches the first draw.
		gameStates[slot].positions[0].x = gameStates[slot].positions[1].x = (short) (x * 27 + 12 + spawnOffsetX[dir]);
		gameStates[slot].positions[0].y = gameStates[slot].positions[1].y = (short) (y * 27 + 20 + spawnOffsetY[dir]);
		gameStates[slot].slideVector.y = 0;
		gameStates[slot].slideVector.x = 0;
		// facing = (dir*2 + 4) & 7, so dir 0 gives 4, 1 gives 6, 2 gives 0, 3 gives 2 and 4 gives
		// 4.
		byte facing = (byte) ((dir << 1) + 4 & 7);
		gameStates[slot].moveDir = facing;
		gameStates[slot].facings[1] = facing;
		gameStates[slot].facings[0] = facing;
		gameStates[slot].actionIds[1] = 0;
		gameStates[slot].actionIds[0] = 0;
		gameStates[slot].actionFrames[1] = 0;
		gameStates[slot].actionFrames[0] = 0;
		// A type 201 becomes type 203 unless randomRange(0, 2) returns 0.
		if (type == 201 && randomRange(0, 2) != 0)
			type = 203;
		gameStates[slot].unitType = (short) type;
		gameStates[slot].thinkTimer = 14;
		gameStates[slot].activated = 0;
		gameStates[slot].sparkKind = 0;
		gameStates[slot].knockbackTicks = 0;
		gameStates[slot].healCount = 0;
		gameStates[slot].specialFxOn = 0;
		gameStates[slot].attackFxPhase = 0;
		gameStates[slot].attackBonus = 0;
		gameStates[slot].defenseBonus = 0;
		gameStates[slot].attackBonusTime = 0;
		gameStates[slot].defenseBonusTime = 0;
		switch (type) {
		// Type 202 starts activated with a think timer of 15, then falls through to the monster
		// setup shared with 201 and 203.
		case 202:
			gameStates[slot].activated = 1;
			gameStates[slot].thinkTimer = 15;
		case 201:
		case 203: {
			int sheet;
			// Type 203 shares sheet 0 with type 201; stats use kind type - 201, so 0, 1 or 2.
			if (type == 203)
				sheet = 0;
			else
				sheet = type - 201;
			gameStates[slot].unitAnims = animTables[sheet];
			gameStates[slot].sheet = monsterImages[sheet];
			gameStates[slot].sprites = animFrames[sheet];
			initUnitStats(type - 201, slot);
			break;
		}
		// Any other type is a named unit: it may mark the stage boss as spawned, starts the
		// battle, loads the unit's data and frame sets, and switches to screen state 5.
		default:
			if (stages[stageIndex].bossId == type)
				bossSpawned = 1;
			battleStarted = 1;
			battleState = 1;
			lastSpawnId = (short) type;
			loadNpc(type);
			startTransition();
			redrawState = 1;
			screenState = 5;
			// initUnitStats reads spawnQueue[1] as a level bonus before spawnQueue[1] is set to 1
			// below.
			initUnitStats(4, slot);
			gameStates[slot].unitAnims = actorSprites;
			// The weapon image and body sheet are loaded only if not already present; frame sets 3
			// to 8 are loaded by body kind and weapon type every time.
			if (images[40 + npcInfo.weaponType] == null)
				images[40 + npcInfo.weaponType] = loadImage(charImages.getString(42 + npcInfo.weaponType));
			if (npcBodySheets[1] == null)
				npcBodySheets[1] = loadImage(charImages.getString(50 + (npcInfo.kind - 1)));
			animFrames[3] = loadFrames(68);
			animFrames[4] = loadFrames(70 + npcInfo.kind - 1);
			animFrames[5] = loadFrames(88 + (npcInfo.weaponType << 2));
			animFrames[6] = loadFrames(69);
			animFrames[7] = loadFrames(76 + npcInfo.kind - 1);
			animFrames[8] = loadFrames(90 + (npcInfo.weaponType << 2));
			gameStates[slot].sheet = state.iconImage;
			gameStates[slot].sprites = animFrames[2];
			spawnQueue[1] = 1;
			break;
		}
		activeUnits[activeUnitCount] = (short) slot;
		activeUnitCount++;
		// Every spawn counts in activeUnitCount, but type 202 is left out of mobileUnitCount.
		if (type != 202)
			mobileUnitCount++;
	}

	/**
	 * Sets level, attack, defence and HP for a new unit: kind 4 is a named unit scaled from its
	 * own data, kinds 0 to 2 are monsters levelled around the player.
	 */
	private void initUnitStats(int kind, int slot) {
		int[] attackPercent = { 100, 100, 150 };
		int[] attackBase = { 3, 2, 3 };
		int[] hpBase = { 7, 5, 7 };
		if (kind == 4) {
			gameStates[slot].level = (short) (state.level + spawnQueue[1]);
			// Named units get a fifth extra: attack 10 at level 5 gives (10 + 4) * 6 / 5 = 16, and
			// HP rises 3 per level above 1.
			gameStates[slot].attack = (short) ((npcInfo.attack + gameStates[slot].level - 1) * 6 / 5);
			gameStates[slot].defense = (short) ((npcInfo.defense + gameStates[slot].level - 1) * 6 / 5);
			gameStates[slot].maxHp = gameStates[slot].hp = (short) (npcInfo.hp + (gameStates[slot].level - 1) * 3);
			return;
		}
		if (state.level < 21) {
			int level;
			// Below player level 21, a monster's level is the player's plus randomRange(0, 5) - 2,
			// never below 1. Higher bands use randomBelow(9) - 3 and randomBelow(16) - 5 with no
			// lower clamp.
			gameStates[slot].level = (level = state.level + randomRange(0, 5) - 2) > 0 ? (short) level : (short) 1;
		} else if (state.level < 41) {
			gameStates[slot].level = (short) (state.level + randomBelow(9) - 3);
		} else {
			gameStates[slot].level = (short) (state.level + randomBelow(16) - 5);
		}
		// Kind 2 at level 10 gets attack (3 + 10) * 150 / 100 = 19 and HP 7 + 30 = 37; defence is
		// always level - 1.
		gameStates[slot].attack = (short) ((attackBase[kind] + gameStates[slot].level) * attackPercent[kind] / 100);
		gameStates[slot].defense = (short) (gameStates[slot].level - 1);
		gameStates[slot].maxHp = gameStates[slot].hp = (short) (hpBase[kind] + 3 * gameStates[slot].level);
	}

	/**
	 * Empties the unit list and clears the in-use flag of all 7 state slots, creating any slot
	 * that does not exist yet.
	 */
	private static void resetUnits() {
		activeUnitCount = 0;
		mobileUnitCount = 0;
		for (int i = 0; i < 7; i++) {
			if (gameStates[i] == null)
				gameStates[i] = new GameState();
			gameStates[i].inUse = 0;
		}
	}

	// marks the walkable part of a 7x7 cell reachable from the given position
	private void floodFillCell(int left, int top, int px, int py) {
		// The start tile is clamped into the 7x7 area, so a player standing outside it still
		// floods from the nearest edge tile.
		int startX = px / 27;
		int startY = py / 27;
		if (startX < left)
			startX = left;
		else if (startX > left + 6)
			startX = left + 6;
		if (startY < top)
			startY = top;
		else if (startY > top + 6)
			startY = top + 6;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				roomReach[i][j] = 0;
		// roomReach is indexed [x][y]: blocked tiles (flag bit 1) become -1, unreachable open
		// tiles stay 0 and reached tiles become 1. The start tile is marked 1 even when it is
		// blocked.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				int tile = left + i + (top + j) * fieldMap.mapSize.tilesWide;
				if ((fieldMap.tileData[fieldMap.flagLayer + tile] & 1) != 0)
					roomReach[i][j] = -1;
			}
		}
		floodFrom(startX - left, startY - top);
	}

	/**
	 * Recursive four-way fill over roomReach, at most 49 levels deep: it marks the tile 1 and
	 * recurses into in-range neighbours still 0, while -1 and 1 stop it.
	 */
	private void floodFrom(int x, int y) {
		byte[] stepX = { 0, -1, 0, 1 };
		byte[] stepY = { 1, 0, -1, 0 };
		roomReach[x][y] = 1;
		for (int i = 0; i < 4; i++) {
			if (x + stepX[i] > -1 && x + stepX[i] < 7 && y + stepY[i] > -1 && y + stepY[i] < 7
					&& 0 == roomReach[x + stepX[i]][y + stepY[i]])
				floodFrom(x + stepX[i], y + stepY[i]);
		}
	}

	final void loadCells(int level) {
		// One cell per 7x7 block, so a 21x14 map has 3 * 2 = 6 cells.
		int count = fieldMap.mapSize.tilesWide / 7 * (fieldMap.mapSize.tilesHigh / 7);
		byte[] data = loadDataFile(level - 1);
		// Records are 19 bytes after a 20-byte header, with one block of count records per stage:
		// 6 cells in stage index 2 start at 20 + 6*2*19 = 248.
		int pos = 20 + count * stageIndex * 19;
		for (int i = 0; i < count; i++) {
			if (cells[i] == null)
				cells[i] = new Cell();
			cells[i].exits[0] = unsignedByte(data[pos]);
			cells[i].exits[1] = unsignedByte(data[pos + 1]);
			cells[i].exits[2] = unsignedByte(data[pos + 2]);
			cells[i].exits[3] = unsignedByte(data[pos + 3]);
			cells[i].spawnLimit = unsignedByte(data[pos + 4]);
			cells[i].wave1Type = unsignedByte(data[pos + 5]);
			cells[i].wave1Count = unsignedByte(data[pos + 6]);
			cells[i].wave2Type = unsignedByte(data[pos + 7]);
			cells[i].wave2Count = unsignedByte(data[pos + 8]);
			cells[i].wave3Type = unsignedByte(data[pos + 9]);
			cells[i].wave3Count = unsignedByte(data[pos + 10]);
			cells[i].wave4Type = unsignedByte(data[pos + 11]);
			cells[i].wave4Count = unsignedByte(data[pos + 12]);
			cells[i].wave5Type = unsignedByte(data[pos + 13]);
			cells[i].wave5Count = unsignedByte(data[pos + 14]);
			cells[i].wave6Type = unsignedByte(data[pos + 15]);
			cells[i].wave6Count = unsignedByte(data[pos + 16]);
			cells[i].npcId = unsignedByte(data[pos + 17]);
			cells[i].eventFlags = unsignedByte(data[pos + 18]);
			pos += 19;
		}
	}

	/**
	 * Player tile is x / 27 and (y - 6) / 27, so y is measured 6 pixels above the sprite position.
	 */
	static void updatePlayerTile() {
		state.tilePositions[0].x = (short) (state.positions[0].x / 27);
		state.tilePositions[0].y = (short) ((state.positions[0].y - 6) / 27);
	}

	private static void clearTileMap() {
		if (fieldMap != null)
			fieldMap.clearPixels();
	}

	/**
	 * Reads a map file into a new SpriteCache, widening every byte to an unsigned short. It
	 * computes layer offsets and indexes map scripts into the static script table. The stored
	 * offsets point into this map's tileData, so runScripts is only correct once the result is the
	 * current fieldMap.
	 */
	final SpriteCache loadMap(int index) {
		SpriteCache map = new SpriteCache();
		clearTileMap();
		byte[] data = ResourceLoader.readResource(new StringBuffer().append("/").append(mapDataFiles.getString(index - 1)).toString());
		int length = data.length;
		map.tileData = new short[length];
		for (int i = 0; i < length; i++)
			map.tileData[i] = (short) (data[i] & 0xff);
		if (map.mapSize == null)
			map.mapSize = new ShortTriple();
		// Three header bytes give width, height and the extra header length; four layers of
		// width*height entries follow in the order ground, object, item, flag.
		map.mapSize.tilesWide = map.tileData[0];
		map.mapSize.tilesHigh = map.tileData[1];
		map.mapSize.extraHeaderLength = map.tileData[2];
		int ground = 3 + map.mapSize.extraHeaderLength;
		map.groundLayer = ground;
		// For a 20x14 map with no extra header: ground at 3, objects at 283, items at 563, flags
		// at 843, and the optional script section from 1123.
		int layerSize = map.mapSize.tilesHigh * map.mapSize.tilesWide;
		int objects = ground + layerSize;
		map.objectLayer = objects;
		int items = objects + layerSize;
		map.itemLayer = items;
		int flags = items + layerSize;
		map.flagLayer = flags;
		resetScriptNodes();
		int pos = flags + layerSize;
		if (length > pos) {
			// The script section is a count byte and two skipped bytes, then records of x, y, a
			// 16-bit little-endian size and size bytes of commands.
			short scripts = map.tileData[pos++];
			pos += 2;
			for (int i = 0; i < scripts; i++) {
				short x = map.tileData[pos];
				short y = map.tileData[pos + 1];
				int size = map.tileData[pos + 2] & 0xff | map.tileData[pos + 3] << 8 & 0xff00;
				addScriptNode(pos, x, y);
				pos = pos + 4 + size;
			}
		}
		return map;
	}

	/**
	 * Frees all 50 script nodes; nodes 0 to 7 are buckets, so overflow allocation restarts at 8.
	 */
	private static void resetScriptNodes() {
		nextScriptNode = 8;
		for (int i = 0; i < 50; i++) {
			if (scriptNodes[i] == null)
				scriptNodes[i] = new Record();
			scriptNodes[i].occupied = 0;
		}
	}

	// the first eight nodes are hash buckets keyed by (x + y) & 7, overflow is chained after them
	private static void addScriptNode(int offset, int x, int y) {
		// Scripts at (3,5) and (1,7) both hash to 0: the first fills bucket 0 and the second takes
		// node 8, linked from bucket 0.
		int node = x + y & 7;
		if (scriptNodes[node] == null)
			scriptNodes[node] = new Record();
		if (scriptNodes[node].occupied != 0) {
			for (; scriptNodes[node].nextNode != 0; node = scriptNodes[node].nextNode) {
			}
			scriptNodes[nextScriptNode].occupied = 1;
			scriptNodes[nextScriptNode].scriptOffset = offset;
			scriptNodes[nextScriptNode].nextNode = 0;
			scriptNodes[node].nextNode = nextScriptNode++;
			return;
		}
		scriptNodes[node].occupied = 1;
		scriptNodes[node].scriptOffset = offset;
		scriptNodes[node].nextNode = 0;
	}

	/**
	 * Prepares the view for a new camera position. It resets room objects, builds the background
	 * buffer and the tile-image cache in two passes, then fills the spawn queue and exit spawn
	 * points for the active 7x7 cell, runs that room's scripts and marks the whole view dirty.
	 */
	final void buildMapView(int cols, int rows, int left, int top, int skipItems) {
		// Drawing is pointed at bufferGraphics while the background is built, and back at graphics
		// before returning.
		ClipCanvas.captureGraphics(bufferGraphics);
		breakableCount = 0;
		for (int i = 0; i < breakables.length; i++) {
			if (breakables[i] == null)
				breakables[i] = new ItemSlot();
			breakables[i].present = 0;
		}
		for (int i = 0; i < 3; i++) {
			if (missiles[i] == null)
				missiles[i] = new AnimInfo();
			missiles[i].flying = 0;
		}
		pickupCount = 0;
		for (int i = 0; i < 10; i++) {
			if (pickups[i] == null)
				pickups[i] = new Frame();
			pickups[i].dropId = 0;
		}
		// viewOrigin is the map pixel at the view's top-left, camera tile * 27 plus gridOffset.
		viewOrigin.x = (short) (cameraX * 27 + gridOffset.x);
		viewOrigin.y = (short) (cameraY * 27 + gridOffset.y);
		roomCoords.x = (short) (cameraX / 7);
		roomCoords.y = (short) (cameraY / 7);
		// Pass 0 gives image slots to every ground and object id in view and paints them into the
		// buffer. Pass 1 discards those images and gives slots only to bit-2 objects and items,
		// the images drawTileObjects and item drawing need later.
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int i = 0; i < 240; i++)
				viewTileSlots[i] = 0;
			images[4] = null;
			if (viewTileImages != null) {
				for (int i = 0; i < viewTileImages.length; i++)
					viewTileImages[i] = null;
				viewTileImages = null;
				collectGarbage();
			}
			int row;
			for (row = 0; row < rows; row++) {
				int base = (top + row) * fieldMap.mapSize.tilesWide + left;
				for (int col = 0; col < cols; col++) {
					if (pass != 0) {
						if ((fieldMap.tileData[fieldMap.flagLayer + base + col] & 2) != 0
								&& fieldMap.tileData[fieldMap.objectLayer + base + col] != 0
								&& 0 == viewTileSlots[fieldMap.tileData[fieldMap.objectLayer + base + col] - 1]) {
							count++;
							viewTileSlots[fieldMap.tileData[fieldMap.objectLayer + base + col] - 1] = (short) count;
						}
						if (fieldMap.tileData[fieldMap.itemLayer + base + col] != 0) {
							// An item id takes two consecutive slots, for ids t and t + 1.
							if (0 == viewTileSlots[fieldMap.tileData[fieldMap.itemLayer + base + col] - 1]) {
								count++;
								viewTileSlots[fieldMap.tileData[fieldMap.itemLayer + base + col] - 1] = (short) count;
								count++;
								viewTileSlots[fieldMap.tileData[fieldMap.itemLayer + base + col]] = (short) count;
							}
							// With skipItems set, items are removed from the map instead of
							// becoming breakables.
							if (skipItems != 0) {
								fieldMap.tileData[fieldMap.itemLayer + base + col] = 0;
							} else {
								// The breakables array doubles when full.
								if (breakables.length <= breakableCount) {
									ItemSlot[] grown = new ItemSlot[breakables.length * 2];
									System.arraycopy(breakables, 0, grown, 0, breakables.length);
									breakables = grown;
								}
								if (breakables[breakableCount] == null)
									breakables[breakableCount] = new ItemSlot();
								breakables[breakableCount].present = 1;
								breakables[breakableCount].tilePos.x = (short) (left + col);
								breakables[breakableCount].tilePos.y = (short) (top + row);
								breakables[breakableCount].pixelPos.x = (short) (breakables[breakableCount].tilePos.x * 27 + 12);
								breakables[breakableCount].pixelPos.y = (short) (breakables[breakableCount].tilePos.y * 27 + 20);
								breakables[breakableCount].tileId = fieldMap.tileData[fieldMap.itemLayer + base + col];
								switch (breakables[breakableCount].tileId) {
								// Item ids 101 and 113 get 41 hit points, all others 21.
								case 101:
								case 113:
									breakables[breakableCount].hp = 41;
									break;
								default:
									breakables[breakableCount].hp = 21;
									break;
								}
								breakables[breakableCount].breakTimer = 0;
								breakables[breakableCount].imageSlot = viewTileSlots[fieldMap.tileData[fieldMap.itemLayer + base + col] - 1];
								breakables[breakableCount].hitSparkTimer = 0;
								breakableCount++;
							}
						}
					} else {
						if (fieldMap.tileData[fieldMap.groundLayer + base + col] != 0
								&& 0 == viewTileSlots[fieldMap.tileData[fieldMap.groundLayer + base + col] - 1]) {
							count++;
							viewTileSlots[fieldMap.tileData[fieldMap.groundLayer + base + col] - 1] = (short) count;
						}
						if (fieldMap.tileData[fieldMap.objectLayer + base + col] != 0
								&& 0 == viewTileSlots[fieldMap.tileData[fieldMap.objectLayer + base + col] - 1]) {
							count++;
							viewTileSlots[fieldMap.tileData[fieldMap.objectLayer + base + col] - 1] = (short) count;
						}
					}
				}
			}
			if (viewTileImages != null) {
				int length = viewTileImages.length;
				for (; row < length; row++)
					viewTileImages[0] = null;
				viewTileImages = null;
			}
			collectGarbage();
			viewTileImages = new Image[count];
			// viewTileSlots covers 15 sets of 16 ids. Id 20 uses index 19, so set 1, image 4, and
			// the name is tileImages entry 1 followed by "_04"; numbers from 10 on get no leading
			// zero.
			for (int tileSet = 0; tileSet < 15; tileSet++) {
				int first = tileSet << 4;
				for (int i = 0; i < 16; i++) {
					if (viewTileSlots[first + i] != 0)
						viewTileImages[viewTileSlots[first + i] - 1] = loadImage(new StringBuffer()
								.append(tileImages.getString(0 + tileSet)).append("_").append(i >= 9 ? "" : "0")
								.append(i + 1).toString());
				}
			}
			ClipCanvas.captureGraphics(bufferGraphics);
			if (0 == pass) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						int tile = (top + r) * fieldMap.mapSize.tilesWide + left + c;
						int ground;
						if (fieldMap.tileData[fieldMap.groundLayer + tile] != 0
								&& (ground = viewTileSlots[fieldMap.tileData[fieldMap.groundLayer + tile] - 1] - 1) >= 0)
							drawToBuffer(viewTileImages[ground], 0, 0, c * 27, r * 27, 27, 27);
						int object;
						if (fieldMap.tileData[fieldMap.objectLayer + tile] != 0
								&& (object = viewTileSlots[fieldMap.tileData[fieldMap.objectLayer + tile] - 1] - 1) >= 0)
							drawToBuffer(viewTileImages[object], 0, 0, c * 27, r * 27, 27, 27);
					}
				}
			}
		}
		images[4] = null;
		// In screen state 4 before roomAnimFrame reaches 7, only the background is rebuilt and the
		// room setup below is skipped.
		if (screenState == 4 && roomAnimFrame < 7) {
			ClipCanvas.captureGraphics(graphics);
			return;
		}
		byte[] edgeOffsetX = { 0, 0, 0, 6 };
		byte[] edgeOffsetY = { 6, 0, 0, 0 };
		byte[] outsideStep = { 1, -1, -1, 1 };
		// The active cell is the one holding tile camera + 4 on each axis, the centre of the 9x9
		// view: camera (8, 1) gives column 12/7 = 1, row 5/7 = 0.
		activeCell = (short) ((cameraY + 4) / 7 * (fieldMap.mapSize.tilesWide / 7) + (cameraX + 4) / 7);
		resetUnits();
		for (int i = 0; i < 14; i++)
			spawnQueue[i] = 0;
		// The six (type, count) waves of the cell fill spawnQueue[0] to [11] unless skipItems is
		// set, in which case the queue stays empty.
		if (0 == skipItems) {
			spawnQueue[0] = cells[activeCell].wave1Type;
			spawnQueue[1] = cells[activeCell].wave1Count;
			spawnQueue[2] = cells[activeCell].wave2Type;
			spawnQueue[3] = cells[activeCell].wave2Count;
			spawnQueue[4] = cells[activeCell].wave3Type;
			spawnQueue[5] = cells[activeCell].wave3Count;
			spawnQueue[6] = cells[activeCell].wave4Type;
			spawnQueue[7] = cells[activeCell].wave4Count;
			spawnQueue[8] = cells[activeCell].wave5Type;
			spawnQueue[9] = cells[activeCell].wave5Count;
			spawnQueue[10] = cells[activeCell].wave6Type;
			spawnQueue[11] = cells[activeCell].wave6Count;
		}
		spawnPointCount = 0;
		// The room starts one past a multiple of 7: cameraX 6 gives (6 + 2) / 7 * 7 + 1 = 8.
		int cellLeft = (cameraX + 2) / 7 * 7 + 1;
		int cellTop = (cameraY + 2) / 7 * 7 + 1;
		mapRenderer.floodFillCell(cellLeft, cellTop, state.positions[0].x, state.positions[0].y);
		// For each open exit, the room's edge is scanned: side 0 is the bottom row, 1 the left
		// column, 2 the top row and 3 the right column; outsideStep moves one tile out through
		// that edge.
		for (int side = 0; side < 4; side++) {
			if (cells[activeCell].exits[side] != 0) {
				int edgeX = cellLeft + edgeOffsetX[side];
				int edgeY = cellTop + edgeOffsetY[side];
				for (int i = 0; i < 7; i++) {
					if ((side & 1) != 0) {
						// An edge tile becomes a spawn point when the player can reach it, it
						// holds no item, and the tile just outside is neither blocked (flag bit 1)
						// nor holds an item.
						if (roomReach[edgeX - cellLeft][i] == 1) {
							int tile = edgeX + (edgeY + i) * fieldMap.mapSize.tilesWide;
							if (0 == fieldMap.tileData[fieldMap.itemLayer + tile]) {
								int outside = tile + outsideStep[side];
								if ((fieldMap.tileData[fieldMap.flagLayer + outside] & 1) == 0
										&& fieldMap.tileData[fieldMap.itemLayer + outside] == 0) {
									if (spawnPoints[spawnPointCount] == null)
										spawnPoints[spawnPointCount] = new CharTriple();
									spawnPoints[spawnPointCount].spawnX = (char) edgeX;
									spawnPoints[spawnPointCount].spawnY = (char) (edgeY + i);
									spawnPoints[spawnPointCount].spawnSide = (char) side;
									spawnPointCount++;
								}
							}
						}
					} else if (roomReach[i][edgeY - cellTop] == 1) {
						int tile = edgeX + i + edgeY * fieldMap.mapSize.tilesWide;
						if (0 == fieldMap.tileData[fieldMap.itemLayer + tile]) {
							int outside = tile + outsideStep[side] * fieldMap.mapSize.tilesWide;
							if ((fieldMap.tileData[fieldMap.flagLayer + outside] & 1) == 0
									&& fieldMap.tileData[fieldMap.itemLayer + outside] == 0) {
								if (spawnPoints[spawnPointCount] == null)
									spawnPoints[spawnPointCount] = new CharTriple();
								spawnPoints[spawnPointCount].spawnX = (char) (edgeX + i);
								spawnPoints[spawnPointCount].spawnY = (char) edgeY;
								spawnPoints[spawnPointCount].spawnSide = (char) side;
								spawnPointCount++;
							}
						}
					}
				}
			}
		}
		// A room entered with skipItems shows its door arrows after a 5-tick delay instead of
		// running its scripts.
		if (skipItems != 0) {
			roomPhase = 1;
			roomPhaseTimer = 5;
		} else {
			mapRenderer.runScripts(cameraX / 7 * 7 + 1, cameraY / 7 * 7 + 1, 7, 7);
		}
		// Every view tile is marked dirty so the first drawScene repaints the whole view from the
		// new buffer.
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				dirtyTiles[i][j] = 1;
		ClipCanvas.captureGraphics(graphics);
	}

	/**
	 * Sets up one story line from messageTable at storyRanges[0] + line. Lines in the section that
	 * matches prologueFlag (before storyRanges[1] without it, from there on with it) go to dialog
	 * boxes; the other lines are either the completion summary or a narration page with a
	 * portrait.
	 */
	final void loadStoryLine(int line) {
		char[] digits = new char[10];
		String text = messageTable.getString(storyRanges[0] + line);
		if (prologueFlag == 0 && line < storyRanges[1] - storyRanges[0]
				|| prologueFlag != 0 && line >= storyRanges[1] - storyRanges[0]) {
			playSound(0);
			// A text not starting with a digit is speech: in the prologue even lines use box 0
			// with a "[Master] " prefix, while other lines use box 1 with the player's name in
			// brackets.
			if (text.charAt(0) <= '/' || text.charAt(0) >= ':') {
				if (prologueFlag != 0 && 0 == (line & 1))
					storyPhase = 0;
				else
					storyPhase = 1;
				menuHints[storyPhase] = "";
				String lineText;
				if (prologueFlag != 0 && 0 == (line & 1))
					lineText = new StringBuffer().append("[Master] ").append(text).toString();
				else
					lineText = new StringBuffer().append("[").append(state.playerName).append("] ").append(text).toString();
				dialogTexts[storyPhase] = lineText;
				storyOffsets[storyPhase] = 0;
				return;
			}
			menuHints[0] = "";
			String lineText;
			// Otherwise the text starts with a scene number ended by '|': "12|Hi" gives scene 12,
			// text "Hi" and lineWidth 5 - 2 = 3, which counts the '|'. The text needs a '|' within
			// its first 10 characters or at least 10 characters, since charAt is read up to index
			// 9.
			if (0 != storyNumber || line != 2) {
				int separator;
				for (separator = 0; separator < 10; separator++) {
					if (text.charAt(separator) == '|') {
						digits[separator] = '\0';
						break;
					}
					digits[separator] = text.charAt(separator);
				}
				storyScene = parseDigits(digits);
				lineWidth = text.length() - separator;
				lineText = text.substring(separator + 1, text.length());
			} else {
				storyScene = 0;
				lineText = getPlayerLine(1);
			}
			dialogTexts[0] = lineText;
			storyPhase = 0;
			storyOffsets[0] = 0;
		} else {
			if (line == storyRanges[2] - storyRanges[0]) {
				int missions = 0;
				int hidden = 0;
				int endings = 0;
				// Mission clears are bits area*5 + stage across 45 areas of 5 stages, 225 bits in
				// all.
				for (int i = 0; i < 225; i++) {
					if ((clearedMissions[i >> 5] & 1 << (i & 0x1f)) != 0L)
						missions++;
				}
				for (int i = 0; i < 45; i++) {
					if (i < 24 && (endingsSeen & 1 << i) != 0)
						endings++;
					// For areas whose bit in the 45-bit mask is clear, all five stage bits count
					// toward the hidden-mission total.
					if (0L == (0x1fef64ff7e6fL & 1L << i)) {
						for (int j = 0; j < 5; j++) {
							int bit = i * 5 + j;
							if ((clearedMissions[bit >> 5] & 1 << (bit & 0x1f)) != 0L)
								hidden++;
						}
					}
				}
				// Each rate is a whole percent of a fixed total (102 missions, 18 hidden, 24
				// endings, 44 warriors), so 51 missions show 50 %. The overall figure is the sum
				// of the four rates shifted right by 2, i.e. their average.
				int missionRate = missions * 100 / 102;
				int hiddenRate = hidden * 100 / 18;
				int endingRate = endings * 100 / 24;
				int warriorRate = generalCount * 100 / 44;
				textLines[0][0] = "Mission";
				textLines[0][1] = "Accomplished";
				textLines[0][2] = new StringBuffer().append("").append(missionRate).append(" %").toString();
				textLines[0][3] = "Hidden Mission";
				textLines[0][4] = "Accomplished";
				textLines[0][5] = new StringBuffer().append("").append(hiddenRate).append(" %").toString();
				textLines[0][6] = "Ending Collected";
				textLines[0][7] = new StringBuffer().append("").append(endingRate).append(" %").toString();
				textLines[0][8] = "Warrior Collected";
				textLines[0][9] = new StringBuffer().append("").append(warriorRate).append(" %").toString();
				textLines[0][10] = "Total Accomplished";
				textLines[0][11] = new StringBuffer().append("")
						.append(missionRate + hiddenRate + endingRate + warriorRate >> 2).append(" %").toString();
				lineCounts[0] = 11;
				storyPhase = 1;
				storyOffsets[0] = screenSize.y;
				creditsTopLine[0] = 0;
				return;
			}
			playSound(2);
			menuHints[1] = "";
			menuHints[0] = "";
			int separator;
			char portrait;
			if (prologueFlag != 0) {
				separator = -1;
				if (line != 0)
					portrait = 10;
				else
					portrait = 1;
			} else if (0 != storyNumber || line != 5) {
				for (separator = 0; separator < 10; separator++) {
					if (text.charAt(separator) == '|') {
						digits[separator] = '\0';
						break;
					}
					digits[separator] = text.charAt(separator);
				}
				portrait = (char) (parseDigits(digits) - 1);
			} else {
				portrait = 0;
				separator = -1;
				text = getPlayerLine(0);
			}
			// Text after the separator is wrapped at width 200; separator -1 keeps the whole text.
			wrapText(text.substring(separator + 1, text.length()).getBytes(), 200, 0);
			images[35] = loadImage(uiImages.getString(2 + portrait));
			storyOffsets[0] = screenSize.y;
			storyOffsets[0] = 230;
			creditsTopLine[0] = 0;
			storyPhase = 0;
			creditsTick = 0;
		}
	}

	/**
	 * Ends a stage. A clear raises the stage's mastery and records area and mission bits. A story
	 * ending, or any failure, picks an ending, reward and hidden mission and starts the story; a
	 * plain clear shows the stage-over dialog. Both then add gold and save.
	 */
	final void finishStage(int cleared) {
		int[] listByEnding = { 0, 0, 0, 0, 0, 0, 11, 8, 0, 15, 15, 20, 17, 19, 19, 0, 30, 22, 35, 38, 39, 33, 33, 44 };
		if (cleared != 0) {
			// Mastery rises 5 per clear and is capped at 100.
			state.masteries[stages[stageIndex].masteryIndex - 1] += 5;
			if (state.masteries[stages[stageIndex].masteryIndex - 1] > 100)
				state.masteries[stages[stageIndex].masteryIndex - 1] = 100;
			areaFlags |= 1L << areaIds[selectedArea] - 1;
			// Area 3, stage index 1 sets mission bit (3 - 1) * 5 + 1 = 11, which is word 0, bit
			// 11.
			int bit = (areaIds[selectedArea] - 1) * 5 + stageIndex;
			clearedMissions[bit >> 5] |= (long) (1 << (bit & 0x1f));
		}
		currentArea = (byte) areaIds[selectedArea];
		// Ending codes are stored plus 200; a cleared stage whose clear code is below 200 takes
		// the plain stage-over path instead.
		if (stages[stageIndex].clearEnding >= 200 || cleared == 0) {
			int ending;
			if (cleared != 0)
				ending = stages[stageIndex].clearEnding - 200;
			else
				ending = stages[stageIndex].failEnding - 200;
			redrawState = 1;
			stopSoundAll();
			gameScreen.drawField(2);
			activeList = menuTitles;
			letterCursor = 0;
			// Ending 3 counts as seen only while item 502 is held.
			if (ending != 3 || 0 != findInventory(502))
				endingsSeen |= 1 << ending;
			// Ending 0 picks the job whose mastery sum is highest (1; 0 + 15; 2 + 10 + 14), with
			// ties going to the earlier job, and a rank (best - 20) / 10 clamped to 0 to 8, so a
			// best of 95 gives rank 7.
			if (0 == ending) {
				int job = 0;
				int best = state.masteries[1];
				if (state.masteries[0] + state.masteries[15] > best) {
					best = state.masteries[0] + state.masteries[15];
					job = 1;
				}
				if (state.masteries[2] + state.masteries[10] + state.masteries[14] > best) {
					best = state.masteries[2] + state.masteries[10] + state.masteries[14];
					job = 2;
				}
				int rank;
				if ((rank = (best - 20) / 10) > 8)
					rank = 8;
				else if (rank < 0)
					rank = 0;
				state.endingJob = (short) job;
				state.endingRank = (short) rank;
			}
			// The next area comes from the ending; area 0 wipes all 22 masteries.
			currentArea = (byte) listByEnding[ending];
			if (0 == currentArea) {
				for (int i = 0; i < 22; i++)
					state.masteries[i] = 0;
			}
			// Ending 2 always gives item 502; otherwise there is a 1 in 10 chance of item 101 +
			// tier + 5 * randomBelow(20), with tier = level / 20 capped at 4, so level 45 and a
			// roll of 3 give 118.
			if (ending == 2)
				rewardItemId = 502;
			else if (randomBelow(10) != 0)
				rewardItemId = 0;
			else
				rewardItemId = (short) (101
						+ (state.level / 20 > 4 ? 4 + 5 * randomBelow(20) : state.level / 20 + 5 * randomBelow(20)));
			int free = 0;
			hiddenMissionId = 0;
			// One unrevealed hidden mission is picked uniformly: pick is drawn among the free bits
			// and the loop stops at the pick-th clear bit.
			for (int i = 0; i < 45; i++) {
				if (0L == (revealedMissions & 1L << i))
					free++;
			}
			if (free != 0) {
				int pick = randomBelow(free);
				int seen = 0;
				for (int i = 0; i < 45; i++) {
					if (0L == (revealedMissions & 1L << i)) {
						if (pick == seen) {
							revealedMissions |= 1L << i;
							hiddenMissionId = (short) (i + 1);
							break;
						}
						seen++;
					}
				}
			}
			// A reward that addItem cannot place is dropped, so the ending shows none.
			if (rewardItemId != 0 && 0 == addItem(rewardItemId, 1))
				rewardItemId = 0;
			startStory(ending, 1);
		} else {
			showStageOver();
			stageCleared = 1;
			dialogKind = 2;
			startDialog();
		}
		if (generalCount != 0)
			state.warriorBonus = 1;
		// Gold is rewardLevel * 150, doubled when aimAssist is 0: level 3 gives 450 or 900.
		state.gold += stages[stageIndex].rewardLevel * 150 * (1 + (aimAssist ^ 1));
		saveGame();
		subState = 0;
		changeState();
	}

	final void showStageOver() {
		battleState = 2;
		screenState = 5;
		startTransition();
		redrawState = 1;
	}

	/**
	 * Fills the three experience-bar marks for the result screen and applies the gain. Mark 0 is
	 * the current percentage, marks 1 and 2 are the level and percentage reached without and with
	 * the time bonus; only the second pass changes experience.
	 */
	static void computeExp() {
		int[] levelExp = mainScreen.levelUpExp();
		state.points += state.killCount;
		expBarMarks[0] = (short) (state.exp * 100L / levelExp[0]);
		for (int pass = 0; pass < 2; pass++) {
			// The second pass scales the kill count by time left: limit 300, elapsed 120 and 40
			// kills add (180 / 30 + 1) * 40 / 20 = 14 kills.
			if (pass != 0 && elapsedSeconds < stages[stageIndex].timeLimit)
				state.killCount += ((stages[stageIndex].timeLimit - elapsedSeconds) / (stages[stageIndex].timeLimit / 10) + 1)
						* state.killCount / 20;
			// Shift precedence gives killCount << (1 + (aimAssist ^ 1)), so the gain is double the
			// kills, or four times them when aimAssist is 0.
			int gain = state.killCount << 1 + (aimAssist ^ 1);
			int total = 0;
			int lvl = 0;
			// Walks at most ten levels of the levelExp table. If experience plus gain reaches the
			// sum of all ten, no mark is set and nothing is applied.
			while (lvl < 10) {
				total += levelExp[lvl];
				if (state.exp + gain >= total) {
					lvl++;
					continue;
				}
				// rest is experience into level lvl: exp 50 plus gain 80 against levels of 100 and
				// 200 gives rest 30 and mark 30 * 100 / 200 + 100 = 115. The mark is at least lvl
				// * 100 + 1 so the bar always moves into the level.
				int rest = levelExp[lvl] - total + state.exp + gain;
				expBarMarks[pass + 1] = (short) (rest * 100 / levelExp[lvl] + lvl * 100);
				if (expBarMarks[pass + 1] < lvl * 100 + 1)
					expBarMarks[pass + 1] = (short) (lvl * 100 + 1);
				if (pass == 1)
					addExperience(gain);
				if (pass == 1)
					state.exp = rest;
				break;
			}
		}
		expBarStep = 0;
	}

	/**
	 * One field tick. All of last tick's sprites are erased first, while the index-1 data still
	 * match what was drawn. Then input sets direction, action or item use, the player advances one
	 * frame with movement and hit checks, and units, projectiles and pickups update unless a skill
	 * freezes the world.
	 */
	final void updatePlayer() {
		byte[] buffDivisor = { 20, 20, 25 };
		byte[] hitFrame = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, 5, 5 };
		int dir = -1;
		int action = 0;
		int updateWorld = 1;
		int dx = 0;
		int dy = 0;
		eraseItemSparks();
		erasePlayer();
		eraseActors();
		erasePickups();
		erasePlayerEffect();
		eraseTopHud();
		updateItemEffect();
		if (roomPhase == 1)
			eraseDoorIcons();
		// lastKey gives the direction held; the game action codes -1 to -4 and the number keys 2,
		// 4, 6 and 8 map to directions 4, 2, 6 and 0.
		switch (lastKey) {
		case -4:
		case KEY_NUM6:
			dir = 6;
			break;
		case -3:
		case KEY_NUM4:
			dir = 2;
			break;
		case -2:
		case KEY_NUM8:
			dir = 0;
			break;
		case -1:
		case KEY_NUM2:
			dir = 4;
			break;
		default:
			break;
		}
		switch (pendingKey) {
		// Key -7 stops sound and opens the in-game menu with its images.
		case -7: {
			if (SoundHandler.sound != null) {
				playSound(-1);
				stopSoundAll();
			}
			resetMenus();
			fieldMenu.menuPage = 1;
			fieldMenu.menuDirty = 0;
			menuState[0] = 10;
			menuState[2] = 0;
			menuState[1] = 0;
			menuCount = 7;
			activeList = menuPrompts;
			redrawState = 1;
			images[10] = loadImage(uiImages.getString(59));
			images[17] = loadImage(uiImages.getString(27));
			break;
		}
		case -5:
		case KEY_NUM5:
			action = 3;
			break;
		case KEY_POUND:
		case KEY_STAR:
			// A quick-slot item is used only when no item effect is running and the action is
			// below 10. Ids above 9 are thrown and also need an action of 0 or 1, otherwise the
			// use is cancelled.
			if (0 == spriteData.effectId && state.actions[0] < 10) {
				spriteData.effectId = state.consumables[state.quickSlots[pendingKey == KEY_STAR ? 0 : 1]].id;
				if (spriteData.effectId > 9) {
					if (state.actions[0] > 1) {
						spriteData.effectId = 0;
						break;
					}
					state.actions[0] = 11;
				} else if (spriteData.effectId != 0) {
					playSound(8);
				}
				spriteData.selectedSlot = (short) state.quickSlots[pendingKey == KEY_STAR ? 0 : 1];
				spriteData.effectTick = 0;
				spriteData.position.x = state.positions[0].x;
				spriteData.position.y = state.positions[0].y;
				spriteData.throwDir = (short) GameTables.dirIndex[state.facing[0]];
			}
			break;
		case KEY_NUM0:
			action = state.skillSlots[4];
			break;
		case KEY_NUM1:
			action = state.skillSlots[0];
			break;
		case KEY_NUM3:
			action = state.skillSlots[1];
			break;
		case KEY_NUM7:
			action = state.skillSlots[2];
			break;
		case KEY_NUM9:
			action = state.skillSlots[3];
			break;
		default:
			break;
		}
		// While a thrown item is in flight the player's frame follows the throw tick and nothing
		// else in the tick updates.
		if (spriteData.effectId > 0) {
			if (spriteData.effectId > 9) {
				state.frames[0] = spriteData.effectTick;
				return;
			}
		} else {
			gameScreen.spawnWaveUnit();
			state.frames[0]++;
			keyStack[0] = dir;
			// An animation entry above 200 marks the end of the current action. Running clears the
			// key stack, action 10 holds frame 10 and leaves the field with message preset 22, and
			// other actions restart at frame 0 with their effect set freed.
			if (state.actionAnims[state.actions[0]][state.facing[0]][state.frames[0]] > 200) {
				if (state.actions[0] == 2) {
					keyStack[4] = keyStack[3] = keyStack[2] = keyStack[1] = keyStack[0] = -1;
					dir = -1;
				} else if (state.actions[0] == 10) {
					state.frames[0] = 10;
					if (SoundHandler.currentMusic != 0)
						SoundPlayer.fade(SoundHandler.currentMusic, -5);
					messageBox.loadPreset(22);
					subState = 0;
					changeState();
					return;
				}
				state.frames[0] = 0;
				playerFxSet = null;
				playerFxImageIds = null;
				// Walking keeps looping; every other finished action returns to 0.
				if (state.actions[0] != 1)
					state.actions[0] = 0;
			}
			// New input is taken only in actions 0 and 1. A repeated key starts a run; the same
			// direction flips between 0 and 1 through (action + 1) & 1; a new direction turns and
			// walks.
			if (state.actions[0] < 2) {
				if (dir > -1) {
					if (GameScreen.isKeyRepeated() != 0) {
						state.actions[0] = 2;
						state.frames[0] = 0;
						state.facing[0] = state.intendedFacing = dir;
						if (SoundHandler.sound != null)
							stopSoundAll();
					} else if (state.intendedFacing == dir) {
						state.actions[0] = state.actions[0] + 1 & 1;
						state.frames[0] = 0;
					} else {
						state.facing[0] = state.intendedFacing = dir;
						state.actions[0] = 1;
						state.frames[0] = 0;
					}
				}
				if (action == 3) {
					// An attack within 7 ticks of the last one moves the combo on, 0 to 1 to 2 to
					// 0. The action is 3 + combo, plus 3 when weaponType is 0, so it ranges 3 to
					// 8.
					if (state.ticksSinceAttack < 7)
						state.comboCount = (state.comboCount + 1) % 3;
					else
						state.comboCount = 0;
					state.ticksSinceAttack = 0;
					state.actions[0] = 3 + state.comboCount + (state.weaponType ^ 1) * 3;
					state.frames[0] = 0;
					// Attacks and skills snap the facing to an even direction through dirIndex.
					state.facing[0] = state.intendedFacing = GameTables.dirIndex[state.intendedFacing] << 1;
				} else if (action > 0 && GameScreen.spendSkillMp(action) != 0) {
					state.facing[0] = state.intendedFacing = GameTables.dirIndex[state.intendedFacing] << 1;
					state.actions[0] = action;
					state.frames[0] = 0;
					switch (state.actions[0]) {
					case 15:
					case 16:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
						playSound(11);
						break;
					default:
						break;
					}
				}
			}
			int facing = state.intendedFacing;
			// Step per action: walk one step, run four, attacks a third. Being hit pushes back
			// four steps while knockbackTicks lasts, then three quarters of a step on frame 1.
			// Action 13 dashes four steps clamped to free space and the room, applied directly.
			switch (state.actions[0]) {
			case 1:
				dx = GameTables.stepX[facing];
				dy = GameTables.stepY[facing];
				break;
			case 2:
				dx = GameTables.stepX[facing] << 2;
				dy = GameTables.stepY[facing] << 2;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				dx = GameTables.stepX[facing] / 3;
				dy = GameTables.stepY[facing] / 3;
				break;
			case 9:
				if (state.knockbackTicks > 0) {
					state.knockbackTicks--;
					facing = state.intendedFacing + 4 & 7;
					dx = GameTables.stepX[facing] << 2;
					dy = GameTables.stepY[facing] << 2;
					break;
				}
				if (state.frames[0] == 1) {
					facing = state.intendedFacing + 4 & 7;
					dx = GameTables.stepX[facing] * 3 / 4;
					dy = GameTables.stepY[facing] * 3 / 4;
					break;
				}
				dy = 0;
				dx = 0;
				break;
			case 10:
				if (state.frames[0] < 10)
					state.positions[0].x += (state.frames[0] & 1) != 0 ? -1 : 1;
				break;
			case 12:
				if (state.frames[0] > 2 && state.frames[0] < 6) {
					dx = GameTables.stepX[facing] << 2;
					dy = GameTables.stepY[facing] << 2;
				}
				break;
			case 13:
				if (state.frames[0] > 4 && state.frames[0] < 8) {
					int stepX = GameTables.stepX[facing] << 2;
					int stepY = GameTables.stepY[facing] << 2;
					if (stepX > 0)
						stepX = gameScreen.findFreeDistance(state.positions[0], stepX, 6);
					else if (stepX < 0)
						stepX = gameScreen.findFreeDistance(state.positions[0], stepX, 2);
					if (stepY > 0)
						stepY = gameScreen.findFreeDistance(state.positions[0], stepY, 0);
					else if (stepY < 0)
						stepY = gameScreen.findFreeDistance(state.positions[0], stepY, 4);
					int[] moved = gameScreen.clampStepToRoom(state.positions[0], stepX, stepY);
					state.positions[0].x += moved[0];
					state.positions[0].y += moved[1];
					dy = 0;
					dx = 0;
				}
				break;
			case 14:
				if (state.frames[0] > 0 && state.frames[0] < 9) {
					dx = GameTables.stepX[facing];
					dy = GameTables.stepY[facing];
				}
				break;
			case 20:
				if (0 == (state.frames[0] & 1)) {
					dx = GameTables.stepX[facing];
					dy = GameTables.stepY[facing];
				}
				break;
			default:
				dy = 0;
				dx = 0;
				break;
			}
			if (dx != 0 || dy != 0) {
				int moved = gameScreen.moveWithCollision(state.positions[0], dx, dy, facing, -1);
				switch (state.actions[0]) {
				case 1:
					// A straight walk that is blocked tries a side direction from
					// findWalkDirection; a diagonal walk takes the direction moveWithCollision
					// returns unless it is -1 or 9.
					switch (state.intendedFacing) {
					case 0:
					case 2:
					case 4:
					case 6: {
						int slide;
						if (moved == -1
								&& (slide = GameScreen.findWalkDirection(state.positions[0], state.facing[0], -1)) != -1) {
							byte slideX = GameTables.stepX[slide];
							byte slideY = GameTables.stepY[slide];
							int slid;
							if ((slid = gameScreen.moveWithCollision(state.positions[0], slideX, slideY, slide, -1)) > -1 && slid < 8)
								state.facing[0] = slid;
						}
						break;
					}
					case 1:
					case 3:
					case 5:
					case 7:
						if (moved != -1 && moved != 9)
							state.facing[0] = moved;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			switch (state.actions[0]) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Basic attacks also aim at the nearest target on their hit frame, then fall
				// through to the shared hit check; hitFrame gives frame 1 for actions 3 to 8, and
				// 5, 6, 5 and 5 for 21 to 24.
				if (state.frames[0] == hitFrame[state.actions[0]])
					gameScreen.aimAtNearest();
			case 21:
			case 22:
			case 23:
			case 24:
				if (state.frames[0] == hitFrame[state.actions[0]]) {
					switch (state.actions[0]) {
					case 3:
					case 4:
					case 6:
					case 7:
						playSound(15);
						break;
					case 5:
					case 8:
					case 21:
					case 22:
						playSound(16);
						break;
					case 23:
					case 24:
						playSound(9);
						break;
					default:
						break;
					}
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
				}
				break;
			case 12:
				if (state.frames[0] > 2 && state.frames[0] < 6) {
					if (state.frames[0] == 3)
						playSound(7);
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
				}
				break;
			case 13:
				if (state.frames[0] > 4 && state.frames[0] < 8) {
					if (state.frames[0] == 5)
						playSound(7);
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
				}
				break;
			case 14:
				switch (state.frames[0]) {
				case 2:
				case 4:
				case 6:
				case 8:
					playSound(15);
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
					break;
				default:
					break;
				}
				break;
			case 15:
			case 16:
				if (state.frames[0] == 11) {
					playSound(8);
					// Heals land on frame 11: action 15 restores maxHp * (4 + level) / 25, so 200
					// max HP at level 2 gives 48.
					if (state.actions[0] == 15)
						state.hp += state.maxHp * (4 + state.skillLevels[3]) / 25;
					else
						state.hp += state.maxHp * (9 + state.skillLevels[4]) / 20;
					GameScreen.clampStats();
				}
				break;
			case 17:
			case 18:
			case 19:
				if (state.frames[0] == 11) {
					// Action 17 buffs attack only, 18 defence only, 19 both. The buff is stat *
					// skill level / divisor and at least 1: attack 40 at level 5 for action 17
					// gives 10. It lasts 50 ticks below level 4, 100 below 8, 150 otherwise.
					if (state.actions[0] != 18) {
						state.attackBuff = state.attack * state.skillLevels[state.actions[0] - 12]
								/ buffDivisor[state.actions[0] - 17];
						if (state.attackBuff < 1)
							state.attackBuff = 1;
						if (state.skillLevels[state.actions[0] - 12] < 4)
							state.attackBuffTime = 50;
						else if (state.skillLevels[state.actions[0] - 12] < 8)
							state.attackBuffTime = 100;
						else
							state.attackBuffTime = 150;
					}
					if (state.actions[0] != 17) {
						state.defenseBuff = state.defense * state.skillLevels[state.actions[0] - 12]
								/ buffDivisor[state.actions[0] - 17];
						if (state.defenseBuff < 1)
							state.defenseBuff = 1;
						if (state.skillLevels[state.actions[0] - 12] < 4) {
							state.defenseBuffTime = 50;
							break;
						}
						if (state.skillLevels[state.actions[0] - 12] < 8) {
							state.defenseBuffTime = 100;
							break;
						}
						state.defenseBuffTime = 150;
					}
					break;
				}
				if (state.frames[0] == 4)
					playSound(12);
				break;
			case 20:
				if ((state.frames[0] & 1) != 0) {
					playSound(15);
					// On odd frames action 20 hits and sets comboCount to 0 on frames 1, 5 and 9
					// and to 2 otherwise; drawMainPlayer uses comboCount as the swing phase.
					if (state.frames[0] != 1 && state.frames[0] != 5 && state.frames[0] != 9)
						state.comboCount = 2;
					else
						state.comboCount = 0;
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
				}
				break;
			case 25:
				if ((state.frames[0] & 1) != 0) {
					playSound(9);
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
				}
				break;
			case 26:
			case 27:
				if (state.frames[0] == 8) {
					if (state.actions[0] == 27)
						playSound(9);
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
				}
				// Actions 26 and 27 freeze the world on frames 2 to 8.
				if (state.frames[0] > 1 && state.frames[0] < 9) {
					if (state.frames[0] == 2)
						playSound(13);
					updateWorld = 0;
				}
				break;
			case 28:
				if (state.frames[0] == 22) {
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
					redrawState = 1;
					break;
				}
				// Large skills set fullScreenSkill (1, or 2 on some frames) and freeze the world,
				// and drawScene then skips the tile, pickup and object passes.
				if (state.frames[0] > 3) {
					updateWorld = 0;
					redrawState = 1;
					GameScreen.fullScreenSkill = 1;
					switch (state.frames[0]) {
					case 6:
						playSound(13);
						break;
					default:
						break;
					}
				}
				break;
			case 29:
				if (state.frames[0] == 22) {
					gameScreen.checkUnitHits(0);
					gameScreen.checkObjectHits();
					redrawState = 1;
					break;
				}
				if (state.frames[0] > 6) {
					if (state.frames[0] == 7)
						playSound(14);
					updateWorld = 0;
					redrawState = 1;
					if (state.frames[0] != 12 && state.frames[0] != 16) {
						GameScreen.fullScreenSkill = 1;
						break;
					}
					GameScreen.fullScreenSkill = 2;
				}
				break;
			case 30:
				if (state.frames[0] > 3) {
					switch (state.frames[0]) {
					case 4:
						playSound(11);
						break;
					case 13:
						playSound(9);
						break;
					default:
						break;
					}
					if (state.frames[0] < 15) {
						updateWorld = 0;
						GameScreen.fullScreenSkill = 1;
					}
					redrawState = 1;
					if (state.frames[0] != 9 && state.frames[0] != 11) {
						if (state.frames[0] == 15) {
							gameScreen.checkUnitHits(0);
							gameScreen.checkObjectHits();
						}
						break;
					}
					GameScreen.fullScreenSkill = 2;
				}
				break;
			default:
				break;
			}
			// eraseProjectiles must run before updateProjectiles moves the missiles, so it clears
			// the spots they were drawn at.
			if (updateWorld != 0) {
				gameScreen.updateUnits();
				mapRenderer.eraseProjectiles();
				gameScreen.updatePickups();
				gameScreen.updateProjectiles();
				GameScreen.sortUnits();
			}
			updatePlayerTile();
		}
	}

	/**
	 * Erases each running item spark at the frame computed from its timer, then decrements the
	 * timer so drawItemSparks shows the next frame.
	 */
	private void eraseItemSparks() {
		for (int i = 0; i < breakableCount; i++) {
			if (breakables[i].present != 0 && breakables[i].hitSparkTimer != 0) {
				int itemX = breakables[i].pixelPos.x - viewOrigin.x;
				int itemY = breakables[i].pixelPos.y - viewOrigin.y;
				int frame = 2 - breakables[i].hitSparkTimer;
				breakables[i].hitSparkTimer--;
				eraseSpark(frame, itemX, itemY);
			}
		}
	}

	/**
	 * Copies the spark's rectangle back from the background image, shifted by gridOffset.
	 */
	private void eraseSpark(int frame, int x, int y) {
		drawViewRegion(images[7], x - sparkFrames[frame].anchorX, y - sparkFrames[frame].anchorY,
				sparkFrames[frame].width, sparkFrames[frame].height,
				x - sparkFrames[frame].anchorX + gridOffset.x, y - sparkFrames[frame].anchorY + gridOffset.y);
	}

	/**
	 * Clears the door arrows under the same blink condition drawDoorIcons used, without advancing
	 * roomAnimFrame.
	 */
	private void eraseDoorIcons() {
		int[] iconX = { midX - 9, 5, midX - 9, screenSize.x - 31 };
		int[] iconY = { screenSize.y - 31, midY - 13, 5, midY - 13 };
		if (roomPhaseTimer < 1 && (roomAnimFrame & 2) != 0) {
			for (int dir = 0; dir < 4; dir++) {
				if (cells[activeCell].exits[dir] != 0 && images[21 + dir] != null)
					drawViewRegion(images[7], iconX[dir], iconY[dir], images[21 + dir].getWidth(), images[21 + dir].getHeight(),
							iconX[dir] + gridOffset.x, iconY[dir] + gridOffset.y);
			}
		}
	}

	/**
	 * Erases last tick's player from the previous action, frame, facing and position: body, face,
	 * shadow box, weapon, aura, swing effect, status effect and spark.
	 */
	private void erasePlayer() {
		SpriteBounds[] body;
		SpriteBounds[] face;
		SpriteBounds[] weaponFrames;
		if (state.actions[1] < 12) {
			body = state.basicBodyFrames;
			face = state.frameSets;
			weaponFrames = basicWeaponFrames[state.weaponType];
		} else {
			body = state.skillBodyFrames;
			face = state.shadowFrames;
			weaponFrames = skillWeaponFrames[state.weaponType];
		}
		int mode = state.bodyFrame;
		int screenX = state.positions[1].x - viewOrigin.x;
		int screenY = state.positions[1].y - viewOrigin.y;
		drawViewRegion(images[7], screenX - body[mode].anchorX, screenY - body[mode].anchorY, body[mode].width,
				body[mode].height, screenX - body[mode].anchorX + gridOffset.x, screenY - body[mode].anchorY + gridOffset.y);
		drawViewRegion(images[7], screenX - face[mode].anchorX, screenY - face[mode].anchorY, face[mode].width,
				face[mode].height, screenX - face[mode].anchorX + gridOffset.x, screenY - face[mode].anchorY + gridOffset.y);
		drawViewRegion(images[7], screenX - face[mode].anchorX + face[mode].width / 2 - 13,
				screenY - face[mode].anchorY + face[mode].height - 5, 27, 11,
				screenX - face[mode].anchorX + gridOffset.x + face[mode].width / 2 - 13,
				screenY - face[mode].anchorY + gridOffset.y + face[mode].height - 5);
		drawViewRegion(images[7], screenX - weaponFrames[mode].anchorX, screenY - weaponFrames[mode].anchorY,
				weaponFrames[mode].width, weaponFrames[mode].height, screenX - weaponFrames[mode].anchorX + gridOffset.x,
				screenY - weaponFrames[mode].anchorY + gridOffset.y);
		// The aura is cleared as a 40x50 box raised 18 pixels, from the frame drawn last tick
		// (frameCounter - 1), and playerAuraDrawn is reset.
		if (playerAura == 1 || playerAuraDrawn == 1) {
			int auraFrame = (frameCounter - 1) % 3;
			drawViewRegion(images[7], screenX - auraFrames[auraFrame].anchorX, screenY - auraFrames[auraFrame].anchorY - 18, 40, 50,
					screenX - auraFrames[auraFrame].anchorX + gridOffset.x,
					screenY - auraFrames[auraFrame].anchorY + gridOffset.y - 18);
			playerAuraDrawn = 0;
		}
		if (state.actions[1] < 12) {
			int pose;
			// Basic swing phases are rebuilt from the pose as in drawMainPlayer; skill phases are
			// rebuilt from the previous action and frame.
			if (state.bodyFrame > 11 && state.bodyFrame < 36 && ((pose = state.bodyFrame - 12) & 1) != 0)
				eraseAttackEffect(-1, (pose & 0xfffe) % 6 >> 1);
		} else {
			int effectPhase = -1;
			switch (state.actions[1]) {
			case 12:
				if (state.frames[1] > 2 && state.frames[1] < 6)
					effectPhase = 1;
				break;
			case 13:
				if (state.frames[1] > 4 && state.frames[1] < 8)
					effectPhase = 1;
				break;
			case 14:
				switch (state.frames[1]) {
				case 2:
				case 4:
				case 6:
				case 8:
					effectPhase = 1;
					break;
				default:
					break;
				}
				break;
			case 20:
				if ((state.frames[1] & 1) != 0)
					effectPhase = state.comboCount;
				break;
			case 21:
				if (state.frames[1] == 5)
					effectPhase = 2;
				break;
			case 22:
				if (state.frames[1] == 6)
					effectPhase = 2;
				break;
			case 25:
				if ((state.frames[1] & 1) != 0)
					effectPhase = 2;
				break;
			default:
				break;
			}
			if (effectPhase > -1)
				eraseAttackEffect(-1, effectPhase);
		}
		if (state.statusEffect != 0) {
			drawViewRegion(images[7], screenX - playerFxSet[state.statusFrame].anchorX,
					screenY - playerFxSet[state.statusFrame].anchorY, playerFxSet[state.statusFrame].width,
					playerFxSet[state.statusFrame].height,
					screenX - playerFxSet[state.statusFrame].anchorX + gridOffset.x,
					screenY - playerFxSet[state.statusFrame].anchorY + gridOffset.y);
			// The status effect advances here, after its erase, and ends once statusFrame passes
			// 5.
			state.statusFrame++;
			if (state.statusFrame > 5)
				state.statusEffect = 0;
		}
		if (state.sparkShown != 0 && state.sparkTimer > -1) {
			int sparkX = state.playerSparkPos.x - viewOrigin.x;
			int sparkY = state.playerSparkPos.y - viewOrigin.y;
			eraseSpark(state.sparkTimer, sparkX, sparkY);
		}
	}

	/**
	 * Clears the two swing-effect frames drawn for a unit, or for the player when unit is -1, at
	 * the previous position. Frame index is (facing >> 1) * 6 + phase * 2, the same slot
	 * drawMainPlayer checks.
	 */
	private void eraseAttackEffect(int unit, int phase) {
		Point position;
		int facing;
		if (unit > -1) {
			position = gameStates[unit].positions[1];
			// Unit action 19 and player action 25 spin: facing turns by 2 every two frames, so
			// facing 2 at frame 5 erases direction 6.
			if (gameStates[unit].actionIds[1] == 19) {
				facing = gameStates[unit].facings[1]
						+ ((gameStates[unit].actionFrames[1] >> 1) << 1);
				facing &= 7;
			} else {
				facing = gameStates[unit].facings[1];
			}
		} else {
			position = state.positions[1];
			if (state.actions[1] == 25) {
				facing = state.facing[1]
						+ ((state.frames[1] >> 1) << 1);
				facing &= 7;
			} else {
				facing = state.facing[1];
			}
		}
		int frame = (facing >> 1) * 6
				+ (phase << 1);
		int screenX = position.x - viewOrigin.x;
		int screenY = position.y - viewOrigin.y;
		for (int i = 0; i < 2; i++) {
			drawViewRegion(images[7], screenX
					- swingFxFrames[frame].anchorX, screenY - swingFxFrames[frame].anchorY,
					swingFxFrames[frame].width, swingFxFrames[frame].height, screenX
							- swingFxFrames[frame].anchorX + gridOffset.x, screenY
							- swingFxFrames[frame].anchorY + gridOffset.y);
			frame++;
		}
	}

	/**
	 * Erases every active unit's last drawn frame from its previous action, frame and position;
	 * type 203 clears a box widened by boxOffsets so all three afterimages go.
	 */
	private void eraseActors() {
		for (int i = 0; i < activeUnitCount; i++) {
			short unit = activeUnits[i];
			gameStates[unit].actionIds[0] = Math.min(
					gameStates[unit].actionIds[0], gameStates[unit].unitAnims[gameStates[unit].facings[0]].length - 1);
			short frame = gameStates[unit].unitAnims[gameStates[unit].facings[1]][gameStates[unit].actionIds[1]][gameStates[unit].actionFrames[1]];
			int screenX = gameStates[unit].positions[1].x - viewOrigin.x;
			int screenY = gameStates[unit].positions[1].y - viewOrigin.y;
			if (gameStates[unit].unitType > 200) {
				if (frame < 180) {
					if (gameStates[unit].unitType == 203) {
						drawViewRegion(
								images[7],
								screenX
										- gameStates[unit].sprites[frame].anchorX
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][0],
								screenY
										- gameStates[unit].sprites[frame].anchorY
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][1],
								gameStates[unit].sprites[frame].width
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][2],
								gameStates[unit].sprites[frame].height
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][3],
								screenX
										- gameStates[unit].sprites[frame].anchorX
										+ gridOffset.x
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][0],
								screenY
										- gameStates[unit].sprites[frame].anchorY
										+ gridOffset.y
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[unit].facings[1]]][1]);
					} else {
						drawViewRegion(images[7], screenX
								- gameStates[unit].sprites[frame].anchorX, screenY
								- gameStates[unit].sprites[frame].anchorY,
								gameStates[unit].sprites[frame].width,
								gameStates[unit].sprites[frame].height, screenX
										- gameStates[unit].sprites[frame].anchorX + gridOffset.x,
								screenY - gameStates[unit].sprites[frame].anchorY + gridOffset.y);
					}
				}
			} else {
				SpriteBounds[] body;
				SpriteBounds[] face;
				SpriteBounds[] weaponFrames;
				if (gameStates[unit].actionIds[1] < 6) {
					body = animFrames[3];
					face = animFrames[4];
					weaponFrames = animFrames[5];
				} else {
					body = animFrames[6];
					face = animFrames[7];
					weaponFrames = animFrames[8];
				}
				// Hidden frames (180 and above) still clear a small 18x7 shadow placed from body
				// frame 20.
				if (frame < 180) {
					drawViewRegion(images[7], screenX - body[frame].anchorX
							+ body[frame].width / 2 - 13, screenY - body[frame].anchorY
							+ body[frame].height - 5, 27, 11, screenX - body[frame].anchorX
							+ gridOffset.x + body[frame].width / 2 - 13, screenY
							- body[frame].anchorY + gridOffset.y
							+ body[frame].height - 5);
					if (unitAura == 1 || auraDrawn == 1) {
						int auraFrame = (frameCounter - 1) % 3;
						drawViewRegion(images[7], screenX
								- auraFrames[auraFrame].anchorX, screenY
								- auraFrames[auraFrame].anchorY - 18, 40, 50, screenX
								- auraFrames[auraFrame].anchorX + gridOffset.x, screenY
								- auraFrames[auraFrame].anchorY
								+ gridOffset.y - 18);
						auraDrawn = 0;
					}
				} else {
					drawViewRegion(images[7], screenX - body[20].anchorX
							+ body[20].width / 2 - 9, screenY - body[20].anchorY
							+ body[20].height - 4, 18, 7, screenX - body[20].anchorX
							+ gridOffset.x + body[20].width / 2 - 9, screenY
							- body[20].anchorY + gridOffset.y
							+ body[20].height - 4);
				}
				if (frame < 180) {
					drawViewRegion(images[7], screenX
							- face[frame].anchorX, screenY
							- face[frame].anchorY, face[frame].width,
							face[frame].height, screenX
									- face[frame].anchorX + gridOffset.x,
							screenY - face[frame].anchorY + gridOffset.y);
					drawViewRegion(images[7], screenX
							- body[frame].anchorX, screenY
							- body[frame].anchorY, body[frame].width,
							body[frame].height, screenX
									- body[frame].anchorX + gridOffset.x, screenY
							- body[frame].anchorY + gridOffset.y);
					drawViewRegion(images[7], screenX
							- weaponFrames[frame].anchorX, screenY
							- weaponFrames[frame].anchorY,
							weaponFrames[frame].width, weaponFrames[frame].height, screenX
									- weaponFrames[frame].anchorX + gridOffset.x, screenY
									- weaponFrames[frame].anchorY + gridOffset.y);
				}
				eraseActorEffect(unit);
				if (gameStates[unit].attackFxPhase > -1 && gameStates[unit].attackFxPhase < 100)
					eraseAttackEffect(unit, gameStates[unit].attackFxPhase);
			}
			if (gameStates[unit].specialFxOn != 0) {
				drawViewRegion(images[7],
						screenX - specialFxFrames[gameStates[unit].fxIndex].anchorX, screenY
								- specialFxFrames[gameStates[unit].fxIndex].anchorY,
						specialFxFrames[gameStates[unit].fxIndex].width,
						specialFxFrames[gameStates[unit].fxIndex].height, screenX
								- specialFxFrames[gameStates[unit].fxIndex].anchorX + gridOffset.x, screenY
								- specialFxFrames[gameStates[unit].fxIndex].anchorY + gridOffset.y);
				// The special effect advances here and ends after index 5.
				gameStates[unit].fxIndex++;
				if (gameStates[unit].fxIndex > 5)
					gameStates[unit].specialFxOn = 0;
			}
			if (gameStates[unit].sparkKind != 0 && gameStates[unit].sparkTimer > -1) {
				int sparkX = gameStates[unit].sparkPos.x - viewOrigin.x;
				int sparkY = gameStates[unit].sparkPos.y - viewOrigin.y;
				int sparkFrame = gameStates[unit].sparkTimer
						+ ((gameStates[unit].sparkKind - 1) << 1);
				eraseSpark(sparkFrame, sparkX, sparkY);
			}
		}
	}

	/**
	 * Returns a new array holding the entries of src from startOffset onward; src.length -
	 * startOffset must not be negative.
	 */
	private static SpriteBounds[] sliceFrames(SpriteBounds[] src,
			int startOffset) {
		SpriteBounds[] dst = new SpriteBounds[src.length - startOffset];
		for (int i = 0; i < dst.length; i++)
			dst[i] = src[startOffset + i];
		return dst;
	}

	/**
	 * Rebuilds which effect a unit drew last tick from its previous action and frame, and clears
	 * its first frame with 8 pixels of padding on each side.
	 */
	private void eraseActorEffect(int unit) {
		Point position = gameStates[unit].positions[1];
		unitFxMode = 0;
		switch (gameStates[unit].actionIds[1]) {
		case 6:
			if (gameStates[unit].actionFrames[1] > 2 && gameStates[unit].actionFrames[1] < 6) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, gameStates[unit].facings[1]
						+ (gameStates[unit].actionFrames[1] & 1));
			}
			break;

		case 7:
			if (gameStates[unit].actionFrames[1] > 4 && gameStates[unit].actionFrames[1] < 8) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, gameStates[unit].facings[1]
						+ (gameStates[unit].actionFrames[1] & 1));
			}
			break;

		case 8:
			if (gameStates[unit].actionFrames[1] > 0 && gameStates[unit].actionFrames[1] < 9) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, gameStates[unit].facings[1]
						+ (gameStates[unit].actionFrames[1] & 1));
			}
			break;

		case 16:
			if (gameStates[unit].actionFrames[1] > 1 && gameStates[unit].actionFrames[1] < 6) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, gameStates[unit].actionFrames[1] & 1);
			}
			break;

		case 17:
			if (gameStates[unit].actionFrames[1] == 5 || gameStates[unit].actionFrames[1] == 6) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, gameStates[unit].actionFrames[1] - 5);
			}
			break;

		case 9:
		case 10:
			if (gameStates[unit].actionFrames[1] > 3) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(unitFxSet, gameStates[unit].actionFrames[1] - 4);
			}
			break;

		case 11:
		case 12:
		case 13:
			if (gameStates[unit].actionFrames[1] > 3 && gameStates[unit].actionFrames[1] < 10) {
				unitFxMode = 3;
				attackFxFrames = sliceFrames(unitFxSet, gameStates[unit].actionFrames[1] - 4);
			}
			break;
		case 15:
		case 18:
			if (gameStates[unit].actionFrames[1] == 5 || gameStates[unit].actionFrames[1] == 6) {
				unitFxMode = 1;
				attackFxFrames = sliceFrames(unitFxSet, gameStates[unit].actionFrames[1] - 5);
			}
			break;
		case 21:
			if (gameStates[unit].actionFrames[1] == 9) {
				unitFxMode = 3;
				attackFxFrames = sliceFrames(unitFxSet, 1);
				position.x += GameTables.offsetX[gameStates[unit].facings[1] >> 1];
				position.y += GameTables.offsetY[gameStates[unit].facings[1] >> 1];
			}
		// Action 21 falls through to action 20's frame-2-to-8 case.
		case 20:
			if (gameStates[unit].actionFrames[1] > 1 && gameStates[unit].actionFrames[1] < 9) {
				unitFxMode = 3;
				attackFxFrames = sliceFrames(unitFxSet, (gameStates[unit].actionFrames[1] - 2)
						+ ((gameStates[unit].facings[1] >> 1) * 7));
			}
			break;

		default:
			break;
		}
		if (unitFxMode != 0) {
			int screenX = position.x - viewOrigin.x;
			int screenY = position.y - viewOrigin.y;
			unitFxMode = 0;
			drawViewRegion(images[7], screenX
					- attackFxFrames[0].anchorX - 8, screenY - attackFxFrames[0].anchorY - 8,
					attackFxFrames[0].width + 16, attackFxFrames[0].height + 16, screenX
							- attackFxFrames[0].anchorX - 8 + gridOffset.x, screenY
							- attackFxFrames[0].anchorY - 8 + gridOffset.y);
		}
	}

	/**
	 * Each pickup is cleared as a width x height box centred on its drop position.
	 */
	private void erasePickups() {
		for (int i = 0; i < pickupCount; i++)
			if (pickups[i].dropId != 0)
				drawViewRegion(images[7], pickups[i].dropPos.x
						- viewOrigin.x
						- (pickups[i].width >> 1), pickups[i].dropPos.y
						- viewOrigin.y
						- (pickups[i].height >> 1),
						pickups[i].width, pickups[i].height,
						pickups[i].dropPos.x
								- viewOrigin.x
								- (pickups[i].width >> 1)
								+ gridOffset.x,
						pickups[i].dropPos.y
								- viewOrigin.y
								- (pickups[i].height >> 1)
								+ gridOffset.y);
	}

	/**
	 * Clears the player effect drawn last tick, rebuilt from the previous action and frame, over
	 * playerFxCount parts with 8 pixels of padding.
	 */
	private void erasePlayerEffect() {
		// A fresh Point is used so the action-27 shift does not move the stored position.
		Point position = new Point();
		position.x = state.positions[1].x;
		position.y = state.positions[1].y;
		playerFxMode = 0;
		switch (state.actions[1]) {

		case 2:
			playerFxMode = 1;
			attackFxFrames = sliceFrames(attackFxSet, state.facing[1]
					+ (state.frames[1] & 1));
			break;

		case 12:
			if (state.frames[1] > 2 && state.frames[1] < 6) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, state.facing[1]
						+ (state.frames[1] & 1));
			}
			break;

		case 13:
			if (state.frames[1] > 4 && state.frames[1] < 8) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, state.facing[1]
						+ (state.frames[1] & 1));
			}
			break;

		case 14:
			if (state.frames[1] > 0 && state.frames[1] < 9) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, state.facing[1]
						+ (state.frames[1] & 1));
			}
			break;

		case 15:
		case 16:
			if (state.frames[1] > 3) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(playerFxSet, state.frames[1] - 4);
			}
			break;

		case 17:
		case 18:
		case 19:
			if (state.frames[1] > 3 && state.frames[1] < 10) {
				playerFxMode = 3;
				attackFxFrames = sliceFrames(playerFxSet, state.frames[1] - 4);
			}
			break;

		case 21:
		case 24:
			if (state.frames[1] == 5
					|| state.frames[1] == 6) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(playerFxSet, state.frames[1] - 5);
			}
			break;

		case 22:
			if (state.frames[1] > 1 && state.frames[1] < 6) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, state.frames[1] & 1);
			}
			break;

		case 23:
			if (state.frames[1] == 5
					|| state.frames[1] == 6) {
				playerFxMode = 1;
				attackFxFrames = sliceFrames(attackFxSet, state.frames[1] - 5);
			}
			break;

		case 27:
			if (state.frames[1] == 9) {
				playerFxMode = 3;
				attackFxFrames = sliceFrames(playerFxSet, 1);
				position.x += GameTables.offsetX[state.facing[1] >> 1];
				position.y += GameTables.offsetY[state.facing[1] >> 1];
			}
		// Action 27 falls through to action 26's frame-2-to-8 case.
		case 26:
			if (state.frames[1] > 1 && state.frames[1] < 9) {
				playerFxMode = 3;
				attackFxFrames = sliceFrames(playerFxSet, (state.frames[1] - 2)
						+ ((state.facing[1] >> 1) * 7));
			}
			break;

		default:
			break;
		}
		if (playerFxMode != 0) {
			int screenX = position.x - viewOrigin.x;
			int screenY = position.y - viewOrigin.y;
			for (int i = 0; i < playerFxCount; i++)
				drawViewRegion(images[7], screenX
						- attackFxFrames[i].anchorX - 8, screenY - attackFxFrames[i].anchorY - 8,
						attackFxFrames[i].width + 16,
						attackFxFrames[i].height + 16, screenX - attackFxFrames[i].anchorX
								+ gridOffset.x - 8, screenY
								- attackFxFrames[i].anchorY + gridOffset.y - 8);

			playerFxMode = 0;
			playerFxCount = 1;
		}
	}

	/**
	 * Clears the target panel at the top right: text width (char width + spacing) * length + 3,
	 * plus 7 pixels of margin, 40 high. It counts showTimer down and hides the panel when it drops
	 * below 1.
	 */
	private void eraseTargetHud() {
		int labelWidth = (Font.charWidth() + Font.charSpacing()) * targetInfo.label.length() + 3;
		drawViewRegion(images[7], screenSize.x - labelWidth - 7, 0, labelWidth + 7, 40,
				(screenSize.x - labelWidth) + gridOffset.x - 7, gridOffset.y);

		markDirty(viewOrigin.x + screenSize.x - labelWidth - 7, viewOrigin.y, labelWidth + 7, 40);

		targetInfo.showTimer--;
		if (targetInfo.showTimer < 1) {
			targetInfo.panelShown = 0;
		}
	}

	private void eraseTopHud() {
		if (targetInfo.panelShown != 0) {
			eraseTargetHud();
		} else {
			// With no target panel, the kill counter is cleared instead, 10 pixels per digit plus
			// 1, and its shown value counts up one per tick toward the real kill count.
			int counterWidth = digitCount(state.shownKillCount) * 10 + 1;
			drawViewRegion(images[7], screenSize.x - 3 - counterWidth - 7, 1, counterWidth + 7,
					29, screenSize.x - 3 - counterWidth + gridOffset.x - 7,
					1 + gridOffset.y);

			markDirty(viewOrigin.x + screenSize.x - 3 - counterWidth - 7, viewOrigin.y
					+ 1, counterWidth + 7, 29);

			if (state.killCount > state.shownKillCount)
				state.shownKillCount++;
		}
		// The 60x20 top-left corner is cleared every tick.
		drawViewRegion(images[7], 0, 0, 60, 20, gridOffset.x,
				gridOffset.y);

		markDirty(viewOrigin.x, viewOrigin.y, 60, 20);
	}

	/**
	 * Runs the current item effect one tick: it erases last tick's frame, checks hits on set
	 * ticks, turns a thrown item into its blast after 4 ticks, and applies the restore and clears
	 * the effect when its duration ends.
	 */
	private void updateItemEffect() {
		byte effectDuration[] = { 2, 10, 100, 2, 2, 2, 2, 2, 2, 2, 2, 2, 100, 100 };
		short nextFrameSet[] = { 63, 60 };
		byte restoreKind[] = { 1, 1, 1, 2, 2, 2, 3, 3, 3 };
		byte restorePercent[] = { 30, 60, 100, 30, 60, 100, 30, 60, 100 };
		if (spriteData.effectId != 0) {
			if (spriteData.effectId <= 9 || spriteData.effectTick != 0) {
				int x = spriteData.position.x - spriteData.parts[spriteData.frameIndex].anchorX
						- viewOrigin.x;
				int y = spriteData.position.y - spriteData.parts[spriteData.frameIndex].anchorY
						- viewOrigin.y;
				int width = spriteData.parts[spriteData.frameIndex].width;
				int height = spriteData.parts[spriteData.frameIndex].height;

				// Effect -1 erases a box widened by 10 and 6 on the left and top and grown 20 and
				// 11, to cover its three copies, and hits on ticks 1, 4 and 7; effect -2 hits on
				// tick 1 only.
				if (spriteData.effectId < 0) {
					if (spriteData.effectId == -1) {
						x -= 10;
						y -= 6;
						width += 20;
						height += 11;
						if (spriteData.effectTick == 1 || spriteData.effectTick == 4
								|| spriteData.effectTick == 7)
							gameScreen.checkUnitHits(spriteData.effectId);
					} else if (spriteData.effectTick == 1)
						gameScreen.checkUnitHits(spriteData.effectId);
				}

				drawViewRegion(images[7], x, y, width, height, x + gridOffset.x,
						y + gridOffset.y);
			}

			spriteData.effectTick++;
			// A thrown item lands after 4 ticks: it moves one step along throwDir, reloads frame
			// set 63 or 60, and effectId drops by 12, so 10 becomes -2 and 11 becomes -1.
			if (spriteData.effectId > 9) {
				if (spriteData.effectTick > 4) {
					playSound(9);
					spriteData.frameImageIds = null;
					spriteData.parts = loadFrames(nextFrameSet[spriteData.effectId - 10]);
					spriteData.position.x += GameTables.offsetX[spriteData.throwDir];
					spriteData.position.y += GameTables.offsetY[spriteData.throwDir];
					spriteData.effectId -= 12;
					spriteData.effectTick = 0;
				}
			}
			// Durations are indexed by effectId + 2: -2 lasts 2 ticks, -1 lasts 10, ids 1 to 9
			// last 2.
			if (spriteData.effectTick >= effectDuration[spriteData.effectId + 2]) {
				if (spriteData.effectId > 0) {
					// restoreKind bit 1 restores HP and bit 2 restores MP by the percentage for
					// that id: id 2 restores 60% of max HP.
					if ((restoreKind[spriteData.effectId - 1] & 1) != 0)
						state.hp += state.maxHp * restorePercent[spriteData.effectId - 1] / 100;
					if ((restoreKind[spriteData.effectId - 1] & 2) != 0)
						state.mp += state.maxMp * restorePercent[spriteData.effectId - 1] / 100;

					GameScreen.clampStats();
				}
				addItem(0, 0);
				spriteData.effectId = 0;
				spriteData.frameImageIds = null;
				spriteData.parts = null;
			}
		}
	}


	// clears the units and the tile map of the previous level before a new one is loaded
	static void reset() {
		// updatePlayerTile runs last so the player's tile matches the current position.
		resetUnits();
		clearTileMap();
		spriteData.effectId = 0;
		battleStarted = 0;
		bossSpawned = 0;
		updatePlayerTile();
	}

	// set when drawActor has drawn a unit's aura, so that eraseActors erases it on the next frame
	static int auraDrawn;
	// type of the last named unit (warrior or boss) spawned, and the field sub-state cleared at the end of a stage
	static short lastSpawnId;
	static int subState;

	// called before screen 5 is shown over the field (boss appears / stage over); nothing else to prepare
	static void startTransition() {
	}

	// called after the stage-end message or story has been set up; nothing else to do
	static void changeState() {
	}

	// called when the in-game menu is opened; the menu cursors are set by the caller
	static void resetMenus() {
	}

	// the player's own line in story 0 (line 2 of the dialog, line 5 of the story page)
	static String getPlayerLine(int kind) {
		// Both callers get the player's name; kind is not read.
		return state.playerName;
	}

	// MessageBox code 9: would go on to the battle chained to the cleared room (Cell.next). POW rooms chain
	// none, so there is nothing to do; the room's doors open instead (roomPhase/roomPhaseTimer).
	final void continueBattle() {
	}
}
