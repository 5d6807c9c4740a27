package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Holds up to count sprites as parallel arrays indexed by slot; colors packs four floats per slot,
 * and order lists slots in drawing sequence.
 */
public class SpriteGroup {
	
	// Estado do pool
	public boolean visible = true;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	public float rotation = 0.0f;
	public float x = 0.0f;
	public float y = 0.0f;
	
	// Listas de propriedades por sprite
	// Cada array tem o tamanho maximo de sprites
	public float[] xs = null;
	public float[] ys = null;
	public float[] widths = null;
	public float[] heights = null;
	public float[] angles = null;
	public float[] colors = null;
	public boolean[] alive = null;
	public int[] order = null;
	
	// Definicao da textura
	// O sprite fatia a textura em celulas do mesmo tamanho
	public int[] frames = null;
	protected int frameCount = 1;
	private int cellsPerRow = 1;
	protected float frameWidth = 0.0f;
	protected float frameHeight = 0.0f;
	protected float offsetX = 0.0f;
	protected float offsetY = 0.0f;
	
	// Matriz de transformacao do pool em relacao ao mundo
	protected float[] matrix = new float[16];
	protected int count = 0;
	
	// Informacoes de desenho
	protected int textureId = 0;
	protected int blendMode = 3;
	protected int renderMode = 1;
	protected int filter = 1;
	protected float scaleFactorX = 1.0f;
	protected float scaleFactorY = 1.0f;
	
	// Buffers do programa
	private float[] vertexBuf = null;
	private float[] colorBuf = null;
	private int drawCount = 0;
	
	// Propriedades para tracking de tween
	private int[] tweenIds = new int[4];
	private int angleIndex = -1;
	
	// Buffer para renderizacao acelerada
	protected VertexBuffer mesh = new VertexBuffer();
	private boolean dirty = true;
	private int minSize = 8;
	
	// Estruturas para desenho pela extensao
	// do OpenGL e pelo canvas
	private int[] viewport = new int[4];
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	
	/**
	 * Four tween slots are reserved for the lifetime of the group; setKeyframe and applyTween
	 * index them by component 0 to 3.
	 */
	SpriteGroup() {
		// Obtem slots do linear interpolator
		for (int i=0; i<4; i++)	tweenIds[i] = RenderContext.stage.allocate();
	}
	
	/**
	 * Resizing replaces every per-sprite array, so existing sprite data is lost; count must be set
	 * before the arrays and the mesh are sized from it.
	 */
	protected void allocate(int maxSprites) {
		// Aloca memoria para as propriedades de cada sprite
		count = maxSprites;
		xs = new float[count];
		ys = new float[count];
		widths = new float[count];
		heights = new float[count];
		angles = new float[count];
		colors = new float[count*4];
		frames = new int[count];
		alive = new boolean[count];
		order = new int[count];
		
		// Draw order starts as slot order until a caller rearranges it.
		for (int i=0; i<count; i++)	order[i] = i;
		
		// Aloca memoria para os buffers
		vertexBuf = new float[count*4*2];
		// Per sprite: 8 floats of vertex data (4 corners times x,y), also reused for texture
		// coordinates, and 16 of color (4 corners times RGBA); 10 sprites need 80 and 160.
		colorBuf = new float[count*4*4];
		
		updateMesh();
	}
	
	public int getCount() {
		return count;
	}
	
	public void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	/**
	 * frameWidth and frameHeight first hold the texture size only to derive the scale factors,
	 * then become the cell size. spriteSize is cells per row and must be nonzero.
	 */
	public void setTexture(int textureId, int spriteCount, int spriteSize, int width, int height) {
		this.textureId = textureId;
		this.frameCount = spriteCount;
		this.cellsPerRow = spriteSize;
		frameWidth = RenderContext.resources.getWidth(textureId);
		frameHeight = RenderContext.resources.getHeight(textureId);
		
		// Zero width or height means the full texture size, giving a scale factor of 1.
		if (width == 0) {
			width = RenderContext.resources.getWidth(textureId);
		}
		if (height == 0) {
			height = RenderContext.resources.getHeight(textureId);
		}
		
		// Fraction of the texture covered by the image: 200 of 256 texels gives 0.78125.
		scaleFactorX = width/frameWidth;
		scaleFactorY = height/frameHeight;
		frameWidth = (float)width/cellsPerRow;
		// Rows round up: 10 frames at 4 per row gives 3 rows, so a 300-pixel-high image yields
		// 100-pixel cells.
		frameHeight = (float)height/(((frameCount-1)/cellsPerRow)+1);
	}
	
