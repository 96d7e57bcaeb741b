/*
 * Represents one foetal scan photo by a numeric index and maps that index to a JPEG in the app's
 * internal files directory, named from an lpn value and the index. The index round-trips through a
 * Base64 text form: encode() writes its decimal digits, and the two-argument constructor decodes
 * them back and then records the file path only if that file already exists. imagePath is the
 * state that getImage, containsImage and getImagePath read, and a null or empty path means there
 * is no photo.
 */
package com.melromex.equitrace.repro.pregnancy_scan;

import android.net.Uri;
import android.util.Base64;

import com.melromex.equitrace.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class FoetalPhoto implements Serializable {
    private long imageIndex;
    private String imagePath;
    private String photoDescription;
    private boolean toUpload;

    public FoetalPhoto() {
        // The default index is the current Unix time in seconds, so two photos made within the
        // same second get the same index and file name.
        this.imageIndex = System.currentTimeMillis() / 1000;
        imagePath = "";
        toUpload = false;
    }

    public FoetalPhoto(String lpn, String enc){
        byte[] decoded = Base64.decode(enc, Base64.NO_WRAP);
        String string = new String(decoded);
        // Integer.parseInt throws NumberFormatException for non-numeric text, so a malformed token
        // fails construction. When no file is found, imagePath stays null and toUpload stays
        // false.
        this.imageIndex = Integer.parseInt(string);
        Boolean isValid = false;
        if (string.length()>0 && imageIndex >= 0){
            isValid = true;
        }
        if (isValid) {
            tryAndLoadImage(lpn);
        }
    }

    public String imageFileName(String lpn) {
        // Example: lpn "ABC" and index 1700000000 give photo_ABC_1700000000; Locale.ENGLISH keeps
        // the digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "photo_%s_%d", lpn, getImageIndex());
    }

    public File imageFile(String lpn) {
        String path = MainActivity.getAppContext().getFilesDir().getPath();
        return new File(path + "/" + imageFileName(lpn) + ".jpg");
    }

    public void tryAndLoadImage(String lpn) {
        File file = imageFile(lpn);
        if (file.exists()) {
            this.imagePath = file.getPath();
        }
    }

    public Uri getImage(){
        if (this.imagePath == null){
            return null;
        }
        File file = new File(this.imagePath);
        Uri imageUri = Uri.fromFile(file);
        return imageUri;
    }

    public boolean containsImage(){
        if (this.imagePath == null){
            return false;
        }

        return this.imagePath.length() > 0;
    }


    public String getImagePath() {
        return imagePath == null? "" : imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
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

    public String getImageIndexText() {
        // One-based text for display, so index 0 shows as "1".
        return String.valueOf(imageIndex + 1);
    }

    public void setImageIndex(int imageIndex) { this.imageIndex = imageIndex; }

    public String getPhotoDescription() { return photoDescription; }

    public void setPhotoDescription(String photoDescription) { this.photoDescription = photoDescription; }

    public String encode() {
        // Only the decimal digits are encoded, e.g. index 42 becomes the Base64 of "42"; the
        // two-argument constructor reverses this.
        String jsonString = String.format(Locale.ENGLISH, "%d", this.imageIndex);
        String encoded;
        try {
            byte[] data = jsonString.getBytes("UTF-8");
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            encoded = "";
        }
        return encoded;
    }
}
