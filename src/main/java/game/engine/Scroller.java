/*
 * Tracks a 2D scroll position that follows touch drags and keeps moving as a fling after release.
 * onTouch moves posX/posY by each drag step and clamps them to 0..max unless unbounded. update(dt)
 * derives a direction and speed from the displacement since startX/startY and, while flinging,
 * advances the position and decays the speed. The fields are shared between the two, so update is
 * meant to run every frame after touch events are fed in.
 */
package game.engine;

public class Scroller {


    /**
     * deltaX/deltaY are the displacement from startX/startY, refreshed on every update call.
     */
    public float posX, posY, deltaX, deltaY;

    public Scroller() {
        posX = posY = 0;
        deltaX = deltaY = 0;
    }

    public void reset() {
        posX = posY = 0;
        deltaX = deltaY = 0;
        startX = startY = 0;
        touchX = touchY = 0;
        lastTouchX = lastTouchY = 0;
        downX = downY = 0;
        timeStamp = -1;
        dirX = dirY = 0;
        speed = 0;
        flinging = false;
        moved = false;
    }

    public void setBounds(float mx, float my) {
        maxX = mx;
        maxY = my;
    }

    private boolean unbounded = false;

    public void setUnbounded(boolean b) {
        unbounded = b;
    }

    private float friction = 1;
    private float maxSpeed = 900;

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public void setMaxSpeed(float speed) {
        // Only values set here are multiplied by RenderContext.scale; the default 900 is not.
        maxSpeed = RenderContext.scale * speed;
    }

    public float getDirY() {
        return dirY;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Zeroing speed while flinging ends the fling on the next update, because speed then drops
     * below zero and flinging is cleared.
     */
    public void stopFling() {
        if (flinging) {
            dirY = dirX = speed = 0;
        }
    }

    private float maxX = 100000, maxY = 100000;
    private float startX = 0, startY = 0;
    private float touchX = 0, touchY = 0;
    private float lastTouchX = 0, lastTouchY = 0;
    private float downX = 0, downY = 0;
    private long timeStamp = -1;
    private float dirX = 0, dirY = 0, speed = 0;
    private boolean flinging = false;
    private boolean moved = false;

    /**
     * Handles a touch event. Returns false when the event did not move the position.
     */
    public boolean onTouch(int action, float x, float y) {
        boolean bMoved = true;
        switch (action) {
            case 1: // press
                lastTouchX = touchX = x;
                lastTouchY = touchY = y;
                startX = posX;
                startY = posY;
                downX = x;
                downY = y;
                timeStamp = 0;
                flinging = false;
                break;
            case 2: // release: start flinging
                bMoved = false;
                flinging = true;
                break;
            case 3: // drag
                touchX = x;
                touchY = y;
                // Position moves opposite to the finger: dragging right by 10 lowers posX by 10.
                posX -= touchX - lastTouchX;
                posY -= touchY - lastTouchY;
                lastTouchX = touchX;
                lastTouchY = touchY;
                flinging = false;
                moved = true;
                clampToBounds();
                // Reports no movement when the drag, after clamping, leaves the position at its
                // start, e.g. pushing past 0 from posX 0.
                if (posX == startX && posY == startY)
                    bMoved = false;
                break;
            default:
                bMoved = false;
                break;
        }

        return bMoved;
    }

    private void clampToBounds() {
        if (!unbounded) {
            if (posX < 0) posX = 0;
            if (posY < 0) posY = 0;
            if (posX > maxX) posX = maxX;
            if (posY > maxY) posY = maxY;
        }
    }

    public void update(float dt) {
        deltaX = (posX - startX);
        deltaY = (posY - startY);

        // Direction is recomputed while dragging, or during a fling if a drag happened since
        // beginDrag. Example: delta (30,40), dt 0.5 gives (60,80), speed 100, unit direction
        // (0.6,0.8).
        if ((!flinging || moved) && dt > 0) {
            dirX = deltaX / dt;
            dirY = deltaY / dt;
            speed = (float) Math.sqrt(dirX * dirX + dirY * dirY);
            if (speed != 0) {
                dirX /= speed;
                dirY /= speed;
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
            }
        }

        if (flinging) {
            posX += dirX * speed * dt;
            posY += dirY * speed * dt;
            // Speed decays by 400*friction per second; with friction 1 a capped speed of 900 lasts
            // 2.25 s.
            speed -= (400 * friction) * dt;
            if (speed < 0) {
                speed = 0;
                flinging = false;
            }
            clampToBounds();
            deltaX = (posX - startX);
            deltaY = (posY - startY);
        }
    }

    /**
     * Clearing moved stops update from re-deriving direction during a later fling.
     */
    public void beginDrag() {
        startX = posX;
        startY = posY;
        moved = false;
    }

}
