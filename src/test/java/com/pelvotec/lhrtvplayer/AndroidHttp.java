/*
 * Installs a JVM-wide URL stream handler factory that sends every http URL to
 * com.android.okhttp.HttpHandler. For any other protocol it returns null, which leaves that
 * protocol to the JVM's default handler.
 */
package com.pelvotec.lhrtvplayer;

import java.net.URL;

/**
 * The host's part, for the tests and the start: on Android, java.net.URL opens http through the
 * platform's own HTTP stack (com.android.okhttp). The JVM's stack answers a streamed POST that
 * gets 401 with an exception instead of the response, so http is handed to the same stack that
 * android-all holds. A JVM takes this factory once.
 */
final class AndroidHttp {
    private AndroidHttp() {}

    static void install() {
        try {
            // The lambda is checked only for the protocol name, so http is routed here and https
            // keeps the default handler.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadyInstalled) {
            // an earlier test or run in this JVM installed it
        }
    }
}
