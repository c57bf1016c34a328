// Stand-in for the head unit vendor's car service callback, written from its implementation in the app.
package android.car.server;

import android.os.Bundle;

interface ICarCallback {
    int onCarCallbackSync(String command, int arg0, int arg1, String text, in Bundle payload, int arg2);
    oneway void onCarCallbackOneway(String command, int arg0, int arg1, String text, in Bundle payload, int arg2);
    oneway void onCarCallback(int command, int threshold, in Bundle payload);
    int onCarGetClientData(int command, int packageId, in Bundle payload);
}
