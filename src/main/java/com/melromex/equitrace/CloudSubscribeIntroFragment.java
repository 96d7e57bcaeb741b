package com.melromex.equitrace;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * First page of the cloud subscription, hosted by CloudIntroActivity: explains what the
 * subscription gives, shows how many horses the farm holds (which decides the subscription
 * level) and leads on to the subscription choices (CloudIntroActivity.nextPressed, which opens
 * CloudSubscriptionActivity).
 */
public class CloudSubscribeIntroFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_subscribe_intro, container, false);

        TextView descriptionTextView = view.findViewById(R.id.cloud_intro_description);
        descriptionTextView.setText(Html.fromHtml(getString(R.string.cloud_intro_description), Html.FROM_HTML_MODE_COMPACT));

        // The subscription level follows the number of horses on the farm.
        TextView horsesTextView = view.findViewById(R.id.cloud_intro_horse_count);
        HorseDB horseDB = HorseDB.getInstance();
        long horseCount = horseDB != null ? horseDB.getNumberHorses() : 0;
        horsesTextView.setText(Html.fromHtml(String.format(Locale.getDefault(),
                getString(R.string.too_many_registered_horses), horseCount), Html.FROM_HTML_MODE_COMPACT));

        view.findViewById(R.id.cloud_intro_next_button).setOnClickListener(this::nextPressed);
        return view;
    }

    private void nextPressed(View view) {
        if (getActivity() instanceof CloudIntroActivity) {
            ((CloudIntroActivity) getActivity()).nextPressed(view);
        } else if (getActivity() != null) {
            startActivity(new Intent(getActivity(), CloudSubscriptionActivity.class));
        }
    }
}
