/*
 * Fills a dialog's list with one button per US state, each tinted with its colour from the map
 * when one is present. Tapping a button stores that state in the shared result intent, under
 * STATE_SELECTED or CUSTOM_STATE_SELECTED depending on the intent's RULE_SELECTED extra. It then
 * dismisses the dialog and asks the withdrawal activity to refresh its display.
 */
package com.melromex.equitrace;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Map;

public class UsStatesArrayAdapter extends ArrayAdapter<UsState> {

  private LayoutInflater layoutInflater;
  private AlertDialog alert;
  private Map<UsState, Integer> usStatesWithColours;
  private final CompetitionWithdrawalActivity competitionWithdrawalActivity;
  private Intent resultIntent;

  public UsStatesArrayAdapter(final CompetitionWithdrawalActivity competitionWithdrawalActivity, View dialogView, AlertDialog alert, List<UsState> usStateList, Map<UsState, Integer> usStatesWithColours, Intent resultIntent) {
    super(dialogView.getContext(), 0, usStateList);
    this.competitionWithdrawalActivity = competitionWithdrawalActivity;
    this.layoutInflater = LayoutInflater.from(dialogView.getContext());
    this.alert = alert;
    this.usStatesWithColours = usStatesWithColours;
    this.resultIntent = resultIntent;
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

    UsStateViewHolder usStateViewHolder;

    if (convertView == null) {
      // Inflates against parent without attaching it, as list adapters require, so the layout
      // params from the XML still apply.
      convertView = layoutInflater.inflate(R.layout.us_state_item, parent, false);
      usStateViewHolder = new UsStateViewHolder();
      usStateViewHolder.usStateButton = convertView.findViewById(R.id.us_state_button);
      convertView.setTag(usStateViewHolder);
    } else {
      usStateViewHolder = (UsStateViewHolder) convertView.getTag();
    }

    final UsState state = getItem(position);
    if (state != null) {
      usStateViewHolder.usStateButton.setText(state.getName());

      Integer colourInt = this.usStatesWithColours.get(state);
      if (colourInt != null) {
        usStateViewHolder.usStateButton.setBackgroundColor(colourInt);
      }

      // The listener is set on every bind, so a recycled button always acts on the state now shown
      // in it.
      usStateViewHolder.usStateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Enum constants are compared by reference; when RULE_SELECTED is absent the extra is
          // null, which also takes the standard-state branch.
          if (Rule.CUSTOM != resultIntent.getSerializableExtra("RULE_SELECTED")) {
            // Standard state rule is selected
            resultIntent.putExtra("STATE_SELECTED", state);
          } else {
            // Custom rule is selected
            resultIntent.putExtra("CUSTOM_STATE_SELECTED", state);
          }
          alert.dismiss();
          competitionWithdrawalActivity.updateDisplay();
        }
      });

    }

    return convertView;
  }

  public static class UsStateViewHolder {
    public Button usStateButton;
  }
}
