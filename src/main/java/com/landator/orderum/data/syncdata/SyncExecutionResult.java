package com.landator.orderum.data.syncdata;

/**
 * Outcomes of one sync attempt. The coordinator itself produces FAILED, CANCELLED and
 * ALREADY_RUNNING.
 */
public enum SyncExecutionResult {

  SUCCESS,

  // The error concerns one particular document.
  DOCUMENT_ERROR,

  // The sync can be tried again later.
  RETRYABLE_ERROR,

  FAILED,

  CANCELLED,
  ALREADY_RUNNING
}
