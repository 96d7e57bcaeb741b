/*
 * Shows a list of horses as rows built from matching_horse_item, filling in each horse's details
 * and adding three click actions that open the horse's details, a map of its last location, or its
 * scans or temperatures. The constructor calls loadScans, which stores each horse's most recent
 * Scan from the ScanDB singleton in a map keyed by microchip. getView reads only that map, so new
 * scans reach the rows only after loadScans runs again and notifyDataSetChanged follows. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MatchingHorseArrayAdapter extends ArrayAdapter<Horse> {

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; getView stores
	 * it with setTag and reads it back with getTag.
	 */
	public static class ViewHolder  { 
		public TextView horseName, parents, year, colour, sex, location, lastScanned, gps, status; 
		public Button lastLocationButton, allScansButton;
		public LinearLayout horsePanel;
	}
	
	private ArrayList<Horse> horseList;
	private Activity activity;
	private LayoutInflater layoutInflater;
	private ScanDB scanDB;
	/**
	 * Keyed by microchip. A horse with no scan has no entry, and getView shows that as "no scans"
	 * with no location.
	 */
	private HashMap<String, Scan> scans;
	private UserDetails userDetails;
	
	/**
	 * Replaces the whole map rather than merging into it, so scans for horses no longer passed in
	 * are dropped. It also sets the scanDB field that getView and the scans button use for
	 * hasTemperatureChip, so it must run before any row is bound.
	 */
	public void loadScans(ArrayList<Horse> horses) {
		scanDB = ScanDB.getInstance();
		scans = new HashMap<String,Scan>(horses.size());
		for ( Horse horse : horses ) {
			// Load the scans
			Scan scan = scanDB.mostRecentScanForHorse(horse.getMicrochip());
			if ( scan != null ) {
				scans.put(horse.getMicrochip(), scan);
			}
		}
	}
	public MatchingHorseArrayAdapter(Activity activity, int layoutID, ArrayList<Horse> horses) {
		super(activity, layoutID, horses);
		layoutInflater = LayoutInflater.from(activity);
		horseList = horses;
		this.activity = activity;
		userDetails = UserDetails.getInstance();
		loadScans(horses);
	}
	
	/**
	 * Counts horseList directly. It is the same list passed to super, so the count matches what
	 * getItem can return.
	 */
	public int getCount() {
		return horseList.size();
	}
	
	/**
	 * position is final because the click listeners capture it. Listeners are set again on every
	 * bind, so a recycled row's handlers always use its current position.
	 */
	public View getView(final int position, View view, ViewGroup parent){
		ViewHolder holder;
		if ( view == null ) {
			view = layoutInflater.inflate(R.layout.matching_horse_item, parent, false);
			holder = new ViewHolder();
			holder.horseName = (TextView)view.findViewById(R.id.match_horse_name);
			holder.parents = (TextView)view.findViewById(R.id.match_parents_name);
			holder.year = (TextView)view.findViewById(R.id.match_year);
			holder.colour = (TextView)view.findViewById(R.id.match_colour);
			holder.sex = (TextView)view.findViewById(R.id.match_sex);
			holder.location = (TextView)view.findViewById(R.id.match_location);
			holder.lastScanned = (TextView)view.findViewById(R.id.match_last_scanned);
			holder.gps = (TextView)view.findViewById(R.id.match_gps);
			holder.lastLocationButton = (Button)view.findViewById(R.id.match_last_location_button);
			holder.allScansButton = (Button)view.findViewById(R.id.match_all_scans_button);
			holder.horsePanel = (LinearLayout)view.findViewById(R.id.match_horse_panel);
			holder.horsePanel = (LinearLayout)view.findViewById(R.id.match_horse_panel);
			holder.status = (TextView)view.findViewById(R.id.match_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		Horse horse = getItem(position);
		// For a null item the row keeps the text from its previous bind, but the click listeners
		// below are still replaced.
		if (horse != null){
			holder.horseName.setText(horse.getName());
			holder.parents.setText(parentString(horse));
			holder.year.setText(emptyStringForNull(String.valueOf(horse.getYear())));
			holder.colour.setText(emptyStringForNull(horse.getColour()));
			holder.sex.setText(emptyStringForNull(horse.sexAsString()));
			holder.location.setText(emptyStringForNull(horse.getLocation()));
			// A status of 0 hides the label. INVISIBLE keeps its space, so rows keep the same
			// layout.
			if ( horse.getStatus() == 0 ) {
				holder.status.setVisibility(View.INVISIBLE);
			} else {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText(horse.titleForStatus(activity));
			}
			if ( horse.hasTemperatureChip(scanDB) ) {
				holder.allScansButton.setText(R.string.seeTemperatures);
			} else {
				holder.allScansButton.setText(R.string.allScansButton);
			}
			
			// Scans
			Scan scan = scans.get(horse.getMicrochip());
			if ( scan != null ) {
				// There is a last scan 
				holder.lastScanned.setText(String.format(activity.getString(R.string.last_scanned_date), scan.scanDate(activity)));
				holder.gps.setText(scan.scanLocationAsString());
			} else {
				// No latest scan
				holder.lastScanned.setText(R.string.noscans);
				holder.gps.setText(R.string.noLocation);
			}
			// The map button shows only for a scan with a valid location. This keeps its click
			// handler from reaching a position that has no scan.
			holder.lastLocationButton.setVisibility((scan != null && scan.isValidLocation()) ? View.VISIBLE : View.INVISIBLE);			
		}
		holder.horsePanel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Log.i("EquiTrace", "View Horse index " + position);	
				Intent horseDetailsIntent = new Intent(activity, HorseDetailsActivity.class);
				horseDetailsIntent.putExtra("microchip", horseList.get(position).getMicrochip());
				activity.startActivity(horseDetailsIntent);				
			}
		});
		holder.lastLocationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Looks up the item and the scan again at click time from the cached map, rather
				// than using values captured at bind time.
				Horse horse = getItem(position);
				Scan scan = scans.get(horse.getMicrochip());
				Log.i("EquiTrace", "View Horse Location index " + position);	
				Intent mapsIntent = new Intent(activity,MapsMarkerActivity.class);
				mapsIntent.putExtra("longitude", scan.getLongitude());
				mapsIntent.putExtra("latitude", scan.getLatitude());
				mapsIntent.putExtra("label", String.format("%s %s", horse.getName(), scan.getDate()));
				activity.startActivity(mapsIntent);
			}
		});
		
		
		// For LEVEL_2 users the button is removed with GONE and no listener is set. A recycled row
		// may keep an older listener, but the button is not shown.
		holder.allScansButton.setVisibility((userDetails.getUserType() == User.LEVEL_2) ? View.GONE : View.VISIBLE);
		if ( userDetails.getUserType() != User.LEVEL_2 ) {
			holder.allScansButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Horse horse = getItem(position);
					// Checked again on click, so the choice follows the ScanDB state at the time
					// of the tap.
					if ( horse.hasTemperatureChip(scanDB) ) {
						Intent actIntent = new Intent(activity,HorseTemperatureActivity.class);
						actIntent.putExtra("microchip", horse.getMicrochip());
						activity.startActivity(actIntent);	
					} else {
						Intent actIntent = new Intent(activity,AllScansActivity.class);
						actIntent.putExtra("microchip", horse.getMicrochip());
						activity.startActivity(actIntent);
					}
				}
			});		
		}
		
		return view;
	}
	

	/**
	 * Used for fields that may be null, so setText gets "" instead of null.
	 */
	private String emptyStringForNull(String s) {
		return( s == null ? "" : s );
	}

	private String parentString(Horse horse) {
		// Java's %s formats a null sire or dam as "null". Locale.ENGLISH keeps the output the same
		// whatever the device locale.
		return(String.format(Locale.ENGLISH, "%s x %s", horse.getSire(), horse.getDam()));  
	}
}
