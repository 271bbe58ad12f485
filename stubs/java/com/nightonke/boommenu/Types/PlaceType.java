// Stand-in for the BoomMenu library (not served here): where the sub-buttons are placed (the stand-in lists them above the button).
package com.nightonke.boommenu.Types;

public enum PlaceType {
    HAM_4_1
}
