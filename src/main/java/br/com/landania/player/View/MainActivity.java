/*
 * Drives a full-screen signage player: it loads saved settings, turns a scheduled layout into
 * region views, and starts one Player per region that has media. onStart starts the timers and a
 * one-shot alarm. The alarm's broadcast reaches LayoutBroadCastReceiver, which is given
 * handlerLayout. That handler loads new schedules, starts downloads and playback, and then sets
 * the alarm again. Static fields (layout, players, regionsView, vContent, isplaying) hold the
 * playback state, so static methods such as PlayLayout and restartPlaylist can rebuild the screen
 * without the activity instance. onStop hands over to BackToPlayerService, closes the websocket
 * and ends the process.
 */
package br.com.landania.player.View;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.landania.player.Control.Broadcast.LayoutBroadCastReceiver;
import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Control.MediaDownload;
import br.com.landania.player.Control.MyExceptionHandler;
import br.com.landania.player.Control.Player;
import br.com.landania.player.Control.Servers.VideowallServer;
import br.com.landania.player.Control.Services.BackToPlayerService;
import br.com.landania.player.Control.Services.RebootService;
import br.com.landania.player.Control.Tasks.NotifyVideowallHostsTask;
import br.com.landania.player.Control.UpdateControl;
import br.com.landania.player.Control.Util.ErrorManager;
import br.com.landania.player.Control.Util.FileManager;
import br.com.landania.player.Control.Util.Util;
import br.com.landania.player.Control.WatchScreen;
import br.com.landania.player.Control.WebSocketManager;
import br.com.landania.player.Model.Layout;
import br.com.landania.player.Model.Media;
import br.com.landania.player.Model.Region;
import br.com.landania.player.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity {

	/**
	 * Filled by PlayLayout with one RegionView per non-null region, and passed to WatchScreen when
	 * the screen is sent.
	 */
	public static ArrayList<RegionView> regionsView;
	/**
	 * One Player per region that has media. restartPlaylist stops each of them before reloading,
	 * and runStart replaces the whole list.
	 */
	public static ArrayList<Player> players;
	public ArrayList<Layout> layoutList;

	/**
	 * Static so that static PlayLayout can clear and refill it. onCreate sets it again from each
	 * new content view.
	 */
	public static RelativeLayout vContent;
	public ImageView imgView;
	public static Layout layout;

	/**
	 * Created in onCreate on the UI thread. It runs both the bar-hiding runnable and the delayed
	 * hide of the config button in mostraBotaoConfig.
	 */
	Handler handlerEscondeBarras;
	Runnable runnableEscondeBarras;
	static Button btConfig;

	/**
	 * Ratio of screen width in pixels to layout width, set in PlayLayout. For example, a 1920 px
	 * screen and a layout width of "1280" give 1.5.
	 */
	public  static double constante = 0;

	/**
	 * Checked before each startPlaying call. PlayLayout sets it back to false when there is no
	 * valid schedule, so a later poll can start playback again.
	 */
	private static boolean isplaying = false;

	public  static WebSocketManager websocket;

	/**
	 * Static, so within one process the local-schedule load in getPlayerCheckNewContentHandler
	 * runs only once. onStop ends the process, so the next launch starts from true again.
	 */
	public static boolean firstTime = true;

	private final String TAG = "MainActivity";

	public static boolean isStartedVideoWallServer = false;

	public static int totalReconexoesWebsocket = 0;

	/**
	 * Static, yet isVisualizandoTela and setVisualizandoTela reach it through this, so every
	 * instance shares the value. It is true from the moment a screen send is scheduled.
	 */
	public static boolean visualizandoTela = false;
	public static boolean screenshotSolicitadoPeloUsuario = false;
	CountDownTimer timerAcessoRemoto;
	CountDownTimer timer;
	CountDownTimer timerLogErro;
	CountDownTimer timerHoraSistema;
	long upTime;
	CountDownTimer timerWebsocketConnect;
	CountDownTimer timerCheckVideoWallServer;
	View.OnTouchListener closeAll;
	public final static int TEMPO_ESCONDER_BARRAS = (1000 * 5); // ms

	/**
	 * Base context captured in carregaConfiguracoes. Static notificaOutrosPlayersVideowall uses it
	 * because it has no activity.
	 */
	public  static Context context;
	/**
	 * Reads the system-wide display metrics, which need no Context, so static code such as
	 * PlayLayout can call it.
	 */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;

	}
	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Loads saved settings into Configuracao's static fields. It runs in onCreate, onStop and
	 * onPostResume, so each resume picks up the values saved by ConfigActivity.
	 */
	public void carregaConfiguracoes() {

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// An empty address is stored when none has been saved yet.
		Configuracao.serverAddress = sharedPref.getString("serverAddress", "");

		// Landscape is the default orientation when none was saved.
		Configuracao.Orientacao = sharedPref.getInt(
				getString(R.string.orientacao_pref), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		context = getBaseContext();

		// The display size loads on a separate thread, so code that runs right after this method
		// may still see the earlier values.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.loadDisplaySize(getBaseContext());
			}
		}).start();


		// These getters are called for their effect on Configuracao fields, as the log of
		// INTERVALO_ATUALIZAR_RSS just below shows. Their return values are not used.
		Configuracao.getRelatorioIndex(getBaseContext());
		Configuracao.getTempoAtualizarRss(getBaseContext());
		Log.d("TEMPO_RSS", "" + Configuracao.INTERVALO_ATUALIZAR_RSS);
		Configuracao.getLastRebootTime(getBaseContext());
		Configuracao.getTempoReiniciarPlayer(getBaseContext());
		Configuracao.IP_LOCAL = Util.getLocalIPAddress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Installed before super.onCreate, so exceptions thrown during the rest of setup also go
		// to MyExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(MainActivity.this,MainActivity.class));
		super.onCreate(savedInstanceState);
		Log.d("MainActivity", "onCreate");
		// Settings must be in Configuracao before the handler and services below read them.
		carregaConfiguracoes();

		handlerEscondeBarras = new Handler();

		// Android requires requestWindowFeature to come before setContentView and throws
		// otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		imgView = findViewById(R.id.imgView);
		btConfig = findViewById(R.id.btConfig);
		btConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this.getApplicationContext(), ConfigActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		vContent = findViewById(R.id.content);
		runnableEscondeBarras = new Runnable() {

			@Override
			public void run() {
				escondeBarras();

			}
		};

		// Any touch on the window shows the config button. Returning false lets the touch go on to
		// other views. The touch does not schedule a hide, so the button stays visible until
		// escondeBarras or mostraBotaoConfig's delayed hide runs.
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				btConfig.setVisibility(View.VISIBLE);
				return false;
			}
		});
		// The bars are hidden once, 5000 ms after creation. Nothing here posts the runnable again.
		handlerEscondeBarras.postDelayed(runnableEscondeBarras,TEMPO_ESCONDER_BARRAS);

		Configuracao.autoReboot = true;
		startRebootService();

		// Starts as an empty list, so restartPlaylist and PlayLayout can iterate or clear it
		// before anything has played.
		players = new ArrayList<>();

	}


	/**
	 * Without an immersive flag, Android clears SYSTEM_UI_FLAG_HIDE_NAVIGATION on the next user
	 * interaction, so the bars come back after a touch.
	 */
	public void escondeBarras() {

		View decorView = getWindow().getDecorView();
		final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
				| View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		decorView.setSystemUiVisibility(uiOptions);
		btConfig.setVisibility(View.GONE);
	}

	/**
	 * The new thread only posts back to the UI thread, so checkUpdate itself runs on the main
	 * thread. The catch covers the posting and not the update check. The other start… and check…
	 * helpers below use the same pattern.
	 */
	private void runThreadUpdateApk() {

		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							UpdateControl updateControl = new UpdateControl();
							updateControl.checkUpdate(getBaseContext());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Stops BackToPlayerService, then starts the update check, the layout alarm and the repeating
	 * timers. The timers don't pile up across cycles, because onStop ends the process.
	 */
	protected void onStart() {
		super.onStart();
		stopBackToPlayerService();
		runThreadUpdateApk();

		startLayoutService(); //Timer para sincroniza com o servidor

		startSendErrorLogService();
		runThreadWebsocketConnection();
		startLogService();
		startCheckRemoteAccessPlayer();

	}

	/**
	 * System.exit(0) ends the process, so onDestroy and any later callbacks are not reached after
	 * a stop. All static state starts fresh on the next launch.
	 */
	protected void onStop() {
		super.onStop();
		Log.d("MainActivity", "onStop");
		carregaConfiguracoes();

		// The static flag is set before the service is started, so the service sees it when it
		// handles the intent.
		BackToPlayerService.setStart(true);
		startBackToPlayerService();
		fechaConexaoWebsocket();

		finish();
		System.exit(0);
	}

	protected void onResume() {
		super.onResume();
		Log.d("MainActivity", "onResume");
		// Uses the Orientacao loaded in onCreate or in the last onStop.
		changeOrientationIfNeeded();
	}

	/**
	 * setRequestedOrientation is called only when the value differs, because changing the
	 * requested orientation can recreate the activity.
	 */
	public void changeOrientationIfNeeded() {
		try {
			if (getRequestedOrientation() != Configuracao.Orientacao) {
				setRequestedOrientation(Configuracao.Orientacao);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the orientation falls back to landscape.
			Configuracao.Orientacao = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(Configuracao.Orientacao);
		}
	}

	/**
	 * Reloads settings and shows the config button on every resume.
	 */
	protected void onPostResume() {
		super.onPostResume();
		Log.d("MainActivity","onPostResume");
		carregaConfiguracoes();
		mostraBotaoConfig();


		if (isVideoWall()) {

		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	protected void onDestroy() {
		startBackToPlayerService();
		super.onDestroy();
	}

	/**
	 * Shows the button at once and hides it 6000 ms later, using handlerEscondeBarras.
	 */
	private void mostraBotaoConfig() {
		Log.d("Config", "Escondendo botao config em 10 segundos");

		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							btConfig.setVisibility(View.VISIBLE);
							handlerEscondeBarras.postDelayed(new Runnable() {
								public void run() {
									btConfig.setVisibility(View.GONE);
								}
							}, 6000);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The CountDownTimer serves only as a 50 000 ms delay, and its ticks do nothing. It is built
	 * inside runOnUiThread because a CountDownTimer posts to the Looper of the thread that creates
	 * it.
	 */
	public void startRebootService() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("RebootService", "Iniciando serviço de reinciar");
					int delayIniciarRebootService = 50 * 1000;
					new CountDownTimer(delayIniciarRebootService, 1000) {
						public void onTick(long millisUntilFinished) {

						}

						public void onFinish() {
							Intent in = new Intent(getBaseContext(), RebootService.class);
							startService(in);
						}
					}.start();

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delay in seconds for the next layout alarm. The first call reads 0 and fires immediately;
	 * every later call reads INTERVALO_PADRAO_BUSCA_LAYOUT, so the alarm fires 60 s after scheduling.
	 */
	int intervaloBuscaLayout = 0;
	/**
	 * Sets a one-shot RTC_WAKEUP alarm whose broadcast leads to handlerLayout. The handler calls
	 * this method again at the end of every message, which keeps the polling loop going. The
	 * request code and flags stay the same each time, so a new set replaces any alarm still
	 * pending.
	 */
	private void startLayoutService() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// Creating the handler lazily also runs the first-time local-schedule
							// load.
							if (handlerLayout == null) {
								getPlayerCheckNewContentHandler();
							}
							LayoutBroadCastReceiver.setHandlerLayout(handlerLayout);
							int segundos = intervaloBuscaLayout;
							intervaloBuscaLayout = Configuracao.INTERVALO_PADRAO_BUSCA_LAYOUT;
							Intent intent = new Intent(MainActivity.this.getApplicationContext(), LayoutBroadCastReceiver.class);
							PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this.getApplicationContext(), 234324243, intent, 0);
							AlarmManager alarmManager = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
							alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (segundos * 1000), pendingIntent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE with request code 12, only when it isn't granted yet.
	 */
	public void checkPermissions() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							12);
		}
	}

	/**
	 * Created by getPlayerCheckNewContentHandler on the thread that calls it, which is the UI
	 * thread in the code shown.
	 */
	Handler handlerLayout = null;

	/**
	 * Marks the screen as being sent at once, though the send happens 5000 ms later, so triggers
	 * during that wait are skipped by the isVisualizandoTela checks.
	 */
	private void startWatchService() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									Log.d("WatchScreen:", "Enviando dados da região");
									WatchScreen watch = new WatchScreen();
									watch.enviaTela(regionsView, layout, sendViewHandler);
								}
							}, 5000);
							setVisualizandoTela(true);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Receives WatchScreen's reply. watch=true schedules another send, so sending continues in a
	 * loop, while false ends it. A reply without the key clears the request flag but leaves
	 * visualizandoTela as it is.
	 */
	private Handler sendViewHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.d("WatchScreen:", "Verificando screenshot");
			if (msg.getData().containsKey("watch")) {
				screenshotSolicitadoPeloUsuario = msg.getData().getBoolean("watch");
				if (screenshotSolicitadoPeloUsuario) {
					Log.d("screenshot", "Deve-se entrar no modo visualização");
					startWatchService();
				} else {
					setVisualizandoTela(false);
				}
			} else {
				screenshotSolicitadoPeloUsuario = false;
			}
		};
	};

	/**
	 * onFinish acts, and starts the timer again, only while WEBSOCKETS_SERVER is empty. Once a
	 * server is set, the timer stops after that expiry.
	 */
	private void startCheckRemoteAccessPlayer() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							int intervalo = Configuracao.INTERVALO_ACESSO_REMOTO_SEGUNDOS * 1000;
							timerAcessoRemoto = new CountDownTimer(intervalo, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									if ("".equals(Configuracao.WEBSOCKETS_SERVER)) {
										if (!isVisualizandoTela()) {
											startWatchService();
										} else {
											Log.d("screenshot", "Visualização já sendo executada...");
										}
										timerAcessoRemoto.start();
									}
								}
							}.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	// ******************************SERVICE HANDLERS*****************************************************
	public void getPlayerCheckNewContentHandler() {
		// Handles one poll result. The keys are read in order: deslogar, then watch, then
		// agendamento. Every path ends by setting the layout alarm again.
		handlerLayout = new Handler() {
			public void handleMessage(android.os.Message msg) {


				//Verifica se deve deslogar
				if (msg.getData().containsKey("deslogar")) {
					// After logoff the activity finishes, but the rest of this message is still
					// handled, including setting the alarm again.
					boolean deslogar = msg.getData().getBoolean("deslogar");
					if (deslogar) {
						Toast.makeText(MainActivity.this.getApplicationContext(), "Player desativado no gerenciador. Efetuando logoff.", Toast.LENGTH_SHORT).show();
						Log.d("", "Player desativado no gerenciador. Efetuando logoff");

						Configuracao.setLicenciado(getBaseContext(), false);

						startActivity(new Intent(getBaseContext(), LoginActivity.class));
						MainActivity.this.finish();
					}
				}

				// The poll's screenshot flag starts sending the screen, unless it is already being sent.
				if (msg.getData().getBoolean("watch") && !isVisualizandoTela()) {
					startWatchService();
				}

				//Verifica se existe um novo agendamento
				//Caso verdadeiro, carrega o novo agendamento
				if (msg.getData().containsKey("agendamento")) {
					// A null parse result leaves the saved schedule and playback unchanged.
					String agendamentoString = msg.getData().getString("agendamento");
					layoutList = MediaControl.LoadAgendamentos(agendamentoString);


					if (layoutList != null) {

						Log.d("salvando agendamento", "");
						// Saved so that restartPlaylist, runStart and loadAgendamentoLocal can
						// read it back.
						Configuracao.setLayoutPadrao(getApplicationContext(), agendamentoString);
						Log.d("Agendamento", agendamentoString);
						//Cache da lista de layouts
						MediaControl.layoutList = layoutList;
						MediaControl.checkLayouts();
						// true rescans the files on disk against the new layout list before
						// downloads are checked.
						checkDownloadMediaFilesPending(true);

						// startPlaying reaches the UI thread through a new thread, so its runStart
						// runs after this message. restartPlaylist below runs first, inside this
						// message.
						if (!isplaying) {
							startPlaying();
						}

						//Atualiza a playlist
						restartPlaylist(getApplicationContext());

						//Notifica todos os outros players em caso de videowall
						notificaOutrosPlayersVideowall();

					}
				} else { //Senão, verifica de há algum midia pendente de download

					// false skips the disk rescan and only starts downloads already in the list.
					checkDownloadMediaFilesPending(false);
					//Reproduz o player caso nao possua layout com agendamento válido
					if (MediaControl.possuiAgendamentosValidos == false) {
						MediaControl.checkLayouts();
						//Fazendo o playlist voltar a reproduzir a primeira programacão
						if (!isplaying) {
							startPlaying();
						}
					}
				}

				startLayoutService();
			}
		};

		Log.d("firstTime", "" + firstTime);
		// Runs once per process, loading the saved schedule so playback starts before the first
		// poll answers.
		if (firstTime) {
			firstTime = false;
			Log.d("firstTime", "Primeira vez");
			if (loadAgendamentoLocal()) {
				if (isVideoWall()) {
					Log.d("firstTime", "Playlist de VideoWall");
					// Video wall mode: the next layout waits until the start time given by Util,
					// and the local server for the other screens is started.
					Configuracao.esperarParaReproduzirProximoLayout = true;
					Configuracao.tempoIniciarProximoLayoutEmMilisegundos = Util.getMiliSegundosIniciarVideoWall();
					startVideoWallServer();

				} else {
					Log.d("firstTime", "Playlist normal");
				}
				Log.d("firstTime", "Iniciando reprodução");
				if (!isplaying) {
					startPlaying();
				}
			}
		}
	}

	/**
	 * Returns true only when the saved schedule is non-empty, parses to a non-null list and holds
	 * at least one layout. In that case the first layout becomes current at index 0. An empty
	 * saved string returns false, and nothing plays at first launch.
	 */
	public boolean loadAgendamentoLocal() {
		// Carregando o agendamento inicial
		boolean result = false;
		String xmlAgendamentos = Configuracao.checklayoutPadrao(getApplicationContext());
		if (!xmlAgendamentos.isEmpty()) {
			layoutList = MediaControl.LoadAgendamentos(xmlAgendamentos);
			if (layoutList != null) {
				MediaControl.layoutList = layoutList;
				// checkLayouts runs on the list even when it turns out to be empty.
				MediaControl.checkLayouts();
				if (layoutList.size() > 0) {
					layout = layoutList.get(0);
					if (layout != null)
						Configuracao.tipoPlaylist = layout.getTipoPlaylist();
					MediaControl.indexLayoutAtual = 0;
					result = true;
				}
			}
		}
		return result;
	}


	/**
	 * Does anything only in video wall mode. It runs NotifyVideowallHostsTask with the static
	 * context.
	 */
	public static void notificaOutrosPlayersVideowall() {
		if (isVideoWall()) {
			if (websocket != null) {
			}

			NotifyVideowallHostsTask notify = new NotifyVideowallHostsTask();
			notify.setContext(context);
			notify.execute();
		}
	}

	/**
	 * Sets baixandoMidias before the MediaDownload starts, so at most one download runs, and a
	 * non-empty DownloadList is needed to start one. After that, all HTML is cached again when the
	 * schedule changed; otherwise RSS is refreshed only if out of date.
	 */
	public void checkDownloadMediaFilesPending(final boolean checkFilesOndisk) {
		Log.d("DownloadMedia", "Verificando se existe alguma mídia pendente de download");
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							//Atualiza a lista de midia para download
							if (checkFilesOndisk) {
								if (MediaControl.layoutList != null) {
									MediaControl.checkMediaFiles(MediaControl.layoutList, getBaseContext());
								}
							}


								if (!MediaControl.baixandoMidias) {
									if (MediaControl.DownloadList.size() > 0) {
										MediaControl.baixandoMidias = true;
										MediaDownload downloader = new MediaDownload(findViewById(R.id.vLoading), MediaControl.DownloadList);
										downloader.execute();
									}
								}



							if (MediaControl.agendamentoMudou) {
								MediaControl.cacheAllHtml();
							} else {
								MediaControl.atualizaRssSeEstiverDesatualizado();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * isplaying becomes true only when the posted runnable runs, not when startPlaying is called.
	 * The catch resets it only if posting fails.
	 */
	private void startPlaying() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							isplaying = true;
							Log.d("Init", "startPlaying ");
							if (handlerLayout == null) {
								getPlayerCheckNewContentHandler();
							}
							LayoutBroadCastReceiver.setHandlerLayout(handlerLayout);
							runStart.run();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					isplaying = false;
				}
			}
		}.start();
	}

	/**
	 * Stops every player, parses the saved schedule again, and plays the layout at
	 * indiceProximoAgendamentoValido, or at 0 when that is -1. For example, an index of 2 plays
	 * layouts.get(2). With no saved schedule, the players are stopped and nothing replaces them.
	 */
	public static void restartPlaylist(Context ctx) {
		//Para toda a playlist
		if (players != null && !players.isEmpty()) {
			for (Player p : players) {
				p.stopPlayer();
			}
		}

		String xmlAgendamentos = Configuracao.checklayoutPadrao(ctx);
		if (!xmlAgendamentos.isEmpty()) {
			ArrayList<Layout> layouts = MediaControl.LoadAgendamentos(xmlAgendamentos);
			if (layouts != null) {
				MediaControl.layoutList = layouts;
				MediaControl.checkLayouts();
				if (layouts.size() > 0) {
					int index = 0;
					if (MediaControl.indiceProximoAgendamentoValido > -1)
						index = MediaControl.indiceProximoAgendamentoValido;

					layout = layouts.get(index);
					if (layout != null)
						Configuracao.tipoPlaylist = layout.getTipoPlaylist();
					MediaControl.indexLayoutAtual = index;
					PlayLayout(layout, ctx);
				}
			}
		}
	}


	/**
	 * Drops pending messages on the current handler before replacing it. handlerLayout must
	 * already exist. The new handler repeats the first-time load only if firstTime is still true.
	 */
	private void restartPlaying() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("iniciando", " Reiniciando reprodução");
							handlerLayout.removeCallbacksAndMessages(null);
							getPlayerCheckNewContentHandler();
							LayoutBroadCastReceiver.setHandlerLayout(handlerLayout);
							MediaControl.reiniciarReproducao = false;
							runStart.run();

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * In this code, a tipoPlaylist equal to 3 counts as video wall mode.
	 */
	public static boolean isVideoWall() {
		return Configuracao.tipoPlaylist == 3;
	}


	// ******************************THREAD*****************************************************
	Runnable runStart = new Runnable() {

		@Override
		public void run() {

			// Always restarts from the first layout. An empty list plays no layout, which shows the
			// boot image as a schedule with no valid layout does.
			players = new ArrayList<>();
			if (MediaControl.layoutList == null) {
				String xmlAgendamentos = Configuracao.checklayoutPadrao(getApplicationContext());

				if (!xmlAgendamentos.isEmpty()) {
					MediaControl.layoutList = MediaControl.LoadAgendamentos(xmlAgendamentos);
				}
			}

			if (MediaControl.layoutList != null) {
				layoutList = MediaControl.layoutList;
				checkDownloadMediaFilesPending(true);
				layout = layoutList.isEmpty() ? null : layoutList.get(0);
				MediaControl.indexLayoutAtual = 0;
				Player p = new Player(null, null, layout == null ? null : layout.getLayoutid(), getApplicationContext(), null, null);
				p.ReproduzProximoLayout();
			}
		}
	};

	/**
	 * Without a valid schedule it shows the boot image and calls restartPlaylist again after 120
	 * 000 ms. Otherwise it copies the layout's grid and scale into Configuracao and builds the
	 * region views and players. vContent must be non-null in that branch. getWidth must be an
	 * integer string, and getBgcolor must be a format Color.parseColor accepts, or this throws.
	 */
	public  static void PlayLayout(Layout layout, Context context) {

		if (vContent != null)
			vContent.removeAllViews();
		if (regionsView != null)
			regionsView.clear();
		if (players != null)
			players.clear();

		if (!MediaControl.possuiAgendamentosValidos) {
			Toast.makeText(context, "Nenhuma playlist com agendamento válido", Toast.LENGTH_LONG).show();
			Log.d("Player", "Nenhum layout agendado para exibir");
			// Cleared so the next poll's startPlaying call is not skipped.
			isplaying = false;

			if (vContent != null)
				vContent.setBackgroundResource(R.drawable.boot);

			long tempoReiniciarProgramacao = 120 * 1000;
			reiniciarReproducaoAposTempo(context, tempoReiniciarProgramacao);

		} else {
			if (layout != null) {

				Log.d("agendamento: ", "LayoutId: " + layout.getLayoutid()
						+ " tipoPlaylist: " + layout.getTipoPlaylist() + " scaleX: " + layout.getScaleX() + " scaleY: " + layout.getScaleY());
				Log.d("agendamento: ", "Tamanho da tela: " + MainActivity.getScreenWidth() + " x " + MainActivity.getScreenHeight());
				Configuracao.tipoPlaylist = layout.getTipoPlaylist();
				Configuracao.linhaTela = layout.getLinha();
				Configuracao.colunaTela = layout.getColuna();
				Configuracao.escalaTelaX = layout.getScaleX();
				Configuracao.escalaTelaY = layout.getScaleY();

				// The division is in double, so a width of "0" gives Infinity instead of an
				// exception.
				constante = (double) MainActivity.getScreenWidth()
						/ Integer.parseInt(layout.getWidth());
				Log.d("constante", constante + "");
				regionsView = new ArrayList<RegionView>();

				vContent.setBackgroundColor(Color.parseColor(layout
						.getBgcolor()));
				vContent.removeAllViews();

				String layoutId = layout.getLayoutid();
				String regionidMaxDuration = layout.getRegionIdMaxDuration();
				// The layout is marked as not finished every time it starts showing.
				MediaControl.getLayoutById(layoutId).setTerminouDePassar(false);
				Region[] regioes = layout.getRegion();

				if (regioes != null) {
					int totalRegioes = regioes.length;
					for (Region regiao : regioes) {

						if (regiao != null) {
							RegionView rv = new RegionView(context, regiao);
							rv.setBtConfig(btConfig);
							// Counts the whole array, nulls included. For [r1, null, r2] each view
							// gets 3, though only 2 views are built.
							rv.totalRegioes = totalRegioes;
							regionsView.add(rv);
							vContent.addView(rv);

							Media[] midias = regiao.getMedia();
							String regionId = regiao.getId();

							// A region without media still gets its view but no Player.
							if (midias != null && midias.length > 0) {
								Log.d("PlayerClass",
										"Reproduzindo Layout: " + layoutId
												+ " Regiao: " + regionId
												+ " com total de midias: "
												+ midias.length);
								Player player = new Player(rv, midias,
										layoutId, context, regionId,
										regionidMaxDuration);
								// run() is called directly on this thread, not on a new Thread.
								player.run();

								players.add(player);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Sends the error log every 10 * 60 000 = 600 000 ms, and the timer starts itself again in
	 * onFinish.
	 */
	private void startSendErrorLogService() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							int intervalo = 10 * (1000 * 60);
							MainActivity.this.timerLogErro = new CountDownTimer(intervalo, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									ErrorManager erro = new ErrorManager();
									erro.SendErrorLogFileToServer(getApplicationContext());
									timerLogErro.start();
								}
							}.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Every 5000 ms shows a toast with the milliseconds until the video wall start, then starts
	 * again.
	 */
	private void mostraHoraSistema() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							int intervalo = 5000;
							timerHoraSistema = new CountDownTimer(intervalo, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									Calendar calendar = Calendar.getInstance();
									calendar.getTime();
									Toast.makeText(MainActivity.this.getBaseContext(), "iniciar em " + Util.getMiliSegundosIniciarVideoWall() + " milisegundos", Toast.LENGTH_SHORT).show();
									timerHoraSistema.start();
								}
							}.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Counts seconds from the call, one tick per 1000 ms. For example, upTime 3725 splits into 1
	 * h, 2 min and 5 s.
	 */
	private void startUpTimeHandler() {
		upTime = 0;
		final TextView view = findViewById(R.id.txtUpTime);
		final Handler handlerTime = new Handler();
		handlerTime.postDelayed(new Runnable() {
			public void run() {
				long hour = (upTime / 3600);
				long mins = (upTime / 60) % 60;
				long secs = upTime % 60;
				upTime++;

				handlerTime.postDelayed(this, 1000);

			}
		}, 1000);

	}

	/**
	 * First runs 5 min after the call, then every hour. The cache is cleared and rebuilt only when
	 * the gap since the last update is larger than INTERVALO_ATUALIZAR_RSS and the internet is
	 * reachable. The flags are set on every run, whether or not that happens.
	 */
	private void startUpdateRssHandler() {
		final Handler handlerTimeRss = new Handler();
		handlerTimeRss.postDelayed(new Runnable() {
			public void run() {
				Log.d("RSS", "Iniciando serviço de atualização dos RSS");

				Configuracao.updateCacheRss = true;
				Configuracao.ESTADO_ATUALIZACAO_RSS = 1;

				long currentTimestamp = Util.getCurrentTimestamp();
				long lastRssUpdate = Configuracao.getLastRssUpdate(getBaseContext());
				long diferencaEntreUltimaAtualizacao = currentTimestamp - lastRssUpdate;

				Log.d("RSS", "diferencaEntreUltimaAtualizacao: " + diferencaEntreUltimaAtualizacao);

				if (diferencaEntreUltimaAtualizacao > Configuracao.INTERVALO_ATUALIZAR_RSS) {
					if (Util.isConnectedInternet(getBaseContext())) {
						MediaControl.limpaCacheDosRSS();
						MediaControl.cacheAllHtml();
					}
				}

				handlerTimeRss.postDelayed(this, 1000 * 60 * 60);

			}
		}, 1000 * 60 * 5);
	}

	/**
	 * Creates the manager now. A one-shot timer checks the connection after 30 000 ms, and a
	 * separate timer repeats the check on the configured interval.
	 */
	private void runThreadWebsocketConnection() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							websocket = new WebSocketManager(getApplicationContext());
							int intervaloInicial = (1000 * 30);
							new CountDownTimer(intervaloInicial, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									verificaConexaoWebsocket();
								}
							}.start();


							// 90 s between websocket checks, after a first check at 30 000 ms.
							int intervalo = Configuracao.WEBSOCKETS_CHECK_CONNECTION_SECONDS * 1000;
							timerWebsocketConnect = new CountDownTimer(intervalo, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									verificaConexaoWebsocket();
									timerWebsocketConnect.start();
								}
							}.start();

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Nothing is checked while no websocket server address is set.
	 */
	public void verificaConexaoWebsocket() {
		if (!"".equals(Configuracao.WEBSOCKETS_SERVER)) {
			websocket.checkAndReconnect(Configuracao.WEBSOCKETS_SERVER);
		}
	}

	public void fechaConexaoWebsocket() {
		if (websocket != null)
			websocket.disconnect();
	}

	/**
	 * Posts to the main Looper so it can be called from any thread while the CountDownTimer still
	 * gets a Looper. The toast divides a Long, so 120 000 ms shows as 120 seconds.
	 */
	public static void reiniciarReproducaoAposTempo(final Context ctx, final Long milisegundos) {
		Log.d("VideoWall", "Reiniciando Playlist em " + milisegundos);
		if (isVideoWall()) {
			Util.showToast(ctx, "Sincronizando programação em " + milisegundos / 1000 + " segundos");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {

					//Trecho responsável por reinicializar o programa após certo tempo
					new CountDownTimer(milisegundos, 1000) {
						public void onTick(long millisUntilFinished) {

						}

						public void onFinish() {
							Log.d("VideoWall", "Reiniciando Playlist");
							if (isVideoWall())
								Util.showToast(ctx, "Reiniciando Playlist");

							restartPlaylist(ctx);

						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Checks the server once after 10 000 ms and then every 600 000 ms.
	 */
	private void runThreadCheckVideoWallServer() {

		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							int intervaloInicial = 10000;
							new CountDownTimer(intervaloInicial, 1000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									checkVideoWallServer();
								}
							}.start();


							int intervalo = 10 * (1000 * 60);
							timerCheckVideoWallServer = new CountDownTimer(intervalo, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									checkVideoWallServer();
									timerCheckVideoWallServer.start();
								}
							}.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();


	}

	private VideowallServer videowallServer;

	/**
	 * Returns true only when this call started the server. If an exception occurs, the flag stays
	 * false, so the next checkVideoWallServer tries again.
	 */
	public boolean startVideoWallServer() {
		Log.d("AndroidWebServer", "startAndroidWebServer: Iniciando servidor web...");
		if (isStartedVideoWallServer == false) {
			try {

				videowallServer = new VideowallServer(Configuracao.VIDEOWALL_LOCAL_PORT);
				videowallServer.initialize(getBaseContext());
				videowallServer.start();

				isStartedVideoWallServer = true;
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	public void restartVideoWallServer() {
		stopVideoWallServer();
		startVideoWallServer();
	}

	/**
	 * The flag is cleared before shutdown. The server object is kept, so checkVideoWallServer then
	 * takes the isAlive path.
	 */
	public void stopVideoWallServer() {
		isStartedVideoWallServer = false;
		if (videowallServer != null)
			videowallServer.shutDown();

	}

	/**
	 * Starts a server when none exists, and replaces one that is no longer alive.
	 */
	public void checkVideoWallServer() {
		if (videowallServer == null) {
			startVideoWallServer();
		} else {
			if (!videowallServer.isAlive()) {
				stopVideoWallServer();
				startVideoWallServer();
			}
		}
	}


	public boolean isVisualizandoTela() {
		return this.visualizandoTela;
	}

	public void setVisualizandoTela(boolean valor) {
		this.visualizandoTela = valor;
	}

	/**
	 * The start extra carries the saved back-to-player setting, read through
	 * Configuracao.checkVoltarPlayer.
	 */
	private void startBackToPlayerService() {
		Log.d("BackToPlayer", "Configuracao.checkVoltarPlayer " + Configuracao
				.checkVoltarPlayer(getApplicationContext()));

		Intent in = new Intent(this, BackToPlayerService.class);
		in.putExtra("start", Configuracao.checkVoltarPlayer(getApplicationContext()));
		startService(in);
	}

	/**
	 * The service is started only to deliver start=false. The static flag is cleared as well.
	 */
	private void stopBackToPlayerService() {
		Log.d("BackToPlayer", "Parando serviço de voltar ao Player");
		BackToPlayerService.setStart(false);
		Intent in = new Intent(this, BackToPlayerService.class);
		in.putExtra("start", false);
		startService(in);
	}

	/**
	 * The comparison is strict. With a last update at 1000, an interval of 500 and now at 1500,
	 * the limit 1500 is not less than now, so the result is false. At 1501 it becomes true.
	 */
	public void checkRssNeedUpdate() {
		long lastRssUpdate = Configuracao.getLastRssUpdate(getApplicationContext());
		long timestampAtual = Util.getCurrentTimestamp();
		long timestampLimite = lastRssUpdate + Configuracao.INTERVALO_ATUALIZAR_RSS;

		if (timestampLimite < timestampAtual)
			Configuracao.updateCacheRss = true;
		else
			Configuracao.updateCacheRss = false;
	}


	/**
	 * The timer runs for INTERVALO_SALVAR_LOGS, sends all reports in onFinish, and is then started
	 * again.
	 */
	private void startLogService() {
		new Thread() {
			public void run() {
				try {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// Reports are sent every 30 min, and the timer re-arms itself.
							timer = new CountDownTimer(Configuracao.INTERVALO_SALVAR_LOGS, 1000) {
								public void onTick(long millisUntilFinished) {

								}

								public void onFinish() {
									Log.d("Logs", "sendLog1");
									FileManager.enviaTodosRelatoriosParaServidor(getApplicationContext());
									timer.start();
								}
							}.start();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}



}
