/*
 * Buffers touch, key and text input from Android callbacks in a lock-guarded ring that game code
 * drains with pollEvent or inspects with peekEvent. Each event is stored as six ints and decoded
 * into one reused InputEvent. Touches become types 1 to 3 and pinches type 5, with the zoom ratio
 * scaled by 100000. Key events keep the type the caller gives, and text input becomes type 14.
 * init must run first to create the shared instance and its key-state table.
 */
package app.input;

import android.graphics.Point;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import game.engine.TextureMath;

public class InputQueue {
	public final static Point invalidPoint = new Point(-1, -1);
	public static InputQueue instance = null;
	/**
	 * Static count of move events since the last resetMoveCount, shared by every instance.
	 */
	private static int moveCount = 0;	
	private boolean[] keyStates = null;
	private boolean pinchEnabled = false;
	/**
	 * Flat ring of 16 six-int records: type, x, y, scale, pointer id or key code, and a skip flag.
	 */
	private int[] eventBuffer = new int[MaxEventBufferSize * EventStringLength];
	private int head = 0;
	private int size = 0;
	private InputEvent event = new InputEvent();

	LockGuard lock = new LockGuard();
	// The last seen pinching distance
	private float pinchStartDistance = -1.0f;
	
	// Text written by player
	private String text = "";
	// Text committed by player
	private String commitText = "";
	
	public float[] axisValues = new float[AxisCount];
	public float[] axisDeltas = new float[AxisCount];

	private Point lastPoint = new Point();
	private boolean keyHeld = false;
	private boolean touchDown = false;
	private boolean textPending = false;
	private boolean touchActive = false;
	private boolean ready = false;
	
	
	private final static int MaxEventBufferSize = 16;
	private final static int AxisCount = 6;
	private final static int EventStringLength = 6;

	/*
	 * Create a new queue and reset its key states.
	 */
	public static void init() {
		instance = new InputQueue();
		instance.initKeyStates();
	}

	/*
	 * Init key states for keyboard devices
	 */
	private void initKeyStates() {
		keyStates = new boolean[129]; 
		for ( int i=0; i < keyStates.length; i++ ) {
			keyStates[i] = false;
		}
		clear();
	}
	
	/*
	 * Take string keyed out from software keyboard and return text
	 */
	public String takeText() {
		lock.lock();
		String ret = String.copyValueOf(text.toCharArray());
		text = "";
		lock.unlock();
		return ret;
	}
	
	public String takeCommittedText() {
		lock.lock();
		String ret = String.copyValueOf(commitText.toCharArray());
		commitText = "";
		lock.unlock();
		return ret;
	}
	
	/*
	 * Get the next event from the queue
	 */
	public InputEvent pollEvent() {
		// The shared event object is returned and is overwritten by the next poll or peek, so
		// callers must copy any fields they keep. A flagged entry sets only type to 0 and leaves
		// the previous x, y, pointer and scale in place. Scale comes back as the stored int times
		// 0.00001, so 125000 gives 1.25.
		if ( size <= 0 ) 
			return null;
		else {
			lock.lock();
			int start = head * EventStringLength;
			if ( eventBuffer[start + 5] == 1 ) {
				// Flagged entries are reported as empty events
				event.type = 0;
			} else {
				event.type = eventBuffer[start + 0];
				event.x = eventBuffer[start + 1];
				event.y = eventBuffer[start + 2];
				event.pointerId = eventBuffer[start + 4];
				event.scale = eventBuffer[start + 3] * 0.00001f;
			}
			// Head wraps around, so after slot 15 the next read is slot 0.
			head = (head + 1) % MaxEventBufferSize;
			size--;
			lock.unlock();
		}	
		return event;
	}
	
	// Getters
	
	public int getEventCount() {
		return size;
	}
	
	public InputEvent peekEvent(int offset) {
		// Offset counts from the oldest event; offsets at or past size give null.
		if ( size <= 0 || offset >= size ) 
			return null;
		lock.lock();
			int start = ((head + offset) % MaxEventBufferSize) * EventStringLength;
			if ( eventBuffer[start + 5] == 1 ) {
				event.type = 0;
			} else {
				event.type = eventBuffer[start + 0];
				event.x = eventBuffer[start + 1];
				event.y = eventBuffer[start + 2];
				event.pointerId = eventBuffer[start + 4];
				event.scale = eventBuffer[start + 3] * 0.00001f;
			}
		lock.unlock();
		return event;
	}
	
	/**
	 * A set flag makes poll and peek report that entry as type 0 until enqueue reuses the slot and
	 * clears it.
	 */
	public void setEventFlag(int offset, boolean value) {
		int start = ((head + offset) % MaxEventBufferSize) * EventStringLength;
		eventBuffer[start + 5] = (value)? 1 : 0;
	}
	
	/**
	 * Only head and size decide emptiness, so old records stay in the buffer but can no longer be
	 * reached; pending text and key states are kept.
	 */
	public void clear() {
		lock.lock();
		head = 0;
		eventBuffer[0] = 0;
		size = 0;
		lock.unlock();
	}
	
	public void addEvent(int eventType, int pointerId) {
		enqueue(eventType, 0, 0, 0, pointerId);
	}
	
