/*
 * Holds one note tied to a microchip, with author, timestamps in seconds, edit and delete markers
 * and a category, and converts it to and from an encrypted pipe-separated record through the
 * inherited encrypt and decrypt helpers. The byte-array constructor reads fields in the order
 * encryptWithKey writes them, so a new field must go at the end of both. Equality and hashing rest
 * on noteTS and microchip, sorting on noteTS alone, and the date helpers turn the seconds into
 * text or calendar parts.
 */
package com.melromex.equitrace;

import android.content.Context;
import android.util.Log;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Note extends DataModel implements Comparable<Note> {

    private String microchip = null;
    private String note = null;
    private String user = null;
    /**
     * Seconds since the epoch, not milliseconds; the date helpers multiply by 1000.
     */
    private long noteTS = 0;
    private int noteId = 0;
    private boolean synced = false;
    private long treatmentId = 0;
    private int deleted = 0;
    private String deletedBy = null;
    private long deletedTS = 0;
    private long editedTS = 0;
    private String editedBy = null;
    private int updated = 0;
    private NoteCategory noteCategory = NoteCategory.STANDARD_NOTE;

    /**
     * The category is always STANDARD_NOTE here; the eleven-argument form takes any other.
     */
    public Note(String microchip, String note, String user, long noteTS, boolean synced, long treatmentId, long updatedTS, String updatedBy, int deleted, int updated) {
        this.microchip = microchip;
        this.note = note;
        this.noteTS = noteTS;
        this.synced = synced;
        this.user = user;
        this.treatmentId = treatmentId;
        this.editedTS = updatedTS;
        this.editedBy = updatedBy;
        this.deleted = deleted;
        this.updated = updated;

        noteCategory = NoteCategory.STANDARD_NOTE;
    }

    public Note(String microchip, String note, String user, long noteTS, boolean synced, long treatmentId, long updatedTS, String updatedBy, int deleted, int updated, NoteCategory noteCategory) {
        this.microchip = microchip;
        this.note = note;
        this.noteTS = noteTS;
        this.synced = synced;
        this.user = user;
        this.treatmentId = treatmentId;
        this.editedTS = updatedTS;
        this.editedBy = updatedBy;
        this.deleted = deleted;
        this.updated = updated;
        this.noteCategory = noteCategory;
    }

    /**
     * Rebuilds a note from an encrypted record. If decryption yields null, every field keeps its
     * default; if fewer than four fields appear, microchip is left null so callers can reject the
     * note.
     */
    public Note(byte[] noteBytes, String cryptoKey) {

        super();

        noteCategory = NoteCategory.STANDARD_NOTE;

        String noteStr = decryptData(cryptoKey, noteBytes);

        if (noteStr != null) {

            String[] parts = noteStr.split("\\|");

            if (parts.length < 4) {
                Log.e("NotesDB", "Parts < 4");
                microchip = null;
                return;
            }

            microchip = parts[0];
            note = parts[1];
            user = parts[2];
            // A non-numeric value at index 3, 4, 5 or 6 throws NumberFormatException out of the
            // constructor; only the category at index 8 is guarded.
            noteTS = Long.parseLong(parts[3]);
            // Anything read back from an encrypted record is marked as synced.
            synced = true;
            deleted = 0;
            // Shorter records leave the later fields at their defaults, so a four-part record
            // reads as undeleted with treatmentId 0.
            if (parts.length > 4) {
                treatmentId = Long.parseLong(parts[4]);
            }
            if (parts.length > 5) {
                deleted = Integer.parseInt(parts[5]);
            }
            if (parts.length > 6) {
                editedTS = Long.parseLong(parts[6]);
            }
            if (parts.length > 7) {
                editedBy = parts[7];
            }
            if (parts.length > 8) {
                try {
                    // getById returns null for an unknown id, which getNoteCategory then reports
                    // as STANDARD_NOTE; a parse failure keeps the STANDARD_NOTE set above.
                    setNoteCategory(NoteCategory.getById((int) Long.parseLong(parts[8])));
                } catch(Exception e) {
                    Log.d("Note parse error:", e.getLocalizedMessage());
                }
            } else {
                setNoteCategory(NoteCategory.STANDARD_NOTE);
            }
        }
    }

    public byte[] encryptWithKey(String cryptoKey) {
        // Writes nine fields; for example microchip A1, note ok, user u, noteTS 60, zeros,
        // editedBy null and STANDARD_NOTE give A1|ok|u|60|0|0|0|null|0, since %s prints null as
        // the text null. noteId, synced, deletedBy, deletedTS and updated are not written.
        return encryptDataWithKey(cryptoKey, String.format(Locale.ENGLISH, "%s|%s|%s|%d|%d|%d|%d|%s|%d",
                microchip, note, user, noteTS, treatmentId, deleted, editedTS, editedBy, getNoteCategory().getVal()));
    }

    public Integer hash() {
        return microchip.hashCode() + Long.valueOf(noteTS).hashCode();
    }

    public String getMicrochip() {
        return microchip;
    }

    public String getUser() {
        return user;
    }

    public void setNoteTS(long noteTS) {
        this.noteTS = noteTS;
    }

    public long getNoteTS() {
        return noteTS;
    }

    public String getNote() {
        return note;
    }

    public String htmlFormatted() {
        return getNote().replace("\n", "<BR/>");
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public long getTreatmentId() {
        return treatmentId;
    }

    public boolean isDeleted() { return deleted != 0; }

    public void setDeleted(boolean deleted) { this.deleted = deleted ? 1 : 0; }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public void setUpdated(int updated) { this.updated = updated; }

    public void setEditedTS(long editedTS) { this.editedTS = editedTS; }

    public void setEditedBy(String editedBy) { this.editedBy = editedBy; }

    public long getDeletedTS() { return deletedTS; }

    public Long getEditedTS() { return editedTS; }

    public String getEditedBy() { return editedBy; }

    public int getDeleted() { return deleted; }

    public int getUpdated() { return updated; }

    public void setDeletedTS(long deletedTS) { this.deletedTS = deletedTS; }

    public String noteDate(String separator) {
        return noteDate(separator, noteTS);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public NoteCategory getNoteCategory() {
        // A null category, such as one set from an unknown id, reads as STANDARD_NOTE.
        return noteCategory == null ? NoteCategory.STANDARD_NOTE : noteCategory;
    }

    public void setNoteCategory(NoteCategory category) { this.noteCategory = category; }

    public boolean isStandardNote() {
        return getNoteCategory() == NoteCategory.STANDARD_NOTE;
    }

    /**
     * Compares the raw field, so a null category gives false here, while isStandardNote counts it
     * as standard.
     */
    public boolean isReproNote() {
        return noteCategory == NoteCategory.REPRO_NOTE;
    }

    public boolean isTeasingNote() {
        return noteCategory == NoteCategory.TEASING_NOTE_URINATING_IMMEDIATELY ||
                noteCategory == NoteCategory.TEASING_NOTE_URINATING_SHORT_TIME ||
                noteCategory == NoteCategory.TEASING_NOTE_URINATING_WINKING ||
                noteCategory == NoteCategory.TEASING_NOTE_URINATING_QUIETER ||
                noteCategory == NoteCategory.TEASING_NOTE_URINATING_OUT_OF_HEAT;
    }

    public String noteDeletedDate(String separator) {
        return noteDate(separator, deletedTS);
    }

    public String noteUpdatedDate(String separator) {
        return noteDate(separator, editedTS);
    }

    public String noteDate(String separator, long dateTS) {
        return getNoteDate(separator, dateTS);
    }

    public static String getNoteDate(String separator, long dateTS) {
        // Multiplies seconds by 1000 and formats the date and time in the default locale's short
        // styles, joined by the separator; Locale.ENGLISH only governs the outer concatenation.
        return String.format(Locale.ENGLISH, "%s%s%s",
                DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(dateTS * 1000)),
                separator,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dateTS * 1000)));
    }

    @Override
    public int hashCode() {
        // Combines the two fields that equals compares, so equal notes share a hash.
        return microchip.hashCode() + Long.valueOf(noteTS).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Note)) {
            return false;
        }
        Note other = (Note) obj;
        return noteTS == other.noteTS
                && (microchip == null ? other.microchip == null : microchip.equals(other.microchip));
    }

    @Override
    public int compareTo(Note another) {
        // Orders by noteTS descending: with this note at 100 and another at 200 the result is 1,
        // so newer notes sort first.
        if (another.getNoteTS() > noteTS) {
            return 1;
        } else if (another.getNoteTS() < noteTS) {
            return -1;
        } else {
            return 0;
        }
    }

    public int noteDayOfMonth() {
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone, so the day can differ between devices for the same noteTS;
        // Calendar.MONTH below is zero-based.
        cal.setTimeInMillis(noteTS * 1000);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int noteMonthOfYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(noteTS * 1000);
        return cal.get(Calendar.MONTH);
    }

    public String teaseExtraNote(Context context) {
        // Matches the localised marker case-insensitively anywhere in the note, then returns the
        // text between the first and second semicolons, so a marked note split as a;b;c gives b;
        // with no marker or no semicolon it returns an empty string.
        if (note.toLowerCase(Locale.ROOT).contains(LanguageUtils.getFarmLocalisedString(context, R.string.mare_teased_colon).toLowerCase(Locale.ROOT))) {
            String[] parts = note.split(";");
            if (parts.length >= 2) {
                return parts[1];
            }
        }
        return "";
    }
}
