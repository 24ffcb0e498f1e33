package com.soltazo.transsmslight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Relance du service au démarrage du téléphone (activé seulement quand le transfert est actif)
public class BootObserver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, SmsService.class));
	}
}