	public void setRenderMode(int mode) {
		renderMode = mode;
	}
	
	public int getRenderMode() {
		return renderMode;
	}
	
	public void setFilter(int filter) {
		this.filter = filter;
	}
	
	private void updateMesh() {
		switch (RenderContext.renderMode) {
			case 1:
				// Capacity never drops below minSize sprites, so groups of up to 8 get the same
				// buffer size.
				int size = Math.max(minSize, count);
				if (dirty || size > minSize) {
					mesh.allocate(size*4, size*4, size*6, size*4, true);
				}
				break;
		}
	}
	
	public void release() {
		RenderContext.resources.release(textureId);
		// Forces the next updateMesh to reallocate.
		dirty = true;
	}
	
	/**
	 * Only the mesh path uses this matrix; angleIndex, when not -1, adds that SpritePool entry's
	 * position as a parent offset.
	 */
	public void applyTransform() {
		if (renderMode == 1) {
			float aX = x;
			float aY = y;
			if (angleIndex != -1) {
				aX += SpritePool.posX[angleIndex];
				aY += SpritePool.posY[angleIndex];
			}
			TextureMath.loadTransform(matrix, 0, 0, 0, scaleX, scaleY, rotation, aX, aY);
		}
	}
	
	public void draw(boolean updateVertices, boolean updateColors, boolean updateTexCoords) {		
		switch (RenderContext.renderMode) {
			case 1:
				// The draw-texture path reads the arrays directly and needs no buffers.
				if (renderMode != 0 || !RenderContext.glExtended) {	
					// Conta os sprites vivos
					drawCount = 0;
					// buildColors relies on this count when vertices are not rebuilt in the same
					// call.
					for (int i=0; i<count; i++) {
						if (alive[i]) {
							drawCount++;
						}
					}
					
					// Atualiza buffers de vertice
					if (updateVertices) {
						buildVertices();
					}
					if (updateColors) {
						buildColors();
					}
					if (updateTexCoords) {
						buildTexCoords();
					}
				}
				break;
		}
	}
	
	public void render() {
		if (!visible) {
			return;
		}
		// Efetua desenho
		switch (RenderContext.renderMode) {
			case 1:
				dispatchDraw();
				break;
				
			case 2:
				drawCanvas();
				break;
		}
	}
	
	private void buildVertices() {
		if (renderMode == 0 && RenderContext.glExtended) {
			return;
		}
		// Constroi vetores a partir das propriedades de cada particula
		int ccount = 0;
		// Only alive sprites are packed, in order sequence; each quad's corners go out as
		// (left,top), (right,top), (left,bottom), (right,bottom), the same sequence buildTexCoords
		// writes.
		for (int i=0; i<count; i++) {
			int k = order[i];
			if (!alive[k]) {
				continue;
			}
				
			// Calcula cosseno e seno
			float sin = (float)Math.sin(angles[k]*Math.PI/180);
			// Angles are in degrees.
			float cos = (float)Math.cos(angles[k]*Math.PI/180);
			
			// Posicoes dos vertices originalmente sem angulo
			float x1 = -offsetX*widths[k];
			// Offsets are in cell pixels and scale with the sprite's width and height factors.
			float y1 = -offsetY*heights[k];
			float x2 = (frameWidth-offsetX)*widths[k];
			float x3 = (frameWidth-offsetX)*widths[k];
			float y3 = (frameHeight-offsetY)*heights[k];
			float x4 = -offsetX*widths[k];
			
			// Pontos apos a rotacao
			vertexBuf[ccount*8+0] = xs[k]+((x1*cos)+(y1*sin));
			vertexBuf[ccount*8+1] = ys[k]-((x1*sin)-(y1*cos));
			vertexBuf[ccount*8+2] = xs[k]+((x2*cos)+(y1*sin));
			vertexBuf[ccount*8+3] = ys[k]-((x2*sin)-(y1*cos));
			vertexBuf[ccount*8+6] = xs[k]+((x3*cos)+(y3*sin));
			vertexBuf[ccount*8+7] = ys[k]-((x3*sin)-(y3*cos));
			vertexBuf[ccount*8+4] = xs[k]+((x4*cos)+(y3*sin));
			vertexBuf[ccount*8+5] = ys[k]-((x4*sin)-(y3*cos));
			
			ccount++;
		}
		// Packed quad count; the upload and the later draw use only this many.
		drawCount = ccount;
		
		// Envia atualizacoes ao buffer
		mesh.updateVertices(vertexBuf, 0, drawCount*4, 0);
	}
	
