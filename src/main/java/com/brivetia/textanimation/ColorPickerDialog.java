/*
 * Builds the colour field as a bitmap once and maps each touch on its view to a field pixel. The
 * touch replaces the current colour with that pixel's RGB, keeps or resets the alpha, and repaints
 * the new colour panel. OK hands the last picked colour to the listener, which is the initial
 * colour if nothing was touched, and Cancel reports without a colour.
 */
package com.brivetia.textanimation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brivetia.R;

/**
 * Picks a colour from a field of hues (across) and brightness (down); the old and new colours
 * show side by side. With keepAlpha the picked colour keeps the old colour's transparency.
 */
public class ColorPickerDialog extends AlertDialog {

	public interface OnColorPickerListener {
		void onOk(ColorPickerDialog dialog, int color);

		void onCancel(ColorPickerDialog dialog);
	}

	/**
	 * One pixel per whole hue degree across, 0 to 359.
	 */
	private static final int FIELD_WIDTH = 360;
	/**
	 * 100 rows of brightness, from full at the top down to 0.01 at the bottom.
	 */
	private static final int FIELD_HEIGHT = 100;

	private int color;

	public ColorPickerDialog(Context context, int initialColor, final boolean keepAlpha, final OnColorPickerListener listener) {
		super(context);
		color = initialColor;
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		final View newColorPanel = layout.findViewById(R.id.new_color_panel);
		newColorPanel.setBackgroundColor(initialColor);

		final Bitmap field = Bitmap.createBitmap(FIELD_WIDTH, FIELD_HEIGHT, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < FIELD_WIDTH; x++) {
			for (int y = 0; y < FIELD_HEIGHT; y++)
				field.setPixel(x, y, Color.HSVToColor(new float[] { x, 1f, 1f - y / (float) FIELD_HEIGHT }));
		}
		final ImageView picker = (ImageView) layout.findViewById(R.id.color_picker_view);
		picker.setImageBitmap(field);
		picker.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touch coordinates are scaled from the view's size to the field and clamped to
				// its edges. The Math.max(1, ...) guards against a zero width before layout. For
				// example, a 720-pixel-wide view touched at 360 maps to column 180, a cyan hue.
				int x = Math.min(FIELD_WIDTH - 1, Math.max(0, (int) (event.getX() * FIELD_WIDTH / Math.max(1, v.getWidth()))));
				int y = Math.min(FIELD_HEIGHT - 1, Math.max(0, (int) (event.getY() * FIELD_HEIGHT / Math.max(1, v.getHeight()))));
				int alpha = keepAlpha ? Color.alpha(color) : 0xff;
				// The field pixel supplies only the RGB; the alpha is either the current colour's
				// or fully opaque.
				color = (field.getPixel(x, y) & 0x00ffffff) | (alpha << 24);
				newColorPanel.setBackgroundColor(color);
				return true;
			}
		});
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(R.string.vidu_dialog_ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onOk(ColorPickerDialog.this, color);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.vidu_dialog_cancel_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel(ColorPickerDialog.this);
			}
		});
	}
}
