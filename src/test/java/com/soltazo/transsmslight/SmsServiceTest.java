package com.soltazo.transsmslight;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.soltazo.transsmslight.Telephone.clic;
import static com.soltazo.transsmslight.Telephone.demarre;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {

	@After
	public void versionGratuite() {
		VarGlobale.isPro = false;
	}

	// Transfert activé vers 0699999999 saisi, service créé depuis l'intent de MainActivity
	private static MainActivity transfertActif() {
		MainActivity activite = demarre();
		activite.findViewById(R.id.bteldest).performClick();
		clic(BUTTON_POSITIVE);
		Telephone.saisie("0699999999");
		activite.findViewById(R.id.bswitch).performClick();
		Robolectric.buildService(SmsService.class, shadowOf(activite).getNextStartedService()).create().startCommand(0, 1);
		return activite;
	}

	// PDU 3gpp SMS-DELIVER, texte en alphabet GSM 7 bits (caractères ASCII)
	private static byte[] pdu(String numero, String texte) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String chiffres = numero.replace("+", "");
		pdu.write(0);		// pas de SMSC
		pdu.write(0x04);	// SMS-DELIVER
		pdu.write(chiffres.length());
		pdu.write(numero.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < chiffres.length(); i += 2) {
			int haut = (i + 1 < chiffres.length()) ? chiffres.charAt(i + 1) - '0' : 0xF;
			pdu.write(haut << 4 | (chiffres.charAt(i) - '0'));
		}
		pdu.write(0);		// PID
		pdu.write(0);		// DCS : 7 bits
		pdu.write(new byte[] {0x62, 0x21, 0x71, 0x22, 0x41, 0, 0}, 0, 7);	// 17/12/26 22:14:00
		pdu.write(texte.length());
		int bits = 0, nb = 0;
		for (char c : texte.toCharArray()) {
			bits |= c << nb;
			for (nb += 7; nb >= 8; nb -= 8, bits >>= 8) {
				pdu.write(bits);
			}
		}
		if (nb > 0) {
			pdu.write(bits);
		}
		return pdu.toByteArray();
	}

	// Réception d'un SMS par le téléphone ; rend le texte transféré, null si aucun
	private static String recoit(String numero, String texte) {
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] {pdu(numero, texte)});
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
		return envoye();
	}

	private static String envoye() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams envoi = sms.getLastSentTextMessageParams();
		sms.clearLastSentTextMessageParams();
		return (envoi == null) ? null : envoi.getDestinationAddress() + " " + envoi.getText();
	}

	// SMS reçu transféré au destinataire, nommé par le contact
	@Test
	public void transfert() {
		transfertActif();
		assertEquals("0699999999 Alice : Bonjour", recoit("+33611111111", "Bonjour"));
	}

	// Choix des expéditeurs (sélection, un seul, connus, inconnus) et absence de destinataire
	@Test
	public void choixDesExpediteurs() {
		SharedPreferences prefs = transfertActif().getSharedPreferences("transsmslight", Context.MODE_PRIVATE);
		prefs.edit().putInt("trans", 1).putInt("tnumSel_size", 1)
				.putString("tnumSel_0", "0622222222").commit();
		assertNull(recoit("0611111111", "Non"));
		assertEquals("0699999999 Bob : Oui", recoit("0622222222", "Oui"));
		prefs.edit().putInt("trans", 2).putString("numsel", "0611111111").commit();
		assertNull(recoit("0622222222", "Non"));
		assertEquals("0699999999 Alice : Oui", recoit("0611111111", "Oui"));
		prefs.edit().putInt("trans", 3).commit();
		assertNull(recoit("0655555555", "Non"));
		assertEquals("0699999999 Alice : Oui", recoit("+33611111111", "Oui"));
		prefs.edit().putInt("trans", 4).commit();
		assertNull(recoit("0611111111", "Non"));
		assertEquals("0699999999 0655555555 : Oui", recoit("0655555555", "Oui"));
		prefs.edit().putInt("trans", 0).putString("numtel", "").commit();
		assertNull(recoit("0611111111", "Non"));
	}

	// SMS non lus de la boîte de réception transférés à l'activation de l'envoi
	@Test
	public void envoiDesSmsEnAttente() {
		VarGlobale.isPro = true;
		MainActivity activite = transfertActif();
		Telephone.curseur(Telephony.Sms.Inbox.CONTENT_URI, new String[] {Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
				new Object[] {"0622222222", "En attente"});
		activite.findViewById(R.id.btransrec).performClick();
		assertEquals("0699999999 Bob : En attente", envoye());
		// Un autre changement des préférences ne renvoie rien
		activite.getSharedPreferences("transsmslight", Context.MODE_PRIVATE).edit().putInt("trans", 3).commit();
		assertNull(envoye());
		// Service relancé avec l'envoi actif
		Robolectric.buildService(SmsService.class).create().startCommand(0, 2);
		assertEquals("0699999999 Bob : En attente", envoye());
		activite.findViewById(R.id.btransrec).performClick();
		assertNull(envoye());
	}

	// Redémarrage du service au démarrage du téléphone
	@Test
	public void demarrageDuTelephone() {
		demarre().findViewById(R.id.bswitch).performClick();
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).getNextStartedService();
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SmsService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
	}
}
