/*
 * Lists the four text rendering effects, one of which applies none.
 */
package com.brivetia.textanimation;

public enum TextAnimationEffect {
    None, Emboss, Glow, Stroke
}
