/*
 * Implements the platform layer as one instance for the process: initialise creates it,
 * intitialiseUI stores the application context and makes the two folders, and the hardware, file
 * and comms helpers read that stored context each time they run. They therefore only work after
 * intitialiseUI; before it the folder getters throw on the null context and uninstallApp returns
 * false. TLS contexts take their trust from a PEM certificate in the common folder, so that file
 * must be there before an https call.
 */
package eft.com;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Mal implements IMal {

    static final String COMMON_DIR = "common";
    static final String INSTALL_DIR = "install";

    /**
     * Null until initialise runs, so getInstance returns null to anyone calling it earlier.
     */
    private static Mal instance = null;

    private Context context;

    public static IMal initialise() {
        if (instance == null) {
            instance = new Mal();
        }
        return instance;
    }

    public static IMal getInstance() {
        return instance;
    }

    @Override
    public void intitialiseUI(Context context, Activity activity) {
        // The application context is kept rather than the one passed, so the static instance never
        // holds an activity.
        this.context = context.getApplicationContext();
        intitialiseFiles(this.context);
    }

    // creates the common and install folders under the app's files folder
    public static void intitialiseFiles(Context context) {
        new File(context.getFilesDir(), COMMON_DIR).mkdirs();
        new File(context.getFilesDir(), INSTALL_DIR).mkdirs();
    }

    @Override
    public Context getMalContext() {
        return context;
    }

    @Override
    public IHardware getHardware() {
        return hardware;
    }

    @Override
    public IFile getFile() {
        return file;
    }

    @Override
    public IComms getComms() {
        return comms;
    }

    private final IHardware hardware = new IHardware() {
        @Override
        public void sleepMS(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the catch cleared, so the caller still sees the
                // interrupt; the sleep just ends early.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public boolean uninstallApp(String packageName) {
            try {
                PendingIntent result = PendingIntent.getBroadcast(context, 0,
                        new Intent("eft.com.UNINSTALL_RESULT").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
                context.getPackageManager().getPackageInstaller().uninstall(packageName, result.getIntentSender());
                // True means only that the request reached the package installer; the outcome
                // arrives later on the result broadcast, which is limited to this app's own
                // package.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    };

    private final IFile file = new IFile() {
        @Override
        public String getCommonDir() {
            return new File(context.getFilesDir(), COMMON_DIR).getPath();
        }

        @Override
        public String getInstallDir() {
            return new File(context.getFilesDir(), INSTALL_DIR).getPath();
        }
    };

    private final IComms comms = new IComms() {
        @Override
        public IMalConnection createMalConnection() {
            return new IMalConnection() {
                @Override
                public SSLContext createSSLContext(String pemName) throws IOException, GeneralSecurityException {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty store, so the one certificate added below
                    // is the only trusted authority.
                    keyStore.load(null, null);
                    try (InputStream in = new FileInputStream(new File(file.getCommonDir(), pemName))) {
                        keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
                    }
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    // No key managers are given, so no client certificate is offered during the
                    // handshake.
                    ssl.init(null, tmf.getTrustManagers(), null);
                    return ssl;
                }
            };
        }

        @Override
        public boolean isWifiConnectedToNetwork(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // False when there is no connectivity service, no active network, or an active network
            // that is not Wi-Fi or not yet connected.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        }
    };
}
