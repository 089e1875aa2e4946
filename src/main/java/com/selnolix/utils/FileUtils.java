/*
 * Sorts a format string into document, PDF, picture, spreadsheet or presentation kinds by exact
 * match against fixed lowercase extensions.
 */
package com.selnolix.utils;

public class FileUtils {

    /**
     * Formats are compared exactly and case-sensitively, so "PDF" or ".pdf" gets the generic icon.
     * A null format throws NullPointerException.
     */
    public static boolean isDoc(String format) {

        if (format.equals("doc") || format.equals("docx")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPdf(String format) {
        if (format.equals("pdf")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only "jpg" and "png" count, so "jpeg" or "gif" return false.
     */
    public static boolean isPic(String format) {
        if (format.equals("jpg") || format.equals("png")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts "xls" and "xlsx" under the same exact, case-sensitive rule as isDoc; null throws.
     */
    public static boolean isExcel(String format) {
        if (format.equals("xls") || format.equals("xlsx")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule: only "ppt" and "pptx".
     */
    public static boolean isPPT(String format) {
        if (format.equals("ppt") || format.equals("pptx")) {
            return true;
        } else {
            return false;
        }
    }
}
