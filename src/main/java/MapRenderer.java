import javax.microedition.lcdui.Image;

public final class MapRenderer extends PowCanvas {

	public MapRenderer() {
		super(mapScreen);
	}

	final void drawBallCorners() {
		int[] b = { 35 * player.playerExp / player.critRate, 35 * player.curHp
				/ player.dodgeRate };
		int[][] c = { { 4, screenSize.y - 61 },
				{ 201, screenSize.y - 61 } };
		if (ballImage == null) {
			ballImage = loadImage("ball_black");
		}
		for (int val = 0; val < 2; val++) {
			if (b[val] != 0)
				b[val] = b[val] < 3 ? 3 : b[val];

			drawRegion(c[val][0], c[val][1], ballImage.getWidth(),
					ballImage.getHeight() - b[val], ballImage, 0, 0);
		}
	}

	// marks every on-screen tile touched by the given map rectangle as dirty
	static void markRevealed(int a, int b, int c, int d) {
		int i = a / 27 - tileX;
		int j = b / 27 - tileY;
		int k = (a + c - 1) / 27 - tileX;
		int l = (b + d - 1) / 27 - tileY;
		i = i < 0 ? 0 : i;
		j = j < 0 ? 0 : j;
		k = k > mapSize.x - 1 ? mapSize.x - 1 : k;
		l = l > mapSize.y - 1 ? mapSize.y - 1 : l;

		for (int j1 = i; j1 <= k; j1++)
			for (int k1 = j; k1 <= l; k1++) {
				revealGrid[k1][j1] = 1;
			}
	}

	final void drawHudFrame() {
		drawRegion(0, 0, hudImages[1].getWidth(), hudImages[1].getHeight(),
				hudImages[1], 0, 0);

		drawRegion(screenSize.x - hudImages[1].getWidth(), 0,
				hudImages[1].getWidth(), hudImages[1].getHeight(), hudImages[1],
				0, 0);
		drawRegion(0, 2, 120, 25, hudImages[3], 0, 0);
		drawRegion(screenSize.x - 120, 2, 120, 25, hudImages[4], 1, 0);
		drawRegion(screenSize.x / 2 - 120, screenSize.y - 61, 120, 61,
				hudImages[0], 0, 0);
		drawRegion(screenSize.x / 2, screenSize.y - 61, 120, 61, hudImages[2],
				0, 0);
	}

	final void drawScene() {
		if (0 == sceneState)
			gameScreen.drawTiles();
		for (int a = 0; a < 81; a++) {
			revealGrid[a / 9][a % 9] = 0;
		}

		if (0 == sceneState)
			gameScreen.drawUnits();
		drawActors();
		drawAttackEffect();
		if (0 == sceneState)
			drawTileObjects();
		drawBubbles();
		drawHudFrame();
		gameScreen.paintScreen();
		if (showDoors == 1)
			drawDoorIcons();
	}

	private void drawDoorIcons() {
		int[] b = { hudRight - 9, 5, hudRight - 9, viewSize.x - 31 };
		int[] c = { viewSize.y - 31, hudBottom - 13, 5, hudBottom - 13 };
		if (dimTimer < 1) {
			blinkCounter++;
			if ((blinkCounter & 0x2) == 0)
				return;
			for (int j = 0; j < 4; j++) {
				if (cells[currentCell].exits[j] == 0)
					continue;
				if (images[21 + j] == null)
					continue;
				drawImageRegion(images[21 + j], b[j], c[j],
						images[21 + j].getWidth(),
						images[21 + j].getHeight(), 0, 0);
				markRevealed(camera.x + b[j], camera.y + c[j],
						images[21 + j].getWidth(),
						images[21 + j].getHeight());
			}
		}
	}

	private void drawBubbles() {
		Rect b = new Rect(0, 0, 0, 0);
		for (int l = 0; l < 3; l++) {
			if (animSlots[l].active != 0) {
				b.left = (short) (animSlots[l].points[0].x - camera.x + marginX);
				b.top = (short) (animSlots[l].points[0].y - camera.y + marginY) - 8;
				b.width = animSlots[l].width;
				b.height = animSlots[l].height;
				fillRectColor(b, rgb(245, 206, 116));

				b.width -= 1;
				b.height -= 1;
				fillRectColor(b, rgb(240, 142, 53));
				b.width += 1;
				b.height += 1;
				markRevealed(animSlots[l].points[0].x, animSlots[l].points[0].y,
						animSlots[l].width, animSlots[l].height);
				boolean flag = false;
				if (b.left < marginX) {
					b.width = marginX - b.left;
					if (b.width > 0)
						flag = true;
				}
				if (b.top < marginY) {
					b.height = marginY - b.top;
					if (b.height > 0)
						flag = true;
				}
				if (b.left + b.width >= viewSize.x + marginX) {
					b.left = viewSize.x + marginX;
					b.width = marginX;
					flag = true;
				}
				if (b.top + b.height >= viewSize.y + marginY) {
					b.top = viewSize.y + marginY;
					b.height = marginY;
					flag = true;
				}
				if (flag) {
					fillRectColor(b, 0);
					markRevealed(animSlots[l].points[0].x, animSlots[l].points[0].y,
							animSlots[l].width, animSlots[l].height);
				}
			}
		}
	}

	final void drawBars() {
		for (int j = 0; j < 3; j++) {
			if (animSlots[j].active != 0) {
				int k = animSlots[j].points[1].x - camera.x;
				int l = animSlots[j].points[1].y - camera.y - 8;
				boolean expanded = (animSlots[j].flags & 1) != 0;
				int w = expanded ? 11 : 3;
				int h = expanded ? 3 : 11;
				drawImageRegion(images[7], k, l, w, h, k + screenOffset.x,
						l + screenOffset.y);
			}
		}
	}

	private void drawTileObjects() {
		for (int j = 0; j < mapSize.x; j++) {
			for (int k = 0; k < mapSize.y; k++) {
				if (revealGrid[k][j] == 0)
					continue;
				int l = (tileY + k) * tileMap.header.width + tileX + j;
				if ((tileMap.data[tileMap.flagLayer + l] & 2) != 0
						&& tileMap.data[tileMap.objectLayer + l] - 1 >= 0) {
					int i1 = tileImageIndex[tileMap.data[tileMap.objectLayer + l] - 1] - 1;
					drawImageRegion(tileImages[i1],
							(tileX + j) * 27 - camera.x,
							(tileY + k) * 27 - camera.y, 27,
							27, 0, 0);
				}
			}
		}
	}

