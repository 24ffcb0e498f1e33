package com.soltazo.transsmslight;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.soltazo.transsmslight.Telephone.choix;
import static com.soltazo.transsmslight.Telephone.clic;
import static com.soltazo.transsmslight.Telephone.demarre;
import static com.soltazo.transsmslight.Telephone.saisie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void versionGratuite() {
		VarGlobale.isPro = false;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("transsmslight", Context.MODE_PRIVATE);
	}

	private static String texte(MainActivity activite, int id) {
		return ((Button) activite.findViewById(id)).getText().toString();
	}

	// Contrat accepté une fois, contacts enregistrés, libellés ; refus : fermeture
	@Test
	public void demarrage() {
		MainActivity activite = demarre();
		assertEquals("Alice", preferences(activite).getString("contacts_0", null));
		assertEquals("0622222222", preferences(activite).getString("numcontacts_1", null));
		assertEquals("Transfert des SMS : inactif", texte(activite, R.id.bswitch));
		assertEquals("SMS transférés : tous", texte(activite, R.id.bteltrans));
		assertFalse(activite.findViewById(R.id.bteldest).isEnabled());
		Telephone.lance();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	// Premier lancement sans la permission des contacts : demandée, puis contacts lus une fois accordée
	@Test
	public void permissionDesContacts() {
		MainActivity activite = Telephone.lance();
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(0, preferences(activite).getInt("contacts_size", -1));
		shadowOf(activite.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		activite.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Bob", preferences(activite).getString("contacts_1", null));
	}

	@Test
	public void refusDuContrat() {
		MainActivity activite = Telephone.lance();
		clic(BUTTON_NEGATIVE);
		assertTrue(activite.isFinishing());
	}

	// Trace écrite dans tmp/servicesms, puis gestionnaire précédent
	@Test
	public void rapportDePlantage() throws Exception {
		final Throwable[] recu = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> recu[0] = e);
		MainActivity activite = demarre();
		RuntimeException panne = new RuntimeException("panne du service");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), panne);
		Thread.setDefaultUncaughtExceptionHandler(null);
		String rapport = new String(Files.readAllBytes(new File(activite.getFilesDir(), "tmp/servicesms.txt").toPath()));
		assertTrue(rapport.contains("panne du service"));
		assertSame(panne, recu[0]);
	}

	// Marche/arrêt du transfert
	@Test
	public void transfertMarcheArret() {
		MainActivity activite = demarre();
		PackageManager pm = activite.getPackageManager();
		ComponentName boot = new ComponentName(activite, BootObserver.class);
		activite.findViewById(R.id.bswitch).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
		assertEquals(SmsService.class.getName(), shadowOf(activite).getNextStartedService().getComponent().getClassName());
		assertTrue(preferences(activite).getBoolean("dpRegistered", false));
		assertTrue(activite.findViewById(R.id.bteldest).isEnabled());
		assertEquals("Transfert des SMS : actif", texte(activite, R.id.bswitch));
		activite.findViewById(R.id.bswitch).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
		assertEquals(SmsService.class.getName(), shadowOf(activite).getNextStoppedService().getComponent().getClassName());
		assertFalse(preferences(activite).getBoolean("dpRegistered", true));
		assertFalse(activite.findViewById(R.id.bteldest).isEnabled());
	}

	// Destinataire choisi dans la liste, ou saisi et cherché dans les contacts
	@Test
	public void destinataire() {
		MainActivity activite = demarre();
		activite.findViewById(R.id.bteldest).performClick();
		clic(BUTTON_NEGATIVE);
		choix(activite, 1);
		assertEquals("0622222222", preferences(activite).getString("numtel", null));
		assertEquals("Transférer vers : Bob", texte(activite, R.id.bteldest));
		activite.findViewById(R.id.bteldest).performClick();
		clic(BUTTON_POSITIVE);
		saisie("0611111111");
		assertEquals("Alice", preferences(activite).getString("contactdest", null));
		assertEquals("Transférer vers : Alice", texte(activite, R.id.bteldest));
	}

	// Appui sur bteltrans, puis sur un bouton de chaque boîte de dialogue qui suit
	private static void trans(MainActivity activite, int... boutons) {
		activite.findViewById(R.id.bteltrans).performClick();
		for (int bouton : boutons) {
			clic(bouton);
		}
	}

	// Sélection (vide : tous), un seul numéro, inconnus, connus, tous
	@Test
	public void choixDesSms() {
		VarGlobale.isPro = true;
		MainActivity activite = demarre();
		SharedPreferences prefs = preferences(activite);
		trans(activite, BUTTON_NEGATIVE, BUTTON_NEGATIVE);
		choix(activite, 0);
		assertEquals(1, prefs.getInt("trans", -1));
		assertEquals("0611111111", prefs.getString("tnumSel_0", null));
		assertEquals("SMS transférés : sélection", texte(activite, R.id.bteltrans));
		// Alice déjà cochée : l'appui la décoche
		trans(activite, BUTTON_NEGATIVE, BUTTON_NEGATIVE);
		choix(activite, 0);
		assertEquals(0, prefs.getInt("trans", -1));
		trans(activite, BUTTON_NEUTRAL, BUTTON_POSITIVE);
		choix(activite, 1);
		assertEquals(2, prefs.getInt("trans", -1));
		assertEquals("0622222222", prefs.getString("numsel", null));
		assertEquals("SMS transférés de : Bob", texte(activite, R.id.bteltrans));
		trans(activite, BUTTON_NEGATIVE, BUTTON_POSITIVE);
		assertEquals(4, prefs.getInt("trans", -1));
		trans(activite, BUTTON_NEGATIVE, BUTTON_NEUTRAL);
		assertEquals(3, prefs.getInt("trans", -1));
		trans(activite, BUTTON_POSITIVE);
		assertEquals(0, prefs.getInt("trans", -1));
		assertEquals("SMS transférés : tous", texte(activite, R.id.bteltrans));
	}

	// Paramètres PRO, libellés relus au retour
	@Test
	public void parametres() {
		VarGlobale.isPro = true;
		MainActivity activite = demarre();
		activite.findViewById(R.id.button_param).performClick();
		ShadowActivity.IntentForResult demande = shadowOf(activite).getNextStartedActivityForResult();
		assertEquals(999, demande.requestCode);
		MyPreferencesActivity parametres = Robolectric.buildActivity(MyPreferencesActivity.class, demande.intent).setup().get();
		((EditTextPreference) parametres.findPreference("contactdest")).setText("Zoé");
		shadowOf(activite).receiveResult(demande.intent, MainActivity.RESULT_CANCELED, null);
		assertEquals("Transférer vers : Zoé", texte(activite, R.id.bteldest));
	}

	// Fonction PRO dans la version gratuite
	@Test
	public void fonctionPro() {
		MainActivity activite = demarre();
		activite.findViewById(R.id.btransrec).performClick();
		clic(BUTTON_NEGATIVE);
		Intent magasin = shadowOf(activite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, magasin.getAction());
		assertEquals("market://details?id=com.soltazo.androtransms", magasin.getDataString());
		assertTrue(activite.isFinishing());
	}

	// Aide
	@Test
	public void aide() {
		MainActivity activite = demarre();
		activite.findViewById(R.id.button_help).performClick();
		Intent intent = shadowOf(activite).getNextStartedActivity();
		Aide aide = Robolectric.buildActivity(Aide.class, intent).setup().get();
		ScrollView defilement = (ScrollView) aide.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
		assertEquals(aide.getString(R.string.aide_texte), ((TextView) defilement.getChildAt(0)).getText().toString());
	}

	// Retour avec transfert actif sans destinataire (NON : arrêt), avec destinataire (arrière-plan)
	@Test
	public void retour() {
		MainActivity activite = demarre();
		activite.findViewById(R.id.bswitch).performClick();
		activite.onBackPressed();
		clic(BUTTON_NEGATIVE);
		assertTrue(activite.isFinishing());
		assertFalse(preferences(activite).getBoolean("dpRegistered", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				activite.getPackageManager().getComponentEnabledSetting(new ComponentName(activite, BootObserver.class)));
		assertEquals(SmsService.class.getName(), shadowOf(activite).getNextStoppedService().getComponent().getClassName());

		MainActivity autre = demarre();
		autre.findViewById(R.id.bswitch).performClick();
		autre.findViewById(R.id.bteldest).performClick();
		clic(BUTTON_POSITIVE);
		saisie("0611111111");
		int dialogues = ShadowDialog.getShownDialogs().size();
		autre.onBackPressed();
		assertEquals(dialogues, ShadowDialog.getShownDialogs().size());
		assertFalse(autre.isFinishing());
		assertTrue(preferences(autre).getBoolean("dpRegistered", false));
	}
}
