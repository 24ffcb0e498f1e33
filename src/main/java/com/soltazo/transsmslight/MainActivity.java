package com.soltazo.transsmslight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
	
	// Variables globales
	private Button bswitch,bteldest,benvoi,bteltrans,bparams,bhelp;
	boolean dpRegistered = false;	// Transfert des sms actif ou non
	boolean dpDest = false;			// Choix d'un numéro destination alors que le transfert des sms est demandé
	// Evite la pérte de renseignements
	boolean dpRegisteredSmsEnvoyes = false;
	boolean dpConnus = true;		// Transfert des sms connus ou inconnus
	boolean dpSMSenv = false;		// Renvoi des sms enregistrés
	int dpSelect = 0;				// Demande de plusieurs réceptions de contact
	/**
	 * These fields are static, so they outlive a single activity instance within the process.
	 * getPreferences still overwrites them from storage on each onCreate.
	 */
	private static String numtel = "",contactdest = "",contactsel ="",numsel ="";
	private static int trans = 0;	// Transfert des sms connus et inconnus ou selection
	private ArrayList<String> contacts = new ArrayList<String>(); // Liste des contacts téléphoniques avec num tel.
	private ArrayList<String> numcontacts = new ArrayList<String>();
	private ArrayList<String> contnum = new ArrayList<String>();
	private ArrayList<String> tdataSel = new ArrayList<String>();
	private ArrayList<String> tnumSel = new ArrayList<String>();
	final static int Var_result = 0; // Code lancement action 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        new Eula(this).show();  
		//----------------------------
		// Enregistrement d'un 
		// gestionnaire d'exceptions 
		//----------------------------
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {	
			// The instanceof test keeps a recreated activity from installing another handler over
			// one already set.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this,"tmp","servicesms"));
		}
		// Remplissage de la liste des numeros de téléphone
		getContacts(this);
		// Sauvegarde des liste des numeros et contact de téléphone
		// pour le service
		saveArray(contacts, "contacts");
		// Both lists are written under the same file name, "transsmslight", that getPreferences
		// and setPreferences use. Other components read the contacts from there too.
		saveArray(numcontacts, "numcontacts");
		setContentView(R.layout.activity_main);

		// Chargement des boutons
		bswitch = findViewById(R.id.bswitch);
		benvoi = findViewById(R.id.btransrec);
		bteldest  = findViewById(R.id.bteldest);
		bteltrans = findViewById(R.id.bteltrans);		
		bparams = findViewById(R.id.button_param);
		bhelp = findViewById(R.id.button_help);
		// This must run after the buttons are looked up, because it sets the bteldest and
		// bteltrans labels.
		getPreferences();
		// Test PRO
		bparams.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {
				if (VarGlobale.isPro){
					Intent intentparams = new Intent(MainActivity.this,MyPreferencesActivity.class);
					startActivityForResult(intentparams,999);					
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle(getResources().getString(R.string.lib_Fonc_PRO));
					dialog.setMessage(getResources().getString(R.string.lib_Msg_PRO));
					dialog.setNegativeButton(getResources().getString(R.string.lib_ok),
							new DialogInterface.OnClickListener() {     								
								@Override
								public void onClick(DialogInterface dialog, int which) {	    								
									Intent gotoMarket = new Intent(android.content.Intent.ACTION_VIEW );
									gotoMarket.setData(Uri.parse("market://details?id=com.soltazo.androtransms"));
									startActivity(gotoMarket);
									// The activity closes after opening the store page, as it does
									// in every non-Pro branch below.
									finish();
								}
							});
					dialog.show();
				}
			}
		});
		// Aide
		bhelp.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {
				Intent intentaide = new Intent(MainActivity.this,Aide.class);
				startActivity(intentaide);
			}
		});

		
		// Analyse des préférences et changement des libellés
		if (dpRegistered){
			bswitch.setText(R.string.EtatTransfertActif);
			bswitch.setBackgroundResource(R.drawable.switch_actif);
			bteldest.setEnabled(true);
			bteldest.setBackgroundResource(R.drawable.buttonshape);
			bteltrans.setEnabled(true);
			bteltrans.setBackgroundResource(R.drawable.buttonshape);
			benvoi.setEnabled(true);
		} else { 
			bswitch.setText(getResources().getString(R.string.EtatTransfertinactif));
			bswitch.setBackgroundResource(R.drawable.switch_inactif);
			bteldest.setEnabled(false);
			bteldest.setBackgroundResource(R.drawable.switch_inactif);
			bteltrans.setEnabled(false);
			bteltrans.setBackgroundResource(R.drawable.switch_inactif);
			benvoi.setEnabled(false);
			benvoi.setText(getResources().getString(R.string.EtatEnvoiInactif));
			benvoi.setBackgroundResource(R.drawable.switch_inactif);	
			// With forwarding off, sending of pending messages is forced off and saved. Otherwise
			// it could stay enabled with no way to reach the disabled benvoi button.
			dpSMSenv = false;
			setPreferences();
		}
		if (dpSMSenv){
			benvoi.setText(getResources().getString(R.string.EtatEnvoiActif));
			benvoi.setBackgroundResource(R.drawable.switch_actif);
		} else {
			benvoi.setText(getResources().getString(R.string.EtatEnvoiInactif));
			benvoi.setBackgroundResource(R.drawable.switch_inactif);
		}

		// Destination = reste avec numéro ou non
		bteldest.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.lib_dest_sms);				
				builder.setNegativeButton(R.string.lib_liste,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {					
						dpSelect = 1;
						// Utilisation d'une nouvelle activité
						// pour un retour contenant des parametres 
						// Utilisation de la liste contenue dans la sauvegarde					
						Intent intent2 = new Intent(MainActivity.this,ListDataSel.class);
						// tdataSel is passed back so the list receives the current selection.
						intent2.putExtra("tData", contnum);
						intent2.putExtra("tdataSel", tdataSel);
						intent2.putExtra("dpVisible", false);
						startActivityForResult(intent2,Var_result);
					}
				});

				builder.setPositiveButton(R.string.lib_saisie,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {												
						// Saisie du numero 
						AlertDialog.Builder builderS = new AlertDialog.Builder(MainActivity.this);
						builderS.setMessage(R.string.lib_saisie_num);
						// Préparation de la boîte de dialogue
						final EditText input = new EditText(MainActivity.this);
						builderS.setView(input);		    	
						// OK pour enregistrer les renseignements 
						builderS.setPositiveButton(R.string.lib_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								numtel = input.getText().toString();														
								contactdest = cherchecontact(numtel);
								setPreferences();
								// Transfert au numéro connu
								bteldest.setText(getResources().getString(R.string.EtatFrom)+" "+contactdest);
							}
						});
						builderS.show();
					}					
				});

				builder.show();        
			}
		});

		// Choix sur les numéros trans-mis
		bteltrans.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {
				// Choix de l'utilisation de la liste des éléments
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.lib_redirection);
				builder.setNegativeButton(R.string.lib_selection,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {	
						if (VarGlobale.isPro){
							AlertDialog.Builder builder3 = new AlertDialog.Builder(MainActivity.this);
							builder3.setIcon(R.drawable.ic_launcher);
							builder3.setTitle(R.string.lib_choix_sms);
							builder3.setPositiveButton(R.string.lib_inconnus,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// Choix connus/inconnus des sms à retransmettre
									trans = 4;
									setPreferences();
								};
							});	
							builder3.setNeutralButton(R.string.lib_connus,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {																				
									// Choix connus/inconnus des sms à retransmettre
									trans = 3;
									setPreferences();
								};
							});							
							builder3.setNegativeButton(R.string.lib_selection,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// Choix selection des sms à retransmettre
									trans = 1; 

									// The selection dialog receives dpConnus and the current
									// selection. Both come back in onActivityResult case 3, where
									// trans is set again from the result.
									dpSelect = 3;
									// Utilisation d'une nouvelle activité
									// pour un retour contenant des paramètres												
									Intent intent2 = new Intent(MainActivity.this,ListDataSel.class);
									intent2.putExtra("tData", contnum);
									intent2.putExtra("dpVisible", true);
									intent2.putExtra("dpSelectPistes", "ok");
									intent2.putExtra("tdataSel", tdataSel);
									intent2.putExtra("dpConnus", dpConnus);										
									startActivityForResult(intent2,Var_result);												
									bteltrans.setText(R.string.EtatSmsSelection);
									Toast.makeText(getApplicationContext(),R.string.EtatSmsSelection, Toast.LENGTH_LONG).show();
								};
							});
							builder3.show();																									
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
							dialog.setTitle(getResources().getString(R.string.lib_Fonc_PRO));
							dialog.setMessage(getResources().getString(R.string.lib_Msg_PRO));
							dialog.setNegativeButton(getResources().getString(R.string.lib_ok),
									new DialogInterface.OnClickListener() {    								
										@Override
										public void onClick(DialogInterface dialog, int which) {	
											Intent gotoMarket = new Intent(android.content.Intent.ACTION_VIEW );
											gotoMarket.setData(Uri.parse("market://details?id=com.soltazo.androtransms"));
											startActivity(gotoMarket);
											finish();
										}
									});
							dialog.show();
						}	
					};
				});

				builder.setPositiveButton(R.string.lib_tous,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						bteltrans.setText(R.string.EtatTransTout);
						// Choix des sms à retransmettre
						trans = 0;
						// Forwarding everything clears any single-number choice so an old
						// contactsel is not shown or reused.
						numsel = "";
						contactsel = "";
						setPreferences();
						bteltrans.setText(R.string.EtatTransTout);
						Toast.makeText(getApplicationContext(),R.string.EtatTransTout, Toast.LENGTH_LONG).show();
					};
				});				


				builder.setNeutralButton(R.string.lib_Unique,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,int which) {
						
						if (VarGlobale.isPro){												
							// Choix sur la liste des numéros téléphoniques
							AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
							builder2.setIcon(R.drawable.ic_launcher);
							builder2.setTitle(R.string.lib_choix_sms);
							builder2.setPositiveButton(R.string.lib_liste,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {

									// ---------------------
									// Demande de permissions API +23
									// ---------------------
									int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS);
									if (permissionCheck != PackageManager.PERMISSION_GRANTED) {										
										String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS};		
										ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_CONTACT,1);
									}  

									dpSelect = 2;
									trans = 2;
									// Utilisation d'une nouvelle activité
									// pour un retour contenant des parametres						
									Intent intent2 = new Intent(MainActivity.this,ListDataSel.class);
									intent2.putExtra("tData", contnum);
									intent2.putExtra("dpVisible", false);
									intent2.putExtra("tdataSel", tdataSel);
									startActivityForResult(intent2,Var_result);
								}	
							});
							// Saisie
							builder2.setNeutralButton(R.string.lib_saisie,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {												
									// Saisie du numero 
									AlertDialog.Builder builderS = new AlertDialog.Builder(MainActivity.this);
									builderS.setMessage(R.string.lib_saisie_num);
									// Préparation de la boîte de dialogue
									final EditText input = new EditText(MainActivity.this);
									builderS.setView(input);		    	
									// OK pour enregistrer les renseignements 
									builderS.setPositiveButton(R.string.lib_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											trans = 2;
											numsel = input.getText().toString();
											contactsel= cherchecontact(numsel);
											// cherchecontact already falls back to the typed
											// number, so this only applies when the input was
											// empty.
											if (contactsel.length()==0){
												contactsel = numsel;
											}
											setPreferences();
											// Transfert au numéro connu
											bteltrans.setText(getResources().getString(R.string.EtatTo)+" "+contactsel);
										}
									});
									builderS.show();
								}					
							});
							builder2.show();
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
							dialog.setTitle(getResources().getString(R.string.lib_Fonc_PRO));
							dialog.setMessage(getResources().getString(R.string.lib_Msg_PRO));
							dialog.setNegativeButton(getResources().getString(R.string.lib_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {	    								
											Intent gotoMarket = new Intent(android.content.Intent.ACTION_VIEW );
											gotoMarket.setData(Uri.parse("market://details?id=com.soltazo.androtransms"));
											startActivity(gotoMarket);
											finish();
										}
									});
							dialog.show();
						}					
					};
				});

				builder.show();        
			}
		});

		// Transfert des numéros connus ou inconnus
		// Appui sur le switch
		// Enregistrement des préférences
		bswitch.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {	

				final PackageManager pm = getPackageManager();
				ComponentName cm = new ComponentName(MainActivity.this, BootObserver.class);

				if (!dpRegistered){
					dpRegistered = true;
					// The enabled state of BootObserver is kept by PackageManager across restarts.
					// DONT_KILL_APP stops the change from killing this running process.
					pm.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);    				
					Intent intent = new Intent(MainActivity.this,SmsService.class);
					startService(intent);	                				
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.lib_transactif), Toast.LENGTH_LONG).show();
					bteldest.setEnabled(true);
					bteldest.setBackgroundResource(R.drawable.buttonshape);
					bteltrans.setEnabled(true);
					bteltrans.setBackgroundResource(R.drawable.buttonshape);
					bswitch.setText(getResources().getString(R.string.EtatTransfertActif));
					bswitch.setBackgroundResource(R.drawable.switch_actif);
					benvoi.setEnabled(true);
					// Sauvetage des préférences
					setPreferences();
				} else {
					dpRegistered = false;
					pm.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
					Intent intent = new Intent(MainActivity.this,SmsService.class);
					stopService(intent);    				    				
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.lib_transdesactif), Toast.LENGTH_LONG).show();
					bteldest.setEnabled(false);
					bteldest.setBackgroundResource(R.drawable.switch_inactif);
					bteltrans.setEnabled(false);
					bteltrans.setBackgroundResource(R.drawable.switch_inactif);	                				
					bswitch.setText(getResources().getString(R.string.EtatTransfertinactif));
					bswitch.setBackgroundResource(R.drawable.switch_inactif);
					benvoi.setText(getResources().getString(R.string.EtatEnvoiInactif));
					benvoi.setBackgroundResource(R.drawable.switch_inactif);
					benvoi.setEnabled(false);
					dpSMSenv = false;
					setPreferences();
				}
			}
		});

		// Appui sur le bouton d'envoi des sms en attente
		benvoi.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {
				if (VarGlobale.isPro){
					// This toggles dpSMSenv and saves it before updating the button. The button is
					// only enabled while forwarding is on.
					if (!dpSMSenv){
						dpSMSenv = true;
						// Sauvetage des préférences
						setPreferences();
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.lib_transactif), Toast.LENGTH_LONG).show();
						benvoi.setBackgroundResource(R.drawable.buttonshape);
						benvoi.setText(getResources().getString(R.string.EtatEnvoiActif));
						benvoi.setBackgroundResource(R.drawable.switch_actif);
					} else {
						dpSMSenv = false;
						setPreferences();
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.lib_transdesactif), Toast.LENGTH_LONG).show();
						benvoi.setText(getResources().getString(R.string.EtatEnvoiInactif));
						benvoi.setBackgroundResource(R.drawable.switch_inactif);	            				
					}
				} 
				else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle(getResources().getString(R.string.lib_Fonc_PRO));
					dialog.setMessage(getResources().getString(R.string.lib_Msg_PRO));
					dialog.setNegativeButton(getResources().getString(R.string.lib_ok),
							new DialogInterface.OnClickListener() {            								
								@Override
								public void onClick(DialogInterface dialog, int which) {	    								
									Intent gotoMarket = new Intent(android.content.Intent.ACTION_VIEW );
									gotoMarket.setData(Uri.parse("market://details?id=com.soltazo.androtransms"));
									startActivity(gotoMarket);
									finish();
								}
							});
					dialog.show();
				}
			}
		});

	}


	/**
	 * This method both persists the state and refreshes the bteltrans label, so every change to
	 * trans goes through it. commit() writes synchronously to the "transsmslight" file before the
	 * label changes.
	 */
	private void setPreferences(){
		SharedPreferences settings = getSharedPreferences("transsmslight",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dpRegistered",dpRegistered);
		editor.putBoolean("dpConnus",dpConnus);    	
		editor.putBoolean("dpSMSenv",dpSMSenv);
		editor.putString("numtel",numtel);
		editor.putString("contactdest",contactdest);
		// Flag sélection dest
		if (!contactdest.trim().isEmpty()){
			dpDest = true;
		}
		editor.putInt("trans",trans);    	
		editor.putString("contactsel",contactsel);
		editor.putString("numsel",numsel);
		editor.commit(); 
		// The trans codes are 0 for all, 1 for a selected list, 2 for a single number, 3 for known
		// and 4 for unknown senders. This switch and the one in getPreferences must map them to
		// the same labels.
		switch (trans){
		case 1:
			bteltrans.setText(R.string.EtatSmsSelection);
			break;
		case 2:							 
			bteltrans.setText(getResources().getString(R.string.EtatTo)+" "+contactsel);
			break;
		case 3:
			bteltrans.setText(R.string.EtatConnu);
			break;
		case 4:
			bteltrans.setText(R.string.EtatInConnu);
			break;
		default:
			bteltrans.setText(R.string.EtatTransTout);
		}		
	}

	// Archivage des données contenues dans un arraylist
	private boolean saveArray(ArrayList<String> array, String arrayName) {
		SharedPreferences prefs = this.getSharedPreferences("transsmslight", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName +"_size", array.size());
		for(int i=0;i<array.size();i++)
			editor.putString(arrayName + "_" + i, array.get(i));
		return editor.commit();
	}     
	// Relecture des preférences 
	private boolean readArray() {
		SharedPreferences prefs = this.getSharedPreferences("transsmslight", Context.MODE_PRIVATE);
		// Only tdataSel is read back, and only up to the stored size. A missing entry is added as
		// null.
		int size = prefs.getInt("tdataSel_size", 0);
		for(int i=0;i<size;i++) {
			tdataSel.add(prefs.getString("tdataSel" + "_" + i, null));
		}
		return true;
	}


	// Lecture des préférences
	private void getPreferences(){
		SharedPreferences settings = getSharedPreferences("transsmslight",Context.MODE_PRIVATE);
		dpRegistered = settings.getBoolean("dpRegistered",false);
		dpConnus = settings.getBoolean("dpConnus", true);    
		dpSMSenv = settings.getBoolean("dpSMSenv",false);
		contactdest = settings.getString("contactdest", "");	
		if (!contactdest.trim().isEmpty()){
			dpDest = true;
		}
		numtel = settings.getString("numtel","");
		trans = settings.getInt("trans", 0);
		contactsel = settings.getString("contactsel","");
		numsel = settings.getString("numsel","");		
		bteldest.setText(getResources().getString(R.string.EtatFrom)+" "+contactdest);    
		switch (trans){
		case 1:
			bteltrans.setText(R.string.EtatSmsSelection);
			// In selection mode the saved selection is reloaded so that it is passed back to
			// ListDataSel when the list is reopened. Clearing first avoids duplicates if
			// getPreferences runs again after the preferences screen.
			tdataSel.clear();
			readArray();	    		
			break;
		case 2:							 
			bteltrans.setText(getResources().getString(R.string.EtatTo)+" "+contactsel);
			break;
		case 3:
			bteltrans.setText(R.string.EtatConnu);
			break;
		case 4:
			bteltrans.setText(R.string.EtatInConnu);
			break;
		default:
			bteltrans.setText(R.string.EtatTransTout);
		}
	}


	// Recherche du contact dans la liste des contacts
	private String cherchecontact(String numrech){
		// Initialisation du retour si pas de contact
		String val = numrech;
		// Matching is exact string equality, so a number typed in a different format than the
		// stored one is not found. When several rows match, the last name wins. With no match the
		// number itself is returned.
		for(int i=0;i<numcontacts.size();i++){
			if (numrech.equals(numcontacts.get(i))){
				val = contacts.get(i);
			}
		}
		return val;
	}	

	// Lecture et remplissage de la liste des contacts
	private void getContacts(Context context) {	 
		// Sans la permission, la lecture des contacts lève une exception : demande de la permission,
		// les contacts sont lus dans onRequestPermissionsResult une fois accordée
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, 1);
			return;
		}
		// On récupère tous les numéros de téléphone du téléphone

		Uri uriphone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String phone = ContactsContract.CommonDataKinds.Phone.NUMBER;    
		String type = ContactsContract.CommonDataKinds.Phone.TYPE;      
		String display_name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;    
		String id = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		String has_phone_number = ContactsContract.Contacts.HAS_PHONE_NUMBER;
		String[] projectionphone = new String[] {
				phone,
				type,
				display_name,
				id,
				has_phone_number
		}; 

		// The rows are sorted by display name with the locale's collation, so the lists passed to
		// ListDataSel come out in that order.
		Cursor cphone = this.getContentResolver().query(uriphone, projectionphone, null, null, display_name + " COLLATE LOCALIZED ASC");
		// On récupère les données des contacts
		if (cphone.moveToFirst()) {
			do {
				String numtel = cphone.getString(0);
				String contact = cphone.getString(2);
				// Names must not contain ':', because selected entries are later split on ':' in
				// onActivityResult.
				contact = contact.replace(':',';');
				// Remplissage des listes
				contacts.add(contact);
				numcontacts.add(numtel);
				// The three lists stay parallel: index i in contacts, numcontacts and contnum is
				// the same phone row. A contact with several numbers therefore appears once per
				// number.
				contnum.add(contact+'|'+numtel);

			} while (cphone.moveToNext()); // tant qu'il y a des numéros
		}
		cphone.close();    
	}

	// Permission de lecture des contacts accordée : lecture et sauvegarde des contacts pour le service
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			getContacts(this);
			saveArray(contacts, "contacts");
			saveArray(numcontacts, "numcontacts");
		}
	}

	// Réponse à la demande de sélection des différents contacts à surveiller
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  					
		if (requestCode == Var_result) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("returnSauv")) {
					String returnString = data.getExtras().getString("returnSauv");
					if (returnString!=null){
						// dpSelect records which button opened ListDataSel, because every launch
						// uses the same request code Var_result (0). 1 means the destination, 2 a
						// single source and 3 a multiple selection. The matching case must stay in
						// step with each launch site.
						switch (dpSelect){

						case 1: // Utilisation de la liste des contacts en primaire
							if (returnString.length()!=0){
								// The returned value has the form name|number, like the contnum
								// entries built in getContacts. parts[0] is the name and parts[1]
								// is the number.
								String parts[] = returnString.split("\\|");
								numtel = parts[1];
								contactdest = parts[0].trim();
								// When the picked entry has no name, the number is used as the
								// displayed destination.
								if (contactdest.length()==0){
									contactdest = numtel;
								}	
								setPreferences();
								// Transfert au numéro connu
								bteldest.setText(getResources().getString(R.string.EtatFrom)+" "+contactdest);
							}	
							break;

						case 2: // Choix contact des sms à retransmettre
							trans = 2;
							String parts[] = returnString.split("\\|");
							numsel = parts[1];
							contactsel= parts[0].trim();
							if (contactsel.length()==0){
								contactsel = numsel;
							}
							setPreferences();
							bteltrans.setText(getResources().getString(R.string.EtatTo)+" "+contactsel);								
							break;

						case 3: // Transmission isolément des connus/inconnus
							dpConnus = data.getExtras().getBoolean("dpConnus"); 
							tdataSel.clear();
							tdataSel = data.getExtras().getStringArrayList("tdataSel");
							saveArray(tdataSel, "tdataSel");
							// Mise en forme preférences
							tnumSel.clear();								
							if (tdataSel.size()>0){
								for(int i=0;i<tdataSel.size();i++) {
									// Each selected entry is split on ':' and field 1 is kept as
									// the number. getContacts swaps ':' for ';' in names so a name
									// cannot add extra ':' fields.
									String parts2[] = tdataSel.get(i).split(":");
									tnumSel.add(parts2[1].trim());
								}	
								saveArray(tnumSel, "tnumSel");	
								// A non-empty selection switches to selection mode (1). An empty
								// one falls back to forwarding everything (0).
								trans = 1;	
							} else	{					
								// Changement libellés transmission
								trans = 0;
							}	
							setPreferences();
							// Toast sur le nombre de sélections
							Toast.makeText(this,getResources().getString(R.string.lib_selection)+":"+tdataSel.size(), Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			}
		} else {
			// 999 is the request code of the preferences screen. Its changes are reloaded here,
			// and the button labels are refreshed with them.
			if (requestCode == 999){
				// Remise en place des preférences
				getPreferences();		
			}
		}	
	}	

	@Override
	public void onBackPressed() {
		// With forwarding on and no destination chosen, the user is asked before leaving.
		// Answering NO disables BootObserver, stops the service, saves the stopped state and
		// finishes. In every other case the task only moves to the back, so the activity is not
		// destroyed.
		if (dpRegistered){
			if (!dpDest){
				// Alerte
				AlertDialog.Builder alertParams = new AlertDialog.Builder(MainActivity.this);
				alertParams.setTitle(R.string.lib_No_Dest);
				alertParams.setMessage(R.string.lib_Dest).setCancelable(false)
				.setPositiveButton(R.string.lib_YES,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					};
				})
				.setNegativeButton(R.string.lib_NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {   										
						// Arrêt du transfert avant de quitter
						final PackageManager pm = getPackageManager();
						ComponentName cm = new ComponentName(MainActivity.this, BootObserver.class);
						pm.setComponentEnabledSetting(cm, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
						Intent intent = new Intent(MainActivity.this,SmsService.class);
						stopService(intent);    				    				
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.lib_transdesactif), Toast.LENGTH_LONG).show();
						dpSMSenv = false;
						dpRegistered = false;			
						setPreferences();
						finish();
					}
				});
				AlertDialog alertDialog = alertParams.create();
				alertDialog.show();  
			} else {
				// Retourne au launcher sans quitter
				moveTaskToBack(true);				
			}
		} else {
			// Retourne au launcher sans quitter
			moveTaskToBack(true);
		}		
	}
}
