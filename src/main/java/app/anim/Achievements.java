/*
 * Tracks fourteen achievements in a single lazily created instance. checkUnlocks compares counters
 * and flags that other code sets against fixed thresholds, marks each newly met achievement,
 * queues it for a popup and saves at once. load must run before checkUnlocks, render or save,
 * because it allocates the unlocked array and the badge image; it then restores state from the
 * "SanGuo_Achieve" record in the same order save writes it. updateBanner animates the queued badge
 * sliding in, holding and sliding out, while render and onTouch show a five-slot paged list whose
 * static layout state loadButtons prepares.
 */
package app.anim;

import gd.android.display.Graphics;
import gd.android.display.Picture;
import gd.a.record.RecordStore;

public final class Achievements
{
	/**
	 * Indexed in step with achieveDescriptions and unlocked, so index n is the achievement that
	 * the n-th check in checkUnlocks grants.
	 */
	public static final String[] achievementTitles = {
			"霸王 ", "长坂坡之王", "挑战者", "购物狂", "连击之王", "幽灵 ", "常胜将军 ", "战神", //
			"千人斩", "碾压者", "将军 ", "战士", "屠夫", "磨刀 "
	};
	public static final String[] achieveDescriptions = {
			"完成所有成就", "剧情模式通关", "完成挑战模式", "购买商店所有计费点", "最高连击达到30", //
			"死亡次数超过50次", "不死剧情模式通关", "不死任意挑战关卡通关", "杀死1000个敌人", "杀死500个敌人", //
			"杀死250个敌人", "杀死100个敌人", "杀死3个敌人", "杀2个敌人"
	};
	/**
	 * Created on the first call to getInstance and reused after that.
	 */
	private static Achievements instance;
	/**
	 * Index of the achievement whose badge is queued or showing, or -1 for none; when several
	 * unlock in one checkUnlocks call, each overwrites it, so only the highest index is shown.
	 */
	public int pendingIndex;
	/**
	 * When set, updateBanner waits 3000 ms after lastUpdateTime before animating instead of 1000
	 * ms.
	 */
	public boolean hardMode;
	public boolean storyCleared;
	/**
	 * checkUnlocks grants achievement 7 only when this equals -1, so -1 acts as a marker here, not
	 * a count.
	 */
	public int challengeGameOvers;
	public int lastCombo;
	/**
	 * All ten must be true for checkUnlocks to grant achievement 3.
	 */
	public boolean[] taskDone;
	public int gameOvers;
	/**
	 * Like challengeGameOvers, only the value -1 grants an achievement (index 6).
	 */
	public int storyGameOvers;
	/**
	 * Persisted by save; all seven true grants achievement 2.
	 */
	public boolean[] challengeCleared;
	/**
	 * Not allocated in the constructor; stays null until load runs.
	 */
	public boolean[] unlocked;
	public long lastUpdateTime;
	/**
	 * First achievement index on the visible page; onTouch keeps it in 0..9 so that pageStart + 4
	 * never passes the last index, 13.
	 */
	public static int pageStart;
	/**
	 * Slot 0..4 on the current page; the shown achievement is pageStart + selectedIndex.
	 */
	public static int selectedIndex;
	public static short[] leftButtonShape;
	public static short[] rightButtonShape;
	public static short[] backButtonShape;
	public static short[][] slotButtonShapes;
	public static short[] titleRect;
	public static short[] descRect;
	public static Picture badgeImage;
	boolean showingBadge;
	/**
	 * Counts updateBanner calls while the badge holds still; past 50 the slide-out starts.
	 */
	int badgeTimer;
	/**
	 * Badge x; checkUnlocks resets it to 620, just right of the 600-pixel-wide area that render
	 * clips to, so the badge enters from off-screen.
	 */
	int posX;
	/**
	 * Calls since the current slide began; each step moves slideSpeed * frameCount pixels, so the
	 * slide speeds up.
	 */
	int frameCount;
	boolean isSliding;
	static int slideSpeed = 10;

	public Achievements()
	{
		this.pendingIndex = -1;
		this.hardMode = false;
		this.storyCleared = false;
		this.challengeGameOvers = 0;
		this.lastCombo = 0;
		this.taskDone = new boolean[10];
		this.gameOvers = 0;
		this.storyGameOvers = 0;
		this.challengeCleared = new boolean[7];
		this.showingBadge = false;
		this.badgeTimer = 0;
		this.isSliding = false;
	}

