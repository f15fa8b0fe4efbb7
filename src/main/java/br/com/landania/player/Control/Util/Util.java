/*
 * Static helpers for a player device, covering time and schedule checks, screen size, root
 * detection, shell commands, device serial, Wi-Fi addressing and toasts. All the methods are
 * stateless except for the static fields of Configuracao. isPhoneRooted stores its answer in
 * Configuracao.POSSUI_ROOT, and execCommand reads that flag to choose between a plain process and
 * a RootManager command, so the root check should run before commands that need root.
 * loadDisplaySize likewise records the real screen size in Configuracao. The schedule checks parse
 * text dates, hours and weekday abbreviations and test them against the device's current
 * default-zone clock.
 */
package br.com.landania.player.Control.Util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import br.com.landania.player.Control.Configuracao;

import com.chrisplus.rootmanager.RootManager;
import com.chrisplus.rootmanager.container.Result;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Classe utilitária
 *
 */
public class Util {

    /**
     * Adds the default zone's offset to the current epoch milliseconds, then converts to seconds.
     * In a zone at UTC-3 the offset is -10800000 ms, so the result is 10800 seconds below the true
     * epoch seconds, a local wall-clock value.
     */
    public static long getCurrentTimestamp() {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTime dt = new DateTime(zone);
        long timeMillis = dt.getMillis();
        long offset = zone.getOffsetFromLocal(timeMillis);
        return (timeMillis + offset) / 1000;
    }

    /**
     * Uses the default zone, with milliseconds in the output, for example 05/03/2021 14:07:09.042.
     */
    public static String getCurrentFormatedDateTime() {
        DateTime dt = new DateTime();

        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss.SSS");
        return fmt.print(dt);
    }

    /**
     * These read the system display metrics, which can differ from loadDisplaySize's real size
     * because the real size also counts areas taken by system bars.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * getRealSize gives the full physical display size. The result is also written into
     * Configuracao's static width and height as a side effect.
     */
    public static Point loadDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        Configuracao.screenWidth = size.x;
        Configuracao.screenHeight = size.y;

