package com.soltazo.transsmslight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

// Contrat de licence affiché au lancement tant qu'il n'est pas accepté
public class Eula {

	private Activity activity;

	public Eula(Activity context) {
		activity = context;
	}

	public void show() {
		final SharedPreferences prefs = activity.getSharedPreferences("transsmslight", Context.MODE_PRIVATE);
		if (!prefs.getBoolean("eulaAccepte", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_titre);
			builder.setMessage(R.string.eula_texte);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.eula_accepter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Acceptation mémorisée
					prefs.edit().putBoolean("eulaAccepte", true).commit();
				}
			});
			builder.setNegativeButton(R.string.eula_refuser, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Refus : fermeture de l'application
					activity.finish();
				}
			});
			builder.show();
		}
	}
}
