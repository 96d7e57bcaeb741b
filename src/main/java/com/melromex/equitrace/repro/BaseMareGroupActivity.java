/*
 * Shows nine work-list fragments in a swipeable pager with a tab indicator, and sends microchip
 * scanner events to them. onCreate builds the fragment list once and shares it with the pager
 * adapter. If Bluetooth permissions are granted, it either reports an existing scanner connection
 * or reconnects to the scanner whose name was saved in default shared preferences. Connection
 * status changes go to every fragment, while each scan goes only to the fragment on the current
 * page. The starting page comes from an intent extra and is saved with the instance state.
 */
package com.melromex.equitrace.repro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.melromex.equitrace.R;
import com.melromex.equitrace.repro.worklists.BaseGroupHandlerFragment;
import com.melromex.equitrace.repro.worklists.CollectionListFragment;
import com.melromex.equitrace.repro.worklists.CoverListFragment;
import com.melromex.equitrace.repro.worklists.FlushListFragment;
import com.melromex.equitrace.repro.worklists.FoalingListFragment;
import com.melromex.equitrace.repro.worklists.HorsesCheckedFragment;
import com.melromex.equitrace.repro.worklists.HorsesToCheckFragment;
import com.melromex.equitrace.repro.worklists.InseminationListFragment;
import com.melromex.equitrace.repro.worklists.TeaseListFragment;
import com.melromex.equitrace.repro.worklists.TransferListFragment;
import com.melromex.scannersdk.BluetoothScanner;
import com.melromex.scannersdk.MicrochipScan;
import com.melromex.scannersdk.ScanService;
import com.melromex.scannersdk.ScanServiceListener;

import java.util.ArrayList;
import java.util.List;

public class BaseMareGroupActivity extends FragmentActivity implements ScanServiceListener {

