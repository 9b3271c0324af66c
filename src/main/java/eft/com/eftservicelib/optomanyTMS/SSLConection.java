/*
 * Sends a ksoap2 SOAP envelope to the TMS update service at "/UpdateServiceEntryPoint.svc/soap" on
 * a given host. It uses plain HTTP when OptoSoapCfg.currentEnvironment is TMS_QA and HTTPS on port
 * 443 otherwise. doTrans is the entry point: it picks the transport and tries up to three times,
 * each attempt building a new transport with a ten-second timeout. allowAllSSL works separately
 * and for the whole process, installing a TLS socket factory for HttpsURLConnection whose trust
 * checks go to the platform's default trust manager.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import javax.net.ssl.TrustManager;

/*
 Handle the SOAP comms with the TMS, over SSL or plain HTTP
 */

public class SSLConection
{
    /**
     * Built once by allowAllSSL and reused on later calls; it holds a single
     * DefaultX509TrustManager.
     */
    private static TrustManager[] trustManagers;

    /**
     * Wraps the first X509TrustManager from the platform's default TrustManagerFactory and
     * forwards every check to it, so certificate validation is the same as the system default.
     */
    private static class DefaultX509TrustManager implements javax.net.ssl.X509TrustManager
    {

        private final javax.net.ssl.X509TrustManager defaultTrustManager;

        DefaultX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException
        {
            javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory
                    .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // Initialising the factory with a null KeyStore makes it use the system default trust
            // store.
            factory.init((KeyStore) null);
            javax.net.ssl.X509TrustManager found = null;
            for (javax.net.ssl.TrustManager tm : factory.getTrustManagers())
            {
                if (tm instanceof javax.net.ssl.X509TrustManager)
                {
                    found = (javax.net.ssl.X509TrustManager) tm;
                    break;
                }
            }
            // Construction fails here rather than leaving the delegate null; allowAllSSL catches
            // this KeyStoreException and logs it.
            if (found == null)
                throw new KeyStoreException("No X509TrustManager available");
            defaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Sets the default SSLSocketFactory for all later HttpsURLConnection instances in the process.
     * On a caught exception it logs and returns, leaving the previous default factory in place.
     * Calling it again reuses the cached trust managers with a new SSLContext.
     */
    public static void allowAllSSL()
    {
        javax.net.ssl.SSLContext context = null;

        try
        {
            if (trustManagers == null)
            {
                trustManagers = new javax.net.ssl.TrustManager[]
                        {
                                new DefaultX509TrustManager()
                        };
            }

            context = javax.net.ssl.SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException e)
        {
            Log.e("allowAllSSL", e.toString());
        } catch (KeyManagementException e)
        {
            Log.e("allowAllSSL", e.toString());
        } catch (KeyStoreException e)
        {
            Log.e("allowAllSSL", e.toString());
        }
    }

    private boolean doNonSSLComms(String SOAP_ACTION, String URL, SoapSerializationEnvelope envelope)
    {
        HttpTransportSE httpTransport = null;
        ArrayList<HeaderProperty> headerProperty = null;
        boolean result = false;

        httpTransport = new HttpTransportSE("http://" + URL + "/UpdateServiceEntryPoint.svc/soap", 10 * 1000);
        httpTransport.debug = true;

        headerProperty = new ArrayList<>();
        headerProperty.add(new HeaderProperty("Host", URL));
        headerProperty.add(new HeaderProperty("POST", URL + " HTTP/1.1"));
        headerProperty.add(new HeaderProperty("Connection", "Close"));

        java.util.logging.Logger.getLogger(HttpTransportSE.class.getName()).setLevel(Level.ALL);

        try
        {
            Log.i("IOLOG", "TIME BEFORE NON SSL:" + System.currentTimeMillis());
            httpTransport.call(SOAP_ACTION, envelope, headerProperty);
            Log.i("IOLOG", "TIME AFTER  NON SSL:" + System.currentTimeMillis());
            // Log the xml request
            Log.i("REQUEST", httpTransport.requestDump);
            result = true;
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.i("IOLOG", "TIME AFTER  NON SSL:" + System.currentTimeMillis());
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
            Log.i("IOLOG", "TIME AFTER  NON SSL:" + System.currentTimeMillis());
        }
        // Log the xml response
        if ((result == true) && (httpTransport.responseDump != null))
            Log.i("RESPONSE DUMP", httpTransport.responseDump.length() + " characters");

        return result;
    }

    /**
     * Sends the same request as the plain path but over HTTPS to port 443 with Keep-Alive; host,
     * port and path are passed separately, so URL must be a host name with no scheme.
     */
    private boolean doSSLComms(String SOAP_ACTION, String URL, SoapSerializationEnvelope envelope)
    {
        HttpsTransportSE httpsTransport = null;
        ArrayList<HeaderProperty> headerProperty = null;
        boolean result = false;

        httpsTransport = new HttpsTransportSE(URL, 443, "/UpdateServiceEntryPoint.svc/soap", 10 * 1000);
        try
        {
            httpsTransport.debug = true;

            headerProperty = new ArrayList<>();
            headerProperty.add(new HeaderProperty("Host", URL));
            headerProperty.add(new HeaderProperty("POST", URL + " HTTP/1.1"));
            headerProperty.add(new HeaderProperty("Connection", "Keep-Alive"));

            java.util.logging.Logger.getLogger(HttpTransportSE.class.getName()).setLevel(Level.ALL);

            Log.i("IOLOG", "TIME BEFORE SSL:" + System.currentTimeMillis());
            httpsTransport.call(SOAP_ACTION, envelope, headerProperty);
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            // Log the xml request
            Log.i("REQUEST", httpsTransport.requestDump);
            result = true;
        } catch (HttpResponseException e)
        {
            // In ksoap2, HttpResponseException extends IOException, so it must be caught before
            // the IOException clause to get its own log tag.
            Log.i("HTTPLOG", e.toString());
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            e.printStackTrace();
        } catch (IOException e)
        {
            Log.i("IOLOG", e.toString());
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            e.printStackTrace();
        } catch (XmlPullParserException e)
        {
            Log.i("XMLLOG", e.toString());
            Log.i("IOLOG", "TIME AFTER  SSL:" + System.currentTimeMillis());
            e.printStackTrace();
        }
        // Log the xml response
        if ((result == true) && (httpsTransport.responseDump != null))
            Log.i("RESPONSE DUMP", httpsTransport.responseDump.length() + " characters");

        return result;
    }

    /**
     * Reads the static environment set by OptoSoapCfg's constructor; until an OptoSoapCfg has been
     * built it is TMS_QA, which selects plain HTTP. Makes at most three attempts back to back with
     * no delay, stops at the first success and resends the same envelope each time.
     */
    public boolean doTrans(String SOAP_ACTION, String URL, SoapSerializationEnvelope envelope)
    {
        int noOfTries = 0;
        boolean result = false;
        boolean doNonSSLComms = false;
        if (OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA)
            doNonSSLComms = true;
        // Only asks the JVM to collect garbage before the attempts; the JVM may ignore the
        // request.
        System.gc();
        while ((result == false) && (noOfTries < 3))
        {
            if (doNonSSLComms == true)
                result = doNonSSLComms(SOAP_ACTION, URL, envelope);
            else
                result = doSSLComms(SOAP_ACTION, URL, envelope);
            noOfTries++;
        }
        if (noOfTries == 3)
            Log.i("IOLOG", "Out of retries");

        return result;
    }
}
