/*
 * A hook that takes a GL object and returns the one to use instead.
 */
package game.engine;

import javax.microedition.khronos.opengles.GL;

public interface GlWrapper
{
    GL wrapGl(GL gl);
}