	private void drawAttackEffect() {
		byte a[] = { 3, -10, 10 };
		byte b[] = { -6, 0, 5 };
		if (drawMode == 3) {
			int k = player.frontSlots[0].x - camera.x;
			int l = player.frontSlots[0].y - camera.y;
			switch (player.slotLevels[0]) {
			case 27:
				if (player.slotStates[0] == 9) {
					k += GameTables.offsetX[player.slotCounts[1] >> 1];
					l += GameTables.offsetY[player.slotCounts[1] >> 1];
				}
				break;

			case 28:
			case 29:
			case 30:
				k = hudRight;
				l = hudBottom + 11;
				break;

			default:
				break;
			}
			byte[] frameIdx = new byte[sliceCount];
			System.arraycopy(spriteData, spriteOffset, frameIdx, 0, sliceCount);
			drawFrames(drawBounds, frameIdx, sliceCount, k, l);

			for (int attackFrameSet = 0; attackFrameSet < sliceCount; attackFrameSet++) {
				markRevealed(player.frontSlots[0].x
						- drawBounds[attackFrameSet].anchorX,
						player.frontSlots[0].y - drawBounds[attackFrameSet].anchorY,
						drawBounds[attackFrameSet].width,
						drawBounds[attackFrameSet].height);
			}

			sliceCount = 1;
		}
		if (pending.kind == 0)
			return;

		int dx = 2;
		byte[] border;
		int lastFrame;
		switch (pending.kind) {
		case -2:
			border = GameTables.effectBytesA;
			lastFrame = 63;
			pending.frame = pending.timer;
			break;

		case -1:
			border = GameTables.effectBytesB;
			lastFrame = 60;
			pending.frame = pending.timer;
			dx = 0;
			break;

		case 10:
		case 11:
			border = GameTables.effectBytesC;
			lastFrame = 67;
			if (pending.timer <= 0)
				return;
			pending.frame = (short) ((pending.timer - 1) + (pending.index << 2));
			break;

		default:
			border = GameTables.effectBytesD;
			lastFrame = 58;
			pending.frame = (short) (pending.timer + 4);
			break;
		}
		if (pending.frameBytes == null) {
			pending.frameBytes = border;
			pending.frames = loadFrames(lastFrame);
		}

		while (dx < 3) {
			int i1 = pending.pos.x - camera.x;
			int j1 = pending.pos.y - camera.y;
			if (pending.kind == -1) {
				i1 += a[dx];
				j1 += b[dx];
			}

			drawFrame(pending.frames[pending.frame],
					pending.frameBytes[pending.frame], i1, j1);

			markRevealed(pending.pos.x
					- pending.frames[pending.frame].anchorX, pending.pos.y
					- pending.frames[pending.frame].anchorY,
					pending.frames[pending.frame].width,
					pending.frames[pending.frame].height);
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
					idx = loadImage(spriteNames.get(l - 27));
				}
			}
			if (l != 0)
				drawImageRegion(idx, j - spritebounds[k1].anchorX, k
						- spritebounds[k1].anchorY, idx.getWidth(), idx.getHeight(),
						0, 0);
		}
	}

	final void drawActors() {
		boolean flag = true;

		player.activeMode = player.grid[player.slotLevels[0]][player.slotCounts[0]][player.slotStates[0]];
		for (int j = 0; j < unitCount; j++) {
			short short1 = unitOrder[j];
			if (flag && player.frontSlots[0].y < units[short1].nodes[0].y) {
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
		for (int i = 0; i < itemSlotCount; i++) {
			if (itemSlots[i].itemId != 0 && itemSlots[i].speed != 0) {
				int j = itemSlots[i].frontSlot.x - camera.x;
				int k = itemSlots[i].frontSlot.y - camera.y;
				int l = 2 - itemSlots[i].speed;
				if (l > 3 || l < 0)
					return;
				if (images[43] == null)
					return;
				gameScreen.drawSpark(l, j, k);
				markRevealed(itemSlots[i].frontSlot.x
						- arrowSprites[l].anchorX, itemSlots[i].frontSlot.y
						- arrowSprites[l].anchorY, arrowSprites[l].width,
						arrowSprites[l].height);
			}
		}
	}

	private void drawActor(int i) {
		units[i].offsets[0] = Math.min(units[i].offsets[0],
				units[i].grid[units[i].counts[0]].length - 1);
		int l = units[i].nodes[0].x - camera.x;
		int i1 = units[i].nodes[0].y - camera.y;
		short nodeIndex = units[i].grid[units[i].counts[0]][units[i].offsets[0]][units[i].mask[0]];

		if (units[i].left > 200) {
			if (nodeIndex < 100) {
				if (units[i].left == 203) {
					for (int j1 = 0; j1 < 3; j1++) {
						drawImageRegion(
								units[i].sheet,
								l
										- units[i].sprites[nodeIndex].anchorX
										+ GameTables.pointOffsets[GameTables.dirIndex[units[i].counts[0]]][j1][0],
								i1
										- units[i].sprites[nodeIndex].anchorY
										+ GameTables.pointOffsets[GameTables.dirIndex[units[i].counts[0]]][j1][1],
								units[i].sprites[nodeIndex].width,
								units[i].sprites[nodeIndex].height,
								units[i].sprites[nodeIndex].srcX,
								units[i].sprites[nodeIndex].srcY);
					}

					markRevealed(
							units[i].nodes[0].x
									- units[i].sprites[nodeIndex].anchorX
									+ GameTables.boxOffsets[GameTables.dirIndex[units[i].counts[1]]][0],
							units[i].nodes[0].y
									- units[i].sprites[nodeIndex].anchorY
									+ GameTables.boxOffsets[GameTables.dirIndex[units[i].counts[1]]][1],
							units[i].sprites[nodeIndex].width
									+ GameTables.boxOffsets[GameTables.dirIndex[units[i].counts[1]]][2],
							units[i].sprites[nodeIndex].height
									+ GameTables.boxOffsets[GameTables.dirIndex[units[i].counts[1]]][3]);
				} else {
					if (units[i].left == 202) {
						units[i].sheet = sheetImages[1];
						units[i].sprites = sheetBounds[1];
					}

					drawImageRegion(units[i].sheet, l
							- units[i].sprites[nodeIndex].anchorX, i1
							- units[i].sprites[nodeIndex].anchorY,
							units[i].sprites[nodeIndex].width,
							units[i].sprites[nodeIndex].height,
							units[i].sprites[nodeIndex].srcX,
							units[i].sprites[nodeIndex].srcY);

					markRevealed(units[i].nodes[0].x
							- units[i].sprites[nodeIndex].anchorX, units[i].nodes[0].y
							- units[i].sprites[nodeIndex].anchorY,
							units[i].sprites[nodeIndex].width,
							units[i].sprites[nodeIndex].height);
				}
			}
		} else {
			int temp;
			boolean flag;
			SpriteBounds[] bodyShadow;
			SpriteBounds[] bodyArt;
			SpriteBounds[] bodyParts;
			if (units[i].offsets[0] < 6) {
				temp = dataTable.variant == 0 ? 1053711 : 1310732;
				flag = (temp >> nodeIndex & 1) != 0;
				bodyShadow = sheetBounds[4];
				bodyArt = sheetBounds[3];
				bodyParts = sheetBounds[5];
			} else {
				temp = dataTable.variant != 0 ? 2 : 3;
				flag = (GameTables.bitTable[(nodeIndex >> 5 << 2) + temp] >> (nodeIndex & 0x1f) & 1) != 0;
				bodyShadow = sheetBounds[7];
				bodyArt = sheetBounds[6];
				bodyParts = sheetBounds[8];
			}

			effectSetup: {
				switch (units[i].offsets[0]) {
				case 6:
					if (units[i].mask[0] > 2 && units[i].mask[0] < 6) {
						drawKind = 1;
						drawImageAlt = images[44];
						int start = units[i].counts[0] + (units[i].mask[0] & 1);
						drawSprites = new SpriteBounds[spriteBounds.length - start];
						for (int k1 = 0; k1 < drawSprites.length; k1++)
							drawSprites[k1] = spriteBounds[start + k1];
					}
					break effectSetup;

				case 7:
					if (units[i].mask[0] > 4 && units[i].mask[0] < 8) {
						drawKind = 1;
						drawImageAlt = images[44];
						int start = units[i].counts[0] + (units[i].mask[0] & 1);
						drawSprites = new SpriteBounds[spriteBounds.length - start];
						for (int l1 = 0; l1 < drawSprites.length; l1++)
							drawSprites[l1] = spriteBounds[start + l1];
					}
					break effectSetup;

				case 8:
					if (units[i].mask[0] > 0 && units[i].mask[0] < 9) {
						drawKind = 1;
						drawImageAlt = images[44];
						int start = units[i].counts[0] + (units[i].mask[0] & 1);
						drawSprites = new SpriteBounds[spriteBounds.length - start];
						for (int i2 = 0; i2 < drawSprites.length; i2++)
							drawSprites[i2] = spriteBounds[start + i2];
					}
					break effectSetup;

				case 9:
				case 10:
					if (units[i].mask[0] > 3) {
						if (units[i].mask[0] == 4) {
							drawFrames2 = loadFrames(57);
							drawFrameBytes = GameTables.effectBytesE;
						}
						drawKind = 2;
						drawImageAlt = null;
						frameOffset = (short) (units[i].mask[0] - 4);
						drawSprites = new SpriteBounds[drawFrames2.length
								- frameOffset];
						for (int k2 = 0; k2 < drawSprites.length; k2++)
							drawSprites[k2] = drawFrames2[frameOffset + k2];
					}
					break effectSetup;

				case 11:
				case 12:
				case 13:
					if (units[i].mask[0] > 3 && units[i].mask[0] < 10) {
						if (units[i].mask[0] == 4) {
							drawFrames2 = loadFrames(58);
							drawFrameBytes = GameTables.effectBytesD;
						}
						drawKind = 2;
						drawImageAlt = null;
						frameOffset = (short) (units[i].mask[0] - 4);
						drawSprites = new SpriteBounds[drawFrames2.length
								- frameOffset];
						for (int l2 = 0; l2 < drawSprites.length; l2++)
							drawSprites[l2] = drawFrames2[frameOffset + l2];
					}
					break effectSetup;

				case 15:
					if (units[i].mask[0] != 5 && units[i].mask[0] != 6)
						break effectSetup;
					if (units[i].mask[0] == 5) {
						drawFrames2 = loadFrames(59);
						drawFrameBytes = GameTables.effectBytesF;
					}
					drawKind = 1;
					drawImageAlt = null;
					frameOffset = (short) (units[i].mask[0] - 5);
					drawSprites = new SpriteBounds[drawFrames2.length
							- frameOffset];
					for (int i3 = 0; i3 < drawSprites.length; i3++)
						drawSprites[i3] = drawFrames2[frameOffset + i3];
					break effectSetup;

				case 16:
					if (units[i].mask[0] > 1 && units[i].mask[0] < 6) {
						drawKind = 1;
						drawImageAlt = images[44];
						int start = units[i].mask[0] & 1;
						drawSprites = new SpriteBounds[spriteBounds.length - start];
						for (int j2 = 0; j2 < drawSprites.length; j2++)
							drawSprites[j2] = spriteBounds[start + j2];
					}
					break effectSetup;

				case 17: {
					if (units[i].mask[0] != 5 && units[i].mask[0] != 6)
						break effectSetup;
					drawKind = 1;
					drawImageAlt = images[44];
					int start = units[i].mask[0] - 5;
					drawSprites = new SpriteBounds[spriteBounds.length - start];
					for (int j3 = 0; j3 < drawSprites.length; j3++)
						drawSprites[j3] = spriteBounds[start + j3];
					break effectSetup;
				}

				case 18:
					if (units[i].mask[0] != 5 && units[i].mask[0] != 6)
						break effectSetup;
					if (units[i].mask[0] == 5) {
						drawFrames2 = loadFrames(61);
						drawFrameBytes = GameTables.effectBytesG;
					}
					drawKind = 1;
					drawImageAlt = null;
					frameOffset = (short) (units[i].mask[0] - 5);
					drawSprites = new SpriteBounds[drawFrames2.length
							- frameOffset];
					for (int k3 = 0; k3 < drawSprites.length; k3++)
						drawSprites[k3] = drawFrames2[frameOffset + k3];
					break effectSetup;

				case 20:
					break;

				case 21:
					if (units[i].mask[0] == 9) {
						drawFrames2 = loadFrames(63);
						drawFrameBytes = GameTables.effectBytesA;
						frameOffset = 2;
						drawKind = 2;
						drawSprites = new SpriteBounds[drawFrames2.length - 1];
						for (int k4 = 0; k4 < drawSprites.length; k4++)
							drawSprites[k4] = drawFrames2[1 + k4];
					}
					break;

				default:
					break effectSetup;
				}
				if (units[i].mask[0] > 1 && units[i].mask[0] < 9) {
					if (units[i].mask[0] == 2) {
						drawFrames2 = loadFrames(62);
						drawFrameBytes = GameTables.effectBytesH;
					}
					drawKind = 2;
					drawImageAlt = null;
					frameOffset = (short) (units[i].mask[0] - 2 + (units[i].counts[0] >> 1) * 7);
					drawSprites = new SpriteBounds[drawFrames2.length
							- frameOffset];
					for (int l4 = 0; l4 < drawSprites.length; l4++)
						drawSprites[l4] = drawFrames2[frameOffset + l4];
				}
			}
			if (nodeIndex < 180)
				drawImageRegion(shadowImage, l
						- bodyArt[nodeIndex].anchorX + bodyArt[nodeIndex].width / 2
						- 13, i1 - bodyArt[nodeIndex].anchorY
						+ bodyArt[nodeIndex].height - 5, shadowImage.getWidth(),
						shadowImage.getHeight(), 0, 0);
			if (drawKind == 1) {
				if (drawImageAlt != null) {
					drawImageRegion(drawImageAlt,
							l - drawSprites[0].anchorX,
							i1 - drawSprites[0].anchorY,
							drawSprites[0].width,
							drawSprites[0].height,
							drawSprites[0].srcX,
							drawSprites[0].srcY);
				} else {
					byte abyte0[] = new byte[1];
					abyte0[0] = drawFrameBytes[frameOffset];
					drawFrames(drawSprites, abyte0, 1, l, i1);
				}

				markRevealed(units[i].nodes[0].x
						- drawSprites[0].anchorX, units[i].nodes[0].y
						- drawSprites[0].anchorY,
						drawSprites[0].width, drawSprites[0].height);
			}
			timerFlagA = 0;
			timerFlagC = 0;
			if (nodeIndex < 180) {
				if (units[i].delay > 0 || units[i].speed > 0)
					timerFlagA = 1;
				if (timerFlagA == 1) {
					int k5 = frameTick % 3;
					drawImageRegion(timerImage, l
							- timerSprites[k5].anchorX,
							i1 - timerSprites[k5].anchorY + 3,
							timerSprites[k5].width,
							timerSprites[k5].height,
							timerSprites[k5].srcX,
							timerSprites[k5].srcY);
					timerFlagC = 1;
				}
				if (flag)
					drawEffectSprite(l, i1, bodyParts[nodeIndex], i);

				drawImageRegion(player.sheet, l
						- bodyArt[nodeIndex].anchorX, i1
						- bodyArt[nodeIndex].anchorY,
						bodyArt[nodeIndex].width,
						bodyArt[nodeIndex].height,
						bodyArt[nodeIndex].srcX,
						bodyArt[nodeIndex].srcY);

				drawImageRegion(overlayImages[1], l
						- bodyShadow[nodeIndex].anchorX, i1
						- bodyShadow[nodeIndex].anchorY,
						bodyShadow[nodeIndex].width,
						bodyShadow[nodeIndex].height,
						bodyShadow[nodeIndex].srcX,
						bodyShadow[nodeIndex].srcY);

				markRevealed(units[i].nodes[0].x
						- bodyArt[nodeIndex].anchorX, units[i].nodes[0].y
						- bodyArt[nodeIndex].anchorY,
						bodyArt[nodeIndex].width, bodyArt[nodeIndex].height);

				if (!flag)
					drawEffectSprite(l, i1, bodyParts[nodeIndex], i);
				if (timerFlagA == 1) {
					int l5 = 3 + frameTick % 3;
					drawImageRegion(timerImage, l
							- timerSprites[l5].anchorX,
							i1 - timerSprites[l5].anchorY + 3,
							timerSprites[l5].width,
							timerSprites[l5].height,
							timerSprites[l5].srcX,
							timerSprites[l5].srcY);
					timerFlagC = 1;
				}
			}
			units[i].flagD = -1;

			if (units[i].offsets[0] < 6) {
				if (nodeIndex > 8 && nodeIndex < 16 && (nodeIndex & 1) != 0) {
					units[i].flagD = (byte) randomIndex(3);

					gameScreen.drawTrail(i, units[i].flagD);
				}
			} else {
				switch (units[i].offsets[0]) {
				case 6:
					if (units[i].mask[0] > 2 && units[i].mask[0] < 6)
						units[i].flagD = 1;
					break;

				case 7:
					if (units[i].mask[0] > 4 && units[i].mask[0] < 8)
						units[i].flagD = 1;
					break;

				case 8:
					switch (units[i].mask[0]) {
					case 2:
					case 4:
					case 6:
					case 8:
						units[i].flagD = 1;
						break;
					default:
						break;
					}
					break;

				case 14:
					if ((units[i].mask[0] & 1) == 0)
						units[i].flagD = (byte) randomIndex(3);
					break;

				case 15:
					if (units[i].mask[0] == 5)
						units[i].flagD = 2;
					break;

				case 16:
					if (units[i].mask[0] == 6)
						units[i].flagD = 2;
					break;

				case 19:
					if ((units[i].mask[0] & 1) != 0)
						units[i].flagD = 2;
					break;

				default:
					break;
				}
				if (units[i].flagD > -1 && units[i].flagD < 100)
					gameScreen.drawTrail(i, units[i].flagD);
			}
			if (drawKind == 2) {
				if (units[i].offsets[0] == 21
						&& units[i].mask[0] == 9) {
					l += GameTables.offsetX[units[i].counts[1] >> 1];
					i1 += GameTables.offsetY[units[i].counts[1] >> 1];
				}
				byte abyte1[] = new byte[1];
				abyte1[0] = drawFrameBytes[frameOffset];
				drawFrames(drawSprites, abyte1, 1, l, i1);

				markRevealed(units[i].nodes[0].x
						- drawSprites[0].anchorX, units[i].nodes[0].y
						- drawSprites[0].anchorY,
						drawSprites[0].width, drawSprites[0].height);
			}
		}
		if (units[i].flagB != 0) {
			drawFrame(fxSprites[units[i].anchor],
					fxBytes[units[i].anchor], l, i1);

			markRevealed(units[i].nodes[0].x
					- fxSprites[units[i].anchor].anchorX, units[i].nodes[0].y
					- fxSprites[units[i].anchor].anchorY,
					fxSprites[units[i].anchor].width,
					fxSprites[units[i].anchor].height);
		}
		if (units[i].flagC != 0) {
			units[i].sparkTimer++;
			if (units[i].sparkTimer > 1) {
				units[i].flagC = 0;
				return;
			}
			int l4 = units[i].pivot.x - camera.x;
			int i5 = units[i].pivot.y - camera.y;
			int j5 = units[i].sparkTimer
					+ ((units[i].flagC - 1) << 1);
			gameScreen.drawSpark(j5, l4, i5);
			markRevealed(units[i].pivot.x
					- arrowSprites[j5].anchorX, units[i].pivot.y
					- arrowSprites[j5].anchorY,
					arrowSprites[j5].width, arrowSprites[j5].height);
		}
	}

	private void drawEffectSprite(int i, int j, SpriteBounds spritebounds,
			int k) {
		drawImageRegion(images[40 + dataTable.variant], i - spritebounds.anchorX, j
				- spritebounds.anchorY, spritebounds.width, spritebounds.height,
				spritebounds.srcX, spritebounds.srcY);

		markRevealed(units[k].nodes[0].x - spritebounds.anchorX,
				units[k].nodes[0].y - spritebounds.anchorY, spritebounds.width,
				spritebounds.height);
	}

	private void drawMainPlayer() {
		int byte0 = -1;
		int weaponFirst;
		SpriteBounds[] body;
		SpriteBounds[] face;
		SpriteBounds[] bodyFace;
		if (player.slotLevels[0] < 12) {
			long l1 = player.activeIndex == 0 ? 8263870709823L
					: 5789684072952L;
			weaponFirst = (int) (l1 >> player.activeMode & 1L);
			if (player.activeMode > 11 && player.activeMode < 36
					&& (player.activeMode & 1) != 0)
				byte0 = (player.activeMode - 12 & 0xfffe) % 6 >> 1;
			body = player.menuTexts;
			face = player.frameSets;
			bodyFace = sheetBoundsA[player.activeIndex];
		} else {
			int column = player.activeIndex != 0 ? 0 : 1;
			weaponFirst = GameTables.bitTable[(player.activeMode >> 5 << 2) + column] >> (player.activeMode & 0x1f) & 1;
			body = player.buttonSets;
			face = player.spriteSets;
			bodyFace = sheetBoundsB[player.activeIndex];
		}
		setup: {
			switch (player.slotLevels[0]) {
			case 2: {
				drawMode = 1;
				drawImageAlt2 = images[44];
				int k12 = player.slotCounts[0] + (player.slotStates[0] & 1);
				drawBounds = new SpriteBounds[spriteBounds.length - k12];
				for (int i15 = 0; i15 < drawBounds.length; i15++)
					drawBounds[i15] = spriteBounds[k12 + i15];
				if (player.slotStates[0] == 1) {
					playSound(7);
				}
				break setup;
			}

			case 12:
				if (player.slotStates[0] > 2 && player.slotStates[0] < 6) {
					byte0 = 1;
					drawMode = 1;
					drawImageAlt2 = images[44];
					int i13 = player.slotCounts[0] + (player.slotStates[0] & 1);
					drawBounds = new SpriteBounds[spriteBounds.length - i13];
					for (int j15 = 0; j15 < drawBounds.length; j15++)
						drawBounds[j15] = spriteBounds[i13 + j15];
				}
				break setup;

			case 13:
				if (player.slotStates[0] > 4 && player.slotStates[0] < 8) {
					byte0 = 1;
					drawMode = 1;
					drawImageAlt2 = images[44];
					int j13 = player.slotCounts[0] + (player.slotStates[0] & 1);
					drawBounds = new SpriteBounds[spriteBounds.length - j13];
					for (int k15 = 0; k15 < drawBounds.length; k15++)
						drawBounds[k15] = spriteBounds[j13 + k15];
				}
				break setup;

			case 14:
				if (player.slotStates[0] > 0 && player.slotStates[0] < 9) {
					if (0 == (player.slotStates[0] & 1))
						byte0 = 1;
					drawMode = 1;
					drawImageAlt2 = images[44];
					int k13 = player.slotCounts[0] + (player.slotStates[0] & 1);
					drawBounds = new SpriteBounds[spriteBounds.length - k13];
					for (int l15 = 0; l15 < drawBounds.length; l15++)
						drawBounds[l15] = spriteBounds[k13 + l15];
				}
				break setup;

			case 15:
			case 16:
				if (player.slotStates[0] > 3) {
					if (spriteData == null) {
						spriteData2 = loadFrames(57);
						spriteData = GameTables.effectBytesE;
					}
					drawMode = 2;
					drawImageAlt2 = null;
					spriteOffset = (short) (player.slotStates[0] - 4);
					drawBounds = new SpriteBounds[spriteData2.length - spriteOffset];
					for (int i6 = 0; i6 < drawBounds.length; i6++)
						drawBounds[i6] = spriteData2[spriteOffset + i6];
				}
				break setup;

			case 17:
			case 18:
			case 19:
				if (player.slotStates[0] > 3 && player.slotStates[0] < 10) {
					if (spriteData == null) {
						spriteData2 = loadFrames(58);
						spriteData = GameTables.effectBytesD;
					}
					drawMode = 3;
					drawImageAlt2 = null;
					spriteOffset = (short) (player.slotStates[0] - 4);
					drawBounds = new SpriteBounds[spriteData2.length - spriteOffset];
					for (int j6 = 0; j6 < drawBounds.length; j6++)
						drawBounds[j6] = spriteData2[spriteOffset + j6];
				}
				break setup;

			case 20:
				if ((player.slotStates[0] & 1) != 0)
					byte0 = player.cursorMode;
				break setup;

			case 21:
				if (player.slotStates[0] != 5 && player.slotStates[0] != 6)
					break setup;
				if (player.slotStates[0] == 5) {
					byte0 = 2;
					spriteData2 = loadFrames(59);
					spriteData = GameTables.effectBytesF;
				}
				drawMode = 1;
				drawImageAlt2 = null;
				spriteOffset = (short) (player.slotStates[0] - 5);
				drawBounds = new SpriteBounds[spriteData2.length - spriteOffset];
				for (int k6 = 0; k6 < drawBounds.length; k6++)
					drawBounds[k6] = spriteData2[spriteOffset + k6];
				break setup;

			case 22:
				if (player.slotStates[0] > 1 && player.slotStates[0] < 6) {
					drawMode = 1;
					drawImageAlt2 = images[44];
					int start = player.slotStates[0] & 1;
					drawBounds = new SpriteBounds[spriteBounds.length - start];
					for (int l5 = 0; l5 < drawBounds.length; l5++)
						drawBounds[l5] = spriteBounds[start + l5];
					break setup;
				}
				if (player.slotStates[0] == 6)
					byte0 = 2;
				break setup;

			case 23: {
				if (player.slotStates[0] != 5 && player.slotStates[0] != 6)
					break setup;
				drawMode = 1;
				drawImageAlt2 = images[44];
				int start = player.slotStates[0] - 5;
				drawBounds = new SpriteBounds[spriteBounds.length - start];
				for (int i6 = 0; i6 < drawBounds.length; i6++)
					drawBounds[i6] = spriteBounds[start + i6];
				break setup;
			}

			case 24:
				if (player.slotStates[0] != 5 && player.slotStates[0] != 6)
					break setup;
				if (spriteData == null) {
					spriteData2 = loadFrames(61);
					spriteData = GameTables.effectBytesG;
				}
				drawMode = 1;
				drawImageAlt2 = null;
				spriteOffset = (short) (player.slotStates[0] - 5);
				drawBounds = new SpriteBounds[spriteData2.length - 1];
				for (int l6 = 0; l6 < drawBounds.length; l6++)
					drawBounds[l6] = spriteData2[1 + l6];
				break setup;

			case 25:
				if ((player.slotStates[0] & 1) != 0)
					byte0 = 2;
				break setup;

			case 26:
				break;

			case 27:
				if (player.slotStates[0] == 9) {
					spriteData2 = loadFrames(63);
					spriteData = GameTables.effectBytesA;
					drawMode = 3;
					spriteOffset = 1;
					drawBounds = new SpriteBounds[spriteData2.length - 1];
					for (int j7 = 0; j7 < drawBounds.length; j7++)
						drawBounds[j7] = spriteData2[1 + j7];
				}
				break;

			case 28:
				if (player.slotStates[0] > 3 && player.slotStates[0] < 22) {
					if (spriteData == null) {
						spriteData2 = loadFrames(64);
						spriteData = GameTables.effectBytesK;
					}
					drawMode = 3;
					drawImageAlt2 = null;
					if (player.slotStates[0] > 9) {
						spriteOffset = (short) (((player.slotStates[0] - 10) * 3) + 6);
						sliceCount = 3;
					} else {
						spriteOffset = (short) (player.slotStates[0] - 4);
					}
					drawBounds = new SpriteBounds[spriteData2.length
							- spriteOffset];
					for (int k7 = 0; k7 < drawBounds.length; k7++)
						drawBounds[k7] = spriteData2[spriteOffset + k7];
				}
				break setup;

			case 29:
				if (player.slotStates[0] > 6 && player.slotStates[0] < 22) {
					if (spriteData == null) {
						spriteData2 = loadFrames(65);
						spriteData = GameTables.effectBytesI;
					}
					drawMode = 3;
					drawImageAlt2 = null;
					spriteOffset = (short) (player.slotStates[0] - 7);
					drawBounds = new SpriteBounds[spriteData2.length
							- spriteOffset];
					for (int l7 = 0; l7 < drawBounds.length; l7++)
						drawBounds[l7] = spriteData2[spriteOffset + l7];
				}
				break setup;

			case 30:
				if (player.slotStates[0] > 3 && player.slotStates[0] < 9) {
					if (spriteData == null) {
						spriteData2 = loadFrames(66);
						spriteData = GameTables.effectBytesJ;
					}
					drawMode = 3;
					drawImageAlt2 = null;
					spriteOffset = (short) ((player.slotStates[0] - 4) * 5);
					drawBounds = new SpriteBounds[spriteData2.length
							- spriteOffset];
					for (int i8 = 0; i8 < drawBounds.length; i8++)
						drawBounds[i8] = spriteData2[spriteOffset + i8];

					sliceCount = 5;
					break setup;
				}
				if (player.slotStates[0] > 12 && player.slotStates[0] < 15) {
					if (player.slotStates[0] == 13) {
						spriteData2 = loadFrames(63);
						spriteData = GameTables.effectBytesA;
					}
					drawMode = 3;
					drawImageAlt2 = null;
					spriteOffset = (short) (((player.slotStates[0] - 13) * 5) + 2);
					drawBounds = new SpriteBounds[spriteData2.length
							- spriteOffset];
					for (int j8 = 0; j8 < drawBounds.length; j8++)
						drawBounds[j8] = spriteData2[spriteOffset + j8];

					sliceCount = 3;
				}
				break setup;

			default:
				break setup;
			}
			if (player.slotStates[0] > 1 && player.slotStates[0] < 9) {
				if (spriteData == null) {
					spriteData2 = loadFrames(62);
					spriteData = GameTables.effectBytesH;
				}
				drawMode = 3;
				drawImageAlt2 = null;
				spriteOffset = (short) ((player.slotStates[0] - 2) + (player.slotCounts[0] >> 1)
						* 7);
				drawBounds = new SpriteBounds[spriteData2.length
						- spriteOffset];
				for (int i7 = 0; i7 < drawBounds.length; i7++)
					drawBounds[i7] = spriteData2[spriteOffset + i7];
			}
		}
		int mode = player.activeMode;
		int j2 = player.frontSlots[0].x - camera.x;
		int k2 = player.frontSlots[0].y - camera.y;
		drawImageRegion(shadowImage, j2 - face[mode].anchorX
				+ face[mode].width / 2 - 13, k2
				- face[mode].anchorY
				+ face[mode].height - 5, shadowImage.getWidth(),
				shadowImage.getHeight(), 0, 0);

		if (drawMode == 1) {
			if (drawImageAlt2 != null) {
				drawImageRegion(drawImageAlt2, j2 - drawBounds[0].anchorX, k2
						- drawBounds[0].anchorY, drawBounds[0].width, drawBounds[0].height,
						drawBounds[0].srcX, drawBounds[0].srcY);
			} else {
				byte abyte0[] = new byte[spriteData.length - spriteOffset];
				System.arraycopy(spriteData, spriteOffset, abyte0, 0,
						spriteData.length - spriteOffset);
				drawFrames(drawBounds, abyte0, 1, j2, k2);
			}
			markRevealed(player.frontSlots[0].x - drawBounds[0].anchorX,
					player.frontSlots[0].y - drawBounds[0].anchorY,
					drawBounds[0].width, drawBounds[0].height);
		}
		if (playerTimerFlag == 1) {
			int l7 = frameTick % 3;
			drawImageRegion(timerImage, j2 - timerSprites[l7].anchorX, k2
					- timerSprites[l7].anchorY + 3, timerSprites[l7].width,
					timerSprites[l7].height, timerSprites[l7].srcX, timerSprites[l7].srcY);
			timerFlagB = 1;
		}

		if (byte0 > -1) {
			int i9 = (byte0 << 1)
					+ ((player.slotCounts[0] >> 1) * 6);
			if (18 == i9)
				gameScreen.drawTrail(-1, byte0);
			else if (player.slotCounts[0] == 4
					&& player.slotLevels[0] != 25)
				gameScreen.drawTrail(-1, byte0);
		}
		if (weaponFirst != 0)
			gameScreen.drawSprite(j2, k2, bodyFace[mode]);

		drawImageRegion(player.sheet, j2 - face[mode].anchorX, k2
				- face[mode].anchorY, face[mode].width,
				face[mode].height, face[mode].srcX,
				face[mode].srcY);

		drawImageRegion(player.backSheet, j2 - body[mode].anchorX,
				k2 - body[mode].anchorY, body[mode].width,
				body[mode].height, body[mode].srcX,
				body[mode].srcY);

		markRevealed(player.frontSlots[0].x
				- body[mode].anchorX, player.frontSlots[0].y
				- body[mode].anchorY, body[mode].width,
				body[mode].height);

		markRevealed(player.frontSlots[0].x - face[mode].anchorX,
				player.frontSlots[0].y - face[mode].anchorY,
				face[mode].width, face[mode].height);

		if (0 == weaponFirst)
			gameScreen.drawSprite(j2, k2, bodyFace[mode]);

		if (byte0 > -1) {
			if (player.slotLevels[0] == 25)
				gameScreen.drawTrail(-1, byte0);
			else {
				int j9 = (byte0 << 1)
						+ ((player.slotCounts[0] >> 1) * 6);
				if (18 != j9 && player.slotCounts[0] != 4)
					gameScreen.drawTrail(-1, byte0);
			}
		}
		if (playerTimerFlag == 1) {
			int i9 = 3 + frameTick % 3;
			drawImageRegion(timerImage, j2 - timerSprites[i9].anchorX, k2
					- timerSprites[i9].anchorY + 3, timerSprites[i9].width,
					timerSprites[i9].height, timerSprites[i9].srcX, timerSprites[i9].srcY);
		}
		if (drawMode == 2) {
			byte abyte1[] = new byte[spriteData.length - spriteOffset];
			System.arraycopy(spriteData, spriteOffset, abyte1, 0,
					spriteData.length - spriteOffset);
			drawFrames(drawBounds, abyte1, 1, j2, k2);
			markRevealed(player.frontSlots[0].x - drawBounds[0].anchorX,
					player.frontSlots[0].y - drawBounds[0].anchorY,
					drawBounds[0].width, drawBounds[0].height);
		} else if (player.rewardTimer != 0) {
			byte abyte2[] = new byte[spriteData.length - spriteOffset];
			System.arraycopy(spriteData, spriteOffset, abyte2, 0,
					spriteData.length - spriteOffset);
			SpriteBounds aspritebounds[] = new SpriteBounds[spriteData2.length
					- player.rewardIndex];
			for (int k10 = 0; k10 < spriteData2.length
					- player.rewardIndex; k10++)
				aspritebounds[k10] = spriteData2[player.rewardIndex
						+ k10];

			drawFrames(aspritebounds, abyte2, 1, j2, k2);
			markRevealed(player.frontSlots[0].x
					- spriteData2[player.rewardIndex].anchorX,
					player.frontSlots[0].y
							- spriteData2[player.rewardIndex].anchorY,
					spriteData2[player.rewardIndex].width,
					spriteData2[player.rewardIndex].height);
		}
		if (player.hitFlag != 0) {
			player.hitTimer++;
			if (player.hitTimer > 1) {
				player.hitFlag = 0;
				return;
			}
			int k11 = player.hitTimer;
			int l10 = player.hitPoint.x - camera.x;
			int j11 = player.hitPoint.y - camera.y;
			gameScreen.drawSpark(k11, l10, j11);
			markRevealed(player.hitPoint.x
					- arrowSprites[k11].anchorX, player.hitPoint.y
					- arrowSprites[k11].anchorY,
					arrowSprites[k11].width, arrowSprites[k11].height);
		}
	}

	// runs the map scripts attached to the tiles of the given area
	private void runScripts(int left, int top, int cols, int rows) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int node = left + col + top + row & 7;
				while (scriptNodes[node].used != 0) {
					int x;
					int y;
					if ((x = tileMap.data[scriptNodes[node].offset] & 0xff) == left + col
							&& (y = tileMap.data[scriptNodes[node].offset + 1] & 0xff) == top + row) {
						int offset = scriptNodes[node].offset;
						short length = (short) (tileMap.data[offset + 2] & 0xff | (tileMap.data[offset + 3] & 0xff) << 8);
						short end = (short) (length + 4);
						int pos = 4;
						while ((pos += runScriptCommand(tileMap.data[offset + pos], tileMap.data[offset + pos + 1],
								tileMap.data[offset + pos + 2], x, y)) < end) {
						}
						break;
					}
					node = scriptNodes[node].next;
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
		for (slot = 0; slot < unitCount && 0 != units[slot].inUse; slot++) {
		}
		units[slot].inUse = 1;
		units[slot].nodes[0].x = units[slot].nodes[1].x = (short) (x * 27 + 12 + bs[dir]);
		units[slot].nodes[0].y = units[slot].nodes[1].y = (short) (y * 27 + 20 + bs1[dir]);
		units[slot].velocity.y = 0;
		units[slot].velocity.x = 0;
		byte facing = (byte) ((dir << 1) + 4 & 7);
		units[slot].direction = facing;
		units[slot].counts[1] = facing;
		units[slot].counts[0] = facing;
		units[slot].offsets[1] = 0;
		units[slot].offsets[0] = 0;
		units[slot].mask[1] = 0;
		units[slot].mask[0] = 0;
		if (type == 201 && randomRange(0, 2) != 0)
			type = 203;
		units[slot].left = (short) type;
		units[slot].moveSpeed = 14;
		units[slot].ranged = 0;
		units[slot].flagC = 0;
		units[slot].aiState = 0;
		units[slot].targetIndex = 0;
		units[slot].flagB = 0;
		units[slot].flagD = 0;
		units[slot].moveTimer = 0;
		units[slot].attackTimer = 0;
		units[slot].speed = 0;
		units[slot].delay = 0;
		switch (type) {
		case 202:
			units[slot].ranged = 1;
			units[slot].moveSpeed = 15;
		case 201:
		case 203: {
			int sheet;
			if (type == 203)
				sheet = 0;
			else
				sheet = type - 201;
			units[slot].grid = unitGrids[sheet];
			units[slot].sheet = sheetImages[sheet];
			units[slot].sprites = sheetBounds[sheet];
			initUnitStats(type - 201, slot);
			break;
		}
		default:
			if (stages[stageIndex].bossId == type)
				bossSpawned = 1;
			battleStarted = 1;
			battleState = 1;
			lastSpawnId = (short) type;
			prepareBoss(type);
			startTransition();
			needsRedraw = 1;
			gameState = 5;
			initUnitStats(4, slot);
			units[slot].grid = heroGrid;
			if (images[40 + dataTable.variant] == null)
				images[40 + dataTable.variant] = loadImage(unitImageNames.get(42 + dataTable.variant));
			if (overlayImages[1] == null)
				overlayImages[1] = loadImage(unitImageNames.get(50 + (dataTable.tier - 1)));
			sheetBounds[3] = loadFrames(68);
			sheetBounds[4] = loadFrames(70 + dataTable.tier - 1);
			sheetBounds[5] = loadFrames(88 + (dataTable.variant << 2));
			sheetBounds[6] = loadFrames(69);
			sheetBounds[7] = loadFrames(76 + dataTable.tier - 1);
			sheetBounds[8] = loadFrames(90 + (dataTable.variant << 2));
			units[slot].sheet = player.sheet;
			units[slot].sprites = sheetBounds[2];
			cellParams[1] = 1;
			break;
		}
		unitOrder[unitCount] = (short) slot;
		unitCount++;
		if (type != 202)
			spawnCount++;
	}

	private void initUnitStats(int kind, int slot) {
		int[] is = { 100, 100, 150 };
		int[] is1 = { 3, 2, 3 };
		int[] is2 = { 7, 5, 7 };
		if (kind == 4) {
			units[slot].level = (short) (player.level + cellParams[1]);
			units[slot].attack = (short) ((dataTable.attackBase + units[slot].level - 1) * 6 / 5);
			units[slot].defense = (short) ((dataTable.defenseBase + units[slot].level - 1) * 6 / 5);
			units[slot].maxHp = units[slot].hp = (short) (dataTable.hpBase + (units[slot].level - 1) * 3);
			return;
		}
		if (player.level < 21) {
			int level;
			units[slot].level = (level = player.level + randomRange(0, 5) - 2) > 0 ? (short) level : (short) 1;
		} else if (player.level < 41) {
			units[slot].level = (short) (player.level + randomIndex(9) - 3);
		} else {
			units[slot].level = (short) (player.level + randomIndex(16) - 5);
		}
		units[slot].attack = (short) ((is1[kind] + units[slot].level) * is[kind] / 100);
		units[slot].defense = (short) (units[slot].level - 1);
		units[slot].maxHp = units[slot].hp = (short) (is2[kind] + 3 * units[slot].level);
	}

	private static void resetUnits() {
		unitCount = 0;
		spawnCount = 0;
		for (int i = 0; i < 7; i++) {
			if (units[i] == null)
				units[i] = new Unit();
			units[i].inUse = 0;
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
				floodGrid[i][j] = 0;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				int tile = left + i + (top + j) * tileMap.header.width;
				if ((tileMap.data[tileMap.flagLayer + tile] & 1) != 0)
					floodGrid[i][j] = -1;
			}
		}
		floodFrom(startX - left, startY - top);
	}

	private void floodFrom(int x, int y) {
		byte[] bs = { 0, -1, 0, 1 };
		byte[] bs1 = { 1, 0, -1, 0 };
		floodGrid[x][y] = 1;
		for (int i = 0; i < 4; i++) {
			if (x + bs[i] > -1 && x + bs[i] < 7 && y + bs1[i] > -1 && y + bs1[i] < 7
					&& 0 == floodGrid[x + bs[i]][y + bs1[i]])
				floodFrom(x + bs[i], y + bs1[i]);
		}
	}

	final void loadCells(int level) {
		int count = tileMap.header.width / 7 * (tileMap.header.height / 7);
		byte[] bs = loadLevelData(level - 1);
		int pos = 20 + count * stageIndex * 19;
		for (int i = 0; i < count; i++) {
			if (cells[i] == null)
				cells[i] = new Cell();
			cells[i].exits[0] = toUnsigned(bs[pos]);
			cells[i].exits[1] = toUnsigned(bs[pos + 1]);
			cells[i].exits[2] = toUnsigned(bs[pos + 2]);
			cells[i].exits[3] = toUnsigned(bs[pos + 3]);
			cells[i].kind = toUnsigned(bs[pos + 4]);
			cells[i].enemyKind = toUnsigned(bs[pos + 5]);
			cells[i].enemyLevel = toUnsigned(bs[pos + 6]);
			cells[i].enemyCount = toUnsigned(bs[pos + 7]);
			cells[i].eliteKind = toUnsigned(bs[pos + 8]);
			cells[i].eliteLevel = toUnsigned(bs[pos + 9]);
			cells[i].eliteCount = toUnsigned(bs[pos + 10]);
			cells[i].bossKind = toUnsigned(bs[pos + 11]);
			cells[i].bossLevel = toUnsigned(bs[pos + 12]);
			cells[i].bossCount = toUnsigned(bs[pos + 13]);
			cells[i].itemKind = toUnsigned(bs[pos + 14]);
			cells[i].itemLevel = toUnsigned(bs[pos + 15]);
			cells[i].itemCount = toUnsigned(bs[pos + 16]);
			cells[i].eventFlags = toUnsigned(bs[pos + 18]);
			pos += 19;
		}
	}

	static void updatePlayerTile() {
		player.tiles[0].x = (short) (player.frontSlots[0].x / 27);
		player.tiles[0].y = (short) ((player.frontSlots[0].y - 6) / 27);
	}

	private static void clearTileMap() {
		if (tileMap != null)
			tileMap.clear();
	}

	final TileMap loadMap(int index) {
		TileMap map = new TileMap();
		clearTileMap();
		byte[] bs = ResourceLoader.readBytes(new StringBuffer().append("/").append(mapNames.get(index - 1)).toString());
		int length = bs.length;
		map.data = new short[length];
		for (int i = 0; i < length; i++)
			map.data[i] = (short) (bs[i] & 0xff);
		if (map.header == null)
			map.header = new MapHeader();
		map.header.width = map.data[0];
		map.header.height = map.data[1];
		map.header.extraLength = map.data[2];
		int ground = 3 + map.header.extraLength;
		map.groundLayer = ground;
		int layerSize = map.header.height * map.header.width;
		int objects = ground + layerSize;
		map.objectLayer = objects;
		int items = objects + layerSize;
		map.itemLayer = items;
		int flags = items + layerSize;
		map.flagLayer = flags;
		resetScriptNodes();
		int pos = flags + layerSize;
		if (length > pos) {
			short scripts = map.data[pos++];
			pos += 2;
			for (int i = 0; i < scripts; i++) {
				short x = map.data[pos];
				short y = map.data[pos + 1];
				int size = map.data[pos + 2] & 0xff | map.data[pos + 3] << 8 & 0xff00;
				addScriptNode(pos, x, y);
				pos = pos + 4 + size;
			}
		}
		return map;
	}

	private static void resetScriptNodes() {
		scriptNodeCount = 8;
		for (int i = 0; i < 50; i++) {
			if (scriptNodes[i] == null)
				scriptNodes[i] = new ScriptNode();
			scriptNodes[i].used = 0;
		}
	}

	// the first eight nodes are hash buckets keyed by (x + y) & 7, overflow is chained after them
	private static void addScriptNode(int offset, int x, int y) {
		int node = x + y & 7;
		if (scriptNodes[node] == null)
			scriptNodes[node] = new ScriptNode();
		if (scriptNodes[node].used != 0) {
			for (; scriptNodes[node].next != 0; node = scriptNodes[node].next) {
			}
			scriptNodes[scriptNodeCount].used = 1;
			scriptNodes[scriptNodeCount].offset = offset;
			scriptNodes[scriptNodeCount].next = 0;
			scriptNodes[node].next = scriptNodeCount++;
			return;
		}
		scriptNodes[node].used = 1;
		scriptNodes[node].offset = offset;
		scriptNodes[node].next = 0;
	}

	final void buildMapView(int cols, int rows, int left, int top, int skipItems) {
		ScreenManager.show(loadingScreen);
		itemSlotCount = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i] == null)
				itemSlots[i] = new ItemSlot();
			itemSlots[i].itemId = 0;
		}
		for (int i = 0; i < 3; i++) {
			if (animSlots[i] == null)
				animSlots[i] = new AnimSlot();
			animSlots[i].active = 0;
		}
		effectFrameCount = 0;
		for (int i = 0; i < 10; i++) {
			if (effectFrames[i] == null)
				effectFrames[i] = new EffectFrame();
			effectFrames[i].active = 0;
		}
		camera.x = (short) (tileX * 27 + screenOffset.x);
		camera.y = (short) (tileY * 27 + screenOffset.y);
		cellPos.x = (short) (tileX / 7);
		cellPos.y = (short) (tileY / 7);
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int i = 0; i < 240; i++)
				tileImageIndex[i] = 0;
			images[4] = null;
			if (tileImages != null) {
				for (int i = 0; i < tileImages.length; i++)
					tileImages[i] = null;
				tileImages = null;
				collectGarbage();
			}
			int row;
			for (row = 0; row < rows; row++) {
				int base = (top + row) * tileMap.header.width + left;
				for (int col = 0; col < cols; col++) {
					if (pass != 0) {
						if ((tileMap.data[tileMap.flagLayer + base + col] & 2) != 0
								&& tileMap.data[tileMap.objectLayer + base + col] != 0
								&& 0 == tileImageIndex[tileMap.data[tileMap.objectLayer + base + col] - 1]) {
							count++;
							tileImageIndex[tileMap.data[tileMap.objectLayer + base + col] - 1] = (short) count;
						}
						if (tileMap.data[tileMap.itemLayer + base + col] != 0) {
							if (0 == tileImageIndex[tileMap.data[tileMap.itemLayer + base + col] - 1]) {
								count++;
								tileImageIndex[tileMap.data[tileMap.itemLayer + base + col] - 1] = (short) count;
								count++;
								tileImageIndex[tileMap.data[tileMap.itemLayer + base + col]] = (short) count;
							}
							if (skipItems != 0) {
								tileMap.data[tileMap.itemLayer + base + col] = 0;
							} else {
								if (itemSlots.length <= itemSlotCount) {
									ItemSlot[] grown = new ItemSlot[itemSlots.length * 2];
									System.arraycopy(itemSlots, 0, grown, 0, itemSlots.length);
									itemSlots = grown;
								}
								if (itemSlots[itemSlotCount] == null)
									itemSlots[itemSlotCount] = new ItemSlot();
								itemSlots[itemSlotCount].itemId = 1;
								itemSlots[itemSlotCount].tilePos.x = (short) (left + col);
								itemSlots[itemSlotCount].tilePos.y = (short) (top + row);
								itemSlots[itemSlotCount].frontSlot.x = (short) (itemSlots[itemSlotCount].tilePos.x * 27 + 12);
								itemSlots[itemSlotCount].frontSlot.y = (short) (itemSlots[itemSlotCount].tilePos.y * 27 + 20);
								itemSlots[itemSlotCount].type = tileMap.data[tileMap.itemLayer + base + col];
								switch (itemSlots[itemSlotCount].type) {
								case 101:
								case 113:
									itemSlots[itemSlotCount].radius = 41;
									break;
								default:
									itemSlots[itemSlotCount].radius = 21;
									break;
								}
								itemSlots[itemSlotCount].state = 0;
								itemSlots[itemSlotCount].imageIndex = tileImageIndex[tileMap.data[tileMap.itemLayer + base + col] - 1];
								itemSlots[itemSlotCount].speed = 0;
								itemSlotCount++;
							}
						}
					} else {
						if (tileMap.data[tileMap.groundLayer + base + col] != 0
								&& 0 == tileImageIndex[tileMap.data[tileMap.groundLayer + base + col] - 1]) {
							count++;
							tileImageIndex[tileMap.data[tileMap.groundLayer + base + col] - 1] = (short) count;
						}
						if (tileMap.data[tileMap.objectLayer + base + col] != 0
								&& 0 == tileImageIndex[tileMap.data[tileMap.objectLayer + base + col] - 1]) {
							count++;
							tileImageIndex[tileMap.data[tileMap.objectLayer + base + col] - 1] = (short) count;
						}
					}
				}
			}
			if (tileImages != null) {
				int length = tileImages.length;
				for (; row < length; row++)
					tileImages[0] = null;
				tileImages = null;
			}
			collectGarbage();
			tileImages = new Image[count];
			for (int set = 0; set < 15; set++) {
				int first = set << 4;
				for (int i = 0; i < 16; i++) {
					if (tileImageIndex[first + i] != 0)
						tileImages[tileImageIndex[first + i] - 1] = loadImage(new StringBuffer()
								.append(tileSetNames.get(0 + set)).append("_").append(i >= 9 ? "" : "0")
								.append(i + 1).toString());
				}
			}
			ScreenManager.show(loadingScreen);
			if (0 == pass) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						int tile = (top + r) * tileMap.header.width + left + c;
						int ground;
						if (tileMap.data[tileMap.groundLayer + tile] != 0
								&& (ground = tileImageIndex[tileMap.data[tileMap.groundLayer + tile] - 1] - 1) >= 0)
							blitToBuffer(tileImages[ground], 0, 0, c * 27, r * 27, 27, 27);
						int object;
						if (tileMap.data[tileMap.objectLayer + tile] != 0
								&& (object = tileImageIndex[tileMap.data[tileMap.objectLayer + tile] - 1] - 1) >= 0)
							blitToBuffer(tileImages[object], 0, 0, c * 27, r * 27, 27, 27);
					}
				}
			}
		}
		images[4] = null;
		if (gameState == 4 && blinkCounter < 7) {
			ScreenManager.show(playScreen);
			return;
		}
		byte[] bs = { 0, 0, 0, 6 };
		byte[] bs1 = { 6, 0, 0, 0 };
		byte[] bs2 = { 1, -1, -1, 1 };
		currentCell = (short) ((tileY + 4) / 7 * (tileMap.header.width / 7) + (tileX + 4) / 7);
		resetUnits();
		for (int i = 0; i < 14; i++)
			cellParams[i] = 0;
		if (0 == skipItems) {
			cellParams[0] = cells[currentCell].enemyKind;
			cellParams[1] = cells[currentCell].enemyLevel;
			cellParams[2] = cells[currentCell].enemyCount;
			cellParams[3] = cells[currentCell].eliteKind;
			cellParams[4] = cells[currentCell].eliteLevel;
			cellParams[5] = cells[currentCell].eliteCount;
			cellParams[6] = cells[currentCell].bossKind;
			cellParams[7] = cells[currentCell].bossLevel;
			cellParams[8] = cells[currentCell].bossCount;
			cellParams[9] = cells[currentCell].itemKind;
			cellParams[10] = cells[currentCell].itemLevel;
			cellParams[11] = cells[currentCell].itemCount;
		}
		doorSpotCount = 0;
		int cellLeft = (tileX + 2) / 7 * 7 + 1;
		int cellTop = (tileY + 2) / 7 * 7 + 1;
		renderer.floodFillCell(cellLeft, cellTop, player.frontSlots[0].x, player.frontSlots[0].y);
		for (int side = 0; side < 4; side++) {
			if (cells[currentCell].exits[side] != 0) {
				int edgeX = cellLeft + bs[side];
				int edgeY = cellTop + bs1[side];
				for (int i = 0; i < 7; i++) {
					if ((side & 1) != 0) {
						if (floodGrid[edgeX - cellLeft][i] == 1) {
							int tile = edgeX + (edgeY + i) * tileMap.header.width;
							if (0 == tileMap.data[tileMap.itemLayer + tile]) {
								int outside = tile + bs2[side];
								if ((tileMap.data[tileMap.flagLayer + outside] & 1) == 0
										&& tileMap.data[tileMap.itemLayer + outside] == 0) {
									if (doorSpots[doorSpotCount] == null)
										doorSpots[doorSpotCount] = new DoorSpot();
									doorSpots[doorSpotCount].x = (char) edgeX;
									doorSpots[doorSpotCount].y = (char) (edgeY + i);
									doorSpots[doorSpotCount].side = (char) side;
									doorSpotCount++;
								}
							}
						}
					} else if (floodGrid[i][edgeY - cellTop] == 1) {
						int tile = edgeX + i + edgeY * tileMap.header.width;
						if (0 == tileMap.data[tileMap.itemLayer + tile]) {
							int outside = tile + bs2[side] * tileMap.header.width;
							if ((tileMap.data[tileMap.flagLayer + outside] & 1) == 0
									&& tileMap.data[tileMap.itemLayer + outside] == 0) {
								if (doorSpots[doorSpotCount] == null)
									doorSpots[doorSpotCount] = new DoorSpot();
								doorSpots[doorSpotCount].x = (char) (edgeX + i);
								doorSpots[doorSpotCount].y = (char) edgeY;
								doorSpots[doorSpotCount].side = (char) side;
								doorSpotCount++;
							}
						}
					}
				}
			}
		}
		if (skipItems != 0) {
			showDoors = 1;
			dimTimer = 5;
		} else {
			renderer.runScripts(tileX / 7 * 7 + 1, tileY / 7 * 7 + 1, 7, 7);
		}
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				revealGrid[i][j] = 1;
		ScreenManager.show(playScreen);
	}

	final void showDialog(int line) {
		char[] cs = new char[10];
		String s = dialogTexts.get(dialogRanges[0] + line);
		if (dialogMode == 0 && line < dialogRanges[1] - dialogRanges[0]
				|| dialogMode != 0 && line >= dialogRanges[1] - dialogRanges[0]) {
			playSound(0);
			String s1 = "";
			if (s.charAt(0) <= '/' || s.charAt(0) >= ':') {
				if (dialogMode != 0 && 0 == (line & 1))
					speakerIndex = 0;
				else
					speakerIndex = 1;
				speakerNames[speakerIndex] = s1;
				String s2;
				if (dialogMode != 0 && 0 == (line & 1))
					s2 = new StringBuffer().append("[Master] ").append(s).toString();
				else
					s2 = new StringBuffer().append("[").append(player.name).append("] ").append(s).toString();
				dialogLines[speakerIndex] = s2;
				scrollY[speakerIndex] = 0;
				return;
			}
			speakerNames[0] = "";
			String s2;
			if (0 != questFlag || line != 2) {
				int i;
				for (i = 0; i < 10; i++) {
					if (s.charAt(i) == '|') {
						cs[i] = '\0';
						break;
					}
					cs[i] = s.charAt(i);
				}
				portraitId = parseNumber(cs);
				textLength = s.length() - i;
				s2 = s.substring(i + 1, s.length());
			} else {
				portraitId = 0;
				s2 = getPlayerLine(1);
			}
			dialogLines[0] = s2;
			speakerIndex = 0;
			scrollY[0] = 0;
		} else {
			if (line == dialogRanges[2] - dialogRanges[0]) {
				int missions = 0;
				int hidden = 0;
				int endings = 0;
				for (int i = 0; i < 225; i++) {
					if ((missionRecords[i >> 5] & 1 << (i & 0x1f)) != 0L)
						missions++;
				}
				for (int i = 0; i < 45; i++) {
					if (i < 24 && (endingFlags & 1 << i) != 0)
						endings++;
					if (0L == (0x1fef64ff7e6fL & 1L << i)) {
						for (int j = 0; j < 5; j++) {
							int bit = i * 5 + j;
							if ((missionRecords[bit >> 5] & 1 << (bit & 0x1f)) != 0L)
								hidden++;
						}
					}
				}
				int missionRate = missions * 100 / 102;
				int hiddenRate = hidden * 100 / 18;
				int endingRate = endings * 100 / 24;
				int warriorRate = warriorCount * 100 / 44;
				statsText[0][0] = "Mission";
				statsText[0][1] = "Accomplished";
				statsText[0][2] = new StringBuffer().append("").append(missionRate).append(" %").toString();
				statsText[0][3] = "Hidden Mission";
				statsText[0][4] = "Accomplished";
				statsText[0][5] = new StringBuffer().append("").append(hiddenRate).append(" %").toString();
				statsText[0][6] = "Ending Collected";
				statsText[0][7] = new StringBuffer().append("").append(endingRate).append(" %").toString();
				statsText[0][8] = "Warrior Collected";
				statsText[0][9] = new StringBuffer().append("").append(warriorRate).append(" %").toString();
				statsText[0][10] = "Total Accomplished";
				statsText[0][11] = new StringBuffer().append("")
						.append(missionRate + hiddenRate + endingRate + warriorRate >> 2).append(" %").toString();
				statsLineCount[0] = 11;
				speakerIndex = 1;
				scrollY[0] = viewSize.y;
				scrollStep[0] = 0;
				return;
			}
			playSound(2);
			speakerNames[1] = "";
			speakerNames[0] = "";
			int i;
			char portrait;
			if (dialogMode != 0) {
				i = -1;
				if (line != 0)
					portrait = '\n';
				else
					portrait = '\u0001';
			} else if (0 != questFlag || line != 5) {
				for (i = 0; i < 10; i++) {
					if (s.charAt(i) == '|') {
						cs[i] = '\0';
						break;
					}
					cs[i] = s.charAt(i);
				}
				portrait = (char) (parseNumber(cs) - 1);
			} else {
				portrait = '\0';
				i = -1;
				s = getPlayerLine(0);
			}
			wrapText(s.substring(i + 1, s.length()).getBytes(), 200, 0);
			images[35] = loadImage(uiImageNames.get(2 + portrait));
			scrollY[0] = viewSize.y;
			scrollY[0] = 230;
			scrollStep[0] = 0;
			speakerIndex = 0;
			dialogPage = 0;
		}
	}

	final void finishStage(int cleared) {
		int[] is = { 0, 0, 0, 0, 0, 0, 11, 8, 0, 15, 15, 20, 17, 19, 19, 0, 30, 22, 35, 38, 39, 33, 33, 44 };
		if (cleared != 0) {
			player.masteries[stages[stageIndex].masteryIndex - 1] += 5;
			if (player.masteries[stages[stageIndex].masteryIndex - 1] > 100)
				player.masteries[stages[stageIndex].masteryIndex - 1] = 100;
			missionFlags |= 1L << missionIds[missionIndex] - 1;
			int bit = (missionIds[missionIndex] - 1) * 5 + stageIndex;
			missionRecords[bit >> 5] |= (long) (1 << (bit & 0x1f));
		}
		nextMission = (byte) missionIds[missionIndex];
		if (stages[stageIndex].clearEnding >= 200 || cleared == 0) {
			int ending;
			if (cleared != 0)
				ending = stages[stageIndex].clearEnding - 200;
			else
				ending = stages[stageIndex].failEnding - 200;
			needsRedraw = 1;
			stopMusic();
			changeMode(2);
			currentMenu = endingMenu;
			menuCursor = 0;
			if (ending != 3 || 0 != hasItem(502))
				endingFlags |= 1 << ending;
			if (0 == ending) {
				int job = 0;
				int best = player.masteries[1];
				if (player.masteries[0] + player.masteries[15] > best) {
					best = player.masteries[0] + player.masteries[15];
					job = 1;
				}
				if (player.masteries[2] + player.masteries[10] + player.masteries[14] > best) {
					best = player.masteries[2] + player.masteries[10] + player.masteries[14];
					job = 2;
				}
				int rank;
				if ((rank = (best - 20) / 10) > 8)
					rank = 8;
				else if (rank < 0)
					rank = 0;
				player.jobType = (short) job;
				player.jobRank = (short) rank;
			}
			nextMission = (byte) is[ending];
			if (0 == nextMission) {
				for (int i = 0; i < 22; i++)
					player.masteries[i] = 0;
			}
			if (ending == 2)
				rewardItem = 502;
			else if (randomIndex(10) != 0)
				rewardItem = 0;
			else
				rewardItem = (short) (101
						+ (player.level / 20 > 4 ? 4 + 5 * randomIndex(20) : player.level / 20 + 5 * randomIndex(20)));
			int free = 0;
			rewardWarrior = 0;
			for (int i = 0; i < 45; i++) {
				if (0L == (warriorFlags & 1L << i))
					free++;
			}
			if (free != 0) {
				int pick = randomIndex(free);
				int seen = 0;
				for (int i = 0; i < 45; i++) {
					if (0L == (warriorFlags & 1L << i)) {
						if (pick == seen) {
							warriorFlags |= 1L << i;
							rewardWarrior = (short) (i + 1);
							break;
						}
						seen++;
					}
				}
			}
			if (rewardItem != 0 && 0 == tryDefendAt(rewardItem, 1))
				rewardItem = 0;
			showEnding(ending, 1);
		} else {
			failStage();
		}
		if (warriorCount != 0)
			player.warriorBonus = 1;
		player.totalScore += stages[stageIndex].rewardLevel * 150 * (1 + (hardMode ^ 1));
		saveGame();
		subState = 0;
		changeState();
	}

	final void failStage() {
		battleState = 2;
		gameState = 5;
		startTransition();
		needsRedraw = 1;
	}

	static void computeExp() {
		int[] is = levelData.getExpTable();
		player.totalExp += expGain;
		expBars[0] = (short) (int) (player.exp * 100L / is[0]);
		for (int pass = 0; pass < 2; pass++) {
			if (pass != 0 && clearTime < stages[stageIndex].timeLimit)
				expGain += ((stages[stageIndex].timeLimit - clearTime) / (stages[stageIndex].timeLimit / 10) + 1)
						* expGain / 20;
			int gain = expGain << 1 + (hardMode ^ 1);
			int total = 0;
			int lvl = 0;
			while (lvl < 10) {
				total += is[lvl];
				if (player.exp + gain >= total) {
					lvl++;
					continue;
				}
				int rest = is[lvl] - total + player.exp + gain;
				expBars[pass + 1] = (short) (rest * 100 / is[lvl] + lvl * 100);
				if (expBars[pass + 1] < lvl * 100 + 1)
					expBars[pass + 1] = (short) (lvl * 100 + 1);
				if (pass == 1)
					player.exp = rest;
				break;
			}
		}
		resultStep = 0;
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
		if (showDoors == 1)
			eraseDoorIcons();
		switch (keyCode) {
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
		switch (gameAction) {
		case -7: {
			if (musicPlayer != null) {
				playSound(-1);
				stopPlayer();
			}
			resetMenus();
			menuPos.x = 1;
			menuPos.y = 0;
			menuState[0] = 10;
			menuState[2] = 0;
			menuState[1] = 0;
			menuType = 7;
			currentMenu = titleMenu;
			needsRedraw = 1;
			images[10] = loadImage(uiImageNames.get(59));
			images[17] = loadImage(uiImageNames.get(27));
			break;
		}
		case -5:
		case 53:
			action = 3;
			break;
		case 35:
		case 42:
			if (0 == pending.kind && player.slotLevels[0] < 10) {
				pending.kind = player.skills[player.skillSlots[gameAction == 42 ? 0 : 1]].type;
				if (pending.kind > 9) {
					if (player.slotLevels[0] > 1) {
						pending.kind = 0;
						break;
					}
					player.slotLevels[0] = 11;
				} else if (pending.kind != 0) {
					playSound(8);
				}
				pending.skillIndex = (short) player.skillSlots[gameAction == 42 ? 0 : 1];
				pending.timer = 0;
				pending.pos.x = player.frontSlots[0].x;
				pending.pos.y = player.frontSlots[0].y;
				pending.index = (short) GameTables.dirIndex[player.slotCounts[0]];
			}
			break;
		case 48:
			action = player.actionKeys[4];
			break;
		case 49:
			action = player.actionKeys[0];
			break;
		case 51:
			action = player.actionKeys[1];
			break;
		case 55:
			action = player.actionKeys[2];
			break;
		case 57:
			action = player.actionKeys[3];
			break;
		default:
			break;
		}
		if (pending.kind > 0) {
			if (pending.kind > 9) {
				player.slotStates[0] = pending.timer;
				return;
			}
		} else {
			gameScreen.advanceFrame();
			player.slotStates[0]++;
			inputHistory[0] = dir;
			if (player.grid[player.slotLevels[0]][player.slotCounts[0]][player.slotStates[0]] > 200) {
				if (player.slotLevels[0] == 2) {
					inputHistory[4] = inputHistory[3] = inputHistory[2] = inputHistory[1] = inputHistory[0] = -1;
					dir = -1;
				} else if (player.slotLevels[0] == 10) {
					player.slotStates[0] = 10;
					if (loopSoundId != 0)
						SoundPlayer.fade(loopSoundId, -5);
					eventManager.trigger(22);
					subState = 0;
					changeState();
					return;
				}
				player.slotStates[0] = 0;
				spriteData2 = null;
				spriteData = null;
				if (player.slotLevels[0] != 1)
					player.slotLevels[0] = 0;
			}
			if (player.slotLevels[0] < 2) {
				if (dir > -1) {
					if (PlayerLogic.isDashReady() != 0) {
						player.slotLevels[0] = 2;
						player.slotStates[0] = 0;
						player.slotCounts[0] = player.facing = dir;
						if (musicPlayer != null)
							stopPlayer();
					} else if (player.facing == dir) {
						player.slotLevels[0] = player.slotLevels[0] + 1 & 1;
						player.slotStates[0] = 0;
					} else {
						player.slotCounts[0] = player.facing = dir;
						player.slotLevels[0] = 1;
						player.slotStates[0] = 0;
					}
				}
				if (action == 3) {
					if (player.comboTimer < 7)
						player.cursorMode = (player.cursorMode + 1) % 3;
					else
						player.cursorMode = 0;
					player.comboTimer = 0;
					player.slotLevels[0] = 3 + player.cursorMode + (player.activeIndex ^ 1) * 3;
					player.slotStates[0] = 0;
					player.slotCounts[0] = player.facing = GameTables.dirIndex[player.facing] << 1;
				} else if (action > 0 && PlayerLogic.canUse(action) != 0) {
					player.slotCounts[0] = player.facing = GameTables.dirIndex[player.facing] << 1;
					player.slotLevels[0] = action;
					player.slotStates[0] = 0;
					switch (player.slotLevels[0]) {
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
			int facing = player.facing;
			switch (player.slotLevels[0]) {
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
				if (player.knockbackTimer > 0) {
					player.knockbackTimer--;
					facing = player.facing + 4 & 7;
					dx = GameTables.stepX[facing] << 2;
					dy = GameTables.stepY[facing] << 2;
					break;
				}
				if (player.slotStates[0] == 1) {
					facing = player.facing + 4 & 7;
					dx = GameTables.stepX[facing] * 3 / 4;
					dy = GameTables.stepY[facing] * 3 / 4;
					break;
				}
				dy = 0;
				dx = 0;
				break;
			case 10:
				if (player.slotStates[0] < 10)
					player.frontSlots[0].x += (player.slotStates[0] & 1) != 0 ? -1 : 1;
				break;
			case 12:
				if (player.slotStates[0] > 2 && player.slotStates[0] < 6) {
					dx = GameTables.stepX[facing] << 2;
					dy = GameTables.stepY[facing] << 2;
				}
				break;
			case 13:
				if (player.slotStates[0] > 4 && player.slotStates[0] < 8) {
					int stepX = GameTables.stepX[facing] << 2;
					int stepY = GameTables.stepY[facing] << 2;
					if (stepX > 0)
						stepX = gameScreen.clampStep(player.frontSlots[0], stepX, 6);
					else if (stepX < 0)
						stepX = gameScreen.clampStep(player.frontSlots[0], stepX, 2);
					if (stepY > 0)
						stepY = gameScreen.clampStep(player.frontSlots[0], stepY, 0);
					else if (stepY < 0)
						stepY = gameScreen.clampStep(player.frontSlots[0], stepY, 4);
					int[] moved = gameScreen.resolveMove(player.frontSlots[0], stepX, stepY);
					player.frontSlots[0].x += moved[0];
					player.frontSlots[0].y += moved[1];
					dy = 0;
					dx = 0;
				}
				break;
			case 14:
				if (player.slotStates[0] > 0 && player.slotStates[0] < 9) {
					dx = GameTables.stepX[facing];
					dy = GameTables.stepY[facing];
				}
				break;
			case 20:
				if (0 == (player.slotStates[0] & 1)) {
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
				int moved = gameScreen.tryMove(player.frontSlots[0], dx, dy, facing, -1);
				switch (player.slotLevels[0]) {
				case 1:
					switch (player.facing) {
					case 0:
					case 2:
					case 4:
					case 6: {
						int slide;
						if (moved == -1
								&& (slide = PlayerLogic.findSlideDirection(player.frontSlots[0], player.slotCounts[0], -1)) != -1) {
							byte b = GameTables.stepX[slide];
							byte b1 = GameTables.stepY[slide];
							int slid;
							if ((slid = gameScreen.tryMove(player.frontSlots[0], b, b1, slide, -1)) > -1 && slid < 8)
								player.slotCounts[0] = slid;
						}
						break;
					}
					case 1:
					case 3:
					case 5:
					case 7:
						if (moved != -1 && moved != 9)
							player.slotCounts[0] = moved;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			switch (player.slotLevels[0]) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (player.slotStates[0] == bs1[player.slotLevels[0]])
					gameScreen.resetCombo();
			case 21:
			case 22:
			case 23:
			case 24:
				if (player.slotStates[0] == bs1[player.slotLevels[0]]) {
					switch (player.slotLevels[0]) {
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
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
				}
				break;
			case 12:
				if (player.slotStates[0] > 2 && player.slotStates[0] < 6) {
					if (player.slotStates[0] == 3)
						playSound(7);
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
				}
				break;
			case 13:
				if (player.slotStates[0] > 4 && player.slotStates[0] < 8) {
					if (player.slotStates[0] == 5)
						playSound(7);
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
				}
				break;
			case 14:
				switch (player.slotStates[0]) {
				case 2:
				case 4:
				case 6:
				case 8:
					playSound(15);
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
					break;
				default:
					break;
				}
				break;
			case 15:
			case 16:
				if (player.slotStates[0] == 11) {
					playSound(8);
					if (player.slotLevels[0] == 15)
						player.playerExp += player.critRate * (4 + player.skillLevels[3]) / 25;
					else
						player.playerExp += player.critRate * (9 + player.skillLevels[4]) / 20;
					PlayerLogic.refreshStats();
				}
				break;
			case 17:
			case 18:
			case 19:
				if (player.slotStates[0] == 11) {
					if (player.slotLevels[0] != 18) {
						player.hpRegen = player.hpRegenBase * player.skillLevels[player.slotLevels[0] - 12]
								/ bs[player.slotLevels[0] - 17];
						if (player.hpRegen < 1)
							player.hpRegen = 1;
						if (player.skillLevels[player.slotLevels[0] - 12] < 4)
							player.hpRegenRate = 50;
						else if (player.skillLevels[player.slotLevels[0] - 12] < 8)
							player.hpRegenRate = 100;
						else
							player.hpRegenRate = 150;
					}
					if (player.slotLevels[0] != 17) {
						player.mpRegen = player.mpRegenBase * player.skillLevels[player.slotLevels[0] - 12]
								/ bs[player.slotLevels[0] - 17];
						if (player.mpRegen < 1)
							player.mpRegen = 1;
						if (player.skillLevels[player.slotLevels[0] - 12] < 4) {
							player.mpRegenRate = 50;
							break;
						}
						if (player.skillLevels[player.slotLevels[0] - 12] < 8) {
							player.mpRegenRate = 100;
							break;
						}
						player.mpRegenRate = 150;
					}
					break;
				}
				if (player.slotStates[0] == 4)
					playSound(12);
				break;
			case 20:
				if ((player.slotStates[0] & 1) != 0) {
					playSound(15);
					if (player.slotStates[0] != 1 && player.slotStates[0] != 5 && player.slotStates[0] != 9)
						player.cursorMode = 2;
					else
						player.cursorMode = 0;
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
				}
				break;
			case 25:
				if ((player.slotStates[0] & 1) != 0) {
					playSound(9);
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
				}
				break;
			case 26:
			case 27:
				if (player.slotStates[0] == 8) {
					if (player.slotLevels[0] == 27)
						playSound(9);
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
				}
				if (player.slotStates[0] > 1 && player.slotStates[0] < 9) {
					if (player.slotStates[0] == 2)
						playSound(13);
					idle = 0;
				}
				break;
			case 28:
				if (player.slotStates[0] == 22) {
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
					needsRedraw = 1;
					break;
				}
				if (player.slotStates[0] > 3) {
					idle = 0;
					needsRedraw = 1;
					sceneState = 1;
					switch (player.slotStates[0]) {
					case 6:
						playSound(13);
						break;
					default:
						break;
					}
				}
				break;
			case 29:
				if (player.slotStates[0] == 22) {
					gameScreen.drawEffect(0);
					gameScreen.checkHits();
					needsRedraw = 1;
					break;
				}
				if (player.slotStates[0] > 6) {
					if (player.slotStates[0] == 7)
						playSound(14);
					idle = 0;
					needsRedraw = 1;
					if (player.slotStates[0] != 12 && player.slotStates[0] != 16) {
						sceneState = 1;
						break;
					}
					sceneState = 2;
				}
				break;
			case 30:
				if (player.slotStates[0] > 3) {
					switch (player.slotStates[0]) {
					case 4:
						playSound(11);
						break;
					case 13:
						playSound(9);
						break;
					default:
						break;
					}
					if (player.slotStates[0] < 15) {
						idle = 0;
						sceneState = 1;
					}
					needsRedraw = 1;
					if (player.slotStates[0] != 9 && player.slotStates[0] != 11) {
						if (player.slotStates[0] == 15) {
							gameScreen.drawEffect(0);
							gameScreen.checkHits();
						}
						break;
					}
					sceneState = 2;
				}
				break;
			default:
				break;
			}
			if (idle != 0) {
				gameScreen.updateUnits();
				renderer.drawBars();
				gameScreen.updateItems();
				gameScreen.updateEffects();
				PlayerLogic.update();
			}
			updatePlayerTile();
		}
	}

	private void eraseItems() {
		for (int i = 0; i < itemSlotCount; i++) {
			if (itemSlots[i].itemId != 0 && itemSlots[i].speed != 0) {
				int j = itemSlots[i].frontSlot.x - camera.x;
				int k = itemSlots[i].frontSlot.y - camera.y;
				int l = 2 - itemSlots[i].speed;
				itemSlots[i].speed--;
				eraseSpark(l, j, k);
			}
		}
	}

	private void eraseSpark(int frame, int x, int y) {
		drawImageRegion(images[7], x - arrowSprites[frame].anchorX, y - arrowSprites[frame].anchorY,
				arrowSprites[frame].width, arrowSprites[frame].height,
				x - arrowSprites[frame].anchorX + screenOffset.x, y - arrowSprites[frame].anchorY + screenOffset.y);
	}

	private void eraseDoorIcons() {
		int[] b = { hudRight - 9, 5, hudRight - 9, viewSize.x - 31 };
		int[] c = { viewSize.y - 31, hudBottom - 13, 5, hudBottom - 13 };
		if (dimTimer < 1 && (blinkCounter & 2) != 0) {
			for (int j = 0; j < 4; j++) {
				if (cells[currentCell].exits[j] != 0 && images[21 + j] != null)
					drawImageRegion(images[7], b[j], c[j], images[21 + j].getWidth(), images[21 + j].getHeight(),
							b[j] + screenOffset.x, c[j] + screenOffset.y);
			}
		}
	}

	private void erasePlayer() {
		SpriteBounds[] body;
		SpriteBounds[] face;
		SpriteBounds[] bodyFace;
		if (player.slotLevels[1] < 12) {
			body = player.menuTexts;
			face = player.frameSets;
			bodyFace = sheetBoundsA[player.activeIndex];
		} else {
			body = player.buttonSets;
			face = player.spriteSets;
			bodyFace = sheetBoundsB[player.activeIndex];
		}
		int mode = player.activeMode;
		int i1 = player.frontSlots[1].x - camera.x;
		int i2 = player.frontSlots[1].y - camera.y;
		drawImageRegion(images[7], i1 - body[mode].anchorX, i2 - body[mode].anchorY, body[mode].width,
				body[mode].height, i1 - body[mode].anchorX + screenOffset.x, i2 - body[mode].anchorY + screenOffset.y);
		drawImageRegion(images[7], i1 - face[mode].anchorX, i2 - face[mode].anchorY, face[mode].width,
				face[mode].height, i1 - face[mode].anchorX + screenOffset.x, i2 - face[mode].anchorY + screenOffset.y);
		drawImageRegion(images[7], i1 - face[mode].anchorX + face[mode].width / 2 - 13,
				i2 - face[mode].anchorY + face[mode].height - 5, 27, 11,
				i1 - face[mode].anchorX + screenOffset.x + face[mode].width / 2 - 13,
				i2 - face[mode].anchorY + screenOffset.y + face[mode].height - 5);
		drawImageRegion(images[7], i1 - bodyFace[mode].anchorX, i2 - bodyFace[mode].anchorY,
				bodyFace[mode].width, bodyFace[mode].height, i1 - bodyFace[mode].anchorX + screenOffset.x,
				i2 - bodyFace[mode].anchorY + screenOffset.y);
		if (playerTimerFlag == 1 || timerFlagB == 1) {
			int i3 = (frameTick - 1) % 3;
			drawImageRegion(images[7], i1 - timerSprites[i3].anchorX, i2 - timerSprites[i3].anchorY - 18, 40, 50,
					i1 - timerSprites[i3].anchorX + screenOffset.x,
					i2 - timerSprites[i3].anchorY + screenOffset.y - 18);
			timerFlagB = 0;
		}
		if (player.slotLevels[1] < 12) {
			int i3;
			if (player.activeMode > 11 && player.activeMode < 36 && ((i3 = player.activeMode - 12) & 1) != 0)
				drawAnimFrames(-1, (i3 & 0xfffe) % 6 >> 1);
		} else {
			int i3 = -1;
			switch (player.slotLevels[1]) {
			case 12:
				if (player.slotStates[1] > 2 && player.slotStates[1] < 6)
					i3 = 1;
				break;
			case 13:
				if (player.slotStates[1] > 4 && player.slotStates[1] < 8)
					i3 = 1;
				break;
			case 14:
				switch (player.slotStates[1]) {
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
				if ((player.slotStates[1] & 1) != 0)
					i3 = player.cursorMode;
				break;
			case 21:
				if (player.slotStates[1] == 5)
					i3 = 2;
				break;
			case 22:
				if (player.slotStates[1] == 6)
					i3 = 2;
				break;
			case 25:
				if ((player.slotStates[1] & 1) != 0)
					i3 = 2;
				break;
			default:
				break;
			}
			if (i3 > -1)
				drawAnimFrames(-1, i3);
		}
		if (player.rewardTimer != 0) {
			drawImageRegion(images[7], i1 - spriteData2[player.rewardIndex].anchorX,
					i2 - spriteData2[player.rewardIndex].anchorY, spriteData2[player.rewardIndex].width,
					spriteData2[player.rewardIndex].height,
					i1 - spriteData2[player.rewardIndex].anchorX + screenOffset.x,
					i2 - spriteData2[player.rewardIndex].anchorY + screenOffset.y);
			player.rewardIndex++;
			if (player.rewardIndex > 5)
				player.rewardTimer = 0;
		}
		if (player.hitFlag != 0 && player.hitTimer > -1) {
			int i3 = player.hitPoint.x - camera.x;
			int i4 = player.hitPoint.y - camera.y;
			eraseSpark(player.hitTimer, i3, i4);
		}
	}

	private void drawAnimFrames(int i, int j) {
		Point k;
		int l;
		if (i > -1) {
			k = units[i].nodes[1];
			if (units[i].offsets[1] == 19) {
				l = units[i].counts[1]
						+ ((units[i].mask[1] >> 1) << 1);
				l &= 7;
			} else {
				l = units[i].counts[1];
			}
		} else {
			k = player.frontSlots[1];
			if (player.slotLevels[1] == 25) {
				l = player.slotCounts[1]
						+ ((player.slotStates[1] >> 1) << 1);
				l &= 7;
			} else {
				l = player.slotCounts[1];
			}
		}
		int i1 = (l >> 1) * 6
				+ (j << 1);
		int j1 = k.x - camera.x;
		int k1 = k.y - camera.y;
		for (int l1 = 0; l1 < 2; l1++) {
			drawImageRegion(images[7], j1
					- animSprites[i1].anchorX, k1 - animSprites[i1].anchorY,
					animSprites[i1].width, animSprites[i1].height, j1
							- animSprites[i1].anchorX + screenOffset.x, k1
							- animSprites[i1].anchorY + screenOffset.y);
			i1++;
		}
	}

	private void drawActorSprites() {
		for (int i = 0; i < unitCount; i++) {
			short nodeUnitIndex = unitOrder[i];
			units[nodeUnitIndex].offsets[0] = Math.min(
					units[nodeUnitIndex].offsets[0], units[nodeUnitIndex].grid[units[nodeUnitIndex].counts[0]].length - 1);
			short tmp = units[nodeUnitIndex].grid[units[nodeUnitIndex].counts[1]][units[nodeUnitIndex].offsets[1]][units[nodeUnitIndex].mask[1]];
			int k = units[nodeUnitIndex].nodes[1].x - camera.x;
			int l = units[nodeUnitIndex].nodes[1].y - camera.y;
			if (units[nodeUnitIndex].left > 200) {
				if (tmp < 180) {
					if (units[nodeUnitIndex].left == 203) {
						drawImageRegion(
								images[7],
								k
										- units[nodeUnitIndex].sprites[tmp].anchorX
										+ GameTables.boxOffsets[GameTables.dirIndex[units[nodeUnitIndex].counts[1]]][0],
								l
										- units[nodeUnitIndex].sprites[tmp].anchorY
										+ GameTables.boxOffsets[GameTables.dirIndex[units[nodeUnitIndex].counts[1]]][1],
								units[nodeUnitIndex].sprites[tmp].width
										+ GameTables.boxOffsets[GameTables.dirIndex[units[nodeUnitIndex].counts[1]]][2],
								units[nodeUnitIndex].sprites[tmp].height
										+ GameTables.boxOffsets[GameTables.dirIndex[units[nodeUnitIndex].counts[1]]][3],
								k
										- units[nodeUnitIndex].sprites[tmp].anchorX
										+ screenOffset.x
										+ GameTables.boxOffsets[GameTables.dirIndex[units[nodeUnitIndex].counts[1]]][0],
								l
										- units[nodeUnitIndex].sprites[tmp].anchorY
										+ screenOffset.y
										+ GameTables.boxOffsets[GameTables.dirIndex[units[nodeUnitIndex].counts[1]]][1]);
					} else {
						drawImageRegion(images[7], k
								- units[nodeUnitIndex].sprites[tmp].anchorX, l
								- units[nodeUnitIndex].sprites[tmp].anchorY,
								units[nodeUnitIndex].sprites[tmp].width,
								units[nodeUnitIndex].sprites[tmp].height, k
										- units[nodeUnitIndex].sprites[tmp].anchorX + screenOffset.x,
								l - units[nodeUnitIndex].sprites[tmp].anchorY + screenOffset.y);
					}
				}
			} else {
				SpriteBounds[] body;
				SpriteBounds[] face;
				SpriteBounds[] bodyFace;
				if (units[nodeUnitIndex].offsets[1] < 6) {
					body = sheetBounds[3];
					face = sheetBounds[4];
					bodyFace = sheetBounds[5];
				} else {
					body = sheetBounds[6];
					face = sheetBounds[7];
					bodyFace = sheetBounds[8];
				}
				if (tmp < 180) {
					drawImageRegion(images[7], k - body[tmp].anchorX
							+ body[tmp].width / 2 - 13, l - body[tmp].anchorY
							+ body[tmp].height - 4, 27, 11, k - body[tmp].anchorX
							+ screenOffset.x + body[tmp].width / 2 - 13, l
							- body[tmp].anchorY + screenOffset.y
							+ body[tmp].height - 5);
					if (timerFlagA == 1 || timerFlagC == 1) {
						int l1 = (frameTick - 1) % 3;
						drawImageRegion(images[7], k
								- timerSprites[l1].anchorX, l
								- timerSprites[l1].anchorY - 18, 40, 50, k
								- timerSprites[l1].anchorX + screenOffset.x, l
								- timerSprites[l1].anchorY
								+ screenOffset.y - 18);
						timerFlagC = 0;
					}
				} else {
					drawImageRegion(images[7], k - body[20].anchorX
							+ body[20].width / 2 - 9, l - body[20].anchorY
							+ body[20].height - 4, 18, 7, k - body[20].anchorX
							+ screenOffset.x + body[20].width / 2 - 9, l
							- body[20].anchorY + screenOffset.y
							+ body[20].height - 4);
				}
				if (tmp < 180) {
					drawImageRegion(images[7], k
							- face[tmp].anchorX, l
							- face[tmp].anchorY, face[tmp].width,
							face[tmp].height, k
									- face[tmp].anchorX + screenOffset.x,
							l - face[tmp].anchorY + screenOffset.y);
					drawImageRegion(images[7], k
							- body[tmp].anchorX, l
							- body[tmp].anchorY, body[tmp].width,
							body[tmp].height, k
									- body[tmp].anchorX + screenOffset.x, l
							- body[tmp].anchorY + screenOffset.y);
					drawImageRegion(images[7], k
							- bodyFace[tmp].anchorX, l
							- bodyFace[tmp].anchorY,
							bodyFace[tmp].width, bodyFace[tmp].height, k
									- bodyFace[tmp].anchorX + screenOffset.x, l
									- bodyFace[tmp].anchorY + screenOffset.y);
				}
				drawActorEffect(nodeUnitIndex);
				if (units[nodeUnitIndex].flagD > -1 && units[nodeUnitIndex].flagD < 100)
					drawAnimFrames(nodeUnitIndex, units[nodeUnitIndex].flagD);
			}
			if (units[nodeUnitIndex].flagB != 0) {
				drawImageRegion(images[7],
						k - fxSprites[units[nodeUnitIndex].anchor].anchorX, l
								- fxSprites[units[nodeUnitIndex].anchor].anchorY,
						fxSprites[units[nodeUnitIndex].anchor].width,
						fxSprites[units[nodeUnitIndex].anchor].height, k
								- fxSprites[units[nodeUnitIndex].anchor].anchorX + screenOffset.x, l
								- fxSprites[units[nodeUnitIndex].anchor].anchorY + screenOffset.y);
				units[nodeUnitIndex].anchor++;
				if (units[nodeUnitIndex].anchor > 5)
					units[nodeUnitIndex].flagB = 0;
			}
			if (units[nodeUnitIndex].flagC != 0 && units[nodeUnitIndex].sparkTimer > -1) {
				int i1 = units[nodeUnitIndex].pivot.x - camera.x;
				int j1 = units[nodeUnitIndex].pivot.y - camera.y;
				int k1 = units[nodeUnitIndex].sparkTimer
						+ ((units[nodeUnitIndex].flagC - 1) << 1);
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
		Point j = units[i].nodes[1];
		drawKind = 0;
		switch (units[i].offsets[1]) {
		case 6: // '\006'
			if (units[i].mask[1] > 2 && units[i].mask[1] < 6) {
				drawKind = 1;
				drawBounds = sliceFrames(spriteBounds, units[i].counts[1]
						+ (units[i].mask[1] & 1));
			}
			break;

		case 7: // '\007'
			if (units[i].mask[1] > 4 && units[i].mask[1] < 8) {
				drawKind = 1;
				drawBounds = sliceFrames(spriteBounds, units[i].counts[1]
						+ (units[i].mask[1] & 1));
			}
			break;

		case 8: // '\b'
			if (units[i].mask[1] > 0 && units[i].mask[1] < 9) {
				drawKind = 1;
				drawBounds = sliceFrames(spriteBounds, units[i].counts[1]
						+ (units[i].mask[1] & 1));
			}
			break;

		case 16: // '\020'
			if (units[i].mask[1] > 1 && units[i].mask[1] < 6) {
				drawKind = 1;
				drawBounds = sliceFrames(spriteBounds, units[i].mask[1] & 1);
			}
			break;

		case 17: // '\021'
			if (units[i].mask[1] == 5 || units[i].mask[1] == 6) {
				drawKind = 1;
				drawBounds = sliceFrames(spriteBounds, units[i].mask[1] - 5);
			}
			break;

		case 9: // '\t'
		case 10: // '\n'
			if (units[i].mask[1] > 3) {
				drawKind = 1;
				drawBounds = sliceFrames(drawFrames2, units[i].mask[1] - 4);
			}
			break;

		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
			if (units[i].mask[1] > 3 && units[i].mask[1] < 10) {
				drawKind = 3;
				drawBounds = sliceFrames(drawFrames2, units[i].mask[1] - 4);
			}
			break;
		case 15: // '\017'
		case 18: // '\022'
			if (units[i].mask[1] == 5 || units[i].mask[1] == 6) {
				drawKind = 1;
				drawBounds = sliceFrames(drawFrames2, units[i].mask[1] - 5);
			}
			break;
		case 21: // '\025'
			if (units[i].mask[1] == 9) {
				drawKind = 3;
				drawBounds = sliceFrames(drawFrames2, 1);
				j.x += GameTables.offsetX[units[i].counts[1] >> 1];
				j.y += GameTables.offsetY[units[i].counts[1] >> 1];
			}
		case 20:
			if (units[i].mask[1] > 1 && units[i].mask[1] < 9) {
				drawKind = 3;
				drawBounds = sliceFrames(drawFrames2, (units[i].mask[1] - 2)
						+ ((units[i].counts[1] >> 1) * 7));
			}
			break;

		default:
			break;
		}
		if (drawKind != 0) {
			int k = j.x - camera.x;
			int l = j.y - camera.y;
			drawKind = 0;
			drawImageRegion(images[7], k
					- drawBounds[0].anchorX - 8, l - drawBounds[0].anchorY - 8,
					drawBounds[0].width + 16, drawBounds[0].height + 16, k
							- drawBounds[0].anchorX - 8 + screenOffset.x, l
							- drawBounds[0].anchorY - 8 + screenOffset.y);
		}
	}

	private void drawEffectsList() {
		for (int i = 0; i < effectFrameCount; i++)
			if (effectFrames[i].active != 0)
				drawImageRegion(images[7], effectFrames[i].pos.x
						- camera.x
						- (effectFrames[i].width >> 1), effectFrames[i].pos.y
						- camera.y
						- (effectFrames[i].height >> 1),
						effectFrames[i].width, effectFrames[i].height,
						effectFrames[i].pos.x
								- camera.x
								- (effectFrames[i].width >> 1)
								+ screenOffset.x,
						effectFrames[i].pos.y
								- camera.y
								- (effectFrames[i].height >> 1)
								+ screenOffset.y);
	}

	private void drawPlayerTwo() {
		Point i = new Point();
		i.x = player.frontSlots[1].x;
		i.y = player.frontSlots[1].y;
		drawMode = 0;
		switch (player.slotLevels[1]) {

		case 2: // '\002'
			drawMode = 1;
			drawBounds = sliceFrames(spriteBounds, player.slotCounts[1]
					+ (player.slotStates[1] & 1));
			break;

		case 12: // '\f'
			if (player.slotStates[1] > 2 && player.slotStates[1] < 6) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteBounds, player.slotCounts[1]
						+ (player.slotStates[1] & 1));
			}
			break;

		case 13: // '\r'
			if (player.slotStates[1] > 4 && player.slotStates[1] < 8) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteBounds, player.slotCounts[1]
						+ (player.slotStates[1] & 1));
			}
			break;

		case 14: // '\016'
			if (player.slotStates[1] > 0 && player.slotStates[1] < 9) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteBounds, player.slotCounts[1]
						+ (player.slotStates[1] & 1));
			}
			break;

		case 15: // '\017'
		case 16: // '\020'
			if (player.slotStates[1] > 3) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteData2, player.slotStates[1] - 4);
			}
			break;

		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
			if (player.slotStates[1] > 3 && player.slotStates[1] < 10) {
				drawMode = 3;
				drawBounds = sliceFrames(spriteData2, player.slotStates[1] - 4);
			}
			break;

		case 21: // '\025'
		case 24: // '\030'
			if (player.slotStates[1] == 5
					|| player.slotStates[1] == 6) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteData2, player.slotStates[1] - 5);
			}
			break;

		case 22: // '\026'
			if (player.slotStates[1] > 1 && player.slotStates[1] < 6) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteBounds, player.slotStates[1] & 1);
			}
			break;

		case 23: // '\027'
			if (player.slotStates[1] == 5
					|| player.slotStates[1] == 6) {
				drawMode = 1;
				drawBounds = sliceFrames(spriteBounds, player.slotStates[1] - 5);
			}
			break;

		case 27: // '\033'
			if (player.slotStates[1] == 9) {
				drawMode = 3;
				drawBounds = sliceFrames(spriteData2, 1);
				i.x += GameTables.offsetX[player.slotCounts[1] >> 1];
				i.y += GameTables.offsetY[player.slotCounts[1] >> 1];
			}
		case 26: // '\032'
			if (player.slotStates[1] > 1 && player.slotStates[1] < 9) {
				drawMode = 3;
				drawBounds = sliceFrames(spriteData2, (player.slotStates[1] - 2)
						+ ((player.slotCounts[1] >> 1) * 7));
			}
			break;

		default:
			break;
		}
		if (drawMode != 0) {
			int k = i.x - camera.x;
			int l = i.y - camera.y;
			for (int i1 = 0; i1 < sliceCount; i1++)
				drawImageRegion(images[7], k
						- drawBounds[i1].anchorX - 8, l - drawBounds[i1].anchorY - 8,
						drawBounds[i1].width + 16,
						drawBounds[i1].height + 16, k - drawBounds[i1].anchorX
								+ screenOffset.x - 8, l
								- drawBounds[i1].anchorY + screenOffset.y - 8);

			drawMode = 0;
			sliceCount = 1;
		}
	}

	private void drawTopRightTimer() {
		int j = (Font.charWidth() + Font.charSpacing()) * banner.text.length() + 3;
		drawImageRegion(images[7], viewSize.x - j - 7, 0, j + 7, 40,
				(viewSize.x - j) + screenOffset.x - 7, screenOffset.y);

		markRevealed(camera.x + viewSize.x - j - 7, camera.y, j + 7, 40);

		banner.frames--;
		if (banner.frames < 1) {
			banner.active = 0;
		}
	}

	private void drawTopBars() {
		if (banner.active != 0) {
			drawTopRightTimer();
		} else {
			int j = digitCount(player.statA) * 10 + 1;
			drawImageRegion(images[7], viewSize.x - 3 - j - 7, 1, j + 7,
					29, viewSize.x - 3 - j + screenOffset.x - 7,
					1 + screenOffset.y);

			markRevealed(camera.x + viewSize.x - 3 - j - 7, camera.y
					+ 1, j + 7, 29);

			if (player.statB > player.statA)
				player.statA++;
		}
		drawImageRegion(images[7], 0, 0, 60, 20, screenOffset.x,
				screenOffset.y);

		markRevealed(camera.x, camera.y, 60, 20);
	}

	private void updateOverlay() {
		byte a[] = { 2, 10, 100, 2, 2, 2, 2, 2, 2, 2, 2, 2, 100, 100 };
		short b[] = { 63, 60 };
		byte c[] = { 1, 1, 1, 2, 2, 2, 3, 3, 3 };
		byte d[] = { 30, 60, 100, 30, 60, 100, 30, 60, 100 };
		if (pending.kind != 0) {
			if (pending.kind <= 9 || pending.timer != 0) {
				int i = pending.pos.x - pending.frames[pending.frame].anchorX
						- camera.x;
				int j = pending.pos.y - pending.frames[pending.frame].anchorY
						- camera.y;
				int k = pending.frames[pending.frame].width;
				int l = pending.frames[pending.frame].height;

				if (pending.kind < 0) {
					if (pending.kind == -1) {
						i -= 10;
						j -= 6;
						k += 20;
						l += 11;
						if (pending.timer == 1 || pending.timer == 4
								|| pending.timer == 7)
							gameScreen.drawEffect(pending.kind);
					} else if (pending.timer == 1)
						gameScreen.drawEffect(pending.kind);
				}

				drawImageRegion(images[7], i, j, k, l, i + screenOffset.x,
						j + screenOffset.y);
			}

			pending.timer++;
			if (pending.kind > 9) {
				if (pending.timer > 4) {
					playSound(9);
					pending.frameBytes = null;
					pending.frames = loadFrames(b[pending.kind - 10]);
					pending.pos.x += GameTables.offsetX[pending.index];
					pending.pos.y += GameTables.offsetY[pending.index];
					pending.kind -= 12;
					pending.timer = 0;
				}
			}
			if (pending.timer >= a[pending.kind + 2]) {
				if (pending.kind > 0) {
					if ((c[pending.kind - 1] & 1) != 0)
						player.playerExp += player.critRate * d[pending.kind - 1] / 100;
					if ((c[pending.kind - 1] & 2) != 0)
						player.curHp += player.dodgeRate * d[pending.kind - 1] / 100;

					PlayerLogic.refreshStats();
				}
				tryDefendAt(0, 0);
				pending.kind = 0;
				pending.frameBytes = null;
				pending.frames = null;
			}
		}
	}

}
