/*
 * Contract for list adapters: swap takes a raw ArrayList and two indices, from and to.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

interface SwappableListAdapter
{
    void swap(ArrayList effectsList, int from, int to);
}
