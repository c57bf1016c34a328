// Stand-in for the FM radio service's client callback, written from its implementation in the app.
package android.car.service.radio;

interface IRadioClientCallback {
    void getRadioFreq(int frequency10KHz);
    void getRadioMainfreq(int frequency10KHz);
    void getItemList(in int[] stations);
    void getRdsMessage(String radioText, String stationName);
    boolean isUsable(int frequency10KHz, boolean usable);
}
