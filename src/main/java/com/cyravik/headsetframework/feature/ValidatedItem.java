/*
 * Base for items with an index and a validation status; status is null until setStatus, and index
 * is 0 unless a subclass sets it.
 */
package com.cyravik.headsetframework.feature;

public class ValidatedItem {

    protected int index;
    protected ValidationStatus status;

    /**
     * Each status carries a readable label.
     */
    public enum ValidationStatus {
        AWAITING_VALIDATION("Awaiting Validation"),
        VALID("Valid"),
        INVALID("Invalid");

        ValidationStatus(String label) {
            this.label = label;
        }

        final private String label;
    }

    public int getIndex() {
        return index;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public void setStatus(ValidationStatus status) {
        this.status = status;
    }
}
