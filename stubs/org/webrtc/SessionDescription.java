package org.webrtc;

/**
 * Stand-in for a WebRTC session description (see PeerConnectionFactory).
 */
public class SessionDescription {

    public enum Type {
        /**
         * There is no PRANSWER here, so fromCanonicalForm("pranswer") throws, unlike the real
         * Type.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
