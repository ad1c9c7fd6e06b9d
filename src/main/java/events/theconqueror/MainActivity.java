package events.theconqueror;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactHost;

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
        getReactHost().onHostResume(this);
    }

    @Override
    protected void onPause() {
        getReactHost().onHostPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getReactHost().onHostDestroy(this);
        super.onDestroy();
    }

    private ReactHost getReactHost() {
        return ((MainApplication) getApplication()).getReactHost();
    }
}
