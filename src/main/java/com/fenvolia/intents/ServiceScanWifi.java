/*
 * Runs one Wi-Fi scan when started and checks each venue the scan reports against its check-in
 * conditions. A venue that passes is checked in at once or handed to a delayed check-in. onStart
 * posts a notification and starts WifiVenues.DoWifiScan with two callbacks: one sends each venue
 * into checkin, the other stops the service and releases the CPU lock when the scan completes. It
 * then marks a scan as pending and schedules the next one. A separate thread also stops the
 * service and releases the lock after 30 seconds, independent of the scan's completion callback.
 */
package com.fenvolia.intents;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenvolia.common.LockManager;
import com.fenvolia.intents.delayed.DelayedWifiNearCheckin;
import com.fenvolia.intents.entities.WifiVenue;
import com.fenvolia.intents.entities.WifiVenues;
import com.fenvolia.intents.library.R;

public class ServiceScanWifi extends Service {
    public ServiceScanWifi()  {

    }

    /**
     * Stops this service and releases the CPU lock held through LockManager. Both the
     * scan-completion callback and the 30-second timer call it, so it can run more than once for
     * one start.
     */
    private void stopAndReleaseCpuLock() {
        stopSelf();
        LockManager.releaseCpuLock();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        ActivityFsIntents.notify(this, "Scanning Wifi Networks...", R.string.settings_notification_scheduling_wifi_scan);
        WifiVenues.DoWifiScan(this, new ActivityFsIntents.Action2<WifiVenue, Integer>() {
            @Override
            public void run(WifiVenue wifiVenue, Integer currentSignalLevel) {
                checkin(wifiVenue, currentSignalLevel);
            }
        }, new Runnable() {
            @Override
            public void run() {
                stopAndReleaseCpuLock();
            }
        });
        // Flags a scan as pending and schedules the following scan before this scan has finished,
        // so the next cycle is queued whatever the scan's outcome.
        ActivityFsIntents.setScreenPreference(this, R.string.wifi_scan_pending, true);
        ActivityFsIntents.scheduleWifiScan(this);
        stopServiceInTime(30);

    }

    /**
     * Sleeps on a new thread so onStart returns at once. The 30 passed in becomes 30000 ms before
     * the service is stopped.
     */
    private void stopServiceInTime(final int seconds) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                    stopAndReleaseCpuLock();
                }
                stopAndReleaseCpuLock();
            }
        }.start();
    }

    /**
     * A venue qualifies only if it is enabled, near, not already active, its signal is at least
     * its minimum level, and it has a check-in to run (a venue still being set up has none).
     */
    private boolean checkin(WifiVenue wifiVenue, int currentSignalLevel) {
        boolean checkedIn = false;
        if (wifiVenue.isEnabled() && wifiVenue.isNear() && !wifiVenue.isNearActive() && currentSignalLevel >= wifiVenue.getMinSignalLevel() && wifiVenue.getConfiguredIntent() != null) {
            // The delay comes from the settings_delay_time preference and defaults to 3 when
            // unset. A value of 0 checks in now; any other value defers to DelayedWifiNearCheckin.
            int delay = ActivityFsIntents.getScreenPreferenceInt(this, R.string.settings_delay_time, 3);
            if(delay==0) {
                // The venue is marked near-active and saved before the check-in runs, so the
                // isNearActive test above rejects the same venue on later scans.
                wifiVenue.setNearActive(true);
                wifiVenue.save(this);
                wifiVenue.getConfiguredIntent().checkin();
            }
            else {
                DelayedWifiNearCheckin.checkinDelayed(wifiVenue);
            }
            // True for both immediate and delayed check-ins; the scan callback does not use the
            // result.
            checkedIn = true;
        }
        return checkedIn;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
