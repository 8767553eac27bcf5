// Stand-in of the mediation SDK's load error (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.ads.model;

public class AdapterLoadError {
    public enum Type {
        UNKNOWN(0), NO_FILL(1), NETWORK_ERROR(2), TIMEOUT(3), PROVIDER_ADAPTER_ERROR(4);

        private final int id;

        Type(int id) { this.id = id; }

        /** The type with that id; UNKNOWN for any other. */
        public static Type fromId(int id) {
            for (Type type : values()) {
                if (type.id == id) return type;
            }
            return UNKNOWN;
        }
    }

    public final Type type;
    public final String message;

    public AdapterLoadError(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
