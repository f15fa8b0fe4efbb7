/*
 * Settings screen of the player. It shows the version, player name, id, user email and server
 * address, and it saves each toggle or spinner choice at once through Configuracao or the default
 * SharedPreferences. The choices cover start on boot, auto reboot (kept on only with root
 * permission), returning to the player, screen orientation and the RSS refresh interval. While the
 * screen is alive, it shows pending downloads from counts that MediaDownload sends to a handler.
 * Logging out first asks the server to remove the player, then clears the license and opens
 * InitialScreenActivity.
 */
package br.com.landania.player.View;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.MediaDownload;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Model.Resultado;
import br.com.landania.player.R;

import com.chrisplus.rootmanager.RootManager;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class ConfigActivity extends Activity {

    /**
     * Counts calls to the orientation spinner's listener. The first call is the one fired when the
     * spinner is laid out with its restored selection, and it is skipped so that only later picks
     * warn, apply and save.
     */
    int check = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        //muda versao
        TextView txtVersao = findViewById(R.id.txtVersao);
        // The version shown is fixed text here, not read from the installed package.
        txtVersao.setText("5.4.0.16");

        TextView txtNomePlayer = findViewById(R.id.txtNomePlayer);
        txtNomePlayer.setText(Configuracao.checkNomePlayer(getApplicationContext()));

        TextView txtIdPlayer = findViewById(R.id.txtIdPlayer);
        txtIdPlayer.setText(Configuracao.checkUserDisplayId(getApplicationContext()));

        TextView txtNomeUser = findViewById(R.id.txtUsuario);
        txtNomeUser.setText(Configuracao.checkUserEmail(getApplicationContext()));

        TextView txtServer = findViewById(R.id.txtServer);
        txtServer.setText(Configuracao.loadServerAddress(getApplicationContext()));

        //sair
        Button btSair = findViewById(R.id.btSair);
        // The logout request runs asynchronously. apagaPlayerDoServidor keeps this button disabled
        // until a reply or failure arrives.
        btSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    //apagar o player do banco de dados do servidor
                    apagaPlayerDoServidor();
                } catch (Exception e) {
                    new ErrorManager(e);
                    e.printStackTrace();
                }
            }
        });

        // muda inicializar com boot
        final CheckBox cbBoot = findViewById(R.id.cbBoot);
        //instancia o valor salvo nas configurações
        cbBoot.setChecked(Configuracao.checkStartOnBoot(this));
        cbBoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuracao.setStartOnBoot(getApplicationContext(), cbBoot.isChecked());
            }
        });

        // muda opção de reiniciar o dispositivo automaticamente (requer ROOT)
        final CheckBox cbReboot = findViewById(R.id.cbReboot);
        cbReboot.setChecked(Configuracao.checkAutoReboot(this));

        cbReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is saved as true only when the device is rooted and permission is
                // granted. In every other case the box is unchecked again and nothing is stored.
                if (cbReboot.isChecked()){
                    //liga o cara
                    if (RootManager.getInstance().hasRooted()) {
                        if (RootManager.getInstance().obtainPermission()) {
                            Configuracao.setAutoReboot(getApplicationContext(), true);
                        } else {
                            cbReboot.setChecked(false);
                            Toast.makeText(getApplicationContext(), "Você negou a permissão.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Unchecks the box, since the setting stays off without root.
                        cbReboot.setChecked(false);
                        Toast.makeText(getApplicationContext(), "Este dispositivo não possui ROOT liberado.", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    //desliga o cara sem perguntar nada
                    Configuracao.setAutoReboot(getApplicationContext(), false);
                }
            }
        });


        // downloads
        final TextView txtDownloads = findViewById(R.id.txtDownloads);
        // The count appears only when a download list exists and is not empty. Otherwise the text
        // keeps its layout default. Pending is the list size minus MediaDownload.downloads, so 10
        // queued and 4 done show 6.
        if(MediaControl.DownloadList!=null && MediaControl.DownloadList.size()>0){
            int downloads = MediaControl.DownloadList.size() - MediaDownload.downloads;
            txtDownloads.setText(downloads + "");
            // Created on the UI thread in onCreate, so handleMessage runs there and may update
            // txtDownloads. Each message carries the finished count under the key downloaded. A
            // remaining count of zero or less shows Nenhum.
            Handler receiveDownload = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int downloaded = msg.getData().getInt("downloaded");
                    int downloads = MediaControl.DownloadList.size() - downloaded;
                    if (downloads > 0)
                        txtDownloads.setText("" + downloads);
                    else
                        txtDownloads.setText("Nenhum");
                }
            };

            // The handler is held globally by MediaDownload. onDestroy sets it back to null so
            // messages stop reaching this screen's views.
            MediaDownload.setHandlerDownload(receiveDownload);
        }

        // muda opção voltar-se ao player ao clicar no botão voltar
        final CheckBox cbBack = findViewById(R.id.cbBack);
        //instancia o valor salvo nas configurações
        cbBack.setChecked(Configuracao.checkVoltarPlayer(getApplicationContext()));
        cbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuracao.setVoltarplayer(getApplicationContext(), cbBack.isChecked());
            }
        });

        Spinner dropdown = findViewById(R.id.spinner);
        String[] items = new String[]{getString(R.string.landscap), getString(R.string.portrait),getString(R.string.reverse_landscap),getString(R.string.reverse_portrait)};
        // Must stay index-aligned with items.
        final int[] values = new int[]{ ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, items);
        dropdown.setAdapter(adapter);
        // Reads the saved orientation, defaulting to landscape, and copies it into the shared
        // Configuracao.Orientacao before selecting the matching row. A stored value outside the
        // four cases leaves the spinner on its first row.
        Configuracao.Orientacao = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt(getString(R.string.orientacao_pref), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        switch (Configuracao.Orientacao){
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                dropdown.setSelection(0);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                dropdown.setSelection(1);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                dropdown.setSelection(2);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                dropdown.setSelection(3);
                break;
        }
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            String mensagemAviso = "ATENÇÃO: Seu dispositivo deve suportar a rotação de tela e a mesma deve estar ativada!";
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                check++;
                // Example: opening the screen fires once, giving check 1, which is ignored. The
                // user's first pick raises check to 2 and is applied.
                if (check > 1) {
                    Toast.makeText(getApplicationContext(), mensagemAviso, Toast.LENGTH_LONG).show();
                    // The previous orientation is kept so that a failure while applying can
                    // restore it and save it again.
                    int orientacaoAnterior = Configuracao.Orientacao;
                    try {
                        Configuracao.Orientacao = values[position];
                        setRequestedOrientation(values[position]);
                        salvarConfigurações();
                    }catch (Exception ex){
                        Configuracao.Orientacao = orientacaoAnterior;
                        salvarConfigurações();
                        new ErrorManager(ex);
                    }
                }
            }
            // Shows the same warning when the selection is cleared.
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(),mensagemAviso,Toast.LENGTH_LONG).show();
            }
        });

        // That spinner's listener has no first-call guard, so its layout-time callback saves the
        // interval that is shown.
        setupListTempoAtualizarRss();

    }

    @Override
    protected void onDestroy() {
        // The download handler updates this screen's views, so it goes with the screen.
        MediaDownload.setHandlerDownload(null);
        super.onDestroy();
    }


    /**
     * Writes only the orientation. commit() writes synchronously on the calling thread.
     */
    public void salvarConfigurações() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(getString(R.string.orientacao_pref), Configuracao.Orientacao);
        editor.commit();
    }

    /**
     * Posts displayid and usuario to mws.php?deslogar on Configuracao.serverAddress. The button is
     * disabled before sending and enabled again in both callbacks. The local logout happens only
     * after a reply that Gson parses with resultado set to true.
     */
    public void apagaPlayerDoServidor() {
        final String SERVER_ADDRESS = Configuracao.serverAddress;


        final String url = SERVER_ADDRESS + "/mws.php?deslogar";
        //Chama serviço web
        RequestParams params = new RequestParams();
        try {
            final Button btSair = findViewById(R.id.btSair);
            btSair.setEnabled(false);
            params.put("displayid", Configuracao.displayId);
            params.put("usuario", Configuracao.getUserEmail());

            AsyncHttpClient client = new AsyncHttpClient();

            Log.d("log_acessando", url);
            // The response handler is created on the UI thread, so its callbacks run there and can
            // change the button and show toasts.
            client.post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    //em caso de erro exibe um alerta para o usuario saber que a configuração falhou
                    try {
                        Log.d("sairPlayer ", "Error: " + responseString);
                        // On a failure the player stays logged in, and the user can press the
                        // button again.
                        Toast.makeText(getApplicationContext(), "Verifique a conexão com a internet e tente novamente ", Toast.LENGTH_LONG).show();
                        btSair.setEnabled(true);
                    } catch (Exception e) {
                        new ErrorManager(e);
                        e.printStackTrace();
                    }
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        btSair.setEnabled(true);
                        // A reply that is empty or not valid JSON ends in the catch below, and the
                        // player stays logged in.
                        Resultado resultado = new Gson().fromJson(responseString, Resultado.class);
                        Log.d("sairPlayer ", "Sucesso " + resultado.toString());
                        // The license is cleared, login opened and this screen closed only when the
                        // server reports success.
                        if (resultado.getResultado()) {
                            //saio do player despues que tiver sucesso no apagamento
                            Configuracao.setLicenciado(getBaseContext(), false);
                            // vai para a tela inicial (login)
                            startActivity(new Intent(getBaseContext(), InitialScreenActivity.class));
                            finish();
                        }
                    }catch(Exception ex){
                        new ErrorManager(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            new ErrorManager(e);
            e.printStackTrace();
        }
    }

    /**
     * Clears the license and opens the login screen without contacting the server.
     */
    public void sairLocal(){
        Configuracao.setLicenciado(getBaseContext(), false);
        // vai para a tela inicial (login)
        startActivity(new Intent(getBaseContext(), InitialScreenActivity.class));
        finish();
    }

    /**
     * Labels and values are parallel lists, with values in seconds. For example, "a cada 3 Horas"
     * stores 60*60*3 = 10800.
     */
    public void setupListTempoAtualizarRss(){
        Spinner dropdown = findViewById(R.id.listaTempoAtualizarRSS);

        //populando horas
        final ArrayList<String> items = new ArrayList<String>();
        final ArrayList<Integer> values = new ArrayList<Integer>();
        items.add("a cada 1 Hora"); values.add(60*60);
        items.add("a cada 2 Horas"); values.add(60*60*2);
        items.add("a cada 3 Horas"); values.add(60*60*3);
        items.add("a cada 4 Horas"); values.add(60*60*4);
        items.add("a cada 5 Horas"); values.add(60*60*5);
        items.add("a cada 10 Horas"); values.add(60*60*10);
        items.add("a cada 15 Horas"); values.add(60*60*15);
        items.add("a cada 20 Horas"); values.add(60*60*20);
        items.add("a cada 24 Horas"); values.add(60*60*24);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        dropdown.setAdapter(adapter);
        int opcaoSelecionada = Configuracao.getTempoAtualizarRss(getBaseContext());
        // A stored interval not in the list maps to index 0, so the spinner shows one hour. The
        // layout-time callback then saves 3600 over the stored value.
        int indexOpcaoSelecionada = getArrayIndex(values, opcaoSelecionada);

        dropdown.setSelection(indexOpcaoSelecionada);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    Configuracao.setTempoAtualizarRss(getApplicationContext(),values.get(position));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If saving the chosen value throws, the interval falls back to three hours
                    // (10800 seconds).
                    Configuracao.setTempoAtualizarRss(getApplicationContext(),60*60*3);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Returns the first index whose value matches, or 0 when none does, so a miss looks the same
     * as a match on the first entry.
     */
    public int getArrayIndex(ArrayList<Integer> arr, int value) {

        int k = 0;
        for(int i=0;i<arr.size();i++){

            // Because value is an int, the Integer is unboxed and the numbers are compared, not
            // the references. A null element would throw here.
            if(arr.get(i) == value){
                k = i;
                break;
            }
        }
        return k;
    }




}
