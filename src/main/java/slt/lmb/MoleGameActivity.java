/*
 * Runs the game screen as a state machine in the Whac_A_Mole_Mc handler, going INIT, READY,
 * PLAYING, GAME_OVER and back to READY. Messages from the dialogs, the one-second timer, onResume,
 * onTagDetected and onStop each advance it one step. Starting play creates mg with the ChangeImage
 * handler, an ExtController on the NFC chip, and the timer. ChangeImage draws each newPosition and
 * lights the matching LED, while button indexes reach process_position through PushEvent. Play
 * ends when time reaches 0, the activity stops, or the controller thread has ended.
 */
package slt.lmb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.nfc.service.SIC43xxActivity;
import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;
import com.welsaza.whac_a_mole.R;

import java.util.Timer;
import java.util.TimerTask;

public class MoleGameActivity extends SIC43xxActivity {
	
	public enum GameState{
		INIT,
		READY,
		PLAYING,
		GAME_OVER
	};
	
	private TextView scoreTview;
    private TextView timeTview;
    private GridView gw;
    private GridView gw2;
    private GraphicsMole im;
    private GraphicsMole im_hole;
    private MoleGame mg;
    private ExtController ec;
    private TouchTagDialog ttl;
    private Whac_A_Mole_Mc mc;
    private Handler ExtCtrl;
    private int currentMolePos = -1;
    private int scoreCurr = 0;
    private int lifeCurr = 3;
    
    private boolean isMole = true; 
    private Mole mole = new Mole();

