/*
 * Binds each joint entry to a row showing its name, its colour as the row background and an
 * editable amount, and reports each edit back to whoever owns the list. getView reuses rows
 * through a view holder and swaps the row's text watcher for one tied to the current item. That
 * watcher writes the parsed value into the JointAmount, then passes the raw text and the whole
 * list to the supplied callback or, when none was given, to the AddDrugFragment. setAllAmounts
 * writes one value into every entry and redraws the rows.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class JointAmountArrayAdapter extends ArrayAdapter<JointAmount> {

    private LayoutInflater layoutInflater;
    private AddDrugFragment addDrugFragment;
    /**
     * Set only by the second constructor; when it is null, edits are reported to addDrugFragment
     * instead.
     */
    private JointAmountArrayAdapterCallback jointAmountArrayAdapterCallback;
    public List<JointAmount> joints;

    public interface JointAmountArrayAdapterCallback {
        void jointAmountEntered(String amount, List<JointAmount> jointAmounts);
    }

    public JointAmountArrayAdapter(Activity context, AddDrugFragment fragment, int resource, List<JointAmount> objects) {
        super(context, resource, objects);
        layoutInflater = LayoutInflater.from(context);
        addDrugFragment = fragment;
        joints = objects;
    }

    public JointAmountArrayAdapter(Activity context, int resource, List<JointAmount> objects, JointAmountArrayAdapterCallback callback) {
        super(context, resource, objects);
        layoutInflater = LayoutInflater.from(context);
        jointAmountArrayAdapterCallback = callback;
        joints = objects;
    }

    public List<JointAmount> getJoints() {
        return joints;
    }

    /**
     * Changes the objects in place, so the caller's list sees the new values; notifyDataSetChanged
     * makes the visible rows redraw their amount fields.
     */
    public void setAllAmounts(Float amount) {
        // now set this on all amounts
        for(JointAmount currJointAmount : joints)
            currJointAmount.setAmount(amount);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final JointAmountViewHolder holder;

        final JointAmountArrayAdapter self = this;

        // only recreate view if it is not available
        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.joint_amount_item, parent, false);
            holder = new JointAmountViewHolder();
            holder.jointName = convertView.findViewById(R.id.jointName);
            holder.amount = convertView.findViewById(R.id.jointAmount);
            holder.surround = convertView.findViewById(R.id.jointAmountLayout);
            convertView.setTag(holder);
        } else {
            // viewholder pattern: reuse the looked-up child views
            holder = (JointAmountViewHolder) convertView.getTag();
        }

        // a recycled view still carries the watcher bound to its previous item
        if(holder.textWatcher != null)
            holder.amount.removeTextChangedListener(holder.textWatcher);

        final JointAmount jointAmount = getItem(position);

        if(jointAmount != null) {

            holder.surround.setBackgroundColor(jointAmount.getColor());
            holder.jointName.setText(jointAmount.getJointName());

            // A positive amount is shown with two decimals and a dot separator whatever the device
            // locale, so 2.5 becomes "2.50"; zero or a negative amount leaves the field empty.
            if(jointAmount.getAmount() > 0)
                holder.amount.setText(String.format(Locale.US, "%.2f", jointAmount.getAmount()));
            else
                holder.amount.setText("");
        }

        // The new watcher is attached only after the setText above, so filling the field while
        // binding does not count as an edit of this item.
        holder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {

                    // Clearing the field leaves the stored amount as it was but still reports the
                    // empty text.
                    if(s.length() > 0) {
                        // Text such as "3.5" stores 3.5; text that does not parse, such as ".",
                        // throws here, so the catch skips the report and the old amount stays.
                        jointAmount.setAmount(Float.parseFloat(s.toString()));
                    }

                    if(jointAmountArrayAdapterCallback != null)
                        jointAmountArrayAdapterCallback.jointAmountEntered(s.toString(), joints);
                    else
                        self.addDrugFragment.jointAmountEntered(s.toString(), joints);
                } catch (Exception ex) {

                }
            }
        };
        holder.amount.addTextChangedListener(holder.textWatcher);

        return convertView;
    }

    public static class JointAmountViewHolder  {

        public LinearLayout surround;
        public TextView jointName;
        public EditText amount;
        /**
         * Kept so that the next reuse of this row can detach it.
         */
        public TextWatcher textWatcher;
    }
}
