// Stand-in for the access-control SDK's entry point and the readers it talks to (the vendor's SDK
// is served by no registry). It keeps the cards, settings and scan state in memory and raises the
// events its callers wait for on a worker thread, as the SDK does.
package com.stidmobileid.developmentkit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ArcBlue {
    /** Status of a download that ended without a card. */
    static final int DOWNLOAD_FAILED = 1;
    /** How long a download takes. */
    static final long DOWNLOAD_MS = 100;
    /** Mode and signal of the stand-in reader that comes in range while scanning. */
    static final int READER_MODE = 0;
    static final int READER_RSSI = -55;
    static final long READER_DELAY_MS = 200;

    private static ArcBlue instance;

    private final Context appContext;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ArcBlue-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Vcard> cards = new ArrayList<>();
    private final List<Vcard> transferred = new ArrayList<>();
    private int nextCardId = 1;
    private boolean active;
    private Thresholds thresholds = new Thresholds();
    private boolean taptapEnabled;
    private int taptapSensitivityLevel = 2;
    private boolean nfcEnabled;
    private ScheduledFuture<?> readerInRange;
    private OnVcardOnlineEvent vcardListener;
    private OnAuthenticationEvent authenticationListener;

    private ArcBlue(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance for the application the context belongs to. */
    public static synchronized ArcBlue getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ArcBlue(appContext);
        }
        return instance;
    }

    public synchronized void activate() {
        active = true;
    }

    public void setOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        vcardListener = listener;
    }

    public void setOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        authenticationListener = listener;
    }

    /** The card is issued from its data once the pin is given; either one empty ends with no card. */
    public void downloadVcard(String data, String pin, int index) {
        worker.execute(() -> {
            if (vcardListener != null) vcardListener.onVcardDownloadStart();
        });
        worker.schedule(() -> {
            int status = DOWNLOAD_FAILED;
            if (data != null && !data.isEmpty() && pin != null && !pin.isEmpty()) {
                synchronized (this) {
                    cards.add(new Vcard(nextCardId++, data));
                }
                status = 0;
            }
            if (vcardListener != null) vcardListener.onVcardDownloadEnd(status);
        }, DOWNLOAD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized List<Vcard> getVcardList() {
        return new ArrayList<>(cards);
    }

    public synchronized List<Vcard> getTransferableCardList() {
        List<Vcard> transferable = new ArrayList<>(cards);
        transferable.removeAll(transferred);
        return transferable;
    }

    /** The cards move to another phone; the next revocation run removes them from this one. */
    public synchronized void initiateCardsTransfer(List<Vcard> list) {
        for (Vcard vcard : list) {
            if (cards.contains(vcard) && !transferred.contains(vcard)) transferred.add(vcard);
        }
    }

    public void forceRunRevoke() {
        boolean revoked;
        synchronized (this) {
            revoked = cards.removeAll(transferred);
            transferred.clear();
        }
        if (revoked) {
            worker.execute(() -> {
                if (vcardListener != null) vcardListener.onVcardsRevoked();
            });
        }
    }

    public synchronized Thresholds getThresholds() {
        return active ? thresholds : null;
    }

    public synchronized void setThresholds(Thresholds thresholds) {
        this.thresholds = thresholds;
    }

    public synchronized void turnTaptapOn() {
        taptapEnabled = true;
    }

    public synchronized void turnTaptapOff() {
        taptapEnabled = false;
    }

    public synchronized boolean isTaptapEnabled() {
        return taptapEnabled;
    }

    public synchronized void setTaptapSensitivityLevel(int level) {
        taptapSensitivityLevel = level;
    }

    public synchronized int getTaptapSensitivityLevel() {
        return taptapSensitivityLevel;
    }

    public synchronized void turnNfcFeatureOn() {
        nfcEnabled = true;
    }

    public synchronized boolean isNfcEnabled() {
        return nfcEnabled;
    }

    /** While scanning, the stand-in reader comes in range and asks for the cards held. */
    public synchronized void startScan() {
        stopScan();
        readerInRange = worker.schedule(() -> {
            List<Vcard> held = getVcardList();
            if (!held.isEmpty() && authenticationListener != null) {
                authenticationListener.onAuthenticationEventDetected(held, READER_MODE);
            }
        }, READER_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopScan() {
        if (readerInRange != null) readerInRange.cancel(false);
        readerInRange = null;
    }

    /** The reader accepts the first card presented. */
    public void authenticate(List<Vcard> list, int mode) {
        if (!list.isEmpty()) completeAuthentication(list.get(0));
    }

    public void connectDeviceForRemote(Vcard vcard, byte mode) {
        completeAuthentication(vcard);
    }

    private void completeAuthentication(Vcard vcard) {
        worker.execute(() -> {
            if (authenticationListener != null) {
                authenticationListener.onAuthenticationCompleted(vcard.getConfName(), READER_RSSI, 0);
            }
        });
    }
}
