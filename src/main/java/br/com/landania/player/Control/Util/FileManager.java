/*
 * Buffers report records in memory and appends them to numbered files log_<index>.txt under the
 * relatorios folder on external storage. Files over the size limit are moved under random names
 * into relatorios/enviar for upload. salvaLog collects reports into the shared static array and
 * counter, escreveLog writes a batch and rotates, and enviaTodosRelatoriosParaServidor starts the
 * upload task. MediaControl.enviandoRelatorios decides both whether a full buffer is written or
 * grown and whether a new upload may start.
 */
package br.com.landania.player.Control.Util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import br.com.landania.player.Control.Configuracao;
import br.com.landania.player.Control.EnviarRelatorios;
import br.com.landania.player.Control.MediaControl;
import br.com.landania.player.Model.Relatorio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.UUID;

public class FileManager {
    /**
     * Only the first cont slots hold reports; the array is replaced whenever cont is back at 0.
     */
    private static Relatorio[] relatorios;
    private static int cont = 0;
    public static String TAG = "Relatorios";

    public static String pastaRelatorios = Environment.getExternalStorageDirectory().getAbsolutePath() + "/relatorios";
    public static String pastaRelatoriosEnviar = pastaRelatorios + "/enviar";

    /*  DEFINE O TAMANHO MÁXIMO QUE UM ARQUIVO DE RELATÓRIO DEVE TER */
    public static long maxFileSize = 500000;


    public static void salvaLog(Relatorio relatorio, Context context) {
        try {
            // Reports are buffered ten at a time. Once the buffer is full it is written only while
            // no upload is running, and the report that arrived starts the next buffer. While an
            // upload runs the buffer grows instead, and is written whole after it.
            if (cont < Configuracao.CONTADOR_LOGS) {
                if (cont == 0) {
                    relatorios = new Relatorio[Configuracao.CONTADOR_LOGS];
                }
                relatorios[cont] = relatorio;
                cont++;

            } else {
                if(!MediaControl.enviandoRelatorios) {
                    escreveLog(relatorios, context);
                    cont = 0;
                    salvaLog(relatorio, context);
                } else {
                    // Grows the array by one slot per report during an upload: with cont at 10 the
                    // array becomes length 11, and all of it is written once uploads stop.
                    relatorios = Arrays.copyOf(relatorios, cont + 1);
                    relatorios[cont++] = relatorio;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void escreveLog(Relatorio[] relatorios, Context context) {
        // The cached index is used when it is at least 1; otherwise it is read again through the
        // context.
        long actualIndex = Configuracao.RELATORIOS_INDEX;

        if (actualIndex < 1) {
            actualIndex = Configuracao.getRelatorioIndex(context);
        }

        String filename = "log_" + actualIndex + ".txt";
        File externalStorageDir = new File(pastaRelatorios);
        File externalStorageDirEnviar = new File(pastaRelatoriosEnviar);

        if (!externalStorageDir.exists()) {
            externalStorageDir.mkdirs();
        }

        if (!externalStorageDirEnviar.exists()) {
            externalStorageDirEnviar.mkdirs();
        }

        File myFile = new File(externalStorageDir, filename);

        // Online, files rotate at 30000 bytes so uploads stay small; offline they may reach 500000
        // bytes.
        if (Configuracao.CONECTADO_INTERNET){
            maxFileSize = 30000;
        } else {
            maxFileSize = 500000;
        }
        // Se o arquivo já existir e ele estiver com o tamanho maior que maxFileSize
        // Crie outro arquivo de relatorio
        if (myFile.exists() && myFile.length() > FileManager.maxFileSize) {
            FileManager.moveArquivoParaPastaDeEnvio(myFile);
            actualIndex++;
            Configuracao.setRelatorioIndex(context, actualIndex);
            filename = "log_" + actualIndex + ".txt";
            myFile = new File(externalStorageDir, filename);
        }

        if (!myFile.exists()) {
            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Index relatorios: " + actualIndex);

        FileOutputStream fostream = null;
        try {
            fostream = new FileOutputStream(myFile, true);

            OutputStreamWriter oswriter = new OutputStreamWriter(fostream);
            BufferedWriter bwriter = new BufferedWriter(oswriter);
            for (Relatorio relatorio : relatorios) {
                bwriter.write(relatorio.toString() + ",");
                bwriter.newLine();
            }
            bwriter.close();
            oswriter.close();
            fostream.close();
            // Resets the counter here as well, so a direct call also restarts buffering.
            cont = 0;


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failed write releases the file too.
            try {
                if (fostream != null) fostream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static void moveArquivoParaPastaDeEnvio(File sourceFile) {
        // A random UUID name keeps moved files from overwriting each other in the send folder.
        String uniqueString = UUID.randomUUID().toString();
        String newFileName = uniqueString + ".txt";
        File pastaEnviar = new File(pastaRelatoriosEnviar);
        File newFile = new File(pastaEnviar, newFileName);

        try {
            if (sourceFile.exists()) {
                sourceFile.renameTo(newFile);
            }
        } catch (Exception e) {
            Log.d(TAG, "Erro ao mover o aqruivo " + sourceFile.getAbsolutePath() + " para: " + newFile.getAbsolutePath());
            Log.d(TAG, "Apagando o arquivo com erro ao mover");
            e.printStackTrace();
        }
    }


    public static void enviaTodosRelatoriosParaServidor(Context context) {
        try {
            // The flag keeps a second upload task from starting while one is running.
            if (!MediaControl.enviandoRelatorios) {
                Log.d(TAG, "Enviando arquivos de relatorio");
                EnviarRelatorios er = new EnviarRelatorios(context);
                er.execute();

            } else {
                Log.d(TAG, "Os relatórios já estão sendo enviados");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag on an exception lets a later call try the upload again.
            MediaControl.enviandoRelatorios = false;
        }
    }

}
