// Stand-in for the BoomMenu library (not served here): how the sub-buttons fly out (the stand-in shows them as a plain list).
package com.nightonke.boommenu.Types;

public enum BoomType {
    PARABOLA
}
