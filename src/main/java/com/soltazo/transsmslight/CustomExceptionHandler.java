package com.soltazo.transsmslight;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

// Ecriture de la trace d'une exception non interceptée dans un fichier,
// puis passage au gestionnaire précédent
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	private File rapport;

	public CustomExceptionHandler(Context context, String dossier, String nom) {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		rapport = new File(new File(context.getFilesDir(), dossier), nom + ".txt");
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			rapport.getParentFile().mkdirs();
			PrintWriter trace = new PrintWriter(new FileWriter(rapport));
			e.printStackTrace(trace);
			trace.close();
		} catch (IOException ioe) {
			// Rapport non écrit : l'exception suit quand même son cours
		}
		if (defaultUEH != null) {
			defaultUEH.uncaughtException(t, e);
		}
	}
}
