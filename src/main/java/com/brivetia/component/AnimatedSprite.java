/*
 * Loads one sprite from a horizontal strip of equally wide frames, scales it to a share of the
 * video area, steps through its frames over time and draws the current frame on a canvas.
 * ScaleBitmap has to run before update or drawByPercent, because it sets the scaled bitmap, the
 * frame size and sourceRect that both of them read. Each update call picks the frame from elapsed
 * game time and the time_out mode, moves sourceRect onto that frame and shifts the positions by
 * speed. Unless the sprite is flung, update then snaps xp/yp to a timed move point. drawByPercent
 * draws the frame at xp/yp and outlines it when touched or moved, and handleActionDown sets the
 * touched state from a tap.
 */
package com.brivetia.component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivetia.MainPanel1;

import java.util.Random;
import java.util.Vector;

public class AnimatedSprite{

	/**
	 * Moved by speed in update but never read for drawing; getMidX/getMidY centre on these.
	 */
	protected int x;
	protected int y;
	/**
	 * Pixel position used for drawing, hit tests and the off-screen check; setXP/setYP can derive
	 * it from a percentage.
	 */
	protected int xp;
	protected int yp;
	/**
	 * Share of the video size the sprite covers, in percent; ScaleBitmap rewrites both to match
	 * the scaled result.
	 */
	protected int percent_width;
	protected int percent_height;	
	/**
	 * The scaled frame strip that is drawn; orig_bitmap keeps the unscaled source given to
	 * ScaleBitmap.
	 */
	protected Bitmap bitmap;
	protected Bitmap orig_bitmap;
	/**
	 * Region of bitmap holding the current frame; update moves its left and right edges each call.
	 */
	protected Rect sourceRect;
	protected boolean draw_me = true;
	/**
	 * When can_perish is set, update hides the sprite once gameTime passes born_time + alive_for
	 * milliseconds.
	 */
	protected long born_time = System.currentTimeMillis();
	protected long alive_for;
	protected boolean can_perish = false;
	protected boolean dead = false;
	protected boolean touched = false;
    /**
     * Touch point relative to the sprite's top-left (xp/yp), or -1 when not touched.
     */
    protected int touchX = -1;
    protected int touchY = -1;
	protected int damage;
	protected boolean flung = false;
	/**
	 * 0 loops the frames, a positive value holds the last frame for that many ms before looping,
	 * and a negative value plays once and stops on the last frame.
	 */
	protected int time_out = 0;
	protected boolean flippedVertically = false;
	protected boolean flippedHorizontally = false;
	protected boolean incFrameNumber = true;
	protected int numFrames;
	public Speed speed;

	protected int currentFrame;
	/**
	 * Milliseconds between frames; origFramePeriod lets update and resetFramePeriod restore it
	 * after a hold.
	 */
	protected int framePeriod;
	protected int origFramePeriod;
	/**
	 * Game time of the last frame advance; starting at 0 means the first update advances as soon
	 * as gameTime exceeds framePeriod.
	 */
	protected long frameTicker;

	protected int spriteWidth;
	protected int spriteHeight;
	/**
	 * Shared by all sprites, so each draw sets the colour and style it needs before use.
	 */
	protected static Paint myPaint = new Paint();
	protected static Random r = new Random();
	
	public AnimatedSprite(){}

	/**
	 * The FPS argument is stored unchanged as the period in ms; the bitmap is set later by
	 * ScaleBitmap.
	 */
	public AnimatedSprite(Bitmap bitmap, int FPS, int frameCount, int canvasW, int canvasH, int scaleXpercent, int scaleYpercent, Speed speed, int ptimeout) {

		percent_width = scaleXpercent;
		percent_height = scaleYpercent;

		numFrames = frameCount;
		this.speed = speed;
		currentFrame = 0;
		framePeriod = FPS;
		origFramePeriod = FPS;
		frameTicker = 0l;
		time_out = ptimeout;
	}

