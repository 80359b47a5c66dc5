/*
 * Opens a packaged asset as a data stream. GameView must exist first, and IO errors escape
 * unchecked.
 */
package gd.android.asset;

import gd.android.display.GameView;
import lombok.SneakyThrows;

import java.io.DataInputStream;

public final class AssetStreams {
    @SneakyThrows
    public static DataInputStream openAsset(String assetName) {
        return new DataInputStream(GameView.resources.getAssets().open(assetName));
    }
}
