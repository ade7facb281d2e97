/*
 * Runs on an AsyncTask background thread. It takes the first parameter as a String, builds a
 * java.net.URI from the scheme, authority and path of the address resolved for "app_log", and
 * returns the fixed string "error" as the task result. onPostExecute only calls the superclass.
 */
package com.telsarel.mscsecure.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.telsarel.mscsecure.model.ReferenceURL;

import java.net.URI;
import java.net.URISyntaxException;

public final class AppLogTask extends AsyncTask {

	private String input;

	@Override
	protected final Object doInBackground( Object[] params) {

		return this.buildLogUri(params);
	}

	@Override
	protected final void onPostExecute( Object result ) {

		super.onPostExecute(result);
	}

	private String buildLogUri(Object... params) {

		this.input = (String) params[0];
		String serverLog = "error";

		Uri parsedUri = Uri.parse(ReferenceURL.resolve("app_log"));

		URI uri = null;
		try {
			// A null query and fragment leave out any query or fragment of the resolved address.
			// The multi-argument URI constructor quotes characters that are illegal in the path.
			uri = new URI(parsedUri.getScheme(),
					parsedUri.getAuthority(),
					parsedUri.getPath(),
					null,
					null);
		} catch (URISyntaxException urise) {
			urise.printStackTrace();
		}

		// The encoded URI is computed but not returned
		uri.toASCIIString();

		return serverLog;
	}
}
