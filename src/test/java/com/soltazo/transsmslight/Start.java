package com.soltazo.transsmslight;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Démarrage de l'application (mvn -q test -Dtest=Start) : affiche les boutons de l'écran principal
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void demarrage() {
		MainActivity activite = Telephone.demarre();
		for (int id : new int[] {R.id.bswitch, R.id.bteldest, R.id.bteltrans, R.id.btransrec, R.id.button_param, R.id.button_help}) {
			Button bouton = activite.findViewById(id);
			System.out.println("[" + bouton.getText() + "]" + (bouton.isEnabled() ? "" : " (inactif)"));
		}
	}
}