        return size;
    }

    /**
     * Função que verifica se a data atual está entre a data inicial e final
     *
     * @param dataInicial Data inicial
     * @param dataFinal Data final
     * @return Verdadeiro se a data de hoje estiver entre data inicial e final, falso caso contrário.
     */
    public static boolean checkDataInterval(String dataInicial, String dataFinal) {
        // The inputs must be dd/MM/yyyy with no time. Otherwise parseDateTime throws
        // IllegalArgumentException, which is not caught here.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");

        // The start is widened to the first second of the initial day and the end to 23:59:59 of
        // the final day, so a single-day range such as 10/02/2021 to 10/02/2021 covers that whole
        // day.
        DateTime start = formatter.parseDateTime(dataInicial + " 00:00:00");
        DateTime end = formatter.parseDateTime(dataFinal + " 23:59:59");

        // The Interval constructor throws if dataFinal falls before dataInicial. contains()
        // includes the start and excludes the end.
        Interval interval = new Interval(start, end);

        DateTime now = new DateTime(DateTime.now());

        return interval.contains(now);
    }

    /**
     * Função que verifica se a hora e minutos atual está entre a hora inicial e final
     *
     * @param horaInicial Hora inicial
     * @param horaFinal   Hora final
     * @return Verdadeiro se a hora e minutos de hoje estiver entre hora inicial e final, falso caso contrário.
     */
    public static boolean checkHourAndMinutesInterval(String horaInicial, String horaFinal) {
        // The inputs are HH:mm. Every time is pinned to the same date so that only the time of day
        // is compared.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");

        DateTime start = formatter.parseDateTime("01/01/1970 " + horaInicial + ":00");
        // The end takes :59 seconds so the final minute counts, for example 08:00–18:30 becomes
        // 08:00:00 to 18:30:59. The start must not be after the end, or the Interval constructor
        // throws, so a range that crosses midnight such as 22:00–02:00 cannot be used.
        DateTime end = formatter.parseDateTime("01/01/1970 " + horaFinal + ":59");

        Interval interval = new Interval(start, end);

        DateTime hoje = new DateTime(DateTime.now());

        // The current time is rebuilt as H:m:s text and parsed on the same pinned date, which
        // drops the real date and the milliseconds.
        String horaEMinutosHoje = hoje.getHourOfDay() + ":" + hoje.getMinuteOfHour() + ":" + hoje.getSecondOfMinute();

        DateTime comparar = formatter.parseDateTime("01/01/1970 " + horaEMinutosHoje);

        Log.d("checkData", "Hora e minutos: " + horaEMinutosHoje + "   ---  " + comparar.toString());

        return interval.contains(comparar);
    }

    /**
     * Função que verifica se o dia atual está entre a lista de dias da semana enviada por parâmetro
     *
     * @param strDiasSemana String com lista de dias da semana que se quer verificar (dom,seg,ter,qua,qui,sex,sab)
     * @return Verdadeiro se o dia atual está entre a lista de dias da semana enviada, falso caso contrário
     */
    public static boolean checkDayOfWeekInterval(String strDiasSemana) {
        boolean retorno = false;

        List<Integer> diasSemanaArr = getIntegerOfDayOfWeekFromStr(strDiasSemana);

        // The Calendar constants run from SUNDAY=1 to SATURDAY=7, the same values that
        // getIntegerOfDayOfWeekFromStr produces.
        int diaSemana = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        Log.d("checkDiasSemana", "Total diasSemanaArr: " + diasSemanaArr.size());

        // Se possuir algo na lista verifica se o dia da semana atual está na lista
        if (!diasSemanaArr.isEmpty()) {
            // When the list is empty the result stays false, so an empty or unrecognised day
            // string never matches.
            for (int dia : diasSemanaArr) {
                if (dia == diaSemana) {
                    retorno = true;
                }
            }
        }

        return retorno;
    }

    /**
     * Função que obtém o número inteiro do dia da semana, baseado em um dia em formato de string
     * passado para a função (dom,seg,ter,qua,qui,sex,sab). Dias diferentes destes são ignorados
     *
     * @param strDiasSemana String com dias da semanas (dom, seg, etc)
     * @return Lista com os dias da semana em formato int
     */
    public static List<Integer> getIntegerOfDayOfWeekFromStr(String strDiasSemana) {
        List<Integer> diasIntArr = new ArrayList<>();

        // A null argument throws NullPointerException here. A blank string gives an empty list.
        if (!strDiasSemana.trim().isEmpty()) {
            Log.d("checkDiasSemana", "Lista não está vazia");

            // Separa via "," e depois remove espaços e converte em lowercase cada item
            String[] diasStrArr = strDiasSemana.split(",");

            Log.d("checkDiasSemana", "Dias string array " + Arrays.toString(diasStrArr));

            for (String diaStrTmp : diasStrArr) {
                // Matching ignores case and surrounding spaces. For " Seg, QUA ,xyz" the result is
                // [MONDAY, WEDNESDAY]: "xyz" is ignored and duplicates are kept.
                String diaStr = diaStrTmp.toLowerCase().trim();

                Log.d("checkDiasSemana", "diaStr: " + diaStr);

                if (!diaStr.isEmpty()) {
                    switch (diaStr) {
                        case "dom":
                            diasIntArr.add(Calendar.SUNDAY);
                            break;
                        case "seg":
                            diasIntArr.add(Calendar.MONDAY);
                            break;
                        case "ter":
                            diasIntArr.add(Calendar.TUESDAY);
                            break;
                        case "qua":
                            diasIntArr.add(Calendar.WEDNESDAY);
                            break;
                        case "qui":
                            diasIntArr.add(Calendar.THURSDAY);
                            break;
                        case "sex":
                            diasIntArr.add(Calendar.FRIDAY);
                            break;
                        case "sab":
                            diasIntArr.add(Calendar.SATURDAY);
                            break;
                    }
                }
            }
        }

        return diasIntArr;
    }

    public static boolean isPhoneRooted() {
        // A cached true is returned at once without asking RootManager again. Only a false or
        // initial flag triggers a new check.
        boolean possuiRoot = Configuracao.POSSUI_ROOT;

        if (!possuiRoot) {
            RootManager nRoot = RootManager.getInstance();
            if (nRoot.hasRooted()) {
                try {
                    // obtainPermission decides the cached value, so a rooted device that refuses
                    // permission still counts as not rooted.
                    possuiRoot = nRoot.obtainPermission();
                } catch (Exception e) {
                    e.printStackTrace();
                    // This exception path returns false without updating Configuracao.POSSUI_ROOT,
                    // so the next call checks again.
                    return false;
                }
            }
        }

        Configuracao.POSSUI_ROOT = possuiRoot;

        return possuiRoot;
    }

    public static boolean isConnectedInternet(Context context) {
        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // True only when an active network exists and reports connected. No request is sent to the
        // internet.
        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected())
            isConnected = true;

        return isConnected;
    }

    public static String getSerialNumber() {
        String serialNumber = "";

        try {
            // SystemProperties is reached through reflection. get(key, default) returns "error"
            // when a key is missing, and that sentinel drives the fallback chain below.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The method is static, so the receiver passed to invoke is not used.
            serialNumber = (String) (get.invoke(c, "sys.serialnumber", "error"));

            // Se não deu certo, tentar obter ril.serialnumber
            if (serialNumber.equals("error")) {
                serialNumber = (String) (get.invoke(c, "ril.serialnumber", "error"));
            }

            // Se não deu certo, tentar obter ro.serialno
            if (serialNumber.equals("error")) {
                serialNumber = (String) (get.invoke(c, "ro.serialno", "error"));
            }

            // Se ainda não deu certo, tentar obter  Build Serial Number
            if (serialNumber.equals("error")) {
                serialNumber = Build.SERIAL;
            }

            // Se não achou retorna vazio
            if (serialNumber.equalsIgnoreCase("UNKNOWN")
                    || serialNumber.equalsIgnoreCase("error")) {
                serialNumber = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serialNumber;
    }

    public static long getMiliSegundosIniciarVideoWall() {
        int minimoEsperar = 30000;
        Calendar calendar = Calendar.getInstance();

        // The "ssSSS" pattern gives seconds and milliseconds as one number of milliseconds within
        // the current minute, for example 12.345 s gives "12345", which is 12345.
        SimpleDateFormat s = new SimpleDateFormat("ssSSS");
        String strSeconds = s.format(calendar.getTime());

        long segundoAtual = Long.parseLong(strSeconds);
        long timestamp = calendar.getTimeInMillis();

        // This is the delay until the last millisecond of the current minute. Past 50000 the delay
        // is lengthened by 30000, for example now=52000 gives 7999+30000=37999.
        long segundosIniciar = 59999 - segundoAtual;
        if (segundoAtual > 50000) {
            segundosIniciar += minimoEsperar;
        }

        Log.d("VideoWall", "strSeconds in millis: " + strSeconds);
        Log.d("VideoWall", "timestamp: " + timestamp);
        Log.d("VideoWall", "segundosIniciar: " + segundosIniciar);


        return segundosIniciar;
    }


    public static long getMiliSegundosToPlayNextLayout(int minimoEsperar) {
        int step = 5000;
        int minSeconds = 1000;
        int maxSeconds = 59999;

        Calendar calendar = Calendar.getInstance();

        // This uses the same "ssSSS" trick as above: the current position within the minute in
        // milliseconds, from 0 to 59999.
        SimpleDateFormat s = new SimpleDateFormat("ssSSS");
        String strSeconds = s.format(calendar.getTime());

        long segundoAtual = Long.parseLong(strSeconds);
        long timestamp = calendar.getTimeInMillis();

        // The loop below replaces this, since its candidates run into the next minute.
        long segundosIniciar = maxSeconds - segundoAtual;

        // Candidate starting points are 1000, 6000, ..., 56000 ms into this minute and then into the
        // next one. The first one after now that is at least minimoEsperar away wins. Example:
        // now=12345, minimo=10000 gives 3655 and 8655, then 13655 at 26000; now=50000 gives 11000,
        // at 1000 into the next minute.
        for (int segundoFechado = minSeconds; segundoFechado <= maxSeconds + 60000; segundoFechado += step) {
            if (segundoAtual < segundoFechado) {
                segundosIniciar = segundoFechado - segundoAtual;

                if (segundosIniciar >= minimoEsperar) {
                    break;
                }
            }
        }

        Log.d("VideoWall", "strSeconds in millis: " + strSeconds);
        Log.d("VideoWall", "timestamp: " + timestamp);
        Log.d("VideoWall", "segundoAtual: " + segundoAtual);
        Log.d("VideoWall", "segundosIniciar: " + segundosIniciar);

        return segundosIniciar;
    }

    /**
     * Posting to the main looper lets any thread call this. Errors both in posting and in showing
     * the toast are only printed.
     */
    public static void showToast(final Context context, final String texto) {
        try {

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    try {
                        Toast.makeText(context, texto, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String execCommand(String command) {
        try {
            StringBuilder log = new StringBuilder();

            // Se não tiver root utiliza Runtime.getRuntime comum
            if (!Configuracao.POSSUI_ROOT) {
                // Only standard output is read, one line at a time, with each line ending in "\n".
                // Standard error is not collected. Reading until null waits for the command to
                // close its output.
                Process process = Runtime.getRuntime().exec(command);

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                while (true) {
                    String line = bufferedReader.readLine();

                    if (line == null) {
                        break;
                    }

                    log.append(line + "\n");
                }
                bufferedReader.close();
                process.destroy();

                return log.toString();
            }

            // Caso possua root segue o baile
            RootManager root = RootManager.getInstance();

            // Permission is requested before every root command. When the command fails, only a
            // debug log is written and the message is still returned.
            root.obtainPermission();

            Result result = root.runCommand(command);

            if (!result.getResult()) {
                Log.d("execCommand", "Erro ao executar comando: " + command + " Statuscode " + result.getStatusCode());
            }

            return result.getMessage().toString();
        } catch (IOException e) {
            // On IOException the exception message takes the place of the command output, so
            // callers cannot tell output from error text by type.
            return e.getMessage();
        }
    }

    public static String getBroadcastAddress(Context context) {
        String res = null;
        String address = "0";

        WifiManager myWifiManager;
        myWifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);

        // Returns null when the Wi-Fi service or the DHCP info is missing.
        if (myWifiManager == null) {
            Log.d("getBroadcastAddress", "Could not get wifiManager");
        } else {
            DhcpInfo dhcp = myWifiManager.getDhcpInfo();

            if (dhcp == null) {
                Log.d("getBroadcastAddress", "Could not get dhcp info");
            } else {
                int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
                byte[] quads = new byte[4];

                // Bytes are taken from low to high so that quads[0] is the first dotted octet.
                for (int k = 0; k < 4; k++)
                    quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

                try {
                    InetAddress inetAddress = InetAddress.getByAddress(quads);
                    // address keeps its initial "0" if the conversion throws.
                    if (inetAddress != null) address = inetAddress.getHostAddress().toString();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                res = address;
            }
        }

        return res;
    }

    public static String pingGateWayInWifi(Context context) {
        String gateWay = null;

        // Returns "wifiManager not found" when the service is missing, null when the DHCP info is
        // missing, and otherwise the gateway as dotted text.
        WifiManager wifiManager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);

        if (wifiManager == null) {
            gateWay = "wifiManager not found";
        } else {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                int tmp = dhcpInfo.gateway;
                // The octets are read from the lowest byte up, so the int 0x0101A8C0 becomes
                // 192.168.1.1.
                gateWay = String.format("%d.%d.%d.%d", (tmp & 0xff), (tmp >> 8 & 0xff), (tmp >> 16 & 0xff), (tmp >> 24 & 0xff));
            }
        }

        return gateWay;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. It returns "" if
     * none is found or if any exception occurs, which is logged.
     */
    public static String getLocalIPAddress() {
        String ip = "";

        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();

            while (en.hasMoreElements()) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    System.out.println("ip1--:" + inetAddress);
                    System.out.println("ip2--:" + inetAddress.getHostAddress());

                    // The check for a dotted IPv4 address skips IPv6 addresses, including
                    // link-local ones.
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        ip = inetAddress.getHostAddress().toString();

                        System.out.println("ip---::" + ip);

                        return ip;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }

        return ip;
    }
}
