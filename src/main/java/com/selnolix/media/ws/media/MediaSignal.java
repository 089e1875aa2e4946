/*
 * Marker interface with no members, so implementing it adds no obligations.
 */
package com.selnolix.media.ws.media;

public interface MediaSignal {
}
