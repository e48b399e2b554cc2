/*
 * Holds the settings of one placed animation: its files, type, size as a percent of the video,
 * show and away times, on-screen position in pixels and percent, flip flags, and an optional list
 * of move points with tick times. The position setters turn percent values into pixels against a
 * video width or height passed in, and the percent getters do the reverse. Move points are added
 * first, then prepareTMove spreads tick times across them from startTMove to endTMove.
 * setTextAnimationData copies text styling in and marks the animation as a title, and clone builds
 * a copy through the setters.
 */
package com.brivetia.component;

import com.brivetia.textanimation.TextAnimationData;

import java.util.Vector;

public class AniParams {
	
	String aniPackage; // the ani package name
	String aniKeywords; 
	
	String aniName;
	String aniFileName = "";
	String aniIcoFileName = "";
	String aniType;
	int numFrames;
	int percentWidth;
	int percentHeight;
	public long showTime;
	/**
	 * Starts at -1 until setAwayTime is called; showXP and showYP below start at -1 the same way.
	 */
	public long awayTime=-1;
	float showX,showY;
	float showXP=-1,showYP=-1;
	String text; // may hold title text
	int frameRate;
	boolean flung = false;
	int timeOut = 0;
	/**
	 * Both move times start at -1, and UnTMove puts the start time back to -1.
	 */
	int startTMove =-1;
	int endTMove =-1;
	boolean isTMoved = false;
	public boolean isFlippedVertically = false;
	public boolean isFlippedHorizontally = false;
	
	/**
	 * Step in percent points that setPercentBy adds to or takes from both size values.
	 */
	private static final int enlargeBy = 2;
	public Vector<tmovePoint> tmovePoints;
	TextAnimationData textAnimationData;
	String textAnimationDataString;
	String pngName;
	
	/**
	 * A move point can hold a pixel position, a percent position and a tick time; which of these
	 * get filled depends on the constructor used, and the rest keep the float or int default of 0.
	 */
	public class tmovePoint{
		public float tmovePosX;
		public float tmovePosY;
		public float tmovePosXP;
		public float tmovePosYP;
		public int tmoveTickTime;
		
		/**
		 * Keeps the percent values and derives pixels from them, e.g. tx=50 with w=1920 gives
		 * tmovePosX=960.
		 */
		public tmovePoint(float tx, float ty, int tt, int w, int h){
			tmoveTickTime = tt;
			this.tmovePosXP = tx;
			this.tmovePosYP = ty;
			this.tmovePosX = tmovePosXP * w/100;
			this.tmovePosY = tmovePosYP * h/100;
		}
		
		/**
		 * Percent and tick only; the pixel fields stay 0.
		 */
		public tmovePoint(float tx, float ty, int tt)
		{
			tmoveTickTime = tt;
			this.tmovePosXP = tx;
			this.tmovePosYP = ty;
		}
		
		/**
		 * Pixel position only; the tick time stays 0 until prepareTMove assigns one.
		 */
		public tmovePoint(float tx,float ty){
			this.tmovePosX = tx;
			this.tmovePosY = ty;
		}
		
	}
	
	public void addTPoint(float tx, float ty){
		tmovePoint p = new tmovePoint(tx,ty);
		tmovePoints.add(p);
	}
	
	/**
	 * Used for points read with their tick time already known, so no pixel values are derived.
	 */
	public void addTPointFromXML(float tx, float ty, int tz){
		tmovePoint p = new tmovePoint(tx,ty,tz);
		tmovePoints.add(p);
	}
	
	public void addTPoint(float tx, float ty, int tz, int w, int h){
		tmovePoint p = new tmovePoint(tx,ty,tz,w,h);
		tmovePoints.add(p);
	}
	
	public AniParams(){
		tmovePoints = new Vector<tmovePoint>();
		textAnimationData = new TextAnimationData();
		textAnimationDataString="";
		pngName = "";
	}
	
	public void setShowTime(long ps1)
	{
		showTime = ps1;
	}
	
	/**
	 * The long field is widened to float on return; getAwayTime does the same.
	 */
	public float getShowTime()
	{
		return showTime;
	}
	
	public void setAwayTime(long ps2)
	{
		awayTime = ps2;
	}
	
	public float getAwayTime()
	{
		return awayTime;
	}
	
	/**
	 * With in_percent set, psx is a percent of vidWidth, e.g. 25 with 1280 gives 320; otherwise it
	 * is stored as pixels.
	 */
	protected void setShowX(float psx, int vidWidth, boolean in_percent)
	{
		if(!in_percent)
			showX = psx;
		else
			showX = (psx*vidWidth)/100;
	}
	
	public float getShowX()
	{
		return showX;
	}
	
	/**
	 * Inverse of the percent branch of setShowX, e.g. 320 with 1280 gives 25; the division is in
	 * float, so a vidWidth of 0 yields infinity or NaN rather than an exception.
	 */
	public float getShowXInPercent(float px, int vidWidth){
		return (px *100)/vidWidth;
	}
	
