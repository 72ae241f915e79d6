// Stand-in for the handheld scanner's platform API, which only the device provides. It drives no
// hardware: it records what it was asked. On the device a scan arrives as the broadcast
// "urovo.rcv.message" (extras barcode, length, barcodeType); here a run sends it in its place.
package android.device;

import java.util.ArrayList;
import java.util.List;

public class ScanManager {

	/** The calls made on any scanner, in order. */
	public static final List<String> calls = new ArrayList<String>();

	public boolean openScanner() {
		calls.add("openScanner");
		return true;
	}

	public void closeScanner() {
		calls.add("closeScanner");
	}

	public boolean startDecode() {
		calls.add("startDecode");
		return true;
	}

	public boolean stopDecode() {
		calls.add("stopDecode");
		return true;
	}
}
