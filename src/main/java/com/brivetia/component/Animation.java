/*
 * Holds one animation's catalog entry: its files, name, type, frame count and rate, hold time,
 * size percentages, colours, text and package details. Each getter and setter returns or stores
 * its value unchanged, and the fields are package-private, so classes in this package can read
 * them directly.
 */
package com.brivetia.component;

public class Animation{

	String aniFileName;
	String aniIcoFileName;
	String aniName;
	/**
	 * Kept as given here; AnimatedSprite's setFramePeriod and setTimeOut are the ones that turn
	 * such rates into milliseconds.
	 */
	int frameRate;
	int numframes;
	int timeOut;
	String aniType;
	String aniKeywords;
	String aniPackage;
	String aniPackageFriendlyName;
	int percentwidth, percentheight;
	/**
	 * Colours are kept as raw strings, and nothing here parses or checks them.
	 */
	String foregroundColor, backgroundColor;
	String text;

	
	public String getAniFileName(){
		return aniFileName;
	}
	
	public void setAniFileName(String panifilename){
		aniFileName = panifilename;
	}


	public String getAniIcoFileName(){
		return aniIcoFileName;
	}

	public void setAniIcoFileName(String paniicofilename){
		aniIcoFileName = paniicofilename;
	}

	public String getAniName(){
		return aniName;
	}

	public void setAniName(String paniname){
		aniName = paniname;
	}

	public String getAniType(){
		return aniType;
	}

	public void setAniType(String panitype){
		aniType = panitype;
	}

	public int getNumFrames(){
		return numframes;
	}
	
	public void setNumFrames(int pnumframes){
		numframes = pnumframes;
	}

	public int getPercentWidth(){
		return percentwidth;
	}

	public void setPercentWidth(int ppercentwidth){
		percentwidth = ppercentwidth;
	}

	public int getPercentHeight(){
		return percentheight;
	}

	public void setPercentHeight(int ppercentheight){
		percentheight = ppercentheight;
	}

	/**
	 * Unlike the other accessors these are protected, so only subclasses and classes in this
	 * package can use the text.
	 */
	protected String getText(){
		return this.text;
	}
	
	protected void setText(String ptext){
		this.text = ptext;
	}

	public String getForegroundColor(){
		return foregroundColor;
	}

	public void setForegroundColor(String pforecolor){
		foregroundColor = pforecolor;
	}

	public String getBackgroundColor(){
		return backgroundColor;
	}
	
	public void setBackgroundColor(String pbackcolor){
		backgroundColor = pbackcolor;
	}
	
	public void setFrameRate(int pfr){
		frameRate = pfr;
	}

	public int getFrameRate(){
		return frameRate;
	}

	public void setTimeOut(int tmot){
		this.timeOut = tmot;
	}

	public int getTimeOut(){
		return this.timeOut;
	}
	
	public String getAniKeywords(){
		return this.aniKeywords;
	}
	
	public void setAniKeywords(String panikeywords){
		this.aniKeywords = panikeywords;
	}

	public String getAniPackage(){
		return this.aniPackage;
	}
	
	public void setAniPackage(String panipackage){
		this.aniPackage = panipackage;
	}

	public String getAniPackageFriendlyName(){
		return this.aniPackageFriendlyName;
	}
	
	public void setAniPackageFriendlyName(String panipackagefn){
		this.aniPackageFriendlyName = panipackagefn;
	}
}
