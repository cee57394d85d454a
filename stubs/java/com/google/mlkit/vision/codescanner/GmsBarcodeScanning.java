// Stand-in for the ML Kit code scanner, which needs a camera and Play services. startScan returns
// a real Task that stays open until whoever plays the camera completes the open scan with
// scanned text, a cancel or a failure.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private static CancellationTokenSource cancellation;
    private static TaskCompletionSource<Barcode> open;

    private GmsBarcodeScanning() {
    }

    public interface Scanner {
        Task<Barcode> startScan();
    }

    public static Scanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            cancellation = new CancellationTokenSource();
            open = new TaskCompletionSource<>(cancellation.getToken());
            return open.getTask();
        };
    }

    /** Plays the camera: the open scan read text, was cancelled (null) or failed. */
    public static void finishScan(String text, Exception failure) {
        if (failure != null) open.setException(failure);
        else if (text == null) cancellation.cancel();
        else open.setResult(new Barcode(text));
        open = null;
    }
}
