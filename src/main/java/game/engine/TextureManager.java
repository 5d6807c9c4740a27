package game.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import app.input.FileHandles;
import game.mythdefense.GameController;
import game.mythdefense.OnAlarmReceiver;

public class TextureManager {

	// common texture properties
	private String [] textureNames = new String[256];
	private OffscreenCanvas[] textureSources = new OffscreenCanvas[256];
	/**
	 * Five ints per slot, read as textureInfo[i * 5 + k]; for slot 3 the width is at 15 and the
	 * reference count at 19. Field 3 holds texScale times 1000000, so a scale of 0.5 is kept as
	 * 500000 and divided back in reloadAll.
	 */
	private int[] textureInfo = new int[256 * 5]; // 0: width, 1: height, 2:
													// isOpaque, 3: texScale,
													// 4: count
	private int textureCount = 0;
	private int loadedCount = 0;
	/**
	 * Low bits hold the alMode passed to storeBitmap: bit 0 asks for a GL texture, bit 1 keeps the
	 * Bitmap in memory. Bit 6 marks a texture loaded with mipmap set; reloadAll reads both.
	 */
	private int[] textureFlags = new int[256]; // 0 - none, 1 - hw, 2 - cpu, 3 - hws
	
	// OpenGL textures
	private int[] glTextureIds = new int[256]; // glTextureId holder

	// Software textures
	private Bitmap[] bitmaps = new Bitmap[256];

	// Texture loading
	private static final byte[] jpegHeader = { (byte) 0xFF, (byte) 0xD8,
			(byte) 0xFF, (byte) 0xE0 };
	private static final byte[] pngSignature = { (byte) 0x89, (byte) 0x50,
			(byte) 0x4E, (byte) 0x47 };
	private byte[] decodeBuffer = null;

	// Debugging
	private int[] usageStamps = new int[256];
	private int usageTicks = 0;
	private boolean trackingEnabled = false;

	/**
	 * A glTextureIds value of -1 marks a slot as free for addBitmapTexture, getMemoryUsage and
	 * deleteGlTexture.
	 */
	TextureManager() {
		for (int i = 0; i < 256; i++) {
			glTextureIds[i] = -1;
			textureSources[i] = null;
			bitmaps[i] = null;
			textureFlags[i] = 0;
		}
	}

	/** Resets to the initial state with only the default texture. */
	public void reset() {
		initDefaultTexture();
	}

	// ################### Getters and setters

	/**
	 * Gets the number of loaded textures. Does not help to track that they are
	 * finished loading, just informational.
	 */
	public int getLoadedCount() {
		return loadedCount;
	}

	public int getMemoryUsage() {
		int memUsage = 0;

		// Sums width times height, in texels rather than bytes, for every slot whose id is not -1,
		// negative placeholder ids included. A 256x128 texture adds 32768.
		for (int i = 0; i < glTextureIds.length; i++)
			if (glTextureIds[i] != -1)
				memUsage += textureInfo[i * 5 + 0] * textureInfo[i * 5 + 1];
		return memUsage;
	}

	public void setTextureSource(int texIndex, OffscreenCanvas os_canvas) {
		textureSources[texIndex] = os_canvas;
	}

	// ################### User methods

	public int retain(int texIndex) { // used internally in loadTexture and
										// addBitmapTexture
		EngineUtils.lastRetainedTexture = texIndex;
		// Returns the new count. Every retain needs a matching release.
		textureInfo[texIndex * 5 + 4]++;
		return textureInfo[texIndex * 5 + 4];
	}

	public void release(int texIndex) {
		// Releasing -1 or a slot already at zero does nothing, so extra releases cannot drive the
		// count negative.
		if (texIndex == -1 || textureInfo[texIndex * 5 + 4] == 0) {
			return;
		}

		textureInfo[texIndex * 5 + 4]--;
		// At zero the slot is freed by the current render mode: its GL texture deleted (and any
		// kept bitmap recycled) in mode 1, its bitmap recycled in mode 2.
		if (textureInfo[texIndex * 5 + 4] <= 0) {
			loadedCount--;
			trackRelease(texIndex);

			switch (RenderContext.renderMode) {
			case RenderContext.MODE_OPENGL:
				deleteGlTexture(texIndex);
				break;

			case RenderContext.MODE_ANDROID_CANVAS:
				freeSlot(texIndex);
				break;
			}
		}
	}

