/*
 * Makes blocking HTTP calls to the school endpoints of the tracking service, so callers must run
 * them off the main thread. fetchStopList and fetchRoutes send a GET with the school id and turn a
 * JSON array of strings into a list. fetchRoutes also stores the returned user id in AppSettings.
 * login POSTs the credentials and, on success, stores the decoded GPS account and the vehicle in
 * AppSettings. Exceptions are printed and swallowed, so callers judge success only by the return
 * value.
 */
package com.jallalin.schoolbuslive;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class SchoolServer {
	static ArrayList<String> fetchStopList(String schoolId) {
		int httpStatusCode;
		BufferedReader reader;
		StringBuilder responseBuilder;
		String line;
		String serverResponse = null;
		JSONObject jsonObject;
		JSONArray jsonDataArray = null;
		ArrayList<String> dataArray = new ArrayList<>();

		try {
			// URLEncoder turns a space into "+", which is then replaced so the query carries
			// "%20". For example, "North High" becomes "North%20High".
			String requestUrl = "https://bustracker.example/school/get_stop_list.php?account_id="
					+ URLEncoder.encode(schoolId, "UTF-8").replace("+", "%20");
			HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setAllowUserInteraction(false);
			httpURLConnection.setReadTimeout(10000);
			httpURLConnection.setConnectTimeout(15000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.connect();

			httpStatusCode = httpURLConnection.getResponseCode();
			// Only 200 and 201 read the body. Any other status leaves serverResponse null, the
			// JSONObject constructor then throws, and the method returns the empty list.
			switch (httpStatusCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					responseBuilder = new StringBuilder();

					while ((line = reader.readLine()) != null)
						responseBuilder.append(line).append("\n");

					reader.close();
					serverResponse = responseBuilder.toString();
					break;

				default:
					break;
			}
			jsonObject = new JSONObject(serverResponse);
			// Starts empty so that a result other than "Success" yields an empty list rather than
			// an exception.
			jsonDataArray = new JSONArray("[]");

			if (jsonObject.getString("result").equals("Success"))
				jsonDataArray = jsonObject.getJSONArray("data");

			// The cast needs every element to be a JSON string. A non-string element throws, which
			// is caught, and the list keeps only the items added before it.
			for (int i = 0; i < jsonDataArray.length(); ++i)
				dataArray.add(((String) jsonDataArray.get(i)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataArray;
	}

	static ArrayList<String> fetchRoutes(String schoolId, Context context) {
		int httpStatusCode;
		BufferedReader reader;
		StringBuilder responseBuilder;
		String line;
		String serverResponse = null;
		JSONObject jsonObject;
		JSONArray jsonDataArray = null;
		// Unlike fetchStopList, the list is created only after parsing succeeds, so a failure
		// before that point returns null instead of an empty list.
		ArrayList<String> dataArray = null;

		try {
			String requestUrl = "https://bustracker.example/school/getunrts.php?school_id="
					+ URLEncoder.encode(schoolId, "UTF-8").replace("+", "%20");
			HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setAllowUserInteraction(false);
			httpURLConnection.setReadTimeout(10000);
			httpURLConnection.setConnectTimeout(15000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.connect();

			httpStatusCode = httpURLConnection.getResponseCode();
			switch (httpStatusCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					responseBuilder = new StringBuilder();

					while ((line = reader.readLine()) != null)
						responseBuilder.append(line).append("\n");

					reader.close();
					serverResponse = responseBuilder.toString();
					break;

				default:
					break;
			}
			jsonObject = new JSONObject(serverResponse);
			jsonDataArray = new JSONArray("[]");

			if (jsonObject.getString("result").equals("Success")) {
				String userId = jsonObject.getString("user_id");

				// An empty user_id leaves the stored user id as it was. A missing key throws
				// before the routes are read.
				if (!userId.equals(""))
					AppSettings.getInstance(context).setUserId(userId);

				jsonDataArray = jsonObject.getJSONArray("routes");
			}

			dataArray = new ArrayList<>();
			for (int i = 0; i < jsonDataArray.length(); ++i)
				dataArray.add(((String) jsonDataArray.get(i)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataArray;
	}

	/**
	 * Returns 0 on success and 1 when the server answers FAIL. Any other result, any other HTTP
	 * status or any exception before success gives -1.
	 */
	static short login(String schoolId, String routeId, String password, Context context) {
		short loginResult = -1;
		int httpStatusCode;
		DataOutputStream outputWriter;
		String serverResponse;
		JSONObject receivedObject;


		try {
			// This is a form body, so the "+" that URLEncoder uses for spaces is kept.
			String requestParams = "school_id=" + URLEncoder.encode(schoolId, "UTF-8");
			requestParams += "&";
			requestParams += "route_id=" + URLEncoder.encode(routeId, "UTF-8");
			requestParams += "&";
			requestParams += "pass=" + URLEncoder.encode(password, "UTF-8");

			URL url = new URL("https://bustracker.example/school/login.php");
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setRequestMethod("POST");
			// The string length equals the byte count because URL-encoded text is all ASCII, and
			// writeBytes writes one byte per character.
			httpsURLConnection.setRequestProperty("Content-length", String.valueOf(requestParams.length()));
			httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpsURLConnection.setDoOutput(true);
			httpsURLConnection.setDoInput(true);
			outputWriter = new DataOutputStream(httpsURLConnection.getOutputStream());
			outputWriter.writeBytes(requestParams);
			outputWriter.close();

			httpStatusCode = httpsURLConnection.getResponseCode();
			switch (httpStatusCode) {
				case HttpsURLConnection.HTTP_OK:
				case HttpsURLConnection.HTTP_CREATED:
					DataInputStream inputStream = new DataInputStream(httpsURLConnection.getInputStream());
					// The "\\A" delimiter makes next() return the whole stream as one token. An
					// empty body gives "ERROR", which fails JSON parsing, and the method returns
					// -1.
					Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
					serverResponse = scanner.hasNext() ? scanner.next() : "ERROR";
					inputStream.close();

					receivedObject = new JSONObject(serverResponse);

					if (receivedObject.getString("result").equalsIgnoreCase("SUCCESS")) {
						// Because this is set before the decoding and storing below, an exception
						// in those steps still ends with 0 being returned from the catch path.
						loginResult = 0;

						// Decode the GPS user name and password by shifting each character by the
						// password's length
						String key = receivedObject.getString("up");
						int usernameLength = receivedObject.getInt("ulen");
						int keyLength = key.length();
						// Example: a 10-character "up" with ulen 6 gives passwordLength 4. Characters
						// 0 to 5 form the user name, 6 to 9 the password, and each char code is
						// raised by 4. If ulen exceeds the key length, passwordLength is negative and
						// the StringBuffer constructor throws.
						int passwordLength = keyLength - usernameLength;
						StringBuffer gpsUsername = new StringBuffer(usernameLength);
						StringBuffer gpsPassword = new StringBuffer(passwordLength);

						for (int k = 0; k < usernameLength; ++k)
							gpsUsername.append((char) (key.charAt(k) + passwordLength));

						// The password takes every remaining key character, from index ulen to the
						// end.
						for (int k = usernameLength; k < keyLength; ++k)
							gpsPassword.append((char) (key.charAt(k) + passwordLength));

						// Kept only in memory in AppSettings; these values are not written to
						// preferences.
						AppSettings.getInstance(context).setGpsUsername(gpsUsername.toString());
						AppSettings.getInstance(context).setGpsPassword(gpsPassword.toString());

						// Store the vehicle received from the server
						AppSettings.getInstance(context).setVehicle(receivedObject.getString("vehicle"));

						return loginResult;
					} else
						if (receivedObject.getString("result").equalsIgnoreCase("FAIL"))
							loginResult = 1;
					break;

				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loginResult;
	}
}
