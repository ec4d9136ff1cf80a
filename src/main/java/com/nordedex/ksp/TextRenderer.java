/*
 * Keeps one colour as shared static state and draws strings in a single small plain system font.
 * The colour set by the style methods is used by every later draw, so callers pick a style before
 * drawing. useDefaultStyle and setNormal both restore white. Text is drawn either centred between
 * two edges or left-aligned, with an optional cut-off at a right edge.
 */
package com.nordedex.ksp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in the small system font, in the colour of the style chosen last.
 */
public final class TextRenderer {
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Shared by every draw call and starts white, as after useDefaultStyle or setNormal.
	 */
	private static int color = 0xFFFFFF;

	public static void useShadowStyle()
	{
		color = 0x000000;
	}

	public static void useDefaultStyle()
	{
		color = 0xFFFFFF;
	}

	public static void setNormal()
	{
		color = 0xFFFFFF;
	}

	public static void setSelected()
	{
		color = 0xFFCC00;
	}

	public static void drawCentered(String text, Graphics g, int left, int y, int right)
	{
		g.setFont(font);
		g.setColor(color);
		// Anchors at the midpoint of the two edges: left 0 and right 176 put the text's centre at
		// x 88.
		g.drawString(text, (left + right) / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawText(String text, Graphics g, int x, int y)
	{
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Left-aligned at x and cut off at right.
	 */
	public static void drawText(String text, Graphics g, int x, int y, int right)
	{
		// Saves the caller's clip so it can be restored afterwards. clipRect only narrows that
		// clip, so the text stays inside both boxes.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		// The box is one font line high and right minus x wide, so a string wider than that is cut
		// at right.
		g.clipRect(x, y, right - x, font.getHeight());
		drawText(text, g, x, y);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
