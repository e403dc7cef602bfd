// Stand-in for the purchases-updated receiver of the Play billing helper (com.util); it is a stand-in.
// Nothing registers a receiver, so only the listener interface is kept.
package com.util;

public class IabBroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