	/**
	 * Zeroes the shared counter so onTouchEvent lets move events through again.
	 */
	public void resetMoveCount(float threshold) {
		moveCount = 0;
	}
	
	private void enqueue(int eventType, int x, int y, int scale, int pointerId) {
		lock.lock();
			int start = ((head + size) % MaxEventBufferSize) * EventStringLength;
			eventBuffer[start + 1] = x;
			eventBuffer[start + 2] = y;
			eventBuffer[start + 3] = scale;
			eventBuffer[start + 0] = eventType;
			eventBuffer[start + 4] = pointerId;
			eventBuffer[start + 5] = 0;
			// Size stops at 15. When the ring is full, each new event lands in the one spare slot
			// without being counted, so it is lost unless pollEvent frees room first.
			if ( size < (MaxEventBufferSize - 1) ) 
				size++;	
		
		lock.unlock();
	}

	public void onTouchEvent(MotionEvent e) {
		// For example, moves 1 and 2 are queued, and the third and later moves return here.
		if ( e.getAction() == MotionEvent.ACTION_MOVE && ++moveCount > 2 )  {
			// Only a few move events are passed on until resetMoveCount is called
			return;
		}
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
			handleMultiTouch(e);
		else
			handleSingleTouch(e);
	}
	
	/**
	 * Always returns true. The cursor position goes in the pointer-id slot, and pollEvent reads
	 * the scale slot back as 0.00001 when text came and 0 otherwise.
	 */
	public boolean setText(String committedText, int newCursorPosition) {
		if ( committedText != null ) 
		{
			lock.lock();
				commitText = String.copyValueOf( committedText.toCharArray() );
			lock.unlock();
		}

		// Event type 14; the scale slot tells whether any text was given
		enqueue(14, 0, 0, committedText == null? 0 : 1, newCursorPosition);
		return true;		
	}
	
	/**
	 * Codes 0 to 128 index the 129-entry keyStates; any other code is not queued and returns
	 * false, leaving the event to the caller.
	 */
	public boolean onKeyEvent(int code, KeyEvent e, int eventType) {
		boolean consume = false;
		if ( code >= 0 && code <= 128 ) {
			// Only event type 9 marks the key as held
			keyStates[code] = eventType == 9;
			enqueue(eventType, 0, 0, 0, code);
			consume = true;
		}
		return consume;
	}
	
	public void handleMultiTouch(MotionEvent e) {
		float x = 0f, y = 0f;
		float x2 = 0f, y2 = 0f;
		int fingerId = 0;
		// Translate multi touch into a usable event.
		int activePointerId = e.getActionIndex();
		e.getPointerId(activePointerId);
		x = e.getX(activePointerId);
		y = e.getY(activePointerId);
	
		int eventType = 0;
		float diff = -1f;
		int pointx = 0;
		int pointy = 0;
		int action = 0;

		// One pointer maps down, up and move to types 1, 2 and 3 and ends any pinch. Two pointers
		// drive pinch zoom only when pinchEnabled is set, and three or more are ignored.
		switch ( e.getPointerCount() ) {
		case 1:
			eventType = 0;
			switch ( e.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN:
				eventType = 1;
				break;
			case MotionEvent.ACTION_UP:
				eventType = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				eventType = 3;
				break;
			}
		
			if ( eventType != 0 ) 
				enqueue(eventType, (int)x, (int)y, 1, 0);
			pinchStartDistance = -1f;
			break;
		case 2:
			if ( !pinchEnabled ) 
				break;
			
			action = e.getActionMasked();
			// Both fingers' coordinates replace the values read above from the action index.
			fingerId = e.getPointerId(0);	x = e.getX(0);	y = e.getY(0);
			fingerId = e.getPointerId(1);	x2 = e.getX(1);	y2 = e.getY(1);
		
			switch ( action ) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Get the distance
				pinchStartDistance = TextureMath.lengthOf(x - x2, y - y2);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Reset pinching distance
				pinchStartDistance = -1f; // Invalid distance
			break;

			case MotionEvent.ACTION_MOVE:
				// pinchStartDistance stays -1 until a second finger goes down, so moves before
				// that are not reported.
				if ( pinchStartDistance > 0f ) {
					// Normalize the distance and find out the movement
					diff = TextureMath.lengthOf(x - x2, y - y2) / pinchStartDistance;
					pointx = (int) (x + x2) / 2;
					pointy = (int) (y + y2) / 2;
					enqueue(5, pointx, pointy, (int)(100000f * diff), 0);
					FileHandles.logInfo(new StringBuilder("EVT_GESTURE_PINCH: ").append(diff).toString());
				}
				break;
			}
			break;
		}
	}
	
	private void handleSingleTouch(MotionEvent pointerEvent) {
		float x = pointerEvent.getX();
		float y = pointerEvent.getY();
		int eventType = 0;
		// Uses the raw action, so only the plain down, up and move values match; any other action
		// queues nothing.
		int action = pointerEvent.getAction();
		switch ( action ) {
		case MotionEvent.ACTION_DOWN:
			eventType = 1;
			break;
		case MotionEvent.ACTION_UP:
			eventType = 2;
			break;
		case MotionEvent.ACTION_MOVE:
			eventType = 3;
			break;
		}
		
		if ( eventType != 0 ) {
			enqueue(eventType, (int)x, (int)y, 1, 0);
		}
	}

}
