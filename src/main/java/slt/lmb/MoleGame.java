package slt.lmb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Random;

/**
 * Moves the mole: after each wait it sends the handler a message whose "newPosition" is another
 * cell, 0 to 3. interrupt() cuts the wait short, so the mole moves at once.
 */
public class MoleGame extends Thread {

	private Handler handler;
	private Random random = new Random();
	private int position = random.nextInt(4);
	private volatile int timeToWait = 1000;
	private volatile boolean running = true;

	public MoleGame(Handler hdl)
	{
		handler = hdl;
		this.setName("MoleGame");
	}

	@Override
	public void run()
	{
		while(running)
		{
			try {
				Thread.sleep(timeToWait);
			} catch (InterruptedException e) {
				// A hit: move on at once.
			}
			if(!running)
			{
				break;
			}
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			position = (position + 1 + random.nextInt(3)) % 4;
			bundle.putInt("newPosition", position);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public void setTimeToWait(int milli)
	{
		timeToWait = milli;
	}

	public void stopThread()
	{
		running = false;
		interrupt();
	}
}
