/*
 * Holds one uterine cyst: where it sits in the uterus, a free-text description, its touch position
 * as fractions of the diagram size, and an index that names its photo file. encode packs location,
 * position, description and index into pipe-separated text, then UTF-8 and Base64, and the
 * two-argument constructor reverses that before looking for the photo in the app files directory.
 * generateNote and photoDescription join a localised label, the description and the location name
 * into display text.
 */
package com.melromex.equitrace.repro.uterine_cysts;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.melromex.equitrace.EquiTrace;
import com.melromex.equitrace.LanguageUtils;
import com.melromex.equitrace.R;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class Cyst implements Serializable {

    private CystLocation cystLocation;
    private String cystDescription;
    private float percentX;
    private float percentY;
    private String indexLetter;
    private String imagePath;
    private long imageIndex;
    private int x;
    private int y;
    private boolean toUpload;
    /**
     * Shared by every Cyst in the process and guarded by the synchronized nextImageIndex, so the
     * indexes it hands out strictly increase.
     */
    private static long lastImageIndex;

    /**
     * Returns the current second, or one past the last index given if that is not larger; two
     * calls within second 1000 give 1000 and then 1001. Only the no-argument constructor calls it.
     */
    private static synchronized long nextImageIndex() {
        long index = System.currentTimeMillis()/1000;
        if (index <= lastImageIndex) {
            index = lastImageIndex + 1;
        }
        lastImageIndex = index;
        return index;
    }

    public Cyst()
    {
        setCystLocation(CystLocation.Cyst_Location_Not_Set);
        setCystDescription("");
        // The index is seconds since the epoch and forms the photo file name; cysts created in the
        // same second get successive indexes so their file names differ.
        imageIndex = nextImageIndex();
    }

    public Cyst(String microchip, String encodedCyst)
    {
        String decoded;
        String[] array;
        // Expects the Base64 text made by encode; Base64.decode throws IllegalArgumentException on
        // invalid input.
        decoded = new String(Base64.decode(encodedCyst,Base64.NO_WRAP));
        // The bar is escaped because split takes a regular expression, and a bare bar would split
        // between every character.
        array = decoded.split("\\|");
        // location|percentX|percentY|description|imageIndex
        if (array.length >= 5) {
            // Fields past the fifth are ignored, and a non-numeric field makes the parse throw
            // NumberFormatException.
            this.cystLocation = CystLocation.fromInteger(Integer.parseInt(array[0]));
            this.percentX = Float.parseFloat(array[1]);
            this.percentY = Float.parseFloat(array[2]);
            this.cystDescription = array[3];
            this.imageIndex = Long.parseLong(array[4]);
        } else {
            // With fewer than five fields the position stays 0,0 and the index 0, so no photo
            // lookup follows.
            this.cystLocation = CystLocation.Cyst_Location_Not_Set;
            this.cystDescription = "";
        }

        // see if the cyst photo is stored in the app files directory
        if (getImageIndex() > 0) {
            tryAndLoadImage(microchip);
        }
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII; microchip "123" and index 1001 give "cyst_123_1001".
     */
    public String imageFileName(String microchip) {
        return String.format(Locale.ENGLISH, "cyst_%s_%d", microchip, getImageIndex());
    }

    /**
     * Only builds the path, the app's private files directory plus the file name and ".jpg"; it
     * never creates the file.
     */
    public File imageFile(String microchip) {
        File file;
        String dir = EquiTrace.getContext().getFilesDir().getPath();
        String imageFileName = imageFileName(microchip);
        file = new File(dir+"/"+imageFileName+".jpg");
        return file;
    }

    /**
     * Sets imagePath only when the file exists, so a missing file leaves any earlier path in
     * place.
     */
    public void tryAndLoadImage(String microchip) {
        File file;
        file = imageFile(microchip);
        if (file.exists()) {
            imagePath = file.getPath();
        }
    }

    public String getHornDescription(Context context)
    {
        String s = "";
        switch (getCystLocation())
        {
            case L_Horn:
                s = LanguageUtils.getFarmLocalisedString(context,R.string.left_horn);
                break;
            case R_Horn:
                s = LanguageUtils.getFarmLocalisedString(context,R.string.right_horn);
                break;

            case Cyst_Bifurcation:
                s = LanguageUtils.getFarmLocalisedString(context,R.string.bifurcation);
                break;

            case Cyst_Body:
                s = LanguageUtils.getFarmLocalisedString(context,R.string.body);
                break;

            case Cyst_Location_Not_Set:
                s = "";
                break;


        }

        return s;
    }

    // very short description of the location of the Cyst
    public String getShortHornDescription(Context context) {
        String s = "";
        switch (getCystLocation())
        {
            case L_Horn:
                s = context.getString(R.string.left_horn_short);
                break;
            case R_Horn:
                s = context.getString(R.string.right_horn_short);
                break;

            case Cyst_Bifurcation:
                s = context.getString(R.string.bifurcation);
                break;

            case Cyst_Body:
                s = context.getString(R.string.body);
                break;

            case Cyst_Location_Not_Set:
                s = "";
                break;

        }

        return s;
    }

    /**
     * Empty when neither location nor description is set; otherwise the cyst label, then the
     * description, then the location, each after a space, so "2cm" in the left horn gives label, "
     * 2cm", then the left-horn text.
     */
    public String generateNote(Context context)
    {
        String s = "";
        if (getCystLocation() == CystLocation.Cyst_Location_Not_Set && getCystDescription().isEmpty())
            return "";
        else
        {
            s = LanguageUtils.getFarmLocalisedString(context, R.string.cyst);
            s += !getCystDescription().isEmpty() ? " " + getCystDescription() : "";
            s += getCystLocation() != CystLocation.Cyst_Location_Not_Set ? " " + getHornDescription(context) : "";
        }
        return s;
    }

    public String getIndexLetter() {
        return indexLetter;
    }

    public void setIndexLetter(String indexLetter) {
        this.indexLetter = indexLetter;
    }

    public String getCystDescription() {
        return cystDescription;
    }
    public void setCystDescription(String cystDescription) {
        this.cystDescription = cystDescription;
    }

    public CystLocation getCystLocation() {
        return cystLocation;
    }
    public void setCystLocation(CystLocation cystLocation) {
        this.cystLocation = cystLocation;
    }

    public float getPercentX() {
        return percentX;
    }
    public void setPercentX(float percentX) {
        this.percentX = percentX;
    }
    public float getPercentY() {
        return percentY;
    }
    public void setPercentY(float percentY) {
        this.percentY = percentY;
    }

    /**
     * False for a null or empty path; it does not check that the file exists.
     */
    public boolean containsImage() {
        if (imagePath == null)
            return false;
        return imagePath.length() > 0;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String newPath)
    {
        imagePath = newPath;
    }

    public void clearImagePath()
    {
        imagePath = null;
    }

    public Uri getImage()
    {
        if (imagePath == null) {
            return null;
        }
        return Uri.fromFile(new File(imagePath));
    }

    /**
     * Percentages are written with two decimals, so 0.456 comes back as 0.46 after a round trip,
     * and Locale.ENGLISH forces the '.' separator Float.parseFloat needs. The index letter, image
     * path and upload flag are not encoded.
     */
    public String encode()
    {
        String s;
        s = String.format(Locale.ENGLISH,"%d|%.2f|%.2f|%s|%d",cystLocation.getValue(),percentX,percentY,cystDescription,getImageIndex());
        try {
            return Base64.encodeToString(s.getBytes("UTF-8"),Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Same text as generateNote, except that with no location and no description it still returns
     * the bare cyst label.
     */
    public String photoDescription(Context context) {
        StringBuilder sb;
        sb = new StringBuilder(LanguageUtils.getFarmLocalisedString(context,R.string.cyst));
        if (!cystDescription.isEmpty()) {
            sb.append(" ");
            sb.append(cystDescription);
        }
        if (cystLocation != CystLocation.Cyst_Location_Not_Set) {
            sb.append(" ");
            sb.append(getHornDescription(context));
        }
        return sb.toString();
    }

    public boolean isToUpload() {
        return toUpload;
    }

    public void setToUpload(boolean toUpload) {
        this.toUpload = toUpload;
    }

    public long getImageIndex() {
        return imageIndex;
    }
}
