/*
 * Mutable record for one experiment, used both as the caller's request, keyed by experimentType,
 * and as the filled-in result.
 */
package com.talviria.abTest;

public class WarriorABTestBridgeRequestInfo {
    public String variantLabel;
    public String experimentType;
    public String experimentKey;
    /**
     * Boxed so it can be null; the bridge treats null as -1.
     */
    public Integer experimentVersion;
    public String variantParameters;
    public Integer experimentStatus;
    public String firstVersion;

    @Override
    public String toString() {
        return "WarriorABTestBridgeRequestInfo{" +
                "experimentType='" + experimentType + '\'' +
                ", variantLabel='" + variantLabel + '\'' +
                ", experimentKey='" + experimentKey + '\'' +
                ", experimentVersion=" + experimentVersion +
                ", variantParameters='" + variantParameters + '\'' +
                '}';
    }
}
