package game.engine;

import android.util.FloatMath;

public class TextureMath {
	
	private static final float[] IDENTITY = {
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1
	};
	
	private static float[] degSin = new float[360];
	/**
	 * Sine per tenth of a degree, 3600 entries; all zero until initTables runs.
	 */
	private static float[] sinTable = new float[3600];
	private static float[] scratch = new float[3*3];
	private static final int[] swizzle = new int[] {
		0, 4, 12,
		1, 5, 13,
		3, 7, 15
	};

	private static float[] scratchA = new float[4*4];
	private static float[] scratchB = new float[4*4];
	
	public static float x = 0.0f;
	public static float y = 0.0f;
	public static float z = 0.0f;
	
	/**
	 * Carrega a matriz identidade
	 * @param matrix Array com a matriz
	 */
	public static void loadIdentity(float[] matrix, int offset) {
		for (int i=0; i<16; i++) {
			matrix[offset+i] = IDENTITY[i];
		}
	}
	
	/*
	 * Monta a matriz 2D com escala, rotacao e translacao
	 */
	public static void loadTransform(float[] matrix, int offset, float offX, float offY, float sx, float sy, float rotation, float x, float y) {
		// Entries 0 and 1 are skipped because they are written below; 4, 5, 12 and 13 are
		// overwritten as well.
		for (int i=2; i<16; i++) {
			matrix[offset+i] = IDENTITY[i];
		}
		
		// Degrees to radians.
		float angle = (float)Math.PI/180;
		float cosA = cosFast(angle*rotation);
		float sinA = sinFast(angle*rotation);
		
		matrix[offset+0] = sx*cosA;
		matrix[offset+1] = sx*sinA;
		matrix[offset+4] = -sy*sinA;
		matrix[offset+5] = sy*cosA;
		
		// Matrix is column-major as GL expects; translation is the scaled, rotated offset plus (x,
		// y): rotation 90, unit scale, offset (10, 0) gives (0, 10).
		matrix[offset+12] = matrix[offset+0]*offX+matrix[offset+4]*offY+x;
		matrix[offset+13] = matrix[offset+1]*offX+matrix[offset+5]*offY+y;
	}
	
	/**
	 * Like loadTransform, but width and height also multiply the axes, so a unit quad comes out
	 * width by height.
	 */
	public static void loadTransformScaled(float[] matrix, int offset, float offX, float offY, float width, float height, float sx, float sy, float rotation, float x, float y) {
		for (int i=2; i<16; i++) {
			matrix[offset+i] = IDENTITY[i];
		}
		
		float angle = (float)Math.PI/180;
		float cosA = cosFast(angle*rotation);
		float sinA = sinFast(angle*rotation);
		
		matrix[offset+0] = sx*width*cosA;
		matrix[offset+1] = sx*width*sinA;
		matrix[offset+4] = -sy*height*sinA;
		matrix[offset+5] = sy*height*cosA;
		
		matrix[offset+12] = matrix[offset+0]*offX+matrix[offset+4]*offY+x;
		matrix[offset+13] = matrix[offset+1]*offX+matrix[offset+5]*offY+y;
	}
	
	/**
	 * Must run before tableSin.
	 */
	public static void initTables() {
		for (int i=0; i<360; i++) {
			degSin[i] = sinFast(2*(float)Math.PI*(i/360f));
		}
		
		for (int i=0; i<3600; i++) {
			sinTable[i] = sinFast(2*(float)Math.PI*(i/3600f));
		}
	}
	
	public static float sinFast(float angle) {
		return FloatMath.sin(angle);
	}
	
	public static float cosFast(float angle) {
		return FloatMath.cos(angle);
	}
	
	/**
	 * Obtem valor tabelado do seno
	 * @param index Indice do valor
	 * @return Valor correspondente
	 */
	public static float tableSin(int index) {
		// Index is in tenths of a degree and wraps both ways: 3600 maps to 0, -1 to 3599.
		index %= 3600;
		if (index < 0) {
			index += 3600;
		}
		return sinTable[index];
	}
	
	/**
	 * Obtem o primeiro numero potencia de dois
	 * a partir do valor passado
	 * @param value Valor
	 * @return Resultado
	 */
	public static int nextPowerOfTwo(float value) {
		// 1.442695 is 1/ln 2, turning ln into log2: 100 gives 7, so 128. A value of 0 or less
		// yields 1.
		return 1 << (int)Math.ceil(Math.log(value)*1.442695);
	}
	
	/**
	 * Verifica se so ha um bit setado entre os 13 bits mais baixos.
	 * @param mask Mascara de bits
	 * @return TRUE se houver apenas um ligado, FALSE caso contrario
	 */
	public static boolean hasSingleBit(int mask) {
		// Conta o numero de bits com valor 1
		int count = (mask>>0 & 1)+
			(mask>>1 & 1)+(mask>>2 & 1)+(mask>>3 & 1)+(mask>>4 & 1)+
			(mask>>5 & 1)+(mask>>6 & 1)+(mask>>7 & 1)+(mask>>8 & 1)+
			(mask>>9 & 1)+(mask>>10 & 1)+(mask>>11 & 1)+(mask>>12 & 1);		
		// Bits 13 and up are ignored, so 0x2001 also counts as one bit.
		return count == 1;
	}
	
	public static int randomInt(int range) {
		// Result is in 0..range-1; range 0 throws ArithmeticException.
		return ((int)(Math.random()*range))%range;
	}
	
	public static float randomFloat() {
		return (float)Math.random();
	}
	
	public static float sqrtFast(float value) {
		return FloatMath.sqrt(value);
	}
	
	public static float roundFloat(float value) {
		// Halves round up: 2.5 gives 3, -2.5 gives -2.
		return FloatMath.floor(0.5f+value);
	}
	
	/**
	 * Obtem o logaritmo na base base
	 * @param value Valor
	 * @param base Valor da base
	 * @return O logaritmo
	 */
	public static float logBase(float value, float base) {
		return (float)(Math.log(value)/Math.log(base));
	}
	
	/**
	 * Calcula o angulo do vetor dado em relacao ao eixo x
	 * @param vx Componente x do vetor dado
	 * @param vy Componente y do vetor dado
	 * @return O angulo em graus
	 */
	public static float angleOf(float vx, float vy) {
		float size = sqrtFast(vx*vx+vy*vy);
		float angle;
		if (size <= 0f) {
			angle = 0f;
		} else {
			// 57.295776 is 180/π; a negative vy maps to the lower half, so (0, -1) gives 270.
			angle = (float)Math.acos(vx/size)*57.295776f;
			if (vy < 0) angle = 360.0f-angle;
		}
		return angle;
	}
	
	public static float lengthOf(float vx, float vy) {
		return sqrtFast(vx*vx+vy*vy);
	}

	public static float clamp(float value, float min, float max) {
		if (value < min) {
			return min;
		} else if (value > max) {
			return max;
		} else {
			return value;
		}
	}
}
