/*
 * Holds the text and styling settings for one text animation: the string, bold, italic and
 * underline flags, foreground and background colors, a font size and an effect. Values come in
 * through the full constructor or one at a time through setters, and are read back through
 * matching getters. Implementing Serializable lets a whole instance be written and restored with
 * Java serialization.
 */
package com.brivetia.textanimation;

import java.io.Serializable;

public class TextAnimationData implements Serializable {

    /**
     * Fixed at 1 so instances serialized earlier still load while the field layout stays
     * compatible; changing it makes old data fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String text;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private int fgColor;
    private int bgColor;
    private int fontSize;
    /**
     * Stored as given, so a null passed to the constructor or setEffect is kept and returned by
     * getEffect.
     */
    private TextAnimationEffect effect;

    public TextAnimationData() {
        // The default font size is 4, the fourth of the five sizes in FontSizeDialog; colors are
        // packed ARGB ints, so this foreground is opaque and the background is partly transparent.
        this("", true, true, false, 0xFF0000FF, 0x7c888080, 4, TextAnimationEffect.Emboss );
    }

    /**
     * Assigns each field directly with no range or null checks.
     */
    public TextAnimationData(String text, boolean bold, boolean italic, boolean underline, int foreColor, int backColor, int fontSize, TextAnimationEffect effect) {
        this.text = text;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.fgColor = foreColor;
        this.bgColor = backColor;
        this.fontSize = fontSize;
        this.effect = effect;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setForeColor(int foreColor) {
        this.fgColor = foreColor;
    }

    public void setBackColor(int backColor) {
        this.bgColor = backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setEffect(TextAnimationEffect effect) {
        this.effect = effect;
    }

    public String getText() {
        return this.text;
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public boolean isUnderline() {
        return this.underline;
    }

    public int getForeColor() {
        return this.fgColor;
    }

    public int getBackColor() {
        return this.bgColor;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public TextAnimationEffect getEffect() {
        return this.effect;
    }
}
