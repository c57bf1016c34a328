// Stand-in: declares the framework's Bundle parcelable for the aidl tool.
package android.os;
parcelable Bundle;
