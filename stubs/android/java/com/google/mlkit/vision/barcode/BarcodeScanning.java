package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's barcode scanning (its on-device model cannot run on this JVM): it decodes
 * QR codes from the frame's luminance plane with ZXing, off the caller's thread, as ML Kit does.
 */
public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient() {
        // ML Kit's no-argument client looks for every format; this stub's client looks only for QR
        // codes.
        return getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                // Only QR codes are found, at most one per frame, and a client whose options leave
                // out QR always gets an empty list; ML Kit finds every requested format and every
                // code in the frame.
                return Tasks.call(worker, () -> (options.formats & Barcode.FORMAT_QR_CODE) == 0
                        ? Collections.<Barcode>emptyList() : decode(image.getMediaImage()));
            }

            @Override
            public void close() {
                worker.shutdown();
            }
        };
    }

    private static List<Barcode> decode(Image image) throws Exception {
        Image.Plane luminance = image.getPlanes()[0];
        ByteBuffer buffer = luminance.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, luminance.getRowStride(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        String text;
        try {
            text = new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException misread) {
            // ZXing's finder misreads a few codes; a frame that holds only the code reads as pure.
            try {
                text = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
            } catch (ReaderException none) {
                return Collections.emptyList();
            }
        }
        return Collections.singletonList(new Barcode(Barcode.FORMAT_QR_CODE, text));
    }
}
