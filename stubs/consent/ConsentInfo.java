// Stand-in for the consent helper's ConsentInfo (a wrapper around Google UMP, which is not served):
// only the privacy-options requirement that PMTPreferencesONE reads.
package consent;

public class ConsentInfo {

    /** Whether the user must be offered the privacy options form. */
    public enum RequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }
}
