/*
 * Hosts the game's GL view and turns handler messages into dialogs and state changes. Each message
 * is tested twice: message.what picks fixed steps such as the load results, and message.arg1 picks
 * session, exit, progress-dialog and DialogRequest actions, so one message can match both. A
 * dialog pauses the renderer, sets GameController.isNetworkOk and cannot be cancelled; most button
 * listeners resume play and clear the flag. While the flag is set, touches and the back key do not
 * reach the game. Key and touch events that pass these checks go to GameRenderer or InputQueue.
 */
package game.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.input.InputQueue;
import game.mythdefense.DataTable;
import game.mythdefense.GameController;
import game.mythdefense.Localization;
import game.mythdefense.R;
import game.mythdefense.StringDecoder;

public class GameSurface extends GLSurfaceView
  implements SurfaceHolder.Callback
{
  private GameRenderer renderer2 = null;
  private SurfaceHolder holder2 = null;
  public static boolean debugFlag = false;
  public static int touchCount = 0;
  public static int menuState = 0;
  /**
   * Created in the constructor before renderer2; postMessageCode drops codes while it is null.
   */
  public Handler handler = null;

  /**
   * The renderer is built with GameController.activity as it is at construction time, and
   * TextureMath tables are initialised once per surface.
   */
  public GameSurface(Context context) {
    super(context);
    setFocusable(true);
    setFocusableInTouchMode(true);
    this.holder2 = getHolder();
    this.renderer2 = null;

    createHandler();

    this.renderer2 = new GameRenderer(this.holder2, GameController.activity);
    this.renderer2.paused = false;
    TextureMath.initTables();
  }
  
  private void createHandler(){
    this.handler = new MessageHandler(this);
  }
  
  /**
   * Sends an empty message, so arg1 is 0 and obj is null and only the message.what branches of
   * dispatchMessage can match; for example, postMessageCode(121) runs the profile-loading branch.
   */
  public void postMessageCode(int code) {
    if (this.handler == null)
      return;
    this.handler.sendEmptyMessage(code);
  }

  public void dispatchMessage(Message message)
  {
    // Replaces both tables with fresh 975-entry arrays, dropping any values held before.
    if (message.what == 130) {
      DataTable.values = new int[975];
      DataTable.scaledValues = new float[975];
    }

    if (message.what == 129)
    {
    }

    if (message.what == 128)
    {
    }

    // Message 5 below shows its dialog only while isGameOver is true, which this branch sets from
    // the worker's verification result.
    if (message.what == 125)
    {
      GameController.isGameOver = GameController.worker.isVerified();
    }
    AlertDialog.Builder localBuilder;
    // The renderer is paused and input blocked before showing; ConfirmStartListener then starts a
    // load, while ResumeCancelListener resumes and dispatches 5000.
    if ((message.what == 5) && (GameController.isGameOver))
    {
      localBuilder = new AlertDialog.Builder(GameController.activity);
      localBuilder.setIcon(R.drawable.icon_small);
      localBuilder.setTitle("Myth Defense");
      localBuilder.setMessage(Localization.getString(352));
      localBuilder.setCancelable(false);
      if ((GameController.world != null) && (GameController.world.getRenderer() != null))
      {
        GameController.world.getRenderer().pauseGame();
      }

      GameController.isNetworkOk = true;
      localBuilder.setPositiveButton(Localization.getString(336), new ConfirmStartListener(this));
      localBuilder.setNegativeButton(Localization.getString(337), new ResumeCancelListener(this));
      localBuilder.show();
    }

    if (message.what == 124)
    {
    }

    // Closes any progress dialog, then shows a message through EngineUtils; 122 differs only in
    // string id and flag, and neither resumes play nor clears isNetworkOk.
    if (message.what == 123)
    {
      if (GameController.loadingDialog != null) {
        GameController.loadingDialog.dismiss();
      }

      EngineUtils.showMessage(356, false);
    }
    if (message.what == 122)
    {
      if (GameController.loadingDialog != null) {
        GameController.loadingDialog.dismiss();
      }

      EngineUtils.showMessage(353, true);
    }

    // Unlike 122 and 123, this branch also resumes the renderer and clears isNetworkOk, undoing
    // the pause and block that message 5 set before ConfirmStartListener's load.
    if (message.what == 121)
    {
      if (GameController.loadingDialog != null) {
        GameController.loadingDialog.dismiss();
      }

      if ((GameController.world != null) && (GameController.world.getRenderer() != null))
      {
        GameController.world.getRenderer().resumeGame();
      }

      GameController.isNetworkOk = false;
      GameController.worker.copyPrimary(GameController.profile.getProfile(0));
      GameController.worker.copySecondary(GameController.profile.getProfile(1));
      // The slot is looked up from the same two profiles just given to the worker.
      int slotIndex = GameController.profile.compareProfiles(GameController.profile.getProfile(0), GameController.profile.getProfile(1));
      GameController.profile.setSlot(slotIndex);

      if ((GameController.world != null) && (GameController.world.getRenderer() != null))
      {
        GameController.world.getRenderer().dispatchCommand(5001, null);
      }
    }

    // The arg1 checks run even when a what branch already matched; messages from postMessageCode
    // carry arg1 0 and match none of them.
    if (message.arg1 == 5000)
    {
      GameController.startSession();
    }
    if (message.arg1 == 2000)
    {
      GameController.tickGame();
      GameController.profile.saveSelected();
      GameController.isNetworkOk = false;
      GameController.exitGame();
    }

    // Setting the field to null lets a later 4000 message open a new progress dialog, since 4000
    // only shows one when none is stored.
    if ((message.arg1 == 3000) && 
      (GameController.loadingDialog != null))
    {
      GameController.loadingDialog.dismiss();
      GameController.loadingDialog = null;
    }

    // obj must be the String text; while a dialog is already stored, the request is ignored rather
    // than stacked.
    if ((message.arg1 == 4000) && (GameController.loadingDialog == null) && (GameController.activity != null) && (message.obj != null))
    {
      GameController.loadingDialog = ProgressDialog.show(GameController.activity, "", (String)message.obj, false, false);
    }

    // The request is consumed: obj is set to null at the end, and also in the kind 6 code 10 early
    // return.
    if ((message.arg1 == 1000) && (message.obj != null) && ((message.obj instanceof DialogRequest)))
    {
      DialogRequest localDialogRequest = (DialogRequest)message.obj;
      String str = "";
    // Every kind pauses the renderer except kind 6 with code 10, which shows no dialog and returns
    // below.
    if ((GameController.world != null) && (GameController.world.getRenderer() != null) && ((localDialogRequest.kind != 6) || (localDialogRequest.code != 10))) {
        GameController.world.getRenderer().pauseGame();
      }
      switch (localDialogRequest.kind)
      {
      // Kind 1 is a notice with one neutral button that dispatches code.
      case 1:
        localBuilder = new AlertDialog.Builder(GameController.activity);
        localBuilder.setIcon(R.drawable.alert_dialog_icon);
        localBuilder.setTitle("Myth Defense");
        localBuilder.setMessage(localDialogRequest.message);
        localBuilder.setCancelable(false);
        localBuilder.setNeutralButton(Localization.getString(334), new ActionNeutralListener(this, localDialogRequest.code));
        break;
      // Kind 0 has two buttons: the positive one dispatches code, the negative one code2.
      case 0:
        localBuilder = new AlertDialog.Builder(GameController.activity);
        localBuilder.setIcon(R.drawable.icon_small);
        localBuilder.setTitle("Myth Defense");
        localBuilder.setMessage(localDialogRequest.message);
        localBuilder.setCancelable(false);
        localBuilder.setPositiveButton(Localization.getString(336), new ActionPositiveListener(this, localDialogRequest.code));
        localBuilder.setNegativeButton(Localization.getString(337), new ActionNegativeListener(this, localDialogRequest.code2));
        break;
      // Kind 3 is name entry: NameFilterWatcher filters typing and NameEntryListener stores the
      // result as the worker's user name, so no command code is used.
      case 3:
        localBuilder = new AlertDialog.Builder(GameController.activity);
        LayoutInflater nameInflater = LayoutInflater.from(GameController.activity);
        View nameView = null;
        try
        {
          nameView = nameInflater.inflate(R.layout.alert_dialog_text_entry, null);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        TextView nameLabel = (TextView)nameView.findViewById(R.id.profilename_view);
        EditText nameEdit = (EditText)nameView.findViewById(R.id.profilename_edit);
        nameEdit.addTextChangedListener(new NameFilterWatcher(this));
        nameLabel.setText(localDialogRequest.message);
        // This is set after the watcher is attached, so the preset text is filtered too; a preset
        // "bob" shows as "BOB".
        nameEdit.setText(localDialogRequest.text);
        localBuilder.setView(nameView);
        localBuilder.setIcon(R.drawable.alert_dialog_icon);
        localBuilder.setTitle("Myth Defense");
        localBuilder.setCancelable(false);
        localBuilder.setPositiveButton(Localization.getString(334), new NameEntryListener(this, nameEdit));
        break;
      // Kind 2 is free text limited by NameLimitWatcher; its positive button dispatches code
      // together with the text.
      case 2:
        localBuilder = new AlertDialog.Builder(GameController.activity);
        LayoutInflater entryInflater = LayoutInflater.from(GameController.activity);
        View entryView = null;
        try
        {
          entryView = entryInflater.inflate(R.layout.alert_dialog_text_entry, null);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        TextView entryLabel = (TextView)entryView.findViewById(R.id.profilename_view);
        EditText entryEdit = (EditText)entryView.findViewById(R.id.profilename_edit);
        entryEdit.addTextChangedListener(new NameLimitWatcher(this));
        entryLabel.setText(localDialogRequest.message);
        // Likewise filtered: the preset text is cut to 12 characters and stripped of '^'.
        entryEdit.setText(localDialogRequest.text);
        localBuilder.setView(entryView);
        localBuilder.setIcon(R.drawable.icon_small);
        localBuilder.setTitle("Myth Defense");
        localBuilder.setCancelable(false);

        localBuilder.setPositiveButton(Localization.getString(334), new TextEntryListener(this, localDialogRequest.code, entryEdit));

       
        // With optionCount 1 the user can only confirm; a second button appears only above 1 and
        // dispatches code2 with no text.
        if (localDialogRequest.optionCount > 1) {

          localBuilder.setNegativeButton(Localization.getString(335), new EntryNegativeListener(this, localDialogRequest.code2));

        }
        break;
      // With code 0, the profile is saved, the loop stopped and the worker awaited before the
      // dialog appears, so its only button just finishes the activity. Any other code leaves that
      // shutdown to ResetExitListener, or keeps running through DefaultsListener.
      case 4:
        localBuilder = new AlertDialog.Builder(GameController.activity);
        localBuilder.setTitle("Myth Defense");
        localBuilder.setMessage(localDialogRequest.message);
        localBuilder.setCancelable(false);

        if (localDialogRequest.code == 0)
        {
          GameController.profile.saveSelected();
          if (GameController.world != null) {
            GameController.world.endGameLoop();
          }
          GameController.waitForWorker();

          localBuilder.setNeutralButton(Localization.getString(334), new ExitListener(this));
        } else {
          localBuilder.setPositiveButton(Localization.getString(338), new ResetExitListener(this));
          localBuilder.setNegativeButton(Localization.getString(339), new DefaultsListener(this));
        }
        break;
      // Codes 0 and 2 shut down at once, as kind 4 code 0 does; the request's message becomes the
      // tail of the address OpenUrlListener opens, while the text shown comes from string 326 or
      // 331.
      case 6:
        if (localDialogRequest.code == 10) {
          GameController.isNetworkOk = false;
          message.obj = null;
          return;
        }
        localBuilder = new AlertDialog.Builder(GameController.activity);
        localBuilder.setIcon(R.drawable.alert_dialog_icon);
        localBuilder.setTitle("Myth Defense");
        localBuilder.setCancelable(false);
        str = localDialogRequest.message;

        if ((localDialogRequest.code == 0) || (localDialogRequest.code == 2))
        {
          if (localDialogRequest.code == 0) {
            localBuilder.setMessage(Localization.getString(326));
          }
          else {
            localBuilder.setMessage(Localization.getString(331));
          }
          // The active flag is turned off before the save below, but only when a screen exists.
          if (GameController.screen != null) {
            GameController.profile.getState().active = false;
          }
          GameController.profile.saveSelected();
          if (GameController.world != null) {
            GameController.world.endGameLoop();
          }
          GameController.waitForWorker();

          localBuilder.setNeutralButton(Localization.getString(327), new OpenUrlListener(this, str));
        }

        // Codes 1 and 3 leave the choice to the buttons: ResetQuitListener shuts down the same
        // way, and ClearSpeedListener resumes with stage reset to 0.
        if ((localDialogRequest.code == 1) || (localDialogRequest.code == 3))
        {
          if (localDialogRequest.code == 1) {
            localBuilder.setMessage(Localization.getString(328));
          }
          else {
            localBuilder.setMessage(Localization.getString(332));
          }
          localBuilder.setPositiveButton(Localization.getString(329), new ResetQuitListener(this));
          localBuilder.setNegativeButton(Localization.getString(330), new ClearSpeedListener(this));
        }
       
        break;
      // Unknown kinds build nothing, so no dialog shows and isNetworkOk is not set.
      default:
        localBuilder = null;
        break;
      }
      // The flag is set just before showing, so input stays blocked for as long as the dialog is
      // up.
      if (localBuilder != null) {
        GameController.isNetworkOk = true;
        localBuilder.show();
      }
      message.obj = null;
    }
  }

  public void registerCallbacks()
  {
    // Each call makes a new SceneRenderer and publishes it in RenderContext.renderer before
    // handing it to the view.
    RenderContext.renderer = new SceneRenderer();
    setRenderer(RenderContext.renderer);
  }

  /**
   * Sets paused on the renderer made in the constructor; nothing in this class clears it
   * afterwards.
   */
  public void pauseRenderer() {
    if (this.renderer2 != null) {
      this.renderer2.paused = true;
    }
  }

  /**
   * The renderer drives the frames: SceneRenderer calls draw, onResize and onContextCreated on it.
   */
  public GameRenderer getRenderer() {
    return this.renderer2;
  }

  /**
   * A new GL context: rebuilding it took time, so the frame timing starts over.
   */
  public void onSurfaceCreated() {
    GameController.resetTimers();
  }

  public GameSurface getLoader() {
    return this;
  }

  public GameSurface getLoadProgress() {
    return this;
  }

  /**
   * Nothing to reload here: SceneRenderer reloads every texture right after this through
   * RenderContext.resources.recoverContext.
   */
  public void reloadTextures() {
  }

  /**
   * The render loop leaves when the mode changes; this has the thread start again in the new mode.
   */
  public void onRenderModeChanged() {
    if (getRenderThread() != null)
      getRenderThread().requestRender();
  }

  /**
   * Called once per texture uploaded to GL. No screen shows the load progress.
   */
  public void step() {
  }

	/**
	 * Mirrors window focus into renderer2.hasFocus; surfaceDestroyed clears it, and
	 * resumeRendererFocus sets it as well.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
	  super.onWindowFocusChanged(hasFocus);
	
	  if (this.renderer2 == null)
	    return;
	  if (!hasFocus) {
	    this.renderer2.hasFocus = false;
	  } else {
	    this.renderer2.hasFocus = true;
	  }
	}
	/**
	 * Only the first call sets the screen size; while screenSizeSet is true, later resizes leave
	 * RenderContext unchanged. For an 800x480 surface while loading, the view is 480x320,
	 * skipFrames is (800-480)/2 = 160 and lastMode is (480-320)/2 = 80; otherwise both are 0 and
	 * the view fills the screen.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	  super.onSizeChanged(w, h, oldw, oldh);
	  int i;
	  // keep the longer side in h and the shorter one in w
	  if (h <= w)
	  {
	    i = h;
	    h = w;
	    w = i;
	  }

	  if (!GameController.screenSizeSet)
	  {
	    GameController.screenSizeSet = true;
	    // After the swap, h holds the longer side, so screenWidth is never smaller than
	    // screenHeight.
	    RenderContext.screenWidth = h;
	    RenderContext.screenHeight = w;

	    if (GameController.isLoading)
	    {
	      RenderContext.viewWidth = 480;
	      RenderContext.viewHeight = 320;
	      RenderContext.skipFrames = ((RenderContext.screenWidth - RenderContext.viewWidth) / 2);
	      RenderContext.lastMode = ((RenderContext.screenHeight - RenderContext.viewHeight) / 2);
	    }
	    else
	    {
	      RenderContext.skipFrames = (RenderContext.lastMode = 0);
	      RenderContext.viewWidth = RenderContext.screenWidth;
	      RenderContext.viewHeight = RenderContext.screenHeight;
	    }
	  }

	}
	public void resumeRendererFocus()
	  {
	    if (this.renderer2 == null)
	      return;
	    this.renderer2.hasFocus = true;
	  }

	  public void surfaceDestroyed(SurfaceHolder holder)
	  {
	    if (this.renderer2 == null)
	      return;
	    this.renderer2.hasFocus = false;
	  }

	  /**
	   * Stops the render thread if one exists; without a thread this does nothing.
	   */
	  public void endGameLoop()
	  {
	    if (getRenderThread() == null)
	      return;
	    getRenderThread().stopThread();
	  }


	/**
	 * Call and volume keys return false so the system handles them. Menu is consumed and passed to
	 * the renderer, and back is consumed on key-down but acted on in onKeyUp. Other keys return
	 * false while the renderer's menu shows; otherwise the renderer's answer is returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  boolean state = true;

	  if ((keyCode == KeyEvent.KEYCODE_CALL) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
	  {
	    return false;
	  }

	  if (keyCode == KeyEvent.KEYCODE_MENU)
	  {
	    this.renderer2.handleKeyDown(keyCode, event);
	    return state;
	  }

	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
	    return state;
	  }

	  if (this.renderer2 == null)
	  {
	    return false;
	  }

	  if ((this.renderer2 != null) && (this.renderer2.isMenuShowing()))
	  {
	    return false;
	  }

	  state = this.renderer2.handleKeyDown(keyCode, event);

	  return state;
	}

	/**
	 * Menu opens the activity's options menu on release.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	  boolean state = true;

	  if (keyCode == KeyEvent.KEYCODE_MENU)
	  {
	    GameController.activity.openOptionsMenu();

	    return state;
	  }

	  if ((keyCode == KeyEvent.KEYCODE_CALL) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
	  {
	    return false;
	  }

	  if (this.renderer2 == null)
	  {
	    return false;
	  }

	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
	    // Back is swallowed while a dialog blocks input or isTimeout is set. With a menu showing,
	    // it pauses play and has the listener pause the sound, as the activity's onPause does.
	    if ((GameController.isNetworkOk) || (GameController.isTimeout))
	    {
	      return state;
	    }

	    if (this.renderer2 == null)
	    {
	      return state;
	    }

	    if (this.renderer2.isMenuShowing())
	    {
	      GameController.pauseGame();

	      if (GameController.listener != null)
	      {
	        GameController.listener.pauseAll();
	      }

	      return state;
	    }

	    // With no menu showing, back goes to the renderer, but the event counts as handled
	    // whatever the renderer returns.
	    this.renderer2.handleKeyUp(keyCode, event);

	  }
	  else
	  {
	    state = this.renderer2.handleKeyUp(keyCode, event);
	  }

	  return state;
	}

	/**
	 * Every path returns false, so generic motion events are never consumed and the checks below
	 * change nothing.
	 */
	public boolean onGenericMotionEvent(MotionEvent event)
	{
	  boolean state = false;

	  if (this.renderer2 == null)
	  {
	    return state;
	  }

	  if (GameController.isTimeout)
	  {
	    return state;
	  }

	  if (GameController.isNetworkOk)
	  {
	    return state;
	  }

	  if (this.renderer2 == null)
	  {
	    return state;
	  }

	  if (this.renderer2.isMenuShowing())
	  {
	    return state;
	  }

	  return state;
	}

	/**
	 * Touches return false with no renderer, with isTimeout or isNetworkOk set, or while the menu
	 * shows; otherwise they are queued and reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
	  boolean state = true;
	  if (this.renderer2 == null)
	  {
	    return false;
	  }

	  if (GameController.isTimeout)
	  {
	    return false;
	  }

	  if (GameController.isNetworkOk)
	  {
	    return false;
	  }

	  if (this.renderer2 == null)
	  {
	    return false;
	  }

	  if (this.renderer2.isMenuShowing())
	  {
	    return false;
	  }

	  // The event goes to the shared InputQueue rather than straight to the renderer.
	  InputQueue.instance.onTouchEvent(ev);

	  try
	  {
	    // Sleeps frameRate milliseconds on the calling thread after each queued touch, so
	    // successive touch events are spaced at least that far apart.
	    Thread.sleep(GameController.frameRate);
	  }
	  catch (InterruptedException e)
	  {
	    e.printStackTrace();
	  }

	  return state;
	}

	/**
	 * Reads the one-byte value stored under "_startrep" plus the user suffix; a readBytes result
	 * of 0 means the byte was read, and any other result gives 0.
	 */
	public static int readStartRep()
	  {
	    byte[] startrep = new byte[1];
	    byte state = 0;

	    switch (EngineUtils.readBytes("_startrep" + EngineUtils.getUserSuffix(), startrep))
	    {
	    case 0:
	      state = startrep[0];
	      break;
	    case 1:
	    default:
	      state = 0;
	    }

	    return state;
	  }

	  /**
	   * Writes the byte to the same per-user file that readStartRep reads.
	   */
	  public static void writeStartRep(byte state)
	  {
	    byte[] startrep = new byte[1];
	    startrep[0] = state;

	    EngineUtils.writeFile("_startrep" + EngineUtils.getUserSuffix(), startrep, 0, startrep.length);
	  }

	  /**
	   * Reads a Build field chosen by name through reflection; if that fails, the model keeps the
	   * StringDecoder default, and buildNumber comes from EngineUtils.getVersionString.
	   */
	  public static void checkDeviceModel()
	  {
	    Build build = new Build();

	    String model = StringDecoder.getString(265);
	    String buildNumber = EngineUtils.getVersionString();
	    try
	    {
	      model = (String)Build.class.getField(StringDecoder.getString(266)).get(build);
	    }
	    catch (Exception e)
	    {
	    }

	    // vertex buffers are turned off for this model on the listed firmware builds
	    if (
	      (model.equals("MB200")) && ((buildNumber.lastIndexOf("091111") != -1) || (buildNumber.lastIndexOf("1.3.18") != -1)))
	    {
	      VertexBuffer.useVbo = false;
	    }
	  }

}
