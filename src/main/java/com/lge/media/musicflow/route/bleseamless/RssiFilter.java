/*
 * Smooths signal-strength readings for one device. Each reading is stored with its arrival time.
 * refreshEstimate keeps readings younger than SAMPLE_WINDOW_MS, sorts them by value and removes
 * interquartile-range outliers. It then writes the DEFAULT_STRATEGY aggregate to the device as its
 * signal strength. Every new sample raises the enabled flag and RssiRegistry lowers it after each
 * refresh, which lets the registry tell fresh filters from idle ones.
 */
package com.lge.media.musicflow.route.bleseamless;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class RssiFilter {
    private static final String TAG = "e";
    /**
     * Age limit in milliseconds; a sample this old or older is dropped at the next prune.
     */
    private static long SAMPLE_WINDOW_MS = 1020;

    static Aggregator SECOND_LATEST = new Aggregator () {
        @Override
        public double aggregate(ArrayList<RssiSample> samples) {
            int n = samples.size();
            if (n == 0) {
                return -1000;
            } else {
                // The samples reach here sorted ascending, so index n-2 is the second-highest
                // value; when n is 1 or 2 index 0, the lowest, is used, and an empty list gives
                // -1000.
                return samples.get((n > 2) ? n - 2 : 0).rssi;
            }
        }
    };

    static Aggregator TRIMMED_MEAN = new Aggregator () {
        @Override
        public double aggregate(ArrayList<RssiSample> samples) {
            int n = samples.size();
            if (n == 0) {
                return -1000;
            }

            // trim top and bottom 10%
            int spaceFromEdge = (n > 3) ? n / 10 : 0;

            // With 25 samples, 2 are dropped from each end and the mean covers indices 2 to 22;
            // with 4 to 9 samples n/10 is 0, so nothing is trimmed.
            int firstIndex = spaceFromEdge;
            int lastIndex = n - spaceFromEdge;
            double sum = 0;
            for (int i = firstIndex; i < lastIndex; i++) {
                sum += samples.get(i).rssi;
            }

            double trimmedMean = sum / (lastIndex - firstIndex);
            return trimmedMean;
        }
    };

    static Aggregator DEFAULT_STRATEGY = TRIMMED_MEAN;

    private BleDeviceInfo device;
    private boolean enabled = true;

    private class RssiSample implements Comparable {
        Integer rssi;
        long timestamp;

        public RssiSample(Integer rssi) {
            this.rssi = rssi;
            timestamp = (new Date()).getTime();
        }

        public int compareRssi(RssiSample other) {
            return this.rssi.compareTo(other.rssi);
        }

        @Override
        public int compareTo(Object other) {
            return this.compareRssi((RssiSample) other);
        }
    }

    private ArrayList<RssiSample> samples;

    public RssiFilter(BleDeviceInfo device) {
        this.device = device;
        this.samples = new ArrayList<RssiSample>();
        this.addSample(device.getRssi());
    }

    // IQR algorithm
    private ArrayList<RssiSample> trimOutliers(ArrayList<RssiSample> samples) {
        // Expects the list sorted ascending and removes from it in place. For n=8, q1 is index 2
        // and q3 is index 6; with values -70 and -60 the range is 10, so samples above -45 or
        // below -85 are removed.
        int n = samples.size();
        if (n > 0) {
            RssiSample q1 = samples.get((int) (n * 0.25));
            RssiSample q3 = samples.get((int) (n * 0.75));
            int iqr = q3.rssi - q1.rssi;

            Iterator<RssiSample> it = samples.iterator();
            while (it.hasNext()) {
                RssiSample sample = it.next();
                if ((sample.rssi > (int) (q3.rssi + iqr * 1.5)) ||
                (sample.rssi < (int) (q1.rssi - iqr * 1.5))) {
                    it.remove();
                }
            }
        }
        return samples;
    }

    /**
     * Every new sample re-enables the filter so the registry refreshes it on its next pass.
     */
    private void addSample(Integer rssi) {
        setEnabled(true);
        samples.add(new RssiSample(rssi));
    }

    /**
     * Replaces the sample list with the filtered one, which is empty when every reading has aged
     * out.
     */
    private synchronized void pruneOldSamples() {
        Date now = new Date();
        ArrayList<RssiSample> prunedSamplesList = new ArrayList<RssiSample>();

        for (int i = 0; i < samples.size(); i++) {
            RssiSample sample = samples.get(i);
            if ((now.getTime() - sample.timestamp) < SAMPLE_WINDOW_MS) {
                prunedSamplesList.add(sample);
            }
        }
        Collections.sort(prunedSamplesList);

        this.samples = this.trimOutliers(prunedSamplesList);
    }

    private double estimateRssi() {
        this.pruneOldSamples();
        return DEFAULT_STRATEGY.aggregate(this.samples);
    }

    protected void recordRssi(Integer rssi) {
        device.setRawRssi(rssi);
        this.addSample(rssi);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public BleDeviceInfo getDevice() {
        return this.device;
    }

    public void refreshEstimate() {
        // hasSamples is checked before pruning, so if all samples are too old the device still
        // receives the empty-list aggregate of -1000.
        if (this.hasSamples()) {
            double rssi = this.estimateRssi();
            device.setSignalStrength(rssi);
        }
    }

    public boolean hasSamples() {
        return samples.size() > 0;
    }

    interface Aggregator {
        public double aggregate(ArrayList<RssiSample> samples);
    }
}
