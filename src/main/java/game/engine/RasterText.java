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
	private OffscreenCanvas canvas = null;
	private TextRenderer renderer = new TextRenderer();
	private int padding = 0;
	private boolean built = false;
	
	/**
	 * Carrega a fonte a ser animada
	 * @param fontPath Caminho da fonte
	 * @param am Gerenciador de assets aberto
	 */
	public void load(String fontPath, AssetManager am) {
		// The offscreen canvas is kept across reloads.
		if (canvas == null) {
			canvas = new OffscreenCanvas();
		}
		renderer.loadTypeface(fontPath, am);
		renderer.setTarget(canvas);
	}
	
	public void unloadFont() {
		canvas.release();
	}
	
	/**
	 * Define os parametros iniciais
	 * @param fontSize Tamanho da fonte
	 * @param color Cor do texto
	 * @param alignment Alinhamento
	 */
	public void setLayout(float fontSize, int color, int alignment) {
		renderer.setAlignment(alignment);
		renderer.setDefaultColor(color);
		renderer.setTextSize(fontSize);
	}
	
	public void setColor(int color) {
		renderer.setDefaultColor(color);
	}
	
	public void setMaxWidth(int maxWidth) {
		renderer.setMaxWidth(maxWidth);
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
		renderer.setShadow(shadowDx, shadowDy, shadowRadius);
		renderer.setGradient(gradientColors, gradientStops);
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
		renderer.setText(text);
		// Empty text frees the bitmap but keeps the previously measured size.
		if (text.length() == 0) {
			canvas.release();
		} else {
			padding = renderer.measure(out);
			// Outline on both sides: 100 by 20 with outline 2 becomes 104 by 24.
			out.x += renderer.outlineWidth2*2;
			out.y += renderer.outlineWidth2*2;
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
				canvas.resize(textWidth, textHeight, true, 1.0f);
			} else {
				canvas.resize(boxWidth, boxHeight, true, 1.0f);
			}
			// Colors set earlier are written to the pool on every build.
			SpritePool.renderMode[canvas.getSpriteId()] = fillColor;
			SpritePool.blendParam[canvas.getSpriteId()] = strokeColor;
			layoutText();
			canvas.clearCanvas();
			renderer.draw();
			canvas.uploadTexture();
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
		if (canvas.getSpriteId() != -1)	SpritePool.renderMode[canvas.getSpriteId()] = fillColor;
	}
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		layoutText();
	}
	
	public void setStrokeColor(int color) {
		strokeColor = color;
		if (canvas.getSpriteId() != -1)	SpritePool.blendParam[canvas.getSpriteId()] = strokeColor;
	}
	
	public void setScale(float s) {
		scale = s;
		if (canvas.getSpriteId() != -1)	SpritePool.alpha[canvas.getSpriteId()] = s;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public int getTextureId() {
		return canvas.getSpriteId();
	}
	
	public void setLayer(int layer) {
		this.layer = layer;
		
		if (canvas.getSpriteId() != -1)	SpritePool.setParent(canvas.getSpriteId(), this.layer);
	}
	
	public void clear() {
		canvas.release();
	}
	
	public void show() {
		if (canvas.getSpriteId() != -1 && visible) {
			SpritePool.draw(canvas.getSpriteId());
		}
	}
	
	public float getTextSize() {
		return renderer.getTextSize();
	}
	
	public int getTextHeight() {
		// Line height is one outline width plus the font spacing.
		return renderer.outlineWidth2+(int)renderer.getPaint().getFontSpacing();
	}
	
	/**
	 * Posiciona o sprite do texto de acordo com o alinhamento
	 */
	private void layoutText() {
		int spriteId = canvas.getSpriteId();
		// Without a sprite there is nothing to place.
		if (spriteId == -1 ) {
			return;
		}
		renderer.offsetY2 = renderer.outlineWidth2+padding;
		SpritePool.posY[spriteId] = y-renderer.offsetY2;
		SpritePool.setParent(spriteId, layer);
		// Alignment 0, 1, 2 anchors x at the left edge inside the outline, the centre, or the
		// right edge inside it: textWidth 104, outline 2 gives offsets 2, 52, 102.
		switch (renderer.getAlignment()) {
			case 0:
				renderer.offsetX2 = renderer.outlineWidth2;
				SpritePool.posX[spriteId] = x-renderer.offsetX2;
				break;
				
			case 1:
				renderer.offsetX2 = textWidth/2;
				SpritePool.posX[spriteId] = x-renderer.offsetX2;
				break;
				
			case 2:
				renderer.offsetX2 = textWidth-renderer.outlineWidth2;
				SpritePool.posX[spriteId] = x-renderer.offsetX2;
				break;
		}
		renderer.refresh();
		// The pivot takes the alignment offset after refresh and is added back to posX.
		SpritePool.pivotX[spriteId] = renderer.offsetX2;
		SpritePool.posX[spriteId] += SpritePool.pivotX[spriteId];
		SpritePool.updateVertices(spriteId);
	}
	
	
	/**
	 * Define rotacao do sprite
	 * @param angle Angulo em graus
	 */
	public void setRotation(float angle) {
		int spriteId = canvas.getSpriteId();
		if (spriteId != -1 ) {
			SpritePool.advanceTween(spriteId, angle);
			SpritePool.updateVertices(spriteId);
		}
	}
}
