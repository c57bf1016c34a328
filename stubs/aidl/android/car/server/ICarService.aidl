// Stand-in for the head unit vendor's car service interface, written from its callers in the app.
package android.car.server;

import android.car.server.ICarCallback;
import android.os.Bundle;

interface ICarService {
    int requestSync(String command, int arg0, int arg1, String text, inout Bundle payload, int arg2);
    oneway void requestOneway(String command, int arg0, int arg1, String text, in Bundle payload, int arg2);
    boolean registerCallback(in Bundle registration, ICarCallback callback);
    void unregisterCallback(ICarCallback callback);
}
