import javax.microedition.lcdui.Image;

public final class MapRenderer extends PowCanvas {

	public MapRenderer() {
		super(main);
	}

	final void drawBallCorners() {
		int[] b = { 35 * state.hp / state.maxHp, 35 * state.mp
				/ state.maxMp };
		int[][] c = { { 4, screenSize.y - 61 },
				{ 201, screenSize.y - 61 } };
		if (shadeImage == null) {
			shadeImage = loadImage("ball_black");
		}
		for (int val = 0; val < 2; val++) {
			if (b[val] != 0)
				b[val] = b[val] < 3 ? 3 : b[val];

			drawRegion(c[val][0], c[val][1], shadeImage.getWidth(),
					shadeImage.getHeight() - b[val], shadeImage, 0, 0);
		}
	}

	// marks every on-screen tile touched by the given map rectangle as dirty
	static void markRevealed(int a, int b, int c, int d) {
		int i = a / 27 - cameraX;
		int j = b / 27 - cameraY;
		int k = (a + c - 1) / 27 - cameraX;
		int l = (b + d - 1) / 27 - cameraY;
		i = i < 0 ? 0 : i;
		j = j < 0 ? 0 : j;
		k = k > gridSize.x - 1 ? gridSize.x - 1 : k;
		l = l > gridSize.y - 1 ? gridSize.y - 1 : l;

		for (int j1 = i; j1 <= k; j1++)
			for (int k1 = j; k1 <= l; k1++) {
				moveGrid[k1][j1] = 1;
			}
	}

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

	final void drawScene() {
		if (0 == GameScreen.renderFlag)
			gameScreen.drawDirtyTiles();
		for (int a = 0; a < 81; a++) {
			moveGrid[a / 9][a % 9] = 0;
		}

		if (0 == GameScreen.renderFlag)
			gameScreen.drawPickups();
		drawActors();
		drawAttackEffect();
		if (0 == GameScreen.renderFlag)
			drawTileObjects();
		drawBubbles();
		drawHudFrame();
		gameScreen.drawHud();
		if (stepC == 1)
			drawDoorIcons();
	}

	private void drawDoorIcons() {
		int[] b = { midX - 9, 5, midX - 9, screenSize.x - 31 };
		int[] c = { screenSize.y - 31, midY - 13, 5, midY - 13 };
		if (stepB < 1) {
			stepD++;
			if ((stepD & 0x2) == 0)
				return;
			for (int j = 0; j < 4; j++) {
				if (cells[activeCell].exits[j] == 0)
					continue;
				if (images[21 + j] == null)
					continue;
				drawViewRegion(images[21 + j], b[j], c[j],
						images[21 + j].getWidth(),
						images[21 + j].getHeight(), 0, 0);
				markRevealed(mapCursor.x + b[j], mapCursor.y + c[j],
						images[21 + j].getWidth(),
						images[21 + j].getHeight());
			}
		}
	}

	private void drawBubbles() {
		Rect b = new Rect(0, 0, 0, 0);
		for (int l = 0; l < 3; l++) {
			if (animInfos[l].type != 0) {
				b.x = (short) (animInfos[l].nodes[0].x - mapCursor.x + viewOffsetX);
				b.y = (short) (animInfos[l].nodes[0].y - mapCursor.y + viewOffsetY) - 8;
				b.width = animInfos[l].count;
				b.height = animInfos[l].extra;
				fillRectArea(b, rgb(245, 206, 116));

				b.width -= 1;
				b.height -= 1;
				fillRectArea(b, rgb(240, 142, 53));
				b.width += 1;
				b.height += 1;
				markRevealed(animInfos[l].nodes[0].x, animInfos[l].nodes[0].y,
						animInfos[l].count, animInfos[l].extra);
				boolean flag = false;
				if (b.x < viewOffsetX) {
					b.width = viewOffsetX - b.x;
					if (b.width > 0)
						flag = true;
				}
				if (b.y < viewOffsetY) {
					b.height = viewOffsetY - b.y;
					if (b.height > 0)
						flag = true;
				}
				if (b.x + b.width >= screenSize.x + viewOffsetX) {
					b.x = screenSize.x + viewOffsetX;
					b.width = viewOffsetX;
					flag = true;
				}
				if (b.y + b.height >= screenSize.y + viewOffsetY) {
					b.y = screenSize.y + viewOffsetY;
					b.height = viewOffsetY;
					flag = true;
				}
				if (flag) {
					fillRectArea(b, 0);
					markRevealed(animInfos[l].nodes[0].x, animInfos[l].nodes[0].y,
							animInfos[l].count, animInfos[l].extra);
				}
			}
		}
	}

	final void drawBars() {
		for (int j = 0; j < 3; j++) {
			if (animInfos[j].type != 0) {
				int k = animInfos[j].nodes[1].x - mapCursor.x;
				int l = animInfos[j].nodes[1].y - mapCursor.y - 8;
				boolean expanded = (animInfos[j].flags & 1) != 0;
				int w = expanded ? 11 : 3;
				int h = expanded ? 3 : 11;
				drawViewRegion(images[7], k, l, w, h, k + gridOffset.x,
						l + gridOffset.y);
			}
		}
	}

	private void drawTileObjects() {
		for (int j = 0; j < gridSize.x; j++) {
			for (int k = 0; k < gridSize.y; k++) {
				if (moveGrid[k][j] == 0)
					continue;
				int l = (cameraY + k) * spriteCache.owner.first + cameraX + j;
				if ((spriteCache.pixels[spriteCache.frameIndex + l] & 2) != 0
						&& spriteCache.pixels[spriteCache.offsetY + l] - 1 >= 0) {
					int i1 = mapCells[spriteCache.pixels[spriteCache.offsetY + l] - 1] - 1;
					drawViewRegion(tempImages[i1],
							(cameraX + j) * 27 - mapCursor.x,
							(cameraY + k) * 27 - mapCursor.y, 27,
							27, 0, 0);
				}
			}
		}
	}

	private void drawAttackEffect() {
		byte a[] = { 3, -10, 10 };
		byte b[] = { -6, 0, 5 };
		if (drawMode == 3) {
			int k = state.positions[0].x - mapCursor.x;
			int l = state.positions[0].y - mapCursor.y;
			switch (state.actions[0]) {
			case 27:
				if (state.frames[0] == 9) {
					k += GameTables.offsetX[state.facing[1] >> 1];
					l += GameTables.offsetY[state.facing[1] >> 1];
				}
				break;

			case 28:
			case 29:
			case 30:
				k = midX;
				l = midY + 11;
				break;

			default:
				break;
			}
			byte[] frameIdx = new byte[roundCount];
			System.arraycopy(packedA, decorIndex, frameIdx, 0, roundCount);
			drawFrames(mapFrames, frameIdx, roundCount, k, l);

			for (int attackFrameSet = 0; attackFrameSet < roundCount; attackFrameSet++) {
				markRevealed(state.positions[0].x
						- mapFrames[attackFrameSet].anchorX,
						state.positions[0].y - mapFrames[attackFrameSet].anchorY,
						mapFrames[attackFrameSet].width,
						mapFrames[attackFrameSet].height);
			}

			roundCount = 1;
		}
		if (spriteData.tileX == 0)
			return;

		int dx = 2;
		byte[] border;
		int lastFrame;
		switch (spriteData.tileX) {
		case -2:
			border = GameTables.effectBytesA;
			lastFrame = 63;
			spriteData.frameIndex = spriteData.tileY;
			break;

		case -1:
			border = GameTables.effectBytesB;
			lastFrame = 60;
			spriteData.frameIndex = spriteData.tileY;
			dx = 0;
			break;

		case 10:
		case 11:
			border = GameTables.effectBytesC;
			lastFrame = 67;
			if (spriteData.tileY <= 0)
				return;
			spriteData.frameIndex = (short) ((spriteData.tileY - 1) + (spriteData.count << 2));
			break;

		default:
			border = GameTables.effectBytesD;
			lastFrame = 58;
			spriteData.frameIndex = (short) (spriteData.tileY + 4);
			break;
		}
		if (spriteData.data == null) {
			spriteData.data = border;
			spriteData.parts = loadFrames(lastFrame);
		}

		while (dx < 3) {
			int i1 = spriteData.position.x - mapCursor.x;
			int j1 = spriteData.position.y - mapCursor.y;
			if (spriteData.tileX == -1) {
				i1 += a[dx];
				j1 += b[dx];
			}

			drawFrame(spriteData.parts[spriteData.frameIndex],
					spriteData.data[spriteData.frameIndex], i1, j1);

			markRevealed(spriteData.position.x
					- spriteData.parts[spriteData.frameIndex].anchorX, spriteData.position.y
					- spriteData.parts[spriteData.frameIndex].anchorY,
					spriteData.parts[spriteData.frameIndex].width,
					spriteData.parts[spriteData.frameIndex].height);
			dx++;
		}
	}

	private void drawFrame(SpriteBounds spritebounds, byte byte0, int i, int j) {
		drawFrames(new SpriteBounds[] { spritebounds }, new byte[] { byte0 }, 1,
				i, j);
	}

	private void drawFrames(SpriteBounds[] spritebounds, byte[] byte0, int i,
			int j, int k) {
		byte l = 0;
		Image idx = null;
		for (int k1 = 0; k1 < i; k1++) {
			if (byte0[k1] != l) {
				l = byte0[k1];
				if (l != 0) {
					idx = loadImage(effectImages.getString(l - 27));
				}
			}
			if (l != 0)
				drawViewRegion(idx, j - spritebounds[k1].anchorX, k
						- spritebounds[k1].anchorY, idx.getWidth(), idx.getHeight(),
						0, 0);
		}
	}

	final void drawActors() {
		boolean flag = true;

		state.activeMode = state.actionAnims[state.actions[0]][state.facing[0]][state.frames[0]];
		for (int j = 0; j < cursorSlotA; j++) {
			short short1 = cellSizes[j];
			if (flag && state.positions[0].y < gameStates[short1].nodes[0].y) {
				drawMainPlayer();
				flag = false;
			}
			drawActor(short1);
		}

		if (flag)
			drawMainPlayer();
		drawItems();
	}

	private void drawItems() {
		for (int i = 0; i < reserveShort; i++) {
			if (itemSlots[i].itemId != 0 && itemSlots[i].speed != 0) {
				int j = itemSlots[i].frontSlot.x - mapCursor.x;
				int k = itemSlots[i].frontSlot.y - mapCursor.y;
				int l = 2 - itemSlots[i].speed;
				if (l > 3 || l < 0)
					return;
				if (images[43] == null)
					return;
				gameScreen.drawExtraFrame(l, j, k);
				markRevealed(itemSlots[i].frontSlot.x
						- buttonFrames[l].anchorX, itemSlots[i].frontSlot.y
						- buttonFrames[l].anchorY, buttonFrames[l].width,
						buttonFrames[l].height);
			}
		}
	}

