/*
 * Lists the documents stored for one horse, identified by the microchip passed in the launching
 * intent. onCreate shows the horse's details and attaches an adapter to an empty list. onResume
 * reloads the documents from DocumentDB each time the screen returns, so entries added through the
 * import screen, which addClicked opens with the same microchip, appear on return.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class ListDocumentsActivity extends AppCompatActivity {

    public final static String MICROCHIP = "microchip";

    private String microchip;
    private DocumentArrayAdapter documentArrayAdapter;
    private ArrayList<HorseDocument> documents;
    private ListView listView;

    public void addClicked(View view) {

        Intent intent = new Intent(this, ImportDocumentActivity.class);
        intent.putExtra(MICROCHIP, microchip);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_documents);

        Intent intent = getIntent();
        microchip = intent.getStringExtra(MICROCHIP);

        Horse horse = HorseDB.getInstance().getHorse(microchip);

        TextView textView = findViewById(R.id.MicrochipText);
        textView.setText(String.format(Locale.getDefault(), getString(R.string.microchip) + ": %s", microchip));
        textView = findViewById(R.id.HorseName);
        textView.setText(horse.getName());
        textView = findViewById(R.id.HorseBrand);
        textView.setText(horse.getBrand());

        // start empty; the documents are loaded in onResume
        documents = new ArrayList<>();

        documentArrayAdapter = new DocumentArrayAdapter(this, R.layout.document_item, documents);

        listView = findViewById(R.id.documentList);
        listView.setAdapter(documentArrayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter keeps the list it was built with, so reassigning this field alone would not
        // change the rows; clear and addAll copy the fresh documents into the adapter's own list.
        documents = DocumentDB.getInstance().getDocumentsForHorse(microchip);

        documentArrayAdapter.clear();
        documentArrayAdapter.addAll(documents);
        documentArrayAdapter.notifyDataSetChanged();
    }
}
