package com.landator.orderum.data.syncdata;

public enum SyncExecutionResult {

  SUCCESS,

  // Kļūda attiecas uz konkrētu dokumentu.
  DOCUMENT_ERROR,

  // Sinhronizāciju var mēģināt izpildīt vēlāk.
  RETRYABLE_ERROR,

  FAILED,

  CANCELLED,
  ALREADY_RUNNING
}
