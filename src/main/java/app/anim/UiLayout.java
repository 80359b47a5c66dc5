/*
 * Defines shared UI text constants: three fonts, each with a line height (font height minus one)
 * and the width of one reference character. It also holds a baseline offset derived from the small
 * font and the five menu labels in display order.
 */
package app.anim;

import gd.android.display.FontWrapper;

public final class UiLayout {
    public static final FontWrapper smallFont = FontWrapper.create(0, 8);
    public static final FontWrapper mediumFont = FontWrapper.create(0, 0);
    public static final FontWrapper largeFont = FontWrapper.create(64, 16);

    public static final int smallLineHeight = UiLayout.smallFont.getHeight() - 1;
    public static final int smallCharWidth = UiLayout.smallFont.stringWidth("宽");
    public static final int mediumLineHeight = UiLayout.mediumFont.getHeight() - 1;
    public static final int mediumCharWidth = UiLayout.mediumFont.stringWidth("宽");
    public static final int largeLineHeight = UiLayout.largeFont.getHeight() - 1;
    public static final int largeCharWidth = UiLayout.largeFont.stringWidth("宽");

    private static final int smallBaseline = UiLayout.smallFont.getBaseline();
    /**
     * The small font's baseline minus half its line height. For example, baseline 11 with line
     * height 13 gives 11 - 6 = 5.
     */
    public static final int baselineOffset = UiLayout.smallBaseline - (UiLayout.smallLineHeight >> 1);

    public static final String[] menuLabels = new String[]{"初入江湖", "再征沙场", "关于", "帮助", "卸甲归田"};
}