    private int game_time = 60; /* 60 sec */
    private int sec_timer = game_time;
    private Timer game_period;
    private TimerTask game_timer_tsk;
    private Handler step;
	private Handler Update;
	private SoundPool soundPool;
	private int soundID;
	private float volume;
	private AlertDialog startDialog;
	private AlertDialog finishDialog;
	private GameState gs = GameState.INIT;	
	private GameState gs2 = GameState.INIT;
	protected boolean loaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState,NFC_IC.SIC4310);
		setContentView(R.layout.startgame);
		initial_MoleGame_UI();
		// Creates mc, which onResume messages right afterwards, so it must exist before the first
		// resume.
		activity_initialize();	
		gs = GameState.INIT;
	    }

	private void activity_initialize()
	{
		mc = new Whac_A_Mole_Mc();
		Log.i("xxxx","activity_initialize");
		try {
			// If connecting fails, the tag is requested and a dialog shown. ttl exists only on
			// this path, so onTagDetected checks it.
			mNfc.connect();
		}catch(Exception e) {
			mNfc.requestTag();
			ttl = new TouchTagDialog(this);
			if(!ttl.isShowing())
			{
				ttl.show();
			}
		}
	}
	/**
	 * The OK button sends StartPlaying to mc; only the READY step acts on it.
	 */
	private void prepare_startDialog()
	{
		startDialog = new AlertDialog.Builder(this).create();
		
		startDialog.setTitle("Ready to start ??");
		startDialog.setMessage("Press OK to start");
		
		startDialog.setButton("OK",new DialogInterface.OnClickListener()
		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Message msg  = mc.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putBoolean("StartPlaying", true);
					msg.setData(bundle);
					mc.sendMessage(msg);
					Log.v("TIMERCNT","START");
				}
		});
		startDialog.setIcon(R.drawable.mole);
		startDialog.getWindow().setGravity(Gravity.TOP);
	}
	/**
	 * OK sends Restart, which the GAME_OVER step turns back into READY.
	 */
	private void prepare_finishDialog()
	{
		finishDialog = new AlertDialog.Builder(this).create();
		finishDialog.setTitle("Game Over");
		finishDialog.setButton("OK",new DialogInterface.OnClickListener()
		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Message msg  = mc.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putBoolean("Restart", true);
					msg.setData(bundle);
					mc.sendMessage(msg);
				}
		});
		finishDialog.setIcon(R.drawable.mole);
		finishDialog.getWindow().setGravity(Gravity.TOP);
	}
	
	/**
	 * Created in onCreate, so its messages, and with them process_position, run on the UI thread
	 * even though the controller thread sends them.
	 */
	@SuppressLint("HandlerLeak")
	private class PushEvent extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// Either 0-3 for a single pressed button, or -1 when the pressed set changes to none
			// or several.
			int push_num = bundle.getInt("push_io_num");
			process_position(push_num);
		}
    }
	
	private void process_position(int newPos)
	{
		/* The pressed button matches the current mole position; a release (-1) never does, and a
		 * hit mole scores once */
		if((newPos != -1) && (currentMolePos == newPos))
		{
			currentMolePos = -1;
			if(loaded)
				soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
			
			// Score and difficulty are changed through Update, the UI-thread handler created in
			// the INIT step.
			Update.post(new Runnable(){
				@Override
				public void run()
				{
					if(isMole)
					{
						scoreCurr += 1;
						scoreTview.setText("Score: "+scoreCurr);
						scoreTview.refreshDrawableState();
						mg.interrupt();
						
	                    // Exact checks, so each threshold applies once: the 20th hit sets the wait
	                    // time to 700 and the 50th sets it to 500.
	                    if(scoreCurr == 20)
	                    {
	                    	setProbability(0.60);
	                    	mg.setTimeToWait(700);
	                    } else if(scoreCurr == 50) {
	                    	setProbability(0.45);
	                    	mg.setTimeToWait(500);
	                    }

					} else {
						lifeCurr -= 1; 
						if(lifeCurr == 0)
						{
							mg.stopThread();
							finish();
						}
					}
				}
			});	
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class ChangeImage extends Handler {
		Hole hole = new Hole();
		private int oldPosition = -1;
		
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			currentMolePos = bundle.getInt("newPosition");
			im.setItem(currentMolePos, mole.getTalpa());
        	isMole = true;

			if ( (oldPosition != -1) && (currentMolePos != oldPosition))
			{
				im.setItem(oldPosition, hole.getHole());
			}
			oldPosition = currentMolePos;
			// Skipped once the game is over, so a late position does not overwrite the all-off
			// value that DeInit stored.
			if(gs2 != GameState.GAME_OVER)
				ec.Set_Light((byte)currentMolePos);
			im.notifyDataSetChanged();
		}
	}
	
	public void setProbability(double prob){
	}
	
	/**
	 * Sets up two grids over each other: gw shows im, whose cells start as transparent_mole, and
	 * gw2 shows im_hole with all four cells set to dirthole. Both stay hidden until play starts.
	 */
	private void initial_MoleGame_UI()
	{
		
		scoreTview = findViewById(R.id.Score);
		timeTview = findViewById(R.id.Life);
		
        gw = findViewById(R.id.gridview);
        if(null==im)
        	{im = new GraphicsMole(this);}
        gw.setAdapter(im);
		
        if(null==im_hole)
    	{im_hole = new GraphicsMole(this);}
        gw2= findViewById(R.id.gridview_hole);
        gw2.setAdapter(im_hole);
        
        im_hole.setItem(0, R.drawable.dirthole);
        im_hole.setItem(1, R.drawable.dirthole);
        im_hole.setItem(2, R.drawable.dirthole);
        im_hole.setItem(3, R.drawable.dirthole);
		
		// Made here on the UI thread, and only once, because each ExtController is given this same
		// handler.
		if(null == ExtCtrl)
        	ExtCtrl = new PushEvent();	
        
        gw.setVisibility(View.INVISIBLE);
		gw2.setVisibility(View.INVISIBLE);
		
	}


    /**
     * Loads the sound once per SoundPool; loaded turns true only after loading ends, and
     * process_position plays nothing before that.
     */
    private void initial_Sound()
    {
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	if(null == soundPool)
    	{
    		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					loaded = true;
				}
			});
    		soundID = soundPool.load(this, R.raw.chimes, 1);
    	}
    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Relative level of the music stream, e.g. 6 of 15 gives 0.4, used for both channels.
		volume = actualVolume / maxVolume;
    }
    
    /**
     * Every message overwrites the events and App_State, whose missing keys read as 0 or false. A
     * message without RemainingTime keeps the last one, so only the timer's 0 ends the game in time.
     */
    @SuppressLint("HandlerLeak")
    private class Whac_A_Mole_Mc extends Handler
    {
    	private int rem_time;
    	private int app_state;
    	private boolean start_event;
    	private boolean restart_event;
    	
    	public Whac_A_Mole_Mc()
    	{
    		gs2 = GameState.INIT;
    	}
    	
        @Override
        public void handleMessage(Message msg)
        {
        	Bundle bundle = msg.getData();
        	rem_time = bundle.getInt("RemainingTime", rem_time);
        	start_event = bundle.getBoolean("StartPlaying");
        	restart_event = bundle.getBoolean("Restart");
        	app_state = bundle.getInt("App_State");
        	
        	StateManager();
        }

        /**
         * Each message runs one step for the current state. INIT, reached through any first
         * message, builds the handlers, sound and dialogs, and shows the start dialog.
         */
        private void StateManager()
        {
        	Log.i("StateManager",gs2.toString());
        	switch(gs2)
        	{
        	case INIT:
        		{	
        			step = new ChangeImage();
        			Update = new Handler();
        			initial_Sound();
        			prepare_startDialog();
        			prepare_finishDialog();
        			gs2 = GameState.READY;
        			startDialog.show();
        			app_state = 0;
        			break;
        		}
        	case READY:
        		{
        			// Every message in READY resets time and score, not just the one carrying
        			// StartPlaying.
        			sec_timer = game_time;
        			rem_time = game_time;
        	    	scoreCurr = 0;
        			scoreTview.setText("Score: "+scoreCurr);
        			if(start_event)
        			{
        				start_event = false;
        		    	mg = new MoleGame(step);
        		    	mg.start();
        		    	ec = new ExtController((SIC431x)mNfc,ExtCtrl);
        		    	ec.start();
        				game_period = new Timer();
        				game_timer_tsk = new TimerTask()
        				{
        					@Override
        					public void run()
        					{
        						TimerMethod();
        					}
        				};
        				// Fires at once and then every 1000 ms, so the first tick sends the full
        				// 60.
        				game_period.schedule(game_timer_tsk, 0, 1000);
        				gw.setVisibility(View.VISIBLE);
        				gw2.setVisibility(View.VISIBLE);
        				gs2 = GameState.PLAYING;
        			}
        			break;
        		}
        	case PLAYING:
        		{
        			// Play continues only while time remains, no stop was reported through
        			// App_State, and the controller thread is still running; e.g. the timer's 0 or
        			// onStop's App_State 1 ends it.
        			if((rem_time != 0)&&(app_state != 1)&(ec.isAlive()))
        			{
        				break;
        			}
        			else
        			{
        				app_state = 0;
        				mg.stopThread();
        				game_period.cancel();
        				ec.DeInit();
        				ec.stopThread();
        				// If the controller thread had already ended, such as after its loop left
        				// on a lost tag, the message reports the lost tag.
        				if(ec.isAlive())
        				{
        					finishDialog.setMessage("Your score "+Integer.toString(scoreCurr));
        				}
        				else
        				{
        					finishDialog.setMessage("Tag was lost. Your score "+Integer.toString(scoreCurr));
        				}
        				finishDialog.show();
        				gs2 = GameState.GAME_OVER;
        			}
        			break;
        		}
        	case GAME_OVER:
        		{
        			// Returning to READY also sends an empty message, so the READY step resets
        			// score and time at once.
        			if(restart_event)
        			{
        				restart_event = false;
        				gs2 = GameState.READY;
        				startDialog.show();
        				mc.sendEmptyMessage(0);
        			}
        			break;
        		}
        	}
        }
    }

    /**
     * Tells the touch dialog, if one was made, that a tag was found, then gives the state machine
     * a step.
     */
    @Override
    public void onTagDetected() {
    	if(null!=ttl){ttl.foundTag();}
		mc.sendEmptyMessage(0);
    }
    
    /* Detect Back Key event */
    public void onBackPressed() {
    	// The threads and the timer stop here: with READY, onStop no longer ends the game.
    	if(gs2 == GameState.PLAYING){mg.stopThread();game_period.cancel();ec.stopThread();}
    	gs2 = GameState.READY;
	    ((SIC431x)mNfc).setGPIOModeInputDirection((byte)0xFF);
    	if((null!=ttl)&&ttl.isShowing()){ttl.dismiss();}
    	if((null!=startDialog)&&startDialog.isShowing()){startDialog.dismiss();}
    	if((null!=finishDialog)&&finishDialog.isShowing()){finishDialog.dismiss();}
	    finish();
    }

    /**
     * Each resume steps the machine: in INIT this sets up the game, and in READY it only resets
     * score and time.
     */
    @Override
    public void onResume() {
		super.onResume();
		mc.sendEmptyMessage(0);
    }
    
    @Override
    public void onStop() {
		super.onStop();
    	Log.v("TagLostCustomeEvent","App Stop");
		// App_State 1 makes the next PLAYING step end the game.
		if(gs2 == GameState.PLAYING)
		{
	        Message msg  = mc.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("App_State", 1);
			msg.setData(bundle);
			mc.sendMessage(msg);
		}
		// ec is null until the first game starts; the catch absorbs that case and any chip error.
		try {
			ec.DeInit();
		} catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		if(null != soundPool) soundPool.release();
    }
    
    /**
     * Runs on the Timer thread: the label is updated on the UI thread, and the state machine gets
     * the remaining seconds, counting 60, 59 down to 0. The tick that sends 0 cancels the timer.
     */
    private void TimerMethod() 
    {
		Log.v("TIMERCNT", Integer.toString(sec_timer));
		runOnUiThread(Timer_Tick);
        Message msg  = mc.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("RemainingTime", sec_timer);
		msg.setData(bundle);
		mc.sendMessage(msg);
		if(sec_timer <= 0)
		{
			game_period.cancel();
		}else{
			sec_timer -= 1;
		}
	}
	
	private Runnable Timer_Tick = new Runnable() 
	{
		public void run() 
		{
			timeTview.setText("Time: "+sec_timer);
			timeTview.refreshDrawableState();
		}
	};
}