	/**
	 * Loads the texture with the specified name. If found the same, a matching
	 * texture index is returned (and increased refcount)
	 */
	public int loadTexture(String texName, boolean mipmap, int alMode, float texScale, int[] cTexSize) {
		int texId = 0;
		// findTexture scans only up to textureCount, which covers every slot loaded here because
		// textureCount is raised past each new index.
		int freeTexIndex = findTexture(texName);

		if (freeTexIndex == -1) { // new texture to be created

			// find first empty slot
			freeTexIndex = 0;
			// New slots are found by a null name, while addBitmapTexture looks for a glTextureIds
			// value of -1.
			while (freeTexIndex < textureNames.length && textureNames[freeTexIndex] != null)
				freeTexIndex++;

			if (freeTexIndex >= textureNames.length) {
				Log.e("GmTexManager", "Textures array is full!");
				return -1;
			}

			// ###DEBUG
			if (freeTexIndex == -1)
				Log.i("GAME_SPRITES", "loadTexture " + textureNames[freeTexIndex]);
			// DEBUG###

			textureNames[freeTexIndex] = texName;
			texId = loadTextureFile(
					texName, mipmap, freeTexIndex, alMode, texScale, cTexSize);
			if (texId == -1) { // error loading texture
				textureNames[freeTexIndex] = null;
				Log.e("GmTexManager", "ERROR on loadTextureFromFile(" + texName
						+ ")");
				// On a failed load slot 0 is retained and returned instead, so the matching
				// release applies to slot 0.
				retain(0); // retain the checker texture instead of the user
							// loaded one
				return 0;
			}

			loadedCount++;
			if (texId + 1 > textureCount)
				textureCount = texId + 1;

			retain(texId);
			return texId;
		} else { // already have this loaded
			retain(freeTexIndex);
			// For a repeat load cTexSize gets the stored size, which includes any scaling and
			// padding.
			if (cTexSize != null) {
				cTexSize[0] = textureInfo[freeTexIndex * 5 + 0];
				cTexSize[1] = textureInfo[freeTexIndex * 5 + 1];
			}
			return freeTexIndex;
		}
	}

	/**
	 * Adds a Bitmap to Textures. SW: Bitmap is stored in "bitmaps" array, then
	 * it can be SetPixel'ed. GL: Bitmap is used as source for gltexture and is
	 * kept only if useSwRenderer is set.
	 */
	public int addBitmapTexture(Bitmap bm, boolean useSwRenderer) {
		int resultTexId = 0;

		// find free texture slot
		while (glTextureIds[resultTexId] != -1) { // don't overwrite a used id
			resultTexId++;
			if (resultTexId >= 256) {
				Log.e("GmTexManager", "Textures array is full!");
				return -1;
			}
		}

		// assign it an id
		retain(resultTexId);
		textureNames[resultTexId] = "#bmptex_" + resultTexId;

		if (resultTexId + 1 > textureCount)
			textureCount = resultTexId + 1;

		switch (RenderContext.renderMode) {

		case RenderContext.MODE_OPENGL: {
			// OpenGL gets a power-of-two copy; resizeBitmap recycles the passed bitmap, so the
			// caller must not draw from it afterwards.
			if (!TextureMath.hasSingleBit(bm.getWidth())
					|| !TextureMath
							.hasSingleBit(bm.getHeight()))
				bm = resizeBitmap(bm, 1.f, true); // GL texture gets power-of-two size

			textureFlags[resultTexId] = 1;

			// The bitmap is kept, and the flag raised to 3, only when useSwRenderer is set;
			// reloadAll can then restore from it through flag bit 1.
			if (!useSwRenderer) {
				bitmaps[resultTexId] = null;
			} else {
				bitmaps[resultTexId] = bm;
				textureFlags[resultTexId] = 3;
			}

			createGlTexture(bm, false, resultTexId);
		}
			break;

		case RenderContext.MODE_ANDROID_CANVAS:
			bitmaps[resultTexId] = bm;
			glTextureIds[resultTexId] = resultTexId;
			textureFlags[resultTexId] = 2;
			break;
		}

		// Sizes are read after the GL branch, so they are the padded ones. Bitmap textures always
		// count as not opaque.
		textureInfo[resultTexId * 5 + 0] = bm.getWidth();
		textureInfo[resultTexId * 5 + 1] = bm.getHeight();
		textureInfo[resultTexId * 5 + 2] = 0;

		loadedCount++;
		trackUse(resultTexId);

		return resultTexId;
	}

