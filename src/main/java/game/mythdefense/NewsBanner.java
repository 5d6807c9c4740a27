/*
 * Loads a news banner from news.dat, shows its image as a sprite and opens its link. load checks a
 * view counter in news.cnt and the file's checksum, parses a version byte, three length-prefixed
 * strings of two-byte chars and an image, then uploads the image through RenderContext and
 * SpritePool. update counts down a timer that gates openLink. openLink deletes news.dat, frees the
 * sprite, starts an ACTION_VIEW intent for the url and shuts the game down.
 */
package game.mythdefense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;

import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.ResourceCodec;
import game.engine.SpritePool;

public class NewsBanner {

    private static int MAX_VIEWS = 8;

    private Bitmap image = null;
    private boolean loaded = false;
    /**
     * SpritePool slot holding the image, or -1 when none is allocated.
     */
    private int textureId = -1;

    private String title = "";
    private String url = "";
    private String subtitle = "";
    /**
     * openLink acts only when this is 0.
     */
    private int version = 0;

    /**
     * Seconds left before openLink will act; load sets it to 3.
     */
    private float timer = 0;
    private boolean closing = false;

    private Paint paint = new Paint();

    public NewsBanner() {

    }

    public String getTitle() {
        return title;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Stores the count as one signed byte, starting from 0 when news.cnt is missing or empty.
     */
    public void incrementViewCount() {
        int n = 0;
        byte data[] = EngineUtils.readFile("news.cnt");
        if(data != null && data.length > 0) {
            n = data[0];
        }

        n ++;

        EngineUtils.writeFile("news.cnt", new byte[] {
            (byte)n
        }, 0, 1);
    }

    /**
     * Each early return leaves loaded false, so update skips the sprite; strings parsed before the
     * return stay set.
     */
    public void load() {

        title = "";
        url = "";
        subtitle = "";
        version = 0;

        int n = 0;
        byte data[] = EngineUtils.readFile("news.cnt");
        if(data != null && data.length > 0) {
            n = data[0];
        }

        // Counts up to 10 still load; from 11 on the banner is skipped.
        if(n > 10) {
            return;
        }

        new File(GameController.activity.getFilesDir(), "news.dat");
        data = EngineUtils.readFile("news.dat");

        if(data == null || data.length == 0) {
            return;
        }

        // The last four bytes hold a checksum of everything before them.
        int crc1 = EngineUtils.checksum(data, 0, data.length - 4);
        int crc2 = ResourceCodec.readInt(data, data.length - 4);

        if(crc1 != crc2) {
            return;
        }

        // Layout: version at byte 5, the title length as a char at 6 with title chars from 8, then
        // the url and the subtitle, each a length char followed by chars, then a four-byte image
        // length and the image bytes.
        version = data[5];
        int length = ResourceCodec.readChar(data, 6);

        char temp[] = new char[length];

        int pos = 8;
        for (int i = 0;i < length;i ++) {
            // Stops when fewer than two bytes remain for the next char.
            if(pos > data.length - 2) {
                return;
            }
            temp[i] = ResourceCodec.readChar(data, pos);
            pos += 2;
        }

        if(length > 0) {
            title = new String(temp);
            title = title.replaceAll("\\r", "");
        }

        length = ResourceCodec.readChar(data, pos);
        temp = new char[length];
        pos += 2;
        for (int i = 0;i < length;i ++) {
            if(pos > data.length - 2) {
                return;
            }

            temp[i] = ResourceCodec.readChar(data, pos);
            pos += 2;
        }

        if(length > 0) {
            url = new String(temp);
        }

        length = ResourceCodec.readChar(data, pos);
        temp = new char[length];
        pos += 2;
        for (int i = 0;i < length;i ++) {
            if(pos > data.length - 2) {
                return;
            }
            temp[i] = ResourceCodec.readChar(data, pos);
            pos += 2;
        }

        if(length > 0) {
            subtitle = new String(temp);
        }

        if(pos > data.length - 4) {
            return;
        }

        length = ResourceCodec.readInt(data, pos);
        int imgPos = pos + 4;

        // Rejects a negative length or one running past the end of the data.
        if(length < 0 || length > data.length - imgPos) {
            return;
        }

        byte imageData[] = new byte[length];
        System.arraycopy(data, imgPos, imageData, 0, length);

        try {
            image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch(Exception e) {
            image = null;
        }

        // Set even when decoding failed; a sprite is created only for a decoded image.
        loaded = true;

        if(image != null) {

            int id = RenderContext.resources.addBitmapTexture(image, true);

            textureId = SpritePool.allocate();
            SpritePool.setRegion(textureId, id, 0, 0, image.getWidth(), image.getHeight(), 1, 1, 1.0f);
            SpritePool.blendMode[textureId] = 3;
            SpritePool.renderMode[textureId] = 0;
            SpritePool.blendParam[textureId] = 1;
            SpritePool.scaleX[textureId] = SpritePool.scaleY[textureId] = RenderContext.scale;
            SpritePool.posY[textureId] = 1024 * 2;

            SpritePool.updateVertices(textureId);
        }

        timer = 3f;
        closing = false;
    }

    /**
     * Acts once, after the timer runs out, and only when version is 0. news.dat is deleted so the
     * banner is not loaded again. The intent has its own try so that shutdown runs even if the url
     * cannot be opened.
     */
    public void openLink()
    {
        if(timer > 0) return;

        if(closing == true || version != 0) {
            return;
        }

        closing = true;
        timer = 0.3f;

        try {
            GameController.activity.deleteFile("news.dat");
        }
        catch (Exception e) {

        }

        release();

        loaded = false;

        try {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
    		GameController.activity.startActivity(intent);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

        GameController.shutdown();
    }

    /**
     * The tween advances only while a banner is loaded and has a texture.
     */
    public void update(float dt) {

        if(timer > 0) {
            timer -= dt;
        }

        if(loaded) {
            if(textureId != -1) {
                SpritePool.advanceTween(textureId, dt);
            }
        }
    }

    /**
     * Resetting textureId makes getTextureId report -1 afterwards.
     */
    private void release() {
        image = null;
        if(textureId != -1) {
            SpritePool.free(textureId);
            textureId = -1;
        }
    }
}
