/*
 * Runs a camera QR scanner that sorts each decoded text by its prefix or its pipe-separated
 * fields, then either returns a result Intent right away or first resolves the code through a
 * backend POST. The decoder callback pauses scanning and passes the text to handleScan. handleScan
 * routes it to applyRaffleDraw, requestDynaPayment or segregateLankaQr, or parses it locally. Each
 * network call shows the shared progress dialog, and its response handler dismisses it. Success
 * paths call setResult(RESULT_OK) and finish; most failure paths show a dialog whose button calls
 * resumeScanner so another code can be scanned. A non-SUCCESS segregation status falls through to
 * fetchWallet with the same code.
 */
package lk.dialog.ewallet.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import network.http.client.core.ApiHeader;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiResponse;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.facebook.appevents.AppEventsLogger;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.model.SegregationData;
import lk.dialog.ewallet.util.AppPreferences;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONObject;

public class QRScanActivity extends BaseActivity {
	/**
	 * True while the decoder should be running. onPause leaves it true after pausing so that
	 * onResume knows to restart the camera.
	 */
	private boolean scanning = false;
	private DecoratedBarcodeView barcodeView;
	private ProgressDialog progressDialog;
	/**
	 * Set from the launching Intent's "mode" extra and checked only in handleWalletResponse. With
	 * the default "" no wallet-type rule applies, because it matches neither send_money nor
	 * pay_merchant.
	 */
	private String mode = "";
	/**
	 * The vehicle fields and directQr are only forwarded in the TENAGA result built by handleScan.
	 * A non-empty directQr adds the extra "directqr".
	 */
	private int vehicleId;
	private String vehicleType;
	private String vehicleNumber;
	private String directQr;

	/**
	 * Registered with decodeContinuous, so it fires on every decode until pauseScanner stops the
	 * view.
	 */
	private BarcodeCallback barcodeCallback = new BarcodeCallback() {

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {}

		@Override
		public void barcodeResult(BarcodeResult result) {
			final String text = result.getText();
			// Null or empty decodes are ignored. pauseScanner runs before handleScan, so scanning
			// stops before any request or dialog starts.
			if (text != null && text.length() > 0) {
				pauseScanner();
				handleScan(text);
			}
		}
	};

	/**
	 * A drawableId of -1 keeps the layout's own image. The back button finishes without calling
	 * setResult, so the caller receives RESULT_CANCELED.
	 */
	private void setupToolbar(RelativeLayout layout, String headerTitle, int drawableId) {
		final TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
		tvTitle.setText(headerTitle);
		final ImageView imageView = (ImageView) layout.findViewById(R.id.ivImage);

		if (drawableId != -1) {
			imageView.setBackgroundResource(drawableId);
		}

		RelativeLayout backButton = (RelativeLayout) layout.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void handleDynamicQrResponse(ApiResponse response) {
		// Dismissed first so the preloader never sits over the error dialog that follows or over
		// the finishing activity.
		progressDialog.dismiss();
		String msg = getString(R.string.ez_cash_service_error);
		// Shared by the error paths below: closing the dialog re-arms the scanner so the user can
		// try another code.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resumeScanner();
			}
		};

