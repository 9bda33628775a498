/*
 * Owns the SurfaceView that the game draws on and runs the game on its own thread. recreateView
 * builds a new view for an activity and registers this object as its surface callback and as its
 * key and touch listener. The first surfaceCreated starts the thread, whose run() calls the
 * activity's run() for loading and the game loop. requestRepaint draws MainCanvas onto the surface
 * from the calling thread, and input events are forwarded to Aeronauts.mainCanvas.
 */
package BravoLio.Aeronauts;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameThread extends Thread implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener
{
    /**
     * The view is static so that the static requestRepaint can reach the current view; each
     * recreateView replaces it.
     */
    private static SurfaceView surfaceView = null;
    public Canvas canvas; 
    private Aeronauts mainActivity;
    /**
     * A Thread may be started only once, so this flag stops a later surfaceCreated, such as one on
     * a recreated view, from calling start() again.
     */
    private boolean threadStarted = false;
    
    public static boolean LANGUAGE_SELECTION = true;

    public GameThread(Aeronauts mainActivity) {
        recreateView(mainActivity);
    }

    void recreateView(Aeronauts mainActivity) {
        this.mainActivity = mainActivity;
        surfaceView = new SurfaceView(mainActivity);
        surfaceView.getHolder().addCallback(this);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setOnKeyListener(this);
        surfaceView.setOnTouchListener(this);
        mainActivity.setContentView(surfaceView);
    }
    
    static void requestRepaint(MainCanvas screen)
    {
    	Canvas canvas = null;
    	try
    	{
	    	// lockCanvas gives null while there is no surface (not ready yet, or already gone, as
	    	// when onDestroy saves): that frame is skipped.
	    	canvas = surfaceView.getHolder().lockCanvas();
	    	if(canvas == null)
	    		return;
	    	screen.onDraw(canvas);
	    	return;
    	}
    	finally
    	{
    		// Unlocking only a locked canvas, inside finally, still posts the frame when onDraw
    		// throws.
    		if(canvas != null)
    			surfaceView.getHolder().unlockCanvasAndPost(canvas);
    	}
    }

    @Override
    public void run() {
        runGameLoop();
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
        MainCanvas.trueScreenWidth = width;
        MainCanvas.trueScreenHeight = height;
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
        if (!threadStarted) 
        {
            threadStarted = true;
            this.start();
        }	
    }

	public void surfaceDestroyed(SurfaceHolder holder) {}
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent msg) 
	{
        // The back key acts as the right soft key and is consumed
        if(keyCode == KeyEvent.KEYCODE_BACK)
        		{
    			// The back key is mapped to Soft2 for both press and release, so MainCanvas sees
    			// it as a full key stroke.
    			if (msg.getAction() == KeyEvent.ACTION_DOWN)
    				Aeronauts.mainCanvas.keyPressed(Aeronauts.Soft2);
    			else
    				Aeronauts.mainCanvas.keyReleased(Aeronauts.Soft2);
    			return true;
        		}
        if (msg.getAction() == KeyEvent.ACTION_DOWN) 
        		{
        		Aeronauts.mainCanvas.keyPressed(msg.getKeyCode());
        		}
        else
        	Aeronauts.mainCanvas.keyReleased(msg.getKeyCode());
             
        // Returning false for other keys lets the system handle them too.
        return false;
	}
	
	  public boolean onTouch(View v, MotionEvent msg) {

          // Touch positions are rounded to whole pixels: 10.5 becomes 11.
          int x = Math.round(msg.getX());
          int y = Math.round(msg.getY());

          switch (msg.getAction()) {

          case MotionEvent.ACTION_DOWN:
        	  Aeronauts.mainCanvas.pointerPressed(x, y);
                  return true;
          case MotionEvent.ACTION_UP:
        	  Aeronauts.mainCanvas.pointerReleased(x, y);
                  return true;
          }
          // Move and other actions are not forwarded and are left unconsumed.
          return false;
  }
	
    public void runGameLoop() {
    	mainActivity.run();
    	
    }
}
