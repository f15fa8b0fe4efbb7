package br.com.landania.player.Control.Util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class ScreenshotManager {

    /**
     * Draws the view into a bitmap of its size (at least 1x1, for a view not laid out yet).
     */
    public static Bitmap setViewToBitmapImage(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, saida);
        return Base64.encodeToString(saida.toByteArray(), Base64.NO_WRAP);
    }
}
