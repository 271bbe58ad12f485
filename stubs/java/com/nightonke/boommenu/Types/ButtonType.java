// Stand-in for the BoomMenu library (not served here): the sub-button shape (the stand-in uses list rows).
package com.nightonke.boommenu.Types;

public enum ButtonType {
    HAM
}
