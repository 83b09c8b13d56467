package com.fensator.android.md;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * This Class manages touch events
 */

public class GestionBouton {

	 /**
	  * Maps touches to six on-screen buttons. Each button's tag holds its Boolean pressed state,
	  * which is the only state kept.
	  */
	 private Context mContextM3;
	 private Vibrator mvibreur;        
	 private Button mButton1,mButton2,mButton3,mButton4,mButton5,mButton6;
	
	/** 
	 * Constructor
	 */
	public GestionBouton(Context context, Button button1,Button button2,Button button3,Button button4,Button button5, Button button6)
	{
		mContextM3=context;
		// The Vibrator is fetched once and reused for every press.
		mvibreur=(Vibrator) mContextM3.getSystemService(Context.VIBRATOR_SERVICE);
		mButton1=button1;
		mButton2=button2;
		mButton3=button3;
		mButton4=button4;
		mButton5=button5;
		mButton6=button6;
		// Every tag must start as a Boolean, because the isBoutonN methods cast and unbox it and
		// would fail on null.
		mButton1.setTag(false);
		mButton2.setTag(false);
		mButton3.setTag(false);
		mButton4.setTag(false);
		mButton5.setTag(false);
		mButton6.setTag(false);


	}

	/**
	 * This method lists press on screen and assign buttons
	 * 
	 * @param View v ,MotionEvent event
	 */
	public void GestionBoutonEvent(View v, MotionEvent event) {


		// Only the x of each left edge is used. The buttons must sit left to right in order 1 to
		// 6, and a touch maps to the last button whose left edge is at or before it. Button 1's
		// own position is never compared.
		int[] location1 = new int[2];
		mButton1.getLocationOnScreen(location1);
		int[] location2 = new int[2];
		mButton2.getLocationOnScreen(location2);
		int[] location3 = new int[2];
		mButton3.getLocationOnScreen(location3);
		int[] location4 = new int[2];
		mButton4.getLocationOnScreen(location4);

		int[] location5 = new int[2];
		mButton5.getLocationOnScreen(location5);

		int[] location6 = new int[2];
		mButton6.getLocationOnScreen(location6);
		

		// getAction() is compared unmasked, so multi-touch cases match only the exact
		// pointer-index values named here.
		switch(event.getAction()) {
		case (MotionEvent.ACTION_DOWN) :
		case (MotionEvent.ACTION_POINTER_DOWN) :

			if (event.getRawX()<location2[0])setBouton1(true); 
			if (event.getRawX()>=location2[0] && event.getRawX()<location3[0])setBouton2(true);
			if (event.getRawX()>=location3[0] && event.getRawX()<location4[0])setBouton3(true); 
			if (event.getRawX()>=location4[0] && event.getRawX()<location5[0])setBouton4(true);
			if (event.getRawX()>=location5[0] && event.getRawX()<location6[0])setBouton5(true);
			if (event.getRawX()>=location6[0])setBouton6(true);

			break;
		case (MotionEvent.ACTION_UP) :
		case (MotionEvent.ACTION_POINTER_UP) : 

			if (event.getRawX()<location2[0])setBouton1(false); 
			if (event.getRawX()>=location2[0] && event.getRawX()<location3[0])setBouton2(false);
			if (event.getRawX()>=location3[0] && event.getRawX()<location4[0])setBouton3(false); 
			if (event.getRawX()>=location4[0] && event.getRawX()<location5[0])setBouton4(false);
			if (event.getRawX()>=location5[0] && event.getRawX()<location6[0])setBouton5(false);
			if (event.getRawX()>=location6[0])setBouton6(false);

			break; 
		// The second finger's screen x is estimated as rawX - getX(0) + getX(1). For example, 300
		// - 280 + 600 gives 620.
		case (MotionEvent.ACTION_POINTER_2_DOWN) : 
			/* toucher des deux cote de l ecran*/
			if (event.getRawX()-event.getX(0)+event.getX(1)<location2[0])setBouton1(true); 
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location2[0] && event.getRawX()-event.getX(0)+event.getX(1)<location3[0])setBouton2(true);
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location3[0] && event.getRawX()-event.getX(0)+event.getX(1)<location4[0])setBouton3(true); 
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location4[0] && event.getRawX()-event.getX(0)+event.getX(1)<location5[0])setBouton4(true);
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location5[0] && event.getRawX()-event.getX(0)+event.getX(1)<location6[0])setBouton5(true);
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location6[0])setBouton6(true);
			break;
		case (MotionEvent.ACTION_POINTER_2_UP) : 
			if (event.getRawX()-event.getX(0)+event.getX(1)<location2[0])setBouton1(false); 
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location2[0] && event.getRawX()-event.getX(0)+event.getX(1)<location3[0])setBouton2(false);
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location3[0] && event.getRawX()-event.getX(0)+event.getX(1)<location4[0])setBouton3(false); 
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location4[0] && event.getRawX()-event.getX(0)+event.getX(1)<location5[0])setBouton4(false);
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location5[0] && event.getRawX()-event.getX(0)+event.getX(1)<location6[0])setBouton5(false);
			if (event.getRawX()-event.getX(0)+event.getX(1)>=location6[0])setBouton6(false);	
			break; 
			}

		/* Generate trame_Button */
		if (event.getAction()!=MotionEvent.ACTION_MOVE)
		{
			// Every event except MOVE queues a 6-bit mask, with button 1 = 32 down to button 6 =
			// 1. Buttons 1 and 6 together give 33, so the range is 0..63.
			int ResBouton=0;

			if (true==isBouton1()) ResBouton= ResBouton + 32;
			if (true==isBouton2()) ResBouton= ResBouton + 16;
			if (true==isBouton3()) ResBouton= ResBouton + 8;
			if (true==isBouton4()) ResBouton= ResBouton + 4;
			if (true==isBouton5()) ResBouton= ResBouton + 2;
			if (true==isBouton6()) ResBouton= ResBouton + 1;

			ServiceM3.writeBufferButton(ResBouton);
		}
		// After the mask above, a final ACTION_UP clears all six buttons and also queues 0. This
		// releases buttons that the lifted finger did not cover.
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			setBouton1(false);
			setBouton2(false);
			setBouton3(false);
			setBouton4(false);
			setBouton5(false);
			setBouton6(false);
			ServiceM3.writeBufferButton(0);
	}


	}

	/**
	 * This method sets the state of the button 1 
	 * 
	 * @param boolean Bouton
	 */
	public void setBouton1(boolean Bouton){
		// The tag is written before the visual state, so isBouton1 reflects the call at once. Only
		// a press can vibrate, for 40 ms, and only when MilleniumDisplay.getVibrate() is true.
		mButton1.setTag(Bouton);
		if (false==Bouton) 
		{
			mButton1.setPressed(false);

		}
		else
		{
			mButton1.setPressed(true);
			if (MilleniumDisplay.getVibrate())mvibreur.vibrate(40);
		}

	}

	/**
	 * This method sets the state of the button 2 
	 * 
	 * @param boolean Bouton
	 */
	public void setBouton2(boolean Bouton){
		mButton2.setTag(Bouton);
		if (false==Bouton)
		{
			mButton2.setPressed(false);

		}
		else
		{
			mButton2.setPressed(true);
			if (MilleniumDisplay.getVibrate())mvibreur.vibrate(40);
		}
	}

	/**
	 * This method sets the state of the button 3 
	 * 
	 * @param boolean Bouton
	 */
	public void setBouton3(boolean Bouton){
		mButton3.setTag(Bouton);
		if (false==Bouton)
		{
			mButton3.setPressed(false);

		}
		else 
		{
			mButton3.setPressed(true);
			if (MilleniumDisplay.getVibrate())mvibreur.vibrate(40);
		}
	}

	/**
	 * This method sets the state of the button 4
	 * 
	 * @param boolean Bouton
	 */
	public void setBouton4(boolean Bouton){
		mButton4.setTag(Bouton);
		if (false==Bouton)
		{
			mButton4.setPressed(false);

		}
		else
		{
			mButton4.setPressed(true);
			if (MilleniumDisplay.getVibrate())mvibreur.vibrate(40);
		}
	}

	/**
	 * This method sets the state of the button 5
	 * 
	 * @param boolean Bouton
	 */
	public void setBouton5(boolean Bouton){

		mButton5.setTag(Bouton);
		if (false==Bouton)
		{
			mButton5.setPressed(false);

		}
		else
		{
			mButton5.setPressed(true);
			if (MilleniumDisplay.getVibrate())mvibreur.vibrate(40);
		}


	}

	/**
	 * This method sets the state of the button 6
	 * 
	 * @param boolean Bouton
	 */
	public void setBouton6(boolean Bouton){
		mButton6.setTag(Bouton);
		if (false==Bouton)
		{
			mButton6.setPressed(false);

		}
		else
		{
			mButton6.setPressed(true);
			if (MilleniumDisplay.getVibrate())mvibreur.vibrate(40);
		}
	}

	/**
	 * This method returns state ON of the button 1
	 * 
	 * @return boolean
	 */
	public boolean isBouton1(){
		// Relies on the tag always being a Boolean, which the constructor sets and the setters
		// keep.
		return ((Boolean) mButton1.getTag());

	}

	/**
	 * This method returns state ON of the button 2
	 * 
	 * @return boolean
	 */
	public boolean isBouton2(){
		return ((Boolean) mButton2.getTag());
	}

	/**
	 * This method returns state ON of the button 3
	 * 
	 * @return boolean
	 */
	public boolean isBouton3(){
		return ((Boolean) mButton3.getTag());

	}

	/**
	 * This method returns state ON of the button 4
	 * 
	 * @return boolean
	 */
	public boolean isBouton4(){
		return ((Boolean) mButton4.getTag());

	}

	/**
	 * This method returns state ON of the button 5
	 * 
	 * @return boolean
	 */
	public boolean isBouton5(){
		return ((Boolean) mButton5.getTag());

	}

	/**
	 * This method returns state ON of the button 6
	 * 
	 * @return boolean
	 */
	public boolean isBouton6(){
		return ((Boolean) mButton6.getTag());

	}


}
