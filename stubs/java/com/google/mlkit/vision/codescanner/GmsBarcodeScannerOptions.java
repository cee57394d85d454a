// Stand-in for the ML Kit code scanner, which needs a camera and Play services: scan options.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    final int formats;
    final boolean autoZoom;

    private GmsBarcodeScannerOptions(int formats, boolean autoZoom) {
        this.formats = formats;
        this.autoZoom = autoZoom;
    }

    public static class Builder {
        private int formats;
        private boolean autoZoom;

        public Builder setBarcodeFormats(int format, int... more) {
            formats = format;
            for (int other : more) formats |= other;
            return this;
        }

        public Builder enableAutoZoom() {
            autoZoom = true;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats, autoZoom);
        }
    }
}
