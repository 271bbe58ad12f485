/*
 * Enumerations for server selection and version-comparison outcomes.
 */
package com.cyrabex.gametools.checkversion;

public class AppVersionConstant {
    public enum ServerType {
        REAL,
        TEST
    }

    public enum CheckResult {
        EQUAL,
        UPDATE,
        HIGH,
        ERROR
    }
}
