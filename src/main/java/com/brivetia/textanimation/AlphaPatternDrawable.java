package com.brivetia.textanimation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A chequerboard of light and grey cells, shown behind colours that may be transparent.
 */
public class AlphaPatternDrawable extends Drawable {

	private final int cellSize;
	private final Paint white = new Paint();
	private final Paint gray = new Paint();

	public AlphaPatternDrawable(int cellSize) {
		// The size is clamped to at least 1 so the loops in draw always advance.
		this.cellSize = Math.max(1, cellSize);
		white.setColor(0xffffffff);
		gray.setColor(0xffcbcbcb);
	}

	/**
	 * Cells alternate by the parity of row plus column, starting white at the top left. The last
	 * row and column are cut at the bounds, so a 50-pixel-wide area with 16-pixel cells ends in a
	 * 2-pixel strip.
	 */
	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		for (int y = b.top, row = 0; y < b.bottom; y += cellSize, row++) {
			for (int x = b.left, col = 0; x < b.right; x += cellSize, col++) {
				canvas.drawRect(x, y, Math.min(x + cellSize, b.right), Math.min(y + cellSize, b.bottom), (row + col) % 2 == 0 ? white : gray);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		// Both paints are fully opaque, so the pattern covers whatever lies behind it.
		return PixelFormat.OPAQUE;
	}
}