	private boolean inSlotOrder() {
		for (int i=0; i<count; i++) {
			if (order[i] != i) {
				return false;
			}
		}
		return true;
	}
	
	private void buildColors() {
		// Pula a compactacao se o numero de particulas
		// vivas for igual ao numero total de particulas
		// so se a ordem de desenho for a ordem dos slots
		if (drawCount == count && inSlotOrder()) {
			mesh.updateColors(colors, 0, drawCount, true);
			return;
		}
		// Constroi vetores a partir das propriedades de cada particula
		int ccount = 0;
		for (int i=0; i<count; i++) {
			int k = order[i];
			if (!alive[k]) {
				continue;
			}
			colorBuf[ccount*4+0] = colors[k*4+0];
			colorBuf[ccount*4+1] = colors[k*4+1];
			colorBuf[ccount*4+2] = colors[k*4+2];
			colorBuf[ccount*4+3] = colors[k*4+3];
			ccount++;
		}
		// Envia atualizacoes ao buffer
		mesh.updateColors(colorBuf, 0, drawCount, true);
	}
	
	/**
	 * Shares vertexBuf with buildVertices; each builder uploads before the next one overwrites it,
	 * so the two must stay sequential.
	 */
	private void buildTexCoords() {
		if (renderMode == 0 && RenderContext.glExtended) {
			return;
		}
		// Constroi vetores a partir das propriedades de cada particula
		int ccount = 0;
		// Cell size in UV units: 4 cells per row and a scale factor of 0.78125 give a cell width
		// of about 0.195.
		float cellWidth = (1.0f/cellsPerRow)*scaleFactorX;
		float cellHeight = (1.0f/(((frameCount-1)/cellsPerRow)+1))*scaleFactorY;
		for (int i=0; i<count; i++) {
			int k = order[i];
			if (!alive[k]) {
				continue;
			}
			// Frame index to grid cell: frame 6 with 4 per row is column 2, row 1.
			float iw = frames[k]%cellsPerRow;
			float ih = frames[k]/cellsPerRow;
			
			vertexBuf[ccount*8+0] = cellWidth*iw;
			vertexBuf[ccount*8+1] = cellHeight*ih;
			vertexBuf[ccount*8+6] = vertexBuf[ccount*8+0]+cellWidth;
			vertexBuf[ccount*8+7] = vertexBuf[ccount*8+1]+cellHeight;
			vertexBuf[ccount*8+2] = vertexBuf[ccount*8+6];
			vertexBuf[ccount*8+3] = vertexBuf[ccount*8+1];
			vertexBuf[ccount*8+4] = vertexBuf[ccount*8+0];
			vertexBuf[ccount*8+5] = vertexBuf[ccount*8+7];
			
			ccount++;
		}
		
		// Envia atualizacoes ao buffer
		mesh.updateTexCoords(vertexBuf, 0, drawCount*4, 0);
	}
	
	private void dispatchDraw() {
		// Tenta desenhar com a extensao do OpenGL
		if (renderMode == 0 && RenderContext.glExtended) {
			drawTextured();
		} else {
			drawWithMatrix();
		}
	}
	
