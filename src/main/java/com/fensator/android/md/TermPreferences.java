package com.fensator.android.md;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fensator.mdlite.R;

public class TermPreferences extends PreferenceActivity {
  
	/** Fichier de sauvegarde contenant les parametres */
	SharedPreferences mypref;
	
	String SavedAdress ="";

	/**
	 *  Load the preferences and initialize pref file
	 */

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller receives RESULT_CANCELED unless a result is set later.
		this.setResult(RESULT_CANCELED);

		addPreferencesFromResource(R.xml.preferences);

		// This is the same preferences file that the preference screen reads and writes.
		mypref=getPreferenceManager().getSharedPreferences();

	}
}
