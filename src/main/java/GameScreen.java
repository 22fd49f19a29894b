import javax.microedition.lcdui.Graphics;

/** 主游戏场景：出牌、讯息、结算与盖牌动作都在这里完成。 */
final class GameScreen
implements Action, Constants
{
	/** 选牌后游标向右移动，否则向左移动。 */
	public static boolean cursorForward;
	public static boolean altLayout;
	public static boolean enabled=true;
	public static boolean faceUp=true;
	public static boolean paused;
	/** 背景的绘制方式，负数为只画边框。 */
	static int backdropMode;
	/** 剩余要播放的弹出效果次数。 */
	static int popupTimer;
	static int popupType;
	static int popupElapsed;
	/** 横向滑动效果的x位置。 */
	static int popupSlide;
	/** 提示文字的字符串id，不大于0时不显示。 */
	static int bannerId;
	static int bannerFrame;
	static int bannerX;
	static EffectSprite animator;
	static int cursorX;
	static int cursorY;
	/** 是否正在手牌中选牌。 */
	static boolean selecting;
	static Cursor scoreOne;
	static Cursor scoreTwo;
	static Cursor scoreThree;
	/** 左手牌。 */
	static Hand leftHand;
	/** 中手牌。 */
	static Hand centerHand;
	/** 右手牌。 */
	static Hand rightHand;
	static Tile[] tiles;
	/** 各点数已经打出的张数。 */
	static int[] tileCounts;
	static Layout table;
	static int forcedChoice;
	static int multiplier;
	static int baseStake;
	static int currentSeat;
	static int dealer;
	static boolean handInProgress;
	static int cursorIndex;
	static int passCount;
	static int roundNumber;
	/** 进入当前状态后经过的帧数。 */
	static int stateFrames;
	static int stateStep;
	static boolean flipped;
	/** 当前行动的座位(0=左 1=中 2=右)。 */
	static int turnOwner;
	static boolean levelUnlocked;
	static boolean claimable;
	/** 当前场景状态。 */
	static int screenState;
	/** 在这个时刻之前只重绘，不推进状态。 */
	static long delayUntil;
	static int pendingBonus;
	static int pendingPenalty;
	static int pendingCredit;
	static boolean bonusClaimed;
	static boolean penaltyClaimed;
	static boolean creditClaimed;
	static boolean redealRequested;
	static boolean skipNext;
	static String message;
	static boolean autoPlay;
	static boolean showHands;
	static boolean[] seatPassed;
	static int[] seatPicks;
	static Combination lastGroup;
	static int cursorChoice;
	static int highestClaim;
	static int actionCount;
	static int lastClaimSeat;

	static
	{
		new Tile();
		tiles=new Tile[54];
		tileCounts=new int[17];
		forcedChoice=-1;
		currentSeat=-1;
		dealer=-1;
		handInProgress=false;
		passCount=0;
		roundNumber=0;
		stateFrames=0;
		turnOwner=0;
		final int highLowRanks[]={
			16,16,15,15,11,11,11,10,10,10,
			3,3,4,4,5,6,6,8,8,8
		};
		final int highLowRanksAlt[]={
			16,16,15,15,11,11,11,10,10,10,
			3,3,4,4,5,6,6,8,8,8
		};
		final int descendingRanks[]={
			14,13,12,11,10,9,8,7,6,5,4,3
		};
		final int fives[]={5,5,5,5};
		final int elevens[]={11,11,11,11};
		final int jokers[]={16,16};
		final int queensAndJokers[]={12,12,12,12,16,16};
		final int pairRuns[]={3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10};
		final int mixedRanks[]={11,11,11,10,10,10,3,3,4,5,7,7,8,13,14,15,15,16};
		final int spreadRanks[]={3,3,3,5,6,7,7,8,8,9,9,12,12,14,14,16,16};
		final int highPairs[]={11,11,12,12,13,13};
		autoPlay=true;
		showHands=false;
		seatPassed=new boolean[3];
		seatPicks=new int[3];
	}

	/**
	 * Types 0 and 1 play sprite animation 1, and type 1 plays it twice. Types 2 and 3 slide from
	 * x=0 by 10 px per frame and stop past 300, taking 31 frames.
	 */
	private static void addPopupMessage(int i)
	{
		if(popupTimer>0)
		{
			WorldMapScreen.popupSprite.setFrame(1);
		}
		if(GameCanvas.vibrateOn)
		{
			BWMidlet.display.vibrate(500);
		}
		popupType=i;
		popupTimer=1;
		if(popupType==0||popupType==1)
		{
			popupSlide=160;
			if(popupType==1)
			{
				popupTimer=2;
				return;
			}
		} else
		{
			popupSlide=0;
		}
	}

	/**
	 * Seat 0 offsets from 1, other seats from 9. The offset places the key in the band showHint
	 * uses to choose the banner frame.
	 */
	private static int pickHand(int i)
	{
		if(i==0)
		{
			return 1+GameCanvas.randomRange(0,7);
		}
		if(i==1)
		{
			return 9+GameCanvas.randomRange(0,3);
		}
		return 9+GameCanvas.randomRange(0,7);
	}

	/**
	 * i is stepsDone, and only steps 0 to 5 show a hint, each held for 3 s. Keys 0 to 16 map to
	 * string 195+key+i*17, so step 2 with key 5 gives 234. Other keys are used as the string id
	 * directly.
	 */
	private static void showHint(int i, int j, int highKey)
	{
		if(animator==null)
		{
			return;
		}
		if(i>=0&&i<6)
		{
			popupElapsed=0;
			delay(3000);
			if(j==-1)
			{
				j=GameCanvas.pictureSet*4+1;
			}
			// Keys 1 to 8 select frame pictureSet*4, keys 9 to 16 select frame +3, and anything
			// else keeps j.
			if(highKey>=1&&highKey<=8)
			{
				j=GameCanvas.pictureSet*4+0;
			} else
			if(highKey>=9&&highKey<=16)
			{
				j=GameCanvas.pictureSet*4+3;
			}
			bannerFrame=j;
			if(highKey>=0&&highKey<17)
			{
				bannerId=195+highKey+(i*17);
			} else
			{
				bannerId=highKey;
			}
		}
	}

	private static void resetHint()
	{
		bannerX=0;
		popupElapsed=0;
		bannerFrame=-1;
		bannerId=-1;
	}

	/** 排列左右两家手牌的显示位置，flag为真时紧凑排列。 */
	static void buildSlots(boolean flag)
	{
		for(int i=0;i<20;i++)
		{
			if(flag)
			{
				table.leftEdge[i]=new Slot(5,84+(i*5),true);
				table.rightEdge[i]=new Slot(291,84+(i*5),true);
			} else
			{
				table.leftEdge[i]=new Slot(5,84+(i*9),true);
				table.rightEdge[i]=new Slot(291,84+(i*9),true);
			}
			table.leftEdge[i].active=flag;
			table.rightEdge[i].active=flag;
		}

	}

	/** 以固定间距排列中手牌。 */
	private static void layoutCenter()
	{
		// A row of n tiles takes 24+(n-1)*11 px and is centred in 320. With 17 tiles that is 200
		// px, starting at x=60.
		int i=24+((centerHand.count-1)*11);
		final int x=(320-i)/2;
		for(int j=0;j<centerHand.count;j++)
		{
			table.bottomLeftSlots[j]=new Slot((x+(j*11)),188,false);
		}

		resetCursor();
	}

	/** 教学模式或重发时，把同一点数的全部牌换进中家的发牌位置。 */
	private static void dealTiles()
	{
		int i=0;
		int k=0;
		final int l=0;
		if(WorldMapScreen.newGame&&GameCanvas.playMode!=1||redealRequested)
		{
			int rank;
			int count;
			if((rank=GameCanvas.randomRange(3,16))==16)
			{
				count=2;
			} else
			{
				count=4;
			}
			Tile picks[];
			for(picks=new Tile[count],i=0;i<count;i++)
			{
				picks[i]=new Tile(i,rank);
			}

			for(i=0;i<picks.length;i++)
			{
				for(k=0;k<54;k++)
				{
					if(tiles[k].matchesSlot(picks[i]))
					{
						// Seats draw tiles[j*3+seat], so indices 1, 4, 7, 10 are the centre's
						// first four tiles. Swapping the picked rank into them hands the centre
						// every tile of that rank. Rank 16 has only two tiles, so only 1 and 4 are
						// used.
						Tile swapped=tiles[(i*3)+1];
						tiles[(i*3)+1]=picks[i];
						tiles[k]=swapped;
						break;
					}
				}

			}

			if(redealRequested)
			{
				redealRequested=false;
				int secondRank;
				// Re-roll until the second rank differs from the first, so both sets fit in the
				// centre hand without clashing.
				for(secondRank=GameCanvas.randomRange(3,16);secondRank==rank;secondRank=GameCanvas.randomRange(3,16));
				int chosenRank=secondRank;
				if(secondRank==16)
				{
					count=2;
				} else
				{
					count=4;
				}
				for(picks=new Tile[count],i=0;i<count;i++)
				{
					picks[i]=new Tile(i,chosenRank);
				}

				for(i=0;i<picks.length;i++)
				{
					for(k=0;k<54;k++)
					{
						if(tiles[k].matchesSlot(picks[i]))
						{
							// The second set goes to centre positions 13, 16, 19 and 22, right
							// after the first set's slots.
							Tile swapped=tiles[((i+4)*3)+1];
							tiles[((i+4)*3)+1]=picks[i];
							tiles[k]=swapped;
							break;
						}
					}

				}

			}
		}
	}

	static void setState(int i)
	{
		screenState=i;
		// Entering state 6 resets the per-round dialog flags, so each credit, penalty or bonus
		// dialog can show again.
		if(screenState==6)
		{
			redealRequested=false;
			skipNext=false;
			bonusClaimed=false;
			penaltyClaimed=false;
			creditClaimed=false;
			GameCanvas.dialogOpen=false;
		}
		stateFrames=0;
	}

	/**
	 * Only ever extends the pending pause. With 800 ms left, delay(500) keeps 800.
	 */
	private static void delay(int i)
	{
		if(delayUntil<System.currentTimeMillis()+i)
		{
			delayUntil=System.currentTimeMillis()+i;
		}
	}

	/** 每帧的状态机更新。 */
	static void update()
	{
		stateFrames++;
		// While a pause is pending, the table is only repainted. stateFrames still counts these
		// frames.
		if(delayUntil>System.currentTimeMillis())
		{
			paintHands(GameCanvas.screenGraphics);
			return;
		}
		if(screenState==0)
		{
			GameCanvas.drawStrip(GameCanvas.screenGraphics,173);
			WorldMapScreen.drawPaged(GameCanvas.screenGraphics,10,185,20,255,GameCanvas.smallFont,300);
			WorldMapScreen.lastPage=WorldMapScreen.pageIndex==WorldMapScreen.pageCount-1;
			if(!WorldMapScreen.lastPage&&GameCanvas.isKeyDown(0x50200))
			{
				WorldMapScreen.nextPage();
			}
			if(WorldMapScreen.lastPage&&GameCanvas.isKeyDown(0x50200))
			{
				setState(6);
				return;
			}
		} else
		if(screenState==6)
		{
			if(redealRequested)
			{
				GameCanvas.dialogOpen=false;
				return;
			}
			if(!GameCanvas.dialogOpen)
			{
				// The bonus dialog is shown once before each round, until bonusClaimed is set.
				if(pendingBonus>0&&!bonusClaimed)
				{
					GameCanvas.setDialogState(10);
					WorldMapScreen.dialogId=73;
					return;
				}
				setState(16);
				return;
			}
		} else
		if(screenState==16)
		{
			startRound();
			shuffleAndDeal();
			stateStep=0;
			setState(7);
			return;
		} else
		if(screenState==7)
		{
			paintHands(GameCanvas.screenGraphics);
			// Deal steps. Steps 0 to 50 hand out one tile per frame. Steps 51 to 53 reveal the
			// bottom tabs, and paintFrame advances those steps when each sprite animation ends.
			// Step 54 lays out the centre, step 55 sorts and hides it, steps 56 to 73 fan it back
			// in, and step 74 starts seat selection.
			if(stateStep>=51)
			{
				if(stateStep<54)
				{
					table.tabs[stateStep-51].visible=true;
					paintHands(GameCanvas.screenGraphics);
					return;
				}
				if(stateStep<74)
				{
					if(stateStep==54)
					{
						layoutCenter();
						delay(500);
					} else
					if(stateStep==55)
					{
						centerHand.sortHand();
						for(int i1=0;i1<centerHand.count;i1++)
						{
							table.bottomLeftSlots[i1].visible=false;
						}

					} else
					{
						// Each frame uncovers the first hidden tile whose index is at most
						// stateStep-56. When none remains, the step advances. So the 17 sorted
						// tiles appear one by one, left to right, by step 72.
						for(int k=0;k<centerHand.count;k++)
						{
							if(table.bottomLeftSlots[k].visible)
							{
								continue;
							}
							if(stateStep-56>=k)
							{
								table.bottomLeftSlots[k].visible=true;
								delay(0);
								return;
							}
						}

					}
					stateStep++;
					return;
				}
				setState(8);
				return;
			}
			// Round-robin order left, centre, right: each frame deals the first missing tile, then
			// returns.
			for(int j=0;j<17;j++)
			{
				if(!table.leftEdge[j].visible)
				{
					leftHand.tiles[j]=tiles[(j*3)+0];
					leftHand.count++;
					table.leftEdge[j].visible=true;
					delay(0);
					stateStep++;
					return;
				}
				if(!table.bottomLeftSlots[j].visible)
				{
					centerHand.tiles[j]=tiles[(j*3)+1];
					centerHand.count++;
					table.bottomLeftSlots[j].visible=true;
					delay(0);
					layoutCenter();
					stateStep++;
					return;
				}
				if(table.rightEdge[j].visible)
				{
					continue;
				}
				rightHand.tiles[j]=tiles[(j*3)+2];
				rightHand.count++;
				table.rightEdge[j].visible=true;
				delay(0);
				stateStep++;
				return;
			}

			if(stateStep==51)
			{
				GameCanvas.tableSprites.setFrame(11);
				return;
			}
		} else
		if(screenState==8)
		{
			layoutCenter();
			leftHand.refreshCounts();
			rightHand.refreshCounts();
			centerHand.refreshCounts();
			if(forcedChoice>=0)
			{
				// forcedChoice holds the last winner, or 1 after init, so that seat bids first.
				dealer=forcedChoice;
			} else
			{
				dealer=Math.abs(GameCanvas.random.nextInt())%3;
			}
			currentSeat=dealer;
			clearPassed();
			turnOwner=dealer;
			actionCount=0;
			highestClaim=0;
			lastClaimSeat=-1;
			setState(10);
			return;
		} else
		if(screenState==10)
		{
			paintHands(GameCanvas.screenGraphics);
			if(skipNext)
			{
				skipNext=false;
				return;
			}
			if((pendingCredit>0&&!creditClaimed)||(pendingPenalty>0&&!penaltyClaimed))
			{
				if(!GameCanvas.dialogOpen)
				{
					if(pendingCredit>0&&!creditClaimed)
					{
						GameCanvas.setDialogState(11);
						WorldMapScreen.dialogId=72;
						return;
					}
					if(pendingPenalty>0)
					{
						GameCanvas.setDialogState(12);
						WorldMapScreen.dialogId=74;
						return;
					}
				}
			} else
			{
				setState(9);
				return;
			}
		} else
		if(screenState==9)
		{
			paintHands(GameCanvas.screenGraphics);
			int claim=-1;
			if(actionCount<3)
			{
				claim=chooseClaimFlow();
			}
			if(claim==2)
			{
				// All three passed, so a message is shown and a new round is dealt after a key
				// press.
				setState(14);
				message=GameCanvas.getString(87,GameCanvas.menuStrings);
				return;
			}
			if((claim>0||actionCount>=3||highestClaim==3)&&delayUntil<=System.currentTimeMillis())
			{
				// The stake is multiplied by the winning bid, for example 10*3 = 30.
				baseStake*=highestClaim;
				currentSeat=lastClaimSeat;
				// order counts seats in play order starting from the bid winner (left, then
				// centre, then right, then left again). order 0 always marks the bid winner.
				if(currentSeat==0)
				{
					leftHand.order=0;
					centerHand.order=1;
					rightHand.order=2;
				} else
				if(currentSeat==1)
				{
					leftHand.order=2;
					centerHand.order=0;
					rightHand.order=1;
				} else
				{
					leftHand.order=1;
					centerHand.order=2;
					rightHand.order=0;
				}
				setState(11);
				delay(1000);
				return;
			}
		} else
		if(screenState==14)
		{
			paintHands(GameCanvas.screenGraphics);
			if(GameCanvas.isKeyDown(0x40200))
			{
				setState(6);
				return;
			}
		} else
		if(screenState==11)
		{
			// Clearing active turns the bottom tabs face up.
			for(int k1=0;k1<3;k1++)
			{
				table.tabs[k1].active=false;
			}

			addBonusTiles(currentSeat);
			leftHand.refreshCounts();
			rightHand.refreshCounts();
			centerHand.refreshCounts();
			layoutCenter();
			setState(12);
			delay(1000);
			return;
		} else
		if(screenState==12)
		{
			handInProgress=true;
			selecting=true;
			resetCursor();
			// The bid winner leads. When the right seat leads, left follows after a 1 s pause in
			// state 13.
			if(currentSeat==0)
			{
				playLeftTurn();
				setState(2);
				return;
			}
			if(currentSeat==1)
			{
				setState(2);
				return;
			}
			if(currentSeat==2)
			{
				if(playRightTurn()>0)
				{
					setState(13);
					delay(1000);
					return;
				}
				setState(2);
				return;
			}
		} else
		if(screenState==13)
		{
			playLeftTurn();
			setState(2);
			return;
		} else
		if(screenState==2)
		{
			paintHands(GameCanvas.screenGraphics);
			if(GameCanvas.dialogOpen)
			{
				return;
			}
			handleTurnInput();
			if(WorldMapScreen.testKeysOn)
			{
				// With testKeysOn set, this key ends the hand as a centre win and adds 50 to its
				// total. The next key toggles compact face-down side hands.
				if(GameCanvas.isKeyDown(0x4000))
				{
					finishHand(1);
					scoreOne.kind+=50;
					return;
				}
				if(GameCanvas.isKeyDown(0x8000))
				{
					autoPlay=!autoPlay;
					buildSlots(autoPlay);
					return;
				}
			}
		} else
		if(screenState==15)
		{
			paintHands(GameCanvas.screenGraphics);
			// Settlement waits until the banner and any popup have finished.
			if(bannerId<=0)
			{
				if(popupTimer>0)
				{
					return;
				}
				if((GameCanvas.animationTick%10)<5)
				{
					GameCanvas.drawString(GameCanvas.screenGraphics,GameCanvas.getString(28,GameCanvas.menuStrings),160,120,33,0xffffff,GameCanvas.smallFont);
				}
				if(GameCanvas.isKeyDown(0x40200))
				{
					settleScores(forcedChoice);
					setState(3);
					return;
				}
			}
		} else
		if(screenState==3)
		{
			paintHands(GameCanvas.screenGraphics);
			GameCanvas.drawFrame(GameCanvas.screenGraphics,GameCanvas.panelInset);
			if(flipped)
			{
				if(WorldMapScreen.resultSprite.drawSpriteFlag(GameCanvas.screenGraphics,0,160,120,0x0,0x0,0,false))
				{
					WorldMapScreen.resultSprite.drawSpriteFlag(GameCanvas.screenGraphics,1,160,120,0x0,0x0,0,true);
					// A minimum frame count keeps a held key from skipping the result.
					if(stateFrames>=30&&GameCanvas.isKeyDown(0x50200))
					{
						WorldMapScreen.resultSprite.setFrame(0);
						setState(4);
						GameCanvas.clearInputState();
						return;
					}
				}
			} else
			{
				WorldMapScreen.resultSprite.drawSpriteFlag(GameCanvas.screenGraphics,2,160,120,0,0,0,false);
				if(stateFrames>=10&&GameCanvas.isKeyDown(0x50200))
				{
					WorldMapScreen.resultSprite.setFrame(0);
					setState(4);
					GameCanvas.clearInputState();
					return;
				}
			}
		} else
		{
			if(screenState==4)
			{
				if(GameCanvas.isKeyDown(0x50200))
				{
					// A negative total ends the game.
					if(scoreOne.kind<0)
					{
						setState(5);
					} else
					if(GameCanvas.playMode!=1)
					{
						if(scoreOne.kind>=GameCanvas.targetScore)
						{
							GameCanvas.saveScore();
							GameCanvas.writePurchases(true);
							GameCanvas.writeProgress(true);
							GameCanvas.playMode=0;
							GameCanvas.pendingScreen=11;
							GameCanvas.mapState=5;
							GameCanvas.leftGirl=-1;
							GameCanvas.rightGirl=-1;
							GameCanvas.stopSound();
							GameCanvas.changeRequested=true;
							return;
						}
						setState(6);
					} else
					if(GameCanvas.playMode==1)
					{
						GameCanvas.currentScore=scoreOne.kind;
						GameCanvas.saveBestScore();
						GameCanvas.saveScore();
						GameCanvas.writePurchases(true);
						GameCanvas.writeProgress(true);
						// stage stays below 6 so stage+1 indexes stepOffsets and the unlock byte.
						// After an unlock the state stays 4, so the next press repeats this check
						// for the following stage.
						if(GameCanvas.chosenMap<6&&GameCanvas.currentScore>=stepOffsets[GameCanvas.chosenMap+1]&&GameCanvas.readByte(GameCanvas.progressData,686+GameCanvas.chosenMap+1)==0)
						{
							GameCanvas.chosenMap++;
							GameCanvas.writeByte(GameCanvas.progressData,686+GameCanvas.chosenMap,1);
							levelUnlocked=true;
						} else
						{
							levelUnlocked=false;
							setState(6);
						}
					}
				}
				clearPassed();
				paintSettlement(GameCanvas.screenGraphics);
				return;
			}
			if(screenState==5)
			{
				GameCanvas.fillArea(GameCanvas.screenGraphics,0,0,320,240,0);
				WorldMapScreen.resultSprite.drawSpriteFlag(GameCanvas.screenGraphics,3,160,120,
					0x0,0x0,0,true
				);
				GameCanvas.drawWrapped(GameCanvas.screenGraphics,
					GameCanvas.getString(86,GameCanvas.menuStrings),
					160,150,17,0xffffff,GameCanvas.smallFont,150
				);
				if(GameCanvas.isKeyDown(0x50200))
				{
					// Save byte 4 equal to 2 selects slot 2; any other value selects slot 4.
					if(GameCanvas.readByte(GameCanvas.purchaseData,4)==2)
					{
						GameCanvas.purchaseSlot=2;
					} else
					{
						GameCanvas.purchaseSlot=4;
					}
					GameCanvas.showPurchasePrompt(GameCanvas.getString(49+GameCanvas.purchaseSlot,GameCanvas.menuStrings),GameCanvas.purchaseSlot);
				}
			}
		}
	}

	/** 绘制结算画面。 */
	private static void paintSettlement(Graphics g)
	{
		paintHands(GameCanvas.screenGraphics);
		GameCanvas.drawFrame(g,GameCanvas.panelInset);
		if(levelUnlocked)
		{
			final String s=GameCanvas.getString(88,GameCanvas.menuStrings);
			final String s1=GameCanvas.getString(92+GameCanvas.chosenMap,GameCanvas.menuStrings);
			GameCanvas.drawWrapped(g,s,160,120-GameCanvas.largeFont.getHeight(),
				3,0xffffff,GameCanvas.largeFont,200
			);
			GameCanvas.drawWrapped(g,s1,160,120+GameCanvas.largeFont.getHeight(),
				3,0xffffff,GameCanvas.largeFont,200
			);
			return;
		}
		GameCanvas.tableSprites.drawSprite(g,109,80,63,0,0,0);
		GameCanvas.drawString(g,GameCanvas.getString(scoreTwo.top,GameCanvas.menuStrings),120,116,3,0xff0000,GameCanvas.smallFont);
		GameCanvas.drawString(g,GameCanvas.getString(scoreOne.top,GameCanvas.menuStrings),120,140,3,0xff0000,GameCanvas.smallFont);
		GameCanvas.drawString(g,GameCanvas.getString(scoreThree.top,GameCanvas.menuStrings),120,164,3,0xff0000,GameCanvas.smallFont);
		WorldMapScreen.drawNumber(g,scoreTwo.count,195,108,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,scoreOne.count,195,132,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,scoreThree.count,195,156,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,scoreTwo.kind,235,108,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,scoreOne.kind,235,132,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,scoreThree.kind,235,156,7,5,false,-1,0);
		if((GameCanvas.animationTick%10)<5)
		{
			GameCanvas.drawString(GameCanvas.screenGraphics,GameCanvas.getString(28,GameCanvas.menuStrings),160,183,17,0xffffff,GameCanvas.smallFont);
		}
	}

	/** 绘制当前状态的叠加界面与弹出效果。 */
	static void paintFrame(Graphics g)
	{
		if(screenState==7)
		{
			// During the deal the counter frame is stateStep/10+6, capped at 10, so step 27 shows
			// frame 8.
			if(stateStep>=0&&stateStep<51)
			{
				GameCanvas.tableSprites.drawSpriteFlag(g,5,148,104,0,0,0,true);
				int k=(stateStep/10)+6;
				if(k>10)
				{
					k=10;
				}
				GameCanvas.tableSprites.drawSpriteFlag(g,k,148,104,0,0,0,true);
			} else
			if(stateStep<54&&GameCanvas.tableSprites.drawSpriteFlag(g,11+(stateStep-51),148,104,0,0,0,false))
			{
				GameCanvas.tableSprites.setFrame(11+(stateStep-51));
				stateStep++;
			}
		} else
		if(screenState==9)
		{
			if(turnOwner==1&&actionCount<3)
			{
				GameCanvas.tableSprites.drawSprite(g,94,160,140,0,0,0);
				for(int i=0;i<4;i++)
				{
					int l=0;
					if(cursorChoice==i)
					{
						l=1;
					}
					GameCanvas.tableSprites.drawSprite(g,95+(i*2)+l,103+(i*30),142,0,0,0);
				}

			}
			for(int j=0;j<3;j++)
			{
				if(seatPicks[j]<0)
				{
					continue;
				}
				if(j==0)
				{
					GameCanvas.tableSprites.drawSpriteFlag(g,1+(seatPicks[j]-1),anchorsY[0],anchorsY[1],0,0,0,true);
					continue;
				}
				if(j==1)
				{
					GameCanvas.tableSprites.drawSpriteFlag(g,1+(seatPicks[j]-1),anchorsY[2],anchorsY[3],0,0,0,true);
					continue;
				}
				if(j==2)
				{
					GameCanvas.tableSprites.drawSpriteFlag(g,1+(seatPicks[j]-1),anchorsY[4],anchorsY[5],0,0,0,true);
				}
			}

		} else
		if(screenState==14)
		{
			GameCanvas.drawFrame(g,GameCanvas.panelInset);
			GameCanvas.drawWrapped(g,message,160,120,3,0xffffff,GameCanvas.largeFont,200);
		} else
		if(screenState==2)
		{
			if(handInProgress&&popupTimer<=0&&bannerId<=0)
			{
				GameCanvas.tableSprites.drawSprite(g,94,160,143,0,0,0);
				for(int i1=0;i1<3;i1++)
				{
					int k1=114+(i1*2)+(!selecting&&cursorChoice==i1?1:0);
					GameCanvas.tableSprites.drawSprite(g,k1,98+(i1*44),148,0,0,0);
				}

				if(selecting)
				{
					GameCanvas.tableSprites.drawSprite(g,113,cursorX,cursorY,2,0,0);
				}
				if(claimable)
				{
					GameCanvas.tableSprites.drawSprite(g,130,160,138,0,0,0);
				}
			}
			if(currentSeat>=0&&currentSeat<3)
			{
				GameCanvas.tableSprites.drawSpriteFlag(g,0,anchorsX[currentSeat*2],anchorsX[currentSeat*2+1],0,0,0,true);
			}
			for(int j1=0;j1<3;j1++)
			{
				if(seatPassed[j1])
				{
					GameCanvas.tableSprites.drawSprite(g,118,anchorsY[j1*2],anchorsY[j1*2+1],0,0,0);
				}
			}

		}
		// A popup takes priority, and the hint banner waits until popupTimer reaches 0.
		if(popupTimer>0)
		{
			popupElapsed++;
			if(popupType!=2&&popupType!=3)
			{
				if((popupType==0||popupType==1)&&WorldMapScreen.popupSprite.drawSpriteFlag(g,1,160,120,0,0,0,false))
				{
					WorldMapScreen.popupSprite.setFrame(1);
					popupElapsed=0;
					popupTimer--;
					return;
				}
			} else
			{
				if(popupType==3)
				{
					WorldMapScreen.popupSprite.drawSpriteFlag(g,2,popupSlide,60,0,0,0,false);
					WorldMapScreen.popupSprite.drawSpriteFlag(g,2,popupSlide,180,0,0,0,false);
				} else
				{
					WorldMapScreen.popupSprite.drawSpriteFlag(g,2,popupSlide,120,0,0,0,false);
				}
				popupSlide+=10;
				if(popupSlide>300)
				{
					popupElapsed=0;
					popupTimer--;
					return;
				}
			}
		} else
		if(bannerId>0)
		{
			if(bannerFrame>=0)
			{
				// The banner slides in 20 px per frame up to x=160 and is then held for 30 frames.
				animator.drawSpriteFlag(g,bannerFrame,bannerX,240,0,0,0,false);
				if(bannerX<160)
				{
					bannerX+=20;
					return;
				}
				popupElapsed++;
				if(popupElapsed>30)
				{
					resetHint();
					return;
				}
				bannerX=160;
				final String s=GameCanvas.getString(bannerId,GameCanvas.menuStrings);
				final int lines=GameCanvas.countLines(s,GameCanvas.smallFont,110);
				// The text box frame and the text offset are chosen by line count, so lines must
				// be at least 1.
				final int frame=(121+lines)-1;
				final int textY=120+(Constants.spawnPoints[lines-1]/2);
				WorldMapScreen.textBoxSprite.drawSprite(g,frame,140,120,0,0,0);
				GameCanvas.drawWrapped(g,s,150,textY,6,0,GameCanvas.smallFont,110);
			} else
			{
				popupElapsed++;
				if(popupElapsed>30)
				{
					resetHint();
				}
			}
		}
	}

	static void paintBackdrop(Graphics g)
	{
		// -1 draws a black border and any other negative value draws a white one. Mode 7, or a map
		// without a picture, fills the screen black.
		if(backdropMode<0)
		{
			if(backdropMode==-1)
			{
				g.setColor(0);
			} else
			{
				g.setColor(0xffffff);
			}
			g.drawRect(0,0,320,173);
		} else
		{
			if(backdropMode==7||GameCanvas.backgroundSprite==null)
			{
				GameCanvas.fillArea(g,0,0,320,240,0);
			} else
			{
				GameCanvas.backgroundSprite.drawSprite(g,0,0,0,0,0,0);
			}
		}
		if(GameCanvas.leftGirl>=0&&GameCanvas.leftGirl<=7)
		{
			final Animation animation=new Animation(animator,197,270);
			animation.setSequence(GameCanvas.pictureSet*4+0);
			animation.paint(g);
		}
	}

	private static void loadAssets()
	{
		if(GameCanvas.tableSprites==null)
		{
			GameCanvas.tableSprites=GameCanvas.loadSpriteBytes(GameCanvas.readResourceBytes("/sprite",0));
		}
		GameCanvas.loadSounds();
	}

	private static void drawTile(Graphics g,int i,int j,Tile tile,boolean flag)
	{
		// Sprite 5 is the tile back. Suits 0 to 3 start at 29, 42, 55 and 68, with 13 frames each
		// for ranks 3 to 15. Suit 2, rank 10 gives 62. Rank-16 tiles use 81 and 82.
		int k=29;
		if(flag)
		{
			k=5;
		} else
		{
			if(tile.suit==1)
			{
				k=42;
			} else
			if(tile.suit==2)
			{
				k=55;
			} else
			if(tile.suit==3)
			{
				k=68;
			}
			k+=tile.rank-3;
			if(tile.rank==16&&tile.suit==0)
			{
				k=81;
			} else
			if(tile.rank==16&&tile.suit==1)
			{
				k=82;
			}
		}
		GameCanvas.tableSprites.drawSprite(g,k,i,j,0,0,0);
	}

	private static int rebuildCenterSlots()
	{
		centerHand.sortHand();
		for(int i=0;i<centerHand.count;i++)
		{
			table.bottomLeftSlots[i].visible=false;
		}

		for(int j=0;j<centerHand.count;j++)
		{
			table.bottomLeftSlots[j].visible=true;
		}

		return 1;
	}

	/** 把三张底牌加入指定座位的手牌。 */
	private static int addBonusTiles(int i)
	{
		paintHands(GameCanvas.screenGraphics);
		// The bottom tiles are copied because played tiles get overwritten later. The copies keep
		// tiles[51..53], which the tabs draw, unchanged.
		Tile first=new Tile(tiles[51].suit,tiles[51].rank);
		Tile second=new Tile(tiles[52].suit,tiles[52].rank);
		Tile third=new Tile(tiles[53].suit,tiles[53].rank);
		if(i==0)
		{
			// Bonus tiles take indices 17 to 19, after the 17 dealt ones. That is why slot arrays
			// hold 20 entries.
			leftHand.tiles[17]=first;
			leftHand.count++;
			leftHand.tiles[18]=second;
			leftHand.count++;
			leftHand.tiles[19]=third;
			leftHand.count++;
			leftHand.valueCounts[leftHand.tiles[17].rank]++;
			leftHand.valueCounts[leftHand.tiles[18].rank]++;
			leftHand.valueCounts[leftHand.tiles[19].rank]++;
		} else
		if(i==1)
		{
			centerHand.tiles[17]=first;
			centerHand.count++;
			centerHand.tiles[18]=second;
			centerHand.count++;
			centerHand.tiles[19]=third;
			centerHand.count++;
			rebuildCenterSlots();
		} else
		if(i==2)
		{
			rightHand.tiles[17]=first;
			rightHand.count++;
			rightHand.tiles[18]=second;
			rightHand.count++;
			rightHand.tiles[19]=third;
			rightHand.count++;
			rightHand.valueCounts[rightHand.tiles[17].rank]++;
			rightHand.valueCounts[rightHand.tiles[18].rank]++;
			rightHand.valueCounts[rightHand.tiles[19].rank]++;
		}
		leftHand.sortHand();
		rightHand.sortHand();
		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	private static int completeCenterHand()
	{
		centerHand.visibleCount=0;
		for(int i=0;i<centerHand.count;i++)
		{
			if(table.bottomLeftSlots[i].y==181)
			{
				table.bottomLeftSlots[i].visible=false;
				// Played tiles are marked with suit 4 and rank 17 instead of being removed from
				// the array.
				centerHand.tiles[i].suit=4;
				centerHand.tiles[i].rank=17;
				centerHand.visibleCount++;
			}
		}

		// Played tiles are centred in the same way as layoutCenter: 3 tiles take 24+22 = 46 px,
		// starting at x=137.
		int j=24+((centerHand.visibleCount-1)*11);
		final int x=(320-j)/2;
		for(int k=0;k<centerHand.visibleCount;k++)
		{
			table.middleRightSlots[k].x=x+(k*11);
		}

		for(j=0;j<centerHand.count;j++)
		{
			if(table.bottomLeftSlots[j].y==181)
			{
				// Raised tiles sit at y 181 and rest at 188. Moving every raised tile back down
				// keeps the rest row consistent for the next selection.
				table.bottomLeftSlots[j].y+=7;
			}
		}

		for(j=0;j<centerHand.count;j++)
		{
			table.bottomLeftSlots[j].visible=true;
		}

		rebuildCenterSlots();
		layoutCenter();
		if(centerHand.best.kind==4)
		{
			addPopupMessage(0);
			GameCanvas.playSfx(12,1);
		} else
		if(centerHand.best.kind==2&&centerHand.best.value==16)
		{
			addPopupMessage(1);
			GameCanvas.playSfx(12,2);
		} else
		if(centerHand.best.kind>=222)
		{
			if(centerHand.best.kind>=2222)
			{
				addPopupMessage(3);
			} else
			{
				addPopupMessage(2);
			}
		}
		lastGroup=null;
		centerHand.handNumber++;
		(new StringBuffer()).append("center player cur hand: ").append(centerHand.handNumber).toString();
		table.size=0;
		handInProgress=false;
		turnOwner=2;
		return 1;
	}

	private static int discardCenterTiles()
	{
		int i=centerHand.visibleCount;
		for(int j=0;j<i;j++)
		{
			centerHand.visibleCount--;
			// The centre's pile holds 20 entries. Further tiles are not stored, but the index
			// still counts them.
			if(centerHand.discardIndex>=20)
			{
				(new StringBuffer()).append("error!!!!!!m_pCenterCards.m_nDiscardedCounter: ").append(centerHand.discardIndex).toString();
			} else
			{
				centerHand.discardPile[centerHand.discardIndex]=centerHand.discarded[j];
			}
			centerHand.discardIndex++;
		}

		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	private static int endLeftTurn()
	{
		(new StringBuffer()).append("!!!!!!!!!!!!left dis: num: ").append(leftHand.best.kind).append(" value: ").append(leftHand.best.value).toString();
		final int kind=leftHand.best.kind;
		int j=leftHand.visibleCount;
		for(int k=0;k<j;k++)
		{
			tileCounts[leftHand.discarded[k].rank]++;
		}

		leftHand.visibleCount=0;
		for(int l=0;l<j;l++)
		{
			leftHand.visibleCount++;
		}

		if(kind!=4)
		{
			if(kind!=2||leftHand.best.value!=16)
			{
				if(kind==2&&leftHand.best.value==16)
				{
					addPopupMessage(1);
					GameCanvas.playSfx(12,2);
				} else
				if(kind>=222)
				{
					// The hint band depends on whether the right seat won the bid.
					if(rightHand.order==0)
					{
						showHint(GameCanvas.leftGirl,-1,pickHand(1));
					} else
					{
						showHint(GameCanvas.leftGirl,-1,pickHand(0));
					}
					if(kind>=2222)
					{
						addPopupMessage(3);
					} else
					{
						addPopupMessage(2);
					}
				} else
				if(leftHand.best.kind==1&&leftHand.best.value==16 || (leftHand.best.kind==31||leftHand.best.kind==32)&&leftHand.best.value>=13 || leftHand.best.kind==32&&leftHand.best.value>=14)
				{
					if(rightHand.order==0)
					{
						showHint(GameCanvas.leftGirl,-1,pickHand(1));
					} else
					{
						showHint(GameCanvas.leftGirl,-1,pickHand(0));
					}
				}
			} else
			{
				if(rightHand.order==0)
				{
					showHint(GameCanvas.leftGirl,-1,pickHand(1));
				} else
				{
					showHint(GameCanvas.leftGirl,-1,pickHand(0));
				}
				addPopupMessage(1);
				GameCanvas.playSfx(12,2);
			}
		} else
		{
			if(rightHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,pickHand(1));
			} else
			{
				showHint(GameCanvas.leftGirl,-1,pickHand(0));
			}
			addPopupMessage(0);
			GameCanvas.playSfx(12,1);
		}
		leftHand.handNumber++;
		(new StringBuffer()).append("left player cur hand: ").append(leftHand.handNumber).toString();
		seatPassed[0]=false;
		turnOwner=1;
		return 1;
	}

	private static int returnLeftDiscards()
	{
		int i=leftHand.visibleCount;
		for(int j=0;j<i;j++)
		{
			leftHand.visibleCount--;
			leftHand.discardPile[leftHand.discardIndex]=leftHand.discarded[j];
			leftHand.discardIndex++;
		}

		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	private static int endRightTurn()
	{
		(new StringBuffer()).append("!!!!!!!!!!!!right dis: num: ").append(rightHand.best.kind).append(" value: ").append(rightHand.best.value).toString();
		int i=rightHand.visibleCount;
		for(int j=0;j<i;j++)
		{
			tileCounts[rightHand.discarded[j].rank]++;
		}

		rightHand.visibleCount=0;
		for(int k=0;k<i;k++)
		{
			rightHand.visibleCount++;
		}

		if(rightHand.best.kind==4)
		{
			addPopupMessage(0);
			GameCanvas.playSfx(12,1);
		} else
		if(rightHand.best.kind==2&&rightHand.best.value==16)
		{
			addPopupMessage(1);
			GameCanvas.playSfx(12,2);
		} else
		if(rightHand.best.kind>=222)
		{
			if(rightHand.best.kind>=2222)
			{
				addPopupMessage(3);
			} else
			{
				addPopupMessage(2);
			}
		}
		rightHand.handNumber++;
		(new StringBuffer()).append("right player cur hand: ").append(rightHand.handNumber).toString();
		// Right's play stays on screen for 1 s before left acts.
		delay(1000);
		seatPassed[2]=false;
		turnOwner=0;
		return 1;
	}

	private static int returnRightDiscards()
	{
		int i=rightHand.visibleCount;
		for(int j=0;j<i;j++)
		{
			rightHand.visibleCount--;
			rightHand.discardPile[rightHand.discardIndex]=rightHand.discarded[j];
			rightHand.discardIndex++;
		}

		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	/** 绘制头像、分数与倍数。 */
	private static void paintCounters(Graphics g)
	{
		GameCanvas.symbolSprites.drawSprite(g,18,5,34,0,0,0);
		GameCanvas.symbolSprites.drawSprite(g,scoreTwo.left,5,34,0,0,0);
		GameCanvas.symbolSprites.drawSprite(g,18,280,34,0,0,0);
		GameCanvas.symbolSprites.drawSprite(g,scoreThree.left,280,34,0,0,0);
		GameCanvas.tableSprites.drawSprite(g,103,0,70,0,0,0);
		GameCanvas.tableSprites.drawSprite(g,103,272,70,0,0,0);
		WorldMapScreen.drawNumber(g,scoreTwo.kind,47,72,9,0,false,3,0);
		WorldMapScreen.drawNumber(g,scoreThree.kind,319,72,9,0,false,3,0);
		GameCanvas.tableSprites.drawSprite(g,104,0,0,0,0,0);
		if(GameCanvas.playMode!=1)
		{
			GameCanvas.tableSprites.drawSprite(g,105,5,0,0,0,0);
			WorldMapScreen.drawNumber(g,GameCanvas.targetScore,35,4,7,0,true,3,0);
		}
		if(screenState==9)
		{
			GameCanvas.tableSprites.drawSprite(g,129,143,0,0,0,0);
		} else
		if(screenState==0)
		{
			GameCanvas.drawString(g,GameCanvas.getString(141,GameCanvas.menuStrings),160,0,17,0xc782e7,GameCanvas.smallFont);
		} else
		{
			GameCanvas.tableSprites.drawSprite(g,106,160,0,0,0,0);
			WorldMapScreen.drawNumber(g,baseStake,190,4,7,0,true,1,0);
			GameCanvas.tableSprites.drawSprite(g,107,120,0,0,0,0);
			WorldMapScreen.drawNumber(g,multiplier,150,4,7,0,true,1,0);
		}
		if(screenState!=3)
		{
			GameCanvas.tableSprites.drawSprite(g,108,250,0,0,0,0);
			WorldMapScreen.drawNumber(g,scoreOne.kind,280,4,7,0,true,3,0);
		}
	}

	/** 绘制桌上所有牌。 */
	private static int paintHands(Graphics g)
	{
		paintCounters(GameCanvas.screenGraphics);
		if(showHands)
		{
			for(int i=0;i<leftHand.count;i++)
			{
				if(table.leftEdge[i].visible)
				{
					drawTile(g,table.leftEdge[i].x,table.leftEdge[i].y,leftHand.tiles[i],table.leftEdge[i].active);
				}
			}
		}
		for(int j=0;j<leftHand.visibleCount;j++)
		{
			if(table.leftOuter[j].visible)
			{
				drawTile(g,table.leftOuter[j].x,table.leftOuter[j].y,leftHand.discarded[j],false);
			}
		}
		if(showHands)
		{
			for(int k=0;k<rightHand.count;k++)
			{
				if(table.rightEdge[k].visible)
				{
					drawTile(g,table.rightEdge[k].x,table.rightEdge[k].y,rightHand.tiles[k],table.rightEdge[k].active);
				}
			}
		}
		for(int l=0;l<rightHand.visibleCount;l++)
		{
			if(table.rightOuter[l].visible)
			{
				drawTile(g,table.rightOuter[l].x,table.rightOuter[l].y,rightHand.discarded[l],false);
			}
		}
		// The centre's last play is hidden while the centre is choosing its next one.
		if(!handInProgress)
		{
			for(int i1=0;i1<centerHand.visibleCount;i1++)
			{
				if(table.middleRightSlots[i1].visible)
				{
					drawTile(g,table.middleRightSlots[i1].x,table.middleRightSlots[i1].y,centerHand.discarded[i1],false);
				}
			}
		}
		for(int j1=0;j1<centerHand.count;j1++)
		{
			if(table.bottomLeftSlots[j1].visible)
			{
				drawTile(g,table.bottomLeftSlots[j1].x,table.bottomLeftSlots[j1].y,centerHand.tiles[j1],false);
			}
		}
		for(int k1=0;k1<3;k1++)
		{
			if(table.tabs[k1].visible)
			{
				drawTile(g,table.tabs[k1].x,table.tabs[k1].y,tiles[51+k1],table.tabs[k1].active);
			}
		}

		return -1;
	}

	/** 初始化三家的分数。 */
	static void setScores(int i,int j)
	{
		// -1 picks the default avatars 0 and 3. In mode 1 the centre keeps its carried score,
		// restarting at 100 when it is 0 or less.
		if(i==-1)
		{
			i=0;
		}
		if(j==-1)
		{
			j=3;
		}
		scoreOne=new Cursor(-1,100);
		scoreTwo=new Cursor(i,100);
		scoreThree=new Cursor(j,100);
		if(GameCanvas.playMode==1)
		{
			if(GameCanvas.currentScore<=0)
			{
				GameCanvas.currentScore=100;
			}
			scoreOne.kind=GameCanvas.currentScore;
		}
	}

	/** 初始化牌局场景。 */
	public static void init()
	{
		loadAssets();
		backdropMode=0;
		for(int i=0;i<54;i++)
		{
			tiles[i]=new Tile();
		}

		leftHand=new Hand();
		centerHand=new Hand();
		rightHand=new Hand();
		leftHand.seat=0;
		centerHand.seat=1;
		rightHand.seat=2;
		table=new Layout();
		resetCursor();
		if(WorldMapScreen.newGame)
		{
			setState(0);
			WorldMapScreen.pageText=GameCanvas.getString(321,GameCanvas.menuStrings);
			WorldMapScreen.pageCount=WorldMapScreen.countTextPages(GameCanvas.smallFont,300);
			WorldMapScreen.pageIndex=0;
		} else
		{
			setState(6);
		}
		forcedChoice=1;
		GameCanvas.resetInput();
	}

	private static void startRound()
	{
		roundNumber++;
		cursorChoice=0;
		currentSeat=-1;
		dealer=-1;
		multiplier=1;
		if(GameCanvas.playMode==1)
		{
			// Mode 1 plays for stake 1; other modes play for 10.
			baseStake=1;
		} else
		{
			baseStake=10;
		}
		handInProgress=false;
		passCount=0;
		showHands=true;
		leftHand=new Hand();
		centerHand=new Hand();
		rightHand=new Hand();
		leftHand.seat=0;
		centerHand.seat=1;
		rightHand.seat=2;
		for(int i=0;i<17;i++)
		{
			tileCounts[i]=0;
		}

		table.cursor.visible=true;
		buildSlots(!altLayout);
		// Only the 17 dealt slots are hidden. Slots 17 to 19 keep the state buildSlots gave them.
		for(int j=0;j<17;j++)
		{
			table.bottomLeftSlots[j].visible=false;
			table.leftEdge[j].visible=false;
			table.rightEdge[j].visible=false;
		}

		for(int k=0;k<3;k++)
		{
			table.tabs[k].visible=false;
			table.tabs[k].active=true;
		}

		layoutCenter();
		clearPassed();
		for(int l=0;l<3;l++)
		{
			seatPicks[l]=-1;
		}

		claimable=false;
		popupTimer=0;
		bannerId=-1;
	}

	private static void finishHand(int i)
	{
		forcedChoice=i;
		if(i==0)
		{
			if(leftHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,pickHand(0));
			} else
			if(rightHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,pickHand(1));
			}
		} else
		if(i==1)
		{
			if(rightHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,0);
			} else
			{
				showHint(GameCanvas.leftGirl,-1,194);
			}
		} else
		if(i==2&&rightHand.order==0)
		{
			showHint(GameCanvas.leftGirl,-1,194);
		}
		if(leftHand.handNumber<=1||rightHand.handNumber<=1||centerHand.handNumber<=1)
		{
			// Doubling applies only when some seat has played at most once. In the first case, the
			// bid winner made a single play and another seat finished. In the second, neither
			// other seat ever played.
			if((leftHand.order==0&&leftHand.handNumber==1&&i!=0)||(rightHand.order==0&&rightHand.handNumber==1&&i!=2)||(centerHand.order==0&&centerHand.handNumber==1&&i!=1))
			{
				showHint(GameCanvas.leftGirl,-1,192);
				multiplier*=2;
				addPopupMessage(1);
				GameCanvas.playSfx(12,2);
			} else
			if((leftHand.order==0&&centerHand.handNumber==0&&rightHand.handNumber==0)||(rightHand.order==0&&centerHand.handNumber==0&&leftHand.handNumber==0)||(centerHand.order==0&&leftHand.handNumber==0&&rightHand.handNumber==0))
			{
				showHint(GameCanvas.leftGirl,-1,191);
				multiplier*=2;
				addPopupMessage(1);
				GameCanvas.playSfx(12,2);
			}
		}
		showHands=true;
		setState(15);
		GameCanvas.clearInputState();
		buildSlots(false);
		turnOwner=-1;
		handInProgress=false;
	}

	private static void shuffleAndDeal()
	{
		int k=3;
		// Ranks 3 to 15 in four suits fill indices 0 to 51, and 52 and 53 become the two rank-16
		// tiles with suits 1 and 0. The deal takes tiles[j*3+seat] for j below 17, so after
		// shuffling, indices 51 to 53 are always the three bottom tiles.
		for(int j=0;j<=12;j++)
		{
			tiles[(j*4)+0].suit=0;
			tiles[(j*4)+0].rank=k;
			tiles[(j*4)+1].suit=1;
			tiles[(j*4)+1].rank=k;
			tiles[(j*4)+2].suit=2;
			tiles[(j*4)+2].rank=k;
			tiles[(j*4)+3].suit=3;
			tiles[(j*4)+3].rank=k;
			k++;
		}

		tiles[52].suit=1;
		tiles[52].rank=16;
		tiles[53].suit=0;
		tiles[53].rank=16;
		for(int i=0;i<54;i++)
		{
			final int l=Math.abs(GameCanvas.random.nextInt())%54;
			final Tile tile=tiles[i];
			tiles[i]=tiles[l];
			tiles[l]=tile;
		}
		dealTiles();
	}

	private static void resetCursor()
	{
		// The cursor starts at the end it moves away from; an empty hand uses index 0.
		if(!cursorForward&&centerHand.count!=0)
		{
			cursorIndex=centerHand.count-1;
		} else
		{
			cursorIndex=0;
		}
		updateCursorPosition();
	}

	/**
	 * Unlike the arrow keys, which wrap, this stops at the ends.
	 */
	private static void advanceCursor()
	{
		if(cursorForward)
		{
			if(cursorIndex==centerHand.count-1)
			{
				cursorX=table.bottomLeftSlots[cursorIndex].x-1;
				cursorY=table.bottomLeftSlots[cursorIndex].y+0;
				return;
			}
			cursorIndex++;
			cursorX=table.bottomLeftSlots[cursorIndex].x-1;
			cursorY=table.bottomLeftSlots[cursorIndex].y+0;
			return;
		}
		if(cursorIndex==0)
		{
			cursorX=table.bottomLeftSlots[cursorIndex].x-1;
			cursorY=table.bottomLeftSlots[cursorIndex].y+0;
			return;
		}
		cursorIndex--;
		cursorX=table.bottomLeftSlots[cursorIndex].x-1;
		cursorY=table.bottomLeftSlots[cursorIndex].y+0;
	}

	/** 中家无牌可压过上家出的牌时返回true。 */
	private static boolean checkWinOnDiscard()
	{
		// A seat's best.kind is set to 0 when it passes. So the play to beat is the first non-zero
		// best, with the left checked before the right. Returns false when both are 0, because the
		// centre is then leading.
		centerHand.visibleCount=0;
		Combination combination=null;
		if(leftHand.best.kind!=0)
		{
			combination=leftHand.best;
		} else
		if(rightHand.best.kind!=0)
		{
			combination=rightHand.best;
		}
		if(combination==null)
		{
			return false;
		}
		centerHand.refreshCounts();
		centerHand.clearCandidates();
		final int i=centerHand.countBeats(combination);
		centerHand.visibleCount=0;
		if(i>0)
		{
			return false;
		}
		return true;
	}

	/** 提示：自动选出能压过上家的牌。 */
	private static void claimDiscard()
	{
		Combination combination=null;
		Combination combination1=null;
		if(leftHand.best.kind!=0)
		{
			combination=leftHand.best;
		} else
		if(rightHand.best.kind!=0)
		{
			combination=rightHand.best;
		}
		if(combination==null)
		{
			return;
		}
		combination1=combination;
		// Repeated hints start from the last suggested group, so each press offers the next
		// stronger answer. When nothing beats it, the hint falls back to the actual play.
		if(lastGroup!=null)
		{
			combination1=lastGroup;
		}
		centerHand.refreshCounts();
		centerHand.clearCandidates();
		int i=centerHand.countBeats(combination1);
		if(lastGroup!=null&&i==0)
		{
			i=centerHand.countBeats(combination);
		}
		if(i>0)
		{
			for(int j=0;j<centerHand.count;j++)
			{
				if(table.bottomLeftSlots[j].y==181)
				{
					table.bottomLeftSlots[j].y+=7;
				}
			}

			lastGroup=centerHand.best;
			table.size=centerHand.visibleCount;
			int k=0;
			for(int l=3;l<=16;l++)
			{
				if(centerHand.tileCounts[l]<=0)
				{
					continue;
				}
				final int rank=l;
				int remaining=centerHand.tileCounts[l];
				for(int k1=0;k1<centerHand.count;k1++)
				{
					if(centerHand.tiles[k1].rank!=rank)
					{
						continue;
					}
					// For a single rank-16 tile, only the suit chosen by countBeats is raised.
					if(centerHand.best.kind==1&&rank==16&&centerHand.tiles[k1].suit!=centerHand.best.suit)
					{
						continue;
					}
					// Only tiles on the rest row are raised, so a tile is never lifted twice.
					if(table.bottomLeftSlots[k1].y!=188)
					{
						continue;
					}
					table.bottomLeftSlots[k1].y-=7;
					cursorIndex=k1;
					if(--remaining==0)
					{
						break;
					}
				}

			}

		}
	}

	private static int handleTurnInput()
	{
		int i=0;
		if(handInProgress)
		{
			if(selecting)
			{
				// Clearing turnOwner while the player picks tiles stops the computer seats from
				// acting below.
				turnOwner=-1;
				if(GameCanvas.isKeyDown(0x41))
				{
					selecting=false;
					if(table.size>0)
					{
						// The menu opens on play when tiles are raised, on pass when the centre
						// cannot beat the table, and on hint otherwise.
						cursorChoice=0;
					} else
					if(claimable)
					{
						cursorChoice=2;
					} else
					{
						cursorChoice=1;
					}
				} else
				if(GameCanvas.isKeyDown(0x104))
				{
					cursorIndex--;
					if(cursorIndex<0)
					{
						cursorIndex=centerHand.count-1;
					}
					updateCursorPosition();
				} else
				if(GameCanvas.isKeyDown(0x408))
				{
					cursorIndex++;
					if(cursorIndex>=centerHand.count)
					{
						cursorIndex=0;
					}
					updateCursorPosition();
				} else
				if(table.bottomLeftSlots[cursorIndex].y!=181&&GameCanvas.isKeyDown(0x40200))
				{
					table.bottomLeftSlots[cursorIndex].y-=7;
					table.size++;
					advanceCursor();
				} else
				if(table.bottomLeftSlots[cursorIndex].y==181&&GameCanvas.isKeyDown(0x40200))
				{
					table.bottomLeftSlots[cursorIndex].y+=7;
					table.size--;
					advanceCursor();
				}
			} else
			{
				moveMenuSelection(3);
				if(GameCanvas.isKeyDown(4098))
				{
					updateCursorPosition();
					selecting=true;
				} else
				if(GameCanvas.isKeyDown(0x40200))
				{
					if(cursorChoice==0)
					{
						if(table.size>0)
						{
							i=1;
						} else
						{
							selecting=true;
						}
					} else
					if(cursorChoice==1)
					{
						claimDiscard();
						i=0;
					} else
					if(cursorChoice==2)
					{
						// Passing lowers all raised tiles and leaves table.size at 0.
						// playCenterTurn reads that as a pass.
						i=1;
						centerHand.visibleCount=0;
						table.size=0;
						selecting=true;
						for(int l=0;l<centerHand.count;l++)
						{
							if(table.bottomLeftSlots[l].y==181)
							{
								table.bottomLeftSlots[l].y+=7;
							}
						}

					}
				}
			}
		}
		if((i!=0||GameCanvas.isKeyDown(32)||GameCanvas.isKeyDown(128)))
		{
			if(GameCanvas.isKeyDown(128))
			{
				table.size=0;
				centerHand.visibleCount=0;
				for(int k=0;k<centerHand.count;k++)
				{
					if(table.bottomLeftSlots[k].y==181)
					{
						table.bottomLeftSlots[k].y+=7;
					}
				}

			} else
			{
				// The play shortcut does nothing while no tile is raised.
				if(GameCanvas.isKeyDown(32)&&table.size==0)
				{
					GameCanvas.clearInputState();
					return 0;
				}
				clearPassed();
			}
			GameCanvas.clearInputState();
			turnOwner=1;
			if(i==0)
			{
				i=1;
			} else
			{
				resetCursor();
			}
		}
		if(i!=0&&turnOwner==1)
		{
			playCenterTurn();
		} else
		if(turnOwner==2)
		{
			if(playRightTurn()==0)
			{
				return 0;
			}
		} else
		if(turnOwner==0&&playLeftTurn()==0)
		{
			return 0;
		}
		return 1;
	}

	private static void updateCursorPosition()
	{
		cursorX=table.bottomLeftSlots[cursorIndex].x-1;
		cursorY=table.bottomLeftSlots[cursorIndex].y+0;
	}

	private static void moveMenuSelection(int i)
	{
		if(GameCanvas.isKeyDown(0x104))
		{
			cursorChoice--;
			if(cursorChoice<0)
			{
				cursorChoice=i-1;
			}
		} else
		if(GameCanvas.isKeyDown(0x408))
		{
			cursorChoice++;
			if(cursorChoice>=i)
			{
				cursorChoice=0;
			}
		}
	}

	/** 叫分流程；返回1表示叫分结束，2表示三家都不叫。 */
	private static int chooseClaimFlow()
	{
		int i=0;
		int j=0;
		int k=leftHand.handPoints();
		int l=rightHand.handPoints();
		if(turnOwner==1&&seatPicks[1]!=4)
		{
			if(seatPicks[0]==4&&seatPicks[2]==4&&highestClaim>0)
			{
				actionCount++;
				currentSeat=lastClaimSeat;
				return 1;
			}
			moveMenuSelection(4);
			if(GameCanvas.isKeyDown(0x40200))
			{
				if(cursorChoice==2)
				{
					highestClaim=3;
					lastClaimSeat=1;
					return 1;
				}
				// Menu entries 0 to 2 bid 1 to 3 and entry 3 passes. A bid not above highestClaim
				// is ignored and uses no action.
				if(cursorChoice==3)
				{
					seatPicks[1]=4;
					if(seatPicks[0]==4&&seatPicks[2]==4)
					{
						return 2;
					}
					turnOwner=2;
					actionCount++;
				} else
				if(highestClaim<cursorChoice+1)
				{
					highestClaim=cursorChoice+1;
					lastClaimSeat=1;
					turnOwner=2;
					seatPicks[1]=highestClaim;
					actionCount++;
				}
				delay(1000);
			}
		} else
		if(turnOwner==2&&seatPicks[2]!=4)
		{
			delay(1000);
			if(l>=100)
			{
				highestClaim=3;
				lastClaimSeat=2;
				seatPicks[2]=highestClaim;
				actionCount++;
				return 1;
			}
			if(highestClaim==1&&GameCanvas.randomRange(0,1)==1)
			{
				highestClaim++;
				lastClaimSeat=2;
				turnOwner=0;
				seatPicks[2]=highestClaim;
				actionCount++;
			} else
			{
				seatPicks[2]=4;
				if(seatPicks[0]==4&&seatPicks[1]==4)
				{
					return 2;
				}
				actionCount++;
			}
			paintHands(GameCanvas.screenGraphics);
		} else
		if(seatPicks[0]!=4)
		{
			delay(1000);
			if(k>=100)
			{
				highestClaim=3;
				lastClaimSeat=0;
				seatPicks[0]=highestClaim;
				actionCount++;
				return 1;
			}
			// When the other two have passed, left takes the bid one above the current one and
			// closes bidding by setting actionCount to 3.
			if(seatPicks[1]==4&&seatPicks[2]==4)
			{
				highestClaim++;
				lastClaimSeat=0;
				seatPicks[0]=highestClaim;
				actionCount=3;
			} else
			if(highestClaim==1&&GameCanvas.randomRange(0,1)==1)
			{
				highestClaim++;
				lastClaimSeat=0;
				turnOwner=1;
				seatPicks[0]=highestClaim;
				actionCount++;
			} else
			{
				seatPicks[0]=4;
				if(seatPicks[2]==4&&seatPicks[1]==4)
				{
					return 2;
				}
				turnOwner=1;
				actionCount++;
			}
			paintHands(GameCanvas.screenGraphics);
		}
		return 0;
	}

	private static void incrementPasses()
	{
		passCount++;
	}

	/**
	 * i is the seat that just acted. The turn passes 0 to 1 to 2 to 0. lastGroup is cleared so the
	 * next hint starts from the new play.
	 */
	private static void advanceTurn(int i)
	{
		claimable=false;
		lastGroup=null;
		if(i==0)
		{
			seatPassed[1]=false;
			delay(600);
			turnOwner=1;
			// When the centre cannot beat the table, the menu opens straight on pass.
			if(checkWinOnDiscard())
			{
				claimable=true;
				selecting=false;
				cursorChoice=2;
			} else
			{
				selecting=true;
			}
			handInProgress=true;
			return;
		}
		if(i==1)
		{
			seatPassed[2]=false;
			turnOwner=2;
			handInProgress=false;
			delay(1000);
			return;
		}
		if(i==2)
		{
			seatPassed[0]=false;
			turnOwner=0;
			delay(1000);
			handInProgress=false;
		}
	}

	private static void clearPassed()
	{
		for(int i=0;i<3;i++)
		{
			seatPassed[i]=false;
		}

	}

	/** 根据其他两家的剩余牌数计算电脑出牌策略的标志。 */
	private static void computeHandFlags(Hand hand)
	{
		// Flags for the computer seats. For the bid winner, 32 or 256 means either other hand is
		// down to 1 tile or to 5 or fewer. For the other seats, 32 and 256 track the bid winner,
		// and 64 and 128 track the partner. 8 and 16 come from the hand's own rank. hand3 and
		// hand4 stay null for the bid winner and are read only when order is not 0.
		hand.reset();
		Hand hand1=centerHand;
		Hand hand2=leftHand;
		if(hand==leftHand)
		{
			hand2=rightHand;
		}
		Hand hand3;
		Hand hand4;
		if(hand.order==0)
		{
			hand3=null;
			hand4=null;
		} else
		if(hand1.order==0)
		{
			hand3=hand2;
			hand4=hand1;
		} else
		{
			hand3=hand1;
			hand4=hand2;
		}
		hand.flags=0;
		if(hand.order==0)
		{
			if(hand1.count==1||hand2.count==1)
			{
				hand.flags|=32;
			} else
			if(hand1.count<=5||hand2.count<=5)
			{
				hand.flags|=256;
			}
		} else
		{
			if(hand1.order==0)
			{
				if(hand1.count==1)
				{
					hand.flags|=32;
				} else
				if(hand1.count<=5)
				{
					hand.flags|=256;
				}
			} else
			if(hand2.order==0)
			{
				if(hand2.count==1)
				{
					hand.flags|=32;
				} else
				if(hand2.count<=5)
				{
					hand.flags|=256;
				}
			}
			if(hand1.order!=0)
			{
				if(hand1.count==1)
				{
					hand.flags|=64;
				} else
				if(hand1.count<=5)
				{
					hand.flags|=128;
				}
			} else
			if(hand2.order!=0)
			{
				if(hand2.count==1)
				{
					hand.flags|=64;
				} else
				if(hand2.count<=5)
				{
					hand.flags|=128;
				}
			}
		}
		if(hand.rank>=6)
		{
			hand.flags|=8;
		} else
		if(hand.rank<=4)
		{
			hand.flags|=16;
		}
		if(hand.order!=0)
		{
			if(hand.order==2&&hand4.best.kind!=0)
			{
				if(hand3.best.kind==0)
				{
					hand.flags|=65536;
				}
			}
		}
	}

	private static int playLeftTurn()
	{
		if(leftHand.visibleCount!=0)
		{
			returnLeftDiscards();
		}
		computeHandFlags(leftHand);
		// Each seat checks the seat that acted just before it first, so the most recent real play
		// is the one to beat. When both other seats have best.kind 0, this seat leads and
		// passCount restarts.
		if(rightHand.best.kind==0&&centerHand.best.kind==0)
		{
			passCount=0;
			if(leftHand.countGroups()>0)
			{
				leftHand.takeGroup();
			}
			clearPassed();
			if(leftHand.doublesStake())
			{
				multiplier*=2;
			}
			leftHand.sortHand();
			endLeftTurn();
			paintHands(GameCanvas.screenGraphics);
			if(leftHand.count==0)
			{
				finishHand(0);
				return 0;
			}
			advanceTurn(0);
			return 1;
		}
		if(rightHand.best.kind!=0)
		{
			// The centre won the bid here, so the right seat is the left seat's partner. Left
			// declines to cover a strong partner play and keeps its tiles.
			if(currentSeat==1&&Hand.strength(rightHand.best)>=80&&leftHand.rank>1)
			{
				leftHand.best.kind=0;
				seatPassed[0]=true;
				advanceTurn(0);
				return 1;
			}
			if(leftHand.countBeats(rightHand.best)>0)
			{
				leftHand.takeGroup();
				if(leftHand.doublesStake())
				{
					multiplier*=2;
				}
				leftHand.sortHand();
				endLeftTurn();
				paintHands(GameCanvas.screenGraphics);
				if(leftHand.count==0)
				{
					finishHand(0);
					return 0;
				}
				advanceTurn(0);
			} else
			{
				leftHand.best.kind=0;
				seatPassed[0]=true;
				advanceTurn(0);
			}
		} else
		{
			// The right seat won the bid, so the centre is the partner. Left passes on a partner
			// play of strength 50 or more unless its style is 1 or 2.
			if(currentSeat==2&&Hand.strength(centerHand.best)>=50&&leftHand.style!=1&&leftHand.style!=2)
			{
				leftHand.best.kind=0;
				seatPassed[0]=true;
				advanceTurn(0);
				return 1;
			}
			if(leftHand.countBeats(centerHand.best)>0)
			{
				leftHand.takeGroup();
				if(leftHand.doublesStake())
				{
					multiplier*=2;
				}
				leftHand.sortHand();
				endLeftTurn();
				paintHands(GameCanvas.screenGraphics);
				if(leftHand.count==0)
				{
					finishHand(0);
					return 0;
				}
				advanceTurn(0);
			} else
			{
				leftHand.best.kind=0;
				seatPassed[0]=true;
				if(Hand.strength(centerHand.best)>=99&&rightHand.order!=0)
				{
					showHint(GameCanvas.leftGirl,-1,pickHand(2));
				}
				advanceTurn(0);
			}
		}
		return 1;
	}

	private static int playCenterTurn()
	{
		if(centerHand.visibleCount!=0)
		{
			discardCenterTiles();
		}
		// An empty selection is a pass. When the centre is leading, it returns 0 and keeps the
		// turn, because the leader must play.
		if(table.size==0)
		{
			if(leftHand.best.kind==0&&rightHand.best.kind==0)
			{
				return 0;
			}
			seatPassed[1]=true;
			for(int i=0;i<centerHand.count;i++)
			{
				if(table.bottomLeftSlots[i].y==181)
				{
					table.bottomLeftSlots[i].y+=7;
				}
			}

			incrementPasses();
			centerHand.best.kind=0;
			advanceTurn(1);
			return 1;
		}
		centerHand.leadCount=0;
		for(int j=0;j<centerHand.count;j++)
		{
			if(table.bottomLeftSlots[j].y==181)
			{
				centerHand.leadTiles[centerHand.leadCount]=centerHand.tiles[j];
				centerHand.leadCount++;
			}
		}

		if(centerHand.countPlayable()>0)
		{
			// A valid combination that does not beat the table is put back, and the centre keeps
			// the turn.
			if(compareCenterHand()==0)
			{
				for(int k=0;k<centerHand.count;k++)
				{
					if(table.bottomLeftSlots[k].y==181)
					{
						table.bottomLeftSlots[k].y+=7;
					}
				}

				table.size=0;
				turnOwner=1;
				return 0;
			}
			incrementPasses();
			for(int l=0;l<centerHand.count;l++)
			{
				if(table.bottomLeftSlots[l].y!=181)
				{
					continue;
				}
				final Tile tile=new Tile(centerHand.tiles[l].suit,centerHand.tiles[l].rank);
				centerHand.discarded[centerHand.visibleCount]=tile;
				centerHand.visibleCount++;
				tileCounts[tile.rank]++;
			}

			// Each play for which doublesStake holds doubles the multiplier.
			if(centerHand.doublesStake())
			{
				multiplier*=2;
			}
			completeCenterHand();
			if(leftHand.best.kind==0&&rightHand.best.kind==0)
			{
				passCount=0;
			}
			if(centerHand.count==0)
			{
				finishHand(1);
				return 2;
			}
			advanceTurn(1);
			return 1;
		}
		for(int i1=0;i1<centerHand.count;i1++)
		{
			if(table.bottomLeftSlots[i1].y==181)
			{
				table.bottomLeftSlots[i1].y+=7;
			}
		}

		table.size=0;
		turnOwner=1;
		return 0;
	}

	private static int playRightTurn()
	{
		if(rightHand.visibleCount!=0)
		{
			returnRightDiscards();
		}
		computeHandFlags(rightHand);
		if(centerHand.best.kind==0&&leftHand.best.kind==0)
		{
			if(rightHand.countGroups()>0)
			{
				rightHand.takeGroup();
			}
			passCount=0;
			clearPassed();
			if(rightHand.doublesStake())
			{
				multiplier*=2;
			}
			rightHand.sortHand();
			endRightTurn();
			if(rightHand.count==0)
			{
				finishHand(2);
				return 0;
			}
			return 1;
		}
		if(centerHand.best.kind!=0)
		{
			// The left seat won the bid, so the centre is the partner. Right passes if the bid
			// winner itself passed, or if the partner play is strong.
			if(currentSeat==0&&(seatPassed[currentSeat]||Hand.strength(centerHand.best)>80&&rightHand.rank>1))
			{
				rightHand.best.kind=0;
				seatPassed[2]=true;
				advanceTurn(2);
				return 1;
			}
			if(rightHand.countBeats(centerHand.best)>0)
			{
				rightHand.takeGroup();
				if(rightHand.doublesStake())
				{
					multiplier*=2;
				}
				rightHand.sortHand();
				endRightTurn();
				if(rightHand.count==0)
				{
					finishHand(2);
					return 0;
				}
				advanceTurn(2);
			} else
			{
				rightHand.best.kind=0;
				seatPassed[2]=true;
				advanceTurn(2);
			}
		} else
		{
			// The centre won the bid, so left is the partner. This mirrors the left seat's rule.
			if(currentSeat==1&&Hand.strength(leftHand.best)>=50&&rightHand.style!=1&&rightHand.style!=2)
			{
				rightHand.best.kind=0;
				seatPassed[2]=true;
				advanceTurn(2);
				return 1;
			}
			if(rightHand.countBeats(leftHand.best)>0)
			{
				rightHand.takeGroup();
				if(rightHand.doublesStake())
				{
					multiplier*=2;
				}
				rightHand.sortHand();
				endRightTurn();
				if(rightHand.count==0)
				{
					finishHand(2);
					return 0;
				}
				advanceTurn(2);
			} else
			{
				rightHand.best.kind=0;
				seatPassed[2]=true;
				advanceTurn(2);
			}
		}
		return 1;
	}

	private static void settleScores(int i)
	{
		// j is the stake for this hand. With base 10, a bid of 2 and one doubling, j = 10*2*2 =
		// 40. The bid winner moves 2*j and each other seat moves j. The centre seat's share k
		// replaces j. When save byte 4 is non-zero, k is doubled, except when the centre won the
		// bid and lost, where it is halved (40 becomes 20). flipped is true exactly when the
		// centre gains.
		int j=baseStake*multiplier;
		int k=j;
		if(GameCanvas.readByte(GameCanvas.purchaseData,4)>0)
		{
			if(i==1)
			{
				k=j*2;
			} else
			if(currentSeat==1)
			{
				k=j/2;
			} else
			{
				k=j*2;
			}
		}
		// i is the seat that emptied its hand. If that is the bid winner, the bid winner collects;
		// otherwise the two others collect from it.
		if(i==currentSeat)
		{
			switch(currentSeat)
			{
				case 0:
					scoreTwo.count=j*2;
					scoreTwo.kind+=j*2;
					scoreTwo.phase++;
					scoreOne.count=-k;
					scoreOne.kind-=k;
					scoreOne.phase--;
					flipped=false;
					scoreThree.count=-j;
					scoreThree.kind-=j;
					scoreThree.phase--;
					break;

				case 1:
					scoreOne.count=k*2;
					scoreOne.kind+=k*2;
					scoreOne.phase++;
					flipped=true;
					scoreTwo.count=-j;
					scoreTwo.kind-=j;
					scoreTwo.phase--;
					scoreThree.count=-j;
					scoreThree.kind-=j;
					scoreThree.phase--;
					break;

				case 2:
					scoreThree.count=j*2;
					scoreThree.kind+=j*2;
					scoreThree.phase++;
					scoreTwo.count=-j;
					scoreTwo.kind-=j;
					scoreTwo.phase--;
					scoreOne.count=-k;
					scoreOne.kind-=k;
					scoreOne.phase--;
					flipped=false;
					break;
			}
			return;
		}
		switch(currentSeat)
		{
			case 0:
				scoreTwo.count=-j*2;
				scoreTwo.kind-=j*2;
				scoreTwo.phase--;
				scoreOne.count=k;
				scoreOne.kind+=k;
				scoreOne.phase++;
				flipped=true;
				scoreThree.count=j;
				scoreThree.kind+=j;
				scoreThree.phase++;
				return;

			case 1:
				scoreOne.count=-k*2;
				scoreOne.kind-=k*2;
				scoreOne.phase--;
				flipped=false;
				scoreTwo.count=j;
				scoreTwo.kind+=j;
				scoreTwo.phase++;
				scoreThree.count=j;
				scoreThree.kind+=j;
				scoreThree.phase++;
				return;

			case 2:
				scoreThree.count=-j*2;
				scoreThree.kind-=j*2;
				scoreThree.phase--;
				scoreTwo.count=j;
				scoreTwo.kind+=j;
				scoreTwo.phase++;
				scoreOne.count=k;
				scoreOne.kind+=k;
				scoreOne.phase++;
				flipped=true;
				break;
		}
	}

	/** 中家选出的牌能压过上家时返回1。 */
	private static int compareCenterHand()
	{
		// Rules for the centre seat's selection, checked against the most recent play from the
		// left first, then from the right. A kind 2 of value 16 beats anything and cannot itself
		// be beaten. Different kinds only pass when the centre plays kind 4. A single rank-16 tile
		// is only beaten by a rank-16 lead tile of suit 1. Otherwise, with equal kinds, a strictly
		// higher value wins. With no previous play the centre is leading, so any valid combination
		// passes.
		if(leftHand.best.kind!=0)
		{
			if(centerHand.best.kind==2&&centerHand.best.value==16)
			{
				return 1;
			}
			if(leftHand.best.kind==2&&leftHand.best.value==16)
			{
				return 0;
			}
			if(centerHand.best.kind!=leftHand.best.kind)
			{
				if(centerHand.best.kind==4)
				{
					return 1;
				}
				return 0;
			}
			if(leftHand.best.value==16&&leftHand.best.kind==1)
			{
				if(centerHand.best.value==16&&centerHand.leadTiles[0].suit==1)
				{
					return 1;
				}
				return 0;
			}
			if(centerHand.best.value>leftHand.best.value)
			{
				return 1;
			}
			return 0;
		}
		if(rightHand.best.kind!=0)
		{
			if(centerHand.best.kind==2&&centerHand.best.value==16)
			{
				return 1;
			}
			if(rightHand.best.kind==2&&rightHand.best.value==16)
			{
				return 0;
			}
			if(centerHand.best.kind!=rightHand.best.kind)
			{
				if(centerHand.best.kind==4)
				{
					return 1;
				}
				return 0;
			}
			if(rightHand.best.value==16&&rightHand.best.kind==1)
			{
				if(centerHand.best.value==16&&centerHand.leadTiles[0].suit==1)
				{
					return 1;
				}
				return 0;
			}
			if(centerHand.best.value>rightHand.best.value)
			{
				return 1;
			}
			return 0;
		}
		return 1;
	}
}
