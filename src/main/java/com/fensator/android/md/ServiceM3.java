/*
 * Drives a serial exchange over a BluetoothSerialService as a cycle of steps. Each step sends one
 * fixed or built frame and waits up to 500 ms for a reply. Replies and timeouts arrive as messages
 * on mHandlerTrame: an acknowledgement moves to the next step, while a refusal or a timeout sends
 * the same step again. Button masks are queued from the touch code through the static
 * writeBufferButton, and each BOUTON step drains one of them. After construction, every step
 * change happens in handleMessage.
 */
package com.fensator.android.md;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ServiceM3 {

	private static final String TAG = "ServiceM3";
	private static final boolean	D = true;
	
	public static final int INHIBER =1;
	public static final int LECTURE =2;
	public static final int DESINHIBE =3;
	public static final int TEMPO =4;
	public static final int BOUTON =5;
	public static final int INCONNU =6;
	public static final int ENVOITRAMELECTURE =6;
	public static final int ENVOITRAMEECRITURE =7;
	private int metape;
	/**
	 * FIFO of button masks with 30 slots. Indices run from 0 to 29, and equal read and write
	 * indices mean the queue is empty. Nothing stops the write index from catching up with the
	 * read index, so after 30 unread writes the queued masks read as empty.
	 */
	private static int[] mbufferButton = new int [30];
	private int mIdButtonRead =0;
	/**
	 * The write index is static so the touch code can queue masks without an instance. The read
	 * index above belongs to each instance.
	 */
	private static int mIdButtonWrite =0;

	/**
	 * Fixed frames for the inhibit, uninhibit and read steps, filled once in the constructor and
	 * sent unchanged.
	 */
	private byte[] mbufferInhibition = new byte[23];
	private byte[]  mbufferDesinhibition = new byte[23];
	private byte[]  mbufferLecture = new byte[19];
	static BluetoothSerialService mSerialService = null;

	/**
	 * Consecutive failed replies. It is reset by an acknowledgement and after the third failure.
	 */
	private int mNbErreurTrame;
	/**
	 * Mask of the last button frame, kept so a failed button frame can be sent again unchanged.
	 */
	private int mLastButton;
	TimerMessage mTimerMessage;

	public static final int MESSAGE_ACQ_OK = 1;
	public static final int MESSAGE_ACQ_NOK = 2;
	public static final int MESSAGE_ERREUR = 3;
	public static final int MESSAGE_BOUTON = 4;
	public static final int MESSAGE_DOUBLEBUTON = 5;
	
	public ServiceM3(Context context, BluetoothSerialService SerialService, GestionBouton GestionBouton)
	{
		mNbErreurTrame=0;

		mbufferInhibition[0]=(byte) 0x3A;
		mbufferInhibition[1]=(byte) 0x30;
		mbufferInhibition[2]=(byte) 0x31;
		mbufferInhibition[3]=(byte) 0x31;
		mbufferInhibition[4]=(byte) 0x30;
		mbufferInhibition[5]=(byte) 0x30;
		mbufferInhibition[6]=(byte) 0x30;
		mbufferInhibition[7]=(byte) 0x30;
		mbufferInhibition[8]=(byte) 0x30;
		mbufferInhibition[9]=(byte) 0x36;
		mbufferInhibition[10]=(byte) 0x43;
		mbufferInhibition[11]=(byte) 0x30;
		mbufferInhibition[12]=(byte) 0x30;
		mbufferInhibition[13]=(byte) 0x30;
		mbufferInhibition[14]=(byte) 0x32;
		mbufferInhibition[15]=(byte) 0x30;
		mbufferInhibition[16]=(byte) 0x45;
		mbufferInhibition[17]=(byte) 0x30;
		mbufferInhibition[18]=(byte) 0x30;
		mbufferInhibition[19]=(byte) 0x37;
		mbufferInhibition[20]=(byte) 0x33;
		mbufferInhibition[21]=(byte) 0x0D;
		mbufferInhibition[22]=(byte) 0x0A;

		mbufferDesinhibition[0]=(byte) 0x3A;
		mbufferDesinhibition[1]=(byte) 0x30;
		mbufferDesinhibition[2]=(byte) 0x31;
		mbufferDesinhibition[3]=(byte) 0x31;
		mbufferDesinhibition[4]=(byte) 0x30;
		mbufferDesinhibition[5]=(byte) 0x30;
		mbufferDesinhibition[6]=(byte) 0x30;
		mbufferDesinhibition[7]=(byte) 0x30;
		mbufferDesinhibition[8]=(byte) 0x30;
		mbufferDesinhibition[9]=(byte) 0x36;
		mbufferDesinhibition[10]=(byte) 0x43;
		mbufferDesinhibition[11]=(byte) 0x30;
		mbufferDesinhibition[12]=(byte) 0x30;
		mbufferDesinhibition[13]=(byte) 0x30;
		mbufferDesinhibition[14]=(byte) 0x32;
		mbufferDesinhibition[15]=(byte) 0x30;
		mbufferDesinhibition[16]=(byte) 0x46;
		mbufferDesinhibition[17]=(byte) 0x30;
		mbufferDesinhibition[18]=(byte) 0x30;
		mbufferDesinhibition[19]=(byte) 0x37;
		mbufferDesinhibition[20]=(byte) 0x32;
		mbufferDesinhibition[21]=(byte) 0x0D;
		mbufferDesinhibition[22]=(byte) 0x0A;

		mbufferLecture[0]= (byte) 0x3A;
		mbufferLecture[1]= (byte) 0x30;
		mbufferLecture[2]= (byte) 0x31;
		mbufferLecture[3]= (byte) 0x30;
		mbufferLecture[4]= (byte) 0x33;
		mbufferLecture[5]= (byte) 0x30;
		mbufferLecture[6]= (byte) 0x30;
		mbufferLecture[7]= (byte) 0x30;
		mbufferLecture[8]= (byte) 0x30;
		mbufferLecture[9]= (byte) 0x36;
		mbufferLecture[10]= (byte) 0x46;
		mbufferLecture[11]= (byte) 0x30;
		mbufferLecture[12]= (byte) 0x30;
		mbufferLecture[13]= (byte) 0x34;
		mbufferLecture[14]= (byte) 0x45;
		mbufferLecture[15]= (byte) 0x33;
		mbufferLecture[16]= (byte) 0x46;
		mbufferLecture[17]=(byte) 0x0D;
		mbufferLecture[18]=(byte)0x0A; 
		
		setmSerialService(SerialService);

		// The write index is static and outlives an instance: a new one starts with an empty queue.
		mIdButtonRead = mIdButtonWrite;

		// The constructor sends nothing. The first frame only goes out once a message reaches the
		// handler.
		metape=INHIBER;
		// mHandlerTrame is a field initializer, so it is already set when the constructor body
		// runs.
		mTimerMessage = new TimerMessage(mHandlerTrame);
	}

	public static void setmSerialService(BluetoothSerialService serialService) {
		mSerialService = serialService;
		
	}




	private final Handler mHandlerTrame = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the serial state is STATE_NONE, messages are dropped: nothing is sent and the timer
			// is not restarted.
			if (mSerialService.getState() != BluetoothSerialService.STATE_NONE) {


				switch (msg.what) {
				case MESSAGE_ACQ_OK:
					mNbErreurTrame=0;
					mTimerMessage.stop();

					// Cycle on acknowledgement: INHIBER to LECTURE to DESINHIBE, then BOUTON while
					// masks are queued, else back to INHIBER. For example, with two masks queued
					// after DESINHIBE, the next two steps are BOUTON and the third is INHIBER.
					switch(metape) 
					{
					case INHIBER : 
						metape = LECTURE ;
						break; 
					case LECTURE : 
						metape = DESINHIBE ;
						break;
					case BOUTON : 
						if (mIdButtonWrite==mIdButtonRead) metape = INHIBER; else	metape = BOUTON ;
						break;
					case DESINHIBE : 
						if (mIdButtonWrite==mIdButtonRead) metape = INHIBER; else	metape = BOUTON ;
						break;
					default : 
						
					} 
					SendTrameBuffer(metape);

					// Every frame sent here is followed by a fresh 500 ms wait. If no reply
					// arrives, the timer posts MESSAGE_ERREUR.
					mTimerMessage.start();

					break;
				case MESSAGE_ACQ_NOK:
				case MESSAGE_ERREUR:


					mTimerMessage.stop();
					mNbErreurTrame++;

					// A button frame is sent again with its own mask, not the next one in the queue.
					if (metape == BOUTON) writeTrameButton(mLastButton); else SendTrameBuffer(metape);

					mTimerMessage.start();

					// On the third failure in a row, the service is stopped through errorstop. The
					// counter is reset, and the timer started just above is left running.
					if (mNbErreurTrame == 3 )
					{
						mNbErreurTrame=0;

						mSerialService.errorstop();			
					}

					break;

				default :

				}

			}
		}
	};


	public Handler getHandlerTrame() 
	
	{
		return  mHandlerTrame;
	}

	/**
	 * This method writes the buffer button in the FIFO
	 * 
	 * @param int Bufferbutton
	 */
	public static void writeBufferButton(int Bufferbutton)
	{
		mbufferButton[mIdButtonWrite]=Bufferbutton;
		// The index wraps after slot 29. A write at index 29 stores the mask there and resets the
		// index to 0.
		if (mIdButtonWrite > 28) { mIdButtonWrite =0;}  else {mIdButtonWrite+=1;}

	}

	/**
	 * This method reads the buffer button in the FIFO
	 * 
	 * @return int value
	 */
	public int readBufferButton()
	{
		// The slot is read before the index moves. The caller must first check that the indices
		// differ, as the handler does before entering BOUTON.
		int iddb=mIdButtonRead;
		if (mIdButtonRead > 28) { mIdButtonRead =0;}  else {mIdButtonRead+=1;}

		return mbufferButton[iddb];

	}

	/**
	 * This method sets the read index of the FIFO
	 * 
	 * @param int mIdButtonRead
	 */
	public  void setIdButtonRead(int mIdButtonRead) {
		// The value must stay between 0 and 29, or the next readBufferButton throws
		// ArrayIndexOutOfBoundsException.
		this.mIdButtonRead = mIdButtonRead;
	}

	/**
	 * This method gets the read index of the FIFO
	 * 
	 * @return idButtonRead
	 */
	public  int getIdButtonRead() {
		return mIdButtonRead;
	}

	/**
	 * This method gets the write index of the FIFO
	 * 
	 * @return idButtonWrite
	 */
	public  int getIdButtonWrite() {
		return mIdButtonWrite;
	}

	/**
	 * This method sends the frame of the given step
	 * 
	 * @param int etape
	 */
	private void SendTrameBuffer(int etape){


		switch(etape) 
		{
		case INHIBER : 
			
			Log.d(TAG, "Envoie inhibition du chien de garde");
			mSerialService.write(mbufferInhibition);
			
			break; 
		case LECTURE : 
			/* Envoie lecture information de l'écran*/
			Log.d(TAG, "Envoie lecture information de l'écran");
			mSerialService.write(mbufferLecture);
			break;
		case BOUTON : 
			
			Log.d(TAG, "Envoie trame bouton");
			
			// Each BOUTON step consumes exactly one queued mask.
			writeTrameButton(readBufferButton());
			
			break;
		case DESINHIBE : 
			Log.d(TAG, "Envoie desinhibition du chien de garde");
	
			mSerialService.write(mbufferDesinhibition);

			break;
		default : 
		}
	}

	private void writeTrameButton(int buton)
	{
		mLastButton = buton;
		String chaine;

		// The mask is written as two hex digits. A mask of 5 gives "05" and 40 gives "28". Masks
		// range from 0 to 63, since the six buttons add 32, 16, 8, 4, 2 and 1.
		if (buton < 16 ) 
		{  chaine="0" +Integer.toHexString(buton);}
		else
		{  chaine=Integer.toHexString(buton);}

		// 207 plus a mask of 0 to 63 is always positive, so the negation gives an eight-digit hex
		// string and characters 6 and 7 exist. For a mask of 5, the checksum is -212, which is
		// "ffffff2c", so the low two digits are "2c".
		int Checksum=-(207+buton);

		String chaineC=Integer.toHexString(Checksum);
		byte faible;
		// Lowercase hex letters are shifted to uppercase, so "2c" is sent as '2','C'.
		if ( chaineC.charAt(7)>0x60 )
		{faible=(byte) (chaineC.charAt(7)-0x20);}
		else
		{faible=(byte) (chaineC.charAt(7));}

		byte fort;
		if ( chaineC.charAt(6)>0x60 )
		{fort=(byte) (chaineC.charAt(6)-0x20);	}
		else
		{fort=(byte) (chaineC.charAt(6));	}

		// The frame is a fixed prefix, the two mask digits, the two checksum digits, then CR LF.
		byte[] bufferbo= {(byte)':',(byte)'0',(byte)'1',(byte)'1',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'6',(byte)'F',(byte)'4',(byte)'E',(byte)'0',(byte)'1',
				(byte) chaine.charAt(0),(byte) chaine.charAt(1),
				fort,
				faible,
				(byte)('\r'),	
				(byte)('\n') 	}; 
		mSerialService.write(bufferbo);

	}



}
