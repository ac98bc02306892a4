package dev.galtaria.kinetics;

public final class KineticBridgeArbitration {
    private KineticBridgeArbitration() {
    }

    /**
     * Two reverse candidates conflict when they share either their micro network
     * or their normal network.
     */
    public static boolean reverseCandidateConflicts(long ownMicroNetwork, long otherMicroNetwork,
                                                    long ownNormalNetwork, long otherNormalNetwork) {
        // A shared micro network alone is enough for a conflict; both networks do not need to
        // match.
        return ownMicroNetwork == otherMicroNetwork
                || ownNormalNetwork == otherNormalNetwork;
    }
}
