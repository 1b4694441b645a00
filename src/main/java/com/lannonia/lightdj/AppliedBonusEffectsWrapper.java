/*
 * Wraps a list of Date values, storing and returning the same list reference.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;
import java.util.Date;

class AppliedBonusEffectsWrapper{
    private ArrayList<Date> packs;

    AppliedBonusEffectsWrapper(ArrayList<Date> packs){
        this.packs = packs;
    }

    public ArrayList<Date> getPacks(){ return packs; }
}
