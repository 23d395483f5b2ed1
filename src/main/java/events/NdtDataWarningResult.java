package events;

/**
 * The answer to the speed test's data-usage warning.
 */
public class NdtDataWarningResult {

    private final boolean accepted;

    public NdtDataWarningResult(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
