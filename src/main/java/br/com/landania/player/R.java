package br.com.landania.player;

public final class R {

	public static final class attr {
	}

	public static final class color {
		public static final int colorButton = 2131099648;
		public static final int colorConfig = 2131099649;
		public static final int colorErrorMessage = 2131099650;
	}

	public static final class drawable {
		public static final int boot = 2130837504;
		public static final int border = 2130837505;
		public static final int login = 2130837506;
	}

	public static final class id {
		public static final int btConfig = 2131296291;
		public static final int btEntrar = 2131296286;
		public static final int btSair = 2131296277;
		public static final int button = 2131296256;
		public static final int cbBack = 2131296276;
		public static final int cbBoot = 2131296270;
		public static final int cbReboot = 2131296274;
		public static final int content = 2131296289;
		public static final int imgView = 2131296295;
		public static final int listaTempoAtualizarRSS = 2131296272;
		public static final int loadingScreen = 2131296279;
		public static final int loadingScreenProgressBar = 2131296280;
		public static final int loadingText = 2131296281;
		public static final int pbLoading = 2131296287;
		public static final int principal = 2131296288;
		public static final int progressBar = 2131296293;
		public static final int spinner = 2131296268;
		public static final int textView = 2131296294;
		public static final int textView10 = 2131296271;
		public static final int textView12 = 2131296263;
		public static final int textView2 = 2131296257;
		public static final int textView5 = 2131296259;
		public static final int textView59 = 2131296282;
		public static final int textView66 = 2131296273;
		public static final int textView7 = 2131296267;
		public static final int textView8 = 2131296269;
		public static final int textView86 = 2131296261;
		public static final int textView90 = 2131296265;
		public static final int textView99 = 2131296275;
		public static final int txtDownloads = 2131296266;
		public static final int txtEmail = 2131296283;
		public static final int txtErrorMsg = 2131296285;
		public static final int txtIdPlayer = 2131296260;
		public static final int txtNomePlayer = 2131296258;
		public static final int txtSenha = 2131296284;
		public static final int txtServer = 2131296264;
		public static final int txtUpTime = 2131296290;
		public static final int txtUsuario = 2131296262;
		public static final int txtVersao = 2131296278;
		public static final int vLoading = 2131296292;
	}

	public static final class layout {
		public static final int activity_config = 2130968576;
		public static final int activity_loading_screen = 2130968577;
		public static final int activity_login = 2130968578;
		public static final int activity_main = 2130968579;
	}

	public static final class mipmap {
		public static final int ic_launcher = 2130903040;
		public static final int ic_watching = 2130903041;
	}

	public static final class raw {
		public static final int ssl_pkcs12 = 2131034112;
	}

	public static final class string {
		public static final int app_name = 2131165184;
		public static final int auto_reboot_pref = 2131165185;
		public static final int back_to_player_pref = 2131165186;
		public static final int default_data_layout_pref = 2131165187;
		public static final int default_id_layout_pref = 2131165188;
		public static final int default_layout_pref = 2131165189;
		public static final int display_pref = 2131165190;
		public static final int landscap = 2131165191;
		public static final int orientacao_pref = 2131165192;
		public static final int portrait = 2131165193;
		public static final int pref_back_to_player = 2131165194;
		public static final int pref_licenciado = 2131165195;
		public static final int pref_nome_player = 2131165196;
		public static final int reverse_landscap = 2131165197;
		public static final int reverse_portrait = 2131165198;
		public static final int startonboot_pref = 2131165199;
		public static final int useremail_pref = 2131165200;
	}

	public static final class style {
		public static final int AppTheme = 2131230720;
		public static final int CustomAppCompatAlertDialogStyle = 2131230721;
	}
}
