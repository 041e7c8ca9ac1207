/*
 * Implements the JsonNames annotation as an ordinary object, so it behaves as a JVM annotation
 * instance would for equality, hashing, printing and annotationType.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Runtime instance of the JsonNames annotation used by the WebSocketMeetingPeerUser serializer.
public final class WebSocketMeetingPeerUserSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0
        implements JsonNames {
    private final String[] names;

    /**
     * Keeps the caller's array as is, with no copy.
     */
    public WebSocketMeetingPeerUserSerializerAnnotationImplKotlinxSerializationJsonJsonNamesClosure0(@NotNull String[] names) {
        this.names = names;
    }

    @Override
    public final String[] names() {
        return names;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // Matches any JsonNames whose names arrays hold equal strings in the same order.
        return other instanceof JsonNames && Arrays.equals(this.names(), ((JsonNames) other).names());
    }

    @Override
    public final int hashCode() {
        // Uses the Annotation hashCode rule: 127 times the member name's hash, XORed with the hash
        // of its value.
        return ("names".hashCode() * 127) ^ Arrays.hashCode(names);
    }

    @Override
    @NotNull
    public final String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
