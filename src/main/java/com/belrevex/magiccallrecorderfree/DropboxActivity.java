package com.belrevex.magiccallrecorderfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Links the Dropbox account: the user enters an access token issued by Dropbox's App Console,
 * kept in the preferences as prefDropboxToken. Every Dropbox client of the app is made here.
 */
public class DropboxActivity extends Activity implements View.OnClickListener {
	/** How the clients reach Dropbox: the SDK's standard requestor unless the host hands in another. */
	static HttpRequestor requestor = StandardHttpRequestor.INSTANCE;

	EditText token;
	TextView linked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox);
		token = (EditText) findViewById(R.id.dropbox_token);
		linked = (TextView) findViewById(R.id.dropbox_linked);
		findViewById(R.id.link).setOnClickListener(this);
		showLinked();
	}

	@Override
	public void onClick(View v) {
		// Trimmed, so a token pasted with spaces or a line break is stored without them.
		String accessToken = token.getText().toString().trim();
		if (accessToken.equals("")) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_something),
					Toast.LENGTH_SHORT).show();
		} else {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("prefDropboxToken", accessToken).commit();
			showLinked();
		}
	}

	private void showLinked() {
		// "Linked" only means a token is stored; client() makes no request, so the token is not
		// checked here.
		linked.setText(client(this) != null ? R.string.dropbox_linked : R.string.dropbox_not_linked);
	}

	/** The linked account's client, or null when no account is linked. */
	static DbxClientV2 client(Context context) {
		String accessToken = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("prefDropboxToken", "");
		if (accessToken.equals(""))
			return null;
		// The package name is the client identifier the SDK sends with each request.
		DbxRequestConfig config = DbxRequestConfig.newBuilder(context.getPackageName())
				.withHttpRequestor(requestor).build();
		// A new client on every call; nothing is cached between calls.
		return new DbxClientV2(config, accessToken);
	}

	/** Uploads a recording into the app folder's root under its file name. */
	static void upload(DbxClientV2 client, File rec) throws DbxException, IOException {
		InputStream in = new FileInputStream(rec);
		try {
			// Only the file name is kept: every recording lands at "/" plus its name, whatever
			// local folder it came from.
			client.files().uploadBuilder("/" + rec.getName()).uploadAndFinish(in);
		} finally {
			// The stream is closed whether or not the upload throws.
			in.close();
		}
	}
}
