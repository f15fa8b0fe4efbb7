/*
 * Loading screen that opens at launch and after logout. It removes the title bar, shows the
 * loading layout and starts a new LoadingScreen task with this activity and the loading view each
 * time the activity starts.
 */
package br.com.landania.player.View;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import br.com.landania.player.Control.LoadingScreen;
import br.com.landania.player.R;

public class InitialScreenActivity extends Activity {

    Activity act;
    RelativeLayout loadingScreen;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        //set content view AFTER ABOVE sequence (to avoid crash)
        this.setContentView(R.layout.activity_loading_screen);
        loadingScreen = findViewById(R.id.loadingScreen);
        act = this;

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // onStart already runs on the UI thread, so this block runs at once. A fresh task is
            // built on every onStart, including when the activity returns from the background.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingScreen initialize = new LoadingScreen();
                    initialize.setContext(act);
                    initialize.setLoadingScreen(loadingScreen);
                    initialize.execute("");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