	private void drawWithMatrix() {
		// Reseta a cor para permitir
		// assim a combinacao com as propriedades de cor
		// de cada particula
		RenderContext.gl.glColor4f(1, 1, 1, 1);
		
		// Configura a cor de mistura e filtro a ser usada
		RenderContext.renderer.setBlend(blendMode, false, filter);
		
		// Seleciona a textura que sera usada em seguida
		RenderContext.resources.selectTexture(textureId);
		
		// Limpa matriz de textura
		RenderContext.gl.glMatrixMode(GL10.GL_TEXTURE);
		// Clears any texture transform left by other drawing.
		RenderContext.gl.glLoadIdentity();
		
		// Transformacao aplicada apenas a este grupo
		RenderContext.gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Without the flag the group transform is ignored and positions are used as given.
		if (RenderContext.useGlMatrix) {
			RenderContext.gl.glLoadMatrixf(matrix, 0);
		} else {
			RenderContext.gl.glLoadIdentity();
		}
		
		// Matriz usada para transformar coordenadas
		// locais do objeto em coordenadas de tela
		RenderContext.gl.glMatrixMode(GL10.GL_PROJECTION);
		// Projection is loaded last, leaving GL_PROJECTION as the current matrix mode.
		RenderContext.gl.glLoadMatrixf(SceneRenderer.matrix, 0);
		
		// Envia arrays para a pipeline
		RenderContext.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		// Desenha buffers
		mesh.draw(0, 0, drawCount*2);
		
		// Desabilita
		RenderContext.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/**
	 * Draws each sprite with the draw-texture extension; group rotation and per-sprite angles are
	 * not applied on this path.
	 */
	private void drawTextured() {
		// Seleciona textura
		RenderContext.resources.selectTexture(textureId);
		
		// Define cor de mistura
		RenderContext.renderer.setBlend(blendMode, false, filter);
		
		// Tamanho de cada celula da textura
		float imgWidth = frameWidth;
		float imgHeight = frameHeight;
		int rows = (frameCount-1)/cellsPerRow;
		float posX = x;
		float posY = y;
		if (angleIndex != -1) {
			// Busca posicao global atual
			posX += SpritePool.posX[angleIndex];
			posY += SpritePool.posY[angleIndex];
		}
		float sWidth = this.scaleX*imgWidth;
		float sHeight = this.scaleY*imgHeight;
		for (int i=0; i<count; i++) {
			int k = order[i];
			// Fully transparent sprites are skipped.
			if (!alive[k] || colors[k*4+3] <= 0) {
				continue;
			}
			float sx = 1; float sy = 1;
			float posU = 0; float posV = 1;
			// A negative width or height mirrors the cell by starting the crop at its far edge and
			// negating the extent.
			if (widths[k] < 0) {
				sx = -1;
				posU = 1;
			}
			if (heights[k] < 0) {
				sy = -1;
				posV = 0;
			}
			// Coluna e linha da celula
			float iw = frames[k]%cellsPerRow;
			float ih = frames[k]/cellsPerRow;
			// Define viewport da imagem
			viewport[0] = (int)((iw+posU)*imgWidth);
			viewport[1] = (int)((ih+posV)*imgHeight);
			viewport[2] = (int)(imgWidth*sx);
			viewport[3] = (int)(-imgHeight*sy);
			// Atualiza cor
			RenderContext.gl.glColor4f(colors[k*4+0], colors[k*4+1], colors[k*4+2], colors[k*4+3]);
			// Calcula posicoes
			float sPosX = xs[k]+((posU*imgWidth-offsetX)*widths[k]);
			sPosX = (sPosX*scaleX+RenderContext.skipFrames)+posX;
			float sPosY = ys[k]+((posV*imgHeight-offsetY)*heights[k]);
			sPosY = (sPosY*scaleY+RenderContext.lastMode)+posY;
			float sWidth2 = sx*(widths[k]*sWidth);
			float sHeight2 = sy*(heights[k]*sHeight);
			// Calcula posicao em unidades do OpenGL
			float rectX = (sPosX*RenderContext.renderer.scaleX)+RenderContext.renderer.offsetX;
			float rectW = sWidth2*RenderContext.renderer.scaleX;
			float rectY = (sPosY*RenderContext.renderer.scaleY)+RenderContext.renderer.offsetY;
			float rectH = sHeight2*RenderContext.renderer.scaleY;
			// Verifica inversao
			if (rectW > 0 && rectW < 1) {
				rectW = 1;
			} else if (rectW < 0 && rectW > -1) {
				rectW = -1;
			}
			if (rectH > 0 && rectH < 1) {
				rectH = 1;
			} else if (rectH < 0 && rectH > -1) {
				rectH = -1;
			}
			// A zero size skips only this sprite; later sprites in order are still drawn.
			if (rectW == 0 || rectH == 0) {
				continue;
			}
			// Desenha textura
			try {
				((GL11)RenderContext.gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, viewport, 0);
				((GL11Ext)RenderContext.gl).glDrawTexfOES(rectX, RenderContext.screenHeight-rectY, 0, rectW, rectH);
			} catch (Exception e) {
				e.printStackTrace();
				// With the flag off, later draws go through the mesh path.
				RenderContext.glExtended = false;
			}
		}
	}
	
	/**
	 * Canvas path: no bitmap means nothing is drawn; rotation is not applied here.
	 */
	private void drawCanvas() {
		Canvas c = RenderContext.canvas;
		
		Bitmap nativeBmp = RenderContext.resources.getBitmap(textureId);
		if (nativeBmp == null) {
			return;
		}
		
		RenderContext.renderer.setBlend(blendMode, false, filter);
		
		// Cell size is truncated to whole pixels for the source rectangle.
		int spriteW = (int)frameWidth;
		int spriteH = (int)frameHeight;
		
		float dSWidth = scaleX*frameWidth;
		float dSHeight = scaleY*frameHeight;
		float posX = x;
		float posY = y;
		if (angleIndex != -1) {
			// Busca posicao global atual
			posX += SpritePool.posX[angleIndex];
			posY += SpritePool.posY[angleIndex];
		}
		for (int i=0; i<count; i++) {
			int k = order[i];
			if (!alive[k] || colors[k*4+3] <= 0) {
				continue;
			}
			// Blend mode 1 turns the tint into a black paint whose alpha is the mean of RGB times
			// alpha: (1, 0.5, 0) at alpha 0.8 gives 102.
			if (blendMode == 1) {
				RenderContext.renderer.getPaint().setARGB(
					(int)(((colors[k*4+0]+colors[k*4+1]+colors[k*4+2])*colors[k*4+3]*255)/3),
					0, 0, 0);
			} else {
				RenderContext.renderer.getPaint().setARGB(
					(int)(colors[k*4+3]*255),
					(int)(colors[k*4+0]*255),
					(int)(colors[k*4+1]*255),
					(int)(colors[k*4+2]*255));
			}
			int iw = frames[k]%cellsPerRow;
			int ih = frames[k]/cellsPerRow;
			srcRect.left = iw*spriteW;
			srcRect.top = ih*spriteH;
			srcRect.right = srcRect.left+spriteW;
			srcRect.bottom = srcRect.top+spriteH;
			dstRect.left = xs[k]-(offsetX*widths[k]);
			dstRect.left = (dstRect.left*scaleX+RenderContext.skipFrames)+posX;
			dstRect.top = ys[k]-(offsetY*heights[k]);
			dstRect.top = (dstRect.top*scaleY+RenderContext.lastMode)+posY;
			dstRect.right = dstRect.left+(widths[k]*dSWidth);
			dstRect.bottom = dstRect.top+(heights[k]*dSHeight);
			// Converte a posicao para coordenadas de tela
			dstRect.left = (dstRect.left*RenderContext.renderer.scaleX)+RenderContext.renderer.offsetX;
			dstRect.right = (dstRect.right*RenderContext.renderer.scaleX)+RenderContext.renderer.offsetX;
			dstRect.top = (dstRect.top*RenderContext.renderer.scaleY)+RenderContext.renderer.offsetY;
			dstRect.bottom = (dstRect.bottom*RenderContext.renderer.scaleY)+RenderContext.renderer.offsetY;
			// Desenha sprite
			c.drawBitmap(nativeBmp, srcRect, dstRect, RenderContext.renderer.getPaint());
		}
	}
	
	/**
	 * -1 detaches the group from any SpritePool position.
	 */
	public void setAngleIndex(int index) {
		angleIndex = index;
	}
	
	/**
	 * component selects tween slot 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 * A zero duration applies the values at once.
	 */
	public void setKeyframe(int component, float duration, int interpolator, float a, float b, float c, float d) {
		int tInterpolator = tweenIds[component];
		RenderContext.stage.setEasing(tInterpolator, interpolator);
		RenderContext.stage.setTween(tInterpolator, duration, a, b, c, d);
		if (duration == 0.0f) {
			applyTween(0.0f);
		}
	}
	
	public void applyTween(float timeStep) {
		boolean dirty = false;
		for (int i=0; i<4; i++) {
			int tInterp = tweenIds[i];
			// Stopped tweens leave their fields untouched.
			if (!RenderContext.stage.isRunning(tInterp)) {
				continue;
			}
			RenderContext.stage.update(tInterp, timeStep);
			switch (i) {
				case 0:
					// Each tween slot exposes four values starting at slot*4.
					x = RenderContext.stage.values[(tInterp*4)];
					y = RenderContext.stage.values[(tInterp*4)+1];
					dirty = true;
					break;
				
				case 1:
					scaleX = RenderContext.stage.values[(tInterp*4)];
					scaleY = RenderContext.stage.values[(tInterp*4)+1];
					dirty = true;
					break;
					
				case 2:
					rotation = RenderContext.stage.values[(tInterp*4)];
					dirty = true;
					break;
						
				case 3:
					break;
			}
		}
		// Atualiza sprites caso ao menos uma animacao
		// tenha sido alterada
		if (dirty ) {
			// The matrix is rebuilt once after all tweens, not per component.
			applyTransform();
		}
	}
}