	private void drawActor(int i) {
		gameStates[i].offsets[0] = Math.min(gameStates[i].offsets[0],
				gameStates[i].grid[gameStates[i].counts[0]].length - 1);
		int l = gameStates[i].nodes[0].x - mapCursor.x;
		int i1 = gameStates[i].nodes[0].y - mapCursor.y;
		short nodeIndex = gameStates[i].grid[gameStates[i].counts[0]][gameStates[i].offsets[0]][gameStates[i].mask[0]];

		if (gameStates[i].left > 200) {
			if (nodeIndex < 100) {
				if (gameStates[i].left == 203) {
					for (int j1 = 0; j1 < 3; j1++) {
						drawViewRegion(
								gameStates[i].sheet,
								l
										- gameStates[i].sprites[nodeIndex].anchorX
										+ GameTables.pointOffsets[GameTables.dirIndex[gameStates[i].counts[0]]][j1][0],
								i1
										- gameStates[i].sprites[nodeIndex].anchorY
										+ GameTables.pointOffsets[GameTables.dirIndex[gameStates[i].counts[0]]][j1][1],
								gameStates[i].sprites[nodeIndex].width,
								gameStates[i].sprites[nodeIndex].height,
								gameStates[i].sprites[nodeIndex].srcX,
								gameStates[i].sprites[nodeIndex].srcY);
					}

					markRevealed(
							gameStates[i].nodes[0].x
									- gameStates[i].sprites[nodeIndex].anchorX
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[i].counts[1]]][0],
							gameStates[i].nodes[0].y
									- gameStates[i].sprites[nodeIndex].anchorY
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[i].counts[1]]][1],
							gameStates[i].sprites[nodeIndex].width
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[i].counts[1]]][2],
							gameStates[i].sprites[nodeIndex].height
									+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[i].counts[1]]][3]);
				} else {
					if (gameStates[i].left == 202) {
						gameStates[i].sheet = iconImages[1];
						gameStates[i].sprites = animFrames[1];
					}

					drawViewRegion(gameStates[i].sheet, l
							- gameStates[i].sprites[nodeIndex].anchorX, i1
							- gameStates[i].sprites[nodeIndex].anchorY,
							gameStates[i].sprites[nodeIndex].width,
							gameStates[i].sprites[nodeIndex].height,
							gameStates[i].sprites[nodeIndex].srcX,
							gameStates[i].sprites[nodeIndex].srcY);

					markRevealed(gameStates[i].nodes[0].x
							- gameStates[i].sprites[nodeIndex].anchorX, gameStates[i].nodes[0].y
							- gameStates[i].sprites[nodeIndex].anchorY,
							gameStates[i].sprites[nodeIndex].width,
							gameStates[i].sprites[nodeIndex].height);
				}
			}
		} else {
			int temp;
			boolean flag;
			SpriteBounds[] bodyShadow;
			SpriteBounds[] bodyArt;
			SpriteBounds[] bodyParts;
			if (gameStates[i].offsets[0] < 6) {
				temp = glyph.facing == 0 ? 1053711 : 1310732;
				flag = (temp >> nodeIndex & 1) != 0;
				bodyShadow = animFrames[4];
				bodyArt = animFrames[3];
				bodyParts = animFrames[5];
			} else {
				temp = glyph.facing != 0 ? 2 : 3;
				flag = (GameTables.bitTable[(nodeIndex >> 5 << 2) + temp] >> (nodeIndex & 0x1f) & 1) != 0;
				bodyShadow = animFrames[7];
				bodyArt = animFrames[6];
				bodyParts = animFrames[8];
			}

			menuIndex = 0;
			effectSetup: {
				switch (gameStates[i].offsets[0]) {
				case 6:
					if (gameStates[i].mask[0] > 2 && gameStates[i].mask[0] < 6) {
						menuIndex = 1;
						cursorImage = images[44];
						int start = gameStates[i].counts[0] + (gameStates[i].mask[0] & 1);
						menuFrames = new SpriteBounds[cursorFrames.length - start];
						for (int k1 = 0; k1 < menuFrames.length; k1++)
							menuFrames[k1] = cursorFrames[start + k1];
					}
					break effectSetup;

				case 7:
					if (gameStates[i].mask[0] > 4 && gameStates[i].mask[0] < 8) {
						menuIndex = 1;
						cursorImage = images[44];
						int start = gameStates[i].counts[0] + (gameStates[i].mask[0] & 1);
						menuFrames = new SpriteBounds[cursorFrames.length - start];
						for (int l1 = 0; l1 < menuFrames.length; l1++)
							menuFrames[l1] = cursorFrames[start + l1];
					}
					break effectSetup;

				case 8:
					if (gameStates[i].mask[0] > 0 && gameStates[i].mask[0] < 9) {
						menuIndex = 1;
						cursorImage = images[44];
						int start = gameStates[i].counts[0] + (gameStates[i].mask[0] & 1);
						menuFrames = new SpriteBounds[cursorFrames.length - start];
						for (int i2 = 0; i2 < menuFrames.length; i2++)
							menuFrames[i2] = cursorFrames[start + i2];
					}
					break effectSetup;

				case 9:
				case 10:
					if (gameStates[i].mask[0] > 3) {
						if (gameStates[i].mask[0] == 4) {
							barFrames = loadFrames(57);
							packedB = GameTables.effectBytesE;
						}
						menuIndex = 2;
						cursorImage = null;
						barIndex = (short) (gameStates[i].mask[0] - 4);
						menuFrames = new SpriteBounds[barFrames.length
								- barIndex];
						for (int k2 = 0; k2 < menuFrames.length; k2++)
							menuFrames[k2] = barFrames[barIndex + k2];
					}
					break effectSetup;

				case 11:
				case 12:
				case 13:
					if (gameStates[i].mask[0] > 3 && gameStates[i].mask[0] < 10) {
						if (gameStates[i].mask[0] == 4) {
							barFrames = loadFrames(58);
							packedB = GameTables.effectBytesD;
						}
						menuIndex = 2;
						cursorImage = null;
						barIndex = (short) (gameStates[i].mask[0] - 4);
						menuFrames = new SpriteBounds[barFrames.length
								- barIndex];
						for (int l2 = 0; l2 < menuFrames.length; l2++)
							menuFrames[l2] = barFrames[barIndex + l2];
					}
					break effectSetup;

				case 15:
					if (gameStates[i].mask[0] != 5 && gameStates[i].mask[0] != 6)
						break effectSetup;
					if (gameStates[i].mask[0] == 5) {
						barFrames = loadFrames(59);
						packedB = GameTables.effectBytesF;
					}
					menuIndex = 1;
					cursorImage = null;
					barIndex = (short) (gameStates[i].mask[0] - 5);
					menuFrames = new SpriteBounds[barFrames.length
							- barIndex];
					for (int i3 = 0; i3 < menuFrames.length; i3++)
						menuFrames[i3] = barFrames[barIndex + i3];
					break effectSetup;

				case 16:
					if (gameStates[i].mask[0] > 1 && gameStates[i].mask[0] < 6) {
						menuIndex = 1;
						cursorImage = images[44];
						int start = gameStates[i].mask[0] & 1;
						menuFrames = new SpriteBounds[cursorFrames.length - start];
						for (int j2 = 0; j2 < menuFrames.length; j2++)
							menuFrames[j2] = cursorFrames[start + j2];
					}
					break effectSetup;

				case 17: {
					if (gameStates[i].mask[0] != 5 && gameStates[i].mask[0] != 6)
						break effectSetup;
					menuIndex = 1;
					cursorImage = images[44];
					int start = gameStates[i].mask[0] - 5;
					menuFrames = new SpriteBounds[cursorFrames.length - start];
					for (int j3 = 0; j3 < menuFrames.length; j3++)
						menuFrames[j3] = cursorFrames[start + j3];
					break effectSetup;
				}

				case 18:
					if (gameStates[i].mask[0] != 5 && gameStates[i].mask[0] != 6)
						break effectSetup;
					if (gameStates[i].mask[0] == 5) {
						barFrames = loadFrames(61);
						packedB = GameTables.effectBytesG;
					}
					menuIndex = 1;
					cursorImage = null;
					barIndex = (short) (gameStates[i].mask[0] - 5);
					menuFrames = new SpriteBounds[barFrames.length
							- barIndex];
					for (int k3 = 0; k3 < menuFrames.length; k3++)
						menuFrames[k3] = barFrames[barIndex + k3];
					break effectSetup;

				case 20:
					break;

				case 21:
					if (gameStates[i].mask[0] == 9) {
						barFrames = loadFrames(63);
						packedB = GameTables.effectBytesA;
						barIndex = 2;
						menuIndex = 2;
						menuFrames = new SpriteBounds[barFrames.length - 1];
						for (int k4 = 0; k4 < menuFrames.length; k4++)
							menuFrames[k4] = barFrames[1 + k4];
					}
					break;

				default:
					break effectSetup;
				}
				if (gameStates[i].mask[0] > 1 && gameStates[i].mask[0] < 9) {
					if (gameStates[i].mask[0] == 2) {
						barFrames = loadFrames(62);
						packedB = GameTables.effectBytesH;
					}
					menuIndex = 2;
					cursorImage = null;
					barIndex = (short) (gameStates[i].mask[0] - 2 + (gameStates[i].counts[0] >> 1) * 7);
					menuFrames = new SpriteBounds[barFrames.length
							- barIndex];
					for (int l4 = 0; l4 < menuFrames.length; l4++)
						menuFrames[l4] = barFrames[barIndex + l4];
				}
			}
			if (nodeIndex < 180)
				drawViewRegion(statusImage, l
						- bodyArt[nodeIndex].anchorX + bodyArt[nodeIndex].width / 2
						- 13, i1 - bodyArt[nodeIndex].anchorY
						+ bodyArt[nodeIndex].height - 5, statusImage.getWidth(),
						statusImage.getHeight(), 0, 0);
			if (menuIndex == 1) {
				if (cursorImage != null) {
					drawViewRegion(cursorImage,
							l - menuFrames[0].anchorX,
							i1 - menuFrames[0].anchorY,
							menuFrames[0].width,
							menuFrames[0].height,
							menuFrames[0].srcX,
							menuFrames[0].srcY);
				} else {
					byte abyte0[] = new byte[1];
					abyte0[0] = packedB[barIndex];
					drawFrames(menuFrames, abyte0, 1, l, i1);
				}

				markRevealed(gameStates[i].nodes[0].x
						- menuFrames[0].anchorX, gameStates[i].nodes[0].y
						- menuFrames[0].anchorY,
						menuFrames[0].width, menuFrames[0].height);
			}
			roundFlag = 0;
			timerFlagC = 0;
			if (nodeIndex < 180) {
				if (gameStates[i].delay > 0 || gameStates[i].speed > 0)
					roundFlag = 1;
				if (roundFlag == 1) {
					int k5 = frameCounter % 3;
					drawViewRegion(effectImage, l
							- backgroundFrames[k5].anchorX,
							i1 - backgroundFrames[k5].anchorY + 3,
							backgroundFrames[k5].width,
							backgroundFrames[k5].height,
							backgroundFrames[k5].srcX,
							backgroundFrames[k5].srcY);
					timerFlagC = 1;
				}
				if (flag)
					drawEffectSprite(l, i1, bodyParts[nodeIndex], i);

				drawViewRegion(state.iconImage, l
						- bodyArt[nodeIndex].anchorX, i1
						- bodyArt[nodeIndex].anchorY,
						bodyArt[nodeIndex].width,
						bodyArt[nodeIndex].height,
						bodyArt[nodeIndex].srcX,
						bodyArt[nodeIndex].srcY);

				drawViewRegion(portraitImages[1], l
						- bodyShadow[nodeIndex].anchorX, i1
						- bodyShadow[nodeIndex].anchorY,
						bodyShadow[nodeIndex].width,
						bodyShadow[nodeIndex].height,
						bodyShadow[nodeIndex].srcX,
						bodyShadow[nodeIndex].srcY);

				markRevealed(gameStates[i].nodes[0].x
						- bodyArt[nodeIndex].anchorX, gameStates[i].nodes[0].y
						- bodyArt[nodeIndex].anchorY,
						bodyArt[nodeIndex].width, bodyArt[nodeIndex].height);

				if (!flag)
					drawEffectSprite(l, i1, bodyParts[nodeIndex], i);
				if (roundFlag == 1) {
					int l5 = 3 + frameCounter % 3;
					drawViewRegion(effectImage, l
							- backgroundFrames[l5].anchorX,
							i1 - backgroundFrames[l5].anchorY + 3,
							backgroundFrames[l5].width,
							backgroundFrames[l5].height,
							backgroundFrames[l5].srcX,
							backgroundFrames[l5].srcY);
					timerFlagC = 1;
				}
			}
			gameStates[i].flagD = -1;

			if (gameStates[i].offsets[0] < 6) {
				if (nodeIndex > 8 && nodeIndex < 16 && (nodeIndex & 1) != 0) {
					gameStates[i].flagD = (byte) randomBelow(3);

					gameScreen.drawAttackEffect(i, gameStates[i].flagD);
				}
			} else {
				switch (gameStates[i].offsets[0]) {
				case 6:
					if (gameStates[i].mask[0] > 2 && gameStates[i].mask[0] < 6)
						gameStates[i].flagD = 1;
					break;

				case 7:
					if (gameStates[i].mask[0] > 4 && gameStates[i].mask[0] < 8)
						gameStates[i].flagD = 1;
					break;

				case 8:
					switch (gameStates[i].mask[0]) {
					case 2:
					case 4:
					case 6:
					case 8:
						gameStates[i].flagD = 1;
						break;
					default:
						break;
					}
					break;

				case 14:
					if ((gameStates[i].mask[0] & 1) == 0)
						gameStates[i].flagD = (byte) randomBelow(3);
					break;

				case 15:
					if (gameStates[i].mask[0] == 5)
						gameStates[i].flagD = 2;
					break;

				case 16:
					if (gameStates[i].mask[0] == 6)
						gameStates[i].flagD = 2;
					break;

				case 19:
					if ((gameStates[i].mask[0] & 1) != 0)
						gameStates[i].flagD = 2;
					break;

				default:
					break;
				}
				if (gameStates[i].flagD > -1 && gameStates[i].flagD < 100)
					gameScreen.drawAttackEffect(i, gameStates[i].flagD);
			}
			if (menuIndex == 2) {
				if (gameStates[i].offsets[0] == 21
						&& gameStates[i].mask[0] == 9) {
					l += GameTables.offsetX[gameStates[i].counts[1] >> 1];
					i1 += GameTables.offsetY[gameStates[i].counts[1] >> 1];
				}
				byte abyte1[] = new byte[1];
				abyte1[0] = packedB[barIndex];
				drawFrames(menuFrames, abyte1, 1, l, i1);

				markRevealed(gameStates[i].nodes[0].x
						- menuFrames[0].anchorX, gameStates[i].nodes[0].y
						- menuFrames[0].anchorY,
						menuFrames[0].width, menuFrames[0].height);
			}
		}
		if (gameStates[i].flagB != 0) {
			drawFrame(slotFrames[gameStates[i].fxIndex],
					packedC[gameStates[i].fxIndex], l, i1);

			markRevealed(gameStates[i].nodes[0].x
					- slotFrames[gameStates[i].fxIndex].anchorX, gameStates[i].nodes[0].y
					- slotFrames[gameStates[i].fxIndex].anchorY,
					slotFrames[gameStates[i].fxIndex].width,
					slotFrames[gameStates[i].fxIndex].height);
		}
		if (gameStates[i].flagC != 0) {
			gameStates[i].sparkTimer++;
			if (gameStates[i].sparkTimer > 1) {
				gameStates[i].flagC = 0;
				return;
			}
			int l4 = gameStates[i].pivot.x - mapCursor.x;
			int i5 = gameStates[i].pivot.y - mapCursor.y;
			int j5 = gameStates[i].sparkTimer
					+ ((gameStates[i].flagC - 1) << 1);
			gameScreen.drawExtraFrame(j5, l4, i5);
			markRevealed(gameStates[i].pivot.x
					- buttonFrames[j5].anchorX, gameStates[i].pivot.y
					- buttonFrames[j5].anchorY,
					buttonFrames[j5].width, buttonFrames[j5].height);
		}
	}

	private void drawEffectSprite(int i, int j, SpriteBounds spritebounds,
			int k) {
		drawViewRegion(images[40 + glyph.facing], i - spritebounds.anchorX, j
				- spritebounds.anchorY, spritebounds.width, spritebounds.height,
				spritebounds.srcX, spritebounds.srcY);

		markRevealed(gameStates[k].nodes[0].x - spritebounds.anchorX,
				gameStates[k].nodes[0].y - spritebounds.anchorY, spritebounds.width,
				spritebounds.height);
	}

	private void drawMainPlayer() {
		int byte0 = -1;
		int weaponFirst;
		SpriteBounds[] body;
		SpriteBounds[] face;
		SpriteBounds[] bodyFace;
		if (state.actions[0] < 12) {
			long l1 = state.weaponType == 0 ? 8263870709823L
					: 5789684072952L;
			weaponFirst = (int) (l1 >> state.activeMode & 1L);
			if (state.activeMode > 11 && state.activeMode < 36
					&& (state.activeMode & 1) != 0)
				byte0 = (state.activeMode - 12 & 0xfffe) % 6 >> 1;
			body = state.menuTexts;
			face = state.frameSets;
			bodyFace = portraitFrames[state.weaponType];
		} else {
			int column = state.weaponType != 0 ? 0 : 1;
			weaponFirst = GameTables.bitTable[(state.activeMode >> 5 << 2) + column] >> (state.activeMode & 0x1f) & 1;
			body = state.bodyFrames;
			face = state.shadowFrames;
			bodyFace = faceFrames[state.weaponType];
		}
		setup: {
			switch (state.actions[0]) {
			case 2: {
				drawMode = 1;
				bgImage2 = images[44];
				int k12 = state.facing[0] + (state.frames[0] & 1);
				mapFrames = new SpriteBounds[cursorFrames.length - k12];
				for (int i15 = 0; i15 < mapFrames.length; i15++)
					mapFrames[i15] = cursorFrames[k12 + i15];
				if (state.frames[0] == 1) {
					playSound(7);
				}
				break setup;
			}

			case 12:
				if (state.frames[0] > 2 && state.frames[0] < 6) {
					byte0 = 1;
					drawMode = 1;
					bgImage2 = images[44];
					int i13 = state.facing[0] + (state.frames[0] & 1);
					mapFrames = new SpriteBounds[cursorFrames.length - i13];
					for (int j15 = 0; j15 < mapFrames.length; j15++)
						mapFrames[j15] = cursorFrames[i13 + j15];
				}
				break setup;

			case 13:
				if (state.frames[0] > 4 && state.frames[0] < 8) {
					byte0 = 1;
					drawMode = 1;
					bgImage2 = images[44];
					int j13 = state.facing[0] + (state.frames[0] & 1);
					mapFrames = new SpriteBounds[cursorFrames.length - j13];
					for (int k15 = 0; k15 < mapFrames.length; k15++)
						mapFrames[k15] = cursorFrames[j13 + k15];
				}
				break setup;

			case 14:
				if (state.frames[0] > 0 && state.frames[0] < 9) {
					if (0 == (state.frames[0] & 1))
						byte0 = 1;
					drawMode = 1;
					bgImage2 = images[44];
					int k13 = state.facing[0] + (state.frames[0] & 1);
					mapFrames = new SpriteBounds[cursorFrames.length - k13];
					for (int l15 = 0; l15 < mapFrames.length; l15++)
						mapFrames[l15] = cursorFrames[k13 + l15];
				}
				break setup;

			case 15:
			case 16:
				if (state.frames[0] > 3) {
					if (packedA == null) {
						bannerFrames = loadFrames(57);
						packedA = GameTables.effectBytesE;
					}
					drawMode = 2;
					bgImage2 = null;
					decorIndex = (short) (state.frames[0] - 4);
					mapFrames = new SpriteBounds[bannerFrames.length - decorIndex];
					for (int i6 = 0; i6 < mapFrames.length; i6++)
						mapFrames[i6] = bannerFrames[decorIndex + i6];
				}
				break setup;

			case 17:
			case 18:
			case 19:
				if (state.frames[0] > 3 && state.frames[0] < 10) {
					if (packedA == null) {
						bannerFrames = loadFrames(58);
						packedA = GameTables.effectBytesD;
					}
					drawMode = 3;
					bgImage2 = null;
					decorIndex = (short) (state.frames[0] - 4);
					mapFrames = new SpriteBounds[bannerFrames.length - decorIndex];
					for (int j6 = 0; j6 < mapFrames.length; j6++)
						mapFrames[j6] = bannerFrames[decorIndex + j6];
				}
				break setup;

			case 20:
				if ((state.frames[0] & 1) != 0)
					byte0 = state.comboCount;
				break setup;

			case 21:
				if (state.frames[0] != 5 && state.frames[0] != 6)
					break setup;
				if (state.frames[0] == 5) {
					byte0 = 2;
					bannerFrames = loadFrames(59);
					packedA = GameTables.effectBytesF;
				}
				drawMode = 1;
				bgImage2 = null;
				decorIndex = (short) (state.frames[0] - 5);
				mapFrames = new SpriteBounds[bannerFrames.length - decorIndex];
				for (int k6 = 0; k6 < mapFrames.length; k6++)
					mapFrames[k6] = bannerFrames[decorIndex + k6];
				break setup;

			case 22:
				if (state.frames[0] > 1 && state.frames[0] < 6) {
					drawMode = 1;
					bgImage2 = images[44];
					int start = state.frames[0] & 1;
					mapFrames = new SpriteBounds[cursorFrames.length - start];
					for (int l5 = 0; l5 < mapFrames.length; l5++)
						mapFrames[l5] = cursorFrames[start + l5];
					break setup;
				}
				if (state.frames[0] == 6)
					byte0 = 2;
				break setup;

			case 23: {
				if (state.frames[0] != 5 && state.frames[0] != 6)
					break setup;
				drawMode = 1;
				bgImage2 = images[44];
				int start = state.frames[0] - 5;
				mapFrames = new SpriteBounds[cursorFrames.length - start];
				for (int i6 = 0; i6 < mapFrames.length; i6++)
					mapFrames[i6] = cursorFrames[start + i6];
				break setup;
			}

			case 24:
				if (state.frames[0] != 5 && state.frames[0] != 6)
					break setup;
				if (packedA == null) {
					bannerFrames = loadFrames(61);
					packedA = GameTables.effectBytesG;
				}
				drawMode = 1;
				bgImage2 = null;
				decorIndex = (short) (state.frames[0] - 5);
				mapFrames = new SpriteBounds[bannerFrames.length - decorIndex];
				for (int l6 = 0; l6 < mapFrames.length; l6++)
					mapFrames[l6] = bannerFrames[decorIndex + l6];
				break setup;

			case 25:
				if ((state.frames[0] & 1) != 0)
					byte0 = 2;
				break setup;

			case 26:
				break;

			case 27:
				if (state.frames[0] == 9) {
					bannerFrames = loadFrames(63);
					packedA = GameTables.effectBytesA;
					drawMode = 3;
					decorIndex = 1;
					mapFrames = new SpriteBounds[bannerFrames.length - 1];
					for (int j7 = 0; j7 < mapFrames.length; j7++)
						mapFrames[j7] = bannerFrames[1 + j7];
				}
				break;

			case 28:
				if (state.frames[0] > 3 && state.frames[0] < 22) {
					if (packedA == null) {
						bannerFrames = loadFrames(64);
						packedA = GameTables.effectBytesK;
					}
					drawMode = 3;
					bgImage2 = null;
					if (state.frames[0] > 9) {
						decorIndex = (short) (((state.frames[0] - 10) * 3) + 6);
						roundCount = 3;
					} else {
						decorIndex = (short) (state.frames[0] - 4);
					}
					mapFrames = new SpriteBounds[bannerFrames.length
							- decorIndex];
					for (int k7 = 0; k7 < mapFrames.length; k7++)
						mapFrames[k7] = bannerFrames[decorIndex + k7];
				}
				break setup;

			case 29:
				if (state.frames[0] > 6 && state.frames[0] < 22) {
					if (packedA == null) {
						bannerFrames = loadFrames(65);
						packedA = GameTables.effectBytesI;
					}
					drawMode = 3;
					bgImage2 = null;
					decorIndex = (short) (state.frames[0] - 7);
					mapFrames = new SpriteBounds[bannerFrames.length
							- decorIndex];
					for (int l7 = 0; l7 < mapFrames.length; l7++)
						mapFrames[l7] = bannerFrames[decorIndex + l7];
				}
				break setup;

			case 30:
				if (state.frames[0] > 3 && state.frames[0] < 9) {
					if (packedA == null) {
						bannerFrames = loadFrames(66);
						packedA = GameTables.effectBytesJ;
					}
					drawMode = 3;
					bgImage2 = null;
					decorIndex = (short) ((state.frames[0] - 4) * 5);
					mapFrames = new SpriteBounds[bannerFrames.length
							- decorIndex];
					for (int i8 = 0; i8 < mapFrames.length; i8++)
						mapFrames[i8] = bannerFrames[decorIndex + i8];

					roundCount = 5;
					break setup;
				}
				if (state.frames[0] > 12 && state.frames[0] < 15) {
					if (state.frames[0] == 13) {
						bannerFrames = loadFrames(63);
						packedA = GameTables.effectBytesA;
					}
					drawMode = 3;
					bgImage2 = null;
					decorIndex = (short) (((state.frames[0] - 13) * 5) + 2);
					mapFrames = new SpriteBounds[bannerFrames.length
							- decorIndex];
					for (int j8 = 0; j8 < mapFrames.length; j8++)
						mapFrames[j8] = bannerFrames[decorIndex + j8];

					roundCount = 3;
				}
				break setup;

			default:
				break setup;
			}
			if (state.frames[0] > 1 && state.frames[0] < 9) {
				if (packedA == null) {
					bannerFrames = loadFrames(62);
					packedA = GameTables.effectBytesH;
				}
				drawMode = 3;
				bgImage2 = null;
				decorIndex = (short) ((state.frames[0] - 2) + (state.facing[0] >> 1)
						* 7);
				mapFrames = new SpriteBounds[bannerFrames.length
						- decorIndex];
				for (int i7 = 0; i7 < mapFrames.length; i7++)
					mapFrames[i7] = bannerFrames[decorIndex + i7];
			}
		}
		int mode = state.activeMode;
		int j2 = state.positions[0].x - mapCursor.x;
		int k2 = state.positions[0].y - mapCursor.y;
		drawViewRegion(statusImage, j2 - face[mode].anchorX
				+ face[mode].width / 2 - 13, k2
				- face[mode].anchorY
				+ face[mode].height - 5, statusImage.getWidth(),
				statusImage.getHeight(), 0, 0);

		if (drawMode == 1) {
			if (bgImage2 != null) {
				drawViewRegion(bgImage2, j2 - mapFrames[0].anchorX, k2
						- mapFrames[0].anchorY, mapFrames[0].width, mapFrames[0].height,
						mapFrames[0].srcX, mapFrames[0].srcY);
			} else {
				byte abyte0[] = new byte[packedA.length - decorIndex];
				System.arraycopy(packedA, decorIndex, abyte0, 0,
						packedA.length - decorIndex);
				drawFrames(mapFrames, abyte0, 1, j2, k2);
			}
			markRevealed(state.positions[0].x - mapFrames[0].anchorX,
					state.positions[0].y - mapFrames[0].anchorY,
					mapFrames[0].width, mapFrames[0].height);
		}
		if (extraC == 1) {
			int l7 = frameCounter % 3;
			drawViewRegion(effectImage, j2 - backgroundFrames[l7].anchorX, k2
					- backgroundFrames[l7].anchorY + 3, backgroundFrames[l7].width,
					backgroundFrames[l7].height, backgroundFrames[l7].srcX, backgroundFrames[l7].srcY);
			cursorSlotC = 1;
		}

		if (byte0 > -1) {
			int i9 = (byte0 << 1)
					+ ((state.facing[0] >> 1) * 6);
			if (18 == i9)
				gameScreen.drawAttackEffect(-1, byte0);
			else if (state.facing[0] == 4
					&& state.actions[0] != 25)
				gameScreen.drawAttackEffect(-1, byte0);
		}
		if (weaponFirst != 0)
			gameScreen.drawPlayerSprite(j2, k2, bodyFace[mode]);

		drawViewRegion(state.iconImage, j2 - face[mode].anchorX, k2
				- face[mode].anchorY, face[mode].width,
				face[mode].height, face[mode].srcX,
				face[mode].srcY);

		drawViewRegion(state.backgroundImage, j2 - body[mode].anchorX,
				k2 - body[mode].anchorY, body[mode].width,
				body[mode].height, body[mode].srcX,
				body[mode].srcY);

		markRevealed(state.positions[0].x
				- body[mode].anchorX, state.positions[0].y
				- body[mode].anchorY, body[mode].width,
				body[mode].height);

		markRevealed(state.positions[0].x - face[mode].anchorX,
				state.positions[0].y - face[mode].anchorY,
				face[mode].width, face[mode].height);

		if (0 == weaponFirst)
			gameScreen.drawPlayerSprite(j2, k2, bodyFace[mode]);

		if (byte0 > -1) {
			if (state.actions[0] == 25)
				gameScreen.drawAttackEffect(-1, byte0);
			else {
				int j9 = (byte0 << 1)
						+ ((state.facing[0] >> 1) * 6);
				if (18 != j9 && state.facing[0] != 4)
					gameScreen.drawAttackEffect(-1, byte0);
			}
		}
		if (extraC == 1) {
			int i9 = 3 + frameCounter % 3;
			drawViewRegion(effectImage, j2 - backgroundFrames[i9].anchorX, k2
					- backgroundFrames[i9].anchorY + 3, backgroundFrames[i9].width,
					backgroundFrames[i9].height, backgroundFrames[i9].srcX, backgroundFrames[i9].srcY);
		}
		if (drawMode == 2) {
			byte abyte1[] = new byte[packedA.length - decorIndex];
			System.arraycopy(packedA, decorIndex, abyte1, 0,
					packedA.length - decorIndex);
			drawFrames(mapFrames, abyte1, 1, j2, k2);
			markRevealed(state.positions[0].x - mapFrames[0].anchorX,
					state.positions[0].y - mapFrames[0].anchorY,
					mapFrames[0].width, mapFrames[0].height);
		} else if (state.statusEffect != 0) {
			byte abyte2[] = new byte[packedA.length - decorIndex];
			System.arraycopy(packedA, decorIndex, abyte2, 0,
					packedA.length - decorIndex);
			SpriteBounds aspritebounds[] = new SpriteBounds[bannerFrames.length
					- state.rewardIndex];
			for (int k10 = 0; k10 < bannerFrames.length
					- state.rewardIndex; k10++)
				aspritebounds[k10] = bannerFrames[state.rewardIndex
						+ k10];

			drawFrames(aspritebounds, abyte2, 1, j2, k2);
			markRevealed(state.positions[0].x
					- bannerFrames[state.rewardIndex].anchorX,
					state.positions[0].y
							- bannerFrames[state.rewardIndex].anchorY,
					bannerFrames[state.rewardIndex].width,
					bannerFrames[state.rewardIndex].height);
		}
		if (state.attackTimer != 0) {
			state.hitStreak++;
			if (state.hitStreak > 1) {
				state.attackTimer = 0;
				return;
			}
			int k11 = state.hitStreak;
			int l10 = state.anchorPoint.x - mapCursor.x;
			int j11 = state.anchorPoint.y - mapCursor.y;
			gameScreen.drawExtraFrame(k11, l10, j11);
			markRevealed(state.anchorPoint.x
					- buttonFrames[k11].anchorX, state.anchorPoint.y
					- buttonFrames[k11].anchorY,
					buttonFrames[k11].width, buttonFrames[k11].height);
		}
	}

	// runs the map scripts attached to the tiles of the given area
	private void runScripts(int left, int top, int cols, int rows) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int node = left + col + top + row & 7;
				while (records[node].x != 0) {
					int x;
					int y;
					if ((x = spriteCache.pixels[records[node].value] & 0xff) == left + col
							&& (y = spriteCache.pixels[records[node].value + 1] & 0xff) == top + row) {
						int offset = records[node].value;
						short length = (short) (spriteCache.pixels[offset + 2] & 0xff | (spriteCache.pixels[offset + 3] & 0xff) << 8);
						short end = (short) (length + 4);
						int pos = 4;
						while ((pos += runScriptCommand(spriteCache.pixels[offset + pos], spriteCache.pixels[offset + pos + 1],
								spriteCache.pixels[offset + pos + 2], x, y)) < end) {
						}
						break;
					}
					node = records[node].y;
					if (0 == node)
						break;
				}
			}
		}
	}

	private int runScriptCommand(int op, int arg1, int arg2, int x, int y) {
		switch (op) {
		case 0:
			if (stageIndex == arg1 - 1)
				spawnUnit(arg2 + 200, x, y, 4);
			return 3;
		default:
			return 0;
		}
	}

	final void spawnUnit(int type, int x, int y, int dir) {
		byte[] bs = { 0, -56, 0, 56, 0 };
		byte[] bs1 = { 56, 0, -56, 0, 0 };
		int slot;
		for (slot = 0; slot < cursorSlotA && 0 != gameStates[slot].inUse; slot++) {
		}
		gameStates[slot].inUse = 1;
		gameStates[slot].nodes[0].x = gameStates[slot].nodes[1].x = (short) (x * 27 + 12 + bs[dir]);
		gameStates[slot].nodes[0].y = gameStates[slot].nodes[1].y = (short) (y * 27 + 20 + bs1[dir]);
		gameStates[slot].anchor.y = 0;
		gameStates[slot].anchor.x = 0;
		byte facing = (byte) ((dir << 1) + 4 & 7);
		gameStates[slot].dir = facing;
		gameStates[slot].counts[1] = facing;
		gameStates[slot].counts[0] = facing;
		gameStates[slot].offsets[1] = 0;
		gameStates[slot].offsets[0] = 0;
		gameStates[slot].mask[1] = 0;
		gameStates[slot].mask[0] = 0;
		if (type == 201 && randomRange(0, 2) != 0)
			type = 203;
		gameStates[slot].left = (short) type;
		gameStates[slot].moveSpeed = 14;
		gameStates[slot].ranged = 0;
		gameStates[slot].flagC = 0;
		gameStates[slot].aiState = 0;
		gameStates[slot].targetIndex = 0;
		gameStates[slot].flagB = 0;
		gameStates[slot].flagD = 0;
		gameStates[slot].moveTimer = 0;
		gameStates[slot].attackTimer = 0;
		gameStates[slot].speed = 0;
		gameStates[slot].delay = 0;
		switch (type) {
		case 202:
			gameStates[slot].ranged = 1;
			gameStates[slot].moveSpeed = 15;
		case 201:
		case 203: {
			int sheet;
			if (type == 203)
				sheet = 0;
			else
				sheet = type - 201;
			gameStates[slot].grid = animTables[sheet];
			gameStates[slot].sheet = iconImages[sheet];
			gameStates[slot].sprites = animFrames[sheet];
			initUnitStats(type - 201, slot);
			break;
		}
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
			initUnitStats(4, slot);
			gameStates[slot].grid = actorSprites;
			if (images[40 + glyph.facing] == null)
				images[40 + glyph.facing] = loadImage(charImages.getString(42 + glyph.facing));
			if (portraitImages[1] == null)
				portraitImages[1] = loadImage(charImages.getString(50 + (glyph.kind - 1)));
			animFrames[3] = loadFrames(68);
			animFrames[4] = loadFrames(70 + glyph.kind - 1);
			animFrames[5] = loadFrames(88 + (glyph.facing << 2));
			animFrames[6] = loadFrames(69);
			animFrames[7] = loadFrames(76 + glyph.kind - 1);
			animFrames[8] = loadFrames(90 + (glyph.facing << 2));
			gameStates[slot].sheet = state.iconImage;
			gameStates[slot].sprites = animFrames[2];
			nodeValues[1] = 1;
			break;
		}
		cellSizes[cursorSlotA] = (short) slot;
		cursorSlotA++;
		if (type != 202)
			cursorSlotB++;
	}

	private void initUnitStats(int kind, int slot) {
		int[] is = { 100, 100, 150 };
		int[] is1 = { 3, 2, 3 };
		int[] is2 = { 7, 5, 7 };
		if (kind == 4) {
			gameStates[slot].level = (short) (state.level + nodeValues[1]);
			gameStates[slot].attack = (short) ((glyph.attack + gameStates[slot].level - 1) * 6 / 5);
			gameStates[slot].defense = (short) ((glyph.defense + gameStates[slot].level - 1) * 6 / 5);
			gameStates[slot].maxHp = gameStates[slot].hp = (short) (glyph.hp + (gameStates[slot].level - 1) * 3);
			return;
		}
		if (state.level < 21) {
			int level;
			gameStates[slot].level = (level = state.level + randomRange(0, 5) - 2) > 0 ? (short) level : (short) 1;
		} else if (state.level < 41) {
			gameStates[slot].level = (short) (state.level + randomBelow(9) - 3);
		} else {
			gameStates[slot].level = (short) (state.level + randomBelow(16) - 5);
		}
		gameStates[slot].attack = (short) ((is1[kind] + gameStates[slot].level) * is[kind] / 100);
		gameStates[slot].defense = (short) (gameStates[slot].level - 1);
		gameStates[slot].maxHp = gameStates[slot].hp = (short) (is2[kind] + 3 * gameStates[slot].level);
	}

	private static void resetUnits() {
		cursorSlotA = 0;
		cursorSlotB = 0;
		for (int i = 0; i < 7; i++) {
			if (gameStates[i] == null)
				gameStates[i] = new GameState();
			gameStates[i].inUse = 0;
		}
	}

	// marks the walkable part of a 7x7 cell reachable from the given position
	private void floodFillCell(int left, int top, int px, int py) {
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
				gridCells[i][j] = 0;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				int tile = left + i + (top + j) * spriteCache.owner.first;
				if ((spriteCache.pixels[spriteCache.frameIndex + tile] & 1) != 0)
					gridCells[i][j] = -1;
			}
		}
		floodFrom(startX - left, startY - top);
	}

	private void floodFrom(int x, int y) {
		byte[] bs = { 0, -1, 0, 1 };
		byte[] bs1 = { 1, 0, -1, 0 };
		gridCells[x][y] = 1;
		for (int i = 0; i < 4; i++) {
			if (x + bs[i] > -1 && x + bs[i] < 7 && y + bs1[i] > -1 && y + bs1[i] < 7
					&& 0 == gridCells[x + bs[i]][y + bs1[i]])
				floodFrom(x + bs[i], y + bs1[i]);
		}
	}

	final void loadCells(int level) {
		int count = spriteCache.owner.first / 7 * (spriteCache.owner.second / 7);
		byte[] bs = loadDataFile(level - 1);
		int pos = 20 + count * stageIndex * 19;
		for (int i = 0; i < count; i++) {
			if (cells[i] == null)
				cells[i] = new Cell();
			cells[i].exits[0] = unsignedByte(bs[pos]);
			cells[i].exits[1] = unsignedByte(bs[pos + 1]);
			cells[i].exits[2] = unsignedByte(bs[pos + 2]);
			cells[i].exits[3] = unsignedByte(bs[pos + 3]);
			cells[i].kind = unsignedByte(bs[pos + 4]);
			cells[i].enemyKind = unsignedByte(bs[pos + 5]);
			cells[i].enemyLevel = unsignedByte(bs[pos + 6]);
			cells[i].enemyCount = unsignedByte(bs[pos + 7]);
			cells[i].eliteKind = unsignedByte(bs[pos + 8]);
			cells[i].eliteLevel = unsignedByte(bs[pos + 9]);
			cells[i].eliteCount = unsignedByte(bs[pos + 10]);
			cells[i].bossKind = unsignedByte(bs[pos + 11]);
			cells[i].bossLevel = unsignedByte(bs[pos + 12]);
			cells[i].bossCount = unsignedByte(bs[pos + 13]);
			cells[i].itemKind = unsignedByte(bs[pos + 14]);
			cells[i].itemLevel = unsignedByte(bs[pos + 15]);
			cells[i].itemCount = unsignedByte(bs[pos + 16]);
			cells[i].npcId = unsignedByte(bs[pos + 17]);
			cells[i].eventFlags = unsignedByte(bs[pos + 18]);
			pos += 19;
		}
	}

	static void updatePlayerTile() {
		state.tilePositions[0].x = (short) (state.positions[0].x / 27);
		state.tilePositions[0].y = (short) ((state.positions[0].y - 6) / 27);
	}

	private static void clearTileMap() {
		if (spriteCache != null)
			spriteCache.clearPixels();
	}

	final SpriteCache loadMap(int index) {
		SpriteCache map = new SpriteCache();
		clearTileMap();
		byte[] bs = ResourceLoader.readResource(new StringBuffer().append("/").append(mapDataFiles.getString(index - 1)).toString());
		int length = bs.length;
		map.pixels = new short[length];
		for (int i = 0; i < length; i++)
			map.pixels[i] = (short) (bs[i] & 0xff);
		if (map.owner == null)
			map.owner = new ShortTriple();
		map.owner.first = map.pixels[0];
		map.owner.second = map.pixels[1];
		map.owner.third = map.pixels[2];
		int ground = 3 + map.owner.third;
		map.offsetX = ground;
		int layerSize = map.owner.second * map.owner.first;
		int objects = ground + layerSize;
		map.offsetY = objects;
		int items = objects + layerSize;
		map.frameCount = items;
		int flags = items + layerSize;
		map.frameIndex = flags;
		resetScriptNodes();
		int pos = flags + layerSize;
		if (length > pos) {
			short scripts = map.pixels[pos++];
			pos += 2;
			for (int i = 0; i < scripts; i++) {
				short x = map.pixels[pos];
				short y = map.pixels[pos + 1];
				int size = map.pixels[pos + 2] & 0xff | map.pixels[pos + 3] << 8 & 0xff00;
				addScriptNode(pos, x, y);
				pos = pos + 4 + size;
			}
		}
		return map;
	}

	private static void resetScriptNodes() {
		lastRecord = 8;
		for (int i = 0; i < 50; i++) {
			if (records[i] == null)
				records[i] = new Record();
			records[i].x = 0;
		}
	}

	// the first eight nodes are hash buckets keyed by (x + y) & 7, overflow is chained after them
	private static void addScriptNode(int offset, int x, int y) {
		int node = x + y & 7;
		if (records[node] == null)
			records[node] = new Record();
		if (records[node].x != 0) {
			for (; records[node].y != 0; node = records[node].y) {
			}
			records[lastRecord].x = 1;
			records[lastRecord].value = offset;
			records[lastRecord].y = 0;
			records[node].y = lastRecord++;
			return;
		}
		records[node].x = 1;
		records[node].value = offset;
		records[node].y = 0;
	}

	final void buildMapView(int cols, int rows, int left, int top, int skipItems) {
		ClipCanvas.captureGraphics(bufferGraphics);
		reserveShort = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i] == null)
				itemSlots[i] = new ItemSlot();
			itemSlots[i].itemId = 0;
		}
		for (int i = 0; i < 3; i++) {
			if (animInfos[i] == null)
				animInfos[i] = new AnimInfo();
			animInfos[i].type = 0;
		}
		frameSpeed = 0;
		for (int i = 0; i < 10; i++) {
			if (frames[i] == null)
				frames[i] = new Frame();
			frames[i].type = 0;
		}
		mapCursor.x = (short) (cameraX * 27 + gridOffset.x);
		mapCursor.y = (short) (cameraY * 27 + gridOffset.y);
		spriteOffset.x = (short) (cameraX / 7);
		spriteOffset.y = (short) (cameraY / 7);
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int i = 0; i < 240; i++)
				mapCells[i] = 0;
			images[4] = null;
			if (tempImages != null) {
				for (int i = 0; i < tempImages.length; i++)
					tempImages[i] = null;
				tempImages = null;
				collectGarbage();
			}
			int row;
			for (row = 0; row < rows; row++) {
				int base = (top + row) * spriteCache.owner.first + left;
				for (int col = 0; col < cols; col++) {
					if (pass != 0) {
						if ((spriteCache.pixels[spriteCache.frameIndex + base + col] & 2) != 0
								&& spriteCache.pixels[spriteCache.offsetY + base + col] != 0
								&& 0 == mapCells[spriteCache.pixels[spriteCache.offsetY + base + col] - 1]) {
							count++;
							mapCells[spriteCache.pixels[spriteCache.offsetY + base + col] - 1] = (short) count;
						}
						if (spriteCache.pixels[spriteCache.frameCount + base + col] != 0) {
							if (0 == mapCells[spriteCache.pixels[spriteCache.frameCount + base + col] - 1]) {
								count++;
								mapCells[spriteCache.pixels[spriteCache.frameCount + base + col] - 1] = (short) count;
								count++;
								mapCells[spriteCache.pixels[spriteCache.frameCount + base + col]] = (short) count;
							}
							if (skipItems != 0) {
								spriteCache.pixels[spriteCache.frameCount + base + col] = 0;
							} else {
								if (itemSlots.length <= reserveShort) {
									ItemSlot[] grown = new ItemSlot[itemSlots.length * 2];
									System.arraycopy(itemSlots, 0, grown, 0, itemSlots.length);
									itemSlots = grown;
								}
								if (itemSlots[reserveShort] == null)
									itemSlots[reserveShort] = new ItemSlot();
								itemSlots[reserveShort].itemId = 1;
								itemSlots[reserveShort].backSlot.x = (short) (left + col);
								itemSlots[reserveShort].backSlot.y = (short) (top + row);
								itemSlots[reserveShort].frontSlot.x = (short) (itemSlots[reserveShort].backSlot.x * 27 + 12);
								itemSlots[reserveShort].frontSlot.y = (short) (itemSlots[reserveShort].backSlot.y * 27 + 20);
								itemSlots[reserveShort].level = spriteCache.pixels[spriteCache.frameCount + base + col];
								switch (itemSlots[reserveShort].level) {
								case 101:
								case 113:
									itemSlots[reserveShort].hp = 41;
									break;
								default:
									itemSlots[reserveShort].hp = 21;
									break;
								}
								itemSlots[reserveShort].attack = 0;
								itemSlots[reserveShort].defense = mapCells[spriteCache.pixels[spriteCache.frameCount + base + col] - 1];
								itemSlots[reserveShort].speed = 0;
								reserveShort++;
							}
						}
					} else {
						if (spriteCache.pixels[spriteCache.offsetX + base + col] != 0
								&& 0 == mapCells[spriteCache.pixels[spriteCache.offsetX + base + col] - 1]) {
							count++;
							mapCells[spriteCache.pixels[spriteCache.offsetX + base + col] - 1] = (short) count;
						}
						if (spriteCache.pixels[spriteCache.offsetY + base + col] != 0
								&& 0 == mapCells[spriteCache.pixels[spriteCache.offsetY + base + col] - 1]) {
							count++;
							mapCells[spriteCache.pixels[spriteCache.offsetY + base + col] - 1] = (short) count;
						}
					}
				}
			}
			if (tempImages != null) {
				int length = tempImages.length;
				for (; row < length; row++)
					tempImages[0] = null;
				tempImages = null;
			}
			collectGarbage();
			tempImages = new Image[count];
			for (int set = 0; set < 15; set++) {
				int first = set << 4;
				for (int i = 0; i < 16; i++) {
					if (mapCells[first + i] != 0)
						tempImages[mapCells[first + i] - 1] = loadImage(new StringBuffer()
								.append(tileImages.getString(0 + set)).append("_").append(i >= 9 ? "" : "0")
								.append(i + 1).toString());
				}
			}
			ClipCanvas.captureGraphics(bufferGraphics);
			if (0 == pass) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						int tile = (top + r) * spriteCache.owner.first + left + c;
						int ground;
						if (spriteCache.pixels[spriteCache.offsetX + tile] != 0
								&& (ground = mapCells[spriteCache.pixels[spriteCache.offsetX + tile] - 1] - 1) >= 0)
							drawToBuffer(tempImages[ground], 0, 0, c * 27, r * 27, 27, 27);
						int object;
						if (spriteCache.pixels[spriteCache.offsetY + tile] != 0
								&& (object = mapCells[spriteCache.pixels[spriteCache.offsetY + tile] - 1] - 1) >= 0)
							drawToBuffer(tempImages[object], 0, 0, c * 27, r * 27, 27, 27);
					}
				}
			}
		}
		images[4] = null;
		if (screenState == 4 && stepD < 7) {
			ClipCanvas.captureGraphics(graphics);
			return;
		}
		byte[] bs = { 0, 0, 0, 6 };
		byte[] bs1 = { 6, 0, 0, 0 };
		byte[] bs2 = { 1, -1, -1, 1 };
		activeCell = (short) ((cameraY + 4) / 7 * (spriteCache.owner.first / 7) + (cameraX + 4) / 7);
		resetUnits();
		for (int i = 0; i < 14; i++)
			nodeValues[i] = 0;
		if (0 == skipItems) {
			nodeValues[0] = cells[activeCell].enemyKind;
			nodeValues[1] = cells[activeCell].enemyLevel;
			nodeValues[2] = cells[activeCell].enemyCount;
			nodeValues[3] = cells[activeCell].eliteKind;
			nodeValues[4] = cells[activeCell].eliteLevel;
			nodeValues[5] = cells[activeCell].eliteCount;
			nodeValues[6] = cells[activeCell].bossKind;
			nodeValues[7] = cells[activeCell].bossLevel;
			nodeValues[8] = cells[activeCell].bossCount;
			nodeValues[9] = cells[activeCell].itemKind;
			nodeValues[10] = cells[activeCell].itemLevel;
			nodeValues[11] = cells[activeCell].itemCount;
		}
		eventValue = 0;
		int cellLeft = (cameraX + 2) / 7 * 7 + 1;
		int cellTop = (cameraY + 2) / 7 * 7 + 1;
		mapRenderer.floodFillCell(cellLeft, cellTop, state.positions[0].x, state.positions[0].y);
		for (int side = 0; side < 4; side++) {
			if (cells[activeCell].exits[side] != 0) {
				int edgeX = cellLeft + bs[side];
				int edgeY = cellTop + bs1[side];
				for (int i = 0; i < 7; i++) {
					if ((side & 1) != 0) {
						if (gridCells[edgeX - cellLeft][i] == 1) {
							int tile = edgeX + (edgeY + i) * spriteCache.owner.first;
							if (0 == spriteCache.pixels[spriteCache.frameCount + tile]) {
								int outside = tile + bs2[side];
								if ((spriteCache.pixels[spriteCache.frameIndex + outside] & 1) == 0
										&& spriteCache.pixels[spriteCache.frameCount + outside] == 0) {
									if (charTriples[eventValue] == null)
										charTriples[eventValue] = new CharTriple();
									charTriples[eventValue].keyA = (char) edgeX;
									charTriples[eventValue].keyB = (char) (edgeY + i);
									charTriples[eventValue].keyC = (char) side;
									eventValue++;
								}
							}
						}
					} else if (gridCells[i][edgeY - cellTop] == 1) {
						int tile = edgeX + i + edgeY * spriteCache.owner.first;
						if (0 == spriteCache.pixels[spriteCache.frameCount + tile]) {
							int outside = tile + bs2[side] * spriteCache.owner.first;
							if ((spriteCache.pixels[spriteCache.frameIndex + outside] & 1) == 0
									&& spriteCache.pixels[spriteCache.frameCount + outside] == 0) {
								if (charTriples[eventValue] == null)
									charTriples[eventValue] = new CharTriple();
								charTriples[eventValue].keyA = (char) (edgeX + i);
								charTriples[eventValue].keyB = (char) edgeY;
								charTriples[eventValue].keyC = (char) side;
								eventValue++;
							}
						}
					}
				}
			}
		}
		if (skipItems != 0) {
			stepC = 1;
			stepB = 5;
		} else {
			mapRenderer.runScripts(cameraX / 7 * 7 + 1, cameraY / 7 * 7 + 1, 7, 7);
		}
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				moveGrid[i][j] = 1;
		ClipCanvas.captureGraphics(graphics);
	}

	final void showDialog(int line) {
		char[] cs = new char[10];
		String s = messageTable.getString(stageRanges[0] + line);
		if (epilogueFlag == 0 && line < stageRanges[1] - stageRanges[0]
				|| epilogueFlag != 0 && line >= stageRanges[1] - stageRanges[0]) {
			playSound(0);
			String s1 = "";
			if (s.charAt(0) <= '/' || s.charAt(0) >= ':') {
				if (epilogueFlag != 0 && 0 == (line & 1))
					phase = 0;
				else
					phase = 1;
				menuHints[phase] = s1;
				String s2;
				if (epilogueFlag != 0 && 0 == (line & 1))
					s2 = new StringBuffer().append("[Master] ").append(s).toString();
				else
					s2 = new StringBuffer().append("[").append(state.playerName).append("] ").append(s).toString();
				dialogTexts[phase] = s2;
				timerAOffsets[phase] = 0;
				return;
			}
			menuHints[0] = "";
			String s2;
			if (0 != stageNumber || line != 2) {
				int i;
				for (i = 0; i < 10; i++) {
					if (s.charAt(i) == '|') {
						cs[i] = '\0';
						break;
					}
					cs[i] = s.charAt(i);
				}
				stageRank = parseDigits(cs);
				lineWidth = s.length() - i;
				s2 = s.substring(i + 1, s.length());
			} else {
				stageRank = 0;
				s2 = getPlayerLine(1);
			}
			dialogTexts[0] = s2;
			phase = 0;
			timerAOffsets[0] = 0;
		} else {
			if (line == stageRanges[2] - stageRanges[0]) {
				int missions = 0;
				int hidden = 0;
				int endings = 0;
				for (int i = 0; i < 225; i++) {
					if ((playTimes[i >> 5] & 1 << (i & 0x1f)) != 0L)
						missions++;
				}
				for (int i = 0; i < 45; i++) {
					if (i < 24 && (bonusTotal & 1 << i) != 0)
						endings++;
					if (0L == (0x1fef64ff7e6fL & 1L << i)) {
						for (int j = 0; j < 5; j++) {
							int bit = i * 5 + j;
							if ((playTimes[bit >> 5] & 1 << (bit & 0x1f)) != 0L)
								hidden++;
						}
					}
				}
				int missionRate = missions * 100 / 102;
				int hiddenRate = hidden * 100 / 18;
				int endingRate = endings * 100 / 24;
				int warriorRate = bonusCount * 100 / 44;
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
				phase = 1;
				timerAOffsets[0] = screenSize.y;
				hitCounts[0] = 0;
				return;
			}
			playSound(2);
			menuHints[1] = "";
			menuHints[0] = "";
			int i;
			char portrait;
			if (epilogueFlag != 0) {
				i = -1;
				if (line != 0)
					portrait = '\n';
				else
					portrait = '\u0001';
			} else if (0 != stageNumber || line != 5) {
				for (i = 0; i < 10; i++) {
					if (s.charAt(i) == '|') {
						cs[i] = '\0';
						break;
					}
					cs[i] = s.charAt(i);
				}
				portrait = (char) (parseDigits(cs) - 1);
			} else {
				portrait = '\0';
				i = -1;
				s = getPlayerLine(0);
			}
			wrapText(s.substring(i + 1, s.length()).getBytes(), 200, 0);
			images[35] = loadImage(uiImages.getString(2 + portrait));
			timerAOffsets[0] = screenSize.y;
			timerAOffsets[0] = 230;
			hitCounts[0] = 0;
			phase = 0;
			hitCount = 0;
		}
	}

	final void finishStage(int cleared) {
		int[] is = { 0, 0, 0, 0, 0, 0, 11, 8, 0, 15, 15, 20, 17, 19, 19, 0, 30, 22, 35, 38, 39, 33, 33, 44 };
		if (cleared != 0) {
			state.eventFlags[stages[stageIndex].masteryIndex - 1] += 5;
			if (state.eventFlags[stages[stageIndex].masteryIndex - 1] > 100)
				state.eventFlags[stages[stageIndex].masteryIndex - 1] = 100;
			startTimeA |= 1L << itemIds[selectedIndex] - 1;
			int bit = (itemIds[selectedIndex] - 1) * 5 + stageIndex;
			playTimes[bit >> 5] |= (long) (1 << (bit & 0x1f));
		}
		listIndex = (byte) itemIds[selectedIndex];
		if (stages[stageIndex].clearEnding >= 200 || cleared == 0) {
			int ending;
			if (cleared != 0)
				ending = stages[stageIndex].clearEnding - 200;
			else
				ending = stages[stageIndex].failEnding - 200;
			redrawState = 1;
			stopSoundAll();
			gameScreen.changeMode(2);
			activeList = menuTitles;
			menuCursor = 0;
			if (ending != 3 || 0 != findInventory(502))
				bonusTotal |= 1 << ending;
			if (0 == ending) {
				int job = 0;
				int best = state.eventFlags[1];
				if (state.eventFlags[0] + state.eventFlags[15] > best) {
					best = state.eventFlags[0] + state.eventFlags[15];
					job = 1;
				}
				if (state.eventFlags[2] + state.eventFlags[10] + state.eventFlags[14] > best) {
					best = state.eventFlags[2] + state.eventFlags[10] + state.eventFlags[14];
					job = 2;
				}
				int rank;
				if ((rank = (best - 20) / 10) > 8)
					rank = 8;
				else if (rank < 0)
					rank = 0;
				state.questFlag = (short) job;
				state.questStep = (short) rank;
			}
			listIndex = (byte) is[ending];
			if (0 == listIndex) {
				for (int i = 0; i < 22; i++)
					state.eventFlags[i] = 0;
			}
			if (ending == 2)
				bossFlagA = 502;
			else if (randomBelow(10) != 0)
				bossFlagA = 0;
			else
				bossFlagA = (short) (101
						+ (state.level / 20 > 4 ? 4 + 5 * randomBelow(20) : state.level / 20 + 5 * randomBelow(20)));
			int free = 0;
			bossFlagB = 0;
			for (int i = 0; i < 45; i++) {
				if (0L == (startTimeB & 1L << i))
					free++;
			}
			if (free != 0) {
				int pick = randomBelow(free);
				int seen = 0;
				for (int i = 0; i < 45; i++) {
					if (0L == (startTimeB & 1L << i)) {
						if (pick == seen) {
							startTimeB |= 1L << i;
							bossFlagB = (short) (i + 1);
							break;
						}
						seen++;
					}
				}
			}
			if (bossFlagA != 0 && 0 == addItem(bossFlagA, 1))
				bossFlagA = 0;
			startStory(ending, 1);
		} else {
			failStage();
			mapFlag = 1;
			dialogKind = 2;
			startDialog();
		}
		if (bonusCount != 0)
			state.warriorBonus = 1;
		state.gold += stages[stageIndex].rewardLevel * 150 * (1 + (hardMode ^ 1));
		saveGame();
		subState = 0;
		changeState();
	}

	final void failStage() {
		battleState = 2;
		screenState = 5;
		startTransition();
		redrawState = 1;
	}

	static void computeExp() {
		int[] is = mainScreen.levelUpExp();
		state.points += state.killCount;
		stageStats[0] = (short) (int) (state.exp * 100L / is[0]);
		for (int pass = 0; pass < 2; pass++) {
			if (pass != 0 && lastEventIndex < stages[stageIndex].timeLimit)
				state.killCount += ((stages[stageIndex].timeLimit - lastEventIndex) / (stages[stageIndex].timeLimit / 10) + 1)
						* state.killCount / 20;
			int gain = state.killCount << 1 + (hardMode ^ 1);
			int total = 0;
			int lvl = 0;
			while (lvl < 10) {
				total += is[lvl];
				if (state.exp + gain >= total) {
					lvl++;
					continue;
				}
				int rest = is[lvl] - total + state.exp + gain;
				stageStats[pass + 1] = (short) (rest * 100 / is[lvl] + lvl * 100);
				if (stageStats[pass + 1] < lvl * 100 + 1)
					stageStats[pass + 1] = (short) (lvl * 100 + 1);
				if (pass == 1)
					addExperience(gain);
				if (pass == 1)
					state.exp = rest;
				break;
			}
		}
		stageCounter = 0;
	}

	final void updatePlayer() {
		byte[] bs = { 20, 20, 25 };
		byte[] bs1 = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 6, 5, 5 };
		int dir = -1;
		int action = 0;
		int idle = 1;
		int dx = 0;
		int dy = 0;
		eraseItems();
		erasePlayer();
		drawActorSprites();
		drawEffectsList();
		drawPlayerTwo();
		drawTopBars();
		updateOverlay();
		if (stepC == 1)
			eraseDoorIcons();
		switch (lastKey) {
		case -4:
		case 54:
			dir = 6;
			break;
		case -3:
		case 52:
			dir = 2;
			break;
		case -2:
		case 56:
			dir = 0;
			break;
		case -1:
		case 50:
			dir = 4;
			break;
		default:
			break;
		}
		switch (pendingKey) {
		case -7: {
			if (SoundHandler.sound != null) {
				playSound(-1);
				stopSoundAll();
			}
			resetMenus();
			bytePair.low = 1;
			bytePair.high = 0;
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
		case 53:
			action = 3;
			break;
		case 35:
		case 42:
			if (0 == spriteData.tileX && state.actions[0] < 10) {
				spriteData.tileX = state.consumables[state.quickSlots[pendingKey == 42 ? 0 : 1]].id;
				if (spriteData.tileX > 9) {
					if (state.actions[0] > 1) {
						spriteData.tileX = 0;
						break;
					}
					state.actions[0] = 11;
				} else if (spriteData.tileX != 0) {
					playSound(8);
				}
				spriteData.selectedSlot = (short) state.quickSlots[pendingKey == 42 ? 0 : 1];
				spriteData.tileY = 0;
				spriteData.position.x = state.positions[0].x;
				spriteData.position.y = state.positions[0].y;
				spriteData.count = (short) GameTables.dirIndex[state.facing[0]];
			}
			break;
		case 48:
			action = state.skillSlots[4];
			break;
		case 49:
			action = state.skillSlots[0];
			break;
		case 51:
			action = state.skillSlots[1];
			break;
		case 55:
			action = state.skillSlots[2];
			break;
		case 57:
			action = state.skillSlots[3];
			break;
		default:
			break;
		}
		if (spriteData.tileX > 0) {
			if (spriteData.tileX > 9) {
				state.frames[0] = spriteData.tileY;
				return;
			}
		} else {
			gameScreen.tickEffects();
			state.frames[0]++;
			keyStack[0] = dir;
			if (state.actionAnims[state.actions[0]][state.facing[0]][state.frames[0]] > 200) {
				if (state.actions[0] == 2) {
					keyStack[4] = keyStack[3] = keyStack[2] = keyStack[1] = keyStack[0] = -1;
					dir = -1;
				} else if (state.actions[0] == 10) {
					state.frames[0] = 10;
					if (SoundHandler.lastSound != 0)
						SoundPlayer.fade(SoundHandler.lastSound, -5);
					messageBox.loadPreset(22);
					subState = 0;
					changeState();
					return;
				}
				state.frames[0] = 0;
				bannerFrames = null;
				packedA = null;
				if (state.actions[0] != 1)
					state.actions[0] = 0;
			}
			if (state.actions[0] < 2) {
				if (dir > -1) {
					if (GameScreen.findRepeatedChoice() != 0) {
						state.actions[0] = 2;
						state.frames[0] = 0;
						state.facing[0] = state.slotCursorX = dir;
						if (SoundHandler.sound != null)
							stopSoundAll();
					} else if (state.slotCursorX == dir) {
						state.actions[0] = state.actions[0] + 1 & 1;
						state.frames[0] = 0;
					} else {
						state.facing[0] = state.slotCursorX = dir;
						state.actions[0] = 1;
						state.frames[0] = 0;
					}
				}
				if (action == 3) {
					if (state.actionTimer < 7)
						state.comboCount = (state.comboCount + 1) % 3;
					else
						state.comboCount = 0;
					state.actionTimer = 0;
					state.actions[0] = 3 + state.comboCount + (state.weaponType ^ 1) * 3;
					state.frames[0] = 0;
					state.facing[0] = state.slotCursorX = GameTables.dirIndex[state.slotCursorX] << 1;
				} else if (action > 0 && GameScreen.spendBudget(action) != 0) {
					state.facing[0] = state.slotCursorX = GameTables.dirIndex[state.slotCursorX] << 1;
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
			int facing = state.slotCursorX;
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
				if (state.hurtTimer > 0) {
					state.hurtTimer--;
					facing = state.slotCursorX + 4 & 7;
					dx = GameTables.stepX[facing] << 2;
					dy = GameTables.stepY[facing] << 2;
					break;
				}
				if (state.frames[0] == 1) {
					facing = state.slotCursorX + 4 & 7;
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
					int[] moved = gameScreen.clampPosition(state.positions[0], stepX, stepY);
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
					switch (state.slotCursorX) {
					case 0:
					case 2:
					case 4:
					case 6: {
						int slide;
						if (moved == -1
								&& (slide = GameScreen.findWalkDirection(state.positions[0], state.facing[0], -1)) != -1) {
							byte b = GameTables.stepX[slide];
							byte b1 = GameTables.stepY[slide];
							int slid;
							if ((slid = gameScreen.moveWithCollision(state.positions[0], b, b1, slide, -1)) > -1 && slid < 8)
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
				if (state.frames[0] == bs1[state.actions[0]])
					gameScreen.aimAtNearest();
			case 21:
			case 22:
			case 23:
			case 24:
				if (state.frames[0] == bs1[state.actions[0]]) {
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
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
				}
				break;
			case 12:
				if (state.frames[0] > 2 && state.frames[0] < 6) {
					if (state.frames[0] == 3)
						playSound(7);
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
				}
				break;
			case 13:
				if (state.frames[0] > 4 && state.frames[0] < 8) {
					if (state.frames[0] == 5)
						playSound(7);
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
				}
				break;
			case 14:
				switch (state.frames[0]) {
				case 2:
				case 4:
				case 6:
				case 8:
					playSound(15);
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
					break;
				default:
					break;
				}
				break;
			case 15:
			case 16:
				if (state.frames[0] == 11) {
					playSound(8);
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
					if (state.actions[0] != 18) {
						state.attackBuff = state.attack * state.skillLevels[state.actions[0] - 12]
								/ bs[state.actions[0] - 17];
						if (state.attackBuff < 1)
							state.attackBuff = 1;
						if (state.skillLevels[state.actions[0] - 12] < 4)
							state.hpBuff = 50;
						else if (state.skillLevels[state.actions[0] - 12] < 8)
							state.hpBuff = 100;
						else
							state.hpBuff = 150;
					}
					if (state.actions[0] != 17) {
						state.defenseBuff = state.defense * state.skillLevels[state.actions[0] - 12]
								/ bs[state.actions[0] - 17];
						if (state.defenseBuff < 1)
							state.defenseBuff = 1;
						if (state.skillLevels[state.actions[0] - 12] < 4) {
							state.mpBuff = 50;
							break;
						}
						if (state.skillLevels[state.actions[0] - 12] < 8) {
							state.mpBuff = 100;
							break;
						}
						state.mpBuff = 150;
					}
					break;
				}
				if (state.frames[0] == 4)
					playSound(12);
				break;
			case 20:
				if ((state.frames[0] & 1) != 0) {
					playSound(15);
					if (state.frames[0] != 1 && state.frames[0] != 5 && state.frames[0] != 9)
						state.comboCount = 2;
					else
						state.comboCount = 0;
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
				}
				break;
			case 25:
				if ((state.frames[0] & 1) != 0) {
					playSound(9);
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
				}
				break;
			case 26:
			case 27:
				if (state.frames[0] == 8) {
					if (state.actions[0] == 27)
						playSound(9);
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
				}
				if (state.frames[0] > 1 && state.frames[0] < 9) {
					if (state.frames[0] == 2)
						playSound(13);
					idle = 0;
				}
				break;
			case 28:
				if (state.frames[0] == 22) {
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
					redrawState = 1;
					break;
				}
				if (state.frames[0] > 3) {
					idle = 0;
					redrawState = 1;
					GameScreen.renderFlag = 1;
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
					gameScreen.scanUnits(0);
					gameScreen.checkHits();
					redrawState = 1;
					break;
				}
				if (state.frames[0] > 6) {
					if (state.frames[0] == 7)
						playSound(14);
					idle = 0;
					redrawState = 1;
					if (state.frames[0] != 12 && state.frames[0] != 16) {
						GameScreen.renderFlag = 1;
						break;
					}
					GameScreen.renderFlag = 2;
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
						idle = 0;
						GameScreen.renderFlag = 1;
					}
					redrawState = 1;
					if (state.frames[0] != 9 && state.frames[0] != 11) {
						if (state.frames[0] == 15) {
							gameScreen.scanUnits(0);
							gameScreen.checkHits();
						}
						break;
					}
					GameScreen.renderFlag = 2;
				}
				break;
			default:
				break;
			}
			if (idle != 0) {
				gameScreen.updateUnits();
				mapRenderer.drawBars();
				gameScreen.tickCooldowns();
				gameScreen.updateProjectile();
				GameScreen.sortUnits();
			}
			updatePlayerTile();
		}
	}

	private void eraseItems() {
		for (int i = 0; i < reserveShort; i++) {
			if (itemSlots[i].itemId != 0 && itemSlots[i].speed != 0) {
				int j = itemSlots[i].frontSlot.x - mapCursor.x;
				int k = itemSlots[i].frontSlot.y - mapCursor.y;
				int l = 2 - itemSlots[i].speed;
				itemSlots[i].speed--;
				eraseSpark(l, j, k);
			}
		}
	}

	private void eraseSpark(int frame, int x, int y) {
		drawViewRegion(images[7], x - buttonFrames[frame].anchorX, y - buttonFrames[frame].anchorY,
				buttonFrames[frame].width, buttonFrames[frame].height,
				x - buttonFrames[frame].anchorX + gridOffset.x, y - buttonFrames[frame].anchorY + gridOffset.y);
	}

	private void eraseDoorIcons() {
		int[] b = { midX - 9, 5, midX - 9, screenSize.x - 31 };
		int[] c = { screenSize.y - 31, midY - 13, 5, midY - 13 };
		if (stepB < 1 && (stepD & 2) != 0) {
			for (int j = 0; j < 4; j++) {
				if (cells[activeCell].exits[j] != 0 && images[21 + j] != null)
					drawViewRegion(images[7], b[j], c[j], images[21 + j].getWidth(), images[21 + j].getHeight(),
							b[j] + gridOffset.x, c[j] + gridOffset.y);
			}
		}
	}

	private void erasePlayer() {
		SpriteBounds[] body;
		SpriteBounds[] face;
		SpriteBounds[] bodyFace;
		if (state.actions[1] < 12) {
			body = state.menuTexts;
			face = state.frameSets;
			bodyFace = portraitFrames[state.weaponType];
		} else {
			body = state.bodyFrames;
			face = state.shadowFrames;
			bodyFace = faceFrames[state.weaponType];
		}
		int mode = state.activeMode;
		int i1 = state.positions[1].x - mapCursor.x;
		int i2 = state.positions[1].y - mapCursor.y;
		drawViewRegion(images[7], i1 - body[mode].anchorX, i2 - body[mode].anchorY, body[mode].width,
				body[mode].height, i1 - body[mode].anchorX + gridOffset.x, i2 - body[mode].anchorY + gridOffset.y);
		drawViewRegion(images[7], i1 - face[mode].anchorX, i2 - face[mode].anchorY, face[mode].width,
				face[mode].height, i1 - face[mode].anchorX + gridOffset.x, i2 - face[mode].anchorY + gridOffset.y);
		drawViewRegion(images[7], i1 - face[mode].anchorX + face[mode].width / 2 - 13,
				i2 - face[mode].anchorY + face[mode].height - 5, 27, 11,
				i1 - face[mode].anchorX + gridOffset.x + face[mode].width / 2 - 13,
				i2 - face[mode].anchorY + gridOffset.y + face[mode].height - 5);
		drawViewRegion(images[7], i1 - bodyFace[mode].anchorX, i2 - bodyFace[mode].anchorY,
				bodyFace[mode].width, bodyFace[mode].height, i1 - bodyFace[mode].anchorX + gridOffset.x,
				i2 - bodyFace[mode].anchorY + gridOffset.y);
		if (extraC == 1 || cursorSlotC == 1) {
			int i3 = (frameCounter - 1) % 3;
			drawViewRegion(images[7], i1 - backgroundFrames[i3].anchorX, i2 - backgroundFrames[i3].anchorY - 18, 40, 50,
					i1 - backgroundFrames[i3].anchorX + gridOffset.x,
					i2 - backgroundFrames[i3].anchorY + gridOffset.y - 18);
			cursorSlotC = 0;
		}
		if (state.actions[1] < 12) {
			int i3;
			if (state.activeMode > 11 && state.activeMode < 36 && ((i3 = state.activeMode - 12) & 1) != 0)
				drawAnimFrames(-1, (i3 & 0xfffe) % 6 >> 1);
		} else {
			int i3 = -1;
			switch (state.actions[1]) {
			case 12:
				if (state.frames[1] > 2 && state.frames[1] < 6)
					i3 = 1;
				break;
			case 13:
				if (state.frames[1] > 4 && state.frames[1] < 8)
					i3 = 1;
				break;
			case 14:
				switch (state.frames[1]) {
				case 2:
				case 4:
				case 6:
				case 8:
					i3 = 1;
					break;
				default:
					break;
				}
				break;
			case 20:
				if ((state.frames[1] & 1) != 0)
					i3 = state.comboCount;
				break;
			case 21:
				if (state.frames[1] == 5)
					i3 = 2;
				break;
			case 22:
				if (state.frames[1] == 6)
					i3 = 2;
				break;
			case 25:
				if ((state.frames[1] & 1) != 0)
					i3 = 2;
				break;
			default:
				break;
			}
			if (i3 > -1)
				drawAnimFrames(-1, i3);
		}
		if (state.statusEffect != 0) {
			drawViewRegion(images[7], i1 - bannerFrames[state.rewardIndex].anchorX,
					i2 - bannerFrames[state.rewardIndex].anchorY, bannerFrames[state.rewardIndex].width,
					bannerFrames[state.rewardIndex].height,
					i1 - bannerFrames[state.rewardIndex].anchorX + gridOffset.x,
					i2 - bannerFrames[state.rewardIndex].anchorY + gridOffset.y);
			state.rewardIndex++;
			if (state.rewardIndex > 5)
				state.statusEffect = 0;
		}
		if (state.attackTimer != 0 && state.hitStreak > -1) {
			int i3 = state.anchorPoint.x - mapCursor.x;
			int i4 = state.anchorPoint.y - mapCursor.y;
			eraseSpark(state.hitStreak, i3, i4);
		}
	}

	private void drawAnimFrames(int i, int j) {
		Point k;
		int l;
		if (i > -1) {
			k = gameStates[i].nodes[1];
			if (gameStates[i].offsets[1] == 19) {
				l = gameStates[i].counts[1]
						+ ((gameStates[i].mask[1] >> 1) << 1);
				l &= 7;
			} else {
				l = gameStates[i].counts[1];
			}
		} else {
			k = state.positions[1];
			if (state.actions[1] == 25) {
				l = state.facing[1]
						+ ((state.frames[1] >> 1) << 1);
				l &= 7;
			} else {
				l = state.facing[1];
			}
		}
		int i1 = (l >> 1) * 6
				+ (j << 1);
		int j1 = k.x - mapCursor.x;
		int k1 = k.y - mapCursor.y;
		for (int l1 = 0; l1 < 2; l1++) {
			drawViewRegion(images[7], j1
					- boardFrames[i1].anchorX, k1 - boardFrames[i1].anchorY,
					boardFrames[i1].width, boardFrames[i1].height, j1
							- boardFrames[i1].anchorX + gridOffset.x, k1
							- boardFrames[i1].anchorY + gridOffset.y);
			i1++;
		}
	}

	private void drawActorSprites() {
		for (int i = 0; i < cursorSlotA; i++) {
			short nodeUnitIndex = cellSizes[i];
			gameStates[nodeUnitIndex].offsets[0] = Math.min(
					gameStates[nodeUnitIndex].offsets[0], gameStates[nodeUnitIndex].grid[gameStates[nodeUnitIndex].counts[0]].length - 1);
			short tmp = gameStates[nodeUnitIndex].grid[gameStates[nodeUnitIndex].counts[1]][gameStates[nodeUnitIndex].offsets[1]][gameStates[nodeUnitIndex].mask[1]];
			int k = gameStates[nodeUnitIndex].nodes[1].x - mapCursor.x;
			int l = gameStates[nodeUnitIndex].nodes[1].y - mapCursor.y;
			if (gameStates[nodeUnitIndex].left > 200) {
				if (tmp < 180) {
					if (gameStates[nodeUnitIndex].left == 203) {
						drawViewRegion(
								images[7],
								k
										- gameStates[nodeUnitIndex].sprites[tmp].anchorX
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[nodeUnitIndex].counts[1]]][0],
								l
										- gameStates[nodeUnitIndex].sprites[tmp].anchorY
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[nodeUnitIndex].counts[1]]][1],
								gameStates[nodeUnitIndex].sprites[tmp].width
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[nodeUnitIndex].counts[1]]][2],
								gameStates[nodeUnitIndex].sprites[tmp].height
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[nodeUnitIndex].counts[1]]][3],
								k
										- gameStates[nodeUnitIndex].sprites[tmp].anchorX
										+ gridOffset.x
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[nodeUnitIndex].counts[1]]][0],
								l
										- gameStates[nodeUnitIndex].sprites[tmp].anchorY
										+ gridOffset.y
										+ GameTables.boxOffsets[GameTables.dirIndex[gameStates[nodeUnitIndex].counts[1]]][1]);
					} else {
						drawViewRegion(images[7], k
								- gameStates[nodeUnitIndex].sprites[tmp].anchorX, l
								- gameStates[nodeUnitIndex].sprites[tmp].anchorY,
								gameStates[nodeUnitIndex].sprites[tmp].width,
								gameStates[nodeUnitIndex].sprites[tmp].height, k
										- gameStates[nodeUnitIndex].sprites[tmp].anchorX + gridOffset.x,
								l - gameStates[nodeUnitIndex].sprites[tmp].anchorY + gridOffset.y);
					}
				}
			} else {
				SpriteBounds[] body;
				SpriteBounds[] face;
				SpriteBounds[] bodyFace;
				if (gameStates[nodeUnitIndex].offsets[1] < 6) {
					body = animFrames[3];
					face = animFrames[4];
					bodyFace = animFrames[5];
				} else {
					body = animFrames[6];
					face = animFrames[7];
					bodyFace = animFrames[8];
				}
				if (tmp < 180) {
					drawViewRegion(images[7], k - body[tmp].anchorX
							+ body[tmp].width / 2 - 13, l - body[tmp].anchorY
							+ body[tmp].height - 5, 27, 11, k - body[tmp].anchorX
							+ gridOffset.x + body[tmp].width / 2 - 13, l
							- body[tmp].anchorY + gridOffset.y
							+ body[tmp].height - 5);
					if (roundFlag == 1 || timerFlagC == 1) {
						int l1 = (frameCounter - 1) % 3;
						drawViewRegion(images[7], k
								- backgroundFrames[l1].anchorX, l
								- backgroundFrames[l1].anchorY - 18, 40, 50, k
								- backgroundFrames[l1].anchorX + gridOffset.x, l
								- backgroundFrames[l1].anchorY
								+ gridOffset.y - 18);
						timerFlagC = 0;
					}
				} else {
					drawViewRegion(images[7], k - body[20].anchorX
							+ body[20].width / 2 - 9, l - body[20].anchorY
							+ body[20].height - 4, 18, 7, k - body[20].anchorX
							+ gridOffset.x + body[20].width / 2 - 9, l
							- body[20].anchorY + gridOffset.y
							+ body[20].height - 4);
				}
				if (tmp < 180) {
					drawViewRegion(images[7], k
							- face[tmp].anchorX, l
							- face[tmp].anchorY, face[tmp].width,
							face[tmp].height, k
									- face[tmp].anchorX + gridOffset.x,
							l - face[tmp].anchorY + gridOffset.y);
					drawViewRegion(images[7], k
							- body[tmp].anchorX, l
							- body[tmp].anchorY, body[tmp].width,
							body[tmp].height, k
									- body[tmp].anchorX + gridOffset.x, l
							- body[tmp].anchorY + gridOffset.y);
					drawViewRegion(images[7], k
							- bodyFace[tmp].anchorX, l
							- bodyFace[tmp].anchorY,
							bodyFace[tmp].width, bodyFace[tmp].height, k
									- bodyFace[tmp].anchorX + gridOffset.x, l
									- bodyFace[tmp].anchorY + gridOffset.y);
				}
				drawActorEffect(nodeUnitIndex);
				if (gameStates[nodeUnitIndex].flagD > -1 && gameStates[nodeUnitIndex].flagD < 100)
					drawAnimFrames(nodeUnitIndex, gameStates[nodeUnitIndex].flagD);
			}
			if (gameStates[nodeUnitIndex].flagB != 0) {
				drawViewRegion(images[7],
						k - slotFrames[gameStates[nodeUnitIndex].fxIndex].anchorX, l
								- slotFrames[gameStates[nodeUnitIndex].fxIndex].anchorY,
						slotFrames[gameStates[nodeUnitIndex].fxIndex].width,
						slotFrames[gameStates[nodeUnitIndex].fxIndex].height, k
								- slotFrames[gameStates[nodeUnitIndex].fxIndex].anchorX + gridOffset.x, l
								- slotFrames[gameStates[nodeUnitIndex].fxIndex].anchorY + gridOffset.y);
				gameStates[nodeUnitIndex].fxIndex++;
				if (gameStates[nodeUnitIndex].fxIndex > 5)
					gameStates[nodeUnitIndex].flagB = 0;
			}
			if (gameStates[nodeUnitIndex].flagC != 0 && gameStates[nodeUnitIndex].sparkTimer > -1) {
				int i1 = gameStates[nodeUnitIndex].pivot.x - mapCursor.x;
				int j1 = gameStates[nodeUnitIndex].pivot.y - mapCursor.y;
				int k1 = gameStates[nodeUnitIndex].sparkTimer
						+ ((gameStates[nodeUnitIndex].flagC - 1) << 1);
				eraseSpark(k1, i1, j1);
			}
		}
	}

	private static SpriteBounds[] sliceFrames(SpriteBounds[] src,
			int startOffset) {
		SpriteBounds[] dst = new SpriteBounds[src.length - startOffset];
		for (int i = 0; i < dst.length; i++)
			dst[i] = src[startOffset + i];
		return dst;
	}

	private void drawActorEffect(int i) {
		Point j = gameStates[i].nodes[1];
		menuIndex = 0;
		switch (gameStates[i].offsets[1]) {
		case 6: // '\006'
			if (gameStates[i].mask[1] > 2 && gameStates[i].mask[1] < 6) {
				menuIndex = 1;
				mapFrames = sliceFrames(cursorFrames, gameStates[i].counts[1]
						+ (gameStates[i].mask[1] & 1));
			}
			break;

		case 7: // '\007'
			if (gameStates[i].mask[1] > 4 && gameStates[i].mask[1] < 8) {
				menuIndex = 1;
				mapFrames = sliceFrames(cursorFrames, gameStates[i].counts[1]
						+ (gameStates[i].mask[1] & 1));
			}
			break;

		case 8: // '\b'
			if (gameStates[i].mask[1] > 0 && gameStates[i].mask[1] < 9) {
				menuIndex = 1;
				mapFrames = sliceFrames(cursorFrames, gameStates[i].counts[1]
						+ (gameStates[i].mask[1] & 1));
			}
			break;

		case 16: // '\020'
			if (gameStates[i].mask[1] > 1 && gameStates[i].mask[1] < 6) {
				menuIndex = 1;
				mapFrames = sliceFrames(cursorFrames, gameStates[i].mask[1] & 1);
			}
			break;

		case 17: // '\021'
			if (gameStates[i].mask[1] == 5 || gameStates[i].mask[1] == 6) {
				menuIndex = 1;
				mapFrames = sliceFrames(cursorFrames, gameStates[i].mask[1] - 5);
			}
			break;

		case 9: // '\t'
		case 10: // '\n'
			if (gameStates[i].mask[1] > 3) {
				menuIndex = 1;
				mapFrames = sliceFrames(barFrames, gameStates[i].mask[1] - 4);
			}
			break;

		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
			if (gameStates[i].mask[1] > 3 && gameStates[i].mask[1] < 10) {
				menuIndex = 3;
				mapFrames = sliceFrames(barFrames, gameStates[i].mask[1] - 4);
			}
			break;
		case 15: // '\017'
		case 18: // '\022'
			if (gameStates[i].mask[1] == 5 || gameStates[i].mask[1] == 6) {
				menuIndex = 1;
				mapFrames = sliceFrames(barFrames, gameStates[i].mask[1] - 5);
			}
			break;
		case 21: // '\025'
			if (gameStates[i].mask[1] == 9) {
				menuIndex = 3;
				mapFrames = sliceFrames(barFrames, 1);
				j.x += GameTables.offsetX[gameStates[i].counts[1] >> 1];
				j.y += GameTables.offsetY[gameStates[i].counts[1] >> 1];
			}
		case 20:
			if (gameStates[i].mask[1] > 1 && gameStates[i].mask[1] < 9) {
				menuIndex = 3;
				mapFrames = sliceFrames(barFrames, (gameStates[i].mask[1] - 2)
						+ ((gameStates[i].counts[1] >> 1) * 7));
			}
			break;

		default:
			break;
		}
		if (menuIndex != 0) {
			int k = j.x - mapCursor.x;
			int l = j.y - mapCursor.y;
			menuIndex = 0;
			drawViewRegion(images[7], k
					- mapFrames[0].anchorX - 8, l - mapFrames[0].anchorY - 8,
					mapFrames[0].width + 16, mapFrames[0].height + 16, k
							- mapFrames[0].anchorX - 8 + gridOffset.x, l
							- mapFrames[0].anchorY - 8 + gridOffset.y);
		}
	}

	private void drawEffectsList() {
		for (int i = 0; i < frameSpeed; i++)
			if (frames[i].type != 0)
				drawViewRegion(images[7], frames[i].link.x
						- mapCursor.x
						- (frames[i].width >> 1), frames[i].link.y
						- mapCursor.y
						- (frames[i].height >> 1),
						frames[i].width, frames[i].height,
						frames[i].link.x
								- mapCursor.x
								- (frames[i].width >> 1)
								+ gridOffset.x,
						frames[i].link.y
								- mapCursor.y
								- (frames[i].height >> 1)
								+ gridOffset.y);
	}

	private void drawPlayerTwo() {
		Point i = new Point();
		i.x = state.positions[1].x;
		i.y = state.positions[1].y;
		drawMode = 0;
		switch (state.actions[1]) {

		case 2: // '\002'
			drawMode = 1;
			mapFrames = sliceFrames(cursorFrames, state.facing[1]
					+ (state.frames[1] & 1));
			break;

		case 12: // '\f'
			if (state.frames[1] > 2 && state.frames[1] < 6) {
				drawMode = 1;
				mapFrames = sliceFrames(cursorFrames, state.facing[1]
						+ (state.frames[1] & 1));
			}
			break;

		case 13: // '\r'
			if (state.frames[1] > 4 && state.frames[1] < 8) {
				drawMode = 1;
				mapFrames = sliceFrames(cursorFrames, state.facing[1]
						+ (state.frames[1] & 1));
			}
			break;

		case 14: // '\016'
			if (state.frames[1] > 0 && state.frames[1] < 9) {
				drawMode = 1;
				mapFrames = sliceFrames(cursorFrames, state.facing[1]
						+ (state.frames[1] & 1));
			}
			break;

		case 15: // '\017'
		case 16: // '\020'
			if (state.frames[1] > 3) {
				drawMode = 1;
				mapFrames = sliceFrames(bannerFrames, state.frames[1] - 4);
			}
			break;

		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
			if (state.frames[1] > 3 && state.frames[1] < 10) {
				drawMode = 3;
				mapFrames = sliceFrames(bannerFrames, state.frames[1] - 4);
			}
			break;

		case 21: // '\025'
		case 24: // '\030'
			if (state.frames[1] == 5
					|| state.frames[1] == 6) {
				drawMode = 1;
				mapFrames = sliceFrames(bannerFrames, state.frames[1] - 5);
			}
			break;

		case 22: // '\026'
			if (state.frames[1] > 1 && state.frames[1] < 6) {
				drawMode = 1;
				mapFrames = sliceFrames(cursorFrames, state.frames[1] & 1);
			}
			break;

		case 23: // '\027'
			if (state.frames[1] == 5
					|| state.frames[1] == 6) {
				drawMode = 1;
				mapFrames = sliceFrames(cursorFrames, state.frames[1] - 5);
			}
			break;

		case 27: // '\033'
			if (state.frames[1] == 9) {
				drawMode = 3;
				mapFrames = sliceFrames(bannerFrames, 1);
				i.x += GameTables.offsetX[state.facing[1] >> 1];
				i.y += GameTables.offsetY[state.facing[1] >> 1];
			}
		case 26: // '\032'
			if (state.frames[1] > 1 && state.frames[1] < 9) {
				drawMode = 3;
				mapFrames = sliceFrames(bannerFrames, (state.frames[1] - 2)
						+ ((state.facing[1] >> 1) * 7));
			}
			break;

		default:
			break;
		}
		if (drawMode != 0) {
			int k = i.x - mapCursor.x;
			int l = i.y - mapCursor.y;
			for (int i1 = 0; i1 < roundCount; i1++)
				drawViewRegion(images[7], k
						- mapFrames[i1].anchorX - 8, l - mapFrames[i1].anchorY - 8,
						mapFrames[i1].width + 16,
						mapFrames[i1].height + 16, k - mapFrames[i1].anchorX
								+ gridOffset.x - 8, l
								- mapFrames[i1].anchorY + gridOffset.y - 8);

			drawMode = 0;
			roundCount = 1;
		}
	}

	private void drawTopRightTimer() {
		int j = (Font.charWidth() + Font.charSpacing()) * boundsRect.label.length() + 3;
		drawViewRegion(images[7], screenSize.x - j - 7, 0, j + 7, 40,
				(screenSize.x - j) + gridOffset.x - 7, gridOffset.y);

		markRevealed(mapCursor.x + screenSize.x - j - 7, mapCursor.y, j + 7, 40);

		boundsRect.left--;
		if (boundsRect.left < 1) {
			boundsRect.mode = 0;
		}
	}

	private void drawTopBars() {
		if (boundsRect.mode != 0) {
			drawTopRightTimer();
		} else {
			int j = digitCount(state.stepCounter) * 10 + 1;
			drawViewRegion(images[7], screenSize.x - 3 - j - 7, 1, j + 7,
					29, screenSize.x - 3 - j + gridOffset.x - 7,
					1 + gridOffset.y);

			markRevealed(mapCursor.x + screenSize.x - 3 - j - 7, mapCursor.y
					+ 1, j + 7, 29);

			if (state.killCount > state.stepCounter)
				state.stepCounter++;
		}
		drawViewRegion(images[7], 0, 0, 60, 20, gridOffset.x,
				gridOffset.y);

		markRevealed(mapCursor.x, mapCursor.y, 60, 20);
	}

	private void updateOverlay() {
		byte a[] = { 2, 10, 100, 2, 2, 2, 2, 2, 2, 2, 2, 2, 100, 100 };
		short b[] = { 63, 60 };
		byte c[] = { 1, 1, 1, 2, 2, 2, 3, 3, 3 };
		byte d[] = { 30, 60, 100, 30, 60, 100, 30, 60, 100 };
		if (spriteData.tileX != 0) {
			if (spriteData.tileX <= 9 || spriteData.tileY != 0) {
				int i = spriteData.position.x - spriteData.parts[spriteData.frameIndex].anchorX
						- mapCursor.x;
				int j = spriteData.position.y - spriteData.parts[spriteData.frameIndex].anchorY
						- mapCursor.y;
				int k = spriteData.parts[spriteData.frameIndex].width;
				int l = spriteData.parts[spriteData.frameIndex].height;

				if (spriteData.tileX < 0) {
					if (spriteData.tileX == -1) {
						i -= 10;
						j -= 6;
						k += 20;
						l += 11;
						if (spriteData.tileY == 1 || spriteData.tileY == 4
								|| spriteData.tileY == 7)
							gameScreen.scanUnits(spriteData.tileX);
					} else if (spriteData.tileY == 1)
						gameScreen.scanUnits(spriteData.tileX);
				}

				drawViewRegion(images[7], i, j, k, l, i + gridOffset.x,
						j + gridOffset.y);
			}

			spriteData.tileY++;
			if (spriteData.tileX > 9) {
				if (spriteData.tileY > 4) {
					playSound(9);
					spriteData.data = null;
					spriteData.parts = loadFrames(b[spriteData.tileX - 10]);
					spriteData.position.x += GameTables.offsetX[spriteData.count];
					spriteData.position.y += GameTables.offsetY[spriteData.count];
					spriteData.tileX -= 12;
					spriteData.tileY = 0;
				}
			}
			if (spriteData.tileY >= a[spriteData.tileX + 2]) {
				if (spriteData.tileX > 0) {
					if ((c[spriteData.tileX - 1] & 1) != 0)
						state.hp += state.maxHp * d[spriteData.tileX - 1] / 100;
					if ((c[spriteData.tileX - 1] & 2) != 0)
						state.mp += state.maxMp * d[spriteData.tileX - 1] / 100;

					GameScreen.clampStats();
				}
				addItem(0, 0);
				spriteData.tileX = 0;
				spriteData.data = null;
				spriteData.parts = null;
			}
		}
	}


	// clears the units and the tile map of the previous level before a new one is loaded
	static void reset() {
		resetUnits();
		clearTileMap();
		spriteData.tileX = 0;
		battleStarted = 0;
		bossSpawned = 0;
		updatePlayerTile();
	}

	// spark timer of the boss-warrior unit drawn in drawActor (timerFlagA/B are roundFlag/cursorSlotC)
	static int timerFlagC;
	// id of the last boss unit spawned, and the field sub-state cleared at the end of a stage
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
		return state.playerName;
	}

	// MessageBox code 9: starts the battle chained to the cleared room (Cell.next). POW rooms chain none,
	// so this is never reached; the room's doors open instead (stepC/stepB).
	final void continueBattle() {
	}
}
