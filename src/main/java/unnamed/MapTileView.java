/*
 * A sprite drawing one rectangle of a sheet image, described by two packed ints read at load;
 * paintAt moves the tile view to the given point and draws it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapTileView extends AnimatedSprite {
	TileSheetView tileSheet;

	public final void paintAt(Graphics graphics, int x, int y) {
		TileSheetView sheet;
		if ((sheet = this.tileSheet) == null) {
			return;
		} else {
			sheet.setOffset(x, y);
			sheet.paint(graphics);
		}
	}

	/**
	 * Copies share the tile view; it is positioned afresh on every paint.
	 */
	public final void copyFrom(AnimatedSprite other) {
		super.copyFrom(other);
		if (other instanceof MapTileView) {
			this.tileSheet = ((MapTileView) other).tileSheet;
		}
	}

	public final void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		int[] packed;
		// A pair of -1 values means no tile, leaving tileSheet null so paintAt draws nothing.
		if ((packed = (int[]) ResourceTable.readArray(stream, 2, 1)) != null
				&& packed.length == 2 && (packed[0] != -1 || packed[1] != -1)) {
			// packed[0] holds an 8-bit sheet id and 12-bit x and y, so 0x03010020 gives sheet 3, x
			// 16, y 32; packed[1] holds 3 rotation bits and 11-bit width and height.
			int sheetId = packed[0] >>> 24;
			int srcX = packed[0] >> 12 & 4095;
			int srcY = packed[0] & 4095;
			int rotation = packed[1] >> 22 & 7;
			int width = packed[1] >> 11 & 2047;
			int height = packed[1] & 2047;
			ImageResource image = (ImageResource) ResourceTable
					.getCurrent().getEntry(0, sheetId);
			// The size is set even when the sheet image is missing.
			this.setSize(width, height);
			if (image != null) {
				this.tileSheet = new TileSheetView();
				this.tileSheet.setup(image, srcX, srcY, width, height, 1, 1);
				this.tileSheet.rotation = rotation;
			}
		}
	}
}
