/*
 * Opens the barcode capture screen through CaptureActivity's inherited behaviour.
 */
package com.telvolia.bleepaper;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CustomScannerActivity extends CaptureActivity {
}