    /**
     * The number of work list pages shown in the pager.
     */
    private static final int NUM_PAGES = 9;
    /**
     * Key used both as the intent extra and as the saved-state entry holding the page index; a
     * missing value means page 0.
     */
    public static final String SELECTED_PAGE = "SELECTED_PAGE";
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager2 viewPager2;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter adapter;
    /**
     * The list order defines page positions, and both the adapter and didReceiveScan index into
     * it, so its size must match NUM_PAGES.
     */
    private List<BaseGroupHandlerFragment> fragments;
    private ScanService scanService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_mare_group);

        TabLayout tabs = findViewById(R.id.page_indicator_tab);

        final Intent intent = getIntent();
        // Read before the saved-state check, so this instance uses the page from the original
        // intent, not the saved one.
        final int selectedPage = intent.getIntExtra(SELECTED_PAGE, 0);
        // On recreation, the saved page is copied into the intent extra and the activity
        // relaunches itself with that intent, so the new instance opens on the saved page; the
        // rest of onCreate still runs for this instance.
        if (savedInstanceState != null) {
            Intent currentIntent = getIntent();
            currentIntent.putExtra(SELECTED_PAGE, savedInstanceState.getInt(SELECTED_PAGE, 0));
            finish();
            startActivity(getIntent());
        }
        viewPager2 = findViewById(R.id.pager);

        fragments = new ArrayList<>();
        fragments.add(new HorsesToCheckFragment(this));
        fragments.add(new HorsesCheckedFragment(this));
        fragments.add(new TeaseListFragment(this));
        fragments.add(new CoverListFragment(this));
        fragments.add(new InseminationListFragment(this));
        fragments.add(new FlushListFragment(this));
        fragments.add(new TransferListFragment(this));
        fragments.add(new CollectionListFragment(this));
        fragments.add(new FoalingListFragment(this));
        adapter = new ScreenSlidePagerAdapter(this, fragments);

        scanService = ScanService.getInstance(this);

        // Nothing is connected without the permissions. If already connected, fragments are marked
        // CONNECTED; otherwise a reconnect happens only when the saved scanner name matches a
        // compatible paired device.
        if(hasBluetoothPermission()) {

            BluetoothScanner previousScanner = getPreviousBluetoothScanner(scanService);
            if (scanService.isConnected()) {
                updateStatus(ConnectionStatus.CONNECTED);
            } else if (previousScanner != null) {
                connectToDevice(previousScanner, scanService);
            }
        }

        viewPager2.setAdapter(adapter);
        // Passing false skips the scroll animation, so the pager opens directly on the requested
        // page.
        viewPager2.setCurrentItem(selectedPage, false);
        // A limit equal to the page count keeps every page's fragment alive while swiping, so all
        // of them keep receiving status updates.
        viewPager2.setOffscreenPageLimit(NUM_PAGES); // TODO figure out a better way or do we really need to keep everything alive?

        // Need to sync the animations for the dot and current pager
        new TabLayoutMediator(tabs, viewPager2,
                ( tab, position ) -> {
                }
        ).attach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the restart path in onCreate reopen on the same page.
        outState.putInt(SELECTED_PAGE, viewPager2.getCurrentItem());
    }

    /*
     * Connect to the particular bluetooth device.  Store the bluetooth name for coming up next time
     */
    public void connectToDevice(BluetoothScanner bluetoothScanner, ScanService scanService) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The name is stored before connecting, so getPreviousBluetoothScanner can find this
        // device on a later launch; apply writes in the background.
        editor.putString("ScannerName", bluetoothScanner.getName());
        editor.apply();
        scanService.connect(bluetoothScanner, false);
    }

    public BluetoothScanner getPreviousBluetoothScanner(ScanService scanService) {
        List<BluetoothScanner> pairedDevices = scanService.getCompatiblePairedDevices();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String scannerName = prefs.getString("ScannerName", null);
        // With no saved name, null is returned without looking at the paired devices.
        if (scannerName == null) {
            return null;
        }
        for (BluetoothScanner device : pairedDevices) {
            // The match ignores case, so a saved "Scanner-A" matches a device named "scanner-a";
            // the first match in the paired list wins.
            if (scannerName.compareToIgnoreCase(device.getName()) == 0) {
                return device;
            }
        }

        return null;
    }
    @Override
    public void updateStatus(ConnectionStatus status) {
        // update status for all fragments...
        for (BaseGroupHandlerFragment fragment: fragments) {
            fragment.updateStatus(status);
        }
    }

    @Override
    public void notifyConnectFailure() {

    }

    @Override
    public void notifyDeviceNotFound() {

    }

    @Override
    public void didReceiveScan(MicrochipScan scan) {
        // the scan needs to end up in the current fragment
        int currentIndex = viewPager2.getCurrentItem();
        // The pager index equals the list position because the adapter serves
        // fragments.get(position) for each page.
        fragments.get(currentIndex).didReceiveScan(scan);

    }

    @Override
    public void notifyDeviceDisconnected() {
        // A disconnect is shown to every fragment as TRYING_TO_CONNECT rather than as a separate
        // disconnected state.
        updateStatus(ConnectionStatus.TRYING_TO_CONNECT);
    }

    public Boolean isScannerConnected() {
        return scanService.isConnected();
    }

    public boolean hasBluetoothPermission() {
        // From API 31, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are both needed; earlier versions need
        // BLUETOOTH and BLUETOOTH_ADMIN. If either one of a pair is missing, the result is false,
        // and no permission is requested here.
        if (Build.VERSION.SDK_INT >= 31) {
            // Android 12+ (API 31)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
    /**
     * A simple pager adapter that represents the work list fragments, in
     * sequence.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        private final List<BaseGroupHandlerFragment> fragments;
        public ScreenSlidePagerAdapter(FragmentActivity fa, List<BaseGroupHandlerFragment> fragments) {
            super(fa);
            this.fragments = fragments;
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the pre-built instances rather than new ones, so the fragments the activity
            // forwards events to are the ones on screen.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            // The count comes from the constant, not from fragments.size(), so pages 0 to 8 must
            // all exist in the list.
            return NUM_PAGES;
        }
    }
}
