/*
 * Runs an advisor overlay with four parts: a framed panel with two text lines, a timed message
 * banner, an award banner that slides in, and a script of hint nodes. NODE_DATA is a flat int list
 * cut into nodes at the 99999 markers. selectNode turns a game event type into a node index, and
 * activateNode anchors the panel to a point on another screen, spawns pulsing item sprites and
 * marks the node viewed in nodeFlags, which are saved to a file. init must run first, then
 * setupPanels, which loads the sprite set, builds the node offsets and reads the flags. After
 * that, onTick advances every timer and runCommands draws. A tap while busy calls tryAdvance,
 * which closes the panel and may open the node that follows.
 */
package game.mythdefense;

import app.input.FileHandles;
import app.input.InputEvent;
import game.engine.RasterText;
import game.engine.RenderContext;
import game.engine.SpriteLayer;
import game.engine.SpritePool;
import game.engine.TextureMath;

/**
 * Обучение.
 */
public class InformerScreen extends SpriteLayer
{
    /**
     * Holds the single screen object; it stays null until init() runs.
     */
    public static InformerScreen instance = null;

    // Скрипт советника.
    // Узел: текст, смещение X, смещение Y, два служебных числа, тройки предметов (кадр, X, Y), 99999.
    private static final int[] NODE_DATA = new int[]
    {
        378, -200, -180, 0, -1, 0, 0, -12, 99999,
        379, -120, 30, 0, -1, 0, 0, 0, 99999,
        380, -120, 30, 0, -1, 0, 0, -40, 99999,
        381, -120, 30, 0, -1, 0, -44, 0, 99999,
        382, -120, 30, 0, -1, 0, 44, 0, 99999,
        383, 0, 0, 0, -1, 99999,
        384, -260, 0, 0, -1, 0, 0, 0, 99999,
        385, -60, -160, 0, -1, 0, 0, -6, 1, 128, -18, 0, 256, -6, 99999,
        386, 30, 30, 0, -1, 0, 0, 0, 99999,
        387, 0, 42, 0, -1, 0, 0, 0, 0, 70, 0, 0, 148, 0, 1, 220, 0, 99999,
        388, -50, -140, 0, -1, 1, 0, 0, 99999,
        389, -60, -140, 0, -1, 1, 174, 0, 99999,
        377, 0, 0, 0, -1, 99999,
        390, -60, 30, 0, -1, 0, 0, 0, 99999,
        391, -120, 50, 0, -1, 0, 0, 24, 99999,
        392, -120, 60, 0, -1, 0, 0, 48, 99999,
        393, -120, 48, 0, -1, 1, 0, 0, 99999,
        394, -60, 30, 0, -1, 0, 0, 0, 99999,
        395, -60, 30, 0, -1, 0, 0, 0, 99999,
        396, 30, 30, 0, -1, 1, 0, 0, 99999,
        397, 30, 60, 0, -1, 99999,
        396, 30, 30, 0, -1, 1, 0, 0, 99999
    };

    private boolean inactive = false;
    private float idleTime = 0.0f;

    /**
     * True while the panel, its frame and both texts are drawn. layoutPanel sets it; tryAdvance
     * and deactivateNode clear it. It also makes isBusy true, so taps are routed to tryAdvance.
     */
    private boolean panelShown = false;
    /**
     * Seconds before a non-forced tap may close the panel. It counts down only while the panel is
     * shown, and the mid text flickers until it reaches zero.
     */
    private float panelTimer = 0.0f;
    /**
     * Seconds the banner has left; during its last second the value is used directly as the
     * banner's alpha.
     */
    private float messageTimer = 0.0f;

    // Тексты основной и информационной панелей.
    RasterText topPanel = new RasterText();
    /**
     * The mid panel carries the script node texts; activateNode always leaves the top panel empty.
     */
    RasterText midPanel = new RasterText();
    /**
     * Kept as a separate object from midPanel, so the banner's text, colour and position never
     * disturb the main panel.
     */
    RasterText messagePanel = new RasterText();

    // Текст, отображаемый в информационной панели о новой награде.
    RasterText awardPanel = new RasterText();
    /**
     * Counts down from 2.0 while the award banner animates; while it is positive the award sprites
     * are drawn and isBusy is true.
     */
    private float awardCountdown = 0.0f;

    // Смещения начала узлов в скрипте.
    private int[] nodeStart = new int[22];
    // Флаги просмотренных узлов.
    private byte[] nodeFlags = new byte[22];

