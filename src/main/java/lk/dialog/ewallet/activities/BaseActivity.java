/*
 * Blocks the screen while USB debugging is on, and otherwise checks the user's token each time an
 * activity built on it resumes. With debugging on, an error dialog is shown and its button
 * finishes the activity. With debugging off, a token-check request is sent, and its callback
 * passes an unsuccessful response to the application's unauthorized handler.
 */
package lk.dialog.ewallet.activities;

import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import network.http.client.core.ApiResponse;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Any exception while reading the response is handled as if the token check had failed.
	 */
	private void onTokenCheck(ApiResponse response) {
		try {
			if(!response.isSuccessful()) {
				MainApplication application = (MainApplication) getApplication();
				application.handleUnauthorized(this);
			}
		} catch(Exception exception) {
			exception.printStackTrace();
			MainApplication application = (MainApplication) getApplication();
			application.handleUnauthorized(this);
		}
	}
	
	/**
	 * The request runs asynchronously, so the result arrives later in onTokenCheck. An error while
	 * building the request is only logged, and the token is not checked.
	 */
	public void checkToken() {
		try {
			ApiRequest request = new ApiRequest("https://api.example/api/v3/tokenCheck", ApiRequest.HttpMethod.GET);
			
			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					onTokenCheck(response);
				}
			});
			task.execute();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
		// The default 0 makes a missing setting count as debugging being off.
		int adbEnabled = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		if(adbEnabled==1) {
			DialogUtils.showErrorWithTitle(this, getString(R.string.tv_usb_debugging_disable), getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
		} else {
			checkToken();
		}

	}
}
