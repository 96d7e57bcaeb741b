/*
 * Holds one follicle's index, display unit and list of integer sizes, and turns the sizes into a
 * short note. The sizes are stored as whole numbers. In CM mode they are shown divided by ten with
 * one decimal; in every other mode they are printed as integers. The unit suffix comes from string
 * resources fetched through the application context.
 */
package com.melromex.equitrace.repro.horses_to_check.edit.ovary;

import android.content.Context;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Follicle {

	public static int MULTIPLE_FOLLICLES = -1;
	public static int MULTIPLE_SMALL_FOLLICLES = -2;
	public static int NO_ACTIVITY = -3;

	public enum Units {
		MM, CM, EXACT
	}

	public enum Other {
		NOT_SET, HEMORRHAGIC, ANOVULATORY, OVULATION, CORPUS_HEMORRHAGICUM, CORPUS_LUTEUM, OLD_C_LUTEUM
	}

	public enum Consistency {
		CONSISTENCY_NOT_SET, FIRM, SOFT, VERY_SOFT, TENDER, PAINFUL
	}

	private int index;
	private Units units;

	/**
	 * Starts empty, but the three-argument constructor and setSizeArray store the caller's list
	 * reference itself. Later changes to that list therefore show up in this follicle.
	 */
	private List<Integer> sizeArray = new ArrayList<Integer>();

	public Follicle(int index) {
		this.index = index;
		this.units = Units.MM;
	}

	public Follicle(int index, List<Integer> sizeList, Units units) {
		this.index = index;
		this.units = units;
		sizeArray = sizeList;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Units getUnits() {
		return this.units;
	}

	public void setUnits(Units units) {
		this.units = units;
	}

	public void setSizeArray(List<Integer> sizes) {
		sizeArray = sizes;
	}

	public List<Integer> getSizeArray() {
		return sizeArray;
	}

	/**
	 * Joins the sizes with commas and appends a unit suffix. For example, sizes [25, 31] in CM
	 * give "2.5,3.1" plus the centimeter string, while in MM they give "25,31" plus the millimeter
	 * string. The decimal separator follows the default locale.
	 */
	public String generateNote(boolean withoutUnits) {
		StringBuilder note = new StringBuilder();
		for (int i = 0; i < sizeArray.size(); i++) {
			int size = sizeArray.get(i);

			if (i > 0)
				note.append(",");

			if (units == Units.CM)
				note.append(String.format(Locale.getDefault(), "%.1f", (float) size / 10));
			else
				note.append(String.format(Locale.getDefault(), "%d", size));
		}
		if (note.toString().endsWith(",")) {
			note.setLength(note.length() - 1);
		}
		// No suffix is added when there are no sizes, so an empty list yields "". EXACT falls into
		// the non-CM branch and gets the millimeter suffix.
		if (note.length() > 0) {
			if (!withoutUnits) {
				if (units == Units.CM)
					note.append(EquiTrace.getContext().getString(R.string.centimeter));
				else
					note.append(EquiTrace.getContext().getString(R.string.millimeter));
			}
		}

		return note.toString().trim();
	}

	boolean isEmpty() {
		return sizeArray.size() == 0;
	}
}
