/*
 * Shows a horse's documents in a list, one row each with date and time, description, user name,
 * and delete and view buttons. Delete asks for confirmation, then calls
 * HorseDocument.deleteDocument with the current UserDetails. When the server answers with its
 * remaining list, the row is removed from DocumentDB, the local file is deleted, and the adapter's
 * list is trimmed and redrawn on the UI thread. A failed delete shows an error alert instead. View
 * starts ViewDocumentActivity with the chosen document as a Serializable extra.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class DocumentArrayAdapter extends ArrayAdapter<HorseDocument> {

    private LayoutInflater layoutInflater;

    private Activity activity;
    /**
     * Same list object the adapter was built with, so removing from it changes the rows shown once
     * notifyDataSetChanged runs.
     */
    private ArrayList<HorseDocument> list;

    public DocumentArrayAdapter(Activity ctx, int resourceId, ArrayList<HorseDocument> objects) {
        super(ctx, resourceId, objects);

        layoutInflater = LayoutInflater.from(ctx);
        activity = ctx;
        list = objects;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Kept so the nested anonymous classes in the callbacks below can reach this adapter's
        // list.
        final DocumentArrayAdapter self = this;
        // A row is inflated and its five views cached in a ViewHolder tag only when no recycled
        // row is passed in; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.document_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.date = convertView.findViewById(R.id.date);
            viewHolder.user = convertView.findViewById(R.id.user);
            viewHolder.delete = convertView.findViewById(R.id.delete);
            viewHolder.view = convertView.findViewById(R.id.view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final HorseDocument document = getItem(position);
        if (document != null) {
            // Date and time are joined with a single space, so date "D" and time "T" show as "D
            // T".
            viewHolder.date.setText(String.format("%s %s", document.getDate(), document.getTime()));
            viewHolder.description.setText(document.getDescription());
            viewHolder.user.setText(document.getName());
        }

        // Listeners are set on every bind, replacing those from the row's previous position, so
        // each button acts on the position it was last bound to.
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.delete_document_for_all_users);
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        // The document is read from the list by position when Yes
                                        // is pressed, not when the row was bound.
                                        final HorseDocument horseDocument = list.get(position);

                                        horseDocument.deleteDocument(UserDetails.getInstance(), new HorseDocument.ListCallback() {
                                            @Override
                                            public void onList(ArrayList<HorseDocument> listOfDocuments) {
                                                // Local cleanup runs only after the server reports
                                                // success through onList: the database row goes
                                                // first, then the stored file.
                                                DocumentDB.getInstance().deleteDocument(horseDocument);
                                                horseDocument.deleteLocalFile();

                                                final int serverCount = listOfDocuments.size();

                                                // The list change and notifyDataSetChanged have to run
                                                // on the UI thread, so they are posted there whatever
                                                // thread the callback arrives on.
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // The row is dropped only when the server now
                                                        // reports fewer documents than are listed here. With
                                                        // 3 listed and 2 returned it is removed; with 3
                                                        // returned the list stays as is and is only redrawn.
                                                        if (self.list.size() > serverCount) {
                                                            self.list.remove(horseDocument);
                                                        }
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                // A failed server delete leaves the list, the local
                                                // row and the file untouched, and only reports the
                                                // failure in an alert on the UI thread.
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                            builder.setMessage(R.string.unable_to_delete_document_please_try_again);
                                                            builder.setCancelable(true);
                                                            builder.setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.cancel();
                                                                        }
                                                                    });
                                                            AlertDialog alert = builder.create();
                                                            alert.show();
                                                        } catch (Exception exception) {
                                                            // simply do not show the alert if we cannot show in this context
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                        // Choosing No only closes the confirmation; nothing is deleted.
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();


                    }
                });
            }
        });

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent viewDocument = new Intent(activity, ViewDocumentActivity.class);
                        // The document reaches ViewDocumentActivity under the extra key
                        // "HorseDocument", cast to Serializable, so the receiving screen has to
                        // read it with that key.
                        viewDocument.putExtra("HorseDocument", (Serializable) list.get(position));
                        activity.startActivity(viewDocument);
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView description;
        public TextView date;
        public TextView user;
        public Button delete;
        public Button view;
    }
}
