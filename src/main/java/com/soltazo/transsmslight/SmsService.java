package com.soltazo.transsmslight;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

// Service de transfert des SMS reçus vers le numéro de destination,
// selon les préférences enregistrées par MainActivity
public class SmsService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences settings;

	// Réception des SMS
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				transfert(sms.getOriginatingAddress(), sms.getMessageBody());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		settings = getSharedPreferences("transsmslight", Context.MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(this);
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.setPriority(1000);
		registerReceiver(smsReceiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (settings.getBoolean("dpSMSenv", false)) {
			envoiEnAttente();
		}
		return START_STICKY;
	}

	// Activation de l'envoi des SMS en attente depuis MainActivity
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("dpSMSenv".equals(key) && prefs.getBoolean("dpSMSenv", false)) {
			envoiEnAttente();
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(smsReceiver);
		settings.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Transfert des SMS non lus de la boîte de réception
	private void envoiEnAttente() {
		Cursor c = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
				new String[] {Telephony.Sms.ADDRESS, Telephony.Sms.BODY}, Telephony.Sms.READ + " = ?", new String[] {"0"}, null);
		while (c.moveToNext()) {
			transfert(c.getString(0), c.getString(1));
		}
		c.close();
	}

	// Envoi du SMS au destinataire si l'expéditeur correspond au choix trans
	private void transfert(String numero, String texte) {
		String numtel = settings.getString("numtel", "");
		if (numtel.trim().isEmpty()) {
			return;
		}
		ArrayList<String> contacts = readArray("contacts");
		int i = indexNumero(readArray("numcontacts"), numero);
		boolean envoi;
		// 0 tous, 1 sélection, 2 un seul numéro, 3 connus, 4 inconnus
		switch (settings.getInt("trans", 0)) {
		case 1:
			envoi = indexNumero(readArray("tnumSel"), numero) >= 0;
			break;
		case 2:
			envoi = PhoneNumberUtils.compare(numero, settings.getString("numsel", ""));
			break;
		case 3:
			envoi = i >= 0;
			break;
		case 4:
			envoi = i < 0;
			break;
		default:
			envoi = true;
		}
		if (envoi) {
			String expediteur = (i >= 0) ? contacts.get(i) : numero;
			SmsManager.getDefault().sendTextMessage(numtel, null, expediteur + " : " + texte, null, null);
		}
	}

	// Position du numéro dans la liste, -1 si absent
	private int indexNumero(ArrayList<String> numeros, String numero) {
		for (int i = 0; i < numeros.size(); i++) {
			if (PhoneNumberUtils.compare(numero, numeros.get(i))) {
				return i;
			}
		}
		return -1;
	}

	// Relecture d'une liste enregistrée par MainActivity.saveArray
	private ArrayList<String> readArray(String arrayName) {
		ArrayList<String> array = new ArrayList<String>();
		int size = settings.getInt(arrayName + "_size", 0);
		for (int i = 0; i < size; i++) {
			array.add(settings.getString(arrayName + "_" + i, null));
		}
		return array;
	}
}
