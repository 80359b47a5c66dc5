package app.anim;

import gd.android.display.FontWrapper;

public final class UiLayout {
    public static final FontWrapper smallTile = FontWrapper.create(0, 8);
    public static final FontWrapper emptyTile = FontWrapper.create(0, 0);
    public static final FontWrapper largeTile = FontWrapper.create(64, 16);

    public static final int smallTileMax = UiLayout.smallTile.getHeight() - 1;
    public static final int smallMetric = UiLayout.smallTile.stringWidth("宽");
    public static final int emptyTileMax = UiLayout.emptyTile.getHeight() - 1;
    public static final int emptyMetric = UiLayout.emptyTile.stringWidth("宽");
    public static final int largeTileMax = UiLayout.largeTile.getHeight() - 1;
    public static final int largeMetric = UiLayout.largeTile.stringWidth("宽");

    private static final int smallBaseline = UiLayout.smallTile.getBaseline();
    public static final int offsetX = UiLayout.smallBaseline - (UiLayout.smallTileMax >> 1);

    public static final String[] menuLabels = new String[]{"初入江湖", "再征沙场", "关于", "帮助", "卸甲归田"};
}
