/*
 * Holds vertex positions, texture coordinates, 16-bit indices and optional colours for quads in
 * direct buffers, and mirrors them into GL buffer objects when VBOs work. allocate sizes and
 * uploads the buffers. The update methods rewrite ranges of the client data and, with VBOs, the
 * matching GPU range. draw issues indexed triangles from either source. useVbo is static, so a VBO
 * failure in any instance switches every instance to client arrays, and SceneRenderer rebuilds
 * registered buffers after a context loss.
 */
package game.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class VertexBuffer {
	public static boolean useVbo = true;
	public static boolean disabled = false;
	
	/**
	 * GL buffer names; 0 means no buffer exists in the current context.
	 */
	private int vertexBufferId;
	private int indexBufferId;
	private int texCoordBufferId;
	private int colorBufferId;
	private FloatBuffer vertexData = null;
	private FloatBuffer texCoordData = null;
	private CharBuffer indexData = null;
	private FloatBuffer colorData = null;
	private GL11 gl11 = null;
	private boolean initialized = false;
	
	// Two triangles per quad of four vertices.
	private static final char[] indexPattern = new char[] { 0, 1, 2, 2, 1, 3 };
	
	/**
	 * All sizes are counts: vertices and texcoords hold two floats each, indices one char each and
	 * colours four floats each. useVbo is set back to true so each allocate retries VBOs. Passing
	 * 0 colours leaves colorData as it was.
	 */
	public void allocate(int vertices, int texcoords, int indices, int colors, boolean initIndices) {
		
		useVbo = true;
		initialized = false;
		
		if (vertexData != null) {
			vertexData.clear();
			indexData.clear();
			texCoordData.clear();
			if (colorData != null)
				colorData.clear();
		}
		
		// The old GL buffers are deleted through the GL11 saved when they were created, before the
		// ids are zeroed.
		if (vertexBufferId != 0) {
			gl11.glDeleteBuffers(4, new int[] { vertexBufferId, indexBufferId, texCoordBufferId, colorBufferId }, 0);
			invalidate();
		}
		
	    ByteBuffer vbb = ByteBuffer.allocateDirect(vertices * 2 * 4);
	    vbb.order(ByteOrder.nativeOrder());
	    vertexData = vbb.asFloatBuffer();

	    ByteBuffer tbb = ByteBuffer.allocateDirect(texcoords * 2 * 4);
	    tbb.order(ByteOrder.nativeOrder());
	    texCoordData = tbb.asFloatBuffer();

	    ByteBuffer ibb = ByteBuffer.allocateDirect(indices * 2);
	    ibb.order(ByteOrder.nativeOrder());
	    indexData = ibb.asCharBuffer();
	    if (initIndices) {
	    	indexData.position(0);
	    	for (int i = 0; i < indices; i++) {
	    		// Example: i from 6 to 11 gives base 4 and the indices 4, 5, 6, 6, 5, 7, which
	    		// form the second quad.
	    		indexData.put((char)(i / 6 * 4 + indexPattern[i % 6]));
	    	}
	    }

	    if (colors != 0) {
	        ByteBuffer cbb = ByteBuffer.allocateDirect(colors * 4 * 4);
	        cbb.order(ByteOrder.nativeOrder());
	    	colorData = cbb.asFloatBuffer();
	    	colorData.position(0);
	    }

	    vertexData.position(0);
	    texCoordData.position(0);
	    indexData.position(0);	    
	    
	    if (useVbo) {
	    	createBuffers();
	    	RenderContext.renderer.registerBuffer(this);	    	
	    }
	    
	    initialized = true;
	}
	
	/**
	 * offset counts vertices, while ioffset and indexes count triangles, hence three indices of
	 * two bytes each: ioffset 2 starts at byte 12.
	 */
	public void draw(int offset, int ioffset, int indexes) {

		if (!initialized) return;

		// With VBOs, the pointer arguments are byte offsets into the bound buffer. The buffers are
		// unbound afterwards so later client-array draws are not read as offsets.
		if (useVbo) {

		    GL11 gl = gl11;
	    	
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId); 				
			gl.glVertexPointer(2, GL11.GL_FLOAT, 0, offset * 2 * 4);
	
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, offset * 2 * 4);
			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId); 				
		    gl.glColorPointer(4, GL11.GL_FLOAT, 0, offset * 4 * 4);

			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			gl.glDrawElements(GL11.GL_TRIANGLES, indexes * 3, GL11.GL_UNSIGNED_SHORT, ioffset * 3 * 2);
			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		else {
			// Without VBOs, positions are set in elements (floats or chars), not bytes, and GL
			// reads each buffer from its current position.
			vertexData.position(offset * 2);
			texCoordData.position(offset * 2);
			indexData.position(ioffset * 3);
	        RenderContext.gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexData);
	        RenderContext.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordData);
	        if (colorData != null) {
	        	colorData.position(offset * 4);
		        RenderContext.gl.glColorPointer(4, GL11.GL_FLOAT, 0, colorData);
	        }
	        RenderContext.gl.glDrawElements(GL11.GL_TRIANGLES, indexes * 3, GL11.GL_UNSIGNED_SHORT, indexData);
		}
	}
	
	protected void updateVertices(float[] data, int offset, int vertices, int source) {
		if (disabled) return;
		// offset and source count vertices of two floats each; for example, offset 3 starts at
		// float 6 and at byte 24 in the VBO.
		vertexData.position(offset * 2);
		vertexData.put(data, source * 2, vertices * 2);			
		
		if (useVbo) {
			// The position is rewound because put advanced it past the written range, and
			// glBufferSubData reads from the buffer's position.
			vertexData.position(offset * 2);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);			
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, offset * 2 * 4, vertices * 2 * 4, vertexData);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	
	protected void updateTexCoords(float[] data, int offset, int vertices, int source) {
		if (disabled) return;
		texCoordData.position(offset * 2);
		texCoordData.put(data, source * 2, vertices * 2);
		
		if (useVbo) {
			texCoordData.position(offset * 2);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);			
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, offset * 2 * 4, vertices * 2 * 4, texCoordData);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}

	protected void updateColors(float[] data, int offset, int vertices, boolean repeat) {
		if (disabled) return;
		// With repeat, offset and vertices count quads and are scaled to vertices. Each 16 floats
		// written (four vertices) copy the same four colour floats, so quad q of the range takes
		// data[q*4] to data[q*4+3].
		if (repeat) {
			offset *= 4;
			vertices *= 4;
	    	colorData.position(offset * 4);
			for (int i = 0; i < vertices * 4; i++) {
		    	colorData.put(data[(i % 4) + (i >> 4) * 4]);				
			}
		}

		if (useVbo) {
	    	colorData.position(offset * 4);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, offset * 4 * 4, vertices * 4 * 4, colorData);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	
	public void createBuffers() {
		// Returns early when VBOs are off or ids already exist, so repeated calls create nothing
		// new.
		if (!useVbo) return;		
		if (vertexBufferId != 0) return;
		// Without GL11 there are no buffer objects, so all instances fall back to client arrays.
		if (!(RenderContext.gl instanceof GL11)) {
			useVbo = false;
			return;			
		}			
	    try
	    {
	        GL11 gl11 = (GL11)RenderContext.gl;
	        // Pending errors are drained so that any error read at the end comes from these calls.
	        while (gl11.glGetError() != GL11.GL_NO_ERROR) { }
	        this.gl11 = gl11;
	        
	        int[] buf = new int[1];
	        gl11.glGenBuffers(1, buf, 0);            
	        vertexBufferId = buf[0];
	        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
	        // capacity counts floats, and Float.SIZE / 8 converts each to 4 bytes.
	        int vertsPerFlip = vertexData.capacity() * Float.SIZE / 8;
	        vertexData.position(0);
	        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertsPerFlip, vertexData, GL11.GL_DYNAMIC_DRAW);

	        gl11.glGenBuffers(1, buf, 0);            
	        texCoordBufferId = buf[0];
	        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
	        int texPerFlip = texCoordData.capacity() * Float.SIZE / 8;
	        texCoordData.position(0);
	        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texPerFlip, texCoordData, GL11.GL_DYNAMIC_DRAW);

	        if (colorData != null) {
	        	gl11.glGenBuffers(1, buf, 0);            
	        	colorBufferId = buf[0];
	        	gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);
	        	int colorPerFlip = colorData.capacity() * Float.SIZE / 8;
	        	colorData.position(0);
	        	gl11.glBufferData(GL11.GL_ARRAY_BUFFER, colorPerFlip, colorData, GL11.GL_DYNAMIC_DRAW);
	        }
	        
        	gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);            	        

	        gl11.glGenBuffers(1, buf, 0);  
	        indexBufferId = buf[0];
	        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
	        int indexPerFlip = indexData.capacity() * Character.SIZE / 8;
	        indexData.position(0);
	        gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexPerFlip, indexData, GL11.GL_STATIC_DRAW);	        
	        
	        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);            	        
	        
	        // Any error left after the uploads turns VBOs off for all instances, and the loop also
	        // empties the error queue.
	        while (gl11.glGetError() != GL11.GL_NO_ERROR) {
	        	useVbo = false;
	        }
		}		           
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	        useVbo = false;
	    }		
	}
	
    /**
     * Zeroes the ids without deleting the GL buffers, for use when the context holding them is
     * gone.
     */
    public void invalidate() {        
    	vertexBufferId = 0;
    	indexBufferId = 0;
    	texCoordBufferId = 0;
    	colorBufferId = 0;        
    }
}
