// Stand-in for the FM radio service's interface, written from its callers in the app.
package android.car.service.radio;

import android.car.service.radio.IRadioClientCallback;

interface IRadioServiceAIDL {
    void registerClientCallback(IRadioClientCallback callback);
    void unRegisterClientCallback(IRadioClientCallback callback);
    void onResume();
    void onDestroy();
    void sendMainFreq(int frequency10KHz);
    void onStep(int direction);
    void sendSeekSearch(int frequency10KHz, boolean down);
}
