/*
 * Static drawing helpers that turn integer rectangles, packed colors and font flags into Android
 * Canvas calls. Fills, frames, lines and text borrow one of three shared static Paint objects,
 * which each call recolors before drawing, so a Paint returned by the private helpers stays valid
 * only until the next call. Text helpers scale the requested font size by a fixed factor. Bitmap
 * helpers build a fresh filtering Paint per call and wrap any clip in save and restore, so the
 * canvas clip is left as it was.
 */
package com.ixbera.foobar2000;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public final class CanvasWrapper {
	
	/**
	 * Font sizes are multiplied by this before being set on the text paint, so a requested size of
	 * 20 becomes 17.0.
	 */
	private static final double textSizeFactor = 0.85;
	
	private static final Paint m_reusePaintFill = MakePaint(Paint.Style.FILL);
	private static final Paint m_reusePaintStroke = MakePaint(Paint.Style.STROKE);
	private static final Paint m_reusePaintText = MakeTextPaint();

	private static Paint MakePaint(Paint.Style style) {
		Paint p = new Paint();
		p.setStyle(style);
		return p;
	}
	private static Paint MakeTextPaint() {
		Paint p = CanvasWrapper.MakePaint(Paint.Style.FILL);
		p.setTextAlign( Paint.Align.LEFT );
		p.setAntiAlias( true );
		p.setSubpixelText( true );
		return p;
	}
	
	// color is packed with red in the lowest byte, then green, then blue
	private static void setPaintColor(Paint p, int color) {
		// The top byte is never read and alpha is forced to 255, so every color is opaque;
		// 0x00336699 gives red 0x99, green 0x66 and blue 0x33.
		int val_r = color & 0xFF; color >>>= 8;
		int val_g = color & 0xFF; color >>>= 8;
		int val_b = color & 0xFF; color >>>= 8;
		p.setARGB(255, val_r, val_g, val_b);
	}
	
	/**
	 * Width is set on every call because the stroke paint is shared; the one-argument overload
	 * resets it to 1.
	 */
	private static Paint strokePaint(int color, float width) {
		Paint p = m_reusePaintStroke;
		setPaintColor(p, color);
		p.setStrokeWidth(width);
		return p;
	}
	private static Paint strokePaint(int color) {
		return strokePaint(color, 1);
	}
	
	private static Paint fillPaint(int color) {
		Paint p = m_reusePaintFill;
		setPaintColor(p, color);
		return p;
	}
	public static void fillRect(Canvas cv, int left, int top, int right, int bottom, int color) {
		cv.drawRect(new Rect(left, top, right, bottom), fillPaint(color));
	}
	
	public static void drawFrame(Canvas cv, int left, int top, int right, int bottom, int color, float line_width) {
		cv.drawRect(new Rect(left, top, right, bottom), strokePaint(color, line_width));
	}

	public static void drawLine(Canvas cv, int x1, int y1, int x2, int y2, int color, float line_width) {
		cv.drawLine(x1, y1, x2, y2, strokePaint(color, line_width));
	}
	
	public static int drawLabel(Canvas cv, String txt, int x, int y, int fontSize, boolean bold, boolean italic, int color, int clipx, int clipy, int clipcx, int clipcy) {
		
		Paint p = m_reusePaintText;
		setPaintColor(p, color);
		if (bold && italic) p.setTypeface(Typeface.create( Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC ));
		else if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
		else if (italic) p.setTypeface(Typeface.create( Typeface.DEFAULT, Typeface.ITALIC ));
		else p.setTypeface(Typeface.DEFAULT);
		p.setTextSize( (float)(fontSize * textSizeFactor) );
		
		// A negative clip width or height turns clipping off, so callers pass -1 to draw
		// unclipped.
		boolean useClip = (clipcx >= 0 && clipcy >= 0);
		
		if (useClip) {
			cv.save();
			cv.clipRect( new Rect( clipx, clipy, clipx + clipcx, clipy + clipcy) );
		}
		// ascent() is negative, so adding its negation moves the baseline down and makes y the top
		// of the text rather than its baseline.
		final float y_adjust = -p.ascent();
		cv.drawText(txt, x, y + y_adjust, p);
		
		
		if (useClip) cv.restore();
		
		// Returns the drawn width rounded up to whole pixels, the same value measureLabel gives
		// for the same text and style.
		return (int)Math.ceil( p.measureText(txt) );
	}
	public static int measureLabel(String txt, int fontSize, boolean bold, boolean italic) {
		Paint p = m_reusePaintText;
		if (bold && italic) p.setTypeface(Typeface.create( Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC ));
		else if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
		else if (italic) p.setTypeface(Typeface.create( Typeface.DEFAULT, Typeface.ITALIC ));
		else p.setTypeface(Typeface.DEFAULT);
		p.setTextSize( (float)(fontSize * textSizeFactor) );
		return (int)Math.ceil(p.measureText(txt));
	}
	
	public static Bitmap createBitmap(int w, int h) {return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888 );}
	public static Canvas createCanvas(Bitmap bm) {return new Canvas(bm);}
	private static Paint paintForBitmapOp() {
		Paint p = new Paint();
		p.setFilterBitmap( true );
		p.setAntiAlias( true );
		return p;
	}
	/**
	 * Clips to the rectangle at destX, destY of the given size and draws the bitmap unscaled at
	 * the canvas origin, so only the part of the bitmap under that rectangle appears.
	 */
	public static void bitmapToCanvasClipped(Bitmap bm, Canvas c, int destX, int destY, int bmWidth, int bmHeight) {
		Rect srcRect = new Rect(destX, destY, destX + bmWidth, destY + bmHeight);
		Paint p = paintForBitmapOp();
		c.save();
		c.clipRect(srcRect);
		c.drawBitmap(bm, 0, 0, p);
		c.restore();
	}
	public static void drawBitmap(Canvas cv, Bitmap bm, int x, int y, int cx, int cy) {
		// The whole bitmap is scaled into the cx by cy box; any exception from drawing is logged
		// to the console instead of reaching the caller.
		try {
			Rect drawRect = new Rect(x, y, x + cx, y + cy);
			final Rect bmRect = new Rect(0,0, bm.getWidth(), bm.getHeight());
			cv.drawBitmap(bm, bmRect, drawRect, paintForBitmapOp());
		} catch (Exception ex) {
			Utility.consoleOutput("CanvasWrapper: drawBitmap failure");
		}
	}
	public static void drawBitmapClipped(Canvas cv, Bitmap bm, int x, int y, int cx, int cy, int clipx, int clipy, int clipcx, int clipcy) {
		Rect clipRect = new Rect(clipx, clipy, clipx + clipcx, clipy + clipcy);
		cv.save();
		cv.clipRect(clipRect);
		drawBitmap(cv, bm, x, y, cx, cy);
		cv.restore();
	}

}
