/*
 * Renders multi-line text onto an OffscreenCanvas with an Android Paint, with a colour for each
 * line, an optional vertical gradient and a soft outline. setText splits the string at \n and \r,
 * strips colour codes and highlight markers from each line, measures the result and squeezes it
 * horizontally when it exceeds maxWidth. measure supplies the size and baseline offset that
 * updateShader uses to fit the gradient to the text. draw needs setTarget first; it paints the
 * outline copies and then the lines through drawLines, using the same font spacing as measure.
 */
package game.engine;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import game.mythdefense.GameController;

public class TextRenderer
{
	/**
	 * Pixel offset added to every drawn line and to the gradient; the first line's baseline sits
	 * at offsetY2.
	 */
	public int offsetX2 = 0;
	public int offsetY2 = 0;
	/**
	 * Outline colour, radius and extra offset, set by setShadow and used in draw; an outlineWidth2
	 * of 0 means no outline.
	 */
	public int outlineColor2 = 0;
	public int outlineWidth2 = 0;
	public float strokeOffset2 = 0;
		
	
	/**
	 * Shared by all instances as the temporary result of measure.
	 */
	private static Point scratchPoint = new Point(0, 0);
	private String text = null;
	private String[] lines = null;
	/**
	 * These arrays run parallel to lines: the colour of each line, whether it is a highlight line
	 * that does not advance y, and whether it ended at \r.
	 */
	private int[] lineColors = null;
	private boolean[] lineHighlight = null;
	private boolean[] lineSoftBreak = null;
	
	private Paint paint = new Paint();
	private OffscreenCanvas target = null;
	private int defaultColor = 0xFFFFFFFF;
	private int alignment = 0;
	
	private int[] gradientColors = null;
	private float[] gradientStops = null;
	
	public static boolean disableWrap = false;
	private int maxWidth = 0;
	
	private Rect textBounds = new Rect();
	private Rect lineBounds = new Rect();
	
	public TextRenderer()
	{
		getPaint().setSubpixelText(false);
		getPaint().setAntiAlias(true);
		getPaint().setTextSize(10.0f);
		getPaint().setTypeface(Typeface.DEFAULT);
		getPaint().setStyle(Paint.Style.FILL);
		getPaint().setTextAlign(Paint.Align.LEFT);
		getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		// Leaves the line arrays empty rather than null, so measure and draw work before any text
		// is set.
		setText("");
	}
		
	public Paint getPaint()
	{
		return this.paint;
	}
	
	public void setShadow(int color, int radius, float offset)
	{
		this.outlineColor2 = color;
		this.outlineWidth2 = radius;
		this.strokeOffset2 = offset;
		invalidate();
	}
	
	public void setGradient(int[] colors, float[] stops)
	{
		this.gradientColors = colors;
		this.gradientStops = stops;
		updateShader();
	}
	
	public void refresh()
	{
		updateShader();
	}
	
	private void updateShader()
	{
		if (this.gradientColors != null)
		{
			int top = measure(scratchPoint);
			// Bounds are relative to the first baseline: the top is minus the top peak, and the
			// bottom is the measured height minus that peak.
			this.textBounds.set(0, -top, scratchPoint.x, scratchPoint.y-top);
			
			// Builds a vertical gradient from the bottom of the text (the first colour) to the
			// top, shifted by offsetX2 and offsetY2.
			getPaint().setShader(new LinearGradient(offsetX2, offsetY2+this.textBounds.bottom, offsetX2, offsetY2+this.textBounds.top, this.gradientColors, this.gradientStops, Shader.TileMode.CLAMP));
		}
		else getPaint().setShader(null);
	}
	
	private void invalidate()
	{
	}
	
	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
		
