/*
 * Capacitor host activity that adds two native plugins to its bridge.
 */
package telbedor.aeol.org.autoescuelasaeol;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import telbedor.aeol.org.autoescuelasaeol.plugins.dnie.DNIeScannerPlugin;
import telbedor.aeol.org.autoescuelasaeol.telravio.TelraVioPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which sets up the bridge.
        registerPlugin(TelraVioPlugin.class);
        registerPlugin(DNIeScannerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