	/**
	 * The back button closes the screen and skips every other test. Otherwise the arrows move by
	 * five with clamping, e.g. 5 + 5 = 10 is clamped to 9 (entries 9..13), and 4 - 5 = -1 is
	 * clamped to 0.
	 */
	public static void onTouch(int x, int y)
	{
		if (Geometry.inShortRect(backButtonShape, x, y))
		{
			Game.achievementsOpen = false;
		}
		else
		{
			if (Geometry.inShortRect(leftButtonShape, x, y))
			{
				pageStart -= 5;
				if (pageStart <= 0)
				{
					pageStart = 0;
				}
			}
			if (Geometry.inShortRect(rightButtonShape, x, y))
			{
				pageStart += 5;
				if (pageStart >= 9)
				{
					pageStart = 9;
				}
			}
			// A touch on a slot rectangle selects that slot; touches on no slot leave
			// selectedIndex unchanged.
			for (int i = 0; i < slotButtonShapes.length; ++i)
			{
				if (Geometry.inShortRect(slotButtonShapes[i], x, y))
				{
					if (i != selectedIndex)
					{
						selectedIndex = i;
					}
				}
			}
		}
	}

	public static Achievements getInstance()
	{
		if (instance == null)
		{
			instance = new Achievements();
		}
		return instance;
	}

	/**
	 * Resets paging and fetches hit rectangles from animation set 7; slot i gets the same frame
	 * that render draws as the highlight when selectedIndex is i (15, 19, 18, 17, 16).
	 */
	public static void loadButtons()
	{
		pageStart = 0;
		selectedIndex = 0;
		leftButtonShape = AnimationData.getRect(7, 20);
		rightButtonShape = AnimationData.getRect(7, 21);
		backButtonShape = AnimationData.getRect(7, 13);
		slotButtonShapes = new short[5][];
		slotButtonShapes[0] = AnimationData.getRect(7, 15);
		slotButtonShapes[1] = AnimationData.getRect(7, 19);
		slotButtonShapes[2] = AnimationData.getRect(7, 18);
		slotButtonShapes[3] = AnimationData.getRect(7, 17);
		slotButtonShapes[4] = AnimationData.getRect(7, 16);
		titleRect = AnimationData.getRect(7, 11);
		descRect = AnimationData.getRect(7, 23);
	}

	public final void load()
	{
		// Reallocated on each load, so any flags set before this call are discarded.
		this.unlocked = new boolean[14];
		for (int i = 0; i < this.unlocked.length; ++i)
		{
			this.unlocked[i] = false;
		}
		this.pendingIndex = -1;
		badgeImage = Geometry.loadImage("chengjiu", true);
		final RecordStore store = RecordStore.getInstance();
		// Without a saved record, every achievement stays locked, and challengeCleared and
		// gameOvers keep their current values.
		if (RecordStore.hasRecord("SanGuo_Achieve"))
		{
			store.openRead("SanGuo_Achieve");
			// The read order must match save exactly: 14 booleans, then 7 booleans, then one int.
			for (int j = 0; j < this.unlocked.length; ++j)
			{
				this.unlocked[j] = store.readBoolean();
			}
			for (int k = 0; k < this.challengeCleared.length; ++k)
			{
				this.challengeCleared[k] = store.readBoolean();
			}
			this.gameOvers = store.readInt();
			store.closeRead();
		}
	}

	/**
	 * Driven once per frame. It does nothing while nothing is queued or before the mode's delay
	 * has passed since lastUpdateTime. The badge then slides left with growing steps, holds for 50
	 * calls, slides right until it passes x 600, and clears pendingIndex.
	 */
	public final void updateBanner(final Graphics canvas)
	{
		if (this.pendingIndex == -1)
		{
			return;
		}
		if (this.hardMode)
		{
			if (System.currentTimeMillis() - this.lastUpdateTime < 3000L)
			{
				return;
			}
		}
		else if (System.currentTimeMillis() - this.lastUpdateTime < 1000L)
		{
			return;
		}
		if (this.showingBadge)
		{
			if (++this.badgeTimer > 50)
			{
				this.showingBadge = false;
				this.badgeTimer = 0;
				this.isSliding = true;
				this.frameCount = 0;
			}
		}
		else
		{
			++this.frameCount;
			if (!this.isSliding)
			{
				// Once posX reaches the resting point, it snaps to 600 minus the image width. From
				// 620, the steps are 10, 20, 30 and so on, giving 610, 590, 560 and so on.
				if (this.posX <= 600 - Achievements.badgeImage.getWidth())
				{
					this.posX = 600 - Achievements.badgeImage.getWidth();
					this.badgeTimer = 0;
					this.showingBadge = true;
					Game.sound.playSound(15);
				}
				else
				{
					this.posX -= Achievements.slideSpeed * this.frameCount;
				}
			}
			else if (this.posX > 600)
			{
				this.pendingIndex = -1;
				this.isSliding = false;
				this.frameCount = 0;
				Game.sound.playSound(15);
			}
			else
			{
				this.posX += Achievements.slideSpeed * this.frameCount;
			}
		}
		canvas.drawImage(Achievements.badgeImage, this.posX, 50, 20);
		Game.setColor(16711680);
		// The badge is still drawn on the call that cleared pendingIndex, so the title is skipped
		// when the index is -1.
		if (this.pendingIndex >= 0)
		{
			Game.drawString(Achievements.achievementTitles[this.pendingIndex], this.posX + 40, 75, 20);
		}
	}

