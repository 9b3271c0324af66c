/*
 * Declares the single object through which the rest of the service reaches the device. The caller
 * first hands intitialiseUI a context. After that, the app context, a hardware helper, the payment
 * and installer folders and a comms helper come from it. TLS contexts are built through a
 * connection object that the comms helper makes.
 */
package eft.com;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * The terminal's abstraction layer: the app's context, its folders, the hardware and comms.
 */
public interface IMal {

    void intitialiseUI(Context context, Activity activity);

    Context getMalContext();

    IHardware getHardware();

    IFile getFile();

    IComms getComms();

    interface IHardware {
        void sleepMS(long ms);

        boolean uninstallApp(String packageName);
    }

    interface IFile {
        /** Files for the payment app */
        String getCommonDir();

        /** Software for the installer app */
        String getInstallDir();
    }

    interface IComms {
        IMalConnection createMalConnection();

        boolean isWifiConnectedToNetwork(Context context);
    }

    interface IMalConnection {
        /** An SSL context that trusts the CA certificate of that name in the common folder */
        SSLContext createSSLContext(String pemName) throws IOException, GeneralSecurityException;
    }
}
