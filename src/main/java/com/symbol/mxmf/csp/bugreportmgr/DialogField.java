/*
 * Holds five serializable name/value string pairs; the two-argument constructor fills every slot
 * with an empty pair, then overwrites slot i with the given pair's strings.
 */
package com.symbol.mxmf.csp.bugreportmgr;

import java.io.Serializable;

public class DialogField implements Serializable {

    private static final long serialVersionUID = 1L;

    public keyValuePair[] keyValuePairArray = null;

    /**
     * Non-static inner class, so each pair needs an enclosing DialogField instance to be
     * constructed.
     */
    public class keyValuePair implements Serializable {

        public String name = null;
        public String value = null;
        keyValuePair() {
            name = new String();
            value = new String();
        }
        keyValuePair(String n, String v) {
            name = new String(n);
            value = new String(v);
        }
    }

    DialogField() {
        keyValuePairArray = new keyValuePair[5];
        for (int i=0; i < 5; i++)
            keyValuePairArray[i] = new keyValuePair();
    }

    /**
     * i must be 0 to 4, or indexing throws ArrayIndexOutOfBoundsException.
     */
    DialogField(int i, keyValuePair keyvaluePair) {
        this();
        if (keyValuePairArray[i] != null)
            keyValuePairArray[i].name = keyvaluePair.name;
        keyValuePairArray[i].value = keyvaluePair.value;
    }


}
