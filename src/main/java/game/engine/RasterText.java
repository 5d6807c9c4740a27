package game.engine;

import android.content.res.AssetManager;
import android.graphics.Point;

/**
 * Text is rendered into an offscreen bitmap shown through a SpritePool entry; while the sprite id
 * is -1, setters only keep their value.
 */
public class RasterText {
	
	// Propriedades visuais
	public boolean visible = true;
	private float x = 0;
	private float y = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int fillColor = 0;
	private int strokeColor = 0;
	private int layer = -1;
	private float scale = 1.0f;
	private OffscreenCanvas bitmapFont = null;
	private TextRenderer layout = new TextRenderer();
	private int padding = 0;
	private boolean built = false;
	
	/**
	 * Carrega a fonte a ser animada
	 * @param fontPath Caminho da fonte
	 * @param am Gerenciador de assets aberto
	 */
	public void load(String fontPath, AssetManager am) {
		// The offscreen canvas is kept across reloads.
		if (bitmapFont == null) {
			bitmapFont = new OffscreenCanvas();
		}
		layout.loadTypeface(fontPath, am);
		layout.setTarget(bitmapFont);
	}
	
	public void unloadFont() {
		bitmapFont.release();
	}
	
	/**
	 * Define os parametros iniciais
	 * @param fontSize Tamanho da fonte
	 * @param alignment Alinhamento
	 * @param charAlignment Alinhamento dos caracteres
	 */
	public void setLayout(float fontSize, int alignment, int charAlignment) {
		layout.setAlignment(charAlignment);
		layout.setDefaultColor(alignment);
		layout.setTextSize2(fontSize);
	}
	
	public void setAlignment(int alignment) {
		layout.setDefaultColor(alignment);
	}
	
	public void setLineSpacing(int margin) {
		layout.setMaxWidth(margin);
	}
	
	/**
	 * Configura estilo do texto
	 * @param shadowDx Deslocamento horizontal da sombra
	 * @param shadowDy Deslocamento vertical da sombra
	 * @param shadowRadius Raio da sombra
	 * @param gradientColors Cores do degrade
	 * @param gradientStops Posicoes do degrade
	 */
	public void setStyle(int shadowDx, int shadowDy, float shadowRadius, int[] gradientColors, float[] gradientStops) {
		layout.setShadow(shadowDx, shadowDy, shadowRadius);
		layout.setGradient(gradientColors, gradientStops);
	}

	/**
	 * Define texto a ser animado
	 * @param text Texto a ser desenhado
	 */
	public void setText(String text) {
		setTextAndBuild(text, true);
	}
	
	public void setTextAndBuild(String text, boolean finalizeNow) {
		// Caso nao haja texto para exibir, libera a area utilizada
		Point out = new Point(0, 0);
		layout.setText(text);
		// Empty text frees the bitmap but keeps the previously measured size.
		if (text.length() == 0) {
			bitmapFont.release();
		} else {
			padding = layout.measure(out);
			// Outline on both sides: 100 by 20 with outline 2 becomes 104 by 24.
			out.x += layout.outlineWidth2*2;
			out.y += layout.outlineWidth2*2;
			textWidth = out.x;
			textHeight = out.y;
			built = false;
			// With finalizeNow false, nothing is drawn until build().
			if (finalizeNow) {
				build();
			}
		}
	}
	
	public void build() {
		if (!built) {
			// boxWidth 0 sizes the bitmap to the text; otherwise the limits from setLimits are
			// used.
			if (boxWidth == 0) {
				bitmapFont.resize(textWidth, textHeight, true, 1.0f);
			} else {
				bitmapFont.resize(boxWidth, boxHeight, true, 1.0f);
			}
			// Colors set earlier are written to the pool on every build.
			SpritePool.renderMode[bitmapFont.getSpriteId()] = fillColor;
			SpritePool.blendParam[bitmapFont.getSpriteId()] = strokeColor;
			layoutText();
			bitmapFont.clearCanvas();
			layout.draw();
			bitmapFont.uploadTexture();
			// Further calls do nothing until setText marks the text changed.
			built = true;
		}
	}
	
	/**
	 * Takes effect on the next build after setText.
	 */
	public void setLimits(int width, int height) {
		boxWidth = width;
		boxHeight = height;
	}
	
	public void setFillColor(int color) {
		fillColor = color;
		if (bitmapFont.getSpriteId() != -1)	SpritePool.renderMode[bitmapFont.getSpriteId()] = fillColor;
	}
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		layoutText();
	}
	
	public void setStrokeColor(int color) {
		strokeColor = color;
		if (bitmapFont.getSpriteId() != -1)	SpritePool.blendParam[bitmapFont.getSpriteId()] = strokeColor;
	}
	
	public void setScale(float s) {
		scale = s;
		if (bitmapFont.getSpriteId() != -1)	SpritePool.alpha[bitmapFont.getSpriteId()] = s;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public int getTextureId() {
		return bitmapFont.getSpriteId();
	}
	
	public void setLayer(int layer) {
		this.layer = layer;
		
		if (bitmapFont.getSpriteId() != -1)	SpritePool.setParent(bitmapFont.getSpriteId(), this.layer);
	}
	
	public void clear() {
		bitmapFont.release();
	}
	
	public void show() {
		if (bitmapFont.getSpriteId() != -1 && visible) {
			SpritePool.draw(bitmapFont.getSpriteId());
		}
	}
	
	public float getTextWidth() {
		return layout.getTextSize2();
	}
	
	public int getTextHeight() {
		// Line height is one outline width plus the font spacing.
		return layout.outlineWidth2+(int)layout.getPaint().getFontSpacing();
	}
	
	/**
	 * Posiciona o sprite do texto de acordo com o alinhamento
	 */
	private void layoutText() {
		int spriteId = bitmapFont.getSpriteId();
		// Without a sprite there is nothing to place.
		if (spriteId == -1 ) {
			return;
		}
		layout.offsetY2 = layout.outlineWidth2+padding;
		SpritePool.posY[spriteId] = y-layout.offsetY2;
		SpritePool.setParent(spriteId, layer);
		// Alignment 0, 1, 2 anchors x at the left edge inside the outline, the centre, or the
		// right edge inside it: textWidth 104, outline 2 gives offsets 2, 52, 102.
		switch (layout.getAlignment()) {
			case 0:
				layout.offsetX2 = layout.outlineWidth2;
				SpritePool.posX[spriteId] = x-layout.offsetX2;
				break;
				
			case 1:
				layout.offsetX2 = textWidth/2;
				SpritePool.posX[spriteId] = x-layout.offsetX2;
				break;
				
			case 2:
				layout.offsetX2 = textWidth-layout.outlineWidth2;
				SpritePool.posX[spriteId] = x-layout.offsetX2;
				break;
		}
		layout.refresh();
		// The pivot takes the alignment offset after refresh and is added back to posX.
		SpritePool.pivotX[spriteId] = layout.offsetX2;
		SpritePool.posX[spriteId] += SpritePool.pivotX[spriteId];
		SpritePool.updateVertices(spriteId);
	}
	
	
	/**
	 * Define rotacao do sprite
	 * @param angle Angulo em graus
	 */
	public void setRotation(float angle) {
		int spriteId = bitmapFont.getSpriteId();
		if (spriteId != -1 ) {
			SpritePool.advanceTween(spriteId, angle);
			SpritePool.updateVertices(spriteId);
		}
	}
}
