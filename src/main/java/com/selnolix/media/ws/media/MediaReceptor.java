/*
 * Memberless marker interface, implemented by WebRTCReceptor in this package.
 */
package com.selnolix.media.ws.media;

public interface MediaReceptor {
}
