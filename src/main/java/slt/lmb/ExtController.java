/*
 * Polls a SIC431x chip's GPIO pins every 20 ms on its own thread, writing one LED pattern and
 * reading four buttons on a five-tick cycle. A button change is decoded to an index 0-3, or to
 * 0xFF when none or several are pressed. The index is stored for Select_Pos and sent to the given
 * Handler under push_io_num. Other threads set the LED with Set_Light and end the loop with
 * exit_loop or stopThread. The loop also ends once the tag is no longer alive, or when setup
 * throws.
 */
package slt.lmb;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;

public class ExtController extends Thread {

	/**
	 * Static, so each new controller replaces the chip used by every instance.
	 */
	private static SIC431x mNfc; 
	private int thread_cnt;
	private Handler handler;
	private byte io_inp_val;
	private byte prev_io_inp_val;
	private byte led_outp_val = (byte)0xFF;
	private byte push_io_number = (byte)0xFF;
	private volatile boolean flag_exit_loop;
	
	public ExtController(SIC431x mNfc, Handler hdl)
	{
		ExtController.mNfc = mNfc;
		handler = hdl;
		this.setName("ExtController_Polling");
		flag_exit_loop = false;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void run()
	{
		try {
			mNfc.setGPIOModeOutputDirection((byte)0xFF);
			mNfc.setGPIOPullup((byte)0xF0);
			io_inp_val = mNfc.getGPIOIn();
			prev_io_inp_val = io_inp_val;
			
			Log.v("TagLostCustomeEvent","Start Extended Controller Thread");
			while(onLoopCondition()&&(!flag_exit_loop))
			{
				ForeverThread();
			}
		} catch (Exception e) {
			Log.v("TagLostCustomeEvent","TagLostDetected");
		}
		flag_exit_loop = false;
		Log.v("TagLostCustomeEvent","Extended Controller End Thread");
	}
	
	protected boolean onLoopCondition() {
		return this.mNfc.isTagAlive();
	}
	
	private byte process_io_inp()
	{
		byte pushed_io;
		// Forces the lower four bits to 1 so only the upper four, pulled up at start, are
		// compared; e.g. input 0xB5 becomes 0xBF, which has only bit 6 low and gives index 1.
		byte masked_io = (byte)(io_inp_val | 0x0F);
		     if((byte)0x7F== masked_io)	{pushed_io = (byte)0x00; }
		else if((byte)0xBF== masked_io)	{pushed_io = (byte)0x01; }
		else if((byte)0xDF== masked_io)	{pushed_io = (byte)0x02; }
		else if((byte)0xEF== masked_io)	{pushed_io = (byte)0x03; }
		else									{pushed_io = (byte)0xFF; }
		return pushed_io;
	}
	public byte Select_Pos(){return push_io_number;}
	public void Set_Light(byte led_val) { led_outp_val = led_val;}
	public void DeInit(){led_outp_val = (byte)0xFF;mNfc.setGPIOOut((byte)0xFF);mNfc.setGPIOPullup((byte)0x00);}
	public void exit_loop(){flag_exit_loop = true;}
	
	protected void ForeverThread()
	{
		byte led_msk = (byte)0xFF;
		
		try {
			Thread.sleep(20);
			// Worked out after the sleep, so an LED switched off meanwhile (DeInit) stays off.
			if(4 > (led_outp_val & 0xFF))
			{
				// Clears one bit, counting down from bit 3: value 0 gives mask 0xF7 and value 3
				// gives 0xFE, while values 4 and up, including 0xFF, leave 0xFF.
				led_msk &= (byte)(~(0x01<<(3 - led_outp_val)));
			}
			switch(thread_cnt)
			{
				case 0:
					mNfc.setGPIOOut(led_msk);
					break;
				case 1:
					io_inp_val = mNfc.getGPIOIn();
					break;
				case 2:
					io_inp_val = mNfc.getGPIOIn();
					break;
				case 3:
					io_inp_val = mNfc.getGPIOIn();
					break;
				case 4:
					io_inp_val = mNfc.getGPIOIn();
					break;
				default:
					break;
			}
			if(prev_io_inp_val!=io_inp_val)
			{
				push_io_number = process_io_inp();
				Message msg  = handler.obtainMessage();
				Bundle bundle = new Bundle();
				// Stored as an int, so the byte 0xFF arrives as -1.
				bundle.putInt("push_io_num", push_io_number);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			prev_io_inp_val = io_inp_val;
		} catch (Exception e) {
			Log.v("TagLostCustomeEvent","TagLostDetected");
		}

		//GPIO access is spread over a cycle of five ticks:
		//    Tick 0: output LED
		//    Ticks 1-4: input key status
		if(4>thread_cnt)
		{
			thread_cnt ++;
		}
		else
		{
			thread_cnt = 0;
		}
	}
	
	public synchronized void stopThread()
	{
		flag_exit_loop = true;
	}
}
