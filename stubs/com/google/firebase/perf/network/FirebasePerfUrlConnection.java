/* Stand-in for Firebase Performance's URL connection wrapper: hands back the real connection. */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
