/*
 * Tells the caller what follow-up ping, if any, a server reply calls for.
 */
package com.garlano.agcrossselling2.state;

public enum AGCrossSelling2ActionToResponse {
    AGCrossSelling2ActionToResponseNothing,
    AGCrossSelling2ActionToResponeSendLastPing,
    AGCrossSelling2ActionToResponseSendSessionPing
}
