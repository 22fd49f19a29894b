/*
 * Runs one table screen of a three-seat card game as a frame-driven state machine: update reads
 * screenState each frame to deal, bid, take turns and settle, and paintFrame, paintBackdrop and
 * paintHands draw the table over it. A round goes from the intro pages (0) or the redeal check (6)
 * through shuffle (16), deal (7), bid setup (8), peek and double dialogs (10), bidding (9), bottom
 * tiles (11), the opening lead (12, 13), turns (2), the end hint (15), the result (3) and
 * settlement (4), with 14 for an all-pass redeal and 5 for a negative score. Every field is static
 * and shared by all methods; delay pushes delayUntil forward, and until that moment update only
 * repaints, which paces the computer seats. Seat 0 (left) and seat 2 (right) play through Hand
 * search methods and seat 1 (centre) through key input, and each Hand's best holds its latest
 * play, with kind 0 meaning a pass.
 */
import javax.microedition.lcdui.Graphics;

/** 主游戏场景：出牌、讯息、结算与盖牌动作都在这里完成。 */
final class GameScreen
implements Action, Constants
{
	/** 选牌后游标向右移动，否则向左移动。 */
	public static boolean cursorForward;
	/**
	 * When false, startRound builds compact face-down side hands through buildSlots(!altLayout).
	 */
	public static boolean altLayout;
	public static boolean enabled=true;
	public static boolean faceUp=true;
	public static boolean paused;
	/** 背景的绘制方式，负数为只画边框。 */
	static int backdropMode;
	/** 剩余要播放的弹出效果次数。 */
	static int popupTimer;
	/**
	 * Popup kind chosen by showPopup: 0 and 1 play sprite sequence 1 at the centre, 2 slides
	 * sequence 2 across at y 120, and 3 slides it at y 60 and 180.
	 */
	static int popupType;
	/**
	 * Frame counter shared by popups and the hint banner; the banner is cleared once it passes 30.
	 */
	static int popupElapsed;
	/** 横向滑动效果的x位置。 */
	static int popupSlide;
	/** 提示文字的字符串id，不大于0时不显示。 */
	static int bannerId;
	/**
	 * Sequence in leftGirlSheet drawn with the banner; below 0 the banner draws nothing and only
	 * counts down its 30 frames.
	 */
	static int bannerFrame;
	/**
	 * Banner x position, sliding in by 20 each frame from 0 until it reaches 160.
	 */
	static int bannerX;
	/**
	 * Sheet for the left portrait and the hint banner; while null, showHint does nothing.
	 */
	static EffectSprite leftGirlSheet;
	/**
	 * cursorX and cursorY give the drawn cursor position: one pixel left of the slot under
	 * cursorIndex, at that slot's y.
	 */
	static int cursorX;
	static int cursorY;
	/** 是否正在手牌中选牌。 */
	static boolean selecting;
	/**
	 * Per-seat score records holding total, change, netWins, nameId and faceFrame, as used by
	 * settleScores and the painters.
	 */
	static Cursor centerScore;
	static Cursor leftScore;
	static Cursor rightScore;
	/** 左手牌。 */
	static Hand leftHand;
	/** 中手牌。 */
	static Hand centerHand;
	/** 右手牌。 */
	static Hand rightHand;
	/**
	 * The 54-tile deck. After shuffleAndDeal, seat s receives tiles[j*3+s] for j from 0 to 16, and
	 * tiles[51..53] stay as the three bottom tiles.
	 */
	static Tile[] tiles;
	/** 各点数已经打出的张数。 */
	static int[] tileCounts;
	/**
	 * Slot positions and visibility for every hand, play row and bottom tile, plus the raised-tile
	 * count.
	 */
	static Layout table;
	/**
	 * Seat that emptied its hand last and so bids first in the next round; init sets 1, and a
	 * negative value makes state 8 pick a random first bidder.
	 */
	static int lastWinner;
	/**
	 * Per-round doubling factor, reset to 1 by startRound and doubled whenever a Hand's
	 * doublesStake() returns true and by the checks in finishHand.
	 */
	static int multiplier;
	/**
	 * Stake unit: 1 in playMode 1, else 10, then multiplied by the winning bid when bidding
	 * closes.
	 */
	static int baseStake;
	/**
	 * Set to the first bidder in state 8 and to the highest bidder when bidding closes; it decides
	 * each Hand's order and who collects in settleScores.
	 */
	static int bidWinner;
	/**
	 * Seat that opened bidding this round, or -1 before state 8.
	 */
	static int firstBidder;
	/**
	 * True while the centre seat acts; paintFrame shows the play menu only then.
	 */
	static boolean centerTurn;
	/**
	 * Index into centerHand.tiles and table.centerHandSlots under the selection cursor.
	 */
	static int cursorIndex;
	/**
	 * Raised by incrementPasses whenever the centre passes or plays, and reset to 0 when a seat
	 * leads and by startRound.
	 */
	static int passCount;
	static int roundNumber;
	/** 进入当前状态后经过的帧数。 */
	static int stateFrames;
	/**
	 * Deal progress from 0 to 74; see the step notes in update's state 7.
	 */
	static int dealStep;
	/**
	 * Set by settleScores when the centre seat's score rose; state 3 uses it to choose the result
	 * animation.
	 */
	static boolean centerGained;
	/** 当前行动的座位(0=左 1=中 2=右)。 */
	static int turnOwner;
	/**
	 * Set in state 4 when the score unlocked the next map, so paintSettlement shows the unlock
	 * text instead of the score table.
	 */
	static boolean mapUnlocked;
	/**
	 * Set by advanceTurn when the centre has no group that beats the table play; it makes
	 * paintFrame draw frame 130 and preselects the pass entry.
	 */
	static boolean cannotBeat;
	/** 当前场景状态。 */
	static int screenState;
	/** 在这个时刻之前只重绘，不推进状态。 */
	static long delayUntil;
	/**
	 * pendingRedeals, pendingDoubles and pendingPeeks: while above 0, the matching dialog is
	 * offered until its asked flag below is set, and setState(6) clears those flags each round.
	 */
	static int pendingRedeals;
	static int pendingDoubles;
	static int pendingPeeks;
	static boolean redealAsked;
	static boolean doubleAsked;
	static boolean peekAsked;
	/**
	 * Makes stackCenterHand also stack a second rank; while set, state 6 keeps the dialog closed
	 * and waits.
	 */
	static boolean redealRequested;
	/**
	 * Makes state 10 skip one frame.
	 */
	static boolean skipNext;
	/**
	 * Text drawn in the state 14 panel.
	 */
	static String message;
	/**
	 * Compact face-down side layout, toggled by a test key in state 2.
	 */
	static boolean compactSides;
	/**
	 * Gates drawing the left and right hands in paintHands; set true by startRound and finishHand.
	 */
	static boolean showHands;
	/**
	 * Per-seat pass markers drawn in state 2; cleared by clearPassed, and for the seat about to
	 * act by advanceTurn.
	 */
	static boolean[] seatPassed;
	/**
	 * Per-seat bids: -1 before acting, 1 to 3 for a bid and 4 for a pass; paintFrame draws the
	 * sequence equal to the value.
	 */
	static int[] seatBids;
	/**
	 * Group last raised by hintPlay, so the next hint searches above it; cleared whenever the turn
	 * moves.
	 */
	static Combination lastHint;
	/**
	 * Menu index: 0 to 3 in the bidding menu (bids 1 to 3, then pass) and 0 to 2 in the play menu
	 * (play, hint, pass).
	 */
	static int cursorChoice;
	/**
	 * highestBid, bidCount and highestBidder: the highest bid so far, the number of bidding
	 * actions taken, and the seat holding that bid, or -1.
	 */
	static int highestBid;
	static int bidCount;
	static int highestBidder;

	static
	{
		tiles=new Tile[54];
		// Indexed by rank directly, so the 17 entries cover ranks 3 to 16.
		tileCounts=new int[17];
		lastWinner=-1;
		bidWinner=-1;
		firstBidder=-1;
		centerTurn=false;
		passCount=0;
		roundNumber=0;
		stateFrames=0;
		turnOwner=0;
		compactSides=true;
		showHands=false;
		seatPassed=new boolean[3];
		seatBids=new int[3];
	}

	/**
	 * Starts a popup of the given type and vibrates for 500 ms when vibration is on. A popup
	 * already running has sprite sequence 1 restarted so the new one begins at its first frame.
	 * Type 1 plays twice (popupTimer 2), types 0, 2 and 3 once, and types 2 and 3 start their
	 * slide at x 0.
	 */
	private static void showPopup(int type)
	{
		if(popupTimer>0)
		{
			WorldMapScreen.popupSprite.restartSequence(1);
		}
		if(GameCanvas.vibrateOn)
		{
			BWMidlet.display.vibrate(500);
		}
		popupType=type;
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
	 * Picks a random hint key for showHint: seat 0 adds 1 to randomRange(0,7), landing in the band
	 * from 1 that selects frame pictureSet*4, while seats 1 and 2 add 9, landing in the band from
	 * 9 that selects frame pictureSet*4+3, seat 1 with the narrower range 0 to 3.
	 */
	private static int pickHintKey(int seat)
	{
		if(seat==0)
		{
			return 1+GameCanvas.randomRange(0,7);
		}
		if(seat==1)
		{
			return 9+GameCanvas.randomRange(0,3);
		}
		return 9+GameCanvas.randomRange(0,7);
	}

	/**
	 * girl is the left girl, and only girls 0 to 5 show a hint, each held for 3 s. Keys 0 to 16
	 * map to string 195+key+girl*17, so girl 2 with key 5 gives 234. Other keys are used as the
	 * string id directly.
	 */
	private static void showHint(int girl, int frame, int key)
	{
		// Without a sheet there is nothing to draw, so no hint and no delay.
		if(leftGirlSheet==null)
		{
			return;
		}
		if(girl>=0&&girl<6)
		{
			popupElapsed=0;
			// Holds the state machine for 3 s so the hint can be read; delay never shortens an
			// existing wait.
			delay(3000);
			// A frame of -1 falls back to pictureSet*4+1, which stays in place for keys outside 1
			// to 16, such as 0 or 194 from finishHand.
			if(frame==-1)
			{
				frame=GameCanvas.pictureSet*4+1;
			}
			// Keys 1 to 8 select frame pictureSet*4, keys 9 to 16 select frame +3, and anything
			// else keeps frame.
			if(key>=1&&key<=8)
			{
				frame=GameCanvas.pictureSet*4+0;
			} else
			if(key>=9&&key<=16)
			{
				frame=GameCanvas.pictureSet*4+3;
			}
			bannerFrame=frame;
			if(key>=0&&key<17)
			{
				bannerId=195+key+(girl*17);
			} else
			{
				bannerId=key;
			}
		}
	}

	/**
	 * Setting bannerId to -1 hides the banner and lets state 15 continue, since both test
	 * bannerId>0.
	 */
	private static void resetHint()
	{
		bannerX=0;
		popupElapsed=0;
		bannerFrame=-1;
		bannerId=-1;
	}

	/** 排列左右两家手牌的显示位置，flag为真时紧凑排列。 */
	static void buildSlots(boolean compact)
	{
		// Makes 20 slots per side, room for 17 dealt tiles plus 3 bottom tiles, at x 5 and 291.
		// Compact rows step 5 pixels and are face down, others step 9 and are face up, so slot 19
		// sits at y 179 or 255.
		for(int i=0;i<20;i++)
		{
			if(compact)
			{
				table.leftHandSlots[i]=new Slot(5,84+(i*5),true);
				table.rightHandSlots[i]=new Slot(291,84+(i*5),true);
			} else
			{
				table.leftHandSlots[i]=new Slot(5,84+(i*9),true);
				table.rightHandSlots[i]=new Slot(291,84+(i*9),true);
			}
			table.leftHandSlots[i].faceDown=compact;
			table.rightHandSlots[i].faceDown=compact;
		}

	}

	/** 以固定间距排列中手牌。 */
	private static void layoutCenter()
	{
		// The row width is 24+(count-1)*11, centred in 320: 17 tiles give width 200 and x 60, and
		// 20 tiles give 233 and x 43. The new slots rest at y 188, which drops any raised tile, so
		// the cursor is reset to the new positions.
		int i=24+((centerHand.count-1)*11);
		final int x=(320-i)/2;
		for(int j=0;j<centerHand.count;j++)
		{
			table.centerHandSlots[j]=new Slot((x+(j*11)),188,false);
		}

		resetCursor();
	}

	/** 教学模式或重发时，把同一点数的全部牌换进中家的发牌位置。 */
	private static void stackCenterHand()
	{
		int i=0;
		int k=0;
		// Stacking happens for a new game outside playMode 1 (&& binds before ||) or after a
		// redeal request.
		if(WorldMapScreen.newGame&&GameCanvas.playMode!=1||redealRequested)
		{
			int rank;
			int count;
			// Rank 16 has only two tiles in the deck, the other ranks four.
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
					// Each pick replaces the first deck tile for which matchesSlot holds and goes
					// to index i*3+1, which the deal gives to the centre, so the rank fills the
					// centre's positions 0 to 3 (indexes 1, 4, 7, 10); the displaced tile takes
					// the old spot, so the deck keeps 54 tiles.
					if(tiles[k].matchesSlot(picks[i]))
					{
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
				// Redraws until the second rank differs from the first.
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
							// The second rank goes to indexes 13, 16, 19 and 22, the centre's
							// positions 4 to 7.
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

	static void setState(int state)
	{
		screenState=state;
		// Entering state 6 resets the per-round dialog flags, so each peek, double or redeal
		// dialog can show again.
		if(screenState==6)
		{
			redealRequested=false;
			skipNext=false;
			redealAsked=false;
			doubleAsked=false;
			peekAsked=false;
			GameCanvas.dialogOpen=false;
		}
		// Each state can time key acceptance from its entry, as state 3 does with stateFrames.
		stateFrames=0;
	}

	/**
	 * Extends delayUntil to now+ms but never shortens it: a pending 3000 ms hint wait survives a
	 * later delay(1000). delay(0) only pulls a past deadline up to now, so it adds no wait.
	 */
	private static void delay(int ms)
	{
		if(delayUntil<System.currentTimeMillis()+ms)
		{
			delayUntil=System.currentTimeMillis()+ms;
		}
	}

	/** 每帧的状态机更新。 */
	static void update()
	{
		stateFrames++;
		// Until delayUntil, only the table is painted and no state advances; this paces computer
		// turns, bidding and hints.
		if(delayUntil>System.currentTimeMillis())
		{
			paintHands(GameCanvas.screenGraphics);
			return;
		}
		if(screenState==0)
		{
			GameCanvas.drawStrip(GameCanvas.screenGraphics,173);
			WorldMapScreen.drawPaged(GameCanvas.screenGraphics,10,185,20,255,GameCanvas.smallFont,300);
			// Key presses page through the intro text; on the last page the same key starts the
			// first round through state 6.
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
			// While a redeal request is pending the dialog is kept closed and the state waits here
			// without advancing.
			if(redealRequested)
			{
				GameCanvas.dialogOpen=false;
				return;
			}
			if(!GameCanvas.dialogOpen)
			{
				// The redeal dialog is shown once before each round, until redealAsked is set.
				if(pendingRedeals>0&&!redealAsked)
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
			// Each round gets fresh hands and slots, then a new deck, and the deal starts at step
			// 0.
			startRound();
			shuffleAndDeal();
			dealStep=0;
			setState(7);
			return;
		} else
		if(screenState==7)
		{
			paintHands(GameCanvas.screenGraphics);
			// Deal steps. Steps 0 to 50 hand out one tile per frame. Steps 51 to 53 reveal the
			// bottom tiles, and paintFrame advances those steps when each sprite animation ends.
			// Step 54 lays out the centre, step 55 sorts and hides it, steps 56 to 73 fan it back
			// in, and step 74 starts seat selection.
			if(dealStep>=51)
			{
				if(dealStep<54)
				{
					table.bottomTileSlots[dealStep-51].visible=true;
					paintHands(GameCanvas.screenGraphics);
					return;
				}
				if(dealStep<74)
				{
					if(dealStep==54)
					{
						layoutCenter();
						delay(500);
					} else
					if(dealStep==55)
					{
						centerHand.sortHand();
						for(int i1=0;i1<centerHand.count;i1++)
						{
							table.centerHandSlots[i1].visible=false;
						}

					} else
					{
						// Each frame uncovers the first hidden tile whose index is at most
						// dealStep-56. When none remains, the step advances. So the 17 sorted
						// tiles appear one by one, left to right, by step 72.
						for(int k=0;k<centerHand.count;k++)
						{
							if(table.centerHandSlots[k].visible)
							{
								continue;
							}
							if(dealStep-56>=k)
							{
								table.centerHandSlots[k].visible=true;
								delay(0);
								return;
							}
						}

					}
					dealStep++;
					return;
				}
				setState(8);
				return;
			}
			// Each frame deals the first slot still hidden in the order left, centre, right for j
			// from 0, so tiles come L0, C0, R0, L1 and so on from tiles[j*3+seat]; 51 frames deal
			// all 17 tiles per seat.
			for(int j=0;j<17;j++)
			{
				if(!table.leftHandSlots[j].visible)
				{
					leftHand.tiles[j]=tiles[(j*3)+0];
					leftHand.count++;
					table.leftHandSlots[j].visible=true;
					delay(0);
					dealStep++;
					return;
				}
				if(!table.centerHandSlots[j].visible)
				{
					centerHand.tiles[j]=tiles[(j*3)+1];
					centerHand.count++;
					table.centerHandSlots[j].visible=true;
					delay(0);
					// Recentring after each centre tile keeps the growing row centred.
					layoutCenter();
					dealStep++;
					return;
				}
				if(table.rightHandSlots[j].visible)
				{
					continue;
				}
				rightHand.tiles[j]=tiles[(j*3)+2];
				rightHand.count++;
				table.rightHandSlots[j].visible=true;
				delay(0);
				dealStep++;
				return;
			}

			if(dealStep==51)
			{
				GameCanvas.tableSprites.restartSequence(11);
				return;
			}
		} else
		if(screenState==8)
		{
			layoutCenter();
			leftHand.refreshCounts();
			rightHand.refreshCounts();
			centerHand.refreshCounts();
			if(lastWinner>=0)
			{
				// lastWinner holds the last winner, or 1 after init, so that seat bids first.
				firstBidder=lastWinner;
			} else
			{
				firstBidder=Math.abs(GameCanvas.random.nextInt())%3;
			}
			// bidWinner holds the first bidder until bidding closes and replaces it with
			// highestBidder.
			bidWinner=firstBidder;
			clearPassed();
			turnOwner=firstBidder;
			bidCount=0;
			highestBid=0;
			highestBidder=-1;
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
			// Peek is offered before double; state 9 begins only once neither dialog still needs
			// asking.
			if((pendingPeeks>0&&!peekAsked)||(pendingDoubles>0&&!doubleAsked))
			{
				if(!GameCanvas.dialogOpen)
				{
					if(pendingPeeks>0&&!peekAsked)
					{
						GameCanvas.setDialogState(11);
						WorldMapScreen.dialogId=72;
						return;
					}
					if(pendingDoubles>0)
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
			// claim is 1 when bidding closed early, 2 when all three passed, 0 otherwise.
			int claim=-1;
			if(bidCount<3)
			{
				claim=runBidding();
			}
			if(claim==2)
			{
				setState(14);
				message=GameCanvas.getString(87,GameCanvas.menuStrings);
				return;
			}
			// runBidding may have set a one-second delay in this same call, so the close waits for
			// it to pass. Bidding closes on a claim, after three actions, or at a bid of 3.
			// Example: base 10 and a winning bid of 2 make baseStake 20.
			if((claim>0||bidCount>=3||highestBid==3)&&delayUntil<=System.currentTimeMillis())
			{
				baseStake*=highestBid;
				bidWinner=highestBidder;
				// order counts seats after the bid winner in the turn cycle 0, 1, 2, so order is
				// (seat-bidWinner) mod 3: with bidWinner 2, right is 0, left 1 and centre 2.
				if(bidWinner==0)
				{
					leftHand.order=0;
					centerHand.order=1;
					rightHand.order=2;
				} else
				if(bidWinner==1)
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
			// After an all-pass a key press goes back to state 6 and a new round is dealt.
			if(GameCanvas.isKeyDown(0x40200))
			{
				setState(6);
				return;
			}
		} else
		if(screenState==11)
		{
			// Clearing faceDown turns the bottom tiles face up.
			for(int k1=0;k1<3;k1++)
			{
				table.bottomTileSlots[k1].faceDown=false;
			}

			// The bottom tiles go to the bid winner; counts are refreshed and the centre row is
			// rebuilt for its new size.
			giveBottomTiles(bidWinner);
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
			centerTurn=true;
			selecting=true;
			resetCursor();
			// The bid winner makes the opening lead. A left lead runs at once and a centre lead
			// waits for input in state 2. A right lead does not advance the turn itself, so when
			// playRightTurn returns above 0, state 13 runs left's reply after a 1 s pause.
			if(bidWinner==0)
			{
				playLeftTurn();
				setState(2);
				return;
			}
			if(bidWinner==1)
			{
				setState(2);
				return;
			}
			if(bidWinner==2)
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
			// handleTurnInput also runs a computer seat whenever turnOwner names it.
			handleTurnInput();
			if(WorldMapScreen.testKeysOn)
			{
				// With testKeysOn set, this key ends the hand as a centre win and adds 50 to its
				// total. The next key toggles compact face-down side hands.
				if(GameCanvas.isKeyDown(0x4000))
				{
					finishHand(1);
					centerScore.total+=50;
					return;
				}
				if(GameCanvas.isKeyDown(0x8000))
				{
					compactSides=!compactSides;
					buildSlots(compactSides);
					return;
				}
			}
		} else
		if(screenState==15)
		{
			paintHands(GameCanvas.screenGraphics);
			// The end state waits for the finishing hint and any popup, then blinks string 28 on 5
			// of every 10 ticks; a key settles the scores for lastWinner.
			if(bannerId<=0)
			{
				if(popupTimer>0)
				{
					return;
				}
				if((GameCanvas.animationTick%10)<5)
				{
					GameCanvas.drawString(GameCanvas.screenGraphics,GameCanvas.getString(28,GameCanvas.menuStrings),160,120,33,GameCanvas.textColor,GameCanvas.smallFont);
				}
				if(GameCanvas.isKeyDown(0x40200))
				{
					settleScores(lastWinner);
					setState(3);
					return;
				}
			}
		} else
		if(screenState==3)
		{
			paintHands(GameCanvas.screenGraphics);
			GameCanvas.drawFrame(GameCanvas.screenGraphics,GameCanvas.panelInset);
			// A gain plays result sequence 0 once, then loops sequence 1 and accepts a key after
			// 30 frames; a loss loops sequence 2 and accepts one after 10.
			if(centerGained)
			{
				if(WorldMapScreen.resultSprite.drawSequence(GameCanvas.screenGraphics,0,160,120,0x0,0x0,0,false))
				{
					WorldMapScreen.resultSprite.drawSequence(GameCanvas.screenGraphics,1,160,120,0x0,0x0,0,true);
					if(stateFrames>=30&&GameCanvas.isKeyDown(0x50200))
					{
						WorldMapScreen.resultSprite.restartSequence(0);
						setState(4);
						GameCanvas.clearInputState();
						return;
					}
				}
			} else
			{
				WorldMapScreen.resultSprite.drawSequence(GameCanvas.screenGraphics,2,160,120,0,0,0,false);
				if(stateFrames>=10&&GameCanvas.isKeyDown(0x50200))
				{
					WorldMapScreen.resultSprite.restartSequence(0);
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
					// A negative total leads to state 5; otherwise a new round follows, except in
					// the two cases below.
					if(centerScore.total<0)
					{
						setState(5);
					} else
					if(GameCanvas.playMode!=1)
					{
						// Reaching targetScore saves progress and purchases, clears both portraits
						// and requests screen 11 with map state 5.
						if(centerScore.total>=GameCanvas.targetScore)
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
						// playMode 1 carries the centre total into currentScore and saves the best
						// score each round.
						GameCanvas.currentScore=centerScore.total;
						GameCanvas.saveBestScore();
						GameCanvas.saveScore();
						GameCanvas.writePurchases(true);
						GameCanvas.writeProgress(true);
						// chosenMap stays below 6 so chosenMap+1 indexes mapUnlockScores and the unlock byte.
						// After an unlock the state stays 4, so the next press repeats this check
						// for the following map.
						if(GameCanvas.chosenMap<6&&GameCanvas.currentScore>=mapUnlockScores[GameCanvas.chosenMap+1]&&GameCanvas.readByte(GameCanvas.progressData,686+GameCanvas.chosenMap+1)==0)
						{
							GameCanvas.chosenMap++;
							GameCanvas.writeByte(GameCanvas.progressData,686+GameCanvas.chosenMap,1);
							mapUnlocked=true;
						} else
						{
							mapUnlocked=false;
							setState(6);
						}
					}
				}
				// Painted each frame while state 4 waits for a key.
				clearPassed();
				paintSettlement(GameCanvas.screenGraphics);
				return;
			}
			if(screenState==5)
			{
				GameCanvas.fillArea(GameCanvas.screenGraphics,0,0,320,240,0);
				WorldMapScreen.resultSprite.drawSequence(GameCanvas.screenGraphics,3,160,120,
					0x0,0x0,0,true
				);
				GameCanvas.drawWrapped(GameCanvas.screenGraphics,
					GameCanvas.getString(86,GameCanvas.menuStrings),
					160,150,17,GameCanvas.textColor,GameCanvas.smallFont,150
				);
				if(GameCanvas.isKeyDown(0x50200))
				{
					// Purchase slot 2 is offered when save byte 4 equals 2, else slot 4, with
					// prompt string 49+slot.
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
		// The unlock text pairs string 88 with the name string 92+chosenMap, chosenMap having just
		// been advanced in state 4.
		if(mapUnlocked)
		{
			final String s=GameCanvas.getString(88,GameCanvas.menuStrings);
			final String s1=GameCanvas.getString(92+GameCanvas.chosenMap,GameCanvas.menuStrings);
			GameCanvas.drawWrapped(g,s,160,120-GameCanvas.largeFont.getHeight(),
				3,GameCanvas.textColor,GameCanvas.largeFont,200
			);
			GameCanvas.drawWrapped(g,s1,160,120+GameCanvas.largeFont.getHeight(),
				3,GameCanvas.textColor,GameCanvas.largeFont,200
			);
			return;
		}
		GameCanvas.tableSprites.drawFrame(g,109,80,63,0,0,0);
		GameCanvas.drawString(g,GameCanvas.getString(leftScore.nameId,GameCanvas.menuStrings),120,116,3,0xff0000,GameCanvas.smallFont);
		GameCanvas.drawString(g,GameCanvas.getString(centerScore.nameId,GameCanvas.menuStrings),120,140,3,0xff0000,GameCanvas.smallFont);
		GameCanvas.drawString(g,GameCanvas.getString(rightScore.nameId,GameCanvas.menuStrings),120,164,3,0xff0000,GameCanvas.smallFont);
		// Change values sit at x 195 and totals at x 235, rows 24 pixels apart for left, centre
		// and right.
		WorldMapScreen.drawNumber(g,leftScore.change,195,108,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,centerScore.change,195,132,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,rightScore.change,195,156,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,leftScore.total,235,108,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,centerScore.total,235,132,7,5,false,-1,0);
		WorldMapScreen.drawNumber(g,rightScore.total,235,156,7,5,false,-1,0);
		if((GameCanvas.animationTick%10)<5)
		{
			GameCanvas.drawString(GameCanvas.screenGraphics,GameCanvas.getString(28,GameCanvas.menuStrings),160,183,17,GameCanvas.textColor,GameCanvas.smallFont);
		}
	}

	/** 绘制当前状态的叠加界面与弹出效果。 */
	static void paintFrame(Graphics g)
	{
		if(screenState==7)
		{
			// During the deal the counter frame is dealStep/10+6, capped at 10, so step 27 shows
			// frame 8.
			if(dealStep>=0&&dealStep<51)
			{
				GameCanvas.tableSprites.drawSequence(g,5,148,104,0,0,0,true);
				int k=(dealStep/10)+6;
				if(k>10)
				{
					k=10;
				}
				GameCanvas.tableSprites.drawSequence(g,k,148,104,0,0,0,true);
			} else
			if(dealStep<54&&GameCanvas.tableSprites.drawSequence(g,11+(dealStep-51),148,104,0,0,0,false))
			{
				GameCanvas.tableSprites.restartSequence(11+(dealStep-51));
				dealStep++;
			}
		} else
		if(screenState==9)
		{
			// The bid menu shows only on the centre's turn: four buttons 30 pixels apart from x
			// 103, the highlighted entry using the next frame up.
			if(turnOwner==1&&bidCount<3)
			{
				GameCanvas.tableSprites.drawFrame(g,94,160,140,0,0,0);
				for(int i=0;i<4;i++)
				{
					int l=0;
					if(cursorChoice==i)
					{
						l=1;
					}
					GameCanvas.tableSprites.drawFrame(g,95+(i*2)+l,103+(i*30),142,0,0,0);
				}

			}
			for(int j=0;j<3;j++)
			{
				// Seats that have not acted (-1) draw no mark; a bid b draws sequence b, so a pass
				// (4) draws sequence 4.
				if(seatBids[j]<0)
				{
					continue;
				}
				if(j==0)
				{
					GameCanvas.tableSprites.drawSequence(g,1+(seatBids[j]-1),seatMarkPositions[0],seatMarkPositions[1],0,0,0,true);
					continue;
				}
				if(j==1)
				{
					GameCanvas.tableSprites.drawSequence(g,1+(seatBids[j]-1),seatMarkPositions[2],seatMarkPositions[3],0,0,0,true);
					continue;
				}
				if(j==2)
				{
					GameCanvas.tableSprites.drawSequence(g,1+(seatBids[j]-1),seatMarkPositions[4],seatMarkPositions[5],0,0,0,true);
				}
			}

		} else
		if(screenState==14)
		{
			GameCanvas.drawFrame(g,GameCanvas.panelInset);
			GameCanvas.drawWrapped(g,message,160,120,3,GameCanvas.textColor,GameCanvas.largeFont,200);
		} else
		if(screenState==2)
		{
			// The play menu appears only on the centre's turn with no popup or banner; its three
			// buttons are 44 pixels apart and highlight only while the menu, not the tile cursor,
			// has focus.
			if(centerTurn&&popupTimer<=0&&bannerId<=0)
			{
				GameCanvas.tableSprites.drawFrame(g,94,160,143,0,0,0);
				for(int i1=0;i1<3;i1++)
				{
					int k1=114+(i1*2)+(!selecting&&cursorChoice==i1?1:0);
					GameCanvas.tableSprites.drawFrame(g,k1,98+(i1*44),148,0,0,0);
				}

				if(selecting)
				{
					GameCanvas.tableSprites.drawFrame(g,113,cursorX,cursorY,2,0,0);
				}
				if(cannotBeat)
				{
					GameCanvas.tableSprites.drawFrame(g,130,160,138,0,0,0);
				}
			}
			if(bidWinner>=0&&bidWinner<3)
			{
				// winnerMarkPositions holds an x,y pair per seat.
				GameCanvas.tableSprites.drawSequence(g,0,winnerMarkPositions[bidWinner*2],winnerMarkPositions[bidWinner*2+1],0,0,0,true);
			}
			for(int j1=0;j1<3;j1++)
			{
				if(seatPassed[j1])
				{
					GameCanvas.tableSprites.drawFrame(g,118,seatMarkPositions[j1*2],seatMarkPositions[j1*2+1],0,0,0);
				}
			}

		}
		if(popupTimer>0)
		{
			popupElapsed++;
			// Types 0 and 1 end when sprite sequence 1 finishes, so type 1 (timer 2) plays it
			// twice. Types 2 and 3 slide 10 pixels a frame from x 0 and end past 300, 31 frames
			// per pass.
			if(popupType!=2&&popupType!=3)
			{
				if((popupType==0||popupType==1)&&WorldMapScreen.popupSprite.drawSequence(g,1,160,120,0,0,0,false))
				{
					WorldMapScreen.popupSprite.restartSequence(1);
					popupElapsed=0;
					popupTimer--;
					return;
				}
			} else
			{
				if(popupType==3)
				{
					WorldMapScreen.popupSprite.drawSequence(g,2,popupSlide,60,0,0,0,false);
					WorldMapScreen.popupSprite.drawSequence(g,2,popupSlide,180,0,0,0,false);
				} else
				{
					WorldMapScreen.popupSprite.drawSequence(g,2,popupSlide,120,0,0,0,false);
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
				leftGirlSheet.drawSequence(g,bannerFrame,bannerX,240,0,0,0,false);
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
				// The box frame follows the line count, 121 for one line and 122 for two, and the
				// text y is 120 plus half that box's height from textBoxHeights.
				final int lines=GameCanvas.countLines(s,GameCanvas.smallFont,110);
				final int frame=(121+lines)-1;
				final int textY=120+(Constants.textBoxHeights[lines-1]/2);
				WorldMapScreen.textBoxSprite.drawFrame(g,frame,140,120,0,0,0);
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
				GameCanvas.backgroundSprite.drawFrame(g,0,0,0,0,0,0);
			}
		}
		// Portraits 0 to 7 get a new Animation each frame at 197,270 showing sequence
		// pictureSet*4.
		if(GameCanvas.leftGirl>=0&&GameCanvas.leftGirl<=7)
		{
			final Animation animation=new Animation(leftGirlSheet,197,270);
			animation.setSequence(GameCanvas.pictureSet*4+0);
			animation.paint(g);
		}
	}

	private static void loadAssets()
	{
		// The sprite sheet is read once and kept across later inits; sounds load on every call.
		if(GameCanvas.tableSprites==null)
		{
			GameCanvas.tableSprites=GameCanvas.loadSpriteBytes(GameCanvas.readResourceBytes("/sprite",0));
		}
		GameCanvas.loadSounds();
	}

	private static void drawTile(Graphics g,int x,int y,Tile tile,boolean faceDown)
	{
		// Face down uses frame 5; face-up suits 0 to 3 start at 29, 42, 55 and 68 with one frame
		// per rank from 3, so suit 2 rank 10 is 55+7=62. Rank 16 uses 81 for suit 0 and 82 for
		// suit 1.
		int frame=29;
		if(faceDown)
		{
			frame=5;
		} else
		{
			if(tile.suit==1)
			{
				frame=42;
			} else
			if(tile.suit==2)
			{
				frame=55;
			} else
			if(tile.suit==3)
			{
				frame=68;
			}
			frame+=tile.rank-3;
			if(tile.rank==16&&tile.suit==0)
			{
				frame=81;
			} else
			if(tile.rank==16&&tile.suit==1)
			{
				frame=82;
			}
		}
		GameCanvas.tableSprites.drawFrame(g,frame,x,y,0,0,0);
	}

	/**
	 * Sorts the centre hand and leaves its first count slots visible; always returns 1.
	 */
	private static int rebuildCenterSlots()
	{
		centerHand.sortHand();
		for(int i=0;i<centerHand.count;i++)
		{
			table.centerHandSlots[i].visible=false;
		}

		for(int j=0;j<centerHand.count;j++)
		{
			table.centerHandSlots[j].visible=true;
		}

		return 1;
	}

	/** 把三张底牌加入指定座位的手牌。 */
	private static int giveBottomTiles(int seat)
	{
		paintHands(GameCanvas.screenGraphics);
		// The bottom tiles are copied because played tiles get overwritten later. The copies keep
		// tiles[51..53], which the bottom tile slots draw, unchanged.
		Tile first=new Tile(tiles[51].suit,tiles[51].rank);
		Tile second=new Tile(tiles[52].suit,tiles[52].rank);
		Tile third=new Tile(tiles[53].suit,tiles[53].rank);
		// Side hands update their rank counts here, the centre row is rebuilt at once, and state
		// 11 refreshes all counts afterwards. Indexes 17 to 19 follow the 17 dealt tiles each seat
		// holds.
		if(seat==0)
		{
			leftHand.tiles[17]=first;
			leftHand.count++;
			leftHand.tiles[18]=second;
			leftHand.count++;
			leftHand.tiles[19]=third;
			leftHand.count++;
			leftHand.rankCounts[leftHand.tiles[17].rank]++;
			leftHand.rankCounts[leftHand.tiles[18].rank]++;
			leftHand.rankCounts[leftHand.tiles[19].rank]++;
		} else
		if(seat==1)
		{
			centerHand.tiles[17]=first;
			centerHand.count++;
			centerHand.tiles[18]=second;
			centerHand.count++;
			centerHand.tiles[19]=third;
			centerHand.count++;
			rebuildCenterSlots();
		} else
		if(seat==2)
		{
			rightHand.tiles[17]=first;
			rightHand.count++;
			rightHand.tiles[18]=second;
			rightHand.count++;
			rightHand.tiles[19]=third;
			rightHand.count++;
			rightHand.rankCounts[rightHand.tiles[17].rank]++;
			rightHand.rankCounts[rightHand.tiles[18].rank]++;
			rightHand.rankCounts[rightHand.tiles[19].rank]++;
		}
		// Both side hands are sorted whichever seat took the tiles.
		leftHand.sortHand();
		rightHand.sortHand();
		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	/**
	 * Finishes a centre play that playCenterTurn has copied out: raised slots (y 181) are hidden,
	 * their hand entries overwritten with suit 4 rank 17, and playedCount recounted from them. The
	 * play row uses layoutCenter's width formula, so 3 played tiles start at x 137. Popups follow
	 * the play's kind, then the turn goes to the right seat.
	 */
	private static int endCenterTurn()
	{
		centerHand.playedCount=0;
		for(int i=0;i<centerHand.count;i++)
		{
			if(table.centerHandSlots[i].y==181)
			{
				table.centerHandSlots[i].visible=false;
				centerHand.tiles[i].suit=4;
				centerHand.tiles[i].rank=17;
				centerHand.playedCount++;
			}
		}

		int j=24+((centerHand.playedCount-1)*11);
		final int x=(320-j)/2;
		for(int k=0;k<centerHand.playedCount;k++)
		{
			table.centerPlaySlots[k].x=x+(k*11);
		}

		for(j=0;j<centerHand.count;j++)
		{
			if(table.centerHandSlots[j].y==181)
			{
				table.centerHandSlots[j].y+=7;
			}
		}

		for(j=0;j<centerHand.count;j++)
		{
			table.centerHandSlots[j].visible=true;
		}

		rebuildCenterSlots();
		layoutCenter();
		// Kind 4 gives popup 0 and a kind 2 of value 16 popup 1, each with sound 12; kinds from
		// 222 give a sliding popup, with two rows from 2222.
		if(centerHand.best.kind==4)
		{
			showPopup(0);
			GameCanvas.playSfx(12,1);
		} else
		if(centerHand.best.kind==2&&centerHand.best.value==16)
		{
			showPopup(1);
			GameCanvas.playSfx(12,2);
		} else
		if(centerHand.best.kind>=222)
		{
			if(centerHand.best.kind>=2222)
			{
				showPopup(3);
			} else
			{
				showPopup(2);
			}
		}
		lastHint=null;
		centerHand.playCount++;
		table.raisedCount=0;
		centerTurn=false;
		turnOwner=2;
		return 1;
	}

	/**
	 * Moves the centre's previous play into its discard pile, storing at most 20 while
	 * discardIndex keeps counting; playedCount ends at 0.
	 */
	private static int returnCenterDiscards()
	{
		int i=centerHand.playedCount;
		for(int j=0;j<i;j++)
		{
			centerHand.playedCount--;
			if(centerHand.discardIndex<20)
			{
				centerHand.discardPile[centerHand.discardIndex]=centerHand.playedTiles[j];
			}
			centerHand.discardIndex++;
		}

		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	/**
	 * Records left's played ranks in tileCounts and reacts by kind: kind 4 gives a hint and popup
	 * 0, a kind 2 of value 16 a hint and popup 1, kinds from 222 a hint and a sliding popup, and a
	 * kind 1 of value 16 or a kind 31 or 32 of value 13 or more a hint only. The hint key comes
	 * from pickHintKey(1) when right holds order 0, else pickHintKey(0). The turn then goes to the
	 * centre.
	 */
	private static int endLeftTurn()
	{
		final int kind=leftHand.best.kind;
		int j=leftHand.playedCount;
		for(int k=0;k<j;k++)
		{
			tileCounts[leftHand.playedTiles[k].rank]++;
		}

		if(kind!=4)
		{
			if(kind!=2||leftHand.best.value!=16)
			{
				if(kind==2&&leftHand.best.value==16)
				{
					showPopup(1);
					GameCanvas.playSfx(12,2);
				} else
				if(kind>=222)
				{
					if(rightHand.order==0)
					{
						showHint(GameCanvas.leftGirl,-1,pickHintKey(1));
					} else
					{
						showHint(GameCanvas.leftGirl,-1,pickHintKey(0));
					}
					if(kind>=2222)
					{
						showPopup(3);
					} else
					{
						showPopup(2);
					}
				} else
				if(leftHand.best.kind==1&&leftHand.best.value==16 || (leftHand.best.kind==31||leftHand.best.kind==32)&&leftHand.best.value>=13 || leftHand.best.kind==32&&leftHand.best.value>=14)
				{
					if(rightHand.order==0)
					{
						showHint(GameCanvas.leftGirl,-1,pickHintKey(1));
					} else
					{
						showHint(GameCanvas.leftGirl,-1,pickHintKey(0));
					}
				}
			} else
			{
				if(rightHand.order==0)
				{
					showHint(GameCanvas.leftGirl,-1,pickHintKey(1));
				} else
				{
					showHint(GameCanvas.leftGirl,-1,pickHintKey(0));
				}
				showPopup(1);
				GameCanvas.playSfx(12,2);
			}
		} else
		{
			if(rightHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,pickHintKey(1));
			} else
			{
				showHint(GameCanvas.leftGirl,-1,pickHintKey(0));
			}
			showPopup(0);
			GameCanvas.playSfx(12,1);
		}
		leftHand.playCount++;
		seatPassed[0]=false;
		turnOwner=1;
		return 1;
	}

	/**
	 * Like returnCenterDiscards, but without the 20-entry limit on discardPile.
	 */
	private static int returnLeftDiscards()
	{
		int i=leftHand.playedCount;
		for(int j=0;j<i;j++)
		{
			leftHand.playedCount--;
			leftHand.discardPile[leftHand.discardIndex]=leftHand.playedTiles[j];
			leftHand.discardIndex++;
		}

		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	/**
	 * Records right's ranks, shows popups as for a centre play but no hint, waits 1 s and hands
	 * the turn to left.
	 */
	private static int endRightTurn()
	{
		int i=rightHand.playedCount;
		for(int j=0;j<i;j++)
		{
			tileCounts[rightHand.playedTiles[j].rank]++;
		}

		if(rightHand.best.kind==4)
		{
			showPopup(0);
			GameCanvas.playSfx(12,1);
		} else
		if(rightHand.best.kind==2&&rightHand.best.value==16)
		{
			showPopup(1);
			GameCanvas.playSfx(12,2);
		} else
		if(rightHand.best.kind>=222)
		{
			if(rightHand.best.kind>=2222)
			{
				showPopup(3);
			} else
			{
				showPopup(2);
			}
		}
		rightHand.playCount++;
		delay(1000);
		seatPassed[2]=false;
		turnOwner=0;
		return 1;
	}

	private static int returnRightDiscards()
	{
		int i=rightHand.playedCount;
		for(int j=0;j<i;j++)
		{
			rightHand.playedCount--;
			rightHand.discardPile[rightHand.discardIndex]=rightHand.playedTiles[j];
			rightHand.discardIndex++;
		}

		paintHands(GameCanvas.screenGraphics);
		return 1;
	}

	/** 绘制头像、分数与倍数。 */
	private static void paintCounters(Graphics g)
	{
		// Portraits sit at x 5 and 280 over frame 18 with totals below; the target score shows
		// except in playMode 1. The top bar shows frame 129 while bidding, string 141 on the intro
		// and baseStake with multiplier otherwise; the centre total is hidden in state 3.
		GameCanvas.symbolSprites.drawFrame(g,18,5,34,0,0,0);
		GameCanvas.symbolSprites.drawFrame(g,leftScore.faceFrame,5,34,0,0,0);
		GameCanvas.symbolSprites.drawFrame(g,18,280,34,0,0,0);
		GameCanvas.symbolSprites.drawFrame(g,rightScore.faceFrame,280,34,0,0,0);
		GameCanvas.tableSprites.drawFrame(g,103,0,70,0,0,0);
		GameCanvas.tableSprites.drawFrame(g,103,272,70,0,0,0);
		WorldMapScreen.drawNumber(g,leftScore.total,47,72,9,0,false,3,0);
		WorldMapScreen.drawNumber(g,rightScore.total,319,72,9,0,false,3,0);
		GameCanvas.tableSprites.drawFrame(g,104,0,0,0,0,0);
		if(GameCanvas.playMode!=1)
		{
			GameCanvas.tableSprites.drawFrame(g,105,5,0,0,0,0);
			WorldMapScreen.drawNumber(g,GameCanvas.targetScore,35,4,7,0,true,3,0);
		}
		if(screenState==9)
		{
			GameCanvas.tableSprites.drawFrame(g,129,143,0,0,0,0);
		} else
		if(screenState==0)
		{
			GameCanvas.drawString(g,GameCanvas.getString(141,GameCanvas.menuStrings),160,0,17,0xc782e7,GameCanvas.smallFont);
		} else
		{
			GameCanvas.tableSprites.drawFrame(g,106,160,0,0,0,0);
			WorldMapScreen.drawNumber(g,baseStake,190,4,7,0,true,1,0);
			GameCanvas.tableSprites.drawFrame(g,107,120,0,0,0,0);
			WorldMapScreen.drawNumber(g,multiplier,150,4,7,0,true,1,0);
		}
		if(screenState!=3)
		{
			GameCanvas.tableSprites.drawFrame(g,108,250,0,0,0,0);
			WorldMapScreen.drawNumber(g,centerScore.total,280,4,7,0,true,3,0);
		}
	}

	/** 绘制桌上所有牌。 */
	private static int paintHands(Graphics g)
	{
		// Draws counters, left hand and play, right hand and play, centre play, centre hand, then
		// bottom tiles. Side hands draw only with showHands, and the centre's played row is hidden
		// while centerTurn is set. Always returns -1.
		paintCounters(GameCanvas.screenGraphics);
		if(showHands)
		{
			for(int i=0;i<leftHand.count;i++)
			{
				if(table.leftHandSlots[i].visible)
				{
					drawTile(g,table.leftHandSlots[i].x,table.leftHandSlots[i].y,leftHand.tiles[i],table.leftHandSlots[i].faceDown);
				}
			}
		}
		for(int j=0;j<leftHand.playedCount;j++)
		{
			if(table.leftPlaySlots[j].visible)
			{
				drawTile(g,table.leftPlaySlots[j].x,table.leftPlaySlots[j].y,leftHand.playedTiles[j],false);
			}
		}
		if(showHands)
		{
			for(int k=0;k<rightHand.count;k++)
			{
				if(table.rightHandSlots[k].visible)
				{
					drawTile(g,table.rightHandSlots[k].x,table.rightHandSlots[k].y,rightHand.tiles[k],table.rightHandSlots[k].faceDown);
				}
			}
		}
		for(int l=0;l<rightHand.playedCount;l++)
		{
			if(table.rightPlaySlots[l].visible)
			{
				drawTile(g,table.rightPlaySlots[l].x,table.rightPlaySlots[l].y,rightHand.playedTiles[l],false);
			}
		}
		if(!centerTurn)
		{
			for(int i1=0;i1<centerHand.playedCount;i1++)
			{
				if(table.centerPlaySlots[i1].visible)
				{
					drawTile(g,table.centerPlaySlots[i1].x,table.centerPlaySlots[i1].y,centerHand.playedTiles[i1],false);
				}
			}
		}
		for(int j1=0;j1<centerHand.count;j1++)
		{
			if(table.centerHandSlots[j1].visible)
			{
				drawTile(g,table.centerHandSlots[j1].x,table.centerHandSlots[j1].y,centerHand.tiles[j1],false);
			}
		}
		for(int k1=0;k1<3;k1++)
		{
			if(table.bottomTileSlots[k1].visible)
			{
				drawTile(g,table.bottomTileSlots[k1].x,table.bottomTileSlots[k1].y,tiles[51+k1],table.bottomTileSlots[k1].faceDown);
			}
		}

		return -1;
	}

	/** 初始化三家的分数。 */
	static void setScores(int left,int right)
	{
		// -1 selects 0 for left and 3 for right. Each record is built with 100; in playMode 1 the
		// centre total carries over currentScore, reset to 100 when it is 0 or less.
		if(left==-1)
		{
			left=0;
		}
		if(right==-1)
		{
			right=3;
		}
		centerScore=new Cursor(-1,100);
		leftScore=new Cursor(left,100);
		rightScore=new Cursor(right,100);
		if(GameCanvas.playMode==1)
		{
			if(GameCanvas.currentScore<=0)
			{
				GameCanvas.currentScore=100;
			}
			centerScore.total=GameCanvas.currentScore;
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
			// A new game first pages through string 321 wrapped at 300 pixels; otherwise play
			// starts at the redeal check.
			setState(0);
			WorldMapScreen.pageText=GameCanvas.getString(321,GameCanvas.menuStrings);
			WorldMapScreen.pageCount=WorldMapScreen.countTextPages(GameCanvas.smallFont,300);
			WorldMapScreen.pageIndex=0;
		} else
		{
			setState(6);
		}
		// Makes the centre bid first in the first round.
		lastWinner=1;
		GameCanvas.resetInput();
	}

	/**
	 * Resets per-round state: fresh hands, cleared rank counts, the 17 dealt slots per seat
	 * hidden, bottom tiles hidden and face down, no bids (-1), and no popup or banner; roundNumber
	 * counts rounds.
	 */
	private static void startRound()
	{
		roundNumber++;
		cursorChoice=0;
		bidWinner=-1;
		firstBidder=-1;
		multiplier=1;
		if(GameCanvas.playMode==1)
		{
			baseStake=1;
		} else
		{
			baseStake=10;
		}
		centerTurn=false;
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
		for(int j=0;j<17;j++)
		{
			table.centerHandSlots[j].visible=false;
			table.leftHandSlots[j].visible=false;
			table.rightHandSlots[j].visible=false;
		}

		for(int k=0;k<3;k++)
		{
			table.bottomTileSlots[k].visible=false;
			table.bottomTileSlots[k].faceDown=true;
		}

		layoutCenter();
		clearPassed();
		for(int l=0;l<3;l++)
		{
			seatBids[l]=-1;
		}

		cannotBeat=false;
		popupTimer=0;
		bannerId=-1;
	}

	/**
	 * Ends the hand won by seat winner, who bids first next round: shows a hint by outcome,
	 * doubles the multiplier for two one-sided endings, then reveals all hands in the spaced
	 * face-up layout and moves to state 15.
	 */
	private static void finishHand(int winner)
	{
		lastWinner=winner;
		if(winner==0)
		{
			if(leftHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,pickHintKey(0));
			} else
			if(rightHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,pickHintKey(1));
			}
		} else
		if(winner==1)
		{
			if(rightHand.order==0)
			{
				showHint(GameCanvas.leftGirl,-1,0);
			} else
			{
				showHint(GameCanvas.leftGirl,-1,194);
			}
		} else
		if(winner==2&&rightHand.order==0)
		{
			showHint(GameCanvas.leftGirl,-1,194);
		}
		// Doubling happens when the bid winner (order 0) made exactly one play and another seat
		// won (hint 192), or when the two other seats never played (hint 191); a multiplier of 2
		// then becomes 4. The outer test only skips hands where every seat played twice or more.
		if(leftHand.playCount<=1||rightHand.playCount<=1||centerHand.playCount<=1)
		{
			if((leftHand.order==0&&leftHand.playCount==1&&winner!=0)||(rightHand.order==0&&rightHand.playCount==1&&winner!=2)||(centerHand.order==0&&centerHand.playCount==1&&winner!=1))
			{
				showHint(GameCanvas.leftGirl,-1,192);
				multiplier*=2;
				showPopup(1);
				GameCanvas.playSfx(12,2);
			} else
			if((leftHand.order==0&&centerHand.playCount==0&&rightHand.playCount==0)||(rightHand.order==0&&centerHand.playCount==0&&leftHand.playCount==0)||(centerHand.order==0&&leftHand.playCount==0&&rightHand.playCount==0))
			{
				showHint(GameCanvas.leftGirl,-1,191);
				multiplier*=2;
				showPopup(1);
				GameCanvas.playSfx(12,2);
			}
		}
		showHands=true;
		setState(15);
		GameCanvas.clearInputState();
		buildSlots(false);
		turnOwner=-1;
		centerTurn=false;
	}

	/**
	 * Rebuilds the deck in order, ranks 3 to 15 in suits 0 to 3 at index (rank-3)*4+suit, then
	 * rank 16 in suits 1 and 0 at 52 and 53. Each index is then swapped with a random index, and
	 * stackCenterHand may seed the centre hand.
	 */
	private static void shuffleAndDeal()
	{
		int k=3;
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
		stackCenterHand();
	}

	/**
	 * Starts the cursor at the last tile when cursorForward is false, else at the first; an empty
	 * hand starts at 0.
	 */
	private static void resetCursor()
	{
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
	 * Called after raising or lowering a tile; moves one step in the cursorForward direction and
	 * stops at the row end, while the arrow keys in handleTurnInput wrap.
	 */
	private static void advanceCursor()
	{
		if(cursorForward)
		{
			if(cursorIndex==centerHand.count-1)
			{
				cursorX=table.centerHandSlots[cursorIndex].x-1;
				cursorY=table.centerHandSlots[cursorIndex].y;
				return;
			}
			cursorIndex++;
			cursorX=table.centerHandSlots[cursorIndex].x-1;
			cursorY=table.centerHandSlots[cursorIndex].y;
			return;
		}
		if(cursorIndex==0)
		{
			cursorX=table.centerHandSlots[cursorIndex].x-1;
			cursorY=table.centerHandSlots[cursorIndex].y;
			return;
		}
		cursorIndex--;
		cursorX=table.centerHandSlots[cursorIndex].x-1;
		cursorY=table.centerHandSlots[cursorIndex].y;
	}

	/** 中家无牌可压过上家出的牌时返回true。 */
	private static boolean cannotBeatTable()
	{
		// The table play is left's, or right's when left passed; with neither, the centre is
		// leading and can always play. playedCount is zeroed before and after countBeats so the
		// search leaves no played tiles behind.
		centerHand.playedCount=0;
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
		centerHand.playedCount=0;
		if(i>0)
		{
			return false;
		}
		return true;
	}

	/** 提示：自动选出能压过上家的牌。 */
	private static void hintPlay()
	{
		// Each call moves to the next suggestion: the search starts from lastHint when set, and
		// when nothing beats that, it wraps back to the table play itself.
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
		if(lastHint!=null)
		{
			combination1=lastHint;
		}
		centerHand.refreshCounts();
		centerHand.clearCandidates();
		int i=centerHand.countBeats(combination1);
		if(lastHint!=null&&i==0)
		{
			i=centerHand.countBeats(combination);
		}
		if(i>0)
		{
			// Raised tiles are lowered first so only the suggestion stays raised.
			for(int j=0;j<centerHand.count;j++)
			{
				if(table.centerHandSlots[j].y==181)
				{
					table.centerHandSlots[j].y+=7;
				}
			}

			lastHint=centerHand.best;
			table.raisedCount=centerHand.playedCount;
			int k=0;
			// For each rank 3 to 16 with suggested count n, the first n resting tiles (y 188) of
			// that rank are raised; for a kind 1 of rank 16 the suit must also match. Example:
			// suggestedCounts[9]=2 raises the first two resting 9s, and cursorIndex ends on the
			// last raised tile.
			for(int l=3;l<=16;l++)
			{
				if(centerHand.suggestedCounts[l]<=0)
				{
					continue;
				}
				final int rank=l;
				int remaining=centerHand.suggestedCounts[l];
				for(int k1=0;k1<centerHand.count;k1++)
				{
					if(centerHand.tiles[k1].rank!=rank)
					{
						continue;
					}
					if(centerHand.best.kind==1&&rank==16&&centerHand.tiles[k1].suit!=centerHand.best.suit)
					{
						continue;
					}
					if(table.centerHandSlots[k1].y!=188)
					{
						continue;
					}
					table.centerHandSlots[k1].y-=7;
					cursorIndex=k1;
					if(--remaining==0)
					{
						break;
					}
				}

			}

		}
	}

	/**
	 * Handles the centre's input and runs whichever computer seat turnOwner names; returns 0 when
	 * a computer seat emptied its hand or when key 32 came with nothing raised.
	 */
	private static int handleTurnInput()
	{
		int acted=0;
		if(centerTurn)
		{
			if(selecting)
			{
				// While picking tiles turnOwner is -1, so no computer seat runs until the centre
				// acts.
				turnOwner=-1;
				if(GameCanvas.isKeyDown(0x41))
				{
					// Leaving tile selection preselects play when tiles are raised, pass when
					// nothing can beat the table, and hint otherwise.
					selecting=false;
					if(table.raisedCount>0)
					{
						cursorChoice=0;
					} else
					if(cannotBeat)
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
				if(table.centerHandSlots[cursorIndex].y!=181&&GameCanvas.isKeyDown(0x40200))
				{
					table.centerHandSlots[cursorIndex].y-=7;
					table.raisedCount++;
					advanceCursor();
				} else
				if(table.centerHandSlots[cursorIndex].y==181&&GameCanvas.isKeyDown(0x40200))
				{
					table.centerHandSlots[cursorIndex].y+=7;
					table.raisedCount--;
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
						// Play with nothing raised returns to tile selection.
						if(table.raisedCount>0)
						{
							acted=1;
						} else
						{
							selecting=true;
						}
					} else
					if(cursorChoice==1)
					{
						hintPlay();
						acted=0;
					} else
					if(cursorChoice==2)
					{
						// Passing lowers all raised tiles and leaves table.raisedCount at 0.
						// playCenterTurn reads that as a pass.
						acted=1;
						centerHand.playedCount=0;
						table.raisedCount=0;
						selecting=true;
						for(int l=0;l<centerHand.count;l++)
						{
							if(table.centerHandSlots[l].y==181)
							{
								table.centerHandSlots[l].y+=7;
							}
						}

					}
				}
			}
		}
		if((acted!=0||GameCanvas.isKeyDown(32)||GameCanvas.isKeyDown(128)))
		{
			// Key 128 drops the selection, which playCenterTurn then reads as a pass; key 32 with
			// nothing raised is ignored.
			if(GameCanvas.isKeyDown(128))
			{
				table.raisedCount=0;
				centerHand.playedCount=0;
				for(int k=0;k<centerHand.count;k++)
				{
					if(table.centerHandSlots[k].y==181)
					{
						table.centerHandSlots[k].y+=7;
					}
				}

			} else
			{
				if(GameCanvas.isKeyDown(32)&&table.raisedCount==0)
				{
					GameCanvas.clearInputState();
					return 0;
				}
				clearPassed();
			}
			GameCanvas.clearInputState();
			// turnOwner 1 hands the action to playCenterTurn below; the cursor is reset only after
			// a menu action.
			turnOwner=1;
			if(acted==0)
			{
				acted=1;
			} else
			{
				resetCursor();
			}
		}
		if(acted!=0&&turnOwner==1)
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
		cursorX=table.centerHandSlots[cursorIndex].x-1;
		cursorY=table.centerHandSlots[cursorIndex].y;
	}

	/**
	 * Moves cursorChoice through count entries, wrapping at both ends: left from 0 goes to
	 * count-1.
	 */
	private static void moveMenuSelection(int count)
	{
		if(GameCanvas.isKeyDown(0x104))
		{
			cursorChoice--;
			if(cursorChoice<0)
			{
				cursorChoice=count-1;
			}
		} else
		if(GameCanvas.isKeyDown(0x408))
		{
			cursorChoice++;
			if(cursorChoice>=count)
			{
				cursorChoice=0;
			}
		}
	}

	/** 叫分流程；返回1表示叫分结束，2表示三家都不叫。 */
	private static int runBidding()
	{
		int leftPoints=leftHand.handPoints();
		int rightPoints=rightHand.handPoints();
		// Each call acts for one seat: the centre by menu, right and left by handPoints and a coin
		// flip. A seat whose bid is 4 has passed and is skipped.
		if(turnOwner==1&&seatBids[1]!=4)
		{
			// With both computer seats passed and a bid standing, the centre's turn closes bidding
			// for the highest bidder.
			if(seatBids[0]==4&&seatBids[2]==4&&highestBid>0)
			{
				bidCount++;
				bidWinner=highestBidder;
				return 1;
			}
			moveMenuSelection(4);
			if(GameCanvas.isKeyDown(0x40200))
			{
				// Entry 2 bids 3 and closes bidding at once.
				if(cursorChoice==2)
				{
					highestBid=3;
					highestBidder=1;
					return 1;
				}
				// Menu entries 0 to 2 bid 1 to 3 and entry 3 passes. A bid not above highestBid
				// is ignored and uses no action.
				if(cursorChoice==3)
				{
					seatBids[1]=4;
					if(seatBids[0]==4&&seatBids[2]==4)
					{
						return 2;
					}
					turnOwner=2;
					bidCount++;
				} else
				if(highestBid<cursorChoice+1)
				{
					highestBid=cursorChoice+1;
					highestBidder=1;
					turnOwner=2;
					seatBids[1]=highestBid;
					bidCount++;
				}
				// One-second pause after each confirmed choice.
				delay(1000);
			}
		} else
		if(turnOwner==2&&seatBids[2]!=4)
		{
			delay(1000);
			// 100 or more hand points bid 3 at once.
			if(rightPoints>=100)
			{
				highestBid=3;
				highestBidder=2;
				seatBids[2]=highestBid;
				bidCount++;
				return 1;
			}
			// Right raises only a standing bid of 1, to 2, on a coin flip; with no bid or a bid of
			// 2 it passes.
			if(highestBid==1&&GameCanvas.randomRange(0,1)==1)
			{
				highestBid++;
				highestBidder=2;
				turnOwner=0;
				seatBids[2]=highestBid;
				bidCount++;
			} else
			{
				// After right passes turnOwner stays 2, but with seatBids[2] at 4 the next call
				// falls through to left.
				seatBids[2]=4;
				if(seatBids[0]==4&&seatBids[1]==4)
				{
					return 2;
				}
				bidCount++;
			}
			paintHands(GameCanvas.screenGraphics);
		} else
		if(seatBids[0]!=4)
		{
			delay(1000);
			if(leftPoints>=100)
			{
				highestBid=3;
				highestBidder=0;
				seatBids[0]=highestBid;
				bidCount++;
				return 1;
			}
			// When the other two have passed, left takes the bid one above the current one and
			// closes bidding by setting bidCount to 3.
			if(seatBids[1]==4&&seatBids[2]==4)
			{
				// Example: with no bid standing, left bids 1 and bidding closes.
				highestBid++;
				highestBidder=0;
				seatBids[0]=highestBid;
				bidCount=3;
			} else
			if(highestBid==1&&GameCanvas.randomRange(0,1)==1)
			{
				highestBid++;
				highestBidder=0;
				turnOwner=1;
				seatBids[0]=highestBid;
				bidCount++;
			} else
			{
				seatBids[0]=4;
				if(seatBids[2]==4&&seatBids[1]==4)
				{
					return 2;
				}
				turnOwner=1;
				bidCount++;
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
	 * seat is the one that just acted. The turn passes 0 to 1 to 2 to 0. lastHint is cleared so the
	 * next hint starts from the new play.
	 */
	private static void advanceTurn(int seat)
	{
		// Left's move hands the turn to the centre after 600 ms, opening the pass entry when
		// nothing beats the table and tile selection otherwise. Each move clears the pass marker
		// of the seat about to act.
		cannotBeat=false;
		lastHint=null;
		if(seat==0)
		{
			seatPassed[1]=false;
			delay(600);
			turnOwner=1;
			if(cannotBeatTable())
			{
				cannotBeat=true;
				selecting=false;
				cursorChoice=2;
			} else
			{
				selecting=true;
			}
			centerTurn=true;
			return;
		}
		if(seat==1)
		{
			seatPassed[2]=false;
			turnOwner=2;
			centerTurn=false;
			delay(1000);
			return;
		}
		if(seat==2)
		{
			seatPassed[0]=false;
			turnOwner=0;
			delay(1000);
			centerTurn=false;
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
		// and 64 and 128 track the partner. 8 and 16 come from the hand's own playsNeeded. partner and
		// winner stay null for the bid winner and are read only when order is not 0.
		hand.reset();
		Hand center=centerHand;
		Hand other=leftHand;
		if(hand==leftHand)
		{
			other=rightHand;
		}
		Hand partner;
		Hand winner;
		if(hand.order==0)
		{
			partner=null;
			winner=null;
		} else
		if(center.order==0)
		{
			partner=other;
			winner=center;
		} else
		{
			partner=center;
			winner=other;
		}
		hand.flags=0;
		if(hand.order==0)
		{
			if(center.count==1||other.count==1)
			{
				hand.flags|=32;
			} else
			if(center.count<=5||other.count<=5)
			{
				hand.flags|=256;
			}
		} else
		{
			if(center.order==0)
			{
				if(center.count==1)
				{
					hand.flags|=32;
				} else
				if(center.count<=5)
				{
					hand.flags|=256;
				}
			} else
			if(other.order==0)
			{
				if(other.count==1)
				{
					hand.flags|=32;
				} else
				if(other.count<=5)
				{
					hand.flags|=256;
				}
			}
			if(center.order!=0)
			{
				if(center.count==1)
				{
					hand.flags|=64;
				} else
				if(center.count<=5)
				{
					hand.flags|=128;
				}
			} else
			if(other.order!=0)
			{
				if(other.count==1)
				{
					hand.flags|=64;
				} else
				if(other.count<=5)
				{
					hand.flags|=128;
				}
			}
		}
		// playsNeeded of 6 or more sets 8, of 4 or less sets 16, and exactly 5 sets neither.
		if(hand.playsNeeded>=6)
		{
			hand.flags|=8;
		} else
		if(hand.playsNeeded<=4)
		{
			hand.flags|=16;
		}
		// 65536 marks a hand last in order whose bid winner has a live play and whose partner
		// passed.
		if(hand.order!=0)
		{
			if(hand.order==2&&winner.best.kind!=0)
			{
				if(partner.best.kind==0)
				{
					hand.flags|=65536;
				}
			}
		}
	}

	/**
	 * Left acts after right. Its previous play goes to the discard pile and its flags are
	 * recomputed; when both others passed it leads, otherwise it beats the latest play through
	 * countBeats or passes. Returns 0 only when left emptied its hand.
	 */
	private static int playLeftTurn()
	{
		if(leftHand.playedCount!=0)
		{
			returnLeftDiscards();
		}
		computeHandFlags(leftHand);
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
			// With the centre as bid winner, settleScores pays left and right together, so left
			// passes over right's play of strength 80 or more unless its playsNeeded is 1 or less.
			if(bidWinner==1&&Hand.strength(rightHand.best)>=80&&leftHand.playsNeeded>1)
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
			// With right as bid winner, left and the centre share a side, so left lets a centre
			// play of strength 50 or more stand unless its style is 1 or 2.
			if(bidWinner==2&&Hand.strength(centerHand.best)>=50&&leftHand.style!=1&&leftHand.style!=2)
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
				// A centre play of strength 99 or more that left could not beat draws a hint when
				// right did not win the bid.
				if(Hand.strength(centerHand.best)>=99&&rightHand.order!=0)
				{
					showHint(GameCanvas.leftGirl,-1,pickHintKey(2));
				}
				advanceTurn(0);
			}
		}
		return 1;
	}

	/**
	 * Acts on the centre's raised tiles: none is a pass, refused when leading; a group that beats
	 * the table is played; anything else is lowered and the turn stays with the centre (return 0).
	 * Returns 2 when the play empties the hand.
	 */
	private static int playCenterTurn()
	{
		if(centerHand.playedCount!=0)
		{
			returnCenterDiscards();
		}
		if(table.raisedCount==0)
		{
			if(leftHand.best.kind==0&&rightHand.best.kind==0)
			{
				return 0;
			}
			seatPassed[1]=true;
			for(int i=0;i<centerHand.count;i++)
			{
				if(table.centerHandSlots[i].y==181)
				{
					table.centerHandSlots[i].y+=7;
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
			if(table.centerHandSlots[j].y==181)
			{
				centerHand.leadTiles[centerHand.leadCount]=centerHand.tiles[j];
				centerHand.leadCount++;
			}
		}

		// countPlayable works on the raised tiles just gathered in leadTiles; a result above 0
		// lets compareCenterHand test them against the table.
		if(centerHand.countPlayable()>0)
		{
			if(compareCenterHand()==0)
			{
				for(int k=0;k<centerHand.count;k++)
				{
					if(table.centerHandSlots[k].y==181)
					{
						table.centerHandSlots[k].y+=7;
					}
				}

				table.raisedCount=0;
				turnOwner=1;
				return 0;
			}
			incrementPasses();
			for(int l=0;l<centerHand.count;l++)
			{
				if(table.centerHandSlots[l].y!=181)
				{
					continue;
				}
				// Copies are stored because endCenterTurn overwrites the hand entries with suit 4
				// rank 17.
				final Tile tile=new Tile(centerHand.tiles[l].suit,centerHand.tiles[l].rank);
				centerHand.playedTiles[centerHand.playedCount]=tile;
				centerHand.playedCount++;
				tileCounts[tile.rank]++;
			}

			if(centerHand.doublesStake())
			{
				multiplier*=2;
			}
			endCenterTurn();
			// A lead play resets passCount.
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
			if(table.centerHandSlots[i1].y==181)
			{
				table.centerHandSlots[i1].y+=7;
			}
		}

		table.raisedCount=0;
		turnOwner=1;
		return 0;
	}

	/**
	 * Mirrors playLeftTurn for right, which acts after the centre. A lead play does not call
	 * advanceTurn; endRightTurn alone hands the turn to left. Returns 0 only when right emptied
	 * its hand.
	 */
	private static int playRightTurn()
	{
		if(rightHand.playedCount!=0)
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
			// With left as bid winner, right and the centre share a side: right passes when left
			// has passed, or over a centre play stronger than 80 unless its playsNeeded is 1 or
			// less.
			if(bidWinner==0&&(seatPassed[bidWinner]||Hand.strength(centerHand.best)>80&&rightHand.playsNeeded>1))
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
			// With the centre as bid winner, right lets left's play of strength 50 or more stand
			// unless its style is 1 or 2.
			if(bidWinner==1&&Hand.strength(leftHand.best)>=50&&rightHand.style!=1&&rightHand.style!=2)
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

	private static void settleScores(int winner)
	{
		// The stake for this hand: with base 10, a bid of 2 and one doubling, stake = 10*2*2 = 40.
		// The bid winner moves 2*stake and each other seat moves stake. The centre seat's share
		// centerStake replaces stake. When save byte 4 is non-zero, centerStake is doubled, except
		// when the centre won the bid and lost, where it is halved (40 becomes 20). centerGained is
		// true exactly when the centre gains.
		int stake=baseStake*multiplier;
		int centerStake=stake;
		if(GameCanvas.readByte(GameCanvas.purchaseData,4)>0)
		{
			if(winner==1)
			{
				centerStake=stake*2;
			} else
			if(bidWinner==1)
			{
				centerStake=stake/2;
			} else
			{
				centerStake=stake*2;
			}
		}
		// winner is the seat that emptied its hand. If that is the bid winner, it collects;
		// otherwise the two others collect from it.
		if(winner==bidWinner)
		{
			switch(bidWinner)
			{
				case 0:
					leftScore.change=stake*2;
					leftScore.total+=stake*2;
					leftScore.netWins++;
					centerScore.change=-centerStake;
					centerScore.total-=centerStake;
					centerScore.netWins--;
					centerGained=false;
					rightScore.change=-stake;
					rightScore.total-=stake;
					rightScore.netWins--;
					break;

				case 1:
					centerScore.change=centerStake*2;
					centerScore.total+=centerStake*2;
					centerScore.netWins++;
					centerGained=true;
					leftScore.change=-stake;
					leftScore.total-=stake;
					leftScore.netWins--;
					rightScore.change=-stake;
					rightScore.total-=stake;
					rightScore.netWins--;
					break;

				case 2:
					rightScore.change=stake*2;
					rightScore.total+=stake*2;
					rightScore.netWins++;
					leftScore.change=-stake;
					leftScore.total-=stake;
					leftScore.netWins--;
					centerScore.change=-centerStake;
					centerScore.total-=centerStake;
					centerScore.netWins--;
					centerGained=false;
					break;
			}
			return;
		}
		// When the bid winner lost with stake 40, it pays 80 and each other seat gains 40, the
		// centre gaining centerStake instead.
		switch(bidWinner)
		{
			case 0:
				leftScore.change=-stake*2;
				leftScore.total-=stake*2;
				leftScore.netWins--;
				centerScore.change=centerStake;
				centerScore.total+=centerStake;
				centerScore.netWins++;
				centerGained=true;
				rightScore.change=stake;
				rightScore.total+=stake;
				rightScore.netWins++;
				return;

			case 1:
				centerScore.change=-centerStake*2;
				centerScore.total-=centerStake*2;
				centerScore.netWins--;
				centerGained=false;
				leftScore.change=stake;
				leftScore.total+=stake;
				leftScore.netWins++;
				rightScore.change=stake;
				rightScore.total+=stake;
				rightScore.netWins++;
				return;

			case 2:
				rightScore.change=-stake*2;
				rightScore.total-=stake*2;
				rightScore.netWins--;
				leftScore.change=stake;
				leftScore.total+=stake;
				leftScore.netWins++;
				centerScore.change=centerStake;
				centerScore.total+=centerStake;
				centerScore.netWins++;
				centerGained=true;
				break;
		}
	}

	/** 中家选出的牌能压过上家时返回1。 */
	private static int compareCenterHand()
	{
		// Compares with left's play, or right's when left passed; with no table play any valid
		// group goes. A kind 2 of value 16 beats all and cannot be beaten, across kinds only kind
		// 4 wins, a kind 1 of value 16 falls only to a centre value 16 whose first raised tile has
		// suit 1, and otherwise the higher value wins.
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