	/**
	 * Draws the fixed frame parts, then for each of the five slots a locked or unlocked sprite for
	 * entry pageStart + slot, then the highlight frame for the selected slot. The title and
	 * description of that entry are drawn centred on the middle of titleRect and descRect.
	 */
	public final void render(final Graphics canvas)
	{
		Game.dimScreen(canvas);
		AnimationData.drawAtWithFrame(canvas, 7, 1, 0, 1);
		AnimationData.drawAtWithFrame(canvas, 7, 2, 0, 1);
		AnimationData.drawAtWithFrame(canvas, 7, 22, 0, 1);
		AnimationData.drawAtWithFrame(canvas, 7, 24, 0, 1);
		AnimationData.drawAtWithFrame(canvas, 7, 13, 0, 1);
		AnimationData.drawAtWithFrame(canvas, 7, 20, 0, 1);
		AnimationData.drawAtWithFrame(canvas, 7, 21, 0, 1);
		if (this.unlocked[Achievements.pageStart + 0])
		{
			AnimationData.drawAtWithFrame(canvas, 7, 12, 0, 1);
		}
		else
		{
			AnimationData.drawAtWithFrame(canvas, 7, 14, 0, 1);
		}
		if (this.unlocked[Achievements.pageStart + 1])
		{
			AnimationData.drawAtWithFrame(canvas, 7, 9, 0, 1);
		}
		else
		{
			AnimationData.drawAtWithFrame(canvas, 7, 8, 0, 1);
		}
		if (this.unlocked[Achievements.pageStart + 2])
		{
			AnimationData.drawAtWithFrame(canvas, 7, 6, 0, 1);
		}
		else
		{
			AnimationData.drawAtWithFrame(canvas, 7, 7, 0, 1);
		}
		if (this.unlocked[Achievements.pageStart + 3])
		{
			AnimationData.drawAtWithFrame(canvas, 7, 10, 0, 1);
		}
		else
		{
			AnimationData.drawAtWithFrame(canvas, 7, 5, 0, 1);
		}
		if (this.unlocked[Achievements.pageStart + 4])
		{
			AnimationData.drawAtWithFrame(canvas, 7, 3, 0, 1);
		}
		else
		{
			AnimationData.drawAtWithFrame(canvas, 7, 4, 0, 1);
		}
		if (Achievements.selectedIndex == 0)
		{
			AnimationData.drawAtWithFrame(canvas, 7, 15, 0, 1);
		}
		else if (Achievements.selectedIndex == 1)
		{
			AnimationData.drawAtWithFrame(canvas, 7, 19, 0, 1);
		}
		else if (Achievements.selectedIndex == 2)
		{
			AnimationData.drawAtWithFrame(canvas, 7, 18, 0, 1);
		}
		else if (Achievements.selectedIndex == 3)
		{
			AnimationData.drawAtWithFrame(canvas, 7, 17, 0, 1);
		}
		else
		{
			AnimationData.drawAtWithFrame(canvas, 7, 16, 0, 1);
		}
		// The clip is set to the full 600 x 360 area before the text is drawn, so earlier frame
		// drawing cannot leave a narrower clip in place.
		canvas.setClip(0, 0, 600, 360);
		canvas.setColor(-1);
		canvas.setFont(UiLayout.mediumFont);
		canvas.drawString(Achievements.achievementTitles[Achievements.pageStart + Achievements.selectedIndex], Achievements.titleRect[0] + (Achievements.titleRect[2] >> 1), Achievements.titleRect[1] + 5, 17);
		canvas.setColor(16711680);
		canvas.setFont(UiLayout.smallFont);
		// The "未完成" label appears above the description only for an achievement that is still
		// locked.
		if (!this.unlocked[Achievements.pageStart + Achievements.selectedIndex])
		{
			canvas.drawString("未完成", Achievements.descRect[0] + (Achievements.descRect[2] >> 1), Achievements.descRect[1] - 20, 17);
		}
		canvas.setColor(16777215);
		canvas.setFont(UiLayout.smallFont);
		canvas.drawString(Achievements.achieveDescriptions[Achievements.pageStart + Achievements.selectedIndex], Achievements.descRect[0] + (Achievements.descRect[2] >> 1), Achievements.descRect[1] + 15, 17);
	}

