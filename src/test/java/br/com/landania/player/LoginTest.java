/*
 * Robolectric tests of LoginActivity against a local HTTP server. Entering a user, a password and
 * a player name either stores the device and opens MainActivity, or shows a reason in txtErrorMsg
 * and leaves the Entrar button usable. enter drives the form and the name dialog, and error idles
 * the looper until the expected message appears. The refused cases reuse one activity to show that
 * retrying works, and they change shared state in order: the users address is first pointed at a
 * server that answers with an empty body, then the active network is removed.
 */
package br.com.landania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.View.LoginActivity;
import br.com.landania.player.View.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

    /** Types the user and password, taps Entrar and confirms the name dialog with the given name. */
    private void enter(LoginActivity a, String user, String password, String name) {
        ((EditText) a.findViewById(R.id.txtEmail)).setText(user);
        ((EditText) a.findViewById(R.id.txtSenha)).setText(password);
        // Tapping Entrar opens the name dialog. The newest AlertDialog is taken as that dialog,
        // and its view is cast to the EditText that receives the name.
        a.findViewById(R.id.btEntrar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // Confirming the dialog is what sends the login.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void error(LoginActivity a, String expected) throws Exception {
        TextView msg = a.findViewById(R.id.txtErrorMsg);
        // Idles for up to 10 s until the message matches exactly. The Entrar button must then be
        // visible again so the user can retry.
        idleUntil(() -> expected.equals(msg.getText().toString()), 10000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btEntrar).getVisibility());
    }

    @Test
    public void loginStoresTheDeviceAndOpensThePlayer() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(a, "loja@exemplo.com", "senha123", "Caixa 1");
        // The activity finishes only after the login reply is handled, so the stored values are
        // checked after that point.
        idleUntil(a::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", Configuracao.checkUserDisplayId(app));
        assertEquals("loja@exemplo.com", Configuracao.checkUserEmail(app));
        // The stored server address is the one this test's server returned in its reply.
        assertEquals(server.getAddress(), Configuracao.loadServerAddress(app));
        assertEquals("Caixa 1", prefs().getString(app.getString(R.string.pref_nome_player), null));
        assertTrue(Configuracao.checkLicenciado(app));
        // Takes the first logged request line for the entrar call. It must be a POST, and its
        // request path must not contain the password field name.
        String entrar = requests().lines().filter(l -> l.contains("?entrar")).findFirst().get();
        assertTrue(entrar, entrar.startsWith("POST ") && !entrar.split(" ")[1].contains("senha"));
    }

    @Test
    public void refusedLoginsSayWhyAndLetTheUserTryAgain() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty user, an unknown user and a wrong password must each produce their own message.
        enter(a, "", "", "Caixa 1");
        error(a, "Informe o usuário");
        enter(a, "outra@exemplo.com", "senha123", "Caixa 1");
        error(a, "Usuário não encontrado");
        enter(a, "loja@exemplo.com", "errada", "Caixa 1");
        error(a, "Usuário ou senha inválidos");

        // a manager that answers with an empty body
        HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Binding to port 0 lets the system choose a free port; the address is built from the port
        // actually bound.
        String address = "http://127.0.0.1:" + blank.getAddress().getPort();
        blank.createContext("/", x -> {
            // Only /entrar answers with a body. It reports success and names this server in
            // mensagem, so every later call lands here and receives nothing.
            byte[] body = x.getRequestURI().getPath().startsWith("/entrar")
                    ? ("{\"resultado\":true,\"mensagem\":\"" + address + "\"}").getBytes() : new byte[0];
            // A length of -1 tells HttpServer to send no response body. The app must report that
            // empty reply as an invalid server response.
            x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        blank.start();
        // Points the login at the blank server. The finally block stops that server even if the
        // assertion fails.
        Configuracao.databaseUsersAddress = address;
        try {
            enter(a, "loja@exemplo.com", "senha123", "Caixa 1");
            error(a, "Resposta inválida do servidor");
        } finally {
            blank.stop(0);
        }

        // With no active network, the refusal appears both on a new attempt and as soon as a fresh
        // LoginActivity is created.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        enter(a, "loja@exemplo.com", "senha123", "Caixa 1");
        error(a, "Verifique a conexão com a internet");
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        error(offline, "Verifique a conexão com a internet");

        // None of the refusals may license the device, finish the activity or start another
        // activity.
        assertFalse(Configuracao.checkLicenciado(app));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