	protected void setShowY(float psy, int vidHeight, boolean in_percent)
	{		
		if(!in_percent)
			showY = psy;
		else
			showY = (psy*vidHeight)/100;
	}
	
	public float getShowY()
	{
		return showY;
	}
	
	public float getShowYInPercent(float py, int vidHeight){
		return (py *100)/vidHeight;
	}

	
	public void setShowXP(float psx)
	{
		showXP = psx;
	}
	
	public float getShowXP()
	{
		return showXP;
	}
	
	public void setShowYP(float psy)
	{
		showYP = psy;
	}
	
	public float getShowYP()
	{
		return showYP;
	}
	
	/**
	 * Sets both coordinates with the same pixel-or-percent rule as setShowX and setShowY.
	 */
	public void setLocStart(float x, float y, int vidWidth, int vidHeight, boolean in_percent){
		if(!in_percent)
		{
			showX = x;
			showY = y;
		}
		else
		{
			this.showX = (x*vidWidth)/100; 
			this.showY = (y*vidHeight)/100; 
		}
	}
	
	public void setAniFileName(String p_ani_file_name)
	{
		aniFileName = p_ani_file_name;
	}
	
	public String getAniFileName()
	{
		return aniFileName;
	}
	
	public void setAniIcoFileName(String p_ani_ico_file_name)
	{
		aniIcoFileName = p_ani_ico_file_name;
	}
	
	public String getAniIcoFileName()
	{
		return aniIcoFileName;
	}
	
	public void setAniName(String p_ani_name)
	{
		aniName = p_ani_name;	
	}
	
	public String getAniName()
	{
		return aniName;
	}
	
	public void setAniType(String p_ani_type)
	{
		aniType = p_ani_type;
	}
	
	public String getAniType()
	{
		return aniType;
	}
	
	public void setText(String p_text)  {
		text = p_text;
	}
	
	public String getText(){
		return text;
	}
	
	public void setNumFrames(int pframes){
		numFrames=pframes;
	}
	
	public int getNumFrames(){
		return numFrames;
	}
	
	public void setPercentWidth(int ppwidth){
		percentWidth = ppwidth;
	}
	
	public int getPercentWidth(){
		return percentWidth;
	}
	
	public void setPercentHeight(int ppheight){
		percentHeight = ppheight;
	}
	
	public int getPercentHeight(){
		return percentHeight;
	}
	
	/**
	 * Growing has no upper bound; shrinking only happens when both values stay above 0 afterwards,
	 * e.g. 3 and 10 become 1 and 8, while 2 and 10 are left as they are.
	 */
	public void setPercentBy(boolean up){
		if(up){
			this.setPercentHeight(this.percentHeight + enlargeBy);
			this.setPercentWidth(this.percentWidth + enlargeBy);
		}
		else{
			//limit check
			if((this.percentHeight - enlargeBy) > 0 && (this.percentWidth - enlargeBy) > 0){
				this.setPercentHeight(this.percentHeight - enlargeBy);
				this.setPercentWidth(this.percentWidth - enlargeBy);
			}
		}
	}
	
	public void setFrameRate(int pfr){
		frameRate = pfr;
	}

	public int getFrameRate(){
		return frameRate;
	}

	public void setTimeOut(int tmot){
		timeOut = tmot;
	}
	
	public int getTimeOut(){
		return timeOut;
	}
	
	public void setAniKeywords(String p_ani_keywords){
		aniKeywords = p_ani_keywords;
	}
	
	public String getAniKeywords(){
		return aniKeywords;
	}
	
	public void setAniPackage(String p_ani_package){
		aniPackage = p_ani_package;
	}
	
	public String getAniPackage(){
		return aniPackage;
	}
	
	public float getTMoveXInPercent(float px, int vidWidth){
		return (px *100)/vidWidth;
	}
	
	public float getTMoveYInPercent(float py, int vidHeight){
		return (py *100)/vidHeight;
	}
	
	public void setFlung(boolean pf){
		flung = pf;
	}
	
	public boolean getFlung(){
		return flung;
	}
	
	public void setStartTMoveTime(int psm){
		startTMove = psm;
	}
	
	protected int getStartTMoveTime(){
		return startTMove;
	}
	
	
	public void setEndTMoveTime(int pem){
		endTMove = pem;
	}
	
	public int getEndTMoveTime(){
		return endTMove;
	}
	
	public void setPNGName(String pn){
		pngName=pn;
	}
	
	public String getPNGName(){
		return pngName;
	}
	
	public void setTMoved(boolean ptm){
		isTMoved = ptm;
	}
	
	public boolean getTMoved(){
		return isTMoved;
	}
	
