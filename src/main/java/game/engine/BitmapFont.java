/*
 * Draws text as a group of sprites, one for each visible character, taken from frames of a font
 * texture. loadFont reads the font description from XML and sets up the texture and glyph metrics.
 * setText, setTextFromResource or layoutText then measure each line, resize the sprite group to
 * the glyph count and place every glyph by alignment, line and inline colour codes. glyphIndex
 * maps each character to a frame through the font's code table.
 */
package game.engine;

import android.util.Log;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BitmapFont extends SpriteGroup
{
	private String fontPath = null;
	private char[] glyphChars = null;
	private int lineHeight = 0;
	private boolean fixedWidth = true;
	private int alignment = 0;
	
	/**
	 * Characters in frame order: a character's position in this string is its texture frame index.
	 */
	private String codeTable = null;
	
	/**
	 * Glyph advance in pixels for each frame; null for fixed-width fonts, which advance by
	 * frameWidth.
	 */
	private int[] glyphWidths = null;
	
	/**
	 * Measured pixel width of each line, reused between layouts and grown as needed.
	 */
	private int[] lineWidths = new int[64];
	private float[] baseColor = {1, 1, 1, 1};
	private float[] currentColor = {1, 1, 1, 1};
	private char[] codeBuffer = new char[32];
	
	public BitmapFont()
	{
		
	}
	
	public void setAlignment(int align)
	{
		this.alignment = align;
	}
		
	public void loadFont(String fontFile, int loadFlags)
	{
		Document doc = EngineUtils.parseXml(fontFile);
		
		NodeList data = doc.getDocumentElement().getChildNodes();
		
		if (data.getLength() == 0) {Log.e("engine", "Text not loaded:"+fontFile); return;}
		
		// first element child is the font description
		Node node = null;
		// Skips whitespace and other non-element nodes; if none is an element, loading stops after
		// logging an error.
		for (int n=0; n<data.getLength(); n++)
		{
			node = data.item(n);
			if (!(node instanceof Element)) continue;
			else break;
		}
		if (!(node instanceof Element)) node = null;
		
		if (node == null) {Log.e("engine", "Text not loaded (font isn't element):"+fontFile); return;}	
		
		Element root = (Element)node;

		this.fixedWidth = true;
		if (root.getAttribute("widths").length() != 0) {
			// The widths attribute is read as a list of integers through parseColors.
			this.glyphWidths = EngineUtils.parseColors(root.getAttribute("widths"), false);
			this.fixedWidth = false;
		}
		
		this.codeTable = root.getAttribute("codetable");
		
		int sizeX = Integer.parseInt(root.getAttribute("sizex"));
		int sizeY = Integer.parseInt(root.getAttribute("sizey"));
		int total = Integer.parseInt(root.getAttribute("frames_total"));
		int perline = Integer.parseInt(root.getAttribute("frames_per_line"));
		boolean unpremult = root.getAttribute("unpremult_alpha").length() != 0 && root.getAttribute("unpremult_alpha").equals("true") ? true : false;
		int tex = RenderContext.resources.loadTexture(root.getAttribute("pic"), unpremult, loadFlags, 1.0f, null);
		this.lineHeight = Integer.parseInt(root.getAttribute("line_height"));
		// Frame size, frame count and frames per line describe the glyph grid in the texture.
		setTexture(tex, total, perline, sizeX, sizeY);
	}
	
	public void setText(String str)
	{
		if (str.length() == 0) layoutText(null, 0, true);
		
		char[] temp = new char[str.length()];
		str.getChars(0, str.length(), temp, 0);
		layoutText(temp, str.length(), true);
	}
	
	public void layoutText(char[] chars, int charCount, boolean submit)
	{	
		int count = 0;
		
		// A charCount of -1 means the whole array is laid out.
		if (charCount == -1) charCount = chars.length;
				
		int lineWidth = 0;
		int maxWidth = 0;
		int line = 0;
		
		// measure the width of every line
		for (int n=0; n<charCount; n++)
		{
			switch(chars[n])
			{
				case '^':
					// skip the ^AARRGGBB colour code
					n += 8;
					break;
				case '\n':
					lineWidth = 0;
					line++;
					if (line >= this.lineWidths.length) this.lineWidths = Arrays.copyOf(this.lineWidths, line*2);
					continue;
				case '\t':
					continue;
				default:
					count++;
					
					if (this.fixedWidth) {
						lineWidth += this.frameWidth;
						
					} else {
						lineWidth += this.glyphWidths[glyphIndex(chars[n])];
					}
					
					if (lineWidth > maxWidth) maxWidth = lineWidth;
					
					// lineWidths grows at each line break, so every line has an entry.
					this.lineWidths[line] = lineWidth;
			}
		}
				
		// Resizes the sprite group only when the visible glyph count has changed; the second pass
		// writes exactly that many sprites.
		if (submit && this.count != count) allocate(count);
		
		// Each layout starts from baseColor. A colour code stays in effect for the rest of the
		// text, across lines.
		for (int n=0; n<4; n++) {currentColor[n] = baseColor[n];}
		int n2 = 0;
		
		line = 0;
		
		// current x position
		int ac = 0;
		// set when the next line needs its alignment offset
		int padded = 1;
		
		int widthOffset = 0;
				
		for (int n=0; n<charCount; n++)
		{
			if (padded != 0)
			{
				padded = 0;
				// Alignment 0 starts a line at x 0, 1 centres it on x 0 and 2 ends it at x 0. For
				// example, a 120-pixel line under alignment 1 starts at -60.
				switch (this.alignment)
				{
					case 0:
						ac = 0;
						break;
					case 1:
						ac = -this.lineWidths[line]/2;
						break;
					case 2:
						ac = -this.lineWidths[line];
						break;
				}
			}
			
			switch (chars[n])
			{
				// A tab advances three frame widths here but adds nothing to the measured line
				// width.
				case '\t':
					ac += this.frameWidth*3;
					break;
				case '^':
					
					
					// The 8 hex digits after ^ are read as AARRGGBB and stored in RGBA order. For
					// example, ^FF00FF00 gives red 0, green 1, blue 0 and alpha 1.
					long value = Long.parseLong(String.copyValueOf(chars, n+1, 8), 16);
							
							currentColor[0] = ((value>>16)&0xFF)/255.0f;
							currentColor[1] = ((value>>8)&0xFF)/255.0f;
							currentColor[2] = ((value>>0)&0xFF)/255.0f;
							currentColor[3] = ((value>>24)&0xFF)/255.0f;

					n += 8;
					
					break;
				case '\n':
					line++;
					padded = 1;
					break;
				default:

					int glyph = glyphIndex(chars[n]);
					
					// center narrow glyphs inside their frame
					widthOffset = 0;
					if (!this.fixedWidth) {
						// For example, frameWidth 16 and glyph width 10 give an offset of -3.
						widthOffset = -(int)Math.round(((float)this.frameWidth-(float)glyphWidths[glyph])/2.0f);
					}
					
					this.xs[n2] = (float) ac + widthOffset;
					// Lines step downward by lineHeight, starting at y 0.
					this.ys[n2] = this.lineHeight * line;
					this.frames[n2] = glyph;
					this.widths[n2] = 1;
					this.heights[n2] = 1;
					this.angles[n2] = 0;
					this.colors[n2*4+0] = currentColor[0];
					this.colors[n2*4+1] = currentColor[1];
					this.colors[n2*4+2] = currentColor[2];
					this.colors[n2*4+3] = currentColor[3];
					this.alive[n2] = true;
					if (this.fixedWidth)
					{
						ac += this.frameWidth;
					}
					else
					{
						ac += this.glyphWidths[glyph];
					}
					n2++;
			}
		}
		
		if (submit) this.draw(true, true, true);
	}
	
	private int glyphIndex(char chr)
	{
		for (int i=0; i<this.codeTable.length(); i++)
		{
			if (this.codeTable.charAt(i) == chr) return i;
		}
		
		// Characters missing from the code table fall back to frame 0.
		return 0;
	}
	
	public void setTextFromResource(int resource)
	{
		// Lays out the characters that GameUtils.toChars writes into the shared 32-char buffer,
		// using the count it returns.
		int charCount = GameUtils.toChars(resource, this.codeBuffer);
		layoutText(this.codeBuffer, charCount, true);
	}
	
}