	/**
	 * The text_title branch scales by density/2, capped at the full target: with density 3, a
	 * 400x100 image and a 1000x500 target, it gives 600x150, so 60% and 30%. The plain sprite
	 * branch keeps one frame's aspect ratio. For example, an 800x100 strip of 4 frames at 20% of a
	 * width of 1000 gives a 200x100 frame, a height of 20% of 500, and an 800x100 scaled strip. A
	 * numFrames of 0 throws ArithmeticException.
	 */
	public void ScaleBitmap(Bitmap pbitmap, int pwidth, int pheight, boolean full_screen, boolean text_title, float density){

			setOrigBitmap(pbitmap);
			
			if (full_screen || text_title){

				if (text_title){
					
					float imageScale= density/2;

					float scaledW = ( imageScale*pbitmap.getWidth());
					float scaledH = ( imageScale*pbitmap.getHeight());
					
					if(scaledW >= pwidth){
						percent_width = 100;
					}else{
						percent_width = (int)(100 * scaledW / pwidth);
					}

					if(scaledH >= pheight){
						percent_height = 100;
					}else{				
						percent_height = (int)(100 * scaledH / pheight);
					}
					
					bitmap = Bitmap.createScaledBitmap(pbitmap, 
					 				percent_width * pwidth/100,
					 				percent_height * pheight/100, true);
				}else{			
					bitmap = Bitmap.createScaledBitmap(pbitmap, pwidth, pheight, true);
				}			
			}else{

				int aniFrameWidth = pbitmap.getWidth()/numFrames;
				int aniFrameHeight = pbitmap.getHeight();
				
				int bitmap_width;
				int bitmap_height;
				float pratio;
				// keep the frame's aspect ratio, scaling by the larger side
				
				if(aniFrameHeight >= aniFrameWidth){
					pratio = (float)aniFrameWidth/ (float)aniFrameHeight;			
					bitmap_height = (percent_height*pheight)/100;
					bitmap_width = (int)(bitmap_height * pratio);
					
					setSpritePercentHeight(percent_height);
					setSpritePercentWidth((bitmap_width * 100)/pwidth);

				}else{
					pratio = (float)aniFrameHeight / (float)aniFrameWidth;			
					bitmap_width = (percent_width*pwidth) /100;
					bitmap_height = (int)(bitmap_width * pratio);
					
					setSpritePercentWidth(percent_width);
					setSpritePercentHeight(bitmap_height*100/pheight);
				}

        		bitmap = Bitmap.createScaledBitmap(pbitmap, numFrames*bitmap_width,
                 									   	 bitmap_height, true);
			}
			// For non-full-screen images one frame is the strip width divided by numFrames;
			// full-screen images treat the whole target size as the sprite.
			if(!full_screen){						
				spriteWidth = bitmap.getWidth() / numFrames;
				spriteHeight = bitmap.getHeight();
        		sourceRect = new Rect(0, 0, spriteWidth, spriteHeight);
        	}else{
				spriteWidth = pwidth;
				spriteHeight = pheight;
        		sourceRect = new Rect(0, 0, spriteWidth, spriteHeight);				
        	}
	}
	