		if (response.isSuccessful()) {
			try {
				JSONObject jsonObject = new JSONObject(response.getBody());
				// "data" is fetched before "success" is checked, so a body without a data object
				// throws into the catch and shows the generic service error.
				JSONObject resultObj = jsonObject.getJSONObject("result");
				JSONObject dataObj = resultObj.getJSONObject("data");

				if (resultObj.getBoolean("success")) {
					String merchantAlias = dataObj.getString("merchant_alias");
					String merchantName = dataObj.getString("merchant_name");
					double amount = dataObj.getDouble("amount");
					String transactionType = dataObj.getString("trnx_type");
					String transactionRef = dataObj.getString("trnx_ref");

					Intent intent = new Intent();
					// Keys mirror the server field names; amount is stored as a double extra,
					// while the other values are strings.
					intent.putExtra("type", "dynamic_qr");
					intent.putExtra("merchant_alias", merchantAlias);
					intent.putExtra("merchant_name", merchantName);
					intent.putExtra("amount", amount);
					intent.putExtra("trnx_type", transactionType);
					intent.putExtra("trnx_ref", transactionRef);

					setResult(RESULT_OK, intent);
					finish();
					MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
				} else {
					MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
					// Server-side rejection: the message comes from data.errorDescription, and
					// closing the dialog resumes scanning.
					DialogUtils.showErrorWithListener(this, dataObj.getString("errorDescription"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resumeScanner();
						}
					});
				}
			} catch (Exception e) {
				DialogUtils.showErrorWithListener(this, msg, listener);
			}
		} else {
			int code = response.getStatusCode();
			// A 401 goes to the application's unauthorized handler instead of an error dialog, and
			// the scanner is not resumed here.
			if (code == 401) {
				MainApplication.getInstance().handleUnauthorized(this);
			} else {
				try {
					// Non-2xx bodies may carry a "message". If the body is not JSON or lacks the
					// key, the catch falls back to the generic text.
					JSONObject jsonObject = new JSONObject(response.getBody());
					DialogUtils.showErrorWithListener(this, jsonObject.getString("message"), listener);
				} catch (Exception ignored) {
					DialogUtils.showErrorWithListener(this, msg, listener);
				}
			}
		}
	}

	/**
	 * Expects result.data.status; only the exact, case-sensitive string "SUCCESS" is accepted. Any
	 * other status retries the same code as a wallet QR through fetchWallet.
	 */
	private void handleLankaPayQrResponse(ApiResponse response, final String qrCode) {
		progressDialog.dismiss();
		String msg = getString(R.string.ez_cash_service_error);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resumeScanner();
			}
		};

		if (response.isSuccessful()) {
			try {
				JSONObject jsonObject = new JSONObject(response.getBody());
				JSONObject dataObj = jsonObject.getJSONObject("result").getJSONObject("data");
				String status = dataObj.getString("status");

				if (status.equals("SUCCESS")) {
					// Copies the segregation fields into one object, which travels in the result
					// under "SegregationResponse". Every key must be present, or getString/getLong
					// throws and the generic error dialog is shown.
					SegregationData segregationData = new SegregationData();
					segregationData.setMerchantId(dataObj.getString("merchantId"));
					segregationData.setWalletId(dataObj.getLong("walletId"));
					segregationData.setTid(dataObj.getString("tid"));
					segregationData.setMerchantCategoryCode(dataObj.getString("merchantCategoryCode"));
					segregationData.setCurrencyCode(dataObj.getString("currencyCode"));
					segregationData.setMerchantCountry(dataObj.getString("merchantCountry"));
					segregationData.setMerchantName(dataObj.getString("merchantName"));
					segregationData.setMerchantCity(dataObj.getString("merchantCity"));
					segregationData.setMcc(dataObj.getString("mcc"));
					segregationData.setEZCashMerchant(dataObj.getBoolean("eZCashMerchant"));
					segregationData.setTransactionFlow(dataObj.getString("transactionFlow"));
					segregationData.setNetworkType(dataObj.getString("networkType"));
					segregationData.setBankIdentification(dataObj.getString("bankIdentification"));
					// The JSON key is read exactly as segregateLankaQr spells it in the request.
					segregationData.setSubAcquiringIdentification(dataObj.getString("subAcquringIdentification"));

					Intent intent = new Intent();
					intent.putExtra("type", "lanka_pay_qr");
					intent.putExtra("SegregationResponse", segregationData);
					setResult(RESULT_OK, intent);
					finish();
					MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
				} else {
					MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
					// The preloader was dismissed above, and fetchWallet shows it again for the
					// second request.
					fetchWallet(qrCode);
				}
			} catch (Exception e) {
				MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
				e.printStackTrace();
				DialogUtils.showErrorWithListener(this, msg, listener);
			}
		} else {
			MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
			int code = response.getStatusCode();
			if (code == 401) {
				MainApplication.getInstance().handleUnauthorized(this);
			} else {
				DialogUtils.showErrorWithListener(this, msg, listener);
			}
		}
	}

	/**
	 * Only data.status 5 counts as success; any other value shows the server's errorDescription
	 * through the code-aware dialog. qrCode is echoed back in the result as "code".
	 */
	private void handleWalletResponse(final String qrCode, ApiResponse response) {
		progressDialog.dismiss();
		String msg = getString(R.string.ez_cash_service_error);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resumeScanner();
			}
		};

		if (response.isSuccessful()) {
			try {
				JSONObject jsonObject = new JSONObject(response.getBody());
				JSONObject dataObj = jsonObject.getJSONObject("result").getJSONObject("data");
				int status = dataObj.getInt("status");

				if (status == 5) {
					String walletAlias = dataObj.getString("walletAlias");
					final String walletName = dataObj.getString("walletName");
					final String walletType = dataObj.getString("walletType");
					// Defaults to "" when the key is absent or JSON null, so the
					// "notificationNumber" extra is never left unset.
					String notificationNumber = "";
					if (dataObj.has("notificationNumber") && !dataObj.isNull("notificationNumber")) {
						notificationNumber = dataObj.getString("notificationNumber");
					}

					// scan_to_pay accepts any wallet type. send_money requires CUSTOMER and
					// pay_merchant requires AGENT; any other mode accepts any type. For example,
					// mode "pay_merchant" with walletType "customer" is rejected.
					if (!mode.equalsIgnoreCase("scan_to_pay")) {
						if (mode.equalsIgnoreCase("send_money")) {
							if (!walletType.equalsIgnoreCase("CUSTOMER")) {
								DialogUtils.showErrorWithListener(this, getString(R.string.invalid_customer_qr), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										resumeScanner();
									}
								});
								// Returns without finishing, so the activity stays open and the
								// dialog's button resumes the scanner.
								return;
							}
						} else if (mode.equalsIgnoreCase("pay_merchant")) {

							if (!walletType.equalsIgnoreCase("AGENT")) {
								DialogUtils.showErrorWithListener(this, getString(R.string.invalid_agent_qr), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										resumeScanner();
									}
								});
								return;
							}
						}
					}

					MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
					Intent intent = new Intent();
					// The result type is "merchant" for every accepted wallet type, and the caller
					// distinguishes them through the "walletType" extra.
					intent.putExtra("type", "merchant");
					intent.putExtra("code", qrCode);
					intent.putExtra("walletName", walletName);
					intent.putExtra("walletAlias", walletAlias);
					intent.putExtra("walletType", walletType);
					intent.putExtra("notificationNumber", notificationNumber);

					setResult(RESULT_OK, intent);
					finish();
				} else {
					MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
					DialogUtils.showErrorForCodeWithListener(this, status, dataObj.getString("errorDescription"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resumeScanner();
						}
					});
				}
			} catch (Exception e) {
				MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
				e.printStackTrace();
				DialogUtils.showErrorWithListener(this, msg, listener);
			}
		} else {
			MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
			int code = response.getStatusCode();
			if (code == 401) {
				MainApplication.getInstance().handleUnauthorized(this);
			} else {
				DialogUtils.showErrorWithListener(this, msg, listener);
			}
		}
	}

	/**
	 * A successful raffle entry sets no result and does not finish: the success dialog's button
	 * resumes scanning so more codes can be entered.
	 */
	private void handleRaffleDrawResponse(ApiResponse response) {
		progressDialog.dismiss();
		String msg = getString(R.string.ez_cash_service_error);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resumeScanner();
			}
		};

		if (response.isSuccessful()) {
			try {
				JSONObject jsonObject = new JSONObject(response.getBody());
				DialogUtils.showSuccessWithListener(this, jsonObject.getString("message"), listener);
				MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
			} catch (Exception e) {
				MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
				DialogUtils.showErrorWithListener(this, msg, listener);
			}
		} else {
			MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
			int code = response.getStatusCode();
			if (code == 401) {
				MainApplication.getInstance().handleUnauthorized(this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(response.getBody());
					DialogUtils.showErrorWithListener(this, jsonObject.getString("message"), listener);
				} catch (Exception ignored) {
					DialogUtils.showErrorWithListener(this, msg, listener);
				}
			}
		}
	}

	private void applyRaffleDraw(String qrCode) {
		try {
			AppPreferences preferences = new AppPreferences(this);
			// Maps the stored language code to the name the endpoint expects: "si" gives sinhala,
			// "ta" gives tamil, anything else english.
			String language = "english";
			if (preferences.getLanguage().equalsIgnoreCase("si"))
				language = "sinhala";
			else if (preferences.getLanguage().equalsIgnoreCase("ta"))
				language = "tamil";

			final ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/applyRaffleDraw", ApiRequest.HttpMethod.POST);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("qr_code", qrCode);
			jsonObject.put("language", language);
			request.setBody(jsonObject);

			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					handleRaffleDrawResponse(response);

				}
			});

			// Shown just before execute; the response handler dismisses it first on every outcome.
			progressDialog.show();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles codes that begin with DQR. The raw code is sent as qr_code, and
	 * handleDynamicQrResponse turns the reply into a "dynamic_qr" result.
	 */
	private void requestDynaPayment(String qrCode) {
		try {
			final ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/dynapayment/qr/request", ApiRequest.HttpMethod.POST);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("qr_code", qrCode);
			request.setBody(jsonObject);

			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					handleDynamicQrResponse(response);

				}
			});

			progressDialog.show();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached from handleLankaPayQrResponse when segregation does not succeed. Unlike the other
	 * request builders, a failure while building the request shows the fetch-failure dialog so the
	 * user is not left without feedback.
	 */
	private void fetchWallet(final String qrCode) {
		try {
			final ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/customer/payments/qrcode/getwallet", ApiRequest.HttpMethod.POST);
			// Sent only on the wallet and segregation requests, not on the raffle or
			// dynamic-payment requests.
			request.addHeader(new ApiHeader("X-Service", "Middleware"));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("qr_code", qrCode);
			request.setBody(jsonObject);

			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					handleWalletResponse(qrCode, response);
				}
			});

			progressDialog.show();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
			showFetchFailure();
		}
	}

	/**
	 * Handles codes with no pipe and no TV/DQR prefix. The raw text goes as payLoad, and the three
	 * identification fields are sent empty.
	 */
	private void segregateLankaQr(final String qrCode) {
		try {
			final ApiRequest request = new ApiRequest("https://api.wallet.example/api/v3/lanka-qr/segregate-qr", ApiRequest.HttpMethod.POST);
			request.addHeader(new ApiHeader("X-Service", "Middleware"));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("payLoad", qrCode);
			jsonObject.put("networkType", "");
			jsonObject.put("bankIdentification", "");
			jsonObject.put("subAcquringIdentification", "");
			request.setBody(jsonObject);

			ApiTask task = new ApiTask(this, request, new ApiCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					handleLankaPayQrResponse(response, qrCode);
				}
			});

			progressDialog.show();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run after setContentView, because it looks up the preview view. It is called from
	 * onCreate when the camera permission is already held, or from onRequestPermissionsResult once
	 * it is granted.
	 */
	private void startScanner() {
		barcodeView = (DecoratedBarcodeView) findViewById(R.id.cameraPreview);
		barcodeView.decodeContinuous(barcodeCallback);
		barcodeView.setStatusText("");
		resumeScanner();
	}

	private void showFetchFailure() {
		MainApplication.getInstance().trackEvent("Scan QR", "Failed scan");
		DialogUtils.showErrorWithListener(this, getString(R.string.qr_fetch_failed), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Pops the platform fragment back stack before resuming, so a pushed fragment is
				// removed before the next scan.
				getFragmentManager().popBackStack();
				resumeScanner();
			}
		});
	}

	/**
	 * Routing order matters: the TV prefix, then DQR (both case-insensitive), then no pipe for
	 * segregation, then pipe-separated local formats. Example: "SC|TX_CTOB|LOB1|1,000 00" becomes
	 * an sc_bill_payment result with lob "LOB1" and amount "100000". Too few fields throw
	 * ArrayIndexOutOfBoundsException, which the outer catch turns into the fetch-failure dialog.
	 */
	public void handleScan(final String qrCode) {
		try {
			if (qrCode == null || qrCode.length() <= 0) {
				showFetchFailure();
			} else {
				// Checked first, so a code starting with TV goes to the raffle endpoint even if it
				// also contains pipes.
				if (qrCode.toUpperCase().startsWith("TV")) {    //raffle draw scan
					applyRaffleDraw(qrCode);
				} else if (qrCode.toUpperCase().startsWith("DQR")){
					requestDynaPayment(qrCode);
				}else {
					if (!qrCode.contains("|")) {
						segregateLankaQr(qrCode);
					} else {
						// The pipe is escaped because split takes a regex, where a bare | means
						// alternation. split also drops trailing empty fields, so "A|B||" yields
						// only two parts.
						String[] parts = qrCode.split("\\|");

						// Format SC|type|lob|amount. Only type TX_CTOB produces a result; any
						// other type falls through to showFetchFailure.
						if(parts[0].equalsIgnoreCase("SC")){
							String accountType = parts[1];
							String lob = parts[2];
							// Commas and spaces are stripped so the caller receives digits only,
							// for example "2, 500" becomes "2500".
							String amount = parts[3].replace(",", "").replace(" ", "");

							if (accountType.equalsIgnoreCase("TX_CTOB")) {
								Intent intent = new Intent();
								intent.putExtra("type", "sc_bill_payment");
								intent.putExtra("lob", lob);
								intent.putExtra("amount", amount);
								setResult(RESULT_OK, intent);
								finish();
								MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
								return;
							}
							showFetchFailure();
						}else if (parts[0].equalsIgnoreCase("TX_CIMP")) {
							String accountType = parts[1];
							String terminalId = parts[2];
							if (accountType.equalsIgnoreCase("TENAGA")) {
								// An empty directQr sends the result without a "directqr" extra; a
								// non-empty one adds it.
								if (directQr.equals("")) {
									Intent intent = new Intent();
									intent.putExtra("type", accountType);
									intent.putExtra("terminalid", terminalId);
									intent.putExtra("vehicleId", vehicleId);
									intent.putExtra("vehicleType", vehicleType);
									intent.putExtra("vehicleNumber", vehicleNumber);
									setResult(RESULT_OK, intent);
									finish();
									MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
									return;
								} else {
									Intent intent = new Intent();
									intent.putExtra("type", accountType);
									intent.putExtra("terminalid", terminalId);
									intent.putExtra("vehicleId", vehicleId);
									intent.putExtra("vehicleType", vehicleType);
									intent.putExtra("vehicleNumber", vehicleNumber);
									intent.putExtra("directqr", directQr);
									setResult(RESULT_OK, intent);
									finish();
									MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
									return;
								}
							}
							showFetchFailure();
						}else {
							// Format type|lob|account|amount with no leading marker. Only TX_CTOB
							// yields a "bill_payment" result.
							String accountType = parts[0];
							String lob = parts[1];
							String account = parts[2];
							String amount = parts[3].replace(",", "").replace(" ", "");
							if (accountType.equalsIgnoreCase("TX_CTOB")) {
								Intent intent = new Intent();
								intent.putExtra("type", "bill_payment");
								intent.putExtra("lob", lob);
								intent.putExtra("account", account);
								intent.putExtra("amount", amount);
								setResult(RESULT_OK, intent);
								finish();
								MainApplication.getInstance().trackEvent("Scan QR", "Successful scan");
								return;
							}
							showFetchFailure();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			showFetchFailure();
		}

	}

	public void onClick(View v) {

	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Does nothing until startScanner has assigned barcodeView, for example while the permission
	 * prompt is still open.
	 */
	public void resumeScanner() {
		if (barcodeView != null) {
			scanning = true;
			barcodeView.resume();
		}
	}

	/**
	 * Clears scanning after pausing, so onResume will not restart a scanner that a request or
	 * dialog has paused.
	 */
	public void pauseScanner() {
		if (barcodeView != null) {
			barcodeView.pause();
			scanning = false;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscan);

		progressDialog = new PreloaderDialog(this);

		setupToolbar((RelativeLayout) findViewById(R.id.toolbar), getString(R.string.scan_to_pay), R.drawable.ic_scan_to_pay);

		try {
			// Read before the other extras, so a missing extras bundle throws here and the catch
			// below closes the activity.
			mode = getIntent().getExtras().getString("mode");
			if (getIntent()!=null) {
				if (getIntent().getExtras()!=null) {
					vehicleId = getIntent().getExtras().getInt("vehicleId");
					vehicleType = getIntent().getExtras().getString("vehicleType");
					vehicleNumber = getIntent().getExtras().getString("vehicleNumber");
					directQr = getIntent().getExtras().getString("directqr");
				}
			}
			// Request code 54 must match the case handled in onRequestPermissionsResult, which
			// starts the scanner once the user grants access.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 54);
			} else {
				startScanner();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during setup closes the screen without a result, so the caller sees
			// RESULT_CANCELED.
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (scanning) {
			pauseScanner();
			// Restored to true because pauseScanner cleared it; without this, onResume would leave
			// the camera stopped after the app returns to the foreground.
			scanning = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 54: {
				// An empty grantResults array, which occurs when the prompt is interrupted, is
				// treated the same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startScanner();
				} else {
					Toast.makeText(this, getString(R.string.camera_perm_denied_msg), Toast.LENGTH_LONG).show();
					// Finishing without a result leaves the caller with RESULT_CANCELED after the
					// toast explains the missing permission.
					finish();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics are logged on every resume, not just on first creation, so each return to the
		// screen counts as a view.
		AppEventsLogger.newLogger(this).logEvent(QRScanActivity.class.getSimpleName());
		MainApplication.getInstance().trackScreen(QRScanActivity.class.getSimpleName());
		// Restarts only if scanning was on at pause time, so a scanner paused for a request or an
		// open dialog stays paused.
		if (scanning) {
			resumeScanner();
		}
	}


}
