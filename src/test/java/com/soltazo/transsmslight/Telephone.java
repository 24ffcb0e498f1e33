package com.soltazo.transsmslight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

// Le téléphone simulé par Robolectric : curseurs du content resolver, boîtes de dialogue, listes
class Telephone {

	// Curseur posé sur le content resolver, lu dans une MatrixCursor reprise au début à chaque requête ;
	// comme sur le téléphone, les contacts ne se lisent qu'avec la permission READ_CONTACTS
	static void curseur(Uri uri, String[] colonnes, Object[]... lignes) {
		final MatrixCursor donnees = new MatrixCursor(colonnes);
		for (Object[] ligne : lignes) {
			donnees.addRow(ligne);
		}
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
			public void setQuery(Uri u, String[] p, String s, String[] a, String o) {
				if (ContactsContract.AUTHORITY.equals(u.getAuthority()) && RuntimeEnvironment.getApplication()
						.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					throw new SecurityException("Permission Denial: READ_CONTACTS");
				}
				donnees.moveToPosition(-1);
			}
			public boolean moveToFirst() { return donnees.moveToFirst(); }
			public boolean moveToNext() { return donnees.moveToNext(); }
			public String getString(int i) { return donnees.getString(i); }
			public void close() { donnees.close(); }
		});
	}

	// Lancement de MainActivity avec deux contacts, permission des contacts non accordée, contrat de licence affiché
	static MainActivity lance() {
		curseur(Phone.CONTENT_URI, new String[] {Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME, Phone.CONTACT_ID,
				ContactsContract.Contacts.HAS_PHONE_NUMBER}, new Object[] {"0611111111", 2, "Alice", 1, 1},
				new Object[] {"0622222222", 2, "Bob", 2, 1});
		return Robolectric.setupActivity(MainActivity.class);
	}

	// Lancement avec la permission de lire les contacts, et acceptation du contrat de licence
	static MainActivity demarre() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity activite = lance();
		clic(DialogInterface.BUTTON_POSITIVE);
		return activite;
	}

	// Appui sur un bouton de la dernière boîte de dialogue
	static void clic(int bouton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(bouton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Saisie d'un numéro dans la dernière boîte de dialogue, puis OK
	static void saisie(String numero) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(numero);
		clic(DialogInterface.BUTTON_POSITIVE);
	}

	// ListDataSel lancée par MainActivity : appui sur les positions, retour puis résultat rendu à MainActivity
	static void choix(MainActivity activite, int... positions) {
		Intent demande = shadowOf(activite).getNextStartedActivityForResult().intent;
		ListDataSel liste = Robolectric.buildActivity(ListDataSel.class, demande).setup().get();
		for (int position : positions) {
			shadowOf(liste.getListView()).performItemClick(position);
		}
		if (!liste.isFinishing()) {
			liste.onBackPressed();
		}
		shadowOf(activite).receiveResult(demande, shadowOf(liste).getResultCode(), shadowOf(liste).getResultIntent());
	}
}
