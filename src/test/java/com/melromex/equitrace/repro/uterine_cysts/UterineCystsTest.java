/*
 * Follows uterine cysts from the Repro U/S check into the cyst diagram and a photo picker, and
 * back into the saved mare. Each screen's started intent is read from its shadow, the next screen
 * is started by hand, and its result is fed back with receiveResult. This mimics the chain of
 * check, cyst diagram, cyst photos and gallery. Two taps on the diagram make two cyst rows. The
 * first row gets a description and a gallery photo. Done on the check then stores the cysts in
 * placing order, with the next-day recheck. A second mare on the same list must end with no cysts.
 */
package com.melromex.equitrace.repro.uterine_cysts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.MareCheckFarm;
import com.melromex.equitrace.repro.cyst_photos.CystPhotosActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.horses_to_check.edit.EditHorseCheckActivity;
import com.melromex.equitrace.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UterineCystsTest {

    /**
     * During a Repro U/S check the uterus page opens the cyst diagram. Two taps place cyst A in the
     * left horn and cyst B in the body; A gets a description and, on the photos screen, a photo
     * chosen from the gallery. The cysts come back to the check, and Done stores them with the
     * mare (locations and description survive the reload) and the recheck tomorrow.
     */
    @Test
    public void cystsPlacedOnTheDiagramAreSavedWithTheCheck() throws Exception {
        // Two mares due at midday today. The second is the control whose cysts must stay empty.
        MareCheckFarm farm = MareCheckFarm.open(1);
        long now = System.currentTimeMillis() / 1000;
        farm.addHorse("985000000000701", "Mira");
        farm.addHorse("985000000000702", "Nora");
        MareData mira = farm.newMare("985000000000701");
        mira.setCheckTS(MareData.startOfMidday(now));
        mira = farm.store(mira);
        MareData nora = farm.newMare("985000000000702");
        nora.setCheckTS(MareData.startOfMidday(now));
        farm.store(nora);
        // A mare with no cover, foaling or abortion dates routes to the plain Repro U/S check.
        assertEquals(MareData.MareCheckDestination.REPRO_US, mira.launchMareCheckDestination(now));

        EditHorseCheckActivity check = MareCheckFarm.start(EditHorseCheckActivity.class,
                farm.fromWorklist(MareCheckFarm.CHECK_LIST, mira.getMicrochip()));
        MareCheckFarm.enterVet("Dr Hale");
        // Swiped page by page to the third page, where the cysts button is.
        MareCheckFarm.swipeTo(check, 1);
        MareCheckFarm.swipeTo(check, 2);
        MareCheckFarm.page(check, 2).findViewById(R.id.button_cysts).performClick();
        Intent toCysts = shadowOf(check).getNextStartedActivity();
        assertEquals(UterineCystsActivity.class.getName(), toCysts.getComponent().getClassName());

        // Started from a copy of the intent the check screen sent, so it carries whatever extras
        // the check put on it.
        UterineCystsActivity cysts = MareCheckFarm.start(UterineCystsActivity.class, new Intent(toCysts));
        ImageView diagram = cysts.findViewById(R.id.uterine_cyst_image);
        // Fractions of the diagram's size. The upper-left tap becomes the left-horn cyst and the
        // lower-middle tap the body cyst, as the stored locations assert below.
        tap(diagram, 0.3f, 0.2f);
        tap(diagram, 0.5f, 0.8f);
        RecyclerView rows = cysts.findViewById(R.id.cysts_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 0 is the first tap, so the description and photo belong to the left-horn cyst.
        View rowA = MareCheckFarm.row(rows, 0);
        ((EditText) rowA.findViewById(R.id.cyst_description)).setText("15mm");

        rowA.findViewById(R.id.cyst_camera).performClick();
        Intent toPhotos = shadowOf(cysts).getNextStartedActivity();
        assertEquals(CystPhotosActivity.class.getName(), toPhotos.getComponent().getClassName());
        CystPhotosActivity photos = MareCheckFarm.start(CystPhotosActivity.class, new Intent(toPhotos));
        photos.findViewById(R.id.choose_cyst_photo_button).performClick();
        Intent gallery = shadowOf(photos).getNextStartedActivity();
        // Answers the gallery request with RESULT_OK and a file Uri for the JPEG written by
        // aPhoto. This is how a real picker hands back its choice.
        shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(aPhoto(photos))));
        MareCheckFarm.idle();
        // Done on the photos screen sets its result. The result code and intent are copied into
        // the cyst screen's pending result.
        photos.findViewById(R.id.cyst_photos_done_button).performClick();
        assertTrue(photos.isFinishing());
        shadowOf(cysts).receiveResult(toPhotos, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        MareCheckFarm.idle();

        // Called directly with a null view, as the save button's click handler. It finishes the
        // cyst screen with a result that goes back to the check.
        cysts.saveMareData(null);
        assertTrue(cysts.isFinishing());
        shadowOf(check).receiveResult(toCysts, shadowOf(cysts).getResultCode(), shadowOf(cysts).getResultIntent());
        MareCheckFarm.idle();

        // The recheck is on the last page, so its index is taken from the pager's current item
        // count rather than a fixed number.
        int last = ((androidx.viewpager2.widget.ViewPager2) check.findViewById(R.id.pager)).getAdapter().getItemCount() - 1;
        MareCheckFarm.swipeTo(check, last);
        View recheck = MareCheckFarm.page(check, last);
        // One day ahead. The expected check time is the start of tomorrow, at 00:00.
        recheck.findViewById(R.id.plus1).performClick();
        recheck.findViewById(R.id.endSequence).performClick();
        MareCheckFarm.idle();

        assertTrue(check.isFinishing());
        MareData saved = farm.reload(mira.getMicrochip());
        assertEquals(TimeUtils.startOfHourOfDayPlusDays(now, 0, 1), saved.getCheckTS());
        List<Cyst> stored = saved.getUterineCysts();
        assertEquals(2, stored.size());
        // Locations come back in the order the cysts were placed: first tap first.
        assertEquals(CystLocation.L_Horn, stored.get(0).getCystLocation());
        assertEquals("15mm", stored.get(0).getCystDescription());
        assertEquals(CystLocation.Cyst_Body, stored.get(1).getCystLocation());
        // Placed within the same second, the two cysts still get their own photo files.
        assertNotEquals(stored.get(0).imageFileName(mira.getMicrochip()), stored.get(1).imageFileName(mira.getMicrochip()));
        // Only the first cyst had a photo chosen.
        assertTrue(stored.get(0).containsImage());
        List<String> notes = MareCheckFarm.notes(mira.getMicrochip());
        assertEquals(1, notes.size());
        // Prints the note for inspection; only its count is asserted.
        System.out.println("NOTE " + notes.get(0));
        assertTrue(farm.reload(nora.getMicrochip()).getUterineCysts().isEmpty());
    }

    /**
     * Turns fractions into pixels of the view's laid-out size; for example, 0.3 of a 200-pixel
     * width gives x = 60. Only an ACTION_DOWN is dispatched, with downTime and eventTime 0, and
     * the event is recycled after dispatch.
     */
    private static void tap(View view, float fx, float fy) {
        float x = fx * view.getWidth();
        float y = fy * view.getHeight();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * Writes a 40 by 30 bitmap as a JPEG at quality 90 into the activity's cache directory. The
     * try-with-resources closes the stream before the file is returned, so the file is complete
     * when the picker result points at it.
     */
    private static File aPhoto(Activity activity) throws Exception {
        File f = new File(activity.getCacheDir(), "gallery-cyst.jpg");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
