/*
 * Component analytics; Platform forwards every trackEvent and reportGameData call to each
 * component implementing it.
 */
package com.rendatix.tsdk;

import java.util.Map;

public interface ITrack {
    void trackEvent(String eventName, Map eventParams);

    void reportGameData(String serverId, String serverName, String gameUid, String gameNickname, int gameLevel);
}