	/**
	 * Only the start time and the flag are cleared; endTMove and the move points are kept.
	 */
	public void UnTMove(){
		this.setStartTMoveTime(-1);
		this.setTMoved(false);
	}
	/**
	 * Fields are copied into this object's own TextAnimationData, so later changes to the argument
	 * don't reach it.
	 */
	public void setTextAnimationData(TextAnimationData p_text_ani_data) {
		
		this.textAnimationData.setText(p_text_ani_data.getText());
		this.textAnimationData.setForeColor(p_text_ani_data.getForeColor());
		this.textAnimationData.setBackColor(p_text_ani_data.getBackColor());
		this.textAnimationData.setFontSize(p_text_ani_data.getFontSize());
		this.textAnimationData.setItalic(p_text_ani_data.isItalic());
		this.textAnimationData.setBold(p_text_ani_data.isBold());
		this.textAnimationData.setUnderline(p_text_ani_data.isUnderline());		
		this.textAnimationData.setEffect(p_text_ani_data.getEffect());
		
		// The text is also kept in the plain text field, so getText matches the title text.
		setText(p_text_ani_data.getText());
		
		// Builds foreColor,backColor,fontSize,italic,bold,underline,effect with no text in it, in
		// that fixed order, so any reader of this string must split it the same way.
		textAnimationDataString = p_text_ani_data.getForeColor() + ",";
		textAnimationDataString += p_text_ani_data.getBackColor() + ",";
		textAnimationDataString += p_text_ani_data.getFontSize() + ",";
		textAnimationDataString += p_text_ani_data.isItalic() + ",";
		textAnimationDataString += p_text_ani_data.isBold() + ",";
		textAnimationDataString += p_text_ani_data.isUnderline() + ",";
		textAnimationDataString += p_text_ani_data.getEffect();
		setAniType("title");
		
		
	}

	public TextAnimationData getTextAnimationData(){
		return this.textAnimationData;
	}
	
	public String getTextAnimationDataString()
	{
		return textAnimationDataString;
	}
	
	/**
	 * The difference is divided as ints before Math.floor, so step is already whole; e.g. start 0,
	 * end 100 and 3 points give step 33 and ticks 0, 33, 100. The last point always gets endTMove
	 * exactly, so a single point lands on endTMove, and an empty list is left untouched.
	 */
	public void prepareTMove(int w, int h)
	{
		int diff = endTMove - startTMove;
		int numPoints=tmovePoints.size();
		if(numPoints != 0)
		{
			double step =Math.floor(diff/numPoints);
			
			for(int points=0;points<numPoints;points++)
			{
				if(points==numPoints-1)
					tmovePoints.get(points).tmoveTickTime = endTMove;
				else
				tmovePoints.get(points).tmoveTickTime = startTMove + (int)(points * step);
			}
		}
	}



/**
 * getAniType is lower-cased here, so aniType must be set before cloning or the call throws a
 * NullPointerException.
 */
@Override
public AniParams clone() {
	AniParams p_aniParam = new AniParams();
	p_aniParam.setAniFileName(getAniFileName());
	p_aniParam.setAniIcoFileName(getAniIcoFileName());
	p_aniParam.setAniName(getAniName());
	p_aniParam.setAniType(getAniType().toLowerCase());
	p_aniParam.setNumFrames(getNumFrames());
	p_aniParam.setPercentWidth(getPercentWidth());
	p_aniParam.setPercentHeight(getPercentHeight());
	p_aniParam.showX = showX;
	p_aniParam.showY = showY;
	p_aniParam.showXP = showXP;
	p_aniParam.showYP = showYP;
	p_aniParam.setShowTime(showTime);
	p_aniParam.setAwayTime(awayTime);
	p_aniParam.setText(getText());
	p_aniParam.setFrameRate(getFrameRate());
	p_aniParam.setTimeOut(getTimeOut());
	p_aniParam.setAniKeywords(getAniKeywords());
	p_aniParam.setAniPackage(getAniPackage());
	p_aniParam.flung = flung;
	p_aniParam.setStartTMoveTime(getStartTMoveTime());
	p_aniParam.setEndTMoveTime(getEndTMoveTime());
	p_aniParam.isTMoved = isTMoved;
	p_aniParam.isFlippedVertically = isFlippedVertically;
	p_aniParam.isFlippedHorizontally = isFlippedHorizontally;
	// The copy starts with an empty move-point list; none of this object's points are carried
	// over.
	p_aniParam.tmovePoints = new Vector<tmovePoint>();
	// The copy gets a TextAnimationData of its own, so a change made through one copy stays out
	// of the other.
	TextAnimationData tad = getTextAnimationData();
	p_aniParam.textAnimationData = new TextAnimationData(tad.getText(), tad.isBold(), tad.isItalic(), tad.isUnderline(), tad.getForeColor(), tad.getBackColor(), tad.getFontSize(), tad.getEffect());
	// The style string and PNG name are Strings, so sharing them between copies can't let one
	// change the other.
	p_aniParam.textAnimationDataString = getTextAnimationDataString();
	p_aniParam.pngName = pngName;
	
	

	return p_aniParam;
}

}