	/**
	 * Returns a new bitmap of the same size, mirrored top-to-bottom when is_vertical is set and
	 * left-to-right otherwise.
	 */
	public Bitmap flip(Bitmap src, boolean is_vertical) {
	    // create new matrix for transformation
	    Matrix matrix = new Matrix();

	    if(is_vertical){
	    	matrix.preScale(1.0f, -1.0f);	
	    }else{
	    	matrix.preScale(-1.0f, 1.0f);
	    }

	    // return the flipped bitmap
	    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	public void setReverseFlippedVertically(){
		this.flippedVertically = !this.flippedVertically;
	}

	public void setFlippedVertically(boolean fv){
		this.flippedVertically = fv;
	}

	public boolean getFlippedVertically(){
		return this.flippedVertically;
	}

	public void setReverseFlippedHorizontally(){
		this.flippedHorizontally = !this.flippedHorizontally;
	}

	public void setFlippedHorizontally(boolean fh){
		this.flippedHorizontally = fh;
	}

	public boolean getFlippedHorizontally(){
		return this.flippedHorizontally;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	public Bitmap getOrigBitmap(){
		return this.orig_bitmap;
	}

	public void setOrigBitmap(Bitmap pobitmap){
		this.orig_bitmap = pobitmap;
	}

	public Rect getSourceRect() {
		return sourceRect;
	}
	
	public void setSourceRect(Rect sourceRect){
		this.sourceRect = sourceRect;
	}
	
	public int getNumFrames(){
		return numFrames;
	}

	public void setNumFrames(int pnumframes){
		numFrames = pnumframes;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	public int getFramePeriod(){
		return this.framePeriod;
	}

	/**
	 * Takes frames per second and stores the period in ms, e.g. 20 gives 50; 0 throws
	 * ArithmeticException.
	 */
	public void setFramePeriod(int framePeriod){
		this.framePeriod = 1000 / framePeriod;
	}

	public void resetFramePeriod() {
		this.framePeriod = origFramePeriod;
	}	

	public int getTimeOut(){
		return this.time_out;
	}

	public void setTimeOut(int tmot){
		// Converts a rate to ms the same way, e.g. 4 gives 250.
		this.time_out = 1000 / tmot;
	}
	
	public int getSpriteWidth() {
		return spriteWidth;
	}
	public void setSpriteWidth(int spriteWidth){
		this.spriteWidth = spriteWidth;
	}
	public int getSpriteHeight() {
		return spriteHeight;
	}
	public void setSpriteHeight(int spriteHeight){
		this.spriteHeight = spriteHeight;
	}

	public int getSpritePercentWidth() {
		return this.percent_width;
	}
	public void setSpritePercentWidth(int p_percentwidth){
		this.percent_width = p_percentwidth;
	}
	public int getSpritePercentHeight() {
		return this.percent_height;
	}
	public void setSpritePercentHeight(int p_percentheight){
		this.percent_height = p_percentheight;
	}
	
	public int getX() {
		return x;
	}
	public void setX(int x){
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y){
		this.y = y;
	}
	public int getMidX() {
		return x + spriteWidth / 2;
	}
	public int getMidY() {
		return y + spriteHeight / 2;
	}
	public int getXP() {
		return xp;
	}
	/**
	 * In percent mode the value is scaled by the video width, e.g. 25 of 1280 gives 320.
	 */
	public void setXP(int pxp, int vid_width, boolean in_percent){
		if(!in_percent){
			xp = pxp;
		}else{
			xp = pxp * vid_width / 100;
		}
	}
	public int getYP() {
		return yp;
	}
	public void setYP(int pyp, int vid_height, boolean in_percent){
		if(!in_percent){
			yp = pyp;
		}else{
			yp = pyp * vid_height / 100;
		}
	}
	public boolean isTouched() {
		return touched;
	}
	public void setTouched(boolean ptouched, int touchPointX, int touchPointY){
		this.touched = ptouched;


		if (ptouched){
			this.touchX = touchPointX - this.xp;
			this.touchY = touchPointY - this.yp;			
		}else{
			this.touchX = -1;
			this.touchY = -1;
		}
	}

    public int getTouchX()
    {
        return this.touchX;
    }
 
    public int getTouchY()
    {
        return this.touchY;
    }

	public int getDamage() {
		return damage;
	}
	public void setDamage(int pdamage){
		this.damage = pdamage;
	}
	public boolean getDrawMe(){
		return this.draw_me;
	}
	public void setDrawMe(boolean drawme){
		this.draw_me = drawme;
	}
	public boolean getFlung(){
		return this.flung;
	}
	public void setFlung(boolean pf){
		this.flung = pf;
	}

	public boolean getIncFrameNumber(){
		return this.incFrameNumber;
	}

	/**
	 * Also rewinds to frame 0, so turning it back on restarts a play-once animation.
	 */
	public void setIncFrameNumber(boolean pf){
		this.incFrameNumber = pf;
		this.currentFrame = 0;
	}

	public long getAliveFor(){
		return this.alive_for;
	}
	public void setAliveFor(long alivefor){
		this.alive_for = alivefor;
	}
	public long getBornTime(){
		return this.born_time;
	}
	public void setBornTime(long borntime){
		this.born_time = borntime;
	}
	public boolean getCanPerish(){
		return this.can_perish;
	}
	public void setCanPerish(boolean canperish){
		this.can_perish = canperish;
	}
	public boolean getDead(){
		return this.dead;
	}
	public void setDead(boolean pdead){
		this.dead = pdead;
	}

	/**
	 * Advances at most one frame per call, and only when more than framePeriod ms have passed
	 * since frameTicker.
	 */
	public void update(long gameTime, Vector<AniParams.tmovePoint> v, int vidWidth, int vidHeight, int vidTime) {

		if (time_out == 0){
			if (gameTime > frameTicker + framePeriod) {
					frameTicker = gameTime;
					currentFrame++;

				if (currentFrame >= numFrames) {
					currentFrame = 0;
				}
			}
		}else if (time_out > 0){
			
			if(gameTime > frameTicker + framePeriod) {
					frameTicker = gameTime;
					currentFrame +=1;

				// Hold on the last frame: with 4 frames, a period of 100 and a time_out of 1000,
				// frames 0 to 2 last 100 ms and frame 3 lasts 1000 ms; on the wrap to 0 the normal
				// period returns.
				if (currentFrame + 1 == numFrames){
					// set the period time out
					framePeriod = time_out;
				}else if (currentFrame >= numFrames) {
					currentFrame = 0;
					// reset the regular period
					framePeriod = origFramePeriod;
				}
			}
		}else{
			// play once and stay on the last frame
			if(gameTime > frameTicker + framePeriod) {
					frameTicker = gameTime;
					
					if(this.incFrameNumber){
						currentFrame++;	
					}

				// With 3 frames the count goes 1, 2, 3; at 3 incrementing stops and the check
				// below clamps it back to frame 2.
				if (currentFrame >= numFrames) {
					this.incFrameNumber = false;
				}
			}

			if (currentFrame == numFrames)
				currentFrame -= 1;

		}

		if (can_perish) {
			if (gameTime > born_time + alive_for) {
				draw_me = false;
			}
		}

		// The mirrored strip has its frames in reverse order, so the index counts from the right
		// end. For example, with 4 frames of width 50, frame 1 starts at 100. When both
		// percentages are 100, spriteWidth is taken as the whole strip width.
		if (flippedHorizontally){
			if (percent_width == 100 && percent_height == 100){
				sourceRect.left = (numFrames-currentFrame-1) * (spriteWidth/numFrames); // from the end
				sourceRect.right = sourceRect.left + (spriteWidth/numFrames);
			}else{
				sourceRect.left = (numFrames-currentFrame-1) * spriteWidth; // from the end
				sourceRect.right = sourceRect.left + spriteWidth;
			}
		}else if (!flippedVertically){
		if (percent_width == 100 && percent_height == 100){
				sourceRect.left = currentFrame * (spriteWidth/numFrames); // from the start
				sourceRect.right = sourceRect.left + (spriteWidth/numFrames);
			}else{
				sourceRect.left = currentFrame * spriteWidth; // from the start
				sourceRect.right = sourceRect.left + spriteWidth;		
			}	
		}					

		// xp/yp, the drawn position that the off-screen check measures, move by the speed; so do x/y.
		x += this.speed.getXv();
		y += this.speed.getYv(); 

		xp += this.speed.getXv();
		yp += this.speed.getYv(); 

		// For each pair of adjacent move points whose tick times strictly enclose vidTime, xp/yp
		// jump to the earlier point, and later pairs override earlier ones. With fewer than two
		// points nothing changes.
		if (!this.getFlung()) {
			for (int i = 0; i < v.size() - 1 ; i++) {
				if (vidTime > v.get(i).tmoveTickTime && vidTime < v.get(i+1).tmoveTickTime) {
					xp = (int)v.get(i).tmovePosX;
					yp = (int)v.get(i).tmovePosY;
				}
			}
		}
	}

	public void drawByPercent(Canvas canvas, int vidWidth, int vidHeight, 
				int t_move_end_time, boolean being_tmoved){
		// percentage coordinates xp, yp
		
		if (this.draw_me){
			// A flung sprite that is more than one sprite size past any edge is marked hidden and
			// dead, but it is still drawn in this call.
			if (this.flung && (this.yp < -this.spriteHeight || this.yp > this.spriteHeight + vidHeight || 
					this.xp < -this.spriteWidth || this.xp > this.spriteWidth + vidWidth)) {
				this.draw_me = false;
				this.dead = true;			
			}
        	// The frame is drawn at its own size at xp/yp, with no further scaling.
        	Rect destRect = new Rect(this.xp, this.yp, this.xp + this.spriteWidth, this.yp+ this.spriteHeight);
        	if (flippedHorizontally){
        		canvas.drawBitmap(flip(bitmap, false), sourceRect, destRect, null);
        	}else if (flippedVertically){

        	}else{
				canvas.drawBitmap(bitmap, sourceRect, destRect, null);
			}
			if (isTouched()){

				// A t_move_end_time of -1 means no move end time; any other value also adds a "T"
				// label just above the top-left corner.
				if (MainPanel1.tmove_mode || t_move_end_time != -1){

					myPaint.setColor(Color.rgb(255, 255, 0));

					// print 'T' indicating the animation has tmove instructions
					if (t_move_end_time != -1){
				    	myPaint.setTextSize(18);
						myPaint.setStrokeWidth(1f);
						canvas.drawText("T", this.xp, this.yp-2, myPaint);
					}
				}else{
					myPaint.setColor(Color.rgb(255, 255, 255));
				}
				// Because the paint is shared, the stroke style and width are reset before each
				// outline.
				myPaint.setStyle(Paint.Style.STROKE);
				myPaint.setStrokeWidth(5f);
				canvas.drawRect(this.xp, this.yp, this.xp + this.spriteWidth, this.yp+ this.spriteHeight, myPaint);

			}else if (being_tmoved){

				myPaint.setColor(Color.rgb(255, 255, 0));					
				myPaint.setStyle(Paint.Style.STROKE);
				myPaint.setStrokeWidth(5f);
				canvas.drawRect(this.xp, this.yp, this.xp + this.spriteWidth, this.yp+ this.spriteHeight, myPaint);
				
			}

			
		}
	}

	public void handleActionDown(int eventX, int eventY, int objid) {
		// A tap counts as a hit within 5 pixels outside the drawn rectangle; any miss clears the
		// touched state.
		if (eventX >= (this.xp - 5) && eventX <= (this.xp + this.spriteWidth + 5)) {
			if (eventY >= (this.yp - 5) && eventY <= (this.yp + this.spriteHeight + 5)) {
				// touched
				this.setTouched(true, eventX, eventY);

			} else {
				this.setTouched(false, -1, -1);
			}
		} else {
			this.setTouched(false, -1, -1);
		}
	}
}
