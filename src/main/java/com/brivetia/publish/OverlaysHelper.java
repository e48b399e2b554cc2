/*
 * Composes timed overlay images into full-size transparent frames, one per getNextFrame call,
 * until the timeline passes its length. Parameters are sorted by show time once, and a
 * forward-only cursor adds each one to the active set when it comes due. The active set drops
 * entries whose away time has passed. Every active overlay picks its strip cell and placement from
 * the shared current time, so frames must be requested in order.
 */
package com.brivetia.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brivetia.component.AniParams;
import com.brivetia.textanimation.CustomAnimationDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class OverlaysHelper {
	Overlays overlays = new Overlays();
	AniParams[] sortedParams;
	private int length;
	private int time;
	private int width;
	private int height;
	/**
	 * Starts at -1 so the first getNextFrame call renders time zero.
	 */
	private int timeCursor = -1;
	private int usedParamsCursor = 0;
	private Context appContext;

	public OverlaysHelper(Context appContext, int length, int width, int height, Vector<AniParams> llOverlays) {
		this.appContext = appContext;
		this.length = length;
		this.width = width;
		this.height = height;
		sortedParams = llOverlays.toArray(new AniParams[0]);
		Arrays.sort(sortedParams, new Comparator<AniParams>() {
			@Override
			public int compare(AniParams lhs, AniParams rhs) {
				return Float.compare(lhs.getShowTime(), rhs.getShowTime());
			}
		});
	}
	
	/**
	 * Draws active overlays in list order, so overlays shown later paint over earlier ones.
	 * Returns null once time exceeds length, which ends the sequence; a time equal to length still
	 * renders.
	 */
	public Bitmap getNextFrame() {
		timeCursor++;

		Bitmap frame = null;
		// each frame advances the timeline by 100 ms
		time = AsyncVidUPublisher.OVERLAY_FRAME_DURATION_MS * timeCursor;
		if (time > length) {
			frame = null;
		} else {
			updateOverlays(time);
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frame);
			for (Overlay overlay : overlays) {
				if (overlay.getBitmap() != null) {
					canvas.drawBitmap(overlay.getBitmap(), overlay.getSrcRect(), overlay.getDestRect(), new Paint(Paint.FILTER_BITMAP_FLAG));
				}
			}
		}
		
		return frame;
	}
	
	/**
	 * Because parameters are sorted, the loop stops at the first one not yet due. A parameter
	 * whose away time has already passed when it comes due is skipped for good, for example show
	 * 250 and away 280 with frames at 200 and 300. An away time of -1 means none.
	 */
	private void updateOverlays(long time) {
		overlays.retain(time);
		if (usedParamsCursor < sortedParams.length) {
			while (usedParamsCursor < sortedParams.length && time >= sortedParams[usedParamsCursor].getShowTime()) {
				float awayTime = sortedParams[usedParamsCursor].getAwayTime();
				if (awayTime == -1 || awayTime > time) {
					overlays.add(sortedParams[usedParamsCursor]);
				}
				usedParamsCursor++;
			}
		}
	}
	
	/**
	 * minAwayTime caches the earliest known away time, so retain scans the list only once that
	 * time is reached; -1 means none is known.
	 */
	private class Overlays implements Iterable<Overlay> {
		private List<Overlay> list = new ArrayList<Overlay>();
		private float minAwayTime = -1;
		
		@Override
		public Iterator<Overlay> iterator() {
			return list.iterator();
		}
		
		/**
		 * The scan removes expired entries and recomputes minAwayTime from the ones that remain.
		 */
		public void retain(long time) {
			if (minAwayTime != -1 && !(time < minAwayTime)) {
				minAwayTime = -1;
				List<Overlay> toRemove = new ArrayList<Overlay>();
				for (Overlay overlay : list) {
					float awayTime = overlay.getAniParams().getAwayTime();
					if (awayTime != -1 && time >= awayTime) {
						toRemove.add(overlay);
					} else if (minAwayTime == -1 || awayTime != -1 && awayTime < minAwayTime) {
						minAwayTime = awayTime;
					}
				}
				list.removeAll(toRemove);
			}
		}
		
		public void add(AniParams param) {
			if (minAwayTime == -1 || param.getAwayTime() != -1 && param.getAwayTime() < minAwayTime) {
				minAwayTime = param.getAwayTime();
			}
			list.add(new Overlay(param));
		}
	}
	
	private class Overlay {
		private AniParams aniParams;
		private Bitmap bitmap;
		private int numFrames = 1;
		private boolean noRepeat = false;
		private int loopDuration = 100;
		private int frameDuration = 100;
		private int tMoveCursor=0;
		
		public Overlay(AniParams aniParams) {
			this.aniParams = aniParams;
			if ("title".equals(aniParams.getAniType())) {
				this.bitmap = CustomAnimationDialog.renderImage(aniParams.getTextAnimationData());  
			} else {
				// Loads a horizontal strip of numFrames equal cells from the package folder. A
				// failed decode leaves bitmap null, and getNextFrame then skips the overlay.
				this.bitmap = BitmapFactory.decodeFile(appContext.getExternalFilesDir(null)
						+ File.separator + "packages"
						+ File.separator + aniParams.getAniPackage()
						+ File.separator + aniParams.getAniFileName());
				numFrames = aniParams.getNumFrames();
				frameDuration = aniParams.getFrameRate();
				// A positive timeout adds a hold after each cycle, and a negative one stops on the
				// last cell. For example, 4 frames of 100 ms with timeout 200 give a 600 ms loop.
				loopDuration = frameDuration * numFrames;
				if (aniParams.getTimeOut() > 0) {
					loopDuration += aniParams.getTimeOut();
				}
				noRepeat = aniParams.getTimeOut() < 0;
			}
			if (bitmap != null && (aniParams.isFlippedHorizontally || aniParams.isFlippedVertically)) {
				Bitmap flipped = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas flippedCanvas = new Canvas(flipped);
				int scaleX = 1;
				int scaleY = 1;
				int newCenterX = 0;
				int newCenterY = 0;
				if (aniParams.isFlippedHorizontally) {
					scaleX = -1;
					newCenterX = bitmap.getWidth();
				}
				if (aniParams.isFlippedVertically) {
					scaleY = -1;
					newCenterY = bitmap.getHeight();
				}
				// Scaling by -1 and then translating by the size maps x to width - x, which
				// mirrors the whole strip.
				Matrix m = new Matrix();
				m.setScale(scaleX, scaleY);
				m.postTranslate(newCenterX, newCenterY);
				flippedCanvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
				bitmap = flipped;
			}
		}
		
		/**
		 * Holds the position of the last movement point whose tick time has been reached, without
		 * interpolation. Values are percentages of the output frame: x 25 in a 1280 wide frame
		 * gives 320 px.
		 */
		public RectF getDestRect() {
			float showX, showY;
			if (aniParams.tmovePoints.size()==0){
				showX = aniParams.getShowXP();
				showY = aniParams.getShowYP();
			} else {
				while (tMoveCursor < aniParams.tmovePoints.size() - 1
						&& time >= aniParams.tmovePoints.get(tMoveCursor+1).tmoveTickTime 
						) {  
					tMoveCursor++;
				}

	            AniParams.tmovePoint lastpoint = aniParams.tmovePoints.get(tMoveCursor);				
				showX = lastpoint.tmovePosXP;
				showY = lastpoint.tmovePosYP;
			}
			
			float x = width * showX / 100;
			float y = height * showY / 100;
			float w = aniParams.getPercentWidth() * 1f * width / 100;
			float h = aniParams.getPercentHeight() * 1f * height / 100;
			return  new RectF(x, y, x + w, y + h);
		}

		/**
		 * Source rectangle of the current animation frame within the strip bitmap.
		 */
		public Rect getSrcRect() {
			int swidth = bitmap.getWidth() / numFrames;

			// 1. Calculate which frame to play
			int currentFrame = 0;
			// With the 600 ms loop above, 450 ms after showing gives 450 / 100 = cell 4, which is
			// clamped to cell 3 and held through the timeout.
			int timeRelativeToStart = time - (int)aniParams.showTime;  
			if (numFrames == 1) {
				currentFrame = 0;
			} else if (noRepeat && timeRelativeToStart >= loopDuration) {
				// noRepeat means it won't repeat within time
				// playing the last frame when it ends
				currentFrame = numFrames - 1; 
			} else {
				timeRelativeToStart = timeRelativeToStart % loopDuration;
				currentFrame = timeRelativeToStart / frameDuration;
				if (currentFrame >= numFrames) {
					currentFrame = numFrames - 1;
				}
			}
			
			// 2. flip horizontally if needed
			if (aniParams.isFlippedHorizontally) {
				// The constructor mirrored the whole strip, so the cells are in reverse order and
				// the index is reversed to keep playback order.
				currentFrame = numFrames - currentFrame - 1;
			}
			
			// 3. Find the rect for that frame
			int left = currentFrame * swidth;
			return new Rect(left, 0, left + swidth, bitmap.getHeight());
		}
		
		public AniParams getAniParams() {
			return aniParams;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
	}
}
