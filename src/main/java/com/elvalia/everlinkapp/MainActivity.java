/*
 * Shows the vehicle, driver and business number fetched for the client ID in preferences, with one
 * button per checkpoint. Pressing an open checkpoint button queues it, the next GPS fix sends it
 * with that position, and the screen is then reloaded. The refresh menu item runs
 * ReadJsonFeedTask, which calls getCurrentVehInfo and then initForm, or newForm when the result is
 * empty. A button click fills ServerIp, BizNo and CkpId. MyLocationListener sends them through
 * UpdateCkpTask and updateCkp, whose completion triggers ReadJsonFeedTask again. GPS updates run
 * only between onResume and onPause, so a queued checkpoint is sent only while the activity is
 * resumed.
 */
package com.elvalia.everlinkapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Reassigned from the preferences file each time it is needed rather than loaded once.
	 */
	SharedPreferences appPrefs;

	LocationManager lm;
	LocationListener locationListener;
	/**
	 * Text form of the last fix, "" until the first fix arrives.
	 */
	private String longitude = "";
	private String latitude = "";
	/**
	 * Queued checkpoint. A non-empty ServerIp marks a pending send, and all three fields are
	 * cleared on the next location fix.
	 */
	private String ServerIp = "";
	private String BizNo = "";
	private String CkpId = "";
	/**
	 * Host used for every feed read, taken from version.xml. ServerIp holds the checkpoint host
	 * from preferences.
	 */
	private String serverIP = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Read only once. A missing working_ip key makes get return null, and the exception from
		// trim is caught inside getServerIp, which leaves "".
		serverIP = getServerIp(MainActivity.this);



		UpdateManager manager = new UpdateManager(MainActivity.this);
		try {
			// Failures here are only logged and creation continues.
			manager.checkUpdate();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// The listener is created here but only registered in onResume.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A minimum time and distance of 0 deliver every fix, and each fix can release a queued
		// checkpoint.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				locationListener);

	}

	@Override
	public void onPause() {
		super.onPause();
		lm.removeUpdates(locationListener);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent i = new Intent(this, AppPreferenceActivity.class);
			startActivity(i);
		} else if (id == R.id.action_refresh) {

			appPrefs = this.getSharedPreferences(
					"com.elvalia.everlinkapp_preferences", MODE_PRIVATE);
			// The client ID from preferences is sent as the driverTel form field.
			new ReadJsonFeedTask().execute(serverIP, appPrefs.getString(
					"editClientId", "").trim());
		} else if (id == R.id.action_delivery_date) {
			Intent i = new Intent(this, DoActivity.class);
			startActivity(i);
		}
		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private class ReadJsonFeedTask extends AsyncTask<String, Void, String> {
		/**
		 * Stays "" if the call throws, so onPostExecute then clears the form.
		 */
		String jsonResult = "";

		@Override
		protected String doInBackground(String... strings) {
			try {
					jsonResult = MainActivity.this.getCurrentVehInfo(
							strings[0], strings[1]);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonResult;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// An empty result covers a non-200 status, a network exception and an exception in
				// doInBackground.
				if (result.equals("")) {
					MainActivity.this.newForm();
				} else {
					MainActivity.this.initForm(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses version.xml from the class-loader resources and returns the trimmed working_ip value,
	 * or "" on any failure.
	 */
	private String getServerIp(Context context){
		String strTmp = "";
		InputStream inStream = MainActivity.class.getClassLoader().getResourceAsStream("version.xml");
		ParseXmlService service = new ParseXmlService();
		try {
			HashMap<String, String> mHashMap = service.parseXml(inStream);
			if (null != mHashMap) {
				strTmp = mHashMap.get("working_ip").trim();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return strTmp;
	}
	private String getCurrentVehInfo(String strServerIp, String strTel) {
		String strRetMsg = "";

		String strUrl1 = "http://" + strServerIp
				+ "/MobileService/VehiceService.asmx/GetCurrentVehInfoDriverTel";
		HttpParams p1 = new BasicHttpParams();
		p1.setParameter("charset", "UTF-8");
		// Sets 8000 ms for both connecting and waiting for data; this request is the only one here
		// with explicit timeouts.
		HttpConnectionParams.setConnectionTimeout(p1, 8000);
		HttpConnectionParams.setSoTimeout(p1, 8000);
		HttpPost httpRequest = new HttpPost(strUrl1);
		List<NameValuePair> params1 = new ArrayList<NameValuePair>();
		params1.add(new BasicNameValuePair("driverTel", strTel));
		HttpClient httpClient = new DefaultHttpClient(p1);
		try {
			HttpEntity httpentity = new UrlEncodedFormEntity(params1, "UTF-8");
			httpRequest.setEntity(httpentity);
			httpRequest.addHeader("charset", "UTF-8");

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Any status other than 200 leaves "", which shows the form as empty.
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
			httpClient.getConnectionManager().shutdown();
		}
		return strRetMsg;
	}

	private void newForm() {
		TextView txt1 = (TextView) findViewById(R.id.textView1);
		txt1.setText("");
		TextView txt2 = (TextView) findViewById(R.id.textView2);
		txt2.setText("");
		TextView txt3 = (TextView) findViewById(R.id.textView3);
		txt3.setText("");
	}

	/**
	 * Expects "vehInfo", whose first element has VEHICLE_NO, DRIVER_NAME and BIZ_NO, and "vehCkp",
	 * an array of CKP_ID, CKP_NAME and CKP_DATE. A JSONException stops the work where it occurred;
	 * for example, with no vehCkp the labels are already set and the button layout already
	 * emptied.
	 */
	private void initForm(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray ja = jsonObject.getJSONArray("vehInfo");
			String vehicleNo = ja.getJSONObject(0).getString("VEHICLE_NO");
			String driverName = ja.getJSONObject(0).getString("DRIVER_NAME");
			String bizNo = ja.getJSONObject(0).getString("BIZ_NO");

			final TextView txt1 = (TextView) findViewById(R.id.textView1);
			txt1.setText(vehicleNo);
			final TextView txt2 = (TextView) findViewById(R.id.textView2);
			txt2.setText(driverName);
			final TextView txt3 = (TextView) findViewById(R.id.textView3);
			txt3.setText(bizNo);

			LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayout1);
			// Emptied before rebuilding, so a refresh replaces the buttons instead of adding to
			// them.
			layout1.removeAllViews();

			JSONArray jaCkp = jsonObject.getJSONArray("vehCkp");

			for (int i = 0; i < jaCkp.length(); i++) {
				String strId = jaCkp.getJSONObject(i).getString("CKP_ID");
				String strCkpName = jaCkp.getJSONObject(i)
						.getString("CKP_NAME");
				String strCkpDatetime = jaCkp.getJSONObject(i).getString(
						"CKP_DATE");
				Button btn1 = new Button(this);
				// The numeric CKP_ID becomes the view id, which the click handler reads back as
				// the sequence. A non-numeric ID throws NumberFormatException, which reaches the
				// catch in onPostExecute instead of the one here.
				btn1.setId(Integer.parseInt(strId));
				btn1.setText(strCkpName + " : " + strCkpDatetime);

				btn1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String strBizNo = txt3.getText().toString();
						// Disabling blocks a second click on the same button. Clicking another
						// button before a fix overwrites the queue, so only the last click is
						// sent.
						v.setEnabled(false);
						appPrefs = MainActivity.this.getBaseContext()
								.getSharedPreferences(
										"com.elvalia.everlinkapp_preferences",
										MODE_PRIVATE);
						ServerIp = appPrefs
								.getString("editServerIp", "").trim();
						BizNo = strBizNo;
						CkpId = String.valueOf(v.getId());
					}
				});
				// Only a CKP_DATE equal to the text "null", meaning not yet recorded, leaves the
				// checkpoint clickable.
				if (strCkpDatetime.equals("null")) {
					btn1.setEnabled(true);
				} else {
					btn1.setEnabled(false);
				}
				layout1.addView(btn1);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private class UpdateCkpTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			return MainActivity.this.updateCkp(strings[0], strings[1], strings[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The update result is ignored; the feed is reloaded in every case, so the buttons
			// follow what the server now holds.
			appPrefs = MainActivity.this.getBaseContext().getSharedPreferences(
					"com.elvalia.everlinkapp_preferences", MODE_PRIVATE);
			new ReadJsonFeedTask().execute(serverIP,appPrefs
					.getString("editClientId", "").trim());
		}
	}

	/**
	 * Same request as in DoActivity: returns the body on HTTP 200, and "" on other statuses or
	 * exceptions.
	 */
	private String updateCkp(String strServerIp, String strBizNo, String strCkpId) {
		String strRetMsg = "";
		String strUrl1 = "http://" + strServerIp
				+ "/MobileService/VehiceService.asmx/UpdateVehCkp";

		HttpPost httpRequest = new HttpPost(strUrl1);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bizNo", strBizNo));
		params.add(new BasicNameValuePair("seq", strCkpId));
		// The position sent is the fix that triggered this send, stored just before.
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
			httpClient.getConnectionManager().shutdown();
		}
		return strRetMsg;
	}

	private String getGpsLocation() {
		return this.longitude + " " + this.latitude;
	}

	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			latitude = String.valueOf(loc.getLatitude());
			longitude = String.valueOf(loc.getLongitude());

			// A checkpoint clicked earlier is sent with the first new location fix
			if (!MainActivity.this.ServerIp.equals("")) {
				new UpdateCkpTask().execute(ServerIp,BizNo,CkpId);
			}
			// Cleared after every fix, queued or not, so each click is sent at most once.
			ServerIp = "";
			BizNo = "";
			CkpId = "";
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

	// May be called from background tasks, so the toast is posted to the UI thread
	private void DisplayText(final String str) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this.getBaseContext(), str, Toast.LENGTH_LONG).show();
			}
		});
	}

}
