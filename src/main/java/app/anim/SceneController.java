/*
 * Runs the game's full-screen scenes and their overlays from one static class: the intro story,
 * the main menu, the pause menu, the loading screen and a two-sided slide selector, plus the
 * in-game HUD, the skill panel, the shop and a yes/no dialog. Screens are integer states kept on a
 * small stack. pushState and popState change the stack, updateState reads keys for the current
 * state and returns a change code, and render draws every stacked state from the bottom up, so an
 * upper state paints over the one beneath it. Sprite frames come from a binary layout resource
 * read by loadFrameInfo into spriteTable and frameTable. The pixel data for those frames is loaded
 * and dropped per frame-table index through the load and unload helpers, so loadFrameInfo must run
 * before any of them and before any drawing.
 */
package app.anim;

import gd.android.display.Graphics;
import gd.android.display.Picture;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class SceneController {

    /**
     * Row picked in the pause menu. It is -1 after pushState enters state 2, and the up and down
     * handlers wrap it over the four menuLabels.
     */
    public static int pauseMenuIndex;
    /**
     * Vertical offset of the scrolling intro lines on the loading screen. Each render of that
     * branch lowers it by one pixel.
     */
    public static int storyScrollY;
    /**
     * Sprite definitions read by loadFrameInfo. Slot 0 indexes imageBank, and a negative value
     * marks a part that is not drawn. Slots 1 and 2 go to Game.drawSprite ahead of the size. Slots
     * 3 and 4 are the width and height used for centering, and an optional slot 5 is the
     * transform.
     */
    public static short[][] spriteTable;
    static String[] textLines;
    /**
     * Centre of the skill button whose cooldown overlay is being drawn. drawSkillPanel overwrites
     * these before each use.
     */
    static int spotCenterX;
    static int spotCenterY;
    public static Picture backgroundImage;
    public static short[] coinBox;
    /**
     * Digit boxes for the six shop prices, taken as x, y, width, height and filled by
     * loadShopResources.
     */
    public static short[][] priceBoxes;
    public static int selectedItem;
    public static short[][] itemButtons;
    public static short[] dismissButton;
    public static short[] closeButton;
    public static Picture settleImage;
    public static Picture settleImageAlt;
    public static short[][] buyButtons;
    /**
     * Decoded images, indexed by slot 0 of a spriteTable entry. loadFrameInfo sizes the array,
     * loadPicInfo fills it and unloadImages clears entries back to null.
     */
    private static Picture[] imageBank;
    /**
     * Maps the decimal string of a packed frame id to that frame's part rectangles, each {image
     * index, x, y, width, height}, placed as if the frame were centred on screenRect.
     */
    private static Hashtable frameCache;
    private static int previousState;
    private static int currentState;
    /**
     * Digit set used by the combo counter. 0 selects the first set, and drawHud switches it to 1
     * once the ones digit has been drawn.
     */
    public static byte numberStyle;
    public static int numberValue;
    public static byte selectedSide;
    public static boolean slidingOut;
    public static boolean slidingIn;
    public static short[] exitButtonRect;
    static short[] aboutTextRect;
    /**
     * Frame parts indexed [table][group][frame]. Each innermost array is a run of triples:
     * spriteTable index, x offset, y offset.
     */
    public static short[][][][] frameTable;
    /**
     * Colour and alpha of the full-screen fill drawn under the story phases. The value is composed
     * as alpha shifted left 24 plus the RGB colour.
     */
    private static int fadeColor;
    /**
     * Colour and alpha of the fill drawn over the story phases. setFadeMode starts it, render
     * steps it, and isFadeDone tests it.
     */
    private static int overlayColor;
    private static int fadeAlpha;
    private static int overlayAlpha;
    /**
     * 0 raises fadeAlpha by fadeInSpeed each story frame and 1 lowers it. Any other value leaves
     * it unchanged.
     */
    private static byte fadeInMode;
    /**
     * 0 raises overlayAlpha toward 255 each story frame and 1 lowers it toward 0. Any other value
     * freezes it.
     */
    private static byte fadeOutMode;
    private static int fadeInSpeed;
    private static int fadeOutSpeed;
    private static boolean pendingA;
    private static boolean pendingB;
    private static int tipFrames;
    private static int tipIndex;
    /**
     * Frame index within the current slide group, added to a packed frame id. It is reset to 0
     * whenever a slide starts or finishes, or a loop wraps.
     */
    private static int animFrame;
    /**
     * Step of the intro story, from 0 to 15. render advances it and updateState reports a change
     * once it reaches 15.
     */
    private static int storyPhase;
    private static int phaseTimer;
    private static int scrollX;
    /**
     * Part rectangles of the last frame looked up with getPartRects, shared by the story and slide
     * branches of render.
     */
    private static int[][] partRects;
    /**
     * Pixel drift of the two story sprites in phases 6 to 8, each capped at 40.
     */
    private static int driftRight;
    /**
     * Story letterbox bands: topBarHeight is the height of the black band from the top, and
     * bottomBarTop is the y where the bottom band starts.
     */
    private static int topBarHeight;
    private static int driftLeft;
    private static int bottomBarTop;
    public static int mainMenuIndex;
    public static boolean showingHelpPicture;
    public static boolean showingAbout;
    public static boolean showingExitConfirm;
    private static final int layoutRowHeight = UiLayout.smallCharWidth * 3;
    /**
     * Scratch rectangles in the five-slot layout {unused, x, y, width, height} used by the drawing
     * helpers.
     */
    private static int[] scratchRectA = new int[5];
    private static int[] scratchRectB = new int[5];
    private static final int[] scratchRectC = new int[5];
    private static int colorWhite = 16777215;
    private static int colorRed = 16711680;
    private static int[] drawRect = new int[5];
    /**
     * Full-screen rectangle of 600 by 360. loadFrameInfo centres cached part rects on it and
     * drawSprite centres frames on it.
     */
    public static final int[] screenRect;
    /**
     * Stack of screen states with stackTop as the index of the top entry, or -1 when the stack is
     * empty.
     */
    private static int[] stateStack;
    private static int stackTop;
    /**
     * Rectangle in the five-slot layout, reused by render and drawHud for whatever box is being
     * drawn.
     */
    private static int[] currentRect;
    private static final int frameStoryStandA;
    private static final int frameStoryStandB;
    private static final int frameStoryShakeA;
    private static final int frameStoryShakeB;
    private static final int frameStoryFlashA;
    private static final int frameStoryFlashB;
    private static final int frameStoryFadeA;
    private static final int frameStoryFadeB;
    private static final int frameStoryBlack;
    private static final int frameStoryEnd;
    private static final int frameBattleA;
    private static final int frameBattleB;
    private static final int frameBattleC;
    private static final int frameBattleD;
    private static final int frameBattleE;
    public static final int frameMenuNew;
    public static final int frameMenuHelp;
    public static String[] menuTitles;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean savedFlagM;
    public static boolean savedFlagN;
    public static boolean savedFlagO;
    public static int[] savedCounts;
    /**
     * Seven menu button boxes as x, y, width, height. The third entry is a one-pixel box.
     */
    public static final short[][] buttonRects;
    public static int menuItemCount;
    public static int tipDuration;
    public static final int frameMenuItem0;
    public static final int frameMenuItem1;
    public static final int frameMenuItem2;
    public static final int frameMenuItem3;
    public static final int frameMenuItem4;
    public static final int frameMenuItem5;
    public static final int frameMenuItem6;
    public static final int frameMenuItem7;
    public static final int frameMenuItem8;
    public static final int frameMenuItem9;
    public static final int frameMenuItem10;
    public static final int frameMenuItem11;
    public static final int frameMenuItem12;
    public static final int frameMenuItem13;
    public static final int frameMenuItem14;
    public static final int frameMenuItem15;
    public static final int frameMenuItem16;
    public static final int frameMenuItem17;
    public static final int frameMenuItem18;
    public static final int frameMenuItem19;
    /**
     * The four pause menu labels. The wraparound in updateState uses their count.
     */
    private static String[] menuLabels;
    private static int[] menuCodes;
    public static boolean showingPause;
    static boolean musicOn;
    public static boolean pausePanelOpened;
    private static final int frameSettleA;
    private static final int frameSettleB;
    private static final int frameSettleC;
    static int stateUnused;
    public static final int frameSelect0;
    public static final int frameSelect1;
    public static final int frameSelect2;
    public static final int frameSelect3;
    public static final int frameSelect4;
    public static final int frameSelect5;
    public static final int frameSelect6;
    public static final int frameSelect7;
    public static final int frameSelectHighlight;
    public static final int frameSelect8;
    public static final int frameSelect9;
    private static final short[] placeholderShorts;
    /**
     * Six select-screen frame ids in display order. This order is not the order of their frame
     * numbers.
     */
    public static final int[] selectFrameIds;
    public static int bubbleTickA;
    static int bubbleTickB;
    /**
     * A single enemy bar slot: {portrait layer, current value, maximum, frames left to show}.
     */
    public static int[][] activeBars;
    /**
     * Frames of the side selector. frameSlideA and frameSlideC loop as the idle views for side 0
     * and side 1, and frameSlideB and frameSlideD play once as the transitions.
     */
    public static final int frameSlideBase;
    public static final int frameSlideA;
    public static final int frameSlideB;
    public static final int frameSlideC;
    public static final int frameSlideD;
    /**
     * Yes/no dialog state. yesArea and noArea are loaded lazily from layout group 2, and the
     * touched flags choose which button face drawConfirmDialog paints.
     */
    public static boolean dialogOpen;
    public static short[] yesArea;
    public static short[] noArea;
    public static boolean yesTouched;
    public static boolean noTouched;
    public static boolean touchPending;
    /**
     * Shop prices indexed by the itemButtons position used in handleShopPress and drawShop.
     */
    public static int[] itemPrices;
    /**
     * Buy button under the pointer, from 0 to 5, or -1 for none. drawShop paints its highlight.
     */
    public static int hoveredItem;

    static {
        // Five-slot layout: slot 0 is ignored, then x 0, y 0, width 600, height 360.
        screenRect = new int[] {
            0, 0, 0, 600, 360
        };
        // The stack holds at most 15 states. pushState writes past stackTop with no bound check.
        stateStack = new int[15];
        stackTop = -1;
        currentRect = new int[5];
        // Each id packs table, group and frame into bits 16, 8 and 0. For example packFrameId(0,
        // 2, 0) is 512, and adding 1 gives frame 1 of the same group.
        frameStoryStandA = packFrameId(0, 0, 0);
        frameStoryStandB = packFrameId(0, 1, 0);
        frameStoryShakeA = packFrameId(0, 2, 0);
        frameStoryShakeB = frameStoryShakeA + 1;
        frameStoryFlashA = packFrameId(0, 3, 0);
        frameStoryFlashB = frameStoryFlashA + 1;
        frameStoryFadeA = packFrameId(0, 4, 0);
        frameStoryFadeB = frameStoryFadeA + 1;
        frameStoryBlack = packFrameId(0, 5, 0);
        frameStoryEnd = packFrameId(0, 6, 0);
        frameBattleA = packFrameId(1, 0, 0);
        frameBattleB = packFrameId(1, 1, 0);
        frameBattleC = packFrameId(1, 2, 0);
        frameBattleD = packFrameId(1, 3, 0);
        frameBattleE = packFrameId(1, 4, 0);
        frameMenuNew = packFrameId(2, 0, 0);
        frameMenuHelp = packFrameId(2, 2, 0);
        // Seven main menu titles, one per entry in buttonRects.
        menuTitles = (new String[] {
            "\u65B0\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u66F4\u591A\u6E38\u620F", "\u58F0\u97F3 \u5F00", "\u5E2E\u52A9", "        ", "\u9000\u51FA"
        });
        flagK = false;
        flagL = false;
        savedFlagM = false;
        savedFlagN = false;
        savedFlagO = false;
        savedCounts = new int[4];
        // Indexed in step with menuTitles, so both arrays must keep the same length of seven,
        // matching menuItemCount.
        buttonRects = (new short[][] {
            {350, 30, 110, 40}, {370, 74, 110, 40}, {1, 1, 1, 1}, {350, 118, 110, 40},
            {370, 162, 110, 40}, {350, 206, 110, 40}, {370, 250, 110, 40}
        });
        menuItemCount = 7;
        tipDuration = 60;
        frameMenuItem0 = packFrameId(3, 0, 0);
        frameMenuItem1 = packFrameId(3, 0, 1);
        frameMenuItem2 = packFrameId(3, 0, 2);
        frameMenuItem3 = packFrameId(3, 0, 3);
        frameMenuItem4 = packFrameId(3, 0, 4);
        frameMenuItem5 = packFrameId(3, 0, 5);
        frameMenuItem6 = packFrameId(3, 0, 6);
        frameMenuItem7 = packFrameId(3, 0, 7);
        frameMenuItem8 = packFrameId(3, 0, 8);
        frameMenuItem9 = packFrameId(3, 0, 9);
        frameMenuItem10 = packFrameId(3, 0, 10);
        frameMenuItem11 = packFrameId(3, 0, 11);
        frameMenuItem12 = packFrameId(3, 0, 12);
        frameMenuItem13 = packFrameId(3, 0, 13);
        frameMenuItem14 = packFrameId(3, 0, 14);
        frameMenuItem15 = packFrameId(3, 0, 15);
        frameMenuItem16 = packFrameId(3, 0, 16);
        frameMenuItem17 = packFrameId(3, 0, 17);
        frameMenuItem18 = packFrameId(3, 0, 18);
        frameMenuItem19 = packFrameId(3, 0, 19);
        menuLabels = (new String[] {
            "\u7EE7\u7EED\u6E38\u620F", "\u58F0\u97F3 \u5F00", "\u5E2E\u52A9", "\u8FD4\u56DE\u4E3B\u83DC\u5355\uFF1F"
        });
        // One code per entry in menuLabels, from 1 to 4.
        menuCodes = (new int[] {
            1, 2, 3, 4
        });
        showingPause = false;
        musicOn = true;
        pausePanelOpened = false;
        frameSettleA = packFrameId(6, 0, 0);
        frameSettleB = packFrameId(6, 0, 1);
        frameSettleC = packFrameId(6, 1, 0);
        stateUnused = 0;
        frameSelect0 = packFrameId(5, 0, 0);
        frameSelect1 = packFrameId(5, 0, 1);
        frameSelect2 = packFrameId(5, 0, 2);
        frameSelect3 = packFrameId(5, 0, 3);
        frameSelect4 = packFrameId(5, 0, 4);
        frameSelect5 = packFrameId(5, 0, 5);
        frameSelect6 = packFrameId(5, 0, 6);
        frameSelect7 = packFrameId(5, 0, 7);
        frameSelectHighlight = packFrameId(5, 1, 0);
        frameSelect8 = packFrameId(5, 0, 8);
        frameSelect9 = packFrameId(5, 0, 9);
        // Unused by the code here.
        placeholderShorts = new short[2];
        selectFrameIds = (new int[] {
            frameSelect2, frameSelect7, frameSelect6, frameSelect5, frameSelect4, frameSelect3
        });
        bubbleTickA = 0;
        bubbleTickB = 0;
        // A single slot, so a new call to showEnemyHealthBar replaces whatever bar was showing.
        activeBars = new int[1][4];
        frameSlideBase = packFrameId(7, 0, 0);
        frameSlideA = packFrameId(7, 1, 0);
        frameSlideB = packFrameId(7, 2, 0);
        frameSlideC = packFrameId(7, 3, 0);
        frameSlideD = packFrameId(7, 4, 0);
        dialogOpen = false;
        yesArea = null;
        noArea = null;
        yesTouched = false;
        noTouched = false;
        touchPending = false;
        // Price of the shop item at each index. For example, a first tap on itemButtons[4] selects
        // item 4, and a second tap charges 2000 coins.
        itemPrices = (new int[] {
            50000, 30000, 30000, 30000, 2000, 2000
        });
        hoveredItem = -1;
    }

    /**
     * Polls the keys for the state on top of the stack and returns a change code for the caller: 0
     * for none, 1 when the intro story has ended, 3 and 5 from the pause menu, 5 and 6 from the
     * selector, and -1 for unknown states or while the pause confirm is shown. Key masks are
     * compared by value only, and many handled presses call KeyInput.reset so one press is not
     * seen twice.
     */
    public static int updateState() {
        int stateChange = 0;
        switch (currentState) {
        case 0:
            // The story phases are advanced by render, not here, so this state only watches for
            // the final phase.
            if (storyPhase == 15)
                stateChange = 1;
            break;
        case 1:
            // Overlays take priority over menu input in this order: exit confirm, then about, then
            // help. Each ends the frame, so the menu below never sees the same key.
            if (showingExitConfirm) {
                if (KeyInput.isPressed(328192)) {
                    GameHolder.holder.quit();
                } else if (KeyInput.isPressed(131072))
                    showingExitConfirm = false;
                break;
            }
            if (showingAbout) {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.reset();
                    showingAbout = false;
                }
                break;
            }
            if (showingHelpPicture) {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.reset();
                    showingHelpPicture = false;
                }
                break;
            }
            if (KeyInput.isPressed(328192)) {
                KeyInput.reset();
                switch (mainMenuIndex) {
                case 0: {
                    // New game entry. A stage between 2 and 8 is re-entered directly. Otherwise a
                    // game with continueAvailable starts at stage 1 in save slot 1, and a first
                    // game starts at stage 0.
                    Game.resetStage();
                    if (Game.stage > 1 && Game.stage < 9) {
                        popState();
                        Game.enterStage(Game.stage);
                        Game.transitionTime = 70L;
                        break;
                    }
                    if (Game.continueAvailable) {
                        Game.stage = 1;
                        Game.saveSlot = 1;
                        popState();
                        Game.enterStage(1);
                        Game.transitionTime = 70L;
                        Game.saveProgress();
                        Achievements.getInstance().storyGameOvers = 0;
                        break;
                    }
                    // Stage 0 grants three flags and zeroes every skill duration for its run. The
                    // real values go into the saved fields first so the pause confirm can restore
                    // them. savedCounts has four slots, so skillDurations must not be longer than
                    // four.
                    Game.stage = 0;
                    Game.saveSlot = 0;
                    popState();
                    Game.enterStage(0);
                    Game.transitionTime = 70L;
                    savedFlagM = Game.bonusFlagA;
                    savedFlagN = Game.owned3;
                    savedFlagO = Game.owned5;
                    for (int k = 0; k < Game.skillDurations.length; k++)
                        savedCounts[k] = Game.skillDurations[k];

                    Game.bonusFlagA = true;
                    Game.owned3 = true;
                    Game.owned5 = true;
                    // A fresh int[4] holds zeros, replacing the array rather than changing the
                    // saved copy.
                    Game.skillDurations = new int[4];
                    break;
                }

                case 1: // '\001'
                    Game.openChallengeSelect((byte) 53);
                    break;

                case 2: // '\002'
                    // Toggling sound also resets the highlight animation of group 10 or group 6,
                    // the same groups render draws for this row when sound is off or on.
                    if (Game.sound.musicEnabled) {
                        AnimationData.resetFrame(0, 10);
                        Game.sound.musicEnabled = false;
                        Game.sound.effectsEnabled = false;
                        Game.sound.disableMusic();
                    } else {
                        AnimationData.resetFrame(0, 6);
                        Game.sound.musicEnabled = true;
                        Game.sound.effectsEnabled = true;
                        Game.sound.playSound(10);
                        Game.sound.playSound(0);
                    }
                    break;

                case 3: // '\003'
                    showingHelpPicture = true;
                    tipDuration = 20;
                    break;

                case 4: // '\004'
                    showingAbout = true;
                    aboutTextRect = AnimationData.getRect(3, 4);
                    // The about text is wrapped to 200 pixels more than the width of its box, then
                    // drawn centred on the box by drawHelpOverlay.
                    textLines = Geometry.wrapText("  ", UiLayout.smallFont, aboutTextRect[3] + 200);
                    break;

                case 5: // '\005'
                    Game.sound.stopMusic();
                    break;
                }
            }
            break;

        case 2: // '\002'
            // Pause confirm is open. A confirm key closes it, restores the stage 0 values saved
            // when the menu started the game, and returns 5. Any other frame returns -1, whether
            // or not the back key closed the dialog.
            if (showingPause) {
                if (KeyInput.isPressed(328192)) {
                    KeyInput.reset();
                    showingPause = false;
                    if (Game.stage == 0) {
                        Game.bonusFlagA = savedFlagM;
                        Game.owned3 = savedFlagN;
                        Game.owned5 = savedFlagO;
                        for (int k = 0; k < Game.skillDurations.length; k++)
                            Game.skillDurations[k] = savedCounts[k];

                    }
                    stateChange = 5;
                    break;
                }
                if (KeyInput.isPressed(131072)) {
                    KeyInput.reset();
                    showingPause = false;
                }
                stateChange = -1;
                break;
            }
            if (showingHelpPicture) {
                if (KeyInput.isPressed(131072)) {
                    KeyInput.reset();
                    showingHelpPicture = false;
                }
                break;
            }
            if (KeyInput.isPressed(328192)) {
                KeyInput.reset();
                // Row 0 returns at once with 3, skipping the up and down handling below for this
                // frame.
                switch (pauseMenuIndex) {
                case 0: // '\0'
                    stateChange = 3;
                    return stateChange;

                case 1: // '\001'
                    showingHelpPicture = true;
                    tipDuration = 20;
                    break;

                case 2: // '\002'
                    if (Game.sound.musicEnabled) {
                        Game.sound.musicEnabled = false;
                        Game.sound.effectsEnabled = false;
                        Game.sound.disableMusic();
                    } else {
                        Game.sound.musicEnabled = true;
                        Game.sound.effectsEnabled = true;
                        Game.sound.playSound(10);
                        Game.sound.playSound(Game.sound.currentId);
                    }
                    break;

                case 3: // '\003'
                    showingPause = true;
                    dialogOpen = true;
                    break;
                }
            }
            // Up and down step pauseMenuIndex with wraparound over the four labels. From -1, a
            // press of mask 65 gives -2, which wraps to 3, and a press of mask 4098 gives 0.
            if (KeyInput.isPressed(65)) {
                KeyInput.reset();
                pauseMenuIndex--;
                if (pauseMenuIndex < 0)
                    pauseMenuIndex = menuLabels.length - 1;
            }
            if (KeyInput.isPressed(4098)) {
                KeyInput.reset();
                pauseMenuIndex++;
                if (pauseMenuIndex >= menuLabels.length)
                    pauseMenuIndex = 0;
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
            break;

        case 5: // '\005'
            // Selector input is ignored while a slide plays. A side key flips selectedSide and
            // starts the matching transition from frame 0. Confirm stores the side as
            // Game.selectedDifficulty and returns 6, and back returns 5.
            if (!slidingOut && !slidingIn) {
                if (KeyInput.isPressed(260) || KeyInput.isPressed(1032)) {
                    KeyInput.reset();
                    if (selectedSide == 1) {
                        selectedSide = 0;
                        slidingIn = true;
                        animFrame = 0;
                    } else {
                        selectedSide = 1;
                        slidingOut = true;
                        animFrame = 0;
                    }
                }
                if (KeyInput.isPressed(328192)) {
                    KeyInput.reset();
                    Game.selectedDifficulty = selectedSide;
                    stateChange = 6;
                } else if (KeyInput.isPressed(131072)) {
                    KeyInput.reset();
                    stateChange = 5;
                }
            }
            break;

        default:
            stateChange = -1;
            break;
        }
        return stateChange;
    }

    /**
     * Draws text a line at a time inside a box and returns the height used, which is the y after
     * the last line minus the top y. charLimit trims the text first for a typewriter effect, and
     * -1 or any value at or beyond the length keeps all of it. Each line advances y by the font
     * spacing plus one, so three lines at spacing 20 return 63.
     */
    private static int drawWrappedText(Graphics canvas, String text, int x, int y, int width, int height, int align, int charLimit) {
        int lastY = 0;
        if (charLimit >= 0 && charLimit < text.length()) {
            text = text.substring(0, charLimit);
        }
        String lineText = null;
        int currentWidth = 0;
        int startIndex = 0;
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < text.length(); i++) {
            // Width is summed one character at a time, so the font's per-character widths decide
            // the breaks.
            currentWidth += Game.font.getTextWidth(String.valueOf(text.charAt(i)));
            // An ampersand ends the line and is not drawn, because the substring stops just before
            // it.
            if (text.charAt(i) == '&') {
                lineText = text.substring(startIndex, i - 1 + 1);
                currentWidth = 0;
                startIndex = i + 1;
            } else if (currentWidth > width) {
                // the overflowing character starts the next line
                i--;
                lineText = text.substring(startIndex, i + 1);
                currentWidth = 0;
                startIndex = i + 1;
            } else if (i == text.length() - 1) {
                lineText = text.substring(startIndex, i + 1);
                currentWidth = 0;
            }
            if (lineText != null) {
                // The clip limits drawing to the box and is reset to the full 600 by 360 screen
                // after each line.
                canvas.setClip(x, y, width, height);
                // Alignment 17 centres x on the box and then falls through to the draw used by
                // alignment 20. Any other value draws nothing, but y still advances.
                switch (align) {
                case 17:
                    drawX = width / 2 + x;

                case 20:
                    Game.drawString(lineText, drawX, drawY + 0, align);
                    break;
                }
                drawY = Game.font.getSpacing() + 1 + drawY;
                canvas.setClip(0, 0, 600, 360);
                lineText = null;
                lastY = drawY;
            }
        }

        return lastY - y;
    }

    /**
     * Runs drawWrappedText over a five-slot rect {unused, x, y, width, height} with no character
     * limit.
     */
    private static int drawTextInRect(Graphics canvas, String text, int[] rect, int align) {
        return drawWrappedText(canvas, text, rect[1], rect[2], rect[3], rect[4], align, -1);
    }

    /**
     * Starts an overlay fade on black. Mode 0 begins clear and render raises the alpha to 255, and
     * mode 1 begins opaque and render lowers it to 0. At 17 per frame either fade takes 15 frames,
     * since 255 / 17 = 15. Other modes keep the current alpha.
     */
    private static void setFadeMode(byte mode) {
        if (mode == 0)
            overlayAlpha = 0;
        else if (mode == 1)
            overlayAlpha = 255;
        overlayColor = 0;
        fadeOutMode = mode;
        fadeOutSpeed = 17;
    }

    /**
     * Makes stateId the current state. If it is already on the stack, every entry above it is
     * dropped, so pushing 1 onto [3, 1, 2] leaves [3, 1] with previousState 3. Otherwise stateId
     * is pushed and the old current state becomes previousState. Both paths then run the per-state
     * setup below.
     */
    public static void pushState(int stateId) {
        int i;
        boolean found = false;
        for (i = 0; i <= stackTop; i++) {
            if (stateStack[i] == stateId) {
                found = true;
                break;
            }
        }
        if (found) {
            stackTop = i;
            // previousState comes from the entry beneath the found state, not from the state
            // current before the call.
            currentState = stateStack[stackTop];
            if (stackTop > 0)
                previousState = stateStack[stackTop - 1];
            else
                previousState = -1;
        } else {
            previousState = currentState;
            currentState = stateId;
            stateStack[++stackTop] = currentState;
        }
        switch (currentState) {
        default:
            break;

        // The story starts on an opaque black overlay fading out, with the background fill fully
        // opaque.
        case 0:
            storyPhase = 0;
            phaseTimer = 0;
            setFadeMode((byte) 1);
            fadeAlpha = 255;
            fadeColor = 0;
            break;

        case 2:
            pauseMenuIndex = -1;
            showingPause = false;
            break;

        case 1: // '\001'
            mainMenuIndex = -1;
            pendingA = false;
            pendingB = false;
            showingAbout = false;
            showingHelpPicture = false;
            flagK = false;
            flagL = false;
            break;

        case 5: // '\005'
            selectedSide = 0;
            animFrame = 0;
            break;

        // The loading screen picks one random tip and restarts its frame counter.
        case 3: // '\003'
            tipFrames = 0;
            tipIndex = GameMath.randomInt(TextTable.loadingTips.length);
            break;
        }
    }

    /**
     * Shows a bar in the single slot for the next 20 drawHud calls. A negative index leaves the
     * current bar unchanged.
     */
    public static void showEnemyHealthBar(int index, int value, int maxValue) {
        if (index < 0)
            return;
        activeBars[0][0] = index;
        activeBars[0][1] = value;
        activeBars[0][2] = maxValue;
        activeBars[0][3] = 20;
    }

    /**
     * Draws every state on the stack from index 0 upward, so the main menu can sit beneath the
     * pause panel. Several branches also advance animation counters, so calling render more than
     * once per frame speeds those animations up.
     */
    public static void render(Graphics canvas) {
        for (int i = 0; i <= stackTop; i++) {
            switch (stateStack[i]) {
            case 1: // '\001'
                Game.drawScene(canvas);
                canvas.drawImage(Game.mainBuffer, 0, 0, 0);
                canvas.setClip(0, 0, 600, 360);
                // The intro and outro flags are one-shot: each is cleared as soon as its
                // background group has been drawn once.
                if (Game.showIntro) {
                    Game.showIntro = false;
                    AnimationData.drawAtWithFrame(canvas, 0, 2, -1, 0);
                } else if (Game.showOutro) {
                    Game.showOutro = false;
                    AnimationData.drawAtWithFrame(canvas, 0, 3, -1, 0);
                } else {
                    AnimationData.drawAtWithFrame(canvas, 0, 1, -1, 0);
                }
                // Row 2 is the sound toggle, which shows group 6 or 10 depending on the music
                // flag. Other rows highlight group mainMenuIndex + 4.
                if (mainMenuIndex == 2) {
                    if (Game.sound.musicEnabled)
                        AnimationData.drawAtWithFrame(canvas, 0, 6, -1, 8);
                    else
                        AnimationData.drawAtWithFrame(canvas, 0, 10, -1, 8);
                } else {
                    AnimationData.drawAtWithFrame(canvas, 0, mainMenuIndex + 4, -1, 8);
                }
                if (!Game.hideHud) {
                    AnimationData.drawAtWithFrame(canvas, 0, 12, -1, 8);
                    if (Game.pressedMenuButton == 1)
                        AnimationData.drawAtWithFrame(canvas, 0, 13, -1, 8);
                    else if (Game.pressedMenuButton == 2)
                        AnimationData.drawAtWithFrame(canvas, 0, 14, -1, 8);
                    canvas.drawImage(Game.hudBottom, 598, 358, 40);
                }
                if (Game.achievementsOpen)
                    Achievements.getInstance().render(canvas);
                if (showingHelpPicture || showingAbout)
                    drawHelpOverlay(canvas, showingHelpPicture);
                if (showingExitConfirm)
                    drawConfirmDialog(canvas, 0);
                break;

            case 3: // '\003'
                // The text box sits inside the dialog box, centred at x 300 with 12 pixels trimmed
                // from each side. A box 400 wide gives x 112 and width 376.
                if (Game.continueAvailable) {
                    canvas.drawString("\u6E29\u99A8\u63D0\u793A", 300, 10, 17);
                    currentRect = new int[5];
                    currentRect[1] = 300 - Game.dialogBox.getWidth() / 2 + 12;
                    currentRect[2] = 30;
                    currentRect[3] = Game.dialogBox.getWidth() - 24;
                    currentRect[4] = Game.dialogBox.getHeight() - 5;
                    Game.setColor(0xffffff);
                    drawTextInRect(canvas, TextTable.loadingTips[tipIndex], currentRect, 20);
                    tipFrames++;
                } else if (53 != Game.screenId) {
                    canvas.drawImage(Game.loadingImage, 0, 0, 20);
                    canvas.setColor(0xffffff);
                    canvas.setClip(0, 170, 600, 100);
                    for (int l = 0; l < TextTable.storyIntroLines.length; l++)
                        canvas.drawString(TextTable.storyIntroLines[l], 300, storyScrollY + l * 20, 17);

                    storyScrollY--;
                } else {
                    Game.setColor(0xffffff);
                    canvas.drawString("\u6E29\u99A8\u63D0\u793A", 300, 10, 17);
                    // With x 0 and width 600, alignment 17 centres each tip line on x 300.
                    currentRect = new int[5];
                    currentRect[2] = 40;
                    currentRect[3] = 600;
                    currentRect[4] = 360;
                    drawTextInRect(canvas, TextTable.loadingTips[tipIndex], currentRect, 17);
                    tipFrames++;
                }
                // The bar width is scaled from a percentage, so a progress of 50 draws 300 of the
                // 600 pixels.
                AnimationData.drawCurrent(canvas, (Game.progress * 600) / 100);
                AnimationData.drawAt(canvas, 8, 2);
                AnimationData.drawAt(canvas, 8, 1);
                AnimationData.drawAt(canvas, 8, 4);
                AnimationData.drawAt(canvas, 8, 6);
                AnimationData.drawAt(canvas, 8, 5);
                break;

            case 5: // '\005'
                // The transitions play their group once and then clear their flag, which lets
                // updateState accept input again. The idle view loops its group by wrapping
                // animFrame back to 0.
                if (slidingOut) {
                    drawSprite(canvas, frameSlideB + animFrame);
                    animFrame++;
                    // animFrame is added to the packed id, so the group must have fewer than 256
                    // frames or the sum would carry into the group bits.
                    if (animFrame >= getFrameCount(stateOf(frameSlideB), groupOf(frameSlideB))) {
                        animFrame = 0;
                        slidingOut = false;
                    }
                    break;
                }
                if (slidingIn) {
                    drawSprite(canvas, frameSlideD + animFrame);
                    animFrame++;
                    if (animFrame >= getFrameCount(stateOf(frameSlideD), groupOf(frameSlideD))) {
                        animFrame = 0;
                        slidingIn = false;
                    }
                    break;
                }
                partRects = getPartRects(frameSlideBase);
                int frameBase;
                if (selectedSide == 0) {
                    frameBase = frameSlideA;
                } else {
                    frameBase = frameSlideC;
                }
                drawSprite(canvas, animFrame + frameBase);
                animFrame++;
                if (animFrame >= getFrameCount(stateOf(frameBase), groupOf(frameBase)))
                    animFrame = 0;
                break;

            case 0: // '\0'
                // intro story: background fade, phase drawing, then overlay fade
                GameMath.fillRect(canvas, 0, 0, 600, 360, (fadeAlpha << 24) + fadeColor);
                if (fadeInMode == 0) {
                    fadeAlpha += fadeInSpeed;
                    if (fadeAlpha > 255)
                        fadeAlpha = 255;
                } else if (fadeInMode == 1) {
                    fadeAlpha -= fadeInSpeed;
                    if (fadeAlpha < 0)
                        fadeAlpha = 0;
                }
                switch (storyPhase) {
                default:
                    break;

                case 0: // '\0'
                    partRects = getPartRects(frameBattleA);
                    currentRect = partRects[2];
                    // The scene pans left one pixel per frame. scrollX stops at the rect centre
                    // minus 300, so the centre of the wide part ends up at screen x 0.
                    drawFrameGroup(canvas, frameStoryStandA, currentRect[1] + currentRect[3] / 2 - scrollX, currentRect[2] + currentRect[4] / 2);
                    scrollX++;
                    if (scrollX > (currentRect[1] + currentRect[3] / 2) - 300)
                        scrollX = (currentRect[1] + currentRect[3] / 2) - 300;
                    drawSprite(canvas, frameBattleA);
                    if (isFadeDone())
                        storyPhase = 1;
                    break;

                case 1: // '\001'
                    partRects = getPartRects(frameBattleA);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryStandA, currentRect[1] + currentRect[3] / 2 - scrollX, currentRect[2] + currentRect[4] / 2);
                    scrollX++;
                    if (scrollX > (currentRect[1] + currentRect[3] / 2) - 300)
                        scrollX = (currentRect[1] + currentRect[3] / 2) - 300;
                    drawSprite(canvas, frameBattleA);
                    Game.setColor(0xffffff);
                    // phaseTimer is the character limit, so one more character appears each frame.
                    // Once phaseTimer reaches 59 (59 - 48 > 10), the overlay starts fading to
                    // black.
                    drawTypingText(canvas, "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026", partRects[1], phaseTimer);
                    phaseTimer++;
                    if (phaseTimer - 48 > 10) {
                        storyPhase = 2;
                        setFadeMode((byte) 0);
                        phaseTimer = 0;
                    }
                    break;

                case 2: // '\002'
                    partRects = getPartRects(frameBattleA);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryStandA, currentRect[1] + currentRect[3] / 2 - scrollX, currentRect[2] + currentRect[4] / 2);
                    scrollX++;
                    if (scrollX > (currentRect[1] + currentRect[3] / 2) - 300)
                        scrollX = (currentRect[1] + currentRect[3] / 2) - 300;
                    drawSprite(canvas, frameBattleA);
                    Game.setColor(0xffffff);
                    drawTypingText(canvas, "\u5f20\u5b81\u53d7\u96c7\u67aa\u6740\u4e86\u4e00\u9999\u6e2f\u7537\u5b50\u9003\u5f80\u5185\u5730\uff0c\u56db\u4f4d\u540d\u6355\u5728\u7ecf\u5386\u4e86\u6f2b\u957f\u7684\u8ffd\u8e2a\u7ec8\u4e8e\u5728\u8352\u6f20\u53d1\u73b0\u4e86\u9003\u4ea1\u7684\u5f20\u5b81\u548c\u5b59\u9759\u2026\u2026", partRects[1], -1);
                    // Phase 2 holds the full text until the black overlay is opaque, then fades in
                    // the next scene.
                    if (isFadeDone()) {
                        storyPhase = 3;
                        setFadeMode((byte) 1);
                    }
                    break;

                case 3: // '\003'
                    partRects = getPartRects(frameBattleB);
                    currentRect = partRects[2];
                    // This scene pans vertically instead, with scrollX lowering the part's centre
                    // y by one pixel per frame and no cap.
                    drawFrameGroup(canvas, frameStoryStandB, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - scrollX);
                    currentRect = partRects[3];
                    scrollX++;
                    drawSprite(canvas, frameBattleB);
                    if (isFadeDone())
                        storyPhase = 4;
                    break;

                case 4: // '\004'
                    partRects = getPartRects(frameBattleB);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryStandB, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - scrollX);
                    scrollX++;
                    drawSprite(canvas, frameBattleB);
                    Game.setColor(0xffffff);
                    drawTypingText(canvas, "\u4e00\u573a\u4e09\u65b9\u52bf\u529b\u7684 \u8f83\u91cf\uff0c\u5728\u897f\u90e8\u7684\u8352\u6f20\u4e0a\u5c55\u5f00\uff0c\u6b63\u4e49\u4e0e\u90aa\u6076\uff0c\u5728\u6e05\u51b7\u7684\u6708\u5149\u4e4b\u4e0b\u5448\u73b0\u51fa\u5f02\u6837\u7684\u5f62\u6001\u2026\u2026", partRects[1], phaseTimer);
                    phaseTimer++;
                    if (phaseTimer - 48 > 10) {
                        storyPhase = 5;
                        setFadeMode((byte) 0);
                        phaseTimer = 0;
                    }
                    break;

                case 5: // '\005'
                    partRects = getPartRects(frameBattleB);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryStandB, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - scrollX);
                    scrollX++;
                    drawSprite(canvas, frameBattleB);
                    Game.setColor(0xffffff);
                    drawTypingText(canvas, "\u4e00\u573a\u4e09\u65b9\u52bf\u529b\u7684 \u8f83\u91cf\uff0c\u5728\u897f\u90e8\u7684\u8352\u6f20\u4e0a\u5c55\u5f00\uff0c\u6b63\u4e49\u4e0e\u90aa\u6076\uff0c\u5728\u6e05\u51b7\u7684\u6708\u5149\u4e4b\u4e0b\u5448\u73b0\u51fa\u5f02\u6837\u7684\u5f62\u6001\u2026\u2026", partRects[1], -1);
                    if (isFadeDone()) {
                        storyPhase = 6;
                        setFadeMode((byte) 1);
                        // The background colour is set to 0xE5E5E5, whose three channels are
                        // equal. Stepping it by 0x010101 in phase 6 therefore lands exactly on
                        // 0xffffff after 26 frames.
                        fadeColor = 15066597;
                    }
                    break;

                case 6: // '\006'
                    partRects = getPartRects(frameBattleC);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryFlashB, currentRect[1] + currentRect[3] / 2 + driftRight, currentRect[2] + currentRect[4] / 2);
                    currentRect = partRects[1];
                    drawFrameSlot(canvas, frameStoryShakeB, currentRect[1] + currentRect[3] / 2 - driftLeft, currentRect[2] + currentRect[4] / 2);
                    driftRight++;
                    driftLeft++;
                    if (driftRight > 40)
                        driftRight = 40;
                    if (driftLeft > 40)
                        driftLeft = 40;
                    // The overshoot cap and the equality test together end phase 6 once the
                    // background reaches 0xffffff.
                    fadeColor += 0x010101;
                    if (fadeColor >= 0xffffff)
                        fadeColor = 0xffffff;
                    if (fadeColor == 0xffffff)
                        storyPhase = 7;
                    break;

                case 7: // '\007'
                    partRects = getPartRects(frameBattleC);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryFlashA, currentRect[1] + currentRect[3] / 2 + driftRight, currentRect[2] + currentRect[4] / 2);
                    currentRect = partRects[1];
                    drawFrameSlot(canvas, frameStoryShakeA, currentRect[1] + currentRect[3] / 2 - driftLeft, currentRect[2] + currentRect[4] / 2);
                    drawRectFill(canvas, currentRect[2] + currentRect[4], 360 - (currentRect[2] + currentRect[4]));
                    driftRight++;
                    driftLeft++;
                    if (driftRight > 40)
                        driftRight = 40;
                    if (driftLeft > 40)
                        driftLeft = 40;
                    phaseTimer++;
                    // Phase 7 ends only after both sprites have drifted the full 40 pixels and
                    // more than 20 frames have passed.
                    if (driftRight == 40 && driftLeft == 40 && phaseTimer > 20) {
                        storyPhase = 8;
                        setFadeMode((byte) 0);
                        phaseTimer = 0;
                    }
                    break;

                case 8: // '\b'
                    partRects = getPartRects(frameBattleC);
                    currentRect = partRects[2];
                    drawFrameGroup(canvas, frameStoryFlashA, currentRect[1] + currentRect[3] / 2 + driftRight, currentRect[2] + currentRect[4] / 2);
                    currentRect = partRects[1];
                    drawFrameSlot(canvas, frameStoryShakeA, currentRect[1] + currentRect[3] / 2 - driftLeft, currentRect[2] + currentRect[4] / 2);
                    // topBarHeight is 0 unless an earlier story has set it, so this top band may
                    // have no height.
                    drawRectFill(canvas, 0, topBarHeight);
                    drawRectFill(canvas, currentRect[2] + currentRect[4], 360 - (currentRect[2] + currentRect[4]));
                    if (isFadeDone()) {
                        storyPhase = 9;
                        bottomBarTop = 180;
                        topBarHeight = 180;
                        setFadeMode((byte) 1);
                    }
                    break;

                case 9: // '\t'
                    partRects = getPartRects(frameBattleD);
                    currentRect = partRects[1];
                    drawFrameInRect(canvas, frameStoryFadeB, currentRect);
                    drawRectFill(canvas, 0, topBarHeight);
                    drawRectFill(canvas, bottomBarTop, 360 - bottomBarTop);
                    topBarHeight -= 4;
                    bottomBarTop += 4;
                    // Phase 9 needs the fade finished and both bands pulled back past the edges of
                    // part rects 3 and 2.
                    if (isFadeDone() && topBarHeight <= partRects[3][2] + partRects[3][4] && bottomBarTop >= partRects[2][2])
                        storyPhase = 10;
                    break;

                case 10: // '\n'
                    partRects = getPartRects(frameBattleD);
                    currentRect = partRects[1];
                    drawFrameInRect(canvas, frameStoryFadeA, currentRect);
                    drawRectFill(canvas, 0, topBarHeight);
                    drawRectFill(canvas, currentRect[2] + currentRect[4], 360 - (currentRect[2] + currentRect[4]));
                    phaseTimer++;
                    if (phaseTimer > 20) {
                        phaseTimer = 0;
                        setFadeMode((byte) 0);
                        storyPhase = 11;
                    }
                    break;

                case 11: // '\013'
                    if (isFadeDone()) {
                        storyPhase = 12;
                        setFadeMode((byte) 1);
                    }
                    break;

                case 12: // '\f'
                    partRects = getPartRects(frameBattleE);
                    currentRect = partRects[0];
                    drawRectFill(canvas, 0, topBarHeight);
                    drawRectFill(canvas, partRects[2][2], 360 - partRects[2][2]);
                    drawFrameInRect(canvas, frameStoryEnd, currentRect);
                    if (isFadeDone())
                        storyPhase = 13;
                    break;

                case 13: // '\r'
                    partRects = getPartRects(frameBattleE);
                    currentRect = partRects[0];
                    // phaseTimer / 5 steps through frames 0, 1 and 2 of the end group across the
                    // 15 frames of phase 13.
                    drawFrameInRect(canvas, frameStoryEnd + phaseTimer / 5, currentRect);
                    drawRectFill(canvas, 0, topBarHeight);
                    drawRectFill(canvas, partRects[2][2], 360 - partRects[2][2]);
                    phaseTimer++;
                    if (phaseTimer >= 15) {
                        storyPhase = 14;
                        setFadeMode((byte) 0);
                    }
                    break;

                case 14: // '\016'
                    if (isFadeDone())
                        storyPhase = 15;
                    break;
                }
                // The overlay is painted after the phase so it covers all of it. setFadeMode
                // decides which way it moves.
                GameMath.fillRect(canvas, 0, 0, 600, 360, (overlayAlpha << 24) + overlayColor);
                if (fadeOutMode == 0) {
                    overlayAlpha += fadeOutSpeed;
                    if (overlayAlpha > 255)
                        overlayAlpha = 255;
                } else if (fadeOutMode == 1) {
                    overlayAlpha -= fadeOutSpeed;
                    if (overlayAlpha < 0)
                        overlayAlpha = 0;
                }
                break;

            case 2: // '\002'
                // Dims whatever states lie beneath the pause panel, using the same alpha-plus-RGB
                // form as the story fills.
                GameMath.fillRect(canvas, 0, 0, 600, 360, -1728053248);
                canvas.setClip(0, 0, 600, 360);
                if (Game.sound.musicEnabled) {
                    // The panel's opening animation plays once. After its last tick,
                    // pausePanelOpened pins the drawing to that tick until resetMenuFlags clears
                    // the flag.
                    if (pausePanelOpened)
                        AnimationData.drawAtWithFrame(canvas, 4, 2, AnimationData.getLastTick(2), 1);
                    else {
                        AnimationData.drawAtWithFrame(canvas, 4, 2, -1, 8);
                        if (AnimationData.isOnLastTick(2))
                            pausePanelOpened = true;
                    }
                } else if (pausePanelOpened) {
                    AnimationData.drawAtWithFrame(canvas, 4, 3, AnimationData.getLastTick(3), 1);
                } else {
                    AnimationData.drawAtWithFrame(canvas, 4, 3, -1, 8);
                    if (AnimationData.isOnLastTick(3))
                        pausePanelOpened = true;
                }
                if (Game.hasSelection && pauseMenuIndex >= 0)
                    AnimationData.drawAtWithFrame(canvas, 4, pauseMenuIndex + 4, -1, 0);
                if (showingHelpPicture)
                    drawHelpOverlay(canvas, true);
                if (showingPause)
                    drawConfirmDialog(canvas, 1);
                break;
            }
        }

    }

    /**
     * Draws a frame centred on the full screen.
     */
    private static void drawSprite(Graphics canvas, int frameId) {
        drawFrameInRect(canvas, frameId, screenRect);
    }

    /**
     * Fills a full-width black band and then restores the previous colour, so later text keeps its
     * colour.
     */
    private static void drawRectFill(Graphics canvas, int top, int height) {
        int color = canvas.getColor();
        Game.setColor(0);
        canvas.fillRect(0, top, 600, height);
        Game.setColor(color);
    }

    /**
     * Draws every part of a packed frame around a centre point. Each part lands at centre + offset
     * - half its size, so offsets place part centres. A part with a negative image index is
     * skipped along with its two offsets.
     */
    private static void drawFrameGroup(Graphics canvas, int frameId, int centerX, int centerY) {
        int state = (frameId >> 16) & 255;
        int group = (frameId >> 8) & 255;
        int frame = (frameId >> 0) & 255;
        short[] positions = frameTable[state][group][frame];
        // each entry is three shorts: sprite index, x offset, y offset
        int i = 0;
        while (i < positions.length) {
            short spriteIndex = positions[i++];
            short[] sprite = spriteTable[spriteIndex];
            if (sprite[0] < 0) {
                i += 2;
                continue;
            }
            short transform = sprite.length > 5 ? sprite[5] : 0;
            short dx = positions[i++];
            short dy = positions[i++];
            // A missing image is reported on the console, and the draw call is still made.
            if (imageBank[sprite[0]] == null) {
                System.out.println("UI image=null! subImgID=" + spriteIndex);
                System.out.println("\tid=" + state + "  state=" + group + "  frameID=" + frame);
            }
            Game.drawSprite(canvas, imageBank[sprite[0]], sprite[1], sprite[2], sprite[3], sprite[4], centerX + dx - (sprite[3] >> 1), centerY + dy - (sprite[4] >> 1), transform);
        }

    }

    /**
     * Centres the frame on a five-slot rect at x + width / 2 and y + height / 2.
     */
    private static void drawFrameInRect(Graphics canvas, int frameId, int rect[]) {
        drawFrameGroup(canvas, frameId, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    /**
     * The help picture is loaded on first use and then kept in Game.helpPicture. The about view
     * draws its own groups and the wrapped text centred on aboutTextRect. Group 5 of layout 3,
     * drawn in both views, is the one whose rect handleCloseTouch tests.
     */
    private static void drawHelpOverlay(Graphics canvas, boolean showHelpPicture) {
        if (showHelpPicture) {
            if (Game.helpPicture == null)
                Game.helpPicture = Geometry.loadImage("help", true);
            canvas.drawImage(Game.helpPicture, 300, 180, 3);
        } else {
            if (Game.helpPictureAlt != null)
                canvas.drawImage(Game.helpPictureAlt, 300, 180, 3);
            AnimationData.drawAtWithFrame(canvas, 3, 2, 0, 1);
            AnimationData.drawAtWithFrame(canvas, 3, 1, 1, 1);
            AnimationData.drawAtWithFrame(canvas, 3, 3, 4, 1);
            if (aboutTextRect != null)
                Geometry.drawLines(canvas, textLines, aboutTextRect[0] + (aboutTextRect[2] >> 1), aboutTextRect[1]);
        }
        AnimationData.drawAtWithFrame(canvas, 3, 5, 0, 1);
    }

    /**
     * Reads an image pack: one leading short that is skipped, an entry count, then per entry a
     * short id, an int byte length and the bytes. Only ids in requestedIds that are still null in
     * imageBank are decoded, and a null list requests every id. Other entries are skipped by
     * length. Any exception ends the read with a console message.
     */
    private static void loadPicInfo(String resourceName, int[] requestedIds) {
        try {
            DataInputStream dis = Game.openStream(resourceName);
            dis.readShort();
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                short id = dis.readShort();
                int length = dis.readInt();
                boolean found = false;
                if (requestedIds != null) {
                    for (int k = 0; k < requestedIds.length; k++)
                        if (requestedIds[k] == id) {
                            found = true;
                            break;
                        }

                } else {
                    found = true;
                }
                // This reduces to found and the slot still empty, so images already loaded are
                // skipped rather than decoded again.
                if (found && (!found || imageBank[id] == null)) {
                    byte buf[] = new byte[length];
                    dis.read(buf);
                    imageBank[id] = Picture.fromBytes(buf, buf.length);
                } else {
                    dis.skip(length);
                }
            }

            dis.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    /**
     * Returns one of three fixed rect sets chosen by transactionId, in the five-slot layout. Group
     * 0 maps to rects[2], 1 to rects[1] and 2 to rects[3], and any other group returns null. In
     * the fallback set, groups 0 and 2 return all-zero rects.
     */
    public static final int[] getLayoutRects(int transactionId, int groupId) {
        int rects[][];
        if (transactionId == 0x40000) {
            rects = (new int[][] {
                new int[0], new int[] {
                    0, 15, 298, 211, 46
                }, new int[] {
                    0, 10, 278, 216, 21
                }, new int[] {
                    0, 0, 147, 103, 115
                }
            });
        } else if (transactionId == 0x40001) {
            rects = (new int[][] {
                new int[0], new int[] {
                    0, 381, 298, 211, 46
                }, new int[] {
                    0, 376, 278, 216, 21
                }, new int[] {
                    0, 497, 147, 103, 115
                }
            });
        } else {
            rects = (new int[][] {
                new int[0], new int[] {
                    0, 196, 155, 220, 60
                }, new int[5], new int[5]
            });
        }
        int result[];
        switch (groupId) {
        default:
            result = null;
            break;

        case 0: // '\0'
            result = rects[2];
            break;

        case 1: // '\001'
            result = rects[1];
            break;

        case 2: // '\002'
            result = rects[3];
            break;
        }
        return result;
    }

    /**
     * Packs three 8-bit fields into one int. stateOf and groupOf mask with 255, so any field above
     * 255 would spill into the field above it.
     */
    private static int packFrameId(int stateIndex, int groupIndex, int frameIndex) {
        return (stateIndex << 16) | (groupIndex << 8) | frameIndex;
    }

    /**
     * Left-aligned (20) version of drawTextInRect that passes the character limit through.
     */
    private static int drawTypingText(Graphics canvas, String text, int[] rect, int charLimit) {
        return drawWrappedText(canvas, text, rect[1], rect[2], rect[3], rect[4], 20, charLimit);
    }

    /**
     * Pops the top state. The popped state becomes previousState. Popping the last entry leaves
     * currentState at -1, and extra pops never take stackTop below -1.
     */
    public static void popState() {
        previousState = currentState;
        if (--stackTop >= 0)
            currentState = stateStack[stackTop];
        else {
            currentState = -1;
            if (stackTop < -1)
                stackTop = -1;
        }
    }

    /**
     * Starts the combo display with the first digit set. drawHud draws it only while numberValue
     * is positive, and it reads the digits from the player's combo count.
     */
    public static void showCombo(int n) {
        numberStyle = 0;
        numberValue = n;
    }

    /**
     * On press, remembers which dialog button is under the point so its pressed face is drawn. The
     * yes and no areas are fetched once and reused. touchPending tells handleRelease that a press
     * came first.
     */
    public static void handleTouch(int x, int y) {
        if (yesArea == null)
            yesArea = AnimationData.getRect(2, 2);
        if (noArea == null)
            noArea = AnimationData.getRect(2, 3);
        if (dialogOpen) {
            touchPending = true;
            if (Geometry.inRect(yesArea, x, y)) {
                yesTouched = true;
                noTouched = false;
            } else if (Geometry.inRect(noArea, x, y)) {
                noTouched = true;
                yesTouched = false;
            } else {
                yesTouched = false;
                noTouched = false;
            }
        }
    }

    public static void drawHud(Graphics canvas) {
        // The potion and elixir counts appear only after stage 0. The elixir digits reuse the
        // potion rect's width and height.
        if (Game.stage > 0) {
            AnimationData.drawAtWithFrame(canvas, 5, 17, 1, 1);
            AnimationData.drawAtWithFrame(canvas, 5, 18, 0, 1);
            GameMath.drawDigits(canvas, Game.digitFont, (new StringBuilder()).append(Game.potionCount).toString(), new short[] {
                0, Game.potionRect[0], (short)(Game.potionRect[1] + 6), Game.potionRect[2], Game.potionRect[3]
            });
            GameMath.drawDigits(canvas, Game.digitFont, (new StringBuilder()).append(Game.elixirCount).toString(), new short[] {
                0, Game.elixirRect[0], (short)(Game.elixirRect[1] + 6), Game.potionRect[2], Game.potionRect[3]
            });
        }
        canvas.drawImage(Game.uiBg, 0, 0, 20);
        canvas.setClip(66, 22, 116, Game.barImages[2].getWidth());
        canvas.drawImage(Game.barImages[2], 66, 22, 20);
        canvas.setClip(66, 37, 116, Game.barImages[2].getWidth());
        canvas.drawImage(Game.barImages[2], 66, 37, 20);
        // Each bar is clipped to its fraction of 116 pixels, so counters 30 of 120 shows 29 pixels
        // (30 * 116 / 120).
        canvas.setClip(66, 22, Game.player.counters[4] * 116 / Game.player.counters[5], Game.barImages[2].getWidth());
        canvas.drawImage(Game.barImages[0], 66, 22, 20);
        canvas.setClip(66, 37, Game.player.counters[6] * 116 / Game.player.counters[7], Game.barImages[2].getWidth());
        canvas.drawImage(Game.barImages[1], 66, 37, 20);
        canvas.setClip(0, 0, 600, 360);
        // The bubble counter cycles 1, 2, 3, 4, 5 and draws the image 1, 2, 3, 2 and 2 times,
        // since ticks 4 and 5 both take the second branch. The second bubble uses its own counter
        // with the same test.
        if (Game.player.attrs[3] == 0) {
            if (bubbleTickA > 4)
                bubbleTickA = 0;
            if (++bubbleTickA < 4) {
                for (int i = 0; i < bubbleTickA; i++)
                    canvas.drawImage(Game.bubbleA, 60, 16, 20);

            } else {
                for (int i = 0; i < 2; i++)
                    canvas.drawImage(Game.bubbleA, 60, 16, 20);

            }
        }
        if (Game.player.attrs[3] == 0) {
            if (bubbleTickB > 4)
                bubbleTickB = 0;
            if (++bubbleTickB < 4) {
                for (int i = 0; i < bubbleTickB; i++)
                    canvas.drawImage(Game.bubbleB, 60, 30, 20);

            } else {
                for (int i = 0; i < 2; i++)
                    canvas.drawImage(Game.bubbleB, 60, 30, 20);

            }
        }
        canvas.setClip(0, 0, 600, 360);
        for (int i = 0; i < activeBars.length; i++) {
            int bar[] = activeBars[i];
            // A bar stays on screen while its frame countdown in slot 3 is above zero, and each
            // drawHud call lowers it by one.
            if (bar[3] != 0) {
                int total = bar[2];
                int val = bar[1];
                currentRect = new int[] {
                    0, 366, 48, 73, 10
                };
                int fullWidth = currentRect[3];
                // Large maximums are drawn as stacked layers of the same 73-pixel bar. With a
                // maximum of 4000 and a value of 3000, width is 3000 * 146 / 4000 = 109. That
                // exceeds 73, so layer 0 is drawn full and layer 2 is clipped to the remaining 36
                // pixels.
                if (total <= 2500) {
                    int width = (val * fullWidth) / total;
                    if (width < 0)
                        width = 0;
                    canvas.setClip(0, 0, 600, 360);
                    canvas.drawImage(Game.bossBarParts[1], currentRect[1], currentRect[2], 20);
                    canvas.setClip(currentRect[1], currentRect[2], width, currentRect[4]);
                    canvas.drawImage(Game.bossBarParts[0], currentRect[1], currentRect[2], 20);
                } else if (total <= 5000) {
                    int width = (val * fullWidth * 2) / total;
                    if (width < 0)
                        width = 0;
                    if (width > fullWidth) {
                        canvas.setClip(0, 0, 600, 360);
                        canvas.drawImage(Game.bossBarParts[0], currentRect[1], currentRect[2], 20);
                        canvas.setClip(currentRect[1], currentRect[2], width - fullWidth, currentRect[4]);
                        canvas.drawImage(Game.bossBarParts[2], currentRect[1], currentRect[2], 20);
                    } else {
                        canvas.setClip(0, 0, 600, 360);
                        canvas.drawImage(Game.bossBarParts[1], currentRect[1], currentRect[2], 20);
                        canvas.setClip(currentRect[1], currentRect[2], width, currentRect[4]);
                        canvas.drawImage(Game.bossBarParts[0], currentRect[1], currentRect[2], 20);
                    }
                } else {
                    int width = (val * fullWidth * 3) / total;
                    if (width < 0)
                        width = 0;
                    if (width > fullWidth * 2) {
                        canvas.setClip(0, 0, 600, 360);
                        canvas.drawImage(Game.bossBarParts[2], currentRect[1], currentRect[2], 20);
                        canvas.setClip(currentRect[1], currentRect[2], width - fullWidth * 2, currentRect[4]);
                        canvas.drawImage(Game.bossBarParts[3], currentRect[1], currentRect[2], 20);
                    } else if (width > fullWidth) {
                        canvas.setClip(0, 0, 600, 360);
                        canvas.drawImage(Game.bossBarParts[0], currentRect[1], currentRect[2], 20);
                        canvas.setClip(currentRect[1], currentRect[2], width - fullWidth, currentRect[4]);
                        canvas.drawImage(Game.bossBarParts[2], currentRect[1], currentRect[2], 20);
                    } else {
                        canvas.setClip(0, 0, 600, 360);
                        canvas.drawImage(Game.bossBarParts[1], currentRect[1], currentRect[2], 20);
                        canvas.setClip(currentRect[1], currentRect[2], width, currentRect[4]);
                        canvas.drawImage(Game.bossBarParts[0], currentRect[1], currentRect[2], 20);
                    }
                }
                // The enemy portrait is clipped to a 50 by 50 box and drawn at its centre.
                currentRect = new int[] {
                    0, 326, 25, 50, 50
                };
                canvas.setClip(currentRect[1], currentRect[2], currentRect[3], currentRect[4]);
                if (Game.portraitAnim >= 0)
                    Game.portraitAnims[Game.portraitAnim].drawLayers(canvas, bar[0], 0, currentRect[3] / 2 + currentRect[1], currentRect[4] / 2 + currentRect[2], false);
                bar[3]--;
            }
        }

        canvas.setClip(0, 0, 600, 360);
        // Combo digits are drawn as symbols at x 350, 380 and 410, followed by symbol 33 at 440.
        // For a combo of 123, the hundreds digit 1 goes at 350, the tens 2 at 380 and the ones 3
        // at 410.
        if (numberValue > 0) {
            int digitBase;
            if (numberStyle == 0)
                digitBase = 12;
            else
                digitBase = 22;
            currentRect = (new int[] {
                -1, 380, 100, 20
            });
            int hundreds = Game.player.comboHits / 100 % 10;
            if (hundreds > 0) {
                Game.drawSymbol(canvas, (byte) 3, hundreds + digitBase, currentRect[1] - 30, currentRect[2]);
                int tens = Game.player.comboHits % 100 / 10 % 10;
                // Once the style has switched to 1, the tens digit next to a hundreds digit uses
                // one symbol lower than the other digits.
                if (numberStyle == 0)
                    Game.drawSymbol(canvas, (byte) 3, tens + digitBase, currentRect[1], currentRect[2]);
                else
                    Game.drawSymbol(canvas, (byte) 3, tens + (digitBase - 1), currentRect[1], currentRect[2]);
            } else {
                int tens = Game.player.comboHits / 10 % 10;
                if (tens > 0)
                    Game.drawSymbol(canvas, (byte) 3, tens + digitBase, currentRect[1], currentRect[2]);
            }
            boolean drawn = Game.drawSymbol(canvas, (byte) 3, digitBase + Game.player.comboHits % 10, currentRect[1] + 30, currentRect[2]);
            Game.drawSymbol(canvas, (byte) 3, 33, currentRect[1] + 60, currentRect[2]);
            // The first set is shown only until its ones digit has been drawn, then the style
            // switches.
            if (drawn && numberStyle == 0)
                numberStyle = 1;
        }
    }

    /**
     * Draws the dialog only while dialogOpen. messageFrame picks the message: 0 comes from the
     * main menu exit confirm and 1 from the pause confirm.
     */
    private static void drawConfirmDialog(Graphics canvas, int messageFrame) {
        if (dialogOpen) {
            AnimationData.drawAtWithFrame(canvas, 2, 1, -1, 0);
            AnimationData.drawAtWithFrame(canvas, 2, 4, messageFrame, 1);
            if (yesTouched)
                AnimationData.drawAtWithFrame(canvas, 2, 2, 1, 0);
            else
                AnimationData.drawAtWithFrame(canvas, 2, 2, 0, 0);
            if (noTouched)
                AnimationData.drawAtWithFrame(canvas, 2, 3, 1, 0);
            else
                AnimationData.drawAtWithFrame(canvas, 2, 3, 0, 0);
        }
    }

    /**
     * Centres a frame exactly on a point by passing a zero-size rect to drawFrameInRect.
     */
    private static void drawFrameSlot(Graphics canvas, int frameId, int centerX, int centerY) {
        drawRect[1] = centerX;
        drawRect[2] = centerY;
        drawRect[3] = 0;
        drawRect[4] = 0;
        drawFrameInRect(canvas, frameId, drawRect);
    }

    /**
     * Restarts the highlight animation of the group render shows for the current main menu row,
     * including the sound-dependent group for row 2.
     */
    public static void restartMenuHighlight() {
        if (mainMenuIndex == 2) {
            if (Game.sound.musicEnabled)
                AnimationData.resetFrame(0, 6);
            else
                AnimationData.resetFrame(0, 10);
        } else {
            AnimationData.resetFrame(0, mainMenuIndex + 4);
        }
    }

    /**
     * Collects the image indices used by one frame table, or by all of them when targetState is
     * -1, that are not loaded yet. It then loads them from the resource "ur". An index used by
     * several parts is listed more than once, and each is still decoded at most once. The pack is
     * read even when nothing is missing.
     */
    private static void collectMissingImages(int targetState) {
        Vector foundIds = new Vector<>();
        for (int state = 0; state < frameTable.length; state++) {
            if (state != targetState && targetState != -1)
                continue;
            short stateFrames[][][] = frameTable[state];
            for (int group = 0; group < stateFrames.length; group++) {
                short stateGroupFrames[][] = stateFrames[group];
                for (int frame = 0; frame < stateGroupFrames.length; frame++) {
                    short frameParts[] = stateGroupFrames[frame];
                    for (int part = 0; part < frameParts.length; part += 3) {
                        short spriteLookupId = frameParts[part];
                        short spriteId = spriteTable[spriteLookupId][0];
                        if (spriteId >= 0 && imageBank[spriteId] == null)
                            foundIds.addElement(new int[] {
                                spriteId
                            });
                    }

                }

            }

        }

        int ids[] = new int[foundIds.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ((int[])foundIds.elementAt(i))[0];

        loadPicInfo("ur", ids);
    }

    /**
     * On release, acts only if a press was recorded. Releasing on yes or no closes the dialog and
     * queues mask 328192 or 131072. Those are the same masks updateState checks for confirm and
     * back, so the choice is handled there on the next update. Releasing elsewhere clears the
     * highlights and keeps the dialog open.
     */
    public static void handleRelease(int x, int y) {
        if (touchPending) {
            touchPending = false;
            if (yesArea == null)
                yesArea = AnimationData.getRect(2, 2);
            if (noArea == null)
                noArea = AnimationData.getRect(2, 3);
            if (dialogOpen) {
                if (Geometry.inRect(yesArea, x, y)) {
                    dialogOpen = false;
                    yesTouched = false;
                    noTouched = false;
                    Game.markInput(328192);
                } else if (Geometry.inRect(noArea, x, y)) {
                    dialogOpen = false;
                    yesTouched = false;
                    noTouched = false;
                    Game.markInput(131072);
                } else {
                    yesTouched = false;
                    noTouched = false;
                }
            }
        }
    }

    /**
     * Draws the touch controls: fixed groups, then pressed faces for the direction and skill
     * buttons.
     */
    public static void drawSkillPanel(Graphics canvas) {
        canvas.setClip(0, 0, 600, 360);
        AnimationData.drawAtWithFrame(canvas, 5, 13, -1, 8);
        AnimationData.drawAtWithFrame(canvas, 5, 16, -1, 8);
        AnimationData.drawAtWithFrame(canvas, 5, 14, -1, 8);
        AnimationData.drawAtWithFrame(canvas, 5, 15, -1, 8);
        if (Game.pressedDirButton == 5)
            AnimationData.drawAtWithFrame(canvas, 5, 8, 1, 1);
        else
            AnimationData.drawAtWithFrame(canvas, 5, 8, 0, 1);
        switch (Game.pressedDirButton) {
        case 1: // '\001'
            AnimationData.drawAtWithFrame(canvas, 5, 4, 0, 1);
            break;

        case 2: // '\002'
            AnimationData.drawAtWithFrame(canvas, 5, 5, 0, 1);
            break;

        case 3: // '\003'
            AnimationData.drawAtWithFrame(canvas, 5, 6, 0, 1);
            break;

        case 4: // '\004'
            AnimationData.drawAtWithFrame(canvas, 5, 7, 0, 1);
            break;

        }
        AnimationData.drawAtWithFrame(canvas, 5, 2, 0, 1);
        canvas.setRgb(Game.bgR, Game.bgG, Game.bgB);
        AnimationData.drawAtWithFrame(canvas, 5, 9, Game.pressedSkillButton != 1 ? 0 : 1, 1);
        AnimationData.drawAtWithFrame(canvas, 5, 10, Game.pressedSkillButton != 2 ? 0 : 1, 1);
        AnimationData.drawAtWithFrame(canvas, 5, 11, Game.pressedSkillButton != 3 ? 0 : 1, 1);
        AnimationData.drawAtWithFrame(canvas, 5, 12, Game.pressedSkillButton != 4 ? 0 : 1, 1);
        if (Game.cooldownImage != null) {
            for (int i = 0; i < Game.skillButtonRects.length; i++)
                if (Game.skillTimers[i] > 0) {
                    spotCenterX = Game.skillButtonRects[i][0] + (Game.skillButtonRects[i][2] >> 1);
                    spotCenterY = Game.skillButtonRects[i][1] + (Game.skillButtonRects[i][3] >> 1);
                    // The cooldown image is clipped from above in proportion to time left. For a
                    // 60-pixel image with a timer of 30 out of a duration of 60, the clip top is
                    // centre + 30 - 30, so only the lower half shows.
                    canvas.setClip((spotCenterX - Game.cooldownImage.getWidth() / 2), (spotCenterY + Game.cooldownImage.getHeight() / 2) - (Game.skillTimers[i] * Game.cooldownImage.getHeight()) / Game.skillDurations[i], Game.cooldownImage.getWidth(), Game.cooldownImage.getHeight());
                    canvas.drawImage(Game.cooldownImage, spotCenterX, spotCenterY, 3);
                    canvas.setClip(0, 0, 600, 360);
                }

        }
    }

    /**
     * Makes the pause panel replay its opening animation the next time it is shown.
     */
    public static void resetMenuFlags() {
        pausePanelOpened = false;
        AnimationData.resetFrame(4, 2);
        AnimationData.resetFrame(4, 3);
    }

    /**
     * Drops every image used by the chosen frame table, or by all tables when targetState is -1.
     * An image shared with another table is dropped too, so that table's parts must be reloaded
     * with collectMissingImages before they are drawn again.
     */
    private static void unloadImages(int targetState) {
        for (int state = 0; state < frameTable.length; state++) {
            if (state != targetState && targetState != -1)
                continue;
            short stateFrames[][][] = frameTable[state];
            for (int group = 0; group < stateFrames.length; group++) {
                short stateGroupFrames[][] = stateFrames[group];
                for (int frame = 0; frame < stateGroupFrames.length; frame++) {
                    short frameParts[] = stateGroupFrames[frame];
                    for (int part = 0; part < frameParts.length; part += 3) {
                        short spriteLookupId = frameParts[part];
                        short spriteId = spriteTable[spriteLookupId][0];
                        if (spriteId >= 0 && imageBank[spriteId] != null)
                            imageBank[spriteId] = null;
                    }

                }

            }

        }

    }

    /**
     * While dragging, the pressed face follows the pointer between yes and no only after a press.
     * Moving off both buttons clears them and sets touchPending, so a later release over a button
     * still counts.
     */
    public static void handleHover(int x, int y) {
        if (yesArea == null)
            yesArea = AnimationData.getRect(2, 2);
        if (noArea == null)
            noArea = AnimationData.getRect(2, 3);
        if (dialogOpen) {
            if (Geometry.inRect(yesArea, x, y)) {
                if (touchPending) {
                    yesTouched = true;
                    noTouched = false;
                }
            } else if (Geometry.inRect(noArea, x, y)) {
                if (touchPending) {
                    noTouched = true;
                    yesTouched = false;
                }
            } else {
                yesTouched = false;
                noTouched = false;
                touchPending = true;
            }
        }
    }

    /**
     * Paints the shop from fixed layout groups in layout 9. Unowned items show their price digits,
     * and owned items show an alternate group. The selected and hovered items get highlight
     * groups, and the coin total is drawn last with the settle digit image.
     */
    public static void drawShop(Graphics canvas) {
        canvas.drawImage(backgroundImage, 300, 180, 3);
        AnimationData.drawAtWithFrame(canvas, 9, 15, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 16, 1, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 17, 0, 1);
        AnimationData.drawAt(canvas, 9, 19);
        AnimationData.drawAtWithFrame(canvas, 9, 20, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 22, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 24, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 54, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 26, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 30, 1, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 28, 2, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 32, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 36, 1, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 34, 2, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 38, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 2, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 1, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 21, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 23, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 25, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 27, 3, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 31, 4, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 29, 5, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 33, 3, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 37, 4, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 35, 5, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 39, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 40, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 41, 0, 1);
        // The highlight group for each selectedItem is not in index order, so item 0 uses group 13
        // and item 3 uses group 14.
        if (selectedItem == 0)
            AnimationData.drawAtWithFrame(canvas, 9, 13, 0, 1);
        else if (selectedItem == 1)
            AnimationData.drawAtWithFrame(canvas, 9, 11, 0, 1);
        else if (selectedItem == 2)
            AnimationData.drawAtWithFrame(canvas, 9, 9, 0, 1);
        else if (selectedItem == 3)
            AnimationData.drawAtWithFrame(canvas, 9, 14, 0, 1);
        else if (selectedItem == 4)
            AnimationData.drawAtWithFrame(canvas, 9, 12, 0, 1);
        else if (selectedItem == 5)
            AnimationData.drawAtWithFrame(canvas, 9, 10, 0, 1);
        if (!Game.owned0) {
            AnimationData.drawAtWithFrame(canvas, 9, 48, 0, 1);
            GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(itemPrices[0]))).toString(), new short[] {
                0, priceBoxes[0][0], priceBoxes[0][1], priceBoxes[0][2], priceBoxes[0][3]
            });
        } else {
            AnimationData.drawAtWithFrame(canvas, 9, 42, 0, 1);
        }
        if (!Game.owned1) {
            AnimationData.drawAtWithFrame(canvas, 9, 50, 0, 1);
            GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(itemPrices[1]))).toString(), new short[] {
                0, priceBoxes[1][0], priceBoxes[1][1], priceBoxes[1][2], priceBoxes[1][3]
            });
        } else {
            AnimationData.drawAtWithFrame(canvas, 9, 44, 0, 1);
        }
        if (!Game.owned2) {
            AnimationData.drawAtWithFrame(canvas, 9, 52, 0, 1);
            GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(itemPrices[2]))).toString(), new short[] {
                0, priceBoxes[2][0], priceBoxes[2][1], priceBoxes[2][2], priceBoxes[2][3]
            });
        } else {
            AnimationData.drawAtWithFrame(canvas, 9, 46, 0, 1);
        }
        if (!Game.owned3) {
            AnimationData.drawAtWithFrame(canvas, 9, 49, 0, 1);
            GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(itemPrices[3]))).toString(), new short[] {
                0, priceBoxes[3][0], priceBoxes[3][1], priceBoxes[3][2], priceBoxes[3][3]
            });
        } else {
            AnimationData.drawAtWithFrame(canvas, 9, 43, 0, 1);
        }
        if (!Game.owned4) {
            AnimationData.drawAtWithFrame(canvas, 9, 51, 0, 1);
            GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(itemPrices[4]))).toString(), new short[] {
                0, priceBoxes[4][0], priceBoxes[4][1], priceBoxes[4][2], priceBoxes[4][3]
            });
        } else {
            AnimationData.drawAtWithFrame(canvas, 9, 45, 0, 1);
        }
        if (!Game.owned5) {
            AnimationData.drawAtWithFrame(canvas, 9, 53, 0, 1);
            GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(itemPrices[5]))).toString(), new short[] {
                0, priceBoxes[5][0], priceBoxes[5][1], priceBoxes[5][2], priceBoxes[5][3]
            });
        } else {
            AnimationData.drawAtWithFrame(canvas, 9, 47, 0, 1);
        }
        AnimationData.drawAtWithFrame(canvas, 9, 55, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 56, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 58, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 57, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 59, 0, 1);
        AnimationData.drawAtWithFrame(canvas, 9, 60, 0, 1);
        if (Game.owned1)
            AnimationData.drawAtWithFrame(canvas, 9, 64, 0, 1);
        if (Game.owned2)
            AnimationData.drawAtWithFrame(canvas, 9, 65, 0, 1);
        if (Game.owned4)
            AnimationData.drawAtWithFrame(canvas, 9, 63, 0, 1);
        if (Game.owned5)
            AnimationData.drawAtWithFrame(canvas, 9, 62, 0, 1);
        if (hoveredItem == 0)
            AnimationData.drawAtWithFrame(canvas, 9, 66, 0, 1);
        else if (hoveredItem == 1)
            AnimationData.drawAtWithFrame(canvas, 9, 70, 0, 1);
        else if (hoveredItem == 2)
            AnimationData.drawAtWithFrame(canvas, 9, 67, 0, 1);
        else if (hoveredItem == 3)
            AnimationData.drawAtWithFrame(canvas, 9, 71, 0, 1);
        else if (hoveredItem == 4)
            AnimationData.drawAtWithFrame(canvas, 9, 68, 0, 1);
        else if (hoveredItem == 5)
            AnimationData.drawAtWithFrame(canvas, 9, 69, 0, 1);
        GameMath.drawDigitsSmall(canvas, settleImage, (new StringBuilder(String.valueOf(Game.coins))).toString(), new short[] {
            0, coinBox[0], coinBox[1], coinBox[2], coinBox[3]
        });
    }

    /**
     * Extracts the table field, bits 16 to 23, of a packed frame id.
     */
    private static int stateOf(int frameId) {
        return (frameId >> 16) & 255;
    }

    // uf: image bank size, spriteTable, frameTable; each frame's part rects (as drawn in screenRect) go to frameCache
    public static void loadFrameInfo(String resourceName) {
        try {
            DataInputStream dis = Game.openStream(resourceName);
            // Reading order: image count, sprite count, then each sprite as a byte length followed
            // by that many shorts, then the nested table, group and frame counts. Each frame is a
            // part count followed by three shorts per part. spriteTable must be complete before
            // the rects are computed.
            imageBank = new Picture[dis.readShort()];
            spriteTable = new short[dis.readShort()][];
            for (int i = 0; i < spriteTable.length; i++) {
                spriteTable[i] = new short[dis.readByte()];
                for (int k = 0; k < spriteTable[i].length; k++)
                    spriteTable[i][k] = dis.readShort();
            }
            frameTable = new short[dis.readShort()][][][];
            frameCache = new Hashtable();
            for (int state = 0; state < frameTable.length; state++) {
                frameTable[state] = new short[dis.readShort()][][];
                for (int group = 0; group < frameTable[state].length; group++) {
                    frameTable[state][group] = new short[dis.readShort()][];
                    for (int frame = 0; frame < frameTable[state][group].length; frame++) {
                        short parts[] = new short[dis.readShort() * 3];
                        int rects[][] = new int[parts.length / 3][];
                        for (int k = 0; k < parts.length; k++)
                            parts[k] = dis.readShort();
                        for (int k = 0; k < rects.length; k++) {
                            short sprite[] = spriteTable[parts[k * 3]];
                            // A part's rect puts its centre at screen centre plus its offset. For
                            // an offset x of 10 and a width of 40, the left edge is 300 + 10 - 20
                            // = 290.
                            rects[k] = new int[] {
                                sprite[0], screenRect[1] + (screenRect[3] >> 1) + parts[k * 3 + 1] - (sprite[3] >> 1),
                                screenRect[2] + (screenRect[4] >> 1) + parts[k * 3 + 2] - (sprite[4] >> 1), sprite[3], sprite[4]
                            };
                        }
                        frameTable[state][group][frame] = parts;
                        frameCache.put(String.valueOf(packFrameId(state, group, frame)), rects);
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("readFrameInfo()");
        }
    }

    /**
     * Loads the images for frame tables 0 and 1, which the story and main menu frames use.
     */
    public static void loadMenuImages() {
        collectMissingImages(0);
        collectMissingImages(1);
    }

    /**
     * Outside a dialog, a touch on the close button queues the back mask 131072, which closes the
     * help or about overlay in updateState.
     */
    public static void handleCloseTouch(int x, int y) {
        if (exitButtonRect == null)
            exitButtonRect = AnimationData.getRect(3, 5);
        if (!dialogOpen && Geometry.inRect(exitButtonRect, x, y))
            Game.markInput(131072);
    }

    /**
     * Extracts the group field, bits 8 to 15, of a packed frame id.
     */
    private static int groupOf(int frameId) {
        return (frameId >> 8) & 255;
    }

    public static void unloadMenuImages() {
        unloadImages(0);
        unloadImages(1);
    }

    /**
     * Handles a press in the shop. The first tap on an item selects it, and a tap on the selected
     * item buys it if it is not owned and the coins cover itemPrices at that index. The dismiss
     * and close buttons and the buy-button hover are checked after the item buttons, whatever was
     * hit there. The method returns early once an owned item is tapped again.
     */
    public static void handleShopPress(int x, int y) {
        if (Geometry.inRect(itemButtons[0], x, y)) {
            if (selectedItem == 0) {
                if (Game.owned0)
                    return;
                if (Game.coins >= itemPrices[0]) {
                    Game.coins -= itemPrices[0];
                    // Item 0 also marks every tool in Game.ownedTools as owned.
                    Game.owned0 = true;
                    for (int i = 0; i < Game.ownedTools.length; i++)
                        Game.ownedTools[i] = true;

                    Game.saveState();
                    Game.refreshStats();
                } else {
                    Game.showMessage("\u5F53\u524D\u91D1\u5E01\u4E0D\u8DB3\u8D2D\u4E70\u6B64\u9053\u5177,\u8BF7\u5148\u5145\u503C\u91D1\u5E01");
                }
            } else {
                selectedItem = 0;
            }
        } else if (Geometry.inRect(itemButtons[1], x, y)) {
            if (selectedItem == 1) {
                if (Game.owned1)
                    return;
                if (Game.coins >= itemPrices[1]) {
                    Game.coins -= itemPrices[1];
                    Game.owned1 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    Game.showMessage("\u5F53\u524D\u91D1\u5E01\u4E0D\u8DB3\u8D2D\u4E70\u6B64\u9053\u5177,\u8BF7\u5148\u5145\u503C\u91D1\u5E01");
                }
            } else {
                selectedItem = 1;
            }
        } else if (Geometry.inRect(itemButtons[2], x, y)) {
            if (selectedItem == 2) {
                if (Game.owned2)
                    return;
                if (Game.coins >= itemPrices[2]) {
                    Game.coins -= itemPrices[2];
                    Game.owned2 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    Game.showMessage("\u5F53\u524D\u91D1\u5E01\u4E0D\u8DB3\u8D2D\u4E70\u6B64\u9053\u5177,\u8BF7\u5148\u5145\u503C\u91D1\u5E01");
                }
            } else {
                selectedItem = 2;
            }
        } else if (Geometry.inRect(itemButtons[3], x, y)) {
            if (selectedItem == 3) {
                if (Game.owned3)
                    return;
                if (Game.coins >= itemPrices[3]) {
                    Game.coins -= itemPrices[3];
                    Game.owned3 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    Game.showMessage("\u5F53\u524D\u91D1\u5E01\u4E0D\u8DB3\u8D2D\u4E70\u6B64\u9053\u5177,\u8BF7\u5148\u5145\u503C\u91D1\u5E01");
                }
            } else {
                selectedItem = 3;
            }
        } else if (Geometry.inRect(itemButtons[4], x, y)) {
            if (selectedItem == 4) {
                if (Game.owned4)
                    return;
                if (Game.coins >= itemPrices[4]) {
                    Game.coins -= itemPrices[4];
                    Game.owned4 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    Game.showMessage("\u5F53\u524D\u91D1\u5E01\u4E0D\u8DB3\u8D2D\u4E70\u6B64\u9053\u5177,\u8BF7\u5148\u5145\u503C\u91D1\u5E01");
                }
            } else {
                selectedItem = 4;
            }
        } else if (Geometry.inRect(itemButtons[5], x, y)) {
            if (selectedItem == 5) {
                if (Game.owned5)
                    return;
                if (Game.coins >= itemPrices[5]) {
                    Game.coins -= itemPrices[5];
                    Game.owned5 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    Game.showMessage("\u5F53\u524D\u91D1\u5E01\u4E0D\u8DB3\u8D2D\u4E70\u6B64\u9053\u5177,\u8BF7\u5148\u5145\u503C\u91D1\u5E01");
                }
            } else {
                selectedItem = 5;
            }
        }
        if (Geometry.inRect(dismissButton, x, y))
            Game.shopOpen = false;
        if (Geometry.inRect(closeButton, x, y))
            closeShop();
        // Sets the hover for the buy buttons with the same rules as handleShopHover, and otherwise
        // clears it to -1.
        if (Geometry.inRect(buyButtons[0], x, y)) {
            if (!Game.owned5) {
                hoveredItem = 0;
                return;
            }
        } else if (Geometry.inRect(buyButtons[1], x, y)) {
            if (!Game.owned4) {
                hoveredItem = 1;
                return;
            }
        } else if (Geometry.inRect(buyButtons[2], x, y)) {
            if (!Game.owned1) {
                hoveredItem = 2;
                return;
            }
        } else if (Geometry.inRect(buyButtons[3], x, y)) {
            if (!Game.owned2) {
                hoveredItem = 3;
                return;
            }
        } else if (Geometry.inRect(buyButtons[4], x, y)) {
            hoveredItem = 4;
            return;
        } else if (Geometry.inRect(buyButtons[5], x, y)) {
            hoveredItem = 5;
            return;
        }
        hoveredItem = -1;
    }

    /**
     * Loads the images for frame tables 2 and 7.
     */
    public static void loadGroupsB() {
        collectMissingImages(2);
        collectMissingImages(7);
    }

    /**
     * Buys through the six buy buttons and clears the hover first. Buttons 0 to 3 set owned5,
     * owned4, owned1 and owned2 and charge itemPrices[0] to [3], skipping flags already set.
     * Buttons 4 and 5 add one potion or one elixir each time and save the counters instead of the
     * state. If the coins fall short, the shop is closed.
     */
    public static void handleShopPurchase(int x, int y) {
        hoveredItem = -1;
        if (Geometry.inRect(buyButtons[0], x, y)) {
            if (!Game.owned5) {
                if (Game.coins >= itemPrices[0]) {
                    Game.coins -= itemPrices[0];
                    Game.owned5 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    closeShop();
                }
            }
        } else if (Geometry.inRect(buyButtons[1], x, y)) {
            if (!Game.owned4) {
                if (Game.coins >= itemPrices[1]) {
                    Game.coins -= itemPrices[1];
                    Game.owned4 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    closeShop();
                }
            }
        } else if (Geometry.inRect(buyButtons[2], x, y)) {
            if (!Game.owned1) {
                if (Game.coins >= itemPrices[2]) {
                    Game.coins -= itemPrices[2];
                    Game.owned1 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    closeShop();
                }
            }
        } else if (Geometry.inRect(buyButtons[3], x, y)) {
            if (!Game.owned2) {
                if (Game.coins >= itemPrices[3]) {
                    Game.coins -= itemPrices[3];
                    Game.owned2 = true;
                    Game.saveState();
                    Game.refreshStats();
                } else {
                    closeShop();
                }
            }
        } else if (Geometry.inRect(buyButtons[4], x, y)) {
            if (Game.coins >= itemPrices[4]) {
                Game.coins -= itemPrices[4];
                Game.potionCount++;
                Game.refreshStats();
                Game.saveCounters();
            } else {
                closeShop();
            }
        } else if (Geometry.inRect(buyButtons[5], x, y)) {
            if (Game.coins >= itemPrices[5]) {
                Game.coins -= itemPrices[5];
                Game.elixirCount++;
                Game.refreshStats();
                Game.saveCounters();
            } else {
                closeShop();
            }
        }
    }

    /**
     * Looks up the cached part rects of a packed frame id. The result is null for an id
     * loadFrameInfo did not cache.
     */
    private static int[][] getPartRects(int frameId) {
        return (int[][])frameCache.get(String.valueOf(frameId));
    }

    public static void unloadGroupsB() {
        unloadImages(2);
        unloadImages(7);
    }

    /**
     * Sets hoveredItem to the buy button under the point. Buttons 0 to 3 count only while their
     * item is unowned, and buttons 4 and 5 always count. Any other point gives -1.
     */
    public static void handleShopHover(int x, int y) {
        if (Geometry.inRect(buyButtons[0], x, y)) {
            if (!Game.owned5) {
                hoveredItem = 0;
                return;
            }
        } else if (Geometry.inRect(buyButtons[1], x, y)) {
            if (!Game.owned4) {
                hoveredItem = 1;
                return;
            }
        } else if (Geometry.inRect(buyButtons[2], x, y)) {
            if (!Game.owned1) {
                hoveredItem = 2;
                return;
            }
        } else if (Geometry.inRect(buyButtons[3], x, y)) {
            if (!Game.owned2) {
                hoveredItem = 3;
                return;
            }
        } else if (Geometry.inRect(buyButtons[4], x, y)) {
            hoveredItem = 4;
            return;
        } else if (Geometry.inRect(buyButtons[5], x, y)) {
            hoveredItem = 5;
            return;
        }
        hoveredItem = -1;
    }

    /**
     * Number of frames in a group, used to end or wrap slide animations.
     */
    private static int getFrameCount(int state, int group) {
        return frameTable[state][group].length;
    }

    /**
     * Loads the images for frame tables 3 to 6.
     */
    public static void loadGroupsC() {
        collectMissingImages(3);
        collectMissingImages(4);
        collectMissingImages(5);
        collectMissingImages(6);
    }

    public static void unloadGroupsC() {
        unloadImages(3);
        unloadImages(4);
        unloadImages(5);
        unloadImages(6);
    }

    /**
     * Fetches the shop's rectangles from layout 9. The buy buttons share groups 66 to 71 with the
     * hover highlights drawShop paints, and the item buttons share groups 32 to 37. selectedItem
     * restarts at 0 each time.
     */
    public static void loadShopResources() {
        backgroundImage = Geometry.loadImage("bg", true);
        coinBox = AnimationData.getRect(9, 18);
        priceBoxes = (new short[][] {
            AnimationData.getRect(9, 8), AnimationData.getRect(9, 7), AnimationData.getRect(9, 6), AnimationData.getRect(9, 5), AnimationData.getRect(9, 4), AnimationData.getRect(9, 3)
        });
        selectedItem = 0;
        itemButtons = (new short[][] {
            AnimationData.getRect(9, 32), AnimationData.getRect(9, 36), AnimationData.getRect(9, 34), AnimationData.getRect(9, 33), AnimationData.getRect(9, 37), AnimationData.getRect(9, 35)
        });
        buyButtons = (new short[][] {
            AnimationData.getRect(9, 66), AnimationData.getRect(9, 70), AnimationData.getRect(9, 67), AnimationData.getRect(9, 71), AnimationData.getRect(9, 68), AnimationData.getRect(9, 69)
        });
        dismissButton = AnimationData.getRect(9, 54);
        closeButton = AnimationData.getRect(9, 19);
        settleImage = Geometry.loadImage("jiesuan", true);
        settleImageAlt = Geometry.loadImage("jiesuan", true);
    }

    /**
     * Releases the shop background's pixels and clears the reference. A second call does nothing.
     */
    public static void releaseShopBackground() {
        if (backgroundImage != null) {
            backgroundImage.recycle();
            backgroundImage = null;
        }
    }

    /**
     * True once the overlay has reached the end of its fade: 255 for mode 0 or 0 for mode 1.
     */
    private static boolean isFadeDone() {
        return fadeOutMode == 0 && overlayAlpha == 255 || fadeOutMode == 1 && overlayAlpha == 0;
    }

    /**
     * Calls Game.closeShop with 1 only when Game.sound exists.
     */
    private static void closeShop() {
        if (Game.sound != null)
            Game.closeShop((byte) 1);
    }
}
