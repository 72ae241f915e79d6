/*
 * Lets the user scan or type a business number and post it, with the current GPS position, to the
 * server host stored in preferences as a checkpoint with the fixed sequence "99". onResume starts
 * GPS updates, opens the scanner and sound pool and registers the scan-result receiver; onPause
 * undoes all of these. A scan result arrives as a broadcast and is written into the edit field.
 * doSend then runs UpdateCkpTask, which calls updateCkp off the UI thread and reports the outcome
 * in a toast. The latitude and longitude strings written by the location listener are shared by
 * the request and the toast.
 */
package com.elvalia.everlinkapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DoActivity extends Activity {

	LocationManager lm;
	LocationListener locationListener;
	/**
	 * Text form of the last fix, "" until one arrives, so a send before any fix posts ckpGps as a
	 * single space.
	 */
	private String longitude = "";
	private String latitude = "";
	private ScanManager mScanManager;
	private SoundPool soundpool = null;
	private int soundid;
	private String barcodeStr;
	/**
	 * True from doScan until a result, doCancel or onPause; doCancel only stops decoding while it
	 * is set.
	 */
	private boolean isScaning = false;
	private EditText showScanResult;
	/**
	 * Broadcast action that carries scan results, registered for in onResume.
	 */
	private static final String SCAN_ACTION = "urovo.rcv.message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		setContentView(R.layout.activity_do);

		showScanResult = (EditText) findViewById(R.id.editBizNo);
	}

	/**
	 * Stops any decode in progress, then waits 100 ms on the UI thread before starting a new one.
	 * The result arrives later through mScanReceiver, not as a return value. mScanManager is only
	 * created in onResume.
	 */
	public void doScan(View view){
		mScanManager.stopDecode();
		isScaning = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mScanManager.startDecode();

	}

	/**
	 * Runs on every onResume, so each resume gets a fresh scanner and a one-stream sound pool,
	 * which onPause closes and releases.
	 */
	private void initScan() {
		mScanManager = new ScanManager();
		mScanManager.openScanner();

		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		soundid = soundpool.load("/etc/Scan_new.ogg", 1);
	}

	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isScaning = false;
			soundpool.play(soundid, 1, 1, 0, 0, 1);
			showScanResult.setText("");

			// The text is built from the first "length" bytes of the "barcode" extra, using the
			// platform default charset. A missing length gives 0 and so an empty string.
			byte[] barcode = intent.getByteArrayExtra("barcode");
			int barocodelen = intent.getIntExtra("length", 0);
			byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + barcodeType);
			barcodeStr = new String(barcode, 0, barocodelen);

			showScanResult.setText(barcodeStr);
		}

	};

	public void onResume() {
		super.onResume();
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				locationListener);

		// Sets up the scanner before the receiver is registered, because onReceive plays through
		// soundpool.
		initScan();
		showScanResult.setText("");

		IntentFilter filter = new IntentFilter();
		filter.addAction(SCAN_ACTION);

		registerReceiver(mScanReceiver, filter);
	}

	public void onPause() {
		super.onPause();
		lm.removeUpdates(locationListener);
		// Closes the scanner and releases the sound created in initScan, so that the next onResume
		// can open them again.
		if (mScanManager != null) {
			mScanManager.stopDecode();
			mScanManager.closeScanner();
			soundpool.release();
			isScaning = false;
		}

		// Paired with the registration in onResume; the receiver is only active while the activity
		// is resumed.
		unregisterReceiver(mScanReceiver);
	}

	// May be called from the background task, so the toast is posted to the UI thread
	private void DisplayText(final String str) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DoActivity.this.getBaseContext(), str, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			latitude = String.valueOf(loc.getLatitude());
			longitude = String.valueOf(loc.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	public void doSend(View view){
		SharedPreferences appPrefs = this.getSharedPreferences(
				"com.elvalia.everlinkapp_preferences", MODE_PRIVATE);
		// Same preference key that MainActivity reads for its checkpoint sends.
		String strServerIp = appPrefs.getString("editServerIp", "").trim();
		String strBizNo = showScanResult.getText().toString();

		// A blank or whitespace-only value, or no server set, sends nothing. The raw, untrimmed
		// text is what gets sent.
		if (!strBizNo.trim().equals("") && !strServerIp.equals("")) {
			// Arguments are host, business number and sequence, in the order updateCkp takes them.
			new UpdateCkpTask().execute(strServerIp,strBizNo,"99");
		}
	}
	public void doCancel(View view){
		showScanResult.setText("");

		// Stops the scanner only if a decode is still pending; the field is cleared either way.
		if (isScaning) {
			isScaning = false;
			mScanManager.stopDecode();
		}
	}

	private class UpdateCkpTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			return DoActivity.this.updateCkp(strings[0], strings[1],strings[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Reads the field again at completion, so the toast shows the current text, which can
			// differ from what was sent if it was edited meanwhile.
			EditText txt = (EditText) findViewById(R.id.editBizNo);
			String strBizNo = txt.getText().toString();
			// "" means nothing was recorded, so the number stays for another send.
			if (result.equals("")) {
				DisplayText(strBizNo + " : failed");
				return;
			}
			txt.setText("");

			DisplayText(strBizNo + " : OK " + " " + latitude + " " + longitude);

		}
	}
	/**
	 * Posts bizNo, seq and ckpGps as a UTF-8 form. Returns the response body on HTTP 200, and ""
	 * on any other status or on a protocol or IO exception. A 200 with an empty body therefore
	 * also counts as a failure in onPostExecute.
	 */
	private String updateCkp(String strServerIp,String strBizNo,String strCkpId) {
		String strRetMsg = "";
		String strUrl1 = "http://" + strServerIp + "/MobileService/VehiceService.asmx/UpdateVehCkp";

		HttpPost httpRequest = new HttpPost(strUrl1);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bizNo", strBizNo));
		params.add(new BasicNameValuePair("seq", strCkpId));
		params.add(new BasicNameValuePair("ckpGps", getGpsLocation()));

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(httpentity);

			httpRequest.addHeader("charset", "UTF-8");
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				strRetMsg = EntityUtils.toString(httpResponse
						.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			strRetMsg = "";
			DisplayText("protocol error");
			e.printStackTrace();
		} catch (IOException e) {
			strRetMsg = "";
			DisplayText("IO error");
			e.printStackTrace();
		} finally {
			// Each call creates its own client, and the finally block shuts it down on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return strRetMsg;
	}

	private String getGpsLocation(){
		// Longitude comes first, e.g. "12.5 41.9" for latitude 41.9 and longitude 12.5.
		return this.longitude + " " + this.latitude;
	}
}
