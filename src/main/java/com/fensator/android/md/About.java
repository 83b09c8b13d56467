/*
 * Shows the about screen. Three string resources are joined with HTML line breaks, followed by a
 * link, and the result is shown in one text view.
 */
package com.fensator.android.md;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.fensator.mdlite.R;

public class About extends Activity {

	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView t=(TextView)findViewById(R.id.textViewAbout);		
		
		String message_l1 =getString(R.string.about_message_l1);
		String message_l2 =getString(R.string.about_message_l2);
		String message_l3 =getString(R.string.about_message_l3);
		
		 t.setText(Html.fromHtml("<BR>"+message_l1+"<BR>"+message_l2+"<BR>"+message_l3+"<BR><BR>" +
			 	"<a href=\"http://www.maker.example\">www.maker.example</a> <BR>"));
		// Without the link movement method the anchor is drawn, but tapping it does nothing.
		t.setMovementMethod(LinkMovementMethod.getInstance());
		
		
	}
	

}
