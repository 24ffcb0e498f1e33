package com.soltazo.transsmslight;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// Liste des contacts "nom|numéro" : choix unique (dpVisible faux) ou multiple (dpVisible vrai)
public class ListDataSel extends ListActivity {

	private ArrayList<String> tData;
	private boolean dpVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tData = getIntent().getStringArrayListExtra("tData");
		dpVisible = getIntent().getBooleanExtra("dpVisible", false);
		setListAdapter(new ArrayAdapter<String>(this, dpVisible ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, tData));
		if (dpVisible) {
			// Cases cochées d'après la sélection précédente
			ArrayList<String> tdataSel = getIntent().getStringArrayListExtra("tdataSel");
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			for (int i = 0; i < tData.size(); i++) {
				getListView().setItemChecked(i, tdataSel.contains(selection(i)));
			}
		}
	}

	// Elément sélectionné sous la forme "nom : numéro"
	private String selection(int i) {
		return tData.get(i).replace("|", " : ");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Choix unique : retour immédiat de l'élément
		if (!dpVisible) {
			setResult(RESULT_OK, new Intent().putExtra("returnSauv", tData.get(position)));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Choix multiple : retour des éléments cochés
		if (dpVisible) {
			ArrayList<String> tdataSel = new ArrayList<String>();
			for (int i = 0; i < tData.size(); i++) {
				if (getListView().isItemChecked(i)) {
					tdataSel.add(selection(i));
				}
			}
			Intent data = new Intent();
			data.putExtra("returnSauv", "");
			data.putExtra("tdataSel", tdataSel);
			data.putExtra("dpConnus", getIntent().getBooleanExtra("dpConnus", true));
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}
}