	/**
	 * Each test also checks !unlocked[n], so an achievement is granted and saved once only. Every
	 * grant restarts the badge at x 620 and frame 0 and saves at once, so one call may write the
	 * record several times.
	 */
	public final void checkUnlocks()
	{
		boolean allUnlocked = true;
		// The loop starts at 1 because entry 0 is the meta-achievement itself. Entry 0 is tested
		// first, so it is granted on a call after the one that unlocks the last of the others.
		for (int i = 1; i < this.unlocked.length; ++i)
		{
			if (!this.unlocked[i])
			{
				allUnlocked = false;
				break;
			}
		}
		if (allUnlocked && !this.unlocked[0])
		{
			this.unlocked[0] = true;
			this.pendingIndex = 0;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (this.storyCleared && !this.unlocked[1])
		{
			this.unlocked[1] = true;
			this.pendingIndex = 1;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		boolean allFlags = true;
		for (int j = 0; j < this.challengeCleared.length; ++j)
		{
			if (!this.challengeCleared[j])
			{
				allFlags = false;
				break;
			}
		}
		if (allFlags && !this.unlocked[2])
		{
			this.unlocked[2] = true;
			this.pendingIndex = 2;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		boolean allTasks = true;
		for (int k = 0; k < this.taskDone.length; ++k)
		{
			if (!this.taskDone[k])
			{
				allTasks = false;
				break;
			}
		}
		if (allTasks && !this.unlocked[3])
		{
			this.unlocked[3] = true;
			this.pendingIndex = 3;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (this.lastCombo >= 30 && !this.unlocked[4])
		{
			this.unlocked[4] = true;
			this.pendingIndex = 4;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (this.gameOvers >= 50 && !this.unlocked[5])
		{
			this.unlocked[5] = true;
			this.pendingIndex = 5;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (this.storyGameOvers == -1 && !this.unlocked[6])
		{
			this.unlocked[6] = true;
			this.pendingIndex = 6;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (this.challengeGameOvers == -1 && !this.unlocked[7])
		{
			this.unlocked[7] = true;
			this.pendingIndex = 7;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		// The kill thresholds are tested from largest to smallest. A first check at 1000 kills
		// grants 8 through 13 in one call and leaves pendingIndex at 13.
		if (Game.killCount >= 1000 && !this.unlocked[8])
		{
			this.unlocked[8] = true;
			this.pendingIndex = 8;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (Game.killCount >= 500 && !this.unlocked[9])
		{
			this.unlocked[9] = true;
			this.pendingIndex = 9;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (Game.killCount >= 250 && !this.unlocked[10])
		{
			this.unlocked[10] = true;
			this.pendingIndex = 10;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (Game.killCount >= 100 && !this.unlocked[11])
		{
			this.unlocked[11] = true;
			this.pendingIndex = 11;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (Game.killCount >= 3 && !this.unlocked[12])
		{
			this.unlocked[12] = true;
			this.pendingIndex = 12;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
		if (Game.killCount >= 2 && !this.unlocked[13])
		{
			this.unlocked[13] = true;
			this.pendingIndex = 13;
			this.posX = 620;
			this.frameCount = 0;
			this.save();
		}
	}

	public final void tickPopup()
	{
		if (this.pendingIndex == -1)
		{
			return;
		}
		if (this.hardMode)
		{
			if (System.currentTimeMillis() - this.lastUpdateTime < 3000L)
			{
				return;
			}
		}
		else if (System.currentTimeMillis() - this.lastUpdateTime < 1000L)
		{
			return;
		}
	}

	/**
	 * Only unlocked, challengeCleared and gameOvers are written; taskDone, the combo and the story
	 * and challenge counters live only in memory.
	 */
	public final void save()
	{
		final RecordStore store = RecordStore.getInstance();
		store.openWrite("SanGuo_Achieve");
		for (int i = 0; i < this.unlocked.length; ++i)
		{
			store.writeBoolean(this.unlocked[i]);
		}
		for (int j = 0; j < this.challengeCleared.length; ++j)
		{
			store.writeBoolean(this.challengeCleared[j]);
		}
		store.writeInt(this.gameOvers);
		store.commitWrite();
	}
}
