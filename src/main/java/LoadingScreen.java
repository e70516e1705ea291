/**
 * Shows a connecting dialog with a progress bar while a Bluetooth connection starts: mode 1 uses
 * its own message, and any other mode names the server. A worker thread animates the bar until the
 * link stops connecting. It then resets the game on success, returns to the parent on cancel, or
 * shows a failure message. The right soft key cancels while the worker runs, and in mode 1 it also
 * stops hosting.
 */
public class LoadingScreen extends BaseScreen implements Runnable
{
	// the left and right soft key codes
	public static final int NEXT = -6, BACK = -7;

	private int mode;

	public LoadingScreen(HockeyCanvas canvas)
	{
		super(canvas);
	}

	public void onTransition(BaseScreen target)
	{
		
	}

	public void begin(BaseScreen back, int mode, String serverName)
	{
		parent = back;
		canvas.setInputListener(this);
		
		this.mode = mode;
		if(mode == 1)
			showDialog(Resources.getString(161), true);
		else
			showDialog(Resources.getString(162)+" "+serverName+"...", true);
		
		canvas.getBluetooth().startConnection(mode);
		worker = new Thread(this);
		worker.start();	
	}

	public void handleKey(int keyCode, int gameKeyCode)
	{
	    // Once the worker has ended, any key goes back to the parent screen.
	    if (!worker.isAlive())
		{
	    	parent.onTransition(null);
		    return;
		}

	    if (keyCode == canvas.softRightKey)
	    {
	    	// A second press after cancelling is ignored, so cancel is not repeated.
	    	if(canvas.getBluetooth().isCancelled())
	    		return;
	    	
	    	showDialog(Resources.getString(163), false);
	    	canvas.getBluetooth().cancel();
	    	
			if(mode == 1)
			{
				canvas.getBluetooth().stopHosting();	
			}
	    }
	}

	public void run()
	{
		int progress = 0;
		do
		{
			try{ Thread.sleep(200); }catch(InterruptedException e){}
			
			// Twenty 200 ms steps fill the bar to 100% in four seconds. After that, progress wraps
			// to 15, so the next step shows 80%, and the bar keeps cycling between 80% and 100%.
			progress++;
			drawProgress(progress*100/20);
			if(progress>=20)
				progress = 15;
			
			canvas.refresh();
		}while(canvas.getBluetooth().isConnecting());
		
		if(canvas.getBluetooth().isConnected())
		{
		    canvas.resetGame();
		}
		else if(canvas.getBluetooth().isCancelled())
		{
			parent.onTransition(null);
		}
		else//failure
		{
			if(!canvas.isReady())
				canvas.drawBackground();
			
			// Progress below 2 is only possible when connecting ended after the first step, which
			// picks a different message from a later failure.
			if(progress < 2)
				canvas.showMessageById(164, true);
			else
				canvas.showMessageById(165, true);
		}
	}
}
