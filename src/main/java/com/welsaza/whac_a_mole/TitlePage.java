/*
 * Shows the title layout and starts its fade_out animation. A background thread then waits 2.5 s,
 * starts fade_in, waits 1.5 s more, opens MoleGameActivity and finishes the title screen. Both
 * animations are started through setAnime, which hands them to the UI thread.
 */
package com.welsaza.whac_a_mole;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import slt.lmb.MoleGameActivity;

public class TitlePage extends Activity {
	
	private RelativeLayout layout;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dem_title);
        
        layout = findViewById(R.id.lay_relative);
        setAnime(R.anim.fade_out);
        
	    // Sleeping here rather than in onCreate keeps the UI thread free to draw the animations.
	    Thread welcome_thread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
				        Thread.sleep(2500);
		                setAnime(R.anim.fade_in);
		                Thread.sleep(1500);
				        
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                } 
			        // This runs even after an interrupted sleep, so the game screen opens and the
			        // title closes either way.
			        try
			        {
			            Intent intent = new Intent(getApplicationContext(), MoleGameActivity.class);
			            startActivity (intent);    	
			        }
			        catch(Exception e)
			        {
			            e.printStackTrace();
			        } 	
			        finish();
	            };
	         });
	    welcome_thread.start();
    }
    
    /**
     * Callable from any thread: the animation is loaded and started on the UI thread.
     */
    protected void setAnime(final int anime)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(TitlePage.this.getApplicationContext(), anime);
                layout.startAnimation(animation);
            };
         });
    }
}
