/*
 * Hosts the React Native UI and runs the VPN permission flow before the service starts. On
 * creation it registers itself with Core so that JavaScript calls can reach startVPN, and onResume
 * and onPause report to the analytics agent. startVPN stores its arguments as extras in
 * m_startVPNIntent and asks the system for VPN consent only when it is needed. onActivityResult
 * then either starts the service with those extras or reports a failed start to JavaScript.
 */
package cn.ralreza;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends ReactActivity {
    private int REQUEST_VPN_PERMISSION = 1;
    private Intent m_startVPNIntent;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so Core holds the activity before the React host
        // starts.
        Core.getInstance().setMainActivity(this);

        super.onCreate(savedInstanceState);

        MobclickAgent.setSessionContinueMillis(40 * 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void startVPN(  String socks5Server, String localDnsServer, String[] list, boolean isBlack, String logPath,String logLevel) {
        // Check VPN permission    
        Intent permission_intent = VpnService.prepare(this);
        // VpnService.prepare returns null once the user has already granted consent, and otherwise
        // returns the system consent intent.
        boolean doPermissionCheck = permission_intent != null;

        if ( !doPermissionCheck ) {
            // Without a consent intent, a blank one just carries the start arguments.
            permission_intent = new Intent();
        }

        // Add startVPN arguments
        permission_intent.putExtra("socksServer", socks5Server);
        permission_intent.putExtra("localDnsServer", localDnsServer);
        permission_intent.putExtra("list", list);
        permission_intent.putExtra("isBlack", isBlack);
        permission_intent.putExtra("logPath", logPath);
        permission_intent.putExtra("logLevel", logLevel);
        // Kept in a field because the consent result arrives later, and onActivityResult reads
        // this field rather than the data it is handed.
        m_startVPNIntent = permission_intent;

        if ( doPermissionCheck ) {
            startActivityForResult( m_startVPNIntent, REQUEST_VPN_PERMISSION); 
        }
        else {// skip permission check
            // Calling the result handler directly sends the no-consent-needed case down the same
            // success path.
            onActivityResult(REQUEST_VPN_PERMISSION, RESULT_OK, m_startVPNIntent);
        }
    }
    
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_VPN_PERMISSION) {
            if (result == RESULT_OK) {
                JSCore.getInstance(null).log("permission get.");
                // Core.startService copies these extras into the intent that starts VpnService.
                Core.getInstance().startService(m_startVPNIntent);
            }
            else {
                JSCore.getInstance(null).log("permission rejected.");
                // ret "1" marks a failed start, while the service reports ret "0" on success.
                JSCore.getInstance(null).SendJSEvent("onVpnStart", new String[] { "ret", "1" });
            }
        }
        else {
            super.onActivityResult(request, result, data);
        }
    }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "yyjs";
  }
}
