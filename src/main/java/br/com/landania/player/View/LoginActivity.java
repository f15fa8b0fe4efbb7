/*
 * Login screen that registers this device as a player with a remote server. A button click opens
 * getName, which saves a player name and calls getmanagerAddress. That method looks up the manager
 * server for the typed login, stores it in Configuracao.serverAddress, and then calls
 * realizaLogin. realizaLogin posts the credentials and device identifiers to that address. On
 * success it saves the returned display id, the e-mail and a licensed flag, then iniciaPlayer
 * opens MainActivity. realizaLogin must run after getmanagerAddress has set the address, and every
 * request path swaps btEntrar and pbLoading through the same three view fields.
 */
package br.com.landania.player.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.Util.ConnectionManager;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.Model.Resultado;
import br.com.landania.player.R;

import com.chrisplus.rootmanager.RootManager;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends Activity {

	/**
	 * btEntrar and pbLoading swap visibility while a request is pending; failure and error paths
	 * show the button again and hide the spinner.
	 */
	Button btEntrar;
	TextView txtErrorMsg;
	ProgressBar pbLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		btEntrar = findViewById(R.id.btEntrar);
		txtErrorMsg = findViewById(R.id.txtErrorMsg);
		pbLoading = findViewById(R.id.pbLoading);
		// Captured here because inside the anonymous listener, this refers to the listener, not
		// the activity.
		final Context activity = LoginActivity.this;
		btEntrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				getName(activity);
			}
		});
		// Only warns; the button stays usable, and getmanagerAddress checks connectivity again
		// before sending anything.
		if (!Util.isConnectedInternet(getBaseContext()))
			showErrorMessage("Verifique a conexão com a internet");

	}

	public void alertaRoot() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Atenção");
		builder.setMessage(
				"O seu aparelho possui o root desbloqueado, é importante permitir ao acesso do Player Landania para liberar todas as funções.");
		builder.setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The outcome of the root request decides the stored auto-reboot flag: a refusal
				// or failure stores false, the same as the negative button.
				if (RootManager.getInstance().obtainPermission()) {
					Configuracao.setAutoReboot(getApplicationContext(), true);
				} else {
					Configuracao.setAutoReboot(getApplicationContext(), false);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Não permitir", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Configuracao.setAutoReboot(getApplicationContext(), false);
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void alertaSemRoot() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Atenção");
		builder.setMessage(
				"O seu aparelho não possui o root desbloqueado, sem o acesso de root o seu aparelho não pode ser reiniciado para limpar a memória.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// iniciaPlayer finishes this activity, so the dialog is dismissed after the
				// activity has already been asked to close.
				iniciaPlayer();
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads Configuracao.serverAddress, so it is meant to run after getmanagerAddress has stored
	 * the manager address; the exception comes from encoding the player name, which happens
	 * outside the try block.
	 */
	public void realizaLogin() throws UnsupportedEncodingException {
		btEntrar.setVisibility(View.GONE);
		pbLoading.setVisibility(View.VISIBLE);

		AsyncHttpClient client = new AsyncHttpClient();
		final EditText email = findViewById(R.id.txtEmail);
		EditText senha = findViewById(R.id.txtSenha);

		// These identifiers are appended to the query as they are; only the player name is
		// URL-encoded.
		String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String macAddress = ConnectionManager.getEnderecoMac();
		String clientVersion = "5.4.0.16";
		int clientCode = 123;
		String deviceOs = "" + Build.VERSION.SDK_INT;
		String serialNumber = Util.getSerialNumber();

		// URLEncoder turns a name such as "Player X" into "Player+X" so spaces cannot break the
		// query string.
		String playerName = URLEncoder.encode(Configuracao.checkNomePlayer(getApplicationContext()), "utf-8");
		
		try {
			String endereco = Configuracao.serverAddress + "/mws.php?entrar"
			+ "&androidid=" + androidID + "&macaddress=" + macAddress + "&clientversion=" + clientVersion + "&clientcode="
			+ clientCode + "&androidversion=" + deviceOs + "&playername=" + playerName + "&serialNumber="
			+ serialNumber;

			// The e-mail and password go in the request body, out of the address and its logs
			RequestParams params = new RequestParams();
			params.put("email", email.getText().toString());
			params.put("senha", senha.getText().toString());
			// Logs only the base address, leaving the device parameters out of the log.
			Log.d("acessando", Configuracao.serverAddress + "/mws.php?entrar");

			client.post(endereco, params, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Shows the raw response body as the error text and brings the button back so
					// the user can retry.
					txtErrorMsg.setVisibility(View.VISIBLE);
					txtErrorMsg.setText(responseString);

					btEntrar.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					try {
						Log.d("recebido", responseString);

						Gson gson = new Gson();

						// Resultado carries a success flag, and its message holds either the
						// player's display id on success or the server's error text.
						Resultado resultado = gson.fromJson(responseString, Resultado.class);

						if (resultado.getResultado()) {
							Log.d("player_número", resultado.getMensagem());

							// The persisted id, e-mail and licensed flag are what mark this device
							// as logged in once MainActivity starts.
							Configuracao.setUserDisplayId(getApplicationContext(), resultado.getMensagem());
							Configuracao.setUserEmail(getApplicationContext(), "" + email.getText());
							Configuracao.setLicenciado(getApplicationContext(), true);

							iniciaPlayer();
	
						} else {
							txtErrorMsg.setVisibility(View.VISIBLE);
							txtErrorMsg.setText(resultado.getMensagem());
							btEntrar.setVisibility(View.VISIBLE);
							pbLoading.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// An empty or unreadable reply is shown as an error, not a crash
						new ErrorManager(e);
						showErrorMessage("Resposta inválida do servidor");
					}

				}
			});
		} catch (Exception e) {
			// Failures while building the request are reported to ErrorManager.
			new ErrorManager(e);
			e.printStackTrace();
		}

	}

	public void showErrorMessage(String mensagem) {
		txtErrorMsg.setVisibility(View.VISIBLE);
		txtErrorMsg.setText(mensagem);

		btEntrar.setVisibility(View.VISIBLE);
		pbLoading.setVisibility(View.GONE);
	}

	/**
	 * sucesso is a one-element array so the anonymous callback can write to a variable that the
	 * enclosing method declares final.
	 */
	public boolean getmanagerAddress() throws UnsupportedEncodingException {

		AsyncHttpClient client = new AsyncHttpClient();
		final boolean[] sucesso = {false};
		EditText email = findViewById(R.id.txtEmail);
		String userLogin = email.getText().toString();

		if (!Util.isConnectedInternet(getBaseContext()))
			showErrorMessage("Verifique a conexão com a internet");
		else {
			// An empty login is rejected before any request, e.g. a blank e-mail field shows
			// "Informe o usuário".
			if (userLogin.equals(""))
				showErrorMessage("Informe o usuário");
			else {
				try {
					String endereco = Configuracao.databaseUsersAddress + "/entrar/ws.php?getManagerAddress&login="
							+ URLEncoder.encode(userLogin, "utf-8");

					Log.d("acessando", endereco);

					client.get(endereco, new TextHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString,
								Throwable throwable) {
							txtErrorMsg.setVisibility(View.VISIBLE);
							txtErrorMsg.setText(responseString);

							btEntrar.setVisibility(View.VISIBLE);
							pbLoading.setVisibility(View.GONE);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							try {
								Log.d("recebido", responseString);

								Gson gson = new Gson();

								Resultado resultado = gson.fromJson(responseString, Resultado.class);

								if (resultado.getResultado()) {

									String urlGerenciador = resultado.getMensagem();

									Log.d("URL_GERENCIADOR ", urlGerenciador);

									// Sets both the static field, which realizaLogin reads right
									// after, and the stored setting that persists beyond this
									// process.
									Configuracao.serverAddress = urlGerenciador;
									Configuracao.setServerAddress(getApplicationContext(), "" + urlGerenciador);
									sucesso[0] = true;

									try {
										// The login call is chained here so it only starts once
										// the manager address is known.
										realizaLogin();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}

								} else {
									txtErrorMsg.setVisibility(View.VISIBLE);
									txtErrorMsg.setText(resultado.getMensagem());
									btEntrar.setVisibility(View.VISIBLE);
									pbLoading.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
								new ErrorManager(e);
								showErrorMessage("Resposta inválida do servidor");
							}
						}
					});
				} catch (Exception e) {
					new ErrorManager(e);
					e.printStackTrace();
				}
			}
		}

        return sucesso[0];
    }

	public void iniciaPlayer() {

		// finish removes the login screen, so pressing back from MainActivity does not return
		// here.
		Intent Main = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(Main);
		finish();
	}

	/**
	 * Prefills "Player " plus the device model with the cursor at the end; the trimmed name is
	 * saved before the manager lookup starts. With no negative button, dismissing the dialog by
	 * cancelling it starts no request.
	 */
	public void getName(final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Novo Player");
		alert.setMessage("Defina um nome para este aparelho");
		final EditText input = new EditText(context);
		input.setText("Player " + Build.MODEL);
		input.setSelection(input.getText().toString().length());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String playername = input.getText().toString().trim();
				Configuracao.setNomePlayer(context, playername);
				try {
					getmanagerAddress();
				} catch (UnsupportedEncodingException e) {
					new ErrorManager(e);
					e.printStackTrace();
				}

			}
		});

		alert.show();
	}

	/**
	 * Reads the whole file in chunks of up to 1024 chars and joins them; the initial capacity of
	 * 1000 only sizes the buffer and does not limit the result.
	 */
	public static String loadFileAsString(String filePath) throws IOException {
		StringBuffer data = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			data.append(readData);
		}
		reader.close();
		return data.toString();
	}
}
