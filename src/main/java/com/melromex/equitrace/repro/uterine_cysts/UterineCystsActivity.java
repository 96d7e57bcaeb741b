/*
 * Lets the user mark uterine cysts on a uterus diagram and hands the edited list back to the
 * caller. A touch either adds a cyst or, while repositionIndex holds a list position, moves that
 * cyst; getLocation classifies the point and drawCysts paints lettered red markers on a fresh copy
 * of the diagram. The list adapter calls back through edit, updateCystDescription and
 * openCystPhotos, and the photo screen's result replaces the whole list. Every path reads and
 * changes the shared mareData, which goes back under "cystsToReturn" on save or back.
 */
package com.melromex.equitrace.repro.uterine_cysts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melromex.equitrace.R;
import com.melromex.equitrace.UserDetails;
import com.melromex.equitrace.repro.cyst_photos.CystPhotoInterface;
import com.melromex.equitrace.repro.cyst_photos.CystPhotosActivity;
import com.melromex.equitrace.repro.db.MareData;
import com.melromex.equitrace.repro.mare.MareDataBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UterineCystsActivity extends MareDataBaseActivity implements UterineCystsActivityInterface, CystPhotoInterface {

    public static final String MARE_DATA = "MARE_DATA";
    private TextView textviewTapLetterToEdit;
    private TextView textViewTouchDiagram;
    private ImageView uterineCystImage;
    /**
     * The 26 letters label markers by list position and cap how many cysts addCyst accepts.
     */
    private String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * -1 means a touch adds a new cyst; any other value is the list position the next touch moves.
     */
    private int repositionIndex = -1;
    private UterineCystsArrayAdapter cystsArrayAdapter;
    private RecyclerView cystsRecyclerView;

    /**
     * The wait dialog and the handler that dismisses it on a timeout; both are null when no dialog
     * is showing.
     */
    ProgressDialog mDialog = null;
    private Handler pleaseWaithandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uterine_cysts);

        // see if we have a mare in the intent
        Intent intent = getIntent();
        mareData = intent.getParcelableExtra(MARE_DATA);

        textviewTapLetterToEdit = findViewById(R.id.textview_tap_letter_to_edit);
        textViewTouchDiagram = findViewById(R.id.textview_touch_diagram);
        cystsRecyclerView = findViewById(R.id.cysts_recycler_view);
        // The adapter reports row actions back to this activity through the callback.
        cystsArrayAdapter = new UterineCystsArrayAdapter(UterineCystsActivity.this, mareData);
        cystsArrayAdapter.setCallback(this);
        cystsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        cystsRecyclerView.setHasFixedSize(true);
        cystsRecyclerView.setAdapter(cystsArrayAdapter);

        Intent intentActivityResult = getIntent();
        String heading = intentActivityResult.getStringExtra("microchip");
        this.mareData = intentActivityResult.getParcelableExtra(MARE_DATA);
        setTitle(heading);

        uterineCystImage = findViewById(R.id.uterine_cyst_image);
        textviewTapLetterToEdit.setVisibility(View.GONE);

        uterineCystImage.setOnTouchListener((view, motionEvent) -> {
            float[] values = new float[9];
            float touchX;
            float touchY;
            float percentX;
            float percentY;

            // A new Matrix is the identity, so scale is 1 and offset 0, and touchX and touchY
            // equal the raw touch coordinates.
            Matrix m = new Matrix();
            m.getValues(values);

            touchX = (motionEvent.getX() - values[2]) / values[0];
            touchY = (motionEvent.getY() - values[5]) / values[4];

            // Dividing by the view size gives fractions, e.g. x 300 on a 600-pixel-wide view gives
            // 0.5, which drawCysts later multiplies by the bitmap width.
            percentX = touchX / uterineCystImage.getWidth();
            percentY = touchY / uterineCystImage.getHeight();
            if (repositionIndex == -1)
                addCyst(percentX, percentY);
            else
                editCyst(percentX, percentY);
            drawCysts();
            // Returning false leaves the touch event unconsumed.
            return false;
        });

        // Starts fetching photos that are expected but not stored locally, then draws the markers
        // without waiting for them.
        loadCystImages();

        drawCysts();
    }

    /**
     * Replaces any dialog already showing and schedules its own dismissal after 12000 ms, so a
     * load that never calls back cannot block the screen indefinitely.
     */
    private void showPleaseWait() {
        if (mDialog != null)
            cancelProgressDialog();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.syncing_horse_data));
        mDialog.setCancelable(false);
        mDialog.show();
        pleaseWaithandler = new Handler();
        pleaseWaithandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      cancelProgressDialog();
                                  }
                              }
                );
            }
        }, 12000);
    }

    /**
     * Removing the handler's pending callbacks first keeps an old timeout from dismissing a later
     * dialog.
     */
    private void cancelProgressDialog() {
        if (pleaseWaithandler != null) {
            pleaseWaithandler.removeCallbacksAndMessages(null);
            pleaseWaithandler = null;
        }
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * A cyst needs fetching when it has a photo index but no local image path. A load starts for
     * each such cyst, and each start replaces the wait dialog of the one before.
     */
    private void loadCystImages() {
        UserDetails userDetails;

        userDetails = UserDetails.getInstance();
        for (Cyst cyst : mareData.getUterineCysts()) {
            if (cyst.getImageIndex() > 0 && cyst.getImage() == null) {

                showPleaseWait();

                mareData.loadCystImages(userDetails, this, new MareData.LoadedCallback() {
                    @Override
                    public void onLoadComplete() {
                        // On success the list redraws so newly stored photos appear.
                        cancelProgressDialog();
                        cystsArrayAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Exception ex) {
                        cancelProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(UterineCystsActivity.this);
                        builder.setMessage(R.string.unable_to_load_cyst_images);
                        builder.setCancelable(true);
                        builder.setNeutralButton(
                                R.string.ok,
                                (dialog, id) -> dialog.cancel());
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                });

            }
        }
    }

    /**
     * In reposition mode the hint names the letter of the cyst being moved, in red; otherwise the
     * recording hint shows in grey. repositionIndex must be a valid position when showEdit is
     * true.
     */
    private void showEditMode(boolean showEdit) {
        String s;
        char c;
        int colourId;

        if (showEdit) {
            s = getString(R.string.touch_diagram_reposition);
            c = letters.charAt(repositionIndex);
            s = String.format(s,c);
            colourId = R.color.red;
        } else {
            s = getString(R.string.touch_diagram_record_location);
            colourId = R.color.grey;
        }
        textViewTouchDiagram.setText(s);
        textViewTouchDiagram.setTextColor(getColor(colourId));
    }

    /**
     * Moves the cyst at repositionIndex to the touched point, reclassifies its location from the
     * new position and returns to add mode.
     */
    private void editCyst(float percentX, float percentY) {
        Cyst cyst;
        cyst = mareData.getUterineCysts().get(repositionIndex);

        cyst.setPercentX(percentX);
        cyst.setPercentY(percentY);
        cyst.setCystLocation(getLocation(percentX, percentY));
        mareData.updateCyst(cyst, repositionIndex);
        cystsArrayAdapter.setMareData(mareData);
        repositionIndex = -1;
        showEditMode(false);
    }

    /**
     * The letter comes from the current count, so with two cysts the new one is C. Once 26 exist
     * the touch is ignored, though the tap-to-edit hint still appears.
     */
    private void addCyst(float percentX, float percentY) {
        Cyst cyst;
        cyst = new Cyst();
        cyst.setPercentX(percentX);
        cyst.setPercentY(percentY);
        cyst.setCystLocation(getLocation(percentX, percentY));
        if (mareData.getUterineCysts().size() < letters.length()) {
            cyst.setIndexLetter(letters.substring(mareData.getUterineCysts().size(), mareData.getUterineCysts().size() + 1));
            mareData.addUterineCyst(cyst);
            cystsArrayAdapter.setMareData(mareData);
        }
        textviewTapLetterToEdit.setVisibility(View.VISIBLE);

    }

    /**
     * Redraws every marker from scratch, so removed cysts vanish. inScaled is false so the bitmap
     * keeps its resource pixel size, to which the stored fractions are applied.
     */
    private void drawCysts() {
        BitmapFactory.Options options;
        Bitmap bitmap;
        Paint paint;
        Paint text;
        Bitmap convert;
        Canvas canvas;
        int i;

        options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.uterus_diagram, options);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);

        text = new Paint();
        text.setAntiAlias(true);
        text.setColor(Color.RED);
        text.setTextSize(30);

        convert = Bitmap.createBitmap(bitmap);
        // Canvas needs a mutable bitmap, which copy with true provides.
        convert = convert.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(convert);
        i = 0;

        for (Cyst cyst : mareData.getUterineCysts()) {
            // Letters are reassigned from list order, so after a deletion the later cysts shift up
            // a letter.
            cyst.setIndexLetter(letters.substring(i, i + 1));
            // Each marker is a 12-pixel-radius circle with its letter 12 pixels right of and 18
            // pixels below the centre.
            canvas.drawCircle(cyst.getPercentX() * convert.getWidth(), cyst.getPercentY() * convert.getHeight(), 12, paint);
            canvas.drawText(cyst.getIndexLetter(), (12 + cyst.getPercentX() * convert.getWidth()), (18 + cyst.getPercentY() * convert.getHeight()), text);
            i++;
        }

        uterineCystImage.setAdjustViewBounds(true);
        uterineCystImage.setImageBitmap(convert);
    }

    // map a touch position on the diagram (as fractions of its size) to a uterine location
    public CystLocation getLocation(float percentX, float percentY) {
        // Checks run in order: anything below halfway is body whatever x is; above that, x under
        // 0.4 is left horn and over 0.57 right horn. The middle band is bifurcation only below the
        // top 15 percent, so (0.5, 0.1), or x exactly 0.4 or 0.57, stays unset.
        if (percentY > 0.50) {
            return CystLocation.Cyst_Body;
        } else if (percentX < 0.4) {
            return CystLocation.L_Horn;
        } else if (percentX > 0.57) {
            return CystLocation.R_Horn;
        } else if (percentX > 0.4 && percentX < 0.57 && percentY > 0.15) {
            return CystLocation.Cyst_Bifurcation;
        }
        return CystLocation.Cyst_Location_Not_Set;
    }

    /**
     * Relabels every cyst A, B, C and so on by list position, then redraws the markers.
     */
    private void clearAndRefreshMarkers() {
        List<Cyst> cystList;
        int i;
        Cyst cyst;

        i = 0;
        while (i < mareData.getUterineCysts().size()) {
            cystList = mareData.getUterineCysts();
            cyst = cystList.get(i);
            cyst.setIndexLetter(letters.substring(i, i + 1));
            mareData.setUterineCysts(cystList);
            i++;
        }
        drawCysts();
    }

    /**
     * Returns the list under "cystsToReturn" with RESULT_OK; the cast requires getUterineCysts to
     * return an ArrayList, or it throws ClassCastException.
     */
    public void saveMareData(View view) {
        Intent intent;
        Bundle bundle;

        intent = new Intent();
        bundle = new Bundle();
        bundle.putSerializable("cystsToReturn", (ArrayList<Cyst>) mareData.getUterineCysts());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        Bundle bundle;

        intent = new Intent();
        bundle = new Bundle();
        bundle.putSerializable("cystsToReturn", (ArrayList<Cyst>) mareData.getUterineCysts());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void edit(int position) {
        showEditDialog(position);
    }

    /**
     * Updates the description in place; markers are not redrawn because descriptions are not
     * drawn.
     */
    @Override
    public void updateCystDescription(int position, String description) {
        Cyst cyst;

        cyst = mareData.getUterineCysts().get(position);
        cyst.setCystDescription(description);
        mareData.updateCyst(cyst,position);
    }

    /**
     * Sends the mare, the chosen position and the whole cyst list; the answer arrives through
     * requestCystPhotosResultLauncher.
     */
    @Override
    public void openCystPhotos(int position) {
        Intent intent;
        ArrayList<Cyst> cysts;
        Bundle bundle;

        intent = new Intent(this, CystPhotosActivity.class);
        intent.putExtra("microchip", mareData.getMicrochip());
        intent.putExtra(MARE_DATA, mareData);
        intent.putExtra("CYST_POSITION", position);

        cysts = (ArrayList<Cyst>) mareData.getUterineCysts();
        bundle = new Bundle();
        bundle.putSerializable("cysts", cysts);
        intent.putExtras(bundle);

        requestCystPhotosResultLauncher.launch(intent);
    }

    public static final int REQUEST_CYST_PHOTOS=1;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> requestCystPhotosResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> {
                        // Only RESULT_OK with data replaces the list, read from "cystsReturn", a
                        // different key from the one this screen sends.
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data;
                            if (result.getData() != null) {
                                try {
                                    data = result.getData();
                                    ArrayList<Cyst> cysts = (ArrayList<Cyst>)data.getSerializableExtra("cystsReturn");
                                    mareData.setUterineCysts(cysts);
                                    cystsArrayAdapter.setMareData(mareData);
                                } catch (Exception e) {
                                    // a malformed result leaves the current cysts unchanged
                                }
                            }
                        }
                    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers cancel, reposition and delete for the cyst at position; reposition only arms the
     * mode, and the cyst moves on the next diagram touch.
     */
    private void showEditDialog(int position) {
        String s;
        char c;
        AlertDialog alert11;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        s = getString(R.string.change_location_choice);
        c = letters.charAt(position);
        s = String.format(s,c);

        builder.setMessage(s);
        builder.setCancelable(true);
        builder.setNeutralButton(
                R.string.cancel,
                (dialog, id) -> dialog.cancel());

        builder.setNegativeButton(R.string.reposition,
                (dialog, id) -> {
                    setupEditCystByIndex(position);
                    dialog.cancel();
                }
        );
        builder.setPositiveButton(R.string.delete,
                (dialog, id) -> {
                    dialog.cancel();
                    deleteCyst(position);
                }
        );
        alert11 = builder.create();
        alert11.show();
    }

    /**
     * Reposition mode resets because deletion shifts later positions; the hint hides when no cysts
     * remain, and the rest are relabelled and redrawn.
     */
    private void deleteCyst(int position) {
        mareData.deleteUterineCyst(position);
        repositionIndex = -1;
        showEditMode(false);
        cystsArrayAdapter.setMareData(mareData);
        textviewTapLetterToEdit.setVisibility(mareData.getUterineCysts().size() == 0 ? View.GONE : View.VISIBLE);
        clearAndRefreshMarkers();
    }

    private void setupEditCystByIndex(int position) {
        repositionIndex = position;
        showEditMode(true);
    }

    @Override
    public void cystUpdated(Cyst cyst, int position) {
        mareData.updateCyst(cyst,position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearAndRefreshMarkers();
        cystsArrayAdapter.notifyDataSetChanged();
    }
}