	public void replaceBitmap(int texIndex, Bitmap newBitmap) {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			// Reuploads into the existing GL id; no new texture name is generated.
			uploadToGl(texIndex, newBitmap);
			break;
		}
	}

	public void restoreTexture(int texIndex) {
		Bitmap bmp;
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			bmp = textureSources[texIndex].getBitmap();
			createGlTexture(bmp, false, texIndex);
			break;
		case RenderContext.MODE_ANDROID_CANVAS:
			break;
		}
	}

	public void recoverContext() {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			// reload all textures
			try {
				reloadAll();
			} catch (Throwable e) {
				// When reloading fails and GameController.isPending is set, an alarm to
				// OnAlarmReceiver is set 3 seconds ahead before shutdown; otherwise only
				// collectGarbage is called.
				if (GameController.isPending) {
					System.gc();
					Intent intent = new Intent(
							GameController.activity,
							OnAlarmReceiver.class);
					AlarmManager alarmMgr = (AlarmManager) GameController.activity
							.getSystemService(Context.ALARM_SERVICE);
					PendingIntent alarmIntent = PendingIntent.getBroadcast(
							GameController.activity, 0, intent, 0);
					alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + 3000, alarmIntent);
					EngineUtils.writeLog("Exit for relaunch" + EngineUtils.getDebugInfo());
					GameController.shutdown();
				} else {
					GameController.collectGarbage();
				}
			}
			break;

		// Software renderer: still have our (software) textures.
		case RenderContext.MODE_ANDROID_CANVAS:
			break;
		}

	}

	// ################### General private methods
	public static int hashName(String name) {
		// Sum of char codes plus i/9 per position, modulo 500. For "ab" this is 97 + 98 = 195; an
		// empty name gives 0.
		int hash = 0;

		for (int i = 0; i < name.length(); i++) {
			hash = hash + name.charAt(i) + i / 9;
		}

		return hash % 500;
	}

	// ################### Getters
	public String getName(int texIndex) {
		return textureNames[texIndex];
	}

	public int getWidth(int texIndex) {
		return textureInfo[texIndex * 5 + 0];
	}

	public int getHeight(int texIndex) {
		return textureInfo[texIndex * 5 + 1];
	}

	public boolean isOpaque(int texIndex) {
		return textureInfo[texIndex * 5 + 2] == 1;
	}

	// ################### OpenGL
	public void selectTexture(int texIndex) {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			bindTexture(texIndex);
			break;
		}
	}

	// ################### Software renderer
	public Bitmap getBitmap(int texIndex) {
		return bitmaps[texIndex];
	}

	// replaces an immutable bitmap with a mutable copy
	public void makeMutable(int texIndex) {
		// The copy replaces the stored reference and the old Bitmap is recycled, so references
		// from an earlier getBitmap must be fetched again.
		if (bitmaps[texIndex] != null && !bitmaps[texIndex].isMutable()) {
			final Bitmap mutable = bitmaps[texIndex].copy(
					bitmaps[texIndex].getConfig(), true);
			bitmaps[texIndex].recycle();
			bitmaps[texIndex] = mutable;
		}
	}

	// ################### File macro
	private static byte[] buildCacheKey(final String fname,
			final String filename_ext) {
		byte[] key = null;
		final byte[] bytes = (fname + filename_ext).getBytes();

		final int keyi = EngineUtils.checksum(bytes, 0, bytes.length);
		// Only the low 16 bits of the checksum feed the key. For a checksum of 0x1234, k1 is 18
		// and k2 is 52, giving key bytes 18, 52, 44 (52/2 + 18) and 58 (18/3 + 52). The key
		// depends only on the base name and extension, so renaming a file changes it.
		final int k1 = (keyi & 0xff00) >> 8;
		final int k2 = keyi & 0x00ff;

		key = new byte[4];
		key[0] = (byte) k1;
		key[1] = (byte) k2;
		key[2] = (byte) (k2 / 2 + k1);
		key[3] = (byte) (k1 / 3 + k2);
		return key;
	}

	private int loadTextureFile(String texName, boolean mipmap, int texIndex,
			int alMode, float texScale, int[] cTexSize) {
		int lastDotAt = texName.lastIndexOf('.');
		String fname = "";
		String filename_ext;
		if (lastDotAt > -1) {
			filename_ext = texName.substring(lastDotAt + 1);
			fname = texName.substring(0, lastDotAt);
		} else {
			filename_ext = "";
			fname = texName;
		}
		// Any extension other than "png", including none, is treated as JPEG and decoded as
		// RGB_565 without alpha.
		boolean isJpg = true;
		if (filename_ext.equalsIgnoreCase("png"))
			isJpg = false;
		// get an input stream on the asset
		// try original file first
		AssetManager assets = GameController.activity.getResources().getAssets();
		InputStream resourceInput;
		try {
			resourceInput = assets.open(texName);
		} catch (Exception ex) {
			resourceInput = EngineUtils.openFile(texName);
		}
		Bitmap bmp = null;
		if (resourceInput != null) {
			bmp = decodeStream(resourceInput, isJpg, null, 1.f);
		}
		// When neither the asset nor EngineUtils.openFile has texName, the base name is tried with
		// extension "sgo" for JPEG-type names or "sgt" for "png"; if that cannot be opened either,
		// the result is -1.
		if (resourceInput == null) {
			// can't find texture, try pota
			final String texNameExt = ((isJpg ? "sgo" : "sgt"));
			final String pota = fname + "." + texNameExt;
			int data_size = 0;
			// and try to load jpg/png archived file
			// get an input stream on the asset
			try {
				resourceInput = assets.open(pota);
			} catch (Exception ex) {
				resourceInput = EngineUtils.openFile(pota);
				if (resourceInput == null) {
					return -1;
				}
			}

			// The first four bytes are read and the stream reopened, because the header check
			// consumes them and the decoder needs the file from its start.
			int firstBytes = -1;
			if (resourceInput != null) {
				try {
					data_size = resourceInput.available();
				} catch (IOException e2) {
				}
				final byte[] checkBytes = new byte[4];
				try {
					firstBytes = resourceInput.read(checkBytes);
					resourceInput.close();
				} catch (Exception e) {
				}

				try {
					resourceInput = assets.open(pota);
				} catch (Exception ex) {
					resourceInput = EngineUtils.openFile(pota);
				}

				// Only files under 148480 bytes whose start matches neither jpegHeader (first
				// three bytes) nor pngSignature (all four) go through the keyed path, with a key
				// built from the name without its directory. An empty file leaves bmp null, so the
				// load returns -1.
				if (firstBytes != -1) {
					// small file that is neither plain JPEG nor PNG: encoded
					if (data_size < 148480
							&& (checkBytes[0] != jpegHeader[0]
									|| checkBytes[1] != jpegHeader[1] || checkBytes[2] != jpegHeader[2])
							&& (checkBytes[0] != pngSignature[0]
									|| checkBytes[1] != pngSignature[1]
									|| checkBytes[2] != pngSignature[2] || checkBytes[3] != pngSignature[3])) {
						// check if contains '/' sign (full path name)
						int slashPos = fname.lastIndexOf('/');
						if (slashPos != -1)
							fname = fname.substring(slashPos + 1); // retrieve
																	// only file
																	// name

						final byte key[] = buildCacheKey(fname, filename_ext);

						bmp = decodeStream(resourceInput, isJpg, key, 1.f);
					} else {
						bmp = decodeStream(resourceInput, isJpg, null, 1.f);
					}
				}
			}
		}
		return storeBitmap(bmp, mipmap, texIndex, alMode, texScale, cTexSize);
	}

	public void releaseDecodeBuffer() {
		decodeBuffer = null;
		GameController.collectGarbage();
	}

	private Bitmap decodeStream(final InputStream inStream,
			final boolean decode5650, final byte[] xorKey, final float texScale) {
		Bitmap bitmap = null;
		boolean stopParsing = false;

		int error = 0;
		if (inStream == null) {
			return null;
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = ((decode5650 == true) ? Bitmap.Config.RGB_565
					: Bitmap.Config.ARGB_8888);
			int i_decode_attempts = 0;

			int dataSize = 0;

			// Keyed path: the whole stream is read into the shared decodeBuffer, taking
			// available() as the full length, and only the first min(dataSize, 256) bytes pass
			// through EngineUtils.mixKey before BitmapFactory decodes the buffer.
			if (xorKey != null) {
				dataSize = 0;
				try {
					dataSize = inStream.available();
				} catch (IOException e1) {
				}

				if (dataSize > 0) {

					// decodeBuffer only grows and is kept between calls, starting at 148480 bytes;
					// releaseDecodeBuffer drops it.
					if (decodeBuffer != null) {
						if (dataSize > decodeBuffer.length) {
							decodeBuffer = new byte[dataSize];
						}
					} else {
						if (dataSize > 148480) {
							decodeBuffer = new byte[dataSize];
						} else {
							decodeBuffer = new byte[148480];
						}
					}
					int r = 0;
					int n = 0;

					boolean err = false;
					byte[] xorKeyFinal = xorKey;
					if (xorKey != null) {
						try {
							n = inStream.read(decodeBuffer, 0,
									Math.min(dataSize, 256)); // read and decode
																// the first 256
																// bytes
							EngineUtils.mixKey(decodeBuffer, xorKeyFinal, n);
							r += n;
						} catch (Exception e) {
							err = true;
						}
					}

					while ((r < dataSize) && !err) {
						int smallpart = Math.min(dataSize - r, 4096);
						try {
							r += inStream.read(decodeBuffer, r, smallpart);
						} catch (Exception e) {
							err = true;
						}
					}

					if (err) // error: no data
					{
						return null;
					}

					error = 0;
					// Up to three decode attempts, each failure followed by a gc and a 100 ms
					// sleep. An OutOfMemoryError on the third attempt sets error, so the caller
					// gets null after collectGarbage; any other failure to produce a bitmap is logged
					// below and also returns null.
					while (bitmap == null && !stopParsing) {
						if (i_decode_attempts < 3) {
							try {
								bitmap = BitmapFactory.decodeByteArray(
										decodeBuffer, 0, dataSize, options);
							} catch (Exception ex) {
								Log.w("TEXMNGR",
										"BitmapFactory.decodeStream exception!");
							} catch (OutOfMemoryError oom) {
								Log.w("TEXMNGR",
										"BitmapFactory.decodeStream OutOfMemoryError!");
								if (i_decode_attempts == 2) {
									Log.getStackTraceString(oom);
									error = 1;
									stopParsing = true;
								}
							}
							if ((bitmap == null))
								if (i_decode_attempts++ < 3) {
									Runtime.getRuntime().gc();
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
								}
						} else {
							break;
						}
					}
				}
			} else {
				// Same three-attempt loop as the keyed path, decoding straight from the stream.
				while (bitmap == null && !stopParsing) {
					if (i_decode_attempts < 3) {
						try {
							bitmap = BitmapFactory.decodeStream(inStream, null,
									options);
						} catch (Exception ex) {
							Log.w("TEXMNGR",
									"BitmapFactory.decodeStream exception!");
						} catch (OutOfMemoryError oom) {
							Log.w("TEXMNGR",
									"BitmapFactory.decodeStream OutOfMemoryError!");
							if (i_decode_attempts == 2) {
								Log.getStackTraceString(oom);
								error = 1;
								stopParsing = true;
							}
						}
						if (bitmap == null)
							if (i_decode_attempts++ < 3) {
								Runtime.getRuntime().gc();
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}
					} else {
						break;
					}
				}
			}

			try {
				inStream.close();
			} catch (IOException e) {
				// ignore
			}

			if (error != 0) {
				GameController.collectGarbage();
				return null;
			} else if (bitmap == null) {
				FileHandles.log(2, "TEXMNGR", "!! Failed on decodeStream: bitmap == null");

				EngineUtils.writeLog("Failed on decodeStream "
						+ EngineUtils.getDebugInfo());
				return null;
			}
		}

		return bitmap;
	}

	private int storeBitmap(Bitmap bitmap, boolean mipmap, int texIndex,
			int alMode, float texScale, int[] cTexSize) {
		// store alpha mode
		textureFlags[texIndex] = alMode;

		if (mipmap) {
			textureFlags[texIndex] |= 1 << 6;
		}

		if (bitmap == null) {
			return -1;
		} else {
			if (cTexSize != null) {
				// communicate back the size of image
				float sw = bitmap.getWidth();
				float sh = bitmap.getHeight();

				float tw = sw * texScale;
				float th = sh * texScale;

				cTexSize[0] = Math.round(tw);
				cTexSize[1] = Math.round(th);
			}

			// Resizing happens for any texScale other than 1, and in OpenGL mode for
			// non-power-of-two sizes unless alMode is 2 (bitmap only).
			if (texScale != 1.f
					|| (RenderContext.renderMode == RenderContext.MODE_OPENGL
							&& alMode != 2 && !(TextureMath
								.hasSingleBit(bitmap.getWidth()) && TextureMath
									.hasSingleBit(bitmap.getHeight())))) {
				bitmap = resizeBitmap(bitmap, texScale,
						RenderContext.renderMode == RenderContext.MODE_OPENGL);
				if (bitmap == null) {
					// A failed resize fails the load, so loadTexture falls back to the checker slot.
					return -1;
				}
			}

			// Stored sizes are taken after resizing and padding, so a 100x60 image at scale 1 in
			// OpenGL mode is recorded as 128x64, while cTexSize above got 100x60.
			textureInfo[texIndex * 5 + 3] = (int) (texScale * 1000000.f);
			textureInfo[texIndex * 5 + 0] = bitmap.getWidth();
			textureInfo[texIndex * 5 + 1] = bitmap.getHeight();

			// Opaque unless the bitmap has alpha and mipmap is set. reloadAll passes mipmap as
			// (opaque flag == 0), which restores this same pair.
			boolean isOpaque = true;
			if (bitmap.hasAlpha() && mipmap)
				isOpaque = false;

			if (isOpaque) { // can't say 100% correctly, but probably
				textureInfo[texIndex * 5 + 2] = 1;
			} else {
				textureInfo[texIndex * 5 + 2] = 0;
			}

			switch (RenderContext.renderMode) {
			case RenderContext.MODE_OPENGL:
				// create OpenGL texture

				// alMode ... hw - 1, sw -2, hws - 3

				if ((alMode & 1) != 0) {
					createGlTexture(bitmap, mipmap, texIndex);
					GameController.world.getLoadProgress().step();
				} else {
					// A negative id of -1000 - texIndex (-1005 for slot 5) keeps the slot from
					// reading as free (-1) and makes deleteGlTexture skip glDeleteTextures.
					glTextureIds[texIndex] = -1000 - texIndex; // do not create
																// gltex in that
																// case
				}

				// mutability and bitmap recycle for sw
				if ((alMode & 2) == 0) { // hw only, clean up.
					// Without bit 1 the bitmap is recycled once uploaded, so getBitmap returns
					// null for this slot.
					bitmap.recycle();
					bitmaps[texIndex] = null;
				} else {
					bitmaps[texIndex] = bitmap;
				}

				break;

			// In software mode the slot index doubles as the id, so the slot reads as used.
			case RenderContext.MODE_ANDROID_CANVAS:
				// for software, return same glId as index
				glTextureIds[texIndex] = texIndex;
				bitmaps[texIndex] = bitmap;
			}

			trackUse(texIndex);
			return texIndex;
		}
	}

	/**
	 * Scales by scale, then with makePow2 rounds each side up to the next power of two; the image
	 * fills the top-left sourceWidth x sourceHeight and the rest stays empty. The source bitmap is
	 * recycled on success, so callers must use only the returned one; on OutOfMemoryError it
	 * returns null and the source is left intact.
	 */
	private Bitmap resizeBitmap(Bitmap bmp, float scale, boolean makePow2) {
		float sw = bmp.getWidth();
		float sh = bmp.getHeight();
		float tw = sw * scale;
		float th = sh * scale;
		int sourceWidth = Math.round(tw);
		int sourceHeight = Math.round(th);
		int newWidth, newHeight;
		if (makePow2) {
			newWidth = TextureMath.nextPowerOfTwo((float) sourceWidth);
			newHeight = TextureMath
					.nextPowerOfTwo((float) sourceHeight);
		} else {
			newWidth = sourceWidth;
			newHeight = sourceHeight;
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// SRC mode copies alpha as it is instead of blending onto the empty target.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		Bitmap resultBitmap;
		try {
			resultBitmap = Bitmap.createBitmap(newWidth, newHeight,
					bmp.getConfig());
		} catch (OutOfMemoryError oom) {
			Log.w("TEXMNGR", "resizeBitmap() OutOfMemoryError!");
			oom.printStackTrace();
			EngineUtils.writeLog("TEXMNGR resizeBitmap() error:\n"
					+ Log.getStackTraceString(oom));
			GameController.collectGarbage();
			SystemClock.sleep(300);
			return null;
		}

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
				new Rect(0, 0, sourceWidth, sourceHeight), paint);

		bmp.recycle();

		return resultBitmap;
	}

	// ################### OpenGL private methods
	private void initDefaultTexture() {
		switch (RenderContext.renderMode) {
		case RenderContext.MODE_OPENGL:
			createCheckerTexture();
			break;

		case RenderContext.MODE_ANDROID_CANVAS:
			createCheckerBitmap();
			break;
		}

		textureCount = 1;
		textureNames[0] = "_void_";
		// Both checker builders set slot 0's count to 1 before this retain, so it ends at 2 and a
		// single release never frees it.
		retain(0);
	}

	private int findTexture(String name) {
		int result = 0;
		for (result = 0; result < textureCount; result++)
			if (textureNames[result] != null)
				if (textureNames[result].equals(name)) {
					break;
				}

		if (result >= textureCount)
			result = -1;

		return result;
	}

	private void uploadToGl(int texId, Bitmap bmp) {
		RenderContext.gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[texId]);

		// Create Nearest Filtered Texture
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// choose safe wrap mode
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		RenderContext.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		checkGlError();
	}

	private void checkGlError() {
		int error = RenderContext.gl.glGetError();

		switch (error) {
		case GL10.GL_NO_ERROR:
			break;
		default:
			Log.e("GmTexManager", "Gl error occured: " + error);
		}
	}

	private void reloadAll() {
		int checkerCount = textureInfo[4];
		createCheckerTexture();
		textureInfo[4] = checkerCount;

		// Slot 0 is skipped because createCheckerTexture has just rebuilt it. Each slot is
		// restored from its OffscreenCanvas (names starting with '#'), from a kept bitmap (flag
		// bit 1), or else reloaded from its file.
		for (int i = 1; i < textureNames.length; i++) {
			if (textureNames[i] != null)
				if ((textureNames[i].charAt(0) == '#')
						&& (textureSources[i] != null)) {
					createGlTexture(
							textureSources[i].getBitmap(), false, i);
					textureSources[i].uploadTexture();
				} else if ((textureFlags[i] & (1 << 1)) != 0
						&& bitmaps[i] != null) {
					createGlTexture(bitmaps[i],
							(textureFlags[i] & (1 << 6)) != 0, i);
				} else {
					loadTextureFile(
							textureNames[i], textureInfo[i * 5 + 2] == 0, i,
							textureFlags[i], textureInfo[i * 5 + 3] / 1000000.f,
							null);
				}
		}
	}

	private int createGlTexture(Bitmap bmp, boolean mipmap, int texId) { // OpenGL
		// glGenTextures writes the new name straight into glTextureIds[texId]; the loop below only
		// logs a clash and does not resolve it.
		RenderContext.gl.glGenTextures(1, glTextureIds, texId);
		RenderContext.gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[texId]);

		for (int i = 0; i < glTextureIds.length; i++) // safety
			if (i != texId) {
				if (glTextureIds[i] != -1) {
					if (glTextureIds[i] == glTextureIds[texId]) {
						Log.e("TexMng", "glGenTextures(): duplicate gltexId: "
								+ textureNames[i] + " and "
								+ textureNames[texId]);
					}
				}
			}

		// Create Nearest Filtered Texture
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// choose safe wrap mode
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		RenderContext.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		// Bitmaps with alpha loaded with mipmap go through uploadRgbPixels; everything else goes
		// through GLUtils.texImage2D.
		if (bmp.hasAlpha() && mipmap) {
			uploadRgbPixels(bmp);
		} else {
			uploadBitmap(bmp);
		}

		return glTextureIds[texId];
	}

	private void uploadBitmap(Bitmap bmp) {
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		checkGlError();
	}

	// uploads the bitmap's pixels as an RGBA or RGB buffer
	private void uploadRgbPixels(final Bitmap bmp) {
		int bpp = 4;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (!bmp.hasAlpha())
			bpp = 3;
		int[] pixels = new int[w * h];
		int len = w * h * bpp;
		ByteBuffer data = ByteBuffer
				.allocateDirect(len);
		// get pixels from immutable bitmap
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] pixel = new byte[bpp];

		if (bpp == 4) {
			for (int i = 0; i < w * h; i++) {
				// read pixel from bmp pixels
				long p = pixels[i] & 0xffffffff;
				// Android packs pixels as ARGB ints; they are reordered to RGBA bytes, so
				// 0x80FF0000 becomes FF 00 00 80.
				pixel[0] = (byte) (p >> 16 & 255);
				pixel[1] = (byte) (p >> 8 & 255);
				pixel[2] = (byte) (p & 255);
				pixel[3] = (byte) (p >> 24 & 255);

				// write pixel to bytebuffer
				data.position(i * bpp);
				data.put(pixel);
			}
		} else { // bpp 3
			for (int i = 0; i < w * h; i++) {
				// read pixel from bmp pixels
				long p = pixels[i] & 0xffffffff;
				pixel[0] = (byte) (p >> 16 & 255);
				pixel[1] = (byte) (p >> 8 & 255);
				pixel[2] = (byte) (p & 255);

				data.position(i * bpp);
				data.put(pixel);
			}
		}

		data.position(0);
		if (bpp == 4)
			RenderContext.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h,
					0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
		else
			RenderContext.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, w, h,
					0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, data);
	}

	private void createCheckerTexture() { // OpenGL

		textureFlags[0] = 3;

		RenderContext.gl.glGenTextures(1, glTextureIds, 0);
		RenderContext.gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[0]);

		// Create Nearest Filtered Texture
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		RenderContext.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		RenderContext.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		ByteBuffer data = ByteBuffer.allocateDirect(16 * 16 * 4);
		int bpp = 4;
		byte[] pixel = new byte[bpp];
		for (int i = 0; i < 256; i++) {
			// Each row holds 16 texels, so i/32 flips the phase every two rows and i/2 every two
			// columns: texels 0-1 are black, 2-3 white, and row 2 starts white.
			int baseVal = (i / 2 + (i / 32));
			long col;
			baseVal = baseVal % 2;
			col = baseVal * 255; // 0-black, 255-white
			pixel[0] = (byte) col; // r
			pixel[1] = (byte) col; // g
			pixel[2] = (byte) col; // b
			pixel[3] = (byte) 255; // a

			data.position(i * bpp);
			data.put(pixel);
		}
		data.position(0);
		RenderContext.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 16, 16, 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
		data.clear();

		// quad
		textureInfo[0] = 16;
		textureInfo[1] = 16;
		textureInfo[2] = 1;
		textureInfo[4] = 1;

		createCheckerBitmap(); // create sw bitmap as well
	}

	private void deleteGlTexture(int texIndex) { // OpenGL
		if (glTextureIds[texIndex] >= 0) {
			RenderContext.gl.glDeleteTextures(1, glTextureIds, texIndex);
		}
		if (bitmaps[texIndex] != null)
			bitmaps[texIndex].recycle();
		bitmaps[texIndex] = null;
		textureSources[texIndex] = null;
		glTextureIds[texIndex] = -1;

		textureNames[texIndex] = null;

		// textureCount shrinks only when the last slot is freed; holes below it stay, and
		// findTexture skips them by their null name.
		if (texIndex == textureCount - 1) {
			textureCount--;
		}
	}

	// ################## Common methods
	public void bindTexture(int texIndex) { // OpenGL
		RenderContext.gl.glActiveTexture(GL10.GL_TEXTURE0);
		RenderContext.gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[texIndex]);
	}

	// ################## Software private methods
	private void createCheckerBitmap() {
		bitmaps[0] = Bitmap.createBitmap(16, 16,
				Bitmap.Config.RGB_565);
		if (RenderContext.renderMode != RenderContext.MODE_OPENGL)
			glTextureIds[0] = 0;
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				// Colour 0 or -1 (all bits set, white), alternating with j, which setPixel takes
				// as y, so this bitmap has horizontal stripes.
				int col = (j % 2) * -1;
				bitmaps[0].setPixel(i, j, col);
			}
		}

		// quad
		textureInfo[0] = 16;
		textureInfo[1] = 16;
		textureInfo[2] = 1;
		textureInfo[4] = 1;
	}

	private void freeSlot(int texIndex) {
		glTextureIds[texIndex] = -1;
		textureNames[texIndex] = null;
		if (bitmaps[texIndex] != null)
			bitmaps[texIndex].recycle();
		bitmaps[texIndex] = null;

		if (texIndex == textureCount - 1) {
			textureCount--;
		}
	}

	// #################### Debugging & unsorted

	public void disableTracking() {
		trackingEnabled = false;
	}

	public void stopTracking() {
		trackingEnabled = false;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	private void trackUse(int texIndex) {
		if (trackingEnabled) {
			usageStamps[texIndex] = 1;
			usageTicks++;
		}
	}

	private void trackRelease(int texIndex) {
		if (trackingEnabled) {
			usageStamps[texIndex]--;
		}
	}
}
