/*
 * Outcomes of a reader transaction; APPROVED is the only value.
 */
package com.pos.reader;

public enum TransactionOutcome {
    APPROVED
}
