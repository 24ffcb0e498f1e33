package com.soltazo.transsmslight;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

// Ecran d'aide
public class Aide extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView texte = new TextView(this);
		texte.setText(R.string.aide_texte);
		texte.setPadding(24, 24, 24, 24);
		ScrollView defilement = new ScrollView(this);
		defilement.addView(texte);
		setContentView(defilement);
	}
}
