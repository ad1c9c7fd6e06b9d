/*
 * Shows a single text view holding the app name. It passes its resume, pause and destroy events to
 * the ReactHost owned by MainApplication, and routes a Google sign-in result back to
 * GoogleFitModule's static manager.
 */
package events.theconqueror;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactHost;
import com.lanrilix.android.googlefit.GoogleFitManager;
import com.lanrilix.android.googlefit.GoogleFitModule;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        setContentView(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The host is told after super.onResume, so the activity is already resumed when React
        // Native reacts.
        getReactHost().onHostResume(this);
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the host before super, the reverse of resume, so the host stops
        // using the activity while it is still valid.
        getReactHost().onHostPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getReactHost().onHostDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google sign-in's answer to GoogleFitModule's connect: the result code says whether Fit access was granted
        GoogleFitManager googleFitManager = GoogleFitModule.googleFitManager;
        // A null manager or a different request code leaves the result alone.
        if (googleFitManager != null && requestCode == googleFitManager.getRequestGoogleSignInCode()) {
            googleFitManager.checkConnectAndAccessGoogleFit(resultCode);
        }
    }

    private ReactHost getReactHost() {
        // The cast assumes the manifest's application class is MainApplication.
        return ((MainApplication) getApplication()).getReactHost();
    }
}
