package com.soltazo.transsmslight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Ecran des paramètres (version PRO) : édite le fichier de préférences lu par MainActivity
public class MyPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("transsmslight");
		addPreferencesFromResource(R.xml.preferences);
	}
}