    private int currentItem = -1;
    /**
     * Sprite ids copied from sprites[0] for the active node's items, or null when the node has
     * none; clearNodeItems frees them.
     */
    private int[] nodeSprites = null;
    /**
     * Index of the node on screen, or -1 when none is shown; deactivateNode reads it to pick the
     * next node in a chain.
     */
    private int currentNode = -1;
    /**
     * Phase of the vertical pulse of the item sprites; it grows by 12 per second of tick time.
     */
    private float spriteAngle = 0.0f;
    /**
     * Screen anchor point shared by addEvent, activateNode and createNodeItems; getAnchor calls
     * fill it in place. Nodes 17 and 18 keep the point addEvent stored, because activateNode's
     * switch leaves them alone.
     */
    private float[] targetPos = new float[2];
    /**
     * When true, addEvent and selectNode do nothing. disable() sets it, and so does loadFlags when
     * every saved flag is 1.
     */
    private boolean flagsLocked = false;

    /**
     * Replaces any earlier object; nothing is loaded until setupPanels is called on the new one.
     */
    public static void init()
    {
        instance = new InformerScreen();
        return;
    }

    /**
     * file1 feeds the top and award panels and file2 feeds the mid and message panels. The sprite
     * set must be loaded before the award width is read from sprites[10], and initTree runs last
     * so the flags are read after the panels exist.
     */
    public void setupPanels(String file1, String file2)
    {
        // Подключение первого абзаца основной панели.
        topPanel.load(file1, null);
        // Every size is multiplied by RenderContext.scale, so the panels follow the display scale.
        topPanel.setLayout(30.0f * RenderContext.scale, 0xFFFFFF00, 1);
        // The top panel gets a two-colour scheme with stops at 0 and 1, while the mid panel passes
        // null for both.
        int[] scheme = new int[]{0xFFFFF020, 0xFFFFFFFF};
        float[] stops = new float[]{0.0f, 1.0f};
        topPanel.setStyle(0x60000000, (int)(3.0f * RenderContext.scale), 1.0f, scheme, stops);

        // Подключение второго абзаца основной панели.
        midPanel.load(file2, null);
        midPanel.setLayout(21.0f * RenderContext.scale, 0xFFFFFFFF, 1);
        midPanel.setStyle(0x60000000, (int)(3.0f * RenderContext.scale), 1.0f, null, null);

        // Самостоятельное подключение панели для информационных сообщений.
        messagePanel.load(file2, null);
        messagePanel.setLayout(24.0f * RenderContext.scale, 0xFFFFFF00, 1);
        messagePanel.setStyle(0x60000000, (int)(3.0f * RenderContext.scale), 1.0f, null, null);

        // Подключение панели для информации о новой награде.
        awardPanel.load(file1, null);
        awardPanel.setLayout(30.0f * RenderContext.scale, 0xFFFFFF00, 1);
        scheme = new int[]{0xFFFFF020, 0xFFFFFFFF};
        stops = new float[]{0.0f, 1.0f};
        awardPanel.setStyle(0x60000000, (int)(3.0f * RenderContext.scale), 1.0f, scheme, stops);

        try
        {
            // A failure here is only printed and setup goes on; the sprites indices used later (0
            // to 12) come from this tree.
            loadBinary("xml/levels/informer.tree");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Caps the award text width at 90% of the award background, so a 400-pixel background
        // allows 360 pixels of text.
        awardPanel.setMaxWidth((int)(0.9f * SpritePool.width[sprites[10]]));
        initTree();

        return;
    }

    public void setTexts(String top, String mid)
    {
        topPanel.setText(top);
        midPanel.setText(mid);
        return;
    }

    // Показать информационный баннер с текстом из локализации.
    public void showMessageById(int index, float x, float y, int id)
    {
        // The id argument is used as the colour code of showMessageTimed, and the show time is
        // fixed at 3.5 seconds.
        showMessageTimed(Localization.getString(index), x, y, id, 3.5f);
        return;
    }

    public void showMessage(String text, float x, float y, int id)
    {
        showMessageTimed(text, x, y, id, 3.5f);
        return;
    }

    // Спрятать информационную панель.
    public void hideMessage()
    {
        // Only hides the banner: messageTimer keeps running and is not reset.
        messagePanel.visible = false;
        return;
    }

    // Создаёт информационный баннер с заданным временем показа.
    // Параметр code задаёт цвета; при code == 2 анимация появления не запускается.
    public void showMessageTimed(String text, float x, float y, int code, float showTime)
    {
        // Any code other than 1 or 2 keeps these defaults: a dark translucent background with
        // white text.
        int back = 0x90000000;
        int front = 0xFFFFFFFF;

        switch (code)
        {
            case 1:
                back = 0x90502000;
                front = 0xFFFFF030;
                break;

            case 2:
                back = 0x90000000;
                front = 0xFFFFFF30;
                break;
        }

        messagePanel.visible = true;
        messagePanel.setPosition(x, y);
        messagePanel.setColor(front);
        messagePanel.setStyle(back, (int)(4.0f * RenderContext.scale), 1.0f, null, null);
        messagePanel.setText(text);

        // If no texture comes back (-1), alpha and messageTimer are left untouched, so the banner
        // runs only on whatever time it had left.
        int p = messagePanel.getTextureId();

        if (p != -1)
        {
            SpritePool.alpha[p] = 1.0f;

            if (code != 2)
            {
                // Restarts the appearance tween with two calls, first to 0 and then over 0.5 to
                // 1.0; updateMessageTimer advances it. Code 2 banners skip this and appear without
                // the tween.
                SpritePool.startTween(p, 1, 0.0f, 0, 0.0f, 0.0f, 0.0f, 0.0f, false);
                SpritePool.startTween(p, 1, 0.5f, 5, 1.0f, 1.0f, 0.0f, 0.0f, false);
            }

            messageTimer = showTime;
        }

        return;
    }

    // Уменьшить таймер показа сообщения на прошедшее время.
    private void updateMessageTimer(float timeLimit)
    {
        // Called from onTick every frame. With 0.25 s left the alpha becomes 0.25; once the timer
        // reaches zero or below the panel is hidden.
        messageTimer -= timeLimit;

        if (messageTimer <= 0.0f)
        {
            messagePanel.visible = false;
        }
        else
        {
            int p = messagePanel.getTextureId();

            if (p != -1)
            {
                SpritePool.advanceTween(p, timeLimit);

                if (messageTimer < 1.0f)
                {
                    SpritePool.alpha[p] = messageTimer;
                }
            }
        }

        return;
    }

    // Показать панель в стандартном центрированном положении.
    public void showDefaultPanel()
    {
        // Passing -1 for both positions makes layoutPanel centre the panel, and 0 for both sizes
        // makes it fit the texts.
        layoutPanel(-1.0f, -1.0f, 0.0f, 0.0f);
        return;
    }

    public void showBottomPanel()
    {
        // Picks a localized string 360 plus randomInt(15) and shows it as a code 2 banner for 1.1
        // s. The banner is centred horizontally, 112 scaled pixels above the bottom edge.
        int textIndex = TextureMath.randomInt(15) + 360;
        showMessageTimed(Localization.getString(textIndex), RenderContext.screenWidth / 2, RenderContext.screenHeight - 112.0f * RenderContext.scale, 2, 1.1f);
        return;
    }

    /**
     * Показать сообщение информационной панели.
     */
    public void layoutPanel(float posX, float posY, float width, float height)
    {
        // Идентификаторы основных тектовых полей.
        int p1 = topPanel.getTextureId();
        int p2 = midPanel.getTextureId();
        // Opening the panel cancels any award banner and allows a close after 1.3 s; activateNode
        // then shortens this to 0.8.
        panelShown = true;
        awardCountdown = 0.0f;
        panelTimer = 1.3f;

        // Width and height come in unscaled units; 0 means fit to the text.
        width = Math.round(width * RenderContext.scale);
        height = Math.round(height * RenderContext.scale);

        // Для автоматического изменения размеров панели при добавлении текста.
        float fitWidth = 0.0f;
        float fitHeight = 0.0f;

        // Fit size at scale 1 with a 200x30 top text and a 260x20 mid text: width max(200,260)+24
        // = 284, height 30+12+20+12+18 = 92.
        if (p1 != -1)
        {
            fitWidth = SpritePool.width[p1];
            fitHeight = SpritePool.height[p1] + 12.0f * RenderContext.scale;
        }

        if (p2 != -1)
        {
            fitWidth = Math.max(fitWidth, SpritePool.width[p2]);
            fitHeight = fitHeight + SpritePool.height[p2] + 12.0f * RenderContext.scale;
        }

        fitWidth += 24.0f * RenderContext.scale;
        fitHeight += 18.0f * RenderContext.scale;

        if (width == 0.0f)
        {
            width = fitWidth;
        }

        if (height == 0.0f)
        {
            height = fitHeight;
        }

        // Clamping runs before the -1 centring check, so a centre request stays -1 here unless the
        // panel is wider than the screen plus one.
        if (posX + width > RenderContext.screenWidth)
        {
            posX = RenderContext.screenWidth - width;
        }

        if (posY + height > RenderContext.screenHeight)
        {
            posY = RenderContext.screenHeight - height;
        }

        // sprites[1] is the background, stretched to the panel size at alpha 0.94.
        int i = sprites[1];
        SpritePool.alpha[i] = 0.94f;
        SpritePool.width[i] = width;
        SpritePool.height[i] = height;

        if (posX == -1.0f)
        {
            posX = Math.round((RenderContext.screenWidth - width) / 2.0f);
        }

        if (posY == -1.0f)
        {
            posY = Math.round((RenderContext.screenHeight - height) / 2.0f);
        }

        SpritePool.posX[i] = posX;
        SpritePool.posY[i] = posY;
        SpritePool.updateVertices(i);

        // Установить первую строку.
        int mainRight = (int)(posX + width / 2.0f);
        float cursor;

        // The cursor walks downward: the top text sits at posY + its size + 12, and the mid text
        // adds its own size + 12. Without a top texture the walk starts from posY.
        if (p1 != -1)
        {
            SpritePool.alpha[p1] = 1.0f;
            cursor = Math.round(topPanel.getTextSize() + posY + 12.0f * RenderContext.scale);
            topPanel.setPosition(mainRight, cursor);
        }
        else
        {
            cursor = posY;
        }

        if (p2 != -1)
        {
            SpritePool.alpha[p2] = 1.0f;
            cursor += Math.round(midPanel.getTextSize() + 12.0f * RenderContext.scale);
            midPanel.setPosition(mainRight, cursor);
        }

        // Рамера спрайтов с уголками.
        SpritePool.rotation[sprites[3]] = 90.0f;
        SpritePool.rotation[sprites[4]] = -90.0f;

        SpritePool.width[sprites[2]] = SpritePool.width[sprites[5]] = width;
        SpritePool.width[sprites[3]] = SpritePool.width[sprites[4]] = height;

        // Расстановка спрайтов с уголками.
        for (i = 0; i < 4; i ++)
        {
            SpritePool.posX[sprites[i + 2]] = SpritePool.posX[sprites[i + 6]] = posX + width * (i % 2);
            SpritePool.posY[sprites[i + 2]] = SpritePool.posY[sprites[i + 6]] = posY + height * (i / 2);
            SpritePool.updateVertices(sprites[i + 2]);
            SpritePool.updateVertices(sprites[i + 6]);
        }

        return;
    }

    // Скрыть основную панель.
    public boolean tryAdvance(boolean force)
    {
        // Returns true only when the panel closes and either no node is active or deactivateNode
        // accepts. It returns false while the timer runs on a non-forced call, and when node 2 or
        // 3 chains on.
        boolean result = false;

        if (force || panelTimer <= 0.0f)
        {
            panelShown = false;

            if (currentNode != -1)
            {
                result = deactivateNode();
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void runCommands()
    {
        // Отрисовка всех текстов и спрайтов.
        if (panelShown)
        {
            SpritePool.draw(sprites[1]);

            for (int i = 0; i < 4; i ++)
            {
                SpritePool.draw(sprites[i + 2]);
            }

            for (int i = 0; i < 4; i ++)
            {
                SpritePool.draw(sprites[i + 6]);
            }

            topPanel.show();
            midPanel.show();
        }

        if (awardCountdown > 0.0f)
        {
            // Despite its name, hideAwardItems draws sprites 10 to 12 and the award text.
            hideAwardItems();
        }

        if (messageTimer > 0.0f)
        {
            messagePanel.show();
        }

        if (nodeSprites != null)
        {
            for (int i = 0; i < nodeSprites.length; i ++)
            {
                SpritePool.draw(nodeSprites[i]);
            }
        }

        return;
    }

    public boolean isBusy()
    {
        // Busy while the panel shows or the award animates; only then does a tap try to advance.
        return panelShown || awardCountdown > 0.0f;
    }

    public boolean isPanelVisible()
    {
        return panelShown;
    }

    @Override
    public void onCreate()
    {
        return;
    }

    @Override
    public boolean onEvent(InputEvent event)
    {
        int x = event.x;
        int y = event.y;

        switch (event.type)
        {
            // On type 1 events the result of tryAdvance is ignored, and the event is never
            // consumed because the method always returns false.
            case 1:
                if (isBusy())
                {
                    tryAdvance(false);
                }
                break;
        }

        return false;
    }

    @Override
    public void onTick(float timeLimit)
    {
        int p;

        if (panelShown)
        {
            // While the timer runs, the mid text alpha is 0.8 + 0.2*cos(t*50), swinging between
            // 0.6 and 1.0; it is held at 1 once the timer ends.
            panelTimer -= timeLimit;
            p = midPanel.getTextureId();

            if (p != -1)
            {
                if (panelTimer > 0.0f)
                {
                    SpritePool.alpha[p] = 0.8f + 0.2f * (float)Math.cos((double)panelTimer * 50.0);
                }
                else
                {
                    SpritePool.alpha[p] = 1.0f;
                }
            }
        }

        // The award banner updates first, then the message banner, then the node items.
        updateAward(timeLimit);
        updateMessageTimer(timeLimit);

        if (nodeSprites != null)
        {
            // Each item's scaleY swings around 1 with an amplitude of 0.1 as spriteAngle grows.
            spriteAngle += 12.0f * timeLimit;

            for (int i = 0; i < nodeSprites.length; i ++)
            {
                SpritePool.scaleY[nodeSprites[i]] = 1.0f + 0.1f * TextureMath.sinFast(spriteAngle);
                SpritePool.advanceTween(nodeSprites[i], timeLimit);
                SpritePool.updateVertices(nodeSprites[i]);
            }
        }

        return;
    }

    // Показать информационную панель о получении новой награды.
    public void showAward(int priceIndex)
    {
        // Позиционирование спрайтов.
        int p0 = sprites[10];
        int p1 = sprites[11];
        int p2 = sprites[12];
        SpritePool.posX[p0] = Math.round(RenderContext.screenWidth - SpritePool.width[p0] * 1.1f);

        SpritePool.posY[p1] = SpritePool.posY[p0] - 1.0f * RenderContext.scale;
        SpritePool.posY[p2] = SpritePool.posY[p0] + 
                (SpritePool.height[p0] - SpritePool.height[p2]) + 1.0f * RenderContext.scale;

        // Позиционирование текста.
        awardPanel.setText(Localization.getString(182 + priceIndex * 2));
        awardPanel.getTextureId();
        awardPanel.setPosition(SpritePool.posX[p0] + SpritePool.width[p0] / 2.0f, 
                Math.round(SpritePool.posY[p0] + 42.0f * RenderContext.scale));
        awardPanel.show();

        // Воспроизведение эффекта.
        SpellQueue.instance.playEffect(R.raw.seff_award);
        awardCountdown = 2.0f;
        // A zero-time update applies the starting alpha and positions at once, before the first
        // tick.
        updateAward(0.0f);
        return;
    }

    // Обработка анимации вывода информационной панели о награде.
    private void updateAward(float timeLimit)
    {
        // Таймер.
        if (awardCountdown <= 0.0f)
        {
            // Once the countdown ends nothing changes any more; the final update left every alpha
            // at 0.
            return;
        }
        else
        {
            awardCountdown -= timeLimit;

            if (awardCountdown < 0.0f)
            {
                awardCountdown = 0.0f;
            }
        }

        // Непрозрачность
        float w = 1.0f - awardCountdown / 2.0f;
        // w runs from 0 to 1 over 2 s, and alpha is 1.3*(1-(2w-1)^4) capped at 1. At w=0 it is 0;
        // at w=0.1 it is 1.3*(1-0.4096) ≈ 0.77; at w=0.5 it is capped at 1; at w=1 it is 0 again.
        float alpha = 2.0f * w - 1.0f;
        alpha *= alpha;
        alpha *= alpha;
        alpha = 1.0f - alpha;
        alpha *= 1.3f;

        if (alpha > 1.0f)
        {
            alpha = 1.0f;
        }

        int p0 = sprites[10];
        int p1 = sprites[11];
        int p2 = sprites[12];
        SpritePool.alpha[p0] = alpha;

        if (awardPanel.getTextureId() != -1)
        {
            SpritePool.alpha[awardPanel.getTextureId()] = alpha;
        }

        SpritePool.alpha[p1] = SpritePool.alpha[p2] = alpha;
        // Sprite 11 slides from the background's left edge until it is right-aligned as w grows,
        // and sprite 12 slides the opposite way.
        SpritePool.posX[p1] = SpritePool.posX[p0] + 
                (SpritePool.width[p0] - SpritePool.width[p1]) * w;
        SpritePool.posX[p2] = SpritePool.posX[p0] + 
                (SpritePool.width[p0] - SpritePool.width[p2]) * (1.0f - w);
        SpritePool.updateVertices(p0);
        SpritePool.updateVertices(p1);
        SpritePool.updateVertices(p2);

        return;
    }

    private void hideAwardItems()
    {
        for (int i = 10; i <= 12; i ++)
        {
            SpritePool.draw(sprites[i]);
        }

        awardPanel.show();
        return;
    }

    // Найти начала узлов скрипта и загрузить флаги.
    private void initTree()
    {
        // Node n starts after the n-th 99999; the last marker opens nothing. The 22
        // marker-terminated rows fill nodeStart[0..21] exactly, so the script must not hold more
        // nodes than nodeStart and nodeFlags have slots.
        int count = 0;
        nodeStart[0] = 0;

        for (int i = 0; i < NODE_DATA.length; i ++)
        {
            if (NODE_DATA[i] == 99999 && i != NODE_DATA.length - 1)
            {
                nodeStart[++ count] = i + 1;
            }
        }

        currentNode = -1;
        currentItem = -1;
        // Flags are read only after the node table is rebuilt and the current node is cleared.
        loadFlags();

        return;
    }

    public void resetFlag(int typeIndex)
    {
        // The cleared flag reaches the file only at the next saveFlags or setAllFlags.
        nodeFlags[typeIndex] = 0;
        return;
    }

    // Активировать узлы, связанные с различными событиями.
    public void addEvent(int type, int index)
    {
        // Map positions become screen points as pos*zoom + offset. For example, posX 100 at zoom
        // 1.5 with offsetX 20 gives 170.
        if (flagsLocked)
        {
            return;
        }

        switch (type)
        {
            case 3:
                targetPos[0] = TowerGrid.instance.posX[index] * GameMap.zoom + GameMap.offsetX;
                targetPos[1] = TowerGrid.instance.posY[index] * GameMap.zoom + GameMap.offsetY;
                break;

            case 13:
            case 14:
                targetPos[0] = MonsterManager.instance.posX[index] * GameMap.zoom + GameMap.offsetX;
                targetPos[1] = MonsterManager.instance.posY[index] * GameMap.zoom + GameMap.offsetY;
                break;
        }

        selectNode(type);
        return;
    }

    // Выбрать узел в соответствии с типом события.
    public void selectNode(int type)
    {
        int nextNodeId = 0;

        if (flagsLocked)
        {
            return;
        }

        switch (type)
        {
            // Shows the first unviewed node among 2, 3 and 4. If all three are viewed the loop
            // stops at 5, which becomes -1, and nothing is shown.
            case 2:
                // Первый непросмотренный узел из 2..4.
                for (nextNodeId = 2; nextNodeId <= 4; nextNodeId ++)
                {
                    if (nodeFlags[nextNodeId] == 0)
                    {
                        break;
                    }
                }

                if (nextNodeId == 5)
                {
                    nextNodeId = -1;
                }
                break;

            case 3:
                // Marks node 0 viewed without showing it, so a later type 6 event, which maps to
                // node 0, shows nothing.
                nodeFlags[0] = 1;
                nextNodeId = 1;
                break;

            case 5:
                // Node 6 opens only when node 5 was already viewed and the game state's current
                // index is 1.
                if (nodeFlags[5] == 1 && GameController.state.getCurrentIndex() == 1)
                {
                    nextNodeId = 6;
                }
                else
                {
                    nextNodeId = -1;
                }
                break;

            case 6:
                nextNodeId = 0;
                break;

            case 7:
                nextNodeId = 8;
                break;

            case 8:
                nextNodeId = 12;
                break;

            case 9:
                nextNodeId = 7;
                break;

            case 10:
                nextNodeId = 13;
                break;

            case 11:
                nextNodeId = 5;
                break;

            case 12:
                nextNodeId = 15;
                break;

            case 13:
                nextNodeId = 17;
                break;

            case 14:
                nextNodeId = 18;
                break;

            case 15:
                nextNodeId = 14;
                break;

            case 16:
                nextNodeId = 19;
                break;

            // Event types without a case, such as 1 and 4, show nothing.
            default:
                nextNodeId = -1;
        }

        if (nextNodeId == -1)
        {
            return;
        }

        activateNode(nextNodeId);
        return;
    }

    // Активировать целевой узел и вывести его информацию.
    // Если узел не существует или имеет бит "viewed", то вывода не будет.
    // Возвращает true, если узел активирован.
    private boolean activateNode(int index)
    {
        boolean activated = true;

        // Узел не существует или уже просмотрен.
        if (index < 0 || nodeFlags[index] == 1)
        {
            deactivateNode();
            activated = false;
        }
        else
        {
            currentNode = index;
            
            // Определить опорную точку на экране.
            switch (currentNode)
            {
                case 12:
                    targetPos[0] = RenderContext.screenWidth;
                    targetPos[1] = -1.0f;
                    break;

                case 17:
                case 18:
                    break;

                case 15:
                    BattleScreen.instance.getAnchor(5, targetPos);
                    // targetPos is passed both as the input coordinates and as the output array.
                    BattleScreen.instance.centerOn(targetPos[0], targetPos[1], targetPos);
                    break;

                case 13:
                    MainMenuScreen.instance.getAnchor(10, targetPos);
                    break;

                case 9:
                    MainMenuScreen.instance.getAnchor(11, targetPos);
                    break;

                case 14:
                    BattleScreen.instance.getAnchor(7, targetPos);
                    break;

                case 0:
                    BattleScreen.instance.getAnchor(0, targetPos);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    BattleScreen.instance.getAnchor(1, targetPos);
                    break;

                case 16:
                    BattleScreen.instance.getAnchor(6, targetPos);
                    break;

                case 8:
                    MainMenuScreen.instance.getAnchor(12, targetPos);
                    break;

                case 10:
                case 11:
                    MainMenuScreen.instance.getAnchor(4, targetPos);
                    break;

                case 19:
                    MainMenuScreen.instance.getAnchor(9, targetPos);
                    break;

                case 7:
                    MainMenuScreen.instance.getAnchor(3, targetPos);
                    break;

                case 6:
                    MainMenuScreen.instance.getAnchor(2, targetPos);
                    break;

                default:
                    targetPos[0] = -1.0f;
                    targetPos[1] = -1.0f;
                    break;
            }

            // Items are placed before the panel, relative to the same anchor.
            createNodeItems(nodeStart[index]);
            // Panel position is the anchor plus the scaled offsets. Node 5 (text 383, offsets 0,0)
            // has the default anchor, so it lands on exactly -1,-1 and layoutPanel centres it.
            // Node 12 lands at x = screenWidth, which is clamped to screenWidth - width, and is
            // centred vertically.
            float posX = targetPos[0] + NODE_DATA[nodeStart[index] + 1] * RenderContext.scale;
            float posY = targetPos[1] + NODE_DATA[nodeStart[index] + 2] * RenderContext.scale;
            setTexts("", Localization.getString(NODE_DATA[nodeStart[index] + 0]));
            layoutPanel(posX, posY, 0.0f, 0.0f);
            // Overrides the 1.3 s that layoutPanel set.
            panelTimer = 0.8f;

            // The flag is set and saved as soon as the node opens, so it is never shown again even
            // if closed at once.
            nodeFlags[index] = 1;
            // Each item is turned according to its direction from the panel centre, using angleOf
            // plus 90 degrees.
            float cx = SpritePool.posX[sprites[1]] + SpritePool.width[sprites[1]] / 2.0f;
            float cy = SpritePool.posY[sprites[1]] + SpritePool.height[sprites[1]] / 2.0f;

            if (nodeSprites != null)
            {
                for (int i = 0; i < nodeSprites.length; i ++)
                {
                    posX = SpritePool.posX[nodeSprites[i]] - cx;
                    posY = SpritePool.posY[nodeSprites[i]] - cy;
                    SpritePool.rotation[nodeSprites[i]] = TextureMath.angleOf(posX, posY) + 90.0f;
                    SpritePool.updateVertices(nodeSprites[i]);
                }
            }

            saveFlags();
        }

        return activated;
    }

    // Выбор следующего узла после завершения текущего.
    // Возвращает false только для узлов 2 и 3.
    private boolean deactivateNode()
    {
        // Items and panel are cleared before chaining, and currentNode is reset first. Then the
        // activateNode call below can set a new current node, or run this method again, which
        // falls to the default case.
        clearNodeItems();
        panelShown = false;
        boolean accept = true;
        int node = currentNode;
        currentNode = -1;

        // Проверка дополнительных условий.
        switch (node)
        {
            // Closing node 2 opens node 3, and closing 3 opens 4, unless they were already viewed.
            // These return false so tryAdvance reports the sequence as not finished.
            case 2:
            case 3:
                activateNode(node + 1);
                accept = false;
                break;

            // Closing node 8 opens 9, 9 opens 10, and 10 opens 11; closing 15 opens 16.
            case 8:
            case 9:
            case 10:
                activateNode(node + 1);
                break;

            case 15:
                activateNode(16);
                break;

            default:
                currentNode = -1;
        }

        return accept;
    }

    // Выделить память и инициализировать предметы, принадлежащие узлу.
    private void createNodeItems(int nodeAddress)
    {
        int p;

        // Подсчитать количество предметов для создания.
        int itemAddress = nodeAddress + 5;

        for (p = 0; NODE_DATA[itemAddress + p] != 99999; p ++){}
        int itemCount = p / 3;
        clearNodeItems();

        if (itemCount == 0)
        {
            return;
        }

        nodeSprites = new int[itemCount];

        for (int i = 0; i < itemCount; i ++)
        {
            // Each item is a copy of sprites[0], showing the frame given by the script.
            nodeSprites[i] = SpritePool.copy(sprites[0]);
            SpritePool.setFrame(nodeSprites[i], NODE_DATA[itemAddress + i * 3 + 0]);
            SpritePool.posX[nodeSprites[i]] = targetPos[0] + NODE_DATA[itemAddress + i * 3 + 1] * RenderContext.scale;
            SpritePool.posY[nodeSprites[i]] = targetPos[1] + NODE_DATA[itemAddress + i * 3 + 2] * RenderContext.scale;
        }

        return;
    }

    // Удалить все предметы, принадлежащие активированному узлу.
    private void clearNodeItems()
    {
        if (nodeSprites == null)
        {
            return;
        }

        // Each copied sprite is returned to the pool, so the ids are not reused here after free.
        for (int i = 0; i < nodeSprites.length; i ++)
        {
            SpritePool.free(nodeSprites[i]);
            nodeSprites[i] = -1;
        }

        nodeSprites = null;
        return;
    }

    // Установить все данные о просмотренных элементах.
    public void setAllFlags(byte viewed)
    {
        // Sets 16 of the 22 flags (nodes 0 to 14 and 20); nodes 15 to 19 and 21 keep their values,
        // and flagsLocked is not changed.
        nodeFlags[12] = viewed;
        nodeFlags[8] = viewed;
        nodeFlags[9] = viewed;
        nodeFlags[10] = viewed;
        nodeFlags[11] = viewed;
        nodeFlags[13] = viewed;
        nodeFlags[1] = viewed;
        nodeFlags[2] = viewed;
        nodeFlags[3] = viewed;
        nodeFlags[4] = viewed;
        nodeFlags[0] = viewed;
        nodeFlags[6] = viewed;
        nodeFlags[7] = viewed;
        nodeFlags[14] = viewed;
        nodeFlags[5] = viewed;
        nodeFlags[20] = viewed;

        // Writes the whole array with the same open mode as saveFlags, but without the flush call.
        int h = FileHandles.open("infht.dat", 17);

        if (h != -1)
        {
            FileHandles.write(h, nodeFlags, 0, nodeFlags.length);
            FileHandles.close(h);
        }

        return;
    }

    // Сохранить данные о просмотренных элементах.
    private void saveFlags()
    {
        int h = FileHandles.open("infht.dat", 17);

        if (h != -1)
        {
            FileHandles.write(h, nodeFlags, 0, nodeFlags.length);
            FileHandles.flush(h);
            FileHandles.close(h);
        }

        return;
    }

    // Загрузить данные.
    private void loadFlags()
    {
        // Flags are zeroed first, so a missing file leaves every node unviewed.
        for (int i = 0; i < nodeFlags.length; i ++)
        {
            nodeFlags[i] = 0;
        }

        int h = FileHandles.open("infht.dat", 16);

        if (h != -1)
        {
            FileHandles.read(h, nodeFlags);
            FileHandles.close(h);
            // Locks only when every one of the 22 bytes read is 1.
            flagsLocked = true;

            for (int i = 0; i < nodeFlags.length; i ++)
            {
                flagsLocked = flagsLocked && nodeFlags[i] == 1;
            }
        }

        return;
    }

    public void disable()
    {
        // Stays locked until loadFlags recomputes the lock from the file.
        flagsLocked = true;
        return;
    }

    // Отметить узлы просмотренными в зависимости от данных игрока.
    public void unlockFlags()
    {
        CipherContext playerData = GameController.profile.getSelectedProfile();
        
        // A value above 30 locks the advisor. From 9 to 30 only nodes 0 to 3 are marked viewed;
        // these marks are not saved here.
        if (playerData.words[11] > 30)
        {
            disable();
            return;
        }

        if (playerData.words[11] > 8)
        {
            nodeFlags[0] = nodeFlags[1] = nodeFlags[2] = nodeFlags[3] = 1;
        }

        if (GemTray.instance.total > 3)
        {
            // More than 3 in the gem tray marks nodes 8 to 11 viewed.
            nodeFlags[8] = nodeFlags[9] = nodeFlags[10] = nodeFlags[11] = 1;
        }

        return;
    }
}
