// Declares android.os.Bundle for the aidl tool, which ships no framework.aidl on Debian.
package android.os;

parcelable Bundle;
