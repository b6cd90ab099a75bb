/*
 * Holds a debt document's number, date, name and sum as plain strings, with a display text built
 * from the name and the sum.
 */
package com.landator.orderum.data.models;

public class DebtDocItem {
    public String docNumber, docDate, docName, docSum;
    public DebtDocItem(String number, String date, String name, String sum) {
        this.docNumber = number;
        this.docDate = date;
        this.docName = name;
        this.docSum = sum;
    }
    @Override
    public String toString() {
        // A null or empty sum shows the name alone; otherwise name "Invoice" and sum "120.50" give
        // "Invoice (120.50)".
        if (docSum == null || docSum.isEmpty()) {
            return docName;
        }
        return docName + " (" + docSum + ")";
    }
}