		// Values other than 0, 1 and 2 are stored but leave the paint's alignment unchanged.
		switch (alignment)
		{
			case 0:
				getPaint().setTextAlign(Paint.Align.LEFT);
			break;
			case 1:
				getPaint().setTextAlign(Paint.Align.CENTER);
				break;
			case 2:
				getPaint().setTextAlign(Paint.Align.RIGHT);
			break;
		}
	}
	
	public int getAlignment()
	{
		return this.alignment;
	}
	public void setText(String text)
	{
		this.text = text;
		if (text == null || text.length() == 0) {
			this.lines = new String[0];
			this.lineColors =  new int[0];
			this.lineHighlight = new boolean[0];
			this.lineSoftBreak = new boolean[0];
		}
		else
		{
			// The first pass counts segments, which is one more than the number of \n and \r
			// breaks; for example, "a\nb\rc" gives 3.
			int count = 1;
			int pos = 0;
			
			int pos3 = 0;
			
			
			while (pos3 != -1)
			{
				pos3 = text.indexOf('\n', pos);
				int pos2 = text.indexOf('\r', pos);
				// \r exists and comes before \n, or there is no \n
				if (pos2 != -1 && ((pos2 < pos3) || (pos3 == -1)))
				{
					pos3 = pos2;
				}
				if (pos3 != -1)
				{
					pos = pos3+1;
					count++;
				}
			}
			
			this.lines = new String[count];
			this.lineColors = new int[this.lines.length];
			this.lineHighlight = new boolean[this.lines.length];
			this.lineSoftBreak = new boolean[this.lines.length];
			
			this.lineColors[0] = this.defaultColor;
			
			if (this.lines.length > 0)
			{
				pos = 0;
				int pos2 = 0;
				int pos4 = 0;
				
				for (int i=0; pos2!=-1; i++)
				{
					// a line may start with a ^AARRGGBB colour code
					int pos5 = text.indexOf('^', pos);
					// A ^ counts as a colour code only at the very start of a line. Its 8 hex
					// digits are read as an AARRGGBB colour int.
					if (pos5 == pos)
					{
						this.lineColors[i] = (int)(Long.parseLong(text.substring(pos+1, pos+9), 16));
						pos += 9;
					} else {
						this.lineColors[i] = this.defaultColor;
					}
					
					pos4 = text.indexOf('\n', pos);
					
					pos2 = text.indexOf('\r', pos);
					// Whichever of \r or \n comes first ends the line, and a \r break marks the
					// line as a soft break.
					if (pos2 != -1 && ((pos2 < pos4) || (pos4 == -1))) {
						this.lineSoftBreak[i] = true;
						pos4 = pos2;}
					else {
						this.lineSoftBreak[i] = false;
						pos2 = pos4;
						}
					
					if (pos2 != -1)
					{
						// An empty segment becomes a single space, so it still measures and draws
						// as a line.
						if (pos2 <= pos) this.lines[i] = " ";
						else this.lines[i] = text.substring(pos, pos2);
						
						pos = pos2+1;

					} else if (pos != text.length()) {
						this.lines[i] = text.substring(pos, text.length());
					} else {
						this.lines[i] = " ";
					}
					
					// Highlight mode, the last line included
					if (this.lines[i].indexOf('~', 0) != -1)
					{
						this.lineHighlight[i] = true;
						this.lines[i] = this.lines[i].length() > 1 ? this.lines[i].substring(1, this.lines[i].length()-1) : "";
					} else {
						this.lineHighlight[i] = false;
					}
				}
				
			}	else {
				this.lines[0] = text;}
		}
		
		// Measures at scale 1 so an earlier squeeze does not affect the new result; the outline
		// adds its radius on both sides.
		setTextScaleX(1.0f);
		measure(scratchPoint);
		scratchPoint.x += this.outlineWidth2*2;
		
		// squeeze the text horizontally to fit the maximum width
		if (this.maxWidth != 0)
		{
			if (scratchPoint.x > this.maxWidth)
			{
				// For example, maxWidth 200 and a measured width of 250 give a scale of 0.784,
				// which keeps a 2% margin below the limit.
				float amount = (float)this.maxWidth/scratchPoint.x*0.98f;
				setTextScaleX(amount);
			}
		}
		
		this.updateShader();
		
		invalidate();
	}
		
	public void setTextSize(float size)
	{
		getPaint().setTextSize(size);
	}
	
	public float getTextSize()
	{
		return getPaint().getTextSize();
	}
	
	public void setTextScaleX(float scale)
	{
		getPaint().setTextScaleX(scale);
	}
	
	public void setTypeface(Typeface typeface)
	{
		getPaint().setTypeface(typeface);
	}
	public void loadTypeface(String asset, AssetManager assetman)
	{
		Typeface tf;

		if (asset.length() > 0)
		{
			if (assetman == null)
			{
				assetman = GameController.activity.getAssets();
			}
			
			try
			{
				tf = Typeface.createFromAsset(assetman, asset);
			}
			catch (Exception e) {
				// A missing or unreadable asset falls back to the DroidSansFallback family.
				tf = Typeface.create("DroidSansFallback", Typeface.NORMAL);
			}
		} else {
			tf = Typeface.create("DroidSansFallback", Typeface.NORMAL);
		}
		
		if (tf != null)
		{
			setTypeface(tf);
		}
	}
	
	public void setDefaultColor(int color)
	{
		this.defaultColor = color;
	}
	
	public int measure(Point point)
	{
		return measure(point, true);
	}
	
	public int measure(Point point, boolean issueHeight)
	{
		if (point == null) return 0;
		
		int height = 0;
		int width = 0;
		
		// Each line after the first adds the font spacing; the first line adds its own glyph
		// height when issueHeight is set.
		int lineHeight = (int)(getPaint().getFontSpacing());
		
		int topPeak = 0;
		
		// Width of one space, added back for each leading and trailing space.
		float[] spaceWidths = new float[1];
		getPaint().getTextWidths(" ", spaceWidths);
		
		for (int i=0; i<this.lines.length; i++)
		{
			getPaint().getTextBounds(lines[i], 0, lines[i].length(), lineBounds);
			if (i == 0 && issueHeight) {
				height += lineBounds.height();
			} else {
			height += lineHeight;}
			
			// find first line and measure distance
			if (i == 0) {
				
				// The returned value is the distance from the first baseline up to the top of its
				// glyphs.
				topPeak = -lineBounds.top;
			
			}
			
			int startSpaces = 0;
			int endSpaces = 0;
			
			if (lines[i].length() > 0)
			{
				for (int n=0; n<lines[i].length(); n++)
				{
					if (lines[i].charAt(n) == ' ') startSpaces++;
					else break;
					
				}
				
				for (int n=lines[i].length()-1; n>=0; n--)
				{
					if (lines[i].charAt(n) == ' ') endSpaces++;
					else break;
				}
				
			}
			
			// text bounds ignore leading and trailing spaces
			int width2 = lineBounds.width()+(int)((startSpaces+endSpaces)*spaceWidths[0]);

			if (width2 > width) width = width2;
		}
		
		point.x = width;
		point.y = height;
		return topPeak;
	}
	
	public void setTarget(OffscreenCanvas target)
	{
		this.target = target;
	}
		
	public void draw()
	{
		if (this.outlineWidth2 != 0)
		{
			// spread the outline alpha over all the offset copies
			int color = (this.outlineColor2>>24)&0xFF;
			// For example, alpha 255 and radius 2 give 63 for each of the 25 copies drawn on the 5
			// by 5 offset grid.
			color = (int)(color/(this.outlineWidth2*this.outlineWidth2));
			// The outline copies are drawn in a flat colour; the updateShader call below restores
			// the gradient for the main text.
			getPaint().setShader(null);
			getPaint().setColor((color<<24)+(this.outlineColor2&((1<<24)-1)));
			for (int x=-this.outlineWidth2; x<=this.outlineWidth2; x++)
			{
				for (int y=-this.outlineWidth2; y<=this.outlineWidth2; y++)
				{
					this.drawLines(this.target.getCanvas(), x+this.strokeOffset2, y+this.strokeOffset2, false);
				}
			}
		}
		
		getPaint().setColor(this.defaultColor);
		
		updateShader();

		drawLines(this.target.getCanvas(), 0, 0, true);
	}
	
	private void drawLines(Canvas canvas, float offsetX, float offsetY, boolean doColor)
	{
		int y = 0;
		
		int lineHeight = (int)(getPaint().getFontSpacing());
		
		for (int i=0; i<this.lines.length; i++)
		{
			// Outline passes skip the per-line colours, so every copy keeps the outline colour.
			if (doColor) getPaint().setColor(this.lineColors[i]);
			
			canvas.drawText(this.lines[i], this.offsetX2+offsetX, this.offsetY2+y+offsetY, getPaint());
			
			// A highlight line leaves y unchanged, so the next line is drawn on the same baseline;
			// a soft break adds an extra quarter line.
			if (!this.lineHighlight[i]) y += lineHeight;
			
			if (this.lineSoftBreak[i]) y += lineHeight/4;
		}
	}
	
	public void setMaxWidth(int maxWidth)
	{
		// setText is the only place maxWidth is applied, so it must be set before the text. With
		// disableWrap it stays 0 and no squeezing happens.
		if (disableWrap)
		{
			this.maxWidth = 0;
			return;
		}
		
		this.maxWidth = maxWidth;
	}
}
